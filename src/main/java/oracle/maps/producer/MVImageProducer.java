/*
 * Renders a list of MapViewer themes into one transparent map image for a layer and exposes it as
 * a single cached image object. Callers register theme layers with addMVThemeLayer, then loadData
 * starts a SwingWorker whose constructor builds a fresh client from the canvas size, the layer
 * SRID, the theme list and the query box. Its background step runs the request and stores the
 * image and its extent in cachedData and mbr. It then publishes, so process notifies the layer on
 * the event thread. getData and getDataMBR read that shared state, clear resets it, and abortLoad
 * cancels the running worker.
 */
package oracle.maps.producer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import oracle.lbs.mapclient.MapViewer;
import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.DataProducer;
import oracle.maps.core.GeoDataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MVThemeLayer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegion;
import oracle.maps.geoobject.ImageObject;
import oracle.maps.layer.MVImageLayer;
import oracle.maps.layer.ui.ProgressIndicatorLayer;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.AbstractDataSetLayer;

public class MVImageProducer implements  GeoDataProducer {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    
    /**
     * Server location and data source name; if either is null, initMapViewerObject returns null
     * and a load makes no request.
     */
    private String mapviewerURL = null;
    private String mapviewerDSRC = null;
    
    /**
     * Owning layer: it supplies the canvas (size, progress indicator, data window, change
     * listener), the SRID used for requests, and the callbacks told of results or errors.
     */
    private Layer layer = null;
    
    //Themes to render.
    private ArrayList<MVThemeLayer> layers = new ArrayList<MVThemeLayer>();
    /**
     * After a successful load this holds exactly one ImageObject; otherwise it is null. The worker
     * thread writes it and getData reads it.
     */
    private GeoObject[] cachedData = null;
    /**
     * Extent of the cached image as reported by the server; null when there is no image or the
     * server returned no extent.
     */
    private Rectangle2D mbr = null;
    
    /**
     * Worker from the latest loadData call. Each call replaces it, and abortLoad acts only on the
     * worker held here.
     */
    protected SwingWorker worker = null;
    /**
     * While true, exceptions inside the worker are not passed to the layer's onDataException.
     */
    protected boolean ignoreException = false;
    
  
    /**
     * Constructor.
     * 
     * @param layer Current Layer instance.
     * @param mapviewerURL  mapviewer URL.
     * @param mapviewerDSRC mapviewer data source name.
     */
    public MVImageProducer(Layer layer, String mapviewerURL, String mapviewerDSRC){
       this.layer = layer;
       this.mapviewerURL = mapviewerURL;
       this.mapviewerDSRC = mapviewerDSRC;
       initMapViewerObject();
    }
    
    /**
     * Creates a new client for a transparent 500 by 500 image, or returns null when URL or data
     * source is missing. Each worker calls this to get its own client, so loads never share one.
     */
    private MapViewer initMapViewerObject(){
        if (mapviewerURL == null || mapviewerDSRC == null)
            return null;
        
        MapViewer mapViewer = new MapViewer(mapviewerURL);
        mapViewer.setDataSourceName(mapviewerDSRC);
        mapViewer.setImageFormat(9);
        mapViewer.setDeviceSize(new Dimension(500,500));
        mapViewer.setBackgroundTransparent(true);
        
        return mapViewer;
    }
  
    @Override
    public GeoObject[] getData() {
      // Returns the cached array itself, which stays null until a load stores an image.
      return cachedData;
    }
    
    @Override
    public void clear() {
        cachedData = null;
        mbr = null;
    }
    
    /**
     * The target SRID cannot be set here; getTargetSRID reports the layer's SRID instead.
     */
    @Override
    public void setTargetSRID(int srid) {
    }
    
    @Override
    public int getTargetSRID() {
      return layer.getSRID();
    }
    
    /**
     * Removes the client's themes and dynamic styles and unsets its base map. Any exception is
     * swallowed so request building goes on.
     */
    private void clear(MapViewer mapViewer) {
        
        if (mapViewer == null)
            return;
        
        try {
            mapViewer.deleteAllThemes();
            mapViewer.removeAllDynamicStyles();
            mapViewer.setBaseMapName(null);
        } catch (Exception ex) {
        }
    }
    
    @Override
    public Rectangle2D getDataMBR() {
      return mbr;
    }

