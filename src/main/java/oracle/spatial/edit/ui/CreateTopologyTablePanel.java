/*
 * Collects a topology feature table definition: table name, topology column, target topology,
 * layer type, an optional child layer, SRID, dimension bounds, a key column and a label column.
 * When the host dialog's OK button is pressed, it creates the table and relates it to the chosen
 * topology. Validation runs first and stops at the first failure with a warning dialog. Table
 * creation and the topology relation then share one connection, and an optional key sequence is
 * made on a second. After success the result fields are set, the metadata panel is asked to
 * refresh its topology tables, and the four getters expose what was created.
 */
package oracle.spatial.edit.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.TopologyMetadataPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;

/**
 * User interface components for topology/network tables creation. 
 */
public class CreateTopologyTablePanel extends JPanel {
  protected OlafDialog dlg = null;
  protected AbstractDataSource dataSource = null;
  /**
   * The topologies the user may pick from; a chosen topology must appear here, matched without
   * case, or creation is refused.
   */
  protected List<String> topoNames = null;
  protected SpatialTableMetadata result = null;
  protected String keyColumn = null;
  protected String keySequence = null;
  /**
   * Set only after a successful create, to the topology the table was related to.
   */
  protected String topologyName = null;
  /**
   * Built with a null argument; it gets its data source in the constructor before jbInit runs.
   */
  protected TopologyMetadataPanel metaPanel = new TopologyMetadataPanel(null);
  protected JLabel keyLabel = new JLabel();
  protected JTextField keyTxt = new JTextField();
  protected JLabel labelLabel = new JLabel();
  protected JTextField labelTxt = new JTextField();
  protected JCheckBox createSequenceBox = new JCheckBox();

