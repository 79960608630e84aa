/*
 * Backs a read-only Swing table where each row holds a name string, a primary-key icon and a
 * version-enabled icon. Callers build rows with addStatusRow, remove them with deleteStatusRow or
 * clearData, and each of these fires the matching AbstractTableModel event so an attached JTable
 * refreshes. The row count lives in numRows alongside the statusRecords vector, and every mutating
 * method updates both together.
 */
package oracle.spatial.edit.ui;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class VersioningTableModel extends AbstractTableModel
{
  /**
   * Row records in display order; a table row index is used directly as an index into this vector.
   */
  Vector statusRecords = null;
  protected static int NUM_COLUMNS = 3;
  protected static int START_NUM_ROWS = 0;
  /**
   * Count of real rows; with START_NUM_ROWS at zero it equals the vector size as long as rows
   * change only through this class's methods.
   */
  protected int numRows = 0;
  static final String TABLENAME = MessagesBundle.getMessage("Layer_name");
  static final String PRIMARYKEY = MessagesBundle.getMessage("Primary_key");
  static final String VERSIONENABLED = MessagesBundle.getMessage("Version_enabled");
  
  public VersioningTableModel()
  {
    statusRecords = new Vector();
    for (int i = 0; i < START_NUM_ROWS; i++)
    {
      statusRecords.addElement(new StatusRecord());
    }
    numRows = 0;
  }


  public String getColumnName(int col)
  {
    switch (col)
    {
    case 0:
		return TABLENAME;
    case 1:
		return PRIMARYKEY;
    case 2:
		return VERSIONENABLED;
    default:
      return "";
    }
  }

  public int getColumnCount()
  {
    return NUM_COLUMNS;
  }

  public Class getColumnClass(int col)
  {
    if (col == 0) // Table name
    {
      return String.class;
    }
    else if (col == 1) // Primary key icon
    {
      return ImageIcon.class;
    }
    else if (col == 2) // Version enabled icon
    {
      return ImageIcon.class;
    }

    return String.class;
  }

  public boolean isCellEditable(int row, int col)
  {
    return false;
  }

  /**
   * Never reports fewer than START_NUM_ROWS, so blank placeholder rows stay visible when few real
   * rows exist.
   */
  public int getRowCount()
  {
    if (numRows < START_NUM_ROWS)
    {
      return START_NUM_ROWS;
    }
    else
    {
      return numRows;
    }
  }

  public int getNumberOfRecords()
  {
    return numRows;
  }

  /**
   * A row index outside the vector throws inside the try, and the catch turns it into an empty
   * string instead of failing the table's paint.
   */
  public Object getValueAt(int row, int col)
  {
    try
    {
      StatusRecord rec = (StatusRecord)statusRecords.elementAt(row);

      switch (col)
      {
      case 0: // Table name
        return rec.tablename;
      case 1: // Primary key icon
        return rec.primarykey;
      case 2: // Version enabled icon
        return rec.versionenabled;
      default:
        return "";
      }
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * The value is cast to the column's declared class, so a String in column 1 or 2 throws
   * ClassCastException; columns past 2 change nothing but still fire an update.
   */
  public void setValueAt(Object value, int row, int col)
  {
    StatusRecord rec = (StatusRecord)statusRecords.elementAt(row);

    if (value == null)
    {
      if (col == 0) // Table name
      {
        rec.tablename = null;
      }
      else if (col == 1) // Primary key icon
      {
        rec.primarykey = null;
      }
      else if (col == 2) // Version enabled icon
      {
        rec.versionenabled = null;
      }
    }
    else
    {
      if (col == 0) // Table name
      {
        rec.tablename = (String)value;
      }
      else if (col == 1) // Primary key icon
      {
        rec.primarykey = (ImageIcon)value;
      }
      else if (col == 2) // Version enabled icon
      {
        rec.versionenabled = (ImageIcon)value;
      }
    }

    fireTableCellUpdated(row, col);
  }

  /**
   * The vector is emptied before events fire, so listeners already see zero records; only rows
   * beyond the placeholder minimum are reported deleted, and refilled placeholders are reported as
   * updated.
   */
  public void clearData()
  {
    statusRecords.removeAllElements();
    int oldRows = numRows;
    numRows = 0;

    if (oldRows > START_NUM_ROWS)
    {
      fireTableRowsDeleted(START_NUM_ROWS, oldRows - 1);
    }

    for (int i = 0; i < START_NUM_ROWS; i++)
    {
      statusRecords.addElement(new StatusRecord());
      fireTableRowsUpdated(i, i);
    }

    numRows = 0;
  }


  /**
   * An idx of -1 appends; any other idx inserts after that row, e.g. idx 2 places the new row at
   * index 3 and reports index 3 inserted.
   */
  public void addStatusRow(int idx)
  {
    numRows++;
    if (idx == -1)
    {
      statusRecords.add(new StatusRecord());
      fireTableRowsInserted(numRows - 1, numRows - 1);
    }
    else
    {
      statusRecords.insertElementAt(new StatusRecord(), idx + 1);
      fireTableRowsInserted(idx + 1, idx + 1);
    }
  }

  public void addStatusRow(int idx, String table, ImageIcon pkey, ImageIcon versioned)
  {
    StatusRecord rec = new StatusRecord();

    rec.tablename = table;
    rec.primarykey = pkey;
    rec.versionenabled = versioned;

    numRows++;
    if (idx == -1)
    {
      statusRecords.add(rec);
      fireTableRowsInserted(numRows - 1, numRows - 1);
    }
    else
    {
      statusRecords.insertElementAt(rec, idx + 1);
      fireTableRowsInserted(idx + 1, idx + 1);
    }
  }

  public void deleteStatusRow(int idx)
  {
    statusRecords.removeElementAt(idx);
    fireTableRowsDeleted(idx, idx);
    numRows--;

    // Tops the table back up with an empty record when removal drops it below the placeholder
    // minimum.
    if (numRows < START_NUM_ROWS)
    {
      statusRecords.addElement(new StatusRecord());
      fireTableRowsInserted(numRows, numRows);
      numRows++;
    }
  }

  /**
   * Holder for one row's three column values, read and written by column index.
   */
  class StatusRecord
  {
    String tablename = null;
    ImageIcon primarykey = null;
    ImageIcon versionenabled = null;
  }
}
