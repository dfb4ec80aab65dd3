package ixvalio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Curvature extrema (ridges and ravines) and focal surfaces of a triangle mesh. getRidgeFace,
 * getEvoluteFace and decimation_ridge_detection first ask for the settings with a PanelDetection;
 * the follow-up getters use the settings of that Execute and the data it computed.
 */
public class DetectionRidge {

    // Settings as PanelDetection's Execute pushes them. The starting values are the dialog's own
    // defaults, so a follow-up getter called before any Execute behaves as Execute would.
    private boolean normal_smoothing = true;
    private boolean normal_nonlinear = true;
    private double normal_threshold = 0.01;
    private int normal_iteration = 3;

    private boolean curvature_smoothing = true;
    private boolean curvature_nonlinear = true;
    private double curvature_threshold = 0.01;
    private int curvature_iteration = 3;

    private boolean principal_condition = true;
    private boolean total_condition = true;
    private boolean new_condition = false;
    private double epsilon = 3.0;

    private boolean skeletonization = true;
    private int pre_layer = 0;
    private int post_layer = 0;

    /**
     * What the last computation kept for the follow-up getters: the mesh it was made for, the
     * one-ring of each vertex, the smoothed normals, the principal curvatures and both focal
     * surfaces. clearData drops them.
     */
    private Point3f[] data_vertex = null;
    private int[][] data_face = null;
    private int[][] ring = null;
    private double[][] normal = null;
    private double[] kmax = null, kmin = null;
    private Point3f[] focal = null, min_focal = null;

    /**
     * The applet is not needed: everything comes in through the getters' arguments.
     */
    public DetectionRidge(IxvaLio root) {
    }

    // ------------------------------ getters ----------------------------------

    /**
     * Ridge faces, one point per face corner: a detected face gives its corners, any other face its
     * first corner three times. n is ignored here and below, because after a decimation IxvaLio's
     * lists belong to the decimated mesh, not to v.
     */
    public Point3f[] getRidgeFace(Point3f[] v, int[][] f, ArrayList[] n) {
        if (!execute()) {
            return null;
        }
        return facePoints(v, f, detect(v, f, true));
    }

    public Point3f[] getRavineFace(Point3f[] v, int[][] f, ArrayList[] n) {
        return facePoints(v, f, detect(v, f, false));
    }

    /**
     * First focal surface, one point per vertex.
     */
    public Point3f[] getEvoluteFace(Point3f[] v, int[][] f, ArrayList[] n) {
        if (!execute()) {
            return null;
        }
        calculate(v, f);
        return copy(focal);
    }

    public Point3f[] getMinimumEvoluteFace(Point3f[] v, int[][] f, ArrayList[] n) {
        calculate(v, f);
        return copy(min_focal);
    }

    /**
     * One flag per vertex, true for each corner of a ridge face.
     */
    public boolean[] decimation_ridge_detection(Point3f[] v, int[][] f, ArrayList[] n) {
        if (!execute()) {
            return null;
        }
        return cornerFlags(v, f, detect(v, f, true));
    }

    public boolean[] decimation_ravine_detection(Point3f[] v, int[][] f, ArrayList[] n) {
        return cornerFlags(v, f, detect(v, f, false));
    }

    /**
     * Unsmoothed unit normals for IxvaLio's grey back copy. It keeps nothing and uses no setting,
     * so it may be called for a decimated mesh between the other getters.
     */
    public Vector3f[] getVertexNormals(Point3f[] v, int[][] f, ArrayList[] n) {
        double[][] vn = vertexNormals(v, f);
        Vector3f[] result = new Vector3f[v.length];
        for (int i = 0; i < v.length; i++) {
            result[i] = new Vector3f((float) vn[i][0], (float) vn[i][1], (float) vn[i][2]);
        }
        return result;
    }

    public void clearData() {
        data_vertex = null;
        data_face = null;
        ring = null;
        normal = null;
        kmax = kmin = null;
        focal = min_focal = null;
    }

    // ------------------------------ settings ----------------------------------

    /**
     * Nonlinear smoothing of the vertex normals.
     */
    public void setSmoothing(boolean b, double t, int i) {
        normal_smoothing = b;
        normal_nonlinear = true;
        normal_threshold = t;
        normal_iteration = i;
    }

    /**
     * Averaging smoothing of the vertex normals.
     */
    public void setSmoothing(boolean b, int i) {
        normal_smoothing = b;
        normal_nonlinear = false;
        normal_iteration = i;
    }

