/*
 * Tests the mesh viewer end to end by pressing its buttons as a user would and then reading the
 * applet's fields. Each test gets an applet from TestSupport, which is either built directly or
 * started through the program's own main. Before each press, a dialog handler is started so its
 * polling thread can answer the modal file chooser or message pane. TestSupport waits on the
 * applet's job thread before the assertions run. The mesh from boxMesh feeds the open, save,
 * restore and mouse tests. Exit is checked in a child JVM that runs this class's main, because a
 * successful Exit ends that process.
 */
package ixvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * The start, Open, Save, Original, About, Exit and the mouse, through the buttons as a user
 * presses them.
 */
public class IxvaLioTest {

    /** A 2x1 grid over x 2..6, y -1..1, z 5: its largest half-extent is 2 along x. */
    private static File boxMesh() throws Exception {
        // With n = 2 the grid has (2+1)^2 = 9 vertices at x and y in -1, 0, 1, all at height 5,
        // and 2·2·2 = 8 triangles.
        Object[] m = TestSupport.grid(2, (x, y) -> 5);
        Point3f[] v = (Point3f[]) m[0];
        for (Point3f p : v) {
            // Maps x from -1..1 onto 2..6, so -1 becomes 2, 0 becomes 4 and 1 becomes 6.
            p.x = 4 + 2 * p.x;
        }
        return TestSupport.write(v, (int[][]) m[1]);
    }

