/*
 * Keeps an ordered list of attribute and value records as a two-column Swing table model, with a
 * parallel list of flags saying which value cells may be edited. Rows are appended with
 * addNewRecord, removed one at a time with removeRecord or all at once with clearData, and each
 * change fires the matching table event. The two lists must stay the same length, row for row.
 */
package oracle.mdeditor.ui;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Class representing table model as a vector of key/value records
 *
 */
public class AttributeValueTableModel extends AbstractTableModel
{
	Vector attrRecords = null;
	protected static int NUM_COLUMNS = 2;
	/**
	 * Number of placeholder rows kept on construction and after clearData; at 0 the table starts
	 * empty.
	 */
	protected static int START_NUM_ROWS = 0;
	/**
	 * Count of rows in attrRecords, kept in step with it by every add and remove.
	 */
	protected int numRows = 0;
	private String attributeColumn = MessagesBundle.getMessage("Attribute");
	private String valueColumn = MessagesBundle.getMessage("Value");
	protected Vector valueEditable = new Vector();

	public AttributeValueTableModel()
	{
		int i;
		attrRecords = new Vector();
		for (i=0; i<START_NUM_ROWS; i++) {
			attrRecords.addElement(new AttrRecord());
		}
		numRows = START_NUM_ROWS;
	}
	public String getColumnName(int col){
		switch(col) {
		case 0:
			return attributeColumn;
		case 1:
			return valueColumn;
		default:
			return "";
		}
	}

	public void setColumnName(int col, String colName)
	{
		if(colName == null || colName.trim().length() < 1)
			return;
		if(col < 0 || col > 1)
			return;
		switch(col) {
		case 0:
			attributeColumn = colName.trim();
			break;
		case 1:
			valueColumn = colName.trim();
			break;
		}
		fireTableStructureChanged();
	}

	public int getColumnCount() {
		return NUM_COLUMNS;
	}

	public Class getColumnClass(int col){
		if (col == 0)
			 return String.class;
		if (col == 1)
			 return String.class;
		return null;
	}
	/**
	 * Only the value column can be edited, and only when the row's flag is true; the attribute
	 * names are fixed.
	 */
	public boolean isCellEditable(int row, int col)
	{
		if (col==1 && ((Boolean)valueEditable.get(row)).booleanValue())
			return true;
		return false;
	}
	/**
	 * Replaces the row's flag in place; rows outside 0 to numRows-1 are ignored.
	 */
	public void setValueEditable(int row, boolean edit)
	{
		if (row < 0 || row >= numRows)
			return;
		valueEditable.remove(row);
		valueEditable.add(row, new Boolean(edit));
	}
	public int getRowCount() {
		if (numRows < START_NUM_ROWS)
			return START_NUM_ROWS;
		return numRows;
	}
	/**
	 * A row beyond the records makes elementAt throw, which is caught, so such a cell reads as an
	 * empty string.
	 */
	public Object getValueAt(int row, int col) {
		try {
			AttrRecord t = (AttrRecord) attrRecords.elementAt(row);
			switch(col) {
			case 0:
				return t.attribute;
			case 1:
				return t.value;
			default:
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Unlike getValueAt, this method does not catch an out-of-range row, and the exception reaches
	 * the caller. Columns other than 0 and 1 are ignored without an event.
	 */
	public void setValueAt(Object value, int row, int col) {
		AttrRecord rr = (AttrRecord) attrRecords.elementAt(row);
		switch(col) {
		case 0:
			rr.attribute = (String) value;
			fireTableCellUpdated(row, col);
			break;
		case 1:
			rr.value = (String) value;
			fireTableCellUpdated(row, col);
			break;
		}

	}
	public void clearData() {
		int k;
		valueEditable.clear();
		attrRecords.removeAllElements();
		int oldRows = numRows;
		numRows = START_NUM_ROWS;
		// The deletion event spans every former row, 0 to oldRows-1, and is fired after the
		// records are gone.
		if (oldRows > START_NUM_ROWS)
	    		fireTableRowsDeleted(START_NUM_ROWS, oldRows-1);
		for (k=0; k<START_NUM_ROWS; k++) 
	    		attrRecords.addElement(new AttrRecord());
		if (START_NUM_ROWS > 0)
			fireTableRowsUpdated(0, START_NUM_ROWS-1);
	}
	/**
	 * Appends at the end and fires an insert for the new last index, so with two rows the new
	 * record becomes row 2.
	 */
	public void addNewRecord(String attribute, String value, boolean edit) {
        	AttrRecord newrec = new AttrRecord();
			newrec.attribute = attribute;
			newrec.value = value;
		attrRecords.add(newrec);
		numRows++;
		valueEditable.add(new Boolean(edit));
		fireTableRowsInserted(numRows-1, numRows-1);
	}

    /**
     * Keeps records and flags aligned by removing the same index from both; out-of-range indexes
     * are ignored.
     */
    public void removeRecord(int idx)
    {
            if(idx < 0 || idx >= numRows)
                    return;
            attrRecords.remove(idx);
            numRows--;
            valueEditable.remove(idx);
            fireTableRowsDeleted(idx, idx);
    }

	class AttrRecord
	{
		String attribute = null;
		String value = null;
	}
  
}