  public CreateTopologyTablePanel(AbstractDataSource dataSource, 
          List<String> topoNames, OlafDialog dlg) {
    super();
    this.dataSource = dataSource;
    this.topoNames = topoNames;
    this.dlg = dlg;
    dlg.setContentPane(this);

    // The metadata panel is given the data source before jbInit, so it has that source when the
    // topology names are passed to it later.
    metaPanel.setDataSource(dataSource);
    metaPanel.setDataSourceMetadata(null);

    // An exception while building the controls is only printed, so the constructor still returns a
    // panel that may be partly built.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same grid as the geometry form: metadata panel over rows 0-1, key controls and sequence box on
   * row 2, label controls on row 3.
   */
  private void jbInit() throws Exception {
    this.setLayout(new GridBagLayout());
    // The current size and the preferred size are set to different widths; layout managers use the
    // preferred one.
    this.setSize(new Dimension(392, 370));
    this.setPreferredSize(new Dimension(370, 370));
    keyLabel.setText(MessagesBundle.getMessage("Label_key_column_integer"));
    keyTxt.setText("featid");
    keyTxt.setToolTipText(MessagesBundle.getMessage( "Tooltip_primarykey_column"));

    labelLabel.setText(MessagesBundle.getMessage("Label_labelcolumn_64char"));
    labelTxt.setText("name");
    labelTxt.setToolTipText(MessagesBundle.getMessage( "Tooltip_label_column"));

    dlg.getOkButton().setText(MessagesBundle.getMessage( "Create_table"));
    // The listener is added to the dialog's OK button, so every press reruns the whole creation
    // with the current values.
    dlg.getOkButton().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          createButton_actionPerformed(e);
        }
      });

    createSequenceBox.setText(MessagesBundle.getMessage("Create_sequence"));
    createSequenceBox.setSelected(true);

    // Defaults: table "tptable", column "topogeom", SRID 8307, and X/Y bounds of -180..180 and
    // -90..90 with tolerance 0.000005.
    metaPanel.setTopologyTable  ("tptable");
    metaPanel.setTopologyColumn ("topogeom");
    metaPanel.setSRID(8307);
    metaPanel.setTopologyNames(topoNames);
    metaPanel.addDimension("X",-180,180,0.000005);
    metaPanel.addDimension("Y",-90, 90, 0.000005);

    this.add(metaPanel, new GridBagConstraints(0, 0, 3, 2, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    this.add(keyLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    this.add(keyTxt, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
    this.add(createSequenceBox, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 10), 0, 0));
    this.add(labelLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
    this.add(labelTxt, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
  }

  /**
   * Checks run in a fixed order: table, column, topology, its presence in topoNames, child layer
   * type, key, label, SRID, and dimension count. Each failure shows a warning and returns before
   * any database call.
   */
  private void createButton_actionPerformed(ActionEvent e) {
    String table = metaPanel.getTopologyTable();
    if (table == null) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage("Undefined_table_name"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    String column = metaPanel.getTopologyColumn();
    if (column == null) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage( "Undefined_topology_column"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    String topology = metaPanel.getTopology();
    if (topology == null) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage( "Undefined_topology"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    } 
    // With a null or empty topoNames list the flag stays false, so every topology is reported as
    // missing. For example, "Roads" matches a listed "ROADS".
    boolean topoFound = false;
    if (topoNames != null && topoNames.size() != 0) {
      for (String topoName : topoNames) {
        if (topology.equalsIgnoreCase(topoName)) {
          topoFound = true;
          break;
        }
      }
    }
    if (topoFound == false) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getFormattedMessage("Topology_does_not_exist", topology),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // A child layer is checked only when one is chosen and its type is known. Its type must then
    // equal the selected feature type, ignoring case, or the create is refused.
    String childTable = metaPanel.getChildTopologyTable();
    String topoType = metaPanel.getTopologyType();
    if (childTable != null) { // check layer type
      String childtableType = metaPanel.getChildTableType();
      if (childtableType != null && !childtableType.equalsIgnoreCase(topoType)) {
        JOptionPane.showMessageDialog(this, 
            MessagesBundle.getMessage("Invalid_topology_layer_type"),
            MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
        return;
      }
    }
        
    if (keyTxt.getText() == null || keyTxt.getText().trim().length() == 0) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage( "Undefined_key_column"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    String key = keyTxt.getText().trim();

    if (labelTxt.getText() == null || labelTxt.getText().trim().length() == 0) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage( "Undefined_label_column"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    String label = labelTxt.getText().trim();

    long srid = metaPanel.getSRID();
    if (srid < 0) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage( "Invalid_srid_value"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    String[]  dimnames    = metaPanel.getDimNameValues();
    double[]  minvalues   = metaPanel.getMinValues();
    double[]  maxvalues   = metaPanel.getMaxValues();
    double[]  tolvalues   = metaPanel.getToleranceValues();

    if (metaPanel.getNumberofDimensions() < 2) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage( "Not_enough_dimensions"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // Columns in order: key as NUMBER NOT NULL, the topology column as MDSYS.SDO_TOPO_GEOMETRY,
    // and the label as VARCHAR2(64).
    String[] attrs = new String[3];
    attrs[0] = key; attrs[1] = column; attrs[2] = label;
    
    String[] types = new String[3];
    types[0] = "NUMBER"; 
    types[1] = "MDSYS.SDO_TOPO_GEOMETRY"; 
    types[2] = "VARCHAR2(64)"; 

    boolean[] notNull = new boolean[3];
    notNull[0] = true; notNull[1] = false; notNull[2] = false;

    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    Vector<SpatialTableMetadata> metadata = new Vector<SpatialTableMetadata>();
    SpatialTableMetadata meta = new SpatialTableMetadata();
    meta.setName(table.toUpperCase());
    meta.setType(SpatialTableMetadata.TOPOFEATURE_TYPE);
    // Unlike the table name, the spatial column is stored as typed, without upper-casing.
    meta.setSpatialColumn(column);
    meta.setSRID((int)srid);
    // Reads index i from each of the four arrays, so each must hold at least
    // getNumberofDimensions() values.
    for (int i=0 ; i<metaPanel.getNumberofDimensions(); i++) {
      DimensionInfo dinfo = 
        new DimensionInfo(dimnames[i], minvalues[i], maxvalues[i], tolvalues[i]);
      meta.addDimensionInfo (dinfo);
    }
    metadata.add(meta);
    
    AbstractDataAccessObject da = dataSource.getDataAccessObject();
    Exception exception = null;
    // Becomes true only after createTable returns, so a later exception is known to come from the
    // relate step.
    boolean tableCreated = false;
    try {
      da.openConnection();      
      da.createTable(table, attrs, types, notNull, key, metadata);
      tableCreated = true;

      // relate the topology and feature table
      da.relateFeatureTableWithTopology (topology, // topologyName 
                                         table, // tableName 
                                         column, // tableColumn 
                                         topoType, // featureType
                                         metaPanel.getChildTableId()); // child layer Id
    } catch (MDSException ex) {
      exception = ex;
    } catch (Exception ex) {
      exception = ex;
    } finally {
      // Closes the connection on every outcome; a failure to close is only printed.
      try {
        da.closeConnection();
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    }
    setCursor(Cursor.getDefaultCursor());
    // The message names the failing step: creation failure reports the table, relate failure
    // reports both table and topology. Either way the method returns without setting any result
    // field.
    if (exception != null) {
      if (tableCreated == false) {
        ErrorDialog.showErrorDialog(exception, this, 
          MessagesBundle.getFormattedMessage("Unable_tocreate_table", table),
          MessagesBundle.getMessage( "Warning"), 
          JOptionPane.WARNING_MESSAGE);
      } else {
        ErrorDialog.showErrorDialog(exception, this, 
            MessagesBundle.getFormattedMessage("Unable_torelate_table_with_topology", table, topology),
            MessagesBundle.getMessage( "Warning"), 
            JOptionPane.WARNING_MESSAGE);        
      }
      return;      
    }

    if (createSequenceBox.isSelected()) {
      // Table "tptable" with key "featid" gives TPTABLE_FEATID_SEQ. A failure is only printed and
      // still leads to the success message.
      String seqName = (table + "_" + key + "_SEQ").toUpperCase();
      try {
        da.openConnection();      
        da.createSequence(seqName, 1);
        keySequence = seqName;
      } catch (MDSException ex) {
        System.out.println("Warning: " +
            MessagesBundle.getFormattedMessage("Unable_tocreate_sequence_name", seqName) + "\n" + ex.getMessage());
      } catch (Exception ex) {
        System.out.println("Warning: " +
            MessagesBundle.getFormattedMessage("Unable_tocreate_sequence_name", seqName) + "\n" + ex.getMessage());
      } finally {
        try {
          da.closeConnection();
        } catch (Exception ee) {
          ee.printStackTrace ();
        }
      }
    }
    // Reached whenever both createTable and the relate step succeeded, regardless of the sequence
    // outcome.
    result = meta;
    topologyName = topology;
    keyColumn = key.toUpperCase();
    // refresh the topology list
    metaPanel.refreshTopologyTables(); // after keysequence is set
    JOptionPane.showMessageDialog(this, 
      MessagesBundle.getFormattedMessage("Table_created_registered_indexed", table),
      MessagesBundle.getMessage( "Information"), 
      JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Returns null until a create succeeds.
   */
  public SpatialTableMetadata getSpatialTableMetadata() {    
    return result;
  }

  /**
   * Upper-cased, unlike the key passed to createTable.
   */
  public String getKeyColumn() {
    return keyColumn;
  }

  public String getKeySequence() {
    return keySequence;
  }

  /**
   * Holds the topology name as the user entered it, not the matching entry from topoNames.
   */
  public String getTopologyName() {
    return topologyName;
  }
}
