/*
 * Keeps a bounded history of map views, each a centre point, a size and a flag, and steps back and
 * forth through it with two toolbar buttons. currentArea indexes the entry in use and is -1 while
 * the history is empty. addArea inserts after it, prev and next move it, and each change ends in
 * updateButtonStatus so the buttons follow the index. The getters read the current entry and
 * return NaN or false when there is none.
 */
package oracle.mdeditor.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToolBar;

import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class PrevNextCoveragePanel extends JToolBar
{
  /**
   * This caps the number of stored entries; once the cap is exceeded, addArea drops the oldest
   * entry.
   */
  protected int maxItems = 10;
  protected Vector<AreaDefinition> areas = new Vector<AreaDefinition>();
  protected JButton prevButton = new JButton(Icons.getIcon("shuttleleft_ena.png"));
  protected JButton nextButton = new JButton(Icons.getIcon("shuttleright_ena.png"));
  protected int currentArea = -1;

  public PrevNextCoveragePanel()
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

  protected void jbInit() throws Exception
  {
    this.setLayout(new GridBagLayout());
    this.setRollover(true);
    this.setBorder(BorderFactory.createEmptyBorder());
    prevButton.setToolTipText(MessagesBundle.getMessage("Tooltip_previous_map"));
    prevButton.addActionListener
      (new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        prevButton_actionPerformed(e);
      }
    });
    nextButton.setToolTipText(MessagesBundle.getMessage("Tooltip_next_map"));
    nextButton.addActionListener
      (new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        nextButton_actionPerformed(e);
      }
    });
    this.add(prevButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(nextButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    updateButtonStatus();
  }

  /**
   * Values below 1 are ignored; an accepted value also clears the whole history.
   */
  public void setMaxItems(int items)
  {
    if (items < 1)
      return;
    this.maxItems = items;
    clear();
  }

  public void clear()
  {
    areas.clear();
    currentArea = -1;
    updateButtonStatus();
  }

  public double getCenterX()
  {
    if (currentArea < 0)
      return Double.NaN;
    AreaDefinition area = areas.get(currentArea);
    return area.centerX;
  }

  public double getCenterY()
  {
    if (currentArea < 0)
      return Double.NaN;
    AreaDefinition area = areas.get(currentArea);
    return area.centerY;
  }

  public double getAreaSize()
  {
    if (currentArea < 0)
      return Double.NaN;
    AreaDefinition area = areas.get(currentArea);
    return area.size;
  }

  public boolean isScaleSize()
  {
    if (currentArea < 0)
      return false;
    AreaDefinition area = areas.get(currentArea);
    return area.scaleSize;
  }

  public void prev()
  {
    // Does nothing at the first entry or when the history is empty.
    if (this.currentArea <= 0)
      return;
    currentArea--;
    updateButtonStatus();
  }

  public void next()
  {
    // With an empty history, -1 >= -1 holds, so this also returns.
    if (currentArea >= areas.size() -1)
      return;
    currentArea++;
    updateButtonStatus();
  }

  /**
   * An area equal to the current entry in all four fields is not added again; NaN never compares
   * equal, so an area with a NaN field is always added.
   */
  public void addArea(double centerX, double centerY, double size, boolean scaleSize)
  {
    if (currentArea > -1)
    {
      AreaDefinition area = areas.get(currentArea);
      if (area.centerX == centerX && area.centerY == centerY && area.size == size && area.scaleSize == scaleSize )
        return;
    }
    AreaDefinition newarea = new AreaDefinition();
    newarea.centerX = centerX;
    newarea.centerY = centerY;
    newarea.size = size;
    newarea.scaleSize = scaleSize;
    // Inserting after the current index keeps any later entries behind the new one: [A,B,C] at
    // index 0 plus D gives [A,D,B,C].
    areas.add(currentArea+1, newarea);
    // Removing the oldest entry shifts every index down by one, so the unchanged currentArea
    // already points at the new entry: with maxItems 3, [A,B,C] at index 2 plus D becomes
    // [A,B,C,D], then [B,C,D] with index 2 on D.
    if (areas.size() > maxItems)
      areas.remove(0);
    else
      currentArea++;
    updateButtonStatus();
  }

  public JButton getPreviousButton()
  {
    return prevButton;
  }

  public JButton getNextButton()
  {
    return nextButton;
  }

  private void prevButton_actionPerformed(ActionEvent e)
  {
  }

  private void nextButton_actionPerformed(ActionEvent e)
  {
  }

  public boolean hasValidArea()
  {
    if (currentArea > -1)
      return true;
    return false;
  }

  /**
   * Both buttons are off when there is no valid index or fewer than two entries; otherwise prev is
   * off only at index 0 and next only at the last index, so with three entries index 1 enables
   * both.
   */
  public void updateButtonStatus()
  {
    if (this.currentArea < 0 || this.currentArea > areas.size() -1 || areas.size() <= 1)
    {
      prevButton.setEnabled(false);
      nextButton.setEnabled(false);
    }
    else if (this.currentArea == 0)
    {
      prevButton.setEnabled(false);
      nextButton.setEnabled(true);
    }
    else if (this.currentArea == this.areas.size()-1)
    {
      prevButton.setEnabled(true);
      nextButton.setEnabled(false);
    }
    else
    {
      prevButton.setEnabled(true);
      nextButton.setEnabled(true);
    }
  }

  private class AreaDefinition
  {
    public double centerX = Double.NaN;
    public double centerY = Double.NaN;
    public double size = Double.NaN;
    public boolean scaleSize = false;
  }

}