    @Override
    public void loadData(Rectangle2D queryWin, int qwSrid) {
        // With no theme layers the cache is emptied and no worker starts, so the layer gets no
        // onDataReady call for this load.
        if (layers.size() == 0) {
            cachedData = null;
            mbr = null;
            return;
        }
        //Use swingworker Thread.
        worker = new MVImageProducer.ImageGetterThread(queryWin, qwSrid, this);
        // The canvas listens to the worker's property changes, which carry the progress text and
        // indeterminate flag fired in doInBackground.
        worker.addPropertyChangeListener(layer.getCanvas());
        // The worker's constructor has already built the whole request on this thread; execute
        // only schedules doInBackground.
        worker.execute();
    }
    
    @Override
    public void loadData(Area queryArea, int qwSrid) {
      // A non-rectangular area is loaded as its bounding rectangle.
      loadData(queryArea.getBounds2D(), qwSrid);
    }

    @Override
    public void abortLoad() {
        // After a cancel, the isCancelled check that follows the request clears the cache instead
        // of publishing the image.
        if (worker!=null && worker.isDone()==false) {
            worker.cancel(true);
        }
    }
    
    /**
     * This method converts the MVThemeLayer list into a MapViewer request.
     */
    private void buildRequest(MapViewer mapViewer) {
        
        // Upper-cased names of topologies that already have a debug theme, so each topology gets
        // one debug theme however many themes refer to it.
        ArrayList<String> topologies = new ArrayList<String>();
        // Request timeout given to every theme that the switch handles.
        long themeRequestTimeout = 10000L;
        
        // Starts from an empty request so only entries from the current list are sent.
        clear(mapViewer);
        
        if (layers.size() > 0) {
        
            // Entries are added to the request in list order.
            for (MVThemeLayer themeLayer : layers) {
          
                ThemeDescriptor td = themeLayer.getThemeDescriptor();
                // Disabled themes add nothing, not even the timeout and workspace settings.
                if (td.enabled == false)
                    continue;
                
                int type = td.type;
                String query = "";
                StyleModel renderStyle = null;
                switch (type) {
                    case 0:
                        // This branch names a base map instead of adding a theme; a later entry of
                        // this type replaces an earlier one.
                        mapViewer.setBaseMapName(td.name);
                        break;
                    
                    case 1:
                        mapViewer.addPredefinedTheme(td.name);
                        break;
                    
                    case 2:
                        // For spatial column GEOM, label column NAME, table ROADS and condition X
                        // > 0, this builds "select GEOM,NAME from ROADS where X > 0". The label
                        // column and the where clause are left out when null.
                        query = "select " + td.spatialColumn;
                        if (td.labelColumn != null) {
                            query += "," + td.labelColumn;
                        }
                        query += " from " + td.featureTableName;
                        if (td.WFS_queryCondition != null) {
                            query += " where " + td.WFS_queryCondition;
                        }
                        mapViewer.addJDBCTheme(mapviewerDSRC, td.name, query, 
                                               td.spatialColumn, 
                                               String.valueOf(td.SRID), 
                                               td.renderStyleName, 
                                               td.labelColumn, 
                                               td.labelStyleName, 
                                               false);
                        
                        // The named style is looked up locally and sent with the request as a
                        // dynamic style. When the lookup returns null, the default render style is
                        // sent.
                        renderStyle = StyleModelUtils.getStyleModel(td.renderStyleName);
                        if (renderStyle == null)
                            renderStyle = StyleModelUtils.getDefaultRenderStyle();
                        mapViewer.addStyle(renderStyle.getName(), renderStyle);
                        
                        // A label style is only needed when the theme has a label column to label
                        // with.
                        if (td.labelColumn != null) {
                            StyleModel labelStyle =
                                StyleModelUtils.getStyleModel(td.labelStyleName);
                            if (labelStyle == null)
                                labelStyle = StyleModelUtils.getDefaultLabelStyle();
                            mapViewer.addStyle(labelStyle.getName(), labelStyle);
                        }
                      
                        break;
                    case 7:
                        renderStyle = StyleModelUtils.getStyleModel(td.renderStyleName);
                        if (renderStyle == null)
                            renderStyle = StyleModelUtils.getDefaultRenderStyle();
                        mapViewer.addStyle(renderStyle.getName(), renderStyle);
                        
                        if (td.labelColumn != null) {
                            StyleModel labelStyle =
                                StyleModelUtils.getStyleModel(td.labelStyleName);
                            if (labelStyle == null)
                                labelStyle = StyleModelUtils.getDefaultLabelStyle();
                            mapViewer.addStyle(labelStyle.getName(), labelStyle);
                        }

                        // A debug-only theme is added under its name plus _TP, using just the
                        // render style and, when there is a label column, the label style; no
                        // feature query is built.
                        if (td.isDebugTheme) {
                            String labelStyleName = null;
                            if (td.labelColumn != null)
                                labelStyleName = td.labelStyleName;
                            mapViewer.addTopologyDebugTheme(mapviewerDSRC, td.name + "_TP", td.topologyName, 
                                                            String.valueOf(td.SRID), null,
                                                            null, 8, null, null, null,
                                                            td.renderStyleName, labelStyleName, false);
                            
                        } else {
                            query = "select " + td.spatialColumn;
                            if (td.labelColumn != null) {
                                query += "," + td.labelColumn;
                            }
                            query += " from " + td.featureTableName;
                            if (td.WFS_queryCondition != null) {
                                query += " where " + td.WFS_queryCondition;
                            }
                            mapViewer.addTopologyTheme(mapviewerDSRC, td.name, query, 
                                                       td.topologyName, 
                                                       td.featureTableName, td.spatialColumn, 
                                                       String.valueOf(td.SRID), 
                                                       td.renderStyleName, td.labelColumn, 
                                                       td.labelStyleName, false);
                        
                            //Only add the debug theme for the first theme of each topology.
                            if ((td.nodeStyle != null || td.linkStyle != null ||
                                 td.faceStyle != null) &&
                                !topologies.contains(td.topologyName.toUpperCase())) {
                            
                                topologies.add(td.topologyName.toUpperCase());
                                mapViewer.addTopologyDebugTheme(mapviewerDSRC, td.name + "_TP", td.topologyName, 
                                                                String.valueOf(td.SRID), td.linkStyle,
                                                                null, 8, td.edgeLabelStyle, td.nodeStyle, td.nodeLabelStyle, 
                                                                td.faceStyle, td.faceLabelStyle, false);
                            
                                // Each element style has its own fallback: marker style for nodes,
                                // line style for links, render style for faces, and the default
                                // label style for each label.
                                if (td.nodeStyle != null) {
                                    StyleModel nodeStyle = StyleModelUtils.getStyleModel(td.nodeStyle);
                                    if (nodeStyle == null)
                                        nodeStyle = StyleModelUtils.getDefaultMarkerStyle();
                                    mapViewer.addStyle(nodeStyle.getName(), nodeStyle);
                              
                                    if (td.nodeLabelStyle != null) {
                                        StyleModel nodeLabelStyle = 
                                            StyleModelUtils.getStyleModel(td.nodeLabelStyle);
                                        if (nodeLabelStyle == null)
                                            nodeLabelStyle = StyleModelUtils.getDefaultLabelStyle();
                                        mapViewer.addStyle(nodeLabelStyle.getName(), nodeLabelStyle);
                                    }
                                }
                            
                                if (td.linkStyle != null) {
                                    StyleModel edgeStyle = StyleModelUtils.getStyleModel(td.linkStyle);
                                    if (edgeStyle == null)
                                        edgeStyle = StyleModelUtils.getDefaultLineStyle();
                                    mapViewer.addStyle(edgeStyle.getName(), edgeStyle);
                                
                                    if (td.edgeLabelStyle != null) {
                                        StyleModel edgeLabelStyle = 
                                            StyleModelUtils.getStyleModel(td.edgeLabelStyle);
                                        if (edgeLabelStyle == null)
                                            edgeLabelStyle = StyleModelUtils.getDefaultLabelStyle();
                                        mapViewer.addStyle(edgeLabelStyle.getName(), edgeLabelStyle);
                                    }
                                }
                            
                                if (td.faceStyle != null) {
                                    StyleModel faceStyle = StyleModelUtils.getStyleModel(td.faceStyle);
                                    if (faceStyle == null)
                                        faceStyle = StyleModelUtils.getDefaultRenderStyle();
                                    mapViewer.addStyle(faceStyle.getName(), faceStyle);
                                
                                    if (td.faceLabelStyle != null) {
                                        StyleModel faceLabelStyle = 
                                            StyleModelUtils.getStyleModel(td.faceLabelStyle);
                                        if (faceLabelStyle == null)
                                            faceLabelStyle = StyleModelUtils.getDefaultLabelStyle();
                                        mapViewer.addStyle(faceLabelStyle.getName(), faceLabelStyle);
                                    }
                                }
                            //end if
                            } 
                        }
                        break;
                    case 9:
                        // Besides adding the tile theme, this makes the request snap to a cached
                        // zoom level; the flag stays set for the rest of the request.
                        mapViewer.addMapTileTheme(td.name, mapviewerDSRC, td.cacheMapSource, true);
                        mapViewer.setSnapToCachedZoomLevel(true);
                        break;
                    
                    case 12:
                     
                        // The query is built the same way as for the branch that adds a JDBC
                        // theme.
                        query = "select " + td.spatialColumn;
                        if (td.labelColumn != null) {
                            query += "," + td.labelColumn;
                        }
                        query += " from " + td.featureTableName;
                        if (td.WFS_queryCondition != null) {
                            query += " where " + td.WFS_queryCondition;
                        }
                        mapViewer.addAnnotationTextTheme(mapviewerDSRC, td.name, 
                                                         query, 
                                                         td.featureTableName, 
                                                         td.spatialColumn, 
                                                         String.valueOf(td.SRID), 
                                                         td.renderStyleName, false);
                        
                        if (td.labelColumn != null) {
                            // Here the label column becomes the annotation text expression rather
                            // than a label.
                            mapViewer.setAnnoTextThemeExpressionColumn(td.name, td.labelColumn);
                        }
                      
                        // Unlike the branches above, a style is registered only when a render
                        // style name is given.
                        if (td.renderStyleName != null) {
                            renderStyle = StyleModelUtils.getStyleModel(td.renderStyleName);
                            if (renderStyle == null)
                                renderStyle = StyleModelUtils.getDefaultRenderStyle();
                            mapViewer.addStyle(renderStyle.getName(), renderStyle);
                        }
                        
                        break;

                    default:
                        // Unrecognised types are skipped entirely, including the timeout and
                        // workspace settings below.
                        continue;
                }
                
                // Every handled entry gets the same timeout and its own workspace, both keyed by
                // td.name.
                mapViewer.setThemeRequestTimeout(td.name, themeRequestTimeout);
                mapViewer.setThemeWorkspace(td.name, td.workspaceName);
          } 
       }
    }
    
