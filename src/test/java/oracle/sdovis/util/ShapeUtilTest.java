/*
 * Checks that extractLinesAndRings splits a path at closePath. The closed triangle goes to the
 * rings path, with bounds 0..10 by 0..10. The lineTo after the close starts a separate line at the
 * ring's start point (0, 0), so the line's bounds are 0..0 by 0..20.
 */
package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class ShapeUtilTest
{
    @Test
    void lineAfterCloseStartsAtTheRingStart()
    {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(0, 0);
        p.lineTo(10, 0);
        p.lineTo(10, 10);
        p.closePath();
        p.lineTo(0, 20);
        GeneralPath lines = new GeneralPath();
        GeneralPath rings = new GeneralPath();
        ShapeUtil.extractLinesAndRings(p, lines, rings);
        assertEquals(new Rectangle2D.Double(0, 0, 10, 10), rings.getBounds2D());
        assertEquals(new Rectangle2D.Double(0, 0, 0, 20), lines.getBounds2D());
    }
}
