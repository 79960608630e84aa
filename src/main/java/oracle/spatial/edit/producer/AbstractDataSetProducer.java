/*
 * Loads map features for one data-set layer in the background, and fetches only the parts of a
 * requested area that are neither loaded nor already being loaded. loadData works out that
 * remainder, marks it in loadingArea and starts a DataGetterWorker. The worker runs doLoad, which
 * asks the subclass for its SQL through buildQuery and getSpatialType and hands the query to the
 * data access object. Features pass through the shared readyFeatures vector to publish, then reach
 * the layer in batches through onDataReady on the Swing event thread. When the worker ends, its
 * region leaves loadingArea and joins loadedArea on success; on failure it is only released.
 */
package oracle.spatial.edit.producer;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import oracle.maps.core.GeoDataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;

public abstract class AbstractDataSetProducer implements GeoDataProducer {
    
    private static final Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    
    protected BufferedImage img = null;
    
    /**
     * Union of regions whose load finished without error. Together with loadingArea it is guarded
     * by this producer's monitor, which loadData, the getters and the worker all lock.
     */
    protected Area loadedArea = new Area();
    protected Area loadingArea = new Area();
    
    protected AbstractDataSetLayer layer = null;
    
    /**
     * Hand-off queue between the data access object and the worker's publish callback; each call
     * of that callback removes the element at index 0.
     */
    protected final Vector<AbstractFeature> readyFeatures = new Vector(1);
    
    protected AbstractDataSetProducer(AbstractDataSetLayer layer) {
        this.layer = layer;
    }
    
    /**
     * @see GeoDataProducer#getLayer
     */
    public Layer getLayer() {
        return layer;
    }
    
    /**
     * @see GeoDataProducer#setLayer
     */
    public void setLayer(Layer layer) {
        this.layer = (AbstractDataSetLayer)layer;
    }
    
    /**
     * Data is delivered to the layer through onDataReady, not through this method.
     */
    public GeoObject[] getData() {
        return null;
    }
    
    public void clear() {
    }

    /**
     * @see GeoDataProducer#abortLoad
     */
    public void abortLoad() {
    }

    /**
     * @see GeoDataProducer#setTargetSRID
     */
    public void setTargetSRID(int newSRID) {
    }

    
    /**
     * @see GeoDataProducer#getTargetSRID
     */
    public int getTargetSRID() {
        // The value follows the canvas's current data window, so setTargetSRID, which is empty,
        // has no effect on it.
        return layer.getCanvas().getMapRegion().getDataWindowSrid();
    }
    
    
    /**
     * This producer does not know any DataMBR
     * @see GeoDataProducer#getDataMBR
     */
    public Rectangle2D getDataMBR() {
       return null;
    }
    

    
    /**
     * @see GeoDataProducer#loadData
     */
    public void loadData(Rectangle2D qw, int qrySRID) {
        // Wraps the rectangle in an Area so that both overloads share the subtraction logic.
        loadData(new Area(qw),qrySRID);
    }
    
    
    /**
     * @see GeoDataProducer#loadData
     */
    public synchronized void loadData(Area qa,  int qrySRID) {
                
        AbstractDataAccessObject dao = 
            layer.getDataSource().getDataAccessObject();
        // Without a data access object the request is dropped before loadingArea is touched.
        if ( dao == null ) {
            return;
        }
        
        // Works on a copy so the subtractions leave the caller's Area unchanged.
        Area queryArea = new Area(qa);
        
        /**
         * subtract loaded area before forwarding request
         */
        queryArea.subtract(loadedArea);       
        // Example: with loadedArea covering x 0..10 and loadingArea covering x 10..12, a request
        // for x 5..15 over the same y range leaves only x 12..15 to fetch.
        queryArea.subtract(loadingArea);
        
        if (queryArea.isEmpty()) {
            return;
        }
        
        // The region is marked as loading before the worker starts, so a repeated or overlapping
        // request that arrives before completion subtracts it and does not fetch it again.
        loadingArea.add(queryArea);
        

        SwingWorker worker = new DataGetterWorker(queryArea,qrySRID,dao);
        // The canvas receives the worker's property change events, including state, progress and
        // the progressString fired on error.
        worker.addPropertyChangeListener(layer.getCanvas());
        worker.execute();        
    }
    
