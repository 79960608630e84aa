/*
 * Lets the user drag a snapped vertex of the active feature to a new position, for features in a
 * geometry-set layer or a topology primitive layer. handleEvent looks up the target layer and the
 * active feature again on every event and then routes mouse events. A move snaps the cursor to a
 * nearby segment point and shows it on the feature layer. A press starts a preview copy of the
 * geometry, each drag rebuilds that preview from the press-time geometry, and the release writes
 * the move to the target layer and then clears the tool's state.
 */
package oracle.maps.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.EventObject;
import java.util.logging.Logger;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.layer.ActiveFeaturesLayer;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.RTreeIndex;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.util.JGeometrySegmentUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;

/**
 * MapViewer Map Editor Tool: VertexMoveTool It is for moving snapped vertex of
 * a feature to new position.
 * 
 * 
 */

public class VertexMoveTool extends BasicTool
{
  private static final Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
 
  /**
   * Layer tagged "targetLayer" in the canvas layer manager, looked up again on every event; its
   * class decides which editing path the mouse handlers take.
   */
  private Layer               targetLayer  = null;
  
  /**
   * Supplies the active feature and displays the snap point; it is set from outside through
   * setFeatureLayer and read at the start of every event.
   */
  private ActiveFeaturesLayer featureLayer = null;
  
  /**
   * Feature being edited, read from featureLayer on every event; the handlers cast it to
   * GeometryFeature.
   */
  private GeoObject           activeFeature  = null;
  
  /**
   * Segment point found by the last mouse move; press, drag and release all depend on it, and it
   * is null when the cursor is not near the feature.
   */
  private JGeometrySegmentPoint snapInterPoint = null;
  
  /**
   * Preview feature created on press that carries the moved geometry during a drag; null means no
   * move is in progress, which makes drag and release do nothing.
   */
  private GeometryFeature     geomFeature   = null;
  
  /**
   * Geometry of the active feature at press time; each drag recomputes the vertex move from it, so
   * successive drags do not build on one another.
   */
  private JGeometry           originalGeom   = null;
  
  /**
   * World-coordinate position of the latest drag; it is null until a drag succeeds, and the
   * release only commits when it is set.
   */
  private Point2D             dragPoint = null;
 
  /**
   * Segment tree of the active feature's geometry for topology layers. It is rebuilt when the
   * hovered geometry changes and dropped by clear().
   */
  private RTreeIndex          sptIndex   = null;
  
  /**
   * Geometry the segment tree was built from, compared by reference to decide whether the tree
   * must be rebuilt.
   */
  private JGeometry           sptGeom    = null;
   
  
  /**
   * Creates a new VertexMoveTool object.
   *
   * @param canvas MapCanvas the canvas this tool acts on.
   */
  public VertexMoveTool(MapCanvas canvas)
  {
    super(canvas);
    // Gives the tool its default layer name property.
    properties.setDefaultProperty("oracle.maps.core.Layer.name",
                                  "Move vertex");   
    
  }


  /**
   * Method to handle the tool-related events sent during user 
   * interaction on the map.
   * 
   * @param evt AWT event to be handled.
   * @return the event is consumed by the tool or not
   */
  public boolean handleEvent(EventObject evt)
  {
    // True lets the event pass on to other handlers; only a successful drag turns it false, and
    // clicks and other ids propagate unchanged.
    boolean propagate = true;  

    targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
    activeFeature = featureLayer.getActiveFeature();
     
    if (evt instanceof MouseEvent)
      {
        MouseEvent me = (MouseEvent) evt;
        int id = me.getID();
        
        propagate  = true;
      
        switch (id)
        {
          case MouseEvent.MOUSE_MOVED:
            mouseMoved(me);
            break;
            
          case MouseEvent.MOUSE_DRAGGED:
            propagate = this.mouseDragged(me);
            break;

          case MouseEvent.MOUSE_PRESSED:
            mousePressed(me);
            break;

          case MouseEvent.MOUSE_RELEASED:
            mouseReleased(me);
            break;

          default:
            break;
        }
      }   
    
    return propagate;
  }

