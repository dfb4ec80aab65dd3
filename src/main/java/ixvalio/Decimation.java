package ixvalio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;
import javax.vecmath.Point3f;

/**
 * Garland and Heckbert's quadric error metric decimation by edge collapse. With ridge or ravine
 * flags set (the modified method), flagged vertices keep their place, so the curvature extrema
 * survive the decimation. Pure geometry: it works on its own copies of the points and faces and
 * builds no Java 3D nodes.
 */
public class Decimation {

    /**
     * Weight of the plane added along an edge that only one face uses. It is large against the
     * unit-normal face planes, so a collapse that pulls an open border away from its line costs
     * far more than one inside the surface.
     */
    private static final double BORDER_WEIGHT = 1000.0;

    /**
     * Below this ratio of the determinant to the cube of the trace, the 3x3 system is taken as
     * singular (flat or cylindrical neighbourhood), where its solution would be a whole plane or
     * line and the computed point could fly far from the edge.
     */
    private static final double SINGULAR_RATIO = 1e-8;

    /**
     * Own copies of the points and face rows. Collapses move points and rewrite rows here, so the
     * arrays and Point3f objects handed to setData stay as they were.
     */
    private Point3f[] vertex = null;
    private int[][] face = null;
    private boolean[] ridge_vertex = null;
    private boolean[] ravine_vertex = null;

    /** ridge or ravine flag: the vertex may not move. */
    private boolean[] fixed_vertex = null;
    private boolean[] vertex_alive = null;
    private boolean[] face_alive = null;
    private int face_count = 0;

    /**
     * Symmetric 4x4 quadric of each vertex as its upper triangle: a11 a12 a13 a14 a22 a23 a24
     * a33 a34 a44.
     */
    private double[][] quadric = null;

    /** Faces that use each vertex, kept up to date through the collapses. */
    private ArrayList<Integer>[] vertex_face = null;

    /**
     * Bumped whenever the neighbourhood of a vertex changes. A queued edge whose stamps no longer
     * match was computed for an old neighbourhood and is skipped.
     */
    private int[] stamp = null;
    private PriorityQueue<Candidate> queue = null;

    /** One queued edge with its cost, the end that survives and the point it moves to. */
    private static final class Candidate implements Comparable<Candidate> {
        final int a, b, stamp_a, stamp_b, keep;
        final double cost, x, y, z;

        Candidate(int a, int b, int stamp_a, int stamp_b, int keep, double cost,
                  double x, double y, double z) {
            this.a = a;
            this.b = b;
            this.stamp_a = stamp_a;
            this.stamp_b = stamp_b;
            this.keep = keep;
            this.cost = cost;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int compareTo(Candidate o) {
            return Double.compare(cost, o.cost);
        }
    }

    /**
     * root is the applet that owns the run; the decimation needs nothing from it.
     */
    public Decimation(IxvaLio root) {
    }

    /**
     * Copies the mesh. The neighbour lists are not used: after an earlier decimation IxvaLio's
     * lists belong to the decimated mesh, not to these vertices, so the adjacency is built from
     * the faces instead.
     */
    public void setData(Point3f[] v, int[][] f, ArrayList[] n) {
        vertex = new Point3f[v.length];
        for (int i = 0; i < v.length; i++) {
            vertex[i] = new Point3f(v[i]);
        }
        face = new int[f.length][];
        for (int i = 0; i < f.length; i++) {
            face[i] = (int[]) f[i].clone();
        }
    }

    /** One flag per vertex, all false for the plain method. */
    public void setRidgeVertex(boolean[] b) {
        ridge_vertex = b;
    }

    public void setRavineVertex(boolean[] b) {
        ravine_vertex = b;
    }

    /**
     * Collapses the cheapest valid edge again and again until round(faces x percentage / 100)
     * faces are left or no valid edge remains.
     */
    public void startProcedure(double percentage) {
        int target = (int) Math.round(face.length * percentage / 100.0);
        setUp();
        while (face_count > target && !queue.isEmpty()) {
            Candidate c = queue.poll();
            // A stale entry: an end is gone or its neighbourhood changed since it was queued. The
            // edge, if it still exists, was queued again with fresh values.
            if (!vertex_alive[c.a] || !vertex_alive[c.b]
                    || c.stamp_a != stamp[c.a] || c.stamp_b != stamp[c.b]) {
                continue;
            }
            // A refused edge is dropped. Its validity only depends on its neighbourhood, and any
            // change there bumps a stamp and queues it again.
            if (!linkHolds(c.a, c.b) || foldsOver(c.a, c.b, c.x, c.y, c.z)) {
                continue;
            }
            collapse(c);
        }
        queue = null;
    }

