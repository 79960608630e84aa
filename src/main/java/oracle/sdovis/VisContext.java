/*
 * Holds the per-request state of one map render: the master data source and SRS, the query and
 * device windows, the map image buffer, styles, themes, collision rectangles, and request flags
 * such as tile or feature-info mode. Renderers read and update this shared object as a map is
 * built. reset() calls destroy() to release images and empty collections, then restores defaults,
 * so a single instance can be reused across requests. Several setters have side effects:
 * setDeviceWindow and setImageType reallocate the map image, setMasterSRID reloads the SRS from
 * the master data source, and the tile-request setters clear the background colour.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.MapCacheServer;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.mapviewer.share.NorthArrow;
import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.ScaleBar;
import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.TextStroke;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.UserIdentity;

/**
 * A class that holds the go-through variables during a map making process.
 */
public class VisContext implements VisConstants {
    /**
     * Shared by every instance; allocateImage writes its warning here when it refuses to create an
     * oversized image.
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Set once by the static initializer below; it stays false if the OS name cannot be read.
     */
    public static boolean MAC_OS_X = false;
    
    /**
     * Buffer widths for the different layer kinds. getExtendedQueryWindow treats its bufferSize
     * argument as a count of device pixels.
     */
    public static int BUFFER_LABEL_THEME                       = 256;
    public static int BUFFER_VECTOR_THEME                      =  64;
    public static int BUFFER_IMAGE_TILE_LAYER                  =  16;
    
    static {
    	try {
    		// If the property is missing, the toLowerCase call throws; the empty catch swallows
    		// that, and MAC_OS_X keeps its default of false.
    		String os = System.getProperty("os.name");
    		String lcOSName = os.toLowerCase();
    		MAC_OS_X = lcOSName.startsWith("mac os x");
    	} catch (Exception e) {};
    }
    
    /**
     * Must be set before setMasterSRID, getBaseMapThemes, or a one-argument resolveStyle call,
     * because each of them looks up the data source by this name.
     */
    String   masterDataSourceName;  // The name of data source that are the
                                    // master.
    int        masterSRID;             // The SRID of the master!

    boolean antialiasing;           // presentation: enable non-text feature
                                    // antialiasing.
    Rectangle2D deviceWindow;       // presentation: target device window, in
                                    // pixels
    int imageType;                  // presentation: the BufferedImage type of
                                    // the map image
    boolean imageScaling;           // presentation: enable image scaling.
    /**
     * Normally created by allocateImage from the device window size and imageType; it is null when
     * allocation was refused or failed.
     */
    BufferedImage mapImage;         // presentation: the map image
    BufferedImage legendImage;
    
    /**
     * Created lazily by addLiveFeature with an initial capacity of 32. destroy empties it in
     * place, and reset then sets the field to null.
     */
    Vector liveFeatures;                       // presentation: live mouse
                                                            // sensitive objects
                                    // in the image.
    Rectangle2D queryWindow;        // spatial: general query window, in the
                                    // unified CRS
    int queryWindowSrid;            // the SRID of a geodetic data query window
                                    // (long/lat).

    SRS srs = new SRS();          // spatial: the CRS with which geodetic data
                                  // is presented.
    ThemeList themeList;            // spatial: the full themes list.
    boolean textAntialiasing;       // presentation: enable text antialiasing.
    boolean transparent;            // presentation: enable transparent
                                    // background.

    AffineTransform affineXF;       // presentation: general the affine
                                    // transform from the SRID to the device
                                    // window.
    int deviceType;                 // presentation: generally, DEVICE_ONSCREEN
    Legend legend;		            // presentation: the dynamic legend description
    Color bgColor;                  // presentation: the background color
    Image bgImage;
    String  bgImageUrl;
    String footnote;                // presentation: the footnote text
    String footnotePos;             // presentation: the footnote position
    String footnoteStyleName;       // presentation: the registered footnote style
                                    // name
    StyleText footnoteStyle;        // presentation: the footnote style
    String title;                   // presentation: the title text
    String titlePos;                // presentation: the title position
    String titleStyleName;          // presentation: the registered title style
                                    // name
    StyleText titleStyle;           // presentation: the title style
    XFViewPort xfViewport;          // presentation: viewport transform information based
                                    // on the master theme.
    Hashtable dynamicStyles;        // presentation: all the dynamic styles registered
                                    // for this image; styleName(uppercase) -> Style

    boolean ugp;                    // A flag for data fetching: signal; ugp
                                    // fetching generates a single path that
                                    // covers the whole spatial data internal to
                                    // the data source. If this flag is on, the
                                    // query window is not used.
    				 
    boolean bBox = false ;                   // A flag for bounding box of data to be drawn
    String mapFileName;            	 // a temporary filename for creating map images 
    /**
     * destroy calls reset() on each of these arrays but does not null them, so the same objects
     * survive a context reset.
     */
    RectArray limitRects = null;     // the collision reject rectangle array
    RectArray markerLimitRects = null;     // to save the street signs collision rectangle array
    RectArray renderedMarkerLimitRects = null;     // to save rendered marker collision rectangle array
    TextStroke textStroke = null;        // In general, it will be the stroke for the query themes
    
    /**
     * These defaults are restored by reset().
     */
    int zoomLevels =  4;                // For auto-zooming, # of zoom levels
    double zoomFactor =  2.0;            // For auto-zooming, zoom factor between
                                            // levels
    String[] boundingThemes = null;
    /**
     * Fraction of border added around the bounding themes; setBoundingThemes replaces a negative
     * value with this same 0.05.
     */
    float boundingThemeBorderMargin = .05f;
    boolean boundingThemeKeepAspectRatio = true;
    double boundingSizeHint = 0 ;
    boolean noRequery = false;
    boolean renderRasterOnly = false;
    boolean renderRasterBaseMap = false;
    ScaleBar scaleBar = null;
    
