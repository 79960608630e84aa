/*
 * Builds a form of four label and control rows, then lets callers read and set each value and
 * enable or disable all four controls together. Three combo boxes offer fixed upper-case names,
 * and a spinner holds the line spacing. The combo boxes are not editable, so a setter given a name
 * that is not in the list leaves the previous selection in place.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Layout tab of the annotation text attributes: where the text sits against its location point
 * and how the lines of a multiline text are justified and spaced. Values are the upper-case
 * names of the annotation text layout.
 */
public class AnnotationTextLayoutPanel extends JPanel
{
    private JComboBox horizontalCombo = new JComboBox(new String[] { "START", "CENTER", "END" });
    private JComboBox verticalCombo = new JComboBox(new String[] { "TOP", "CENTER", "BASELINE", "BOTTOM" });
    private JComboBox justificationCombo = new JComboBox(new String[] { "LEFT", "CENTER", "RIGHT" });
    /**
     * Spacing starts at 0 and runs from 0 to 100 in steps of 0.5.
     */
    private JSpinner spacingSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 100.0, 0.5));

    public AnnotationTextLayoutPanel()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        // The row numbers fix the order of the controls from top to bottom.
        addRow(0, MessagesBundle.getMessage("Label_horizontal_alignment"), horizontalCombo);
        addRow(1, MessagesBundle.getMessage("Label_vertical_alignment"), verticalCombo);
        addRow(2, MessagesBundle.getMessage("Label_multiline_justification"), justificationCombo);
        addRow(3, MessagesBundle.getMessage("Label_multiline_spacing"), spacingSpinner);
        // This blank label in row 4 spans both columns and takes all spare height (weighty 1.0),
        // which pushes the four rows to the top.
        this.add(new JLabel(), new GridBagConstraints(0, 4, 2, 1, 0.0, 1.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                      new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * The label sits in column 0 at its natural width, and the control sits in column 1 and takes
     * all extra width (weightx 1.0). Each row is 5 pixels below the one above it.
     */
    private void addRow(int row, String label, Component c)
    {
        this.add(new JLabel(label),
                 new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 5), 0, 0));
        this.add(c, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                           new Insets(5, 0, 0, 10), 0, 0));
    }

    /**
     * Turns all four controls on or off together, so the panel can be read-only.
     */
    public void allowChanges(boolean enable)
    {
        horizontalCombo.setEnabled(enable);
        verticalCombo.setEnabled(enable);
        justificationCombo.setEnabled(enable);
        spacingSpinner.setEnabled(enable);
    }

    public String getHorizontalAllignment()
    {
        return (String)horizontalCombo.getSelectedItem();
    }

    public void setHorizontalAllignment(String alignment)
    {
        horizontalCombo.setSelectedItem(alignment);
    }

    public String getVerticalAllignment()
    {
        return (String)verticalCombo.getSelectedItem();
    }

    public void setVerticalAllignment(String alignment)
    {
        verticalCombo.setSelectedItem(alignment);
    }

    public String getMultilineJustification()
    {
        return (String)justificationCombo.getSelectedItem();
    }

    public void setMultilineJustification(String justification)
    {
        justificationCombo.setSelectedItem(justification);
    }

    /**
     * The spinner's model holds Doubles, so the value is read through Number and narrowed to
     * float.
     */
    public float getMultilineSpacing()
    {
        return ((Number)spacingSpinner.getValue()).floatValue();
    }

    public void setMultilineSpacing(float spacing)
    {
        // The float is widened to Double so the model keeps a single number type.
        spacingSpinner.setValue(Double.valueOf(spacing));
    }
}
