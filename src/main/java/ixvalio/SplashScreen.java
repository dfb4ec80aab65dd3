package ixvalio;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The start: a small undecorated window with the icon and the program's name, centred on the
 * screen while the main frame is built, then the frame holding a new IxvaLio.
 */
public class SplashScreen extends JWindow {

    /**
     * The first line of the About dialog.
     */
    static final String NAME = "Mesh Decimator Ver.1.09 (Multi-Frame Ver.)";

    public SplashScreen() {
        JLabel label = new JLabel(NAME, SwingConstants.CENTER);
        URL url = IxvaLio.class.getResource("main_icon.jpg");
        if (url != null) {
            label.setIcon(new ImageIcon(url));
        }
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        getContentPane().add(label, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);

        // IxvaLio does all its set-up in its constructor. The size lets the whole button row fit.
        JFrame frame = new JFrame(NAME);
        frame.getContentPane().add(new IxvaLio(), BorderLayout.CENTER);
        frame.setSize(1000, 750);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        dispose();
    }
}
