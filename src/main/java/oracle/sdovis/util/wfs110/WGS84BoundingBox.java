/*
 * Stores the lower and upper corners of a bounding box as Point2D references, set together or one
 * at a time, with no check on their order or on null.
 */
package oracle.sdovis.util.wfs110;

import java.awt.geom.Point2D;

public class WGS84BoundingBox 
{
    private Point2D lowerCornerPoint = null;
    private Point2D upperCornerPoint = null;
    
    public WGS84BoundingBox()
    {
    }
    
    public void reset()
    {
        lowerCornerPoint = null;
        upperCornerPoint = null;
    }
    
    public void setCorners(Point2D lowerCornerPt, Point2D upperCornerPt)
    {
        // The points are kept by reference, so later changes to the caller's Point2D objects show
        // in this box.
        lowerCornerPoint = lowerCornerPt;
        upperCornerPoint = upperCornerPt;
    }
    
    public Point2D getLowerCorner()
    {
        return lowerCornerPoint;
    }
    
    public void setLowerCorner(Point2D lowerCornerPt)
    {
        lowerCornerPoint = lowerCornerPt;
    }
    
    public Point2D getUpperCorner()
    {
        return upperCornerPoint;
    }
    
    public void setUpperCorner(Point2D upperCornerPt)
    {
        upperCornerPoint = upperCornerPt;
    }
}
