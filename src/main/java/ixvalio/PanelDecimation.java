package ixvalio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Modal dialog that asks for the percentage of faces to keep and the decimation method, and
 * passes them to the applet when Execute passes validation.
 */
public class PanelDecimation extends JDialog {
  /**
   * Result that showDecimation returns. It is true only after a valid Execute. Cancel, closing
   * the window, or a failed Execute leave it false.
   */
  private boolean excute_flag = false;

  /**
   * Execute maps index 0 to the plain method and index 1 to the modified one.
   */
  private String[] decimation_method = {"Garland-Heckbert Decimation",
                                        "Modified Decimation (curvature extrema are taken into account)"};

  private IxvaLio root = null;

  private JPanel contentPane;
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel1 = new JPanel();
  private JPanel jPanel2 = new JPanel();
  private GridLayout gridLayout1 = new GridLayout();
  private JLabel jLabel1 = new JLabel();
  private JLabel jLabel2 = new JLabel();
  private JTextField percentageField = new JTextField();
  private JComboBox methodComboBox;
  private JButton cancelButton = new JButton();
  private JButton executeButton = new JButton();

  public PanelDecimation(IxvaLio root){
    // Modal with an owner frame that is never shown, so show blocks until dispose.
    super(new JFrame(),true);
    this.root = root;
    try {
      jbInit();
    }
    catch (Exception e) {
      // A failure while building the layout is only printed, and the dialog is still constructed.
      e.printStackTrace();
    }
  }

  private Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
  private int width = 520;
  private int height = 140;
  public boolean showDecimation(){
    // The dialog is kept and shown again, so the result of the last run is cleared first.
    excute_flag = false;
    setBounds((dim.width/2)-(width/2),(dim.height/2)-(height/2),width,height);
    // Blocks here because the dialog is modal, so the flag returned below is the one set by
    // Execute or Cancel.
    setVisible(true);
    return excute_flag;
  }

  private final class Cancel implements ActionListener{
    public void actionPerformed(ActionEvent e){
      excute_flag = false;
      dispose();
    }
  }

  private final class Execute implements ActionListener{
    /**
     * Applies the settings only for a percentage from 0 to 100 inclusive. Otherwise it warns and
     * the dialog stays open for correction, with nothing passed to the applet.
     */
    public void actionPerformed(ActionEvent e){
      double percentage;
      try{
        percentage = Double.parseDouble(percentageField.getText());
      }catch (NumberFormatException ne){
        percentage = Double.NaN;
      }
      // Written so that NaN fails too.
      if (!(percentage >= 0 && percentage <= 100)){
        JOptionPane.showMessageDialog(PanelDecimation.this, "Input Number",
                                      "Warning!", JOptionPane.INFORMATION_MESSAGE);
        excute_flag = false;
        return;
      }
      root.setDecimationPercentage(percentage);
      root.setDecimationMode(methodComboBox.getSelectedIndex() == 1);
      excute_flag = true;
      dispose();
    }
  }

  private void jbInit() throws Exception {
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(width, height));
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.setTitle("for Decimation");
    methodComboBox = new JComboBox(decimation_method);
    cancelButton.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    cancelButton.setActionCommand("Cancel");
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new Cancel());
    executeButton.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    executeButton.setText("Execute");
    executeButton.addActionListener(new Execute());
    jPanel1.setLayout(gridLayout1);
    gridLayout1.setRows(2);
    gridLayout1.setColumns(2);
    jLabel1.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel1.setText("Percentage of faces (%)");
    jLabel2.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel2.setText("Method");
    percentageField.setText("50");
    contentPane.add(jPanel1, BorderLayout.CENTER);
    // A 2x2 grid filled row by row, so labels and their inputs are added in pairs.
    jPanel1.add(jLabel1, null);
    jPanel1.add(percentageField, null);
    jPanel1.add(jLabel2, null);
    jPanel1.add(methodComboBox, null);
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(executeButton, null);
    jPanel2.add(cancelButton, null);
  }
}
