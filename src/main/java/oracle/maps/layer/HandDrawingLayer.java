package oracle.maps.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.maps.core.DefaultSelectionManager;
import oracle.maps.core.EditChangeListener;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectableLayer;
import oracle.maps.core.SelectionListener;
import oracle.maps.geoobject.ShapeObject;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.util.DynamicVertexSet;

/**
 * A layer holding hand drawn shapes keyed by string, with support for
 * selection and hover highlighting.
 * @see BasicLayer
 */
public class HandDrawingLayer extends BasicLayer implements EditableLayer, SelectableLayer, HoverableLayer {
    private static int DRAW_MODE = 0;

    private static int PICK_MODE = 1;

    /**
     * Counter behind generated keys. getNextKey turns it into the strings "0", "1", "2" and so on.
     */
    private int nextKey = 0;

    /**
     * Keyed by string. HashMap gives no defined order, so render and hitTest visit shapes in an
     * arbitrary order. Storing under an existing key replaces the earlier shape.
     */
    private Map<String, GeoObject> shapes = new HashMap<String, GeoObject>();

    private Cursor myCursor = null;

    private Color shapeColor = Color.blue;

    private Stroke shapeStroke = new BasicStroke(2.0f);

    private Stroke simpleStroke = new BasicStroke(1.0f);

    private float dashOffset = 0.0f;

    private boolean offsetIncreasing = true;

    private AnimatedStroke animeStroke = null;

    private AnimatedStroke animeStrokeForSelected = null;

    private int operationMode = DRAW_MODE;

    // the vehicle of editing, dynamic vertex set
    private DynamicVertexSet vertexHandles = new DynamicVertexSet(4.0);

    private Font font = new Font("Helvetica", Font.BOLD, 14);

    private Color bboxColor = new Color(10, 255, 255, 128);

    /**
     * Selection and hover are kept by separate managers, so an object can be both selected and
     * hovered. When it is, render keeps the selection look.
     */
    private DefaultSelectionManager selectionManager = new DefaultSelectionManager<GeoObject>(this);

    private DefaultSelectionManager hoverManager = new DefaultSelectionManager<GeoObject>(this);

    /**
     * Constructor
     */
    public HandDrawingLayer(MapCanvas canvas) {
        super(canvas);
        
        // in editor, the layer is not editable by default
        this.properties.setDefaultProperty("oracle.maps.core.EditableLayer.editable", Boolean.toString(false));

        this.myCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

        this.animeStroke = new AnimatedStroke(Color.magenta, 5.0f);
        this.animeStroke.setWidth(2.0f);
        this.animeStroke.setDash(new float[] { 10.0f, 6.0f });
        this.animeStroke.setMode(AnimatedStroke.MODE_TWOWAY);

        // This is the stroke render draws selected shapes with. Its color and stroke are read
        // again on every frame.
        this.animeStrokeForSelected = new AnimatedStroke(Color.black);

    }

    /**
     *  Set the editable flag to indicate if objects from the layer
     *  can be updated.
     * @param editable true if editable, false otherwise
     */
    public void setEditable(boolean editable) {
        this.setProperty("oracle.maps.core.EditableLayer.editable", Boolean.toString(editable));
    }

    /**
     *  Check if the editable flag has been set. The flag
     *  indicates if objects from the layer, e.g. in a hit set,
     *  can be updated.
     * @return true if editable, false otherwise
     */
    public boolean isEditable() {
        // parseBoolean gives false for null and for any text other than "true" in any case, so a
        // missing property reads as not editable.
        return Boolean.parseBoolean(this.getProperty("oracle.maps.core.EditableLayer.editable"));
    }

    /**
     *  Check if any changes were made to layer; always false.
     */
    public boolean isModified() {
        return false;
    }

    /**
     *  Saving is not supported; always returns false.
     */
    public boolean save() {
        return false;
    }
    
    public void clearChanges() {
       // Clearing changes drops every shape. The selection and hover managers are not touched, so
       // they may still hold objects that are no longer in the map.
       this.clear();
    }
    
