/*
 * Runs checks against TopoPrimitives like those of the map tests: validating a built square, node
 * and edge bounding rectangles far from the origin, and a node move that is refused. The square
 * helper builds one 10 by 10 polygon with no decimal digits kept.
 */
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
    void moveNodeOntoIsoNodeOfLaterFaceThrows() throws Exception
    {
        // the square cut into four faces, meeting at node 6 (5,5)
        TopoPrimitives topo = square();
        topo.addLinearGeometry(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {5, 0, 5, 10}));
        topo.addLinearGeometry(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {0, 5, 10, 5}));
        topo.addIsolatedNode(new Point2DD(4, 2));
        // node 6 moves into the upper right face; its edge from (5,0) bends through the iso node
        // in the lower left face, which comes later in the face star
        Exception ex = assertThrows(InvalidTopoOperationException.class, () -> topo.moveNode(6, new Point2DD[][] {
            {new Point2DD(6, 6), new Point2DD(5, 10)}, {new Point2DD(6, 6), new Point2DD(10, 5)},
            {new Point2DD(5, 0), new Point2DD(4, 2), new Point2DD(6, 6)}, {new Point2DD(0, 5), new Point2DD(6, 6)}}));
        // The message names the iso node, so the refusal comes from that check and not from
        // another rule.
        assertTrue(ex.getMessage().contains("iso node"));
    }
}
