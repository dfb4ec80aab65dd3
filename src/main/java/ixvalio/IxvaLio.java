/*
 * Shows a triangle mesh in a Java 3D canvas inside a Swing applet and runs mesh operations from a
 * row of buttons: open, save, decimation, curvature-extrema lines, focal surfaces, a wireframe
 * toggle and a reset to the original. Each long action runs on a new worker thread that disables
 * the buttons, detaches the object branch with clearChild, rebuilds Shape3D nodes and re-attaches
 * the branch with appendUniverse. The geometry builders read the fields vertex, face,
 * original_vertex, original_face and neighbor_vertex, so callers set those fields before building
 * a shape and often restore them afterwards. Up to three TransformGroup frames under one root give
 * single, side-by-side or one-plus-two layouts, while lights and background live in a separate
 * branch that clearChild leaves in place.
 */
package ixvalio;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.View;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * Keeps the mesh arrays, scene-graph nodes and mode flags in fields that both the Swing action
 * handlers and the worker threads they start read and write, so a result passes to the next button
 * press through these fields rather than through return values.
 */
public class IxvaLio extends JApplet {

    /**
     * Current mesh: vertex holds positions and each face row holds three indices into vertex, in
     * the winding order the normal code depends on. Builders such as originalShape draw whatever
     * these two fields hold when they are called, and after a decimation they hold the reduced
     * mesh.
     */
    Point3f vertex[] = null;
    int face[][] = null;
    /**
     * Raw ArrayList per vertex of Integer indices, built by calcNeighborVertex from the current
     * vertex and face; it is rebuilt each time those two are swapped, and is handed to the
     * detection and decimation code together with the original arrays.
     */
    ArrayList neighbor_vertex[] = null;

    private JFileChooser file_chooser = new JFileChooser();

    /**
     * show_ridge is true while the right frame shows curvature-extrema lines and also selects the
     * darker diffuse grey in createAppearance; show_mesh is flipped by each Mesh press to choose
     * between wireframe and shaded rendering.
     */
    boolean show_ridge = false;
    boolean show_mesh = false;
    private ImageIcon icon = null;
    private DetectionRidge detectionRidge = null;

    private PanelDecimation panel_decimation;
    /**
     * modify_flag picks the decimation path: true runs ridge and ravine detection first, false
     * passes all-false marker arrays. Both it and input_percentage are set through the public
     * setters, and a negative percentage cancels the run.
     */
    private boolean modify_flag = false;
    double input_percentage;

    /**
     * focal_vertex and ridge_vertex hold a detection result from a button handler until the worker
     * turns it into geometry; poly_evolute and poly_ridge set them back to null after use, so each
     * result feeds one shape.
     */
    private Point3f[] focal_vertex = null;
    private Point3f[] ridge_vertex = null;

    JLabel info_label;
    /**
     * Status-bar text: "nV=" with the vertex count and "nF=" with the face count, with a second
     * pair appended after a decimation for the reduced mesh.
     */
    String info_text = "nV=    nF=";

    /**
     * Chooses the focal-surface material colour; evolute_start flips it before and after building
     * the first focal surface, so the two focal shapes get different colours and the flag ends
     * where it started.
     */
    boolean flag_evolute = false;

    private JButton evolute_button = null;

    /**
     * Holds the worker thread most recently started by one of the *_start methods.
     */
    Thread calc_thread = null;
    Date startTime = null;

    /**
     * Created by the Decimation handler and filled with data and marker arrays, then consumed by
     * decimation_start, which clears it and sets it back to null; a null value makes that worker
     * print an error and only re-enable the buttons.
     */
    Decimation decimation = null;

    String filename = null;
    private JButton fileOpen_button, Save_button, Decimation_button, Ridge_button, display_button, Clear_button;

    /**
     * Mesh that the extrema, focal-surface, Original and Mesh actions restore into vertex and
     * face; open_start sets it to the file's mesh and decimation_start reassigns it from the
     * current mesh before reducing.
     */
    Point3f[] original_vertex = null;
    int[][] original_face = null;

    private JPanel main_panel, control_panel;
    private JSplitPane main_split_pane, left_split_pane, right_split_pane;

    private Canvas3D canvas, max_canvas, min_canvas, ridge_canvas, decimation_canvas;
    private SimpleUniverse universe, max_universe, min_universe, ridge_universe, decimation_universe;
    private BranchGroup scene, decimation_scene;

    /**
     * objRoot is the branch holding the three mesh frames and is detached and re-added around each
     * rebuild; scene holds background and lights and stays attached.
     */
    private BranchGroup objRoot, decimation_objRoot;
    TransformGroup objTree, objTree1, objTree2;
    private TransformGroup decimation_objTree;
    /**
     * Scratch slot that the *Shape builders write their freshly built geometry into before
     * attaching it to a shape; it holds only the last one built.
     */
    private Geometry geometry;

    /**
     * mesh, back, ridge, ravine, decim, original, evolute and min_evolute are the shapes currently
     * shown, kept so clearChild can find and remove them by reference; mesh0 and back0 are the
     * wireframe and offset surface that the Mesh toggle puts in the left frame.
     */
    Shape3D mesh, back, ridge, ravine, decim;
    Shape3D mesh0, back0, original, evolute, min_evolute;

    /**
     * Mode flags set at the end of the workers: evoFF after the focal-surface view, where it makes
     * the Mesh toggle do nothing; decimFF after a decimation, where the Mesh toggle then also
     * redraws the reduced mesh on the right; mainFF after loading a file.
     */
    boolean evoFF = false;
    boolean mainFF = false;
    boolean decimFF = false;


    /**
     * Each of these arrays is 16 doubles in the row-major 4x4 layout that Transform3D(double[])
     * accepts: a 3x3 rotation block, a translation in the fourth column and a last row of 0, 0, 0,
     * 1.
     */
    private double noh[] =
            {0.0152566904588389, 0.025025813220260613, -0.9995703787472534, 0.0,
                    0.9788965920213608, -0.20411962114591992, 0.009830686254037982, 0.0,
                    -0.20378590610055122, -0.9786260209783569, -0.027611873150271523, 0.0,
                    0.0, 0.0, 0.0, 1.0};

    private double bunny[] =
            {0.9947751721241351, -0.10017909206779885, 0.019659766984108182, 0.0,
                    0.01798780953167087, 0.36155464902520923, 0.9321773835899011, 0.0,
                    -0.10049276408602902, -0.926953281066922, 0.36146759064350514, 0.0,
                    0.0, 0.0, 0.0, 1.0};

    /**
     * createSceneGraph builds the starting orientation of all three frames from this matrix; its
     * translation column is zero.
     */
    private double venus[] =
            {0.09873666053089446, -0.06168508596789256, 0.9931998902720156, 0.0,
                    0.01894886821501003, -0.9977793849495779, -0.06385326430979243, 0.0,
                    0.9949331697458778, 0.025124671913872333, -0.09734854185165398, 0.0,
                    0.0, 0.0, 0.0, 1.0};

    private double wave[] =
            {-0.9989275113969449, -0.0018313109889263705, 0.046265249101052106, 0.0,
                    0.021739185705706987, -0.9007844780540037, 0.43372195229414706, 0.0,
                    0.040880738486154526, 0.43426255928534296, 0.8998582081771518, 0.0,
                    0.0, 0.0, 0.0, 1.0};

    /**
     * Unlike the first arrays, this one has a nonzero entry in the fourth column of the third row,
     * which Transform3D reads as a translation of -2.24 along z.
     */
    private double valley[] =
            {-0.4245342480003483, -0.9013495153599745, 0.08567218589053711, 0.0,
                    0.5719293354775584, -0.19361189503207385, 0.7971268840796051, 0.0,
                    -0.7019027763837044, 0.387406098638851, 0.5977031096141655, -2.240000000000001,
                    0.0, 0.0, 0.0, 1.0};


    private double valley2[] =
            {-0.23872039119461083, -0.9675249612545225, 0.08311452446765698, 0.0,
                    0.25931639972331605, 0.01896776205505945, 0.9656061458158568, 0.0,
                    -0.9358245453409703, 0.2520628361187353, 0.24636709801707157, -0.08000000000000085,
                    0.0, 0.0, 0.0, 1.0};

    private double pike[] =
            {0.9469105481084662, 0.09605939570276058, -0.3068110271460004, 0.0,
                    -0.18174053117967898, -0.6272719234063958, -0.7572980347477487, 0.0,
                    -0.2651995347049084, 0.7728534962096557, -0.5765125152059138, -0.08000000000000085,
                    0.0, 0.0, 0.0, 1.0};

    private double dino[] =
            {0.4900569437194648, -0.8692796895200751, -0.06478435999854179, 0.0,
                    -0.20526367905833157, -0.0428478855000606, -0.9777683165084737, 0.0,
                    0.8471782657575656, 0.49246002893253243, -0.1994294510145536, -0.08000000000000085,
                    0.0, 0.0, 0.0, 1.0};

    private double hi_bunny[] =
            {-0.9710272888314965, 0.2385684512061429, 0.013823835707626984, 0.0,
                    -0.010529134803522577, -0.10050426776816145, 0.9948809122104441, 0.0,
                    0.2387365528461412, 0.9659109618642441, 0.1001043060295289, 0.0,
                    0.0, 0.0, 0.0, 1.0};

