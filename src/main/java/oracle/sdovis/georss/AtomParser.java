package oracle.sdovis.georss;

import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.Field;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses Atom feeds whose entries carry GeoRSS (simple, GML or W3C geo) locations. Each entry
 * with a location becomes a feature labelled with its title; title, link and summary are its
 * identifiable attributes.
 */
public class AtomParser extends GeoFeedParser
{
  private String dataSrc;

  public AtomParser( String ds )
  {
    dataSrc = ds;
  }

  public StyledFeatureI[]
    parse( Document doc )
    throws Exception
  {
    List features = new ArrayList();
    NodeList fl = doc.getElementsByTagName( "entry" );
    for ( int i=0; i < fl.getLength(); i++ )
    {
      StyledFeatureI f = extractFeature( fl.item( i ) );
      if ( f != null )
        features.add( f );
    }
    return (StyledFeatureI[]) features.toArray( new StyledFeatureI[features.size()] );
  }

  /**
   * Builds the feature of an Atom entry, or null when the entry has no location.
   */
  protected StyledFeatureI
    extractFeature( Node entry )
  {
    JSDOGeometry geom = extractLocation( entry );
    if ( geom == null )
      return null;

    String title = null;
    Node n = XMLDOMParser.getSubElement( entry, "title" );
    if ( n != null )
      title = XMLDOMParser.getElementValue( n );

    // the link is the href of the first link element (the alternate link when there are several)
    String link = null;
    ArrayList links = XMLDOMParser.getSubElements( entry, "link" );
    if ( links != null )
    {
      for ( int i = 0; i < links.size(); i++ )
      {
        Node l = (Node) links.get( i );
        String rel = XMLDOMParser.getAttribute( l, "rel" );
        String href = XMLDOMParser.getAttribute( l, "href" );
        if ( href != null && ( link == null || rel == null || "alternate".equals( rel ) ) )
          link = href;
      }
    }

    String desc = null;
    n = XMLDOMParser.getSubElement( entry, "summary" );
    if ( n == null )
      n = XMLDOMParser.getSubElement( entry, "content" );
    if ( n != null )
      desc = XMLDOMParser.getElementValue( n );

    StyledFeatureI feature = new StyledFeature();
    feature.setLabel( title );

    List idAttributes = new ArrayList( 3 );
    Field attr;
    if ( title != null )
    {
      attr = new Field( title );
      attr.setNameAndKey( "Title", false, "Title" );
      idAttributes.add( attr );
    }
    if ( link != null )
    {
      attr = new Field( link );
      attr.setNameAndKey( "Link", false, "Link" );
      idAttributes.add( attr );
    }
    if ( desc != null )
    {
      attr = new Field( desc );
      attr.setNameAndKey( "Description", false, "Description" );
      idAttributes.add( attr );
    }

    feature.setDataSource( dataSrc );
    feature.setGeometry( geom );
    feature.setIdentifiableAttributes( (Field[]) idAttributes.toArray( new Field[idAttributes.size()] ) );
    return feature;
  }
}
