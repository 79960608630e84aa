/*
 * Implements Layer as a base layer that keeps its name, visibility, SRID and provider id as string
 * entries in one PropertySupportObject, and writes them to and reads them from a "layer" XML
 * element. Most Layer methods are no-op or null-returning defaults for subclasses to override.
 * handleEvent is a fixed sequence: it drops the event when the layer is hidden or isMyEvent
 * rejects it, otherwise it calls setMyCursor, handleTheEvent and propagateEvent in that order.
 * added and removed keep track of the owning canvas or edit session.
 */
package oracle.maps.layer;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.util.PropertySupportObject;
import oracle.mdeditor.session.EditSession;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BasicLayer implements Layer {

	protected oracle.maps.core.MapCanvas canvas = null;

	/**
	 * Every name, visibility, SRID and provider accessor reads and writes through this object, and
	 * its listeners are the ones registered by the listener methods below.
	 */
	protected PropertySupportObject properties = new PropertySupportObject(this);
	protected EditSession editSession = null;

	public BasicLayer(MapCanvas canvas) {

		// The basic essential settings
		properties.setDefaultProperty("oracle.maps.core.Layer.name", "Basic Layer");
		// These defaults are set before anything else runs, so isVisible and getSRID have a value
		// on a fresh layer.
		properties.setDefaultProperty("oracle.maps.core.Layer.visible",
				Boolean.toString(true));
		properties.setDefaultProperty("oracle.maps.core.Layer.srid",
				Integer.toString(0));

		setCanvas(canvas);
	}

	public javax.swing.Icon getIcon() {

		return null;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * The "class" attribute records the canonical class name for re-creating the layer. A
	 * properties child is added only when the property set is non-empty. IO or SAX failures are
	 * printed and the root is returned without that child.
	 */
	public Element toXMLElement() {

		// Create a blank document
		XMLDocument doc = new XMLDocument();
		doc.setXmlVersion("1.0");

		// Create root element for the layer XML
		Element root = doc.createElement("layer");

		// Add attribute containing class name of the layer, denoting how to
		// re-instantiate it
		root.setAttribute("class", getClass().getCanonicalName());

		// Add XML for properties in a generic way
		if (properties.size() > 0) {
			try {
				Element propsElem = properties.toXMLElement();
				if (propsElem != null) {
					// adoptNode moves the properties element into this document, because DOM
					// appendChild rejects a node owned by a different document.
					root.appendChild(doc.adoptNode(propsElem));
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (SAXException ex) {
				ex.printStackTrace();
			}
		}

		return root;
	}

	/**
	 * getElementsByTagName searches all descendants, so only the first "properties" element found
	 * at any depth is read. With none, the current properties stay as they are. Unlike
	 * toXMLElement, a read failure here is rethrown as IllegalStateException.
	 */
	public void fromXMLElement(Element element) {
		// Do properties
		NodeList propNodeList = element.getElementsByTagName("properties");
		if ((propNodeList != null) && (propNodeList.getLength() > 0)) {
			try {
				properties.fromXMLElement((XMLElement) propNodeList.item(0));
			} catch (IOException ex) {
				throw new IllegalStateException("Could not read layer properties", ex);
			}
		}
	}

	public String getName() {

		return getProperty("oracle.maps.core.Layer.name");
	}

	public void setName(String name) {

		setProperty("oracle.maps.core.Layer.name", name);
	}

	public boolean isVisible() {

		// parseBoolean is true only for "true", ignoring case; null or any other text reads as
		// hidden.
		return Boolean.parseBoolean(getProperty("oracle.maps.core.Layer.visible"));
	}

	public void setVisible(boolean v) {

		setProperty("oracle.maps.core.Layer.visible", Boolean.toString(v));
	}

	public String getProperty(String key) {

		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {

		return properties.getProperty(key, defaultValue);
	}

	public String setProperty(String key, String value) {

		return properties.setProperty(key, value);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {

		properties.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {

		properties.addPropertyChangeListener(propertyName, listener);

	}

	public PropertyChangeListener[] getPropertyChangeListeners() {

		return properties.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(
			String propertyName) {

		return properties.getPropertyChangeListeners(propertyName);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {

		properties.removePropertyChangeListener(listener);

	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {

		properties.removePropertyChangeListener(propertyName, listener);
	}

	public void clear() {

	}

	public MapCanvas getCanvas() {

		return canvas;
	}

	public void setCanvas(MapCanvas canvas) {

		this.canvas = canvas;
	}

	public boolean handleEvent(final EventObject evt) {

		// Returning true lets other handlers see the event. Because the base isMyEvent returns
		// false, a plain BasicLayer never reaches the hooks below.
		if (!isVisible() || !isMyEvent(evt)) {
			return true;
		}

		// -999 is passed to setMyCursor when the event carries no mouse position.
		int x = -999;
		int y = -999;

		if (evt instanceof MouseEvent) {
			x = ((MouseEvent) evt).getX();
			y = ((MouseEvent) evt).getY();
		}

		setMyCursor(x, y);

		handleTheEvent(evt);

		// The hooks' result decides propagation; the base propagateEvent returns false, stopping
		// the event.
		return propagateEvent(evt);
	}

	public void handleTheEvent(final EventObject evt) {

	}

	public void setMyCursor(int x, int y) {

	}

	public boolean isMyEvent(EventObject evt) {

		return false;
	}

	public boolean propagateEvent(EventObject evt) {

		return false;
	}

	public List<GeoObject> hitTest(int x, int y, int granularity) {

		return null;
	}

	public List<GeoObject> hitTest(Rectangle2D box, int granularity) {

		return null;
	}

	public long render(Graphics2D g) {
		return 0;
	}

	public void mapRegionChanged(MapRegionEvent e) {

	}

	public void update(long elapsedTime) {

	}

	public void repaint() {

	}

	public int getSRID() {
		// Throws NumberFormatException when the stored value is not an integer string.
		return Integer.parseInt(getProperty("oracle.maps.core.Layer.srid"));
	}

	public void setSRID(int srid) {
		setProperty("oracle.maps.core.Layer.srid", Integer.toString(srid));
	}

	public java.awt.geom.Rectangle2D getDataMBR() {

		return null;
	}

	public java.awt.geom.Rectangle2D getFullExtent() {

		return null;
	}

	public void added(Object source) {

		// An EditSession source is checked first; sources of any other type are ignored.
		if (source instanceof EditSession) {
			editSession = (EditSession) source;
		} else if (source instanceof MapCanvas) {
			setCanvas((MapCanvas) source);
		}

	}

	public void removed(Object source) {

		if (source instanceof EditSession) {
			editSession = null;
		} else if (source instanceof MapCanvas) {
			// The field is cleared directly, so an overriding setCanvas does not run on removal.
			canvas = null;
		}

	}

	/**
	 * No default is set for this key in the constructor, unlike name, visibility and SRID.
	 */
	public String getProviderID() {
		return getProperty("oracle.maps.core.Layer.providerid");
	}

	public void setProviderID(String providerID) {
		setProperty("oracle.maps.core.Layer.providerid", providerID);

	}
}
