/*
 * Keeps the display settings for map drawing as string properties on a layer and builds a Swing
 * form that edits them. The settings are cursor and snap point colors, cursor point size, and the
 * colors and widths of line and rubber-band segments. The constructor registers a default value
 * under each key. The form reads the current values once when it is created and keeps edits in its
 * own fields. It writes all of them back as layer properties only when its apply button is
 * pressed. Colors are stored as strings: setColorProperty converts a Color through StyleUtils, and
 * getColorProperty parses the stored string back with Integer.decode.
 */
package oracle.maps.tools.configurable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.maps.core.MapCanvas;
import oracle.maps.layer.BasicLayer;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.ColorIcon;
import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Extends BasicLayer for its inherited properties, getProperty and setProperty, which every
 * setting below is stored in and read from, and implements ConfigurableLayer so callers can ask it
 * for an editing panel.
 */
public class DrawToolsConfigurable extends BasicLayer implements ConfigurableLayer {
    public static final String TAG_DRAWINGTOOLS_CONFIG = "drawingToolsConfigLayer";
    /**
     * These full key strings are what getProperty and setProperty look up, so renaming a constant
     * changes which stored value it matches.
     */
    public static final String PROPERTY_CURSOR_POINT_CENTER_COLOR = "oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointCenterColor";
    public static final String PROPERTY_CURSOR_POINT_BORDER_COLOR = "oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointBorderColor";
    public static final String PROPERTY_CURSOR_POINT_SIZE = "oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointSize";
    public static final String PROPERTY_LINE_SEGMENT_COLOR = "oracle.maps.tools.configurable.DrawToolsConfigurable.lineSegmentColor";
    public static final String PROPERTY_LINE_SEGMENT_WIDTH = "oracle.maps.tools.configurable.DrawToolsConfigurable.lineSegmentSize";
    public static final String PROPERTY_RUBBERBAND_SEGMENT_COLOR = "oracle.maps.tools.configurable.DrawToolsConfigurable.rubberbandSegmentColor";
    public static final String PROPERTY_RUBBERBAND_SEGMENT_WIDTH = "oracle.maps.tools.configurable.DrawToolsConfigurable.rubberbandSegmentSize";

    public static final String PROPERTY_SNAP_POINT_CENTER_COLOR = "oracle.maps.tools.configurable.DrawToolsConfigurable.snapCenterColor";
    public static final String PROPERTY_SNAP_POINT_BORDER_COLOR = "oracle.maps.tools.configurable.DrawToolsConfigurable.snapBorderColor";
    

    /**
     * Registers defaults only; it never calls setProperty, so any value already set under a key is
     * left alone.
     */
    public DrawToolsConfigurable( MapCanvas mapCanvas )
    {
        super(mapCanvas);

        // Name and visibility use the base layer's own keys rather than the constants declared
        // above.
        properties.setDefaultProperty( "oracle.maps.core.Layer.name", "Drawing Tools" );
        properties.setDefaultProperty( "oracle.maps.core.Layer.visible", Boolean.toString(true) );

        // Colors are stored as StyleUtils strings so that getColorProperty can turn them back into
        // Color objects through Integer.decode.
        properties.setDefaultProperty( PROPERTY_CURSOR_POINT_CENTER_COLOR, StyleUtils.getHexidecimalString(java.awt.Color.blue) );
        properties.setDefaultProperty( PROPERTY_CURSOR_POINT_BORDER_COLOR, StyleUtils.getHexidecimalString(java.awt.Color.blue) );
        properties.setDefaultProperty( PROPERTY_LINE_SEGMENT_COLOR, StyleUtils.getHexidecimalString(java.awt.Color.red) );
        properties.setDefaultProperty( PROPERTY_RUBBERBAND_SEGMENT_COLOR, StyleUtils.getHexidecimalString(java.awt.Color.yellow) );
        properties.setDefaultProperty( PROPERTY_SNAP_POINT_CENTER_COLOR, StyleUtils.getHexidecimalString(java.awt.Color.red) );
        properties.setDefaultProperty( PROPERTY_SNAP_POINT_BORDER_COLOR, StyleUtils.getHexidecimalString(java.awt.Color.red) );
        // Sizes and widths are stored as plain decimal strings because the panel reads them with
        // Integer.parseInt. For example "12" becomes 12 and seeds the cursor size spinner, which
        // allows 1 to 40.
        properties.setDefaultProperty( PROPERTY_CURSOR_POINT_SIZE, "12");
        properties.setDefaultProperty( PROPERTY_LINE_SEGMENT_WIDTH, "2");
        properties.setDefaultProperty( PROPERTY_RUBBERBAND_SEGMENT_WIDTH, "2");
    }

