/*
 * Adds a vertex to the active feature's geometry at a point snapped onto one of its segments.
 * Mouse moves convert the cursor to world coordinates, find the nearest segment point of the
 * active feature within a tolerance, keep it in snapInterPoint only when it lies inside a segment,
 * and show it through the feature layer. A left click then inserts a vertex there, through the
 * geometry layer for geometry sets or by rewriting the edge geometry for topology primitive
 * layers. setFeatureLayer must be called before events arrive, since both handlers read the active
 * feature from it.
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
import oracle.spatial.edit.util.JGeometrySegmentUtil;
import oracle.spatial.geometry.JGeometry;

public class VertexAddTool extends BasicTool 
{
  private static final Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.MAPEDITOR);

  public VertexAddTool(MapCanvas canvas)
  {
    super(canvas);
    properties.setDefaultProperty("oracle.maps.core.Layer.name", "Add vertex");
  }
  
  /**
   * Supplies the active feature and displays the snap marker; set through setFeatureLayer.
   */
  ActiveFeaturesLayer featureLayer = null;

    /**
     * Dropping sptIndex forces the segment index to be rebuilt on the next move even if the
     * geometry is unchanged.
     */
    public void clear()
    {        
      snapInterPoint = null;
      sptIndex = null;
    }
    
    public boolean handleEvent(EventObject evt)
    {
        boolean propagate = true;
        if (evt instanceof MouseEvent) {            
            MouseEvent e = (MouseEvent)evt;
            int id  = e.getID();            
            switch (id) {
                case MouseEvent.MOUSE_CLICKED:
                    // Only left clicks are handled and consumed; clicks with other buttons pass on
                    // to later handlers.
                    if (e.getButton()==MouseEvent.BUTTON1) {
                        mouseClicked(e);
                        propagate = false;
                    }
                    break;
                case MouseEvent.MOUSE_MOVED:
                    mouseMoved(e);
                    break; 
            }               
        }
        return propagate;
    }

    /**
     * Snap point from the last mouse move, kept only when its location code is 2; a click reads it
     * and then resets it.
     */
    JGeometrySegmentPoint snapInterPoint = null;
    
    protected void mouseClicked(MouseEvent evt) 
    {
      Layer targetLayer = this.canvas.getLayerManager().getLayerByTag("targetLayer");
      GeoObject activeFeature = featureLayer.getActiveFeature();

      // A click with no snap point from a preceding move does nothing.
      if (targetLayer==null || activeFeature==null || snapInterPoint == null)
        return;
      
      double wcTolerance = TransformUtils.getWCTolerance( snapInterPoint.getPoint(),
         3, this.canvas.getViewportTransform());

      if (targetLayer instanceof GeometrySetLayer) {
        GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
        GeometrySetLayer gl = (GeometrySetLayer)targetLayer;
        JGeometrySegmentPoint[] linkSeg = null;

        // Segment points of the layer's features near the snap point are collected and all passed
        // to addVertexes under the active feature's key; an empty result clears the marker and
        // aborts.
        linkSeg = ((IndexedGeometrySet)gl.getIndexedDataSet()).
                 getSegmentPointOfFeatures(snapInterPoint.getPoint(), wcTolerance, 
                                           false, false, false,false);

        if ( linkSeg == null  ||  linkSeg.length ==0) {
          snapInterPoint = null;
          featureLayer.setSnapPoint(null);      
          return;
        }

        String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
        String key = selectedFeature.getAttribute(keyColumn).getValue().toString();

        try {
          gl.addVertexes(key, linkSeg);
        }
        catch (Exception ex) {
          log.severe("(VertexAddTool:mouseClicked) " + ex.getMessage());
        }
      }
      else if (targetLayer instanceof TopologyPrimitiveLayer) {
        try {
          GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
          
          // The edge id is the feature key parsed as an int; a non-numeric key throws, which is
          // logged like any other failure here.
          int edgeId = Integer.parseInt(selectedFeature.getKey().toString());
          
          // addVertex returns the changed geometry, which is written to the topology model first
          // and then to the active feature; the new geometry object makes the next mouse move
          // rebuild the segment index.
          JGeometry change = JGeometryUtil.addVertex(selectedFeature.getSpatialAttribute(), snapInterPoint);

          //update the model itself
          ((TopologyPrimitiveLayer)targetLayer).changeEdgeGeometry(edgeId, change);
          //update the active feature to reflect the change 
          selectedFeature.setSpatialAttribute(change);
        }
        catch (Exception ex) {
          log.severe("(VertexAddTool:mouseClicked) " + ex.getMessage());
        }        
      }

      // Clearing after every click means a second click without moving adds nothing.
      clear();
      featureLayer.setSnapPoint(null);      
    }

    /**
     * Segment index of the active edge geometry, rebuilt when that geometry changes and dropped
     * by clear().
     */
    private RTreeIndex sptIndex = null;
    
    /**
     * Geometry the segment index was built from, compared by reference with the active geometry on
     * each move.
     */
    private JGeometry sptGeom = null;
    
    protected void mouseMoved(MouseEvent evt) 
    {
        Layer targetLayer = this.canvas.getLayerManager().getLayerByTag("targetLayer");
        GeoObject activeFeature = featureLayer.getActiveFeature();

        if (targetLayer==null || activeFeature==null) 
          return;
                       
        try {            
            Point2D center = new Point2D.Double();
            this.canvas.getViewportTransform().inverseTransform(
                new Point2D.Double(evt.getX(), evt.getY()), center);

            // Tolerance computed from the value 3 and the viewport transform, as in the click
            // handler.
            double wcTolerance = TransformUtils.getWCTolerance(center,
                    3, this.canvas.getViewportTransform());

            if (targetLayer instanceof GeometrySetLayer) {
              GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
              GeometrySetLayer gl = (GeometrySetLayer)targetLayer;
              String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
              String key = selectedFeature.getAttribute(keyColumn).getValue().toString();

              // In a geometry layer only the active feature, found by its key-column value, is
              // searched for a segment point.
              snapInterPoint = ((IndexedGeometrySet)gl.getIndexedDataSet()).
                         getSegmentPoint(key, new Point2D.Double(center.getX(), center.getY()), wcTolerance, 
                                         false, false, false,false);
            }
            else if (targetLayer instanceof TopologyPrimitiveLayer) {
              JGeometry geom = ((GeometryFeature)activeFeature).getSpatialAttribute();
              
              // Reference comparison, so a replaced geometry object triggers a rebuild while an
              // unchanged one reuses the index.
              if (sptIndex == null || sptGeom != geom) {
                sptIndex = JGeometrySegmentUtil.buildSegmentTree(geom);
                sptGeom = geom;
              }
              
              snapInterPoint = JGeometrySegmentUtil.getSegmentPoint(geom, new Point2D.Double(center.getX(), center.getY()), wcTolerance,
                                         false, false, false,false, sptIndex, ((GeometryFeature)activeFeature).getKey().toString());
            }
            
            //only accept snap points located inside a segment
            if (snapInterPoint == null || snapInterPoint.getPointLocation() != 2) {
              snapInterPoint = null;
              featureLayer.setSnapPoint(null);  
              return;
            }

            featureLayer.setSnapPoint(snapInterPoint.getPoint());

        } catch (Exception ex) {
            // Any failure, such as a viewport transform that cannot be inverted, drops the snap
            // state and hides the marker.
            this.clear(); 
            featureLayer.setSnapPoint(null);
        }
    }
    
    public Layer getActiveFeatureLayer()
    {
      return featureLayer;
      
    }

    public void setFeatureLayer(ActiveFeaturesLayer fLayer)
    {
      this.featureLayer = fLayer;
    }
}