    @Test
    public void startShowsSplashThenFrameHoldingTheApplet() throws Exception {
        // The assertions run as soon as the constructor returns on the event thread, so by then
        // the splash must have closed and the frame titled with the program name must be showing.
        SwingUtilities.invokeAndWait(SplashScreen::new);
        JFrame frame = null;
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof SplashScreen && w.isShowing());
            if (w instanceof JFrame && w.isShowing() && SplashScreen.NAME.equals(((JFrame) w).getTitle())) {
                frame = (JFrame) w;
            }
        }
        assertNotNull(frame);
        assertNotNull(TestSupport.find(frame, IxvaLio.class, null));
        assertNotNull(TestSupport.find(frame, Canvas3D.class, null));
        assertTrue(TestSupport.find(frame, AbstractButton.class, "Exit").isShowing());
        frame.dispose();
    }

    @Test
    public void openCentresAndScalesTheMesh() throws Exception {
        IxvaLio app = TestSupport.opened(boxMesh());
        // Centring moves the middle (4, 0, 5) to the origin, and dividing by the largest
        // half-extent 2 turns vertex 0 at (2, -1, 5) into (-1, -0.5, 0) and vertex 8 at (6, 1, 5)
        // into (1, 0.5, 0).
        assertEquals(9, app.vertex.length);
        assertEquals(8, app.face.length);
        assertEquals("nV=9,  nF=8", app.info_label.getText());
        assertArrayEquals(new float[]{-1, -0.5f, 0}, xyz(app.vertex[0]), 1e-6f);
        assertArrayEquals(new float[]{1, 0.5f, 0}, xyz(app.vertex[8]), 1e-6f);
        // For n = 2 the first cell has a = 0, b = 1 and d = 4, and its first triangle is a, b, d.
        assertArrayEquals(new int[]{0, 1, 4}, app.face[0]);
        assertNotNull(app.original);
        assertTrue(TestSupport.find(app, AbstractButton.class, "Save").isEnabled());
    }

    @Test
    public void openOfAFileThatIsNotAMeshKeepsTheMeshAndTheButtons() throws Exception {
        IxvaLio app = TestSupport.opened(boxMesh());
        Point3f[] before = app.vertex;
        // Four inputs: a line that is not mesh data, a face naming vertex 4 when only three exist,
        // a face with four indices, and a coordinate that is not a number.
        for (String text : new String[]{"hello\n", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 4\n",
                "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 1 1 0\nf 1 2 3 4\n", "v 0 x 0\n"}) {
            File bad = File.createTempFile("bad", ".obj");
            bad.deleteOnExit();
            try (PrintWriter out = new PrintWriter(bad)) {
                out.print(text);
            }
            AtomicReference<String> message = new AtomicReference<>();
            // The handler is registered before the press, so its thread is already polling when
            // the modal error pane blocks the event thread.
            TestSupport.onDialog(JOptionPane.class, pane -> {
                message.set(String.valueOf(pane.getMessage()));
                SwingUtilities.getWindowAncestor(pane).dispose();
            });
            TestSupport.open(app, bad);
            // The message doubles as the failure text, so a wrong dialog shows what it said.
            assertTrue(message.get(), message.get().startsWith(bad.getPath() + "\nline "));
            // Identity rather than equality: a failed open must leave the previous array in place,
            // not a copy or a partial mesh.
            assertSame(before, app.vertex);
            assertEquals(null, app.calc_thread);
            assertTrue(TestSupport.find(app, AbstractButton.class, "Decimation").isEnabled());
        }
    }

    @Test
    public void saveWritesAFileThatOpensToTheSameMesh() throws Exception {
        IxvaLio app = TestSupport.opened(boxMesh());
        File saved = File.createTempFile("saved", ".obj");
        saved.deleteOnExit();
        TestSupport.onDialog(JFileChooser.class, c -> {
            c.setSelectedFile(saved);
            c.approveSelection();
        });
        AtomicReference<Object> message = new AtomicReference<>();
        TestSupport.onDialog(JOptionPane.class, pane -> {
            message.set(pane.getMessage());
            SwingUtilities.getWindowAncestor(pane).dispose();
        });
        TestSupport.press(app, "Save");
        assertEquals("Complete SAVE!", message.get());
        // Reading back through FileReader and comparing with Point3f equality needs every written
        // coordinate to parse to the same float.
        FileReader reader = new FileReader(app, saved.getPath());
        assertEquals(Arrays.asList(app.vertex), Arrays.asList(reader.getVertex()));
        assertArrayEquals(app.face, reader.getFace());

        TestSupport.onDialog(JFileChooser.class, c -> {
            // Writing into a folder that does not exist makes the save fail, so the second pane
            // must report the failure.
            c.setSelectedFile(new File(saved.getParentFile(), "no such folder/saved.obj"));
            c.approveSelection();
        });
        TestSupport.onDialog(JOptionPane.class, pane -> {
            message.set(pane.getMessage());
            SwingUtilities.getWindowAncestor(pane).dispose();
        });
        TestSupport.press(app, "Save");
        assertEquals("SAVE failed!", message.get());
    }

    @Test
    public void originalRestoresTheOpenedMesh() throws Exception {
        IxvaLio app = TestSupport.opened(boxMesh());
        // The mesh is cut down by hand, so the counts below can only come from the copy kept when
        // the file was opened.
        app.vertex = Arrays.copyOf(app.vertex, 3);
        app.face = new int[][]{{0, 1, 2}};
        TestSupport.press(app, "Original");
        assertEquals(9, app.vertex.length);
        assertEquals(8, app.face.length);
        assertEquals("nV=9,  nF=8", app.info_label.getText());
    }

    @Test
    public void aboutShowsTheTextAndTheIcon() throws Exception {
        IxvaLio app = TestSupport.applet();
        AtomicReference<JOptionPane> about = new AtomicReference<>();
        TestSupport.onDialog(JOptionPane.class, pane -> {
            about.set(pane);
            SwingUtilities.getWindowAncestor(pane).dispose();
        });
        TestSupport.press(app, "About");
        // The About message is an Object array whose first element is the program name.
        assertEquals(SplashScreen.NAME, ((Object[]) about.get().getMessage())[0]);
        assertNotNull(about.get().getIcon());
    }

    @Test
    public void dragsRotateZoomAndMoveThePanes() throws Exception {
        // The program's own start, which gives the middle and right buttons their modifiers.
        IxvaLio.main(new String[0]);
        // Picks up the showing frame titled with the program name; if more than one is showing,
        // the last one found wins.
        IxvaLio app = null;
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && SplashScreen.NAME.equals(f.getTitle())) {
                app = TestSupport.find(f, IxvaLio.class, null);
            }
        }
        TestSupport.open(app, boxMesh());
        Canvas3D canvas = TestSupport.find(app, Canvas3D.class, null);
        Robot robot = new Robot();
        Point at = canvas.getLocationOnScreen();
        // Every drag starts from the centre of the canvas on the screen.
        at.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
        for (int button : new int[]{InputEvent.BUTTON1_DOWN_MASK, InputEvent.BUTTON2_DOWN_MASK,
                InputEvent.BUTTON3_DOWN_MASK}) {
            Transform3D before = new Transform3D(), after = new Transform3D();
            app.objTree.getTransform(before);
            robot.mouseMove(at.x, at.y);
            robot.mousePress(button);
            // Ten steps of 5 pixels give a 50-pixel diagonal drag, and the 30 ms pauses let each
            // move arrive as its own drag event.
            for (int i = 1; i <= 10; i++) {
                robot.mouseMove(at.x + 5 * i, at.y + 5 * i);
                robot.delay(30);
            }
            robot.mouseRelease(button);
            // Gives the last drag events time to reach the transform before it is read back.
            robot.delay(500);
            app.objTree.getTransform(after);
            Matrix3d turn0 = new Matrix3d(), turn1 = new Matrix3d();
            Vector3d move0 = new Vector3d(), move = new Vector3d();
            before.getRotationScale(turn0);
            after.getRotationScale(turn1);
            before.get(move0);
            after.get(move);
            // Leaves only the translation this drag added.
            move.sub(move0);
            String text = "button " + button + ": " + move;
            // Left rotates; middle moves along z alone and right across it, neither turning.
            assertEquals(text, button == InputEvent.BUTTON1_DOWN_MASK, !turn0.epsilonEquals(turn1, 1e-6));
            if (button == InputEvent.BUTTON2_DOWN_MASK) {
                assertTrue(text, Math.abs(move.x) + Math.abs(move.y) < 1e-6 && Math.abs(move.z) > 0.01);
            } else if (button == InputEvent.BUTTON3_DOWN_MASK) {
                assertTrue(text, Math.abs(move.z) < 1e-6 && Math.abs(move.x) + Math.abs(move.y) > 0.01);
            }
        }
        SwingUtilities.getWindowAncestor(app).dispose();
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        // Launches the same Java runtime that runs the tests, with the same class path, in a child
        // process.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), IxvaLioTest.class.getName())
                .inheritIO().start();
        // Exit value 0 can only come from the Exit button, because main falls through to exit code
        // 3 otherwise.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /** Started by exitEndsTheProgram: the program's own start, then its Exit button. */
    public static void main(String[] args) throws Exception {
        IxvaLio.main(args);
        // Every frame is searched for the Exit button, and it is clicked on the event thread as a
        // user click would be.
        for (Frame f : Frame.getFrames()) {
            AbstractButton exit = TestSupport.find(f, AbstractButton.class, "Exit");
            if (exit != null) {
                SwingUtilities.invokeAndWait(exit::doClick);
            }
        }
        // Reached only if no Exit button ended the process, and code 3 makes exitEndsTheProgram
        // fail.
        System.exit(3);
    }

    /**
     * Flattens a point so that assertArrayEquals can compare it within a tolerance.
     */
    private static float[] xyz(Point3f p) {
        return new float[]{p.x, p.y, p.z};
    }
}
