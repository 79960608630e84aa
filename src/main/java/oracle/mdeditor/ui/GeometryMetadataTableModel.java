/*
 * Stores the dimension rows behind the metadata panel's table as a Vector of ParamAttrRecord
 * objects, each holding a name and three Double values. The counter numRows is kept alongside the
 * Vector: addRow, deleteRow and clearRows change both and fire the matching table events so an
 * attached JTable stays in step. setValueAt turns edited cell values into record fields, and the
 * array getters copy one field from every row for callers that read the metadata back.
 */
package oracle.mdeditor.ui;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class GeometryMetadataTableModel extends AbstractTableModel
{
  Vector attrRecords = null;
  /**
   * Four columns map to name, minimum, maximum and tolerance in getColumnName, getColumnClass and
   * getValueAt.
   */
  protected static int NUM_COLUMNS = 4;
  /**
   * With START_NUM_ROWS at 0 the model begins empty and the padding loops in the constructor and
   * clearRows add nothing.
   */
  protected static int START_NUM_ROWS = 0;
  /**
   * Row count tracked separately from attrRecords; every method that adds or removes records
   * adjusts it.
   */
  protected int numRows = 0;
  
  static final String nameValue = MessagesBundle.getMessage("Name");
  static final String minValue = MessagesBundle.getMessage("Minimum_value");
  static final String maxValue = MessagesBundle.getMessage("Maximum_value");
  static final String tolValue = MessagesBundle.getMessage("Tolerance");

  public GeometryMetadataTableModel()
  {
    super();

    attrRecords = new Vector();

    for (int i=0; i < START_NUM_ROWS; i++) 
    {
      //add the initial rows
      attrRecords.addElement(new ParamAttrRecord());
    }
    numRows = START_NUM_ROWS;

  }
  

  public String getColumnName(int col)
  {
    switch (col) 
    {
      case 0:
        return nameValue;

      case 1:
        return minValue;

      case 2:
        return maxValue;

      case 3:
        return tolValue;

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
    // Declaring Double for the last three columns makes JTable use its numeric editor and
    // right-aligned number renderer for them.
    if (col == 0)
      return String.class;
    else if (col == 1)
      return Double.class;
    else if (col == 2)
      return Double.class;
    else if (col == 3)
      return Double.class;
    else      
      return Object.class;
  }

  public boolean isCellEditable(int row, int col)
  {
    return true;
  }

  public int getRowCount() 
  {
    // Never reports fewer than START_NUM_ROWS rows.
    if (numRows < START_NUM_ROWS) 
    {
      return START_NUM_ROWS;
    }
    else
    {
      return numRows;
    }
  }

  public Object getValueAt(int row, int col)
  {
    try 
    {
      // An index outside the Vector throws, and the catch turns that into an empty string.
      ParamAttrRecord t = (ParamAttrRecord)attrRecords.elementAt(row);

      switch(col) 
      {
        case 0:
          return t.name;
        case 1:
          return t.min;
        case 2:
          return t.max;
        case 3:
          return t.tol;
        default:
          return "";
      }
    }
    catch (Exception e)
    {
      return "";
    }
  }
 
  public void setValueAt(Object value, int row, int col)
  { 
    Double sc = null;
    ParamAttrRecord tr = (ParamAttrRecord)attrRecords.elementAt(row);

    // An empty or blank entry clears the field to null instead of storing an empty value.
    if (value == null || value.toString().trim().length() == 0)
    {
      // set value to null
      if (col == 0)
        tr.name = null;
      else if (col == 1)
        tr.min = null;
      else if (col == 2)
        tr.max = null;
      else if (col == 3)
        tr.tol = null;
    }
    else
    {
      // Values go through toString, so both a Double from the numeric editor and a String are
      // accepted; for example the text "0.5" becomes Double 0.5 in the minimum column.
      if (col == 0)
          tr.name = value.toString();
      else if (col == 1)
        tr.min = Double.valueOf(value.toString());
      else if (col == 2)
        tr.max = Double.valueOf(value.toString());
      else if (col == 3)
        tr.tol = Double.valueOf(value.toString());
    }

    //need to catch parse exception while setting the value
    fireTableCellUpdated(row, col);
  }

  public void clearRows()
  {
    attrRecords.removeAllElements();

    if (numRows > START_NUM_ROWS) 
    {
      // Listeners are told about removed rows START_NUM_ROWS to numRows-1 before numRows is reset.
      fireTableRowsDeleted(START_NUM_ROWS, numRows - 1);
    }

    for (int i=0; i < START_NUM_ROWS; i++) 
    {
      attrRecords.addElement(new ParamAttrRecord());
    }

    fireTableRowsUpdated(0, START_NUM_ROWS - 1);

    numRows = START_NUM_ROWS;
  }

  public String[] getDimNameValues()
  {
    // Each array getter returns null when there are no rows, otherwise one entry per row in
    // display order.
    if (numRows < 1)
      return null;

    String[] attrs = new String[numRows];

    for(int i=0; i < numRows; i++) 
    {
      ParamAttrRecord tr = (ParamAttrRecord)attrRecords.elementAt(i);
      attrs[i] = tr.name;
    }
    
    return attrs;
  }

  //get the array of min doubles
  public double[] getMinValues()
  {
    if (numRows < 1)
      return null;

    double[] attrs = new double[numRows];

    for(int i=0; i < numRows; i++) 
    {
      ParamAttrRecord tr = (ParamAttrRecord)attrRecords.elementAt(i);
      attrs[i] = tr.min.doubleValue();
    }
    
    return attrs;
  }

  //get the array of max doubles
  public double[] getMaxValues()
  {
    if (numRows < 1)
      return null;

    double[] attrs = new double[numRows];

    for(int i=0; i < numRows; i++) 
    {
      ParamAttrRecord tr = (ParamAttrRecord)attrRecords.elementAt(i);
      attrs[i] = tr.max.doubleValue();
    }
    
    return attrs;
  }

  //get the array of tolerance doubles
  public double[] getToleranceValues()
  {
    if (numRows < 1)
      return null;

    double[] attrs = new double[numRows];

    for( int i=0; i < numRows; i++) 
    {
      ParamAttrRecord tr = (ParamAttrRecord)attrRecords.elementAt(i);
      attrs[i] = tr.tol.doubleValue();
    }
    
    return attrs;
  }


  public void addRow(int idx, String name, double min, double max, double tol)
  {
    ParamAttrRecord trec = new ParamAttrRecord();
    trec.name = name;
    trec.min = new Double(min);
    trec.max = new Double(max);
    trec.tol = new Double(tol);

    // Index -1 appends; any other index inserts just after that row, so idx 0 puts the new record
    // at position 1.
    if (idx == -1)
    {
      // add a record and fire event to add a row at end of table
      attrRecords.add(trec);
      // numRows has not yet been incremented, so it equals the index of the appended row: with two
      // rows the new one is row 2.
      fireTableRowsInserted(numRows, numRows);
    } 
    else
    { 
      // add a row after idx and fire event
      attrRecords.insertElementAt(trec, idx + 1);
      fireTableRowsInserted(idx + 1, idx + 1);
    }
    
    numRows ++;
  }

  public void deleteRow(int idx)
  {
  
    // Out-of-range indexes are ignored, leaving the Vector, the counter and listeners untouched.
    if (idx < 0 || idx >= numRows)
      return;
    
    attrRecords.remove(idx);
    
    fireTableRowsDeleted(idx, idx);
    
    numRows--;
  }
  
  /**
   * One table row; fields start null and become null again when a cell is cleared, which is why
   * the numbers are boxed Doubles.
   */
  class ParamAttrRecord
  {
    String name = null;
    Double min = null;
    Double max = null;
    Double tol = null;
  }
}
