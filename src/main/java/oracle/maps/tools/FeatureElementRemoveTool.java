/*
 * Removes parts of the active feature's geometry, in one of two modes: whole elements (points,
 * lines or polygons), or voids of polygons. A click removes the single element or void under the
 * cursor through the target layer's remove methods. A press, drag and release draws a screen box
 * through the feature layer and removes every element or void whose extent lies inside that box.
 * The new geometry is written to the indexed set inside one undo block. Until setElementType picks
 * a mode and setFeatureLayer supplies a feature layer, handleTheEvent ignores every event.
 */
package oracle.maps.tools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.logging.Logger;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.layer.ActiveFeaturesLayer;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.geometry.JGeometry;

public class FeatureElementRemoveTool extends BasicTool 
{
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    
    /**
     * Mode values, compared case-insensitively. UNKNOWN_ELEMENT disables the tool.
     */
    public static String UNKNOWN_ELEMENT = "UNKNWON_ELEMENT";
    public static String FULL_ELEMENT = "FULL_ELEMENT";
    public static String VOID_ELEMENT = "VOID_ELEMENT";
    
    private GeometrySetLayer targetLayer = null;
    private ActiveFeaturesLayer featureLayer = null;
    private GeoObject activeFeature = null;
    /**
     * Starts as UNKNOWN_ELEMENT, so the tool does nothing until setElementType chooses a mode.
     */
    private String elementType = UNKNOWN_ELEMENT;
    
    /**
     * Box-drag state. startDrag holds the press point, lastDrag the latest drag point (null until
     * the first drag), and recStarted whether a box is open. boxDrag is the screen rectangle
     * handed to the feature layer.
     */
    private Point lastDrag = null;
    private Point startDrag = new Point();
    private boolean recStarted = false;   
    Rectangle2D boxDrag = null;     
    
    public FeatureElementRemoveTool(MapCanvas canvas)
    {
        super(canvas);
        properties.setDefaultProperty("oracle.maps.core.Layer.name","Remove feature element");         
    
    }        
    
    @Override
    public void handleTheEvent(EventObject evt) 
    {
        if(elementType.equalsIgnoreCase(this.UNKNOWN_ELEMENT))
            return;
        
        // Get target layer from layer collection
        Layer tg =  canvas.getLayerManager().getLayerByTag("targetLayer");
        // Events are skipped when the tagged layer is absent or is not a GeometrySetLayer.
        if (tg == null || !(tg instanceof GeometrySetLayer))
            return;
            
        targetLayer = (GeometrySetLayer) tg;
        
        if (featureLayer == null)
            return;
        
        // The active feature is read again on each event, so the tool follows changes in
        // selection.
        activeFeature =  featureLayer.getActiveFeature();      
        
        if((evt instanceof MouseEvent)) 
        {
          MouseEvent me = (MouseEvent)evt;
          
          int id = me.getID();
          switch (id) 
          {
              // A plain click usually also produces a press and a release. That release removes
              // nothing because mousePressed left lastDrag null, so only the click acts.
              case MouseEvent.MOUSE_CLICKED :
                  mouseClicked(me);
                  break;    
              case MouseEvent.MOUSE_PRESSED :
                  mousePressed(me);
                  break;
              case MouseEvent.MOUSE_RELEASED :
                  mouseReleased(me);
                  break;
              case MouseEvent.MOUSE_DRAGGED :                
                  mouseDragged(me);                
                  break;                                                                     
          }
        }        
    }    
    
