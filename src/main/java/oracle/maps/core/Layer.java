package oracle.maps.core;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.List;

import javax.swing.Icon;

import oracle.maps.util.PropertySupport;

import org.w3c.dom.Element;

/**
 * 
 * The generic layer interface. Each layer is responsible for drawing 
 * itself, and manage the interaction with the user.
 */
public interface Layer 
extends PropertySupport
{
	// Fixed properties for the GUI.
	public static final String PROPERTY_NAME      = "oracle.maps.core.Layer.name";
	/**
	 * Fully qualified property keys. MVImageLayerProvider writes NAME and SRID into the properties
	 * that it serializes into a layer descriptor.
	 */
	public static final String PROPERTY_VISIBLE   = "oracle.maps.core.Layer.visible";
	public static final String PROPERTY_SRID      = "oracle.maps.core.Layer.srid";
    public static final String PROPERTY_PROVIDERID = "oracle.maps.core.Layer.providerid";


	/**
	 * Get the name of this layer.
	 */
	public String getName();
	
	/**
	 * Set the name for this layer.
	 */
	public void setName( String n);
	
	/**
	 * EventManager sends mapRegionChanged only to layers for which this returns true.
	 */
	public boolean isVisible();
	
	public void setVisible(boolean visible);

	/**
	 * Destroy any temporary data used by this layer.
	 */
	public void clear();

	public Icon getIcon();
	
	/**
	 * Handle an AWT event, such as mouse/ keyboard event.
	 * 
	 * @param e AWT event
	 * @return true if the event should be transmitted to other layers
	 */
	public boolean handleEvent(EventObject e);
	
	public void update(long dt);

	/**
	 * Render this Layer to the passed Graphics2D. 
	 */
	long render(Graphics2D g);
	
	/**
	 * Return the GeoObjects which are hit at point (x,y).
	 * @param x
	 * @param y
	 * @param tolerance the hit tolerance
	 */
	public List<GeoObject> hitTest(int x, int y, int tolerance);
	/**
	 * Rectangle form of the point hit test above, using the same tolerance parameter.
	 */
	public List<GeoObject> hitTest(Rectangle2D r, int tolerance);

	/**
	 * Set the canvas for this Layer. This may be null if the Layer was 
	 * removed from the MapCanvas.
	 */
	public void setCanvas( MapCanvas canvas );
	
	/**
	 * Get the canvas for this Layer.
	 * This may be null if the Layer was removed from the MapCanvas.
	 */
	public MapCanvas getCanvas();
	
	/**
	 * Called when the MapCanvas sends changes to the canvas MapRegion.
	 */
	public void mapRegionChanged(MapRegionEvent e);

	/**
	 * Called to inform the Layer that something has changed.
	 */
	public void repaint();
	
	/**
	 * Returns the native SRID of this Layer.
	 * The actual rendering does work with the MapRegion defined by the Canvas,
	 * in which either the native SRID is used or the data is dynamically 
	 * transformed.
	 */
	int getSRID();
	
	/**
	 * Set the native SRID for this Layer.
	 */
	void setSRID(int srid);
	
	/**
	 * Returns the MBR for the entire data this Layer works on.
	 * The Rectangle2D is defined in native SRID of the layer.
	 */
	Rectangle2D getDataMBR();

	/**
	 * Returns the full extent of this Layer. The Rectangle2D is defined in the
	 * native SRID of the layer.
	 */
	Rectangle2D getFullExtent();
	
	/**
	 * Inform this Layer that it has been added to the MapCanvas.
	 */
	public void added(final Object source);
	
	/**
	 * Inform this Layer that it has been removed from the MapCanvas.
	 */	
	public void removed(final Object source);
	
	/**
	 * Returns a XMLElement describing this Layer.
	 */
	Element toXMLElement();
	
	/**
	 * Parses the XMLElement to initializes this Layer.
	 */	
	void fromXMLElement(Element xml);
	
    /**
     * Returns the providerID of this Layer.  
     */
    String getProviderID();
    
    /**
     * Sets the providerID for this Layer.
     */
    void setProviderID( String providerID);
}
