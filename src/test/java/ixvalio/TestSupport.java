package ixvalio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

/**
 * Test helper: small meshes and their files, an applet in a frame, its buttons pressed as a user
 * would, and modal dialogs answered from another thread.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Grid of (n+1)^2 vertices over -1..1 with z = height(x, y), two faces a cell. */
    static Object[] grid(int n, java.util.function.DoubleBinaryOperator height) {
        Point3f[] v = new Point3f[(n + 1) * (n + 1)];
        int[][] f = new int[2 * n * n][];
        for (int j = 0; j <= n; j++) {
            for (int i = 0; i <= n; i++) {
                float x = -1f + 2f * i / n, y = -1f + 2f * j / n;
                v[j * (n + 1) + i] = new Point3f(x, y, (float) height.applyAsDouble(x, y));
            }
        }
        int k = 0;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int a = j * (n + 1) + i, b = a + 1, c = a + n + 1, d = c + 1;
                f[k++] = new int[]{a, b, d};
                f[k++] = new int[]{a, d, c};
            }
        }
        return new Object[]{v, f};
    }

    /** Latitude-longitude sphere of the given radius around the origin, outward winding. */
    static Object[] sphere(int rings, int sectors, float r) {
        Point3f[] v = new Point3f[2 + (rings - 1) * sectors];
        int[][] f = new int[2 * sectors * (rings - 1)][];
        v[0] = new Point3f(0, 0, r);
        v[1] = new Point3f(0, 0, -r);
        for (int i = 1; i < rings; i++) {
            double t = Math.PI * i / rings;
            for (int j = 0; j < sectors; j++) {
                double p = 2 * Math.PI * j / sectors;
                v[2 + (i - 1) * sectors + j] = new Point3f((float) (r * Math.sin(t) * Math.cos(p)),
                        (float) (r * Math.sin(t) * Math.sin(p)), (float) (r * Math.cos(t)));
            }
        }
        int k = 0;
        for (int j = 0; j < sectors; j++) {
            int jn = (j + 1) % sectors;
            f[k++] = new int[]{0, 2 + j, 2 + jn};
            int last = 2 + (rings - 2) * sectors;
            f[k++] = new int[]{1, last + jn, last + j};
            for (int i = 1; i < rings - 1; i++) {
                int a = 2 + (i - 1) * sectors + j, b = 2 + (i - 1) * sectors + jn;
                int c = a + sectors, d = b + sectors;
                f[k++] = new int[]{a, c, d};
                f[k++] = new int[]{a, d, b};
            }
        }
        return new Object[]{v, f};
    }

    /** Writes the mesh as v and f lines (1-based) to a new temporary file. */
    static File write(Point3f[] v, int[][] f) throws Exception {
        File file = File.createTempFile("mesh", ".obj");
        file.deleteOnExit();
        try (PrintWriter out = new PrintWriter(file)) {
            for (Point3f p : v) {
                out.println("v " + p.x + " " + p.y + " " + p.z);
            }
            for (int[] t : f) {
                out.println("f " + (t[0] + 1) + " " + (t[1] + 1) + " " + (t[2] + 1));
            }
        }
        return file;
    }

    /** A new applet shown in a frame, as the program's start builds it. */
    static IxvaLio applet() throws Exception {
        IxvaLio[] app = new IxvaLio[1];
        SwingUtilities.invokeAndWait(() -> {
            app[0] = new IxvaLio();
            JFrame frame = new JFrame("test");
            frame.setContentPane(app[0]);
            frame.setSize(1000, 750);
            frame.setVisible(true);
        });
        return app[0];
    }

    /** A new applet with the file opened through its Open button. */
    static IxvaLio opened(File file) throws Exception {
        IxvaLio app = applet();
        open(app, file);
        return app;
    }

    static void open(IxvaLio app, File file) throws Exception {
        onDialog(JFileChooser.class, c -> {
            c.setSelectedFile(file);
            c.approveSelection();
        });
        press(app, "Open");
    }

    /** Clicks the applet's button with this text on the event thread, then waits for its job. */
    static void press(IxvaLio app, String text) throws Exception {
        AbstractButton button = find(app, AbstractButton.class, text);
        SwingUtilities.invokeAndWait(button::doClick);
        await(app);
    }

    /** Waits for the job thread that the last action started. */
    static void await(IxvaLio app) throws Exception {
        Thread t = app.calc_thread;
        if (t != null) {
            t.join(120000);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Clicks, from another thread, the button with this text in the next dialog that shows it. */
    static Thread click(String text) {
        return onDialog(AbstractButton.class, text, AbstractButton::doClick);
    }

    static <T extends Component> Thread onDialog(Class<T> type, Consumer<T> action) {
        return onDialog(type, null, action);
    }

    /** Waits for a showing window holding a component of the type (and text), then acts on it. */
    static <T extends Component> Thread onDialog(Class<T> type, String text, Consumer<T> action) {
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                Window[] windows = Window.getWindows();
                for (int i = windows.length - 1; i >= 0; i--) {
                    T c = windows[i].isShowing() ? find(windows[i], type, text) : null;
                    if (c != null) {
                        SwingUtilities.invokeLater(() -> action.accept(c));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.start();
        return t;
    }

    /** The first component of the type (with this text, when text is not null) under root. */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null
                    || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
