/*
 * Exercises decimation in two ways: through the applet's Decimation button, with PanelDecimation
 * answered by callbacks handed to TestSupport.onDialog, and directly on small hand-built meshes
 * through Decimation's setData, flag setters and startProcedure. The button tests check the face
 * count against the percentage, that the original faces survive, that flagged ridge and ravine
 * vertices stay, and that a bad or cancelled input changes nothing. The direct runs check the mesh
 * stays manifold and that no face is turned over, with assertManifold as the shared structural
 * check.
 */
package ixvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import org.junit.Test;

public class DecimationTest {

    /** Every index in range, no repeated corner, no edge in more than two faces. */
    private static void assertManifold(int vertices, int[][] f) {
        Map<Long, Integer> edges = new HashMap<>();
        for (int[] t : f) {
            for (int j = 0; j < 3; j++) {
                assertTrue(t[j] >= 0 && t[j] < vertices);
                // Equal neighbouring corners would mean a face that a collapse left degenerate.
                assertNotEquals(t[j], t[(j + 1) % 3]);
                // Each undirected edge is keyed by its ordered pair packed in one long, smaller
                // index high and larger low, so 5-2 and 2-5 both give (2 << 32) | 5; the range
                // check above keeps both nonnegative, so the OR cannot mix them.
                long a = Math.min(t[j], t[(j + 1) % 3]), b = Math.max(t[j], t[(j + 1) % 3]);
                assertTrue("edge in three faces", edges.merge(a << 32 | b, 1, Integer::sum) <= 2);
            }
        }
    }

    @Test
    public void plainMethodAtFiftyHalvesTheFaces() throws Exception {
        Object[] s = TestSupport.sphere(12, 24, 1f);
        int[][] f = (int[][]) s[1];
        IxvaLio app = TestSupport.opened(TestSupport.write((Point3f[]) s[0], f));
        TestSupport.onDialog(JComboBox.class, box -> {
            Window w = SwingUtilities.getWindowAncestor(box);
            box.setSelectedIndex(0);
            TestSupport.find(w, JTextField.class, null).setText("50");
            TestSupport.find(w, AbstractButton.class, "Execute").doClick();
        });
        TestSupport.press(app, "Decimation");

        // With 100 faces the target is 50, and any count from 48 to 50 passes, leaving room for a
        // last collapse that steps past it.
        int target = Math.round(f.length * 0.5f);
        assertTrue(app.face.length <= target && app.face.length >= target - 2);
        assertManifold(app.vertex.length, app.face);
        // Decimation replaces face, but original_face must stay equal to the input entry for
        // entry.
        assertEquals(f.length, app.original_face.length);
        for (int i = 0; i < f.length; i++) {
            assertArrayEquals(f[i], app.original_face[i]);
        }
        // The label must report the face count before and after.
        String text = app.info_label.getText();
        assertTrue(text, text.contains("nF=" + f.length) && text.contains("nF=" + app.face.length));
    }

    @Test
    public void modifiedMethodKeepsRidgeAndRavineVertices() throws Exception {
        // A roof: a crest of radius 0.5 over |x| <= 0.3, then its tangent planes.
        Object[] g = TestSupport.grid(20, (x, y) -> {
            double c = Math.min(Math.abs(x), 0.3);
            // At |x| = 0.3 the crest height is sqrt(0.25 - 0.09) = 0.4 and its slope is -0.3 / 0.4
            // = -0.75, the slope of the planes beyond, so the roof has no step in height or slope.
            return Math.sqrt(0.25 - c * c) - 0.75 * (Math.abs(x) - c);
        });
        IxvaLio app = TestSupport.opened(TestSupport.write((Point3f[]) g[0], (int[][]) g[1]));
        // The flags the decimation will get, found the same way with the default settings.
        DetectionRidge detection = new DetectionRidge(app);
        TestSupport.click("Execute");
        boolean[] ridge = detection.decimation_ridge_detection(app.original_vertex,
                app.original_face, app.neighbor_vertex);
        boolean[] ravine = detection.decimation_ravine_detection(app.original_vertex,
                app.original_face, app.neighbor_vertex);
        List<Point3f> flagged = new ArrayList<>();
        for (int i = 0; i < ridge.length; i++) {
            if (ridge[i] || ravine[i]) {
                flagged.add(new Point3f(app.original_vertex[i]));
            }
        }
        // Without flagged vertices the containment check below would pass on nothing.
        assertFalse(flagged.isEmpty());

        TestSupport.onDialog(JComboBox.class, box -> {
            Window w = SwingUtilities.getWindowAncestor(box);
            box.setSelectedIndex(1);
            TestSupport.find(w, AbstractButton.class, "Execute").doClick();
            // PanelDecimation is gone; the detection dialog shows next.
            TestSupport.click("Execute");
        });
        TestSupport.press(app, "Decimation");

        // The text field keeps its default of 50, so at most half the faces remain.
        assertTrue(app.face.length <= app.original_face.length / 2);
        List<Point3f> result = Arrays.asList(app.vertex);
        for (Point3f p : flagged) {
            // contains compares coordinates exactly, so a flagged vertex must stay where it was,
            // not only near.
            assertTrue(p.toString(), result.contains(p));
        }
    }

