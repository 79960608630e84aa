package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.maps.core.MapCanvas;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.edit.index.annotationtext.IndexedAnnotationTextSet;
import oracle.spatial.edit.layer.AnnotationTextSetLayer;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;

/**
 * UI panel of the annotation text geometry.
 */

public class AnnotationTextElementPanel extends JPanel {

  /**
   * Holds a reference to the "Text element" label.
   */
  private JLabel textelemLabel = new JLabel();
  /**
   * Holds a reference to the "Text element" text field.
   */
  private JTextField textelemTxt = new JTextField();
  /**
   * Holds a reference to the elem value label.
   */
  private JLabel elemvalueLabel = new JLabel();
  /**
   * Holds a reference to the elem value text field.
   */
  private JTextField elemvalueTxt = new JTextField();
  /**
   * Holds a reference to the text attributes metadata panel.
   */
  private AnnotationTextMetadataAttrsPanel textattrsPanel =
    new AnnotationTextMetadataAttrsPanel(null);
  /**
   * Holds a reference to the "Apply" button.
   */
  private JButton applyButton = new JButton();
  /**
   * Holds a reference to the text attributes JCheckBox.
   */
  private JCheckBox textattrBox = new JCheckBox();
  /**
   * Holds a reference to the annotation text feature.
   */
  private AnnotationTextFeature selFeature = null;
  /**
   * Holds a reference to the index of the text element.
   */
  private int featElemIndex = -1;
  /**
   * Holds a reference to the drawpanel.
   */
  private MapCanvas drawPanel = null;
  /**
   * Holds the number of undo steps.
   */
  private int undoSteps = 0;
  /**
   * Holds a reference to the "Undo" button.
   */
  private JButton undoButton = new JButton();
  /**
   * Holds a reference to the annotation text layer.
   */
  private AnnotationTextSetLayer layer = null;