    private double wave2[] =
            {-0.9996315381677536, 0.0016532360031785293, -0.02709344406255462, 0.0,
                    -0.025834564076459, -0.3642045200441302, 0.9309606022160697, 0.0,
                    -0.008328457206018897, 0.9313175260834722, 0.3641130352108014, 0.0,
                    0.0, 0.0, 0.0, 1.0};

    /**
     * The seven lights are created once by setLight in the lighting branch; they carry
     * ALLOW_STATE_WRITE so their on/off state may be changed while live.
     */
    private AmbientLight ambient_light;
    private DirectionalLight directonal_light1, directonal_light2, directonal_light3;
    private DirectionalLight directonal_light4, directonal_light5, directonal_light6;

    /**
     * setNaving reassigns these on each of its three calls, so they end up holding the rotate and
     * translate behaviors of the last frame it set up, objTree2.
     */
    private MouseRotate mr;
    private MouseTranslate mt;


    /**
     * Builds the window in order: icon, file chooser, Java 3D canvas in the centre, button bar on
     * top, status label below, then the universe with its view settings and both branch graphs.
     * Both branches are fully built before addBranchGraph makes them live, so their capability
     * bits are set before Java 3D starts restricting changes.
     */
    public IxvaLio() {

        // The icon is looked up next to this class on the classpath; if it is absent, icon stays
        // null and the About dialog shows no image.
        URL url = this.getClass().getResource("main_icon.jpg");
        if (url != null) {
            icon = new ImageIcon(url);
        }

        // Start in the current directory
        file_chooser.setCurrentDirectory(new File("."));
        // The canvas needs a graphics configuration Java 3D can render into; SimpleUniverse
        // supplies the preferred one for the default screen.
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        getContentPane().setLayout(new BorderLayout());

        // Create main panel
        main_panel = new JPanel();
        main_panel.setLayout(new BorderLayout());
        canvas = new Canvas3D(config);
        main_panel.add("Center", canvas);
        getContentPane().add("Center", main_panel);
        main_panel.validate();


        // Create control panel
        control_panel = new JPanel();

        // Each button gets the same 11-point font and its own listener class below; the buttons
        // kept in fields are the ones setEnableButton greys out during work, while About and Exit
        // stay usable.
        fileOpen_button = new JButton("Open");
        fileOpen_button.setFont(fileOpen_button.getFont().deriveFont(11.0F));
        fileOpen_button.addActionListener(new Open());
        control_panel.add(fileOpen_button);

        Save_button = new JButton("Save");
        Save_button.setFont(Save_button.getFont().deriveFont(11.0F));
        Save_button.addActionListener(new Save());
        control_panel.add(Save_button);

        Decimation_button = new JButton("Decimation");
        Decimation_button.setFont(Decimation_button.getFont().deriveFont(11.0F));
        Decimation_button.addActionListener(new Simplification());
        control_panel.add(Decimation_button);

        Ridge_button = new JButton("CurvatureExtrema");
        Ridge_button.setFont(Ridge_button.getFont().deriveFont(11.0F));
        Ridge_button.addActionListener(new Ridge());
        control_panel.add(Ridge_button);

        evolute_button = new JButton("FocalSurface");
        evolute_button.setFont(evolute_button.getFont().deriveFont(11.0F));
        evolute_button.addActionListener(new showEvolute());
        control_panel.add(evolute_button);

        display_button = new JButton("Mesh");
        display_button.setFont(display_button.getFont().deriveFont(11.0F));
        display_button.addActionListener(new Display());
        control_panel.add(display_button);

        Clear_button = new JButton("Original");
        Clear_button.setFont(Clear_button.getFont().deriveFont(11.0F));
        Clear_button.addActionListener(new Clear());
        control_panel.add(Clear_button);

        JButton about_button = new JButton("About");
        about_button.setFont(about_button.getFont().deriveFont(11.0F));
        about_button.addActionListener(new About());
        control_panel.add(about_button);

        JButton exit = new JButton("Exit");
        exit.setFont(about_button.getFont().deriveFont(11.0F));
        exit.addActionListener(new Exit());
        control_panel.add(exit);

        getContentPane().add("North", control_panel);


        // DialogInput is a logical font mapped to a monospaced face; the label is made opaque so
        // its white background is actually painted.
        info_label = new JLabel(info_text);
        info_label.setOpaque(true);
        info_label.setFont(new Font("DialogInput", Font.BOLD, 16));
        info_label.setBackground(Color.white);
        getContentPane().add("South", info_label);


        // View setup
        universe = new SimpleUniverse(canvas);

        // Places the viewer on +z so a region about -1 to 1 across fills the canvas; the
        // side-by-side layouts use x = -0.4 and 0.4 with scale 0.5 to fit two meshes within it.
        universe.getViewingPlatform().setNominalViewingTransform();
        // Local-eye lighting uses the real eye position for each vertex instead of an eye at
        // infinity, which changes the specular highlights on the shiny material.
        universe.getViewer().getView().setLocalEyeLightingEnable(true);
        // With the VIRTUAL_EYE policies the clip distances are measured in virtual-world units
        // from the eye: geometry nearer than 0.2 or farther than 10 is not drawn.
        universe.getViewer().getView().setFrontClipPolicy(
                View.VIRTUAL_EYE);
        universe.getViewer().getView().setFrontClipDistance(0.2d);
        universe.getViewer().getView().setBackClipPolicy(
                View.VIRTUAL_EYE);
        universe.getViewer().getView().setBackClipDistance(10.0d);

        // The object branch and the lighting branch are kept separate so clearChild can detach and
        // re-add the meshes without touching background and lights.
        objRoot = createSceneGraph();
        scene = createLightingGraph();

        universe.addBranchGraph(objRoot);
        universe.addBranchGraph(scene);

    }

    /**
     * Stores the target that decimation_start passes to Decimation.startProcedure; a negative
     * value makes the Decimation handler cancel instead of starting the worker.
     */
    public void setDecimationPercentage(double percentage) {
        this.input_percentage = percentage;
        System.out.println("percentage: " + input_percentage);
    }

    /**
     * True selects the ridge-aware path in the Decimation handler, false the plain one with
     * all-false markers.
     */
    public void setDecimationMode(boolean mode) {
        this.modify_flag = mode;
    }

    /**
     * Builds the branch with background and lights; ALLOW_DETACH lets unbind detach it, and the
     * child capabilities allow its children to be read, replaced or extended after it goes live.
     */
    private BranchGroup createLightingGraph() {
        BranchGroup scene = new BranchGroup();

        // Set Capabilities
        scene.setCapability(BranchGroup.ALLOW_DETACH);
        scene.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        scene.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        scene.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

        setLight(scene);     // Set Light

        return scene;
    }

    /**
     * Creates the root with three TransformGroups, all starting from the venus matrix and each
     * carrying its own mouse behaviors; the workers add shapes to these frames later. ALLOW_DETACH
     * is needed because clearChild removes this branch from the locale before each rebuild.
     */
    private BranchGroup createSceneGraph() {
        // Create Root of BranchGroup
        BranchGroup root = new BranchGroup();

        // Set Capabilities
        root.setCapability(BranchGroup.ALLOW_DETACH);
        root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

        Transform3D transform;
        // One Transform3D is passed to all three groups; each TransformGroup copies it, so later
        // setTransform calls on one frame leave the others unchanged.
        transform = new Transform3D(venus);

        // create Transform3D Node 1
        objTree = new TransformGroup(transform);
        // Transform read and write capabilities are required because both the mouse behaviors and
        // the workers get and set this transform while the branch is live.
        objTree.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        objTree.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        // The rotate, zoom and translate behaviors are not tied to one component, so a single drag
        // on the canvas moves every frame whose behaviors are active.
        setNaving(objTree);
        root.addChild(objTree);

        // create Transform3D 2
        objTree1 = new TransformGroup(transform);
        objTree1.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        objTree1.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        setNaving(objTree1);
        root.addChild(objTree1);

        // create Transform3D 3
        objTree2 = new TransformGroup(transform);
        objTree2.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        objTree2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        setNaving(objTree2);
        root.addChild(objTree2);

        return root;
    }


    // ------------------------------ make Mesh ----------------------------------


    final Shape3D originalShape() {
        // Shaded, lit shape of the current vertex and face with per-corner flat normals and the
        // grey material from createAppearance; the same builder draws the original mesh on the
        // left and the reduced mesh on the right, depending on what the fields hold at the call.
        Shape3D shape = new Shape3D();
        geometry = poly();
        shape.setGeometry(geometry);
        shape.setAppearance(createAppearance());
        return shape;
    }

    /**
     * Wireframe of the current mesh in unlit black lines; it is paired with backShape, whose
     * slightly offset grey surface fills the triangles behind the lines.
     */
    final Shape3D meshShape() {
        Shape3D shape = new Shape3D();
        geometry = poly_mesh();
        shape.setGeometry(geometry);
        shape.setAppearance(createMeshAppearance());
        return shape;
    }

    /**
     * Light-grey surface of the current mesh moved back by a thousandth of each vertex normal; it
     * needs detectionRidge, since the normals come from getVertexNormals.
     */
    final Shape3D backShape() {
        Shape3D shape = new Shape3D();
        geometry = poly_back();
        shape.setGeometry(geometry);
        shape.setAppearance(createBackAppearance());
        return shape;
    }

