package oracle.maps.core;

import java.awt.geom.Rectangle2D;
import java.io.Reader;
import java.io.StringReader;

import oracle.mapviewer.share.OMSException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parses one XML tile layer definition into the layer name, data source, image format, coordinate
 * system and per-zoom-level tile geometry. Any numeric attribute that is missing or unparsable
 * keeps its field default instead of failing.
 */
public class TileLayerConfig {

  /**
   * Coordinate system types
   */
  public static final int COORDINATE_SYSTEM_TYPE_GEODETIC   = 0;
  public static final int COORDINATE_SYSTEM_TYPE_PROJECTED  = 1;

  private String tileLayerName = null;              ///< Tile layer name

  private String dataSource = null;                 ///< data source name

  private String imageFormat = "PNG";                ///< image format

  private String copyright = null;

  private int    srid = -1;                           ///< coordinate system srid

  private double   distConvFactor = 0.0;              ///< distance converter factor

  private int    coordSysType = COORDINATE_SYSTEM_TYPE_PROJECTED;

  /** bounding box [minX, minY, maxX, maxY] **/
  private double[] coordSysBounds = null;

  private ZoomLevel[] zoomLevels = null;            ///< zoom level definitions

  private boolean transparent = false;              ///< whether to create transparent images

  private boolean isOnLine = true;