    @Test
    public void badPercentageWarnsAndKeepsTheDialog() throws Exception {
        Object[] s = TestSupport.sphere(6, 8, 1f);
        IxvaLio app = TestSupport.opened(TestSupport.write((Point3f[]) s[0], (int[][]) s[1]));
        Point3f[] vertex = app.vertex;
        int[][] face = app.face;
        String text = app.info_label.getText();
        List<Boolean> open = new ArrayList<>();
        TestSupport.onDialog(JComboBox.class, box -> {
            Window w = SwingUtilities.getWindowAncestor(box);
            // "abc" and "" do not parse and become NaN, while 100.5 and -1 parse but fall outside
            // 0 to 100; all four must fail the check in Execute.
            for (String bad : new String[]{"abc", "", "100.5", "-1"}) {
                TestSupport.find(w, JTextField.class, null).setText(bad);
                // Set up before doClick, so the modal warning that Execute opens gets its OK and
                // doClick returns.
                TestSupport.click("OK");
                TestSupport.find(w, AbstractButton.class, "Execute").doClick();
                open.add(w.isShowing());
            }
            TestSupport.find(w, AbstractButton.class, "Cancel").doClick();
        });
        TestSupport.press(app, "Decimation");

        assertEquals(List.of(true, true, true, true), open);
        // assertSame proves no new arrays were assigned, not only equal ones.
        assertSame(vertex, app.vertex);
        assertSame(face, app.face);
        assertEquals(text, app.info_label.getText());
        // Still 0, so setDecimationPercentage was never reached.
        assertEquals(0.0, app.input_percentage, 0.0);
    }

    @Test
    public void cancelAfterAnExecuteReturnsFalse() throws Exception {
        PanelDecimation panel = new PanelDecimation(TestSupport.applet());
        TestSupport.click("Execute");
        // The first run ends with Execute and returns true; showDecimation clears the flag on
        // entry, so Cancel in the second run returns false rather than the stale true.
        assertTrue(panel.showDecimation());
        TestSupport.click("Cancel");
        assertFalse(panel.showDecimation());
    }

    /** Runs Decimation directly, as Simplification joins it, with these vertices flagged. */
    private static Decimation decimate(Point3f[] v, int[][] f, boolean[] flags, double percent) {
        Decimation d = new Decimation(null);
        // Ravines are all unflagged below, so only the ridge flags given here hold vertices in
        // place.
        d.setData(v, f, null);
        d.setRidgeVertex(flags);
        d.setRavineVertex(new boolean[v.length]);
        d.startProcedure(percent);
        return d;
    }

    @Test
    public void linkConditionRefusesAnEdgeOfAPinchedTube() throws Exception {
        // Open tube of three rings of three vertices, pinched to a tiny middle ring, whose edges
        // are by far the cheapest. The ends of such an edge share the ring's third vertex, which
        // no face on the edge holds: collapsing it would put one edge in four faces.
        Point3f[] v = new Point3f[9];
        List<int[]> f = new ArrayList<>();
        for (int r = 0; r < 3; r++) {
            for (int j = 0; j < 3; j++) {
                double t = 2 * Math.PI * j / 3, radius = r == 1 ? 0.05 : 1;
                v[3 * r + j] = new Point3f((float) (radius * Math.cos(t)),
                        (float) (radius * Math.sin(t)), r - 1);
                if (r > 0) {
                    // a and b lie on the ring below, a + 3 and b + 3 above them, and the two faces
                    // split that quad, giving 12 faces for the two bands.
                    int a = 3 * (r - 1) + j, b = 3 * (r - 1) + (j + 1) % 3;
                    f.add(new int[]{a, b, b + 3});
                    f.add(new int[]{a, b + 3, a + 3});
                }
            }
        }
        // Keeping 80 percent of 12 faces asks for only a few collapses, which the cheap
        // middle-ring edges would supply first.
        Decimation d = decimate(v, f.toArray(new int[0][]), new boolean[9], 80);
        assertManifold(d.createVertex().length, d.createFaceData());
    }

    @Test
    public void foldOverCheckRefusesAnEdgeThatTurnsAFace() throws Exception {
        // Fan of five faces around vertex 0, its rim flagged so each spoke collapses onto the rim.
        // The cheapest spoke, onto rim vertex 3, would turn face 3-4-5 upside down.
        Point3f[] v = {new Point3f(0, 0, 0.2f), new Point3f(1.2f, 1.6f, 0), new Point3f(0.2f, 0.4f, 0),
                new Point3f(-0.3f, -0.1f, 0), new Point3f(-0.2f, -0.5f, 0), new Point3f(1.5f, -0.2f, 0)};
        int[][] f = {{0, 1, 2}, {0, 2, 3}, {0, 3, 4}, {0, 4, 5}, {0, 5, 1}};
        // 60 percent of 5 faces is 3, so exactly one spoke collapse, which removes the two faces
        // on that spoke.
        Decimation d = decimate(v, f, new boolean[]{false, true, true, true, true, true}, 60);
        Point3f[] w = d.createVertex();
        int[][] result = d.createFaceData();
        assertEquals(3, result.length);
        // Vertex 0 went onto the rim, and the flagged rim stayed where it was.
        assertArrayEquals(Arrays.copyOfRange(v, 1, 6), w);
        for (int[] t : result) {
            // The z of (t1 - t0) x (t2 - t0) is twice the signed area seen from +z; every input
            // face has it positive, as face 0-1-2 gives 1.2 * 0.4 - 1.6 * 0.2 = 0.16.
            float z = (w[t[1]].x - w[t[0]].x) * (w[t[2]].y - w[t[0]].y)
                    - (w[t[1]].y - w[t[0]].y) * (w[t[2]].x - w[t[0]].x);
            assertTrue("face turned over", z > 0);
        }
    }
}
