/*
 * Tests the in-memory topology cache: building faces from a square, adding isolated nodes and
 * lines that split a face, rounding coordinates to a decimal grid, and inserting nodes and edges
 * by id. The square helper builds from one 10 by 10 polygon; most tests then add primitives and
 * check which face contains given points, followed by validateCache.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

class TopoPrimitivesMapTest
{
    /** A topology built from the square (0,0)-(10,10), snapping to the given number of decimal digits. */
    static TopoPrimitivesMap square(int digits) throws Exception
    {
        TopoPrimitivesMap map = new TopoPrimitivesMap(10, 10, 10, digits);
        Vector<JGeometry> geoms = new Vector<>();
        geoms.add(new JGeometry(2003, 0, new int[] {1, 1003, 1}, new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0}));
        map.build(geoms);
        return map;
    }

    @Test
    void buildAddIsolatedNodeAndSplitFace() throws Exception
    {
        TopoPrimitivesMap map = square(0);
        // Two cached faces after building one polygon: the square's interior and one other.
        assertEquals(2, map.getCacheFaceCount());
        int square = map.getContainingFace(new Point2DD(5, 5));
        assertTrue(square > 0);
        assertEquals(TopoPrimitivesMap.UNIVERSE_FACE, map.getContainingFace(new Point2DD(20, 5)));

        int iso = map.addIsolatedNode(new Point2DD(2, 2));
        assertEquals(square, map.getNode(iso).containFace);
        // A second isolated node at the same point is refused.
        assertThrows(InvalidTopoOperationException.class, () -> map.addIsolatedNode(new Point2DD(2, 2)));

        // a line from side to side splits the face; the isolated node goes with its half
        map.addLinearGeometry(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {5, 0, 5, 10}));
        assertEquals(3, map.getCacheFaceCount());
        // (5,5) now lies on the new edge, for which the containing face comes back as 0.
        assertEquals(0, map.getContainingFace(new Point2DD(5, 5)));
        int left = map.getContainingFace(new Point2DD(2, 5));
        int right = map.getContainingFace(new Point2DD(8, 5));
        assertTrue(left > 0 && right > 0 && left != right);
        // The isolated node at (2,2) has x below 5, so it moves to the left half.
        assertEquals(left, map.getNode(iso).containFace);
        assertFalse(map.getFaceSplitInfo().isEmpty());
        assertTrue(map.validateCache());

        // Apart from its SRID 8307, against the square's 0, this line lies wholly inside the left
        // face, yet it is refused.
        assertThrows(InvalidTopoOperationException.class,
            () -> map.addLinearGeometry(new JGeometry(2002, 8307, new int[] {1, 2, 1}, new double[] {1, 1, 2, 2})));
    }

    @Test
    void snapToGridRoundsBothSigns() throws Exception
    {
        // Three digits: 1.2346 rounds to 1.235, the negative value to the same magnitude, and -5.0
        // stays exact.
        TopoPrimitivesMap map = new TopoPrimitivesMap(1, 1, 1, 3);
        assertEquals(1.235, map.snapToGrid(1.2346), 1e-9);
        assertEquals(-1.235, map.snapToGrid(-1.2346), 1e-9);
        assertEquals(-5.0, map.snapToGrid(-5.0), 1e-9);
    }

    @Test
    void lineWhosePointsSnapTogetherGetsNoRepeatedVertex() throws Exception
    {
        // With three digits 5.0001 becomes 5.000, so the third point coincides with the second.
        TopoPrimitivesMap map = square(3);
        // (5.0001, 5.0001) snaps onto (5, 5)
        int[] edges = map.addLinearGeometry(new JGeometry(2002, 0, new int[] {1, 2, 1},
            new double[] {5, 0, 5, 5, 5.0001, 5.0001, 5, 10}));
        assertEquals(1, edges.length);
        // The repeated point is dropped, leaving (5,0), (5,5), (5,10) instead of four coordinates.
        assertEquals(3, map.getEdge(edges[0]).coords.length);
        assertTrue(map.validateCache());
    }

    @Test
    void splitFaceWhoseIslandNodeIsNotInCache() throws Exception
    {
        TopoPrimitivesMap map = square(0);
        int iso = map.addIsolatedNode(new Point2DD(2, 2));
        // node 999 lies outside the loaded part of the topology
        map.getFace(map.getContainingFace(new Point2DD(5, 5))).islandNodes = new int[] {999, iso};
        map.addLinearGeometry(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {5, 0, 5, 10}));
        assertEquals(map.getContainingFace(new Point2DD(2, 5)), map.getNode(iso).containFace);
    }

    @Test
    void validateDanglingLineInUniverseFace() throws Exception
    {
        // An open polyline bounds no face, so validation must accept a dangling line that lies
        // only in the universe face.
        TopoPrimitivesMap map = new TopoPrimitivesMap(10, 10, 10, 0);
        Vector<JGeometry> geoms = new Vector<>();
        geoms.add(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {0, 0, 10, 0, 10, 5}));
        map.build(geoms);
        assertTrue(map.validateCache());
    }

    @Test
    void insertExistingNodeOrEdgeIdThrows() throws Exception
    {
        TopoPrimitivesMap map = new TopoPrimitivesMap(10, 10, 10, 0);
        map.insertNode(5, 7, -1, new Point2DD(1, 1));
        // Inserting id 5 again throws, and the next line shows that the first node's coordinate is
        // kept.
        assertThrows(Exception.class, () -> map.insertNode(5, 7, -1, new Point2DD(2, 2)));
        assertEquals(1.0, map.getNode(5).coord.x);
        map.insertEdge(7, 5, 5, -1, -1, 7, 7, -7, -7, new Point2DD[] {new Point2DD(1, 1), new Point2DD(2, 2)}, false);
        // Likewise a second edge with id 7 throws and leaves the first edge's coordinates in
        // place.
        assertThrows(Exception.class,
            () -> map.insertEdge(7, 5, 5, -1, -1, 7, 7, -7, -7, new Point2DD[] {new Point2DD(3, 3), new Point2DD(2, 2)}, false));
        assertEquals(1.0, map.getEdge(7).coords[0].x);
    }

    @Test
    void nodeAndEdgeMBRFarFromOrigin() throws Exception
    {
        TopoPrimitivesMap map = new TopoPrimitivesMap(10, 10, 10, 0);
        map.insertNode(5, 7, -1, new Point2DD(100, 200));
        map.insertEdge(7, 5, 5, -1, -1, 7, 7, -7, -7, new Point2DD[] {new Point2DD(100, 200), new Point2DD(110, 205)}, false);
        // A node's rectangle has zero size at its point; the edge's runs from (100,200) to
        // (110,205), so its corner is the true minimum and not the origin.
        assertEquals(new Rectangle2D.Double(100, 200, 0, 0), map.getNodeMBR(5));
        assertEquals(new Rectangle2D.Double(100, 200, 10, 5), map.getEdgeMBR(7));
    }
}