    /** The surviving vertices in their old order. */
    public Point3f[] createVertex() {
        ArrayList<Point3f> list = new ArrayList<Point3f>();
        for (int i = 0; i < vertex.length; i++) {
            if (vertex_alive == null || vertex_alive[i]) {
                list.add(vertex[i]);
            }
        }
        return list.toArray(new Point3f[list.size()]);
    }

    /** The surviving faces, re-indexed to createVertex's array, each in its own corner order. */
    public int[][] createFaceData() {
        int[] new_index = new int[vertex.length];
        int k = 0;
        for (int i = 0; i < vertex.length; i++) {
            if (vertex_alive == null || vertex_alive[i]) {
                new_index[i] = k++;
            }
        }
        ArrayList<int[]> list = new ArrayList<int[]>();
        for (int i = 0; i < face.length; i++) {
            if (face_alive == null || face_alive[i]) {
                list.add(new int[]{new_index[face[i][0]], new_index[face[i][1]],
                        new_index[face[i][2]]});
            }
        }
        return list.toArray(new int[list.size()][]);
    }

    public void clearData() {
        vertex = null;
        face = null;
        ridge_vertex = null;
        ravine_vertex = null;
        fixed_vertex = null;
        vertex_alive = null;
        face_alive = null;
        quadric = null;
        vertex_face = null;
        stamp = null;
        queue = null;
    }

    /**
     * Builds the face lists and the quadrics, then queues every edge once.
     */
    @SuppressWarnings("unchecked")
    private void setUp() {
        int n = vertex.length;
        fixed_vertex = new boolean[n];
        vertex_alive = new boolean[n];
        quadric = new double[n][10];
        vertex_face = new ArrayList[n];
        stamp = new int[n];
        for (int i = 0; i < n; i++) {
            fixed_vertex[i] = (ridge_vertex != null && ridge_vertex[i])
                    || (ravine_vertex != null && ravine_vertex[i]);
            vertex_alive[i] = true;
            vertex_face[i] = new ArrayList<Integer>();
        }
        face_alive = new boolean[face.length];
        face_count = face.length;

        // Each undirected edge maps to {number of faces using it, last such face}.
        HashMap<Long, int[]> edge = new HashMap<Long, int[]>();
        for (int i = 0; i < face.length; i++) {
            face_alive[i] = true;
            double[] plane = facePlane(face[i]);
            for (int j = 0; j < 3; j++) {
                vertex_face[face[i][j]].add(i);
                if (plane != null) {
                    addPlane(quadric[face[i][j]], plane, 1.0);
                }
                long key = edgeKey(face[i][j], face[i][(j + 1) % 3]);
                int[] e = edge.get(key);
                if (e == null) {
                    edge.put(key, new int[]{1, i});
                } else {
                    e[0]++;
                    e[1] = i;
                }
            }
        }

        queue = new PriorityQueue<Candidate>();
        for (Long key : edge.keySet()) {
            int a = (int) (key >> 32), b = (int) (long) key;
            int[] e = edge.get(key);
            if (e[0] == 1) {
                double[] plane = borderPlane(a, b, face[e[1]]);
                if (plane != null) {
                    addPlane(quadric[a], plane, BORDER_WEIGHT);
                    addPlane(quadric[b], plane, BORDER_WEIGHT);
                }
            }
        }
        for (Long key : edge.keySet()) {
            queue.add(evaluate((int) (key >> 32), (int) (long) key));
        }
    }

    private static long edgeKey(int a, int b) {
        return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
    }

    /** Unit plane (nx, ny, nz, d) of a face, null for a face of no area. */
    private double[] facePlane(int[] f) {
        double[] n = normal(vertex[f[0]], vertex[f[1]], vertex[f[2]]);
        double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        if (len == 0.0) {
            return null;
        }
        return plane(n, len, vertex[f[0]]);
    }

