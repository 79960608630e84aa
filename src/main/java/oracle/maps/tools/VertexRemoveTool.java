/*
 * Removes vertices from the active feature, for geometry-set layers and topology primitive layers:
 * a click removes the vertex snapped under the cursor, and a box dragged with the left button
 * removes the vertices inside it on release. handleEvent looks up the target layer and active
 * feature again, passes on everything except mouse moves and left-button events, and consumes the
 * events it handles. Moves keep the snap point current, and press, drag and release maintain a
 * screen rectangle shown on the feature layer.
 */
package oracle.maps.tools;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.Hashtable;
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
import oracle.spatial.edit.util.JGeometrySegmentUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * MapViewer Map Editor Tool: VertexRemoveTool It is for removing snapped vertex of
 * a feature keeping the other portion of the feature unchanged.
 * 
 * 
 */

public class VertexRemoveTool extends BasicTool
{
  private static final Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
 
  /**
   * Layer tagged "targetLayer", looked up on each mouse event; its class picks the removal path.
   */
  private Layer              targetLayer  = null;

  /**
   * Supplies the active feature and displays the snap point and the drag box; it must be set
   * before events arrive.
   */
  private ActiveFeaturesLayer featureLayer = null;
  
  private GeoObject           activeFeature  = null;
  
  /**
   * Segment point from the last mouse move, used by the next click; null when nothing is snapped.
   */
  private JGeometrySegmentPoint snapInterPoint = null;
  
  /**
   * Screen position of the latest drag, null until the first drag after a press; a release without
   * it removes nothing.
   */
  private Point lastDrag = null;
  /**
   * Screen position of the press that opened the box; it stays fixed while the box is dragged.
   */
  private Point startDrag = new Point();
  /**
   * True from the press that opens a box until the release that closes it; isInAction reports it.
   */
  private boolean recStarted = false;
  /**
   * Screen rectangle handed to the feature layer on press and then updated in place by each drag.
   */
  Rectangle2D boxDrag = null;
 
  /**
   * Segment tree for topology layers, rebuilt when the geometry changes and dropped after each
   * edit or failure.
   */
  private RTreeIndex          sptIndex   = null;
  
  /**
   * Geometry the tree was built from, compared by reference to detect a stale tree.
   */
  private JGeometry           sptGeom    = null;
   
  /**
   * Creates a new VertexRemoveTool object.
   *
   * @param canvas MapCanvas the canvas this tool acts on.
   */
  
  public VertexRemoveTool(MapCanvas canvas)
  {
    super(canvas);
    // Gives the tool its default layer name property.
    properties.setDefaultProperty("oracle.maps.core.Layer.name",
                                  "Remove vertex");   
    
  }

  
  /**
   * Resets snap, drag and box state to starting values; it does not touch the feature layer, so a
   * shown snap point or drag box stays until a later event updates it.
   */
  public void clear()
  {
    snapInterPoint = null;
    lastDrag = null;
    startDrag = new Point();
    recStarted = false;
    boxDrag = null;
    sptIndex = null;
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
    boolean propagate = true;
      
    if (evt instanceof MouseEvent)
    {
      MouseEvent e = (MouseEvent) evt; 
      int id = e.getID();

      targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
      activeFeature = featureLayer.getActiveFeature();

      // Only moves and left-button events are handled. The mask test passes while the left button
      // is held during a drag; everything else propagates.
      boolean handle =
        (id == MouseEvent.MOUSE_MOVED) || (e.getButton() == MouseEvent.BUTTON1)
        || ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK);

      if (!handle)
      {
        return propagate;
      }

      // From here the event is consumed, except for ids the switch does not handle.
      propagate = false;

      switch (id)
      {
        case MouseEvent.MOUSE_CLICKED:
          mouseClicked(e);
          break;

        case MouseEvent.MOUSE_DRAGGED:
          mouseDragged(e);
          break;

        case MouseEvent.MOUSE_MOVED:
          mouseMoved(e);
          break;

        case MouseEvent.MOUSE_PRESSED:
          mousePressed(e);
          break;

        case MouseEvent.MOUSE_RELEASED:
          mouseReleased(e);
          break;

        default:
          propagate = true;
          break;
      }
    }

