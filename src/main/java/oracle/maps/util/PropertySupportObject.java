/*
 * Keeps string properties in a Properties table that falls back to a separate defaults table.
 * Changes fire PropertyChangeEvents through a PropertyChangeSupport whose source is given at
 * construction. setProperty stores only values that differ from the defaults, so the main table
 * holds just overrides. Static helpers convert a Properties set to and from a DOM element in the
 * Properties XML format, and turn a serializable object into a Base64 string and back. Listener
 * methods do nothing when the source is null.
 */
package oracle.maps.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <code>Properties</code> set with a separate set of defaults that notifies
 * registered listeners of property changes.
 */
public class PropertySupportObject extends Properties implements PropertySupport {

    /**
     * Null when the source is null. Then no events fire, and the listener getters return null.
     */
    protected PropertyChangeSupport propChangeSupport = null;

    public PropertySupportObject(Object source) {
        this(source, true);
    }

    /**
     * The public constructor builds one nested defaults instance with createDefaults false. So the
     * chain stops there: the defaults have no defaults of their own and no change support.
     */
    private PropertySupportObject(Object source, boolean createDefaults) {
        PropertySupportObject d = null;
        if (createDefaults) {
            d = new PropertySupportObject(null, false);
        }
        this.defaults = d;
        setChangeSupportSource(source);
    }

    @Override
    public Properties getProperties() {
        return this;
    }

    /**
     * A new source rebuilds the support object and copies every listener the old one returns. A
     * null source drops the support together with all its listeners.
     */
    public void setChangeSupportSource(Object source) {
        if (source != null) {
            PropertyChangeSupport npcs = new PropertyChangeSupport(source);
            if (this.propChangeSupport != null) {
                for (PropertyChangeListener l : this.propChangeSupport.getPropertyChangeListeners()) {
                    npcs.addPropertyChangeListener(l);
                }
            }
            this.propChangeSupport = npcs;
        } else {
            this.propChangeSupport = null;
        }
    }

    public Properties getDefaultProperties() {
        return this.defaults;
    }

    public void setDefaultProperties(Properties defaults) {
        this.defaults = defaults;
    }

    @Override
    public String setProperty(String key, String value) {
        // getProperty falls through to the defaults, so oldValue is the effective value, not only
        // an override.
        String oldValue = getProperty(key);
        // Acts only when the effective value changes. Setting the same value again neither writes
        // nor fires.
        if ((value == null && oldValue != null) || (value != null && oldValue == null)
                || (value != null && oldValue != null && !value.equals(oldValue))) {
            // A null value, or one equal to the default, removes the override so the default shows
            // through. For example, with default 'a' and an override 'b', setting 'a' removes the
            // key and fires b to a.
            if (value == null || (defaults != null && value.equals(defaults.getProperty(key)))) {
                remove(key);
            } else {
                super.setProperty(key, value);
            }
            if (this.propChangeSupport != null) {
                // The value is read back after the write, so the event carries the effective
                // value, which is the default when the key was removed.
                this.propChangeSupport.firePropertyChange(key, oldValue, getProperty(key));
            }
        }
        return oldValue;
    }

    /**
     * Writes to the defaults table without firing any event, even when the effective value changes
     * as a result.
     */
    public synchronized String setDefaultProperty(String key, String value) {
        Object oldVal = defaults.setProperty(key, value);
        return oldVal != null ? oldVal.toString() : null;
    }

    public void fromXMLElement(XMLElement element) throws IOException {
        fromXMLElement(element, this);
    }

    public static void fromXMLElement(XMLElement element, Properties properties) throws IOException {
        StringWriter sw = new StringWriter(400);
        element.print(new PrintWriter(sw));
        // Prepends the standard Properties DOCTYPE to the printed element before loadFromXML
        // parses it.
        String xml = "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n" + sw.toString();
        ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        // The target's entries are cleared first, so it ends up holding only what the element
        // lists. Its defaults table is left untouched.
        properties.clear();
        properties.loadFromXML(in);
    }

    public Element toXMLElement() throws IOException, SAXException {
        return toXMLElement(this);
    }

    public static Element toXMLElement(Properties properties) throws IOException, SAXException {
        Element propsElem = null;
        StringReader reader = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            properties.storeToXML(baos, null);
            String propsXMLString = baos.toString("UTF-8");
            // storeToXML writes only this table's own entries, not the defaults. Its DOCTYPE line
            // is stripped before parsing.
            propsXMLString =
                    propsXMLString.replaceAll("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">", "");
            reader = new StringReader(propsXMLString);
            DOMParser parser = new DOMParser();
            // non-validating
            parser.setValidationMode(0);
            parser.setPreserveWhitespace(false);
            parser.parse(reader);
            XMLDocument propDoc = parser.getDocument();
            propsElem = propDoc.getDocumentElement();

        } catch (IOException ex) {
            throw ex;
        } catch (SAXException ex) {
            throw ex;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return propsElem;

    }

    public static String serialize(Object obj) throws IOException {
        if (obj == null) {
            // A null object is encoded as the marker string NULL, which deserialize maps back to
            // null.
            return "NULL";
        }
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bytes);
            oos.writeObject(obj);
            // The Java serialization bytes are Base64-encoded, and the ASCII result is returned as
            // a string.
            return new String(Base64.encodeBase64(bytes.toByteArray()), "UTF-8");
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        if (str == null || str.equals("NULL")) {
            return null;
        }
        ObjectInputStream ois = null;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.decodeBase64(str.getBytes()));
            ois = new ObjectInputStream(bytes);
            return ois.readObject();
        } catch (IOException ex) {
            throw ex;
        } catch (ClassNotFoundException ex) {
            throw ex;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Add a {@link PropertyChangeListener} for all properties.
     * 
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Adding is skipped when there is no change support, so the listener is not kept for a
        // source set later.
        if (this.propChangeSupport != null) {
            this.propChangeSupport.addPropertyChangeListener(listener);
        }
    }

    /**
     * Add a {@link PropertyChangeListener} for a specified property. If
     * {@code propertyName} or {@code listener} is {@code null}, no exception is
     * thrown and no action is taken.
     * 
     * @param propertyName
     * @param listener
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (this.propChangeSupport != null) {
            this.propChangeSupport.addPropertyChangeListener(propertyName, listener);
        }
    }

    /**
     * Returns null, not an empty array, when there is no change support.
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        PropertyChangeListener[] res = null;
        if (this.propChangeSupport != null) {
            res = this.propChangeSupport.getPropertyChangeListeners();
        }
        return res;
    }

    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        PropertyChangeListener[] res = null;
        if (this.propChangeSupport != null) {
            res = this.propChangeSupport.getPropertyChangeListeners(propertyName);
        }
        return res;
    }

    /**
     * Remove a {@link PropertyChangeListener} for all properties.
     * 
     * @param listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (this.propChangeSupport != null) {
            this.propChangeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Remove a {@link PropertyChangeListener} for a specified property.
     * 
     * @param propertyName
     * @param listener
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (this.propChangeSupport != null) {
            this.propChangeSupport.removePropertyChangeListener(propertyName, listener);
        }
    }
}
