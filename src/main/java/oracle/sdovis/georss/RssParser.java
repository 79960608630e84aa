/*
 * Turns a parsed RSS-style DOM document into an array of styled map features. parse stores the
 * document, calls the parseRoot hook, builds a name-to-Group table from group elements, and then
 * converts each "item" element through extractFeature. extractFeature reads the item's text
 * children and typed value children, takes the geometry from extractLocation, and looks up the
 * item's group name in the table to pick a default style. The doc and groups fields are shared
 * state set during parse, so parseGroups must run before any item is extracted.
 */
package oracle.sdovis.georss;

import java.util.ArrayList;
import java.util.Hashtable;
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
 * Base class for parsers that parse RSS-like feeds that include GML geometry
 * and optionally value fields.
 */
public class RssParser extends GeoFeedParser
{
  /**
   * Set at the start of each parse call and read by parseGroups, so it always refers to the
   * document being parsed.
   */
  private Document doc;
  /**
   * Maps group name to Group, or is null when the feed has no group elements; extractFeature reads
   * it to resolve style names.
   */
  private Hashtable groups;
  /**
   * Passed in at construction and stamped as the data source on every feature this parser creates.
   */
  private String dataSrc;

  public RssParser( String ds )
  {
    dataSrc = ds;
  }

  public StyledFeatureI[]
    parse( Document d )
    throws Exception
  {
    StyledFeatureI[] rval = null;
    doc = d;

    List features = new ArrayList();
    // Groups must be built before the item loop, because extractFeature resolves each item's style
    // from the groups table.
    parseRoot( features );
    parseGroups( );

    // look for features
    NodeList fl = doc.getElementsByTagName( "item" );
    for ( int i=0; i < fl.getLength(); i++ )
    {
      Node n = fl.item( i );

      StyledFeatureI f = extractFeature( n );

      // Items without a geometry come back as null and are dropped, so the array can be shorter
      // than the item count, or empty.
      if ( f != null )
        features.add( f );
    }

    rval = (StyledFeatureI[]) features.toArray( new StyledFeatureI[features.size()] );

    return( rval );
  }

  /**
   * Retrieve some data from the feed root - noop in this root.
   * Subclasses can override this.
   */
  protected void
    parseRoot( List features )
  {
  }

  /**
   * Parse the group information if it exists in the RSS file. Looks for omv:group
   * elements first and falls back to group elements.
   */
  protected void
    parseGroups()
  {
    NodeList nl = doc.getElementsByTagName( "omv:group" );
    // The plain group tag is used only when no omv:group element exists; the two sets are never
    // merged.
    if ( nl == null || nl.getLength() == 0 )
    {
      nl = doc.getElementsByTagName( "group" );
    }
    if ( nl == null || nl.getLength() == 0 )
    {
      // Reset to null so that a table from an earlier parse on this instance is not reused.
      groups = null;
      return;
    }
    groups = new Hashtable();
    
    for( int i = 0; i < nl.getLength(); i++)
    {
      Node current = nl.item( i );
      Group group = new Group();
      String val = XMLDOMParser.getAttribute( current, "name" );
      if ( val!=null )
        group.setName( val );
      
      val = XMLDOMParser.getAttribute(current, "title" );
      if ( val!=null )
        group.setTitle( val );
      
      val = XMLDOMParser.getAttribute( current, "description" );
      if ( val!=null )
        group.setDescription( val );
      
      val =  XMLDOMParser.getAttribute( current, "default-style" );
      if ( val!=null )
        group.setDefaultStyle( val );
      
      // Unnamed groups are skipped, and a later group with the same name replaces the earlier one.
      if ( group.getName() != null )
        groups.put( group.getName(), group );
    }
  }

