package oracle.sdovis.georss;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.WorldMercatorUtil;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GeoFeedParser can parse GeoRSS or GeoAtom feeds to StyledFeatures
 */
public abstract class GeoFeedParser
{
  private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Constructor
   * 
   */
  public GeoFeedParser()
  {

  }

  /**
   * Parse a XML document as a GeoRSS or GeoAtom feed, to StyledFeature[]
   * 
   * @param doc the XML document
   * @return StyledFeature[]
   * @throws Exception
   */

  abstract public StyledFeatureI[] parse(Document doc) throws Exception;

  /**
   * Parse a GeoRSS/GeoAtom feed
   * 
   * @param url the URL to the feed, can be a network URL
   * @param dataSrc the database defined in meta store, not null
   * @param toSrid output to a internal SRID, e.g. 8307 (no transformation),
   *          54004 or meta store defined SRIDs
   * @return StyledFeature[] or StyledFeature[0]
   */
  public static StyledFeatureI[] loadFeatures(String url, String dataSrc,
      int toSrid) throws Exception
  {
    byte[] data = Util.readBinaryFromURL(url);
    if (data == null)
      throw new Exception("Unable to read data from URL: " + url);
    // Fewer than 10 bytes cannot hold a feed, so it yields an empty array instead of a parse
    // error.
    if (data.length < 10)
      // empty
      return new StyledFeature[0];

    // Only the first 80 bytes are logged, to keep large feeds out of the log.
    log.finest("GeoRss feed:"
        + new String(data, 0, data.length > 80 ? 80 : data.length));
    // The bytes go to the XML parser, which decodes them by the feed's own encoding declaration
    // (UTF-8 when none is given).
    XMLDOMParser parser = new XMLDOMParser();
    boolean res = parser.parse(new ByteArrayInputStream(data));
    if (!res)
      throw new Exception("cannot parse a GeoRss feed.");
    StyledFeatureI[] result = null;
    Document doc = parser.getDocument();

    // treat it as RSS if RDF tag or RSS tag exists, otherwise as Atom if a
    // feed tag exists
    boolean rdfExists = nodeExists(doc, "rdf:RDF");
    boolean rssExists = nodeExists(doc, "rss");
    // RSS is checked first, so a document holding both an rss or rdf:RDF tag and a feed tag is
    // parsed as RSS.
    if (rdfExists || rssExists)
    {
      RssParser rp = new RssParser(dataSrc);
      result = rp.parse(doc);
    }
    else if (nodeExists(doc, "feed"))
    {
      // atom
      AtomParser ap = new AtomParser(dataSrc);
      result = ap.parse(doc);
    }
    // A null result means neither RSS nor Atom was detected; callers always get an empty array,
    // never null.
    if (result == null || result.length == 0)
    {
      // empty
      log.warning("Not a recognized GeoRss feed or the feed is empty.");
      return new StyledFeature[0];
    }
    // transform geometries
    if (toSrid != 0 && toSrid != 8307 && toSrid != 8265)
      transformFeatures(result, toSrid, dataSrc);

    return result;
  }

  /**
   * Extract location from a DOM node to JSDOGeometry: georss:, gml: or geo:
   * 
   * @param node a DOM node, maybe an Atom entry or a RSS item
   * @return JSDOGeometry Point or null
   */
  public static JSDOGeometry extractLocation(Node node)
  {
    JSDOGeometry geom = null;
    // -9999 marks a coordinate not yet seen; a point is built only if both geo:lat and geo:long
    // appear.
    double[] xy = new double[] { -9999, -9999 };
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      // The first georss or gml child that parses wins, even if geo:lat or geo:long came before
      // it.
      if (nodeName.startsWith("georss:") || nodeName.startsWith("gml:"))
      {
        geom = parseGeoRSS(child);
        if (geom != null)
          return geom; // only read the first one
      }

      if (nodeName.startsWith("geo:lat"))
      {
        String _lat = XMLDOMParser.getElementValue(child);
        xy[1] = Double.parseDouble(_lat);
      }
      if (nodeName.startsWith("geo:long"))
      {
        String _long = XMLDOMParser.getElementValue(child);
        xy[0] = Double.parseDouble(_long);
      }
    }

