/*
 * Routes coordinate transforms to a matching converter. Only the 8307/54004 pair is handled, and
 * any other pair yields false or null.
 */
package oracle.maps.cs;

import java.awt.geom.Rectangle2D;

import oracle.spatial.geometry.JGeometry;

public class CSTransformer {
  public static boolean transform(double[] pointsIn, int dim, int[] sridFromTo, double[] pointsOut) {
    int from = sridFromTo[0];
    int to = sridFromTo[1];
    // When both srids are 8307, theOther is 8307, so that pair returns false.
    if( from == 8307 || to == 8307) {
      int theOther = ( from == 8307) ? to : from;
      if( theOther == 54004) {
        CS8307_54004.transform(pointsIn, dim, sridFromTo, pointsOut);
        return( true );
      }
    }
    return( false );
  } 
  
  public static JGeometry transform(JGeometry in, int[] sridFromTo) {
    return( null );
  }
  
  public static Rectangle2D transform(Rectangle2D input, int[] sridFromTo) {
    double[] in = { input.getMinX(), input.getMinY(), input.getMaxX(), input.getMaxY() };
    // A null output array makes the min and max corners convert in place; the rectangle is then
    // rebuilt from them.
    boolean res = transform(in, 2, sridFromTo, null);
    if( res == false )
      return( null );
    return( new Rectangle2D.Double(in[0], in[1], in[2]-in[0], in[3]-in[1]) );
  }
  
}
