package ixvalio;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.vecmath.Point3f;

/**
 * Writes a mesh in the format FileReader reads: the "v x y z" lines, then the "f a b c" lines with
 * 1-based indices, so a saved file opens again to the same mesh.
 */
public class FileWriter {

    /**
     * Its caller has no try, so a failure is printed here and reported by returning false.
     */
    public boolean write(String filename, Point3f vertex[], int face[][]) {
        try (BufferedWriter out = new BufferedWriter(new java.io.FileWriter(filename))) {
            for (Point3f p : vertex) {
                out.write("v " + p.x + " " + p.y + " " + p.z + "\n");
            }
            for (int f[] : face) {
                out.write("f " + (f[0] + 1) + " " + (f[1] + 1) + " " + (f[2] + 1) + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
