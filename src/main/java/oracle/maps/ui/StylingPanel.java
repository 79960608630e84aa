/*
 * Builds a four-tab Swing editor for map styling (line, fill, marker and text) and keeps one
 * StyleBean as the shared model behind it. Each control's listener writes the user's choice into
 * the bean, and after any color edit syncFromBean reads the bean back into the color buttons and
 * hex fields, so the display shows what the bean accepted rather than what was typed. A color can
 * be typed as hex text or picked in a JColorChooser dialog, and both paths end in the bean's hex
 * setters. The stroke and marker combo boxes show thumbnail arrays and turn the selected index
 * into an entry of a matching array of strokes or markers. The constructor must create the
 * components before the first sync, and setBean swaps the model and syncs again.
 */
package oracle.maps.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class StylingPanel extends JPanel {

  /**
   * The model that every handler writes to; it is built by its initializer before the constructor
   * body runs, so initComponents can already read its stroke thumbnails.
   */
  StyleBean bean = new StyleBean();
  /**
   * Both images are 12 by 12 pixels, the same size updateIconImageColor fills, so a fill covers
   * the whole image.
   */
  Image lineColorImage = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
  Image fillColorImage = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
  ImageIcon lineColorIcon = new ImageIcon(lineColorImage);
  ImageIcon fillColorIcon = new ImageIcon(fillColorImage);

  /**
   * Order matters: syncFromBean dereferences the buttons and text fields that initComponents
   * creates, so calling it first would hit null fields.
   */
  public StylingPanel() {
    updateIconImageColor(Color.red, lineColorImage);
    updateIconImageColor(Color.blue, fillColorImage); 
    initComponents();
    syncFromBean();
  }

  /**
   * Paints the whole 12 by 12 image in one solid color.
   */
  private void updateIconImageColor(Color nc, Image img) {
    Graphics g = img.getGraphics();
    g.setColor(nc);
    g.fillRect(0, 0, 12, 12);
  }

  /**
   * Returns the same instance the handlers keep editing, not a copy, so a caller holding it sees
   * every later change made in the panel.
   */
  public StyleBean getBean() {
    return bean;
  }

  /**
   * Replaces the model and pushes its line and fill colors into the buttons and hex fields;
   * syncFromBean does not touch the combo boxes, the checkbox or the label column field, so those
   * keep their current state.
   */
  public void setBean(StyleBean bean) {
    this.bean = bean;
    syncFromBean();
  }

  /**
   * Refreshes the color widgets from the bean; the casts depend on initComponents having assigned
   * ColorButton instances to the two JButton fields.
   */
  private void syncFromBean() {
    ((ColorButton) lineColorButton).setColor(bean.getLineColor());
    jTextFieldLineColor.setText(bean.getLineColorHex());
    ((ColorButton) fillColorButton).setColor(bean.getFillColor());
    jTextFieldFillColor.setText(bean.getFillColorHex());
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {//GEN-BEGIN:initComponents

    // Creates every component before any layout is built, because the GroupLayout calls below
    // refer to them.
    jTabbedPane = new JTabbedPane();
    jPanelLine = new JPanel();
    jTextFieldLineColor = new JTextField();
    lineColorButton = new ColorButton();
    // Items come from the bean's stroke thumbnails; the handler uses the selected index into
    // StyleBean.getPredefinedStrokes(), so the two arrays must have the same order and length.
    lineStyleComboBox = new JComboBox(bean.getStrokeThumbnails());
    jLabel1 = new JLabel();
    jPanelFill = new JPanel();
    jLabel2 = new JLabel();
    jTextFieldFillColor = new JTextField();
    fillColorButton = new ColorButton();
    alphaCheckBox = new JCheckBox();
    jPanelMarker = new JPanel();
    jLabel4 = new JLabel();
    // Marker items come from the static thumbnail list, and the handler indexes
    // PredefinedMarker.list with the same position, so both lists must line up one to one.
    jComboBoxMarker = new JComboBox(StyleBean.getMarkerThumbnails());
    jPanelText = new JPanel();
    jLabel3 = new JLabel();
    labelColumnTexField = new JTextField();

    jPanelLine.setMinimumSize(new Dimension(150, 45));
    jTextFieldLineColor.setMinimumSize(new Dimension(70, 22));
    jTextFieldLineColor.setPreferredSize(new Dimension(70, 20));
    // A JTextField fires its action when the user presses Enter, so a hex color is applied on
    // Enter and not on each keystroke.
    jTextFieldLineColor.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jTextFieldLineColorActionPerformed(evt);
      }
    });

    lineColorButton.setPreferredSize(new Dimension(32, 21));
    lineColorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        lineColorButtonActionPerformed(evt);
      }
    });

    lineStyleComboBox.setMinimumSize(new Dimension(110, 22));
    lineStyleComboBox.setPreferredSize(new Dimension(125, 20));
    lineStyleComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        lineStyleComboBoxActionPerformed(evt);
      }
    });

    jLabel1.setText("Line:");

    GroupLayout jPanelLineLayout = new GroupLayout(jPanelLine);
    jPanelLine.setLayout(jPanelLineLayout);
    // The style combo box sits 27 pixels to the right under the label row at a fixed width of 164,
    // while the line hex field stretches from 91 pixels up to any width.
    jPanelLineLayout.setHorizontalGroup(
      jPanelLineLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanelLineLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelLineLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                          .addGroup(jPanelLineLayout.createSequentialGroup()
                                    .addGap(27, 27, 27)
                                    .addComponent(lineStyleComboBox, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap())
                          .addGroup(jPanelLineLayout.createSequentialGroup()
                                    .addComponent(jLabel1)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(jTextFieldLineColor, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(lineColorButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                    .addGap(54, 54, 54)))));
    jPanelLineLayout.setVerticalGroup(
      jPanelLineLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanelLineLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelLineLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                          .addComponent(lineColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                          .addGroup(jPanelLineLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel1)
                                    .addComponent(jTextFieldLineColor, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lineStyleComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(19, Short.MAX_VALUE)));

    // Every tab has an empty title, so the classpath icon is the only thing telling the tabs
    // apart; getResource returns null when the icon is not on the classpath.
    jTabbedPane.addTab("", new ImageIcon(getClass().getResource("/oracle/maps/resources/icons/line.png")), jPanelLine); // NOI18N

    jLabel2.setText("Fill:");

    jTextFieldFillColor.setMinimumSize(new Dimension(70, 22));
    jTextFieldFillColor.setPreferredSize(new Dimension(70, 20));
    jTextFieldFillColor.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jTextFieldFillColorActionPerformed(evt);
      }
    });

    fillColorButton.setPreferredSize(new Dimension(32, 21));
    fillColorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fillColorButtonActionPerformed(evt);
      }
    });

    alphaCheckBox.setText("translucent");
    alphaCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        alphaCheckBoxActionPerformed(evt);
      }
    });

    GroupLayout jPanelFillLayout = new GroupLayout(jPanelFill);
    jPanelFill.setLayout(jPanelFillLayout);
    // Unlike the line tab, the fill hex field is held at a fixed 108 pixels, and the spare width
    // goes to the trailing gap.
    jPanelFillLayout.setHorizontalGroup(
      jPanelFillLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanelFillLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFillLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                          .addComponent(alphaCheckBox)
                          .addGroup(jPanelFillLayout.createSequentialGroup()
                                    .addComponent(jLabel2)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(jTextFieldFillColor, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                                    .addGap(6, 6, 6)
                                    .addComponent(fillColorButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(43, Short.MAX_VALUE)));
    jPanelFillLayout.setVerticalGroup(
      jPanelFillLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanelFillLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFillLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                          .addComponent(fillColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                          .addGroup(jPanelFillLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(jLabel2)
                                    .addComponent(jTextFieldFillColor, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(alphaCheckBox)
                .addContainerGap(20, Short.MAX_VALUE)));

    jTabbedPane.addTab("", new ImageIcon(getClass().getResource("/oracle/maps/resources/icons/polygon.png")), jPanelFill); // NOI18N

    jLabel4.setText("Marker:");

    // The marker combo box is taller than the others so marker thumbnails fit; the vertical group
    // below fixes it at 43 pixels.
    jComboBoxMarker.setMinimumSize(new Dimension(50, 30));
    jComboBoxMarker.setPreferredSize(new Dimension(50, 35));
    jComboBoxMarker.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jComboBoxMarkerActionPerformed(evt);
      }
    });

    GroupLayout jPanelMarkerLayout = new GroupLayout(jPanelMarker);
    jPanelMarker.setLayout(jPanelMarkerLayout);
    jPanelMarkerLayout.setHorizontalGroup(
      jPanelMarkerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanelMarkerLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel4)
                    .addGap(10, 10, 10)
                    .addComponent(jComboBoxMarker, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(50, Short.MAX_VALUE)));
    jPanelMarkerLayout.setVerticalGroup(
      jPanelMarkerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanelMarkerLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelMarkerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel4).addComponent(jComboBoxMarker, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(24, Short.MAX_VALUE)));

    jTabbedPane.addTab("", new ImageIcon(getClass().getResource("/oracle/maps/resources/icons/point.png")), jPanelMarker); // NOI18N

    jLabel3.setText("Label column:");

    GroupLayout jPanelTextLayout = new GroupLayout(jPanelText);
    jPanelText.setLayout(jPanelTextLayout);
    jPanelTextLayout.setHorizontalGroup(jPanelTextLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelTextLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(jLabel3).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelColumnTexField, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE).addGap(24, 24, 24)));
    jPanelTextLayout.setVerticalGroup(jPanelTextLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelTextLayout.createSequentialGroup().addContainerGap().addGroup(jPanelTextLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel3).addComponent(labelColumnTexField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(47, Short.MAX_VALUE)));

    jTabbedPane.addTab("", new ImageIcon(getClass().getResource("/oracle/maps/resources/icons/text.png")), jPanelText); // NOI18N

    // The tabbed pane fills the whole panel and can grow without limit in both directions from its
    // 216 by 116 default.
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE));
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE));
  }//GEN-END:initComponents

  /**
   * If the bean's setter throws, only a message is printed; the sync that follows overwrites the
   * field with the bean's hex, so the display ends up showing whatever color the bean holds after
   * the attempt.
   */
  private void jTextFieldLineColorActionPerformed(ActionEvent evt) {
    String tx = jTextFieldLineColor.getText();
    try {
      bean.setLineColorHex(tx);
    } catch (Exception ex) {
      System.err.println("invalid hex string for line color entered.");
    }
    syncFromBean();
  }

  private void lineColorButtonActionPerformed(ActionEvent evt) {
    // The dialog starts at the bean's current line color and returns null on cancel, which leaves
    // the bean and widgets unchanged.
    Color nc = JColorChooser.showDialog(this, "Choose Line/Border color", bean.lineColor);
    if (nc != null) {
      // ORing in 0xFF000000 forces the alpha byte to ff, so toHexString always gives eight digits
      // and substring(2) keeps exactly RRGGBB; for example green (0, 128, 0) gives ff008000 and
      // then 008000. Without the OR, a low alpha would lose leading zeros and the cut would remove
      // color digits.
      bean.setLineColorHex(Integer.toHexString(nc.getRGB() | 0xFF000000).substring(2));
      syncFromBean();
    }
  }

  /**
   * getSelectedIndex returns -1 when nothing is selected, which would be out of range for the
   * stroke array.
   */
  private void lineStyleComboBoxActionPerformed(ActionEvent evt) {
    int idx = lineStyleComboBox.getSelectedIndex();
    bean.setSelectedStroke(StyleBean.getPredefinedStrokes()[idx]);
  }

  /**
   * Same flow as the line field: a failed parse is only reported, and the field is then rewritten
   * from the bean.
   */
  private void jTextFieldFillColorActionPerformed(ActionEvent evt) {
    String tx = jTextFieldFillColor.getText();
    try {
      bean.setFillColorHex(tx);
    } catch (Exception ex) {
      System.err.println("invalid hex string for fill color entered.");
    }
    syncFromBean();
  }

  private void fillColorButtonActionPerformed(ActionEvent evt) {
    Color nc = JColorChooser.showDialog(this, "Choose area color", bean.fillColor);
    if (nc != null) {
      // Uses the same alpha trick as the line button, so only the RRGGBB digits reach the fill
      // setter.
      bean.setFillColorHex(Integer.toHexString(nc.getRGB() | 0xFF000000).substring(2));
      syncFromBean();
    }
  }

  /**
   * Passes the checkbox state to the bean on every click; the setting is not read back by
   * syncFromBean.
   */
  private void alphaCheckBoxActionPerformed(ActionEvent evt) {
    bean.setTranslucent(alphaCheckBox.isSelected());
  }

  /**
   * The position in the combo box selects the marker from PredefinedMarker.list.
   */
  private void jComboBoxMarkerActionPerformed(ActionEvent evt) {
    int idx = jComboBoxMarker.getSelectedIndex();
    bean.setMarker(PredefinedMarker.list[idx]);
  }
  // Variables declaration//GEN-BEGIN:variables
  private JCheckBox alphaCheckBox;
  /**
   * The static type is JButton, but initComponents stores a ColorButton here, which the casts in
   * syncFromBean depend on.
   */
  private JButton fillColorButton;
  private JComboBox jComboBoxMarker;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JPanel jPanelFill;
  private JPanel jPanelLine;
  private JPanel jPanelMarker;
  private JPanel jPanelText;
  private JTabbedPane jTabbedPane;
  private JTextField jTextFieldFillColor;
  private JTextField jTextFieldLineColor;
  private JTextField labelColumnTexField;
  /**
   * Holds a ColorButton as well, for the same reason as fillColorButton.
   */
  private JButton lineColorButton;
  private JComboBox lineStyleComboBox;
  // End of variables declaration//GEN-END:variables
}
