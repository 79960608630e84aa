package oracle.maps.layer.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EventObject;

import oracle.maps.core.MapCanvas;
import oracle.maps.cs.CSTransformer;
import oracle.maps.graphics.MapTip;
import oracle.maps.layer.BasicLayer;

/**
 * This layer is used to display mouse location using map coordinates
 * in SRID of basemap. It's hardly to render in high FPS if this is
 * used at mouse motion event. So in current implementation, the location
 * is updated in {@link #handleTheEvent(java.util.EventObject)} instead
 * of {@link #render(java.awt.Graphics2D)} method.
 * <p>
 * A "MapTip" is used to render map coordinates; it starts near the
 * top-left corner of the canvas and can be dragged elsewhere.
 *
 * @see BasicLayer
 */
public class PointerLocationLayer extends BasicLayer
{
    // formatter for location, up to 5 digits after dot
    NumberFormat formatter = new DecimalFormat(".#####");

    /** The MapTip to do the actual figure and text. */
    protected MapTip tipper = null;
    /** The top left corner of the MapTip. */
    protected Point2D topLeftCorner = new Point2D.Double(100, 15);
    /** The mouse pointer current location information. */
    protected String text;

    /* drag related params */
    boolean dragStarted = false;
    /**
     * Sentinel values, overwritten with the press point when a drag begins.
     */
    int dragStartX = -999, dragStartY = -999;
    Rectangle2D ghostRect = null;
    boolean justDragged = false;

    /**
     * Creates a new instance of PointerLocationLayer.
     *
     * @param canvas A parent map canvas.
     */
    public PointerLocationLayer(MapCanvas canvas)
    {
        super(canvas);

        // prepare the properties
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Pointer Location Layer");

        // prepare the MapTip
        tipper = new MapTip();
        tipper.setRounded(true);
        tipper.setBorderless(true);
        tipper.setNeverShrink(true);
    }

    /**
     * Renders the map tip with the current map coordinates, and the drag
     * outline while the tip is being dragged.
     *
     * @param g The 2D context immediately prior to rendering.
     * @return Time in milliseconds for rendering, or 0 if there is no text.
     */
    @Override
    public long render(Graphics2D g)
    {
        // text is null when the viewport transform cannot be inverted or the coordinates are NaN,
        // and then nothing is drawn.
        if (text == null || text.length() == 0)
            return 0L;

        tipper.setText(text);
        AffineTransform oldXfm = g.getTransform();
        // Identity transform so the tip and the drag outline are placed in canvas pixels. The old
        // transform is restored before returning.
        g.setTransform(new AffineTransform());
        long res = tipper.render(g, topLeftCorner);
        // The magenta outline marks where the tip will land when the drag ends.
        if (dragStarted && ghostRect != null) {
            g.setColor(Color.magenta);
            g.draw(ghostRect);
        }
        g.setTransform(oldXfm);
        return res;
    }

    /**
     * Determines if the event is recognized by this layer.
     *
     * @param evt A possible event.
     * @return True if the event is one to be handled by this layer, otherwise
     * false.
     */
    @Override
    public boolean isMyEvent(EventObject evt)
    {
        // Mouse events are ignored until a layer tagged "dataLayer" exists.
        return evt instanceof MouseEvent &&
               canvas.getLayerManager().getLayerByTag("dataLayer") != null;
    }

    /**
     * Decides if the event should be propagated to other layers.
     *
     * @param evt the event which was handled.
     * @return true if the event should be propagated, otherwise false.
     */
    @Override
    public boolean propagateEvent(EventObject evt)
    {
        // only when we're not dragging this thing do we want the event to
        // propagate to other layers and the canvas
        return !dragStarted;
    }

