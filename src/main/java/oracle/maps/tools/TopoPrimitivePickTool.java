/*
 * Lets the user pick a topology node, edge or face under the cursor and then, depending on the
 * modifier, attach it to the one selected feature of the target topology layer, build a new
 * feature from it, detach it from the selected feature, or delete a node or edge from the
 * topology. handleEvent looks up the layer tagged "targetLayer" on each event. Mouse moves run a
 * hit test that stores the hovered primitive in topoElem and highlights it, and a click hands that
 * stored primitive to processMouseClicked, which acts on the current selection. setMainApp and
 * setModifier must be called before the first click, because the click path reads the modifier and
 * any warning dialog uses mainApp.
 */
package oracle.maps.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectableLayer;
import oracle.maps.geoobject.JGeometryObject;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.index.topology.IndexedTopologyModel;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.model.topology.TopologySet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import oracle.spatial.topo.Node;

/**
 * Tool for assigning topology primitives(node, edge, face) to features in target topology layer or new features.
 * <br>
 * It is also for removing topology primitives(node, edge) from features in target topology layer
 */
public class TopoPrimitivePickTool extends BasicTool {

    /**
     * Values accepted by setModifier; the click handling compares the modifier to each of them
     * with equals, and any other value makes a click do nothing beyond clearing the pick.
     */
    public static final String ASSIGNPRIMITIVE   = "assignprimitive";
    public static final String UNASSIGNPRIMITIVE = "removeprimitive";
    public static final String REMOVENODE        = "removenode";
    public static final String REMOVELINKOREDGE  = "removelinkoredge";
    
    /**
     * Selected operation, normally one of the four constants; clear() leaves it in place, so it
     * applies to every later click until setModifier changes it.
     */
    private String modifier = null;
    private static int nextTempTopoGeometryId = -1;

    /**
     * Re-read from the layer tagged "targetLayer" on every event in handleEvent, so the tool
     * follows whichever layer carries that tag at the moment.
     */
    private SelectableLayer selectionLayer = null;

    /**
     * Primitive found by the last mouse move, with type code 1 for node, 2 for edge and 3 for
     * face; null when the cursor was over nothing or after clear(). A click acts only on this
     * stored value, not on the click position itself.
     */
    private TopoPrimitiveDescriptor topoElem = null;

    private MainAppPanel mainApp = null;

    /**
     * When false, mouseMoved returns at once and leaves both the hover and topoElem unchanged.
     */
    private boolean moveEnabled = true;
    
    /**
     * The constructor sets the default layer name property.
     *
     * @param canvas The map
     * canvas.
     */
    public TopoPrimitivePickTool(MapCanvas canvas)
    {
      super(canvas);
      properties.setDefaultProperty("oracle.maps.core.Layer.name", "topoprimitive-pick");
    }

    /**
     * Sets the main application panel used as parent for dialogs.
     *
     * @param mainApp
     */
    public void setMainApp(MainAppPanel mainApp)
    {
        this.mainApp = mainApp;
    }

    
    /**
     * Override BasicTool clear method.
     *
     */
    public void clear() 
    {
        // Resets only the per-pick state; modifier and mainApp keep their values.
        topoElem = null;
        selectionLayer = null;
        moveEnabled = true;
    }

    /**
     * Handles events for this tool.
     *
     */
    public boolean handleEvent(EventObject evt)
    {
        boolean propagate = true;
        
        // The cast needs the tagged layer to be a SelectableLayer or absent; a null result is
        // filtered out by the instanceof test below.
        selectionLayer = (SelectableLayer)canvas.getLayerManager().getLayerByTag("targetLayer");

        if (selectionLayer!=null && selectionLayer.isVisible() == false)
            return propagate;
    
        // instanceof is false for null, so past this point selectionLayer is a non-null
        // TopologySetLayer, which mouseMoved and mouseClicked rely on when they cast and call it.
        if ((selectionLayer instanceof TopologySetLayer) == false)
            return propagate;
        
        if (evt instanceof MouseEvent) {
            
            MouseEvent me = (MouseEvent)evt;
            int id  = me.getID();
            
            switch (id) {
            // Clicks stop propagation so later handlers do not also react to them, while moves are
            // passed on.
            case MouseEvent.MOUSE_CLICKED:
                mouseClicked(me);
                propagate = false;
                finish();
                break;
            case MouseEvent.MOUSE_MOVED:
                mouseMoved(me);
                break;
            }
        }

        return propagate;
    }

