/*
 * Loads topology nodes, edges and faces for a query window into a shared IndexedTopologyModel,
 * then notifies up to three primitive layers. Unlike the other producers it has no layer of its
 * own and builds no SQL. Instead, loadPrimitives asks the data access object for every primitive
 * of the named topology in the window, merges them into the model and records the window in the
 * inherited loadedArea. The work runs on the caller's thread under this producer's lock.
 * DataGetterThread makes the same call wrapped in progress-indicator start and completion. Windows
 * already covered by loadedArea skip the query but still trigger the layer notifications.
 */
package oracle.spatial.edit.producer;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.layer.ui.ProgressIndicatorLayer;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyNode;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.spatial.edit.index.topology.IndexedTopologyModel;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.topology.TopologyModel;

public class TopologyPrimitivesProducer extends AbstractDataSetProducer {

    /**
     * Source of the data access object. When it is null, loadPrimitives loads nothing but still
     * notifies the layers.
     */
    private AbstractDataSource dataSource = null;
    /**
     * Layers notified after a loadPrimitives call; any of them may be null and is then skipped.
     */
    private TopologyPrimitiveLayer nodesLayer = null;
    private TopologyPrimitiveLayer edgesLayer = null;
    private TopologyPrimitiveLayer facesLayer = null;
    /**
     * Model the primitives are merged into; without it loadPrimitives returns at once.
     */
    private IndexedTopologyModel indexedModel = null;

    public TopologyPrimitivesProducer(AbstractDataSource dsrc, IndexedTopologyModel model) {
        // Passes no layer to the base class; loading goes through loadPrimitives and the three
        // layer setters instead.
        super(null);
        this.dataSource = dsrc;
        this.indexedModel = model;
    }

    public TopologyPrimitiveLayer getNodesLayer() {
        return nodesLayer;
    }

    public void setNodesLayer(TopologyPrimitiveLayer ndLayer) {
        nodesLayer = ndLayer;
    }

    public TopologyPrimitiveLayer getEdgesLayer() {
        return edgesLayer;
    }

    public void setEdgesLayer(TopologyPrimitiveLayer edLayer) {
        edgesLayer = edLayer;
    }

    public TopologyPrimitiveLayer getFacesLayer() {
        return facesLayer;
    }

    public void setFacesLayer(TopologyPrimitiveLayer fcLayer) {
        facesLayer = fcLayer;
    }

    /**
     * Both return null; loadPrimitives does not call either of them.
     */
    protected String buildQuery(Area queryArea, int qrySRID) {
        return null;
    }

    protected String getSpatialType() {
        return null;
    }