    public void addEditChangeListener(EditChangeListener l) {
        throw new UnsupportedOperationException("not implemented");
    }
    
    public void removeEditChangeListener(EditChangeListener l) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Clear all shapes.
     */
    public void clear() {
        this.shapes.clear();
    }

    /**
     * Events are ignored by this layer.
     * @see Layer#handleTheEvent(EventObject)
     */
    public void handleTheEvent(EventObject evt) {
    }

    /**
     *  Render the shapes, the selection, the hovered shape and the
     *  vertex handles.
     * @param g the graphics context
     * @return the time spent rendering in milliseconds
     */
    public long render(Graphics2D g) {
        long t0 = System.currentTimeMillis();
        // One viewport transform serves every draw call in this frame, so plain shapes, selection
        // and hover are all drawn for the same view.
        AffineTransform xfm = canvas.getMapRegion().getViewportTransform();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(this.shapeColor);
        g.setStroke(this.shapeStroke);

        // This pass draws unselected shapes only. Selected ones are drawn once, later, with the
        // selection stroke. Later passes paint over earlier ones: plain, selected, hover, then
        // handles.
        Iterator iter = this.shapes.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            GeoObject obj = this.shapes.get(key);
            // getDrawable must return a Shape; anything else throws ClassCastException here.
            Shape shp = (Shape) obj.getDrawable(xfm);
            if(!isSelected(obj))
				g.draw(shp);
        }

        // handle my own selection set
        // use a marching border for now

        if (numSelected() > 0 && this.animeStrokeForSelected!=null) {
            for (GeoObject selectedShape : getSelection()) {
                g.setColor(this.animeStrokeForSelected.getColor());
                g.setStroke(this.animeStrokeForSelected.getStroke());
                Shape shp = (Shape) selectedShape.getDrawable(xfm);
                g.draw(shp);
            }
        }
        
        // Only the first hovered object is highlighted. A hovered object that is also selected
        // keeps its selection look instead of turning yellow.
        if (numHovered() > 0){
			GeoObject hoverShape = getHover().get(0);	
			if(!isSelected(hoverShape)){
				g.setColor(Color.yellow);
				g.setStroke(this.shapeStroke);
				Shape shp = (Shape) hoverShape.getDrawable(xfm);
				g.draw(shp);
			}
		}

        // render vertex handles

        if (this.vertexHandles.size() > 0) {
            // Handles use a fixed blue and the 1-pixel simple stroke, independent of shapeColor
            // and shapeStroke. They are drawn last, so they stay on top.
            g.setColor(Color.blue);
            g.setStroke(this.simpleStroke);
            Rectangle2D[] boxes = this.vertexHandles.getBoxes();

            for (int i = 0; i < boxes.length; i++) {
                g.draw(boxes[i]);
            }
        }

