/*
 * Builds a form that collects a table name, geometry column, SRID, dimension bounds, a key column
 * and a label column. When the host dialog's OK button is pressed, it creates that table through
 * the data source's access object. The constructor installs the panel in the dialog and lays out
 * the controls. The button handler runs the checks, builds one SpatialTableMetadata entry and
 * calls createTable, then createSequence if the box is ticked, each on its own open/close cycle.
 * On success the metadata, upper-cased key column and sequence name are kept for the three
 * getters.
 */
package oracle.spatial.edit.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.GeometryMetadataPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;

/**
 * User interface components for geometry tables creation. 
 */
public class CreateGeometryTablePanel extends JPanel {
  protected OlafDialog dlg = null;
  protected AbstractDataSource dataSource = null;
  protected long srid = 8307;
  /**
   * Stays null until createTable has succeeded, so a caller can test it to learn whether a table
   * was made.
   */
  protected SpatialTableMetadata result = null;
  protected String keyColumn = null;
  /**
   * Assigned only when createSequence succeeds; a failed sequence leaves it untouched even though
   * the table exists.
   */
  protected String keySequence = null;
  protected GeometryMetadataPanel metaPanel = new GeometryMetadataPanel();
  protected JLabel keyLabel = new JLabel();
  protected JTextField keyTxt = new JTextField();
  protected JLabel labelLabel = new JLabel();
  protected JTextField labelTxt = new JTextField();
  protected JCheckBox createSequenceBox = new JCheckBox();

  /**
   * The dialog's content pane is replaced before dataSource is checked; a null dataSource then
   * raises IllegalArgumentException.
   */
  public CreateGeometryTablePanel(AbstractDataSource dataSource, long srid, OlafDialog dlg) {
    super();
    this.dataSource = dataSource;
    this.srid = srid;
    this.dlg = dlg;
    dlg.setContentPane(this);

    if (dataSource == null)
      throw new IllegalArgumentException("null datasource");

    // An exception while building the controls is only printed, so the constructor still returns a
    // panel that may be partly built.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lays out a grid with the metadata panel over three columns and rows 0-1. The key label, key
   * field and sequence box share row 2, and the label-column controls sit on row 3. Only the
   * metadata panel and the two text fields take extra width.
   */
  private void jbInit() throws Exception {
    this.setLayout(new GridBagLayout());
    this.setPreferredSize(new Dimension(370, 382));
    keyLabel.setText(MessagesBundle.getMessage("Label_key_column_integer"));
    keyTxt.setText("featid");
    keyTxt.setToolTipText(MessagesBundle.getMessage( "Tooltip_primarykey_column"));

    labelLabel.setText(MessagesBundle.getMessage("Label_labelcolumn_64char"));
    labelTxt.setText("name");
    labelTxt.setToolTipText(MessagesBundle.getMessage( "Tooltip_label_column"));

    dlg.getOkButton().setText(MessagesBundle.getMessage( "Create_table"));
    // The listener is added to the dialog's OK button, so every press reruns the whole creation
    // with the current field values.
    dlg.getOkButton().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          createButton_actionPerformed(e);
        }
      });

    createSequenceBox.setText(MessagesBundle.getMessage("Create_sequence"));
    createSequenceBox.setSelected(true);

    // Defaults describe two dimensions: X in -180..180 and Y in -90..90, each with tolerance
    // 0.000005. The SRID comes from the constructor argument.
    metaPanel.setGeometryTable ("sptable");
    metaPanel.setGeometryColumn("geometry");
    metaPanel.setSRID(srid);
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
   * Checks the form in order and stops at the first problem with a warning: table name, geometry
   * column, non-blank key and label, an SRID of zero or more, and at least two dimensions. The
   * database is reached only after every check passes.
   */
  private void createButton_actionPerformed(ActionEvent e) {
    String table = metaPanel.getGeometryTable();
    if (table == null) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage("Undefined_table_name"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    String column = metaPanel.getGeometryColumn();
    if (column == null) {
      JOptionPane.showMessageDialog(this, 
          MessagesBundle.getMessage( "Undefined_geometry_column"),
          MessagesBundle.getMessage( "Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    // Text is trimmed, so a field of spaces counts as empty, and the trimmed value becomes the
    // column name.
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

    // The three parallel arrays list the columns in the same order: key as NUMBER NOT NULL,
    // geometry as MDSYS.SDO_GEOMETRY, label as VARCHAR2(64).
    String[] attrs = new String[3];
    attrs[0] = key; attrs[1] = column; attrs[2] = label;
    
    String[] types = new String[3];
    types[0] = "NUMBER"; 
    types[1] = "MDSYS.SDO_GEOMETRY"; 
    types[2] = "VARCHAR2(64)"; 

    boolean[] notNull = new boolean[3];
    notNull[0] = true; notNull[1] = false; notNull[2] = false;

    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    Vector<SpatialTableMetadata> metadata = new Vector<SpatialTableMetadata>();
    SpatialTableMetadata meta = new SpatialTableMetadata();
    meta.setName(table.toUpperCase());
    meta.setType(SpatialTableMetadata.GEOMETRY_TYPE);
    meta.setSpatialColumn(column.toUpperCase());
    // Table, column and owner are upper-cased for the metadata entry, while createTable receives
    // the table name as typed.
    meta.setOwner(dataSource.getConnectionProperties().getProperty("dataSource").toUpperCase());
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
    // The finally block closes the connection whether createTable succeeded or not; a failure to
    // close is only printed.
    try {
      da.openConnection();      
      da.createTable(table, attrs, types, notNull, key, metadata);
    } catch (MDSException ex) {
      exception = ex;
    } catch (Exception ex) {
      exception = ex;
    } finally {
      try {
        da.closeConnection();
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    }
    // On failure the error dialog names the table, and the method returns without setting result,
    // keyColumn or keySequence.
    setCursor(Cursor.getDefaultCursor());
    if (exception != null) {
      ErrorDialog.showErrorDialog(exception, this, 
          MessagesBundle.getFormattedMessage("Unable_tocreate_table", table),
          MessagesBundle.getMessage( "Warning"), 
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    if (createSequenceBox.isSelected()) {
      // For table "sptable" and key "featid" this gives SPTABLE_FEATID_SEQ. A failure is only
      // written to standard output and does not stop the success path.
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
    result = meta;
    keyColumn = key.toUpperCase();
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
}