    return propagate;
  }

  /**
   * Mouse click.
   *
   * @param evt AWT MouseEvent object.
   */

  protected void mouseClicked(MouseEvent evt)
  {
    // A click only acts on a point snapped by an earlier move.
    if(targetLayer == null || activeFeature == null || snapInterPoint == null) return;
    
    // The tolerance is measured around the snapped point, where the vertex to remove lies.
    double wcTolerance =
     TransformUtils.getWCTolerance(snapInterPoint.getPoint(), 
                                       3, 
                                       canvas.getViewportTransform());
                                                                             
    if(targetLayer instanceof GeometrySetLayer)
    {
      GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
      GeometrySetLayer gl = (GeometrySetLayer)targetLayer;
      JGeometrySegmentPoint[] linkSeg = null;
      // Segment points of features near the snapped point are collected; when none are found the
      // snap is dropped and nothing is removed.
      linkSeg = ((IndexedGeometrySet)(gl.getIndexedDataSet())).
                getSegmentPointOfFeatures(snapInterPoint.getPoint(), wcTolerance, false, false, false,false);
     
      if(linkSeg == null || linkSeg.length == 0 )
      {
        snapInterPoint = null;
        featureLayer.setSnapPoint(null);
        return;    
      }
      
      String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
      String key = selectedFeature.getAttribute(keyColumn).getValue().toString(); 
      
      try
      {
        gl.removeVertex(key, linkSeg);
      }catch(Exception ex)
      {
         
        log.severe("(VertexRemoveTool:mouseClicked) " + ex.getMessage());
        ex.printStackTrace();
      }
    }
    else if(targetLayer instanceof TopologyPrimitiveLayer)
    {
      try
      {
        GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
        int edgeId = Integer.parseInt(selectedFeature.getKey().toString());
        
        // For topology layers the vertex is removed from the edge geometry, which is stored in the
        // layer and on the feature; the key must parse as an integer edge id, or the exception is
        // logged.
        JGeometry change = JGeometryUtil.removeVertex(selectedFeature.getSpatialAttribute(), snapInterPoint);
        ((TopologyPrimitiveLayer)targetLayer).changeEdgeGeometry(edgeId, change);
        selectedFeature.setSpatialAttribute(change);
      
      }catch(Exception ex)
     {
        log.severe("(VertexRemoveTool:mouseClicked) " + ex.getMessage());
        ex.printStackTrace();
     }
    }
      
    // Whatever the outcome, the snap is cleared, so another click needs a new hover first, and the
    // tree is dropped because the geometry may have changed.
    snapInterPoint = null;
    sptIndex = null;
    featureLayer.setSnapPoint(null);
  }
  
  /**
   * Mouse press.
   *
   * @param evt AWT MouseEvent object.
   */

  protected void mousePressed(MouseEvent evt)
  {
    if(targetLayer == null || activeFeature == null) return;
    
    // Only a press with no open box sets the corner; while a box is open its original corner is
    // kept.
    if(!recStarted)
    {
      startDrag.x = evt.getX();
      startDrag.y = evt.getY();
      // The box starts with zero size at the pressed point.
      boxDrag = new Rectangle2D.Float(startDrag.x, startDrag.y, 0, 0);
      featureLayer.setDragBox(boxDrag);
      recStarted = true;
      lastDrag = null;
    }
      
    // Vertex handles on the feature layer are cleared on every handled press.
    featureLayer.getVertexHandles().clear();
  }

  /**
   * Mouse move.
   *
   * @param evt AWT MouseEvent object.
   */

  protected void mouseMoved(MouseEvent evt)
  {
    if(targetLayer == null || activeFeature == null ) return;
    
     try
     {
       // The cursor is converted to world coordinates with a tolerance of 3 turned into a world
       // distance, as in the snap search below.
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
       
         String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
         String key = selectedFeature.getAttribute(keyColumn).getValue().toString(); 
       
         snapInterPoint = ((IndexedGeometrySet)(gl.getIndexedDataSet())).
                            getSegmentPoint(key, new Point2D.Double(center.getX(), center.getY()), wcTolerance, false, false, 
                                            false, false);      
       }
       else if(targetLayer instanceof TopologyPrimitiveLayer)
       {
         JGeometry geom = ((GeometryFeature)activeFeature).getSpatialAttribute();
         // The tree is reused while the geometry stays the same, and rebuilt otherwise.
         if(sptIndex == null || sptGeom != geom)
         {
           sptIndex = JGeometrySegmentUtil.buildSegmentTree(geom);
           sptGeom = geom;
         }
         
         snapInterPoint = JGeometrySegmentUtil.getSegmentPoint(geom, new Point2D.Double(center.getX(), center.getY()), wcTolerance, 
                                          false, false, false, false, sptIndex, 
                                          ((GeometryFeature)activeFeature).getKey().toString());   
       }
       
       // A missing result or a point location of 2 counts as no snap, so the following click does
       // nothing.
       if(snapInterPoint == null || snapInterPoint.getPointLocation() == 2) 
       {
         snapInterPoint = null;
         featureLayer.setSnapPoint(null);
         return;    
       }
        
       featureLayer.setSnapPoint(snapInterPoint.getPoint());
       
     }catch(Exception ex)
     {
       // A failure also drops the tree so the next move rebuilds it.
       snapInterPoint = null;
       sptIndex = null;
       featureLayer.setSnapPoint(null);
     }
  }
  
  protected void mouseDragged(MouseEvent evt)
  {
    if(targetLayer == null || activeFeature == null) return;
    
    int x = -1, y = -1;
   
    // Drags only update the box after a press has opened it.
    if(recStarted)
    {
      if (lastDrag == null)
        lastDrag = new Point();
      
      lastDrag.x = evt.getX();
      lastDrag.y = evt.getY();

      if (boxDrag != null) 
      {
        // The box is normalised to its smaller corner: from a press at (100, 80), a drag to (60,
        // 120) gives x 60, y 80, width 40, height 40.
        int w = Math.abs(lastDrag.x - startDrag.x);
        int h = Math.abs(lastDrag.y - startDrag.y);

        boxDrag.setRect((lastDrag.x < startDrag.x) ? lastDrag.x : startDrag.x, 
                        (lastDrag.y < startDrag.y) ? lastDrag.y : startDrag.y,
                        w, h);
      }
    }  
  }
    
  /**
   * Mouse release.
   *
   */
  protected void mouseReleased(MouseEvent evt)
  {
    if(targetLayer == null || activeFeature == null) return;
    
    if(recStarted)
    {
      // The box is closed and removed from the feature layer before any removal runs.
      recStarted = false;
  
      boxDrag = null;
      featureLayer.setDragBox(boxDrag);
    
      // A plain click has no drag and removes nothing here, leaving single-vertex removal to the
      // click event that follows; boxes with zero width or height are skipped as well.
      if(lastDrag == null || lastDrag.x < 0 || lastDrag.y < 0 ||
           startDrag.x == lastDrag.x || startDrag.y == lastDrag.y)
      {
        
      }  
      else
      {
        Point2D startPT = new Point2D.Double(startDrag.x, startDrag.y);       
        Point2D lastPT = new Point2D.Double(lastDrag.x, lastDrag.y);
        
        Point2D sdC = new Point2D.Double();
        Point2D ldC = new Point2D.Double();
        try
        {
          // Both corners are converted to world coordinates; if either fails the box is abandoned.
          canvas.getViewportTransform().inverseTransform(lastPT, ldC);
          canvas.getViewportTransform().inverseTransform(startPT, sdC);
        }catch(Exception ex)
        {
          lastDrag = null;
          recStarted = false;
          return;
        }
        
        // The world rectangle is rebuilt from the minimum and maximum of both corners, so it is
        // valid whichever way the box was dragged and however the transform orients the axes.
        double xmin = Math.min(sdC.getX(), ldC.getX());
        double xmax = Math.max(sdC.getX(), ldC.getX());
        double ymin = Math.min(sdC.getY(), ldC.getY());
        double ymax = Math.max(sdC.getY(), ldC.getY());
       
        Rectangle2D searchMbr = new Rectangle2D.Double(xmin, ymin, 
                                        xmax - xmin, ymax - ymin); 
       
        if(targetLayer instanceof GeometrySetLayer)
        {
          GeometrySetLayer gl = (GeometrySetLayer)targetLayer;
          GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
          // Segment points of features inside the box come back in a table keyed by string, which
          // removeVertexes receives along with the active feature's key.
          Hashtable<String, JGeometrySegmentPoint[]> featSegs = ((IndexedGeometrySet)(gl.getIndexedDataSet())).
                                                                getSegmentPointsOfFeaturesWithinBox(searchMbr);
         
          if(featSegs == null || featSegs.size() == 0)
          {
            lastDrag =null;
            return;
          }
          String keyColumn = ((IndexedGeometrySet)(gl.getIndexedDataSet())).getGeometrySet().getKeyColumn();
          String key = selectedFeature.getAttribute(keyColumn).getValue().toString();
         
          try
          {
            // Failures are logged and the box state is still reset below.
            gl.removeVertexes(key, featSegs);
          }catch(Exception ex)
          {
            log.severe("(VertexRemoveTool:mouseReleased) " + ex.getMessage());
            ex.printStackTrace();
          }
        
        }else if(targetLayer instanceof TopologyPrimitiveLayer)
        {
          try
          {
            GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
            
            JGeometry geom = ((GeometryFeature)activeFeature).getSpatialAttribute();
            // The tree is rebuilt when it was dropped or belongs to another geometry.
            if(sptIndex == null || sptGeom != geom)
            {
             sptIndex = JGeometrySegmentUtil.buildSegmentTree(geom);
             sptGeom = geom;
            }
           
            // The box search on the edge uses the tree and the feature key; an empty result ends
            // the box without an edit.
            JGeometrySegmentPoint[] featSegs = JGeometrySegmentUtil.getSegmentPointsWithinBox(geom, 
                                                           searchMbr, sptIndex, selectedFeature.getKey().toString());
                                                                   
            if(featSegs == null ||featSegs.length == 0)
            {
              lastDrag =null;
              sptIndex = null;
              return;
            }
                        
            int edgeId = Integer.parseInt(selectedFeature.getKey().toString());
            
            // All found vertices are removed in one step, and the result is stored in the layer
            // and on the feature; the key must parse as an integer edge id.
            JGeometry change = JGeometryUtil.removeVertexes(geom, featSegs);
         
            ((TopologyPrimitiveLayer)targetLayer).changeEdgeGeometry(edgeId, change);
            selectedFeature.setSpatialAttribute(change);
                      
          }catch(Exception ex)
          {
            log.severe("(VertexRemoveTool:mouseReleased) " + ex.getMessage());
            ex.printStackTrace();
          }
        }
      }
      // After a finished box the last drag and the tree are reset, so the next box starts fresh
      // and the tree is rebuilt against the edited geometry.
      lastDrag = null;
      sptIndex = null;
    }
  }

  /**
   * True while a box is open, from the press to the release.
   */
  public boolean isInAction()
  {
    return recStarted;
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
