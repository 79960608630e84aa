/*
 * Builds a two-tab Swing panel that shows and edits the data-set and rendering properties of one
 * GeometrySetLayer. The constructor first takes snapshots of the layer's spatial column, its
 * non-complex attributes and the database sequence names, and then jbInit creates the listeners,
 * lays out both tabs and loads the stored layer properties into the widgets through
 * fillUIparameters. Values on the "Data Set" tab reach the layer only when Apply is pressed, and
 * changing the geometry column, key column or query condition rebuilds the data set. The
 * "Rendering" tab and the sequence-creation button write to the layer as soon as they act.
 */
package oracle.spatial.edit.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import oracle.mapviewer.share.Sequence;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;

/**
 * The widgets are created as fields, so the public getters and setters read and write them
 * directly; layer property keys are touched only in the listeners and in fillUIparameters.
 */
public class GeometryLayerPropertyPanel  extends JPanel {

    /**
     * The layer that every listener reads from and writes to; the constructor dereferences it at
     * once, so a null layer fails there before any null check below is reached.
     */
    private GeometrySetLayer sessionLayer = null;
    private JLabel  nameLabel = new JLabel();
    private JLabel  nameTxt = new JLabel();
    private JLabel  basetableLabel = new JLabel();
    private JLabel  basetableTxt = new JLabel();
    private JLabel  serverLabel = new JLabel();
    /**
     * Editable URL field; getMapViewerServer hands back a blank entry as null.
     */
    private JTextField  serverTxt = new JTextField();
    private JLabel  keyColumnLabel = new JLabel();
    private JComboBox keyColumnComboBox = new JComboBox();
    private JCheckBox keySequenceCheckBox = new JCheckBox();
    private JComboBox keySequenceComboBox = new JComboBox();
    private JButton keySequenceCreate = new JButton();
    private JLabel  geomColumnLabel = new JLabel();
    private JComboBox geomColumnComboBox = new JComboBox();
    private JCheckBox labelCheckBox = new JCheckBox();
    private JComboBox labelComboBox = new JComboBox();
    private JLabel conditionLabel = new JLabel();
    private JTextField  conditionTxt = new JTextField();
    /**
     * The live-scale field is only reached through getLiveScale and setLiveScale; fillUIparameters
     * does not fill it.
     */
    private JLabel livescaleLabel = new JLabel();
    private JTextField  livescaleTxt = new JTextField();
    private JCheckBox shareBoundaryBox = new JCheckBox();
    private JButton applyButton = new JButton(MessagesBundle.getMessage("Apply"));
    /**
     * Shared with scaleMVRenderTF as its display and parse format; the constructor sets 2 to 4
     * fraction digits, so in an English locale a stored 12000 shows as "12,000.00".
     */
    private NumberFormat scaleFormat = NumberFormat.getInstance();
    private JFormattedTextField scaleMVRenderTF = new JFormattedTextField(scaleFormat);

    /**
     * Gates whether the label checkbox and the label combo box are enabled; see
     * updateLabelFieldsStatus.
     */
    private boolean allowLabelChanges = true;
    /**
     * Snapshots taken once at construction and read by fillUIparameters; spatialColumns holds just
     * the layer's current spatial column, so the geometry combo box offers that single entry.
     */
    private String[] spatialColumns = null;
    private String[] tableAttrs = null;
    /**
     * The sequence names read at construction; creating a sequence passes an extended copy to the
     * combo box and leaves this array as it was.
     */
    protected String[] seqNames = null;

    static ImageIcon editableIcon = Icons.getIcon("edit16.png");

