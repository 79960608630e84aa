package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.session.layer.EditSessionLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;

/** 
 * A panel for showing and entering properties of a topology layer.
 * Object can be used
 * as custom component for asking parameters from user or as simple 
 * panel on some other panel.
 */

public class TopologyLayerPropertyPanel extends JPanel {
    
    /*---------------------------------------------------------------
     | instance fields
     *---------------------------------------------------------------*/
    // layer name
    private JLabel nameLabel = new JLabel();
    private JLabel nameTxt   = new JLabel();
    // base table name
    private JLabel basetableLabel = new JLabel();
    private JLabel basetableTxt   = new JLabel();
    // label column checkbox 
    private JCheckBox jCheckBox1 = new JCheckBox();
    // geometry column label
    private JLabel jLabel2       = new JLabel();
    // geometry column value
    private JComboBox jComboBox1 = new JComboBox();
    // label column value
    private JComboBox jComboBox2= new JComboBox();
    // session layer refernece
    private EditSessionLayer sessionLayer = null;
    // panel layout manager
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    // key column label
    private JLabel keyLabel       = new JLabel();
    // key column name
    private JComboBox keyComboBox = new JComboBox();
    // topology name label
    private JLabel topologyLabel       = new JLabel();
    // topology name
    private JComboBox topologyCombo = new JComboBox();
    // condition label
    private JLabel conditionLabel       = new JLabel();
    // condition value
    private JTextField conditionTxt = new JTextField();
    // can user change label column for this 
    // feature (topology) layer?
    private boolean allowLabelChanges = true;
    // names of all spatial columns of base table
    private String[] spatialColumns = null;
    // names of columns of base table which can be used 
    // potentially in label column
    private String[] tableAttrs = null;
    /**
     * icon indicating editable cell
     */
    static ImageIcon editableIcon   = Icons.getIcon("edit16.png");
    // live scale label
    private JLabel livescaleLabel   = new JLabel();
    // live scale value
    private JTextField livescaleTxt = new JTextField();
    // key sequence checkbox 
    private JCheckBox keysequenceBox = new JCheckBox();
    // key sequence value
    private JComboBox keysequenceComboBox = new JComboBox();
    // sequence names
    private String[] seqNames = null;
    // data source for current schema/user
    private AbstractDataSource dataSource = null;
    
    /*---------------------------------------------------------------
     |                      Constructors
     *---------------------------------------------------------------*/