    /**
     * Focal surface built from focal_vertex with the current face list; it uses up focal_vertex,
     * and its colour depends on flag_evolute at the moment of the call.
     */
    final Shape3D evoluteShape() {
        Shape3D shape = new Shape3D();
        if (geometry != null) {
            geometry = null;
        }
        geometry = poly_evolute();
        shape.setGeometry(geometry);
        shape.setAppearance(createEvoluteAppearance());
        return shape;
    }

    /**
     * Second focal surface; unlike the other builders it overwrites the vertex field with the
     * points getMinimumEvoluteFace returns, so evolute_start restores vertex and face from the
     * originals right afterwards.
     */
    final Shape3D minEvoluteShape() {
        Shape3D shape = new Shape3D();
        if (geometry != null) {
            geometry = null;
        }
        geometry = poly_min_evolute();
        shape.setGeometry(geometry);
        shape.setAppearance(createEvoluteAppearance());
        return shape;
    }

    /**
     * Unlit black lines from ridge_vertex for the right frame of the extrema view; it uses up
     * ridge_vertex, so the Mesh toggle later reuses this shape's geometry instead of calling it
     * again.
     */
    final Shape3D ridgeShape() {
        Shape3D shape = new Shape3D();
        if (geometry != null) {
            geometry = null;
        }
        geometry = poly_ridge();
        shape.setGeometry(geometry);
        shape.setAppearance(createBackAppearance());
        return shape;
    }

    /**
     * White unlit shape from getRavineFace on the original mesh; when detection returns null the
     * shape gets no geometry and draws nothing.
     */
    final Shape3D ravineShape() {
        Shape3D shape = new Shape3D();
        if (geometry != null) {
            geometry = null;
        }
        geometry = poly_ravine();
        shape.setGeometry(geometry);
        shape.setAppearance(createBackAppearance());
        return shape;
    }

    /**
     * Triangle soup of face.length * 3 corners with no sharing between faces: each face copies its
     * three vertex positions in order, so each triangle keeps its own flat normal.
     */
    private Geometry poly() {
        TriangleArray tri = null;

        Point3f point_value[] = createPolyData();
        tri = new TriangleArray(face.length * 3,
                TriangleArray.COORDINATES |
                        TriangleArray.NORMALS);

        // TriangleArray copies the coordinates into its own storage in this non-by-reference mode,
        // so the temporary array can be dropped right after.
        tri.setCoordinates(0, point_value);
        point_value = null;
        tri.setNormals(0, getFaceNormals());
        return tri;
    }

    /**
     * Same corner layout as poly, but with per-vertex colour instead of normals; without a
     * Material in its appearance the shape is drawn unlit in flat 0.8 grey.
     */
    private Geometry poly_back() {
        TriangleArray tri;

        Point3f point_value[] = createBackPolyData();
        tri = new TriangleArray(face.length * 3,
                TriangleArray.COORDINATES |
                        TriangleArray.COLOR_3);
        tri.setCoordinates(0, point_value);
        point_value = null;
        // One Color3f fills every slot; setColors copies the values, so a single object serves for
        // all corners.
        Color3f c[] = new Color3f[3 * face.length];
        Color3f color = new Color3f(0.8f, 0.8f, 0.8f);
        for (int i = 0; i < 3 * face.length; i++) {
            c[i] = color;
        }
        tri.setColors(0, c);
        c = null;
        return tri;
    }

    /**
     * Same layout as poly_back, but at the true vertex positions and in black; with the
     * POLYGON_LINE mode of createMeshAppearance only the triangle edges appear.
     */
    private Geometry poly_mesh() {
        TriangleArray tri;

        Point3f point_value[] = createPolyData();
        tri = new TriangleArray(face.length * 3,
                TriangleArray.COORDINATES |
                        TriangleArray.COLOR_3);
        tri.setCoordinates(0, point_value);
        point_value = null;
        Color3f c[] = new Color3f[3 * face.length];
        Color3f color = new Color3f(0.0f, 0.0f, 0.0f);
        for (int i = 0; i < 3 * face.length; i++) {
            c[i] = color;
        }
        tri.setColors(0, c);
        c = null;
        return tri;
    }

    /**
     * Pairs focal_vertex with the current face list, so focal_vertex must cover every index that
     * appears in face. The clones keep the coordinate and normal arrays apart from focal_vertex,
     * which is then set to null.
     */
    private Geometry poly_evolute() {
        TriangleArray tri;
        Point3f point_value[] = createPolyData(focal_vertex.clone(),
                face);
        tri = new TriangleArray(face.length * 3,
                TriangleArray.COORDINATES |
                        TriangleArray.NORMALS);

        tri.setCoordinates(0, point_value);
        point_value = null;

        tri.setNormals(0, getFaceNormals(focal_vertex.clone(),
                face));
        focal_vertex = null;

        System.gc();

        return tri;
    }

    /**
     * Fetches the second focal surface into vertex and draws it with the current face list. When
     * detection returns null, vertex and face are reset from the originals, detection data is
     * cleared and null is returned, leaving the caller's shape without geometry.
     */
    private Geometry poly_min_evolute() {
        TriangleArray tri;

        vertex = detectionRidge.getMinimumEvoluteFace(
                original_vertex,
                original_face,
                neighbor_vertex);

        if (vertex == null) {
            vertex = original_vertex.clone();
            face = original_face.clone();
            detectionRidge.clearData();
            return null;
        }
        Point3f point_value[] = createPolyData(vertex,
                face);
        tri = new TriangleArray(face.length * 3,
                TriangleArray.COORDINATES |
                        TriangleArray.NORMALS);

        tri.setCoordinates(0, point_value);
        point_value = null;
        tri.setNormals(0, getFaceNormals(vertex,
                face));
        detectionRidge.clearData();

        return tri;
    }

    /**
     * The ridge coordinates come as a ready triangle soup; face.length * 3 sets the vertex count,
     * so ridge_vertex is read as one point per corner of the current faces, and the stored clone
     * outlives the field being cleared.
     */
    private Geometry poly_ridge() {
        TriangleArray tri;

        tri = new TriangleArray(face.length * 3,
                TriangleArray.COORDINATES |
                        TriangleArray.COLOR_3);
        tri.setCoordinates(0, ridge_vertex.clone());
        ridge_vertex = null;
        System.gc();

        Color3f c[] = new Color3f[3 * face.length];
        Color3f color = new Color3f(0.0f, 0.0f, 0.0f);
        for (int i = 0; i < 3 * face.length; i++) {
            c[i] = color;
        }
        tri.setColors(0, c);
        c = null;
        return tri;
    }

    /**
     * ridge_start resets face to original_face before this runs, so the face.length * 3 size
     * matches the original mesh the ravine points are computed on; a null result clears detection
     * data and returns null.
     */
    private Geometry poly_ravine() {
        Point3f point_value[] = null;
        TriangleArray tri;

        point_value = detectionRidge.getRavineFace(original_vertex,
                original_face,
                neighbor_vertex);

        if (point_value == null) {
            detectionRidge.clearData();
            return null;
        }

        tri = new TriangleArray(face.length * 3,
                TriangleArray.COORDINATES |
                        TriangleArray.COLOR_3);
        tri.setCoordinates(0, point_value);
        point_value = null;

        Color3f c[] = new Color3f[3 * face.length];
        Color3f color = new Color3f(1.0f, 1.0f, 1.0f);
        for (int i = 0; i < 3 * face.length; i++) {
            c[i] = color;
        }
        tri.setColors(0, c);
        c = null;

        detectionRidge.clearData();

        return tri;
    }

    /**
     * Expands the indexed mesh into a triangle soup: face l fills slots 3l, 3l+1 and 3l+2. For
     * example face 2 = {5, 0, 7} fills slots 6, 7 and 8 with vertex[5], vertex[0] and vertex[7].
     * The Point3f objects are shared, not copied.
     */
    private Point3f[] createPolyData() {
        Point3f[] v = new Point3f[3 * face.length];
        for (int l = 0; l < face.length; l++) {
            v[3 * l] = vertex[face[l][0]];
            v[3 * l + 1] = vertex[face[l][1]];
            v[3 * l + 2] = vertex[face[l][2]];
        }
        return v;
    }

    /**
     * Moves every corner against its vertex normal by one thousandth of the normal: with size
     * 1000, vertex (1, 2, 3) and unit normal (0, 0, 1) become (1, 2, 2.999). The grey fill
     * therefore sits just behind the lines drawn at the true positions, on the side opposite the
     * normals.
     */
    private Point3f[] createBackPolyData() {
        Point3f[] v = new Point3f[3 * face.length];
        double size = 1000.0;
        // Per-vertex normals for the current mesh, indexed like vertex; the array is cloned before
        // clearData is called on the detector.
        Vector3f vn[] = detectionRidge.getVertexNormals(vertex, face, neighbor_vertex).clone();
        detectionRidge.clearData();
        for (int l = 0; l < face.length; l++) {
            v[3 * l] = new Point3f
                    (
                            (float) (vertex[face[l][0]].x - vn[face[l][0]].x / size),
                            (float) (vertex[face[l][0]].y - vn[face[l][0]].y / size),
                            (float) (vertex[face[l][0]].z - vn[face[l][0]].z / size));
            v[3 * l + 1] = new Point3f
                    (
                            (float) (vertex[face[l][1]].x - vn[face[l][1]].x / size),
                            (float) (vertex[face[l][1]].y - vn[face[l][1]].y / size),
                            (float) (vertex[face[l][1]].z - vn[face[l][1]].z / size));
            v[3 * l + 2] = new Point3f
                    (
                            (float) (vertex[face[l][2]].x - vn[face[l][2]].x / size),
                            (float) (vertex[face[l][2]].y - vn[face[l][2]].y / size),
                            (float) (vertex[face[l][2]].z - vn[face[l][2]].z / size));
        }
        return v;
    }

