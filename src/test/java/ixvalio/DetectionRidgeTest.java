package ixvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * CurvatureExtrema, FocalSurface and Mesh through the applet's buttons, then the rules of the
 * settings dialog, the smoothing, the detection conditions and the skeletonization.
 */
public class DetectionRidgeTest {

    /** The corners of each shape, read after clearChild has detached the scene. */
    private static Point3f[] corners(Shape3D shape) {
        GeometryArray g = (GeometryArray) shape.getGeometry();
        Point3f[] p = new Point3f[g.getVertexCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = new Point3f();
        }
        g.getCoordinates(0, p);
        return p;
    }

    /** Faces drawn from one point per corner: a face is drawn when its corners differ. */
    private static List<Integer> drawn(Point3f[] p) {
        List<Integer> faces = new ArrayList<>();
        for (int l = 0; l < p.length / 3; l++) {
            if (!p[3 * l].equals(p[3 * l + 1]) || !p[3 * l].equals(p[3 * l + 2])) {
                faces.add(l);
            }
        }
        return faces;
    }

    @Test
    public void curvatureExtremaDrawsRidgesOnTheCrestAndRavinesInTheValleys() throws Exception {
        // A wavy sheet with its crest along x = 0 and its valleys along x = -0.5 and 0.5.
        Object[] m = TestSupport.grid(60, (x, y) -> 0.25 * Math.cos(2 * Math.PI * x));
        IxvaLio app = TestSupport.opened(TestSupport.write((Point3f[]) m[0], (int[][]) m[1]));
        TestSupport.click("Execute");
        TestSupport.press(app, "CurvatureExtrema");
        Point3f[][] lines = {corners(app.ridge), corners(app.ravine)};
        app.clearChild();
        // With the defaults each set holds at least a face a row, all on its crest or valleys.
        for (int r = 0; r < 2; r++) {
            Point3f[] p = lines[r];
            assertTrue(drawn(p).size() >= 60);
            for (int l : drawn(p)) {
                assertEquals(0.5 * r, Math.abs(p[3 * l].x + p[3 * l + 1].x + p[3 * l + 2].x) / 3, 0.05);
            }
        }
    }

    @Test
    public void focalSurfacesOfASphereLieAtItsCentre() throws Exception {
        Object[] m = TestSupport.sphere(12, 24, 3f);
        IxvaLio app = TestSupport.opened(TestSupport.write((Point3f[]) m[0], (int[][]) m[1]));
        TestSupport.click("Execute");
        TestSupport.press(app, "FocalSurface");
        Shape3D[] both = {app.evolute, app.min_evolute};
        app.clearChild();
        for (Shape3D s : both) {
            for (Point3f p : corners(s)) {
                assertTrue(p.distance(new Point3f()) < 0.2);
            }
        }
    }

    @Test
    public void meshShowsWireframeOverGreyCopyAThousandthOfANormalBehind() throws Exception {
        Object[] m = TestSupport.sphere(12, 24, 1f);
        IxvaLio app = TestSupport.opened(TestSupport.write((Point3f[]) m[0], (int[][]) m[1]));
        TestSupport.press(app, "Mesh");
        app.clearChild();
        Point3f[] mesh = corners(app.mesh0), back = corners(app.back0);
        assertEquals(3 * 2 * 24 * 11, back.length);
        for (int i = 0; i < back.length; i++) {
            assertEquals(0.001, mesh[i].distance(back[i]), 1e-5);
            // Outward normals on a sphere: the copy is nearer the centre by about that much.
            assertEquals(0.001, mesh[i].distance(new Point3f()) - back[i].distance(new Point3f()), 1e-4);
        }
    }

