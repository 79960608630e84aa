/*
 * Edits three canvas preferences: a background colour shown as a swatch icon on a button,
 * antialiasing, and showing a scale bar. The colour lives only in the icon, so getBackgroundColor
 * reads it back from there. Pressing the button opens a colour chooser that starts from the
 * current colour.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class CanvasPreferencesPanel extends JPanel
{
    private JLabel bgcolorLabel = new JLabel(MessagesBundle.getMessage("Label_background_color"));
    private ColorIcon bgcolorIcon = null;
    private JButton bgcolorButton = new JButton();
    private JCheckBox antialiasCBox = new JCheckBox(MessagesBundle.getMessage("Antialiasing"));
    private JCheckBox showscbarCBox = new JCheckBox(MessagesBundle.getMessage("Show_scale_bar"));
    
    public CanvasPreferencesPanel()
    {
        try
        {
            jbInit();
        }catch(Exception e)
        {e.printStackTrace();}
    }
   
    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        this.setSize(new Dimension(202, 94));
        // The swatch starts as pure red, 255,0,0, until setBackgroundColor or the chooser replaces
        // it.
        bgcolorIcon = new ColorIcon(48, 16, new Color(255,0,0));
        bgcolorButton.setIcon(bgcolorIcon);
        bgcolorButton.addActionListener(new java.awt.event.ActionListener()
        { public void actionPerformed(ActionEvent e)
          {bgcolorButton_actionPerformed(e);}
        });
        // Labels sit right-aligned in column 0, while the colour button and both checkboxes line
        // up in column 1, rows 0 to 2.
        this.add(bgcolorLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE,
                 new Insets(5, 10, 0, 0), 0, 0));
        this.add(bgcolorButton, new GridBagConstraints(1, 0, 1, 1, 0, 0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE,
                     new Insets(5, 5, 0, 0), 0, 0));
        this.add(antialiasCBox, new GridBagConstraints(1, 1, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE,
                 new Insets(5, 5, 0, 0), 0, 0));
        this.add(showscbarCBox, new GridBagConstraints(1, 2, 1, 1, 0, 0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE,
                     new Insets(5, 5, 0, 0), 0, 0));
    }
    
    public boolean getAntialising()
    { return antialiasCBox.isSelected(); }
   
    public void setAntialiasing(boolean aa)
    { antialiasCBox.setSelected(aa); }
    
    public boolean getShowScaleBar()
    { return showscbarCBox.isSelected(); }
   
    public void setShowScaleBar(boolean sc)
    { showscbarCBox.setSelected(sc); }
    
    public Color getBackgroundColor()
    {
        return bgcolorIcon.getColor();
    }
    
    /**
     * Null is ignored, so the swatch keeps its previous colour.
     */
    public void setBackgroundColor(Color c)
    {
        if(c == null)
            return;
        bgcolorIcon.setColor(c);
    }
    
    /**
     * JColorChooser.showDialog returns null when the user cancels, so cancelling keeps the old
     * colour.
     */
    private void bgcolorButton_actionPerformed(ActionEvent e)
    {
        Color c = selectColor(bgcolorIcon.getColor());
        if(c != null)
           bgcolorIcon.setColor(c);
    }
    
    /**
     * Without a starting colour, no dialog is shown and null is returned.
     */
    private Color selectColor(Color input)
    {
        if(input == null)
            return null;
        return JColorChooser.showDialog(this,MessagesBundle.getMessage("Choose_color"), input);
    }
}
