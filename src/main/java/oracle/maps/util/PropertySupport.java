/*
 * Declares a property store with change notification. It gives key/value access, with or without a
 * fallback value, access to the underlying Properties, and registration and removal of listeners,
 * either for all properties or for one named property.
 */
package oracle.maps.util;

import java.beans.PropertyChangeListener;
import java.util.Properties;

public interface PropertySupport {

    /**
     * Get the properties set.
     * @return the Properties set.
     */
    public Properties getProperties();

    public String getProperty(String key);

    public String getProperty(String key, String def);

    public String setProperty(String key, String value);

    public void addPropertyChangeListener(final PropertyChangeListener listener);

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener);

    public PropertyChangeListener[] getPropertyChangeListeners();

    public PropertyChangeListener[] getPropertyChangeListeners(final String propertyName);

    public void removePropertyChangeListener(final PropertyChangeListener listener);

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener);
}
