/*
 * Splits a selected line feature into two at a point the user picks. Each mouse move snaps the
 * cursor to a point on the active feature's segments and shows that point through the feature
 * layer. A click then breaks the first selected curve of the layer tagged targetLayer at the
 * snapped point. The user chooses through a panel which piece comes first, and the result is
 * written back through that layer. setFeatureLayer must be called before events arrive, because
 * every event reads the active feature from it.
 */
package oracle.maps.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.EventObject;
import java.util.List;

import javax.swing.JOptionPane;

import oracle.maps.core.GeoObject;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.layer.ActiveFeaturesLayer;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.NewGeomSelectPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.geometry.JGeometry;

public class BreakLineTool extends BasicTool
{
    /**
     * Looked up again by tag on every event, so the tool follows whichever layer carries the
     * targetLayer tag at that moment.
     */
    GeometrySetLayer targetLayer = null;
    ActiveFeaturesLayer featureLayer = null;
    GeoObject activeFeature = null;
    /**
     * Break point from the latest mouse move, or null when the cursor is not at a usable spot.
     * finish reads it when the user clicks.
     */
    JGeometrySegmentPoint snapInterPoint = null;    
    MainAppPanel mainApp = null;
    
    public BreakLineTool(MapCanvas canvas)
    {
        super(canvas);
        properties.setDefaultProperty("oracle.maps.core.Layer.name",
                                  "Break line");
    } 
    
    @Override
    public void handleTheEvent(EventObject evt)
    {
        // The tagged layer is cast without a type check, so it must be a GeometrySetLayer or
        // absent.
        targetLayer = (GeometrySetLayer) canvas.getLayerManager().getLayerByTag("targetLayer");             
        activeFeature =  featureLayer.getActiveFeature();  
        
        if((evt instanceof MouseEvent))
        {
          MouseEvent me = (MouseEvent)evt;
          
          int id = me.getID();
          switch (id)
          {
              case MouseEvent.MOUSE_CLICKED :
                  // Every click runs finish, which acts only if the latest move left a snap point.
                  mouseClicked(me);
                  finish();
                  break;    
              case MouseEvent.MOUSE_MOVED :
                  mouseMoved(me);
                  break;
          }
        }
    }
    
    @Override
    public void clear()
    {
        snapInterPoint = null;
    }
    
    protected void mouseClicked(MouseEvent evt)
    {
        if (targetLayer == null || activeFeature == null || snapInterPoint == null )
            return;

        
    }
    
    protected void mouseMoved(MouseEvent evt)
    {
        // Cleared first so that any early return or failure leaves no stale break point behind.
        snapInterPoint = null;
      
        if (targetLayer == null || activeFeature == null )
        {
            return;
        }  
        
        try {
                    
            Point2D center = new Point2D.Double();            
            // transform the screen coordinates to world coordinates
            canvas.getViewportTransform().inverseTransform(new Point2D.Double(evt.getX(),evt.getY()), center);
            // The snap search is bounded by a world-coordinate tolerance derived from the cursor
            // position, the value 3 and the viewport transform.
            double wcTolerance = TransformUtils.getWCTolerance(center,3,canvas.getViewportTransform());
            GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
            GeometrySetLayer gl = targetLayer;
            String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
            // The key-column value, as text, identifies the feature in the indexed set.
            String key = selectedFeature.getAttribute(keyColumn).getValue().toString();
            // Only the active feature's own segments are searched for a point near the cursor.
            snapInterPoint = ((IndexedGeometrySet)gl.getIndexedDataSet()).getSegmentPoint(key,new Point2D.Double(center.getX(),center.getY()),wcTolerance,false,false,false,false);
            if(snapInterPoint != null )
            {
                // A hit at location 0 of segment 0 is the line's start point, which has nothing
                // before it to split off, so it is rejected and no marker is shown.
                if(snapInterPoint.getSegment().getSegmentIndex() == 0 && snapInterPoint.getPointLocation() == 0)
                {
                    snapInterPoint = null;
                    featureLayer.setSnapPoint(null);
                    return;
                }
                featureLayer.setSnapPoint(snapInterPoint.getPoint());
            }
            else
            {
                snapInterPoint = null;
                featureLayer.setSnapPoint(null);
            }            
        } catch (Exception ex) {
            snapInterPoint = null;
            featureLayer.setSnapPoint(null);
        } 
        
        return;
    }
    
