package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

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
}
