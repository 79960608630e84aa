package oracle.sdovis;

import java.awt.geom.Rectangle2D;

import oracle.mapviewer.utils.CSTransformUtils;

/**
 * A rectangle (given by its corners) in the coordinate system of an SRID.
 */
public class GeoRectangle extends Rectangle2D.Double {

    protected int srid;

    public GeoRectangle(double minX, double minY, double maxX, double maxY, int srid) {
        setRect(minX, minY, maxX, maxY, srid);
    }

    /**
     * Sets the rectangle from its corners and SRID.
     */
    public void setRect(double minX, double minY, double maxX, double maxY, int srid) {
        setRect(minX, minY, maxX - minX, maxY - minY);
        this.srid = srid;
    }

    public int getSRID() {
        return srid;
    }

    /**
     * Converts the rectangle's corners to the given SRID. Conversions between geodetic
     * longitude/latitude (8307) and web mercator (3857) are done; an SRID of 0 on either side,
     * an infinite rectangle or another pair keeps the corners and only takes the new SRID.
     */
    public void transformTo(int toSrid) {
        if (toSrid == srid)
            return;
        boolean finite = !java.lang.Double.isInfinite(x) && !java.lang.Double.isInfinite(y)
                && !java.lang.Double.isInfinite(width) && !java.lang.Double.isInfinite(height);
        if (finite && srid != 0 && toSrid != 0) {
            double[] lo = new double[2];
            double[] hi = new double[2];
            if (srid == 8307 && toSrid == 3857) {
                CSTransformUtils.toGoogleMercator(getMinX(), Math.max(getMinY(), -85.0511), lo);
                CSTransformUtils.toGoogleMercator(getMaxX(), Math.min(getMaxY(), 85.0511), hi);
                setRect(lo[0], lo[1], hi[0] - lo[0], hi[1] - lo[1]);
            } else if (srid == 3857 && toSrid == 8307) {
                CSTransformUtils.inverseGoogleMercator(getMinX(), getMinY(), lo);
                CSTransformUtils.inverseGoogleMercator(getMaxX(), getMaxY(), hi);
                setRect(lo[0], lo[1], hi[0] - lo[0], hi[1] - lo[1]);
            }
        }
        srid = toSrid;
    }
}