    /** The components of the type under root, in order. */
    private static <T> List<T> all(Container root, Class<T> type, List<T> found) {
        for (java.awt.Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                all((Container) c, type, found);
            }
        }
        return found;
    }

    @Test
    public void badNumbersKeepTheDialogOpenAndCancelReturnsNull() throws Exception {
        Object[] m = TestSupport.sphere(6, 8, 1f);
        Point3f[] v = (Point3f[]) m[0];
        int[][] f = (int[][]) m[1];
        DetectionRidge detection = new DetectionRidge(null);
        boolean[] open = new boolean[2];
        TestSupport.onDialog(JTabbedPane.class, tabs -> {
            Window dialog = SwingUtilities.getWindowAncestor(tabs);
            List<JTextField> fields = all(tabs, JTextField.class, new ArrayList<>());
            AbstractButton execute = TestSupport.find(dialog, AbstractButton.class, "Execute");
            // A normal smoothing iteration that is no number.
            fields.get(1).setText("three");
            TestSupport.click("OK");
            execute.doClick();
            open[0] = dialog.isShowing();
            // "[input]" with an epsilon above 100 percent.
            fields.get(1).setText("3");
            all(tabs, JComboBox.class, new ArrayList<>()).get(2).setSelectedIndex(5);
            fields.get(4).setText("101");
            TestSupport.click("OK");
            execute.doClick();
            open[1] = dialog.isShowing();
            TestSupport.find(dialog, AbstractButton.class, "Cancel").doClick();
        });
        assertNull(detection.getRidgeFace(v, f, null));
        assertTrue(open[0] && open[1]);
        TestSupport.click("Cancel");
        assertNull(detection.getEvoluteFace(v, f, null));
        TestSupport.click("Cancel");
        assertNull(detection.decimation_ridge_detection(v, f, null));
    }

    @Test
    public void averagingAndNonlinearSmoothingLowerTheNoiseOfANoisySphere() {
        Object[] m = TestSupport.sphere(16, 24, 1f);
        Point3f[] v = (Point3f[]) m[0];
        int[][] f = (int[][]) m[1];
        Random random = new Random(1);
        for (Point3f p : v) {
            p.scale((float) (1 + 0.02 * random.nextGaussian()));
        }
        // Per setting: the RMS angle of the normals from the radius and of the curvature from 1,
        // both read off the second focal surface (F = v - n / kmin).
        double[][] noise = new double[5][2];
        for (int s = 0; s < 5; s++) {
            DetectionRidge detection = new DetectionRidge(null);
            detection.setSmoothing(false);
            detection.setSmoothingP(false);
            if (s == 1) {
                detection.setSmoothing(true, 3);
            } else if (s == 2) {
                detection.setSmoothing(true, 0.1, 3);
            } else if (s == 3) {
                detection.setSmoothingP(true, 3);
            } else if (s == 4) {
                detection.setSmoothingP(true, 1.0, 3);
            }
            Point3f[] focal = detection.getMinimumEvoluteFace(v, f, null);
            for (int i = 0; i < v.length; i++) {
                Point3f d = new Point3f(v[i]);
                d.sub(focal[i]);
                double radius = d.distance(new Point3f());
                double along = (d.x * v[i].x + d.y * v[i].y + d.z * v[i].z) / v[i].distance(new Point3f());
                double angle = Math.acos(Math.min(1, Math.abs(along) / radius));
                double k = Math.signum(along) / radius;
                noise[s][0] += angle * angle / v.length;
                noise[s][1] += (k - 1) * (k - 1) / v.length;
            }
        }
        assertTrue(noise[1][0] < 0.5 * noise[0][0] && noise[2][0] < 0.8 * noise[0][0]);
        assertTrue(noise[3][1] < 0.5 * noise[0][1] && noise[4][1] < 0.5 * noise[0][1]);
    }

    /**
     * Three spheres of 42 vertices, R 1 at x = -3 and R 0.01 at the origin, both inside out, R 0.01
     * at x = 3, then a flat grid at z = 5 that holds more than 97 percent of the faces.
     */
    private static Object[] spheres() {
        List<Point3f> v = new ArrayList<>();
        List<int[]> f = new ArrayList<>();
        float[][] spec = {{1f, -3, -1}, {0.01f, 0, -1}, {0.01f, 3, 1}, {0, 0, 1}};
        for (float[] s : spec) {
            Object[] m = s[0] > 0 ? TestSupport.sphere(6, 8, s[0]) : TestSupport.grid(64, (x, y) -> 5);
            int base = v.size();
            for (Point3f p : (Point3f[]) m[0]) {
                v.add(new Point3f(p.x + s[1], p.y, p.z));
            }
            for (int[] t : (int[][]) m[1]) {
                f.add(s[2] > 0 ? new int[]{base + t[0], base + t[1], base + t[2]}
                        : new int[]{base + t[0], base + t[2], base + t[1]});
            }
        }
        return new Object[]{v.toArray(new Point3f[0]), f.toArray(new int[0][])};
    }

    @Test
    public void principalCurvatureAndTotalValueDropFacesThatAreaRatioKeeps() {
        // Inside out, kmin is -1 on the large sphere and -100 on the small one; the third has +100.
        // Their second focal surfaces shrink to the centres, so AreaRatio keeps every sphere
        // before the plane, whose ratio is 1; PrincipalCurvature drops the one curved the wrong
        // way and TotalValue (mean |kmin| about 2) the large, flat one.
        Object[] m = spheres();
        Point3f[] v = (Point3f[]) m[0];
        boolean[][] p = {{false, false}, {true, false}, {false, true}};
        int[][] expected = {{1, 1, 1}, {1, 1, 0}, {0, 1, 0}};
        for (int c = 0; c < 3; c++) {
            DetectionRidge detection = new DetectionRidge(null);
            detection.setSkeletonization(false);
            detection.setCondition(p[c][0], p[c][1]);
            boolean[] flags = detection.decimation_ravine_detection(v, (int[][]) m[1], null);
            int[] count = new int[3];
            for (int i = 0; i < 3 * 42; i++) {
                count[i / 42] += flags[i] ? 1 : 0;
            }
            for (int s = 0; s < 3; s++) {
                assertEquals(expected[c][s] == 1, count[s] > 42 * 0.9);
                assertEquals(expected[c][s] == 0, count[s] == 0);
            }
        }
    }

    /** Faces of f sharing an edge, as pairs of corners. */
    private static boolean adjacent(int[] a, int[] b) {
        int shared = 0;
        for (int i : a) {
            for (int j : b) {
                shared += i == j ? 1 : 0;
            }
        }
        return shared == 2;
    }

    /** The number of pieces of the faces, joined through shared edges. */
    private static int pieces(List<Integer> faces, int[][] f) {
        List<Integer> reached = new ArrayList<>();
        int pieces = 0;
        for (int start : faces) {
            if (!reached.contains(start)) {
                pieces++;
                reached.add(start);
                for (int r = reached.size() - 1; r < reached.size(); r++) {
                    for (int l : faces) {
                        if (!reached.contains(l) && adjacent(f[reached.get(r)], f[l])) {
                            reached.add(l);
                        }
                    }
                }
            }
        }
        return pieces;
    }

    private static List<Integer> ravines(DetectionRidge detection, Point3f[] v, int[][] f) {
        return drawn(detection.getRavineFace(v, f, null));
    }

    @Test
    public void skeletonizationThinsABandToALineThatLayersWiden() {
        // A valley along y, 24 x 24 cells; "[input]" 35 % leaves a band four cells wide.
        int n = 24;
        Object[] m = TestSupport.grid(n, (x, y) -> x * x);
        Point3f[] v = (Point3f[]) m[0];
        int[][] f = (int[][]) m[1];
        DetectionRidge detection = new DetectionRidge(null);
        detection.setCondition2(35.0);
        detection.setSkeletonization(false);
        List<Integer> band = ravines(detection, v, f);
        detection.setSkeletonization(true, 0, 0);
        List<Integer> line = ravines(detection, v, f);
        assertTrue(band.containsAll(line) && line.size() < band.size() / 3);
        // Thinning splits no piece of the band (joined through shared edges) and drops none.
        assertEquals(pieces(band, f), pieces(line, f));
        assertTrue(line.get(0) / (2 * n) == 0 && line.get(line.size() - 1) / (2 * n) == n - 1);
        // One face wide: between the border rows no face has more than two neighbours in it.
        for (int l : line) {
            int inside = 0;
            for (int k : line) {
                inside += adjacent(f[l], f[k]) ? 1 : 0;
            }
            int row = l / (2 * n);
            assertTrue(row == 0 || row == n - 1 || inside <= 2);
        }

        // A post layer adds exactly the faces that share a corner with the line.
        detection.setSkeletonization(true, 0, 1);
        List<Integer> post = ravines(detection, v, f);
        for (int l = 0; l < f.length; l++) {
            boolean touches = false;
            for (int k : line) {
                touches |= f[l][0] == f[k][0] || f[l][0] == f[k][1] || f[l][0] == f[k][2]
                        || f[l][1] == f[k][0] || f[l][1] == f[k][1] || f[l][1] == f[k][2]
                        || f[l][2] == f[k][0] || f[l][2] == f[k][1] || f[l][2] == f[k][2];
            }
            assertEquals(touches, post.contains(l));
        }
        // Pre layers widen the band before the thinning, so the line reaches beyond it.
        detection.setSkeletonization(true, 2, 0);
        List<Integer> pre = ravines(detection, v, f);
        assertFalse(band.containsAll(pre));
    }
}
