package oracle.maps.layer.ui;

import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectableLayer;
import oracle.maps.graphics.MapTip;
import oracle.maps.layer.BasicLayer;

/**
 * This layer is typically used to display tips about the mouse hovering over
 * features. The tip is shown just below the mouse's current location. Unless
 * the tip is set to be always on, it only shows over features which are not
 * also selected.
 *
 * @see BasicLayer
 * @see LayerManager
 */
public class FeatureTipLayer extends BasicLayer {

    /**
     * Property name to enable/disable the tip being shown all the time.
     * <br>&nbsp;&nbsp;&nbsp;
     * <code>oracle.maps.layer.ui.FeatureTipLayer.tipAlwaysOn</code>
     * <br> It's value is String representation of a Boolean object. The default
     * value is "false".
     */
    public final static String PROPERTY_TIPALWAYSON = "oracle.maps.layer.ui.FeatureTipLayer.tipAlwaysOn";

    /**
     * Canvas-relative position of the tip's top-left corner. update() rewrites it in place and
     * render() reads it.
     */
    private Point2D topLeftCorner = new Point2D.Double(0, 0);
    private MapTip tipper;

    /**
     * Creates a new instance of FeatureTipLayer
     *
     * @param canvas a parent map canvas.
     */
    public FeatureTipLayer(MapCanvas canvas)
    {
        super(canvas);

        // prepare the properties
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Feature Tip Layer");
        // Stored as a string and read back with Boolean.parseBoolean, so only "true" (in any case)
        // turns the option on; any other value or null reads as false.
        properties.setDefaultProperty(PROPERTY_TIPALWAYSON, Boolean.toString(false));

        tipper = new MapTip();
    }

    /**
     * Updates the tip's location.
     *
     * @param elapsedTime the amount of time, in milliseconds, since the time
     *                    this method was last invoked.
     */
    @Override
    public void update(long elapsedTime)
    {
        // getPointerInfo returns null when no mouse is present, and the tip then keeps its last
        // position.
        PointerInfo pi = MouseInfo.getPointerInfo();
        if (pi == null)
            return;

        // start the tip some distance down from the pointer
        Point p = pi.getLocation();
        // The tip starts 25 pixels below the pointer. For example, a pointer at screen (400, 300)
        // gives (400, 325) before conversion.
        Point p2 = new Point(p.x, p.y + 25);
        // Rewrites p2 in place into canvas coordinates, which are what render() uses after
        // resetting the transform.
        SwingUtilities.convertPointFromScreen(p2, canvas);
        topLeftCorner.setLocation(p2);
    }

    /**
     * Renders the map tip.
     *
     * @param g the 2D context immediately prior to rendering.
     * @return time in milliseconds for rendering, or 0 if there is nothing
     *         to show.
     */
    @Override
    public long render(Graphics2D g)
    {
        LayerManager selectionLayers =
                canvas.getLayerManager().filterSetByTags(new String[]{"selectionLayer"});

        // Without any layer tagged "selectionLayer" nothing can be hovered, so nothing is drawn.
        if (selectionLayers.isEmpty())
            return 0L;

        // collect hovered key values from selection layers (supposing just
        // one hovered key per HoverableLayer) if there is something to tip on
        StringBuilder tipperText = new StringBuilder();
        Iterator<Layer> iterator = selectionLayers.iterator();

        while (iterator.hasNext()) {
            Layer l = iterator.next();
            // A layer has to be visible and implement both interfaces, because the hovered object
            // and the selection test come from the same layer.
            if (!l.isVisible() ||
                !(l instanceof HoverableLayer) ||
                !(l instanceof SelectableLayer))
                continue;

            HoverableLayer hoverLayer = (HoverableLayer) l;
            if (hoverLayer.numHovered() == 0)
                continue;

            // only the first hovered object is used
            GeoObject hoverObj = hoverLayer.getHover().get(0);

            // Hovered features that are also selected get no tip unless the always-on property is
            // set.
            if (((SelectableLayer) l).isSelected(hoverObj) && !isTipAlwaysOn())
                continue;

            // Keys from several layers are joined with commas, e.g. "A, B".
            if (tipperText.length() > 0)
                tipperText.append(", ");

            // the tip text is the key's toString()
            tipperText.append(hoverObj.getKey().toString());
        }

        // Every layer was skipped or had nothing hovered.
        if (tipperText.length() == 0)
            return 0L;

        AffineTransform oldXfm = g.getTransform();
        // The identity transform makes topLeftCorner mean canvas pixels whatever the map zoom or
        // pan. The previous transform is restored afterwards.
        g.setTransform(new AffineTransform());

        tipper.setText(tipperText.toString());
        long res = tipper.render(g, topLeftCorner);

        g.setTransform(oldXfm);
        return res;
    }

    /**
     * Whether or not the tip should show for all features, or should only
     * show when the feature is not selected.
     *
     * @return whether or not the tip should show for all features.
     */
    public boolean isTipAlwaysOn()
    {
        return Boolean.parseBoolean(getProperty(PROPERTY_TIPALWAYSON));
    }

    /**
     * Set whether or not the tip should show for all features, or should only
     * show when the feature is not selected.
     *
     * @param tipAlwaysOn whether or not the tip should show for all features.
     */
    public void setTipAlwaysOn(boolean tipAlwaysOn)
    {
        setProperty(PROPERTY_TIPALWAYSON, Boolean.toString(tipAlwaysOn));
    }
}
