package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

class TopoPrimitivesTest
{
    static TopoPrimitives square() throws Exception
    {
        TopoPrimitives topo = new TopoPrimitives(10, 10, 10, 0, null);
        Vector<JGeometry> geoms = new Vector<>();
        geoms.add(new JGeometry(2003, 0, new int[] {1, 1003, 1}, new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0}));
        topo.build(geoms);
        return topo;
    }

    @Test
    void validateSquareBorderingUniverseFace() throws Exception
    {
        assertTrue(square().validateCache());
    }

    @Test
    void nodeAndEdgeMBRFarFromOrigin() throws Exception
    {
        TopoPrimitives topo = new TopoPrimitives(10, 10, 10, 0, null);
        topo.insertNode(5, 7, -1, new Point2DD(100, 200));
        topo.insertEdge(7, 5, 5, -1, -1, 7, 7, -7, -7, new Point2DD[] {new Point2DD(100, 200), new Point2DD(110, 205)}, false);
        assertEquals(new Rectangle2D.Double(100, 200, 0, 0), topo.getNodeMBR(5));
        assertEquals(new Rectangle2D.Double(100, 200, 10, 5), topo.getEdgeMBR(7));
    }

    @Test
    void insertExistingFaceIdThrows() throws Exception
    {
        TopoPrimitives topo = new TopoPrimitives(10, 10, 10, 0, null);
        topo.insertFace(3, 7, null, null, null, false);
        assertThrows(Exception.class, () -> topo.insertFace(3, -7, null, null, null, false));
        assertEquals(7, topo.getFace(3).boundaryEdge);
    }
}
