package oracle.sdovis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeProducer;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.ImageThemeProducer;
import oracle.sdovis.theme.WMSMapThemeProducer;
import oracle.sdovis.theme.WMTSThemeProducer;
import oracle.sdovis.util.GIFMaker;
import oracle.sdovis.util.PNGMaker;
import oracle.sdovis.util.Util;

/**
 * MapMaker, responsible for rendering map.
 *
 */
public class MapMaker implements VisConstants {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    static String[] POSITIONS = {"NORTH", "EAST", "SOUTH", "WEST",
                                 "NORTH_EAST", "SOUTH_EAST", "SOUTH_WEST",
                                 "NORTH_WEST", "CENTER"};

    static String MAP_TABLE = "USER_SDO_MAPS";
    static String THEME_TABLE = "USER_SDO_THEMES";
    static String STYLE_TABLE = "USER_SDO_STYLES";

    static final int STYLE_CACHE_LIMIT = 9999;

    public static final AffineTransform idTransform = new AffineTransform();

    protected VisContext vc = null; //map context

    RenderingEngine mRenderEng;

    StyleCache defaultStyleCache = new StyleCache(null, 999);

    /**
     * Constructor.
     *
     * @exception OMSException
     */
    public MapMaker() throws OMSException {
        vc = new VisContext();
        
        vc.setSrs(new SRS());
        
        //default device size
        try {
            // The default device window is 500 × 375 pixels until the caller sets a size. A
            // failure here is only logged.
            vc.setDeviceWindow(new Rectangle2D.Double(0., 0., 500.,375.));            
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        
        mRenderEng = new RenderingEngine();
        // The engine keeps a reference back to this mapper, so the two are created together.
        mRenderEng.setMapper(this);
    }

    /**
     * get the master datasource name.
     *
     * @return the master datasource name.
     */
    public String getMasterDataSource() {
        return vc.getMasterDataSourceName();
    }

    /**
     * Set the master datasource name.
     * @param dsrc the master datasource name.
     */
    public void setMasterDataSource(String dsrc) {
        vc.setMasterDataSourceName(dsrc);
    }

    /**
     * Get the master SRID of the map.
     * @return the SRID of the map.
     */
    public int getMasterSrid() {
        return vc.getMasterSRID();
    }

    /**
     * Set the SRID of the map.
     *
     * @param s - the SRID of the map.
     */
    public void setMasterSRID(int s) {
        vc.setMasterSRID(s);
    }

    /**
     * Get the rendering engine object of the Mapper.
     * @return rendering engine.
     */
    public RenderingEngine getRenderingEngine() {
        return mRenderEng;
    }

    /**
     * Set interrupted or not. If set to true, rendering will stop.
     */
    public void setInterrupted(boolean interrupted) {
        vc.setInterrupted(interrupted);
    }

    /**
     * Is the rendering process interrupted or not?
     */
    public boolean isInterrupted() {
        return vc.isInterrupted();
    }

    /**
     * Get the title shown on the map.
     *
     * @return the map title.
     */
    public String getMapTitle() {
        return vc.getTitle();
    }

    /**
     * Set the title of the map.
     *
     * @param t the title of the map.
     */
    public void setMapTitle(String t) {
        vc.setTitle(t);
    }

    /**
     * Get the title style of the map.
     *
     * @return the title style of the map.
     */
    public Style getMapTitleStyle() {
        return vc.getTitleStyle();
    }

    /**
     * Get the title position of the map.
     * The position shall be chosen from <br>
     * <pre>
     * NORTH, EAST, SOUTH, WEST,
     * NORTH_EAST, SOUTH_EAST, SOUTH_WEST,
     * NORTH_WEST, CENTER
     * </pre>.
     * @return the title position of the map.
     */
    public String getMapTitlePosition() {
        return vc.getTitlePos();
    }

    /**
     * setGlobalMapTitle.
     *
     * @param t
     */
    public static void setGlobalMapTitle(String t) {
        // Global settings live in GlobalVisContext statics and are shared by every MapMaker in the
        // process.
        GlobalVisContext.setGlobalMapTitle(t);
    }

    /**
     * get Global map title.
     *
     * @return the global map title.
     */
    public static String getGlobalMapTitle() {
        return GlobalVisContext.getGlobalMapTitle();
    }

    /**
     * Set global map title font.
     *
     * @param name
     */
    public static void setGlobalMapTitleFont(String name) {
        GlobalVisContext.setGlobalMapTitleFont(name);
    }
    
    /**
     * get the global font name of the map title.
     *
     * @return the global map title font name.
     */
    public static String getGlobalMaptitleFont() {
        return GlobalVisContext.getGlobalMaptitleFont();
    }

    /**
     * Set the global map title position.
     *
     * @param pos
     */
    public static void setGlobalMapTitlePos(String pos) {
        GlobalVisContext.setGlobalMapTitlePos(pos);
    }

    /**
     * Get the global map title position.
     *
     * @return
     */
    public static String getGlobalMapTitlePos() {
        return GlobalVisContext.getGlobalMapTitlePos();
    }

    /**
     * Set the global map footnote.
     *
     * @param t
     */
    public static void setGlobalMapFootnote(String t) {
        GlobalVisContext.setGlobalMapFootnote(t);
    }

    /**
     * Get global map footnote.
     *
     * @return
     */
    public static String getGlobalMapFootnote() {
        return GlobalVisContext.getGlobalMapFootnote();
    }

    /**
     * Set the font name for the global map footnote.
     *
     * @param name
     */
    public static void setGlobalMapFootnoteFont(String name) {
        GlobalVisContext.setGlobalMapFootnoteFont(name);
    }

    /**
     * Get the font name of the global map footnote.
     *
     * @return
     */
    public static String getGlobalMapFootnoteFont() {
        return GlobalVisContext.getGlobalMapFootnoteFont();
    }

    /**
     * Set the global map footnote's position.
     *
     * @param pos
     */
    public static void setGlobalMapFootnotePos(String pos) {
        GlobalVisContext.setGlobalMapFootnotePos(pos);
    }

    /**
     * Get the global map footnote's position.
     *
     * @return
     */
    public static String getGlobalMapFootnotePos() {
        return GlobalVisContext.getGlobalMapFootnotePos();
    }

    public VisContext getVisContext() {
        return vc;
    }
    
    /**
     * Set the map title style and position.
     *
     * @param style the title style of the map.
     * @param pos the title position of the map.
     * The position shall be chosen from <br>
     * <pre>
     * NORTH, EAST, SOUTH, WEST,
     * NORTH_EAST, SOUTH_EAST, SOUTH_WEST,
     * NORTH_WEST, CENTER
     * </pre>.
     */
    public void setMapTitleStyle(StyleText style, String pos) {
        vc.setTitleStyle(style);
        vc.setTitlePos(pos);
    }

    /**
     * Set a style (name) on the MapTitle.
     * @param name the name of the style to be applied to the map title.
     */
    public void setMapTitleStyleName(String name) {
        vc.setTitleStyleName(name);
    }
    /**
     * Set the title position of the map.
     *
     * @param pos the title position of the map.
     * The position shall be chosen from <br>
     * <pre>
     * NORTH, EAST, SOUTH, WEST,
     * NORTH_EAST, SOUTH_EAST, SOUTH_WEST,
     * NORTH_WEST, CENTER
     * </pre>.
     */
    public void setMapTitlePosition(String pos) {
        vc.setTitlePos(pos);
    }

    /**
     * Check if the position string is valid or not.
     *
     * @return true if valid, otherwise, false.
     */
    public static boolean isValidPosition(String pos) {
        // Matching is exact and case-sensitive against POSITIONS. A null position returns false.
        for (int i = 0; i < POSITIONS.length; i++) {
            if (POSITIONS[i].equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroy the current MapMaker and clears up.
     */
    public void destroy() {
        vc.reset();
    }

    /**
     * Get the map footnote.
     *
     * @return the map footnote
     */
    public String getMapFootNote() {
        return vc.getFootnote();
    }

    /**
     * Get the footnote style.
     *
     * @return the map footnote style.
     */
    public Style getMapFootNoteStyle() {
        return vc.getFootnoteStyle();
    }

    /**
     * Get the footnote position.
     * The position shall be chosen from
     * <pre>
     * NORTH, EAST, SOUTH, WEST,<br>
     * NORTH_EAST, SOUTH_EAST, SOUTH_WEST,<br>
     * NORTH_WEST, CENTER<br>
     * </pre>
     *
     * @return the footnote position.
     */
    public String getMapFootNotePosition() {
        return vc.getFootnotePos();
    }

    /**
     * Set the map footnote.
     * @param footnote the map footnote.
     */
    public void setMapFootNote(String footnote) {
        vc.setFootnote(footnote);
    }

    /**
     * Set map footnote style
     * @param name name of the style to be applied on the map footnote
     */
    public void setMapFootNoteStyleName(String name) {
       vc.setFootnoteStyleName(name);
    }

    /**
     * Set the footnote style and position.
     * @param style style of map footnote.
     * @param pos the position of the footnote.
     */
    public void setMapFootNoteStyle(StyleText style, String pos) {
        vc.setFootnoteStyle(style);
        vc.setFootnotePos(pos);
    }
    
    /**
     * Set the footnote's position.
     * @param pos footnote position.
     */
    public void setMapFootNotePosition(String pos) {
        vc.setFootnotePos(pos);
    }

    /**
     * Set custom logo.
     *
     * @param file
     * @param position
     */
    public static void setGlobalCustomLogo(String file, String position) {
        try {
            // If the logo cannot be built, only a message is logged and the previous global logo
            // is kept.
            GlobalVisContext.setLogo(new CustomLogo(file, position));
        } catch (Exception e) {
           log.severe("error setting global logo");
        }
    }


    /**
     * return the logo image.
     *
     * @return
     */
    public static java.awt.Image getGlobalCustomLogo() {
        CustomLogo logo = GlobalVisContext.getLogo();
        // Returns null when no global logo is set.
        return logo != null ? logo.getLogo() : null;
    }

    public static String getGlobalCustomLogoPosition() {
        CustomLogo logo = GlobalVisContext.getLogo();
        return logo != null ? logo.getPositionHint() : null;
    }

    /**
     * get the background color of the map.
     *
     * @return The background color
     */
    public Color getBackgroundColor() {
        return vc.getBgColor();
    }

    /**
     * Set background color to the map.
     * @param c The background color.
     */
    public void setBackgroundColor(Color c) {
        vc.setBgColor(c);
    }

    /**
     * get the background image of the map.
     *
     * @return The background image.
     */
    public Image getBackgroundImage() {
        return vc.getBgImage();
    }

    /**
     * Set background image to the map.
     * @param i Image to be used as the background
     * of map.
     */
    public void setBackgroundImage(Image i) {
        vc.setBgImage(i);
    }

    /**
     * Is the cordinates of a geometry have been reoriented?
     *
     * @return true if the cordinates of a geometry have been reoriented,
     * else return false.
     */
    public static boolean getGeomReoriented() {
        return GlobalVisContext.getReorientGeomOridnates();
    }

    /**
     * Reorient the geometry.
     *
     * @param  v reorient the geometry.
     */
    public static void setGeomReoriented(boolean v) {
        GlobalVisContext.setReorientGeomOrdinates(v);
    }

    /**
     * Compute the scale (user units / device unit).
     *
     * @param dataWindowSize
     * @param deviceSize
     * @param dpi
     * @return
     */
    public static double computeScale(double dataWindowSize,
                                      int deviceSize,
                                      double dpi) {
        // Example: a 1000-unit data window on 500 device pixels at 100 DPI spans 5 inches, giving
        // 200 data units per inch. A deviceSize of 0 makes the inches 0, and the result is
        // infinite, or NaN when dataWindowSize is also 0.
        double inches = (double)deviceSize/dpi; //compute size in inches.
        return dataWindowSize/inches;
    }

    /**
     * Set the query window.
     *
     * @param xl query window's lower left X coordinate.
     * @param yl query window's lower left Y coordinate.
     * @param xh query window's upper right X coordinate.
     * @param yh query window's upper right Y coordinate.
     */
    public void setQueryWindow(double xl, double yl,
                               double xh, double yh) {
        // Corners are stored as origin plus size. Swapped corners give a negative width or height.
        vc.setQueryWindow(new Rectangle2D.Double(xl, yl, xh-xl, yh-yl));
    }

    /*
     *Set the full extent of the map, which is
     *qXL=Double.NEGATIVE_INFINITY,
     *qYL=Double.NEGATIVE_INFINITY,
     *qXH=Double.POSITIVE_INFINITY,
     *qYH=Double.POSITIVE_INFINITY
     */
    public void setFullExtent() {
        // Width and height are infinite here. They are not computed from corners, and isSpecial
        // detects this directly.
        vc.setQueryWindow(new Rectangle2D.Double(Double.NEGATIVE_INFINITY,
                                                 Double.NEGATIVE_INFINITY,
                                                 Double.POSITIVE_INFINITY,
                                                 Double.POSITIVE_INFINITY));

    }

    /**
     * Get the query rectangle.
     *
     * @return The rectangle used for last red map query.
     */
    public Rectangle2D getQueryWindow() {
        return vc.getQueryWindow();
    }

    /**
     * Get the center of current query window.
     *
     * @return The center point.
     */
    public Point2D getCenter() {
        Rectangle2D mQueryWin = vc.getQueryWindow();

        // Returns null when no query window has been set.
        return (mQueryWin != null) ? new Point2D.Double(mQueryWin.getMinX() + mQueryWin.getWidth() / 2.0,
                                                        mQueryWin.getMinY() + mQueryWin.getHeight() / 2.0) : null;
    }

    /**
     * Enable/disable anti aliasing.
     *
     * @param v The antialiasing flag.
     */
    public void setAntiAliasing(boolean v) {
        vc.setAntialiasing(v);
    }

    /**
     * Enable/disable image scaling.
     *
     * @param v The image scalling flag.
     */
    public void setImageScaling(boolean v) {
        vc.setImageScaling(v);
    }

    /**
     * get image scaling setting
     * 
     * @return the image scaling flag.
     */
    public boolean getImageScaling() {
        return vc.getImageScaling();
    }

    /**
     * get whether anti-alaising is set/unset
     *
     * @return true if anti-aliasing is enabled.
     */
    public boolean getAntiAliasing() {
        return vc.getAntialiasing();
    }

    /**
     * Enable/disable text antialiasing.
     *
     * @param v The flag indicating if the text should be antialised or not.
     */
    public void setTextAntialiasing(boolean v) {
        vc.setTextAntialiasing(v);
    }

    /**
     * Get the text antialiasing status.
     *
     * @return the text antialiasing settings.
     */
    public boolean getTextAntialiasing() {
        return vc.getTextAntialiasing();
    }

     /**
     * Get the transparent flag setting.
     *
     * @return true if  the transparent flag is set.
     */
    public boolean getTransparent() {
        return vc.getTransparent();
    }

    /**
     * Set the transparent flag.
     *
     * @param v the transparent flag.
     */
    public void setTransparent(boolean v) {
        vc.setTransparent(v);
    }

    /**
     * Gets the full extent rendering status.
     *
     * @return true if bbox rendering is set.
     */
    public boolean getBBox() {
        return vc.getBBox();
    }

    /**
     * Sets rendering the full extent.
     *
     * @param v the full extent rendering flag.
     */
    public void setBBox(boolean v) {
        vc.setBBox(v);
    }

    /**
     * Set image type.
     *
     * @param imgType the imgType, it could be INT_RGB, or INT_ARGB.
     */
    public void setImageType(int imgType) {
        try {
            vc.setImageType(imgType);
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Get image type.
     * @return the image type.
     */
    public int getImageType() {
        return vc.getImageType();
    }

    /**
     * Get the device window width.
     *
     * @return width of the device window.
     */
    public int getDeviceWidth() {
        Rectangle2D r2d = vc.getDeviceWindow();
        double w = r2d.getWidth();
        // The width is truncated toward zero.
        return (int)w;
    }

    /**
     * Get the device window height.
     *
     * @return The height of the device window.
     */
    public int getDeviceHeight() {
        return (int)vc.getDeviceWindow().getHeight();
    }

    /**
     * Set device size.
     *
     * @param xl the minimum X coordinate of the device window (usually this is
     * 0).
     * @param yl the minimum Y coordinate of the device window (usualy this is
     * 0)
     * @param xh the maximum X coordinate of the device window (device window's
     * width=xh-xl).
     * @param yh the maximum Y coordinate of the device window (device window's
     * height=yh-yl).
     */
    public void setDeviceSize(double xl, double yl, double xh, double yh) {
        // Width and height are truncated to whole pixels while the origin keeps its fraction.
        // Example: 0..500.9 gives width 500.
        int w = (int)(xh-xl);
        int h = (int)(yh-yl);
        try {
            vc.setDeviceWindow(new Rectangle2D.Double(xl, yl, w, h));
        } catch (VisException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Set device size, passing on any VisException to the caller.
     * TODO: this is duplicate with setDeviceSize()! Merge the two.
     */
    public void setDeviceSize2(double xl, double yl, double xh, double yh) throws VisException {
        int w = (int)(xh-xl);
        int h = (int)(yh-yl);
        vc.setDeviceWindow(new Rectangle2D.Double(xl, yl, w, h));
    }    

    /**
     * Set No query flag.
     * @param v true to set no query;  false to run query.
     */
    public void setNoQuery(boolean v) {
        vc.setNoQuery(v);
    }

    /**
     * Get No query flag.
     *
     * @return true if there is not query to be command.
     */
    public boolean getNoQuery() {
        return vc.getNoQuery();
    }

    /**
     * Set the legend
     * @param l Legend
     */
    public void setLegend(Legend l) {
        vc.setLegend(l);
    }

    /**
     * Get the legend
     */
    public Legend getLegend() {
        return vc.getLegend();
    }

    /**
     * Add a theme to the map.
     * This is the best way to add a theme to a map.
     *
     * @param t the theme to be added to the map if possible.
     * @return the index of the theme in the theme list.
     */
    public int addTheme(Theme t) {
        return vc.getThemeList().addTheme(t);
    }

    /**
     * Add a theme at the specified position. 0 is the zOrder closest to the
     * screen, numThemes-1 is the further from the window (background).
     *
     * @param t   the theme to be added.
     * @param pos the position of the theme ranges from 0 to total number of themes -1.
     */
    public void addTheme(Theme t, int pos) {
        vc.getThemeList().addTheme(t, pos);
    }

    /**
     * Remove a theme from the map.
     *
     * @param pos The position of the theme to be removed.
     */
    public void removeTheme(int pos) {
        vc.getThemeList().removeTheme(pos);
    }

    /**
     * Remove all the themes.
     */
    public void removeAllThemes() {
        vc.getThemeList().clear();
    }

    /**
     * Get a specific theme by position.
     *
     * @param pos The position of the theme to be retrieved.
     * @return the theme.
     */
    public Theme getTheme(int pos) {
        return vc.getThemeList().getTheme(pos);
    }


    /**
     * Get theme by theme name.
     *
     * @param name the name of the theme.
     * @return the theme.
     */
    public Theme getTheme(String name) {
        return vc.getThemeList().getTheme(name);
    }

    /**
     * Get all the themes.
     *
     * @return a vector of the themes.
     */
    public Vector getThemes() {
        return vc.getThemeList().getThemes();
    }


    /**
     * set themes in the theme collection.
     *
     * @param c the collection of themes.
     */
    public void setThemes(Collection c) {
        vc.getThemeList().setThemes(c);
    }

    /**
     * Get the total number of themes for the map.
     *
     * @return The total number of themes.
     */
    public int getNumThemes() {
        return vc.getThemeList().size();
    }

    /**
     * Move a theme up.
     *
     * @param pos the position of a theme in the map.
     */
    public void moveThemeUp(int pos) {
        vc.getThemeList().moveThemeUp(pos);
    }

    /**
     * Move a theme down.
     *
     * @param pos the position of a theme in the map.
     */
    public void moveThemeDown(int pos) {
        vc.getThemeList().moveThemeDown(pos);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //Operation
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Zoom in on the current center, based on the specified factor.
     *
     * @param factor the zoomin factor.
     * @param g2 Graphics2D object upon which maps themes will be rendered.
     * @exception DataException
     */
    public void zoomIn(double factor, Graphics2D g2) throws DataException {
        Rectangle2D mQueryWin = vc.getQueryWindow();
        if (mQueryWin==null) {
            return;
        }

        double xl=mQueryWin.getMinX();
        double yl=mQueryWin.getMinY();
        double xh=mQueryWin.getMaxX();
        double yh=mQueryWin.getMaxY();

        if (isSpecial(mQueryWin)) {
            return;
        }
        if (factor<=1.0) {
            return;
        }
        double cx=mQueryWin.getCenterX();
        double cy=mQueryWin.getCenterY();

        // The window shrinks by the factor around its centre. Example: width 100, factor 2 gives
        // halfWidth 25, so the new width is 50. A factor at or below 1 returns without changing or
        // rendering anything.
        double halfWidth = mQueryWin.getWidth()/(factor*2.0);
        double halfHeight = mQueryWin.getHeight()/(factor*2.0);
        xl=cx-halfWidth;xh=cx+halfWidth;
        yl=cy-halfHeight;yh=cy+halfHeight;
        // Every zoom resets the master SRID from the first theme. The renderMap variants do this
        // only when no SRID is set yet.
        Theme t=vc.getThemeList().getTheme(0);
        if (t!=null) {
            vc.setMasterSRID(t.getSRID());
        }
        // The SRS adjusts the requested corners to fit the device window, so the stored window can
        // differ from the computed xl..yh.
        mQueryWin = vc.getSrs().getOptimalQueryWindow(xl, yl, xh, yh,
                                                       vc.getDeviceWindow(), vc);
        //record query win
        vc.setQueryWindow(mQueryWin);

        // With image scaling off, the window is resized again so that the first image theme is
        // shown at its native resolution.
        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }
        
        // With no graphics passed in, the map is drawn into the context's own map image, and that
        // graphics object is created and disposed here. A graphics object passed in by the caller
        // is never disposed.
        if (g2==null) {
            g2 = (Graphics2D) vc.getMapImage().getGraphics();
            renderEm(g2);
            g2.dispose();
        }
        else {
            renderEm(g2);
        }
    }

    /**
     * Zoom in on the current query window center,
     * based on the specified factor.
     *
     * @param factor the zoomin factor
     * @return map image formed based on specified zoom in factor.
     */
    public Image zoomIn(double factor) throws DataException {
        zoomIn(factor, null);
        return vc.getMapImage();
    }

    /**
     * Zoom in on the specified location, which is based on device coordinates.
     * If out of device window, do nothing.
     *
     * @param deviceX The device X coordinate of the point based on which the zoomin
     * should occur.
     * @param deviceY The device Y coordinate of the point based on which the zoomin
     * should occur.
     * @param factor the zoomin factor.
     * @param g2 Graphics2D object upon which maps themes will be rendered.
     * @exception DataException
     */
    public void zoomIn(double factor, int deviceX, int deviceY, Graphics2D g2)
        throws DataException {
        Rectangle2D mQueryWin  = vc.getQueryWindow();
        Rectangle2D mDeviceWin = vc.getDeviceWindow();
        if (mQueryWin==null || mDeviceWin==null) {
            return;
        }

        double xl=mQueryWin.getMinX();
        double yl=mQueryWin.getMinY();
        double xh=mQueryWin.getMaxX();
        double yh=mQueryWin.getMaxY();
        double dev_xl=mDeviceWin.getMinX();
        double dev_yl=mDeviceWin.getMinY();
        double dev_xh=mDeviceWin.getMaxX();
        double dev_yh=mDeviceWin.getMaxY();

        if (isSpecial(mQueryWin)) {
            return;
        }

        if (deviceX<dev_xl || deviceY<dev_yl  ||
            deviceX>dev_xh || deviceY>dev_yh) {//out of user window
            return;
        }

        int[]dc=new int[2];
        dc[0]=deviceX;
        dc[1]=deviceY;

        double[]dataC=new double[2];
        // The clicked device point is converted with the last render's transform. That means the
        // window must already have been rendered once, or there will be no viewport transform and
        // the zoom does nothing.
        if (!inverse(dc, dataC)) {
            log.severe("Could not inverse a device coordinate.");
            return;
        }

        //NOT recommend user to change its aspect ratio, but actually allow it
        double qw=(xh-xl)/2.0;
        double qh=(yh-yl)/2.0;
        // The window keeps its current size and is only recentred on the clicked point. The zoom
        // that follows is then centred there. Example: window 0..100 × 0..50 clicked at data (80,
        // 10) becomes 30..130 × -15..35.
        mQueryWin = new Rectangle2D.Double(dataC[0]-qw,dataC[1]-qh,xh-xl,yh-yl);
        vc.setQueryWindow(mQueryWin);

        zoomIn(factor, g2);
    }

    /**
     * Zoom in on the specified location, based on the specified factor.
     * If a location is out of the device window, do nothing and return current map image.
     *
     * @param deviceX The device X coordinate of the point
     * @param deviceY The device Y coordinate of the point
     * @param factor the zoomin factor
     * @return the map image based on zoom in factor.
     */
    public Image zoomIn(double factor, int deviceX, int deviceY) throws DataException {
        zoomIn(factor,deviceX,deviceY, null);
        return vc.getMapImage();
    }

    /**
     * Zoom out on the current center, based on the specified factor.
     * See description for zoomIn(double, Graphics2D).
     *
     * @param factor the zoomin paramter.
     * @param g2 Graphics2D object upon which maps themes will be rendered.
     * @exception DataException
     */
    public void zoomOut(double factor, Graphics2D g2) throws DataException {
        Rectangle2D mQueryWin = vc.getQueryWindow();
        Rectangle2D mDeviceWin=vc.getDeviceWindow();
        if (mQueryWin==null) {
            return;
        }

        double xl=mQueryWin.getMinX();
        double yl=mQueryWin.getMinY();
        double xh=mQueryWin.getMaxX();
        double yh=mQueryWin.getMaxY();

        if (isSpecial(mQueryWin)) {
            return;
        }

        if (factor<=1.0) {
            return;
        }

        double cx=mQueryWin.getCenterX();
        double cy=mQueryWin.getCenterY();

        // The window grows by the factor around its centre. Example: width 100, factor 2 gives
        // halfWidth 100, so the new width is 200. A factor at or below 1 returns without
        // rendering.
        double halfWidth = (xh-xl)*factor/2.0;
        double halfHeight = (yh-yl)*factor/2.0;

        xl=cx-halfWidth;xh=cx+halfWidth;
        yl=cy-halfHeight;yh=cy+halfHeight;

        Theme t=vc.getThemeList().getTheme(0);
        if (t!=null) {
            vc.setMasterSRID(t.getSRID());
        }

        mQueryWin = vc.getSrs().getOptimalQueryWindow(xl, yl, xh, yh,
                                                       mDeviceWin, vc);
        vc.setQueryWindow(mQueryWin);
        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        if (g2==null) {
            g2 = (Graphics2D) vc.getMapImage().getGraphics();
            renderEm(g2);
            g2.dispose();
        }
        else {
            renderEm(g2);
        }
    }

    /**
     * Centered on the current query window,return
     * map image with zoom out factor.
     *
     * @param factor the zoom out factor.
     * @return the map Image based zoom out factor.
     */
    public Image zoomOut(double factor) throws DataException {
        zoomOut(factor, null);
        return vc.getMapImage();
    }

    /**
     * Zoom out on the specified position and certain on zoom out factor.
     * If the location is out of the device window, do nothing.
     *
     * @param deviceX The device X coordinate of the point on which the zoomout
     * should occur.
     * @param deviceY The device Y coordinate of the point on which the zoomout
     * should occur.
     * @param factor the zoomout parameter.
     * @param g2 the instance of Graphics2D object in which map will be rendered.
     */
    public void zoomOut(double factor, int deviceX, int deviceY, Graphics2D g2)
        throws DataException {
        Rectangle2D mQueryWin = vc.getQueryWindow();
        Rectangle2D mDeviceWin=vc.getDeviceWindow();
        if (mQueryWin==null || mDeviceWin==null) {
            return;
        }

        double xl=mQueryWin.getMinX();
        double yl=mQueryWin.getMinY();
        double xh=mQueryWin.getMaxX();
        double yh=mQueryWin.getMaxY();
        double dev_xl=mDeviceWin.getMinX();
        double dev_yl=mDeviceWin.getMinY();
        double dev_xh=mDeviceWin.getMaxX();
        double dev_yh=mDeviceWin.getMaxY();

        if (isSpecial(mQueryWin)) {
            return;
        }

        if (deviceX<dev_xl || deviceY<dev_yl  ||
            deviceX>dev_xh || deviceY>dev_yh) {//out of user window
            return;
        }

        int dc[]=new int[2];
        dc[0]=deviceX;
        dc[1]=deviceY;

        double[]dataC=new double[2];
        if (!inverse(dc, dataC)) {
            log.severe("Could not inverse a device coordinate.");
            return;
        }

        //NOT recommend user to change its aspect ratio, but actually allow it
        double qw = (xh-xl)/2.0;
        double qh = (yh-yl)/2.0;
        mQueryWin = new Rectangle2D.Double(dataC[0] - qw, dataC[1] - qh, xh - xl, yh - yl);
        vc.setQueryWindow(mQueryWin);

        zoomOut(factor, g2);
    }

    /**
     * Zoom out on the specified position and certain on zoom out factor.
     * If the location is out of the device window, do nothing.
     *
     * @param deviceX The device X coordinate of the point on which the zoomout
     * should occur.
     * @param deviceY The device Y coordinate of the point on which the zoomout
     * should occur.
     * @param factor the zoomout parameter.
     * @return the map image based on zoom out factor.
     */
    public Image zoomOut(double factor, int deviceX, int deviceY) throws DataException {
        zoomOut(factor, deviceX, deviceY, null);
        return vc.getMapImage();
    }

    /**
     * Pan to the specified location, which is based on device coordinate field.
     * Can pan to outside of device window.
     *
     * @param deviceX The device X coordinate of the point
     * @param deviceY The device Y coordinate of the point
     * @param g2      The Graphics2D object on which the maps should be rendered.
     */
    public void pan(int deviceX, int deviceY, Graphics2D g2)
        throws DataException {
        Rectangle2D mQueryWin  = vc.getQueryWindow();
        Rectangle2D mDeviceWin = vc.getDeviceWindow();
        if (mQueryWin==null || mDeviceWin==null) {
            return;
        }

        double xl=mQueryWin.getMinX();
        double yl=mQueryWin.getMinY();
        double xh=mQueryWin.getMaxX();
        double yh=mQueryWin.getMaxY();
        double dev_xl=mDeviceWin.getMinX();
        double dev_yl=mDeviceWin.getMinY();
        double dev_xh=mDeviceWin.getMaxX();
        double dev_yh=mDeviceWin.getMaxY();

        if (isSpecial(mQueryWin)) {
            return;
        }

        int dc[]=new int[2];
        dc[0]=deviceX;
        dc[1]=deviceY;

        double[]dataC=new double[2];
        if (!inverse(dc, dataC)) {
            log.severe("Could not inverse a device coordinate.");
            return;
        }

        double qw=(xh-xl)/2.0;
        double qh=(yh-yl)/2.0;

        Theme t=vc.getThemeList().getTheme(0);
        if(t!=null) {
            vc.setMasterSRID(t.getSRID());
        }

        // Pan keeps the window size and centres it on the device point, which may lie outside the
        // device window. Unlike zoom, no bounds check is done.
        mQueryWin = vc.getSrs().getOptimalQueryWindow(
                                     dataC[0]-qw, dataC[1]-qh,
                                     dataC[0]+qw, dataC[1]+qh,
                                     mDeviceWin, vc);
        vc.setQueryWindow(mQueryWin);

        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        if (g2==null) {
            g2 = (Graphics2D) vc.getMapImage().getGraphics();
            renderEm(g2);
            g2.dispose();
        }
        else {
            renderEm(g2);
        }
    }

    /**
     * Pan to the specified location, which is based on device coordinate field.
     *
     * @param deviceX The device X coordinate of the point
     * @param deviceY The device Y coordinate of the point
     * @return the image for pan operation.
     */
    public Image pan(int deviceX, int deviceY) throws DataException {
        pan(deviceX, deviceY, null);
        return vc.getMapImage();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //Style Operations
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Pick the right style cache.
     */
    StyleCache pickStyleCache(String dataSrc) {
        // A temporary cache on the context takes precedence over everything else. Otherwise the
        // master data source's cache is used. When no such data source is registered, this
        // mapper's own default cache is used, which holds up to 999 styles.
        if (vc.getTemporaryStyleCache()!=null) {
            return vc.getTemporaryStyleCache();
        }
        else {
            DataSourceI ds = DSManager.get(dataSrc);
            if (ds==null) {
                return defaultStyleCache;
            }
            else {
                return ds.getStyleCache();
            }
        }
    }

    /**
     * Get all cached styles.
     *
     * @return a map of all cached styles.
     */
    public HashMap getCachedStyles() {
        StyleCache mStyleCache = pickStyleCache(vc.getMasterDataSourceName());
        // A copy is returned, so callers can change the map without affecting the cache. The
        // styles in it are the same objects.
        return new HashMap(mStyleCache.getAllStyles());
    }

    /**
     * Remove all the cached styles.
     */
    public void removeAllCachedStyles() throws OMSException {
        StyleCache sc=pickStyleCache(vc.getMasterDataSourceName());
        if (sc!=null) {
            sc.removeAll();
        }
    }

    /**
     * Add a style to the style cache.
     *
     * @param sty the style to be added.
     * @param name the style name.
     */
    public void addStyleToCache(Style sty, String name) {
        StyleCache mStyleCache = pickStyleCache(vc.getMasterDataSourceName());
        if (mStyleCache!=null) {
            mStyleCache.put(name, sty);
        }
    }

    /**
     * Delete a style from the cache.
     *
     * @param name the style to be deleted.
     */
    public void deleteStyleFromCache(String name) {
        StyleCache mStyleCache = pickStyleCache(vc.getMasterDataSourceName());
        if (mStyleCache!=null) {
            mStyleCache.remove(name);
        }
    }

    /**
     * Get a style from cache using the style name.
     *
     * @param name the name of the style.
     */
    public Style getStyleWithName(String name) {
        if (name==null) {
            return null;
        }
        // Dynamic styles on the context override same-named cached styles and are checked before
        // any cache.
        Style sty=vc.getDynamicStyle(name);
        if (sty!=null) {
            return sty;
        }

        StyleCache mStyleCache = pickStyleCache(vc.getMasterDataSourceName());
        if (mStyleCache!=null) {
            sty = mStyleCache.get(name);
        }
        return sty;
    }

    /**
     * @param name the name of the style.
     * @param dataSrc the name of the data source to which the style belongs.
     * @param vc the map context, may be null.
     * @return a style with the given name.
     */
    public static Style getStyleWithName(String name, String dataSrc, VisContext vc) {
        if (name==null) {
            return null;
        }
        Style sty=null;

        if (vc!=null) {
            sty=vc.getDynamicStyle(name);
            if (sty!=null) {
                return sty;
            }
        }

        // Without a data source name the lookup stops here, even if the context has a temporary
        // cache.
        if (dataSrc==null) {
            log.severe("data src name is null in getStyleWithName().");
            return null;
        }
        try {
            // The data source must be registered even when a temporary cache is set, because its
            // cache is fetched first. An unknown name raises an exception here, which is logged,
            // and null is returned.
            StyleCache mStyleCache = DSManager.get(dataSrc).getStyleCache();
            if (vc!=null && vc.getTemporaryStyleCache()!=null) {
                mStyleCache=vc.getTemporaryStyleCache();
            }
            return mStyleCache.get(name);
        }
        catch(Exception ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Check the style has already present in the style list of
     * the object.
     *
     * @param name the style name.
     * @return ture if style is found, otherwise, false is returned.
     */
    public boolean styleExists(String name) {
        StyleCache mStyleCache = pickStyleCache(vc.getMasterDataSourceName());
        Style sty=null;
        if (mStyleCache!=null) {
            sty=mStyleCache.get(name);
        }
        return (sty!=null);
    }

    /**
     * get the SRS of current map.
     *
     * @return the SRS of a current map
     */
    public SRS getSRS() {
        return vc.getSrs();
    }

    /**
     * Render map image which is a part of current map query window.
     *
     * @param xl query window's lower left X coordinate.
     * @param yl query window's lower left Y coordinate.
     * @param xh query window's upper right X coordinate.
     * @param yh query window's upper right Y coordinate.
     * @return Map image formed based on specified map query window.
     * @exception DataException
     */
    public Image renderMap(double xl, double yl, double xh, double yh)
        throws DataException {
        // The bbox flag is true for the corner-based renders and false for full-extent,
        // centre-and-size and scale renders.
        vc.setBBox(true);
        int numThemes = getNumThemes();

        if (numThemes == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            return getBlankImg(vc.getMapImage());
        }

        log.finest("Number of themes: "+numThemes);

        SRS mSRS = vc.getSrs();
        // A master SRID is needed to fit the window. When none is set (below 1), the first theme's
        // SRID is adopted. With no usable theme the existing SRS is used as is.
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if(t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }

        //? dodesn not check anamorphic transform validity.
        mSRS = vc.getSrs();
        vc.setQueryWindow(mSRS.getOptimalQueryWindow(xl, yl, xh, yh,
                                                     vc.getDeviceWindow(), vc));

        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        Image im = null;

        Graphics2D g2 = (Graphics2D) vc.getMapImage().getGraphics();

        try {
            im = renderEm(g2);
        }
        catch(DataException e) {
            // For tile requests a data error yields a wiped image instead of an exception, so a
            // single failing tile does not fail the whole tiled request.
            if (vc.isTileRequest()) { //tiling, return blank image.
                RenderingEngine.wipeImage(g2, vc);
                return vc.getMapImage();
            }
            else { //not tiling, throws out exception.
                throw e;
            }
        }
        g2.dispose();

        return im;
    }

    /**
     * Render a map with the current query window.
     * If query window has not been specified, it default to the
     * full extent of the map.
     *
     * @return the map image.
     * @exception DataException
     */
    public Image renderMap() throws DataException {
        vc.setBBox(false);
        if (getNumThemes() == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            return getBlankImg(vc.getMapImage());
        }
        
        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
           Theme t=vc.getThemeList().getTheme(0);
            if(t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }
        
        //full extent; renderEm() replaces it with the data MBR.
        setQueryWindow(Double.NEGATIVE_INFINITY,
                       Double.NEGATIVE_INFINITY,
                       Double.POSITIVE_INFINITY,
                       Double.POSITIVE_INFINITY);

        Graphics2D g2 = (Graphics2D) vc.getMapImage().getGraphics();
        Image im = renderEm(g2);
        g2.dispose();
        
        return im;
    }

    /**
     * Same as renderMap, except graphics object passed.
     *
     * @param g2 instance of the graphics2d object which map
     * will be rendered on.
     * @exception DataException
     */
    public void renderMap(Graphics2D g2) throws DataException {
        vc.setBBox(false);
        if (getNumThemes() == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            paintBlankImg(g2);
            return;
        }

        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if(t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }
        
        //setQueryWin sets the 'queryWindow' on vc
        setQueryWindow(Double.NEGATIVE_INFINITY,
                       Double.NEGATIVE_INFINITY,
                       Double.POSITIVE_INFINITY,
                       Double.POSITIVE_INFINITY);
        renderEm(g2);
    }

    /**
     * Render map image which is a part of current map query window.
     *
     * @param window - the query window.
     * @return map image.
     * @exception DataException
     */
    public Image renderMap(Rectangle2D window)
        throws DataException {
        if (window==null) {
            return renderMap();
        }
        vc.setBBox(false);
        if (getNumThemes() == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            return getBlankImg(vc.getMapImage());
        }
        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if (t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }
        setQueryWindow(window.getMinX(), window.getMinY(),
                       window.getMaxX(), window.getMaxY());

        Graphics2D g2  = (Graphics2D) vc.getMapImage().getGraphics();
        Image im = renderEm(g2);
        g2.dispose();
        
        return im;
    }

    /**
     * Render map with the current map query window.
     *
     * @param xl query window's lower left X coordinate.
     * @param yl query window's lower left Y coordinate.
     * @param xh query window's upper right X coordinate.
     * @param yh query window's upper right Y coordinate.
     * @param g2  the instance of Graphics2D object upon which the map is
     * rendered.
     * @exception DataException
     */
    public void renderMap(double xl, double yl, double xh, double yh, Graphics2D g2)
        throws DataException {
        vc.setBBox(true);
        if (getNumThemes()==0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            paintBlankImg(g2);
            return;
        }

        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if (t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }

        //? don't check query window/scale validity.
        mSRS = vc.getSrs();
        vc.setQueryWindow(mSRS.getOptimalQueryWindow(xl, yl, xh, yh,
                                              vc.getDeviceWindow(), vc));
        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        renderEm(g2);
    }

    public void renderMapToFile(double xl, double yl, double xh, double yh,
                                String filePath) throws DataException{
        vc.setBBox(true);
        Image img = null;
        if (getNumThemes() == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            img = getBlankImg(vc.getMapImage());
        }else{
             img = renderMap(xl,yl,xh,yh);
        }
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                GIFMaker gifM = new GIFMaker(fos);
                // The corner-based file render writes GIF and the full-extent one writes PNG. The
                // image is cast to BufferedImage, and any write failure is only logged, never thrown.
                gifM.encode((BufferedImage)img);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Render a map with the current query window, and
     * save it to a file specified.
     *
     * @param filePath the file to save to.
     * @exception DataException
     */
    public void renderMapToFile(String filePath) throws DataException{
        vc.setBBox(false);
        Image img = null;
        if (getNumThemes() == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            img = getBlankImg(vc.getMapImage());
        }
        else { // num themes !=0
            Theme t=vc.getThemeList().getTheme(0);
            if (t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
            // Unlike renderMap(), the master SRID is always reset from the first theme here, even
            // if one is already set.
            setQueryWindow(Double.NEGATIVE_INFINITY,
                           Double.NEGATIVE_INFINITY,
                           Double.POSITIVE_INFINITY,
                           Double.POSITIVE_INFINITY);
            Graphics2D g2 = (Graphics2D) vc.getMapImage().getGraphics();
            img = renderEm(g2);
            g2.dispose();
        }
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                PNGMaker pngM = new PNGMaker(fos);
                pngM.encode((BufferedImage)img);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Render a specific map with the given query width.
     * The height will be determined proportional according to the map device
     * image.
     *
     * @param cx The X coordinate of the map center.
     * @param cy The Y coordinate of the map center.
     * @param size the map query width.
     * @return map image formed from the specified query point and query size.
     */
    public Image renderMap(double cx, double cy, double size)
        throws DataException {
        vc.setBBox(false);
        if (getNumThemes()==0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            return getBlankImg(vc.getMapImage());
        }

        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if (t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }

        mSRS = vc.getSrs();
        vc.setQueryWindow(mSRS.getOptimalQueryWindow(cx, cy, size,
                                              vc.getDeviceWindow(), vc));
        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        Graphics2D g2 = (Graphics2D) vc.getMapImage().getGraphics();    
        renderEm(g2);
        g2.dispose();
        
        return vc.getMapImage();
    }

    /**
     * Render the specific map with the given query width.
     * The height will be determined proportional according to the map device
     * image.
     *
     * @param cx The X coordinate of the map center.
     * @param cy The Y coordinate of the map center.
     * @param size the map query width.
     * @param g2 the instance of Graphics2D object upon which the map will
     * be rendererd.
     * @exception DataException
     */
    public void renderMap(double cx, double cy, double size, Graphics2D g2)
        throws DataException {
        vc.setBBox(false);

        if (getNumThemes() == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            paintBlankImg(g2);
            return;
        }

        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if (t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }

        mSRS = vc.getSrs();
        vc.setQueryWindow(mSRS.getOptimalQueryWindow(cx, cy, size,
                                              vc.getDeviceWindow(), vc));
        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        renderEm(g2);
    }

    /**
     * Render a specific map with the input scale.
     *
     * @param cx x coordinate of the map center.
     * @param cy y coordinate of the map center.
     * @param scale the ratio scale
     * @return the map image.
     * @exception DataException
     */
    public Image renderMapWithScale(double cx, double cy, long scale)
        throws DataException {
        vc.setBBox(false);
        if (getNumThemes()==0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            return getBlankImg(vc.getMapImage());
        }

        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if (t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }

        mSRS = vc.getSrs();
        if (mSRS==null) {
            log.info("Can not use ratio scale on a map without SRS.");
            return getBlankImg(vc.getMapImage());
        }

        //convert to screen inch scale, only works with axis-parallel geodetic coordsys.
        double screeninchScale=mSRS.getScreenInchScale(scale,
                                                      new Point2D.Double(cx, cy));
        log.finer("Screen inches scale: "+screeninchScale);
        if (screeninchScale==-1) {
            log.info("Can not convert ratio scale on a map with SRID = "+mSRS.getSRID());
            return getBlankImg(vc.getMapImage());
        }

        // The ratio scale is turned into data units per screen inch, then multiplied by the device
        // height in inches. Example: 1000 units per inch, height 375, 96 DPI gives 375 / 96 =
        // 3.906 inches, so the size is 3906.25 units. -1 from getScreenInchScale means the SRS
        // cannot convert the ratio, and a blank image is returned.
        double size = screeninchScale*vc.getDeviceWindow().getHeight()/vc.getDPI();
        vc.setQueryWindow(mSRS.getOptimalQueryWindow(cx, cy, size,
                                              vc.getDeviceWindow(), vc));
        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        Graphics2D g2 = (Graphics2D) vc.getMapImage().getGraphics();    
        renderEm(g2);
        g2.dispose();
        
        return vc.getMapImage();
    }

    /**
     * Render a specific map with the input scale.
     *
     * @param cx x coordinate of the map center.
     * @param cy y coordinate of the map center.
     * @param scale the ratio scale
     * @param g2 the graphics object with which the map will be rendered
     * @exception DataException
     */
    public void renderMapWithScale(double cx, double cy, long scale, Graphics2D g2)
        throws DataException {
        vc.setBBox(false);
        if (getNumThemes() == 0) {
            log.info(RSBundle.getMsg("MAPVIEWER-01000"));
            log.finest("paint a blank image.");
            paintBlankImg(g2);
            return;
        }
        SRS mSRS = vc.getSrs();
        if (mSRS==null || mSRS.getSRID()<1) {//no master srid
            Theme t=vc.getThemeList().getTheme(0);
            if (t!=null) {
                vc.setMasterSRID(t.getSRID());
            }
        }

        mSRS = vc.getSrs();
        // A ratio scale needs an SRS. Without one nothing is drawn, and the caller's graphics are
        // left untouched.
        if (mSRS==null) {
            log.info("Can not use ratio scale on a map without SRS.");
            return;
        }
        log.finer("Ratio scale: "+scale);

        //convert to screen inch scale, only works with axis-parallel geodetic coordsys.
        double screeninchScale = mSRS.getScreenInchScale(scale,
                                                         new Point2D.Double(cx, cy));
        log.finer("Screen inches scale: "+screeninchScale);

        if (screeninchScale==-1) {
            log.info("Can not convert ratio scale on a map with SRID = "+mSRS.getSRID());
            return;
        }

        double size = screeninchScale*vc.getDeviceWindow().getHeight()/vc.getDPI();
        log.finer("Map Size: "+size);
        vc.setQueryWindow(mSRS.getOptimalQueryWindow(cx, cy, size,
                                              vc.getDeviceWindow(), vc));
        if (!vc.getImageScaling()) {
            resizeQueryWindow();
        }

        renderEm(g2);
    }

    /**
     * Translate device coordinates to data coordinates.
     *
     * @param screenCoord The device coordinates.
     * @param dataCoord   The output full extent coordinates to be placed.
     * @return true if successful
     */
    public boolean inverse(int[] screenCoord, double[] dataCoord) {
        if (mRenderEng == null) {
            return false;
        }

        XFViewPort xfv = vc.getViewportTransform();
        if (xfv == null) {
            return false;
        }

        if (!xfv.inverse(screenCoord, dataCoord)) {
            return false;
        }

        // Device points are inverted in the reverse order of drawing. First the viewport transform
        // is undone, then the last rendered rotation is undone around the current query window
        // centre, and finally the projection is undone. If any step fails, dataCoord may already
        // hold partial values while the method returns false.
        if (vc.getLastRotation() != 0.0) {
             Point2D pt = Util.rotatePoint(dataCoord[0], dataCoord[1], vc.getQueryWindow().getCenterX(),
                                      vc.getQueryWindow().getCenterY(), vc.getLastRotation() * -1);
            dataCoord[0] = pt.getX();
            dataCoord[1] = pt.getY();
        }

        // With a projection set, the coordinates after un-rotation are still projected, so they
        // are passed back through the projection inverse to give data coordinates.
        Proj prj = vc.getProjection();
        if (prj != null) {
            Proj.P2 p = new Proj.P2();
            if (!prj.inverse(dataCoord[0], dataCoord[1], p)) {
                log.severe("Projection cannot inverse transform the coordinates.");
                return false;
            }
            dataCoord[0] = p.x;
            dataCoord[1] = p.y;
            return true;
        }

        return true;
    }

    public String getViewPortTransformInfo() {
        return vc.getViewportTransform().toString();
    }

    /**
     * Add a custom image renderer set for a specific format.
     *
     * @param cir A custom image renderer.
     * @param format   Image formats, including jpg/png
     */
    public static synchronized void addCustomImageRenderer(CustomImageRenderer cir,
                                                                 String format) {
        // Registering is synchronized on the class, so concurrent registrations do not interleave.
        // The last renderer registered for a format replaces any earlier one.
        GlobalVisContext.addCustomImageRenderer(format, cir);
        log.info("added a custom image renderer for "+format);
    }

    /**
     * Find a custom image renderer set.
     *
     * @param format the given format
     * @return a CustomImageRenderer object
     */
    public static CustomImageRenderer findCustomImageRenderer(String format) {
        return GlobalVisContext.findCustomImageRenderer(format);
    }

    /**
     * Get a vector of LiveFeatures.
     *
     * @return a vector of live features added.
     */
    public Vector getLiveFeatureVector() {
        return vc.getLiveFeatures();
    }

    /** Add a feature to be rendered live over the map. */
    public void addLiveFeature(StyledFeatureI sf) {
        vc.addLiveFeature(sf);
    }

    public void clearLiveFeatures() {
        vc.clearLiveFeatures();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //Core rendering method
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * The actual rendering engine,
     * which actually renders the themes.
     *
     * @param g2  the instance of Graphics2D object in which the map will be
     * rendered.
     * @return the map image.
     * @exception DataException
     */
    protected Image renderEm(Graphics2D g2) throws DataException {
        long t1 = System.currentTimeMillis();

        //full extent: clear any rotation
        if (isSpecial(vc.getQueryWindow())) {
            clearRotation();
        }

        // The interrupted flag is cleared at the start of every render, so setInterrupted(true)
        // only has effect if called while rendering is under way.
        vc.setInterrupted(false);
        vc.setScale(vc.getQueryWindow(), vc.getDeviceWindow());

        try {
            if (!vc.getNoQuery()) { //not set no_query, go to the database
                for (int i=0; i<vc.getThemeList().size(); i++) {
                        Theme t=vc.getThemeList().getTheme(i);
                        // A theme is loaded only if its decorator is not yet prepared and the
                        // current scale is within its limits. Themes outside the scale range are
                        // skipped without being queried.
                        if (!t.getDecorator().isPrepared() && t.withinRenderScaleLimits(vc.getCurrentScale())) {
                            t.prepareData(vc.getQueryWindow(), vc);
                            t.postPreparation(vc);
                        }
                }
            }
        } finally { //update the no_qury flag, set it to false.
            // The no-query flag holds for a single render only. The finally block resets it even
            // when preparing a theme throws, so the next render goes back to the data sources.
            vc.setNoQuery(false);
        }

        //WARNING: vc.queryWin is adjusted below.
        if (isSpecial(vc.getQueryWindow())) {
            // A window with infinite or NaN bounds only means "show everything", so it is swapped
            // for the padded extent of the loaded data. This has to happen after prepareData,
            // because each theme's data MBR is known only once its features are loaded. The scale
            // is then computed again for the real window. If no theme reports an MBR, buildDataMBR
            // returns null and that null becomes the query window.
            vc.setQueryWindow(buildDataMBR());
            vc.setScale(vc.getQueryWindow(), vc.getDeviceWindow());
        }

        //if a map cache is set, draw the cached base map
        if (vc.getMapCache()!=null) {
            MapCache cache = vc.getMapCache();
            // The last flag is true when the context does not snap to a cached scale, which lets
            // the cache return a box at the exact requested scale.
            final Rectangle2D mapWindow = cache.getMapBoundingBox(vc.getQueryWindow(), (int)vc.getDeviceWindow().getWidth(),
                    (int)vc.getDeviceWindow().getHeight(), !vc.snapToCachedScale(), "unbiased");

            Image cachedImage = null;
            if (mapWindow!=null) {
                try {
                    cachedImage = cache.getMap(mapWindow, (int)vc.getDeviceWindow().getWidth(), (int)vc.getDeviceWindow().getHeight(),
                        "unbiased");
                } catch (final Exception e) {
                    log.warning("Failed to generated cached base map!");
                    log.log(Level.WARNING, e.getMessage(), e);
                }
            }

            if (cachedImage!=null) {
                // When a cached base map is found, the query window is replaced by the cache's own
                // bounding box so the remaining themes line up with the cached image. Base map
                // themes are then removed from the context so they are not drawn a second time
                // over the cached image. If the cache lookup fails or returns nothing, the base
                // map themes stay and are rendered normally.
                vc.setQueryWindow(mapWindow);
                g2.drawImage(cachedImage, 0, 0, null);
                vc.removeBaseMapThemes();
            }
        }

        long t2 = System.currentTimeMillis();
        long mLoadTime = t2-t1;
        log.info(" **** time spent on loading features: "+mLoadTime+"ms.");
        t1 = System.currentTimeMillis();

        //rendering
        mRenderEng.render(g2, vc);

        t2 = System.currentTimeMillis();

        long mRenderTime = t2-t1;
        log.info(" **** time spent on rendering: "+mRenderTime+"ms");
        // The rotation used for this render is recorded so that inverse() can undo it when later
        // mouse positions are converted. Changing the rotation after a render does not change how
        // device points are inverted until the next render.
        vc.setLastRotation(vc.getRotation());

        return vc.getMapImage();
    }

    /**
     * Build a MBR for all themes, which is slightly larger than
     * the full extent of map.
     * @return MBR of all the themes.
     */
    protected Rectangle2D buildDataMBR() {
        Theme t = null;
        Rectangle2D newMBR = null;
        double[] tmbr;
        double percent=0.05; //extend size for better view

        ThemeList mThemes = vc.getThemeList();
        for (int i=0; i<mThemes.size(); i++) {
            t = mThemes.getTheme(i);
            tmbr = t.getDataMBR();
            if (tmbr!=null) {
                if (newMBR == null) {
                    // The rectangle starts as the first theme's lower corner with zero size, then
                    // every corner is added. The result is the union of all theme MBRs. Themes
                    // with a null MBR do not contribute.
                    newMBR = new Rectangle2D.Double(tmbr[0], tmbr[1], 0, 0);
                }
                else {
                    newMBR.add(tmbr[0], tmbr[1]);
                }

                newMBR.add(tmbr[2], tmbr[3]);
            }
        }

        if (newMBR==null) {
            log.warning("null MBR resulted from buildDataMBR.");
            return null;
        }
        
        double xl=newMBR.getMinX();
        double yl=newMBR.getMinY();
        double xh=newMBR.getMaxX();
        double yh=newMBR.getMaxY();

        // Padding is 5% of each side. Example: extent 0..100 × 0..50 becomes -5..105 × -2.5..52.5.
        // A single point has no size to take a percentage of, so it gets a fixed 0.05 units on
        // each side. A flat extent with one zero side is padded on both axes from its nonzero
        // side, so the result always has some area.
        if (yl==yh) {
            if (xl==xh) {
                xl-=0.05;yl-=0.05;xh+=0.05;yh+=0.05;
            }
            else {
                double pad=(xh-xl)*percent;
                xl-=pad;yl-=pad;xh+=pad;yh+=pad;
            }
        }
        else {
            if (xl==xh) {
                if (yl==yh) {
                    xl-=0.05;yl-=0.05;xh+=0.05;yh+=0.05;
                }
                else {
                    double pad=(yh-yl)*percent;
                    xl-=pad;yl-=pad;xh+=pad;yh+=pad;
                }
            }
            else {
                double dx=(xh-xl)*percent;
                double dy=(yh-yl)*percent;
                xl-=dx;yl-=dy;xh+=dx;yh+=dy;
            }
        }

        // The padded corners lie outside the rectangle, so add() widens it to them. add() only
        // ever grows a rectangle, which is why negative padding would have no effect.
        newMBR.add(xl,yl);
        newMBR.add(xh, yh);

        log.finest("mbr of all themes: "+newMBR);

        return newMBR;
    }

    protected Rectangle2D buildDataMBR(String[] themes, float borderMargin,
                                       boolean keepAspectRatio, Rectangle2D deviceWin) {
        Theme t = null;
        Rectangle2D newMBR = null;
        double[] tmbr;
        double percent = borderMargin;

        ThemeList mThemes = vc.getThemeList();
        for (int i = 0; i < themes.length; i++) {
            // Each entry picks the last theme in the list that matches that name. Names with no
            // match, or whose theme has no MBR yet, are skipped.
            t = mThemes.getLastMatchingTheme(themes[i]);
            if (t != null) {
                tmbr = t.getDataMBR();
                if (tmbr != null) {
                    if (newMBR == null) {
                        newMBR = new Rectangle2D.Double(tmbr[0], tmbr[1], 0, 0);
                    } else {
                        newMBR.add(tmbr[0], tmbr[1]);
                    }
                    newMBR.add(tmbr[2], tmbr[3]);
                }
            }
        }

        if (newMBR == null) {
            log.warning("Null MBR resulted from buildDataMBR(themes).");
            return null;
        }

        double xl = newMBR.getMinX();
        double yl = newMBR.getMinY();
        double xh = newMBR.getMaxX();
        double yh = newMBR.getMaxY();

        //keep aspect ratio
        double h = Math.abs(yh - yl);
        double w = Math.abs(xh - xl);
        if (keepAspectRatio) {
            // The extent is widened on one axis to match the device aspect ratio, keeping the same
            // centre. Example: a 500 × 375 device has r1 = 1.333, and a 100 × 100 extent has r2 =
            // 1. The width then becomes 133.3 and the height stays 100.
            double r1 = deviceWin.getWidth() / deviceWin.getHeight();
            double r2 = w / h;
            if (r2 > r1) { //increase height
                h = w / r1;
            } else if (r2 < r1) { //increase width
                w = h * r1;
            }
            //center
            double cx = (xl + xh) / 2.0;
            double cy = (yl + yh) / 2.0;
            xl = cx - w / 2.0;
            yl = cy - h / 2.0;
            xh = cx + w / 2.0;
            yh = cy + h / 2.0;
        }

        // The margin is a fraction of the already aspect-adjusted size. Example: borderMargin 0.1
        // on a 133.3 × 100 extent adds 13.3 on each x side and 10 on each y side.
        xl -= w*percent;
        yl -= h * percent;
        xh += w * percent;
        yh += h * percent;
  
        newMBR.add(xl, yl);
        newMBR.add(xh, yh);

        log.finest("mbr of all bounding themes: "+newMBR);

        return newMBR;
    }

    /**
     * Build the next mbr to render the mapbound themes in the theme array.
     * Afterwards adjusts it to satisfy the keep aspect ratio and size hint 
     * if specified.
     */
    protected Rectangle2D buildDataMBR(String[] themes, double sizeHint, float borderMargin,
                                       boolean keepAspectRatio, Rectangle2D deviceWin) {
        // A sizeHint of zero or less means no minimum size, and the plain overload is used.
        if (sizeHint <= 0) {
            return buildDataMBR(themes, borderMargin, keepAspectRatio, deviceWin);
        }else{        
            Theme t = null;
            Rectangle2D newMBR = null;
            double[] tmbr;
            double percent = borderMargin;

            ThemeList mThemes = vc.getThemeList();
            for (int i = 0; i < themes.length; i++) {
                t = mThemes.getLastMatchingTheme(themes[i]);
                if (t != null) {
                    tmbr = t.getDataMBR();
                    if (tmbr != null) {
                        if (newMBR == null) {
                            newMBR = new Rectangle2D.Double(tmbr[0], tmbr[1], 0, 0);
                        } else {
                            newMBR.add(tmbr[0], tmbr[1]);
                        }
                        newMBR.add(tmbr[2], tmbr[3]);
                    }
                }
            }
            
            if (newMBR == null) {
                log.warning("Null MBR resulted from buildDataMBR(themes).");
                return null;
            }

            double xl = newMBR.getMinX();
            double yl = newMBR.getMinY();
            double xh = newMBR.getMaxX();
            double yh = newMBR.getMaxY();

            //keep aspect ratio
            double h = Math.abs(yh - yl);
            double w = Math.abs(xh - xl);
            
            // A point or line extent has no area to fit, so it is replaced with a sizeHint square
            // around its centre. Example: sizeHint 10 on the point (5, 5) gives 0..10 × 0..10.
            if (h == 0.0 || w == 0.0) {
                log.finer("Applying mbr size");
                
                double center_X = xl + (w / 2.0);
                double center_Y = yl + (h / 2.0);

                xl = center_X - (sizeHint / 2.0);
                xh = center_X + (sizeHint / 2.0);
                yl = center_Y - (sizeHint / 2.0);
                yh = center_Y + (sizeHint / 2.0);

                h = sizeHint;
                w = sizeHint;
            }
            
            /* If the theme mbr is smaller than size hint then we set it 
               to the size hint value and center it.
            */
            double minX = newMBR.getMinX();
            double minY = newMBR.getMinY();
            double maxX = newMBR.getMaxX();
            double maxY = newMBR.getMaxY();

            // also, don't really place any limits on what the fetch distance 
            // is relative to the data.  if it cuts off the data later, then 
            // that is the user's problem.

            double maxDif = Math.max(maxX - minX, maxY - minY);
            if (sizeHint > maxDif) {
                log.finer("Applying size_hint size");
                
                double center_X = xl + (w / 2.0);
                double center_Y = yl + (h / 2.0);

                xl = center_X - (sizeHint / 2.0);
                xh = center_X + (sizeHint / 2.0);
                yl = center_Y - (sizeHint / 2.0);
                yh = center_Y + (sizeHint / 2.0);

                h = sizeHint;
                w = sizeHint;
            }

            if (keepAspectRatio) {
                double r1 = deviceWin.getWidth() / deviceWin.getHeight();
                double r2 = w / h;
                if (r2 > r1) { //increase height
                    h = w / r1;
                } else if (r2 < r1) { //increase width
                    w = h * r1;
                }
                //center
                double cx = (xl + xh) / 2.0;
                double cy = (yl + yh) / 2.0;
                xl = cx - w / 2.0;
                yl = cy - h / 2.0;
                xh = cx + w / 2.0;
                yh = cy + h / 2.0;
            }

            xl -= w*percent;
            yl -= h * percent;
            xh += w * percent;
            yh += h * percent;

            newMBR.add(xl, yl);
            newMBR.add(xh, yh);

            log.finest("mbr of all bounding themes: "+newMBR);

            return newMBR;
        }
    }
    /**
     * Get affine transform info
     */
    public AffineTransform getAffineTransform() {
        return vc.getAffineXF();
    }

    /**
     * Set customized affine transform.
     *
     * @param af the affine transform to be used to transform map
     * from one SRS to another
     */
    public void setAffineTransform(AffineTransform af) {
        vc.setAffineXF(af);
    }

    /**
     * Test if a rectangle is special, is full extent or not?
     *
     * @param rect is the rectangle for which spcialness is to be tested
     * @return true if the rectangle is special, false otherwise
     */
    public static final boolean isSpecial(Rectangle2D rect) {
        // Infinite or NaN width or height also counts as full extent. setFullExtent passes
        // infinities as width and height, and these are caught here even before the corners are
        // checked.
        if (Double.isInfinite(rect.getWidth()) || Double.isNaN(rect.getWidth()) ||
            Double.isInfinite(rect.getHeight())|| Double.isNaN(rect.getHeight())) {
            return true;
        }
        if (isSpecial(rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY())) {
            return true;
        }
        return false;
    }

    /**
     * Test if the given four coordinates are special numbers
     *
     * @return false if all coordinates are not "+-" infinity nor NaN; true otherwise.
     */
    public static final boolean isSpecial(double xl, double yl, double xh, double yh) {
        // Any single infinite or NaN corner makes the whole window special.
        return (Double.isInfinite(xl) || Double.isNaN(xl) ||
                Double.isInfinite(yl) || Double.isNaN(yl) ||
                Double.isInfinite(xh) || Double.isNaN(xh) ||
                Double.isInfinite(yh) || Double.isNaN(yh));
    }

    /**
     * To get blank image.
     * @param im Image object to manipulate
     * @return blank image.
     */
    private Image getBlankImg(Image im) {
        // With no legend, the blank map is the background colour, white by default, plus title and
        // footnote. With a legend, the legend image is returned instead of the map image.
        if (getLegend()==null) {
            Color c = getBackgroundColor();
            if (c==null) {
                c = Color.white;
            }

            Graphics2D g2 = (Graphics2D) im.getGraphics();
            g2.setColor(c);

            Rectangle2D mDeviceWin = vc.getDeviceWindow();
            g2.fillRect((int) mDeviceWin.getMinX(), (int)mDeviceWin.getMinY(),
                        (int) (mDeviceWin.getMaxX()-mDeviceWin.getMinX()),
                        (int) (mDeviceWin.getMaxY()-mDeviceWin.getMinY()));

            mRenderEng.renderMapTitle(g2, vc);
            mRenderEng.renderMapFootNote(g2, vc);

            g2.dispose();

            return im;
        }
        else { //There is a legend.
            Legend legend  = getLegend();
            Rectangle2D r2 = legend.computeMBR();
            BufferedImage mLegendImg = vc.getLegendImage();
            if (mLegendImg!=null) {
                mLegendImg.flush();
                mLegendImg=null;
            }
            // The legend image is sized to the legend's MBR plus one pixel, so truncation cannot
            // cut off the last row or column. Any previous legend image is flushed before it is
            // replaced.
            mLegendImg = new BufferedImage( (int) r2.getWidth()+1,
                    (int) r2.getHeight()+1,
                    vc.getImageType());
            Graphics2D g2 = (Graphics2D) mLegendImg.getGraphics();
            
            legend.paint(g2, 0, 0);
            g2.dispose();

            vc.setLegendImage(mLegendImg);
            return mLegendImg;
        }
    }

    /**
     * Paint a blank image onto the given graphics object.
     * @param g2 the graphics object to paint on
     */
    private void paintBlankImg(Graphics2D g2) {
        // A null graphics object paints nothing.
        if (g2==null) {
            return;
        }
        RenderingEngine.wipeImage(g2, vc);
        Rectangle2D mDeviceWin = vc.getDeviceWindow();
        Image mBackgroundImage = vc.getBgImage();
        // A background image is stretched to the device window and takes priority over both the
        // colour and the legend.
        if (mBackgroundImage!=null) { //background image is set, show it as a blank img
            g2.drawImage(mBackgroundImage, 0, 0,
                        (int) (mDeviceWin.getMaxX()-mDeviceWin.getMinX()),
                        (int) (mDeviceWin.getMaxY()-mDeviceWin.getMinY()),
                        null);
        }
        else
        if (getLegend()==null) {
            Color c = getBackgroundColor();
            if (c==null) {
                c = Color.white;
            }
            g2.setColor(c);

            g2.fillRect((int) mDeviceWin.getMinX(), (int)mDeviceWin.getMinY(),
                        (int) (mDeviceWin.getMaxX()-mDeviceWin.getMinX()),
                        (int) (mDeviceWin.getMaxY()-mDeviceWin.getMinY()));
            mRenderEng.renderMapTitle(g2, vc);
            mRenderEng.renderMapFootNote(g2, vc);

        }
        else { //There is a legend.
            Legend legend  = getLegend();
            legend.paint(g2, 0, 0);
        }
    }

    /**
     * Set fast unpickle
     */
    public static void setFastUnpickle(boolean v) {
        GlobalVisContext.setFastUnpickle(v);
    }

    /**
     * Get fast unpickle information.
     */
    public static boolean getFastUnpickle() {
        return GlobalVisContext.getFastUnpickle();
    }

    /**
     * Enable/disable UGP.
     */
    public static void setUGP(boolean v) {
        GlobalVisContext.setUgp(v);
    }

    public static boolean getUGP() {
        return GlobalVisContext.getUgp();
    }

    /** No-op. */
    public static void setLocalAdjustment(boolean v) {
    }

    public static boolean getLocalAdjustment() {
        // Always false, matching the no-op setter.
        return false;
    }

    /**
     * Get the first image theme.
     */
    private ImageTheme getImageTheme() {

        ThemeList mThemes = vc.getThemeList();
        for (int i=0; i<mThemes.size(); i++) {
            Theme t = mThemes.getTheme(i);
            // Themes are searched in list order, and only those within scale limits count. The
            // first match decides how resizeQueryWindow behaves.
            if (t instanceof ImageTheme && t.withinRenderScaleLimits(vc.getCurrentScale())) {
                return (ImageTheme)t;
            }
        }
        return null;
    }

    /**
     * Get the first georaster theme
     */
    private GeoRasterTheme getGeoRasterTheme() {
        ThemeList mThemes = vc.getThemeList();
        for (int i=0; i<mThemes.size(); i++) {
            Theme t = mThemes.getTheme(i);
            if (t instanceof GeoRasterTheme && t.withinRenderScaleLimits(vc.getCurrentScale())) {
                return (GeoRasterTheme)t;
            }
        }
        return null;
    }

    private void resizeQueryWindow() {
        try {
            // The scale is updated first because getImageTheme and getGeoRasterTheme choose themes
            // by the current scale.
            vc.setScale(vc.getQueryWindow(), vc.getDeviceWindow());
            ImageTheme imt = this.getImageTheme();
            if (imt != null) {
                ImageThemeDefinition it = (ImageThemeDefinition) imt.getDefinition();
                if (it.getImageResolution() > 0) {
                    // The window size is set so that one device pixel covers one image-resolution
                    // unit. Example: resolution 0.5, device height 375 gives a window size of
                    // 187.5 data units. Without a positive resolution the image cannot be sized
                    // this way, so image scaling is switched on for the context. That switch stays
                    // on for later renders.
                    double newSize = it.getImageResolution() * vc.getDeviceWindow().getHeight();
                    double cx = vc.getQueryWindow().getCenterX();
                    double cy = vc.getQueryWindow().getCenterY();
                    vc.setQueryWindow(vc.getSrs().getOptimalQueryWindow(cx, cy, newSize,vc.getDeviceWindow(), vc));
                } else {
                    log.warning("No image_resolution set for the image theme: " + it.getName());
                    log.warning("Image will be rescaled to fit query window.");
                    vc.setImageScaling(true);
                }
            } else {
                GeoRasterTheme gt = this.getGeoRasterTheme();
                if (gt != null) {
                    log.warning("Currently, image scaling set to false has no effect for GeoRaster themes");
                    log.warning("GeoRaster themes will be rescaled to fit query window.");
                    // GeoRaster themes cannot be kept at native resolution, so scaling is forced
                    // on for the context whenever one is in range and no image theme is.
                    vc.setImageScaling(true);
                } else {
                    //if no image theme, no need to rescale.
                }
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    /**
     * Set a property for rendering, internal apis.
     */
    public static void setShowQueryWindow(boolean v) {
        GlobalVisContext.setShowQueryWindow(v);
    }

    /**
     * Add a new CustomGeomTheme with the given parameters.
     *
     * @param name  name of the theme
     * @param providerId identifier of the provider instance which would supply the data
     * @param runtimeProp runtime properties of the provider
     * @param spatialColumn  table attribute which has the spatial geometry
     * @param srid  SRID of the theme's geometries
     * @param renderStyle  style used to render the feature
     * @param labelColumn  table attribute used in labelling the feature
     * @param labelStyle   format, style used for labelling
     * @param hiddenInfoColumns  table attributes their values that can be retrieved as hidden information
     * @param hiddenInfoNames  display names of the hidden info columns
     * @param nonSpatialColumns additional table attributes to be used with spatialColumn
     * @param pos position in the zroder where the theme is to be added; 0 means on top of existing themes
     */
    public Theme addCustomGeomTheme(String name, String providerId, Properties runtimeProp, String spatialColumn, String srid, String renderStyle,
                                    String labelColumn, String labelStyle, String[] hiddenInfoColumns, String[] hiddenInfoNames, String[] nonSpatialColumns, int pos) {
        // The theme name is upper-cased, so lookups by name must use the upper-case form. A null
        // name throws.
        name = name.toUpperCase();
        int srid_ = 0;
        // A missing or non-numeric SRID falls back to 0.
        try { srid_ = Integer.parseInt(srid); } catch (Exception e) {}
        CustomGeomThemeDefinition td = new CustomGeomThemeDefinition(name, providerId, runtimeProp, srid_);
        td.setSpatialColumn(spatialColumn);
        td.setFeatureStyleName(renderStyle);
        td.setLabelColumn(labelColumn);
        td.setLabelStyleName(labelStyle);
        td.setRuntimeProperties(runtimeProp);
        if (hiddenInfoColumns != null && hiddenInfoColumns.length > 0) {
            Field[] attrs = new Field[hiddenInfoColumns.length];
            for (int i = 0; i < attrs.length; i++) {
                // hiddenInfoNames is read with the same index as hiddenInfoColumns, so it must be
                // at least as long.
                Field attr = new Field("").setName(hiddenInfoColumns[i]);
                attr.setDisplayName(hiddenInfoNames[i]);
                attrs[i] = attr;
            }
            td.setIdentifiableColumns(attrs);
        }
        td.setNonSpatialColumns(nonSpatialColumns);
        CustomGeomTheme theme = new CustomGeomTheme(td);
        // pos follows ThemeList order, where 0 is drawn on top of the existing themes.
        this.addTheme(theme, pos);
        return theme;
    }    

    public void clearRotation() {
        // Both the requested and the last rendered rotation are reset, so inverse() stops
        // un-rotating until the next rotated render.
        if (vc != null) {
            vc.setRotation(0.0);
            vc.setLastRotation(0.0);
        }
    }
    
    public String[] getRenderedThemes(boolean includeLocalThemes) {
        if (vc == null) {
            return null;
        }
        ThemeList renderThemes = vc.getThemeList();
        // No themes returns null, not an empty array. So does a list in which nothing was
        // rendered.
        if (renderThemes == null || renderThemes.size() < 1) {
            return null;
        }
        boolean fullExtent = false;
        Rectangle2D rect = vc.getQueryWindow();
        if (rect == null) {
            fullExtent = true;
        } else {
            double xl = rect.getMinX();
            double yl = rect.getMinY();
            double xh = rect.getMaxX();
            double yh = rect.getMaxY();
            // A missing window is treated as full extent, so every local theme that has features
            // is included.
            fullExtent = Util.isFullExtent(xl,yl,xh,yh);
        }
        
        ArrayList names = new ArrayList();
        
        for (int l=0; l < renderThemes.size(); l++) {
            Theme theme = renderThemes.getTheme(l);
            // Vector themes count only if they produced features. Image and GeoRaster themes count
            // only if they fetched at least one image MBR. WMS themes count only when a map was
            // returned that is not an error image.
            if (!(theme instanceof ImageTheme) && !(theme instanceof GeoRasterTheme)) {
                if (theme instanceof WMSMapTheme) {
                    if (((WMSMapThemeProducer)theme.getProducer()).getWMSMap() != null) {
                        if (!((WMSMapThemeProducer)theme.getProducer()).isErrorImage()) {
                            names.add(theme.getName());
                        }
                    }
                } else {
                    StyledFeatureI[] feats = theme.getProducer().getStyledFeatures();
                    if (feats == null || feats.length <= 0) {
                        continue;
                    }
                    
                    if (theme instanceof LocalTheme && 
                        includeLocalThemes == false) {
                        continue;
                    }
                    
                    // Local themes are excluded unless requested. When the view is not full
                    // extent, they must also overlap the query window.
                    if (theme instanceof LocalTheme && fullExtent == false) {
                        double[] datambr = theme.getProducer().getDataMBR();
                        if (datambr == null) {
                            continue;
                        }
                        // The data MBR is stored as corners and converted here to origin plus
                        // size.
                        Rectangle2D threct = new Rectangle2D.Double(datambr[0],datambr[1],datambr[2]-datambr[0],datambr[3]-datambr[1]);
                        if (rect.intersects(threct) == false) {
                            continue;
                        }
                    }
                        
                    names.add(theme.getName());
                }
            } else {
                double[][] mbrs = null;
                if (theme instanceof ImageTheme) {
                    if (theme instanceof WMTSTheme) {
                       mbrs = ((WMTSThemeProducer)theme.getProducer()).getMBRs(); 
                    } else {
                        mbrs = ((ImageThemeProducer)theme.getProducer()).getMBRs();
                    }
                } else if (theme instanceof GeoRasterTheme) {
                    mbrs = ((GeoRasterThemeProducer)theme.getProducer()).getMBRs();
                }
                if (mbrs != null && mbrs.length > 0){
                    names.add(theme.getName());
                }
            }
        }
        
        if (names.size() == 0) {
            return null;
        }
        
        return (String[])names.toArray(new String[names.size()]);

    }
}