    private void finish()
    {
        TopoPrimitiveDescriptor tpdesc = getTopoPrimtive();
        
        if (tpdesc == null)
            return;
        
        TopoPrimitiveDescriptor tpd = new TopoPrimitiveDescriptor();
        tpd.setTopoId(tpdesc.getTopoId());
        tpd.setTopoType(tpdesc.getTopoType());

        clear();
        
        Layer targetLayer = this.getCanvas().getLayerManager().getLayerByTag("targetLayer");
        
        if (targetLayer == null) {
            clear(); 
            return;
        }
        
        TopologySetLayer tl = (TopologySetLayer)targetLayer;
        List<GeoObject> selected = tl.getSelection();
        if (selected == null || selected.size() > 1) {
            clear(); //something wrong here. should only have had 1 feature selected.
            return;
        }

        TopologySet set = (TopologySet)tl.getIndexedDataSet().getDataSet();
        TopologyMetadata topoMeta = set.getMetadata();
        String topoType = topoMeta.getTopoLayerType();

        if (getModifier().equals(ASSIGNPRIMITIVE)) {

            // 1 = node, 2 = edge, 3 = face
            if ((tpd.getTopoType() == 1 && !topoType.equalsIgnoreCase("POINT") && !topoType.equalsIgnoreCase("COLLECTION")) ||
                (tpd.getTopoType() == 2 && !topoType.equalsIgnoreCase("PLINE") && !topoType.equalsIgnoreCase("COLLECTION")) ||  
                (tpd.getTopoType() == 3 && !topoType.equalsIgnoreCase("POLYGON") && !topoType.equalsIgnoreCase("COLLECTION"))) {
                
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              "Invalid topology primitive type for topology layer type [" + topoType + "].", 
                                              "Warning",             
                                              JOptionPane.WARNING_MESSAGE);                
                return;
            }

            boolean newFeature = true;
            
            if (selected.size() == 1) {
                newFeature = false;//add topo primitive to existing feature
            }
            
            Field[] fields = null;
            
            if (newFeature) {
                //Get field values for the new feature.
                fields = tl.getFieldsForFeature(null, false);
                
                //return value being either null or 0-length array indicates user
                //canceled feature creation.
                if (fields == null || fields.length == 0) {
                    clear();
                    return;
                }
            }
            
            String keyColumn = tl.getIndexedDataSet().getDataSet().getKeyColumn();
            if (newFeature) {
            
                // create topo feature
                TopologyFeature tfeat = new TopologyFeature();
                // create topo geometry
                TopologyGeometry tpgeom = new TopologyGeometry();
                
                tpgeom.setLayerId(topoMeta.getTopoLayerId());
                tpgeom.setTopoType(topoMeta.getTopoLayerType());
                tpgeom.setId(nextTempTopoGeometryId--);
                
                // assign topo primitive to this topo feature
                tpgeom.addTopoPrimitive(tpd.getTopoId(), tpd.getTopoType());
                tfeat.setTopologyModel(tl.getIndexedTopologyModel().getTopologyModel());
                tfeat.setSpatialAttribute(tpgeom);//set topogeometry, not jgeom
                
                // set attributes
                tfeat.setAttributes(fields);
                
                String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
                tfeat.setKey(fkey);
                tfeat.setLayer(tl);
                try {
                    tl.insertObject(fkey, tfeat);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                            e.getMessage(), 
                            "Warning",             
                            JOptionPane.WARNING_MESSAGE);                
                }
            }
            else {
                // get selected feature
                TopologyFeature tfeat = (TopologyFeature)selected.get(0);
                String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
                try {
                    tl.assignPrimitiveToFeature(fkey, tpd.getTopoId(), tpd.getTopoType());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                            e.getMessage(), 
                            "Warning",             
                            JOptionPane.WARNING_MESSAGE);                
                }                
            }            
        }
        else if (getModifier().equals(UNASSIGNPRIMITIVE)) {
            //remove topo primitive from the existing feature
            if (selected.size()==1) {
                // get selected feature
                TopologyFeature tfeat = (TopologyFeature)selected.get(0);
                if (tfeat != null) {
                    if (tfeat.getNumberOfTopoPrimitives() == 1) {
                        //cannot remove topo primitive from a feature with just 1 primitive
                        JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                            "Cannot remove topo primitive from a feature with just one primitive element.", 
                            "Warning",             
                            JOptionPane.WARNING_MESSAGE);                
                    }
                    else {
                        String keyColumn = tl.getIndexedDataSet().getDataSet().getKeyColumn();

                        String fkey = tfeat.getAttribute(keyColumn).getValue().toString();

                        try {
                            tl.removePrimitiveFromFeature(fkey, tpd.getTopoId(), tpd.getTopoType());
                        } catch (Exception e) {
                            JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                                          e.getMessage(), 
                                                          "Warning",             
                                                          JOptionPane.WARNING_MESSAGE);                
                        }
                    }
                }
            }
        }
        else if (getModifier().equals(REMOVENODE)) {
            if (tpd.getTopoType() != 1) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              "Invalid topology primitive type to remove. Must be a node.", 
                                              MessagesBundle.getMessage("Warning"),      
                                              JOptionPane.WARNING_MESSAGE);                
                return;                
            }                

            try {
                tl.removeNode(tpd.getTopoId());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              e.getMessage(), 
                                              MessagesBundle.getMessage("Warning"),      
                                              JOptionPane.WARNING_MESSAGE);                
            }                
        }
        else if (getModifier().equals(REMOVELINKOREDGE)) {
            if (tpd.getTopoType() != 2) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              "Invalid topology primitive type to remove. Must be an edge.", 
                                              "Warning",             
                                              JOptionPane.WARNING_MESSAGE);                
                return;                
            }                

            try {
                tl.removeEdge(tpd.getTopoId());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                    e.getMessage(), 
                    "Warning",             
                    JOptionPane.WARNING_MESSAGE);                
            }                
        }                        
    }
    
    /**
     * Handle this for clicking on primitive to be added to existing features in target layer
     * @param evt
     */
    protected void mouseClicked(MouseEvent evt) 
    {
        // Removes the hover highlight first so the outline of the picked primitive does not stay
        // drawn after the click is processed.
        if (selectionLayer!=null && selectionLayer instanceof TopologySetLayer) {
            ((TopologySetLayer)selectionLayer).clearHover();
        }
        
        processMouseClicked();
    }

    protected void mouseMoved(MouseEvent evt)     
    {
        if (!moveEnabled)
            return;
        
        //if finished selecting, just return, keep the recent hover feature.
        List<GeoObject> selected = selectionLayer.getSelection();
        // With more than one selected feature the click path refuses to act, so the last hover and
        // topoElem are left as they are instead of being updated.
        if (selected.size() > 1)
            return;
        
        TopologySetLayer tl = (TopologySetLayer)selectionLayer;
        IndexedTopologyModel indexedModel = tl.getIndexedTopologyModel();
        if (indexedModel == null) {//topo model has not been created yet
            return;
        }
                
        JGeometry geom = null;
        topoElem = null;            
        Point2D pt = new Point2D.Double();
        
        try {
            // Converts the mouse position from screen pixels to world coordinates; if the viewport
            // transform cannot be inverted the move is ignored, with topoElem already reset to
            // null.
            canvas.getViewportTransform().inverseTransform(new Point2D.Double(evt.getX(), evt.getY()), pt);
        } catch ( Exception ex ) {
            //ignore
            return;
        }
        // Hit tolerance in world units, computed from the value 3 and the current viewport
        // transform.
        double wcTolerance = TransformUtils.getWCTolerance(pt, 3, canvas.getViewportTransform());
        
        String objId = "";
        
        // Nodes are tested first, then edges, then faces, so a point near a node at the end of an
        // edge picks the node, and a face is picked only when no node or edge lies within
        // tolerance.
        Node node = indexedModel.identifyNode(pt, wcTolerance);
        if (node != null) {
            geom = indexedModel.getTopologyModel().getNodeGeometry(node.getId());

            // The hit is recorded with type code 1; the edge and face cases below use 2 and 3, the
            // codes the click path checks against the layer type.
            topoElem = new TopoPrimitiveDescriptor();
            topoElem.setTopoId(node.getId());
            topoElem.setTopoType(1);
            
            // The hover label is the localized name of the primitive kind followed by ":" and its
            // id.
            objId = MessagesBundle.getMessage("Node") + ":" + node.getId();
        }
        else {
            Edge edge = indexedModel.identifyEdge(pt, wcTolerance);
            if (edge !=  null) {
                geom = indexedModel.getTopologyModel().getEdgeGeometry(edge.getId());

                topoElem = new TopoPrimitiveDescriptor();
                topoElem.setTopoId(edge.getId());
                topoElem.setTopoType(2);
                
                objId = MessagesBundle.getMessage("Edge") + ":" + edge.getId();
            }
            else {
                Face face = indexedModel.identifyFace(pt, wcTolerance);
                if (face != null) {
                    geom = indexedModel.getTopologyModel().getFaceGeometry(face.getID());
                    
                    topoElem = new TopoPrimitiveDescriptor();
                    topoElem.setTopoId(face.getID());
                    topoElem.setTopoType(3);
                    
                    objId = MessagesBundle.getMessage("Face") + ":" + face.getID();
                }
            }
        }

        // The hover shows the primitive's own geometry as a single temporary object; with no hit
        // the hover is cleared, so a click after moving over empty space finds topoElem null and
        // does nothing.
        if (geom != null) {                        
            Vector<GeoObject> hits = new Vector<GeoObject>();
            
            GeoObject hoverShape = new JGeometryObject(geom, objId, null);
            hits.add(hoverShape);
            tl.setHover(hits);
        }
        else {
            tl.clearHover();

        }
    }

    /**
     * Returns the primitive stored by the last mouse move, or null.
     */
    public TopoPrimitiveDescriptor getTopoPrimtive()
    {
        return topoElem;
    }
    
    /**
     * Expects one of the four public constants; processMouseClicked calls equals on the stored
     * value, so a modifier must be set before the first click.
     */
    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getModifier() {
        return modifier;
    }

    private void processMouseClicked()
    {
        // A click with no primitive stored by the last move is ignored.
        TopoPrimitiveDescriptor tpdesc = getTopoPrimtive();
        
        if (tpdesc == null)
            return;
    
        moveEnabled = false;            
        
        // The id and type are copied into a fresh descriptor because the clear() that follows sets
        // topoElem to null; every later step uses only this copy.
        TopoPrimitiveDescriptor tpd = new TopoPrimitiveDescriptor();
        tpd.setTopoId(tpdesc.getTopoId());
        tpd.setTopoType(tpdesc.getTopoType());

        // Clearing here consumes the pick, so a second click without a new mouse move finds
        // topoElem null and is ignored.
        clear();

        // The layer is looked up again rather than taken from selectionLayer, which clear() has
        // just set to null.
        Layer targetLayer = this.getCanvas().getLayerManager().getLayerByTag("targetLayer");
        
        if (targetLayer == null) {
            clear(); 
            return;
        }
        
        TopologySetLayer tl = (TopologySetLayer)targetLayer;
        List<GeoObject> selected = tl.getSelection();
        // A missing selection list or several selected features aborts; after this an empty
        // selection means a new feature and one selected feature means that existing feature.
        if (selected == null || selected.size() > 1) {
            clear(); //something wrong here. should only have had 1 feature selected.
            return;
        }

        // The topology layer type from the metadata decides which primitive types may be assigned.
        TopologySet set = (TopologySet)tl.getIndexedDataSet().getDataSet();
        TopologyMetadata topoMeta = set.getMetadata();
        String topoType = topoMeta.getTopoLayerType();

        // Assigning first checks the picked type against the layer type, ignoring case: for
        // example an edge (type 2) picked while the layer type is POINT is rejected with a
        // warning, while any of the three types passes when the layer type is COLLECTION.
        if (getModifier().equals(ASSIGNPRIMITIVE)) {

            // 1 = node, 2 = edge, 3 = face
            if ((tpd.getTopoType() == 1 && !topoType.equalsIgnoreCase("POINT") && !topoType.equalsIgnoreCase("COLLECTION")) ||
                (tpd.getTopoType() == 2 && !topoType.equalsIgnoreCase("PLINE") && !topoType.equalsIgnoreCase("COLLECTION")) ||  
                (tpd.getTopoType() == 3 && !topoType.equalsIgnoreCase("POLYGON") && !topoType.equalsIgnoreCase("COLLECTION"))) {
                
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              "Invalid topology primitive type for topology layer type [" + topoType + "].", 
                                              "Warning",             
                                              JOptionPane.WARNING_MESSAGE);                
                clear();
                return;
            }

            // Zero selected features, the only other case left by the size check above, leads to
            // creating a new feature; one selected feature gets the primitive added to it.
            boolean newFeature = true;
            
            if (selected.size() == 1) {
                newFeature = false;//add topo primitive to existing feature
            }
            
            Field[] fields = null;
            
            if (newFeature) {
                //Get field values for the new feature.
                fields = tl.getFieldsForFeature(null, false);
                
                //return value being either null or 0-length array indicates user
                //canceled feature creation.
                if (fields == null || fields.length == 0) {
                    clear();
                    return;
                }
            }
            
            // The key column names the attribute whose value serves as the feature key, both for a
            // new feature and for identifying the selected one.
            String keyColumn = tl.getIndexedDataSet().getDataSet().getKeyColumn();
            if (newFeature) {
            
                // create topo feature
                TopologyFeature tfeat = new TopologyFeature();
                // create topo geometry
                TopologyGeometry tpgeom = new TopologyGeometry();
                
                // The new topology geometry takes the layer id and layer type from the metadata
                // and a temporary id from TopologySetLayer, and then holds just the one picked
                // primitive.
                tpgeom.setLayerId(topoMeta.getTopoLayerId());
                tpgeom.setTopoType(topoMeta.getTopoLayerType());
                tpgeom.setId(TopologySetLayer.getNextTemporaryTopoGeometryId());
                
                // assign topo primitive to this topo feature
                tpgeom.addTopoPrimitive(tpd.getTopoId(), tpd.getTopoType());
                tfeat.setTopologyModel(tl.getIndexedTopologyModel().getTopologyModel());
                tfeat.setSpatialAttribute(tpgeom);//set topogeometry, not jgeom
                
                // set attributes
                tfeat.setAttributes(fields);
                
                // The key is the key-column value among the fields just entered; it is set on the
                // feature and used again for the insert.
                String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
                tfeat.setKey(fkey);
                tfeat.setLayer(tl);
                try {
                    // Insert failures are shown in a warning dialog with the exception message,
                    // and nothing is retried.
                    tl.insertObject(fkey, tfeat);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                                  e.getMessage(), 
                                                  MessagesBundle.getMessage("Warning"), 
                                                  JOptionPane.WARNING_MESSAGE);                
                }
            }
            else {
                // get selected feature
                TopologyFeature tfeat = (TopologyFeature)selected.get(0);
                // The selected feature is identified to the layer by its key-column value, and the
                // layer itself performs the assignment.
                String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
                try {
                    tl.assignPrimitiveToFeature(fkey, tpd.getTopoId(), tpd.getTopoType());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                            e.getMessage(), 
                            "Warning",             
                            JOptionPane.WARNING_MESSAGE);                
                }                
            }            
        }
        else if (getModifier().equals(UNASSIGNPRIMITIVE)) {
            //remove topo primitive from the existing feature
            if (selected.size()==1) {
                // get selected feature
                TopologyFeature tfeat = (TopologyFeature)selected.get(0);
                if (tfeat != null) {
                    // A feature must keep at least one primitive, so with exactly one the removal
                    // is refused with a warning; otherwise the picked primitive is removed from
                    // the feature named by its key.
                    if (tfeat.getNumberOfTopoPrimitives() == 1) {
                        //cannot remove topo primitive from a feature with just 1 primitive
                        JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                                      "Cannot remove topo primitive from a feature with just one primitive element.", 
                                                      MessagesBundle.getMessage("Warning"),             
                                                      JOptionPane.WARNING_MESSAGE);                
                    }
                    else {
                        String keyColumn = tl.getIndexedDataSet().getDataSet().getKeyColumn();

                        String fkey = tfeat.getAttribute(keyColumn).getValue().toString();

                        try {
                            tl.removePrimitiveFromFeature(fkey, tpd.getTopoId(), tpd.getTopoType());
                        } catch (Exception e) {
                            JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                                          e.getMessage(), 
                                                          "Warning",             
                                                          JOptionPane.WARNING_MESSAGE);                
                        }
                    }
                }
            }
        }
        else if (getModifier().equals(REMOVENODE)) {
            // Node removal accepts only a type 1 pick and does not use the selected feature,
            // though more than one selected feature has already aborted the click earlier.
            if (tpd.getTopoType() != 1) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              "Invalid topology primitive type to remove. Must be a node.", 
                                              MessagesBundle.getMessage("Warning"),      
                                              JOptionPane.WARNING_MESSAGE);                
                clear();
                return;                
            }                

            try {
                tl.removeNode(tpd.getTopoId());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              e.getMessage(), 
                                              MessagesBundle.getMessage("Warning"),      
                                              JOptionPane.WARNING_MESSAGE);                
            }                
        }
        else if (getModifier().equals(REMOVELINKOREDGE)) {
            // Edge removal accepts only a type 2 pick and, like node removal, does not use the
            // selected feature.
            if (tpd.getTopoType() != 2) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                                              "Invalid topology primitive type to remove. Must be an edge.", 
                                              "Warning",             
                                              JOptionPane.WARNING_MESSAGE);                
                clear();
                return;                
            }                

            try {
                tl.removeEdge(tpd.getTopoId());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), 
                    e.getMessage(), 
                    "Warning",             
                    JOptionPane.WARNING_MESSAGE);                
            }                
        }                        

        // Every exit path leaves moveEnabled true, either here or through clear() on each early
        // return.
        moveEnabled = true;
    }    
}