    public JGeometrySegmentPoint getBreakPoint()
    {
        return snapInterPoint;
    }    
    
    public void setFeatureLayer(ActiveFeaturesLayer featureLayer)
    {
        this.featureLayer = featureLayer;
    }
    
    public void setMainApp(MainAppPanel mainApp)
    {
        this.mainApp = mainApp;
    }    
    
    private void finish()
    {        
        // Without a point from the latest mouse move, the click changes nothing.
        JGeometrySegmentPoint segPoint = getBreakPoint();
        if (segPoint == null)
            return;
        
        GeometrySetLayer gl = (GeometrySetLayer)getCanvas().getLayerManager().getLayerByTag("targetLayer");
        // The line that gets broken is the first object in the target layer's selection.
        List<GeoObject> selected =  gl.getSelection();
        if(selected == null || selected.size() == 0)
        {
            return;
        }  
       
        
        GeometryFeature feature = (GeometryFeature)selected.get(0);
        if (feature == null)
        {        
            return;
        }
        
        JGeometry geom = feature.getSpatialAttribute();
        // Only curve and multicurve geometries are broken; any other type is ignored without a
        // message.
        if (geom == null || (geom.getType() != JGeometry.GTYPE_CURVE && geom.getType() != JGeometry.GTYPE_MULTICURVE))
            return;         
        
        
        // If the break fails, the user sees an error dialog and the snap marker is cleared.
        JGeometry breakline = JGeometryUtil.breakLine(geom, segPoint);
        if (breakline == null )
        {
            javax.swing.JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
            MessagesBundle.getMessage("Unable_tobreak_line_geometry"),
            MessagesBundle.getMessage("Error"),
              JOptionPane.ERROR_MESSAGE);             
  
            featureLayer.setSnapPoint(null);
            return;
        }
        
        JGeometry[] geomelems = breakline.getElements();
        // A usable result holds exactly two elements, one for each piece of the line.
        if (geomelems == null || geomelems.length != 2 )
        {
            javax.swing.JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
            MessagesBundle.getMessage("Invalid_break_line_result"),
            MessagesBundle.getMessage("Error"),
              JOptionPane.ERROR_MESSAGE);            
   
            featureLayer.setSnapPoint(null);   
           
            return;
        }
 
        // Select fields.
        NewGeomSelectPanel slctPnl = new NewGeomSelectPanel(geomelems[0], geomelems[1]);
        // The panel showing both pieces goes to the layer's field prompt. A null or empty field
        // list writes nothing.
        Field[] fields = gl.getFieldsForFeature(null, false, slctPnl);
        if(fields == null || fields.length == 0)
        {
            featureLayer.setSnapPoint(null);
         
            return;
        };
        
        String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
        String key = feature.getAttribute(keyColumn).getValue().toString();
        try {
            // When getLastSelected returns 2, the pieces are passed in their returned order; any
            // other value swaps them, so the panel choice decides which piece is passed first.
            if (slctPnl.getLastSelected() == 2)
                gl.breakLine(key, geomelems[0], geomelems[1], fields);
            else
                gl.breakLine(key, geomelems[1], geomelems[0], fields);
        } catch (Exception ex)
        {
             // A failed layer update is shown in a dialog, and the snap marker is still cleared
             // afterwards.
             ErrorDialog.showErrorDialog(ex,
                                    canvas.getFrameForDialog(),
                                    MessagesBundle.getMessage("Unable_tobreak_line_geometry"),
                                    MessagesBundle.getMessage("Error"),
                                    JOptionPane.ERROR_MESSAGE);
        }              
            
        // Clean segment point.
        featureLayer.setSnapPoint(null);             
            
    }    
}
