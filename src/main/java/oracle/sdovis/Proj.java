package oracle.sdovis;

import java.awt.geom.Rectangle2D;

/**
 * A map projection of longitude/latitude (degrees) to plane coordinates, centered on a point.
 */
public abstract class Proj {

    /**
     * A point of the plane or of longitude/latitude.
     */
    public static class P2 {
        public double x;
        public double y;

        public P2() {
        }

        public P2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    protected double centerLon;
    protected double centerLat;

    protected Proj(double centerLon, double centerLat) {
        this.centerLon = centerLon;
        this.centerLat = centerLat;
    }

    /**
     * Projects lon/lat into out; false when the point cannot be projected (out then holds the
     * nearest projectable position).
     */
    public abstract boolean forward(double lon, double lat, P2 out);

    /**
     * Inverse of forward; false when the plane point lies outside the projection.
     */
    public abstract boolean inverse(double x, double y, P2 out);

    /**
     * Outline of the projected world as x,y pairs in plane coordinates, or null when unbounded.
     */
    public abstract double[] getBoundingGeom();

    /**
     * The plane window showing the lon/lat window dataView on a device of the aspect of
     * deviceView.
     */
    public abstract Rectangle2D getBoundingBox(Rectangle2D dataView, Rectangle2D deviceView);

    public P2 getCenter() {
        return new P2(centerLon, centerLat);
    }

    /**
     * The antipode of the center (lon/lat).
     */
    public P2 getOpposite() {
        double lon = centerLon + 180.0;
        if (lon > 180.0)
            lon -= 360.0;
        return new P2(lon, -centerLat);
    }

    /**
     * The lon/lat points of a parallel, every density degrees, running once around the globe
     * from just past the meridian opposite the center, so that it is not cut by it.
     */
    public double[] getParallel(double lat, double density) {
        if (density <= 0)
            density = 1.0;
        double start = getOpposite().x + 1e-6;
        int n = (int) Math.ceil((360.0 - 2e-6) / density) + 1;
        double[] res = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double lon = Math.min(start + i * density, start + 360.0 - 2e-6);
            res[2 * i] = lon;
            res[2 * i + 1] = lat;
        }
        return res;
    }
}
