/*
 * Turns a press, drag and release of one mouse button, the left one by default, into a rectangle
 * shared with a ShapeDrawingLayer. Press snaps the point, creates a zero-size box and hands it
 * over through setShape. Each drag resizes that same object in place, and release calls
 * shapeCompleted and drops it.
 */
package oracle.maps.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import oracle.maps.layer.ui.ShapeDrawingLayer;

public class RectangleDrawer {
    protected ShapeDrawingLayer targetLayer;
    protected Rectangle2D  box;
    /**
     * The anchor corner fixed by the press; each drag measures from it.
     */
    protected Point2D      start;

    protected int button;
    /**
     * Press and drag test this mask against the extended modifiers, while release tests getButton,
     * because a released button no longer appears in the modifiers.
     */
    protected int buttonMask;

    public RectangleDrawer(ShapeDrawingLayer targetLayer) {
        this(targetLayer, MouseEvent.BUTTON1, MouseEvent.BUTTON1_DOWN_MASK);
    }
    
    public RectangleDrawer(ShapeDrawingLayer targetLayer, int button, int buttonMask) {
        this.targetLayer = targetLayer;
        this.button = button;
        this.buttonMask = buttonMask;
    }

    public boolean handleEvent(EventObject evt) {
        boolean propagate = true;

        if (evt instanceof MouseEvent) {
            MouseEvent e = (MouseEvent)evt;
            int id = e.getID();

            if (id == MouseEvent.MOUSE_PRESSED) {
                if (targetLayer != null &&
                    (e.getModifiersEx() & buttonMask) == buttonMask) {
                    Point2D p = targetLayer.getSnapPoint(e.getPoint());

                    this.start = new Point2D.Double();
                    this.start.setLocation(p);

                    this.box = new Rectangle2D.Double(start.getX(), start.getY(), 0, 0);
                    targetLayer.setShape(box);
                    propagate = false;
                }
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                if (targetLayer != null && e.getButton() == button) {
                    targetLayer.shapeCompleted(e);
                    this.box = null;
                    propagate = false;
                }
            } else if (id == MouseEvent.MOUSE_DRAGGED) {
                // Drags arriving before any press have no box and are ignored.
                if (box != null && targetLayer != null &&
                    (e.getModifiersEx() & buttonMask) == buttonMask) {
                    Point2D p = targetLayer.getSnapPoint(e.getPoint());

                    // min and abs keep the width and height positive when dragging left or up:
                    // start (10,10) and pointer (4,16) give x 4, y 10, w 6, h 6.
                    double x = Math.min(start.getX(), p.getX());
                    double y = Math.min(start.getY(), p.getY());

                    double w = Math.abs(start.getX() - p.getX());
                    double h = Math.abs(start.getY() - p.getY());
                    box.setRect(x, y , w , h);
                    propagate = false;
                }
            }
        }

        return propagate;
    }
}
