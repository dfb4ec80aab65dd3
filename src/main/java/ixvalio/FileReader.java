package ixvalio;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

/**
 * Reads a triangle mesh from a text file with one item a line: "v x y z" for a vertex and
 * "f a b c" for a triangle with 1-based indices, where a corner written a/t/n is index a. Every
 * other line is skipped. The whole file is read and checked in the constructor.
 */
public class FileReader {

    private Point3f vertex[];
    private int face[][];

    /**
     * A file that can't be read, a malformed number, a face with other than three corners, an index
     * outside the vertices, or a file with no face is reported in a dialog on root that names the
     * file and the line, and then thrown as an IOException.
     */
    public FileReader(IxvaLio root, String filename) throws IOException {
        ArrayList<Point3f> v = new ArrayList<Point3f>();
        ArrayList<int[]> f = new ArrayList<int[]>();
        // The line of each face, so an index checked after the last vertex is reported where it is.
        ArrayList<Integer> face_line = new ArrayList<Integer>();
        int line_number = 0;
        try {
            try (BufferedReader in = new BufferedReader(new java.io.FileReader(filename))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line_number++;
                    String item[] = line.trim().split("\\s+");
                    if (item[0].equals("v")) {
                        v.add(new Point3f(Float.parseFloat(item[1]),
                                Float.parseFloat(item[2]),
                                Float.parseFloat(item[3])));
                    } else if (item[0].equals("f")) {
                        if (item.length != 4) {
                            throw new IOException("a face needs three corners");
                        }
                        int corner[] = new int[3];
                        for (int i = 0; i < 3; i++) {
                            corner[i] = Integer.parseInt(item[i + 1].split("/")[0]) - 1;
                        }
                        f.add(corner);
                        face_line.add(line_number);
                    }
                }
            }
            if (f.isEmpty()) {
                throw new IOException("no face");
            }
            for (int i = 0; i < f.size(); i++) {
                for (int corner : f.get(i)) {
                    if (corner < 0 || corner >= v.size()) {
                        line_number = face_line.get(i);
                        throw new IOException("index outside the vertices");
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            String message = filename + "\nline " + line_number + ": " + e.getMessage();
            JOptionPane.showMessageDialog(root, message, "Not a mesh", JOptionPane.ERROR_MESSAGE);
            throw new IOException(message, e);
        }
        vertex = v.toArray(new Point3f[v.size()]);
        face = f.toArray(new int[f.size()][]);
        normalize();
    }

    /**
     * Centres the mesh on the centre of its bounding box and scales it uniformly so that its
     * largest half-extent is 1, since the applet's view and lights are set up for -1..1.
     */
    private void normalize() {
        Point3f min = new Point3f(vertex[0]);
        Point3f max = new Point3f(vertex[0]);
        for (Point3f p : vertex) {
            min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
            max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
        }
        Point3f center = new Point3f();
        center.interpolate(min, max, 0.5f);
        float half = Math.max(max.x - min.x, Math.max(max.y - min.y, max.z - min.z)) / 2.0f;
        for (Point3f p : vertex) {
            p.sub(center);
            p.scale(1.0f / half);
        }
    }

    public Point3f[] getVertex() {
        return vertex;
    }

    public int[][] getFace() {
        return face;
    }
}