    double lastMapScale = 0.0;  // The map scale used from last rendering of 
                                // the srs
    private boolean isTileRequest = false; 
    private boolean isClientTileRequest = false; 
    private boolean isFOIRequest = false; 
    private boolean allowNullGeometry = false; 
    private boolean isGetFeatureInfoRequest = false;
    boolean keepThemesOrder = false;
    Vector nsdpHandlers = null;
    
    MapCache mapCache = null;
    BaseMap.PredefinedThemeDesc[] baseMapThemes = null;
    boolean snapToCachedScale = false;
    boolean wrapAround=false;
    String[] rasterThemeNames = null;
    String[] rasterImageNames = null;
    /**
     * POSITIVE_INFINITY means no scale has been computed yet. reset() restores this value, and
     * computeRatioScale also uses it for "unknown".
     */
    double currentScale = Double.POSITIVE_INFINITY;
    double currentRatioScale = Double.POSITIVE_INFINITY;
    Proj projection = null;
    /**
     * Set when the client interrupts rendering; reset() clears it.
     */
    boolean interrupted = false;  // To indicate whether the rendering is interrupted by client
    
    boolean useCachedBaseMap = false;
    /**
     * Base map name recorded by enableCachedBaseMap and read by setMapCacheInstance to find the
     * map cache and its themes.
     */
    private String cachedBaseMap = null;
    
    String proxyType = null;
    Properties proxyProperties = null;
    String proxyDataSrc = null;
    UserIdentity userIdentity = null;
    
    private boolean disableMapPieces = false;
    /**
     * Created once here; destroy and clearCasedLineHelperData only clear its contents, so the
     * helper object outlives resets.
     */
    private CasedLineHelper casedLines = new CasedLineHelper(15);
    private double rotation = 0.0;
    private double lastRotation = 0.0;
    private NorthArrow northArrow = null;
    
    private DataException dataException = null;
    
    private boolean isPDFrequest = false;
    private Rectangle2D queryWindowConstraint = null;
    
    /**
     * markerSequence counts the labels handed out by getNextMarkerSequence; it returns to 0 only
     * through resetMarkerSequence.
     */
    private int markerSequenceFormat = ThemeDecorator.MARKER_SEQUENCE_NONE;
    private int markerSequence = 0;
    private int themeWindowBuffer = 0;
    private String userLanguage = null;
    /**
     * Captured once per instance from the SRS default; only setDPI changes it, and reset() does
     * not.
     */
    private double dpi = SRS.getDPI();
    
    private StyleCache tempStyleCache = null;
    
    private UTFGrid utfGrid = null;
    /**
     * A boxed Boolean; isWithUTFGrid unboxes it when returning.
     */
    private Boolean isWithUTFGrid = false;
    private int utfgrid_resolution = UTFGrid.DEFAULT_RESOLUTION;
    
    public static int STYLE_REGULAR                        =  1;
    public static int STYLE_UTFGRID                        =  2;
    public static int STYLE_TRANSPARENT                    =  3;
    /**
     * Default constructor
     */
    public VisContext() {
        // The theme list is allocated only here. reset() clears it through destroy but never
        // recreates it, so it has to exist before reset runs.
        themeList = new ThemeList();
        reset();
    }

    /**
     * completely destroy this object
     *
     */
    public void destroy() {
        // flush() frees the image's cached pixel resources before the reference is dropped.
        if (mapImage != null) {
            mapImage.flush();
            mapImage = null;
        }
        if (legendImage != null) {
        	legendImage.flush();
        	legendImage = null;
        }
        if (bgImage != null) {
            bgImage.flush();
            bgImage = null;
        }
        // The collections are emptied in place, not replaced. Any caller still holding the Vector
        // or Hashtable returned by a getter will also see it empty.
        if (dynamicStyles != null) {
            dynamicStyles.clear();
        }
        if (liveFeatures != null) {
            liveFeatures.clear();
        }
        if (themeList != null) {
            themeList.clear();
        }
        if (limitRects != null) {
            limitRects.reset(); 
        }
       if (markerLimitRects != null) {
            markerLimitRects.reset(); 
        }
       if (renderedMarkerLimitRects != null) {
            renderedMarkerLimitRects.reset(); 
        }
        // Several other fields are left untouched here, such as the raster names, proxy settings
        // and marker sequence counter; only reset() or the matching setters change them.
        boundingThemes = null ;
        if (casedLines != null)
        	casedLines.clear();
        dataException = null;
    }

