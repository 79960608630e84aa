package oracle.maps.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.util.PropertySupportObject;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.AnnotationTextUtil;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.AnnotationTextSetLayer;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;
import oracle.spatial.geometry.JGeometry;

/**
 * The pen tool model class. Used to collect points that make up the individual
 * digitized entities and then renders the digitized feature to the display as
 * it is digitized.
 */
public class PenTool extends BasicTool
{

  // The various modifiers accepted by the pen tool.
  public static final String PENPOINT = "penpoint";
  public static final String PENLINE = "penline";
  public static final String PENPOLYGON = "penpolygon";
  public static final String KNIFE = "knife";
  public static final String ADDFACE = "addface";
  public static final String ADDLINKOREDGE = "addlinkoredge";

  private String modifier = null;

  
  private static int CLICKED_MODE = 0;
  private static int PRESSED_MODE = 1;
  
  // The various segments types were supported by the pen tool.
  private static int LINEAR_SEGMENT = 0; 
  private static int ARC_SEGMENT = 1;

  // The ghost animated stroke to use for the rubberband segment.
  private AnimatedStroke ghostAnimatedStroke = new AnimatedStroke();
  
  // This holds the list of points that have been digitized thus far.
  private Vector<Point2D> points = new Vector<Point2D>();
  
  // This holds the cursor point.
  private Point2D cursorPoint = null;
  
  // This is set to true when the cursor point is snapped.
  private boolean snapped = false;
  
  // This holds the index of the polygon that was knived.
  private int polygonIndex = -1;
  
  // This is set to true to close the path.
  private boolean closePath = false;
  
  // This is set to true to create a void polygon.
  private boolean voidPolygon = false;
  
  // The mode for digitizing points.
  private int digitizeMode = CLICKED_MODE;

  // The type of segments supported by the pen tool.
  private int segmentType = LINEAR_SEGMENT;
  
  // This holds the first change.
  private PenFirstChange firstChange = null;
  
  // This holds a reference to the main application panel.
  private MainAppPanel mainApp = null;
  
  /**
   * Constructor.
   */
  public PenTool(MapCanvas canvas)
  {
    super(canvas);
    
    // Get a reference to the drawing tools configuration layer.
    if (canvas != null)
    {
      Layer drawingLayer =
        canvas.getLayerManager().getLayerByTag("drawingToolsConfigLayer");
      // Only a PropertySupportObject is adopted. Otherwise the properties inherited from the
      // superclass stay in place.
      if ((drawingLayer != null) && (drawingLayer.getProperties() instanceof PropertySupportObject))
        this.properties = (PropertySupportObject)drawingLayer.getProperties();
    }

    // Dashes are 4 on, 4 off. The width set here is replaced from a property on every render.
    ghostAnimatedStroke.setDash(new float[]{4, 4});
    ghostAnimatedStroke.setWidth(3f);
  }

  /**
   * This updates the animation of the rubberband stroke for the pen tool.
   *    
   * @param tstamp The time value passed on to the animated stroke.
   */     
  public void update(long tstamp)
  {
    // The time stamp advances the dash animation, so the rubber band appears to move.
    ghostAnimatedStroke.update(tstamp);
  }
  
  /**
   * This method retrieves a color value from the properties, and converts it 
   * to a java.awt.Color object, which is then returned. Returns null if the 
   * property value cannot be converted into a color object. The value is 
   * interpreted as an integer RGB color value (e.g. 0xff0000).
   * 
   * @param property The name of the property to retrieve.
   * 
   * @return The color value for the specified property, or null if the
   * property does not contain a valid color value.
   */
  private Color getColorProperty(String property)
  {
    Color color = null;
    
    try
    {
      // Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal. For example,
      // "0xff0000" gives opaque red, because new Color(int) ignores the top byte. A missing or
      // malformed value lands in the catch and yields null.
      Integer colorValue = Integer.decode(getProperty(property));
      color = new Color(colorValue);
    }
    catch (Exception e)
    {
      // This value is not a color, return null.
    }
    
    return color;
  }
  
