package oracle.maps.util;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import oracle.maps.core.Drawable;

/**
 * Class for holding vertex const-sized square box.
 */
public class DynamicVertexSet {
    private ArrayList<Point2D> vertices = new ArrayList<>();
    int count = 0;
    int capacity = 0;
    double boxWidth = 1;

    /**
     * Create an empty DynamicVertexSet.
     */
    public DynamicVertexSet(double boxWidth) {
        this.boxWidth = boxWidth;
    }

    /**
     * Get number of vertices in this set.
     * @return the number of elements in this set.
     */
    public int size() {
        return count;
    }

    /**
     * Clear the contents of this set.
     */
    public void clear() {
        count = 0;
    }

    /**
     * Set the vertices from the given coordinate pairs.
     * @param coords the vertex coordinates as x,y pairs.
     */
    public void createVertexHandles(Double[] coords) {
        int numPoints = coords.length / 2;

        count = 0;
        ensureCapacity(numPoints);

        for (int i = 0; i < numPoints; i++) {
            double x = coords[2 * i];
            double y = coords[2 * i + 1];
            Point2D point = vertices.get(i);
            point.setLocation(x, y);
            count++;
        }
    }

    /**
     * Get the set values from a given Drawable.
     * @param dr the Drawable.
     * @param cursorPt the pointer position.
     * @param buffer distance to be checked.
     */
    public void createVertexHandles(Drawable dr, Point2D cursorPt, float buffer) {
        ArrayList<Double> res = new ArrayList<Double>(50);
        double px = cursorPt.getX(), py = cursorPt.getY();
        double dist2 = buffer*buffer;

        Drawable draw = dr;
        while (draw != null) {
            if (draw.isPoint()) {
                Point2D pt = draw.getPoint();
                res.add(pt.getX());
                res.add(pt.getY());
            } else if (draw.isShape()) {
                Shape shp = draw.getShape();
                PathIterator pi = shp.getPathIterator(null);
                double seg[] = new double[6];
                while (!pi.isDone()) {
                    switch (pi.currentSegment(seg)) {
                        case PathIterator.SEG_MOVETO:
                        case PathIterator.SEG_LINETO:
                            double x = seg[0];
                            double y = seg[1];

                            if ((px - x)*(px - x) + (py - y)*(py - y) < dist2) {
                                res.add(x);
                                res.add(y);
                            }
                            break;
                    }
                    pi.next();
                }
            }
            draw = draw.getNext();
        }

        createVertexHandles(res.toArray(new Double[res.size()]));
    }

    /**
     * Get the bounding boxes for each coordinate. Useful for hit testing etc.
     */
    public Rectangle2D[] getBoxes() {
        return getBoxes(null);
    }

    /**
     * Get the boxes containing each point. Useful for hit testing etc.
     */
    public Rectangle2D[] getBoxes(AffineTransform at) {
        Rectangle2D[] res = new Rectangle2D[count];
        for (int i = 0; i < count; i++) res[i] = getBox(i, at);
        return res;
    }

    /**
     * Get the bounding boxes for the given coordinate. Useful for hit testing etc.
     */
    public Rectangle2D getBox(int idx) {
        return getBox(idx, null);
    }

    /**
     * Get the bounding boxes for the given coordinate. Useful for hit testing etc.
     */
    public Rectangle2D getBox(int idx, AffineTransform at) {
        Point2D c = vertices.get(idx);
        Rectangle2D rec = new Rectangle2D.Double(c.getX() - boxWidth / 2.0, c.getY() - boxWidth / 2.0, boxWidth, boxWidth);

        if (at != null && !at.isIdentity())
            rec.setRect(at.createTransformedShape(rec).getBounds2D());

        return rec;
    }

    private void ensureCapacity(int cap) {
        if (vertices.size() >= cap) return;

        int gap = cap - vertices.size();
        for (int i = 0; i < gap; i++) vertices.add(new Point2D.Double(0, 0));
    }

    public int hitTest(double x, double y) {
        if (vertices.size() <= 0) return -1;

        for (int i = 0; i < count; i++) {
            Point2D c = vertices.get(i);
            Rectangle2D box = new Rectangle2D.Double(c.getX() - boxWidth / 2.0, c.getY() - boxWidth / 2.0, boxWidth, boxWidth);
            if (box.contains(x,y)) return i;
        }
        return -1;
    }

    public void setBoxWidth(double boxWidth) {
        this.boxWidth = boxWidth;
    }

    public double getBoxWidth() {
        return boxWidth;
    }
}