  /**
   * Given an RSS item node, return a StyledFeatureI corresponding to that item.
   * This method handles the item title, link, description, value fields and the GML
   * geometry.
   */
  protected StyledFeatureI
    extractFeature( Node item )
  {
    StyledFeatureI rval = null;

    String t = null;
    Node n = XMLDOMParser.getSubElement( item, "title" );
    if ( n != null )
    {
      t = XMLDOMParser.getElementValue( n );
    }

    String link = null;
    n = XMLDOMParser.getSubElement( item, "link" );
    if ( n != null )
    {
      link = XMLDOMParser.getElementValue( n );
    }

    String desc = null;
    n = XMLDOMParser.getSubElement( item, "description" );
    if ( n != null )
    {
      desc = XMLDOMParser.getElementValue( n );
    }

    String group = null;
    n = XMLDOMParser.getSubElement( item, "omv:group-name" );
    if ( n!= null)
    {
      group = XMLDOMParser.getElementValue( n );
    }
    
    Field[] rattributes = null;  // renderable attributes - used for rendering styles.
    // Each value child becomes one renderable attribute, in document order, so the attribute index
    // matches the child's position.
    ArrayList nl = XMLDOMParser.getSubElements( item, "value" );
    if ( nl!=null && nl.size() > 0 )
    {
      rattributes = new Field[nl.size()];
      for( int i = 0; i < nl.size(); i++)
      {
        Node current = (Node) nl.get( i );
        String type = XMLDOMParser.getAttribute( current, "type");
        // If none specified, set it as a double
        if( type == null )
        {
           // With no type attribute, <value>3.5</value> is parsed as a double, the same as
           // type="number" or "double".
           type = "number";
        }
        String tempValue = XMLDOMParser.getElementValue( current );
        if ( "number".equalsIgnoreCase( type ) || "double".equalsIgnoreCase( type ) )
        {
          // Non-numeric text throws NumberFormatException here; it is not caught, so it propagates
          // out of parse and aborts the whole feed.
          double dValue = Double.parseDouble( tempValue );
          rattributes[i] = new Field ( dValue );
        }
        else if ( "int".equalsIgnoreCase( type ) )
        {
          int iValue = Integer.parseInt( tempValue );
          rattributes[i] = new Field ( iValue );
        }
        else
        {
          // Any other type, such as "text", keeps the raw element text as a string Field, so it
          // cannot fail to parse.
          rattributes[i] = new Field ( tempValue );
        }
      }
    }

    // get the geometry for the feature
    JSDOGeometry geom = extractLocation( item );

    // Without a geometry the item cannot be drawn, so null is returned and parse leaves the item
    // out.
    if ( geom == null )
    {
      System.out.println( "geom is Null!" );
      return( rval );
    }

    geom.getMBR();

    StyledFeatureI currentFeature = new StyledFeature();
    currentFeature.setLabel( t );

    List idAttributesList = new ArrayList( 5 ); // init to 3 + slop.

    // add the title, link and description as identifiable attributes.
    Field identifyAttr;
    // Only the present elements are added, so the identifiable attributes hold zero to three
    // fields in the order Title, Link, Description.
    if ( t != null )
    {
      identifyAttr = new Field( t );
      identifyAttr.setNameAndKey( "Title", false, "Title" );
      idAttributesList.add( identifyAttr );
    }
    if ( link != null )
    {
      identifyAttr = new Field( link );
      identifyAttr.setNameAndKey( "Link", false, "Link" );
      idAttributesList.add( identifyAttr );
    }
    if ( desc != null )
    {
      identifyAttr = new Field( desc );
      identifyAttr.setNameAndKey( "Description", false, "Description" );
      idAttributesList.add( identifyAttr );
    }

    currentFeature.setDataSource( dataSrc );

    currentFeature.setGeometry( geom );

    currentFeature.setIdentifiableAttributes( (Field[]) idAttributesList.toArray
      ( new Field[idAttributesList.size()] ) );
    if ( rattributes!=null )
      currentFeature.setRenderableAttributes( rattributes );
    // A style name is set only when the item names a group and the feed defined groups; otherwise
    // the feature keeps its default style.
    if ( group != null && groups != null )
    {
      // An item whose group name matches no defined group gets no style name.
      Group g= (Group)groups.get(group);
      if( g!= null )
      {
        currentFeature.setFeatureStyleName( g.getDefaultStyle() );
      }
      
    }

    rval = currentFeature;

    return( rval );
  }
  /**
   * Holds the attributes read from one group element; parseGroups keys it by name, and its default
   * style is copied onto the matching items.
   */
  public static class Group
  {
    String name;
    String title;
    String description;
    String defaultStyle;
    String defaultIcon;
    public void setDefaultIcon( String defaultIcon )
    {
      this.defaultIcon = defaultIcon;
    }
    public String getDefaultIcon()
    {
      return defaultIcon;
    }
    public void setDefaultStyle( String defaultStyle )
    {
      this.defaultStyle = defaultStyle;
    }
    public String getDefaultStyle()
    {
      return defaultStyle;
    }
    public void setDescription( String description )
    {
      this.description = description;
    }
    public String getDescription()
    {
      return description;
    }
    public void setName( String name )
    {
      this.name = name;
    }
    public String getName()
    {
      return name;
    }
    public void setTitle( String title )
    {
      this.title = title;
    }
    public String getTitle()
    {
      return title;
    }
    
  }
}
