package oracle.sdovis.theme;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapclient.MapViewer;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.mapviewer.share.util.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.utils.CSTransformUtils;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapCacheTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ImageUtils;

/**
 * MapCache theme producer.
 */
public class MapCacheThemeProducer implements ThemeDataProducer 
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  MapCacheTheme theme            = null;
  Image               themeImage     = null;
  Rectangle2D         window         = null;
  Rectangle2D         resultWindow   = null;
  int                 mapWidth       = 0;
  int                 mapHeight      = 0;
  int                 responseSrid   = 0;

  // ----------------------------------------------------------------
  // class constructor ... note we need a theme in order to produce
  // data for the theme!
  // ----------------------------------------------------------------
  /**
   * Constructor.
   */
  public MapCacheThemeProducer(MapCacheTheme theme)
  {
    this.theme          = theme;
  }

  /**
   * Get the theme image.
   */
  public Image getThemeImage()
  {
    return themeImage;
  }

  // ================================================================
  // INTERFACE REQUIRED METHODS
  // ================================================================
  /**
   * Get the theme associated with this object.
   * @return The theme associated with this object.
   */
  public Theme getTheme()
  {
    return theme;
  }

  /**
   * Get the size of the data, if it has been loaded into the object,
   * or 0 if it has not been loaded.
   * @return the number of objects in the loaded data
   */
  public int size()
  {
    return (themeImage == null) ? 0 : 1;
  }

  /**
   * Attach a set of StyledFeatureI objects to this producer.
   * @param sfs the StyledFeatureI objects to attach
   */
  public void setStyledFeatures(StyledFeatureI sfs[])
  {
  }

  /**
   * Prepare the data to be drawn.  This fetches the cached map image
   * for the query window of the VisContext.
   * @param queryWin the bounding box query window (replaced by the
   * query window of the VisContext).
   * @param vc the VisContext object.
   * @return always 1.
   */
  public int prepareData(Rectangle2D queryWin, VisContext vc) throws DataException 
  {
      // The SRID check runs before the cached-image shortcut, so a mismatched request fails on
      // every call, even when an image is already held.
      if (!sridsAreSame(theme.getSRID(), vc.getMasterSRID())) {
      log.severe("Tile cache SRID ["+theme.getSRID()+"] is different from request SRID ["+vc.getMasterSRID() + "]");
      String msg = MSBundle.getMsg("MAPVIEWER-07141") +" [SRID=" + vc.getMasterSRID() + "] ["+theme.getName() + "=" + theme.getSRID() + "]";
      throw new DataException(msg);
    }
    // The image is fetched once per producer. Later calls reuse it until destroy() clears it.
    if (themeImage != null) return 1;

    queryWin = vc.getQueryWindow();
    if (theme.getExternalMapViewerURL() == null && theme.getMapWindow() !=null) {
      // For a local cache with a known map window, the request size is scaled by the query
      // window's share of that map window. Example: device width 800, query width 200, map window
      // width 100 gives mapWidth 1600.
      mapWidth = (int)(vc.getDeviceWindow().getWidth()*queryWin.getWidth()/theme.getMapWindow().getWidth());
      mapHeight= (int)(vc.getDeviceWindow().getHeight()*queryWin.getHeight()/theme.getMapWindow().getHeight());
    } else {
      mapWidth = (int)vc.getDeviceWindow().getWidth();
      mapHeight= (int)vc.getDeviceWindow().getHeight(); 
    }
    // This changes the shared VisContext, so later steps of the same request also see wrap-around
    // turned off.
    if (!SRS.isWrapAroundSupported(vc.getMasterSRID())) vc.setWrapAround(false);
    try {
      if (theme.getExternalMapViewerURL() == null) {
        MapCache cache = theme.getCacheInstance();
        CacheInstanceConfig config = cache.getConfig();
        if (config.isClientSideTileAccess()) {
          if ("mapviewer".equalsIgnoreCase(config.clientSideTileAccessType)) {
            String tileLayer= config.getProperty("tile_layer_name");
            // The tile layer name is read as "datasource.layer", split at the first dot; "A.B"
            // gives data source "A" and layer "B". A name with no dot, or one that starts with a
            // dot, uses the local cache.
            int ds = tileLayer.indexOf(".");
            if (ds > 0) {
              String url = config.externalMapServiceURL;
              int idx = url.indexOf("mcserver");
              // Everything from "mcserver" on is cut off, because getExternalTileMap appends
              // "omserver" to this base.
              if (idx > 0) url = url.substring(0, idx);
              themeImage = getExternalTileMap(url, tileLayer.substring(0,ds), tileLayer.substring(ds+1), queryWin, mapWidth, mapHeight, vc.getWrapAround(), vc.getMasterSRID());
            } else {
              themeImage = theme.getCacheInstance().getMap(queryWin, mapWidth, mapHeight, theme.getTileResizingOption());
            }
          } else {
            String key      = config.getProperty("key");
            String type     = theme.getParameter("map_type");
            String url      = config.getProperty("static_map_url");
            String client   = config.getProperty("client");
            int zoomLevel   = theme.getCacheInstance().getZoomLevel(queryWin, mapWidth, mapHeight, false, theme.getTileResizingOption()).level;
            double lonlat[] = new double[2];
            // The query window center is converted from Google Mercator to lon/lat, because the
            // static map services take a geographic center.
            CSTransformUtils.inverseGoogleMercator(queryWin.getCenterX(), queryWin.getCenterY(), lonlat);

            if ("google".equalsIgnoreCase(config.clientSideTileAccessType)) {
              themeImage = getStaticGoogleMap(lonlat[0], lonlat[1], mapWidth, mapHeight, zoomLevel, key, type, url, client);
            } else if ("bing".equalsIgnoreCase(config.clientSideTileAccessType)) {
              themeImage = getStaticBingMap(lonlat[0], lonlat[1], mapWidth, mapHeight, zoomLevel, key, type, url);
            } else themeImage = null;
          }
        } else {
          // Without wrap-around the plain getMap call is used; with it, the SRID is passed along
          // so the cache can wrap tiles.
          if (!vc.getWrapAround())
             themeImage = theme.getCacheInstance().getMap(queryWin, mapWidth, mapHeight, theme.getTileResizingOption());
          else {
             Properties prop = new Properties();
             prop.setProperty("wraparound", "true");
             prop.setProperty("srid", ""+vc.getMasterSRID());
             themeImage = theme.getCacheInstance().getMap(queryWin, mapWidth, mapHeight, prop, theme.getTileResizingOption());
          }
        }
      } else {
        themeImage = getExternalTileMap(theme.getExternalMapViewerURL(), theme.getDataSourceName(), theme.getTileLayerName(), queryWin, 
                                        mapWidth, mapHeight, vc.getWrapAround(), vc.getMasterSRID());
      }
    } catch (Exception oe) {
      log.log(Level.WARNING, "Failed to get cached map image for theme " + theme.getDefinition().name + "!", oe);
    }
    return 1;
  }
  /**
   * Perform any post-processing steps required after data has been
   * plotted.
   * @param vc the VisContext object
   */
  public void postPreparation(VisContext vc)
  {
    return;
  }

  /**
   * Get the real StyledFeatureI object for this theme at
   * the specified location.
   * @param idx the location of the actual object
   * @return the StyledFeatureI object associated with this value, null
   * if none available
   */
  public StyledFeatureI getStyledFeature(int idx)
  {
    return null;
  }

  /**
   * Get the bounding rectangle in double precision values that can
   * be used to do spatial filters against the data.
   * @return a double array with MBRs in the layout: { minX, minY,
   * maxX, maxY }
   */
  public double[] getDataMBR ()
  {
    Rectangle2D rect = theme.getMapWindow();
    if (rect == null) return null;
    return new double[] { rect.getMinX(),rect.getMinY(),rect.getMaxX(),rect.getMaxY()};
  }

  /**
   * Get the listing of StyledFeatureI objects, which can be modified
   * in-place.
   * @return the array of StyledFeatureI objects in the data source
   */
  public StyledFeatureI[] getStyledFeatures()
  {
    return null;
  }

  /**
   * Get the set of selected features as a Theme that can be wrapped
   * by another Theme.
   * @param window will be treated as a selection that returns only items
   * inside of the "window" if set. If "window" is not set, all selected
   * items will be returned.
   * @param name the name for the resulting theme.
   * @return the set of selected features as a local theme.
   */
  public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window,
                                               String name)
  {
    return null;
  }

  /**
   * Get the set of features that are selected.
   * @param window will be treated as a selection that returns only items
   * inside of the "window" if set. If "window" is not set, all selected
   * items will be returned.
   * @return the set of selected features.
   */
  public StyledFeatureI[] getSelectedFeatures(Rectangle2D window)
  {
    return null;
  }

  /**
   * Free up all data stored in the ThemeDataProducer.
   */
  public void destroy()
  {
    // Flushing releases the image's resources. Nulling it makes size() 0 and lets the next
    // prepareData fetch again.
    if (themeImage != null) {
      themeImage.flush();
      themeImage = null;
    }
  }

  /**
   * Set the abort flag for the ThemeDataProducer.
   */
  public void abort()
  {
    // No code required.
  }

  private boolean sridsAreSame(int srid1, int srid2)
  {
    // An SRID of 0 matches any other SRID.
    if (srid1 == srid2) return true;
    if (srid1 == 0 || srid2 == 0) return true;
    // 8265 and 8307 are treated as the same SRID.
    if ((srid1 == 8265) && (srid2 == 8307)) return true;
    if ((srid1 == 8307) && (srid2 == 8265)) return true;

    // The SDO-to-EPSG mapping is tried in both directions. A value that cannot be parsed is
    // ignored and the check moves on.
    String sdoToepsg = EPSG2SDO.SDOtoEPSG("" + srid1);
    if (sdoToepsg != null)
    {
      try
      {
        int id = Integer.parseInt(sdoToepsg);
        if (id == srid2) return true;
      }
      catch (Exception ex) {}
    }

    // Try with other parameter.
    sdoToepsg = EPSG2SDO.SDOtoEPSG("" + srid2);
    if (sdoToepsg != null)
    {
      try
      {
        int id = Integer.parseInt(sdoToepsg);
        if (id == srid1) return true;
      }
      catch (Exception ex) {}
    }
    return false;  
  }

  public StyledFeatureI getNewStyledFeatureInstance()
  {
    return null;
  }

  private Image getExternalTileMap(String url, String dataSource, String tileLayerName, Rectangle2D queryWin,
                                   int mapWidth, int mapHeight, boolean wrapAround, int srid) throws Exception
  {
    // The url must end where "omserver" can be appended directly, for example with a trailing
    // slash.
    MapViewer mapviewer = new MapViewer(url + "omserver");
    mapviewer.setAntiAliasing(true);
    mapviewer.setBox(queryWin.getMinX(), queryWin.getMinY(), queryWin.getMaxX(), queryWin.getMaxY());
    mapviewer.setDeviceSize(new Dimension(mapWidth, mapHeight));
    mapviewer.addMapCacheTheme("tile_theme", dataSource,  tileLayerName, true);
    mapviewer.setImageFormat(9);   
    mapviewer.setDataSourceName(dataSource);
    mapviewer.setBackgroundColor(null);
    mapviewer.setBackgroundTransparent(true);
    mapviewer.setIsTileRequest(true);
    mapviewer.setWrapAround(wrapAround);
    mapviewer.setMapRequestSRID(srid);
    mapviewer.setTileResizingOption("tile_theme", theme.getTileResizingOption());
    log.log(Level.FINEST, mapviewer.getMapRequestString());
    mapviewer.run();
    // These fields are set only on this path. After a local cache or static map fetch,
    // getMapWindow() returns null and getResonseSrid() returns 0.
    double mbr[] = mapviewer.getMapMBR();
    responseSrid = mapviewer.getMapResponse().getSRID();
    resultWindow = new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0], mbr[3] - mbr[1]);
    return mapviewer.getGeneratedMapImage();
  }

  private Image getStaticGoogleMap(double x, double y, int mapWidth, int mapHeight, int zoomLevel, String key, String type, String url,
                                   String client) throws Exception
  {
    // "shaded" maps to Google's "terrain". Any other unknown or missing type falls back to
    // "roadmap".
    if (type == null || type.equalsIgnoreCase("road")) {
      type   = "roadmap";
    } else if (type.equalsIgnoreCase("hybrid")) {
      type   = "hybrid";
    } else if (type.equalsIgnoreCase("satellite")) {
      type   = "satellite";
    } else if (type.equalsIgnoreCase("shaded")) {
      type   = "terrain";
    } else {
      type  = "roadmap";
    }

    // Later parameters are appended with "&", so a configured url must already contain a query
    // string.
    if (url == null)
      url = "http://maps.google.com/maps/api/staticmap?sensor=false";

    url += "&size="+mapWidth + "x" + mapHeight;
    String signature = null;
    if (client == null && key != null) // for business client, no key allowed.
      url += "&key="+key;

    url += "&maptype="+type;

    // the zoom level is one more than the cache zoom level
    url += "&zoom="+(zoomLevel+1);
    // format of center is "lat,lon"
    url += "&center="+y+","+x;

    if (client != null) { //for google business account
      url += "&client="+client;
      // On business account, the signature must be generated from the HTTP request. 
      // The API signing key should be passed in as a value for the "key" parameter 
      // in the HTTP key-value pair and the rest of the query string (i.e. starting 
      // from the path) should be passed to get the signature.
      int index = url.indexOf("//"); // find host name   
      // Only the path and query, starting at the first "/" after the host, are signed. The
      // signature must therefore be computed after all other parameters are added and appended
      // last.
      if (index != -1) { // if yes, we move on to find the path part. 
        index = url.indexOf("/", index+2);   // find the path part.    
        if (index != -1) { // if yes, generate signature
          signature = getGoogleMapBusinessSignature(key, url.substring(index));
          if (signature != null)
            url += "&signature="+signature;
          else
            log.warning("Unable to get Google signature for client="+client);
        }
      }
    }

    // the key is masked in the log
    log.finest((key == null || key.isEmpty()) ? url : url.replace(key, "***"));

    return loadImageFromURL(url);
  }

  private Image getStaticBingMap(double x, double y, int mapWidth, int mapHeight, int zoomLevel, String key, String type, String url) throws Exception 
  {
    // Bing has no terrain type here, so "shaded" and unknown types both become "Road".
    if (type == null || type.equalsIgnoreCase("road")) {
      type = "Road";
    } else if (type.equalsIgnoreCase("hybrid")) {
      type = "AerialWithLabels";
    } else if (type.equalsIgnoreCase("satellite")) {
      type = "Aerial";
    } else {
      type  = "Road";
    }
  
    if (url == null) url = "http://dev.virtualearth.net/REST/V1/Imagery/Map/";
    url+=type +"/";
    url += y + "," + x + "/";
  
    // the zoom level is one more than the cache zoom level
    url += (zoomLevel+1) +"?";
    // The "?" at the end of the zoom segment is followed directly by "&", giving "?&mapSize=".
    url += "&mapSize=" + mapWidth + "," + mapHeight;
    // The key must not be null: URLEncoder.encode then throws, and prepareData only logs this and
    // leaves no image.
    url += "&key=" + URLEncoder.encode(key, "UTF-8");
  
    // the key is left out of the log
    log.finest(url.substring(0, url.lastIndexOf("&key=")));
    return loadImageFromURL(url);
  }

  public Rectangle2D getMapWindow()
  {
    return resultWindow;
  }

  public int getResonseSrid()
  {
    return responseSrid;
  }

  /**
   * Failures are logged and give null instead of an exception, so the caller stores a null image.
   */
  private Image loadImageFromURL(String url)
  {
     try {
       URL wu = new URL(url);
       Image img = ImageUtils.blockingLoad(wu);
       ImageUtils.removeImageFromTracker(img);
       if (img != null) return img;
       log.warning("cannot load background image from: "+url);
     } catch (Exception ex) {
       log.severe(ex.getMessage());
     }
     return null;
  }

  private String getGoogleMapBusinessSignature(String key, String url)
  {
    if (key == null  || url == null) return null;
    try {
      // The signing key uses the URL-safe Base64 alphabet and is converted to the standard
      // alphabet before decoding.
      String keyString = key.replace('-', '+');
      keyString = keyString.replace('_', '/');
      byte[] keyS = DatatypeConverter.parseBase64Binary(keyString);
      String resource = url;
      SecretKeySpec sha1Key = new SecretKeySpec(keyS, "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(sha1Key);
 
      byte[] sigBytes = mac.doFinal(resource.getBytes());
      String signature = DatatypeConverter.printBase64Binary(sigBytes);
      // The signature is converted back to URL-safe Base64 so it can go into the query string
      // without encoding.
      signature = signature.replace('+', '-');
      signature = signature.replace('/', '_');
      return signature;
    } catch (Exception ex) {
      log.warning(ex.getMessage());
      return null;
    }
  }
}