    @Override
    public Layer getLayer() {
        return layer;
    }

    @Override
    public void setLayer(Layer layer) {
        // The cast makes any layer that is not an MVImageLayer fail here with a
        // ClassCastException.
        this.layer = (MVImageLayer)layer;
    }

    /**
     * This method is used to add a MVThemeLayer instance into the current 
     * data producer.
     *
     * @param layer A MVThemeLayer instance. 
     */
    public void addMVThemeLayer(MVThemeLayer layer) {
        // Duplicates are not checked, so the same theme layer can be in the list twice.
        layers.add(layer);
    }
    
    /**
     * This method is to remove a MVThemeLayer instance from the current 
     * data producer.
     *
     * @param layer A MVThemeLayer instance. 
     */
    public void removeMVThemeLayer(MVThemeLayer layer) {
        // Removes only the first equal entry.
        layers.remove(layer);
    }
    
    /**
     * This method is to remove all of MVThemeLayer instances from 
     * the current data producer.
     *
     */
    public void clearMVThemeLayers() {
        // After this, loadData empties the cache and starts no worker.
        layers.clear();
    }

    //SwingWorker thread to retrieve the image using the client API.
    private class ImageGetterThread
        extends SwingWorker<Void, Image> {

        private DataProducer parent;
        
        /**
         * Client built for this load alone. It is null when URL or data source is missing, and
         * then doInBackground returns at once.
         */
        MapViewer mapViewer = null;
        
        /**
         * Runs on the thread that calls loadData, so the canvas size, layer SRID and theme list
         * are read there, before the background step.
         */
        public ImageGetterThread(Rectangle2D queryWindow, int qwSrid, 
                                 DataProducer parent) {
         
            this.parent = parent;
            mapViewer = initMapViewerObject();
            if (mapViewer == null)
                return;
            
            //Device size = canvas size.
            MapCanvas canvas = layer.getCanvas();
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // Replaces the 500 by 500 default set in initMapViewerObject.
            mapViewer.setDeviceSize(new Dimension(w,h));
            // The map is requested in the layer's SRID, while the query box below carries its own
            // qwSrid.
            mapViewer.setMapRequestSRID(layer.getSRID());
            
            //Prepare MVREQ.
            buildRequest(mapViewer);
            
            //Setup the request window.
            if (queryWindow == null)
                mapViewer.setFullExtent();
            else
                mapViewer.setBox(queryWindow.getMinX(), 
                                 queryWindow.getMinY(), 
                                 queryWindow.getMaxX(), 
                                 queryWindow.getMaxY(), qwSrid, true);
        }

        @Override
        protected Void doInBackground() {
            // Records whether taskStarted ran, so that finally calls taskCompleted only to match
            // it.
            boolean started = false;
            try {
                if (mapViewer == null)
                    return null;
                
                // A load cancelled before it starts empties the cache and returns without sending
                // a request.
                if (isCancelled()) {
                    clear();
                    return null;
                }
                
                // These events reach the listeners added in loadData, the canvas among them.
                getPropertyChangeSupport().firePropertyChange("progressString", null, 
                                                              MessagesBundle.getMessage("Progressbar_loadingmvimage"));
                getPropertyChangeSupport().firePropertyChange("progressIndeterminate", null, true);
                
                log.info("Image Data loading: started...");
                ProgressIndicatorLayer prog = layer.getCanvas().getProgressIndicator();
                if (prog != null) {
                    prog.taskStarted();
                    started = true;
                }

                long t1 = System.currentTimeMillis();
                //Invoke client api.
                String req = mapViewer.getMapRequestString();
                log.finest("MapViewer request:\n" + req);
                mapViewer.run();
                
                long t2 = System.currentTimeMillis();
                log.info("Image Data loading: finished after " + (t2 - t1) + " ms.");
                
                //Cache the data.
                Image img = mapViewer.getGeneratedMapImage();
                // A null image empties both cache fields; a non-null image becomes the single
                // cached object.
                if (img != null) {
                    ImageObject imgObj = new ImageObject("image", img);
                    cachedData = new GeoObject[1];
                    cachedData[0] = imgObj;
                    // The extent arrives as minX, minY, maxX, maxY. For example, {10, 20, 30, 50}
                    // becomes a rectangle at (10, 20) with width 20 and height 30.
                    double[] imgmbr = mapViewer.getMapMBR();
                    if (imgmbr != null)
                        mbr = new Rectangle2D.Double(imgmbr[0], imgmbr[1], (imgmbr[2] - imgmbr[0]), (imgmbr[3] - imgmbr[1]));
                    else
                        mbr = null;

                    //Compare the image extent with the current data window.
                    if (mbr != null) {
                        MapRegion region = layer.getCanvas().getMapRegion();
                        Rectangle2D cw = region.getDataWindow();
                        if (cw != null) {
                            // The tolerance is 1% of the shorter side of the canvas data window.
                            // For a 200 by 100 window it is 1.0, so the extents count as different
                            // when width, height, min x or min y is off by more than 1.0.
                            double tol = Math.min(cw.getHeight(), cw.getWidth()) * 0.01;
                            double dw = Math.abs(mbr.getWidth() - cw.getWidth());
                            double dh = Math.abs(mbr.getHeight() - cw.getHeight());
                            double dx = Math.abs(mbr.getMinX() - cw.getMinX());
                            double dy = Math.abs(mbr.getMinY() - cw.getMinY());
                            if (dw > tol || dh > tol || dx > tol || dy > tol) {
                            
                            }
                        }
                    }
                } else {
                    cachedData = null;
                    mbr = null;
                }
                
                // A cancel during the request empties the cache again. Otherwise publish schedules
                // process on the event thread, even when img is null.
                if (isCancelled()) {
                    clear();
                } else {
                    publish(img);
                }
            
            } catch (Exception ex) {
                // Errors go to whichever callback the layer type offers; other layer types get no
                // report.
                if (!ignoreException) {
                    if (layer instanceof AbstractDataSetLayer)
                        ((AbstractDataSetLayer)layer).onDataException(MVImageProducer.this, ex);
                    else if (layer instanceof MVImageLayer)
                        ((MVImageLayer)layer).onDataException(ex);
                }
            } finally {
                // Runs on success, failure and early return alike, keeping the progress
                // indicator's start and completion calls paired.
                ProgressIndicatorLayer prog = layer.getCanvas().getProgressIndicator();
                if (started && prog != null)
                    prog.taskCompleted();
            }
            
            return null;
        }
        
        //This method works in EDT.
        @Override
        protected void process(List<Image> list) {
          // The published images are not used; the layer is only told that data is ready, while
          // the image stays in cachedData and its extent in mbr.
          if (layer instanceof AbstractDataSetLayer)
              ((AbstractDataSetLayer)layer).onDataReady(MVImageProducer.this, null);
          else if (layer instanceof MVImageLayer)
              ((MVImageLayer)layer).onDataReady();
        }
    }
  

    
}
