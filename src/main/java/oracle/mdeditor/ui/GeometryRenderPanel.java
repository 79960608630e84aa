/*
 * Combines a toolbar of map navigation controls with a GeometryViewPanel drawing area below it.
 * The toolbar is an inner class that reads the outer panel's drawPane, so each mode button passes
 * its action string straight to the view through setAction, and the Zoom All button asks the view
 * to render its data again. The current mode is kept in the toolbar's action field and mirrored by
 * a ButtonGroup so that at most one mode toggle appears pressed. Other code reaches the view
 * through getGeometryViewPanel and turns the identify mode on or off through
 * enableSelectionButton.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class GeometryRenderPanel extends JPanel
{
  private NavigationToolBar toolPane = null;
  private GeometryViewPanel drawPane = null;

  public GeometryRenderPanel()
  {
    try
    {
      // The toolbar is created before drawPane is assigned, which works because its handlers read
      // drawPane only when a button is pressed; any exception here is printed and the panel is
      // left without its layout.
      toolPane = new NavigationToolBar();
      drawPane = new GeometryViewPanel();

      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void jbInit()
  {
    this.setSize(500, 400);
    this.setLayout(new GridBagLayout());

    this.setSize(new Dimension(518, 474));

    // The view asks for 800 by 600 pixels but, with both weights at 1.0 and BOTH fill, it takes
    // whatever space remains below the toolbar.
    drawPane.setPreferredSize(new Dimension(800,600));

    toolPane.setMinimumSize(new Dimension(339, 32));
    toolPane.setBorderPainted(false);

    // The toolbar has weighty 0, so extra vertical space goes to the view and the toolbar only
    // stretches horizontally.
    this.add(toolPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
    this.add(drawPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public GeometryViewPanel getGeometryViewPanel()
  {
    return drawPane;
  }

  /**
   * Forwards to the toolbar, which also clears an active identify mode when disabling.
   */
  public void enableSelectionButton(boolean enable)
  {
    toolPane.enableSelectionButton(enable);
  }

  class NavigationToolBar extends JToolBar 
  {
    public static final String IDENTIFY = "identify";
    public static final String ZOOMALL = "zoomall";
    public static final String ZOOMIN = "zoomin";
    public static final String ZOOMOUT = "zoomout";
    public static final String ZOOMBOX = "zoombox";
    public static final String PAN = "pan";

    protected JToggleButton identify = new JToggleButton(Icons.getIcon("selectobject_qualifier.png"));
    protected JButton zoomAll = new JButton(Icons.getIcon("zoomall.png"));
    protected JToggleButton zoomIn = new JToggleButton(Icons.getIcon("zoomin.gif"));
    protected JToggleButton zoomOut = new JToggleButton(Icons.getIcon("zoomout.gif"));
    protected JToggleButton zoomBox = new JToggleButton(Icons.getIcon("zoombox.gif"));
    protected JToggleButton pan = new JToggleButton(Icons.getIcon("pan.gif"));
    protected Object []  buttons = {identify, zoomAll, zoomIn, zoomOut, zoomBox, pan};
    /**
     * Member of buttonGroup but never added to the toolbar; selecting it makes the group deselect
     * every visible mode toggle.
     */
    private JToggleButton clearButton = new JToggleButton();
    /**
     * Name of the current mode, one of the constants above, or null when none is active; zoomAll
     * never changes it.
     */
    protected String action  = null;
    protected GridBagLayout gridBagLayout1 = new GridBagLayout();

    protected ButtonGroup buttonGroup = new ButtonGroup();


    public NavigationToolBar() 
    {
      try
      {
        jbInit();
      }
      catch(Exception e)
      {
          e.printStackTrace();
      } 
    }

    protected void jbInit() throws Exception
    {
      setSize(new Dimension(399, 24));
      // zoomAll is left out of the group because it is a plain button that triggers a redraw
      // rather than a mode.
      buttonGroup = new ButtonGroup();
      buttonGroup.add(identify);
      buttonGroup.add(zoomIn);
      buttonGroup.add(zoomOut);
      buttonGroup.add(zoomBox);
      buttonGroup.add(pan);
      buttonGroup.add(clearButton);
      this.setRollover(true);
      identify.setToolTipText(MessagesBundle.getMessage("Tooltip_identify"));
      identify.setActionCommand(IDENTIFY);
      zoomAll.setToolTipText(MessagesBundle.getMessage("Tooltip_zoom_all"));
      zoomAll.setActionCommand(ZOOMALL);
      zoomIn.setToolTipText(MessagesBundle.getMessage("Tooltip_zoom_in"));
      zoomIn.setActionCommand(ZOOMIN);
      zoomOut.setToolTipText(MessagesBundle.getMessage("Tooltip_zoom_out"));
      zoomOut.setActionCommand(ZOOMOUT);
      zoomBox.setToolTipText(MessagesBundle.getMessage("Tooltip_zoom_box"));
      zoomBox.setActionCommand(ZOOMBOX);
      pan.setToolTipText(MessagesBundle.getMessage("Tooltip_pan"));
      pan.setActionCommand(PAN);
      this.setLayout(gridBagLayout1);
      this.add(identify, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 10), 0, 0));
      this.add(zoomAll, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 10), 0, 0));
      // Pan sits in grid column 2, before the zoom toggles; the visual order comes from the gridx
      // values, not from the order of the add calls.
      this.add(pan, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
      this.add(zoomIn, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
      this.add(zoomOut, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
      this.add(zoomBox, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
      identify.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          identify_actionPerformed(e);
        }
      });
      zoomIn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          zoomIn_actionPerformed(e);
        }
      });
      zoomOut.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          zoomOut_actionPerformed(e);
        }
      });
      zoomBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          zoomBox_actionPerformed(e);
        }
      });
      zoomAll.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          zoomAll_actionPerformed(e);
        }
      });
      pan.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          pan_actionPerformed(e);
        }
      });
    }

    /**
     * Enables or disables the button; disabling it while IDENTIFY is the current action clears
     * the selection and the current action, here and in the view.
     */
    public void enableSelectionButton(boolean enable)
    {
        identify.setEnabled(enable);
        if (!enable && IDENTIFY.equals(action))
        {
            clearButton.setSelected(true);
            action = null;
            drawPane.setAction(null);
        }
    }

    /**
     * Returns null until a mode button is pressed, and again after identify is disabled while it
     * was the active mode.
     */
    public String getCurrentAction()
    {
        return action;
    }

    private void identify_actionPerformed(ActionEvent e)
    {
        // Pressing the already active mode returns early, so the view is not told again.
        if (action != null && action.equals(IDENTIFY))
            return;

        action = IDENTIFY;
        identify.setSelected(true);
        // Each mode handler follows this pattern; the view receives the same string constant
        // stored in action, so the two agree after a button press.
        drawPane.setAction(IDENTIFY);
    }
    private void zoomIn_actionPerformed(ActionEvent e)
    {
        if (action != null && action.equals(ZOOMIN))
            return;

        action = ZOOMIN;
        zoomIn.setSelected(true);
        drawPane.setAction(ZOOMIN);
    }

    private void zoomOut_actionPerformed(ActionEvent e)
    {
        if (action != null && action.equals(ZOOMOUT))
            return;

        action = ZOOMOUT;
        zoomOut.setSelected(true);
        drawPane.setAction(ZOOMOUT);
    }

    private void pan_actionPerformed(ActionEvent e)
    {
        if (action != null && action.equals(PAN))
            return;

        action = PAN;
        pan.setSelected(true);
        drawPane.setAction(PAN);
    }

    private void zoomBox_actionPerformed(ActionEvent e)
    {
        if (action != null && action.equals(ZOOMBOX))
            return;

        action = ZOOMBOX;
        zoomBox.setSelected(true);
        drawPane.setAction(ZOOMBOX);
    }

    private void zoomAll_actionPerformed(ActionEvent e)
    {
        // Zoom All keeps the current mode and only asks the view to redraw its data.
        drawPane.renderData();
    }
  }
}
