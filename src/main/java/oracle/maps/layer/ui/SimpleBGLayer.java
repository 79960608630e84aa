package oracle.maps.layer.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import oracle.maps.core.MapCanvas;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.layer.BasicLayer;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.ColorIcon;
import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * This layer is used to render a solid background color and handles "default"
 * actions done through navigation of the canvas.
 * <p>
 * Specifically the default action is a left drag to pan, a double left click
 * or wheel to zoom. Default popup menu options include centering at the mouse's
 * current location and zooming in or out at that location.
 * <p>
 * A solid color is rendered onto the canvas for the size of the canvas.
 *
 * @see BasicLayer
 */
public class SimpleBGLayer extends BasicLayer implements ConfigurableLayer
{

    /**
     * Property name to represent the background color of this layer.
     * <br>&nbsp;&nbsp;&nbsp;
     * <code>SimpleBGLayer.background</code>
     * <br> It's the hexadecimal string of the background color.
     * The default value is #CCCCFF.
     */
    public final static String PROPERTY_BACKGROUND = "SimpleBGLayer.background";
    /**
     * Property name to represent the border color of this layer.
     * <br>&nbsp;&nbsp;&nbsp;
     * <code>SimpleBGLayer.border</code>
     * <br> It's the hexadecimal string of the border color.
     * The default value is gray.
     */
    public final static String PROPERTY_BORDER = "SimpleBGLayer.border";

    /** The x, y mouse position at the beginning of the event. */
    protected Point2D lastPoint = null;

    /**
     * Advanced by update() every frame and replaced whenever the border color is set.
     */
    protected AnimatedStroke borderStroke = null;

    /**
     * Creates a new instance of SimpleBGLayer.
     *
     * @param canvas A parent map canvas.
     */
    public SimpleBGLayer(MapCanvas canvas)
    {
        super(canvas);

        // prepare the properties
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Background Layer");
        // Colors are stored as hex strings and read back with Integer.decode, so a stored value
        // must be decodable by it (e.g. "#CCCCFF" or "0xCCCCFF").
        properties.setDefaultProperty(PROPERTY_BACKGROUND, StyleUtils.getHexidecimalString(new Color(0xccccff)));
        properties.setDefaultProperty(PROPERTY_BORDER, StyleUtils.getHexidecimalString(Color.gray));

        borderStroke = new AnimatedStroke(Color.gray);
        borderStroke.setSpeed(5.0f);
    }

    /**
     * Holds the canvas point where the popup was set up. One instance serves all three menu items,
     * which are told apart by action command.
     */
    private class ZoomAL implements ActionListener
    {
        private int x = 0, y = 0;

        public ZoomAL(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        /**
         * Update the current map region according to given zoom operation.
         *
         * @param e The zoom operation.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if ("zoomin".equalsIgnoreCase(e.getActionCommand()))
            {
                canvas.getMapRegion().zoomIn(new Point2D.Double(x, y));
            }
            else if ("zoomout".equalsIgnoreCase(e.getActionCommand()))
            {
                canvas.getMapRegion().zoomOut(new Point2D.Double(x, y));
            }
            else if ("center".equalsIgnoreCase(e.getActionCommand()))
            {
                double cx = canvas.getWidth() / 2.0;
                double cy = canvas.getHeight() / 2.0;
                // Pans by the offset of the point from the canvas center, with y negated as in
                // drag panning. On an 800x600 canvas, a point at (500, 200) gives pan(100, 100).
                canvas.getMapRegion().pan((int) (x - cx), (int) (cy - y));
            }
        }
    }

    /**
     * Handles the event.
     *
     * @param evt The event
     * @return Whether or not the event should be propagated to other layers.
     */
    @Override
    public boolean handleEvent(EventObject evt)
    {
        boolean propagate = true;

        if (evt instanceof MouseWheelEvent)
        {
            MouseWheelEvent e = (MouseWheelEvent) evt;
            int notches = e.getWheelRotation();
            // Negative rotation (wheel turned away from the user) zooms in; zero or positive zooms
            // out. Either way the event is consumed.
            if (notches < 0)
                canvas.getMapRegion().zoomIn(e.getPoint());
            else
                canvas.getMapRegion().zoomOut(e.getPoint());
            propagate = false;
        }
        else if (evt instanceof MouseEvent)
        {
            MouseEvent e = (MouseEvent) evt;
            int x = e.getX();
            int y = e.getY();
            int id = e.getID();

            // Every mouse event reaching this layer sets the hand cursor.
            canvas.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));

            // Handled event types are consumed; only the types that fall to the default case
            // propagate.
            propagate = false;
            switch (id)
            {
            case MouseEvent.MOUSE_CLICKED:
                // Only a click count of exactly 2 zooms; a third click reports a count of 3 and
                // does nothing.
                if (e.getClickCount() == 2)
                {
                    // zoom in
                    canvas.getMapRegion().zoomIn(e.getPoint());
                }
                break;
            case MouseEvent.MOUSE_PRESSED:
                lastPoint = new Point2D.Double(x, y);
                break;
            case MouseEvent.MOUSE_RELEASED:
                lastPoint = null;
                break;
            case MouseEvent.MOUSE_DRAGGED:
                // Pans by the movement since the previous drag event and then moves the anchor, so
                // each pixel is panned once. A move from (100, 100) to (110, 95) gives pan(-10,
                // -5).
                if (lastPoint != null && !lastPoint.equals(e.getPoint()))
                {
                    // pan map
                    canvas.getMapRegion().pan((int) (lastPoint.getX() - x), (int) (y - lastPoint.getY()));
                    lastPoint.setLocation(e.getPoint());
                }
                break;
            default:
                propagate = true;
                break;
            }

            // Appended for every mouse event so the listener holds the latest pointer position.
            setupPopupMenu(x, y);
        }

