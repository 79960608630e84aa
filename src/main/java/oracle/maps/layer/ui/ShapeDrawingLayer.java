package oracle.maps.layer.ui;

import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * This interface defines methods for handling shape editing.
 */
public interface ShapeDrawingLayer 
{
    /**
     * Sets a shape (object) to be edited.
     * 
     * @param shapeObj The shape to be set, couldn't be a composite one.
     */
    void setShape(Shape shapeObj);
    /**
     * Completes shape editing and applies changes to the object.
     * 
     * @param e  The mouse event when completing shape editing, typically
     * is a double click
     */
    void shapeCompleted(MouseEvent e);
    /**
     * Gets snapping point for the given mouse location.
     * <p> 
     * When user edit shape, there's a possibility that snapping happen (for example,
     * when user move a vertex, the vertex could be snapped to other vertices.) If 
     * this function returns not null, the mouse location is replaced with the 
     * snapped location for computing to give a bit visual feedback.
     * 
     * @param point The mouse location 
     * @return The snapped location if possible, otherwise returns null which
     * means mouse location unchanged.
     */
    Point2D getSnapPoint(Point2D point);
}
