/*
 * Lets the user choose a spatial data type from a combo box and lists the spatial table names for
 * that type from the supplied data-source metadata. Each change of type refills the list, and
 * callers read the chosen type and the selected table names through the getters.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.session.layer.EditSessionLayer;
import oracle.spatial.edit.util.DataSourceMetadata;

/**
 * Panel used to prompt and display user selectable data features
 */
public class SpatialDataPanel extends JPanel
{
  /**
   * typeNames holds the display labels and types holds the matching type constants; the combo
   * index links the two, so both arrays must keep the same order and length.
   */
  private String[] typeNames = {"Geometry","Annotation Text","Topology"};
  private String[] types = {
	    EditSessionLayer.GEOMETRY_TYPE,
	    EditSessionLayer.ANNOTATION_TYPE,
	    EditSessionLayer.TOPOFEATURE_TYPE};
  private DefaultListModel attrListModel = new DefaultListModel();
  private JList jList1 = new JList(attrListModel);
  private JScrollPane scrollPane1 = new JScrollPane(jList1);
  private JLabel dataLabel = new JLabel();
  private JComboBox dataType = new JComboBox();
  private DataSourceMetadata metadata = null;

  /**
  * constructor
  * @param dsrcMetadata
  */
  public SpatialDataPanel(DataSourceMetadata dsrcMetadata)
  {
    metadata = dsrcMetadata;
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
    this.setSize(new Dimension(355, 233));
    dataLabel.setText(MessagesBundle.getMessage("Label_spatial_data"));
    // The first item added becomes the selection, so index 0 ("Geometry") is selected when the
    // panel opens.
    for (String type : typeNames)
      this.dataType.addItem(type);
    // The listener is added after the items are filled, so filling the combo triggers no refresh;
    // jbInit calls refreshDataList itself at the end.
    this.dataType.addActionListener
      (new ActionListener()
       {
          public void actionPerformed(ActionEvent e)
          {
            dataType_actionPerformed(e);
          }
       });
    this.add(dataLabel,
      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    this.add(dataType,
      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 70, 0));
    this.add(scrollPane1,
        new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST,
          GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 0, 0));

    this.refreshDataList();

  }

  /**
   * refreshes list based on current spatial data type selection
   */
  private void refreshDataList()
  {
    DefaultListModel lmodel = (DefaultListModel)jList1.getModel();
    lmodel.clear();
    String[] names = null;
    int index = dataType.getSelectedIndex();
    // The combo index picks the type constant from types, for example index 2 gives
    // EditSessionLayer.TOPOFEATURE_TYPE.
    names = this.metadata.getSpatialTables(this.types[index]);
    if (names != null)
    {
      for (int i=0; i<names.length; i++)
      {
        // Names containing a period are left out of the list; only names without one are shown.
        if (names[i].indexOf(".") <= -1)
        {
          lmodel.addElement(names[i]);
        }
      }
    }
  }

  /**
   * Returns selected data type: geometry, annotation or topology
   * @return spatial data type
   */
  public String getSpatialDataType()
  {
    // Relies on the combo always having a selection, which holds because it is filled in jbInit
    // and never emptied.
    return this.types[this.dataType.getSelectedIndex()];
  }

  /**
   * Returns selected data features
   * @return selected data features
   */
  public Object[] getSelectedItems()
  {
    Object[] items = jList1.getSelectedValues();
    // An empty selection is returned as null rather than as an empty array.
    if (items == null || items.length == 0)
      return null;
    else
      return items;
  }

  private void dataType_actionPerformed(ActionEvent e)
  {
    this.refreshDataList();
  }

  /**
   * if is possible to select data features from list
   * @return if is possible to select data features from list
   */
  public boolean isDataEditable()
  {
    // Always false, whatever the type or list selection is.
    return false;
  }

}
