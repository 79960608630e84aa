package oracle.sdovis.edit.util;

import java.awt.geom.Point2D;

/**
 * A point found on a segment of a feature's geometry. The location is 0 at the segment's start
 * vertex, 1 at its end vertex and 2 inside the segment.
 */
public class JGeometrySegmentPoint
{
    private Point2D          point;
    private JGeometrySegment segment;
    private int              pointLocation;
    private String           id;

    public JGeometrySegmentPoint()
    {
    }

    public JGeometrySegmentPoint(Point2D point, JGeometrySegment segment, int pointLocation,
                                 String id)
    {
        this.point = point;
        this.segment = segment;
        this.pointLocation = pointLocation;
        this.id = id;
    }

    public Point2D getPoint()
    {
        return point;
    }

    public JGeometrySegment getSegment()
    {
        return segment;
    }

    public int getPointLocation()
    {
        return pointLocation;
    }

    /** The key of the feature the point belongs to. */
    public String getId()
    {
        return id;
    }

    public void setPoint(Point2D point)
    {
        this.point = point;
    }

    public void setSegment(JGeometrySegment segment)
    {
        this.segment = segment;
    }

    public void setPointLocation(int pointLocation)
    {
        this.pointLocation = pointLocation;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
