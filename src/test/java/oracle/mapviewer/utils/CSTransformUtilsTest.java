/*
 * Checks CSTransformUtils.doTransform on single points and on a whole JSDOGeometry, each time
 * between SRIDs given as strings. It also checks the SRS that SRSCommons returns for 3857 and for
 * an unknown id.
 */
package oracle.mapviewer.utils;

import static org.junit.jupiter.api.Assertions.*;

import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCommons;
import org.junit.jupiter.api.Test;

class CSTransformUtilsTest
{
    @Test
    void webMercatorAndWorldMercatorTransforms()
    {
        double[] r = new double[2];
        // The result is written into r as x then y, so r can be passed back in as the next call's
        // input.
        CSTransformUtils.doTransform(-100, 40, "8307", "3857", r);
        assertArrayEquals(new double[] {-11131949.0793, 4865942.2795}, r, 1e-3);
        // ids built at run time take the lookup of the transform method
        CSTransformUtils.doTransform(r[0], r[1], String.valueOf(3857), String.valueOf(8307), r);
        assertArrayEquals(new double[] {-100, 40}, r, 1e-6);
        CSTransformUtils.doTransform(10, 45, String.valueOf(8307), String.valueOf(54004), r);
        // A point at longitude 10 gives x 1113194.9079, one tenth of the 180-degree value in
        // CSTransformerTest.
        assertArrayEquals(new double[] {1113194.9079, 5591295.9186}, r, 1e-3);

        SRS webMercator = SRSCommons.get(3857);
        assertFalse(webMercator.isGeodetic());
        assertEquals(6378137, webMercator.getSpheroid().getSemiMajorAxis());
        assertEquals(0, webMercator.getSpheroid().getFlattening());
        // An unknown SRID gives null rather than an exception.
        assertNull(SRSCommons.get(123456));
    }

    @Test
    void measuredLineGoesToWebMercatorAndBack()
    {
        // x, y and a measure per vertex (gtype 3302)
        double[] ords = {-100, 40, 0, -90, 30, 5, -80, 20, 9};
        // The element info triplet (1, 2, 1) follows the Oracle Spatial layout: one element
        // starting at ordinate 1, etype 2 for a line, interpretation 1 for straight segments.
        JSDOGeometry line = new JSDOGeometry(3302, 8307, new int[] {1, 2, 1}, ords);
        JSDOGeometry merc = CSTransformUtils.doTransform(line, "8307", "3857");
        assertEquals(3857, merc.getSRID());
        // x and y of the first vertex are projected, while its measure 0 passes through unchanged
        // in the third slot. The fourth value is the second vertex's projected x.
        assertArrayEquals(new double[] {-11131949.0793, 4865942.2795, 0, -10018754.1714},
                          java.util.Arrays.copyOf(merc.getOrdinatesArray(), 4), 1e-3);
        JSDOGeometry back = CSTransformUtils.doTransform(merc, "3857", "8307");
        assertEquals(8307, back.getSRID());
        // Every ordinate, measures included, comes back to its input within 1e-6.
        assertArrayEquals(ords, back.getOrdinatesArray(), 1e-6);
    }
}
