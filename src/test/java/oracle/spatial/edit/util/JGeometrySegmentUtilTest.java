/*
 * Tests snapping a point to the nearest segment of a geometry and collecting its vertices within a
 * box, for a polygon with a hole and for compound elements. The elem info arrays are offset, etype
 * and interpretation triplets; a compound header is followed by one triplet per subelement. The
 * helper snaps with tolerance 0.5 and gives the hit's point, or null when there is no hit.
 */
package oracle.spatial.edit.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

class JGeometrySegmentUtilTest
{
    private static Point2D snap(JGeometry geom, double x, double y)
    {
        JGeometrySegmentPoint p = JGeometrySegmentUtil.getSegmentPoint(geom, new Point2D.Double(x, y), 0.5,
            true, true, true, true, null, "f");
        return p == null ? null : p.getPoint();
    }

    @Test
    void polygonWithHoleHasNoSegmentBetweenRings()
    {
        // The outer ring starts at ordinate 1 and the hole (etype 2003) at ordinate 11, which is
        // the sixth point (4,4).
        JGeometry poly = new JGeometry(2003, 0, new int[] {1, 1003, 1, 11, 2003, 1},
            new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4});
        // (2, 2) lies on the line from the outer ring's last vertex to the hole's first one
        assertNull(snap(poly, 2, 2));
        // (5, 6.2) is 0.2 from the hole's top edge at y=6, within the 0.5 tolerance.
        assertEquals(new Point2D.Double(5, 6), snap(poly, 5, 6.2));
    }

    @Test
    void snapToSubelementsAfterCompoundHeader()
    {
        // arc (0,0) (1,1) (2,0), then line (2,0) (5,0) (5,5)
        JGeometry line = new JGeometry(2002, 0, new int[] {1, 4, 2, 1, 2, 2, 5, 2, 1},
            new double[] {0, 0, 1, 1, 2, 0, 5, 0, 5, 5});
        // (5.2, 3) is 0.2 from the second line piece x=5, which is found only by following the
        // subelement offsets after the header triplet.
        assertEquals(new Point2D.Double(5, 3), snap(line, 5.2, 3));
        // The box spans 4.5 to 5.5 on both axes, so of all vertices only the end point (5,5) falls
        // inside.
        JGeometrySegmentPoint[] inBox =
            JGeometrySegmentUtil.getSegmentPointsWithinBox(line, new Rectangle2D.Double(4.5, 4.5, 1, 1), null, "f");
        assertEquals(1, inBox.length);
        assertEquals(new Point2D.Double(5, 5), inBox[0].getPoint());

        // ring: line (0,0) (10,0) (10,10), arc (10,10) (5,12) (0,10), line (0,10) (0,0)
        JGeometry ring = new JGeometry(2003, 0, new int[] {1, 1005, 3, 1, 2, 1, 5, 2, 2, 9, 2, 1},
            new double[] {0, 0, 10, 0, 10, 10, 5, 12, 0, 10, 0, 0});
        // (5, 12.2) is 0.2 above the arc's middle point (5,12).
        assertEquals(new Point2D.Double(5, 12), snap(ring, 5, 12.2));
        // (-0.2, 5) is 0.2 left of the closing line from (0,10) to (0,0), the third subelement.
        assertEquals(new Point2D.Double(0, 5), snap(ring, -0.2, 5));
    }
}