    /**
     * Order matters here: the fraction digits are set before the formatted field is shown, and the
     * three snapshots are taken before jbInit because fillUIparameters reads them. If jbInit
     * throws, the exception is only printed and the panel may be left partly built.
     */
    public GeometryLayerPropertyPanel(GeometrySetLayer layer) {
        scaleFormat.setMinimumFractionDigits(2);
        scaleFormat.setMaximumFractionDigits(4);

        sessionLayer = layer;
        spatialColumns = new String[] {layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn")};
        tableAttrs = layer.getNonComplexAttributes();
        // Opens and closes a database connection while the panel is being constructed.
        seqNames = getSequences();

        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the names of the sequences visible to the layer's data source. It returns null,
     * never an empty array, when there are no sequences or when any step fails. The connection is
     * closed in finally even after a failure, and errors on close are only printed.
     */
    private String[] getSequences() {
      String[] res = null;
      Vector<Sequence> sequences = null;
      AbstractDataAccessObject da = null;

      try {
          // The data-access object is fetched inside the try, so if this call fails, da stays null
          // and the finally block skips closing it.
          da = sessionLayer.getDataSource().getDataAccessObject();
          da.openConnection();
          sequences = da.getSequences();
          if( sequences != null &&
              sequences.size() > 0 ) {
              res = new String[sequences.size()];
              for (int i = 0; i < sequences.size(); i++) {
                  res[i] = sequences.get(i).getName();
              }
          }
      } catch (MDSException ex) {
          ex.printStackTrace();
      } catch (Exception ex) {
          ex.printStackTrace();
      } finally {
          try {
              if (da != null) da.closeConnection();
          } catch (Exception ee) {
              ee.printStackTrace();
          }
      }
      return res;
    }

    // Component initialization
    private void jbInit() {
        // Listeners are attached before the widgets are filled; setSelected on a checkbox does not
        // fire ActionEvents, so filling does not trigger these handlers.
        setLayout(new GridBagLayout());

        nameLabel.setText(MessagesBundle.getMessage("Label_name"));
        shareBoundaryBox.setText(MessagesBundle.getMessage("Shared_boundary"));
        labelCheckBox.setText(MessagesBundle.getMessage("Label_label_column"));
        geomColumnLabel.setText(MessagesBundle.getMessage("Label_geometry_column"));
        keyColumnLabel.setText(MessagesBundle.getMessage("Label_key_column"));
        basetableLabel.setText(MessagesBundle.getMessage("Label_base_table"));
        serverLabel.setText(MessagesBundle.getMessage("Label_mapviewer_server"));
        livescaleLabel.setText(MessagesBundle.getMessage("Label_live_scale"));
        livescaleTxt.setToolTipText(MessagesBundle.getMessage("Tooltip_live_scale"));
        conditionLabel.setText(MessagesBundle.getMessage("Label_query_condition"));
        keySequenceCheckBox.setText(MessagesBundle.getMessage("Label_key_sequence"));
        keySequenceCreate.setText(MessagesBundle.getMessage("Create_sequence"));

        livescaleTxt.setEnabled(false); // always disabled
        // Creates a database sequence for the layer's stored key column (not the one selected in
        // the combo box), starting at 1, and on success selects it as the key sequence.
        keySequenceCreate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // create new sequence named <table>_<key>_SEQ
                AbstractDataAccessObject da = sessionLayer.getDataSource().getDataAccessObject();
                String table = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
                String key = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
                // Upper-cased to match the entries that setKeySequences stores, so the selection
                // below finds it. Example: base table "roads" and key "gid" give "ROADS_GID_SEQ".
                String seqName = (table+"_"+key+"_SEQ").toUpperCase();
                boolean success = false;
                Exception exception = null;
                try {
                    da.openConnection();
                    success = da.createSequence(seqName, 1L);
                } catch (MDSException ex) {
                    exception = ex;
                } catch (Exception ex) {
                    exception = ex;
                    System.out.println("Warning: "+MessagesBundle.getFormattedMessage("Unable_tocreate_sequence_name",seqName) + "\n" + ex.getMessage());
                } finally {
                  try {
                      da.closeConnection();
                  } catch (Exception ee) {
                      ee.printStackTrace();
                  }
                }
                // Success needs both no exception and a true return; a false return without an
                // exception still reaches the error dialog, with a null exception.
                if( exception == null &&
                    success ) {
                    // Written straight to the layer, before and without Apply.
                    sessionLayer.setProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence", seqName );
                    String[] newSeq = null;
                    // Appends the new name to a copy of the list. Example: two known sequences
                    // give a three-element array with the new name last; with none known it is a
                    // one-element array.
                    if (seqNames != null) {
                        newSeq = new String[seqNames.length + 1];
                        System.arraycopy(seqNames, 0, newSeq, 0, seqNames.length);
                    } else {
                      newSeq = new String[1];
                    }
                    newSeq[newSeq.length-1] = seqName;
                    // setKeySequences empties the combo box first, so selecting and ticking must
                    // come after it. A name ending in "_SEQ" never matches the MDRS_..$ filter, so
                    // it always stays in the list.
                    setKeySequences(newSeq);
                    setKeySequence(seqName);
                    setKeySequenceSelected(true);
                } else {
                    ErrorDialog.showErrorDialog(exception,
                                                sessionLayer.getCanvas().getFrameForDialog(),
                                                MessagesBundle.getFormattedMessage("Unable_tocreate_sequence_name",seqName),
                                                MessagesBundle.getMessage("Error"),
                                                JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Alt+A triggers Apply.
        applyButton.setMnemonic(KeyEvent.VK_A);
        // Writes the data-set tab's values to the layer and rebuilds the data set when the
        // geometry column, key column or query condition differs from what is stored.
        applyButton.addActionListener(new ActionListener()  {
            @Override
            public void actionPerformed(ActionEvent e) {
                String geomCol = getGeometryColumn();
                String keyCol = getKeyColumn();
                String queryCon = getQueryCondition();
                String serverURL = getMapViewerServer();

                // set mapviewer server url anyway...
                sessionLayer.setProperty( "oracle.lbs.mapviewer.serverURL", serverURL );

                // Only the geometry column, key column and query condition count as a change that
                // needs a rebuild. Null geometry or key values never count. A blank condition reads
                // as null, so clearing a stored condition counts as a change.
                boolean change = ( (geomCol!= null && !geomCol.equals(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn")) ) ||
                                   (keyCol!= null && !keyCol.equals(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn")) ) ||
                                   (queryCon!= null ? !queryCon.equals(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition")) : sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition") != null ) );
                // The prompt appears only when a rebuild is pending and the layer holds unsaved
                // edits. NO goes on without saving. CANCEL, closing the dialog (CLOSED_OPTION) or a
                // failed save stops here, after the server URL has already been written.
                if( change &&
                    sessionLayer.isModified() ){
                    // The title and message are fixed English strings, not bundle messages. YES
                    // saves first and stops if the save reports failure.
                    int saveOpt = JOptionPane.showConfirmDialog(sessionLayer.getCanvas().getFrameForDialog(), "Save before?", "Changes found", JOptionPane.YES_NO_CANCEL_OPTION );
                    if( saveOpt ==  JOptionPane.YES_OPTION) {
                        if( !sessionLayer.save() ) {
                            return;
                        }
                    }else if( saveOpt == JOptionPane.CANCEL_OPTION || saveOpt == JOptionPane.CLOSED_OPTION ) {
                        // cancel applying
                        return;
                    }
                }
                // label column
                String labelCol = null;
                // An unticked label checkbox stores null as the label column; this and the key
                // sequence and shared boundary below are written on every Apply that gets past the
                // prompt, whether or not a rebuild follows.
                if (isLabelSelected()) {
                    labelCol = getLabelColumn();
                }
                sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn", labelCol); ;
                // key sequence
                String keySeq = null;
                if (isKeySequenceSelected()) {
                    keySeq = getKeySequence();
                }
                sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence", keySeq); ;

                // Stored as "true" or "false", which fillUIparameters reads back
                // case-insensitively.
                sessionLayer.setProperty("oracle.spatial.edit.layer.GeometrySetLayer.shareboundary",Boolean.toString(isShareBoundary()) ); ;

                if( change ) {
                    // The getters are read again rather than the locals; a blank condition stores
                    // null, which clears the stored condition.
                    sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn",getGeometryColumn());
                    sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn",getKeyColumn());
                    sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition",getQueryCondition());
                    // Runs only after all three properties are set, so the rebuild sees the new
                    // columns and condition.
                    sessionLayer.buildDataSet();
                }
            };
        });

        // Column 0 holds right-aligned labels and column 1 holds fields that stretch horizontally;
        // y is pre-incremented for each row, giving rows 0 to 10 from name down to Apply.
        JPanel tab1 = new JPanel();

        tab1.setLayout(new GridBagLayout());
        // name
        int y = 0;
        // Only this first label has no top inset; every other row uses 5.
        tab1.add(nameLabel,  new GridBagConstraints(0, y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        tab1.add(nameTxt,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // base table
        tab1.add(basetableLabel,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab1.add(basetableTxt,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // server
        tab1.add(serverLabel,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        // The server field spans two columns, as the condition field does.
        tab1.add(serverTxt,  new GridBagConstraints(1, y, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // key column
        tab1.add(keyColumnLabel,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab1.add(keyColumnComboBox,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // geom column
        tab1.add(geomColumnLabel,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab1.add(geomColumnComboBox,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // query condition
        tab1.add(conditionLabel,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab1.add(conditionTxt,  new GridBagConstraints(1, y, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // live scale
        tab1.add(livescaleLabel,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab1.add(livescaleTxt,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // label column
        tab1.add(labelCheckBox,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab1.add(labelComboBox,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // key sequence
        tab1.add(keySequenceCheckBox,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab1.add(keySequenceComboBox,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // shared boundary and sequence creation
        tab1.add(shareBoundaryBox,  new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        // The create button shares a row with the shared-boundary checkbox and sits right-aligned
        // in column 1.
        tab1.add(keySequenceCreate,  new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        // apply
        tab1.add(applyButton,  new GridBagConstraints(0, ++y, 2, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));

        // The rendering tab has no Apply: each listener below writes to the layer as soon as it
        // fires.
        JPanel tab2 = new JPanel();
        tab2.setLayout(new GridBagLayout());
        JLabel mvRenderLabel = new JLabel("Render on Mapviewer when");
        // A missing value or anything other than "true" (ignoring case) reads as false, so the
        // checkbox starts unticked.
        boolean renderOnMV = Boolean.parseBoolean(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderOnMapviewer"));
        JCheckBox noneditMVRenderCB = new JCheckBox("Not editable", renderOnMV);
        noneditMVRenderCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBox cb = (JCheckBox) e.getSource();
                // Stores "true" or "false" directly on each click.
                sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderOnMapviewer", Boolean.toString(cb.isSelected()));
            }
        });

        // NaN stands for "no live scale". A value that cannot be parsed is printed and keeps NaN.
        // Example: "5000" gives 5000.0, so the checkbox starts ticked and the field is enabled.
        double liveScale = Double.NaN;
        if( sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.liveScale") != null ) {
          try {
              liveScale = Double.parseDouble(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.liveScale"));
          } catch (Exception ex) {
              ex.printStackTrace();
          }
        }
        JCheckBox scaleMVRenderCB = new JCheckBox("Scale is greater than:", ! Double.isNaN(liveScale) );
        scaleMVRenderCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBox cb = (JCheckBox) e.getSource();
                // Unticking stores "NaN", which Double.parseDouble reads back as NaN on the next
                // load, leaving the box unticked. When the box is ticked but the field has no
                // value, toString throws, the exception is caught, and "NaN" is still stored.
                String newVal = Double.toString(Double.NaN);
                if( cb.isSelected() ) {
                    try {
                        newVal = scaleMVRenderTF.getValue().toString();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The field can be edited only while the checkbox is ticked.
                scaleMVRenderTF.setEnabled(cb.isSelected());
                sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.liveScale", newVal);
            }
        });

        // With no stored scale the field starts empty.
        scaleMVRenderTF.setValue((Double.isNaN(liveScale)) ? null : liveScale);
        scaleMVRenderTF.setEnabled(! Double.isNaN(liveScale));
        // Enter commits the typed text; text that cannot be parsed is printed and the previous
        // value stays.
        scaleMVRenderTF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JFormattedTextField tf = (JFormattedTextField) e.getSource();

                try {
                    tf.commitEdit();
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Added after the initial setValue, so loading does not write back to the layer. Each
        // later commit stores the new Number's text: "5000" parses to a Long and is stored as
        // "5000", and "5000.5" is stored as "5000.5". Both forms parse as doubles on the next
        // load.
        scaleMVRenderTF.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("value")) {
                    final JFormattedTextField tf = (JFormattedTextField) e.getSource();
                    try {
                        sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.liveScale", e.getNewValue().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // The rendering tab has its own grid, so the row counter starts again at 0.
        y = 0;
        tab2.add(mvRenderLabel, new GridBagConstraints(0, y, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        tab2.add(noneditMVRenderCB, new GridBagConstraints(0, ++y, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab2.add(scaleMVRenderCB, new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        tab2.add(scaleMVRenderTF, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        // The tab titles are fixed English strings.
        JTabbedPane tabPane = new JTabbedPane();
        tabPane.addTab("Data Set", tab1);
        tabPane.addTab("Rendering", tab2);


        // The tab pane fills the whole panel in both directions.
        this.add(tabPane,  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Fills the widgets from the layer, then applies the label enable state.
        fillUIparameters();
        updateLabelFieldsStatus();
    }

    /**
     * Stores the flag and applies it to the label widgets at once.
     */
    public void allowLabelChanges(boolean allow) {
        allowLabelChanges = allow;
        updateLabelFieldsStatus();
    }

    private void updateLabelFieldsStatus() {
        labelCheckBox.setEnabled(allowLabelChanges);
        labelComboBox.setEnabled(allowLabelChanges);
    }

    /**
     * Sets only the text of the displayed name label; a null name shows as empty. Component's own
     * name property is left unchanged because super is not called.
     */
    @Override
    public void setName(String name) {
        if (name == null){
            nameTxt.setText("");
        } else {
            nameTxt.setText(name);
        }
    }

    /**
     * Returns null when the list is empty; otherwise the selected entry, which is upper-case.
     */
    public String getGeometryColumn() {
        if (geomColumnComboBox.getItemCount() < 1) return null;
        return geomColumnComboBox.getSelectedItem().toString();
    }

    public String getLabelColumn() {
        if (labelComboBox.getItemCount() < 1) return null;
        return labelComboBox.getSelectedItem().toString();
    }

    public boolean isLabelSelected() {
        return labelCheckBox.isSelected();
    }

    public void setLabelSelected(boolean select) {
        labelCheckBox.setSelected(select);

    }

    /**
     * Entries are upper-cased, and setGeometryColumn upper-cases too, so "geom" selects "GEOM".
     */
    public void setGeometryColumns(String[] columns) {
        geomColumnComboBox.removeAllItems();
        if (columns == null || columns.length == 0) return;
        for (int i=0; i < columns.length; i++) {
            geomColumnComboBox.addItem(columns[i].toUpperCase());
        }
    }

    public void setGeometryColumn(String geomCol) {
        if (geomCol == null) return;
        geomColumnComboBox.setSelectedItem(geomCol.toUpperCase());
    }

    /**
     * Puts ROWID first when the layer's data set has a rowid attribute, and drops any ROWID among
     * the given columns so it never appears twice. Example: {"rowid","name"} gives ROWID, NAME
     * when the data set has rowid, and just NAME when it does not.
     */
    public void setLabelColumns(String[] columns) {
        labelComboBox.removeAllItems();
        if (addROWIDtolist()) {
            labelComboBox.addItem("ROWID");
        }

        if (columns == null) return;
        for (int i=0; i < columns.length; i++) {
            if (!columns[i].equalsIgnoreCase("ROWID")) {
                labelComboBox.addItem(columns[i].toUpperCase());
            }
        }
    }

    /**
     * On a non-editable JComboBox, a value not in the list leaves the current selection unchanged;
     * fillUIparameters relies on this to decide whether the label checkbox should be ticked.
     */
    public void setLabelColumn(String labelCol) {
        if (labelCol == null) return;
        labelComboBox.setSelectedItem(labelCol.toUpperCase());

    }

    /**
     * Loads the stored layer properties into the widgets. The lists must be filled before each
     * selection is set, because setting a list clears the current selection; the base table is
     * read early because it also forms the default sequence name.
     */
    private void fillUIparameters() {
        if (sessionLayer == null) return;
        setName(sessionLayer.getName());

        // fill server url first
        String serverURL = sessionLayer.getProperty("oracle.lbs.mapviewer.serverURL");
        serverTxt.setText(serverURL);
        // fill basetable
        String basetable = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
        basetableTxt.setText(basetable);
        // fill geom column
        String geomColumn = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
        String[] geomAttrs = spatialColumns;
        setGeometryColumns(geomAttrs);
        setGeometryColumn(geomColumn);

        String[] seqs = seqNames;
        setKeySequences(seqs);
        String seqName = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence");
        setKeySequence(seqName);
        // When no sequence is stored, the box stays unticked and a sequence named in the same form
        // as the create button's is preselected if it exists. Example: "ROADS" and "GID" select
        // "ROADS_GID_SEQ".
        if( seqName != null ) {
            setKeySequenceSelected(true);
        } else {
            // fill object_key sequence. If there is sequence with default name - set it.
            setKeySequenceSelected(false);
            setKeySequence(basetable+"_"+sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn")+"_SEQ");
        }
        String[] attrs = tableAttrs;
        setKeyColumns(attrs);
        setKeyColumn(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn"));
        setLabelColumns(attrs);
        setLabelSelected(false);
        String labelCol = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn");
        // The literal text "null", in any case, counts as no label column. The box is ticked only
        // if the stored column was actually found in the list. Example: stored "name" selects NAME
        // and ticks the box; a column that is not listed leaves the first entry selected and the
        // box unticked.
        if (labelCol != null && !labelCol.equalsIgnoreCase("null")) {
            setLabelColumn(labelCol);
            if (labelCol.equalsIgnoreCase((String) labelComboBox.getSelectedItem())){
                setLabelSelected(true);
            }
        } else{
            setLabelSelected(false);
        }

        setQueryCondition(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition"));
        String sharedBoundary = sessionLayer.getProperty("oracle.spatial.edit.layer.GeometrySetLayer.shareboundary");
        // Only "true", ignoring case, ticks the box; a missing value unticks it.
        if (sharedBoundary != null && sharedBoundary.equalsIgnoreCase("true")) {
            setShareBoundary(true);
        } else {
            setShareBoundary(false);
        }
    }

    /**
     * Works like setLabelColumns: ROWID first when the data set has it, other entries upper-cased,
     * and duplicate ROWIDs dropped.
     */
    public void setKeyColumns(String[]colnames) {
        keyColumnComboBox.removeAllItems();

        if (addROWIDtolist()) {
            keyColumnComboBox.addItem ("ROWID");
        }

        if(colnames == null) return;
        for(int i=0; i<colnames.length; i++) {
            if (!colnames[i].equalsIgnoreCase("ROWID")) {
                keyColumnComboBox.addItem(colnames[i].toUpperCase());
            }
        }
    }

    public void setKeyColumn(String colname) {
        if(colname == null) return;
        keyColumnComboBox.setSelectedItem(colname.toUpperCase());
    }

    /**
     * Returns null when the list is empty; otherwise the selected upper-case entry.
     */
    public String getKeyColumn() {
        if (keyColumnComboBox.getItemCount() == 0) return null;
        return keyColumnComboBox.getSelectedItem().toString();
    }

    /**
     * Both sequence widgets stay disabled unless at least one name survives the filter. Names that
     * start with "MDRS_" and end with "$", ignoring case, are skipped. Example:
     * {"MDRS_X$","ROADS_GID_SEQ"} lists only ROADS_GID_SEQ and enables both widgets.
     */
    public void setKeySequences(String []seqs) {
        // clean up first ...
        keySequenceComboBox.removeAllItems();
        keySequenceComboBox.setEnabled(false);
        keySequenceCheckBox.setEnabled(false);

        // set sequence names
        if( seqs == null ||
            seqs.length == 0 ) return;

        for( int i = 0; i < seqs.length; i++ ) {
            if( ! (seqs[i].toUpperCase().startsWith("MDRS_") && seqs[i].toUpperCase().endsWith("$") ) ) {
                keySequenceComboBox.addItem(seqs[i].toUpperCase());
                keySequenceComboBox.setEnabled(true);
                keySequenceCheckBox.setEnabled(true);
            }
        }
    }

    public void setKeySequence( String seqname ) {
        if( seqname == null ) return;
        keySequenceComboBox.setSelectedItem(seqname.toUpperCase() );
    }

    public void setKeySequenceSelected( boolean selected ) {
        keySequenceCheckBox.setSelected(selected);
    }

    public boolean isKeySequenceSelected() {
        return keySequenceCheckBox.isSelected();
    }

    /**
     * Returns null when the list is empty, even if the checkbox is ticked.
     */
    public String getKeySequence() {
        if (keySequenceComboBox.getItemCount() == 0) return null;
        return keySequenceComboBox.getSelectedItem().toString();
    }

    /**
     * Sets state rather than reporting it: true disables the three inputs whose change triggers a
     * rebuild on Apply, and false enables them again.
     */
    public void isEditingMode(boolean mode){
        if(mode) {
            keyColumnComboBox.setEnabled(false);
            geomColumnComboBox.setEnabled(false);
            conditionTxt.setEnabled(false);
        } else {
            keyColumnComboBox.setEnabled(true);
            geomColumnComboBox.setEnabled(true);
            conditionTxt.setEnabled(true);
        }
    }

    public boolean isShareBoundary() {
        return shareBoundaryBox.isSelected();
    }

    public void setShareBoundary(boolean share) {
        shareBoundaryBox.setSelected(share);
    }

    /**
     * Parses with the default locale: empty text gives 0.0, while zero, negative or unparsable
     * text gives NaN. Example: "1,500" in an English locale gives 1500.0.
     */
    public double getLiveScale() {
        String text = livescaleTxt.getText();
        if (text == null || text.length() == 0) {
            return 0.0;
        }
        NumberFormat nf = NumberFormat.getInstance();
        try {
            Number number = nf.parse(text);
            double scale = number.doubleValue();
            return (scale <= 0) ? Double.NaN : scale;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * NaN clears the field; any other value is shown in the default locale format, e.g. 1500.0 as
     * "1,500".
     */
    public void setLiveScale(double scale) {
        if (Double.isNaN(scale)) {
            livescaleTxt.setText("");
        } else {
            NumberFormat nf = NumberFormat.getInstance();
            livescaleTxt.setText(nf.format(scale));
        }
    }

    public void setQueryCondition(String filter) {
        if (filter == null){
            conditionTxt.setText("");
        } else {
            conditionTxt.setText(filter);
        }
    }

    /**
     * Trims the text and returns null for a blank result. Example: "  x > 1 " gives "x > 1".
     */
    public String getQueryCondition() {
        if (conditionTxt.getText() == null) {
            return null;
        }
        String filter = conditionTxt.getText().trim();
        if (filter.length() == 0){
            return null;
        }
        return filter;
    }

    public void setMapViewerServer(String serverURL) {
        if (serverURL == null) {
            serverTxt.setText("");
        } else {
            serverTxt.setText(serverURL);
        }
    }

    /**
     * Whitespace-only text becomes null; other text is returned untrimmed, surrounding spaces
     * included.
     */
    public String getMapViewerServer() {
        String url = serverTxt.getText();
        if( url != null &&
            url.trim().isEmpty() ) {
            url = null;
        }
        return url;
    }

    /**
     * True only when the layer's current data set has an attribute named rowid, ignoring case; a
     * missing layer, data set or attribute list gives false.
     */
    private boolean addROWIDtolist(){
        //If there is ROWID column, return true
        if (sessionLayer == null){
            return false;
        }
        if (sessionLayer.getDataSet() == null) {
            return false;
        }

        String [] attrList = sessionLayer.getDataSet().getAttributeNames();
        if (attrList == null || attrList.length == 0) {
            return false;
        }

        for (int i=0; i < attrList.length; i++){
            if ("rowid".equalsIgnoreCase(attrList[i])) {
                return true;
            }
        }
        return false;
    }
}
