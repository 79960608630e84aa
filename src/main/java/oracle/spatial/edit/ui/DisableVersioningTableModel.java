/*
 * Backs a two-column Swing table of layer names and Boolean flags. It keeps one StatusRecord per
 * row in a Vector and counts the rows separately in numRows. The add, delete and clear methods
 * change the Vector and numRows together, then fire the matching table events so a JTable stays in
 * step. The first column is read-only and the second is an editable checkbox column.
 */
package oracle.spatial.edit.ui;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class DisableVersioningTableModel extends AbstractTableModel 
{

  /**
   * Row storage: element i of this Vector is table row i, and every element is a StatusRecord.
   */
  Vector statusRecords = null;
  protected static int NUM_COLUMNS = 2;
  /**
   * Minimum row count shown; at zero, the padding loops in the constructor, clearData and
   * deleteStatusRow add nothing.
   */
  protected static int START_NUM_ROWS = 0;
  protected int numRows = 0;
  
  static final String TABLENAME = MessagesBundle.getMessage("Layer_name");
  static final String DISABLEVERSIONING = MessagesBundle.getMessage("Disable_versioning");
  
  
  public DisableVersioningTableModel()
  {
    statusRecords = new Vector();
    for (int i = 0; i < START_NUM_ROWS; i++)
      statusRecords.addElement(new StatusRecord());
    
    numRows = 0;
  }
  
  public String getColumnName(int col)
  {
    switch (col)
    {
      case 0:
        return TABLENAME;
      case 1:
        return DISABLEVERSIONING;
    }
    return "";
  }

  public int getColumnCount()
  {
    return NUM_COLUMNS;
  }

  /**
   * Returning Boolean for column 1 makes the JTable render and edit that column as a checkbox.
   */
  public Class getColumnClass(int col)
  {
    if (col == 0)
      return String.class;
    else
    if (col == 1)
      return Boolean.class;
    else
      return String.class;
  }

  public boolean isCellEditable(int row, int col)
  {
    if (col == 0)
    	return false;
    else
      return true;
  }
  
  public int getRowCount()
  {
    if (numRows < START_NUM_ROWS)
      return START_NUM_ROWS;
    
    return numRows;
  }

  public int getNumberOfRecords()
  {
    return numRows;
  }
  
  /**
   * Any failure, such as a row index past the end of the Vector, yields an empty string instead of
   * an exception.
   */
  public Object getValueAt(int row, int col)
  {
    try {
       StatusRecord rec = (StatusRecord)statusRecords.elementAt(row);
       switch (col)
       {
         case 0:
             return rec.tableName;
          case 1:
              return rec.disableVersion;
       }
       return "";
    }
    catch(Exception e)
    {
      return "";
    }
  }

  /**
   * A value must be a String for column 0 and a Boolean for column 1, or the cast throws; null
   * clears the field.
   */
  public void setValueAt(Object value, int row, int col)
  {
    StatusRecord rec = (StatusRecord)statusRecords.elementAt(row);
    if (value == null) {
      if (col == 0)
        rec.tableName = null;
      else if (col == 1)
        rec.disableVersion = null;
    }
    else
    {
      if (col == 0)
          rec.tableName = (String)value;
        else if (col == 1)
          rec.disableVersion = (Boolean)value;      
    }
   
    fireTableCellUpdated(row, col);
    
  }
  
  /**
   * Drops every record, reports rows 0 to oldRows-1 as deleted, then refills any padding rows.
   */
  public void clearData()
  {
     statusRecords.removeAllElements();
     int oldRows = numRows;
     numRows = 0;
     if (oldRows > START_NUM_ROWS)
       fireTableRowsDeleted(START_NUM_ROWS, oldRows-1);
     for (int i = 0; i < START_NUM_ROWS; i++)
     {
        statusRecords.addElement(new StatusRecord());
        fireTableRowsUpdated(i, i);
     }    
     numRows = 0;
  } 
  
  /**
   * An idx of -1 appends the new record; any other idx inserts after that row, so idx 2 places the
   * new record at row 3.
   */
  public void addStatusRow(int idx)
  {
    numRows++;
    if (idx == -1)
    {
      statusRecords.add(new StatusRecord());
      // numRows has already been incremented, so numRows-1 is the index of the appended row.
      fireTableRowsInserted(numRows-1, numRows-1);
    }
    else
    {
      statusRecords.insertElementAt(new StatusRecord(), idx+1);
      fireTableRowsInserted(idx+1, idx+1);
    }
  }

  /**
   * Same placement rules as the one-argument form, but the record is filled before it is inserted,
   * so the event reports a complete row.
   */
  public void addStatusRow(int idx, String tableName, Boolean disable)
  {
	  StatusRecord rec = new StatusRecord();
	  
	  rec.tableName = tableName;
	  rec.disableVersion = disable;
	  
    numRows++;
    if (idx  == -1)
    {
    	statusRecords.add(rec);
      fireTableRowsInserted(numRows-1, numRows-1);
    }
    else
    {
   	  statusRecords.insertElementAt(rec, idx+1);
      fireTableRowsInserted(idx+1, idx+1);
    }
  }
  
  /**
   * Removes one record and decrements the count; if the count falls below START_NUM_ROWS, a blank
   * record is appended to keep the minimum.
   */
  public void deleteStatusRow(int idx)
  {
    statusRecords.removeElementAt(idx);
    fireTableRowsDeleted(idx, idx);
    numRows--;
    if (numRows < START_NUM_ROWS)
    {
      statusRecords.addElement(new StatusRecord());
      fireTableRowsInserted(numRows, numRows);
      numRows++;
    }
  }
  
 
  /**
   * Mutable holder for one row; both fields start null until they are set.
   */
  class StatusRecord
  {
    String tableName = null;
    Boolean disableVersion = null;
  }
}
