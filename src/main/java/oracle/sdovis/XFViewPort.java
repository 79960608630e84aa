package oracle.sdovis;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

/**
 * The transform from a data view (y up) to a device view (y down). Strict: the data view fills
 * the device view exactly, x and y scaled apart; otherwise the aspect ratio is kept and the data
 * view is centered in the device view.
 */
public class XFViewPort {

    protected Rectangle2D dataView = new Rectangle2D.Double(0, 0, 1, 1);
    protected Rectangle2D deviceView = new Rectangle2D.Double(0, 0, 1, 1);
    protected boolean strict = false;
    /**
     * Factor applied to the x scale when the aspect ratio is kept.
     */
    protected double dataScaleOnX = 1.0;

    public XFViewPort() {
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setDataScaleOnX(double f) {
        this.dataScaleOnX = f;
    }

    public void setDataView(Rectangle2D r) {
        dataView = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Sets the data view from its corners.
     */
    public void setDataView(double minX, double minY, double maxX, double maxY) {
        dataView = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    public void setDeviceView(Rectangle2D r) {
        deviceView = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Sets the device view from its corners.
     */
    public void setDeviceView(int x1, int y1, int x2, int y2) {
        deviceView = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
    }

    public AffineTransform getAffineTransform() {
        double dw = dataView.getWidth(), dh = dataView.getHeight();
        double sx, sy;
        if (strict) {
            sx = dw != 0 ? deviceView.getWidth() / dw : 1.0;
            sy = dh != 0 ? deviceView.getHeight() / dh : 1.0;
        } else {
            double s;
            if (dw == 0 && dh == 0)
                s = 1.0;
            else if (dw == 0)
                s = deviceView.getHeight() / dh;
            else if (dh == 0)
                s = deviceView.getWidth() / (dw * dataScaleOnX);
            else
                s = Math.min(deviceView.getWidth() / (dw * dataScaleOnX), deviceView.getHeight() / dh);
            sx = s * dataScaleOnX;
            sy = s;
        }
        AffineTransform at = new AffineTransform();
        at.translate(deviceView.getCenterX(), deviceView.getCenterY());
        at.scale(sx, -sy);
        at.translate(-dataView.getCenterX(), -dataView.getCenterY());
        return at;
    }

    /**
     * Device coordinates to data coordinates; false when the transform cannot be inverted.
     */
    public boolean inverse(int[] screen, double[] data) {
        try {
            double[] src = { screen[0], screen[1] };
            getAffineTransform().inverseTransform(src, 0, data, 0, 1);
            return true;
        } catch (NoninvertibleTransformException e) {
            return false;
        }
    }
}