        long t1 = System.currentTimeMillis();
        // Elapsed wall-clock milliseconds; a fast frame can report 0.
        return t1 - t0;
    }

    /**
     *  Advance the animated strokes.
     * @param elapsedTime time in milliseconds since last update call
     */
    public void update(long elapsedTime) {
        this.animeStroke.update(elapsedTime);
        this.animeStrokeForSelected.update(elapsedTime);
    }

    public Map getShapes() {
        // Returns the live map, not a copy. Changes made through it show up in rendering and hit
        // testing at once.
        return this.shapes;
    }

    /**
     * Perform a hittest.
     * @param x the x coordinate to use in the hit test
     * @param y the y coordinate to use in the hit test
     * @param granularity the number of geoobjects to return, e.g. if 1 return the
     *                    topmost geoobject, if -1 return all geoobjects which qualify
     * @return a list of geoobject
     */
    public List<GeoObject> hitTest(int x, int y, int granularity) {
        List<GeoObject> result = new Vector<GeoObject>();


        AffineTransform xfm = canvas.getMapRegion().getViewportTransform();
        Point2D pt = new Point2D.Double(0, 0);
        // (x, y) is passed through the inverse of the viewport transform, and the result is
        // compared with each shape's own coordinates.
        try {
            xfm.inverseTransform(new Point2D.Double(x, y), pt);
        } catch (NoninvertibleTransformException e) {
            return result;
        }
        double _x = pt.getX();
        double _y = pt.getY();
        

        Iterator iter = this.shapes.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            GeoObject obj = this.shapes.get(key);
            // Every stored object must be a ShapeObject here, or the cast throws
            // ClassCastException.
            Shape shp = ((ShapeObject) obj).getShape();
            Rectangle2D mbr = shp.getBounds2D();

            // Only the bounding rectangle is tested. A point inside the rectangle but outside a
            // concave or curved shape still counts as a hit. Every hit is returned in map order
            // regardless of granularity, and no hit gives an empty list.
            if(mbr.contains(_x, _y)) {
                result.add(obj);
            }
            
        }
        return result;
    }

    /**
     * Perform a hittest.
     * @param box bounding box to use in the hit test
     * @param granularity the number of geoobjects to return, e.g. if 1 return the
     *                    topmost geoobject, if -1 return all geoobjects which qualify
     * @return a list of geoobject
     */
    public List<GeoObject> hitTest(Rectangle2D box, int granularity) {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Deleted a GeoObject. The geoobject is physically deleted.
     * @param key the geoobject identifier to delete
     * @return the geoobject deleted or null if the operation was unsuccessful
     */
    public GeoObject deleteObject(Object key) {
        // Null when the key is absent; removing an absent key leaves the map unchanged. The
        // selection and hover sets are not updated.
        GeoObject old = this.shapes.get(key);
        this.shapes.remove(key);

        return old;

    }

    /**
     * Insert the geoobject.
     * @param key the geoobject identifier to insert
     * @param obj the geoobject
     * @return true if the operation succeeded, false otherwise
     */
    public boolean insertObject(Object key, GeoObject obj) {
    	// A null key is replaced with the next generated key, which is also written back into the
    	// object.
    	if(key==null){
    		key = getNextKey();
    		obj.setKey(key);
    	}
        // A non-String key throws ClassCastException. An existing entry under the same key is
        // replaced, and true is returned in every case that gets this far.
        this.shapes.put((String)key, obj);
        return true;

    }

    /**
     * Update the geoobject identified by the specified key. The update
     * results in changing the geoobject's location.
     * @param key the geoobject identifier whose location is being updated
     * @param changedObject the new location to use for update, i.e. slide
     * to the new x/y provided in geoobject.
     * @return the old geoobject which was replaced or null if the operation
     *         was unsuccessful, i.e. the old is changedObject
     */
    public GeoObject updateObject(Object key, GeoObject changedObject) {
        // a shape stores the geoobject, simply change to new one
        GeoObject old = this.shapes.get(changedObject.getKey());

        // Identity comparison: if this exact instance is already stored under its own key, nothing
        // is written and that instance is returned. A missing entry yields null, and the object is
        // stored under key.
        if (old != changedObject) {
            this.shapes.put((String)key, changedObject);
        }

        return old;
    }

    /**
     * Get the geoobject identified by key.
     * @param key the geoobject identifier to fetch
     * @return the geoobject or null if the operation was unsuccessful
     */
    public GeoObject getObject(Object key) {
        return this.shapes.get(key);
    }

    /**
     * Gets all the geoobjects in the layer.
     * @return the geoobjects
     */
    public GeoObject[] getObjects() {
        // Returns a fresh array on each call, in HashMap order.
        return this.shapes.values().toArray(new GeoObject[this.shapes.size()]);
    }

    /**
     * Not supported by this layer.
     * @param spatialObject the spatial data to use in the new geoobject
     * @param params the attribute values to associate with the new
     *                   geoobject
     * @return never returns normally
     */
    public GeoObject newObject(Object spatialObject, Object[] params) throws Exception {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not supported by this layer.
     * @param key the geoobject key to use in the operation
     * @param spatialObject the geometry to append
     * @return never returns normally
     */
    public boolean appendToObject(Object key, Object spatialObject) throws Exception {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DynamicVertexSet getActiveVertexHandles() {
        // The live handle set; render draws its boxes on every frame.
        return this.vertexHandles;
    }

    private Object getNextKey() {
        // Post-increment, so the first key is "0". Not synchronized. After Integer.MAX_VALUE
        // (2147483647) the counter wraps to -2147483648.
        return ""+(nextKey++);
    }

    /**
     * Check if the <code>GeoObject</code> is in the current selection set.
     * @param obj the object to check
     * @return true if the object is in the selection, false otherwise
     */
    public boolean isSelected(GeoObject obj) {
        return this.selectionManager.isSelected(obj);
    }

    /**
     * <p>Clear the selection.</p>
     * @return true if the selection was modified
     */
    public boolean clearSelection() {
        return this.selectionManager.clear();
    }

    /**
     * Get the number of <code>GeoObjects</code> in the selection set.
     * @return the number selected
     */
    public int numSelected() {
        return this.selectionManager.size();
    }

    /**
     * Get the selection set as a list of <code>GeoObjects</code>.
     * @return the selection set
     */
    public List<GeoObject> getSelection() {
        return this.selectionManager.getSelection();
    }

    /**
     * <p>Returns the <code>List</code> of selected <code>GeoObjects</code> associated
     * with the <code>GroupId</code> of the specified <code>GeoObject</code>.</p>
     */
    public List<GeoObject> getSelection(GeoObject obj) {
        return this.selectionManager.getSelection(obj);
    }

    /**
     * Set the selection set. The geoobjects in the list will be the selection
     * set for the layer. The SelectionListener will be notified of a new
     * selection change for the layer.
     * @param sel selection set represented by a list of GeoObjects
     * @return return true if selection modified
     */
    public boolean setSelection(List<GeoObject> sel) {
        return this.selectionManager.setSelection(sel);
    }

    /**
     * Append geoobjects to the current selection. Geoobjects in the specified list are
     * added to the existing selection set of the layer. The SelectionListener will be
     * notified of the new selection for the layer.
     * @param sel selection set represented by a list of GeoObjects
     * @return return true if selection set modified
     */
    public boolean select(List<GeoObject> sel) {
        return this.selectionManager.select(sel);
    }


    /**
     * Remove geoobjects from the current selection set. Geoobjects in the specified list will be
     * deleted from the selection set. The SelectionListener will be notified of
     * the change in selection.
     * @param sel selection set represented by a list of GeoObjects
     * @return return true if selection set modified
     */
    public boolean unselect(List<GeoObject> sel) {
        return this.selectionManager.unselect(sel);
    }

    /**
     * Adds the specified selection listener to receive notification
     * of change in selection. The listener will be notified only
     * one time from a layer/source change in selection.
     * @param l the SelectionListener
     */
    public void addSelectionListener(SelectionListener l) {
        this.selectionManager.addSelectionListener(l);
    }


    /**
     * Removes the specified selection listener from the notification
     * list.
     * @param l the SelectionListener
     */
    public void removeSelectionListener(SelectionListener l) {
        this.selectionManager.removeSelectionListener(l);
    }

    /**
     * Set the hovered set to the specified list.
     * @param sel hovered set represented by a list of GeoObjects
     * @return return true if hovered set modified
     */
    public boolean setHover(List<GeoObject> sel) {
        // Hover has its own manager, so changing it never alters the selection.
        return this.hoverManager.setSelection(sel);
    }

    /**
     * <p>Clear the hovered set.</p>
     * @return true if the hovered set was modified
     */
    public boolean clearHover() {
        return this.hoverManager.clear();
    }

    /**
     * <p>Get the hovered set.</p>
     */
    public List<GeoObject> getHover() {
        return this.hoverManager.getSelection();
    }

    /**
     * <p>Check if the object is hovered.</p>
     */
    public boolean isHover(GeoObject obj) {
        return this.hoverManager.isSelected(obj);
    }

    /**
     * Get the number of <code>GeoObjects</code> in the hovered set.
     * @return the number hovered
     */
    public int numHovered() {
        return this.hoverManager.size();
    }
   
}
