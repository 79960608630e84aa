package oracle.sdovis.edit.util;

import java.awt.geom.Point2D;

/**
 * A vertex being dragged together with the fixed neighbour vertices the rubber band lines are
 * drawn to; for a rectangle the fixed point is the opposite corner.
 */
public class RubberPoint
{
    private String                id;
    private JGeometrySegmentPoint dragPoint;
    private Point2D[]             fixedPoints;
    private boolean               rectangle = false;

    public void setId(String id)
    {
        this.id = id;
    }

    public void setDragPoint(JGeometrySegmentPoint dragPoint)
    {
        this.dragPoint = dragPoint;
    }

    public void setFixedPoints(Point2D[] fixedPoints)
    {
        this.fixedPoints = fixedPoints;
    }

    public void appliesToRectangle(boolean rectangle)
    {
        this.rectangle = rectangle;
    }
}
