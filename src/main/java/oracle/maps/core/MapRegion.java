package oracle.maps.core;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.maps.cs.CSTransformer;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SRS;
import oracle.sdovis.XFViewPort;

/**
 * The geographic extent visible in the map window.
 */
public class  MapRegion
{
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);

    protected MapCanvas canvas = null;
    protected Rectangle2D dataWindow = null;
    protected XFViewPort xfm = new XFViewPort(); // preserve aspect ratio
    /**
     * Srid of the map layer that sets the dataWindow
     */
    protected int mapSrid;
    /**
     * SRS of the map layer that sets the dataWindow
     */
    protected SRS mapSRS = null;
    protected int dataWindowSrid = 0;

    protected int userSrid = 0;
    protected EventListenerList listenerList = new EventListenerList();

    // ----------------------------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------------------------

    /**
     * Constructor.
     */
    public MapRegion(MapCanvas canvas) {
        this.canvas = canvas;
        // Updates the device view first, then re-applies the current window so it is refitted to
        // the new canvas aspect ratio and re-snapped; listeners get an event only if the result
        // differs.
        canvas.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    // just set the viewport.
                    Rectangle2D deviceWindow =
                    new Rectangle2D.Double(0, 0,
                                           getMapCanvas().getWidth(),
                                           getMapCanvas().getHeight());
                    xfm.setDeviceView(deviceWindow);
                    Rectangle2D dataWin = getDataWindow();
                    // With no current window this stores null again and fires nothing.
                    setDataWindow(dataWin);
                }
            });
    }

    private MapCanvas getMapCanvas() {
        return canvas;
    }

    /**
     * Sets this map region so that it will show the specified data extent (bounds).
     */
    public void setDataWindowByHeight(double centerX,
                                      double centerY,
                                      double height) {
        // adjust height to screen aspect ratio
        double dw = canvas.getWidth();
        double dh = canvas.getHeight();
        // Data units per pixel comes from the height, and the width follows from it. Example:
        // height 100 on a 400x200 canvas gives 0.5 units per pixel and a width of 200.
        double upp = height / dh;
        double width = dw * upp;
        setDataWindow(new Rectangle2D.Double(centerX - width / 2.0,
                                             centerY - height / 2.0, width,
                                             height));
        // Logs the requested bounds; the stored window may differ after aspect fitting and tile
        // snapping.
        log.finest("Map Region:\n" +
                            "Xmin(" + (centerX - width / 2.0) + ") " +
                            "Ymin(" + (centerY - height / 2.0) + ") " +
                            "Xmax(" + (centerX + width / 2.0) + ") " +
                            "Ymax(" + (centerY + height / 2.0) + ")");
    }

    /**
     * Sets the dataWindow by scale.
     * The SRS has to match (only works for geodetic currently)
     */
    public void setDataWindowByScale(double centerX,
                                     double centerY,
                                     double scale) throws Exception {
        // adjust height to screen aspect ratio
        if (mapSRS == null) {
            throw new Exception("Can not set region by scale with null SRS.");
        }
        // A result of -1 means the SRS cannot convert the scale at this center.
        double screeninchScale =
            mapSRS.getScreenInchScale(scale, new Point2D.Double(centerX,
                                                                centerY));
        if (screeninchScale == -1) {
            throw new Exception("Can not set region by scale with SRID = " +
                                mapSRS.getSRID());
        }
        // We have the length of an inch on the screen (in data view coordinate)
        double height = screeninchScale * canvas.getHeight() / SRS.getDPI();
        setDataWindowByHeight(centerX, centerY, height);
    }

    // ----------------------------------------------------------------
    // ACCESS METHODS
    // ----------------------------------------------------------------

    /**
     * Gets the map layer's SRID
     */
    public int getMapSrid() {
        return mapSrid;
    }

    /**
     * Sets the map layer's Srid
     */
    public void setMapSrid(int mapSrid) {
        this.mapSrid = mapSrid;
    }

    /**
     * Gets the geographic window specified by this map region.
     */
    public Rectangle2D getDataWindow() {
        return dataWindow;
    }


    /**
     * gets the transform that transforms before by after
     * */
    private AffineTransform getAppliedTransform(Rectangle2D before,
                                                Rectangle2D after) {
        // Returns null if either rectangle is null.
        if (before == null || after == null) {
            return null;
        } else {
            Point2D bul =
                new Point2D.Double(before.getMinX(), before.getMinY());
            Point2D bur =
                new Point2D.Double(before.getMaxX(), before.getMinY());
            Point2D bdl =
                new Point2D.Double(before.getMinX(), before.getMaxY());
            Point2D bc =
                new Point2D.Double(before.getCenterX(), before.getCenterY());
            Point2D aul = new Point2D.Double(after.getMinX(), after.getMinY());
            Point2D aur = new Point2D.Double(after.getMaxX(), after.getMinY());
            Point2D adl = new Point2D.Double(after.getMinX(), after.getMaxY());
            Point2D ac =
                new Point2D.Double(after.getCenterX(), after.getCenterY());
            double sX = aul.distance(aur) / bul.distance(bur);
            double sY = aul.distance(adl) / bul.distance(bdl);
            double tX = ac.getX() - bc.getX();
            double tY = ac.getY() - bc.getY();
            double angle =
                Math.atan2((aur.getY() - aul.getY()), (aur.getX() - aul.getX()));
            AffineTransform res = new AffineTransform();
            res.translate(tX + bc.getX(), tY + bc.getY());
            res.rotate(angle);
            res.scale(sX, sX);
            res.translate(-bc.getX(), -bc.getY());
            return res;
        }
    }

    /**
     * Sets the geographic window contained in this map region.
     */
    public void setDataWindow(Rectangle2D dataWindow){
        setDataWindow(dataWindow, 0);
    }

    /**
     * Sets the geographic window contained in this map region.
     */
    public void setDataWindow(Rectangle2D dataWindow, int zoomLevelDif) {

        // The old transform is captured before the change so the event carries both states; both
        // stay null on the first set.
        Rectangle2D oldWindow = getDataWindow();
        AffineTransform oldXFM = null;
        if (oldWindow != null) {
            oldXFM = getViewportTransform();
        }
        // Fires only when the stored window actually changed.
        if (setDataWindowQuietly(dataWindow, zoomLevelDif)) {
            fireStateChanged(new MapRegionEvent(this, oldXFM,
                                                getViewportTransform(),
                                                oldWindow, getDataWindow()));
        }
    }

    /**
     * Sets the data window quietly, i.e. without firing region event.
     * This can be used e.g. for calculating affected region for dhanges.
     * @return true if data window has been actually changed
     *
     * */
    boolean setDataWindowQuietly(Rectangle2D newDataWindow) {
        return setDataWindowQuietly(newDataWindow,0);
    }

    /**
     * Sets the data window quietly, i.e. without firing region event.
     * This can be used e.g. for calculating affected region for dhanges.
     * @return true if data window has been actually changed
     * */
    boolean setDataWindowQuietly(Rectangle2D newDataWindow, int zoomLevelDif) {
        if (newDataWindow != null) {
            double w, h, x, y;
            // Before layout the canvas has no size, so there is no aspect ratio and the window is
            // kept as given.
            if (canvas.getWidth() == 0 || canvas.getHeight() == 0) {
                //give up adjusting the window
                x = newDataWindow.getX();
                y = newDataWindow.getY();
                w = newDataWindow.getWidth();
                h = newDataWindow.getHeight();
            } else {
                //the window has been set to get some space around the data
                //so we want to got it "inside" the new data window
                double aspectRatio =
                    (double)canvas.getWidth() / canvas.getHeight();
                // Grows the narrower side so the requested area fits inside and the center is
                // kept. Example: canvas 400x200 (ratio 2) and a 100x100 request give 200x100.
                w = Math.max(newDataWindow.getWidth(),
                             newDataWindow.getHeight() * aspectRatio);
                h = w / aspectRatio;
                x = newDataWindow.getCenterX() - w / 2;
                y = newDataWindow.getCenterY() - h / 2;
            }
            newDataWindow = new Rectangle2D.Double(x, y, w, h);
            TileLayerConfig tileConfig = canvas.getTileLayerConfig();
            if (tileConfig != null) {
                int tileLayerSrid = tileConfig.getSrid();
                // Reprojects only when a window already exists. On the first set the window is
                // taken to be in the tile layer SRID.
                if (getDataWindow() != null &&
                    getDataWindowSrid() != tileLayerSrid) {
                    Rectangle2D dataWinInTileSrid =
                        CSTransformer.transform(newDataWindow,
                                                new int[] {getDataWindowSrid(),
                                                           tileLayerSrid });
                    if (dataWinInTileSrid == null) {
                        // todo: better than print a message...
                        System.err.println("Failed to transform data window to tile layer SRID: " +
                                           dataWindowSrid + " -> " +
                                           tileLayerSrid);
                        // On failure the window, SRIDs and transform are left as they were, and no
                        // event fires.
                        return false;
                    }
                    newDataWindow = dataWinInTileSrid;
                    // After reprojection, dataWindowSrid and mapSrid both hold the tile layer
                    // SRID.
                    setDataWindowSrid(tileLayerSrid);
                    //not sure if we should reset mapsrid, but 
                    //keep it same as DataWindowSrid
                    this.setMapSrid(tileLayerSrid);
                }
                // Snap the data window to closest scale's width/height
                int scaleId =
                    tileConfig.getClosestScaleID(newDataWindow, canvas.getHeight());
                // -1 means no matching scale, and the window is kept unsnapped.
                if (scaleId != -1) {
                    // Shifts by the requested level difference and clamps to 0..count-1. Example:
                    // closest level 5 with +1 gives 6, but the top level stays at count-1.
                    scaleId += zoomLevelDif;
                    scaleId = Math.max(0, scaleId);
                    scaleId =
                            Math.min(tileConfig.getZoomLevelCount() - 1, scaleId);

                    // The data extent the canvas covers at that level. Example: 800 px at 4 px per
                    // unit gives 200 units. Scaling about the center then yields exactly that
                    // size.
                    double nsw =
                            canvas.getWidth() / tileConfig.getPixelsPerXUnit(scaleId);
                    double nsh =
                            canvas.getHeight() / tileConfig.getPixelsPerYUnit(scaleId);
                    Rectangle2D snapWin =
                            zoomWindow(newDataWindow, null, nsw / newDataWindow.getWidth(),
                                       nsh / newDataWindow.getHeight());
                    if (snapWin != null) {
                        newDataWindow = snapWin;
                    }
                }
            }
        }
        // Equal coordinates count as no change, so the caller fires no event.
        Rectangle2D oldWindow = dataWindow;
        dataWindow = newDataWindow;
        // A null window clears dataWindow but leaves the viewport's data view as it was.
        if (newDataWindow != null) {
            xfm.setDataView(newDataWindow);
        }
        // Null to null is reported as unchanged.
        return ((dataWindow == null && oldWindow != null) ||
                (dataWindow != null && oldWindow == null) ||
                (oldWindow != null && !oldWindow.equals(dataWindow)));
    }

    /**
     * Gets the ID of the geographic system in which the geographic window
     * is defined.
     */
    public int getDataWindowSrid() {
        return dataWindowSrid;
    }

    /**
     * Sets the ID of the geographic system in which the geographic window
     * is defined.
     */
    public void setDataWindowSrid(int dataWindowSrid) {
        this.dataWindowSrid = dataWindowSrid;
    }

    /**
     * Gets the map scale. This currently returns a default scale of 1.0,
     * but eventually should handle non-linear scales correctly, and/or
     * allow user-defined scales.
     */
    public double getMapScale() {
        return 1;
    }

    /**
     * Gets the viewport transform that transforms data window coordinates to
     * device coordinates.
     */
    public AffineTransform getViewportTransform() {
        return xfm.getAffineTransform();
    }

    /**
     * Gets the transform difference between oldXFM and the current viewport
     * transform.
     */
    public AffineTransform getTransformDifference(AffineTransform oldXFM) {
        // Maps old device coordinates to new ones: inverse of the old transform, then the new one.
        // Null if either is missing or the old one cannot be inverted.
        AffineTransform newXFM = getViewportTransform();
        AffineTransform diff = null;
        if (oldXFM != null && newXFM != null) {
            try {
                diff = new AffineTransform(oldXFM.createInverse());
                diff.preConcatenate(newXFM);
            } catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
            }
        }

        return diff;
    }

    // ----------------------------------------------------------------
    // LISTENER METHODS
    // ----------------------------------------------------------------

    /**
     * Adds a ChangeListener to this map region. Whenever the data window
     * is changed a ChangeEvent will be passed to the listener.
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes the specified ChangeListener from this map region.
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Fires a MapRegionEvent to all listeners that were added using
     * addChangeLsitener().
     */
    protected void fireStateChanged(ChangeEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores class/listener pairs. Walking backwards notifies the last-added
        // listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ((ChangeListener)listeners[i + 1]).stateChanged(evt);
            }
        }
    }

    // ----------------------------------------------------------------
    // UTILITY METHODS
    // ----------------------------------------------------------------

    /**
     * Zooms in on the specified bounding box in screen coordinates.
     */
    public void zoomBox(Rectangle2D window) {
        // An empty box, e.g. a click without a drag, is ignored.
        if (window == null || 
            window.getWidth() == 0 || window.getHeight() == 0)
            return;
        try
        {
            // The device box is mapped back to data coordinates; setDataWindow then fits and snaps
            // it.
            Rectangle2D dWin = getViewportTransform().createInverse().createTransformedShape(window).getBounds2D();
            setDataWindow(dWin);
        }
        catch (NoninvertibleTransformException ex)
        {
           ex.printStackTrace();
        }
    }
    

    /**
     * Zooms the specified data window according to the given anchor and scale factors
     * @return the new data window in the specified SRS, or <code>null</code>
     * if an error occurred.
     */
    private Rectangle2D zoomWindow(Rectangle2D window, Point2D deviceAnchor,
                                   double xFactor, double yFactor) {
        AffineTransform at = null;
        // Defaults to the window center when no anchor is given.
        Point2D dataAnchor =
            new Point2D.Double(window.getCenterX(), window.getCenterY());
        if (deviceAnchor != null) {
            try {
                at = getViewportTransform().createInverse();
                // Converts the device anchor to data coordinates with the current viewport.
                at.transform(deviceAnchor, dataAnchor);
            } catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
                return null;
            }
        } else
        {
            at = new AffineTransform();
        }
        // setToTranslation overwrites the inverse, so at only holds
        // translate(a)·scale·translate(-a), which scales about the anchor. Example: x 0..100,
        // anchor 50, factor 2/3 gives about 16.67..83.33.
        at.setToTranslation(dataAnchor.getX(), dataAnchor.getY());
        at.scale(xFactor, yFactor);
        at.translate(-dataAnchor.getX(), -dataAnchor.getY());
        return at.createTransformedShape(window).getBounds2D();
    }

    /**
     * Zooms in on the center of the map.
     */
    public void zoomIn() {
        zoomIn(null);
    }

    /**
     * Zooms in towards the given anchor
     */
    public void zoomIn(Point2D deviceAnchor) {
        // A factor below 1 shrinks the window; level +1 moves one tile level deeper.
        zoom(deviceAnchor, 2 / 3., 1);
    }

    /**
     * Zooms out on the center of the map.
     */
    public void zoomOut() {
        zoomOut(null);
    }

    /**
     * Zooms out from the given anchor
     */
    public void zoomOut(Point2D deviceAnchor) {
        // The inverse of zoomIn: grow by 3/2 and go one tile level up.
        zoom(deviceAnchor, 3 / 2., -1);
    }

    /**
     * Zoom with factor, level is the diff of zoom level
     */
    public void zoom(Point2D deviceAnchor, double factor, int level) {
        if (getDataWindow() == null) {
            return;
        }
        Rectangle2D zoomedWindow = null;
        TileLayerConfig tlConfig = canvas.getTileLayerConfig();
        // With tile layers the anchor and factor are ignored. Only the level difference applies,
        // snapped about the window center.
        if (tlConfig != null) {
            // with a tile layer, keep the data window and let the zoom level difference snap it
            zoomedWindow = getDataWindow();
        } else {
            zoomedWindow =
                    zoomWindow(getDataWindow(), deviceAnchor, factor, factor);
        }
        if (zoomedWindow == null) {
            return;
        }
        setDataWindow(zoomedWindow, level);
    }

    public void pan(int tx, int ty) {
        if (dataWindow == null) {
            return;
        }
        double xl = dataWindow.getMinX();
        double yl = dataWindow.getMinY();
        double w = dataWindow.getWidth();
        double h = dataWindow.getHeight();
        // Converts the pixel offset to data units. Example: 1000 units over 500 px is 2 units per
        // pixel, so tx 10 moves the window 20 units.
        double xRes = dataWindow.getWidth() / canvas.getWidth();
        double yRes = dataWindow.getHeight() / canvas.getHeight();
        double translateX = xRes * tx;
        double translateY = yRes * ty;
        setDataWindow(new Rectangle2D.Double(xl + translateX, yl + translateY, w,
                                             h));
    }
    /**
     * sets the SRS
     */

    public void setSRS(SRS srs) {

        mapSRS = srs;
    }

    /**
     * Gets the SRS
     */
    public SRS getSRS() {
        return mapSRS;
    }


    /**
     * This implementation could not take into account the changes of non-linearity
     * at different parts of the scale. For the time beign it is used for the Ratio Bar
     */

    public double getCurrentRatioScale() {
        if (mapSRS == null || dataWindow == null ) {
            return Double.NaN;
        }
        //first get the map scale
        double inches = (double)canvas.getHeight() / SRS.getDPI();
        double inchesScale = this.dataWindow.getHeight() / inches;
        double centerX = this.dataWindow.getCenterX();
        double centerY = this.dataWindow.getCenterY();
        Point2D center = new Point2D.Double(centerX, centerY);
        double rscale = mapSRS.getRatioScale(inchesScale, center);
        // getRatioScale signals failure with -1, which is mapped to NaN like the missing-SRS case.
        if (rscale != -1)
            return rscale;
        else
            return Double.NaN;
    }

    
    public int getUserSrid() {
        return userSrid;
    }
     
    /**
     * Sets a SRID other than map 
     * @param userSrid
     */
    public void setUserSrid(int userSrid) {
        this.userSrid = userSrid;
    }
}