    public void setSmoothing(boolean b) {
        normal_smoothing = b;
    }

    /**
     * The same three for the principal curvatures.
     */
    public void setSmoothingP(boolean b, double t, int i) {
        curvature_smoothing = b;
        curvature_nonlinear = true;
        curvature_threshold = t;
        curvature_iteration = i;
    }

    public void setSmoothingP(boolean b, int i) {
        curvature_smoothing = b;
        curvature_nonlinear = false;
        curvature_iteration = i;
    }

    public void setSmoothingP(boolean b) {
        curvature_smoothing = b;
    }

    /**
     * AreaRatio keeping the 3 percent of faces with the smallest ratios; p adds PrincipalCurvature
     * and t TotalValue.
     */
    public void setCondition(boolean p, boolean t) {
        principal_condition = p;
        total_condition = t;
        new_condition = false;
        epsilon = 3.0;
    }

    /**
     * All three conditions, AreaRatio compared with the faces across the edges ("[new]").
     */
    public void setCondition2(boolean b) {
        setCondition(true, true);
        new_condition = b;
    }

    /**
     * All three conditions, AreaRatio keeping the e percent of faces with the smallest ratios
     * ("[input]").
     */
    public void setCondition2(double e) {
        setCondition(true, true);
        epsilon = e;
    }

    public void setSkeletonization(boolean b, int pre, int post) {
        skeletonization = b;
        pre_layer = pre;
        post_layer = post;
    }

    public void setSkeletonization(boolean b) {
        skeletonization = b;
    }

    // ------------------------------ dialog ----------------------------------

    /**
     * Shows the settings dialog. Execute pushes its settings here before it returns true, so what
     * was kept from the last settings is dropped too.
     */
    private boolean execute() {
        PanelDetection panel = new PanelDetection();
        panel.setDetectionRidge(this);
        if (!panel.show_window()) {
            return false;
        }
        clearData();
        return true;
    }

    // ------------------------------ geometry ----------------------------------