    /**
     * Builds a new panel on each call, filled from the properties as they are at that moment. The
     * given parent becomes the owner of every color chooser dialog the panel opens.
     */
    public JPanel getConfigurationPanel(Component parent) {
        return new DrawingToolsPreferencesPanel(parent);
    }

    /**
     * Returns the stored color for a key, or null when the value cannot be parsed.
     */
    private Color getColorProperty( String property ) {
        try
        {
            // Integer.decode accepts decimal, 0x, # and leading-zero octal forms. For example
            // "0xFF0000" gives 16711680, and new Color(16711680) uses the low 24 bits as RGB with
            // full alpha, which is pure red.
            Integer i = Integer.decode(this.getProperty(property));
            return new Color(i);
        }
        catch (Exception ex)
        {
            // Any failure returns null, including a missing value, because Integer.decode(null)
            // throws NullPointerException.
            return null;
        }
    }
    
    /**
     * The reverse of getColorProperty: the color is turned into its StyleUtils string form and
     * stored under the key.
     */
    private void setColorProperty( String property, Color c) {
        setProperty( property, StyleUtils.getHexidecimalString(c) );
    }
    
    /**
     * Shared click handling for the color buttons. Each anonymous subclass only says where a
     * chosen color is kept.
     */
    private abstract class ColorIconButtonActionListener implements ActionListener {
        
        Component parent = null;

        public ColorIconButtonActionListener( Component parent) {
            this.parent = parent;
        }
        
        public void actionPerformed(ActionEvent e) {
            // The source must be a JButton whose icon is a ColorIcon; any other button would throw
            // ClassCastException here.
            JButton button = (JButton)e.getSource();
            ColorIcon ci = (ColorIcon)button.getIcon();
            java.awt.Color color = JColorChooser.showDialog(this.parent, MessagesBundle.getMessage("Choose_color"),
                     ci.getColor());
            // JColorChooser.showDialog returns null when the dialog is cancelled or closed, so the
            // icon and the panel field stay unchanged.
            if (color != null)
            {   
                // The icon's color is updated before the callback, so the button's icon and the
                // panel field get the same value.
                ci.setColor(color);
                colorChanged(color);
            }
        }

        public abstract void colorChanged( Color color );
    }
    
    /**
     * Accepts every event and returns true without looking at it.
     */
    public boolean handleEvent(EventObject evt) {
        return true;
    }
    
    /**
     * Holds a working copy of each setting. Spinners and color buttons change only these fields,
     * and the layer's properties change only when Apply is pressed.
     */
    private class DrawingToolsPreferencesPanel extends JPanel {
        private Component parent = null;
        private java.awt.Color cursorCenterColor = null;
        private java.awt.Color cursorBorderColor = null;
        /**
         * The initial values of this field and the two widths are replaced in the constructor by
         * the stored properties, so they are used only until then.
         */
        private int cursorSize = 8;
        
        private java.awt.Color snapCenterColor = null;
        private java.awt.Color snapBorderColor = null;

        private java.awt.Color lineSegmentColor = null;
        private int lineSegmentWidth = 1;
        private java.awt.Color rubberbandSegmentColor = null;
        private int rubberbandSegmentWidth = 1;

