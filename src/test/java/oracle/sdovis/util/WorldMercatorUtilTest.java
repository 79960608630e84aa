/*
 * Converts the same geodetic line to Mercator with and without a measure on each point. The
 * measured result must have the same x and y as the plain one, with the measures 0 and 5 left
 * unchanged after each pair.
 */
package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.*;

import oracle.sdovis.JSDOGeometry;
import org.junit.jupiter.api.Test;

class WorldMercatorUtilTest
{
    @Test
    void measuredLineKeepsItsMeasures()
    {
        int[] elemInfo = {1, 2, 1};
        JSDOGeometry plain = WorldMercatorUtil.geodeticToMercator(
            new JSDOGeometry(2002, 8307, elemInfo, new double[] {10, 20, 30, 40}));
        JSDOGeometry measured = WorldMercatorUtil.geodeticToMercator(
            new JSDOGeometry(3302, 8307, elemInfo, new double[] {10, 20, 0, 30, 40, 5}));
        double[] xy = plain.getOrdinatesArray();
        assertArrayEquals(new double[] {xy[0], xy[1], 0, xy[2], xy[3], 5}, measured.getOrdinatesArray(), 1e-6);
    }
}
