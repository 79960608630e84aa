package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

class TopoPrimitivesMapTest
{
    @Test
    void buildAddIsolatedNodeAndSplitFace() throws Exception
    {
        TopoPrimitivesMap map = new TopoPrimitivesMap(10, 10, 10, 0);
        Vector<JGeometry> geoms = new Vector<>();
        geoms.add(new JGeometry(2003, 0, new int[] {1, 1003, 1}, new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0}));
        map.build(geoms);
        assertEquals(2, map.getCacheFaceCount());
        int square = map.getContainingFace(new Point2DD(5, 5));
        assertTrue(square > 0);
        assertEquals(TopoPrimitivesMap.UNIVERSE_FACE, map.getContainingFace(new Point2DD(20, 5)));

        int iso = map.addIsolatedNode(new Point2DD(2, 2));
        assertEquals(square, map.getNode(iso).containFace);
        assertThrows(InvalidTopoOperationException.class, () -> map.addIsolatedNode(new Point2DD(2, 2)));

        // a line from side to side splits the face; the isolated node goes with its half
        map.addLinearGeometry(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {5, 0, 5, 10}));
        assertEquals(3, map.getCacheFaceCount());
        assertEquals(0, map.getContainingFace(new Point2DD(5, 5)));
        int left = map.getContainingFace(new Point2DD(2, 5));
        int right = map.getContainingFace(new Point2DD(8, 5));
        assertTrue(left > 0 && right > 0 && left != right);
        assertEquals(left, map.getNode(iso).containFace);
        assertFalse(map.getFaceSplitInfo().isEmpty());
        assertTrue(map.validateCache());

        assertThrows(InvalidTopoOperationException.class,
            () -> map.addLinearGeometry(new JGeometry(2002, 8307, new int[] {1, 2, 1}, new double[] {1, 1, 2, 2})));
    }

    @Test
    void snapToGridRoundsBothSigns() throws Exception
    {
        TopoPrimitivesMap map = new TopoPrimitivesMap(1, 1, 1, 3);
        assertEquals(1.235, map.snapToGrid(1.2346), 1e-9);
        assertEquals(-1.235, map.snapToGrid(-1.2346), 1e-9);
        assertEquals(-5.0, map.snapToGrid(-5.0), 1e-9);
    }
}