        /**
         * Reads every setting before jbInit runs, because jbInit seeds the buttons and spinners
         * from these fields.
         */
        public DrawingToolsPreferencesPanel(Component parent) {
            this.parent = parent;

            this.cursorCenterColor = getColorProperty(PROPERTY_CURSOR_POINT_CENTER_COLOR);
            this.cursorBorderColor = getColorProperty(PROPERTY_CURSOR_POINT_BORDER_COLOR);
            // Integer.parseInt runs outside the try block below, so a size or width that is not a
            // whole number throws NumberFormatException out of the constructor, and
            // getConfigurationPanel fails with it.
            this.cursorSize = Integer.parseInt(getProperty(PROPERTY_CURSOR_POINT_SIZE));
            
            this.snapCenterColor = getColorProperty( PROPERTY_SNAP_POINT_CENTER_COLOR );
            this.snapBorderColor = getColorProperty( PROPERTY_SNAP_POINT_BORDER_COLOR );

            this.lineSegmentColor = getColorProperty( PROPERTY_LINE_SEGMENT_COLOR );
            this.lineSegmentWidth = Integer.parseInt(getProperty( PROPERTY_LINE_SEGMENT_WIDTH ));
            this.rubberbandSegmentColor = getColorProperty( PROPERTY_RUBBERBAND_SEGMENT_COLOR );
            this.rubberbandSegmentWidth = Integer.parseInt(getProperty( PROPERTY_RUBBERBAND_SEGMENT_WIDTH ));

            // An exception from building the form is printed and swallowed. The panel is still
            // returned, holding only the components added before the failure.
            try {
                jbInit();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates one label and control per setting, wires each control to its panel field, then
         * lays them out as two columns with an Apply button last.
         */
        private void jbInit() throws Exception {

            this.setLayout(new GridBagLayout());
            this.setSize(new Dimension(305, 154));

            JLabel cursorCenterColorLabel = new JLabel(MessagesBundle.getMessage("Label_pref_cursor_center_color"));
            // The 32 by 16 icon starts with the color read in the constructor, which is null if
            // the stored value failed to parse.
            JButton cursorCenterColorButton = new JButton(new ColorIcon( 32, 16, this.cursorCenterColor));
            // The callback assigns the enclosing panel's field; nothing reaches the layer until
            // Apply.
            cursorCenterColorButton.addActionListener(new ColorIconButtonActionListener(this.parent) {
                public void colorChanged(java.awt.Color color) {
                    cursorCenterColor = color;
                }
            });

            JLabel cursorBorderColorLabel = new JLabel(MessagesBundle.getMessage("Label_pref_cursor_border_color"));
            JButton cursorBorderColorButton = new JButton(new ColorIcon( 32, 16, this.cursorBorderColor));
            cursorBorderColorButton.addActionListener(new ColorIconButtonActionListener(this.parent) {
                public void colorChanged(java.awt.Color color) {
                    cursorBorderColor = color;
                }
            });
            
            JLabel snapCenterColorLabel = new JLabel(MessagesBundle.getMessage("Label_pref_snap_center_color"));
            JButton snapCenterColorButton = new JButton(new ColorIcon( 32, 16, this.snapCenterColor));
            snapCenterColorButton.addActionListener(new ColorIconButtonActionListener(this.parent) {
                public void colorChanged(java.awt.Color color) {
                    snapCenterColor = color;
                }
            });
            
            JLabel snapBorderColorLabel = new JLabel(MessagesBundle.getMessage("Label_pref_snap_border_color"));
            JButton snapBorderColorButton = new JButton(new ColorIcon( 32, 16, this.snapBorderColor));
            snapBorderColorButton.addActionListener(new ColorIconButtonActionListener(this.parent) {
                public void colorChanged(java.awt.Color color) {
                    snapBorderColor = color;
                }
            });
            
            JLabel cursorSizeLabel = new JLabel(MessagesBundle.getMessage("Label_pref_cursor_size"));
            // Allows 1 to 40 in steps of 1. SpinnerNumberModel throws IllegalArgumentException if
            // the stored size is outside that range, and the try in the constructor catches it,
            // leaving the form partly built.
            JSpinner cursorSizeSpinner = new JSpinner(new SpinnerNumberModel(this.cursorSize, 1, 40, 1));
            cursorSizeSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JSpinner s = (JSpinner)e.getSource();
                    // The model was built from int arguments, so its values are Integer objects
                    // and this cast unboxes safely.
                    cursorSize = (Integer)s.getValue();
                }
            });
            
            JLabel lineColorLabel = new JLabel(MessagesBundle.getMessage("Label_pref_line_segment_color"));
            JButton lineColorButton = new JButton(new ColorIcon( 32, 16, this.lineSegmentColor));
            lineColorButton.addActionListener(new ColorIconButtonActionListener(this.parent) {
                public void colorChanged(java.awt.Color color) {
                    lineSegmentColor = color;
                }
            });
            