  /**
   * This method is invoked by the Map Canvas to render tool graphics to the 
   * display.
   *    
   * @param g The Graphics2D context used for rendering.
   * 
   * @return The number of milliseconds that it too to render.
   */     
  public long render(Graphics2D g)
  {
    long startTime = System.currentTimeMillis();

    // Get the viewport transform for the map canvas.
    AffineTransform at = canvas.getMapRegion().getViewportTransform();
    
    // Create a path for the drawing tool digitized shape.
    GeneralPath gp = createPath(at);
    if (gp != null)
    {
      g.setColor(getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.lineSegmentColor"));
      g.setStroke(new BasicStroke(
        Float.parseFloat(getProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.lineSegmentSize"))));
      g.draw(gp);  

      // Draw the rubber band segment.
      if (cursorPoint != null)
      {
        // Cannot fail, because gp is non-null only when at least one point exists.
        Point2D lp = points.get(points.size() - 1);
        
        if (lp != null)
        {
          // Transform the last point.
          Point2D lpt = new Point2D.Double();
          at.transform(lp, lpt);
          
          // Transform the cursor point.
          Point2D cpt = new Point2D.Double();
          at.transform(cursorPoint, cpt);
               
          // Create the rubber band segment.
          g.setColor(getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.rubberbandSegmentColor"));
          // Re-read every frame so that a changed size setting applies at once. The size
          // properties must parse as numbers.
          ghostAnimatedStroke.setWidth(
            Float.parseFloat(getProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.rubberbandSegmentSize")));
          g.setStroke(ghostAnimatedStroke.getStroke());
          g.drawLine((int)lpt.getX(), (int)lpt.getY(), (int)cpt.getX(), (int)cpt.getY());
        }
      }
          
      // Draw a point symbol any vertex.
      for (Point2D vertex : points)
      {
        // Transform the vertex.
        Point2D p = new Point2D.Double();
        // Vertex markers are drawn after the path so they sit on top of it.
        at.transform(vertex, p);
        drawPoint(g, p, false);
      }
    }

    // Draw the cursor point.
    if (cursorPoint != null)
    {
      // Transform the cursor point.
      Point2D p = new Point2D.Double();
      // Drawn even before the first point, so the cursor marker shows while hovering.
      at.transform(cursorPoint, p);
      drawPoint(g, p, snapped);
    }

    long endTime = System.currentTimeMillis();
    
    return endTime - startTime;
  }

  /**
   * This method draws a point form.
   * 
   * @param g The Graphics2D context used for rendering.
   * @param point The point to draw.
   * @param isSnapPoint true if the point to draw is a snap point, false if it is a 
   * non-snap point.
   */
  private void drawPoint(Graphics2D g, Point2D point, boolean isSnapPoint)
  {
    if (point == null)
      return;
    
    // Saved here and restored at the end so the antialiasing change does not carry over into the
    // rest of the canvas rendering.
    Object previousAntialiasing =
      g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    // Enable anti-aliasing for this drawing.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);
          
    Color borderColor = isSnapPoint ? 
      getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.snapBorderColor") : 
      getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointBorderColor");
    g.setColor(borderColor);
    g.setStroke(new BasicStroke(2));
    double cx = point.getX();
    double cy = point.getY();
    double w = Double.parseDouble(
      getProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointSize"));
    double h = w; 
    // A circle of diameter w centred on the point. For example, w=10 at (100,50) gives a 10 by 10
    // oval at (95,45).
    g.drawOval((int)(cx - 0.5*w), (int)(cy - 0.5*h), (int)w, (int)h);

    Color centerColor = isSnapPoint ? 
      getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.snapCenterColor") : 
      getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointCenterColor");
    // Insets the crosshair from the ring. With w=10 at x=100, the horizontal arm runs from 97.5 to
    // 102.5, truncated to 97..102.
    double gap = 2.5;
    g.setColor(centerColor);
    g.setStroke(new BasicStroke(2));
    g.drawLine((int)(cx - 0.5*w + gap), (int)(cy), (int)(cx + 0.5*w - gap), (int)(cy));
    g.drawLine((int)(cx), (int)(cy - 0.5*h + gap), (int)(cx), (int)(cy + 0.5*h - gap));

    // Restore the previous state of antialiasing.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialiasing);
  }
  
  /**
   * This method clears the tool state. Pending undo edits of the current
   * digitizing operation are trimmed and the digitized points are removed.
   */
  public void clear()
  {
    if (firstChange != null)
    {
      // Drops every edit of the current operation from the undo queue. Nulling firstChange makes
      // the next digitized point start a new group.
      canvas.getUndoManager().trimEdits(firstChange, firstChange.getLastChange());
      firstChange = null;
    }
    
    cursorPoint = null;
    snapped = false;
    // The polygon index is reset, but modifier, closePath and voidPolygon carry over to the next
    // operation.
    polygonIndex = -1;
    points.clear();
  }
  
  /**
   * This method handles a mouse click.
   * 
   * @param e The mouse event that contains the mouse click.
   */
  private void mouseClicked(MouseEvent e)
  {
    // AWT delivers MOUSE_RELEASED before MOUSE_CLICKED. A right click with points has already been
    // finished by mouseReleased and arrives here with an empty list, so a right click never adds a
    // vertex.
    if (e.getButton() == MouseEvent.BUTTON3)
    {
      // Nothing to cancel.
      if (points.size() == 0)
        return;
    }
  
    // If we have cursor points then use them as the new points to collect.
    Point2D pt = cursorPoint;

    // If we do not have a cursor point then convert the mouse position point.
    if (pt == null)
    {
      // Reached when no move event has set a cursor point, for example after MOUSE_EXITED or
      // finish(). The raw mouse position is used, with no snapping.
      try
      {
        // Convert the current mouse position back to world coordinates.
        pt = new Point2D.Double();
        canvas.getViewportTransform().inverseTransform(e.getPoint(), pt);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        return;
      }
    }
    
    if (points.size() == 0)
    {
      if (voidPolygon)
      {
        // Reset first so that a failed lookup below leaves -1 rather than the index from an
        // earlier operation.
        polygonIndex = -1;
        
        Layer editLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
        
        if (editLayer == null || !(editLayer instanceof GeometrySetLayer))
          return;
        
        List<GeoObject> selObj = ((GeometrySetLayer)editLayer).getSelection();
        // A void needs exactly one selected feature. With none or several, no start point is
        // taken.
        if (selObj == null || selObj.size() != 1)
          return;
        
        // Picks the polygon element of the selected feature that contains the start point. KNIFE
        // later passes this index to addVoidPolygonElement. -1 means the point lies in none of
        // them, and the click is ignored.
        polygonIndex = JGeometryUtil.identifyPolygonElement(((GeometryFeature)selObj.get(0)).getSpatialAttribute(), pt);
        if (polygonIndex == -1)
          return;
      }
      
      // Add the cursor point as start point.
      points.add(pt);
    }
    else
    {
      // Only add a new point if it is not the same as the last digitized point.
      Point2D lastPoint = points.get(points.size() - 1);
      // Exact coordinate comparison, so clicking twice on the same spot or the same snap point
      // does not add a zero-length segment.
      if ((pt.getX() == lastPoint.getX()) && (pt.getY() == lastPoint.getY()))
        return;
      points.add(pt);
    }
    
    // Register the undo event.
    registerUndoEvent();

    // A pen point just terminates on the last added point.
    if (modifier.equals(PENPOINT))
      finish();
  }

  /**
   * This method handles a mouse being dragged.
   * 
   * @param e The mouse event that contains the mouse drag.
   */
  private void mouseDragged(MouseEvent e)
  {
    // Freehand collection happens only in pressed mode. Each dragged position becomes its own undo
    // edit.
    if (digitizeMode != PRESSED_MODE)
      return;
    
    try
    {
      // Convert the current mouse position back to world coordinates.
      Point2D wcPT = new Point2D.Double();
      canvas.getViewportTransform().inverseTransform(e.getPoint(), wcPT);
      points.add(wcPT);
      
      registerUndoEvent();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * This method handles a mouse moved event that is invoked by the map.
   * 
   * @param e The mouse event that contains the mouse moved.
   */
  private void mouseMoved(MouseEvent e)
  {
    // Reset.
    snapped = false;
    
    // Attempt to snap to an object.
    Point2D snapPoint = findSnapPoint(e.getPoint());
    // A snap point takes precedence over the raw position. snapped was reset above, so the marker
    // reverts to the normal colours when off target.
    if (snapPoint != null)
    {
      cursorPoint = snapPoint;
      snapped = true;
    }
    else 
    {
      try
      {
        // Convert the current mouse position back to world coordinates.
        cursorPoint = new Point2D.Double();
        canvas.getViewportTransform().inverseTransform(e.getPoint(), cursorPoint);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        return;
      }
    }
  }

  /**
   * This method handles a mouse released event that is invoked by the map.
   * 
   * @param e The mouse event that contains the mouse released.
   */
  private boolean mouseReleased(MouseEvent e)
  {
    if (e.getButton() == MouseEvent.BUTTON3)
    {
      if (points.size() > 0)
      {
        // Returning false keeps the release that committed the shape from reaching other
        // listeners.
        finish();
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * This method find the next potential feature for snapping.
   * 
   * @param cursor The point in device coordinates of the cursor.
   * 
   * @return This method returns the snap point in world coordinates, or null
   * if there is no snap point.
   */
  private Point2D findSnapPoint(Point2D cursor)
  {
    // Look through all of the layers and find a layer tagged as the snap
    // candidate. If there is no snap layers then just return null. The 
    // first layer that yields a snap point is used.
    LayerManager snapLayers =
      canvas.getLayerManager().filterSetByTags(new String[]{"snapLayer"});
    // Layers tagged "snapLayer" are tried in the order the filtered set yields them, and the first
    // that produces a point wins.
    if (snapLayers.size() == 0)
      return null;

    Iterator<Layer> layerIterator = snapLayers.iterator();
    while (layerIterator.hasNext())
    {
      // Get the next snap layer.
      Layer snapLayer = layerIterator.next();
      
      // We only support search for geometry, topology and topology primitive 
      // layers. The remaining layers are not supported.
      if ((snapLayer instanceof GeometrySetLayer) ||
          (snapLayer instanceof TopologySetLayer) ||
          (snapLayer instanceof TopologyPrimitiveLayer))
      {
        // Get the map viewport transform.
        AffineTransform at = canvas.getViewportTransform();
        
        // Convert the specified device point into world coordinates.
        Point2D pt = new Point2D.Double();
        // The cursor is converted to world coordinates, and a tolerance of 3 device pixels is
        // scaled to world units there, so snapping feels the same at every zoom level.
        try
        {
          at.inverseTransform(cursor, pt);
        }
        catch (Exception inex)
        {
          inex.printStackTrace();
          // A non-invertible viewport means no snap at all, rather than a skip to the next layer.
          return null;
        }
        
        // Compute the world coordinate equivalent of the device tolerance.
        double wcTolerance =
          TransformUtils.getWCTolerance(pt, /*tolerance*/3, at);
        
        // Holds the reference to the identified location if any.
        JGeometrySegmentPoint segPt = null;
        
        // Lookup the geometry or edge in the layer.
        if (snapLayer instanceof GeometrySetLayer)
        {
          GeometrySetLayer geometrySetLayer = (GeometrySetLayer)snapLayer;
          segPt = ((IndexedGeometrySet)geometrySetLayer.getIndexedDataSet()).getSegmentPoint(pt,
            wcTolerance, true, true, true, true);
        }
        else if (snapLayer instanceof TopologySetLayer)
        {
          TopologySetLayer topologySetLayer = (TopologySetLayer)snapLayer;
          segPt = topologySetLayer.getIndexedTopologyModel().getEdgeSegmentPoint(pt,
            wcTolerance);
        }
        else if (snapLayer instanceof TopologyPrimitiveLayer)
        {
          TopologyPrimitiveLayer topologyPrimitiveLayer = (TopologyPrimitiveLayer)snapLayer;
          segPt = topologyPrimitiveLayer.getIndexedTopologyModel().getEdgeSegmentPoint(
            pt, wcTolerance);
        }
        
        // Return the snap point if we have one.
        if (segPt != null)
          return segPt.getPoint();
      }
    }
    
    // No snap location could be resolved.
    return null;
  }

  /**
   * This method is called by the map canvas when events are processed and
   * dispatched through to the handler configured for interaction with the map.
   * Mouse events are only handled when a target layer exists.
   * 
   * @param evt The event processed by the MapCanvas.
   * 
   * @return true to indicate that the event should propagate to the 
   * listeners, false to abort the event propagation.
   */
  public boolean handleEvent(EventObject evt)
  {  
    boolean propagate = true;
    
    Layer targetLayer = getTargetLayer();
    // Without a target layer, every event propagates untouched.
    if (targetLayer != null)
    {
      // Handle the events generated from the mouse.
      if (evt instanceof MouseEvent)
      {
        MouseEvent e = (MouseEvent)evt;
        int id = e.getID();
        switch (id)
        {
          case MouseEvent.MOUSE_CLICKED:
          {
            mouseClicked(e);
            // Clicks are consumed. Moves, drags and exits still propagate.
            propagate = false;
            break;
          }
                      
          case MouseEvent.MOUSE_MOVED:
          {
            mouseMoved(e);
            break;
          }
            
          // Clearing the cursor point hides both the marker and the rubber band once the pointer
          // leaves the canvas.
          case MouseEvent.MOUSE_EXITED:
          {
            // Hide the cursor point.
            cursorPoint = null;
            break;
          }
            
          case MouseEvent.MOUSE_DRAGGED:
          {
            mouseDragged(e);
            break;
          }
          
          case MouseEvent.MOUSE_RELEASED:
          {
            propagate = mouseReleased(e);
            break;
          }
        }
      }
    }
    
    return propagate;
  }
  
  /**
   * This method returns true if tool currently has an active interaction
   * with the canvas.
   * 
   * @return true if tool currently has an active interaction with the
   * canvas, false otherwise.
   */
  public boolean isInAction()
  {
    return points.size() > 0;
  }
  
  /**
   * This method sets whether the tool closes the digitized path.
   * 
   * @param closed true to close the path, false to leave the path open.
   */
  public void setAsClosedPath(boolean closed)
  {
    this.closePath = closed;
    // Always turns void mode off. Call setVoidPolygon(true) afterwards to keep it.
    voidPolygon = false;
  }
 
  /**
   * This method is responsible for setting the tool to create a void 
   * polygon entity.
   */
  public void setAsClosedPathAndIsVoid()
  {
    closePath = true;
    voidPolygon = true;
  }
  
  /**
   * This method is responsible for setting the tool to create a void 
   * polygon entity or not.
   * 
   * @param isVoid true to create a void polygon, false to created a
   * regular polygon.
   */
  public void setVoidPolygon(boolean isVoid)
  {
    voidPolygon = isVoid;
  }

  /**
   * This method returns the polygon index.
   * 
   * @return The polygon index.
   */
  public int getPolygonIndex()
  {
    return polygonIndex;
  }
  
  /**
   * This method finishes the digitizing operation. This will add an element 
   * to the target layer. The operation depends on the tools modifier.
   */
  private void finish()
  {
    // Clear the cursor point.  
    cursorPoint = null;
  
    // Trim the edits.
    if (firstChange != null)
    {
      // Trimmed before the closing point is appended. The closing point therefore never gets an
      // undo edit, and once the shape is committed, undo no longer steps through its vertices.
      canvas.getUndoManager().trimEdits(firstChange, firstChange.getLastChange());
      firstChange = null;
    }
    
    // If we need to close the polygon then add the start point back
    // to the end of the list.
    if ((closePath) && (points.size() > 0))
      points.add(new Point2D.Double(points.get(0).getX(), points.get(0).getY()));
    
    // Check if there are a enough points to finish the element.
    if ((modifier.equals(PENPOLYGON) && (points.size() < 4)) ||
        (modifier.equals(KNIFE) && (points.size() < 4)) ||
        (modifier.equals(ADDFACE) && (points.size() < 4)) ||
        (modifier.equals(PENLINE) && (points.size() < 2)) ||
        (modifier.equals(ADDLINKOREDGE) && (points.size() < 2)) ||
        (modifier.equals(PENPOINT) && (points.size() != 1)))
    {
      // Counts include the closing point copied above when closePath is set. Polygon-type
      // modifiers need three vertices plus that copy: a triangle A,B,C becomes A,B,C,A, which is
      // four points. Lines need two points, and a point needs exactly one.
      JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
                                    MessagesBundle.getMessage("Not_enough_points"),
                                    MessagesBundle.getMessage("Warning"),
                                    JOptionPane.WARNING_MESSAGE);
      // Too few points discards the whole operation, not just the last vertex.
      clear();
      return;
    }
    

    // Perform the appropriate update.
    if (modifier.equals(PENPOINT))
    {
      Point2D wcPoint = points.get(0);
      try
      {
        // Get the target layer for the geometry/annotation/topology element to 
        // add to.
        Layer targetLayer = getCanvas().getLayerManager().getLayerByTag("targetLayer");
        if ((targetLayer instanceof TopologySetLayer) || (targetLayer instanceof TopologyPrimitiveLayer))
        {
          // Create the geometry.
          int geomDim = 2;
          double[] oords = new double[geomDim];
          oords[0] = wcPoint.getX();
          oords[1] = wcPoint.getY();
          int srid = targetLayer.getSRID();
          JGeometry geom = JGeometry.createPoint(oords, geomDim, srid);
          
          // Add the geometry to the topology primitive layer.
          try
          {
            if (targetLayer instanceof TopologySetLayer)
              ((TopologySetLayer)targetLayer).addPrimitiveGeometry(geom);
            else
              ((TopologyPrimitiveLayer)targetLayer).addPrimitive(geom);
          }
          catch (Exception ex)
          {
            ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
              MessagesBundle.getMessage("Unable_toadd_spatial_element") + "\n" + ex.getMessage(),
              MessagesBundle.getMessage("Error"),
              JOptionPane.ERROR_MESSAGE);
          }
          
          // Clear out the digitized points.
          clear();
          
          return;
        }
        
        // Any target that is not a topology layer is treated as a data set layer. An exception
        // anywhere in this block is reported by the warning dialog below.
        AbstractDataSetLayer gl = (AbstractDataSetLayer)targetLayer;
        List<GeoObject> selected = gl.getSelection();
        
        // Default to a new feature.
        boolean newFeature = true;
        
        // The append prompt appears only when something is selected, and it uses mainApp as the
        // dialog owner. Appending always targets the first selected feature.
        if ((selected != null) && (selected.size() > 0))
        {
          // Ask the user if they want to create a new feature or append
          // but only if there is a selected feature.
          int sel = JOptionPane.showConfirmDialog(mainApp.getFrameForDialog(),
                                    MessagesBundle.getMessage("Question_append_spatial_element"),
                                    MessagesBundle.getMessage("Append_spatial_element"),
                                    JOptionPane.YES_NO_OPTION);
          if (sel == JOptionPane.YES_OPTION)
            newFeature = false;
        }
        
        // If we are creating a new feature then ask the user to set the fields first.
        Field[] fields = null;
        // Null or empty fields mean the user cancelled, so the point is dropped and the tool
        // cleared.
        if (newFeature)
        {
          // Ask the user for the field values.
          fields = gl.getFieldsForFeature(null, false);
          
          // If the user cancels then do nothing.
          if ((fields == null) || (fields.length == 0))
          {
            clear();
            return;
          }
        }
        
        // Create the geometry.
        int geomDim = gl.getIndexedDataSet().getDataSet().getGeometryDimensions();
        // Same 2D fallback as for lines. For three or more dimensions, only X and Y are filled.
        if (geomDim == -1)
          geomDim = 2;
        double[] oords = new double[geomDim];
        oords[0] = wcPoint.getX();
        oords[1] = wcPoint.getY();
        int srid = gl.getSRID();
        JGeometry geom = JGeometry.createPoint(oords, geomDim, srid);
        
        String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
        if (gl instanceof GeometrySetLayer)
        {
          if (newFeature)
          {
            // Create the feature to insert.
            GeometryFeature gfeat = new GeometryFeature();
            gfeat.setSpatialAttribute(geom);
            gfeat.setAttributes(fields);
            // The key is read from the attribute named by the data set's key column, so the
            // returned fields must include it.
            String fkey = gfeat.getAttribute(keyColumn).getValue().toString();
            gfeat.setKey(fkey);
            gfeat.setLayer(gl);
    
            // Insert the point into the data set.
            gl.insertObject(fkey, gfeat);
          }
          else // Append point to selected feature. 
          {
            ((GeometrySetLayer)gl).addPointElement(selected.get(0).getKey().toString(), geom);
          }
        }
        else if (gl instanceof AnnotationTextSetLayer)
        {
          AnnotationTextElement atelem = new AnnotationTextElement();
          atelem.setLocation(geom);
          
          if (newFeature)
          {
            // Create the feature to insert.
            AnnotationTextFeature atfeat = new AnnotationTextFeature();
            AnnotationText atext = new AnnotationText();
            atext.addElement(atelem);
            AnnotationTextSet dataSet = (AnnotationTextSet)gl.getIndexedDataSet().getDataSet();
            double scale = dataSet.getMetadata().getMapBaseScale();
            String value = dataSet.getMetadata().getTextExpression();
            TextAttributesType attrs =
              AnnotationTextUtil.getTextAttributes(dataSet.getMetadata().getTextAtttributes());
            atext.updateEnvelope(value, scale, attrs, dataSet.hasGeodeticSRID(),
              (int)dataSet.getGeometrySrid());
            atfeat.setSpatialAttribute(atext);
            atfeat.setAttributes(fields);
            String fkey = atfeat.getAttribute(keyColumn).getValue().toString();
            atfeat.setKey(fkey);
            atfeat.setLayer(gl);

            // Insert the point into the annotationtext data set.
            gl.insertObject(fkey, atfeat);
          }
          else // Append point to selected feature.
          {
            ((AnnotationTextSetLayer)gl).addTextElement(selected.get(0).getKey().toString(), atelem);
          }
        }
        
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                                    MessagesBundle.getMessage("Unable_toadd_point") + "\n" + ex.getMessage(),
                                    MessagesBundle.getMessage("Warning"),
                                    JOptionPane.WARNING_MESSAGE);
      }
    }
    else
    {
      // Get the target layer for the geometry/annotation/topology element to 
      // add to.
      Layer targetLayer = getCanvas().getLayerManager().getLayerByTag("targetLayer");

      // Check if this is geometry, topology of annotation layer.
	  if (targetLayer instanceof GeometrySetLayer)
	  {
	    GeometrySetLayer gl = (GeometrySetLayer)targetLayer;
	    // Knifing below skips the append prompt and always modifies the first selected feature,
	    // using the polygon index captured at the first click.
	    List<GeoObject> selected = gl.getSelection();
	    
        // Default to a new feature.
        boolean newFeature = true;
        
        // Knifing always modifies the selected feature.
  	    if (getModifier().equals(KNIFE))
  		  newFeature = false;
  		else if ((selected != null) && (selected.size() > 0))
        {
          // Ask the user if they want to create a new feature or append
          // but only if there is a selected feature and we are not knifing.
          int sel = JOptionPane.showConfirmDialog(canvas.getFrameForDialog(),
                                    MessagesBundle.getMessage("Question_append_spatial_element"),
                                    MessagesBundle.getMessage("Append_spatial_element"),
                                    JOptionPane.YES_NO_OPTION);
          if (sel == JOptionPane.YES_OPTION)
            newFeature = false;
        }
        
        // If we are creating a new feature then ask the user to set the fields first.
        Field[] fields = null;
        if (newFeature)
        {
          // Ask the user for the field values.
          try
          {
            fields = gl.getFieldsForFeature(null, false);
          }
          catch (Exception ex)
          {
            ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
              MessagesBundle.getMessage("Unable_toadd_spatial_element") + "\n" + ex.getMessage(),
              MessagesBundle.getMessage("Error"),
              JOptionPane.ERROR_MESSAGE);
          }
          
          // If the user cancels then do nothing.
          if ((fields == null) || (fields.length == 0))
          {
            clear();
            return;
          }
        }
	    
	    // Get the SRID and key column.
        int srid = gl.getSRID();
        String keyColumn = gl.getIndexedDataSet().getDataSet().getKeyColumn();
        
        int geomDim = gl.getIndexedDataSet().getDataSet().getGeometryDimensions();
        // A dimension of -1 from the data set is treated as 2D.
        if (geomDim == -1)
          geomDim = 2;
        
        // Create the geometry.
        double[] oords = new double[points.size() * geomDim];
        JGeometry geom = null;
        // Coordinates are interleaved per vertex: (1,2),(3,4) in 2D gives [1,2,3,4]. With more
        // than two dimensions only X and Y are set, and the remaining ordinates stay 0.0.
        for (int i = 0; i < points.size(); i++)
        {
          Point2D pt = points.get(i);
          oords[i*geomDim] = pt.getX();
          oords[i*geomDim + 1] = pt.getY();
        }
        // Only PENPOLYGON and KNIFE build polygons on a geometry layer. Every other modifier,
        // ADDFACE included, yields a line string here.
        if (getModifier().equals(PENPOLYGON) || getModifier().equals(KNIFE))
        {
          boolean isClockwise = GeometryUtil.isClockwise(oords);
          // Outer rings default to counterclockwise. The layer property switches this only when it
          // equals "clockwise" in any case, and the ring is reversed when the digitized order
          // disagrees.
          boolean ccwOrientation = true;
          String outerRingOrientation =
            targetLayer.getProperty("oracle.spatial.edit.layer.GeometrySetLayer.polygonOuterRingOrientation");

          if (outerRingOrientation != null)
          {
            if (outerRingOrientation.equalsIgnoreCase("clockwise"))
              ccwOrientation = false;
          }
          
          if ((isClockwise && ccwOrientation) ||
              (!isClockwise && !ccwOrientation))
          {
            geom = JGeometry.createLinearPolygon(
              GeometryUtil.reverseCoordinates(oords, geomDim), geomDim, srid);
          }
          else
          {
            geom = JGeometry.createLinearPolygon(oords, geomDim, srid);
          }
        }
        else
          geom = JGeometry.createLinearLineString(oords, geomDim, srid);
        
        // Now if this is a new feature then create it.
	    if (newFeature)
	    {
	      // Create the feature to insert.
	      GeometryFeature gfeat = new GeometryFeature();
	      gfeat.setSpatialAttribute(geom);
          gfeat.setAttributes(fields);
          String fkey = gfeat.getAttribute(keyColumn).getValue().toString();
          gfeat.setKey(fkey);
	      gfeat.setLayer(gl);

	      // Insert into the layers PK to IndexedObject hash.
	      try
	      {
            gl.insertObject(fkey, gfeat);
	      }
	      catch (Exception ex)
	      {
	        ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                                        MessagesBundle.getMessage("Unable_toinsert_object"),
                                        MessagesBundle.getMessage("Error"),
                                        JOptionPane.ERROR_MESSAGE);
	      }
	    }
	    else
	    {
	      try
	      {
			// Add the spatial element to the layer.
			if (getModifier().equals(PENPOLYGON))
			  gl.addPolygonElement(selected.get(0).getKey().toString(), geom);
			else if (getModifier().equals(KNIFE))
			  gl.addVoidPolygonElement(selected.get(0).getKey().toString(), getPolygonIndex(), geom);
			else
			  gl.addLineElement(selected.get(0).getKey().toString(), geom);
		  }
		  catch (Exception ex)
		  {
		    ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                                        MessagesBundle.getMessage("Unable_toadd_spatial_element"),
                                        MessagesBundle.getMessage("Error"),
                                        JOptionPane.ERROR_MESSAGE);
		  }
	    }
      }
      else if ((targetLayer instanceof TopologySetLayer) ||
               (targetLayer instanceof TopologyPrimitiveLayer))
      {
        int srid = targetLayer.getSRID();
        
        // Topology geometries are always built in 2D, whatever the layer's dimensions.
        int geomDim = 2;
        
        // Create the geometry.
        double[] oords = new double[points.size() * geomDim];
        JGeometry geom = null;
        for (int i = 0; i < points.size(); i++)
        {
          Point2D pt = points.get(i);
          oords[i*geomDim] = pt.getX();
          oords[i*geomDim + 1] = pt.getY();
        }
        
        if (getModifier().equals(ADDFACE))
        {
          // Topology faces are always stored counterclockwise; no layer property is consulted.
          if (GeometryUtil.isClockwise(oords))
          {
            geom = JGeometry.createLinearPolygon(
              GeometryUtil.reverseCoordinates(oords, geomDim), geomDim, srid);
          }
          else
          {
            geom = JGeometry.createLinearPolygon(oords, geomDim, srid);
          }
        }
        else
          geom = JGeometry.createLinearLineString(oords, geomDim, srid);

        // Add the geometry to the topology or topology primitive layer.
        try
        {
          if (targetLayer instanceof TopologySetLayer)
            ((TopologySetLayer)targetLayer).addPrimitiveGeometry(geom);
          else
            ((TopologyPrimitiveLayer)targetLayer).addPrimitive(geom);
        }
        catch (Exception ex)
        {
          ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
            MessagesBundle.getMessage("Unable_toadd_spatial_element") + "\n" + ex.getMessage(),
            MessagesBundle.getMessage("Error"),
            JOptionPane.ERROR_MESSAGE);
        }
      }
      else if (targetLayer instanceof AnnotationTextSetLayer)
      {
        AnnotationTextSetLayer gl = (AnnotationTextSetLayer)targetLayer;
        List<GeoObject> selected = gl.getSelection();
        // Requires at least one selected feature. Only that feature's element index is used; -1
        // means no element is chosen, and nothing is updated.
        int elemIndex = ((selected != null) && (selected.size() > 0)) ?
          ((AnnotationTextFeature)selected.get(0)).getElement() : -1;
        
        if (elemIndex > -1)
        {
          // Get the SRID; key column is not needed.
          int srid = gl.getSRID();
          
          int geomDim = 2;
          
          // Create the geometry.
          double[] oords = new double[points.size() * geomDim];
          JGeometry geom = null;
          for (int i = 0; i < points.size(); i++)
          {
            Point2D pt = points.get(i);
            oords[i*geomDim] = pt.getX();
            oords[i*geomDim + 1] = pt.getY();
          }
          geom = JGeometry.createLinearLineString(oords, geomDim, srid);
          
          try
          {
            gl.updateTextElementLeaderLine(selected.get(0).getKey().toString(), elemIndex, geom);
          }
          catch (Exception ex)
          {
            ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                                        MessagesBundle.getMessage("Unable_toupdate_leader_line"),
                                        MessagesBundle.getMessage("Error"),
                                        JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    }
    
    // Clear out the digitized points.
    clear();
  }
  
  /**
   * This method returns the target layer. The target layer is tagged with
   * "targetLayer".
   * 
   * @return The target layer or null if no target layer.
   */
  private Layer getTargetLayer()
  {
    return canvas.getLayerManager().getLayerByTag("targetLayer");
  }
  
  /**
   * This method creates and returns the path to render.
   * 
   * @param xfm The transformation to use.
   * 
   * @return The path to render. Returns null if there were not enough
   * points collect to create a path.
   */
  private GeneralPath createPath(AffineTransform xfm)
  {
    GeneralPath gp = null;
    
    if (points.size() > 0)
    {
      gp = new GeneralPath();
      for (int i = 0; i < points.size(); i++)
      {
        Point2D dcpt = new Point2D.Double();
        xfm.transform(points.get(i), dcpt);
        // A single point yields only a moveTo, which draws nothing; the vertex marker alone shows
        // it.
        if (i == 0)
          gp.moveTo(dcpt.getX(), dcpt.getY());
        else
          gp.lineTo(dcpt.getX(), dcpt.getY());
      }
    }
    
    return gp;
  }

  /**
   * This method registers the events that can be undone by the undo manager.
   */
  public void registerUndoEvent()
  {
    PenToolUndoableEdit edit = new PenToolUndoableEdit();
    
    if (firstChange == null)
    {
      // The first point's edit is insignificant, so the undo manager keeps undoing past it into
      // the PenFirstChange posted beneath it. Undoing the first point therefore also clears the
      // whole tool state.
      edit.setSignificant(false);
      // Posted before the first point edit so that it sits below every point edit of this
      // operation in the undo queue.
      firstChange = new PenFirstChange();
      canvas.getUndoManager().undoableEditHappened(new UndoableEditEvent(this, firstChange));
    }
    
    // Moved forward on every point, so the trim in clear() and finish() spans from the group start
    // through the newest point edit.
    firstChange.setLastChange(edit);
    canvas.getUndoManager().undoableEditHappened(new UndoableEditEvent(this, edit));
  }
  
  /**
   * This is the first change as execute as part of a single operation.
   * A single digitizing operation typically consists of several undo
   * events. This change ensures that these can be undone in all-or-nothing
   * way. All changes between this first change and the final change are 
   * removed from the edit queue if the tool is cleared.
   */ 
  private class PenFirstChange extends AbstractUndoableEdit 
  {
    private UndoableEdit lastChange = null;

    /**
     * This method is called when this edit has been undone.
     */
    public void undo()
    {
      super.undo();
      // super.undo() runs first so the standard undo-state checks apply. A group with no recorded
      // point edit cannot be undone.
      if (lastChange == null)
        throw new CannotUndoException();

      // Clear the tool.
      clear();
    }

    /**
     * This method is called when this edit has been redone.
     */
    public void redo()
    {
      // Undoing the group clears the tool, and its edits are trimmed, so there is nothing to
      // restore on redo.
      throw new CannotRedoException();
    }

    /**
     * This sets the last edit to trim as part of this operation.
     * 
     * @param lastChange last change
     */
    public void setLastChange(UndoableEdit lastChange)
    {
      this.lastChange = lastChange;
    }

    /**
     * This method gets last edit to trim as part of this operation.
     *  
     * @return last change
     */
    public UndoableEdit getLastChange()
    {
      return lastChange;
    }
  }

  /**
   * This class represents the undoable event for a point added to the pen 
   * tool digitized points list.
   */
  private class PenToolUndoableEdit extends AbstractUndoableEdit 
  {

    private int index = -1;
    private Point2D point = null;
    private boolean significant = true;
    
    /**
     * Constructor.
     * 
     */
    public PenToolUndoableEdit()
    {
      // Records the index and object of the point just appended, so this edit must be created only
      // after a point has been added. On an empty list get(-1) throws. Undo removes by this index,
      // so point edits must be undone newest first, which is the order the undo manager uses.
      index = points.size() - 1;
      point = points.get(index);
    }
    
    /**
     * This method returns the presentation name for the undoable edit.
     * 
     * @return The presentation name for the undoable edit.
     */
    public String getPresentationName()
    {
      return "Pen tool point";
    }
  
    /**
     * This is invoked to undo the operation this edit represents.
     * 
     * @throws CannotUndoException Thrown when the operation undo fails.
     */
    public void undo() throws CannotUndoException 
    {
      super.undo();

      // Remove the digitized point.
      if (points != null)
        points.remove(index);
    }

    /**
     * This is invoked to redo the operation this edit represents.
     * 
     * @throws CannotRedoException Thrown when the redo fails.
     */
    public void redo() throws CannotRedoException 
    {
      super.redo();
      
      // Add a digitized point.
      if (points != null)
        points.add(point);
    }

    /**
     * This method sets if this edit is significant.
     * 
     * @param significant true if this edit is significant.
     */
    public void setSignificant(boolean significant)
    {
      this.significant = significant;
    }

    /**
     * This method returns true if this edit is significant.
     * 
     * @return true if this edit is significant.
     */
    public boolean isSignificant()
    {
      return significant;
    }
  }

  /**
   * This method sets the modifier to use.
   * 
   * @param modifier The modifier to use
   */
  public void setModifier(String modifier)
  {
    this.modifier = modifier;
  }
  
  /**
   * This method gets the modifier in use.
   * 
   * @return The modifier in use.
   */
  public String getModifier()
  {
    return modifier;
  }
 
  /**
   * This method sets the main application panel.
   * 
   * @param mainApp The main application panel.
   */
  public void setMainApp(MainAppPanel mainApp)
  {
    this.mainApp = mainApp;
  }
  
}
