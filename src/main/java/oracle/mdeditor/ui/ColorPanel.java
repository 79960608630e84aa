package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * The Color panel class
 */
public class ColorPanel extends JPanel
{   
    
    /**
     * Default constructor.
     */
    public ColorPanel()
    {
        try
        {
            // Fields declared below are already initialized when this runs, because field
            // initializers run before the constructor body.
            jbInit();
        }
        catch (Exception e)
        {
            // If setup fails, the panel is still constructed, but only partly laid out.
            e.printStackTrace();
        }
    }
    
    
    private void jbInit() throws Exception
    {
        setLayout(gridBagLayout1);
        setSize(new Dimension(255, 70));
        setPreferredSize(new Dimension(255, 70));        
        jLabel3.setText(MessagesBundle.getMessage("Label_opacity")); 
        // This listener is added after the value is set, so no change event fires here.
        jSlider.setValue(255);
        jSlider.setMaximumSize(new Dimension(150, 24));
        jSlider.setMinimumSize(new Dimension(120, 24));
        jSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                jSlider_stateChanged(e);
            }
        });
        
        jButton_colorChooser.setIcon(icon);
        jButton_colorChooser.setVerticalTextPosition(SwingConstants.CENTER);
        jButton_colorChooser.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The icon starts as black, so the initial tooltip shows 0,0,0.
        jButton_colorChooser.setToolTipText(MessagesBundle.getFormattedMessage("Tooltip_choose_color"," 0,0,0"));
        jButton_colorChooser.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jButton_colorChooser_actionPerformed(e);
            }
        });
                
        jLabel_filler.setPreferredSize(new Dimension(0, 0));
        jLabel5.setText(MessagesBundle.getMessage("Label_color")); 
        jComboBox1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jComboBox1_actionPerformed(e);
            }
        });
        hexLabel.setText(MessagesBundle.getMessage("Label_hexadecimal"));
        hexTxt.setToolTipText(MessagesBundle.getMessage("Tooltip_hexadecimal_value"));
        hexTxt.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                hexTxt_actionPerformed(e);
            }
        });
        
        // The slider shares cell (1,1) with the combo box. The 75-pixel left inset places it to
        // the right of the combo box.
        add(jSlider, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                                            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 75, 0, 0), 0, 0)); 
        
        add(jLabel3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 5), 0, 0));
        
        add(jButton_colorChooser, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                         ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        // The button, hex label and hex field all share cell (1,0). Their left insets of 0, 90 and
        // 118 lay them out side by side.
        add(hexLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 90, 0, 0), 0, 0));
        add(hexTxt, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                           ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 118, 0, 10), 65, 0));
        // A gridheight of 0 is REMAINDER. The weighty of 1.0 absorbs extra vertical space, which
        // keeps the rows at the top.
        add(jLabel_filler, new GridBagConstraints(1, 2, 1, 0, 0.0, 1.0
                                                  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        
        add(jLabel5, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));

        add(jComboBox1, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                                               ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 15, 0));  
        // Populate combo box with opacity % indicators
        for (int i = 0; i <= 100; i++)
        {
            // Index i shows (100 - i)%, so index 0 is 100% and index 100 is 0%. updateSlider
            // relies on this order.
            String value = (100 - i) + "%"; 
            jComboBox1.addItem(value);
        }
        // Default to 100% opaque
        jComboBox1.setSelectedIndex(0);
        
        // The slider is set from the default selection, so it ends at 255, matching 100%.
        updateSlider();
        updateHexValue();
    }
    
    /**
     * Get color from color panel, not including the opacity from slider 
     */
    public Color getColor()
    {
        return icon.getColor();
    }
    
    
    /**
     * Get color with opacity from color panel.
     * @return Color with opacity
     */
    public Color getColorWithOpacity()
    {
        Color c = icon.getColor();
        // The color is null after setColor(null).
        if (c == null) return null;
        // Alpha always comes from the slider, never from the icon color.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), getColorOpacity());
    }
    
    /**
     * Set the color to the color panel.
     * @param c the color, whose alpha is used as the opacity
     */
    public void setColor(Color c)
    {
        if (c == null) 
        {
            icon.setColor(null);
            // A null color resets opacity to fully opaque.
            setColorOpacity(255);
            jButton_colorChooser.setToolTipText(MessagesBundle.getFormattedMessage("Tooltip_choose_color"," null"));
        }
        else
        {
            // To set a color whose transparency is not set by the alpha.
            Color cl = new Color(c.getRed(), c.getGreen(), c.getBlue());
            // The alpha is stripped, so the icon always holds an opaque color. The caller's alpha
            // goes to the opacity controls instead.
            jButton_colorChooser.setToolTipText(MessagesBundle.getFormattedMessage("Tooltip_choose_color"," "+cl.getRed() +","+ cl.getGreen()+","+cl.getBlue()));
            icon.setColor(cl);
            jButton_colorChooser.repaint();
            setColorOpacity(c.getAlpha());
        }
        updateHexValue();
    }
    
    
    
    /**
     * Handling for color chooser button clicks and to pop up the
     * Color Chooser dialog.
     */
    private void jButton_colorChooser_actionPerformed(ActionEvent e)
    {
        Color   c = null;
        // Current color, or null if none is set
        Color fc = (icon.getColor() != null ? icon.getColor() : null);

        // Open a color chooser dialog with the selected color
        c = JColorChooser.showDialog(((Component)e.getSource()).getParent(), 
                                     MessagesBundle.getMessage("Choose_color"), fc);

        // If the color chooser was not cancelled, get the selected color
        if (c != null)
        {
            // The chooser's alpha is dropped, and the current opacity setting is kept.
            Color cl = new Color(c.getRed(), c.getGreen(), c.getBlue());
            jButton_colorChooser.setToolTipText(MessagesBundle.getFormattedMessage("Tooltip_choose_color"," "+cl.getRed() +","+ cl.getGreen()+","+cl.getBlue()));
            // Update the color button
            icon.setColor(cl);
            jButton_colorChooser.repaint();
            updateHexValue();
        }
    }

    
    
    /**
     * Update the color button with the current chosen color.
     */
    private void updateColorButton()
    {
        // Get the current color
        Color c = getColor();
        if (c == null) return;
        // Remove transparency from the color, which is handled by the opacity setting
        c = new Color(c.getRed(), c.getGreen(), c.getBlue());
        
        // Set color and update button
        icon.setColor(c);
        jButton_colorChooser.repaint();
    }

    
    /**
     * Handling for selecting a different opacity value from the combo box
     */
    private void jComboBox1_actionPerformed(ActionEvent e)
    {
        // Update the value for the opacity slider
        updateSlider();
    }
    
    
    /**
     * Update the slider position when the opacity combo box changes. 
     */
    private void updateSlider()
    {
        // Convert selected percentage to a slider position using the max value of the slider
        int index = jComboBox1.getSelectedIndex();        
        // The product is divided as integers before 0.5 is added, so the result is the truncated
        // quotient. For example, index 0 (100%) gives 255, and index 50 (50%) gives 12750 / 100 =
        // 127.
        int sdvalue = (int)((100 - index) * 255 / 100 + 0.5);
        
        // Set the slider position
        jSlider.setValue(sdvalue);
    }
    
    
    /**
     * Update the opacity combo box when the slider is moved.
     */
    private void updateOpacityComboBox()
    {        
        // Convert slider position to a percentage
        double value = jSlider.getValue();
        // This rounds to the nearest percent, for example 127 / 255 * 100 = 49.8, which becomes
        // 50. The resulting string must match an item added in jbInit, and 0 to 100 always does.
        int cbvalue = (int)(value / 255.0 * 100.0 + 0.5);
        
        // Set the percentage to the combo box
        String cbstr = cbvalue+"%";
        // JComboBox fires an action event even when the item is unchanged, so this calls
        // updateSlider. The slider then snaps to the value for that percentage. For example, 200
        // maps to "78%", which sets the slider to 198.
        jComboBox1.setSelectedItem(cbstr);
    }
    
    
    /**
     * Get the opacity value shown in the UI.
     * @return the opacity value, 0 to 255
     */
    public int getColorOpacity()
    {
        return jSlider.getValue();
    }
    
    /**
     * Set the opacity value to be shown in the UI.
     * @param value the opacity value, 0 to 255; other values are ignored
     */
    public void setColorOpacity(int value)
    {    
        // Out-of-range values are ignored rather than clamped.
        if(value >= 0 && value <= 255)
        {
            // The value read back may differ after the combo box syncs. Setting 200 leaves
            // getColorOpacity returning 198.
            jSlider.setValue(value);
            updateOpacityComboBox();
        }
    }
    
    
    /**
     * Handle moving the opacity slider to update the opacity combo box 
     */
    private void jSlider_stateChanged(ChangeEvent e)
    {       
        jSlider.getValue();
        
        // Update the opacity combo box
        updateOpacityComboBox();

    }
    
    /**
     * Updates the color button and displayed color when a valid RGB
     * hexadecimal value is entered into the hex field
    */
    private void hexTxt_actionPerformed(ActionEvent e)
    {
        // Text without '#' is rejected before decoding is attempted.
        if (hexTxt.getText().indexOf("#") != -1)
        {
            // Color.decode reads the text as an integer. Malformed text throws, and "#FFF" decodes
            // as 0x000FFF, giving red 0, green 15, blue 255. The decoded color is opaque.
            try
            {
                // Create a color based on the decoded color code string,
                // such as "#FFFFFF"
                Color c = Color.decode(hexTxt.getText());
                jButton_colorChooser.setToolTipText(MessagesBundle.getFormattedMessage("Tooltip_choose_color"," "+c.getRed() +","+ c.getGreen()+","+c.getBlue()));
                // Update the color button
                icon.setColor(c);
                jButton_colorChooser.repaint();
            }
            catch(Exception ex)
            {
                // Alert that there was an error decoding the hexadecimal value
                JOptionPane.showMessageDialog(this, MessagesBundle.getMessage("Unable_todecode_hexadecimal"), 
                                              MessagesBundle.getMessage("Error"), 
                                              JOptionPane.ERROR_MESSAGE);
                // This restores the field to the current color after rejected input.
                updateHexValue();
            }
        }
        else
        {
            // Alert that the hexadecimal value is invalid
            JOptionPane.showMessageDialog(this, MessagesBundle.getMessage("Invalid_hexadecimal_value"), 
                                          MessagesBundle.getMessage("Error"), 
                                          JOptionPane.ERROR_MESSAGE);
            // This restores the field to the current color after rejected input.
            updateHexValue();
        }
    }

    
    /**
     * Updates the hexadecimal value field with the current
     * color value
     */
    private void updateHexValue()
    {
        Color c = getColor();
        if (c != null)
        {
            hexTxt.setText(StyleUtils.getHexidecimalString(c));
        }
        else
        {
            // The field is left empty when no color is set.
            hexTxt.setText("");
        }
    }
    
    /**
     * Enable the color button, hexadecimal field, opacity combo box and
     * slider when the enable parameter is true; otherwise disable them.
     * @param enable
     */
    public void allowChanges(boolean enable)
    {
        // The labels stay enabled. Only the input controls are switched.
        jButton_colorChooser.setEnabled(enable);
        hexTxt.setEnabled(enable);
        jComboBox1.setEnabled(enable);
        jSlider.setEnabled(enable);
    }
    
    /**
     * Label for Opacity.
     */
    private JLabel jLabel3 = new JLabel();
    /**
     * Slider for opacity.
     */
    private JSlider jSlider = new JSlider(0, 255);
    /**
     * Button for Color.
     */
    private JButton jButton_colorChooser = new JButton();
    /**
     * JLabel filler
     */
    private JLabel jLabel_filler = new JLabel();
    /**
     * Color Icon for Color chooser button
     */
    private ColorIcon icon = new ColorIcon(48, 16, Color.black);
    /**
     * Label for Color
     */
    private JLabel jLabel5 = new JLabel();
    /**
     * Percentage selector for opacity slider
     */
    private JComboBox jComboBox1 = new JComboBox();

    private GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * Label for Hexadecimal value
     */
    private JLabel hexLabel = new JLabel();
    /**
     * Hexadecimal string for color (in #FFFFFF format)
     */
    private JTextField hexTxt = new JTextField();
    
}
