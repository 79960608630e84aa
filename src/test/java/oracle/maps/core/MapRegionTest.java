/*
 * Checks how MapRegion keeps its data window fitted to a 400x200 canvas as it is set, zoomed and
 * panned, and how a drawn line is hit-tested with a pixel tolerance.
 */
package oracle.maps.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapRegionTest
{
    static void assertWindow(double x, double y, double w, double h, Rectangle2D r)
    {
        assertArrayEquals(new double[] {x, y, w, h}, new double[] {r.getX(), r.getY(), r.getWidth(), r.getHeight()}, 1e-9);
    }

    @Test
    void panZoomAndGoToCenter() throws Exception
    {
        MapCanvas canvas = new MapCanvas();
        MapRegion region = new MapRegion(canvas);
        canvas.setSize(400, 200);
        // Lets the AWT events queued so far be dispatched before the window is set.
        EventQueue.invokeAndWait(() -> { });
        List<Object> events = new ArrayList<>();
        region.addChangeListener(events::add);

        // the window is widened to the canvas' aspect ratio around its center
        region.setDataWindow(new Rectangle2D.Double(0, 0, 100, 100));
        assertWindow(-50, 0, 200, 100, region.getDataWindow());
        region.setDataWindow(new Rectangle2D.Double(-50, 0, 200, 100));
        // Setting the already widened window again raises no further change event, so the count
        // stays at 1.
        assertEquals(1, events.size());

        region.zoomIn();
        // Zooming in shrinks the window by 1.5 around its center (50, 50): 200 becomes 400/3 wide
        // and 100 becomes 200/3 high.
        assertWindow(50 - 200 / 3., 50 - 100 / 3., 400 / 3., 200 / 3., region.getDataWindow());
        region.zoomOut();
        assertWindow(-50, 0, 200, 100, region.getDataWindow());
        region.pan(40, -20);
        // At 0.5 data units a pixel, a pan of (40, -20) pixels moves the window by (+20, -10).
        assertWindow(-30, -10, 200, 100, region.getDataWindow());
        // a box on the screen: the device y axis points down
        region.zoomBox(new Rectangle2D.Double(0, 0, 200, 100));
        // The box is the upper-left quarter of the screen: x -30 to 70, and y from the top at 90
        // down to 40.
        assertWindow(-30, 40, 100, 50, region.getDataWindow());
        region.setDataWindowByHeight(10, 20, 50);
        // The width 100 follows from height 50 and the 2:1 canvas, centered on (10, 20).
        assertWindow(-40, -5, 100, 50, region.getDataWindow());
        // One event each for the first set, zoom in, zoom out, pan, box zoom and set by height.
        assertEquals(6, events.size());
    }

    @Test
    void lineIsHitWithinToleranceOnEitherSide()
    {
        // a line on the screen through (50, 25), clicked 2 pixels below and above it with tolerance 3
        Drawable line = new Drawable(new java.awt.geom.Line2D.Double(0, 20, 100, 30), Drawable.TYPE_LINESTRING);
        assertTrue(line.hitTest(new java.awt.geom.Point2D.Double(50, 27), 3));
        assertTrue(line.hitTest(new java.awt.geom.Point2D.Double(50, 23), 3));
        // The point (50, 30) lies about 5 pixels from the line, beyond the tolerance of 3.
        assertFalse(line.hitTest(new java.awt.geom.Point2D.Double(50, 30), 3));
    }
}