    // x is longitude and y is latitude.
    if (xy[0] != -9999 && xy[1] != -9999)
    {
      geom = JSDOGeometry.createPoint(xy, 2, 8307);
      geom = JSDOGeometry.recast(geom);
      return geom;
    }
    else
      return null;
  }

  /**
   * Read a georss(simple) or gml geometry
   * 
   * @param node georss tag
   * @return JSDOGeometry, note the numbers are longtitude,latitude,
   *         consequently, non-world coordinates may be out of expectation, e.g.
   *         +x is toward west, -y is toward north.
   */
  static public JSDOGeometry parseGeoRSS(Node node)
  {
    String nodeName = node.getNodeName();

    // Lower-cased with a fixed locale, so "georss:Point" matches and the default locale's casing
    // rules cannot change the tag.
    nodeName = nodeName.toLowerCase(Locale.ENGLISH);
    if ("georss:where".equals(nodeName))
    {
      // use the first real child
      Node target = XMLDOMParser.getFirstRealChildNode(node);
      // parse it again
      return parseGeoRSS(target);
    }
    else if ("georss:point".equals(nodeName))
    {
      // here point is "lat long"
      String coord = XMLDOMParser.getElementValue(node);
      List parts = Util.splitBy(coord, " ");
      double[] xy = new double[2];
      // The text is "lat long", so the values are swapped, e.g. "45.2 -71.9" gives {-71.9, 45.2};
      // fewer than two tokens throws.
      xy[1] = Double.parseDouble((String) parts.get(0));
      xy[0] = Double.parseDouble((String) parts.get(1));
      JSDOGeometry geom = JSDOGeometry.createPoint(xy, 2, 8307);
      geom = JSDOGeometry.recast(geom);
      return geom;
    }
    else if ("georss:line".equals(nodeName))
    {
      // here point is "lat long"
      String coord = XMLDOMParser.getElementValue(node);
      List parts = Util.splitBy(coord, " ");
      double[] coords = new double[parts.size()];
      // Each "lat long" pair is swapped, e.g. "45 -71 46 -72" gives {-71, 45, -72, 46}.
      for (int i = 0; i < parts.size() / 2; i++)
      {
        coords[i * 2] = Double.parseDouble((String) parts.get(i * 2 + 1));
        coords[i * 2 + 1] = Double.parseDouble((String) parts.get(i * 2));
      }
      JSDOGeometry geom = null;
      geom = JSDOGeometry.createLinearLineString(coords, 2, 8307);
      return JSDOGeometry.recast(geom);
    }
    else if ("georss:polygon".equals(nodeName))
    {
      // here point is "lat long"
      String coord = XMLDOMParser.getElementValue(node);
      List parts = Util.splitBy(coord, " ");
      double[] coords = new double[parts.size()];
      for (int i = 0; i < parts.size() / 2; i++)
      {
        coords[i * 2] = Double.parseDouble((String) parts.get(i * 2 + 1));
        coords[i * 2 + 1] = Double.parseDouble((String) parts.get(i * 2));
      }
      JSDOGeometry geom = JSDOGeometry.createLinearPolygon(coords, 2, 8307);
      return JSDOGeometry.recast(geom);
    }
    else if ("georss:box".equals(nodeName))
    {
      String coord = XMLDOMParser.getElementValue(node);
      List parts = Util.splitBy(coord, " ");
      // The text is "lat1 long1 lat2 long2"; min and max give the lower-left and upper-right
      // corners whatever order the corners come in.
      double x1 = Double.parseDouble((String) parts.get(1));
      double y1 = Double.parseDouble((String) parts.get(0));
      double x2 = Double.parseDouble((String) parts.get(3));
      double y2 = Double.parseDouble((String) parts.get(2));
      JSDOGeometry g = new JSDOGeometry(Math.min(x1, x2), Math.min(y1, y2),
          Math.max(x1, x2), Math.max(y1, y2), 8307);
      return JSDOGeometry.recast(g);
    }

    else if (nodeName.startsWith("gml:")) // georss gml
    {
      // A null from GMLParser means the gml could not be read, and no geometry is returned.
      JGeometry g = GMLParser.getGeometry(node);
      return g != null ? JSDOGeometry.recast(g) : null; // in lon/lat
    }

    // unknown tag
    return null;
  }

  /**
   * Transform features from current SRID to toSrid
   * 
   * @param result StyledFeatureI[]
   * @param toSrid to srid
   * @param dataSrc meta store data source
   */
  public static void transformFeatures(StyledFeatureI[] result, int toSrid,
      String dataSrc)
  {
    JSDOGeometry inGeom = null;
    JSDOGeometry outGeom = null;
    java.sql.Connection conn = null;
    try
    {
      long start = System.currentTimeMillis();
      int inSrid = 0;
      int i = 0;
      // transform geometry
      for (i = 0; i < result.length; i++)
      {
        StyledFeatureI feature = result[i];
        inGeom = feature.getGeometry();
        if (inGeom == null)
          continue;
        inSrid = inGeom.getSRID();
        // <special case>, 8307 to 54004, in-memory
        if (inSrid == 8307 && toSrid == 54004)
          outGeom = WorldMercatorUtil.geodeticToMercator(inGeom);
        // 54004 to 8307, in-memory
        else if (inSrid == 54004 && toSrid == 8307)
          outGeom = WorldMercatorUtil.mercatorToGeodetic(inGeom);
        else
        {
          // use sdo_cs.transform
          if (conn == null)
          {
            // The connection is opened lazily, only once, reused for all remaining features and
            // closed in the finally block.
            conn = DSUtil.getDBConnection(dataSrc, null);
            if (conn == null)
            {
              log.severe("Cannot obtain connection from data source " + dataSrc
                  + ".");
              // Features before this one have already been transformed; the rest keep their
              // original geometry.
              return;
            }
          }

          // </special case>
          outGeom = Util.transform(conn, inGeom, inSrid, toSrid);
        }
        // A null result leaves the feature's original geometry in place.
        if (outGeom != null)
          feature.setGeometry(outGeom);
      }
      long end = System.currentTimeMillis();
      // The logged source SRID is that of the last feature with a geometry.
      log.finest("Time transforming " + i + " features from " + inSrid + " to "
          + toSrid + ": " + (end - start) + "ms.");
    }
    catch (Exception e)
    {
      // An exception stops the loop and is not propagated; features already handled keep their new
      // geometry.
      log.warning("Error transforming geometry:\n" + e.getMessage());
    }
    finally
    {
      if (conn != null)
        try
        {
          conn.close();
        }
        catch (Exception ex)
        {
        }
    }
  }

  /**
   * @param args
   */
  public static void main(String[] args) throws Exception
  {
    XMLDOMParser parser = new XMLDOMParser();
    boolean res = parser.parse(new ByteArrayInputStream(Util.readFile("/tmp/rss.xml")));
    if (!res)
      throw new Exception("cannot parse a GeoRss feed.");
    Document doc = parser.getDocument();
    RssParser rp = new RssParser("mvdemo");
    StyledFeatureI[] features = rp.parse(doc);

    parser = new XMLDOMParser();
    res = parser.parse(new ByteArrayInputStream(Util.readFile("/tmp/atom.xml")));
    if (!res)
      throw new Exception("cannot parse a GeoRss feed.");
    doc = parser.getDocument();
    AtomParser ap = new AtomParser("mvdemo");
    features = ap.parse(doc);
  }

  private static boolean nodeExists(Document doc, String tagName)
  {
    if (doc == null)
      return false;
    // Matches by qualified tag name, e.g. "rdf:RDF"; the loop below also checks the document's
    // direct children.
    NodeList matches = doc.getElementsByTagName(tagName);
    if (matches != null && matches.getLength() > 0)
      return true;
    for (Node child = doc.getFirstChild(); child != null; child =
        child.getNextSibling())
    {
      if (tagName.equals(child.getNodeName()))
        return true;
    }
    return false;
  }
}
