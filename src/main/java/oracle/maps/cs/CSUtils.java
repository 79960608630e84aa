package oracle.maps.cs;

import java.awt.geom.Point2D;

/**
 * Spherical helpers on longitude/latitude in degrees, with distances in metres on a sphere of
 * radius earthRadius.
 */
public class CSUtils {
  static final double earthRadius = 6372795.0;
  /**
   * Returns the point reached after dist metres along an initial bearing given in radians. The
   * resulting longitude is not wrapped into -180..180.
   */
  public static Point2D getPointAtBearing(Point2D point, double dist, double bearing) {
    Point2D pt = new Point2D.Double();
    getRadiansFromLatLon(point, pt);
    double lon1 = pt.getX();
    double lat1 = pt.getY();
    
    double d = dist/earthRadius;
    
    double lat2 = Math.asin(Math.sin(lat1)*Math.cos(d) +
                          Math.cos(lat1)*Math.sin(d)*Math.cos(bearing) );
    double lon2 = (lon1 + Math.atan2(Math.sin(bearing)*Math.sin(d)*Math.cos(lat1),
                                   Math.cos(d)-Math.sin(lat1)*Math.sin(lat2)) );
    getLatLonFromRadians(new Point2D.Double(lon2, lat2), pt);
    return( pt );
  }
  
    /**
     * Convert geodetic coordinate to radians
     * @param point input geodetic coordinate (longitude/latitude, in degrees)
     * @param pointOut receives the point in radians
     */
    public static void getRadiansFromLatLon(Point2D point, Point2D pointOut) {
        double lon = point.getX();
        double lat = point.getY();
        // Longitude is wrapped into -180..180 before conversion, so 190 becomes -170. Latitude is
        // converted as given.
        while( lon < -180.0 )
        lon += 360.0;
        while( lon > 180.0 )
        lon -= 360.0;
        lon = lon * Math.PI/180.0;
        lat = lat * Math.PI/180.0;
        pointOut.setLocation(lon, lat);
    }
    
    /**
     * Convert a geodetic coordinate in radians to lon/lat
     * @param point coordinate in radian
     * @param pointOut receives lon/lat (in degrees)
     */
    public static void getLatLonFromRadians(Point2D point, Point2D pointOut) {
        double lon = point.getX();
        double lat = point.getY();
        lat = lat * 180.0 / Math.PI;          // convert to degree
        lon = lon * 180.0 / Math.PI;          // convert to degree
        pointOut.setLocation(lon, lat);
    }
    
    /**
     * get the great circle distance between two points
     */
    public static double getGreatCircleDistance(Point2D point1, Point2D point2)
    {

        // convert to radian
        Point2D point1_ = new Point2D.Double();
        Point2D point2_ = new Point2D.Double();
        getRadiansFromLatLon(point1, point1_);
        getRadiansFromLatLon(point2, point2_);

        // get differences
        double lonDif = point2_.getX() - point1_.getX();
        double latDif = point2_.getY() - point1_.getY();
        
        double slat = Math.sin(latDif/2.0);
        double slon = Math.sin(lonDif/2.0);
        // Haversine of the central angle, which stays accurate for short distances.
        double haversine = slat*slat + Math.cos(point1_.getY())*Math.cos(point2_.getY())*slon*slon;
        
        // The atan2 form keeps the result defined when rounding pushes haversine slightly above 1.
        double c = 2.0*Math.atan2(Math.sqrt(haversine), Math.sqrt(1.0-haversine));
            
        // return distance in meters
        return earthRadius * c;
    }
    
    /**
     * ords holds interleaved lon,lat pairs; the result is the sum of consecutive segment lengths
     * and is 0 for fewer than two points.
     */
    public static double getGreatCircleLength(double[] ords) {
      double length = 0.0;
      for( int i=0; i<ords.length-2; i+=2 ) {
        length += getGreatCircleDistance(new Point2D.Double(ords[i], ords[i+1]),
                                 new Point2D.Double(ords[i+2], ords[i+3]));
      }
      return( length );
    }
}