  /**
   * Mouse move.
   *
   * @param evt AWT MouseEvent object.
   */
  protected void mouseMoved(MouseEvent evt)
  {
    // Snapping needs both a target layer and an active feature; without them the previous snap is
    // left as it was.
    if(targetLayer == null || activeFeature == null) return;
    
    // Any preview left from an earlier press is dropped, so a release after a plain hover does
    // nothing.
    geomFeature = null;
    
     try
     {
       // The cursor is converted to world coordinates, and a tolerance of 3 is converted through
       // the viewport transform into a world distance around it for the snap search.
       Point2D center = new Point2D.Double();
       canvas.getViewportTransform().
         inverseTransform(new Point2D.Double(evt.getX(), evt.getY()), center);
       double wcTolerance = TransformUtils.getWCTolerance(center, 
                                                          3, 
                                                          canvas.getViewportTransform());
       if(targetLayer instanceof GeometrySetLayer)
       {
         GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
         GeometrySetLayer gl = (GeometrySetLayer)targetLayer;
         // For geometry-set layers the feature is identified by its value in the data set's key
         // column, and the indexed set searches with that key.
         String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
         String key = selectedFeature.getAttribute(keyColumn).getValue().toString(); 
       
         snapInterPoint = ((IndexedGeometrySet)(gl.getIndexedDataSet())).
                            getSegmentPoint(key, new Point2D.Double(center.getX(), center.getY()), wcTolerance, false, false, 
                                            false, false);   
       } 
       else if(targetLayer instanceof TopologyPrimitiveLayer)
       {
         JGeometry geom = ((GeometryFeature)activeFeature).getSpatialAttribute();
         // The tree is reused on later moves while the geometry stays the same, and rebuilt
         // otherwise.
         if(sptIndex == null || sptGeom != geom)
         {
           sptIndex = JGeometrySegmentUtil.buildSegmentTree(geom);
           sptGeom = geom;
         }
         
         // The topology search reuses the cached segment tree and passes the feature's own key.
         snapInterPoint = JGeometrySegmentUtil.getSegmentPoint(geom, new Point2D.Double(center.getX(), center.getY()), wcTolerance, 
                                          false, false, false, false, sptIndex, 
                                          ((GeometryFeature)activeFeature).getKey().toString());   
       }
       
       // A missing result or a point location of 2 counts as no snap, so the marker is removed and
       // later presses cancel.
       if(snapInterPoint == null || snapInterPoint.getPointLocation() == 2) 
       {
         snapInterPoint = null;
         featureLayer.setSnapPoint(null);
         return;    
       }
        
       featureLayer.setSnapPoint(snapInterPoint.getPoint());
       
     }catch(Exception ex)
     {
       // Any failure in the transform or the search is also treated as no snap.
       snapInterPoint = null;
       featureLayer.setSnapPoint(null);
     }
  }
  
  /**
   * Mouse press.
   *
   * @param evt AWT MouseEvent object.
   */

  protected void mousePressed(MouseEvent evt)
  {
    if(targetLayer == null || activeFeature == null) return;
    
    JGeometry geom = ((GeometryFeature)activeFeature).getSpatialAttribute();
    // Without a snapped point or a geometry, a press cancels the move, so the following drags and
    // the release do nothing.
    if(snapInterPoint == null || geom == null)
    {
      featureLayer.setSnapPoint(null);
      geomFeature = null;
      dragPoint = null;
      return;
    }

    // The preview is a separate feature with the same geometry and key, so the active feature
    // itself is not changed while dragging.
    geomFeature = new GeometryFeature();
    geomFeature.setSpatialAttribute(geom);
    geomFeature.setKey(activeFeature.getKey());
    originalGeom = geom;
    dragPoint = null;
    
  }

  protected boolean mouseDragged(MouseEvent evt)
  {
    // Returning true lets the drag propagate when no move is in progress.
    if(targetLayer == null || activeFeature == null) return true;
    
    if(snapInterPoint == null ||geomFeature == null)
    { 
      dragPoint = null;  
      return true;
    }
    
    dragPoint = new Point2D.Double();
    
    try
    {
      canvas.getViewportTransform().inverseTransform(new Point2D.Double(evt.getX(), evt.getY()), dragPoint);     
      // The vertex is moved from the press-time geometry each time, so only the current cursor
      // position matters; a null result keeps the previous preview.
      JGeometry change = JGeometryUtil.moveVertex(originalGeom, snapInterPoint, dragPoint);
      if(change != null)
        geomFeature.setSpatialAttribute(change);
      
      // The snap marker follows the cursor, and returning false consumes the drag event.
      featureLayer.setSnapPoint(dragPoint);
      return false;
    }catch(Exception ex) {dragPoint = null;}
    
    return true;
  }
    
