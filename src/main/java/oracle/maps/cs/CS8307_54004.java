/*
 * Converts point arrays between srid 8307 longitude/latitude in degrees and srid 54004 ellipsoidal
 * Mercator metres, using the parameter tables below. transform picks the direction from the srid
 * pair. Each direction walks the array in tuples of dim ordinates, reads and writes only the first
 * two of each, and writes into pointsIn when pointsOut is null. Degree/radian conversion goes
 * through CSUtils.
 */
package oracle.maps.cs;

import java.awt.geom.Point2D;

public class CS8307_54004 {
    //MercParams[0]=stdParallel1
    //MercParams[1]=centralMeridian
    //MercParams[2]=scaleFactor
    //MercParams[3]=falseEasting
    //MercParams[4]=falseNorthing
    static final double mercParams[] = { 0.0, 0.0, 1.0, 0.0, 0.0 };
    //GeodParams[0]=semiMajorAxis
    //GeodParams[1]=inverseFlattening
    static final double geodParams[] = { 6378137.0, 298.257223563 };

    /**
     * Unpacked once at class load; with these tables the false origin is zero and k0 is 1, so only
     * the ellipsoid shapes the results.
     */
    static final double mdFE = mercParams[3];
    static final double mdFN = mercParams[4];
    static final double k0 = mercParams[2];
    static final double lon0 = mercParams[1];
    static final double semiMajorAxis = geodParams[0];
    static final double flattening = 1/geodParams[1];
    /**
     * First eccentricity from flattening, e² = 2f − f², about 0.0818 for this ellipsoid.
     */
    static final double eccentricity
            = Math.sqrt(2*flattening - flattening*flattening);
    static final double pow4 = Math.pow(eccentricity, 4);
    static final double pow6 = Math.pow(eccentricity, 6);
    static final double pow8 = Math.pow(eccentricity, 8);

    /**
     * Returns false and leaves pointsOut untouched for any pair other than 54004→8307 or
     * 8307→54004.
     */
    public static boolean transform(double[] pointsIn, int dim, int[] sridFromTo, double[] pointsOut) {
      int from = sridFromTo[0];
      int to = sridFromTo[1];
      if( from == 54004 && to == 8307 ) {
        mercatorToGeodetic(pointsIn, dim, pointsOut);
        return( true );
      }
      if( from == 8307 && to == 54004 ) {
        geodeticToMercator(pointsIn, dim, pointsOut);
        return( true );
      }
      return( false );
    }

    static void geodeticToMercator(double[] pointsIn, int dim, double[] pointsOut) {
        if( pointsOut == null ) pointsOut = pointsIn;
        double lon,lat;
        double rx,ry;
        Point2D llPoint = new Point2D.Double(0,0);
        Point2D radians = new Point2D.Double();
        for( int i=0; i<pointsIn.length/dim; i++ ){
          int idx= i*dim;
          lon=pointsIn[idx];
          lat=pointsIn[idx+1];

          llPoint.setLocation(lon, lat);
          CSUtils.getRadiansFromLatLon(llPoint, radians);
          lon=radians.getX();
          lat=radians.getY();

          // Example: lon 90°, lat 0° gives rx = 6378137 × π/2 ≈ 10018754.17; at lat 0 the sine is
          // 0, tan(π/4) is 1 and the eccentricity term is 1, so ry = log(1) = 0.
          rx = mdFE + semiMajorAxis*k0*(lon-lon0);

          double sin=Math.sin(lat);
          double tan=Math.tan(Math.PI/4.0+(lat/2.0));
          double powParam1=(1-eccentricity*sin)/(1+eccentricity*sin);
          double powParam2=eccentricity/2.0;
          double pow=Math.pow(powParam1,powParam2);
          ry = mdFN + semiMajorAxis*k0*Math.log(tan*pow);

          pointsOut[idx]=rx;
          pointsOut[idx+1]=ry;
        }
    }

    static void mercatorToGeodetic(double[] pointsIn, int dim, double[] pointsOut) {
      if( pointsOut == null )
        pointsOut = pointsIn;
      double N,E,B;

      Point2D llPoint = new Point2D.Double();
      Point2D radians = new Point2D.Double();
      for( int i=0; i<pointsIn.length/dim; i++ ){
        int idx = i*dim;
        N = pointsIn[idx+1];
        E = pointsIn[idx];

        double lon,lat;

        B=2.718281828459045;

        // t undoes the forward log and chi is the conformal latitude; N = 0 gives t = 1 and chi =
        // π/2 − 2·π/4 = 0.
        double t=Math.pow(B, (mdFN-N)/(semiMajorAxis*k0));
        double chi=Math.PI/2.0 - 2.0*Math.atan2(t, 1.0);

        double p1 = (eccentricity*eccentricity)/2.0;
        double p2 = (5.0*pow4)/24.0;
        double p3 = pow6/12.0;
        double p4 = (13.0*pow8)/360.0;
        double p5 = Math.sin(2.0*chi);

        double p6 = (7.0*pow4)/48.0;
        double p7 = (29.0*pow6)/240.0;
        double p8 = (811.0*pow8)/11520.0;
        double p9 = Math.sin(4.0*chi);

        double p10 = (7.0*pow6)/120.0;
        double p11 = (81.0*pow8)/1120.0;
        double p12 = Math.sin(6.0*chi);

        double p13 = (4279.0*pow8)/161280.0;
        double p14 = Math.sin(8.0*chi);

        // The series in sines of 2, 4, 6 and 8 times chi recovers geodetic latitude; every term is
        // zero at chi = 0, so the equator maps back to latitude 0.
        lat = chi + (p1 + p2 + p3 + p4)*p5 + (p6 + p7 + p8)*p9 + (p10 + p11)*p12 + p13*p14;

        // Longitude is linear in easting: E ≈ 10018754.17 gives π/2 radians, which becomes 90°.
        lon = (E-mdFE)/(semiMajorAxis*k0) + lon0;

        radians.setLocation(lon, lat);
        CSUtils.getLatLonFromRadians(radians, llPoint);

        pointsOut[idx] = llPoint.getX();
        pointsOut[idx+1] = llPoint.getY();
      }
    }

}