  /**
   * Constructor
   */
  public TileLayerConfig(String configStr)  throws OMSException {
    // A null, empty or whitespace-only string is rejected before any parsing is attempted.
    if( configStr == null ||
        configStr.trim().length() == 0) {
      throw( new OMSException("Empty config string!") );
    }
    Reader rdr = new StringReader(configStr);
    XMLDocument doc = null;
    DOMParser parser = new DOMParser();
    try {
      parser.setErrorStream(System.err);
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      // do not resolve external entities
      parser.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          // Every external entity reference resolves to empty input. Returning null here instead
          // would let the parser fall back to its default resolution.
          return new InputSource(new StringReader(""));
        }
      });
      parser.parse(rdr);
      doc = parser.getDocument();
      // The layer element is searched in this order: map_tile_layer under a map_tile_layer_config
      // root, then cache_instance under that root, then map_tile_layer at document level, then
      // cache_instance at document level. Only the first match is used.
      NodeList nl = doc.getChildrenByTagName("map_tile_layer_config");
      if(nl != null && nl.getLength() > 0) {
        XMLElement node = (XMLElement)nl.item(0);
        nl = node.getChildrenByTagName("map_tile_layer");
        if( nl == null ||
            nl.getLength()==0 ) {
          nl = node.getChildrenByTagName("cache_instance");
        }
      }
      // This covers both a document without the config root and a root that has neither child
      // element.
      if( nl == null ||
          nl.getLength() == 0 ) {
        nl = doc.getChildrenByTagName("map_tile_layer");
      }
      if ( nl == null ||
                  nl.getLength() == 0 ) {
        nl = doc.getChildrenByTagName("cache_instance");
      }
      if( nl == null ||
          nl.getLength() == 0 ) {
        // This exception is caught by the handler below and wrapped again, so callers always see
        // the "Error in parsing" message carrying the full config string.
        throw( new OMSException("Invalid config string. ("+configStr+")") );
      }
      init( doc, (XMLElement)nl.item(0) );
    }
    catch(Exception e) {
      throw( new OMSException("Error in parsing configuration file. ("+configStr+")", e) );
    }
    finally {
        // A failure while closing the string reader is ignored so it cannot replace the parse
        // result or the parse exception.
        try {
            rdr.close();
        } catch(Exception e) {
        }
    }
  }
  
  /**
   * get the tile layer name
   */
  public String getTileLayerName() {
    return tileLayerName;
  }
  
  /**
   * return a description of the tile layer configuration 
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(1000);
    sb.append("<map_tile_layer name=\"" + tileLayerName + "\""+
                          " data_source=\"" + dataSource + "\""+
                          " format=\"" + imageFormat + "\""+
                          " transparent=\"" + transparent + "\""+">\n");
    if( copyright != null ) {
      sb.append("<copyright>");
      sb.append("<![CDATA["+copyright+"]]>");
      sb.append("</copyright>");
    }
    sb.append("  <coordinate_system srid=\"" + srid + "\" ");
    // Any type value other than geodetic is written out as PROJECTED.
    sb.append("type=\"" + ((coordSysType == COORDINATE_SYSTEM_TYPE_GEODETIC) ? "GEODETIC" : "PROJECTED") + "\" ");
    sb.append("distConvFactor=\"" + distConvFactor + "\" ");
    if( coordSysBounds != null ) {
      sb.append("minX=\"" + coordSysBounds[0] + "\" ");
      sb.append("minY=\"" + coordSysBounds[1] + "\" ");
      sb.append("maxX=\"" + coordSysBounds[2] + "\" ");
      sb.append("maxY=\"" + coordSysBounds[3] + "\"");
    }
    sb.append("/>\n");
    sb.append("  <zoom_levels>\n");
    for(int i=0; zoomLevels != null && i<zoomLevels.length; i++) {
      // The level attribute written here is the array index, not a value read from the config.
      sb.append("    <zoom_level level=\"" + i + "\" ");
      sb.append("name=\"" + (zoomLevels[i].name == null ? "" : zoomLevels[i].name) + "\" ");
      sb.append("scale=\"" + zoomLevels[i].scale + "\" ");
      sb.append("tile_width=\"" + zoomLevels[i].tileWidth + "\" ");
      sb.append("tile_height=\"" + zoomLevels[i].tileHeight + "\" ");
      sb.append("tile_image_width=\"" + zoomLevels[i].tileImageWidth + "\" ");
      sb.append("tile_image_height=\"" + zoomLevels[i].tileImageHeight + "\"/>\n");
    }
    sb.append("  </zoom_levels>\n");
    sb.append("</map_tile_layer>\n");
    return( sb.toString() );
  }

    /**
     * get the image format
     * @return image format
     */
    public String getImageFormat() {
        return( imageFormat );
    }

    /**
     * get data source name
     * @return data source name
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * get whether the tile layer has transparent background
     * @return true if tile layer has transparent background
     */
    public boolean isTransparent() {
        return transparent;
    }

    public boolean isIsOnLine() {
        return isOnLine;
    }

    /**
     * get srid of the geometries
     * @return srid for geometry data displayed in tile layers
     */
    public int getSrid() {
        return( srid );
    }

    /**
     * get the coordinate system bounds
     * @return bounds [minX, minY, maxX, maxY]
     */
    public double[] getCoordinateSystemBound() {
        return coordSysBounds;
    }

    /**
     * get the coordinate system type
     * @return COORDINATE_SYSTEM_TYPE_GEODETIC or COORDINATE_SYSTEM_TYPE_PROJECTED
     */
    public int getCoordinateSystemType() {
        return coordSysType;
    }

    /**
     * get distance length converter
     * @return get distance length converter
     */
    public double getDistanceConversionFactor()
    {
        return distConvFactor;
    }

    /**
     * get zoom level count
     * @return zoom level count
     */
    public int getZoomLevelCount() {
        // Returns 0 when the config had no zoom_levels element or that element had no zoom_level
        // children.
        return( (zoomLevels==null)?0:zoomLevels.length );
    }

    /**
     * get the width of a tile in coordinate system units
     * @param zoomLevel zoom level id
     * @return tile width
     */
    public double getTileWidth(int zoomLevel) {
        // zoomLevel must be in 0..getZoomLevelCount()-1; this getter and the ones below index the
        // array without a range check.
        return( zoomLevels[zoomLevel].tileWidth );
    }

    /**
     * get the height of a tile in coordinate system units
     * @param  zoomLevel zoom level id
     * @return tile height
     */
    public double getTileHeight(int zoomLevel) {
        return( zoomLevels[zoomLevel].tileHeight );
    }

    /**
     * get the width of a tile in pixels
     * @param  zoomLevel zoom level id
     * @return tile image width
     */
    public int getTileImageWidth(int zoomLevel) {
        return( zoomLevels[zoomLevel].tileImageWidth );
    }

    /**
     * get the height of a tile in pixels
     * @param  zoomLevel zoom level id
     * @return tile image height
     */
    public int getTileImageHeight(int zoomLevel) {
        return( zoomLevels[zoomLevel].tileImageHeight );
    }

  /**
   * get the map scale
   * @param  zoomLevel zoom level id
   * @return map scale
   */
    public double getScale(int zoomLevel) {
        return( zoomLevels[zoomLevel].scale );
    }

  /**
   * get the horizontal resolution (in pixels per x unit)
   * @param  zoomLevel zoom level id
   * @return pixels per x unit
   */
    public double getPixelsPerXUnit(int zoomLevel) {
        return( zoomLevels[zoomLevel].pixelsPerXUnit );
    }

  /**
   * get the vertical resolution (in pixel per y unit)
   * @param  zoomLevel zoom level id
   * @return pixels per y unit
   */
    public double getPixelsPerYUnit(int zoomLevel) {
        return( zoomLevels[zoomLevel].pixelsPerYUnit );
    }

  /**
   * Get copyright
   * @return copyright string
   */
    public String getCopyright()
    {
        return copyright;
    }

  /**
   * Returns the zoom level name
   * @param zoomLevel zoom level id
   * @return the zoom level name
   */
    public String getZoomLevelName(int zoomLevel) {
        return( zoomLevels[zoomLevel].name );
    }

    /**
     * get id of zoom level with scale value matching best the given box and screen height
     * @param box a rectangle
     * @param height screen height
     * @return zoom level id if one is found; otherwise return -1
     */
    public int getClosestScaleID(Rectangle2D box, double height) {
      // Each level is scored as the larger of (level resolution, wanted resolution) divided by the
      // smaller, so the score is always at least 1. For example, a target of 2 px/unit scores both
      // 1 and 4 px/unit levels at 2.0; the earlier level wins because the comparison is strict.
      if(zoomLevels == null) return( -1 );
      double ratio;
      // A level whose resolution is 10000 times or more away from the target is never chosen, and
      // -1 is returned if no level qualifies.
      double bestRatio = 10000;
      int bestID  = -1;
      double pixelsPerYUnit = height / box.getHeight();
      for(int i=0;i<zoomLevels.length;i++) {
        if(zoomLevels[i].pixelsPerYUnit < pixelsPerYUnit) {
          ratio = pixelsPerYUnit/zoomLevels[i].pixelsPerYUnit;
        } else {
          ratio = zoomLevels[i].pixelsPerYUnit/pixelsPerYUnit;
        }
        if(ratio < bestRatio) {
          bestRatio = ratio;
          bestID = i;
        }
      }
      return(bestID);
    }

    /**
     * get a bounding box centered on the input box whose size matches the given
     *   image size at the resolution of the given zoom level
     * @param box   bounding box
     * @param width width of the output image
     * @param height height of the output image
     * @param zoomLevel zoom level
     * @return an adjusted bounding box
     */
    public Rectangle2D getAdjustedMapBoundingBox(Rectangle2D box, double width, double height, int zoomLevel) {
      ZoomLevel zoomLevelDef = null;
      if(zoomLevels == null) return( null );
      if( zoomLevel < 0 || zoomLevel >= getZoomLevelCount() ) {
          return null;
      }
      zoomLevelDef = zoomLevels[zoomLevel];
      if( zoomLevelDef == null ) return( null );

      // Only the centre of the input box is kept; its size plays no part in the result.
      double cx = box.getCenterX();
      double cy = box.getCenterY();

      // Example: a 256 px wide image at 0.5 px/unit gives w = 512 units, so the box spans cx-256
      // to cx+256.
      double w = width/zoomLevelDef.pixelsPerXUnit;
      double h = height/zoomLevelDef.pixelsPerYUnit;

      return( new Rectangle2D.Double(cx-w/2, cy-h/2, w, h) );
    }

    /**
     * initialize the object
     * @param xml XML configuration file
     * @param elem XML element to extract information from
     */
    private void init(XMLDocument xml, XMLElement elem)
        throws OMSException
    {
      NodeList nl;
      tileLayerName = elem.getAttribute("name");
      // Only "true", in any letter case, marks the layer offline; any other value leaves it
      // online.
      if( "true".equalsIgnoreCase(elem.getAttribute("offline")))
        isOnLine = false;
      // A missing attribute reads as "" and keeps the "PNG" default.
      if( elem.getAttribute("format").length() > 0 )
        imageFormat = elem.getAttribute("format");
      nl = elem.getChildrenByTagName("copyright");
      if( nl!=null && nl.getLength() > 0 ) {
        loadCopyright(nl.item(0));
      }

      dataSource = elem.getAttribute("data_source");
      if( dataSource != null ) {
        // The name is stored upper-cased, so getDataSource always returns the upper-case form.
        dataSource = dataSource.toUpperCase();
      }

      // Only the first coordinate_system and the first zoom_levels element are read. Without them,
      // coordSysBounds and zoomLevels stay null.
      nl = elem.getChildrenByTagName("coordinate_system");
      if(nl!=null && nl.getLength()>0) {
        XMLElement inelem = (XMLElement)nl.item(0);
        loadCoordinateSystemDef(inelem);
      }

      nl = elem.getChildrenByTagName("zoom_levels");
      if(nl!=null && nl.getLength()>0) {
        XMLElement inelem = (XMLElement)nl.item(0);
        loadZoomLevelsDef(xml, inelem);
      }
    }

    /**
     * load zoom level definitions
     * @param xml XML configuration file
     * @param elem element to extract zoom level definition from
     * @throws OMSException error
     */
    private void loadZoomLevelsDef(XMLDocument xml, XMLElement elem)
        throws OMSException
    {
      NodeList nl = elem.getChildrenByTagName("zoom_level");
      if(nl != null && nl.getLength()>0) {
        // Array order follows document order, and the array index is the zoom level id used by
        // every getter.
        zoomLevels = new ZoomLevel[nl.getLength()];
        for(int i=0; i<nl.getLength(); i++) {
          zoomLevels[i] = new ZoomLevel((XMLElement)nl.item(i));
        }
      }
    }

    /**
     * load coordinate system definition
     * @param elem element to extract coordinate system information from
     * @throws OMSException error
     */
    private void loadCoordinateSystemDef(XMLElement elem)
        throws OMSException
    {
      try {
        // An unparsable srid or distConvFactor is ignored silently, leaving -1 and 0.0
        // respectively.
        srid = Integer.parseInt(elem.getAttribute("srid"));
      } catch(Exception e) { }
      coordSysType = "GEODETIC".equalsIgnoreCase(elem.getAttribute("type")) ?
      COORDINATE_SYSTEM_TYPE_GEODETIC : COORDINATE_SYSTEM_TYPE_PROJECTED;
      try {
        distConvFactor = Double.parseDouble(elem.getAttribute("distConvFactor"));
      } catch(Exception e) { }
      // A missing or unparsable bound stays 0.0.
      double minX = 0.0, maxX = 0.0, minY = 0.0, maxY = 0.0;
      String minXStr = elem.getAttribute("minX");
      try { minX = Double.parseDouble(minXStr); }
      catch( Exception e ) {  }
      String maxXStr = elem.getAttribute("maxX");
      try { maxX = Double.parseDouble(maxXStr); }
      catch( Exception e ) {  }
      String minYStr = elem.getAttribute("minY");
      try { minY = Double.parseDouble(minYStr); }
      catch( Exception e ) {  }
      String maxYStr = elem.getAttribute("maxY");
      try { maxY = Double.parseDouble(maxYStr); }
      catch( Exception e ) {  }
      coordSysBounds = new double[4];
      // The corners are normalised so a swapped pair still yields a valid box. For example,
      // minX=10 and maxX=-5 are stored as -5 and 10.
      coordSysBounds[0] = Math.min(minX, maxX);
      coordSysBounds[1] = Math.min(minY, maxY);
      coordSysBounds[2] = Math.max(minX, maxX);
      coordSysBounds[3] = Math.max(minY, maxY);
    }

    /**
     * load copyright text
     * @param node node to extract the copyright text from
     * @throws OMSException if an error occurs
     */
    private void loadCopyright(Node node)
        throws OMSException
    {
      copyright = getNodeValue(node);
    }

    /**
     * Returns the value of the first child that has one, such as text or CDATA. Element children
     * have a null node value under DOM and are skipped; null is returned if no child has a value.
     */
    private String getNodeValue(Node node) {
      XMLElement elem = (XMLElement)node;
      NodeList nl = elem.getChildNodes();
      for(int i=0; i<nl.getLength(); i++) {
        Node n = nl.item(i);
        if(n.getNodeValue() != null) {
          return n.getNodeValue();
        }
      }
      return( null );
    }

    /**
     * Zoom level definition class
     */
    class ZoomLevel {
        String    name = null;                          ///< zoom level name
        double    scale = 0.0;                          ///< map scale
        double    tileWidth = 0.0;                      ///< tile width in coordinate system units
        double    tileHeight = 0.0;                     ///< tile height in coordinate system units
        int       tileImageHeight = 0;                  ///< tile image height in pixels
        int       tileImageWidth = 0;                   ///< tile image width in pixels
        double       pixelsPerXUnit = 0.0;                 ///< pixels per x unit
        double       pixelsPerYUnit = 0.0;                 ///< pixels per y unit

        /**
         * constructor
         * @param elem element to load data from
         */
        ZoomLevel(XMLElement elem) {
            name = elem.getAttribute("name");
            try { scale = Double.parseDouble(elem.getAttribute("scale")); }
            catch(Exception e) { }
            try { tileWidth = Double.parseDouble(elem.getAttribute("tile_width")); }
            catch(Exception e) { }
            try { tileHeight = Double.parseDouble(elem.getAttribute("tile_height")); }
            catch(Exception e) { }
            try { tileImageWidth = Integer.parseInt(elem.getAttribute("tile_image_width")); }
            catch(Exception e) { }
            try { tileImageHeight = Integer.parseInt(elem.getAttribute("tile_image_height")); }
            catch(Exception e) { }
            // The resolution is derived only for a positive tile size; otherwise it stays 0.
            // Example: 256 px over 1000 units gives 0.256 px/unit.
            if( tileWidth > 0.0 ) pixelsPerXUnit = (double)tileImageWidth/tileWidth;
            if( tileHeight > 0.0 ) pixelsPerYUnit = (double)tileImageHeight/tileHeight;
        }
    }

}
