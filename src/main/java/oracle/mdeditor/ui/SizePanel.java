/*
 * Lays out a size label, a text field for a number and a unit combo box in one row, with fillers
 * that keep them at the top left. The number is formatted and parsed with the default locale's
 * NumberFormat, and the combo holds "px", "pt" and the SRS distance units, lowercased and sorted.
 * "px" is selected at startup.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.SRS;

/**
 * Convenience class for a label, text box, and unit combo box
 */
public class SizePanel extends JPanel
{
  private JLabel jLabel1 = new JLabel();
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private JTextField sizeTxt = new JTextField();
  private JComboBox unitCombo = new JComboBox();
  private JLabel jLabelFillerX = new JLabel();
  private JLabel jLabelFiller = new JLabel();

  public SizePanel()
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
    this.setLayout(gridBagLayout1);
    // setSize gives only an initial size; the parent's layout manager can still size the panel
    // from its preferred size.
    this.setSize(new Dimension(190, 22));
    
    jLabel1.setText(MessagesBundle.getMessage("Label_size"));
    unitCombo.setToolTipText(MessagesBundle.getMessage("Tooltip_size_unit"));
    
    // An internal padding of 50 widens the text field past its empty preferred width.
    this.add(sizeTxt, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 50, 0));
    this.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(unitCombo, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    // The fillers carry the only weights, one vertical in row 1 and one horizontal in column 3, so
    // all extra space goes to them.
    this.add(jLabelFiller, new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jLabelFillerX, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    this.fillUnitCombo();
  }

  public void setSizeValue(double size)
  {
    // Uses the default locale, so 1.5 shows as "1,5" in locales with a decimal comma, and
    // getSizeValue parses it back the same way.
    NumberFormat nf = NumberFormat.getInstance();
    this.sizeTxt.setText(nf.format(size));
  }

  public double getSizeValue()
  {
    NumberFormat nf = NumberFormat.getInstance();
    try
    {
      // NumberFormat.parse reads the leading number and ignores any trailing text, so "12px" gives
      // 12.
      return nf.parse(this.sizeTxt.getText()).doubleValue();
    }
    catch (Exception e)
    {
      // Text that cannot be parsed, including an empty field, gives 12 instead of an error.
      return 12;
    }
  }
  
  public void setSizeLabel(String size)
  {
    this.jLabel1.setText(size);
  }
  
  @SuppressWarnings("unchecked")
  private void fillUnitCombo()
  {
    unitCombo.removeAllItems();
    
    ArrayList<String> list = new ArrayList<String>();
    list.add("px");
    list.add("pt");
    
    // now fill up with SRS ones
    Hashtable ulist = SRS.getDistanceUnitList();
    // The keys are cast to String and lowercased so that they match the lowercase lookups in
    // setUnit.
    Enumeration e = ulist.keys();
    
    while (e.hasMoreElements())
    {
      list.add(((String)e.nextElement()).toLowerCase());
    }
    
    // Sorting is alphabetical over all entries, so "px" and "pt" mix in with the SRS units and
    // need not come first.
    Collections.sort(list);
    
    for (int i=0; i<list.size(); i++)
    {
      unitCombo.addItem(list.get(i));
    }
    
    // Selects the default unit "px" once the list is filled.
    setUnit(null);
  }
  
  /**
   * Method that gets the selected unit in the combo
   * @return
   */
  public String getUnit()
  {
    if (unitCombo.getSelectedIndex() < 0)
      return null;
    // The text of the selected entry, which fillUnitCombo always stores in lowercase.
    return unitCombo.getSelectedItem().toString();
  }
  
  /**
   * Method that sets the unit in the combo
   * @param unit
   */
  public void setUnit(String unit)
  {
    if (unit == null || unit.trim().length() == 0)
      unit = "px";
    // On a non-editable JComboBox, a unit that is not in the list leaves the current selection as
    // it is; null or blank text selects "px".
    unitCombo.setSelectedItem(unit.toLowerCase());
  }
  
  /**
   * Conv method to set the unit combo enabled 
   * @param edit
   */
  public void setUnitEnabled(boolean edit)
  {
    unitCombo.setEnabled(edit);
  }
  
  /**
   * Conv method to set the unit combo visible 
   * @param visible
   */
  public void setUnitVisible(boolean visible)
  {
    unitCombo.setVisible(visible);
  }
  
  /**
   * Enables all components
   */
  public void enableAll()
  {
    sizeTxt.setEnabled(true);
    unitCombo.setEnabled(true);
  }
  
  /**
   * Disables all components
   */
  public void disableAll()
  {
    sizeTxt.setEnabled(false);
    unitCombo.setEnabled(false);
  }

}
