/*
 * Base for producers that fetch vector features over HTTP from a MapViewer data server and parse
 * them into cached GeoObjects. Subclasses supply generateRequestUrl. loadData builds the URL on
 * the calling thread, interrupts any earlier DataGetterThread and starts a new one. That thread
 * downloads the gzipped XML response, parses it, and stores the result only while it is still the
 * current, uninterrupted thread. getterThread, ignoreException and cachedData are shared between
 * the caller and these threads; abortLoad interrupts the current thread and keeps its failure out
 * of the log.
 */
package oracle.maps.producer;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.maps.core.DataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.geoobject.WorkSpace;
import oracle.maps.layer.ui.ProgressIndicatorLayer;
import oracle.maps.util.MDSClientUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.HttpConnection;

/**
 * SDOAbstractVectorProducer is the base class of getting vector geometry from
 * Oracle MapViewer via a data source.
 */

public abstract class SDOAbstractVectorProducer implements SDODataProducer {
    private final static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    protected Layer layer;
    /**
     * Target SRID reported until setTargetSRID changes it.
     */
    protected int targetSrid = 8307;
    protected Rectangle2D currentDataMBR;
    protected String mapViewerUrl;
    protected String mapViewerDataSource;
    protected String themeName;
    /**
     * Null until a load finishes storing its result, and again after clear.
     */
    protected GeoObject[] cachedData;
    /**
     * The only thread allowed to store a result; the stores in run check it under the instance
     * lock.
     */
    protected volatile Thread getterThread = null;
    /**
     * Keeps a failure out of the log. abortLoad sets it and each loadData resets it.
     */
    protected volatile boolean ignoreException = false;
    
    //target workspace
    protected WorkSpace workspace = null;
   
    @Override
    public void setTargetWorkspace(WorkSpace workspace) {
        this.workspace = workspace;
    }
    
    @Override
    public WorkSpace getTargetWorkspace() {
        return workspace;
    }

    @Override
    public GeoObject[] getData() {
        return cachedData;
    }

    @Override
    public void clear() {
        // clear the cached data
        cachedData = null;
    }

    @Override
    public void setTargetSRID(int srid) {
        // set the target srid
        targetSrid = srid;
    }

    @Override
    public int getTargetSRID() {
        return targetSrid;
    }

    @Override
    public Rectangle2D getDataMBR() {
        return currentDataMBR;
    }

    @Override
    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    @Override
    public Layer getLayer() {
        // return the target layer
        return layer;
    }

    public String getMapViewerDataSource() {
        return mapViewerDataSource;
    }
    
    public void setMapViewerDataSource(String mapViewerDataSource) {
        this.mapViewerDataSource = mapViewerDataSource;
    }
    
    public String getMapViewerUrl() {
        return mapViewerUrl;
    }
    
    public void setMapViewerUrl(String mapViewerUrl) {
       // The URL is normalized before it is stored rather than kept as given.
       checkUrl(mapViewerUrl);
    }
    
    /**
     * A URL that ends with /mapviewer is kept as is. Otherwise everything after the first
     * /mapviewer is cut, so host/mapviewer/omserver becomes host/mapviewer. A URL without
     * /mapviewer is stored unchanged, and a null argument throws NullPointerException.
     */
    private void checkUrl(String mvUrl) {
        
       if (mvUrl.endsWith("/mapviewer"))
          this.mapViewerUrl = mvUrl;
       else {
            int idx = mvUrl.indexOf("/mapviewer");
            this.mapViewerUrl = idx < 0 ? mvUrl : mvUrl.substring(0, idx + "/mapviewer".length());
       }
    }
    
    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    /**
     * Triggers an asynchronous data load.
     */
    @Override
    public void loadData(Rectangle2D queryWin, int qwSrid) {
        // The request URL is generated here, on the calling thread, before the previous thread is
        // interrupted.
        DataGetterThread t = new DataGetterThread(queryWin, this);
        // This lock pairs with the one around the store in run. Once getterThread has moved on, an
        // older thread's check fails and it cannot overwrite the newer result.
        synchronized (this) {
            if (getterThread != null)
                getterThread.interrupt();
            // Clears any flag set by abortLoad so that failures of the new load are logged.
            ignoreException = false;
            getterThread = t;
        }
        t.start();
    }

    @Override
    public void loadData(Area queryArea, int qwSrid) {
        loadData(queryArea.getBounds2D(), qwSrid);
    }

    @Override
    public void abortLoad() {
        if (getterThread != null) {
            // The flag is set before the interrupt, so the interrupted thread's failure is not
            // logged.
            ignoreException = true;
            getterThread.interrupt();
        }
    }
    
    protected abstract String generateRequestUrl(Rectangle2D queryWindow);

    // the DataGetterThread class
    protected class DataGetterThread extends Thread {
        private DataProducer parent;
        private String requestUrl;

        public DataGetterThread(Rectangle2D queryWindow, DataProducer parent) {
            this.parent = parent;
            // Calls the subclass's generateRequestUrl, so that method runs on the thread that
            // calls loadData.
            requestUrl = generateRequestUrl(queryWindow);
        }

        @Override
        public void run() {
            try {
                log.info("Data loading: started...");
                ProgressIndicatorLayer prog = layer.getCanvas().getProgressIndicator();
                prog.taskStarted();
                long t1 = System.currentTimeMillis();
                log.finest("Request: " + requestUrl);
                HttpConnection conn = new HttpConnection();
                conn.connect(requestUrl);
                String jsessionid =
                    layer.getProperty("oracle.lbs.mapviewer.jsessionID");
                // A non-blank session id taken from the layer is sent as the JSESSIONID cookie.
                if (jsessionid != null && !jsessionid.trim().isEmpty())
                    conn.setRequestProperty("Cookie",
                                            "JSESSIONID=" + jsessionid);
                long responseStart = System.currentTimeMillis();
                String response = conn.getGZIPXMLResponse();
                long responseEnd = System.currentTimeMillis();
                // The parsed response of the latest load replaces cachedData wholesale and
                // is parsed against currentDataMBR.
                GeoObject[] data =
                        MDSClientUtils.parseMDSResponse(response, layer, currentDataMBR);
                synchronized (SDOAbstractVectorProducer.this) {
                    // A superseded or interrupted thread parses its response but leaves cachedData
                    // untouched.
                    if (getterThread == this && !isInterrupted())
                        cachedData = data;
                }

                long t2 = System.currentTimeMillis();
                log.info("Data loading from server: " + (responseEnd - responseStart) + " ms.");
                log.info("Data parsing: " + (t2 - responseEnd) + " ms.");
                log.info("Data loading total time " + (t2 - t1) + " ms.");
                if (!isInterrupted()) {
                }
            } catch (Exception ex) {
                // A failure is logged only when the load was not aborted and this thread is still
                // the current one.
                if (!ignoreException && getterThread == this) {
                    log.log(Level.WARNING, "Data loading failed", ex);
                    
                }
                return;
            } finally {
                // Also runs after the return in the catch block, so every taskStarted gets a
                // matching taskCompleted.
                ProgressIndicatorLayer prog = layer.getCanvas().getProgressIndicator();
                prog.taskCompleted();
            }
        }
    }
}
