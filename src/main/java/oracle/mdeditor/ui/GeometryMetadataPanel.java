/*
 * Edits the metadata of one geometry column: a table name, a column name, an SRID and a list of
 * dimensions, each with a name, minimum, maximum and tolerance. The three text fields hold the
 * first values, while the dimensions live in a GeometryMetadataTableModel shown in a
 * single-selection table. Callers fill the panel through the setters and addDimension, and read it
 * back through the getters, which pass the dimension arrays on from the model. Row selection
 * drives the Remove button: every selection change calls updateButtonStatus, and both the add and
 * remove paths reset the selection so it follows the edited row.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class GeometryMetadataPanel extends JPanel
{
  /**
   * Package-visible model shared by the table and by every dimension getter; rows added or removed
   * here appear in jTable1 through the model's table events.
   */
  GeometryMetadataTableModel tableModel  = new GeometryMetadataTableModel();
  private JTable jTable1      = new JTable(tableModel);
  private JScrollPane jScrollPane1 = new JScrollPane(jTable1);

  private JLabel tableLabel   = new JLabel();
  private JTextField tableTxt = new JTextField();

  private JLabel columnLabel  = new JLabel();
  private JTextField columnTxt= new JTextField();

  private JLabel sridLabel   = new JLabel();
  private JTextField sridTxt = new JTextField();
	
  private JLabel dimarrayLabel  = new JLabel();
  private JButton adddimButton  = new JButton();
  private JButton remdimButton  = new JButton();

  public GeometryMetadataPanel()
  {
    try
    {
      // If building the layout throws, the exception is only printed and the panel keeps whatever
      // components were added before the failure.
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    this.setLayout(new GridBagLayout());
    this.setSize(new Dimension(392, 256));
    this.setPreferredSize(new Dimension(370, 250));
    this.setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Metadata")));
 
    tableLabel.setText(MessagesBundle.getMessage("Label_geometry_table"));
    columnLabel.setText(MessagesBundle.getMessage("Label_geometry_column"));
    sridLabel.setText(MessagesBundle.getMessage("Label_srid"));
    dimarrayLabel.setText(MessagesBundle.getMessage("Dimension_array"));

    adddimButton.setText(MessagesBundle.getMessage("Add"));
    adddimButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      adddimButton_actionPerformed(e);
    }
    });
 

    remdimButton.setText(MessagesBundle.getMessage("Remove"));
    remdimButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      remdimButton_actionPerformed(e);
    }
    });
 

    this.add(tableLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
         ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    this.add(tableTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
         ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 0, 0));

    this.add(columnLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
         ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    this.add(columnTxt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
         ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));

    this.add(sridLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
         ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    this.add(sridTxt, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
         ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));

    this.add(dimarrayLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
         ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 10, 0, 0), 0, 0));
    // Both buttons share grid cell (1,3); the Remove button's 70-pixel left inset places it to the
    // right of Add instead of on top of it.
    this.add(adddimButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
         ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 10, 0, 0), 0, 0));
    this.add(remdimButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
         ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 70, 0, 0), 0, 0));

    // The table spans both columns and takes all spare width and height, so resizing the panel
    // grows the dimension list while the label rows keep their height.
    this.add(jScrollPane1, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0
         ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));


    jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jTable1.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Every selection change, including those made in code by the add and remove handlers,
        // comes through here, so the Remove button is enabled exactly when a row is selected.
        updateButtonStatus();
      }
    });

    // Column 3 holds the tolerance; only it gets the scientific-notation renderer, while the other
    // columns keep the defaults for their declared classes.
    jTable1.getColumnModel().getColumn(3).setCellRenderer(new NumberFormatCellRenderer());
  }
 

  public String getGeometryTable()
  {
     // Returns null for an empty or all-blank field, otherwise the text without surrounding
     // spaces; for example "  ROADS " yields "ROADS".
     if (tableTxt.getText() == null || tableTxt.getText().trim().length() == 0)
      return null;
     else
      return tableTxt.getText().trim();
  }

  public void setGeometryTable(String table)
  {
     // A null argument is ignored, so the field keeps its previous text rather than being cleared.
     if (table == null)
       return;
     tableTxt.setText(table);
  }

  public String getGeometryColumn()
  {
     if (columnTxt.getText() == null || columnTxt.getText().trim().length() == 0)
      return null;
     else
      return columnTxt.getText().trim();
  }

  public void setGeometryColumn(String column)
  {
     // Same null rule as setGeometryTable.
     if (column == null)
       return;
     columnTxt.setText(column);
  }

  public void setSRID(long srid)
  {
    // Uses the default-locale format, which can insert grouping separators: in an English locale
    // 8307 is shown as 8,307.
    NumberFormat nf = NumberFormat.getInstance();
  
    sridTxt.setText(nf.format(srid));
  }

  public long getSRID()
  {
    NumberFormat nf = NumberFormat.getInstance();
    try
    {
      // Parsing with the same default-locale format accepts the grouped text written by setSRID,
      // so 8,307 reads back as 8307; NumberFormat.parse stops at the first character it cannot
      // use, so trailing text after the digits is ignored.
      return nf.parse(sridTxt.getText()).longValue();
    }
    catch(Exception e)
    {
      // Empty or unparsable text, which makes parse throw, yields -1.
      return -1;
    }
  }

  //add the the dimension array
  public void addDimension(String name, double min, double max, double tol)
  {
     // Index -1 makes the model append; selecting the new last row fires the selection listener,
     // which enables Remove.
     tableModel.addRow(-1, name, min, max, tol);
     int count = tableModel.getRowCount();
     jTable1.setRowSelectionInterval(count -1, count -1);
  }

  private void adddimButton_actionPerformed(ActionEvent e)
  {
    // A new dimension starts with an empty name, range 0 to 1 and tolerance 0.000005, which the
    // tolerance renderer displays as 5.E-6.
    tableModel.addRow(-1, "", 0, 1, 0.000005);
    int count = tableModel.getRowCount();
    jTable1.setRowSelectionInterval(count -1, count -1);
  }

  private void remdimButton_actionPerformed(ActionEvent e)
  {
      int selRow = jTable1.getSelectedRow();

      if (selRow < 0)
          return;
      
      // Any in-progress edit is cancelled first, so the editor's pending value is discarded
      // instead of being written to a row index that the deletion shifts or removes.
      if (jTable1.isEditing())
          jTable1.getCellEditor().cancelCellEditing();

      tableModel.deleteRow(selRow);
      
      int nrows = tableModel.getRowCount();
      if (nrows > 0)
      {
        // Selection moves to the row that took the deleted one's place, or to the new last row
        // when the last row was removed: with three rows, deleting row 2 selects row 1, and
        // deleting row 0 selects the former row 1, now at index 0.
        if(selRow == nrows)
            jTable1.setRowSelectionInterval(nrows-1, nrows-1);
        else
            jTable1.setRowSelectionInterval(selRow, selRow);
      }

      // Recomputed here as well so the button state is also set when no row remains to be
      // selected.
      updateButtonStatus();
  }

  private void updateButtonStatus()
  {
    int selRow = jTable1.getSelectedRow();

    if (selRow < 0)
    {
      remdimButton.setEnabled(false);
    }
    else
    {
      remdimButton.setEnabled(true);
    }
  }

  public int getNumberofDimensions()
  {
      return tableModel.getRowCount();
  }

  /**
   * The dimension getters return the model's arrays in table row order; each returns null when the
   * table has no rows.
   */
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

  private class NumberFormatCellRenderer extends DefaultTableCellRenderer
  {
    /**
     * Pattern 0.E0 writes one significant digit in scientific form with the decimal point always
     * shown; the model keeps the full value, only the displayed text is shortened.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.E0");

    public NumberFormatCellRenderer() 
    {
      super();
    }

    public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected, 
                                                 boolean hasFocus,
                                                 int row,
                                                 int column) 
    {
      // The superclass call sets colours, font and border for the selection and focus state; the
      // text it derives from value is then replaced by the formatted number.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      setText(decimalFormat.format(value));
      return this;
    }
  }
}
