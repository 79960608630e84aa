/*
 * Draws geographic features supplied by a data producer onto a map canvas, and overlays selection,
 * hover highlights and vertex handle boxes on top. mapRegionChanged resizes the offscreen image
 * and asks the producer to load the visible data window. onDataReady then stores the producer's
 * array and marks the buffer stale. render either copies the buffered image (or lets the
 * transition helper draw while a load is pending) or draws features directly, then paints the
 * overlays. Style setters call repaint, which redraws only into the offscreen image. Most editing
 * operations throw UnsupportedOperationException.
 */
package oracle.maps.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import oracle.maps.core.DataProducer;
import oracle.maps.core.DefaultSelectionManager;
import oracle.maps.core.Drawable;
import oracle.maps.core.EditChangeListener;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoDataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegion;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.core.SelectableLayer;
import oracle.maps.core.SelectionListener;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.graphics.ShadowRenderer;
import oracle.maps.internal.LayerTransitionHelper;
import oracle.maps.ui.IconMarker;
import oracle.maps.util.DynamicVertexSet;
import oracle.spatial.geometry.JGeometry;

public class GeometryLayer extends BasicLayer
                      implements EditableLayer, SelectableLayer, HoverableLayer {

  /**
   * Feature source. onDataReady always reads from this field, not from the producer passed to the
   * callback.
   */
  private GeoDataProducer geoProducer;
  /**
   * Null until the first load completes, then replaced as a whole by onDataReady. render, hitTest,
   * findObject and getDataMBR treat null as no data.
   */
  private GeoObject[] myData;
  private boolean loading = false;

  // the drawing marker to use
  private IconMarker marker;
  
  // antialiasing
  private boolean antialiasing = true;
  
  // stroke color and fill color
  // TODO style system
  private Stroke stroke = new BasicStroke(1.0f);
  private Color color   = Color.black;
  private Color fillColor = Color.lightGray;
  
  private Stroke vertexBoxStroke = new BasicStroke(1.0f);

  // animated stroke for selected feature
  private AnimatedStroke animeStrokeForSelected = null;
 
  // hover style
  private Stroke hoverStroke = new BasicStroke(2f);
  private Color hoverColor = Color.YELLOW;
  private Color hoverBorderColor = Color.DARK_GRAY;

  // double buffering
  private BufferedImage img;
  /**
   * Set only after doRealRendering finishes drawing into img, and cleared when new data arrives,
   * so render copies the buffer only when it holds the current data.
   */
  private boolean imgUpToDate = false;
  
  /**
   * Boxes in this set are drawn in blue on every render while it is non-empty. Callers fill it
   * through getActiveVertexHandles.
   */
  private DynamicVertexSet vertexHandles = new DynamicVertexSet( 4 );

  // double buffering
  private boolean doubleBuffering = false;
  
  // Data transition handling
  private LayerTransitionHelper transitionHelper;

  /**
   * doRealRendering skips selected objects, so a selected feature appears only through the overlay
   * in render, which draws just the first entry.
   */
  private DefaultSelectionManager selectionManager 
              = new DefaultSelectionManager<GeoObject>(this);
  
  /**
   * Uses the same manager class as selection but is kept separate, so hovering never changes the
   * selection.
   */
  private DefaultSelectionManager hoverManager 
              = new DefaultSelectionManager<GeoObject>(this);
  
  public GeometryLayer(MapCanvas canvas) {
    super(canvas);
    // The editable flag is stored as a string property, which isEditable parses back.
    properties.setDefaultProperty("oracle.maps.core.EditableLayer.editable", Boolean.toString(false));
    // Tracks pending loads and the last query window. setCanvas keeps its canvas in step with this
    // layer's.
    transitionHelper = new LayerTransitionHelper(canvas);
    animeStrokeForSelected = new AnimatedStroke(Color.MAGENTA); 
  }

  // ====================================================================================
  // EditableLayer implementation
  // ====================================================================================
  
  @Override
  public void setEditable(boolean editable) {
    setProperty("oracle.maps.core.EditableLayer.editable", Boolean.toString(editable));
  }

  @Override
  public boolean isEditable() {
    // parseBoolean yields false for null or any text other than "true" (case ignored), so an unset
    // property reads as not editable.
    return Boolean.parseBoolean(getProperty("oracle.maps.core.EditableLayer.editable"));
  }

  @Override
  public boolean isModified() {
    // There is no change tracking: this always reports unmodified, and save always reports
    // failure.
    return false;
  }

  @Override
  public boolean save() {
    return false;
  }

  @Override
  public void clearChanges() {
  }

  @Override
  public void addEditChangeListener(EditChangeListener l) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void removeEditChangeListener(EditChangeListener l) {
    throw new UnsupportedOperationException("not implemented");
  }
  
  
  // ====================================================================================
  // Layer Implementation 
  // ====================================================================================
  
  @Override
  public void update(long elapsedTime) {
    // Advances the animated stroke so the selected outline changes between frames.
    animeStrokeForSelected.update(elapsedTime);
  }

  /** draws the buffered image when it is up to date, otherwise renders the data directly */
  @Override
  public long render(Graphics2D g) {
    // Nothing is loaded yet, so zero elapsed time is reported.
    if(myData == null)  {
      return 0l;
    }  

    long t1 = System.currentTimeMillis();
    // free ride
    if(imgUpToDate && doubleBuffering) {
      // not supposed to draw anything if we are waiting on server or our view has been changed.
      if(!transitionHelper.isWaitingOnServer() && !transitionHelper.regionChanged()) {
        g.drawImage(img, 0, 0, null);
      }
      // let transitionHelper take care of what to draw
      else {
        transitionHelper.drawTransitionImage(g, img);
      }
    }
    else {
      doRealRendering(g);
      // Records the window just drawn so transitionHelper can detect later region changes.
      transitionHelper.setLastQueryWindow(canvas.getMapRegion().getDataWindow());
    }

    // render selection and hover
    AffineTransform xfm = canvas.getViewportTransform();
   
    // render selection - by far only one
    if( numSelected() > 0) {
      // Only the first selected object is highlighted, even if several are selected.
      GeoObject selected = getSelection().get(0);
      Drawable drawable = selected.getDrawable(xfm);

      if(drawable.isShape()) {
        drawSelectedShape(drawable, g);
      } 
      else {
        drawSelectedPoint(drawable, g);
      }
    }

    // render hover 
    if(numHovered() > 0) {
      GeoObject hoverShape = getHover().get(0);
      Drawable drawable = hoverShape.getDrawable(xfm);
      
      if(drawable.isShape()) {
        Shape shp = drawable.getShape();
        renderHoverShape(shp, g, drawable.getType());
      }
      else {
        Point2D pt = drawable.getPoint();
        renderHoverPoint(pt, g);
      } 
    }

    // Vertex boxes are drawn last so they sit above features, selection and hover.
    if ( vertexHandles.size() > 0) {
      g.setColor(Color.BLUE);
      g.setStroke(vertexBoxStroke);
      Rectangle2D[] boxes = vertexHandles.getBoxes();
      for(int i=0; i<boxes.length; i++) {
        g.draw(boxes[i]);
      }
    }

    long t2 = System.currentTimeMillis();

    // Returns the milliseconds spent in this call, including overlays.
    return t2-t1;
  }

  /**
   * Only the outline is drawn, with the animated stroke's current colour and stroke; areas are not
   * filled here.
   */
  private void drawSelectedShape(Drawable drawable, Graphics2D g) {
    // default animation
    if ( animeStrokeForSelected != null) {
      g.setColor(animeStrokeForSelected.getColor());
      g.setStroke(animeStrokeForSelected.getStroke());
      Shape shp = drawable.getShape();
      g.draw(shp);
    }
  }

  private void drawSelectedPoint(Drawable drawable, Graphics2D g) {
    // FIXME animation for selected point
    Point2D pt = drawable.getPoint();
    if(marker != null) {
      // The last argument selects the marker's drawing mode: 0 for plain features, 1 for hover and
      // 2 for selection.
      marker.draw((int) pt.getX(), (int) pt.getY(), g, 2);
    }
    else {
      Color oc = g.getColor();
      g.setColor(Color.red);
      // The 10x10 oval's bounding box spans from pt-6 to pt+4 on each axis.
      g.fillOval((int) (pt.getX()-6), (int) (pt.getY()-6), 10, 10);
      g.setColor(oc);
    }
  }

  /**
   * Draws every unselected feature, into img when double buffering and otherwise into canvasG.
   * repaint passes null, which is only reached with double buffering on, so canvasG is unused
   * there.
   */
  private void doRealRendering(Graphics2D canvasG) {
    // With double buffering on, img exists only after the first mapRegionChanged, so drawing waits
    // until then.
    if((img == null && doubleBuffering) || myData == null) {
      return;
    }

    long t1 = System.currentTimeMillis();
    Graphics2D g = null;
    
    if(doubleBuffering) {
      g = img.createGraphics();
      // Clearing to fully transparent lets the canvas show through wherever no feature is drawn
      // when the buffer is copied.
      g.setBackground(new Color(0,0,0,0));
      g.clearRect(0, 0, img.getWidth(), img.getHeight());
    }
    else {
      g = canvasG;
    }
    
    AffineTransform xfm = canvas.getViewportTransform();
  
    if(antialiasing) {
      g.setRenderingHint(
                  RenderingHints.KEY_ANTIALIASING, 
                  RenderingHints.VALUE_ANTIALIAS_ON);
    }
    else {
      g.setRenderingHint(
                  RenderingHints.KEY_ANTIALIASING, 
                  RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    g.setColor(color);
    g.setStroke(stroke);
    
    for(int i=0; i<myData.length; i++) {
      GeoObject o = myData[i];
      
      // do not draw selected feature 
      if(!isSelected(o)) {
        Drawable dr = o.getDrawable(xfm);
        
        if(dr.isShape()) {
          Shape shp = dr.getShape();
          // area shapes are filled
          if (fillColor != null && dr.getType() == Drawable.TYPE_AREA) {
            g.setColor(fillColor);
            g.fill(shp);
          }
          g.setColor(color);
          g.draw(shp);   
        }
        else {
          Point2D pt = dr.getPoint();
          if(marker == null) {
            // Default point dot used when no marker is set.
            g.fillOval((int) (pt.getX()-6.5), (int) (pt.getY()-6.5), 10, 10);
          }
          else {
            marker.draw((int) pt.getX(), (int) pt.getY(), g, 0);
          }
        }
      }
    }
    
    // Only the Graphics created here from img is disposed; the canvas Graphics belongs to the
    // caller.
    if(doubleBuffering) {
      g.dispose();
      imgUpToDate = true; 
    }
    
    long t2 = System.currentTimeMillis();
  }
  
  /**
   * Draws the hover shape into an ARGB image sized to the shape's bounds, then draws a shadow of
   * that image followed by the image itself, both at the bounds' top-left corner.
   */
  private void renderHoverShape(Shape shape, Graphics2D dest, int shapeType) {
    Rectangle2D mbr = shape.getBounds2D();

    // The area around mbr that we need for shadows
    int sx = (int) mbr.getMinX();
    int sy = (int) mbr.getMinY();
    int sw = (int) mbr.getWidth() + 1;
    int sh = (int) mbr.getHeight() + 1;

    // make sure we do not draw beyond size of canvas
    int imgW = Math.min((int) mbr.getWidth(), canvas.getWidth());
    int imgH = Math.min((int) mbr.getHeight(), canvas.getHeight());
    if( imgW == 0 || imgH == 0) {
      return;
    }
    BufferedImage image = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    // Shifts drawing so the bounds' top-left corner lands at the image origin.
    g.translate(-sx, -sy);

    g.setColor(hoverColor);
    
    // Only area shapes get the hover fill; lines get just the bordered stroke.
    if(shapeType == Drawable.TYPE_AREA) {
      g.fill(shape);  
    }

    g.setColor(hoverBorderColor);
    g.setStroke(hoverStroke);
    g.draw(shape);
    g.dispose();

    ShadowRenderer sr = new ShadowRenderer();

    // The shadow is drawn first so the hover image lands on top of it at the same offset.
    BufferedImage shadow = sr.createShadow(image);
    // Draw the shadow image onto the destination
    dest.drawImage(shadow, (int) mbr.getMinX(), (int) mbr.getMinY(), null);

    // Draw the hover image on top of the shadow background
    dest.drawImage(image, (int) mbr.getMinX(), (int) mbr.getMinY(), null);

    shadow = null;
    image = null;

  }
  
  private void renderHoverPoint(Point2D pt, Graphics2D g) {
   
    if(marker != null) {
      // Mode 1 draws the marker in its hover form.
      marker.draw((int) pt.getX(), (int) pt.getY(), g, 1);
    }
    else {
      Color oc = g.getColor();
      g.setColor(hoverColor);
      g.fillOval((int) (pt.getX()-6.5), (int) (pt.getY()-6.5), 10, 10);
      g.setColor(oc);
    }
  }
  
  
  // ================================================================
  //                  Query Methods 
  // ================================================================

  @Override
  public List<GeoObject> hitTest(int x, int y, int granularity) {
    // Both search paths ignore granularity: points are tested in screen pixels and other
    // geometries by their data-space bounding box.
    List<GeoObject> result = new Vector<GeoObject>();
    
    if(myData == null || myData.length == 0)  {
      return result;
    }

    // remember the affine transform used for rendering
    AffineTransform xfm = canvas.getMapRegion().getViewportTransform();
    AffineTransform inv = null;
    try {
      // Inverting the viewport transform maps the screen pixel (x, y) into data coordinates for
      // the bounding-box test. A non-invertible transform prints a message.
      inv = xfm.createInverse();
    }
    catch(Exception ex) {
      System.err.println("Cannot create inverse transformation.");
    }

    Point2D pt = new Point2D.Double(0, 0);
    inv.transform( new Point2D.Double(x, y), pt);
    Rectangle2D bbox = new Rectangle2D.Double();
   
    double ptX = pt.getX();
    double ptY = pt.getY();

    for(int i=0; i<myData.length; i++) {
      GeoObject obj = myData[i];
      // Each object is treated as a GeometryFeature to reach its JGeometry.
      GeometryFeature f = (GeometryFeature) obj;
      
      JGeometry geom = f.getSpatialAttribute();

      if( f.getSpatialAttribute().isPoint()) {
        // Map symbols are drawn based on xfm, which may be rotated.
        // therefore rectangle cannot be used directly for hit test.
        if( hitTestPointGeom(obj, xfm, x, y)) {
          result.add(obj);
        }
      }
      else {
        // compare the point in data space against the geometry MBR
        double[] mbr = geom.getMBR();
        // The MBR array is read as minX, minY, maxX, maxY. For {10, 20, 30, 50} this gives a box
        // at (10, 20) that is 20 wide and 30 high. Any click inside the box counts as a hit, even
        // outside the actual polygon.
        bbox.setRect(mbr[0], mbr[1], mbr[2]-mbr[0], mbr[3]-mbr[1]);
        
        if(bbox.contains(ptX, ptY)) {
          result.add(obj);
        }
      }
    }
    return result;
  }

  /**
   * Uses the marker's bounds at the projected point, or else a 13x13 square spanning pt-6.5 to
   * pt+6.5, and tests the raw screen pixel against it.
   */
  private boolean hitTestPointGeom(GeoObject obj, AffineTransform xfm, int x, int y) {
    Drawable dr = obj.getDrawable(xfm);
    Point2D point = dr.getPoint();
    Rectangle2D markerMbr = null;
    
    if(marker != null) {
      markerMbr = marker.getMBRForLocation((int) point.getX(), (int) point.getY());
    }
    else {
      markerMbr = new Rectangle2D.Double(point.getX() - 6.5, point.getY() -6.5, 13, 13);
    }
    
    return markerMbr.contains(x, y);
  }
  
  @Override
  public List<GeoObject> hitTest(Rectangle2D box, int granularity) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void setCanvas(MapCanvas parent) {
    // Updates both this layer and the transition helper so they refer to the same canvas.
    canvas = parent;
    transitionHelper.setCanvas(canvas);
  }

  @Override
  public MapCanvas getCanvas() {
    return canvas;
  }

  @Override
  public void mapRegionChanged(MapRegionEvent e) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    
    // The buffer is reallocated only when missing or when the canvas size changed. Otherwise the
    // existing image is reused.
    if(doubleBuffering && 
       (img == null || img.getWidth() != w || img.getHeight() != h)) {
      // create buffered image
      img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }
    
    if(geoProducer != null) {
      MapRegion region = canvas.getMapRegion();
      if(region != null) {
        // Marking the load as pending makes render defer to the transition helper until
        // onDataReady or onDataException clears the flag.
        transitionHelper.setWaitingOnServer(true);
        geoProducer.loadData(region.getDataWindow(), 
                             region.getDataWindowSrid());
      }
    }
  }

  // ============================================
  // Object access and editing
  // ============================================
  
  @Override
  public GeoObject getObject(Object key) {
    return findObject(key);
  }

  @Override
  public GeoObject[] getObjects() {
    return myData;
  }

  @Override
  public GeoObject deleteObject(Object key) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean insertObject(Object key, GeoObject obj) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public GeoObject updateObject(Object key, GeoObject changedObject) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public GeoObject newObject(Object spatialObject, Object[] params)
    throws Exception {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean appendToObject(Object key, Object spatialObject)
    throws Exception {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  // ============================================
  // DataReadyListener implementation 
  // ============================================
  
  public void onDataException(DataProducer producer, Throwable exception) {
    // A failed load keeps the previous data and only stops waiting.
    transitionHelper.setWaitingOnServer(false);
    exception.printStackTrace(System.err);
  }

  public void onDataReady(DataProducer producer) {
    transitionHelper.setWaitingOnServer(false);
    // The buffer is marked stale so the next render redraws the new features instead of copying
    // old pixels.
    myData = geoProducer.getData();
    imgUpToDate = false;
  }

  // ===========================================
  // Properties
  // ===========================================
 
  public GeoDataProducer getGeoDataProducer() {
    return geoProducer;
  }

  public void setGeoDataProducer(GeoDataProducer producer) {
    geoProducer = producer;
    // Registers this layer with the producer, then reloads at once only if the layer already holds
    // data. Otherwise the first load waits for mapRegionChanged.
    geoProducer.setLayer(this);
    
    // start loading existing data
    if(myData != null && myData.length >0 && geoProducer != null) {
      // get current map region and load data
      MapRegion region = canvas.getMapRegion();
      if(region != null) {
        geoProducer.loadData(region.getDataWindow(), 
                             region.getDataWindowSrid());
      }
    }
  }

  @Override
  public void repaint() {
    // Without double buffering, nothing is drawn here and style changes show on the next render.
    if(doubleBuffering) {
      doRealRendering(null);
    }
  }
  
  public DynamicVertexSet getActiveVertexHandles() {
    return vertexHandles;
  }
  
  public IconMarker getMarker() {
    return marker;
  }

  public void setMarker(IconMarker marker) {
    this.marker = marker;
    repaint();
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
    repaint();
  }

  public Color getHoverBorderColor() {
    return hoverBorderColor;
  }

  public void setHoverBorderColor(Color hoverBorderColor) {
    this.hoverBorderColor = hoverBorderColor;
    repaint();
  }

  public Color getHoverColor() {
    return hoverColor;
  }

  public void setHoverColor(Color hoverColor) {
    this.hoverColor = hoverColor;
    repaint();
  }

  public Stroke getHoverStroke() {
    return hoverStroke;
  }

  public void setHoverStroke(Stroke hoverStroke) {
    this.hoverStroke = hoverStroke;
    repaint();
  }

  public Stroke getStroke() {
    return stroke;
  }

  public void setStroke(Stroke stroke) {
    this.stroke = stroke;
    repaint();
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
    repaint();
  }
  
  /**
   * Linear scan that returns the first object whose key equals the given one. A null key, or
   * objects with null keys, never match.
   */
  private GeoObject findObject(Object key) {
    if(myData == null || myData.length == 0) {
      return null;
    }
    
    for(int i=0; i<myData.length; i++) {
      GeoObject o = myData[i];
      if(o.getKey() != null && key != null && key.equals(o.getKey())) {
        return o;
      }
    }
    return null;

  }

  public boolean isDoubleBuffering() {
    return doubleBuffering;
  }

  public void setDoubleBuffering(boolean doubleBuffering) {
    // Turning buffering on does not allocate img, so offscreen drawing waits until
    // mapRegionChanged creates it.
    this.doubleBuffering = doubleBuffering;
    repaint();
  }

  @Override
  public Rectangle2D getDataMBR() {
    Rectangle2D r = null;

    // Builds the union of all feature MBRs, or returns null when there is no data. For example,
    // boxes spanning x 0..10 and x 5..25 merge to x 0..25.
    if (myData != null && myData.length > 0) {
      for (int i = 0; i < myData.length; i++) {
        if (r == null) {
          r = new Rectangle2D.Double();
          r.setRect(myData[i].getMBR());
        } else {
          r.add(myData[i].getMBR());
        }
      }
    }

    return r;
  }  
    
  public boolean isAntialiasing() {
    return antialiasing;
  }

  public void setAntialiasing(boolean antialiasing) {
    this.antialiasing = antialiasing;
    repaint();
  }
 
  // ====================================================================================
  // SelectableLayer implementation
  // ====================================================================================
  
  @Override
  public boolean isSelected(GeoObject feat){
    return selectionManager.isSelected(feat);
  }
  
  @Override
  public boolean clearSelection() {
    return selectionManager.clear();
  }

  @Override
  public int numSelected() {
    return selectionManager.size();
  }

  @Override
  public List<GeoObject> getSelection() {
    return selectionManager.getSelection();
  }

  @Override
  public List<GeoObject> getSelection(GeoObject feat) {
    return selectionManager.getSelection(feat);
  }

  @Override
  public boolean setSelection(List<GeoObject> objs) {
    return selectionManager.setSelection(objs);
  }
  
  @Override
  public boolean select(List<GeoObject> objs) {
    return selectionManager.select(objs);
  }

  @Override
  public boolean unselect(List<GeoObject> objs) {
    return selectionManager.unselect(objs);
  }
  
  @Override
  public void addSelectionListener(SelectionListener l) {
    selectionManager.addSelectionListener(l);
  }
  
  @Override
  public void removeSelectionListener(SelectionListener l) {
    selectionManager.removeSelectionListener(l);
  }


  // ====================================================================================
  // HoverableLayer implementation 
  // ====================================================================================
  
  @Override
  public boolean setHover(List<GeoObject> objs) {
    // Replaces the whole hover set. render highlights only its first entry.
    return hoverManager.setSelection(objs);
  }
  
  @Override
  public boolean clearHover() {
    return hoverManager.clear();
  }
  
  @Override
  public List<GeoObject> getHover() {
    return hoverManager.getSelection();
  }
  
  @Override
  public boolean isHover(GeoObject obj) {
    return hoverManager.isSelected(obj);
  }
  
  @Override
  public int numHovered() {
    return hoverManager.size();
  }
}