    /**
     * clean up everything and setup defaults.
     */
    public void reset() {
        // Destroy runs first so that the old images and collections are released before the fields
        // are overwritten with defaults.
        destroy();

        masterDataSourceName       = null;
        masterSRID                 = 0;
        antialiasing               = true;
        deviceWindow               = null;
        imageType                  = getDefaultImageType();
        imageScaling             = true;
        liveFeatures                 = null;
        queryWindow                = null;
        queryWindowSrid            = 0;
        srs                          = new SRS();
        noRequery = false;
        bBox = false ;
        textAntialiasing             = true;
        transparent                  = false;
        affineXF                     = null;
        // Device type 1 matches the colour case chosen by setImageType for the default
        // TYPE_INT_ARGB image type.
        deviceType = 1;
        legend                       = null;
        bgColor = VisConstants.DEFAULT_MAP_BACKGROUND;
        footnote                   = null;
        footnotePos                = null;
        footnoteStyleName          = null;
        footnoteStyle              = null;
        title                      = null;
        titlePos                   = null;
        titleStyleName             = null;
        titleStyle                 = null;
        xfViewport                 = new XFViewPort();
        ugp                        = false;
        mapFileName                = null;
        zoomLevels   = 4;
        zoomFactor   = 2.0;
        boundingThemeBorderMargin = .05f;
        boundingThemeKeepAspectRatio = true;
        scaleBar = null;
        lastMapScale = 0.0;
        isTileRequest = false;
        isFOIRequest = false;
        allowNullGeometry = false;
        // Calls destroy() on every registered handler before the list is emptied.
        removeAllNsDpHandlers();
        baseMapThemes = null;
        mapCache = null;
        snapToCachedScale = false;
        rasterThemeNames = null;
        rasterImageNames = null;
        currentScale = Double.POSITIVE_INFINITY;
        currentRatioScale = Double.POSITIVE_INFINITY;
        projection = null;
        // Fields not assigned here keep their values across a reset. Examples are
        // isClientTileRequest, isGetFeatureInfoRequest, keepThemesOrder, renderRasterOnly,
        // wrapAround, isPDFrequest, queryWindowConstraint, markerSequence, dpi, bgImageUrl and the
        // UTF grid settings.
        interrupted = false;
        
        useCachedBaseMap = false;
        cachedBaseMap = null;
        proxyType = null;
        proxyProperties = null;
        proxyDataSrc = null;
        userIdentity = null;
        disableMapPieces = false;
        rotation = 0.0;
        lastRotation = 0.0;
        northArrow = null;
        dataException = null;
    }


    // -----------------------------------------------------------
    //                          Getter/Setter
    // -----------------------------------------------------------

    public String getMasterDataSourceName() {
        return masterDataSourceName;
    }
    
    public void setMasterDataSourceName(String mds) {
        masterDataSourceName = mds;
    }

    public int getMasterSRID() {
        return masterSRID;
    
    }
    /**
     * Also replaces srs with the entry from the master data source's SRS cache. If no data source
     * is registered under masterDataSourceName, or it has no SRS cache, masterSRID changes but srs
     * keeps its old value.
     */
    public void setMasterSRID(int msrid) {
        masterSRID = msrid;
        DataSourceI ds = DSManager.get(masterDataSourceName);
        if (ds != null) {
            SRSCache sc = ds.getSRSCache();
            if (sc != null)
                srs = sc.get(msrid);
        }
    }
    
    public boolean getAntialiasing() {
        return antialiasing;
    }
    public void setAntialiasing(boolean v) {
        antialiasing = v;
    }
    
    public Rectangle2D getDeviceWindow() {
        return deviceWindow;
    }
    /**
     * Reallocates the map image at once, using the current imageType. Width and height are
     * truncated to int, so 800.7 becomes 800. A null rectangle is stored first and then throws a
     * NullPointerException.
     */
    public void setDeviceWindow(Rectangle2D r2d) throws VisException {
        deviceWindow = r2d;
    
        int w = (int) r2d.getWidth();
        int h = (int) r2d.getHeight();
        // This can leave mapImage null without throwing, when allocateImage refuses a size above
        // its limit.
        allocateImage(w, h, imageType);
    }

    public int getImageType() {
        return imageType;
    }
    
    /**
     * Set image type. The mapImage is automatically 
     * re-allocated.
     */
    public void setImageType(int newType) throws VisException 
    {
        int oldType = imageType;
        imageType = newType;
        
        // Binary and gray image types select device type 3; every other type selects 1. The device
        // type is updated even when the image type is unchanged.
        if (newType == BufferedImage.TYPE_BYTE_BINARY ||
                newType == BufferedImage.TYPE_BYTE_GRAY) 
            setDeviceType(3);
        else 
            setDeviceType(1);
        
        // Reallocation happens only on a real change of type, so an existing image is kept when
        // the same type is set again.
        if (oldType != newType) {    
            if (deviceWindow != null) {
                allocateImage((int) deviceWindow.getWidth(),
                        (int) deviceWindow.getHeight(), imageType);
            }
        }
    }

    /**
     * Return image scaling fact
     * @return boolean if image will be scaled
     */
    public boolean getImageScaling() {
        return imageScaling;
    }
    public void setImageScaling(boolean v) {
        imageScaling = v;
    }

    public BufferedImage getMapImage() {
        return mapImage;
    }
    public void setMapImage(BufferedImage bimage) {
        mapImage = bimage;
    }

    public BufferedImage getLegendImage() {
		return legendImage;
	}
	public void setLegendImage(BufferedImage limage) {
		this.legendImage = limage;
	}
	public Vector getLiveFeatures() {
        return liveFeatures;
    }
    public void setLiveFeatures(Vector features) {
        this.liveFeatures = features;
    }
    
    /**
     * clear all the live features
     *
     */
    public void clearLiveFeatures() {
        if (liveFeatures != null)
            liveFeatures.clear();
    }
    
