package oracle.sdovis;

import java.awt.geom.Rectangle2D;

/**
 * Azimuthal equidistant projection on the sphere, centered on a lon/lat point. Plane units are
 * degrees of arc, so a distance from the center reads as the angle to it.
 */
public class ProjAzEd extends Proj {

    private static final double R = 180.0 / Math.PI;

    private final double sinLat0;
    private final double cosLat0;

    public ProjAzEd(double centerLon, double centerLat) {
        super(centerLon, centerLat);
        sinLat0 = Math.sin(Math.toRadians(centerLat));
        cosLat0 = Math.cos(Math.toRadians(centerLat));
    }

    /**
     * The lon/lat query window of the given height (degrees) around a center, as wide as the
     * device's aspect asks; the projection centered there is put in picked[0].
     */
    public static Rectangle2D getQueryWindow(double cx, double cy, double size, Rectangle2D deviceWin,
                                             Proj[] picked) {
        picked[0] = new ProjAzEd(cx, cy);
        double w = size;
        if (deviceWin != null && deviceWin.getHeight() > 0)
            w = size * deviceWin.getWidth() / deviceWin.getHeight();
        return new Rectangle2D.Double(cx - w / 2, cy - size / 2, w, size);
    }

    public boolean forward(double lon, double lat, P2 out) {
        double phi = Math.toRadians(lat);
        double dl = Math.toRadians(lon - centerLon);
        double sinPhi = Math.sin(phi), cosPhi = Math.cos(phi);
        double cosC = sinLat0 * sinPhi + cosLat0 * cosPhi * Math.cos(dl);
        cosC = Math.max(-1.0, Math.min(1.0, cosC));
        double c = Math.acos(cosC);
        boolean ok = true;
        if (c > Math.PI - 1e-9) {
            c = Math.PI - 1e-9;
            ok = false;
        }
        double k = (c < 1e-12) ? 1.0 : c / Math.sin(c);
        double x = cosPhi * Math.sin(dl);
        double y = cosLat0 * sinPhi - sinLat0 * cosPhi * Math.cos(dl);
        if (!ok) {
            double len = Math.hypot(x, y);
            if (len < 1e-12) {
                x = 1.0;
                y = 0.0;
                len = 1.0;
            }
            out.x = R * c * x / len;
            out.y = R * c * y / len;
            return false;
        }
        out.x = R * k * x;
        out.y = R * k * y;
        return true;
    }

    public boolean inverse(double x, double y, P2 out) {
        double rho = Math.hypot(x, y);
        double c = rho / R;
        if (c > Math.PI)
            return false;
        if (rho < 1e-12) {
            out.x = centerLon;
            out.y = centerLat;
            return true;
        }
        double sinC = Math.sin(c), cosC = Math.cos(c);
        double phi = Math.asin(cosC * sinLat0 + y * sinC * cosLat0 / rho);
        double lam = Math.atan2(x * sinC, rho * cosLat0 * cosC - y * sinLat0 * sinC);
        double lon = centerLon + Math.toDegrees(lam);
        if (lon > 180.0)
            lon -= 360.0;
        else if (lon < -180.0)
            lon += 360.0;
        out.x = lon;
        out.y = Math.toDegrees(phi);
        return true;
    }

    /**
     * The circle of the antipode, radius 180 degrees of arc.
     */
    public double[] getBoundingGeom() {
        int n = 361;
        double[] res = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(i);
            res[2 * i] = 180.0 * Math.cos(a);
            res[2 * i + 1] = 180.0 * Math.sin(a);
        }
        return res;
    }

    /**
     * The plane window around the projected center of dataView, as tall as dataView and as
     * wide as the device's aspect asks.
     */
    public Rectangle2D getBoundingBox(Rectangle2D dataView, Rectangle2D deviceView) {
        P2 c = new P2();
        forward(dataView.getCenterX(), dataView.getCenterY(), c);
        double h = dataView.getHeight();
        double w = h;
        if (deviceView != null && deviceView.getHeight() > 0)
            w = h * deviceView.getWidth() / deviceView.getHeight();
        return new Rectangle2D.Double(c.x - w / 2, c.y - h / 2, w, h);
    }
}