        return propagate;
    }

    /**
     * Appends center and zoom items bound to (x, y) to the canvas popup. A separator comes first
     * when the menu already has items.
     */
    private void setupPopupMenu(int x, int y)
    {
        JPopupMenu popup = canvas.getPopupMenu();
        if (popup != null)
        {
            if (popup.getComponentCount() > 0)
                popup.addSeparator();

            ZoomAL actionListener = new ZoomAL(x, y);

            // create pop-up menu
            JMenuItem mi;

            mi = new JMenuItem("Center here");
            mi.addActionListener(actionListener);
            mi.setActionCommand("center");
            popup.add(mi);

            mi = new JMenuItem("Zoom in");
            mi.addActionListener(actionListener);
            mi.setActionCommand("zoomin");
            popup.add(mi);

            mi = new JMenuItem("Zoom out");
            mi.addActionListener(actionListener);
            mi.setActionCommand("zoomout");
            popup.add(mi);
        }
    }

    /**
     * Paints the background with the solid background color.
     *
     * @param g the 2D context immediately prior to rendering.
     * @return Time in milliseconds for rendering this layer.
     */
    @Override
    public long render(Graphics2D g)
    {
        long t1 = System.currentTimeMillis();

        Dimension size = canvas.getSize();
        // Without a size there is no area to fill.
        if (size == null)
            return 0L;

        // fill background using the solid color
        g.setColor(getBackground());
        g.fillRect(0, 0, (int) size.getWidth(), (int) size.getHeight());

        return System.currentTimeMillis() - t1;
    }

    /**
     * Only advances the border animation; the background itself is static.
     */
    @Override
    public void update(long elapsedTime)
    {
        borderStroke.update(elapsedTime);
    }

    /**
     * Get the background color.
     *
     * @return The background color, or null if the property can't be decoded.
     */
    public Color getBackground()
    {
        try
        {
            // A missing or undecodable property prints the stack trace and yields null instead of
            // throwing.
            Integer i = Integer.decode(getProperty(PROPERTY_BACKGROUND));
            return new Color(i);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Set the background color of this layer.
     *
     * @param background the background color to be set.
     */
    public void setBackground(Color background)
    {
        setProperty(PROPERTY_BACKGROUND, StyleUtils.getHexidecimalString(background));
    }

    /**
     * Get the border color of this layer.
     *
     * @return The color of the border, or null if the property can't be decoded.
     */
    public Color getBorderColor()
    {
        try
        {
            // Same decoding as the background: a failure yields null.
            Integer i = Integer.decode(getProperty(PROPERTY_BORDER));
            return new Color(i);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Set the border color of this layer.
     *
     * @param borderColor The border color to be set.
     */
    public void setBorderColor(Color borderColor)
    {
        setProperty(PROPERTY_BORDER, StyleUtils.getHexidecimalString(borderColor));
        // A new stroke is built for the new color, replacing the one update() advances.
        borderStroke = new AnimatedStroke(borderColor);
        borderStroke.setSpeed(5.0f);
    }

    /**
     * Builds a label and a color button. Choosing a color updates both the button icon and the
     * background property.
     */
    @Override
    public JPanel getConfigurationPanel(Component parent)
    {
        JLabel label = new JLabel(MessagesBundle.getMessage("Label_background_color"));
        ColorIcon colorIcon = new ColorIcon(32, 16, getBackground());
        JButton button = new JButton(colorIcon);
        // The chooser opens with the current background color, which is null if the property
        // cannot be decoded.
        button.addActionListener(new ColorButtonActionListener(colorIcon, parent));

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(label,
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                                GridBagConstraints.NONE,
                                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(button,
                        new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    /**
     * Action listener for button for choosing color.
     */
    private class ColorButtonActionListener implements ActionListener
    {

        ColorIcon colorIcon = null;
        Component parent = null;

        public ColorButtonActionListener(ColorIcon colorIcon, Component parent)
        {
            this.colorIcon = colorIcon;
            this.parent = parent;
        }

        public void actionPerformed(ActionEvent e)
        {
            Color c = JColorChooser.showDialog(parent,
                    MessagesBundle.getMessage("Choose_color"), colorIcon.getColor());
            // A null result means the dialog was cancelled, and the color stays unchanged.
            if (c != null)
            {
                colorIcon.setColor(c);
                setBackground(c);
            }
        }
    }
}