    /**
     * Normals, curvatures and focal points of (v, f), unless they are already kept for this very
     * mesh.
     */
    private void calculate(Point3f[] v, int[][] f) {
        if (kmax != null && v == data_vertex && f == data_face) {
            return;
        }
        ring = oneRing(v.length, f);
        normal = vertexNormals(v, f);
        if (normal_smoothing) {
            normal = smoothNormals(normal);
        }
        kmax = new double[v.length];
        kmin = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            principalCurvature(v, i);
        }
        if (curvature_smoothing) {
            kmax = smoothCurvature(kmax);
            kmin = smoothCurvature(kmin);
        }
        double diagonal = diagonal(v);
        focal = new Point3f[v.length];
        min_focal = new Point3f[v.length];
        for (int i = 0; i < v.length; i++) {
            focal[i] = focalPoint(v[i], normal[i], kmax[i], diagonal);
            min_focal[i] = focalPoint(v[i], normal[i], kmin[i], diagonal);
        }
        data_vertex = v;
        data_face = f;
    }

    /**
     * The one-ring from the faces, as IxvaLio.calcNeighborVertex builds it but without repeats.
     */
    private static int[][] oneRing(int count, int[][] f) {
        ArrayList<ArrayList<Integer>> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new ArrayList<>());
        }
        for (int[] t : f) {
            for (int j = 0; j < 3; j++) {
                for (int k = 1; k < 3; k++) {
                    Integer other = t[(j + k) % 3];
                    if (!list.get(t[j]).contains(other)) {
                        list.get(t[j]).add(other);
                    }
                }
            }
        }
        int[][] r = new int[count][];
        for (int i = 0; i < count; i++) {
            r[i] = list.get(i).stream().mapToInt(Integer::intValue).toArray();
        }
        return r;
    }

    /**
     * Sum of the unnormalised face normals around each vertex, so larger faces weigh more. A
     * vertex in no face keeps a zero normal.
     */
    private static double[][] vertexNormals(Point3f[] v, int[][] f) {
        double[][] n = new double[v.length][3];
        for (int[] t : f) {
            double[] c = faceNormal(v[t[0]], v[t[1]], v[t[2]]);
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    n[t[j]][k] += c[k];
                }
            }
        }
        for (double[] a : n) {
            normalize(a);
        }
        return n;
    }

    /**
     * Each pass takes every new normal from the old ones, so the result does not depend on the
     * vertex order. Nonlinear weights fall off for neighbours that differ much, which keeps sharp
     * edges.
     */
    private double[][] smoothNormals(double[][] n) {
        for (int it = 0; it < normal_iteration; it++) {
            double[][] s = new double[n.length][];
            for (int i = 0; i < n.length; i++) {
                s[i] = n[i].clone();
                for (int j : ring[i]) {
                    double w = 1.0;
                    if (normal_nonlinear) {
                        double dx = n[j][0] - n[i][0], dy = n[j][1] - n[i][1], dz = n[j][2] - n[i][2];
                        w = Math.exp(-(dx * dx + dy * dy + dz * dz) / normal_threshold);
                    }
                    for (int k = 0; k < 3; k++) {
                        s[i][k] += w * n[j][k];
                    }
                }
                normalize(s[i]);
            }
            n = s;
        }
        return n;
    }

    /**
     * Fits k = a u^2 + 2b uv + c v^2 to the normal curvatures towards the one-ring, where the
     * curvature towards a neighbour at d is -2 (d.n) / |d|^2 (positive on a sphere with outward
     * normals), and takes the eigenvalues of [[a, b], [b, c]].
     */
    private void principalCurvature(Point3f[] v, int i) {
        double[] n = normal[i];
        if (ring[i].length < 3) {
            return;
        }
        // Any unit vector in the tangent plane, and the one at right angles to it.
        double[] e1 = Math.abs(n[0]) < 0.6 ? new double[]{0, n[2], -n[1]} : new double[]{n[1], -n[0], 0};
        normalize(e1);
        double[] e2 = {n[1] * e1[2] - n[2] * e1[1], n[2] * e1[0] - n[0] * e1[2], n[0] * e1[1] - n[1] * e1[0]};
        double[][] m = new double[3][3];
        double[] r = new double[3];
        for (int j : ring[i]) {
            double[] d = {v[j].x - v[i].x, v[j].y - v[i].y, v[j].z - v[i].z};
            double dn = dot(d, n), dd = dot(d, d);
            double u = dot(d, e1), w = dot(d, e2), l = Math.sqrt(u * u + w * w);
            if (dd == 0 || l == 0) {
                continue;
            }
            double k = -2 * dn / dd;
            u /= l;
            w /= l;
            double[] row = {u * u, 2 * u * w, w * w};
            for (int p = 0; p < 3; p++) {
                for (int q = 0; q < 3; q++) {
                    m[p][q] += row[p] * row[q];
                }
                r[p] += row[p] * k;
            }
        }
        // Cramer's rule on the normal equations; neighbours in too few directions give no fit.
        double det = det(m);
        if (Math.abs(det) < 1e-12) {
            return;
        }
        double a = det(col(m, r, 0)) / det, b = det(col(m, r, 1)) / det, c = det(col(m, r, 2)) / det;
        double mean = (a + c) / 2, root = Math.sqrt((a - c) * (a - c) / 4 + b * b);
        kmax[i] = mean + root;
        kmin[i] = mean - root;
    }

    /**
     * Averaging takes the mean over the vertex and its one-ring. Nonlinear weighs each value by how
     * close it is relative to the two magnitudes, so a single outlier barely moves its neighbours.
     */
    private double[] smoothCurvature(double[] k) {
        for (int it = 0; it < curvature_iteration; it++) {
            double[] s = new double[k.length];
            for (int i = 0; i < k.length; i++) {
                double sum = k[i], weight = 1.0;
                for (int j : ring[i]) {
                    double w = 1.0;
                    if (curvature_nonlinear) {
                        double size = Math.abs(k[i]) + Math.abs(k[j]);
                        double r = size == 0 ? 0 : (k[j] - k[i]) / size;
                        w = Math.exp(-r * r / curvature_threshold);
                    }
                    sum += w * k[j];
                    weight += w;
                }
                s[i] = sum / weight;
            }
            k = s;
        }
        return k;
    }

    /**
     * Centre of curvature. A radius beyond the mesh's diagonal, flat included, is cut to the
     * diagonal so flat parts give a finite copy instead of points at infinity.
     */
    private static Point3f focalPoint(Point3f p, double[] n, double k, double diagonal) {
        double radius = (k == 0 || 1 / Math.abs(k) > diagonal) ? (k < 0 ? -diagonal : diagonal) : 1 / k;
        return new Point3f((float) (p.x - n[0] * radius), (float) (p.y - n[1] * radius),
                (float) (p.z - n[2] * radius));
    }

    private static double diagonal(Point3f[] v) {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Point3f p : v) {
            double[] a = {p.x, p.y, p.z};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], a[k]);
                max[k] = Math.max(max[k], a[k]);
            }
        }
        double dx = max[0] - min[0], dy = max[1] - min[1], dz = max[2] - min[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // ------------------------------ detection ----------------------------------

    /**
     * Ridge faces from kmax and the first focal surface, ravine faces from kmin and the second.
     * A ravine is handled as a ridge of -kmin, so one set of tests serves both.
     */
    private boolean[] detect(Point3f[] v, int[][] f, boolean ridge_flag) {
        calculate(v, f);
        Point3f[] p = ridge_flag ? focal : min_focal;
        double sign = ridge_flag ? 1 : -1;
        double[] k1 = ridge_flag ? kmax : kmin, k2 = ridge_flag ? kmin : kmax;
        double total = 0;
        for (double k : k1) {
            total += Math.abs(k);
        }
        total /= v.length;

        // A face of no area gets an infinite ratio, so it is never detected and never stops a
        // neighbour under "[new]".
        double[] ratio = new double[f.length];
        for (int l = 0; l < f.length; l++) {
            double area = area(v[f[l][0]], v[f[l][1]], v[f[l][2]]);
            ratio[l] = area > 0 ? area(p[f[l][0]], p[f[l][1]], p[f[l][2]]) / area : Double.POSITIVE_INFINITY;
        }
        // AreaRatio keeps the faces whose ratio is among the smallest epsilon percent of all
        // faces' ratios, equal ratios together; the limit never reaches an infinite ratio, and
        // "[new]" lets every finite ratio through.
        double[] sorted = ratio.clone();
        Arrays.sort(sorted);
        int kept = (int) (f.length * epsilon / 100);
        double limit = new_condition ? Double.MAX_VALUE
                : kept > 0 ? Math.min(sorted[kept - 1], Double.MAX_VALUE) : -1;
        int[][] adjacent = (new_condition || skeletonization) ? edgeNeighbours(f) : null;

        boolean[] detected = new boolean[f.length];
        for (int l = 0; l < f.length; l++) {
            boolean pass = ratio[l] <= limit;
            if (new_condition) {
                for (int m : adjacent[l]) {
                    pass &= ratio[l] < ratio[m];
                }
            }
            double c1 = sign * (k1[f[l][0]] + k1[f[l][1]] + k1[f[l][2]]) / 3;
            double c2 = (k2[f[l][0]] + k2[f[l][1]] + k2[f[l][2]]) / 3;
            if (principal_condition) {
                pass &= c1 > 0 && c1 > Math.abs(c2);
            }
            if (total_condition) {
                pass &= c1 >= total;
            }
            detected[l] = pass;
        }
        if (skeletonization) {
            skeleton(detected, f, adjacent, v.length);
        }
        return detected;
    }

    /**
     * For each face, the faces that share one of its edges.
     */
    private static int[][] edgeNeighbours(int[][] f) {
        HashMap<Long, ArrayList<Integer>> edges = new HashMap<>();
        for (int l = 0; l < f.length; l++) {
            for (int j = 0; j < 3; j++) {
                edges.computeIfAbsent(edgeKey(f[l][j], f[l][(j + 1) % 3]), e -> new ArrayList<>()).add(l);
            }
        }
        int[][] adjacent = new int[f.length][];
        for (int l = 0; l < f.length; l++) {
            ArrayList<Integer> list = new ArrayList<>();
            for (int j = 0; j < 3; j++) {
                for (int m : edges.get(edgeKey(f[l][j], f[l][(j + 1) % 3]))) {
                    if (m != l && !list.contains(m)) {
                        list.add(m);
                    }
                }
            }
            adjacent[l] = list.stream().mapToInt(Integer::intValue).toArray();
        }
        return adjacent;
    }

    private static long edgeKey(int a, int b) {
        return ((long) Math.min(a, b) << 32) | Math.max(a, b);
    }

    /**
     * Pre layers close small gaps, thinning peels the set's border down to lines one face wide,
     * and post layers widen those lines again for display.
     */
    private void skeleton(boolean[] set, int[][] f, int[][] adjacent, int vertex_count) {
        ArrayList<ArrayList<Integer>> around = new ArrayList<>();
        for (int i = 0; i < vertex_count; i++) {
            around.add(new ArrayList<>());
        }
        for (int l = 0; l < f.length; l++) {
            for (int j = 0; j < 3; j++) {
                around.get(f[l][j]).add(l);
            }
        }
        for (int i = 0; i < pre_layer; i++) {
            addLayer(set, f, around);
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            // Ends are judged by the set as the pass found it, so a face that loses neighbours
            // during the pass is not taken for the end of a line and left as a spur. Border and
            // connectivity use the current set, so no removal splits it.
            boolean[] start = set.clone();
            for (int l = 0; l < f.length; l++) {
                int inside = 0;
                boolean border = false;
                for (int m : adjacent[l]) {
                    inside += start[m] ? 1 : 0;
                    border |= !set[m];
                }
                if (set[l] && border && inside >= 2 && staysConnected(l, set, f, adjacent, around)) {
                    set[l] = false;
                    changed = true;
                }
            }
        }
        for (int i = 0; i < post_layer; i++) {
            addLayer(set, f, around);
        }
    }

    private static void addLayer(boolean[] set, int[][] f, ArrayList<ArrayList<Integer>> around) {
        boolean[] old = set.clone();
        for (int l = 0; l < f.length; l++) {
            if (old[l]) {
                for (int j = 0; j < 3; j++) {
                    for (int m : around.get(f[l][j])) {
                        set[m] = true;
                    }
                }
            }
        }
    }

    /**
     * Whether the set's faces around face l, l itself left out, are still joined through shared
     * edges. Then removing l cannot split the set or open a hole in it.
     */
    private static boolean staysConnected(int l, boolean[] set, int[][] f, int[][] adjacent,
                                          ArrayList<ArrayList<Integer>> around) {
        ArrayList<Integer> local = new ArrayList<>();
        for (int j = 0; j < 3; j++) {
            for (int m : around.get(f[l][j])) {
                if (m != l && set[m] && !local.contains(m)) {
                    local.add(m);
                }
            }
        }
        ArrayList<Integer> reached = new ArrayList<>();
        reached.add(local.get(0));
        for (int r = 0; r < reached.size(); r++) {
            for (int m : adjacent[reached.get(r)]) {
                if (local.contains(m) && !reached.contains(m)) {
                    reached.add(m);
                }
            }
        }
        return reached.size() == local.size();
    }

    // ------------------------------ results and helpers ----------------------------------

    /**
     * New points, so the caller's Point3f objects are never shared or changed.
     */
    private static Point3f[] facePoints(Point3f[] v, int[][] f, boolean[] detected) {
        Point3f[] points = new Point3f[3 * f.length];
        for (int l = 0; l < f.length; l++) {
            for (int j = 0; j < 3; j++) {
                points[3 * l + j] = new Point3f(v[f[l][detected[l] ? j : 0]]);
            }
        }
        return points;
    }

    private static boolean[] cornerFlags(Point3f[] v, int[][] f, boolean[] detected) {
        boolean[] flags = new boolean[v.length];
        for (int l = 0; l < f.length; l++) {
            if (detected[l]) {
                flags[f[l][0]] = flags[f[l][1]] = flags[f[l][2]] = true;
            }
        }
        return flags;
    }

    private static Point3f[] copy(Point3f[] p) {
        Point3f[] c = new Point3f[p.length];
        for (int i = 0; i < p.length; i++) {
            c[i] = new Point3f(p[i]);
        }
        return c;
    }

    /**
     * (b-a) x (c-a): twice the face's area, along its normal.
     */
    private static double[] faceNormal(Point3f a, Point3f b, Point3f c) {
        double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
        double vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
        return new double[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
    }

    private static double area(Point3f a, Point3f b, Point3f c) {
        double[] n = faceNormal(a, b, c);
        return Math.sqrt(dot(n, n)) / 2;
    }

    private static void normalize(double[] a) {
        double l = Math.sqrt(dot(a, a));
        if (l > 0) {
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double det(double[][] m) {
        double[] a = m[0], b = m[1], c = m[2];
        return a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0])
                + a[2] * (b[0] * c[1] - b[1] * c[0]);
    }

    /**
     * The matrix m with column k replaced by r, for Cramer's rule.
     */
    private static double[][] col(double[][] m, double[] r, int k) {
        double[][] c = {m[0].clone(), m[1].clone(), m[2].clone()};
        for (int p = 0; p < 3; p++) {
            c[p][k] = r[p];
        }
        return c;
    }
}
