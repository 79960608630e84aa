package oracle.maps.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Helpers to move distances between device (pixel) and world coordinates, and to split query
 * areas into rectangles.
 */
public class TransformUtils {

    /**
     * Returns the length of a distance after the transform, e.g. a pixel distance turned into world
     * units by the inverse viewport transform. The distance is taken along the x axis.
     */
    public static double transformMagnitude(double magnitude, AffineTransform at) {
        Point2D d = at.deltaTransform(new Point2D.Double(magnitude, 0.0), null);
        return Math.hypot(d.getX(), d.getY());
    }

    /**
     * Returns the world distance covered by the given number of pixels at a world point.
     *
     * @param pt world point
     * @param pixels tolerance in pixels
     * @param at viewport transform (world to device)
     * @return the tolerance in world units, or 0 when the transform cannot be inverted
     */
    public static double getWCTolerance(Point2D pt, int pixels, AffineTransform at) {
        Point2D dev = at.transform(pt, null);
        Point2D off = new Point2D.Double(dev.getX() + pixels, dev.getY());
        try {
            at.inverseTransform(off, off);
        } catch (NoninvertibleTransformException ex) {
            return 0.0;
        }
        return pt.distance(off);
    }

    /**
     * Splits an area into rectangles that together cover it. A rectangle-bounded area is covered
     * exactly; for slanted or curved edges the cover is somewhat larger than the area. Cells are
     * merged along rows, and rows with the same spans are merged downwards.
     *
     * @return a modifiable list, empty for an empty area
     */
    public static List<Rectangle2D> areaToRectangles(Area area) {
        List<Rectangle2D> result = new ArrayList<Rectangle2D>();
        if (area == null || area.isEmpty()) {
            return result;
        }
        if (area.isRectangular()) {
            result.add(area.getBounds2D());
            return result;
        }
        // The grid lines are the distinct vertex coordinates of the area outline.
        TreeSet<Double> xs = new TreeSet<Double>();
        TreeSet<Double> ys = new TreeSet<Double>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            int n = (type == PathIterator.SEG_QUADTO) ? 2 : (type == PathIterator.SEG_CUBICTO) ? 3 :
                    (type == PathIterator.SEG_CLOSE) ? 0 : 1;
            for (int i = 0; i < n; i++) {
                xs.add(c[2 * i]);
                ys.add(c[2 * i + 1]);
            }
        }
        Double[] gx = xs.toArray(new Double[xs.size()]);
        Double[] gy = ys.toArray(new Double[ys.size()]);

        // Rectangles reaching down to the current row, so a row with the same span extends them.
        List<Rectangle2D.Double> open = new ArrayList<Rectangle2D.Double>();
        for (int j = 0; j < gy.length - 1; j++) {
            double y0 = gy[j], y1 = gy[j + 1];
            List<double[]> spans = new ArrayList<double[]>();
            int i = 0;
            while (i < gx.length - 1) {
                if (!area.intersects(gx[i], y0, gx[i + 1] - gx[i], y1 - y0)) {
                    i++;
                    continue;
                }
                int k = i;
                while (k + 1 < gx.length - 1 &&
                       area.intersects(gx[k + 1], y0, gx[k + 2] - gx[k + 1], y1 - y0)) {
                    k++;
                }
                spans.add(new double[] { gx[i], gx[k + 1] });
                i = k + 1;
            }
            List<Rectangle2D.Double> next = new ArrayList<Rectangle2D.Double>();
            for (double[] s : spans) {
                Rectangle2D.Double r = null;
                for (Rectangle2D.Double o : open) {
                    if (o.x == s[0] && o.width == s[1] - s[0]) {
                        r = o;
                        break;
                    }
                }
                if (r != null) {
                    open.remove(r);
                    r.height = y1 - r.y;
                } else {
                    r = new Rectangle2D.Double(s[0], y0, s[1] - s[0], y1 - y0);
                }
                next.add(r);
            }
            result.addAll(open);
            open = next;
        }
        result.addAll(open);
        return result;
    }
}
