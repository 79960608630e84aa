/*
 * Wraps an AttributeValueTableModel in a scrolling table and gives access to rows by index. addRow
 * appends a record and grows the preferred height to fit the rows. The getters read names from
 * column 0 and values from column 1 of the model.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This class is a generic attribute/value table 
 *
 */
public class AttributeValueTablePanel extends JPanel
{
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private AttributeValueTableModel tableModel = new AttributeValueTableModel();
  private JTable jTable1 = new JTable(tableModel);
  private JScrollPane scrollPane = new JScrollPane(jTable1);
  
  public AttributeValueTablePanel()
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
	this.setLayout(gridBagLayout2);
	// The preferred height starts at 20 for the empty table, and the maximum caps the height at
	// 220.
	this.setPreferredSize(new Dimension(269, 20));
	this.setMaximumSize(new Dimension(3000, 220));
	this.add(scrollPane, 
	             new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
	

  }
  
  public AttributeValueTableModel getTableModel()
  {
      return tableModel;
  }

    public void addRow(String column, String value, boolean edit)
  {
      tableModel.addNewRecord(column, value, edit);
      // The preferred height grows by 20 per row, so three rows ask for 80.
      this.setPreferredSize(new Dimension(269, 20 + tableModel.getRowCount()*20));
  }
  
  public JTable getTable()
  {
        return jTable1;
  }

  public String getTableValue(int row, int col) {
	return (String)tableModel.getValueAt(row, col);
  }
  
  /**
   * Returns null rather than an empty array when the table has no rows.
   */
  public String[] getAttributeValues()
  {
      String[] values = null;
      int rows = tableModel.getRowCount();
      if(rows == 0)
          return null;
      values = new String[rows];
      for(int i = 0; i < rows; i++)
          values[i] =  (String)tableModel.getValueAt(i, 1);
      return values;
  }
  
  /**
   * An index beyond the rows yields an empty string from the model instead of an exception.
   */
  public String getAttributeName(int row)
  {
      int rows = tableModel.getRowCount();
      if(rows == 0)
          return null;
      return (String)tableModel.getValueAt(row, 0);
  }
  
  public String getAttributeValue(int row)
  {
      int rows = tableModel.getRowCount();
      if(rows == 0)
          return null;
      return (String)tableModel.getValueAt(row, 1);
      
  }

  /**
   * editCellAt first asks any active editor to stop, committing its value, and then rejects the
   * invalid cell -1,-1, so no new editor opens. Call it before reading values that may still be
   * held in an editor.
   */
  public void forceTableEndEditing()
  {
      jTable1.editCellAt(-1, -1);
  }

}