    /**
     * Add a StyledFeatureI to liveFeatures
     * @param sf 
     */
    public void addLiveFeature(StyledFeatureI sf) {
    	LiveFeature cf = new LiveFeature();
        // A point feature is recorded by its centre; any other feature is recorded by its full
        // shape.
        if (sf.getPoint() != null) {
            Point2D p = sf.getPoint();
            cf.setCenter(p.getX(), p.getY());
        }
        else {
            cf.setShape(sf.getShape());
        }
        cf.setGeomType(sf.getGeomType());
        // The array length comes from getNumAttributes, which is assumed to cover renderable plus
        // identifiable attributes. With 2 renderable and 1 identifiable, values fill as[0], as[1],
        // then as[2]. String concatenation turns a null value into the text "null".
        if (sf.getNumAttributes() > 0) {
            String[] as = new String[sf.getNumAttributes()];
            int countR = sf.getNumRenderableAttributes();
            for (int i = 0; i < countR; i++)
                as[i] = "" + sf.getRenderableAttribute(i).getValue();
           
            for (int i = 0; i < sf.getNumIdentifiableAttributes(); i++)
                as[countR + i] = "" + sf.getIdentifiableAttribute(i).getValue();
               
            cf.setAttrs(as);
        }
        cf.setLabel(sf.getLabel());
        cf.setMarkerStyleSize(sf.getMarkerStyleSize());
        cf.setRadius(sf.getRadius());

        if (liveFeatures == null)
            liveFeatures = new Vector(32);
        liveFeatures.add(cf);
    }
    
    public Rectangle2D getQueryWindow() {
        return queryWindow;
    }
    public void setQueryWindow(Rectangle2D r2d) {
        queryWindow = r2d;
    }

    /**
     * Get the SRID of geodetic data (longitude/latitude)
     * @return int
     */
    public int getQueryWindowSrid() {
        return queryWindowSrid;
    }
    /**
     * Set the SRID of geodetic data (longitude/latitude)
     * @param srid int 
     */
    public void setQueryWindowSrid(int srid) {
        queryWindowSrid = srid;
    }

    /**
     * Get the SRS
     * @return SRS
     */
    public SRS getSrs() {
        return srs;
    }
    
    /**
     * Set the srs with given srs; the master SRID is changed as well
     * @param srs SRS
     */
    public void setSrs(SRS srs) {
        // masterSRID follows the new SRS. Passing null leaves masterSRID unchanged.
        this.srs = srs;
        if (srs != null)
            masterSRID = srs.getSRID();
    }

    /**
     * Get the theme list
     * @return ThemeList
     */
    public ThemeList getThemeList() {
        return themeList;
    }

    /**
     * Set the theme list with given theme list
     * @param tl ThemeList
     */
    public void setThemeList(ThemeList tl) {
        themeList = tl;
    }

    public boolean getTextAntialiasing() {
        return textAntialiasing;
    }
    public void setTextAntialiasing(boolean v) {
        textAntialiasing = v;
    }

    public boolean getTransparent() {
    
        return transparent;
    }
    public void setTransparent(boolean v) {
        transparent = v;
    }

    public AffineTransform getAffineXF() {
        return affineXF;
    }
    public void setAffineXF(AffineTransform axf) {
        affineXF = axf;
    }

    public int getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(int dt) {
        deviceType = dt;
    }

    public Legend getLegend() {
        return legend;
    }
    public void setLegend(Legend gd) {
        legend = gd;
    }

    public Color getBgColor() {
        return bgColor;
    }
    public void setBgColor(Color c) {
        bgColor = c;
    }

    public Image getBgImage() {
        return bgImage;
    }
    public void setBgImage(Image img) {
        bgImage = img;
    }

    public String getBgImageUrl() {
        return bgImageUrl;
    }
    public void setBgImageUrl(String img) {
        bgImageUrl = img;
    }

    public String getFootnote() {
        return footnote;
    }
    public void setFootnote(String note) {
        footnote = note;
    }

    public String getFootnotePos() {
        return footnotePos;
    }
    public void setFootnotePos(String pos) {
        footnotePos = pos;
    }

    public String getFootnoteStyleName() {
        return footnoteStyleName;
    }

    /**
     * A cached footnote style is dropped when its model name differs from the new name, compared
     * without regard to case, so the renderer must resolve it again. A null name leaves the cached
     * style in place.
     */
    public void setFootnoteStyleName(String sty) {
        footnoteStyleName = sty;
        if (sty == null) 
            return;
        if (footnoteStyle != null && 
                !footnoteStyle.getModel().getName().equalsIgnoreCase(sty))
            footnoteStyle = null;
    }

    public StyleText getFootnoteStyle() {
        return footnoteStyle;
    }
    /**
     * Keeps footnoteStyleName in step with the style's model name, or sets it to null together
     * with the style.
     */
    public void setFootnoteStyle(StyleText st) {
        footnoteStyle = st;
        if (st != null)
            footnoteStyleName = st.getModel().getName();
        else 
            footnoteStyleName = null;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String t) {
        title = t;
    }

    public String getTitlePos() {
        return titlePos;
    }
    public void setTitlePos(String pos) {
        titlePos = pos;
    }

    public String getTitleStyleName() {
        return titleStyleName;
    }

    /**
     * Same rule as setFootnoteStyleName: a name that differs, ignoring case, drops the cached
     * title style, and null keeps it.
     */
    public void setTitleStyleName(String sty) {
        titleStyleName = sty;
        if (sty == null) 
            return;
        if (titleStyle != null && 
                !titleStyle.getModel().getName().equalsIgnoreCase(sty))
            titleStyle = null;
    }

    public StyleText getTitleStyle() {
        return titleStyle;
    }
    /**
     * Keeps titleStyleName in step with the style's model name, or clears it when the style is
     * null.
     */
    public void setTitleStyle(StyleText sty) {
        titleStyle = sty;
        if (sty != null)
            titleStyleName = sty.getModel().getName();
        else 
            titleStyleName = null;

    }

    public XFViewPort getViewportTransform() {
        return xfViewport;
    }
    
    public void setViewportTransform(XFViewPort xfp) {
        xfViewport = xfp;
    }
    
