/*
 * Exercises the geometry editing helpers on JGeometry shapes. It covers adding, moving and
 * removing vertices, breaking a line, splitting a polygon, adding and removing holes, grouping
 * geometries, and moving, rotating or scaling them. Results are checked through their element info
 * and ordinate arrays and, for polygons, through the area JTS computes. The square and at helpers
 * build the shapes and the vertex positions that the edits are given.
 */
package oracle.sdovis.edit.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

class JGeometryUtilTest
{
    /**
     * The ring runs counterclockwise from (x, y) and ends on its first vertex, five vertices in
     * all, in SRID 0.
     */
    static JGeometry square(double x, double y, double size)
    {
        return JGeometry.createLinearPolygon(new double[] {x, y, x + size, y, x + size, y + size, x, y + size, x, y}, 2, 0);
    }

    /**
     * The tests pass location 0 with a segment's first vertex, 1 with its last vertex and 2 with a
     * point inside it.
     */
    static JGeometrySegmentPoint at(double x, double y, int segmentIndex, int location)
    {
        JGeometrySegment s = new JGeometrySegment();
        s.setSegmentIndex(segmentIndex);
        return new JGeometrySegmentPoint(new Point2D.Double(x, y), s, location, "1");
    }

    static double area(JGeometry g)
    {
        return g.toJTS().getArea();
    }

    @Test
    void vertexEditsBreakLineAndSplitPolygon()
    {
        JGeometry sq = square(0, 0, 10);
        // (5,0) lies inside the first edge, so it is inserted between (0,0) and (10,0), giving six
        // vertices.
        JGeometry added = JGeometryUtil.addVertex(sq, at(5, 0, 0, 2));
        assertArrayEquals(new double[] {0, 0, 5, 0, 10, 0, 10, 10, 0, 10, 0, 0}, added.getOrdinatesArray());
        // (10,0) is already a vertex, so nothing is added and the result is null.
        assertNull(JGeometryUtil.addVertex(sq, at(10, 0, 0, 1)));

        // moving the first vertex of a ring moves the closing vertex with it
        JGeometry moved = JGeometryUtil.moveVertex(sq, at(0, 0, 0, 0), new Point2D.Double(-2, -2));
        // (0,0) is both the first and the closing vertex, so both become (-2,-2).
        assertArrayEquals(new double[] {-2, -2, 10, 0, 10, 10, 0, 10, -2, -2}, moved.getOrdinatesArray());

        JGeometry removed = JGeometryUtil.removeVertex(added, at(5, 0, 0, 1));
        assertArrayEquals(sq.getOrdinatesArray(), removed.getOrdinatesArray());

        JGeometry line = JGeometry.createLinearLineString(new double[] {0, 0, 10, 0, 20, 0}, 2, 0);
        JGeometry broken = JGeometryUtil.breakLine(line, at(10, 0, 0, 1));
        // Breaking at (10,0) gives two line elements starting at ordinate offsets 1 and 5, each
        // holding its own copy of (10,0).
        assertEquals(JGeometry.GTYPE_MULTICURVE, broken.getType());
        assertArrayEquals(new int[] {1, 2, 1, 5, 2, 1}, broken.getElemInfo());
        assertArrayEquals(new double[] {0, 0, 10, 0, 10, 0, 20, 0}, broken.getOrdinatesArray());
        // A line's first vertex is no place to break it, so the result is null.
        assertNull(JGeometryUtil.breakLine(line, at(0, 0, 0, 0)));

        JGeometry cut = JGeometry.createLinearLineString(new double[] {5, 0, 5, 10}, 2, 0);
        JGeometry split = JGeometryUtil.splitPolygon(sq, new JGeometrySegmentPoint[] {at(5, 0, 0, 2), at(5, 10, 2, 2)},
            new JGeometry[] {cut});
        // The vertical cut at x = 5 gives two exterior rings starting at offsets 1 and 11: the
        // right half first, then the left half, each 5 by 10.
        assertArrayEquals(new int[] {1, 1003, 1, 11, 1003, 1}, split.getElemInfo());
        assertArrayEquals(new double[] {5, 0, 10, 0, 10, 10, 5, 10, 5, 0, 5, 10, 0, 10, 0, 0, 5, 0, 5, 10},
            split.getOrdinatesArray());
    }