    /**
     * Synchronized on this producer, the same monitor that the inherited loadData and the area
     * getters use.
     */
    public synchronized void loadPrimitives(Rectangle2D queryWin, int qwSrid, Layer parentLayer) {

        if (indexedModel == null) {
            System.out.println(this.getClass().getSimpleName() + ": Indexed topology model is null.");
            return;
        }

        AbstractDataAccessObject dataAccess = null;
        String logString = null;

        ProgressIndicatorLayer prog = null;

        try {

            TopologyModel topoModel = indexedModel.getTopologyModel();

            if (this.dataSource != null) {

                // A window lying wholly inside the union of earlier loaded windows is not queried
                // again. Example: after 0..100 by 0..100 is loaded, a request for 10..50 by 10..50
                // is served from the model as it stands.
                if (!loadedArea.isEmpty() && loadedArea.contains(queryWin)) {

                    if (parentLayer == null) {
                        logString =
                                "(" + this.getClass().getSimpleName() + ")" +
                                ": Topology primitives area already loaded.";
                        System.out.println(logString);
                    } else {
                        logString =
                                parentLayer.getName() + "(" + this.getClass().getSimpleName() + ")" + ": Topology primitives area already loaded.";
                        System.out.println(logString);
                    }

                } else {

                    // The connection opened here is closed in the finally block on success and on
                    // failure.
                    dataAccess = dataSource.getDataAccessObject();

                    dataAccess.openConnection();

                    String topology = topoModel.getName();

                    if (parentLayer == null) {
                        logString =
                                "(" + this.getClass().getSimpleName() + ")" +
                                ": Topology primitives query-loading: started...";
                        System.out.println(logString);
                    } else {
                        logString =
                                parentLayer.getName() + "(" + this.getClass().getSimpleName() + ")" + ": Topology primitives query-loading: started...";
                        System.out.println(logString);

                    }
                    long t1 = System.currentTimeMillis();
                    // The workspace comes from parentLayer when it is a TopologySetLayer; otherwise
                    // no workspace is passed.
                    TopologyPrimitives primitives = dataAccess.loadTopologyPrimitives(topology, queryWin,
                            (parentLayer instanceof TopologySetLayer) ? ((TopologySetLayer) parentLayer).getWorkspace() : null);

                    // A null result merges nothing, yet the window is still recorded as loaded
                    // further down.
                    if (primitives != null) {

                        Hashtable<String, Integer> deletedNodes = topoModel.getDeletedNodes();
                        Hashtable<String, Integer> deletedEdges = topoModel.getDeletedEdges();
                        Hashtable<String, Integer> deletedFaces = topoModel.getDeletedFaces();

                        int id = 0;
                        TopologyNode[] nodes = primitives.getNodes();
                        if (nodes != null) {
                            for (int i = 0; i < nodes.length; i++) {
                                id = nodes[i].getId();
                                // A primitive is added only if the model does not hold its id and
                                // the id, as a decimal string, is not a key of the matching
                                // deleted table. A reload therefore neither replaces a primitive
                                // already in the model nor brings back one deleted there. Example:
                                // node 42 is skipped when deletedNodes has the key "42".
                                if (topoModel.getNode(id) == null &&
                                        (deletedNodes == null || deletedNodes.get("" + id) == null)) {
                                    topoModel.insertNode(nodes[i]);
                                }
                            }
                        }
                        TopologyEdge[] edges = primitives.getEdges();
                        if (edges != null) {
                            for (int i = 0; i < edges.length; i++) {
                                id = edges[i].getId();
                                // Same rule as for nodes, using the edge id and deletedEdges.
                                if (topoModel.getEdge(id) == null &&
                                        (deletedEdges == null || deletedEdges.get("" + id) == null)) {
                                    topoModel.insertEdge(edges[i]);
                                }
                            }
                        }
                        TopologyFace[] faces = primitives.getFaces();
                        if (faces != null) {
                            for (int i = 0; i < faces.length; i++) {
                                id = faces[i].getId();
                                // Same rule as for nodes, using the face id and deletedFaces.
                                if (topoModel.getFace(id) == null &&
                                        (deletedFaces == null || deletedFaces.get("" + id) == null)) {
                                    topoModel.insertFace(faces[i]);
                                }
                            }
                        }
                    }

                    long t2 = System.currentTimeMillis();

                    if (parentLayer == null) {
                        logString =
                                "(" + this.getClass().getSimpleName() + ")" +
                                ": Topology primitives loading: finished after " +
                                (t2 - t1) + " ms.";
                        System.out.println(logString);
                    } else {
                        logString =
                                parentLayer.getName() + "(" + this.getClass().getSimpleName() + ")" + ": Topology primitives loading: finished after " +
                                (t2 - t1) + " ms.";
                        System.out.println(logString);
                    }

                    // Update loaded region :
                    loadedArea.add(new Area(queryWin));

                }

            }


            // Reached whether the window was just loaded, was already loaded or there was no data
            // source. An exception thrown earlier skips these notifications.
            if (nodesLayer != null) {
                nodesLayer.onDataReady(this);
            }
            if (edgesLayer != null) {
                edgesLayer.onDataReady(this);
            }
            if (facesLayer != null) {
                facesLayer.onDataReady(this);
            }


        } catch (MDSException ex) {
            // Failures are only printed. The window joins loadedArea only after merging, so a
            // failed query leaves it unrecorded and a later call tries it again.
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // dataAccess stays null when no query was made, so only a connection that was opened
            // gets closed; errors on close are ignored.
            if (dataAccess != null) {
                try {
                    dataAccess.closeConnection();
                } catch (Exception ex) {
                    //Swallow
                }
            }
        }
    }

    /**
     * Runs loadPrimitives on its own thread and starts and completes the canvas progress indicator
     * around it.
     */
    private class DataGetterThread extends Thread {

        private TopologyPrimitivesProducer parentProducer = null;
        private Rectangle2D queryWindow = null;
        private Layer parentLayer = null;

        public DataGetterThread(Rectangle2D qw, TopologyPrimitivesProducer parentProducer, Layer parentLayer) {
            super();
            this.parentProducer = parentProducer;
            // Clones the window so later changes to the caller's rectangle do not affect this
            // load.
            this.queryWindow = (Rectangle2D) qw.clone();
            this.parentLayer = parentLayer;
        }

        public void run() {

            // Holds the given producer's lock for the whole run, including the progress calls
            // around loadPrimitives.
            synchronized (parentProducer) {

                AbstractDataAccessObject dataAccess = null;

                ProgressIndicatorLayer prog = null;

                MapCanvas canvas = null;
                // The canvas comes from the first of the nodes, edges and faces layers that is set
                // and returns a non-null canvas.
                if (TopologyPrimitivesProducer.this.nodesLayer != null) {
                    canvas = TopologyPrimitivesProducer.this.nodesLayer.getCanvas();
                }
                if (canvas == null &&
                        TopologyPrimitivesProducer.this.edgesLayer != null) {
                    canvas = TopologyPrimitivesProducer.this.edgesLayer.getCanvas();
                }
                if (canvas == null &&
                        TopologyPrimitivesProducer.this.facesLayer != null) {
                    canvas = TopologyPrimitivesProducer.this.facesLayer.getCanvas();
                }
                if (canvas != null) {
                    prog = canvas.getProgressIndicator();
                }
                if (prog != null) {
                    prog.taskStarted();
                }

                // loadPrimitives catches its own exceptions, so taskCompleted below still runs
                // after a failed load.
                parentProducer.loadPrimitives(queryWindow, 0, parentLayer);

                if (prog != null) {
                    prog.taskCompleted();
                }
            }
        }
    }
}