    /**
     * Construcrts a panel for showing and entering layer properties.
     * 
     * @param layer {@link EditSessionLayer}
     * @param geomColumns {@link String} array of geometry column names
     * @param simpleAttrs {@link String} array of label column names
     * @param sequences {@link String} array of sequence names
     * @param dsrc {@link AbstractDataSource}
     */
    public TopologyLayerPropertyPanel(EditSessionLayer layer, String[] geomColumns, 
                                      String[] simpleAttrs, String[] sequences,
                                      AbstractDataSource dsrc) {

        // save layer reference
        sessionLayer = layer;
        // save spatial column names
        spatialColumns = geomColumns;
        // table column names
        tableAttrs = simpleAttrs;
        // save key sequences
        seqNames = sequences;
        // save data source reference for current schema
        dataSource = dsrc;
        // Build errors are only printed, so construction always completes, even with a partly
        // built panel.
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*---------------------------------------------------------------
     |                  instance  methods 
     *---------------------------------------------------------------*/
    /**
     * Constructs panel UI of the panel. 
     * 
     */
    private void jbInit() {
        
        this.setLayout(gridBagLayout1);
        // This is only an initial size; a parent's layout manager may replace it.
        this.setSize(new Dimension(311, 240));

        // layer name label
        nameLabel.setText(MessagesBundle.getMessage("Label_name"));

        // label column checkbox 
        jCheckBox1.setText(MessagesBundle.getMessage("Label_label_column"));

        // geometry column label
        jLabel2.setText(MessagesBundle.getMessage("Label_topology_column"));

        // listener of geometry column value
        jComboBox1.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    jComboBox1_actionPerformed(e);
                }
            }
        );

        // key column label
        keyLabel.setText(MessagesBundle.getMessage("Label_key_column"));
            
        // base table label
        basetableLabel.setText(MessagesBundle.getMessage("Label_base_table"));
        
        // live scale label
        livescaleLabel.setText(MessagesBundle.getMessage("Label_live_scale"));
        livescaleTxt.setToolTipText(MessagesBundle.getMessage("Tooltip_live_scale"));
        
        // query condition label
        conditionLabel.setText(MessagesBundle.getMessage("Label_query_condition"));

        // key sequence checkbox
        keysequenceBox.setText(MessagesBundle.getMessage("Label_key_sequence"));
        
        // topology label
        topologyLabel.setText(MessagesBundle.getMessage("Label_topology"));

        // add all labels, combo-boxes and text-fields
        this.add(nameLabel, 
                 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        // Column 1 carries all horizontal weight, so value fields stretch while labels keep their
        // preferred size.
        this.add(nameTxt, 
                 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));

        this.add(basetableLabel, 
                 new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(basetableTxt, 
                 new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));
        
        this.add(keyLabel, 
                 new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(keyComboBox, 
                 new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));
        
        this.add(keysequenceBox, 
                 new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(keysequenceComboBox, 
                 new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));
        

        this.add(jLabel2, 
                 new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(jComboBox1, 
                 new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));
        
        this.add(topologyLabel, 
                 new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(topologyCombo, 
                 new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));
        
        this.add(jCheckBox1, 
                 new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(jComboBox2, 
                 new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));
        
        this.add(conditionLabel, 
                 new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        // The query condition field spans two grid columns, unlike the other value fields.
        this.add(conditionTxt, 
                 new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));
        

        this.add(livescaleLabel, 
                 new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 10, 0, 0), 0, 0));
        this.add(livescaleTxt, 
                 new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5, 10, 0, 10), 0, 0));

        
        // The geometry combo-box listener is already attached, so filling the lists here triggers
        // topology lookups. That is why dataSource is assigned in the constructor before jbInit
        // runs.
        fillUIparameters();

        updateLabelFieldsStatus();
    }
    

    /**
     * Enables or disables label column components of panel
     * 
     * @param allow boolean
     */
    public void allowLabelChanges(boolean allow) {
        // Stores the flag and then reapplies it to both label controls. jbInit also calls
        // updateLabelFieldsStatus, so the initial true value takes effect.
        allowLabelChanges = allow;
        // update UI as allowLabelChanges changed
        updateLabelFieldsStatus();
    }


    /*---------------------------------------------------------------
     | instance methods specific to this type
     *---------------------------------------------------------------*/

    /**
     * Enables or disables label column components to match 
     * current setting.
     *
     * @see #allowLabelChanges
     * 
     */
    private void updateLabelFieldsStatus() {
        // Both label controls follow the same flag, so neither can change the label column while
        // it is locked.
        jCheckBox1.setEnabled(allowLabelChanges);
        jComboBox2.setEnabled(allowLabelChanges);
    }

    /*---------------------------------------------------------------
     | methods to get/set properties
     *---------------------------------------------------------------*/

    /**
     * Sets name of layer in property box.
     *
     * @param name {@link String}
     * 
     */
    public void setName(String name) {
        // This overrides Component.setName, so calling setName on this panel changes the shown
        // layer name, not the component name. Null shows as empty text.
        if (name == null)
            nameTxt.setText("");
        else
            nameTxt.setText(name);
    }

    /**
     * Gets the name of geometry column currently selected in property box.
     *
     * @return {@link String} geometry column name
     */
    public String getGeometryColumn() {
        // Returns null for an empty list instead of calling toString on a missing selection.
        if (jComboBox1.getItemCount() < 1)
            return null;
        return jComboBox1.getSelectedItem().toString();
    }

    /**
     * Gets the name of label column currently selected in property box.
     *
     * @return name {@link String}
     */
    public String getLabelColumn() {
        if (jComboBox2.getItemCount() < 1)
            return null;
        return jComboBox2.getSelectedItem().toString();
    }

    /**
     * Checks if label column is currently selected in property box. 
     * Label column is selected if value of check-box is true.
     * 
     * @return boolean 
     */
    public boolean isLabelSelected() {
        return jCheckBox1.isSelected();
    }

    /**
     * Selects or deselects the label column check-box in property box.
     *
     * @param select boolean
     */
    public void setLabelSelected(boolean select) {
        jCheckBox1.setSelected(select);
    }

    /**
     * Fills geometry column combo-box by provided list of column names.
     * 
     * @param columns {@link String} array
     */
    public void setGeometryColumns(String[] columns) {

        // remove existing items first
        jComboBox1.removeAllItems();

        // no list of columns to show?
        if (columns == null)
            return;

        // add items to dropdown list of geometry columns
        for (int i = 0; i < columns.length; i++)
            jComboBox1.addItem(columns[i].toUpperCase());
    }

    /**
     * Sets current selected geometry column in geometry column combo-box. 
     * 
     * @param geomCol geometry column name
     */
    public void setGeometryColumn(String geomCol) {
        // Uppercased to match the items setGeometryColumns stores. A null or unlisted name leaves
        // the selection unchanged.
        if (geomCol == null)
            return;

        // set selected geometry column in combo-box
        jComboBox1.setSelectedItem(geomCol.toUpperCase());
    }

    /**
     * Fills label column combo-box by provided list of columns.
     * 
     * @param columns {@link String} arrau
     */
    public void setLabelColumns(String[] columns) {

        // remove existing items first
        jComboBox2.removeAllItems();

        // no list of columns to show?
        if (columns == null)
            return;
        // add items to dropdown list of label columns
        for (int i = 0; i < columns.length; i++)
            jComboBox2.addItem(columns[i].toUpperCase());
    }

    /**
     * Sets current selected label column in label column combo-box.
     *
     * @param labelCol sets label column name   
     */
    public void setLabelColumn(String labelCol) {
        if (labelCol == null)
            return;

        // set selected label column in combo-box
        jComboBox2.setSelectedItem(labelCol.toUpperCase());
    }

    /*---------------------------------------------------------------
     | helper methods
     *---------------------------------------------------------------*/

    /**
     * Fills values of UI parameters from value from the selected layer
     * 
     */
    private void fillUIparameters() {

        // no layer selected to show in UI?
        if (sessionLayer == null)
            return;

        // set name 
        setName(sessionLayer.getName());

        // set live scale
        setLiveScale(sessionLayer.getLiveScale());
                
        // set base table
        String basetable = sessionLayer.getBaseTable();
        // Must be set before setGeometryColumns. Adding the first geometry item selects it and
        // fires the combo-box listener, which reads the base table from this label to look up
        // topologies.
        basetableTxt.setText(basetable);
        
        // get geometry column
        String geomColumn = sessionLayer.getSpatialColumn();
        // Items must be added before setGeometryColumn, because a non-editable combo-box ignores a
        // selection that is not in its list.
        String[] geomAttrs = spatialColumns;
        // fill combo-box with all column names
        setGeometryColumns(geomAttrs);
        // select geometry column in combo-box
        setGeometryColumn(geomColumn);
        
        // fill combo-box with all sequence names
        String[] seqs = seqNames;
        setKeySequences(seqs);
        // get keySequence from layer
        String seqName = sessionLayer.getParameterValue("keySequence");
        // A null name leaves the current selection. The check-box below reflects whether the layer
        // stored a sequence, not whether that name was found in the list.
        setKeySequence(seqName);
        // select keySequence checkbox if layer has keySequence parameter
        if (seqName != null) {
            setKeySequenceSelected(true);
        } else {
            // When the layer has no keySequence, the default BASETABLE_KEYCOLUMN_SEQ is proposed,
            // e.g. table "roads" with key "gid" gives "ROADS_GID_SEQ" after uppercasing. It is
            // selected only if a sequence of that name is listed; otherwise the current selection
            // stays.
            setKeySequenceSelected(false);
            // set default sequence name BASETABLE_KEYCOLUMN_SEQ,
            // for instance POINT -> POINT_GID_SEQ
            setKeySequence(basetable + "_" + sessionLayer.getKeyColumn() + "_SEQ");
        }

        // The same attribute names fill both the key column and the label column lists.
        String[] attrs = tableAttrs;
        // set list of keys in combo box
        setKeyColumns(attrs);
        // set current active key column
        setKeyColumn(sessionLayer.getKeyColumn());

        // label column
        // fill combo-box with all column names
        setLabelColumns(attrs);
        // set label column checkbox
        String labelCol = sessionLayer.getParameterValue("labelColumn");
        // The label column is ticked and selected only when the layer has a labelColumn parameter.
        // Otherwise the combo-box keeps its first item, but the column is not used.
        if (labelCol != null) {
            // select label column and set it in combo-box
            setLabelSelected(true);
            setLabelColumn(labelCol);
        } else {
            // deselect label column
            setLabelSelected(false);
        }
        // set current active query condition
        setQueryCondition(sessionLayer.getParameterValue("queryCondition"));

        // fill topology names for the selected geometry column
        fillTopologyCombo();

    }

    /*---------------------------------------------------------------
     | methods to set various parameters
     *---------------------------------------------------------------*/

    /**
     * Sets list of columns in key column combo-box. Near any column,
     * ROWID pseudo column 
     * is always added, which might be used as a key column.
     * 
     * @param colnames {@link String} array
     */
    public void setKeyColumns(String[] colnames) {
        keyComboBox.removeAllItems();
        // ROWID is always the first entry, so the list is never empty. If the layer's key column
        // is not listed, ROWID or the previous selection stays selected. A column named ROWID, in
        // any case, is skipped so it appears only once.
        keyComboBox.addItem("ROWID"); // add pseudo-keyid

        // no list of columns to show?
        if (colnames == null)
            return;

        // add items to dropdown list of key columns
        for (int i = 0; i < colnames.length; i++) {
            if (colnames[i].equalsIgnoreCase("ROWID")) // not ROWID
                continue;
            // Uppercased so that setKeyColumn, which also uppercases, can match it.
            keyComboBox.addItem(colnames[i].toUpperCase());
        }
    }

    /**
     * Sets current active column in key column combo-box.
     * 
     * @param colname column name
     */
    public void setKeyColumn(String colname) {
        if (colname == null)
            return;

        // set key column in combo-box
        keyComboBox.setSelectedItem(colname.toUpperCase());
    }

    /**
     * Gets current selected column name in key column combo-box.
     *
     * @return key column name
     */
    public String getKeyColumn() {
        if (keyComboBox.getItemCount() == 0)
            return null;

        return keyComboBox.getSelectedItem().toString();
    }

    /**
     * Sets list of key sequence names in key sequence combo-box.
     * 
     * @param seqs {@link String} array
     * 
     */
    public void setKeySequences(String[] seqs) {
        // Only names that both start with MDRS_ and end with $, ignoring case, are left out. For
        // example, "MDRS_ABC$" is dropped, but "MDRS_ABC" and "ABC$" are kept. All names are
        // listed in upper case so setKeySequence can match them.
        keysequenceComboBox.removeAllItems();

        // no list of sequences to show?
        if (seqs == null)
            return;

        // add items to dropdown list of key sequences
        for (int i = 0; i < seqs.length; i++) {
            // filter internal MDRS sequences
            if (!seqs[i].toUpperCase().startsWith("MDRS_")
                || !seqs[i].toUpperCase().endsWith("$"))
                keysequenceComboBox.addItem(seqs[i].toUpperCase());
        }
    }

    /**
     * Sets current active name in key sequence combo-box.
     * 
     * @param seqname sequence name
     */
    public void setKeySequence(String seqname) {
        if (seqname == null)
            return;
        keysequenceComboBox.setSelectedItem(seqname.toUpperCase());
    }

    /**
     * Selects or deselects key sequence checkbox.
     * 
     * @param selected boolean
     * 
     */
    public void setKeySequenceSelected(boolean selected){
        keysequenceBox.setSelected(selected);
    }

    /**
     * Gets current status of key sequence checkbox.
     * 
     * @return boolean
     */
    public boolean isKeySequenceSelected() {
        return keysequenceBox.isSelected();
    }

    /**
     * Gets name of current active key sequence in key sequence combo-box.
     * 
     * @return key sequence name
     */
    public String getKeySequence() {
        if (keysequenceComboBox.getItemCount() == 0)
            return null;

        return keysequenceComboBox.getSelectedItem().toString();

    }

    /**
     * Initializes panel to match current status of active editing and to 
     * allow updating of layer.
     * "true" value means active editing status of 
     * layer. In "false" case, it allows updating layer settings.
     * 
     * @param mode boolean 
     */
    public void isEditingMode(boolean mode) {
        // During active editing the key column, geometry column and query condition are locked.
        // The label column, key sequence, topology and live scale stay editable.
        if (mode) {
            keyComboBox.setEnabled(false);
            jComboBox1.setEnabled(false);
            conditionTxt.setEnabled(false);
        }else{
            keyComboBox.setEnabled(true);
            jComboBox1.setEnabled(true);
            conditionTxt.setEnabled(true);
        }
    }

    /**
     * Gets live scale. If the live scale field is empty, returns 0.
     * If it contains text which can't be interpreted as a number, or
     * the value is not positive, returns NaN.
     * 
     * @return live scale value
     */
    public double getLiveScale() {
        String text = livescaleTxt.getText();
        // An empty field means no live scale and returns 0, unlike the NaN returned for invalid
        // text.
        if ((text == null) || (text.length() == 0) )
            return 0;
        // create number format
        NumberFormat nf = NumberFormat.getInstance();
        // try to parse text line into a number
        try {
            // NumberFormat uses the default locale and parses only the leading number, so "1500x"
            // gives 1500 while "x" throws and yields NaN. "0" and negative values also yield NaN,
            // so NaN means invalid and 0 means unset.
            Number num  = nf.parse(text);
            double scale = num.doubleValue();
            if (scale <= 0)
                scale = Double.NaN;
            return scale;
        }
        catch (Exception e) {
            // could not interpret text contained in panel as a double, return NaN
            return Double.NaN;
        }
    }

    /**
     * Sets live scale.
     * If scale is NaN then panel is set to empty text.
     * 
     * @param scale live scale value
     */
    public void setLiveScale(double scale) {
        // NaN clears the field. A scale of 0 is shown as "0", which getLiveScale reads back as
        // NaN.
        if (Double.isNaN(scale))
            livescaleTxt.setText("");
        else {
            // create number format
            NumberFormat nf = NumberFormat.getInstance();
            // Formats with the locale's grouping, e.g. 25000 shows as "25,000" in an English
            // locale and parses back to 25000. Fractions beyond the format's digit limit are
            // rounded.
            livescaleTxt.setText(nf.format(scale));
        }
    }

    /**
     * Sets current query condition text into query condition text panel.
     * 
     * @param filter String
     */
    public void setQueryCondition(String filter) {
        if (filter == null) {
            conditionTxt.setText("");
        } else {
            conditionTxt.setText(filter);
        }
    }

    /**
     * Gets query condition string. If no query condition string 
     * defined or may be trimmed to length 0, returns null.
     * 
     * @return query condition String
     */
    public String getQueryCondition() {
        if (conditionTxt.getText() == null) {
            return null;
        } else {
            // A condition of only spaces is trimmed to nothing and returned as null, the same as
            // an empty field.
            String filter = conditionTxt.getText().trim();
            if (filter.length() == 0)
                return null;
            else
                return filter;
        }
    }
    
    /**
     * Gets selected topology string from topology combo-box.
     * 
     * @return String with topology name
     */
    public String getTopology() {
        if (topologyCombo.getItemCount() == 0)
            return null;
        return topologyCombo.getSelectedItem().toString();
    }
    
    /**
     * Sets current active topology name in topology combo-box.
     * 
     * @param topology topology name
     */
    public void setTopology(String topology) {
        // Nothing happens when the list is empty. Otherwise the uppercased name is selected only
        // if it equals one of the listed items.
        if (topology == null || topologyCombo.getItemCount() == 0) {
            return;
        }
        topologyCombo.setSelectedItem(topology.toUpperCase());
    }
    

    /**
     * Fills topology by table geometry column
     * 
     */
    private void fillTopologyCombo() {
        
        // The list is cleared first so that it ends empty, not showing the previous column's
        // topologies, when there is no data source, no geometry column, or the lookup fails.
        topologyCombo.removeAllItems();
        String table = basetableTxt.getText();
        
        if (dataSource == null || jComboBox1.getItemCount() == 0)
            return;
        String column = jComboBox1.getSelectedItem().toString();
        
        // create data access object
        AbstractDataAccessObject dataAccess = dataSource.getDataAccessObject();

        try {
            dataAccess.openConnection();
            // Uses the base table shown in the panel and the selected geometry column, so both
            // must be filled before this call.
            String[] topologies = dataAccess.getFeatureTableTopologies(table, column);
            
            if (topologies != null && topologies.length > 0) {
                // add topology names without the owner prefix
                for(int i=0; i<topologies.length; i++) {
                    String topoUser = null;
                    String topoName = topologies[i];
                    // Keeps only the part after the first dot, e.g. "OWNER.T1" becomes "T1". A
                    // name without a dot is added unchanged. Names keep the case they were
                    // returned in; they are not uppercased.
                    int idx = topologies[i].indexOf(".");
                    if (idx > -1) {
                        topoUser = topologies[i].substring(0, idx);
                        topoName = topologies[i].substring(idx+1);
                    }
                    topologyCombo.addItem(topoName);
                }
            }
        } catch (MDSException ex) {
            // topologies could not be read; leave the combo-box empty
            ex.printStackTrace();
        } catch (Exception ex) {
            // topologies could not be read; leave the combo-box empty
            ex.printStackTrace();
        } finally {
            // The connection is closed even when the lookup throws. Lookup errors are printed
            // and leave the list empty, and a failure to close is also printed.
            if (dataAccess!=null) {
                try {
                    dataAccess.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /*---------------------------------------------------------------
     | UI listeners
     *---------------------------------------------------------------*/

    /**
     * This method is called when user changes current selected 
     * geometry column in geometry column combo-box.
     * 
     * @param e {@link ActionEvent} passed by UI when user selects an item in 
     * geometry column combo-box
     */
    private void jComboBox1_actionPerformed(ActionEvent e) {
        // Runs on every selection change of the geometry combo-box. This includes the automatic
        // selection of the first item added to an empty list, so refilling the geometry list can
        // query topologies more than once.
        fillTopologyCombo();
    }
}
