package oracle.mapviewer.share.util;

/**
 * Computational geometry on the sphere (radius of the WGS 84 ellipsoid's equator).
 */
public class SphereCG
{
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Converts a distance in meters, measured eastward from the point (lon, lat) in degrees,
     * into the longitude span in degrees it covers along the great circle. At the equator this
     * is the distance's central angle.
     */
    public static double convertRadius(double lon, double lat, double meters) {
        double phi = Math.toRadians(lat);
        double delta = meters / EARTH_RADIUS;
        // destination of a great-circle path heading due east (bearing 90 degrees)
        double phi2 = Math.asin(Math.sin(phi) * Math.cos(delta));
        double dlambda = Math.atan2(Math.sin(delta) * Math.cos(phi),
                                    Math.cos(delta) - Math.sin(phi) * Math.sin(phi2));
        return Math.toDegrees(dlambda);
    }
}