    /**
     * Returns the live field rather than a copy; the worker changes it under the same lock.
     */
    public synchronized Area getLoadedArea() {
        return loadedArea;
    }

    public synchronized Area getLoadingArea() {
        return loadingArea;
    }    
      
    protected abstract String buildQuery(Area queryArea, int qrySRID);
    
    protected abstract String getSpatialType();
    
    /**
     * Runs on the worker thread. It opens a connection that the caller must close, as
     * DataGetterWorker does in its finally block.
     */
    protected void doLoad(Callable callable, PropertyChangeSupport propSupport,
        Area queryArea, int qrySRID, AbstractDataAccessObject dao) 
        throws Exception, MDSException {
                
        WorkSpace workspace = layer.getWorkspace();
        String spatialType = getSpatialType();
                
        String query = buildQuery(queryArea, qrySRID);
        
        String table = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
        String spatialCol = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
        
        log.info(layer.getName()+
            "("+layer.getClass().getSimpleName()+")"+
            ": Data loading: started"+
            "\n\tQuery:"+query);
        
        long t1 = System.currentTimeMillis();

        // Open single connection for iterative data retrieval :
        dao.openConnection();

        // readyFeatures and callable are passed together, so each call of callable publishes the
        // first feature held in the vector.
        dao.loadDataInto(readyFeatures, callable,  propSupport, null, workspace,
                spatialType, query, table, spatialCol, 0L, false);

        long t2 = System.currentTimeMillis();

        String logString =
            layer.getName()+
            "("+layer.getClass().getSimpleName()+")"+
            ": Data loading: finished after "+
            (t2-t1)+" ms.";
        log.info(logString);
    }
    
    private class DataGetterWorker extends SwingWorker<Void, AbstractFeature> {

        private Area queryArea = null;
        private int qrySRID = 0;
        private AbstractDataAccessObject dao = null;
                
        public DataGetterWorker
            (Area qa, int qrySRID, AbstractDataAccessObject dao) {
            this.queryArea = qa;
            this.qrySRID = qrySRID;
            this.dao = dao;           
        }

        /**
         * Exceptions are caught and kept rather than thrown, so the area bookkeeping below runs
         * whether the load failed or not.
         */
        protected Void doInBackground() {
            Callable callable = new Callable() {

                public Object call() {
                    // remove(0) throws if the vector is empty, so a feature must already be in
                    // readyFeatures each time this runs.
                    publish(readyFeatures.remove(0));
                    return null;
                }
            };
            Throwable exception = null;
            try {
                doLoad(callable, this.getPropertyChangeSupport(), queryArea, qrySRID, dao);
            } catch (MDSException ex) {
                exception = ex;
            } catch (Exception ex) {
                exception = ex;
            } finally {
                // Closes the connection opened in doLoad on success and on failure. A failure to
                // close is only printed and does not count as a load error.
                if (dao != null) {
                    try {
                        dao.closeConnection();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Uses the same monitor as loadData, so a concurrent request sees the region move
            // between the two areas in one step. On failure the region leaves loadingArea without
            // joining loadedArea, so a later request fetches it again.
            synchronized (AbstractDataSetProducer.this) {
                loadingArea.subtract(queryArea);
                if (exception == null) {
                    loadedArea.add(queryArea);
                }
            }
            if (exception != null) {
                // On error the progress is reset, an error text is sent to listeners and the layer
                // is told. The worker then stays in doInBackground for 8 seconds before it
                // finishes.
                setProgress(0);
                this.getPropertyChangeSupport().firePropertyChange("progressString", (String) null,
                        MessagesBundle.getFormattedMessage("Progressbar_error", exception.getMessage()));
                layer.onDataException(AbstractDataSetProducer.this, exception);
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException eex) {/*Swallow*/
                }
            }
            return null;
        }

        /**
         * Runs on the Swing event thread with the features published since the last call. A new
         * list is passed so the layer does not keep the worker's list.
         */
        protected void process(List<AbstractFeature> list) {
            layer.onDataReady(AbstractDataSetProducer.this, new ArrayList<AbstractFeature>(list));
        }

    }
}
