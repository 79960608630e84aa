package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * The stroke a map request keeps for text along paths. It flattens a path (with the given
 * flatness) and strokes only the segments that reach into the device view set for the
 * request, so that paths far outside the image cost nothing.
 */
public class TextStroke implements Stroke
{
    private Font font;
    private double flatness;
    private Rectangle2D deviceView = null;

    public TextStroke(Font font, boolean stretchToFit, float letterSpacing, double flatness)
    {
        this.font = font;
        this.flatness = flatness;
    }

    public void setDeviceView(double x, double y, double width, double height)
    {
        deviceView = new Rectangle2D.Double(x, y, width, height);
    }

    public Shape createStrokedShape(Shape shape)
    {
        GeneralPath visible = new GeneralPath();
        PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), flatness);
        float[] c = new float[6];
        float mx = 0, my = 0, lx = 0, ly = 0;
        while (!it.isDone())
        {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO)
            {
                mx = lx = c[0];
                my = ly = c[1];
            }
            else
            {
                float x = type == PathIterator.SEG_CLOSE ? mx : c[0];
                float y = type == PathIterator.SEG_CLOSE ? my : c[1];
                if (deviceView == null || deviceView.intersectsLine(lx, ly, x, y))
                    visible.append(new Line2D.Float(lx, ly, x, y), false);
                lx = x;
                ly = y;
            }
            it.next();
        }
        float w = font == null ? 1.0f : Math.max(1.0f, font.getSize2D() / 12.0f);
        return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND).createStrokedShape(visible);
    }
}