    /**
     * Get the hash table for all the dynamic styles
     * @return Hashtable
     */
    public Hashtable getDynamicStyles() {
        return dynamicStyles;
    }
    /**
     * Set the dynamic styles
     * @param styles Hashtable
     */
    public void setDynamicStyles(Hashtable styles) {
        dynamicStyles = styles;
    }
    /**
     * Add a dynamic style
     * @param name String
     * @param sty Style
     */
    public void addDynamicStyle(String name, Style sty) {
        if (dynamicStyles == null)
            dynamicStyles = new Hashtable();
        dynamicStyles.put(name.toUpperCase(), sty);
    }
    /**
     * Get a dynamic style
     * @param name String
     * @return Style
     */
    public Style getDynamicStyle(String name) {
        // Returns null when no table exists; a null name throws while being upper-cased.
        return (dynamicStyles == null ? null :
            (Style) dynamicStyles.get(name.toUpperCase()));
    }
    /**
     * Clear all the dynamic styles
     *
     */
    public void clearDynamicStyles() {
        if (dynamicStyles != null)
            dynamicStyles.clear();
    }
    public boolean getUgp() {
        return ugp;
    }
    public void setUgp(boolean v) {
        ugp = v;
    }
    public boolean getBBox() {
        return bBox;
    }
    public void setBBox(boolean v) {
        bBox = v;
    }
    public void setNoQuery(boolean v) {
        noRequery = v ;
    }
    public boolean getNoQuery() {
        return noRequery;
    }
    public RectArray getCRArray() {
        return limitRects;
    }
    public void setCRArray(RectArray ra) {
        limitRects = ra;
    }
    public RectArray getMarkerCRArray() {
        return markerLimitRects;
    }
    public void setMarkerCRArray(RectArray ra) {
        markerLimitRects = ra;
    }
    public RectArray getRenderedMarkerCRArray() {
        return renderedMarkerLimitRects;
    }
    public void setRenderedMarkerCRArray(RectArray ra) {
        renderedMarkerLimitRects = ra;
    }
    
    public TextStroke getTextStroke() {
        return textStroke;
    }
    public void setTextStroke(TextStroke ts) {
        textStroke = ts;
    }
    public void setMapFileName(String name) {
        mapFileName = name ;
    }
    public String getMapFileName() {
        return mapFileName ;
    }
    
    public Style resolveStyle(String styleName) {
        return resolveStyle(styleName, masterDataSourceName);
    }
    