    /**
     * Same expansion as createPolyData() for any vertex and face arrays, used where the mesh to
     * draw is not held in the vertex and face fields.
     */
    private Point3f[] createPolyData(Point3f[] v, int[][] f) {
        Point3f[] data = new Point3f[3 * f.length];
        for (int l = 0; l < f.length; l++) {
            data[3 * l] = v[f[l][0]];
            data[3 * l + 1] = v[f[l][1]];
            data[3 * l + 2] = v[f[l][2]];
        }
        return data;
    }

    /**
     * Gives each corner the flat normal of its face, computed at that corner as the cross product
     * of the edges to the next and the previous corner. For the triangle (0,0,0), (1,0,0), (0,1,0)
     * all three corners get (0,0,1); reversing the winding flips it. A zero-area triangle gives a
     * zero cross product, which normalize turns into NaN components.
     */
    private Vector3f[] getFaceNormals() {
        Vector3f[] vn = new Vector3f[3 * face.length];
        Vector3f ab = null;
        Vector3f ac = null;
        for (int n = 0; n < face.length; n++) {
            vn[3 * n] = new Vector3f();
            ab = new Vector3f();
            ab.sub(vertex[face[n][1]], vertex[face[n][0]]);
            ac = new Vector3f();
            ac.sub(vertex[face[n][2]], vertex[face[n][0]]);
            vn[3 * n].cross(ab, ac);
            vn[3 * n].normalize();

            vn[3 * n + 1] = new Vector3f();
            ab = new Vector3f();
            ab.sub(vertex[face[n][2]], vertex[face[n][1]]);
            ac = new Vector3f();
            ac.sub(vertex[face[n][0]], vertex[face[n][1]]);
            vn[3 * n + 1].cross(ab, ac);
            vn[3 * n + 1].normalize();

            vn[3 * n + 2] = new Vector3f();
            ab = new Vector3f();
            ab.sub(vertex[face[n][0]], vertex[face[n][2]]);
            ac = new Vector3f();
            ac.sub(vertex[face[n][1]], vertex[face[n][2]]);
            vn[3 * n + 2].cross(ab, ac);
            vn[3 * n + 2].normalize();
        }
        ab = null;
        ac = null;
        return vn;
    }

    /**
     * Same per-corner flat normals for given arrays; the result is sized from the face field, so f
     * must have no more rows than face, and with fewer rows the trailing slots stay null.
     */
    private Vector3f[] getFaceNormals(Point3f[] v, int[][] f) {
        Vector3f[] vn = new Vector3f[3 * face.length];
        Vector3f ab = null;
        Vector3f ac = null;
        for (int n = 0; n < f.length; n++) {
            vn[3 * n] = new Vector3f();
            ab = new Vector3f();
            ab.sub(v[f[n][1]], v[f[n][0]]);
            ac = new Vector3f();
            ac.sub(v[f[n][2]], v[f[n][0]]);
            vn[3 * n].cross(ab, ac);
            vn[3 * n].normalize();

            vn[3 * n + 1] = new Vector3f();
            ab = new Vector3f();
            ab.sub(v[f[n][2]], v[f[n][1]]);
            ac = new Vector3f();
            ac.sub(v[f[n][0]], v[f[n][1]]);
            vn[3 * n + 1].cross(ab, ac);
            vn[3 * n + 1].normalize();

            vn[3 * n + 2] = new Vector3f();
            ab = new Vector3f();
            ab.sub(v[f[n][0]], v[f[n][2]]);
            ac = new Vector3f();
            ac.sub(v[f[n][1]], v[f[n][2]]);
            vn[3 * n + 2].cross(ab, ac);
            vn[3 * n + 2].normalize();
        }
        ab = null;
        ac = null;
        return vn;
    }

    /**
     * Computes the same per-corner flat normals from a triangle soup, where points 3n, 3n+1 and
     * 3n+2 form triangle n, writing the cross products out by component; points past the last full
     * group of three get no normal.
     */
    private Vector3f[] calcFaceNormals(Point3f[] f) {
        Vector3f[] fn = new Vector3f[f.length];
        // calculate normal vector of face
        for (int n = 0; n < f.length / 3; n++) {
            float ax = f[3 * n + 1].x - f[3 * n].x;
            float ay = f[3 * n + 1].y - f[3 * n].y;
            float az = f[3 * n + 1].z - f[3 * n].z;
            float bx = f[3 * n + 2].x - f[3 * n].x;
            float by = f[3 * n + 2].y - f[3 * n].y;
            float bz = f[3 * n + 2].z - f[3 * n].z;
            fn[3 * n] = new Vector3f(ay * bz - az * by,
                    az * bx - ax * bz,
                    ax * by - ay * bx);
            fn[3 * n].normalize();

            float cx = f[3 * n + 2].x - f[3 * n + 1].x;
            float cy = f[3 * n + 2].y - f[3 * n + 1].y;
            float cz = f[3 * n + 2].z - f[3 * n + 1].z;
            float dx = f[3 * n].x - f[3 * n + 1].x;
            float dy = f[3 * n].y - f[3 * n + 1].y;
            float dz = f[3 * n].z - f[3 * n + 1].z;
            fn[3 * n + 1] = new Vector3f(cy * dz - cz * dy,
                    cz * dx - cx * dz,
                    cx * dy - cy * dx);
            fn[3 * n + 1].normalize();

            float ex = f[3 * n].x - f[3 * n + 2].x;
            float ey = f[3 * n].y - f[3 * n + 2].y;
            float ez = f[3 * n].z - f[3 * n + 2].z;
            float fx = f[3 * n + 1].x - f[3 * n + 2].x;
            float fy = f[3 * n + 1].y - f[3 * n + 2].y;
            float fz = f[3 * n + 1].z - f[3 * n + 2].z;
            fn[3 * n + 2] = new Vector3f(ey * fz - ez * fy,
                    ez * fx - ex * fz,
                    ex * fy - ey * fx);
            fn[3 * n + 2].normalize();
        }
        return fn;
    }


    /**
     * Builds adjacency lists for the current mesh: each corner of each face appends the next and
     * then the previous corner of that face. For face {4, 7, 9}, list 4 gains 7, 9; list 7 gains
     * 9, 4; list 9 gains 4, 7. A neighbor shared by two faces is appended twice, and an index
     * outside vertex throws ArrayIndexOutOfBoundsException.
     */
    final void calcNeighborVertex() {

        neighbor_vertex = new ArrayList[vertex.length];
        for (int h = 0; h < neighbor_vertex.length; h++) {
            neighbor_vertex[h] = new ArrayList();
        }
        for (int i = 0; i < face.length; i++) {
            for (int j = 0; j < 3; j++) {
                if (j == 0) {
                    neighbor_vertex[face[i][j]].add(new Integer(face[i][1]));
                    neighbor_vertex[face[i][j]].add(new Integer(face[i][2]));
                } else if (j == 1) {
                    neighbor_vertex[face[i][j]].add(new Integer(face[i][2]));
                    neighbor_vertex[face[i][j]].add(new Integer(face[i][0]));
                } else if (j == 2) {
                    neighbor_vertex[face[i][j]].add(new Integer(face[i][0]));
                    neighbor_vertex[face[i][j]].add(new Integer(face[i][1]));
                }
            }
        }
    }

    /**
     * Same adjacency construction for a given vertex count and face list; it also replaces the
     * neighbor_vertex field.
     */
    private void calcNeighborVertex(int v, int[][] f) {

        neighbor_vertex = new ArrayList[v];
        for (int h = 0; h < neighbor_vertex.length; h++) {
            neighbor_vertex[h] = new ArrayList();
        }
        for (int i = 0; i < f.length; i++) {
            for (int j = 0; j < 3; j++) {
                if (j == 0) {
                    neighbor_vertex[f[i][j]].add(new Integer(f[i][1]));
                    neighbor_vertex[f[i][j]].add(new Integer(f[i][2]));
                } else if (j == 1) {
                    neighbor_vertex[f[i][j]].add(new Integer(f[i][2]));
                    neighbor_vertex[f[i][j]].add(new Integer(f[i][0]));
                } else if (j == 2) {
                    neighbor_vertex[f[i][j]].add(new Integer(f[i][0]));
                    neighbor_vertex[f[i][j]].add(new Integer(f[i][1]));
                }
            }
        }
    }


    /**
     * Detaches the lighting branch, which its ALLOW_DETACH capability permits while live, and
     * drops the reference so a second call does nothing.
     */
    private void unbind() {

        if (scene != null) {
            scene.detach();
            scene = null;
        }
    }


