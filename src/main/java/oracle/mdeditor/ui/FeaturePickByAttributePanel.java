/*
 * Lets the user pick one of the given layers, one of its plain attributes and a typed value, and
 * hands these back through getters. The layer combo drives the attribute list: each change of
 * layer clears the attribute combo and refills it through the shared static filter in
 * GeometryUnionPanel. When the user is done, a caller reads getSelectedLayer, getAttributeValue
 * and appendSelections. getAttributeValue turns the typed text into a Field of the attribute's
 * Java type, or returns null when that cannot be done.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.mapviewer.share.Field;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.AbstractDataSetLayer;

/**
 * Asks for a layer, one of its attributes and a value, to select the layer's features whose
 * attribute has that value. The new selection either replaces or extends the current one.
 */
public class FeaturePickByAttributePanel extends JPanel
{
    /**
     * Layers offered in the layer combo, kept as given; the array must be non-null because jbInit
     * iterates over it.
     */
    private AbstractDataSetLayer[] layers = null;

    private JLabel layerLabel = new JLabel();
    /**
     * Holds the layer objects themselves, not their names, so getSelectedLayer can cast the
     * selection back; the custom renderer supplies the displayed name.
     */
    private JComboBox layerCombo = new JComboBox();
    private JLabel attributeLabel = new JLabel();
    /**
     * Holds only attribute name strings, which getAttributeValue casts to String; it is refilled
     * from scratch whenever the layer changes.
     */
    private JComboBox attributeCombo = new JComboBox();
    private JLabel valueLabel = new JLabel();
    private JTextField valueTxt = new JTextField();
    /**
     * Its state is only read back through appendSelections; this panel does not act on it.
     */
    private JCheckBox appendCheckBox = new JCheckBox();

    /**
     * An exception while building the panel is printed and not rethrown, so the constructor always
     * returns.
     */
    public FeaturePickByAttributePanel(AbstractDataSetLayer[] layers)
    {
        this.layers = layers;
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
        this.setSize(new Dimension(380, 170));
        layerLabel.setText(MessagesBundle.getMessage("Label_layer"));
        attributeLabel.setText(MessagesBundle.getMessage("Label_attribute"));
        valueLabel.setText(MessagesBundle.getMessage("Label_value"));
        appendCheckBox.setText(MessagesBundle.getMessage("Checkbox_append_to_selection"));

        // Layers are listed by name.
        layerCombo.setRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                // Anything that is not a layer, including a null entry, goes to the default
                // renderer unchanged.
                Object text = (value instanceof AbstractDataSetLayer) ? ((AbstractDataSetLayer)value).getName() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        // Adding the first item to the empty combo also selects it, so after this loop the first
        // layer is selected, or none if the array is empty.
        for (AbstractDataSetLayer l : layers)
            layerCombo.addItem(l);
        // The listener is registered only after the items are added, so the automatic first
        // selection does not reach it; each later change of layer refills the attributes.
        layerCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fillAttributes();
            }
        });
        // Fills the attributes for the first layer explicitly, because the listener above missed
        // that initial selection.
        fillAttributes();

        this.add(layerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets(10, 10, 0, 0), 0, 0));
        // Controls in column 1 get all extra width through weightx 1.0 and stretch horizontally,
        // while labels in column 0 keep their preferred width.
        this.add(layerCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                    new Insets(10, 10, 0, 10), 0, 0));
        this.add(attributeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(attributeCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                        new Insets(5, 10, 0, 10), 0, 0));
        this.add(valueLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets(5, 10, 0, 0), 0, 0));
        this.add(valueTxt, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                  new Insets(5, 10, 0, 10), 0, 0));
        // Spans both grid columns of row 3, so the check box is not tied to the label column's
        // width.
        this.add(appendCheckBox, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                                                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                        new Insets(5, 6, 0, 0), 0, 0));
        // This invisible filler in row 4 takes all extra height through weighty 1.0, which keeps
        // the rows above packed at the top.
        this.add(new JLabel(), new GridBagConstraints(0, 4, 2, 1, 0.0, 1.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                      new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Lists the selected layer's plain attributes, sorted; geometry and annotation columns cannot
     * be compared with a typed value.
     */
    private void fillAttributes()
    {
        // Cleared first because GeometryUnionPanel.fillAttributes only appends; without this,
        // switching layers would mix the attribute names of several layers.
        attributeCombo.removeAllItems();
        AbstractDataSetLayer layer = getSelectedLayer();
        // With no layer selected, the attribute combo stays empty and getAttributeValue then
        // returns null.
        if (layer != null)
            GeometryUnionPanel.fillAttributes(attributeCombo, layer.getDataSet());
    }

    /**
     * Null when the layer array was empty.
     */
    public AbstractDataSetLayer getSelectedLayer()
    {
        return (AbstractDataSetLayer)layerCombo.getSelectedItem();
    }

    /**
     * The chosen attribute with the typed value converted to the attribute's type; null when no
     * attribute is chosen, the value is empty or it does not convert.
     */
    public Field getAttributeValue()
    {
        AbstractDataSetLayer layer = getSelectedLayer();
        // Null when the combo is empty, for example when the layer has only geometry and
        // annotation columns.
        String name = (String)attributeCombo.getSelectedItem();
        String value = valueTxt.getText();
        if (layer == null || name == null || value == null || value.trim().isEmpty())
            return null;
        // The type name reported by the data set for the chosen attribute decides how the text is
        // converted.
        String type = layer.getDataSet().getAttributeJavaType(name);
        Field field = null;
        try
        {
            // The trimmed text is converted with the lower-cased type name, defaulting to string
            // when the data set reports no type; for example, typing " 42 " for an attribute of
            // type Integer calls createField("42", "integer").
            field = Field.createField(value.trim(), type == null ? "string" : type.toLowerCase());
        }
        catch (Exception ex)
        {
            // Any exception from the conversion is reported as null instead of propagating to the
            // caller.
            return null;
        }
        // The Field is named after the attribute so the caller knows which column it refers to; a
        // null result from createField is returned as is.
        if (field != null)
            field.setName(name);
        return field;
    }

    /**
     * True when the matching features are added to the current selection instead of replacing it.
     */
    public boolean appendSelections()
    {
        return appendCheckBox.isSelected();
    }
}
