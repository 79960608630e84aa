/*
 * Converts lon/lat triples with stride 3 to another system and back through the array form of
 * CSTransformer.transform, then does the same with a rectangle window. It also checks two rejected
 * inputs: a pair of ids for which the rectangle form returns null, and an id of 0 for which the
 * array form returns false.
 */
package oracle.maps.cs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class CSTransformerTest
{
    @Test
    void worldMercatorRoundTrip()
    {
        // lon, lat, z with stride 3: z stays as it is
        double[] ll = {180, 0, 7, -75.5, 45, 8};
        double[] merc = new double[ll.length];
        assertTrue(CSTransformer.transform(ll, 3, new int[] {8307, 54004}, merc));
        assertEquals(20037508.3428, merc[0], 1e-3);
        assertEquals(0, merc[1], 1e-6);
        assertEquals(5591295.9186, merc[4], 1e-3);
        // The third slot of each triple is not written, so it keeps merc's initial zero rather
        // than the input z of 7.
        assertEquals(0, merc[2]);

        // A null output array makes the call write its results back into merc, which the next
        // assertion then checks.
        CSTransformer.transform(merc, 3, new int[] {54004, 8307}, null);
        assertArrayEquals(new double[] {180, 0, 0, -75.5, 45, 0}, merc, 1e-9);

        Rectangle2D window = CSTransformer.transform(new Rectangle2D.Double(0, 0, 10, 45), new int[] {8307, 54004});
        assertEquals(0, window.getMinY(), 1e-6);
        assertEquals(5591295.9186, window.getHeight(), 1e-3);
        assertEquals(10, CSTransformer.transform(window, new int[] {54004, 8307}).getWidth(), 1e-9);

        assertNull(CSTransformer.transform(new Rectangle2D.Double(0, 0, 1, 1), new int[] {8307, 3857}));
        assertFalse(CSTransformer.transform(ll, 3, new int[] {0, 54004}, merc));
    }
}