    /**
     * Adds child only if it is not already a child of group, compared by reference; Java 3D
     * rejects adding a node that already has a parent, so a repeated add becomes a no-op.
     */
    final  void addChild(Group group, Node child) {
        for (int i = 0; i < group.numChildren(); i++) {
            if (child == group.getChild(i)) {
                return;
            }
        }
        group.addChild(child);
    }


    /**
     * Removes each occurrence of child found by reference and logs its index; a null child or one
     * not present leaves the group unchanged.
     */
    private void removeChild(Group group, Node child) {
        for (int i = 0; i < group.numChildren(); i++) {
            if (child == group.getChild(i)) {
                group.removeChild(i);
                child = null;
                Runtime.getRuntime().gc();
                System.out.println("Removed Child: " + i);
            }
        }
    }

    private void removeAllChild(Group group) {
        for (int i = 0; i < group.numChildren(); i++) {
            group.removeChild(i);
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Fills the lighting branch with a white background, a white ambient light and six coloured
     * directional lights, all bounded by a sphere of radius 10 about the origin: the lights reach
     * only objects inside it, and the background applies while the viewer is inside it.
     */
    private void setLight(BranchGroup scene) {
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10.0);

        Background bg = new Background(new Color3f(1.0f, 1.0f, 1.0f));
        bg.setCapability(Background.ALLOW_COLOR_READ);
        bg.setCapability(Background.ALLOW_COLOR_WRITE);
        bg.setCapability(Background.ALLOW_IMAGE_WRITE);
        bg.setApplicationBounds(bounds);
        scene.addChild(bg);


        ambient_light
                = new AmbientLight(new Color3f(1.0f, 1.0f, 1.0f));
        ambient_light.setCapability(AmbientLight.ALLOW_STATE_WRITE);
        ambient_light.setInfluencingBounds(bounds);
        scene.addChild(ambient_light);

        // The directional lights come in opposite pairs of one colour: green along (-1,-1,-1) and
        // (1,1,1), blue along (0,-1,-1) and (0,1,1), red along (-1,0,-1) and (1,0,1), so light of
        // each colour arrives from two opposite sides.
        Vector3f light2Direction = new Vector3f(-1.0f, -1.0f, -1.0f);
        directonal_light1
                = new DirectionalLight(
                new Color3f(0.0f, 1.0f, 0.0f),
                light2Direction);
        directonal_light1.setCapability(
                DirectionalLight.ALLOW_STATE_WRITE);
        directonal_light1.setInfluencingBounds(bounds);
        scene.addChild(directonal_light1);

        Vector3f light3Direction = new Vector3f(0.0f, -1.0f, -1.0f);
        directonal_light2
                = new DirectionalLight(
                new Color3f(0.0f, 0.0f, 1.0f),
                light3Direction);
        directonal_light2.setCapability(
                DirectionalLight.ALLOW_STATE_WRITE);
        directonal_light2.setInfluencingBounds(bounds);
        scene.addChild(directonal_light2);

        Vector3f light4Direction = new Vector3f(-1.0f, 0.0f, -1.0f);
        directonal_light3
                = new DirectionalLight(
                new Color3f(1.0f, 0.0f, 0.0f),
                light4Direction);
        directonal_light3.setCapability(
                DirectionalLight.ALLOW_STATE_WRITE);
        directonal_light3.setInfluencingBounds(bounds);
        scene.addChild(directonal_light3);


        Vector3f light5Direction = new Vector3f(1.0f, 1.0f, 1.0f);
        directonal_light4
                = new DirectionalLight(
                new Color3f(0.0f, 1.0f, 0.0f),
                light5Direction);
        directonal_light4.setCapability(
                DirectionalLight.ALLOW_STATE_WRITE);
        directonal_light4.setInfluencingBounds(bounds);
        scene.addChild(directonal_light4);

        Vector3f light6Direction = new Vector3f(0.0f, 1.0f, 1.0f);
        directonal_light5
                = new DirectionalLight(
                new Color3f(0.0f, 0.0f, 1.0f),
                light6Direction);
        directonal_light5.setCapability(
                DirectionalLight.ALLOW_STATE_WRITE);
        directonal_light5.setInfluencingBounds(bounds);
        scene.addChild(directonal_light5);

        Vector3f light7Direction = new Vector3f(1.0f, 0.0f, 1.0f);
        directonal_light6
                = new DirectionalLight(
                new Color3f(1.0f, 0.0f, 0.0f),
                light7Direction);
        directonal_light6.setCapability(
                DirectionalLight.ALLOW_STATE_WRITE);
        directonal_light6.setInfluencingBounds(bounds);
        scene.addChild(directonal_light6);
    }

    private Quat4f quat4f = new Quat4f();

    /**
     * Attaches rotate, zoom and translate behaviors to the given frame; their scheduling sphere of
     * radius 10 about the origin keeps them active while the view platform is within it.
     */
    private void setNaving(TransformGroup mouse_group) {

        BoundingSphere behaviorBounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10.0);

        mr = new MouseRotate();
        mr.setTransformGroup(mouse_group);
        mr.setSchedulingBounds(behaviorBounds);
        mouse_group.addChild(mr);

        MouseZoom mouseZoom = new MouseZoom();
        mouseZoom.setTransformGroup(mouse_group);
        mouseZoom.setSchedulingBounds(behaviorBounds);
        mouse_group.addChild(mouseZoom);

        mt = new MouseTranslate();
        mt.setTransformGroup(mouse_group);
        mt.setSchedulingBounds(behaviorBounds);
        mouse_group.addChild(mt);

    }


    // ************************** Color setting ******************************

    private Appearance createAppearance() {

        // Lit material for the shaded mesh; shininess 128 is the top of the range Java 3D accepts,
        // giving a tight highlight.
        Appearance appear = new Appearance();

        Material material = new Material();
        // With the extrema lines shown, the surface uses a slightly darker grey, 0.7 instead of
        // 0.8.
        if (show_ridge) {
            material.setDiffuseColor(0.7f, 0.7f, 0.7f);
            material.setShininess(128.0f);
        }
        else {
            material.setDiffuseColor(0.8f, 0.8f, 0.8f);
            material.setShininess(128.0f);
        }
        appear.setMaterial(material);


        // The read capability and the attribute write capabilities let the polygon mode, culling
        // and offsets be changed after the shape is live.
        appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);

        PolygonAttributes polyAttrib = new PolygonAttributes();