    protected void mouseClicked(MouseEvent evt) 
    {
        if (targetLayer == null || activeFeature == null )
            return;  
        
         

        // -1 marks "not found" for both the element index and its kind.
        int elemIndex = -1;
        int elemType = -1;
        int[] polyvoid = null;
        Point2D center = new Point2D.Double();

        try {
            // transform the screen coordinates to world coordinates
            canvas.getViewportTransform().inverseTransform(new Point2D.Double(evt.getX(),evt.getY()), center);            
        } catch (Exception ex)
        {
            // If the screen point cannot be mapped to world coordinates, there is nothing to
            // hit-test, so the click is dropped.
            return;
        }
      
        // Points and lines are matched within a world-coordinate tolerance built from the click
        // position, the value 3 and the viewport transform.
        double wcTolerance = TransformUtils.getWCTolerance(center,3,canvas.getViewportTransform());
        GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
        GeometrySetLayer gl = targetLayer;
        String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
        String key = selectedFeature.getAttribute(keyColumn).getValue().toString();
        
        // Hit tests run in the order point, line, polygon, and the first match wins. A point or
        // line within tolerance is therefore removed in preference to a polygon that contains the
        // click. Polygons are tested against the click point alone.
        if(elementType.equalsIgnoreCase(this.FULL_ELEMENT))
        {            
            // element kinds: 0 = point, 1 = line, 2 = polygon
            elemIndex = JGeometryUtil.identifyPointElement(selectedFeature.getSpatialAttribute(),center,wcTolerance);
            if( elemIndex < 0)
                {
                // check for line
                elemIndex =  JGeometryUtil.identifyLineElement(selectedFeature.getSpatialAttribute(),center,wcTolerance);
                if(elemIndex < 0)
                {
                // check for polygon
                elemIndex = JGeometryUtil.identifyPolygonElement(selectedFeature.getSpatialAttribute(),center);
                if (elemIndex > -1)
                    elemType = 2;
                }
                else                
                    elemType = 1;
            }
            else
                elemType = 0;

            // When no element is in reach, a warning is logged and the geometry is left unchanged.
            if (elemIndex < 0)
            {
                log.warning("Geometry element not found.");
                return;
            }
            
            // Removal goes through the layer, keyed by the feature key. An exception here is
            // printed and the click simply ends.
            try {
                
                if (elemType == 0)
                    gl.removePointElement(key, elemIndex);
                else if (elemType == 1)
                    gl.removeLineElement(key, elemIndex);
                else if (elemType == 2)
                    gl.removePolygonElement(key, elemIndex);                    
                
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        if(elementType.equalsIgnoreCase(this.VOID_ELEMENT))
        {
            // When this returns two or more values, the first two are passed to the layer as the
            // polygon element index and the void index. Anything shorter means no void was hit.
            polyvoid = JGeometryUtil.identifyPolygonElementAndVoidIndex(selectedFeature.getSpatialAttribute(), center);
            if (polyvoid == null ||  polyvoid.length < 2)
            {
                log.warning("Polygon element and void not found.");
                return;            
            }

            try {                
                gl.removeVoidPolygonElement(key, polyvoid[0], polyvoid[1]);
               
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        
    }
    
    protected void mousePressed(MouseEvent evt) 
    {
        if (targetLayer == null || activeFeature == null || elementType.equalsIgnoreCase(UNKNOWN_ELEMENT))
            return;
        
        
        // A press while a box is already open keeps the original start point.
        if (recStarted == false)
        {
                startDrag.x = evt.getX();
                startDrag.y = evt.getY();
                // The box begins as a zero-size rectangle at the press point. mouseDragged later
                // resizes this same object in place.
                boxDrag = new Rectangle2D.Float(startDrag.x, startDrag.y, 0, 0) ;                     
                featureLayer.setDragBox(boxDrag);                                    
                recStarted = true;                                                                           
                // Reset so that a release with no drag in between cannot reuse an old end point.
                lastDrag = null;
        } 
        
        // Clean vertex.
        featureLayer.getVertexHandles().clear();                        
    }
    
    protected void mouseDragged(MouseEvent evt) 
    {
        if (targetLayer == null || activeFeature == null || elementType.equalsIgnoreCase(UNKNOWN_ELEMENT))
            return;
        
        int x = -1;
        int y = -1;
        
        if (recStarted)
        {
            // update the drag rectangle
          
            if (lastDrag == null)
            {
                lastDrag = new Point();
            }
            
            lastDrag.x = evt.getX();
            lastDrag.y = evt.getY();
            if(boxDrag != null)
            {                              
                // The box is normalised so its corner has the smaller x and y. A press at (50,40)
                // dragged to (20,70) gives x 20, y 40, width 30, height 30.
                int w = Math.abs(lastDrag.x-startDrag.x);
                int h = Math.abs(lastDrag.y-startDrag.y);
                boxDrag.setRect((lastDrag.x < startDrag.x ? lastDrag.x:startDrag.x),
                                (lastDrag.y < startDrag.y ? lastDrag.y:startDrag.y),
                                w,h);                
            }            
        }                
    }
    
    protected void mouseReleased(MouseEvent evt) 
    {
        if (targetLayer == null || activeFeature == null || elementType.equalsIgnoreCase(UNKNOWN_ELEMENT))
            return;
        
        if (recStarted)
        {
            // Drag state and the on-screen box are cleared first, so every exit below leaves no
            // box showing.
            recStarted = false;    
            boxDrag = null;
            featureLayer.setDragBox(boxDrag);
            
            // A drag counts only if it moved along both axes and ended at non-negative screen
            // coordinates. A purely horizontal or vertical drag, a drag past the top or left edge,
            // or no drag at all removes nothing.
            if (lastDrag !=null && lastDrag.x >= 0 && lastDrag.y >= 0 &&
                startDrag.x != lastDrag.x && startDrag.y != lastDrag.y) 
            {
                // Get JGeometry range 
                Point2D startPT = new Point2D.Double(startDrag.x, startDrag.y);                 
                Point2D lastPT = new Point2D.Double(lastDrag.x, lastDrag.y);                 
                Point2D sdC = new Point2D.Double();
                Point2D ldC = new Point2D.Double();
                
                try {
                // transform the screen coordinates to world coordinates
                    canvas.getViewportTransform().inverseTransform(lastPT, ldC);
                    canvas.getViewportTransform().inverseTransform(startPT, sdC); 
                } catch (Exception ex)
                {
                    // If the transform fails, the whole gesture is abandoned.
                    lastDrag = null;
                    recStarted = false;
                    return;
                }
                
                // The world corners are re-sorted because the transform can reverse an axis, so
                // the screen start point need not be the world minimum.
                double xmin = Math.min(sdC.getX(), ldC.getX());
                double xmax = Math.max(sdC.getX(), ldC.getX());
                double ymin = Math.min(sdC.getY(), ldC.getY());
                double ymax = Math.max(sdC.getY(), ldC.getY());
                
                Rectangle2D searchMbr = new Rectangle2D.Double (xmin, ymin, xmax - xmin, ymax - ymin);
                                
                GeometrySetLayer gl = targetLayer;
                
                GeometryFeature selectedFeature = (GeometryFeature)activeFeature;
                // The key column here is read from the geometry set, whereas a click reads it from
                // the data set.
                String keyColumn = ((IndexedGeometrySet)gl.getIndexedDataSet()).getGeometrySet().getKeyColumn();
                String key = selectedFeature.getAttribute(keyColumn).getValue().toString();

                // All geometry updates from one release form a single undo block, which the
                // finally clause closes even when an update fails.
                canvas.getUndoManager().startChangeBlock("remove feature elements");
                try {                
                    if(elementType.equalsIgnoreCase(this.FULL_ELEMENT))
                    {                
                        JGeometry geom = selectedFeature.getSpatialAttribute();
                        // Elements whose extent lies within the box are removed in one step, and
                        // the result replaces the feature's geometry. A null index list changes
                        // nothing.
                        int[] indexes = JGeometryUtil.getGeometryElementsWithinBox(geom, searchMbr);
                        if (indexes != null)
                        {
                            JGeometry change = JGeometryUtil.removeElements(geom, indexes);                             
                            ((IndexedGeometrySet)gl.getIndexedDataSet()).updateSpatialAttribute(key, change);                        
                        }      
                    }
                    else
                    if(elementType.equalsIgnoreCase(this.VOID_ELEMENT))
                    {
                        JGeometry geom = selectedFeature.getSpatialAttribute();
                        JGeometry[] geomElems = JGeometryUtil.getElements(geom);
                        if (geomElems != null)
                        {
                            // A geometry with a single element is handled as one polygon.
                            // Otherwise each polygon element is reworked separately below.
                            if (geomElems.length == 1)
                            {
                                int[] voidElems = getVoidElementsWithinBox(geom,searchMbr);
                                if (voidElems != null && voidElems.length > 0)
                                {
                                   JGeometry change = removeVoidElements(geom,voidElems);
                                   ((IndexedGeometrySet)gl.getIndexedDataSet()).updateSpatialAttribute(key, change);                                        
                                }
                            }
                            else
                            {
                                // Each polygon element whose extent contains the whole box has its
                                // boxed voids removed. It is then taken out and added back with
                                // its new rings, and every intermediate result is written to the
                                // indexed set.
                                int dim = geom.getDimensions();
                                JGeometry current = geom;
                                int moved = 0;
                                for (int i=0; i < geomElems.length;i++)
                                {
                                    if (geomElems[i].getType() != JGeometry.GTYPE_POLYGON)
                                        continue;
                                        
                                    double[] mbr = geomElems[i].getMBR();
                                    if (mbr == null)
                                        continue;                                
                                    // An MBR array holds all minimums and then all maximums, so
                                    // max x sits at index dim and max y at dim+1. The 2-D extent
                                    // [0,0,10,5] becomes x 0, y 0, width 10, height 5.
                                    Rectangle2D rect=new Rectangle2D.Double(mbr[0],mbr[1],mbr[dim]-mbr[0],mbr[dim+1]-mbr[1]);
                                    if( rect.contains(searchMbr))
                                    {
                                        int[] voidElems = getVoidElementsWithinBox(geomElems[i],searchMbr);
                                        if (voidElems != null && voidElems.length > 0)
                                        {
                                            JGeometry subchange = removeVoidElements(geomElems[i],voidElems);
                                            // moved counts the polygons already taken out and
                                            // added back, and i - moved is used as this element's
                                            // index in current. After one rework, original element
                                            // 3 is looked up at index 2.
                                            JGeometry change = JGeometryUtil.removePolygon(current, i - moved);
                                            change = JGeometryUtil.addPolygon(change, subchange);       
                                            current = change;
                                            moved++;
                                            ((IndexedGeometrySet)gl.getIndexedDataSet()).updateSpatialAttribute(key, change);
                                        }                             
                                        
                                    }
                                }                        
                            }
                        }
                    }
                } catch (Exception ex)
                {                 
                    // On failure, the error is logged as severe and the remaining work is skipped.
                    // Updates already made stay inside the undo block, which is still closed.
                    log.severe("(FeatureElementRemoveTool:mouseReleased) "+ex.getMessage());                            
                } finally {
                    canvas.getUndoManager().endChangeBlock("remove feature elements");                   
                }
            }
            // Cleared so the next drag starts fresh.
            lastDrag = null;
        }
    }     
    
    public String getElementType()
    {
        return elementType;
    }
    
    public void setElementType(String type)
    {
        // Null or unrecognised text disables the tool. A match in any letter case is stored
        // upper-cased, so full_element becomes FULL_ELEMENT.
        if (type == null)
        {
            elementType = UNKNOWN_ELEMENT;
            return; 
        }
                        
        if(type.equalsIgnoreCase(FULL_ELEMENT) || type.equalsIgnoreCase(VOID_ELEMENT))
        {
            elementType = type.toUpperCase();        
        }
        else
        {            
             elementType = UNKNOWN_ELEMENT;
        }
    }
    
    public Layer getActiveFeatureLayer()
    {
        return featureLayer;
    }
    
    public void setFeatureLayer(ActiveFeaturesLayer featureLayer)
    {
        this.featureLayer = featureLayer;
    }        
  
    private int[] getVoidElementsWithinBox(JGeometry geom, Rectangle2D mbr)
    {
        if (geom == null || mbr == null)
            return null;

        if (geom.getType() != JGeometry.GTYPE_POLYGON)
            return null;
        
        double[] geomMbr = geom.getMBR();
        if (geomMbr == null)
            return null;
        
        double[] oords = geom.getOrdinatesArray();
        int[] einfo = geom.getElemInfo();
        if (oords == null || einfo == null)
            return null;
       
        
        int dim = geom.getDimensions();
        
        // The number of element-info triplets is used as the ring count, with ring 0 the outer
        // boundary. With fewer than two rings there are no voids.
        int numRings = einfo.length / 3;
        if (numRings < 2)
            return null;
 
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        
        for (int i=1; i < numRings; i++)
        {
            JGeometry voidGeom = JGeometryUtil.getVoidBoundaryAsGeometry(geom, i);
            if (voidGeom == null)
                continue;
                        
            double[] box = voidGeom.getMBR();
            if (box == null)
                continue;
            
            Rectangle2D embr=new Rectangle2D.Double(box[0],box[1],box[dim]-box[0],box[dim+1]-box[1]);
            // A void is chosen only if its whole extent lies inside the box. The result lists ring
            // numbers counted from 1, or null when no ring matches.
            if( mbr.contains(embr))
            {
                indexes.add(new Integer(i));
            }

        }
 
        
        if (indexes.size() == 0)
            return null;
        
        int[] output = new int[indexes.size()];
        for (int i=0; i < indexes.size(); i++)
        {
            output[i] = indexes.get(i).intValue();
            
        }
        
        
        return output;
    }  
    
    public JGeometry removeVoidElements(JGeometry geom, int[] voidElements)
    {
        // Returns null when the input is missing, not a single polygon, or lacks element info or
        // ordinates.
        if (geom == null || voidElements == null || voidElements.length == 0)
            return null;

        int gtype = geom.getType();
        
        if (gtype != JGeometry.GTYPE_POLYGON)
            return null;
        
        int[] eInfo = geom.getElemInfo();
        double[] oords = geom.getOrdinatesArray();
        
        if (eInfo == null || oords == null)
            return null;
        
        int dim = geom.getDimensions();
     
        
        // A polygon without voids comes back as a copy.
        int numRings = eInfo.length / 3;
        if (numRings < 2)
            return (JGeometry)geom.clone();
       
         
        // Element-info offsets are 1-based ordinate positions, so the outer ring runs from
        // eInfo[0] up to just before the second ring's offset. With offsets 1 and 11, size is 10
        // and oords[0] through oords[9] are copied.
        int startoords = eInfo[0];
        int endoords = eInfo[3];
        int size = endoords - startoords;
    
        int[] newEinfo = new int[3];
        // The outer ring becomes the only element: offset 1, exterior ring type 1003, and its
        // original interpretation.
        newEinfo[0] = 1;
        newEinfo[1] = 1003;
        newEinfo[2] = eInfo[2];
        
        double[] newOords = new double[size];
        for (int i=0; i < size; i++)
        {
            newOords[i] = oords[i+startoords-1];
        }        
        
        // The gtype dim*1000+3 is a single polygon with the input's dimension count, for example
        // 2003 in 2-D.
        JGeometry outGeom = new JGeometry(dim * 1000 + 3, geom.getSRID(),newEinfo,newOords);
         
        // Voids that are kept are added back to element 0 one at a time, in their original order.
        // Ring numbers in the list are skipped, as is any void that cannot be extracted as a
        // polygon.
        for (int i=1; i < numRings; i++)
        {
            boolean toRemove = false;
            for (int j=0; j < voidElements.length; j++)
            {
                if (voidElements[j] == i)
                {
                    toRemove = true;
                    break;
                }
            }
            if (toRemove)
                continue;

            JGeometry voidElem = JGeometryUtil.getVoidBoundaryAsGeometry(geom, i);
            if (voidElem == null || voidElem.getType() != JGeometry.GTYPE_POLYGON)
                continue;

            outGeom = JGeometryUtil.addVoidPolygon(outGeom, 0, voidElem);
        }
        
        
        return outGeom;
    }
}
