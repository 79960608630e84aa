/*
 * A Swing panel that collects the settings for a topology layer: table and column names, topology
 * type, SRID, topology name, an optional child layer table and a grid of dimension rows. Choosing
 * a topology fills the child table list from that topology's layer metadata. The metadata is
 * loaded through the data source's data access object and cached per topology in topoLayers.
 * Choosing a child table then copies that layer's type into the type combo. The create button asks
 * for a new topology name, creates it with the current SRID, selects it and, when a
 * DataSourceMetadata is set, registers spatial metadata for its node, edge and face tables. A data
 * source must be supplied, by the constructor or setDataSource, before layers can be loaded or
 * topologies created.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.util.DataSourceMetadata;

public class TopologyMetadataPanel extends JPanel
{
  /**
   * Backs jTable1 and holds the dimension rows that the getNumberofDimensions, getDimNameValues,
   * getMinValues, getMaxValues and getToleranceValues accessors read back; column index 3 is drawn
   * by NumberFormatCellRenderer.
   */
  GeometryMetadataTableModel tableModel = new GeometryMetadataTableModel();
  private JTable jTable1 = new JTable(tableModel);
  private JScrollPane jScrollPane1 = new JScrollPane(jTable1);
  private JLabel tableLabel = new JLabel();
  private JTextField tableTxt = new JTextField();
  private JLabel columnLabel = new JLabel();
  private JTextField columnTxt = new JTextField();
  private JLabel sridLabel = new JLabel();
  private JTextField sridTxt = new JTextField();
  private JLabel topologyLabel = new JLabel();
  private JComboBox topologyCombo = new JComboBox();
  private JLabel topotypeLabel = new JLabel();
  private JComboBox topotypeCombo = new JComboBox();
  private JButton topoButton = new JButton();
  private JLabel dimarrayLabel = new JLabel();
  private JLabel childtableLabel = new JLabel();
  private JComboBox childtableCombo = new JComboBox();

  private AbstractDataSource dataSource = null;
  private DataSourceMetadata dsrcMetadata = null;

  /**
   * Cache of layer metadata keyed by topology name; only non-null load results are stored,
   * refreshTopologyTables evicts the current entry, and getChildTableType and getChildTableId read
   * only from here, so they find nothing until a load succeeded.
   */
  private Hashtable<String, TopologyMetadata[]> topoLayers = new Hashtable<String, TopologyMetadata[]>();

  /**
   * dsrc may be null; an exception from jbInit is only printed, so the panel can come up partly
   * built.
   */
  public TopologyMetadataPanel(AbstractDataSource dsrc)
  {
    dataSource = dsrc;

    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Lays the form out on a GridBagLayout: labels in column 0, fields in column 1, the create
   * button in column 2 of the topology row, and the dimension table in the last row.
   */
  private void jbInit() throws Exception
  {
    this.setLayout(new GridBagLayout());
    this.setSize(new Dimension(370,300));
    this.setPreferredSize(new Dimension(370,300));
    this.setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Metadata")));

    tableLabel.setText(MessagesBundle.getMessage("Label_topology_table"));

    columnLabel.setText(MessagesBundle.getMessage("Label_topology_column"));

    sridLabel.setText(MessagesBundle.getMessage("Label_srid"));

    topologyLabel.setText(MessagesBundle.getMessage("Label_topology"));

    topologyCombo.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        topologyCombo_actionPerformed(e);
      }
    });

    topotypeLabel.setText(MessagesBundle.getMessage("Label_topology_type"));

    topoButton.setText(MessagesBundle.getMessage("Create_topology"));
    topoButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        topoButton_actionPerformed(e);
      }
    });

    dimarrayLabel.setText(MessagesBundle.getMessage("Dimension_array"));

    childtableLabel.setText(MessagesBundle.getMessage("Label_child_topology_table"));

    childtableCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        childtableCombo_actionPerformed(e);
      }
    });
    
    // index 0 is the placeholder for "no child table"
    childtableCombo.addItem("N/A");
    
    // Only these four type names exist in the combo, with POLYGON as the default; a child layer
    // type outside this list cannot be selected, since setSelectedItem on a non-editable JComboBox
    // ignores items it does not contain.
    topotypeCombo.addItem("POINT");
    topotypeCombo.addItem("LINE");
    topotypeCombo.addItem("POLYGON");
    topotypeCombo.addItem("COLLECTION");
    topotypeCombo.setSelectedItem("POLYGON");
    add(tableLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    add(tableTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 0, 0));
    add(columnLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    add(columnTxt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
    add(topotypeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
           ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    add(topotypeCombo, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
           ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
    add(sridLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    add(sridTxt, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
    add(topologyLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    add(topologyCombo, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
    add(topoButton, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
    add(childtableLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    add(childtableCombo, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
    add(dimarrayLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 10, 0, 0), 0, 0));
    // The scroll pane spans all three grid columns and is the only component with vertical weight,
    // so it absorbs any extra height.
    add(jScrollPane1, new GridBagConstraints(0, 7, 3, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

    jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jTable1.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        updateButtonStatus();
      }
    });
    jTable1.getColumnModel().getColumn(3).setCellRenderer(new NumberFormatCellRenderer());
  }

  public void setDataSource(AbstractDataSource dsrc)
  {
    dataSource = dsrc;
  }

  public void setDataSourceMetadata(DataSourceMetadata dsrcMetadata)
  {
    this.dsrcMetadata = dsrcMetadata;
  }

  /**
   * Returns the trimmed text, or null when the field is blank, so callers only need a null check.
   */
  public String getTopologyTable()
  {
    if(tableTxt.getText() == null || tableTxt.getText().trim().length() == 0)
       return null;

    return tableTxt.getText().trim();
  }

  /**
   * A null argument keeps the current text rather than clearing the field.
   */
  public void setTopologyTable(String table)
  {
    if(table == null)
       return;

    tableTxt.setText(table);
  }

  public String getTopologyColumn()
  {
    if(columnTxt.getText() == null || columnTxt.getText().trim().length() == 0)
       return null;

    return columnTxt.getText().trim();
  }
  public void setTopologyColumn(String column)
  {
    if(column == null)
       return;

    columnTxt.setText(column);
  }

  /**
   * Uses the default-locale NumberFormat, so the SRID may be shown with grouping (for example 8307
   * as "8,307" in a US locale); getSRID parses with the same formatter, so the value reads back
   * correctly.
   */
  public void setSRID(long srid)
  {
    NumberFormat nf = NumberFormat.getInstance();
    sridTxt.setText(nf.format(srid));
  }

  /**
   * Returns -1 when the text cannot be parsed, including empty text; NumberFormat.parse reads only
   * a leading number, so "8307abc" yields 8307.
   */
  public long getSRID()
  {
    NumberFormat nf = NumberFormat.getInstance();
    try
    {
      return nf.parse(sridTxt.getText()).longValue();
    }
    catch(Exception e)
    {
    }
    return -1;
  }

  /**
   * Never null here, because topotypeCombo is filled with four items during construction.
   */
  public String getTopologyType()
  {
    return topotypeCombo.getSelectedItem().toString();
  }

  /**
   * Returns null when no topologies are listed.
   */
  public String getTopology()
  {
    if(topologyCombo.getItemCount() == 0)
      return null;
    return topologyCombo.getSelectedItem().toString();
  }

  /**
   * Replaces the topology list; with a null or empty list it returns right after clearing, without
   * reloading layer tables.
   */
  public void setTopologyNames(List<String> topologies)
  {
    topologyCombo.removeAllItems();
    if(topologies == null || topologies.size() == 0)
    	return;
    
    for(int i=0; i < topologies.size(); i++)
    {
      topologyCombo.addItem(topologies.get(i));
    }
    // Rebuilds the child table list for whichever topology the combo selected when it was filled.
    updateTopologyLayerTables();
  }

  /**
   * Evicts the current topology's cached layers so that updateTopologyLayerTables fetches them
   * again from the data source.
   */
  public void refreshTopologyTables()
  {
	  String topology = getTopology();
	  if(topology == null)
		  return;
	  
	  topoLayers.remove(topology);
	  
	  updateTopologyLayerTables();
  }
  
  /**
   * Resets the child list to the N/A entry alone, then adds one feature table per layer, from the
   * cache or from a single DAO load. Any load failure returns with only N/A listed and nothing
   * cached, so the next call tries again. The finally block closes the connection even on those
   * early returns.
   */
  private void updateTopologyLayerTables()
  {
	childtableCombo.removeAllItems();
	childtableCombo.addItem("N/A");
	
    String topology = getTopology();
    if(topology == null)
    	return;
    
    TopologyMetadata[] layersMeta = topoLayers.get(topology);
    if(layersMeta == null)
    {
    	if(dataSource == null)
    		return;
    	
        AbstractDataAccessObject da = dataSource.getDataAccessObject();
        try
        {
          da.openConnection();
          layersMeta = da.loadTopologyLayersMetadata(topology);
          // A null result is not cached, so the next selection queries the data source again.
          if(layersMeta != null)
             topoLayers.put(topology, layersMeta);
        }
        catch(MDSException ex)
        {
        	return;
        }
        catch(Exception ex)
        {
        	return;
        }
        finally
        {
          try
          {
            da.closeConnection();
          }
          catch(Exception ee)
          {
            ee.printStackTrace();
          }
        }
    }
    
    if(layersMeta != null)
    {
    	for(int i=0; i < layersMeta.length; i++)
    	{
    		childtableCombo.addItem(layersMeta[i].getFeatureTable());
    	}
    }

  }
  
  /**
   * Index 0 is the N/A entry, which means no child table and gives null.
   */
  public String getChildTopologyTable()
  {
	  if(childtableCombo.getSelectedIndex() == 0)
		  return null;
	  
	  return childtableCombo.getSelectedItem().toString();
  }
  
  /**
   * Appends a row with -1 as its first value and selects it, so the new dimension is the current
   * row.
   */
  public void addDimension(String name, double min, double max, double tol)
  {
    tableModel.addRow(-1, name, min, max, tol);
    int count = tableModel.getRowCount();
    jTable1.setRowSelectionInterval(count - 1, count - 1);
  }

  private void adddimButton_actionPerformed(ActionEvent e)
  {
    // A new row starts with an empty name, the range 0 to 1 and a tolerance of 5.0e-6.
    tableModel.addRow(-1, "", 0.0, 1.0, 5.0e-6);
    int count = tableModel.getRowCount();
    jTable1.setRowSelectionInterval(count -1, count - 1);
  }

  private void remdimButton_actionPerformed(ActionEvent e)
  {
    // Cancelling an active edit before deleting keeps the editor from writing its value into a row
    // that has gone. Selection then stays at the same index, or moves up when the last row was
    // removed: with 3 rows, deleting row 2 leaves nrows 2, so row 1 is selected.
    int selRow = jTable1.getSelectedRow();
    if(selRow < 0)
       return;
    if (jTable1.isEditing())
       jTable1.getCellEditor().cancelCellEditing();
    tableModel.deleteRow(selRow);
    int nrows = tableModel.getRowCount();
    if(nrows > 0)
    {
      if(selRow == nrows)
        jTable1.setRowSelectionInterval(nrows -1, nrows -1);
      else
        jTable1.setRowSelectionInterval(selRow, selRow);
    }
    updateButtonStatus();
  }

  private void updateButtonStatus()
  {
  }

  public int getNumberofDimensions()
  {
    return tableModel.getRowCount();
  }

  public String[] getDimNameValues()
  {
    return tableModel.getDimNameValues();
  }

  public double[] getMinValues()
  {
    return tableModel.getMinValues();
  }

  public double[] getMaxValues()
  {
    return tableModel.getMaxValues();
  }

  public double[] getToleranceValues()
  {
    return tableModel.getToleranceValues();
  }

  /**
   * Checks for a data source and a valid SRID, asks for a name in a dialog, then creates the
   * topology through the DAO. An error message is shown on failure; on success the panel records
   * the new topology.
   */
  private void topoButton_actionPerformed(ActionEvent e)
  {
    if(this.dataSource == null)
    {
      JOptionPane.showMessageDialog(this, MessagesBundle.getMessage("Undefined_data_source"), MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // getSRID returns -1 on bad input, so the check rejects unparsable text as well as negative
    // values.
    int srid = (int)this.getSRID();
    if(srid < 0)
    {
      JOptionPane.showMessageDialog(this, MessagesBundle.getMessage("Invalid_srid_value"), MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // Walks up the container chain to the nearest Frame to parent the dialog; gives null when the
    // panel is not inside a Frame.
    Frame frame = getFrameForDialog();

    TextFieldPanel txtPanel = new TextFieldPanel(MessagesBundle.getMessage("Label_topology"));
    OlafDialog dialog = new OlafDialog(frame, MessagesBundle.getMessage("Create_topology")+ " (SRID=" + srid + ")", txtPanel);
    dialog.setSize(new java.awt.Dimension(400,240));
    dialog.getHelpButton().setVisible(false);
    dialog.setVisible(true);
    if(!dialog.isCancelled())
    {
      String value = txtPanel.getTextFieldValue();
      if(value != null && value.trim().length() != 0)
      {
        setWaitCursor();
        String exception = null;
        AbstractDataAccessObject da = this.dataSource.getDataAccessObject();
        try
        {
          da.openConnection();
          // The name is trimmed and upper-cased, so " roads " becomes "ROADS"; the tolerance
          // passed is fixed at 5.0e-7.
          da.createTopology(value.trim().toUpperCase(), 5.0e-7, srid);
        }
        catch(MDSException ex)
        {
          // For MDSException the details text is shown instead of the general message.
          exception = ex.getDetails();
        }
        catch(Exception ex)
        {
          exception = ex.getMessage();
        }
        finally
        {
          try
          {
            da.closeConnection();
          }
          catch(Exception ee)
          {
            ee.printStackTrace();
          }
          // The cursor is restored in finally, so a failed create does not leave the wait cursor
          // showing.
          setDefaultCursor();
        }

        if(exception != null)
        {
          JOptionPane.showMessageDialog(this, exception, MessagesBundle.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
        }
        else
        {
          // Adding and selecting the new name fires the topology combo's action listener, which
          // rebuilds the child table list for it.
          topologyCombo.addItem(value.trim().toUpperCase());
          topologyCombo.setSelectedItem(value.trim().toUpperCase());

          // Registers the three geometry tables derived from the topology name, for example
          // ROADS_NODE$, ROADS_EDGE$ and ROADS_FACE$. Each gets X from -180 to 180 and Y from -90
          // to 90 with tolerance 0.000005; the face table uses mbr_geometry as its spatial column.
          if(dsrcMetadata != null)
          {
        	  SpatialTableMetadata metaNode = new SpatialTableMetadata();
        	  metaNode.setName(value.trim().toUpperCase() + "_NODE$");
        	  metaNode.setType("geometry");
        	  metaNode.setSpatialColumn("geometry");
        	  metaNode.setSRID(srid);
        	  metaNode.addDimensionInfo(new DimensionInfo("X", -180.0, 180.0, 0.000005));
        	  metaNode.addDimensionInfo(new DimensionInfo("Y", -90.0, 90.0, 0.000005));
        	  dsrcMetadata.addSpatialTableMetadata(metaNode);
        	  
        	  SpatialTableMetadata metaEdge = new SpatialTableMetadata();
        	  metaEdge.setName(value.trim().toUpperCase() + "_EDGE$");
        	  metaEdge.setType("geometry");
        	  metaEdge.setSpatialColumn("geometry");
        	  metaEdge.setSRID(srid);
        	  metaEdge.addDimensionInfo(new DimensionInfo("X", -180.0, 180.0, 0.000005));
        	  metaEdge.addDimensionInfo(new DimensionInfo("Y", -90.0, 90.0, 0.000005));
        	  dsrcMetadata.addSpatialTableMetadata(metaEdge);
        	  
        	  SpatialTableMetadata metaFace = new SpatialTableMetadata();
        	  metaFace.setName(value.trim().toUpperCase() + "_FACE$");
        	  metaFace.setType("geometry");
        	  metaFace.setSpatialColumn("mbr_geometry");
        	  metaFace.setSRID(srid);
        	  metaFace.addDimensionInfo(new DimensionInfo("X", -180.0, 180.0, 0.000005));
        	  metaFace.addDimensionInfo(new DimensionInfo("Y", -90.0, 90.0, 0.000005));
        	  dsrcMetadata.addSpatialTableMetadata(metaFace);
          }
        }
      }
      else
      {
        JOptionPane.showMessageDialog(this, MessagesBundle.getMessage("Undefined_topology"), MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
      }
    }
    // The dialog is disposed on every path once it has been shown, whether it was cancelled,
    // failed or succeeded.
    dialog.dispose();
  }

  private void setWaitCursor()
  {
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
  }

  private  void setDefaultCursor()
  {
    this.setCursor(Cursor.getDefaultCursor());
  }

  private Frame getFrameForDialog()
  {
    Container c = this;
    while (c != null)
    {
      if (c instanceof Frame)
      {
        return (Frame)c;
      }
      c = c.getParent();
    }
    return null;
  }

  /**
   * Shows numbers in scientific notation with one integer digit and no fraction digits, so 5.0E-6
   * is drawn as "5.E-6".
   */
  private class NumberFormatCellRenderer extends DefaultTableCellRenderer
  {
    DecimalFormat decimalFormat = new DecimalFormat("0.E0");

    public NumberFormatCellRenderer()
    {
      super();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // DecimalFormat.format(Object) needs a Number, so column 3 must hold numeric values.
      setText(decimalFormat.format(value));
      return this;
    }
  }

  /**
   * Every change to the topology selection rebuilds the child table list.
   */
  private void topologyCombo_actionPerformed(ActionEvent e)
  {
	 updateTopologyLayerTables();
  }
  
  /**
   * Selecting a child layer copies its layer type into the type combo; the N/A entry leaves the
   * current type alone.
   */
  private void childtableCombo_actionPerformed(ActionEvent e)
  {
	  String childtableType = getChildTableType();
	  if(childtableType != null)
		  topotypeCombo.setSelectedItem(childtableType);
  }
  
  /**
   * Matches the selected feature table name case-insensitively against the cached layers of the
   * current topology. Returns null for N/A, for no topology, for an empty or missing cache entry,
   * or when no layer matches.
   */
  public String getChildTableType()
  {
	  if(childtableCombo.getSelectedIndex() < 1)
		  return null;
	  
	  String topology = getTopology();
	  if(topology == null)
		  return null;
	  
      TopologyMetadata[] layers = topoLayers.get(topology);
      if(layers == null || layers.length ==0)
         return null;
      
      for(int i=0; i < layers.length; i++)
      {
        if(layers[i].getFeatureTable().equalsIgnoreCase(childtableCombo.getSelectedItem().toString()))
        	return layers[i].getTopoLayerType();
      }
      return null;
  }

  /**
   * Uses the same lookup as getChildTableType but returns the layer id, with -1 standing for each
   * not-found case.
   */
  public int getChildTableId()
  {
	  if(childtableCombo.getSelectedIndex() < 1)
		  return -1;
	  
	  String topology = getTopology();
	  if(topology == null)
		  return -1;
	  
      TopologyMetadata[] layers = topoLayers.get(topology);
      if(layers == null || layers.length ==0)
         return -1;
      
      for(int i=0; i < layers.length; i++)
      {
        if(layers[i].getFeatureTable().equalsIgnoreCase(childtableCombo.getSelectedItem().toString()))
        	return layers[i].getTopoLayerId();
      }
      return -1;
  }
}
