/*
 * Collects two column names: a key attribute of the target layer and a join attribute of the
 * selection layer, each chosen from a combo of that layer's plain attributes. Both combos are
 * filled once at construction by the static fillAttributes, which FeaturePickByAttributePanel also
 * uses. The target combo is preset to the data set's key column when one is reported. Callers read
 * the two choices through getTargetKeyColumn and getSelectionJoinColumn.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataSet;

/**
 * Asks for the attributes that join the selected features of the selection layer to the target
 * layer's features: each target feature is replaced by the union of the selected features whose
 * join attribute equals its key attribute.
 */
public class GeometryUnionPanel extends JPanel
{
    /**
     * Both layers must be non-null, since jbInit reads their names and data sets.
     */
    private GeometrySetLayer targetLayer = null;
    private GeometrySetLayer selectionLayer = null;

    private JLabel targetLabel = new JLabel();
    private JComboBox targetKeyCombo = new JComboBox();
    private JLabel selectionLabel = new JLabel();
    private JComboBox selectionJoinCombo = new JComboBox();

    public GeometryUnionPanel(GeometrySetLayer targetLayer, GeometrySetLayer selectionLayer)
    {
        this.targetLayer = targetLayer;
        this.selectionLayer = selectionLayer;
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
        this.setSize(new Dimension(380, 180));
        // Each layer's name is formatted into its label so the user can see which combo belongs to
        // which layer.
        targetLabel.setText(MessagesBundle.getFormattedMessage("Label_target_key_attribute", targetLayer.getName()));
        selectionLabel.setText(MessagesBundle.getFormattedMessage("Label_selection_join_attribute", selectionLayer.getName()));
        // The combo is filled before the key column is preset, because a non-editable combo
        // ignores setSelectedItem for an item not in its list; a key column that was left out as
        // geometry or annotation therefore leaves the first name selected.
        fillAttributes(targetKeyCombo, targetLayer.getDataSet());
        fillAttributes(selectionJoinCombo, selectionLayer.getDataSet());
        // The target's key column is the natural key to join on.
        if (targetLayer.getDataSet() != null && targetLayer.getDataSet().getKeyColumn() != null)
            targetKeyCombo.setSelectedItem(targetLayer.getDataSet().getKeyColumn());

        // Single-column layout: each label sits above its combo, with the target pair first and
        // the selection pair below it.
        this.add(targetLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                     new Insets(10, 10, 0, 10), 0, 0));
        this.add(targetKeyCombo, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                        new Insets(5, 10, 0, 10), 0, 0));
        this.add(selectionLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                        new Insets(10, 10, 0, 10), 0, 0));
        this.add(selectionJoinCombo, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                            new Insets(5, 10, 0, 10), 0, 0));
        // This filler in row 4 absorbs extra height so the four rows stay at the top.
        this.add(new JLabel(), new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                      new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Lists the data set's plain attributes, sorted, leaving out geometry and annotation columns.
     */
    static void fillAttributes(JComboBox combo, AbstractDataSet dset)
    {
        // A null data set adds nothing and leaves the combo as it was.
        if (dset == null)
            return;
        // The combo is never cleared here, so callers that refill must empty it first, as
        // FeaturePickByAttributePanel does.
        String[] names = dset.getAttributeNames();
        // Names are sorted in natural String order, which is case-sensitive: "Zone" comes before
        // "area".
        Arrays.sort(names);
        for (String name : names)
        {
            String type = dset.getAttributeJavaType(name);
            // The geometry column is matched by name ignoring case, and any column whose Java type
            // is JGeometry or AnnotationText is skipped as well; for example, a second geometry
            // column SHAPE2 of type JGeometry never appears.
            if (name.equalsIgnoreCase(dset.getGeometryColumn()) ||
                "JGeometry".equals(type) || "AnnotationText".equals(type))
                continue;
            combo.addItem(name);
        }
    }

    /**
     * Null when the target data set offered no plain attribute.
     */
    public String getTargetKeyColumn()
    {
        return (String)targetKeyCombo.getSelectedItem();
    }

    /**
     * Null when the selection data set offered no plain attribute.
     */
    public String getSelectionJoinColumn()
    {
        return (String)selectionJoinCombo.getSelectedItem();
    }
}