    /**
     * Lookup order is the dynamic styles registered on this context first, then the style cache of
     * the named data source. A dynamic style therefore hides a cached style with the same name,
     * ignoring case.
     */
    public Style resolveStyle(String styleName, String dataSource) {
        if (styleName == null) return null;
        // first, search for any dynamic styles
        if (dynamicStyles != null) {
            Style sty = (Style) dynamicStyles.get(styleName.toUpperCase());
            if (sty != null)
                return sty;
        }
        
        // then if not found, seeking from the data source's style cache
        if (dataSource == null)
            dataSource = masterDataSourceName;
        // Any failure, including a null data source or a null style cache being dereferenced, is
        // printed to standard error, and the method returns null instead of throwing.
        try {
            DataSourceI ds = DSManager.get(dataSource);
            StyleCache sc = ds.getStyleCache();
          return  sc.get(styleName);
        }
        catch(Exception e) {
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Get the default image type. 
     * This default image type indicates that we will 
     * query the default size of the image to make
     * and everything will be adjusted according to
     * this default setting.
     */
    public static int getDefaultImageType() {
        // Uses an ARGB image so that transparent backgrounds can be rendered; reset() installs
        // this type.
        return BufferedImage.TYPE_INT_ARGB;
    }

    /**
     * Allocate image.
     */
    private void allocateImage(int w, int h, int type) throws VisException 
    {
        if (mapImage != null) {
            mapImage.flush();
        }
        
        mapImage = null;
        // The product is computed in int arithmetic before it is widened to long. A result that
        // wraps to a negative value is rejected by the sizeMB < 0 test below.
        long size = w * h * 4;
        long MB = 1024 * 1024;
        long sizeMB = size / MB;
        // The limit is 96 MB at 4 bytes per pixel. For 4000 x 4000, 64,000,000 bytes is 61 MB and
        // is allowed. For 6000 x 5000, 120,000,000 bytes is 114 MB and is refused with only a
        // warning, leaving mapImage null.
        if (sizeMB < 0 || sizeMB > 96) {
            log.warning("Stopped application from allocating a BIG image: [" + w + ", " + h + "].");
            return;
        }
        
        try {
            mapImage = new BufferedImage(w, h, type);
        }
        catch (OutOfMemoryError oome) {
            // The collector is asked to reclaim memory before the error is converted into a
            // VisException for the caller.
            System.gc();
            throw new VisException("Out of memory error. Map image size is too big? " + w + " x " + h, oome);
        }
    }

    /**
     * Copies the name array so that later changes by the caller do not affect this context. A null
     * array clears the bounding themes and leaves the margin and aspect settings as they were.
     */
    public void setBoundingThemes( String[] themes, float borderMargin, boolean keepAspectRatio ){
        if( themes == null ) {
            boundingThemes = null ;
            return ;
        }
        boundingThemes = new String[ themes.length ] ;
        for( int i = 0; i < themes.length; i++ )
            boundingThemes[ i ] = themes[ i ] ;
        boundingThemeBorderMargin = borderMargin < 0.f ? .05f : borderMargin ;
        boundingThemeKeepAspectRatio = keepAspectRatio ;
    }
    public void setBoundingThemesSizeHint(double size){
        boundingSizeHint = size;
    }
    public String[] getBoundingThemes(){
        return boundingThemes ;
    }
    public float getBorderMarginForBoundingThemes(){
        return boundingThemeBorderMargin ;
    }
    public double getBoundingThemesSizeHint(){
        return boundingSizeHint ;
    }
    
    public boolean boundingThemesRespectAspectRatio() {
        return boundingThemeKeepAspectRatio ;
    }
    
    public boolean renderRasterOnly() {
        return renderRasterOnly ;
    }
    public void setRenderRasterOnly(boolean v) {
        renderRasterOnly = v ;
    }
    
    public boolean hasRasterThemes() {
        // A null theme list is reported as having no raster themes.
        return (themeList != null) ? themeList.hasRasterThemes() : false;
    }
    
    public void setScaleBar(ScaleBar sbar) {
        scaleBar = sbar;
    }
    
    public ScaleBar getScaleBar() {
        return scaleBar;
    }

    
    public double getLastMapScale() {
        return lastMapScale;
    }
    
    public void setLastMapScale(double s) {
        lastMapScale = s;
    }
    
    public boolean isTileRequest() {
        return isTileRequest;
    }

    public boolean isClientTileRequest() {
        return isClientTileRequest;
    }
    
    public boolean isGetFeatureInfoRequest() {
        return isGetFeatureInfoRequest;
    }
    
    public boolean isFOIRequest() {
        return isFOIRequest;
    }
    
    public boolean getAllowNullGeometry() {
        return allowNullGeometry;
    }

    /**
     * Any call, including one with false, clears the background colour. bgColor therefore has to
     * be set after this call if it should survive.
     */
    public void setIsTileRequest(boolean tileRequest) {
        this.isTileRequest = tileRequest;
        this.bgColor = null;
    }
    
    /**
     * As with setIsTileRequest, the background colour is cleared whatever the value passed.
     */
    public void setIsClientTileRequest(boolean tileRequest) {
        this.isClientTileRequest = tileRequest;
        this.bgColor = null;
    }
    
    public void setIsFOIRequest(boolean foiRequest) {
        this.isFOIRequest = foiRequest;
    }
    
    public void setAllowNullGeometry(boolean b) {
        allowNullGeometry = b;
    }
    
    public void setIsGetFeatureInfoRequest(boolean gfiRequest) {
        this.isGetFeatureInfoRequest = gfiRequest;
    }
    
    public void addNsDpHandler(NsDpHandler nsdp) {
        if (nsdpHandlers == null)
            nsdpHandlers = new Vector();
        nsdpHandlers.add(nsdp);
    }
    
    public boolean getKeepThemesOrder() {
        return this.keepThemesOrder;
    }
    
    public void setKeepThemesOrder(boolean order) {
        this.keepThemesOrder = order;
    } 
    
    /**
     * Removes only the first occurrence, matched by equals. The handler is not destroyed here,
     * unlike in removeAllNsDpHandlers.
     */
    public void removeNsDp(NsDpHandler nsdp) {
      if (nsdpHandlers == null || nsdpHandlers.size() == 0)
          return;
      nsdpHandlers.remove(nsdp);
    }
    
    public void removeAllNsDpHandlers() {
        if (nsdpHandlers == null || nsdpHandlers.size() == 0)
            return;
        // Each handler is destroyed before the Vector is emptied, so none stays registered after
        // its destroy call.
        for (int i = 0; i < nsdpHandlers.size(); i++) {
            NsDpHandler h = (NsDpHandler) nsdpHandlers.get(i);
            h.destroy();
        }
        nsdpHandlers.removeAllElements();
    }
    
    public Vector getNsDpHandlers() {
        return nsdpHandlers;
    }
    
    public MapCache getMapCache() {
        return mapCache;
    }
    
    /**
     * Removes from the theme list, by name, the themes recorded by setMapCacheInstance. It does
     * nothing if no base map themes were loaded.
     */
    public void removeBaseMapThemes(){
       if (baseMapThemes == null || baseMapThemes.length == 0)
           return;
       for (int i = 0; i < baseMapThemes.length; i++)   
            themeList.removeTheme(baseMapThemes[i].name);
    }
    
    public void setSnapToCachedZoomLevel(boolean snap) {
        snapToCachedScale = snap;
    }
    
    public boolean snapToCachedScale() {
        return snapToCachedScale;
    }
    
    public boolean getWrapAround() {
        return wrapAround;
    }
    
    public void setWrapAround(boolean wa) {
        wrapAround = wa;
    }
    
    public boolean mapCacheThemeExists(){
        // Linear scan; it returns as soon as any theme is a MapCacheTheme.
        for (int i=0; i<themeList.size(); i++) {
            if (themeList.getTheme(i) instanceof MapCacheTheme)
                return true;
        }
        return false;
    }
    
    public boolean mapWMTSThemeExists() {
    	// Same scan as mapCacheThemeExists, but testing for WMTSTheme.
    	for (int i=0; i<themeList.size(); i++) {
    		if (themeList.getTheme(i) instanceof WMTSTheme)
    			return true;
    	}
    	return false;
    }
    
    public void setRasterThemeNames(String[] themeNames) {
    	rasterThemeNames = themeNames; 
    }
    
    public void setRasterImageNames(String[] imageNames) {
    	rasterImageNames = imageNames;
    }

    public void setCurrentScale(double currentScale) {
        this.currentScale = currentScale;
    }    

    public double getCurrentScale() {
        return currentScale;
    }    

    /**
     * Scale is query-window height in map units per inch of device height. With a query height of
     * 1000, a device height of 960 px and 96 dpi, the device is 10 inches tall and currentScale is
     * 100.
     */
    public void setScale(Rectangle2D queryWin, Rectangle2D deviceWin) {
        double w = deviceWin.getHeight();
        double inches = w/dpi; 
        
        currentScale = queryWin.getHeight()/inches;
        // The ratio scale is derived from the stored queryWindow field, not from the queryWin
        // argument, so the query window should be set before this call.
        computeRatioScale();
    }

    public double getCurrentRatioScale() {
        return currentRatioScale;
    }
    
    /**
     * Resets the ratio scale to POSITIVE_INFINITY, then asks the SRS to convert currentScale at
     * the centre of the query window. The value stays infinite if no scale is set, if srs or the
     * query window is null, or if the SRS answers -1.
     */
    private void computeRatioScale() {
        currentRatioScale = Double.POSITIVE_INFINITY;
        if (currentScale != Double.POSITIVE_INFINITY && srs != null) {
            Rectangle2D mQueryWin = getQueryWindow();
            if (mQueryWin == null)
                return;
            Point2D center = new Point2D.Double(mQueryWin.getMinX()+mQueryWin.getWidth()/2.0,
                                                mQueryWin.getMinY()+mQueryWin.getHeight()/2.0);
            if (center != null) 
                currentRatioScale = srs.getRatioScale(currentScale, center);
            else    
                currentRatioScale = srs.getRatioScale(currentScale, null);    
            if (currentRatioScale == -1)
                currentRatioScale = Double.POSITIVE_INFINITY;
        }
    }

    public void setProjection(Proj projection) {
        this.projection = projection;
    }
    
    public Proj getProjection() {
        return projection;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }
    
    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Only records the base map name; setMapCacheInstance must be called afterwards to load the
     * cache and its themes.
     */
    public void enableCachedBaseMap(String baseMapName) {
        useCachedBaseMap = true;
        cachedBaseMap = baseMapName;
    }

    /**
     * Clears the cache reference, but cachedBaseMap keeps the old name until enableCachedBaseMap
     * replaces it.
     */
    public void disableCachedBaseMap() {
        useCachedBaseMap = false;
        mapCache = null;
    }
    
    /**
     * Requires enableCachedBaseMap and setMasterSRID to have run first, since both the name and
     * the SRID are passed to the map cache server. It also fills baseMapThemes for
     * removeBaseMapThemes.
     */
    public void setMapCacheInstance(DBMapMaker mapper) throws OMSException {
        mapCache = MapCacheServer._server.getMapCacheByBaseMap(mapper.getMasterDataSource(), cachedBaseMap, masterSRID);
        baseMapThemes = getBaseMapThemes(mapper, cachedBaseMap);
    }
    
    public boolean shouldUseCachedBaseMap() {
        return useCachedBaseMap;
    }
    
    private static BaseMap.PredefinedThemeDesc[] getBaseMapThemes(DBMapMaker mapper, String baseMapName) {
        BasemapCache mc = null;
        // The master data source is cast to AbstractDBDataSource; a data source of any other kind
        // throws ClassCastException.
        AbstractDBDataSource ads = (AbstractDBDataSource) DSManager.get(mapper.getVisContext().getMasterDataSourceName());
        mc = ads.getBasemapCache();
        BaseMap map = mc.getOrLoadBasemap(baseMapName);
        // An unknown base map yields an empty array rather than null, so callers can loop over it
        // without a null check.
        if (map != null)
            return map.getThemes();
        else
            return new BaseMap.PredefinedThemeDesc[0];
    }
    
    public void setDisableMapPieces(boolean disableMapPieces) {
        this.disableMapPieces = disableMapPieces;
    }
    
    public boolean isDisableMapPieces() {
        return disableMapPieces;
    }

    public void setCasedLines(CasedLineHelper casedLines) {
        this.casedLines = casedLines;
    }
    
    public CasedLineHelper getCasedLines() {
        return this.casedLines;
    }
    
    public void setRotation(double angle) {
        this.rotation = angle;
    }
    
    public double getRotation() {
        return rotation;
    }
    
    public void setLastRotation(double angle) {
        this.lastRotation = angle;
    }
    
    public double getLastRotation() {
        return lastRotation;
    }
    
    public NorthArrow getNorthArrow() {
        return northArrow;
    }

    public void setNorthArrow(NorthArrow na) {
        northArrow = na;
    }
    
    public void setDataException(DataException param) {
    	this.dataException = param;
    }
    
    public DataException getDataException() {
    	return this.dataException;
    }

    public void setUserIdentity(UserIdentity id) {
    	this.userIdentity = id;
    }
    
    public UserIdentity getUserIdentity() {
    	return this.userIdentity;
    }

    /**
     * Non-tile requests get the stored queryWindow object itself. Tile requests need non-null
     * query and device windows.
     */
    public Rectangle2D getExtendedQueryWindow(int bufferSize) {
    	if (!isTileRequest() && !isClientTileRequest())
    		return this.queryWindow;

    	// The pixel buffer is converted to map units per axis. A query width of 1000 over a device
    	// width of 256 with a buffer of 64 gives xr = 64 * 1000 / 256 = 250 on each side.
    	double xr = bufferSize * this.queryWindow.getWidth()/this.deviceWindow.getWidth();
    	double yr = bufferSize * this.queryWindow.getHeight()/this.deviceWindow.getHeight();
    	double minx = this.queryWindow.getMinX() - xr;
    	double miny = this.queryWindow.getMinY() - yr;
    	double maxx = this.queryWindow.getMaxX() + xr;
    	double maxy = this.queryWindow.getMaxY() + yr;

    	// A constraint window, when one is set, clips the padded edges so that the query never
    	// extends past it.
    	if (queryWindowConstraint != null) {
    	    if (minx < queryWindowConstraint.getMinX())
    	        minx = queryWindowConstraint.getMinX();
    	    if (miny < queryWindowConstraint.getMinY())
    	        miny = queryWindowConstraint.getMinY();
    	    if (maxx > queryWindowConstraint.getMaxX())
    	        maxx = queryWindowConstraint.getMaxX();
            if (maxy > queryWindowConstraint.getMaxY())
                maxy = queryWindowConstraint.getMaxY();
    	}

    	double w = maxx - minx;
    	double h = maxy - miny;
    	
    	// For geodetic data in decimal degrees, the minimum corner is clamped to -180 and -90, and
    	// the width and height are cut so that the far edge does not pass 180 or 90.
    	if (this.srs != null && this.srs.isGeodetic() && "DECIMAL DEGREE".equals(this.srs.getUnit())) {
    		if (minx < -180.0)
    			minx = -180.0;
    		if (miny < -90.0)
    			miny = -90.0;
    		if (minx + w > 180.0)
    			w = 180.0 - minx;
    		if (miny + h > 90.0)
    			h = 90.0 - miny;
    	}
    	
    	return new Rectangle2D.Double(minx, miny, w, h);
    }

    public boolean isPDFformatRequest() {
        return isPDFrequest;
    }
    
    public void setPDFformatRequest(boolean pdf) {
        isPDFrequest = pdf;
    }

    public void setQueryWindowConstraint(Rectangle2D constraint) {
        queryWindowConstraint = constraint;
    }

    public Rectangle2D getQueryWindowConstraint() {
        return queryWindowConstraint;
    }

    public boolean shouldRenderMarkerSequence() {
        return this.markerSequenceFormat != ThemeDecorator.MARKER_SEQUENCE_NONE;
    }

    public void resetMarkerSequence() {
        this.markerSequence = 0;
    }

    public void enableMarkerSequence(int format) {
        this.markerSequenceFormat = format;
    }

    /**
     * Each call advances the counter before formatting, so the first call after
     * resetMarkerSequence yields "A" or "1" and the third yields "C" or "3". Returns null when
     * sequencing is off.
     */
    public String getNextMarkerSequence() {
        if (this.markerSequenceFormat == ThemeDecorator.MARKER_SEQUENCE_NONE)
            return null;
        this.markerSequence ++;
        // format 2 yields letters A..Z, any other format yields numbers
        if (this.markerSequenceFormat == ThemeDecorator.MARKER_SEQUENCE_ALPHABETIC) {
            // Only 26 letters exist, so the 27th and later alphabetic calls return null until the
            // counter is reset. Numeric sequences have no such limit.
            if (markerSequence > 26)
                return null;
            return (char) ('A' + (markerSequence - 1)) + "";
        } else {
            return markerSequence + "";
        }
    }
    
    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    /**
     * True only when a data exception has been recorded and the request is a tile request.
     */
    public boolean shouldReportError() {
        if (this.dataException != null 
                && this.isTileRequest())
            return true;
        return false;
    }
    
    protected int getThemeWindowBuffer() {
        return themeWindowBuffer;
    }
    
    protected void setThemeWindowBuffer(int buffer) {
        themeWindowBuffer = buffer;
    }

    /**
     * Tile requests turn the failure into a DataException that carries the message, the cause, or
     * both when both are present. Other requests only log it at SEVERE, and only when a logger is
     * passed; this parameter hides the class's static logger.
     */
    public void processDataError(Exception error, Logger log, String message) throws DataException {
        boolean shouldIgnoreError = shouldIgnoreError(error, message);

    	if (!shouldIgnoreError) {
    	    DataException de = null;
            if (error != null) {
                if (message != null) {
                    de = new DataException(message, error);
                } else {
                    de = new DataException(error);
                }
            } else {
                de = new DataException(message);
            }
    		throw de;
    	} else {
    		if (log != null) {
	    		if (error != null) {
	    			log.log(Level.SEVERE, message, error);
	    		} else {
	    			log.log(Level.SEVERE, message);
	    		}
    		}
    	}
    }

    /**
     * The decision depends only on the tile-request flag; the error and message arguments are not
     * consulted.
     */
    private boolean shouldIgnoreError(Exception error, String message) {
        if (isTileRequest()) {
            return false;
        }
        
        return true;
    }

    public double getDPI() {
        return dpi;
    }

    public void setDPI(double dotsPerInch) {
        // Zero or negative values are ignored, so the previous DPI remains in effect.
        if (dotsPerInch <= 0) return;
        dpi = dotsPerInch;
    }
    
    public void clearCasedLineHelperData() {
    	if (casedLines != null)
    		casedLines.clear();
    }
    
    public StyleCache getTemporaryStyleCache() {
    	return tempStyleCache;
    }
    
    public void setTemporaryStyleCache(StyleCache sc) {
    	tempStyleCache = sc;
    }
    public boolean isWithUTFGrid() {
    	return this.isWithUTFGrid;
    }
    public void setIsWithUTFGrid(boolean b) {
    	this.isWithUTFGrid = b;
    }
    public void setUTFGridResolution(int n) {
    	this.utfgrid_resolution = n;
    }
    
    public int getUTFGridResolution() {
    	return this.utfgrid_resolution;
    }
    
    /**
     * Replaces any existing grid with a new one at the current resolution, so setUTFGridResolution
     * must be called before this to take effect.
     */
    public UTFGrid initUTFGrid() {
    	this.utfGrid = new UTFGrid(this.utfgrid_resolution);
    	return this.utfGrid;
    }
    public UTFGrid getUTFGrid() {
    	return this.utfGrid;
    }
}
