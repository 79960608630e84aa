package oracle.sdovis.util;

/**
 * Computational geometry on the earth taken as the unit sphere (geocentric x, y, z).
 */
public class EarthCGUtil
{
    /**
     * The longitude and latitude ranges (degrees) of the part of the unit sphere inside a box
     * given by its corners (x1, y1, z1) and (x2, y2, z2). A box around the polar axis spans all
     * longitudes; a box across the antimeridian gives a longitude range past 180.
     */
    public static void unisphere2LongLat(double x1, double y1, double z1, double x2, double y2,
                                         double z2, double[] longRange, double[] latRange)
    {
        double xmin = Math.min(x1, x2), xmax = Math.max(x1, x2);
        double ymin = Math.min(y1, y2), ymax = Math.max(y1, y2);
        double zmin = Math.min(z1, z2), zmax = Math.max(z1, z2);

        latRange[0] = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, zmin))));
        latRange[1] = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, zmax))));

        if (xmin <= 0 && xmax >= 0 && ymin <= 0 && ymax >= 0)
        {
            longRange[0] = -180.0;
            longRange[1] = 180.0;
            return;
        }
        // across the antimeridian: count angles on the negative side from 180 on
        boolean wrap = xmax < 0 && ymin < 0 && ymax > 0;
        double[][] corners = { { xmin, ymin }, { xmin, ymax }, { xmax, ymin }, { xmax, ymax } };
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double[] c : corners)
        {
            double lon = Math.toDegrees(Math.atan2(c[1], c[0]));
            if (wrap && lon < 0)
                lon += 360.0;
            lo = Math.min(lo, lon);
            hi = Math.max(hi, lon);
        }
        longRange[0] = lo;
        longRange[1] = hi;
    }
}