    /** Unit plane through the edge a-b, perpendicular to the face f that holds it. */
    private double[] borderPlane(int a, int b, int[] f) {
        double[] fn = normal(vertex[f[0]], vertex[f[1]], vertex[f[2]]);
        double ex = vertex[b].x - vertex[a].x, ey = vertex[b].y - vertex[a].y,
                ez = vertex[b].z - vertex[a].z;
        double[] n = {ey * fn[2] - ez * fn[1], ez * fn[0] - ex * fn[2], ex * fn[1] - ey * fn[0]};
        double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        if (len == 0.0) {
            return null;
        }
        return plane(n, len, vertex[a]);
    }

    private static double[] plane(double[] n, double len, Point3f p) {
        double a = n[0] / len, b = n[1] / len, c = n[2] / len;
        return new double[]{a, b, c, -(a * p.x + b * p.y + c * p.z)};
    }

    /** Unnormalised normal (p1 - p0) x (p2 - p0). */
    private static double[] normal(Point3f p0, Point3f p1, Point3f p2) {
        double ux = p1.x - p0.x, uy = p1.y - p0.y, uz = p1.z - p0.z;
        double vx = p2.x - p0.x, vy = p2.y - p0.y, vz = p2.z - p0.z;
        return new double[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
    }

    private static void addPlane(double[] q, double[] p, double w) {
        q[0] += w * p[0] * p[0];
        q[1] += w * p[0] * p[1];
        q[2] += w * p[0] * p[2];
        q[3] += w * p[0] * p[3];
        q[4] += w * p[1] * p[1];
        q[5] += w * p[1] * p[2];
        q[6] += w * p[1] * p[3];
        q[7] += w * p[2] * p[2];
        q[8] += w * p[2] * p[3];
        q[9] += w * p[3] * p[3];
    }

    /** v^T Q v for v = (x, y, z, 1). */
    private static double error(double[] q, double x, double y, double z) {
        return q[0] * x * x + 2 * q[1] * x * y + 2 * q[2] * x * z + 2 * q[3] * x
                + q[4] * y * y + 2 * q[5] * y * z + 2 * q[6] * y
                + q[7] * z * z + 2 * q[8] * z + q[9];
    }

    /**
     * Cost and placement of the edge a-b (a < b) under Qa + Qb. A flagged end stays where it is
     * and survives; with two flagged ends the cheaper one does. Otherwise a survives and moves to
     * the point of least error.
     */
    private Candidate evaluate(int a, int b) {
        double[] q = new double[10];
        for (int i = 0; i < 10; i++) {
            q[i] = quadric[a][i] + quadric[b][i];
        }
        Point3f pa = vertex[a], pb = vertex[b];
        int keep = a;
        double x, y, z;
        if (fixed_vertex[a] || fixed_vertex[b]) {
            if (!fixed_vertex[a] || (fixed_vertex[b]
                    && error(q, pb.x, pb.y, pb.z) < error(q, pa.x, pa.y, pa.z))) {
                keep = b;
            }
            x = vertex[keep].x;
            y = vertex[keep].y;
            z = vertex[keep].z;
        } else {
            // Solve A v = -(a14, a24, a34) by Cramer's rule, A being the upper-left 3x3 block.
            double det = q[0] * (q[4] * q[7] - q[5] * q[5]) - q[1] * (q[1] * q[7] - q[5] * q[2])
                    + q[2] * (q[1] * q[5] - q[4] * q[2]);
            double trace = q[0] + q[4] + q[7];
            if (Math.abs(det) > SINGULAR_RATIO * trace * trace * trace) {
                double r0 = -q[3], r1 = -q[6], r2 = -q[8];
                x = (r0 * (q[4] * q[7] - q[5] * q[5]) - q[1] * (r1 * q[7] - q[5] * r2)
                        + q[2] * (r1 * q[5] - q[4] * r2)) / det;
                y = (q[0] * (r1 * q[7] - q[5] * r2) - r0 * (q[1] * q[7] - q[5] * q[2])
                        + q[2] * (q[1] * r2 - r1 * q[2])) / det;
                z = (q[0] * (q[4] * r2 - r1 * q[5]) - q[1] * (q[1] * r2 - r1 * q[2])
                        + r0 * (q[1] * q[5] - q[4] * q[2])) / det;
            } else {
                // Singular: the best of the two ends and their midpoint.
                double mx = (pa.x + pb.x) / 2.0, my = (pa.y + pb.y) / 2.0, mz = (pa.z + pb.z) / 2.0;
                double ea = error(q, pa.x, pa.y, pa.z), eb = error(q, pb.x, pb.y, pb.z),
                        em = error(q, mx, my, mz);
                if (ea <= eb && ea <= em) {
                    x = pa.x;
                    y = pa.y;
                    z = pa.z;
                } else if (eb <= em) {
                    x = pb.x;
                    y = pb.y;
                    z = pb.z;
                } else {
                    x = mx;
                    y = my;
                    z = mz;
                }
            }
        }
        return new Candidate(a, b, stamp[a], stamp[b], keep, error(q, x, y, z), x, y, z);
    }

    private HashSet<Integer> neighbors(int v) {
        HashSet<Integer> set = new HashSet<Integer>();
        for (int f : vertex_face[v]) {
            for (int j = 0; j < 3; j++) {
                set.add(face[f][j]);
            }
        }
        set.remove(v);
        return set;
    }

    private boolean holds(int f, int v) {
        return face[f][0] == v || face[f][1] == v || face[f][2] == v;
    }

    /**
     * Link condition: every neighbour the two ends share must be the third corner of a face on
     * the edge. Another shared neighbour would be joined to the survivor by two separate edges,
     * and the mesh would stop being a manifold.
     */
    private boolean linkHolds(int a, int b) {
        HashSet<Integer> common = neighbors(a);
        common.retainAll(neighbors(b));
        for (int f : vertex_face[a]) {
            if (holds(f, b)) {
                for (int j = 0; j < 3; j++) {
                    common.remove(face[f][j]);
                }
            }
        }
        return common.isEmpty();
    }

    /**
     * True when moving a and b to (x, y, z) would turn the normal of a face that stays by more
     * than 90 degrees, or flatten it to no area. Faces that already have no area give no
     * direction to compare and are let through.
     */
    private boolean foldsOver(int a, int b, double x, double y, double z) {
        Point3f p = new Point3f((float) x, (float) y, (float) z);
        for (int v = 0; v < 2; v++) {
            for (int f : vertex_face[v == 0 ? a : b]) {
                if (holds(f, a) && holds(f, b)) {
                    continue;
                }
                Point3f[] c = new Point3f[3];
                for (int j = 0; j < 3; j++) {
                    int k = face[f][j];
                    c[j] = (k == a || k == b) ? p : vertex[k];
                }
                double[] n0 = normal(vertex[face[f][0]], vertex[face[f][1]], vertex[face[f][2]]);
                double[] n1 = normal(c[0], c[1], c[2]);
                if (n0[0] == 0.0 && n0[1] == 0.0 && n0[2] == 0.0) {
                    continue;
                }
                if ((n1[0] == 0.0 && n1[1] == 0.0 && n1[2] == 0.0)
                        || n0[0] * n1[0] + n0[1] * n1[1] + n0[2] * n1[2] < 0.0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges the other end into c.keep at the queued point: the faces on the edge go, the rest
     * of the other end's faces are re-pointed with their corner order kept, and the edges around
     * the survivor and its neighbours are queued again.
     */
    private void collapse(Candidate c) {
        int keep = c.keep, gone = (keep == c.a) ? c.b : c.a;
        vertex[keep].set((float) c.x, (float) c.y, (float) c.z);
        for (int i = 0; i < 10; i++) {
            quadric[keep][i] += quadric[gone][i];
        }
        for (int f : vertex_face[gone]) {
            if (holds(f, keep)) {
                face_alive[f] = false;
                face_count--;
                for (int j = 0; j < 3; j++) {
                    if (face[f][j] != gone) {
                        vertex_face[face[f][j]].remove(Integer.valueOf(f));
                    }
                }
            } else {
                for (int j = 0; j < 3; j++) {
                    if (face[f][j] == gone) {
                        face[f][j] = keep;
                    }
                }
                vertex_face[keep].add(f);
            }
        }
        vertex_face[gone] = null;
        vertex_alive[gone] = false;

        HashSet<Integer> ring = neighbors(keep);
        ring.add(keep);
        for (int v : ring) {
            stamp[v]++;
        }
        for (int v : ring) {
            for (int w : neighbors(v)) {
                if (!ring.contains(w) || v < w) {
                    queue.add(evaluate(Math.min(v, w), Math.max(v, w)));
                }
            }
        }
    }
}