            JLabel lineWidthLabel = new JLabel(MessagesBundle.getMessage("Label_pref_line_segment_width"));
            // Same 1 to 40 range as the cursor size; the same out-of-range rule applies to the
            // stored line width.
            JSpinner lineWidthSpinner = new JSpinner(new SpinnerNumberModel(this.lineSegmentWidth, 1, 40, 1));
            lineWidthSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JSpinner s = (JSpinner)e.getSource();
                    lineSegmentWidth = (Integer)s.getValue();
                }
            });
            
            JLabel rubberColorLabel = new JLabel(MessagesBundle.getMessage("Label_pref_rubberband_color"));
            JButton rubberColorButton = new JButton(new ColorIcon( 32, 16, this.rubberbandSegmentColor));
            rubberColorButton.addActionListener(new ColorIconButtonActionListener(this.parent) {
                public void colorChanged(java.awt.Color color) {
                    rubberbandSegmentColor = color;
                }
            });
            
            JLabel rubberWidthLabel = new JLabel(MessagesBundle.getMessage("Label_pref_rubberband_width"));
            // The rubber-band width follows the same range and change-listener pattern as the line
            // width.
            JSpinner rubberWidthSpinner = new JSpinner(new SpinnerNumberModel(this.rubberbandSegmentWidth, 1, 40, 1));
            rubberWidthSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JSpinner s = (JSpinner)e.getSource();
                    rubberbandSegmentWidth = (Integer)s.getValue();
                }
            });
            
            
            // Writes all nine settings on every press, including ones the user did not change, so
            // each key ends up explicitly set rather than left at its default.
            JButton applyButton = new JButton(MessagesBundle.getMessage("Button_apply"));
            applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setColorProperty(PROPERTY_CURSOR_POINT_CENTER_COLOR, cursorCenterColor);
                    setColorProperty(PROPERTY_CURSOR_POINT_BORDER_COLOR,cursorBorderColor);
                    setColorProperty(PROPERTY_SNAP_POINT_CENTER_COLOR,snapCenterColor);
                    setColorProperty(PROPERTY_SNAP_POINT_BORDER_COLOR,snapBorderColor);
                    // String concatenation turns the int back into the decimal form the
                    // constructor parses; for example 12 becomes "12".
                    setProperty(PROPERTY_CURSOR_POINT_SIZE, ""+cursorSize);
                    setColorProperty(PROPERTY_LINE_SEGMENT_COLOR,lineSegmentColor);
                    setProperty(PROPERTY_LINE_SEGMENT_WIDTH, ""+lineSegmentWidth);
                    setColorProperty(PROPERTY_RUBBERBAND_SEGMENT_COLOR,rubberbandSegmentColor);
                    setProperty(PROPERTY_RUBBERBAND_SEGMENT_WIDTH, ""+rubberbandSegmentWidth);
                }
            });

            // Each row takes the next grid row y. Labels sit in column 0 aligned east and controls
            // sit in column 1 aligned west, so labels line up against their controls.
            int y = 0;
            // The first row has a 10-pixel top inset; the rows after it use 5.
            this.add(cursorCenterColorLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(10, 0, 0, 0), 0, 0));
            this.add(cursorCenterColorButton, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(10, 0, 0, 0), 0, 0));
            
            // The grid rows follow this order, not the order the fields are declared: cursor
            // center, cursor border, cursor size, snap center, snap border, line color, line
            // width, rubber-band color, rubber-band width.
            y++;
            this.add(cursorBorderColorLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(cursorBorderColorButton, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            
            y++;
            this.add(cursorSizeLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(cursorSizeSpinner, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            
            y++;
            this.add(snapCenterColorLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(snapCenterColorButton, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            
            y++;
            this.add(snapBorderColorLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(snapBorderColorButton, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            
            y++;
            this.add(lineColorLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(lineColorButton, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            
            y++;
            this.add(lineWidthLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(lineWidthSpinner, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            
            y++;
            this.add(rubberColorLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(rubberColorButton, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            
            // Row 8, the last settings row; Apply takes row 9.
            y++;
            this.add(rubberWidthLabel, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));
            this.add(rubberWidthSpinner, 
                     new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 0, 0, 0), 0, 0));

            y++;
            // Apply sits in column 0, aligned east under the labels, with a 15-pixel gap above it
            // to set it apart from the settings.
            this.add(applyButton, 
                     new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                            new Insets(15, 0, 0, 0), 0, 0));
        }
    }
}
