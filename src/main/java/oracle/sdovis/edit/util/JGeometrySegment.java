/*
 * Mutable locator of one segment in a geometry, filled in through setters and read back through
 * getters; JGeometrySegmentPoint pairs it with a point found on that segment. All three indexes
 * start at 0 and the type at LINE_TYPE, so an unset locator names a line segment at the first
 * segment of the first sub-element of the first element.
 */
package oracle.sdovis.edit.util;

/**
 * Locates one segment of a geometry: the element, the sub-element (ring or compound part) and
 * the segment within it, plus the kind of segment.
 */
public class JGeometrySegment
{
    /**
     * Segment kinds for segmentType; they are plain int codes, so setSegmentType accepts any value
     * without checking.
     */
    public static final int POINT_TYPE     = 0;
    public static final int LINE_TYPE      = 1;
    public static final int ARC_TYPE       = 2;
    public static final int RECTANGLE_TYPE = 3;
    public static final int CIRCLE_TYPE    = 4;

    private int elementIndex    = 0;
    private int subElementIndex = 0;
    private int segmentIndex    = 0;
    private int segmentType     = LINE_TYPE;

    public int getElementIndex()
    {
        return elementIndex;
    }

    public void setElementIndex(int elementIndex)
    {
        this.elementIndex = elementIndex;
    }

    public int getSubElementIndex()
    {
        return subElementIndex;
    }

    public void setSubElementIndex(int subElementIndex)
    {
        this.subElementIndex = subElementIndex;
    }

    public int getSegmentIndex()
    {
        return segmentIndex;
    }

    public void setSegmentIndex(int segmentIndex)
    {
        this.segmentIndex = segmentIndex;
    }

    public int getSegmentType()
    {
        return segmentType;
    }

    public void setSegmentType(int segmentType)
    {
        this.segmentType = segmentType;
    }
}