    /**
     * Handles the event. It updates the location text and detects dragging
     * of the map tip.
     *
     * @param evt the input event occurred.
     */
    @Override
    public void handleTheEvent(EventObject evt)
    {
        if (!(evt instanceof MouseEvent))
            return;

        MouseEvent me = (MouseEvent) evt;
        int x = me.getX();
        int y = me.getY();

        // the location is updated here instead of in the render method
        updateLocation(x, y);

        int id = me.getID();
        switch (id) {
        case MouseEvent.MOUSE_PRESSED:
            // need to get the offset from the top left of the display string
            double deltaX = me.getX() - topLeftCorner.getX();
            double deltaY = me.getY() - topLeftCorner.getY();

            // The grab area leaves a margin of 5 px left, 10 px right, 3 px top and 6 px bottom.
            // With a 120x30 tip at (100, 15), a press at (110, 20) gives deltas (10, 5), inside
            // (5..110, 3..24), so a drag starts.
            int w = tipper.getWidth() - 10;
            int h = tipper.getHeight() - 6;

            if (deltaX > 5 && deltaX < w && deltaY > 3 && deltaY < h) {
                dragStarted = true;
                // clear hover state when a drag starts
                canvas.getLayerManager().clearAllHover();
                dragStartX = me.getX();
                dragStartY = me.getY();
                if (ghostRect == null)
                {
                    // The outline starts at the tip's current bounds, and the rectangle object is
                    // reused when it already exists.
                    ghostRect = new Rectangle2D.Double(topLeftCorner.getX(), topLeftCorner.getY(),
                                                    tipper.getWidth(), tipper.getHeight());
                }
                else
                {
                    ghostRect.setRect(topLeftCorner.getX(), topLeftCorner.getY(),
                                                    tipper.getWidth(), tipper.getHeight());
                }
            }

            break;

        case MouseEvent.MOUSE_DRAGGED:
            if (dragStarted && ghostRect != null)
                ghostRect.setRect(topLeftCorner.getX() + x - dragStartX,
                                  topLeftCorner.getY() + y - dragStartY,
                                  tipper.getWidth(), tipper.getHeight());
            break;

        case MouseEvent.MOUSE_RELEASED:
        // Leaving the canvas ends a drag the same way a release does, and the tip moves by the
        // distance dragged up to the exit point.
        case MouseEvent.MOUSE_EXITED:
            if (dragStarted)
            {
                topLeftCorner.setLocation(topLeftCorner.getX() + x - dragStartX,
                                          topLeftCorner.getY() + y - dragStartY);
            }
            dragStarted = false;
            ghostRect = null;
            break;
        }
    }

    /**
     * Update location information.
     *
     * @param x X coordinate of the mouse pointer on canvas
     * @param y Y coordinate of the mouse pointer on canvas
     */
    private void updateLocation(int x, int y)
    {
        AffineTransform inv = null;
        try
        {
            // A non-invertible viewport clears the text, which hides the tip.
            inv = canvas.getMapRegion().getViewportTransform().createInverse();
        }
        catch (NoninvertibleTransformException ex)
        {
            text = null;
            return;
        }
        Point2D pt = new Point2D.Double(x, y);
        inv.transform(pt, pt);

        double[] mapCoord = new double[] {pt.getX(), pt.getY()};
        // NaN coordinates clear the text as well.
        if (Double.isNaN(mapCoord[0]) || Double.isNaN(mapCoord[1]))
        {
            text = null;
            return;
        }

        int mapSrid = canvas.getMapRegion().getMapSrid();
        int userSrid = canvas.getMapRegion().getUserSrid();

        // The coordinates are only passed through CSTransformer when the map and user SRIDs
        // differ.
        if (mapSrid != userSrid)
        {
            boolean res = CSTransformer.transform(mapCoord, 2,
                                                  new int[]{mapSrid, userSrid}, null);
            if (res)
                text = "" + formatter.format(mapCoord[0]) + " " + formatter.format(mapCoord[1]);
            else
                text = null;
        }
        else
        {
            // Same SRID: the inverse-viewport coordinates are shown directly. ".#####" gives at
            // most 5 decimals and no forced integer digit: 12.3456789 becomes "12.34568" and 0.5
            // becomes ".5".
            text = "" + formatter.format(pt.getX()) + " " + formatter.format(pt.getY());
        }
    }
}
