/*
 * Base for connection sources: subclasses implement init to take connection properties and
 * getDataAccessObject to supply the access object used for loading and saving.
 */
package oracle.spatial.edit.model;

import java.util.Properties;

public abstract class AbstractDataSource {
    protected String name = null;
    protected Properties connProperties = null;

    public AbstractDataSource() {
    }

    public String getName() { return name; }
    
    public abstract boolean init(Properties conn);
    
    public abstract AbstractDataAccessObject getDataAccessObject();
    
    public Properties getConnectionProperties() {
        return connProperties;
    }
}
