/*
 * Builds a modal Swing dialog that collects the settings for detecting curvature extrema and
 * pushes them into a DetectionRidge. It has four tabs: vertex normal smoothing, principal
 * curvature smoothing, the detection condition, and skeletonization. The caller sets the target
 * with setDetectionRidge and then calls show_window. Because the dialog is modal, show_window
 * returns only after the dialog is disposed, and it returns whether Execute passed validation.
 * Item listeners enable or disable the input fields to match each combo box choice. Execute
 * validates the text fields, maps the selected combo indices onto DetectionRidge setter calls, and
 * closes the dialog only when every check passes.
 */
package ixvalio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PanelDetection extends JDialog {
  /**
   * Value returned by show_window: false until Execute validates successfully, and set back to
   * false by Cancel; closing the window leaves whatever value it last had.
   */
  private boolean excute_flag = false;

  /**
   * Shared by the pre and post combo boxes; each entry's index equals its displayed number, and
   * Execute passes the index on as that count.
   */
  private String[] number_method = {"0", "1", "2", "3"};
  /**
   * Execute reads this order by index (0 Nonlinear, 1 Averaging, anything else None), while the
   * listeners match the text, so reordering or renaming the entries affects both.
   */
  private String[] smoothing_metod = {"Nonlinear", "Averaging", "None"};
  /**
   * Execute maps these entries by position, and condition_Item_Listener matches the last entry's
   * exact text to enable the epsilon field.
   */
  private String[] detection_method = {"AreaRatio+PrincipalCurvature+TotalValue",
                                        "AreaRatio+PrincipalCurvature",
                                        "AreaRatio+TotalValue",
                                        "AreaRatio",
                                        "AreaRatio+PrincipalCurvature+TotalValue[new]",
                                        "AreaRatio+PrincipalCurvature+TotalValue[input]"};
  /**
   * Index 0 ("On") turns skeletonization on in Execute; mode_Item_Listener matches the text "Off".
   */
  private String[] skletonizationMode = {"On", "Off"};

  private JPanel contentPane;
  private BorderLayout borderLayout1 = new BorderLayout();
  private JTabbedPane jTabbedPane1 = new JTabbedPane();
  private JPanel jPanel1 = new JPanel();
  private JPanel jPanel2 = new JPanel();
  private JPanel jPanel3 = new JPanel();
  private JPanel jPanel4 = new JPanel();
  private JPanel jPanel5 = new JPanel();
  private JButton cancelButton = new JButton();
  private JButton executeButton = new JButton();
  private GridLayout gridLayout1 = new GridLayout();
  private JLabel jLabel1 = new JLabel();
  private JLabel jLabel2 = new JLabel();
  private JLabel jLabel3 = new JLabel();
  private JComboBox methodComboBox;
  private JLabel jLabel4 = new JLabel();
  private JLabel jLabel5 = new JLabel();
  private JLabel jLabel6 = new JLabel();
  private JLabel eLabel = new JLabel();
  private JTextField eField = new JTextField();
  private JComboBox methodComboBox2;
  private GridLayout gridLayout2 = new GridLayout();
  private GridLayout gridLayout3 = new GridLayout();
  private GridLayout gridLayout4 = new GridLayout();
  private JLabel jLabel7 = new JLabel();
  private JLabel jLabel8 = new JLabel();
  JLabel jLabel9 = new JLabel();
  private JComboBox modeComboBox;
  private JComboBox preExtraComboBox;
  private JComboBox postComboBox;
  private JPanel jPanel6 = new JPanel();
  private JPanel jPanel7 = new JPanel();
  private JPanel jPanel8 = new JPanel();
  private JComboBox conditionComboBox;
  private JLabel jLabel10 = new JLabel();
  private JPanel jPanel9 = new JPanel();
  private JTextField kTextField = new JTextField();
  private JTextField iterationTextField = new JTextField();
  private JTextField iterationTextField2 = new JTextField();
  private JTextField kTextField2 = new JTextField();

  /**
   * The dialog is modal and owned by a fresh JFrame; any exception from jbInit is printed and
   * swallowed, which can leave the dialog partly built.
   */
  public PanelDetection(){
    super(new JFrame(),true);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
 /**
  * Receives the settings; when it is null, Execute still validates and closes the dialog but
  * applies nothing.
  */
 private DetectionRidge root = null;
  public void setDetectionRidge(DetectionRidge root_dt){
    root = root_dt;
  }

  /**
   * The screen size is read once, when the dialog is constructed, and show_window uses it to
   * center the dialog.
   */
  private Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
  private int width = 620;
  private int height = 200;
  /**
   * Centers the dialog on the screen, e.g. on a 1920x1080 screen the bounds are x=960-310=650,
   * y=540-100=440. The modal show() blocks until dispose, so the flag is read after the user
   * finishes.
   */
  public boolean show_window(){
    setBounds((dim.width/2)-(width/2),(dim.height/2)-(height/2),width,height);
    show();
    return excute_flag;
  }

  /**
   * Clears the flag before closing so show_window reports that nothing was executed.
   */
  private final class Cancel implements ActionListener{
    public void actionPerformed(ActionEvent e){
      excute_flag = false;
      dispose();
    }
  }

  /**
   * Checks three groups in order: vertex smoothing, curvature smoothing, then epsilon. Each
   * failing group shows its own warning, so one click can raise several warnings. On any failure
   * the dialog stays open with the flag false.
   */
  private final class Execute implements ActionListener{
    public void actionPerformed(ActionEvent e){
      int index_pre = preExtraComboBox.getSelectedIndex();
      int index_post = postComboBox.getSelectedIndex();
      int index_mode = modeComboBox.getSelectedIndex();
      int index_method = methodComboBox.getSelectedIndex();
      int index_detectionmethod = conditionComboBox.getSelectedIndex();
      int index_method2 = methodComboBox2.getSelectedIndex();
      int number = -1;
      int number2 = -1;

      double x = 0.0;
      double x2 = 0.0;
     boolean result_check=true, result_check2=true, result_check3=true;
     boolean smoothing_invalid, smoothing_invalid2;

    // Both Nonlinear and Averaging need a threshold above zero and an iteration count of zero or
    // more, even though Averaging disables the threshold field. For example "0.01" and "3" pass,
    // while "0" or non-numeric text fails; parse errors land in the same catch.
    if((index_method == 0) || (index_method == 1)){
      try{
          x = new Double(kTextField.getText()).doubleValue();
          if (x<=0) throw new Exception();
          number = new Integer(iterationTextField.getText()).intValue();
          if (number<0) throw new Exception();
         result_check = true;
      }catch (Exception ne){
       ne.printStackTrace();
       JOptionPane.showMessageDialog(PanelDetection.this, "Input Number",
                                     "Warning!", JOptionPane.INFORMATION_MESSAGE);
       result_check = false;
      }
    }else result_check = true;
      // result_check is reused for every group, so each group's outcome is copied out before the
      // next check overwrites it.
      smoothing_invalid = result_check;

  // Applies the same rules as the first tab to the principal curvature fields.
  if((index_method2 == 0) || (index_method2 == 1)){
     try{
          x2 = new Double(kTextField2.getText()).doubleValue();
          if (x2<=0) throw new Exception();
          number2 = new Integer(iterationTextField2.getText()).intValue();
          if (number2<0) throw new Exception();
         result_check = true;
      }catch (Exception ne){
       ne.printStackTrace();
       JOptionPane.showMessageDialog(PanelDetection.this, "Input Number",
                                     "Warning!", JOptionPane.INFORMATION_MESSAGE);
       result_check = false;
      }
    }else result_check = true;
       smoothing_invalid2 = result_check;
        if(smoothing_invalid &&  smoothing_invalid2) result_check2 = true;
        else result_check2 = false;

      // Epsilon is parsed only for the "[input]" condition (index 5) and must lie in 0..100
      // inclusive; e.g. the default "3" passes and "150" fails.
      double epsilon = 0.0;
      if ( index_detectionmethod== 5 )
      {
      try{
        epsilon = new Double(eField.getText()).doubleValue();
        if (epsilon>100 || epsilon<0) throw new Exception();
           result_check = true;
      }catch (Exception ne){
        ne.printStackTrace();
        JOptionPane.showMessageDialog(PanelDetection.this, "Input Number",
                                      "Warning!", JOptionPane.INFORMATION_MESSAGE);
        result_check = false;
      }
      }
      else result_check = true;
      if (result_check2 && result_check) result_check3 = true;
      else result_check3 = false;

        System.out.println(index_method+", "+x+", "+index_detectionmethod+", "+index_mode+", "+index_pre+", "+index_post);

      // The flag is set before dispose, so show_window returns this outcome once the modal call
      // unblocks.
      excute_flag = result_check3;

      if(excute_flag){

        if(root != null){
          // x and number hold parsed values only for indices 0 and 1; for None they keep 0.0 and
          // -1, but they are not passed on.
          if(index_method == 0){
             System.out.println("nonlinear...");
            root.setSmoothing(true, x, number);
          }
          else if(index_method == 1){
            System.out.println("averaging...");
            root.setSmoothing(true, number);
          }
          else{
             System.out.println("none...");
            root.setSmoothing(false);
          }
    
            if(index_method2 == 0){
             System.out.println("nonlinear...");
            root.setSmoothingP(true, x2, number2);
          }
          else if(index_method2 == 1){
            System.out.println("averaging...");
            root.setSmoothingP(true, number2);
          }
          else{
             System.out.println("none...");
            root.setSmoothingP(false);
          }
          // For indices 0 to 3, the first argument follows whether the label includes
          // PrincipalCurvature and the second whether it includes TotalValue; e.g. index 2,
          // "AreaRatio+TotalValue", gives (false, true).
          if(index_detectionmethod == 0){
            root.setCondition(true, true);
          }
          else if(index_detectionmethod == 1){
            root.setCondition(true, false);
          }
          else if(index_detectionmethod == 2){
            root.setCondition(false, true);
          }
          else if(index_detectionmethod == 3){
            root.setCondition(false, false);
          }
          else if(index_detectionmethod == 4){
            // Indices 4 and 5 use the setCondition2 overloads: a boolean for "[new]", the
            // validated epsilon for "[input]".
            root.setCondition2(true);
          }
          else if(index_detectionmethod == 5){
            root.setCondition2(epsilon);
          }
          // The pre and post indices 0 to 3 are passed as layer counts; with "Off" those combos
          // are disabled and their values are not sent.
          if(index_mode == 0){
            root.setSkeletonization(true, index_pre, index_post);
          }
          else{
            root.setSkeletonization(false);
          }
        }
        // Disposal happens only inside the success branch, so invalid input keeps the dialog open
        // for correction.
        dispose();
      }
    }
  }

  /**
   * Swing fires this for both the deselected and the newly selected item, and the selection event
   * comes last, so the field ends up matching the new choice.
   */
  private final class condition_Item_Listener implements ItemListener {
    public void itemStateChanged(ItemEvent e){
        if(e.getItem().equals("AreaRatio+PrincipalCurvature+TotalValue[input]")){
        eField.setEnabled(true);
      }
      else {
        eField.setEnabled(false);
      }
    }
  }

  /**
   * With skeletonization "Off", the pre and post layer combos are disabled, since Execute ignores
   * them in that mode.
   */
  private final class mode_Item_Listener implements ItemListener {
    public void itemStateChanged(ItemEvent e){
        if(e.getItem().equals("Off")){
        preExtraComboBox.setEnabled(false);
        postComboBox.setEnabled(false);
      }
      else{
        preExtraComboBox.setEnabled(true);
        postComboBox.setEnabled(true);
      }
    }
  }

  /**
   * Nonlinear uses both the threshold and the iteration count, None uses neither, and Averaging
   * (the remaining case) uses only the iteration count.
   */
  private final class methods_Item_Listener implements ItemListener {
    public void itemStateChanged(ItemEvent e){
      if(e.getItem().equals("Nonlinear")){
        kTextField.setEnabled(true);
        iterationTextField.setEnabled(true);
      }
      else if(e.getItem().equals("None")){
        kTextField.setEnabled(false);
        iterationTextField.setEnabled(false);
      }
      else{
        kTextField.setEnabled(false);
        iterationTextField.setEnabled(true);
      }
    }
  }

  /**
   * Mirrors methods_Item_Listener for the principal curvature tab's fields.
   */
  private final class methods_Item_Listener2 implements ItemListener {
  public void itemStateChanged(ItemEvent e){
    if(e.getItem().equals("Nonlinear")){
      kTextField2.setEnabled(true);
      iterationTextField2.setEnabled(true);
    }
    else if(e.getItem().equals("None")){
      kTextField2.setEnabled(false);
      iterationTextField2.setEnabled(false);
    }
    else{
      kTextField2.setEnabled(false);
      iterationTextField2.setEnabled(true);
    }
  }
}

  /**
   * Creates the combo boxes and attaches the listeners. Item listeners fire only on changes, so
   * the starting enable states come from the defaults: Nonlinear, condition index 0 and
   * skeletonization "On" leave everything enabled except eField, which is disabled explicitly.
   */
  private void jbInit() throws Exception {
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(620, 200));
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.setTitle("for Detection of Curvature Extrema");
    modeComboBox = new JComboBox(skletonizationMode);
    modeComboBox.addItemListener(new mode_Item_Listener());
    preExtraComboBox = new JComboBox(number_method);
    postComboBox = new JComboBox(number_method);
    methodComboBox = new JComboBox(smoothing_metod);
    methodComboBox.addItemListener(new methods_Item_Listener());
    methodComboBox2 = new JComboBox(smoothing_metod);
    methodComboBox2.addItemListener(new methods_Item_Listener2());
    conditionComboBox = new JComboBox(detection_method);
    conditionComboBox.addItemListener(new condition_Item_Listener());
    cancelButton.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    cancelButton.setActionCommand("Cancel");
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new Cancel());
    executeButton.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    executeButton.setText("Execute");
    executeButton.addActionListener(new Execute());
    // A 3x2 grid fills row by row in the order components are added, pairing each label with the
    // control added after it.
    jPanel1.setLayout(gridLayout1);
    gridLayout1.setRows(3);
    gridLayout1.setColumns(2);
    jLabel1.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel1.setText("Method");
    jLabel2.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel2.setText("Iteration");
    jLabel3.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel3.setText("Threshold");
    jLabel4.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel4.setText("Iteration");
    jLabel5.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel5.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel5.setText("Threshold");
    jLabel6.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel6.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel6.setText("Method");
    jPanel2.setLayout(gridLayout2);
    gridLayout2.setRows(3);
    gridLayout2.setColumns(2);
    jPanel3.setLayout(gridLayout3);
    jPanel4.setLayout(gridLayout4);
    jLabel7.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel7.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel7.setText("Skeletonization");
    jLabel8.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel8.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel8.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel8.setText("Pre Extended Extra Layer");
    jLabel9.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel9.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel9.setText("Post Extended Extra Layer");
    gridLayout4.setRows(3);
    gridLayout4.setColumns(2);
    gridLayout3.setRows(3);
    gridLayout3.setColumns(2);
    jTabbedPane1.setBackground(Color.lightGray);
    jTabbedPane1.setFont(new java.awt.Font("Serif", Font.BOLD, 11));
    jLabel10.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel10.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel10.setText("Condition");
    eLabel.setFont(new java.awt.Font("Serif", Font.BOLD, 12));
    eLabel.setHorizontalAlignment(SwingConstants.CENTER);
    eLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    eLabel.setText("epsilon (%)");
    // The defaults all pass Execute's checks: 3 lies within 0..100, 0.01 is above zero, and 3
    // iterations is not negative.
    eField.setText("3");
    eField.setEnabled(false);
    kTextField.setText("0.01");
    iterationTextField.setText("3");
    iterationTextField2.setText("3");
    kTextField2.setText("0.01");
    contentPane.add(jTabbedPane1, BorderLayout.CENTER);
    // Tab titles are display text only; Execute reads the combo boxes directly, whichever tab is
    // visible.
    jTabbedPane1.add(jPanel1,  "Vertex Normal Smoothing");
    jPanel1.add(jLabel1, null);
    jPanel1.add(methodComboBox, null);
    jPanel1.add(jLabel3, null);
    jPanel1.add(kTextField, null);
    jPanel1.add(jLabel2, null);
    jPanel1.add(iterationTextField, null);
    jTabbedPane1.add(jPanel2,  "Principal Curvature Smoothing");
    jPanel2.add(jLabel6, null);
    jPanel2.add(methodComboBox2, null);
    jPanel2.add(jLabel5, null);
    jPanel2.add(kTextField2, null);
    jPanel2.add(jLabel4, null);
    jPanel2.add(iterationTextField2, null);
    jTabbedPane1.add(jPanel3, "Detection of  Curvature Extrema");
    jPanel3.add(jLabel10, null);
    jPanel3.add(conditionComboBox, null);
    jPanel3.add(eLabel, null);
    jPanel3.add(eField, null);
    // The empty panels jPanel8 and jPanel6 fill the third row of the 3x2 grid so the condition and
    // epsilon rows keep their height.
    jPanel3.add(jPanel8, null);
    jPanel3.add(jPanel6, null);
    jTabbedPane1.add(jPanel4, "Skeletonization");
    jPanel4.add(jLabel7, null);
    jPanel4.add(modeComboBox, null);
    jPanel4.add(jLabel8, null);
    jPanel4.add(preExtraComboBox, null);
    jPanel4.add(jLabel9, null);
    jPanel4.add(postComboBox, null);
    // Execute is added before Cancel, so it appears first in the default FlowLayout of the bottom
    // panel.
    contentPane.add(jPanel5, BorderLayout.SOUTH);
    jPanel5.add(executeButton, null);
    jPanel5.add(cancelButton, null);
  }
}