  /**
   * Mouse release.
   *
   */
  protected void mouseReleased(MouseEvent evt)
  {
    if(targetLayer == null || activeFeature == null || geomFeature == null) return;
    
    // A press and release without a successful drag returns before clear(), committing nothing.
    if(dragPoint == null) 
    {
      return;
    }
      
    // The tolerance is measured around the snapped point rather than the cursor, since that is
    // where the vertices to move are searched.
    double wcTolerance =
    TransformUtils.getWCTolerance(snapInterPoint.getPoint(), 3, canvas.getViewportTransform());
    
    if(targetLayer instanceof GeometrySetLayer)
    {
      GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
      GeometrySetLayer gl = (GeometrySetLayer)targetLayer;
      String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
      String key = selectedFeature.getAttribute(keyColumn).getValue().toString();
      
      JGeometrySegmentPoint[] linkSeg = null;
      
      // Segment points of features near the snapped point are gathered and passed with the feature
      // key to moveVertexes together with the drop position.
      linkSeg = ((IndexedGeometrySet)(gl.getIndexedDataSet())).
                getSegmentPointOfFeatures(snapInterPoint.getPoint(), 
                wcTolerance, false, false, false, true);
     
      if(linkSeg != null && linkSeg.length > 0)
      {
        try
        {
          
          gl.moveVertexes(key,linkSeg, dragPoint);
        }catch(Exception ex)
        {
          log.severe("(VertexMoveTool:mouseReleased) " + ex.getMessage());
          ex.printStackTrace();
        }    
      }
      
    }
    else if(targetLayer instanceof TopologyPrimitiveLayer)
    {
      try
      {
        // The count assumes two ordinates per point: 10 ordinates give 5 points and segments 0 to
        // 3, so the last segment index is numPts - 2 = 3.
        int numPts = originalGeom.getOrdinatesArray().length/2;
        int snapSegIndex = snapInterPoint.getSegment().getSegmentIndex();;
        
        boolean isEndVertex = false;
        // Location 0 on the first segment or location 1 on the last segment is treated as an end
        // vertex, which is moved through its node instead of through the edge geometry.
        if(snapSegIndex == 0 && snapInterPoint.getPointLocation() == 0 ||
           snapSegIndex == numPts - 2 && snapInterPoint.getPointLocation() == 1)
          isEndVertex = true;
        
        GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
        int edgeId = Integer.parseInt(selectedFeature.getKey().toString());
        
        if(!isEndVertex)
        {      
          // An interior vertex is moved in the edge geometry, and the result is stored both in the
          // layer and on the selected feature; the key must parse as an integer edge id.
          JGeometry change = JGeometryUtil.moveVertex(originalGeom, snapInterPoint, dragPoint);
          ((TopologyPrimitiveLayer)targetLayer).changeEdgeGeometry(edgeId, change);
          selectedFeature.setSpatialAttribute(change);
        }
        else
        {
          // An end vertex is moved by moving its node in the topology, after which the feature
          // takes the updated edge geometry back from the model.
          TopologyModel tpmodel = ((TopologyPrimitiveLayer)targetLayer).getIndexedTopologyModel().getTopologyModel();
          Edge edge = tpmodel.getEdge(edgeId);
        
          int nodeId = -1;
          // The first-vertex case maps to the edge's origin node; the other end case maps to its
          // end node.
          if(snapSegIndex == 0 && snapInterPoint.getPointLocation() == 0)
            nodeId = edge.getOriginNode();
          else
            nodeId = edge.getEndNode();
        
          ((TopologyPrimitiveLayer)targetLayer).moveNode(nodeId, dragPoint);
          selectedFeature.setSpatialAttribute(tpmodel.getEdgeGeometry(edgeId));
        }
      
      }catch(Exception ex)
     {
        log.severe("(VertexMoveTool:mouseReleased) " + ex.getMessage());
        ex.printStackTrace();
     }
    }
    
    // State is cleared after every release that reached a commit attempt, including failed ones,
    // so the next move starts from a fresh hover.
    clear();
  }

  /**
   * Returns the feature holding the geometry being moved, or null when no
   * move is in progress.
   */
  public GeometryFeature getCurrentGeomObject()
  {
    return geomFeature;
  }
  
  /**
   * Clears the snapped point and drag state, and removes the snap point
   * from the feature layer.
   */
  public void clear()
  {
    originalGeom = null;
    geomFeature = null;
    dragPoint = null;
    snapInterPoint = null;
    // Dropping the tree forces a rebuild on the next hover, since the edited geometry may be a
    // different object.
    sptIndex = null;
    if(featureLayer != null)
      featureLayer.setSnapPoint(null);
        
  }

  /**
   * Replaces the canvas used for layer lookup and viewport transforms.
   */
  public void setCanvas(MapCanvas canvas)
  {
    this.canvas = canvas;
  }

  /**
   * Get the world coordinate tolerance from pixel tolerance
   */
  private double getWCTolerance(Point2D wcCenter)
  {
    // The tolerance is the world distance from the center to the point 3 pixels up and left of it
    // on screen; at 2 world units per pixel, dx = dy = 6 and the result is about 8.49. A failed
    // transform yields 0.
    double pxTolerance = 3;
    try
    {
      Point2D xy = new Point2D.Double();
      canvas.getViewportTransform().transform(wcCenter, xy);
     
      Point2D UL = new Point2D.Double();
      canvas.getViewportTransform().inverseTransform(
         new Point2D.Double(xy.getX()-pxTolerance, xy.getY()-pxTolerance), UL);
     
      double dx = wcCenter.getX() - UL.getX();
      double dy =  UL.getY() - wcCenter.getY();
      double wcTolerance = Math.sqrt(dx*dx + dy*dy);
  
      return wcTolerance;
     
    }catch(Exception ex)
    {}
    return 0;
  }

  /**
   * Returns the feature layer given to setFeatureLayer, typed as a plain Layer.
   */
  public Layer getActiveFeatureLayer()
  {
    return featureLayer;
  }

  /**
   * Must be called before events arrive, because handleEvent reads the active feature from this
   * layer.
   */
  public void setFeatureLayer(ActiveFeaturesLayer featureLayer)
  {
    this.featureLayer = featureLayer;
  }
}
