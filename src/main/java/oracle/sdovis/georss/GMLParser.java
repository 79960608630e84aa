/*
 * Converts one GeoRSS GML element into a JGeometry. getGeometry picks the kind by the element's
 * local name and reads ordinates through positions, which passes posList, pos or coordinates text
 * to swapped to turn lat/long pairs into long/lat. Polygons collect their rings through addRings.
 * A non-numeric ordinate or other failure is caught and becomes null, as does an unsupported kind.
 */
package oracle.sdovis.georss;

import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Node;

/**
 * Reads the GML geometries of GeoRSS GML (gml:Point, gml:LineString, gml:Polygon,
 * gml:Envelope). GeoRSS GML gives positions as "lat long"; the geometries come out in lon/lat
 * (SRID 8307).
 */
public class GMLParser
{
  /**
   * The geometry of a gml: element, or null when it is not one of the supported kinds or
   * cannot be read.
   */
  public static JGeometry getGeometry( Node node )
  {
    if ( node == null )
      return null;
    try
    {
      // The prefix is stripped, so both gml:Point and Point match.
      String name = localName( node.getNodeName() );
      if ( "Point".equals( name ) )
      {
        double[] c = positions( node );
        // Only the first long/lat pair is used even when more positions are given.
        return ( c.length < 2 ) ? null : JGeometry.createPoint( new double[] { c[0], c[1] }, 2, 8307 );
      }
      if ( "LineString".equals( name ) )
      {
        double[] c = positions( node );
        return ( c.length < 4 ) ? null : JGeometry.createLinearLineString( c, 2, 8307 );
      }
      if ( "Polygon".equals( name ) )
      {
        List rings = new ArrayList();
        // Outer rings go into the list first so they lead the array; the exterior and
        // outerBoundaryIs names are both tried. With no outer ring the polygon is dropped.
        addRings( node, "exterior", rings );
        addRings( node, "outerBoundaryIs", rings );
        if ( rings.isEmpty() )
          return null;
        addRings( node, "interior", rings );
        addRings( node, "innerBoundaryIs", rings );
        Object[] r = rings.toArray();
        return JGeometry.createLinearPolygon( r, 2, 8307 );
      }
      if ( "Envelope".equals( name ) )
      {
        // Corners are swapped like positions, and min/max accepts them in either order.
        double[] lc = swapped( text( node, "lowerCorner" ) );
        double[] uc = swapped( text( node, "upperCorner" ) );
        if ( lc.length < 2 || uc.length < 2 )
          return null;
        return new JGeometry( Math.min( lc[0], uc[0] ), Math.min( lc[1], uc[1] ),
                              Math.max( lc[0], uc[0] ), Math.max( lc[1], uc[1] ), 8307 );
      }
    }
    catch ( Exception e )
    {
      return null;
    }
    return null;
  }

  private static void addRings( Node polygon, String boundary, List rings )
  {
    ArrayList bl = XMLDOMParser.getSubElements( polygon, "gml:" + boundary );
    if ( bl == null )
      return;
    for ( int i = 0; i < bl.size(); i++ )
    {
      Node ring = XMLDOMParser.getFirstRealChildNode( (Node) bl.get( i ) );
      if ( ring != null )
      {
        double[] c = positions( ring );
        // Eight ordinates are four vertices, the smallest closed ring with its first vertex
        // repeated; shorter rings are skipped silently.
        if ( c.length >= 8 )
          rings.add( c );
      }
    }
  }

  /** The positions of a geometry element (gml:pos, gml:posList or gml:coordinates) in lon/lat. */
  private static double[] positions( Node node )
  {
    // posList is tried first, then pos, then coordinates; the pos values are joined with spaces so
    // swapped sees a single list.
    String s = text( node, "posList" );
    if ( s != null )
      return swapped( s );
    ArrayList pl = XMLDOMParser.getSubElements( node, "gml:pos" );
    if ( pl != null && pl.size() > 0 )
    {
      StringBuffer sb = new StringBuffer();
      for ( int i = 0; i < pl.size(); i++ )
        sb.append( XMLDOMParser.getElementValue( (Node) pl.get( i ) ) ).append( ' ' );
      return swapped( sb.toString() );
    }
    s = text( node, "coordinates" );
    if ( s != null )
      return swapped( s.replace( ',', ' ' ) );
    return new double[0];
  }

  private static String text( Node node, String child )
  {
    Node n = XMLDOMParser.getSubElement( node, "gml:" + child );
    return ( n == null ) ? null : XMLDOMParser.getElementValue( n );
  }

  /** Parses "lat long lat long ..." into {long, lat, long, lat, ...}. */
  private static double[] swapped( String s )
  {
    if ( s == null )
      return new double[0];
    String[] parts = s.trim().split( "\\s+" );
    // An odd trailing token is dropped: "10 20 30" gives {20, 10}.
    int n = ( parts.length / 2 ) * 2;
    double[] c = new double[n];
    for ( int i = 0; i < n; i += 2 )
    {
      c[i] = Double.parseDouble( parts[i + 1] );
      c[i + 1] = Double.parseDouble( parts[i] );
    }
    return c;
  }

  private static String localName( String qname )
  {
    int idx = qname.indexOf( ':' );
    return ( idx >= 0 ) ? qname.substring( idx + 1 ) : qname;
  }
}
