package oracle.sdovis.util;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.ColorSchemeStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;

/**
 * Drawing helpers shared by the renderers.
 */
public class RenderingUtils
{
    /**
     * Draws the outline of a shape. A shape reaching far beyond the device window is first cut
     * to the window (widened by the stroke), which keeps Java2D from working on huge
     * coordinates; the visible result is the same.
     */
    public static void smartDraw(Shape shp, Graphics2D g2, VisContext vc)
    {
        if (shp == null)
            return;
        Rectangle2D win = (vc == null) ? null : vc.getDeviceWindow();
        if (win != null)
        {
            Rectangle2D b = shp.getBounds2D();
            if (b.getWidth() > 4 * win.getWidth() || b.getHeight() > 4 * win.getHeight())
            {
                double margin = 2.0;
                Stroke s = g2.getStroke();
                if (s instanceof BasicStroke)
                    margin += ((BasicStroke) s).getLineWidth();
                Rectangle2D clip = new Rectangle2D.Double(win.getX() - margin,
                                                          win.getY() - margin,
                                                          win.getWidth() + 2 * margin,
                                                          win.getHeight() + 2 * margin);
                shp = ShapeUtil.clipLineString(clip, shp);
                if (shp == null)
                    return;
            }
        }
        g2.draw(shp);
    }

    /**
     * Whether one of the named styles draws cased lines: a line style that supports them, or an
     * advanced bucket style holding such line styles.
     */
    public static boolean hasCasedLineStyle(String[] styles, String dataSource, VisContext vc)
    {
        if (styles == null || vc == null)
            return false;
        for (int i = 0; i < styles.length; i++)
        {
            if (styles[i] == null)
                continue;
            Style sty = vc.resolveStyle(styles[i], dataSource);
            if (sty instanceof StyleLine && ((StyleLine) sty).supportCasedLine())
                return true;
            if (sty instanceof BucketStyle && !(sty instanceof ColorSchemeStyle) &&
                !(sty instanceof VariableMarkerStyle) && !(sty instanceof VariablePieChartStyle) &&
                ((BucketStyle) sty).hasCasedLineStyles())
                return true;
        }
        return false;
    }
}