    @Test
    void holesGroupingAndTransforms() throws Exception
    {
        JGeometry sq = square(0, 0, 10);
        JGeometry holed = JGeometryUtil.addVoidPolygon(sq, 0, square(2, 2, 2));
        // The 2 by 2 square becomes an interior ring (2003) placed after the ten ordinates of the
        // outer ring.
        assertArrayEquals(new int[] {1, 1003, 1, 11, 2003, 1}, holed.getElemInfo());
        // 100 minus the hole's 4.
        assertEquals(96, area(holed), 1e-9);
        assertTrue(JGeometryUtil.hasVoidPolygon(holed));
        assertEquals(100, area(JGeometryUtil.removeVoidPolygon(holed, 0, 0)), 1e-9);
        // This ring is a triangle in SRID 8307 rather than the square's SRID 0, and the result is
        // null.
        assertNull(JGeometryUtil.addVoidPolygon(sq, 0, JGeometry.createLinearPolygon(new double[] {2, 2, 4, 2, 4, 4, 2, 2}, 2, 8307)));

        JGeometry group = JGeometryUtil.append(new JGeometry[] {sq, square(20, 0, 5)});
        assertEquals(JGeometry.GTYPE_MULTIPOLYGON, group.getType());
        // 100 plus 25 for the 5 by 5 square.
        assertEquals(125, area(group), 1e-9);
        JGeometry mixed = JGeometryUtil.append(new JGeometry[] {sq, new JGeometry(1, 1, 0)});
        // A polygon and a point together form a collection rather than a multipolygon.
        assertEquals(JGeometry.GTYPE_COLLECTION, mixed.getType());
        JGeometry[] parts = JGeometryUtil.getElements(group);
        assertEquals(2, parts.length);
        // getElements gives back the squares in the order they were appended.
        assertEquals(25, area(parts[1]), 1e-9);
        // Geometries in different SRIDs, 0 and 8307, cannot be appended.
        assertThrows(Exception.class, () -> JGeometryUtil.append(new JGeometry[] {sq, new JGeometry(1, 1, 8307)}));

        // Moving by (3, 4) shifts the 0 to 10 bounds to 3 to 13 in x and 4 to 14 in y.
        assertArrayEquals(new double[] {3, 4, 13, 14}, JGeometryUtil.moveGeometry(sq, 3, 4).getMBR(), 1e-9);
        JGeometry rotated = JGeometryUtil.transformGeometry(sq, AffineTransform.getRotateInstance(Math.PI / 2));
        // A quarter turn about the origin maps (x, y) to (-y, x), so x now runs from -10 to 0 and
        // y from 0 to 10.
        assertArrayEquals(new double[] {-10, 0, 0, 10}, rotated.getMBR(), 1e-9);
        // Doubling both axes quadruples the area, from 100 to 400.
        assertEquals(400, area(JGeometryUtil.transformGeometry(sq, AffineTransform.getScaleInstance(2, 2))), 1e-9);
    }

    @Test
    void appendSplitsMultipointIntoPoints() throws Exception
    {
        // Gtype 2005 is a 2-D multipoint; its one element starts at offset 1 and holds two points.
        JGeometry pts = new JGeometry(2005, 0, new int[] {1, 1, 2}, new double[] {0, 0, 1, 1});
        JGeometry all = JGeometryUtil.append(new JGeometry[] {pts, new JGeometry(2, 2, 0)});
        assertEquals(JGeometry.GTYPE_MULTIPOINT, all.getType());
        // (2,2) is added after the multipoint's own points, and the result stays a multipoint
        // rather than becoming a collection.
        assertArrayEquals(new double[] {0, 0, 1, 1, 2, 2}, all.getOrdinatesArray());
    }

    @Test
    void removingVertexOfInnerRingKeepsOtherRings() throws Exception
    {
        // The outer ring fills ordinates 0 to 9, the hole at (2,2) fills 10 to 19 and the hole at
        // (6,6) fills 20 to 29.
        JGeometry holed = JGeometryUtil.addVoidPolygon(JGeometryUtil.addVoidPolygon(square(0, 0, 10), 0, square(2, 2, 2)), 0,
            square(6, 6, 2));
        double[] o = holed.getOrdinatesArray();
        // o[10], o[11] is (2,2), the first vertex of the first hole, which comes after the outer
        // ring and so takes sub-element index 1.
        JGeometrySegmentPoint first = at(o[10], o[11], 0, 0);
        first.getSegment().setSubElementIndex(1);
        JGeometry removed = JGeometryUtil.removeVertex(holed, first);
        double[] r = removed.getOrdinatesArray();
        // The first hole drops from five vertices to four, so the second hole now starts at offset
        // 19.
        assertArrayEquals(new int[] {1, 1003, 1, 11, 2003, 1, 19, 2003, 1}, removed.getElemInfo());
        // the first hole is closed again on its new first vertex, the second hole is untouched
        assertArrayEquals(java.util.Arrays.copyOfRange(o, 12, 14), java.util.Arrays.copyOfRange(r, 10, 12), 0);
        assertArrayEquals(java.util.Arrays.copyOfRange(r, 10, 12), java.util.Arrays.copyOfRange(r, 16, 18), 0);
        // The second hole's ten ordinates move from 20..29 to 18..27 unchanged.
        assertArrayEquals(java.util.Arrays.copyOfRange(o, 20, 30), java.util.Arrays.copyOfRange(r, 18, 28), 0);
        // The first hole becomes the triangle (4,2), (4,4), (2,4) with area 2; the second keeps
        // area 4, which leaves 94.
        assertEquals(100 - 2 - 4, area(removed), 1e-9);
    }
}