        polyAttrib.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);

        // Culling off draws both sides of each triangle, so the surface stays visible when rotated
        // to its back.
        polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);
        appear.setPolygonAttributes(polyAttrib);


        return appear;
    }


    /**
     * No Material is set, so the lines are unlit and take the black per-vertex colours of
     * poly_mesh; culling stays at the PolygonAttributes default, which hides edges of back-facing
     * triangles.
     */
    private Appearance createMeshAppearance() {
        Appearance appear = new Appearance();
        appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);

        PolygonAttributes polyAttrib = new PolygonAttributes();

        polyAttrib.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);

        appear.setPolygonAttributes(polyAttrib);
        appear.getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
        return appear;
    }


    /**
     * Lit, unculled material for focal surfaces: reddish 1.0, 0.5, 0.5 while flag_evolute is true
     * and greenish 0.5, 1.0, 0.5 otherwise.
     */
    private Appearance createEvoluteAppearance() {

        Appearance appear = new Appearance();
        Material material = new Material();
        if (flag_evolute) {
            material.setDiffuseColor(1.0f, 0.5f, 0.5f);
        } else {
            material.setDiffuseColor(0.5f, 1.0f, 0.5f);
        }
        appear.setMaterial(material);

        appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);

        PolygonAttributes polyAttrib = new PolygonAttributes();

        polyAttrib.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);

        polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);
        appear.setPolygonAttributes(polyAttrib);

        return appear;
    }


    /**
     * Appearance without a Material for the per-vertex coloured shapes (offset surface, ridge and
     * ravine lines): drawn unlit, with both sides visible.
     */
    private Appearance createBackAppearance() {

        Appearance appear = new Appearance();

        appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);

        PolygonAttributes polyAttrib = new PolygonAttributes();

        polyAttrib.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);
        polyAttrib.setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);

        polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);
        appear.setPolygonAttributes(polyAttrib);

        return appear;
    }


    // ******************************* Clear Children *********************************

    final void clearChild() {
        // Taking objRoot off the locale first makes its subtree non-live, so shapes can be removed
        // from the frames, whose own children are not writable while live; appendUniverse must
        // follow before anything shows again.
        universe.getLocale().removeBranchGraph(objRoot);

        // Each tracked shape is looked up in every frame by reference; only objTree is also
        // searched for mesh0 and back0, the one frame they are added to.
        removeChild(objTree, original);
        removeChild(objTree, back);
        removeChild(objTree, mesh);
        removeChild(objTree, evolute);
        removeChild(objTree, min_evolute);
        removeChild(objTree, ridge);
        removeChild(objTree, ravine);
        removeChild(objTree, decim);
        removeChild(objTree, back0);
        removeChild(objTree, mesh0);

        removeChild(objTree1, original);
        removeChild(objTree1, back);
        removeChild(objTree1, mesh);
        removeChild(objTree1, evolute);
        removeChild(objTree1, min_evolute);
        removeChild(objTree1, ridge);
        removeChild(objTree1, ravine);
        removeChild(objTree1, decim);

        removeChild(objTree2, original);
        removeChild(objTree2, back);
        removeChild(objTree2, mesh);
        removeChild(objTree2, evolute);
        removeChild(objTree2, min_evolute);
        removeChild(objTree2, ridge);
        removeChild(objTree2, ravine);
        removeChild(objTree2, decim);

        // The geometry is detached from the old original shape; display_start copies it into a new
        // shape before calling this.
        if (original != null) {
            original.setGeometry(null);
        }
        // Dropping the references makes the next worker build fresh shapes; mesh0 and back0 keep
        // theirs.
        decim = null;
        mesh = null;
        back = null;
        original = null;
        min_evolute = null;
        evolute = null;
        ravine = null;
        ridge = null;
        Runtime.getRuntime().gc();
    }


    /**
     * Re-attaches objRoot so the shapes added since clearChild become visible together.
     */
    final void appendUniverse() {
        universe.addBranchGraph(objRoot);
        Runtime.getRuntime().gc();
    }


    // ********************************Button Actions *******************************


    final  void setEnableButton(boolean b) {
        // Toggles the seven buttons kept in fields; About and Exit are not kept and stay enabled.
        // The validate calls redo the layouts after the change.
        fileOpen_button.setEnabled(b);
        Save_button.setEnabled(b);
        Decimation_button.setEnabled(b);
        Ridge_button.setEnabled(b);
        evolute_button.setEnabled(b);
        display_button.setEnabled(b);
        Clear_button.setEnabled(b);
        System.out.println(b);
        control_panel.validate();
        main_panel.validate();
        if (canvas != null) {
            canvas.validate();
        }
    }


    /**
     * Open handler: asks for a file on the event thread, then reads it on a worker via open_start;
     * cancelling re-enables the buttons.
     */
    private final class Open implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            setEnableButton(false);
            System.out.println("Open");
            System.gc();

            int returnVal = file_chooser.showOpenDialog(IxvaLio.this);
            File file = file_chooser.getSelectedFile();
            if (returnVal == JFileChooser.APPROVE_OPTION && file != null) {
                filename = file.getPath();
                System.out.println(filename);
                open_start();
                // A new DetectionRidge is made for each chosen file, right after the worker
                // starts, whether or not the reading then succeeds.
                detectionRidge = new DetectionRidge(IxvaLio.this);
            } else {
                setEnableButton(true);
            }
        }
    }

    public void open_start() {
        calc_thread = new Thread() {
            public void run() {
                try {
                    startTime = new Date();
                    // The reader is created before the old arrays are cleared, so a failure while
                    // constructing it leaves the previous arrays intact; a failure after the
                    // clearing leaves them null, and the guarded handlers then return at once.
                    FileReader file_reader = new FileReader(IxvaLio.this, filename);

                    vertex = null;
                    face = null;
                    original_vertex = null;
                    original_face = null;
                    neighbor_vertex = null;
                    System.gc();

                    // Working and original copies both come from the reader, so views that later
                    // restore original_vertex and original_face return to the file's mesh.
                    vertex = file_reader.getVertex().clone();
                    original_vertex = vertex.clone();
                    face = file_reader.getFace().clone();
                    original_face = face.clone();
                    // neighbor_vertex must be rebuilt for the new arrays before any detection or
                    // decimation reads it.
                    calcNeighborVertex();

                    info_text = "nV=" + vertex.length + "," +
                            "  nF=" + face.length;
                    info_label.setText(info_text);

                    Date endTime = new Date();
                    file_reader = null;
                    System.gc();
                    System.out.println("File Reading Time: " +
                            (endTime.getTime() - startTime.getTime()) + " ms");

                } catch (Exception e) {
                    e.printStackTrace();
                    // The mesh on screen, if any, stays as it was.
                    setEnableButton(true);
                    calc_thread = null;
                    return;
                }
                // Back to the single-frame view: flags cleared, frames emptied, and objTree
                // recentred at scale 1 while keeping its current rotation.
                show_ridge = false;
                show_mesh = false;
                clearChild();
                Transform3D t;
                t = new Transform3D();
                objTree.getTransform(t);
                t.setTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
                // setScale keeps the rotation part; the check skips the call when the scale is
                // already 1.
                if (t.getScale() != 1d) {
                    t.setScale(1.0);
                }
                objTree.setTransform(t);

                // ALLOW_GEOMETRY_READ lets display_start read this shape's geometry while it is
                // live.
                original = originalShape();
                original.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                addChild(objTree, original);
                // Attaching the root after the shape is in place shows the new mesh in one step;
                // mainFF then marks the freshly loaded state.
                appendUniverse();
                evoFF = false;
                mainFF = true;
                decimFF = false;

                setEnableButton(true);
                calc_thread = null;
            }
        };
        calc_thread.start();
    }


    /**
     * Save handler: runs on the event thread, writes the current vertex and face arrays, which are
     * the reduced mesh after a decimation, and reports the outcome in a dialog.
     */
    private final class Save implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            // Nothing has been loaded yet, or a failed load left the arrays null.
            if (vertex == null || face == null) {
                return;
            }

            // Get a file selector to find the expected file
            System.out.println("Save");
            System.gc();

            int returnVal = file_chooser.showSaveDialog(IxvaLio.this);
            File file = file_chooser.getSelectedFile();
            if (returnVal == JFileChooser.APPROVE_OPTION && file != null) {
                String sav_filename = file.getPath();
                System.out.println(sav_filename);

                startTime = new Date();

                FileWriter file_writer = new FileWriter();
                // The boolean result of write picks the dialog text, title and message type.
                boolean saved = file_writer.write(sav_filename, vertex, face);
                file_writer = null;

                Date endTime = new Date();
                System.out.println("File Save Time: " +
                        (endTime.getTime() - startTime.getTime()) + " ms");

                JOptionPane.showMessageDialog(IxvaLio.this,
                        saved ? "Complete SAVE!" : "SAVE failed!",
                        saved ? "Done..." : "Error!",
                        saved ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
            } else {
                setEnableButton(true);
            }
        }
    }

    /**
     * Decimation handler: shows the settings panel, prepares a Decimation with the original mesh
     * and per-vertex ridge and ravine markers, and hands it to decimation_start. A declined panel,
     * a null ridge result, a negative percentage or an exception re-enables the buttons without
     * starting the worker.
     */
    private final class Simplification implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            if (vertex == null || face == null) {
                return;
            }

            setEnableButton(false);
            System.out.println("Simplfication");

            // The panel is created on the first press and reused on later ones.
            if (panel_decimation == null) {
                panel_decimation = new PanelDecimation(IxvaLio.this);
            }

            System.gc();
            // A false result skips the run and re-enables the buttons.
            if (panel_decimation.showDecimation()) {

                try {

                    startTime = new Date();

                    decimation = new Decimation(IxvaLio.this);
                    // The input is the original mesh with the current neighbor lists, not the
                    // working vertex and face arrays.
                    decimation.setData(original_vertex, original_face, neighbor_vertex);

                    if (modify_flag == true) {
                        System.out.println("Modify Method!!!");
                        Date ridgetime = new Date();

                        // The ridge-aware path asks the detector for a boolean per original
                        // vertex; a null result stops here with the buttons re-enabled, before the
                        // ravine pass runs.
                        boolean ridge_vertex[] = detectionRidge.decimation_ridge_detection(original_vertex,
                                original_face,
                                neighbor_vertex);

                        if (ridge_vertex == null) {
                            detectionRidge.clearData();
                            setEnableButton(true);
                            System.out.println("decimation CANCELL!!");
                            System.gc();
                            return;
                        }

                        decimation.setRidgeVertex(ridge_vertex.clone());
                        ridge_vertex = null;

                        // The ravine markers are obtained the same way and passed as a copy;
                        // detector data is cleared only after both passes.
                        boolean ravine_vertex[] = detectionRidge.decimation_ravine_detection(original_vertex,
                                original_face,
                                neighbor_vertex).clone();

                        decimation.setRavineVertex(ravine_vertex.clone());
                        ravine_vertex = null;
                        detectionRidge.clearData();

                        Date enddate = new Date();
                        System.out.println("Set Ridge Face Time: " +
                                (enddate.getTime() - ridgetime.getTime()) + " ms");

                    } else {
                        System.out.println("Garland Method!!!");

                        // Fresh boolean arrays are all false, so no vertex carries a ridge or
                        // ravine mark on this path.
                        decimation.setRidgeVertex(new boolean[original_vertex.length]);
                        decimation.setRavineVertex(new boolean[original_vertex.length]);

                    }

                    // Zero still starts the worker; only a negative percentage cancels, clearing
                    // the prepared Decimation.
                    if (input_percentage >= 0d) {
                        decimation_start();

                    } else {
                        decimation.clearData();
                        decimation = null;
                        setEnableButton(true);

                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                    setEnableButton(true);
                }

            }

            else {
                setEnableButton(true);
            }

        }
    }

    /**
     * Worker for the decimation view: the mesh as it stood before reducing goes to the left frame
     * at x = -0.4, the reduced mesh to the right frame at x = 0.4, both at scale 0.5, and the
     * status bar shows both sets of counts.
     */
    public void decimation_start()
    {
        calc_thread = new Thread() {
            public void run()
            {
                // Reached when the worker starts without a prepared Decimation; it only re-enables
                // the buttons.
                if(decimation == null)
                {
                    System.out.println("Error!");
                    setEnableButton(true);
                    calc_thread = null;
                }

                else {
                    show_ridge = false;
                    show_mesh = false;
                    clearChild();

                    // Translate the group
                    Transform3D t;
                    t = new Transform3D();
                    // getTransform keeps the frame's current rotation; only the translation and
                    // scale are replaced.
                    objTree.getTransform(t);
                    t.setTranslation(new Vector3f(-0.4f, 0.0f, 0.0f));
                    if (t.getScale() != 0.5d) {
                        t.setScale(0.5d);
                    }

                    objTree.setTransform(t);


                    // The left shape is built before vertex and face are replaced, so it shows the
                    // mesh as it was before this run.
                    original = originalShape();
                    original.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    addChild(objTree, original);

                    // original_vertex and original_face are reassigned from the current mesh,
                    // which the restoring views then return to.
                    original_vertex = vertex.clone();
                    original_face = face.clone();

                    // The reduction runs on this worker thread; the handler disabled the stored
                    // buttons before starting it, so none of their actions begins meanwhile.
                    decimation.startProcedure(input_percentage);

                    // vertex and face now hold the reduced mesh, and neighbor_vertex is rebuilt to
                    // match before anything draws it.
                    vertex = decimation.createVertex();
                    face = decimation.createFaceData();
                    calcNeighborVertex();

                    // Example: a 1000-vertex, 1996-face input reduced to 500 vertices and 996
                    // faces reads "nV=1000,  nF=1996", then the padding, then "nV=500,  nF=996".
                    info_text = "nV=" + original_vertex.length + "," +
                            "  nF=" + original_face.length + "                             " +
                            "nV=" + vertex.length + "," +
                            "  nF=" + face.length;
                    info_label.setText(info_text);


                    Date enddate = new Date();
                    System.out.println("Simplification Time: " +
                            (enddate.getTime() - startTime.getTime()) + " ms");

                    Thread.yield();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    // Translate the group
                    objTree1.getTransform(t);
                    // t now holds objTree1's own transform, read into the reused object just
                    // before, so the right frame keeps its rotation too.
                    t.setTranslation(new Vector3f(0.4f, 0.0f, 0.0f));
                    if (t.getScale() != 0.5d) {
                        t.setScale(0.5d);
                    }
                    objTree1.setTransform(t);

                    // originalShape now draws the reduced arrays; decimFF set below lets the Mesh
                    // toggle rebuild this shape.
                    decim = originalShape();
                    decim.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    addChild(objTree1, decim);

                    // The Decimation is released once both shapes exist; the next press builds a
                    // new one.
                    decimation.clearData();
                    decimation = null;
                    System.gc();

                    appendUniverse();

                    evoFF = false;
                    mainFF = false;
                    decimFF = true;
                    setEnableButton(true);
                    calc_thread = null;
                }


            }
        };
        calc_thread.start();

    }

    /**
     * CurvatureExtrema handler: runs getRidgeFace on the event thread and starts ridge_start only
     * when it returns points; a null result is just logged.
     */
    private final class Ridge implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (vertex == null || face == null) {
                return;
            }

            ridge_vertex = detectionRidge.getRidgeFace(original_vertex,
                    original_face,
                    neighbor_vertex);
            if(ridge_vertex == null)
            {
                System.out.println("CANCELL!!!");
            }
            else {
                ridge_start();
            }
        }

    }

    /**
     * Worker for the extrema view: restores the original mesh, shows it shaded in the left frame,
     * and puts ridge lines, ravine lines and the offset grey surface in the right frame at x =
     * 0.4, scale 0.5.
     */
    public void ridge_start()
    {
        calc_thread = new Thread() {
            public void run() {
                setEnableButton(false);
                System.out.println("Ridge");
                show_ridge = true;
                show_mesh = false;
                clearChild();

                // Resets the working mesh so face matches the original mesh the ridge points were
                // computed on; the array sizes in poly_ridge and poly_ravine come from
                // face.length.
                vertex = original_vertex.clone();
                face = original_face.clone();
                calcNeighborVertex();

                info_text = "nV=" + vertex.length + "," +
                        "  nF=" + face.length;
                info_label.setText(info_text);

                Transform3D t;
                t = new Transform3D();
                objTree.getTransform(t);
                t.setTranslation(new Vector3f(-0.4f, 0.0f, 0.0f));
                if (t.getScale() != 0.5d) {
                    t.setScale(0.5d);
                }
                objTree.setTransform(t);


                original = originalShape();
                original.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                addChild(objTree, original);


                // Translate the group

                objTree1.getTransform(t);
                t.setTranslation(new Vector3f(0.4f, 0.0f, 0.0f));
                if (t.getScale() != 0.5d) {
                    t.setScale(0.5d);
                }
                objTree1.setTransform(t);

                // ridgeShape consumes ridge_vertex, ravineShape runs ravine detection on the
                // original mesh, and backShape reads the restored vertex and face for its normals.
                ridge = ridgeShape();
                ridge.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

                addChild(objTree1, ridge);

                ravine = ravineShape();
                ravine.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                addChild(objTree1, ravine);

                back = backShape();
                addChild(objTree1, back);

                // With all mode flags cleared, show_ridge is what marks this view for the Mesh
                // toggle.
                appendUniverse();

                evoFF = false;
                mainFF = false;
                decimFF = false;
                setEnableButton(true);
                calc_thread = null;
            }
        };
        calc_thread.start();
    }


    /**
     * Mesh handler: switches the current view between wireframe and shaded rendering via
     * display_start.
     */
    private final class Display implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (vertex == null || face == null) {
                return;
            }
            display_start();
        }

    }


    /**
     * Worker for the Mesh toggle. It copies the geometry of the shown shapes into new shapes
     * before clearChild strips them, then adds wireframe plus offset surface when show_mesh is
     * true, or shaded shapes when false. After a decimation, the first press shows the original as
     * wireframe on the left and the reduced mesh as wireframe on the right; the next press shows
     * both shaded again.
     */
    public void display_start() {
        calc_thread = new Thread() {
            public void run() {
                // In the focal-surface view the toggle does nothing; the buttons were not yet
                // disabled, so nothing needs restoring.
                if (evoFF) {
                    return;
                }
                setEnableButton(false);

                System.out.println("Display");
                show_mesh = !show_mesh;
                Shape3D rid_c = null;
                Shape3D rav_c = null;
                Shape3D decim_c = null;
                // Reading geometry from a live shape needs ALLOW_GEOMETRY_READ, which the workers
                // set on the shapes they create. The copies hold the geometry because clearChild
                // sets original's geometry to null and drops the other references.
                Shape3D org_c = new Shape3D(original.getGeometry());
                org_c.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                // decimFF and show_ridge are never both true: decimation_start clears show_ridge
                // and ridge_start clears decimFF.
                if (decimFF) {
                    decim_c = new Shape3D(decim.getGeometry());
                    decim_c.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                }
                // Ridge and ravine geometry is reused rather than rebuilt, since ridge_vertex was
                // consumed when it was first drawn.
                if (show_ridge) {
                    rid_c = new Shape3D(ridge.getGeometry());
                    rid_c.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    rav_c = new Shape3D(ravine.getGeometry());
                    rav_c.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                }

                clearChild();

                // The rebuilt original is kept even in wireframe mode, where it is not attached,
                // so the next toggle can copy its geometry again.
                original = new Shape3D(org_c.getGeometry());
                original.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                if (decimFF) {
                    decim = new Shape3D(decim_c.getGeometry());
                    decim.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                }
                if (show_ridge) {
                    ridge = new Shape3D(rid_c.getGeometry());
                    ridge.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    ravine = new Shape3D(rav_c.getGeometry());
                    ravine.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                }

                if (show_mesh) {

                    // The left frame draws the original mesh, so vertex and face are swapped to
                    // the originals around the builders and then restored, with neighbor_vertex
                    // rebuilt each time for backShape's normals.
                    Point3f[] vcopy = vertex.clone();
                    int[][] fcopy = face.clone();

                    vertex = original_vertex.clone();
                    face = original_face.clone();
                    calcNeighborVertex();

                    // The wireframe and its offset grey surface take the place of the shaded
                    // original in the left frame.
                    mesh0 = meshShape();
                    addChild(objTree, mesh0);
                    back0 = backShape();
                    addChild(objTree, back0);


                    vertex = vcopy.clone();
                    face = fcopy.clone();
                    calcNeighborVertex();

                    vcopy = null;
                    fcopy = null;
                    org_c = null;
                    rid_c = null;
                    rav_c = null;
                    decim_c = null;
                    System.gc();

                    // After a decimation the restored vertex and face are the reduced mesh, so the
                    // right frame gets its wireframe.
                    if (decimFF) {

                        mesh = meshShape();
                        addChild(objTree1, mesh);
                        back = backShape();
                        addChild(objTree1, back);
                    }

                    // In the extrema view the right frame gets the wireframe and offset surface of
                    // the current mesh plus the saved ridge and ravine lines.
                    if (show_ridge) {
                        mesh = meshShape();
                        addChild(objTree1, mesh);
                        back = backShape();
                        addChild(objTree1, back);
                        addChild(objTree1, ridge);
                        addChild(objTree1, ravine);
                    }


                } else {

                    Point3f[] vcopy = vertex.clone();
                    int[][] fcopy = face.clone();

                    vertex = original_vertex.clone();
                    face = original_face.clone();
                    calcNeighborVertex();

                    // The shaded original is rebuilt from the original arrays rather than from the
                    // copied geometry, so it picks up the current diffuse grey.
                    original = originalShape();
                    original.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    addChild(objTree, original);


                    vertex = vcopy.clone();
                    face = fcopy.clone();
                    calcNeighborVertex();

                    vcopy = null;
                    fcopy = null;
                    org_c = null;
                    rid_c = null;
                    rav_c = null;
                    decim_c = null;
                    System.gc();

                    if (show_ridge) {
                        addChild(objTree1, ridge);
                        addChild(objTree1, ravine);
                        back = backShape();
                        addChild(objTree1, back);
                    }

                    // decim is rebuilt from the restored working arrays, which after a decimation
                    // hold the reduced mesh.
                    if (decimFF) {
                        decim = originalShape();
                        decim.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                        addChild(objTree1, decim);
                    }

                }
                setEnableButton(true);
                appendUniverse();
                calc_thread = null;
            }
        };
        calc_thread.start();
    }

    /**
     * FocalSurface handler: runs getEvoluteFace on the original mesh on the event thread and
     * starts evolute_start only for a non-null result.
     */
    private final class showEvolute implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (vertex == null || face == null) {
                return;
            }

            focal_vertex = detectionRidge.getEvoluteFace(
                    original_vertex,
                    original_face,
                    neighbor_vertex);
            if (focal_vertex != null) {
                evolute_start();
            }
        }
    }


    /**
     * Worker for the focal-surface view: the shaded original at x = -0.4 in objTree, the first
     * focal surface at (0.4, 0.4) in objTree1 and the second at (0.4, -0.4) in objTree2, all at
     * scale 0.5.
     */
    public void evolute_start() {
        calc_thread = new Thread() {
            public void run() {

                setEnableButton(false);

                System.out.println("Evolute");
                System.gc();

                show_mesh = false;
                show_ridge = false;
                clearChild();
                // evoFF stays true until another view clears it; until then the Mesh toggle is
                // ignored.
                evoFF = true;
                // flag_evolute goes from false to true here and back after the first focal shape,
                // so starting from false the first surface is reddish and the second greenish.
                flag_evolute = !flag_evolute;

                // face must match the original mesh here because poly_evolute pairs focal_vertex
                // with the current face list.
                vertex = original_vertex.clone();
                face = original_face.clone();
                calcNeighborVertex();

                info_text = "nV=" + vertex.length + "," +
                        "  nF=" + face.length;
                info_label.setText(info_text);

                Transform3D t;
                t = new Transform3D();
                objTree.getTransform(t);
                t.setTranslation(new Vector3f(-0.4f, 0.0f, 0.0f));
                if (t.getScale() != 0.5d) {
                    t.setScale(0.5d);
                }
                objTree.setTransform(t);
                original = originalShape();
                original.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                addChild(objTree, original);

                objTree1.getTransform(t);
                t.setTranslation(new Vector3f(0.4f, 0.4f, 0.0f));
                if (t.getScale() != 0.5d) {
                    t.setScale(0.5d);
                }
                objTree1.setTransform(t);
                evolute = evoluteShape();
                addChild(objTree1, evolute);
                flag_evolute = !flag_evolute;

                objTree2.getTransform(t);
                t.setTranslation(new Vector3f(0.4f, -0.4f, 0.0f));
                if (t.getScale() != 0.5d) {
                    t.setScale(0.5d);
                }
                objTree2.setTransform(t);
                min_evolute = minEvoluteShape();
                addChild(objTree2, min_evolute);

                // minEvoluteShape left the second focal surface's points in vertex, so the working
                // mesh is restored before the view is finished.
                vertex = original_vertex.clone();
                face = original_face.clone();
                calcNeighborVertex();
                appendUniverse();

                mainFF = false;
                decimFF = false;
                setEnableButton(true);
                calc_thread = null;
            }
        };
        calc_thread.start();
    }


    /**
     * Original handler: returns to the single shaded original mesh in objTree via clear_start.
     */
    private final class Clear implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            if (vertex == null || face == null) {
                return;
            }
            clear_start();

        }
    }


    /**
     * Worker that restores the working arrays from the originals, replacing a decimation's reduced
     * mesh, and shows them alone in objTree, recentred at scale 1 with its rotation kept. objTree1
     * and objTree2 keep their transforms but lose their shapes in clearChild.
     */
    public void clear_start() {
        calc_thread = new Thread() {
            public void run() {
                setEnableButton(false);

                System.out.println("Clear");
                System.gc();

                show_mesh = false;
                show_ridge = false;
                clearChild();
                vertex = original_vertex.clone();
                face = original_face.clone();
                calcNeighborVertex();

                info_text = "nV=" + vertex.length + "," +
                        "  nF=" + face.length;
                info_label.setText(info_text);

                //Reset the group
                Transform3D t;
                t = new Transform3D();
                objTree.getTransform(t);
                t.setTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
                if (t.getScale() != 1d) {
                    t.setScale(1.0);
                }
                objTree.setTransform(t);

                original = originalShape();
                original.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                addChild(objTree, original);
                evoFF = false;
                mainFF = false;
                decimFF = false;
                setEnableButton(true);
                appendUniverse();
                calc_thread = null;
            }
        };
        calc_thread.start();
    }


    /**
     * Shows a fixed text block with the icon loaded in the constructor, or no image when it was
     * not found, and a single OK button.
     */
    private final  class About implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String message[] =
                    {"Mesh Decimator Ver.1.09 (Multi-Frame Ver.)",
                            "    ",
                            "Contents:",
                            "1. Garland-Heckbert Decimation",
                            "2. Modified Decimation",
                            "   (curvature extrema are taken into account)",
                            "3. Focal surface",
                            "   (with and without curvature smoothing)",
                            "4. Curvature extrema",
                            "5. Much more is expected soon",
                            "     ",
                            "Copyright(c) 2000, Taro Yamada(Example Univ.)",
                            "                                   \u5c71\u7530 \u592a\u90ce(\u898b\u672c\u5927\u5b66)",
                            "All Rights Reserved."
                    };
            String[] buttons = {"OK"};
            JOptionPane.showOptionDialog(IxvaLio.this,
                    message,
                    "About Mesh Decimator",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    icon,
                    buttons,
                    buttons[0]);

        }
    }


    /**
     * Drops the references to the mesh data and shapes, then ends the JVM with status 0;
     * System.exit does not return.
     */
    private final  class Exit implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            vertex = null;
            face = null;
            original_vertex = null;
            original_face = null;
            detectionRidge = null;
            neighbor_vertex = null;

            mesh = back = ridge = ravine = decim = null;
            mesh0 = back0 = null;
            original = evolute = min_evolute = null;
            calc_thread = null;

            System.gc();
            System.exit(0);

        }
    }


    // ******************************** MAIN ********************************************

    public static  void main(String args[]) {

        // MouseZoom and MouseTranslate take a drag with Alt down for the middle button and with
        // Meta down for the right one, as JDKs before 9 reported those buttons; since then only
        // the keys set them, so the canvas's mouse events get them back here.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
            // Every event in the application passes through this pushed queue, so the check limits
            // the rewriting to mouse events from 3D canvases.
            protected void dispatchEvent(AWTEvent event) {
                // The exact-class test leaves subclasses such as MouseWheelEvent alone, since
                // rebuilding them as a plain MouseEvent would drop their extra fields.
                if (event.getSource() instanceof Canvas3D && event.getClass() == MouseEvent.class) {
                    MouseEvent e = (MouseEvent) event;
                    int modifiers = e.getModifiersEx();
                    // A button counts both when it is the one that changed, on press, release or
                    // click, and while held during a drag, which only the down masks report.
                    if (e.getButton() == MouseEvent.BUTTON2 || (modifiers & MouseEvent.BUTTON2_DOWN_MASK) != 0) {
                        modifiers |= MouseEvent.ALT_DOWN_MASK;
                    }
                    if (e.getButton() == MouseEvent.BUTTON3 || (modifiers & MouseEvent.BUTTON3_DOWN_MASK) != 0) {
                        modifiers |= MouseEvent.META_DOWN_MASK;
                    }
                    // A new event is built only when a mask was added; otherwise the original
                    // object is dispatched unchanged.
                    if (modifiers != e.getModifiersEx()) {
                        // The modifiers passed are extended masks, which the MouseEvent
                        // constructor accepts and from which it derives the old-style ones.
                        event = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), modifiers, e.getX(),
                                e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(),
                                e.isPopupTrigger(), e.getButton());
                    }
                }
                // Every event, rewritten or not, then goes through the normal dispatch.
                super.dispatchEvent(event);
            }
        });
        new SplashScreen();

    }
}