  /**
   * Creates a AnnotationTextElementPanel.
   * @param layer annotation text layer
   * @param feat annotation text feature
   * @param elemIndex the index of the text element.
   */
  public AnnotationTextElementPanel(AnnotationTextSetLayer layer, AnnotationTextFeature feat, int elemIndex) {
    this.layer = layer;
    selFeature = feat;
    featElemIndex = elemIndex;
    // Errors during setup are printed, and the panel is still constructed.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() {
    this.setLayout(new GridBagLayout());
    this.setSize(new Dimension(321, 406));
    this.setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Annotation_text")));
    textelemLabel.setText(MessagesBundle.getMessage("Label_text_element"));
    // Shows -1 when no element is selected.
    textelemTxt.setText(String.valueOf(featElemIndex));
    textelemTxt.setEditable(false);
    elemvalueLabel.setText(MessagesBundle.getMessage("Label_text_value"));
    applyButton.setText(MessagesBundle.getMessage("Apply"));
    applyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyButton_actionPerformed(e);
      }
    });
    textattrBox.setText(MessagesBundle.getMessage("Text_attributes_from_metadata"));
    // Selected by default, so elements use the metadata attributes and the attribute panel starts
    // read-only.
    textattrBox.setSelected(true);
    textattrBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        textattrBox_actionPerformed(e);
      }
    });
    undoButton.setText(MessagesBundle.getMessage("Undo"));
    undoButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        undoButton_actionPerformed(e);
      }
    });

    // Grid layout: row 0 holds the element index, row 1 the value spanning two columns, row 2 the
    // checkbox, row 3 the attribute panel spanning four columns and taking the extra space, and
    // row 4 Apply in column 2 and Undo in column 3.
    this.add(textelemLabel,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10,
            0, 0, 0), 0, 0));
    this.add(textelemTxt,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,
            5, 0, 0), 50, 0));
    this.add(elemvalueLabel,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0,
            0, 0), 0, 0));
    this.add(elemvalueTxt,
        new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 0), 0, 0));
    this.add(textattrBox,
        new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,
            10, 0, 0), 0, 0));
    this.add(textattrsPanel,
        new GridBagConstraints(0, 3, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
            0, 0, 0), 0, 0));
    this.add(applyButton,
        new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    this.add(undoButton,
        new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 10), 0, 0));

    // No draw panel is set yet, so this leaves Apply and Undo disabled.
    refreshUI();
  }

  /**
   * Gets annotation text feature.
   * @return annotation text feature
   */
  public AnnotationTextFeature getFeature() {
    return selFeature;
  }

  /**
   * Sets the feature element.
   * @param feat annotation text feature
   * @param elemIndex the index of the text element.
   */
  public void setFeatureElement(AnnotationTextFeature feat, int elemIndex) {
    selFeature = feat;
    // A missing feature or geometry gives -1, meaning no element selected. An index past the end
    // falls back to 0: asking for 5 on a geometry with 3 elements selects 0. A negative index is
    // kept as given.
    if (feat == null || feat.getSpatialAttribute() == null) {
      featElemIndex = -1;
    } else {
      if (elemIndex >= feat.getSpatialAttribute().getNumberOfElements()) {
        featElemIndex = 0;
      } else {
        featElemIndex = elemIndex;
      }
    }
    refreshUI();
  }

  /**
   * Refresh the UI.
   */
  public void refreshUI() {
    // The drawPanel block below must run after setUIEnabledForTextElements, which enables Apply
    // and Undo; it then narrows them to a set draw panel and a positive undo count.
    if (selFeature == null) {
      setUIEnabledForTextElements(false);
    } else {
      AnnotationText geom = selFeature.getSpatialAttribute();
      // No early return is needed for the buttons, because the call just above has already
      // disabled them.
      if (geom == null) {
        setUIEnabledForTextElements(false);
        return;
      }
      int numElements = geom.getNumberOfElements();
      if (numElements > 0) {
        // featElemIndex may be -1, which setTextElementInfo ignores.
        setTextElementInfo(featElemIndex);
        setUIEnabledForTextElements(true);
      } else {
        setUIEnabledForTextElements(false);
      }
      if (drawPanel == null) {
        applyButton.setEnabled(false);
        undoButton.setEnabled(false);
      } else {
        applyButton.setEnabled(true);
        if (undoSteps > 0) {
          undoButton.setEnabled(true);
        } else {
          undoButton.setEnabled(false);
        }
      }
    }
  }

  /**
   * Reset the undo steps.
   */
  public void resetUndoSteps() {
    undoSteps = 0;
    undoButton.setEnabled(false);
  }

  /**
   * Gets the annotation text.
   * @return annotation text
   */
  public AnnotationText getAnnotationText() {
    if (selFeature == null)
      return null;
    return selFeature.getSpatialAttribute();
  }

  /**
   * Sets the text value.
   * @param value text value
   */
  public void setTextValue(String value) {
    if (value == null) {
      elemvalueTxt.setText("");
    } else {
      elemvalueTxt.setText(value);
    }
  }

  /**
   * Gets the text value.
   * @return text value.
   */
  public String getTextValue() {
    // Blank or whitespace-only input returns null, not an empty string.
    String value = elemvalueTxt.getText().trim();
    if (value.length() == 0) {
      return null;
    }
    return value;
  }

  /**
   * Sets the UI enabled for text elements.
   * @param enable whether to enable the UI
   */
  public void setUIEnabledForTextElements(boolean enable) {
    textelemTxt.setEnabled(enable);
    elemvalueTxt.setEnabled(enable);
    textattrBox.setEnabled(enable);
    applyButton.setEnabled(enable);
    undoButton.setEnabled(enable);
    // When enabling, the attribute panel stays editable only if the checkbox is cleared, rather
    // than being enabled outright.
    if (enable) {
      textattrBox_actionPerformed(null);
    } else {
      textattrsPanel.allowChanges(enable);
    }
  }

  private void setTextElementInfo(int elemIndex) {
    if (selFeature == null) {
      return;
    }
    AnnotationText geom = selFeature.getSpatialAttribute();
    if (geom == null) {
      return;
    }
    if (elemIndex > -1) {
      textelemTxt.setText(String.valueOf(elemIndex));
      setTextValue(geom.getElementValue(elemIndex));
      // An element with its own attributes clears the checkbox and loads them into the panel. Null
      // attributes mean the element uses the metadata attributes.
      if (geom.getElementAttributes(elemIndex) != null) {
        textattrBox.setSelected(false);
        textattrsPanel.updateAttributes(geom.getElementAttributes(elemIndex));
      } else {
        textattrBox.setSelected(true);
      }
      // setSelected fires no ActionListener, so the attribute panel's editability is synced here
      // by hand.
      textattrBox_actionPerformed(null);
    }
  }

  /**
   * Sets the drawpanel.
   * @param dp drawpanel
   */
  public void setDrawPanel(MapCanvas dp) {
    drawPanel = dp;
    // Only Apply is toggled here; Undo keeps its state until refreshUI or an edit changes it.
    if (drawPanel != null) {
      applyButton.setEnabled(true);
    } else {
      applyButton.setEnabled(false);
    }
  }

  private void applyButton_actionPerformed(ActionEvent e) {
    if (selFeature == null)
      return;
    // determine if a valid elemindex is currently selected and retrieve the
    // annotation text object of the selected feature.
    int elemIndex = -1;
    // The index is read back from the read-only field rather than from featElemIndex. Non-numeric
    // or negative text aborts without a message.
    try {
      elemIndex = Integer.parseInt(textelemTxt.getText());
    } catch (Exception ex) {
      return;
    }
    if (elemIndex < 0)
      return;

    AnnotationText atext = selFeature.getSpatialAttribute();
    if (atext == null)
      return;

    // clone the geometry
    AnnotationText change = (AnnotationText) atext.clone();

    // apply the updates on the cloned atext geometry
    String textValue = getTextValue();
    // Edits go to the clone, so the feature's current geometry is not modified here. A blank value
    // is passed as null.
    change.setElementValue(elemIndex, textValue);
    if (useMetadataAttributes()) {
      // Null attributes make the element use the metadata attributes, matching how
      // setTextElementInfo reads them.
      change.setElementAttributes(elemIndex, null);
    } else {
      change.setElementAttributes(elemIndex, textattrsPanel.getCurrentAttributes());
    }

    // update the envelope
    ((IndexedAnnotationTextSet) layer.getIndexedDataSet()).updateEnvelope(change);

    String keyColumn = layer.getIndexedDataSet().getDataSet().getKeyColumn();
    // The feature is addressed by its value in the data set's key column. That attribute and its
    // value must be non-null.
    String fkey = selFeature.getAttribute(keyColumn).getValue().toString();
    int status = layer.updateObjectSpatialAttribute(fkey, change);
    // Only status 1 counts as an undoable step, and any other status leaves the counter and button
    // unchanged.
    if (status == 1) {
      undoSteps++;
      undoButton.setEnabled(true);
    }
  }

  private void textattrBox_actionPerformed(ActionEvent e) {
    if (textattrBox.isSelected()) {
      textattrsPanel.allowChanges(false);
    } else {
      textattrsPanel.allowChanges(true);
    }
  }

  /**
   * If metadata attributes should be used.
   * @return true if metadata attributes should be used
   */
  public boolean useMetadataAttributes() {
    return textattrBox.isSelected();
  }

  /**
   * Gets the apply button.
   * @return apply button
   */
  public JButton getApplyButton() {
    return applyButton;
  }

  /**
   * Undo goes through the canvas's undo manager and is refused while no draw panel is set.
   */
  private void undoButton_actionPerformed(ActionEvent e) {
    if (drawPanel == null)
      return;
    try {
      layer.getCanvas().getUndoManager().undo();
    } catch (Exception ex) {
      ErrorDialog.showErrorDialog(ex, this, MessagesBundle.getMessage("Unable_toundo_edit_operation"),
          MessagesBundle.getMessage("Error"), 0);
      return;
    }
    undoSteps--;
    if (undoSteps > 0) {
      undoButton.setEnabled(true);
    } else {
      undoButton.setEnabled(false);
    }
    // refresh the Text value text field
    if (featElemIndex < 0)
      return;
    // Reload the index, value and attribute fields so they show the restored text.
    setTextElementInfo(featElemIndex);
  }

}
