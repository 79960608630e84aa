package oracle.spatial.edit.model;

import java.util.Properties;

/**
 * Edit data source implementation.
 * Edit data source for XML based sources.
 *
 */
public class XMLDataSource extends AbstractDataSource {
  /**
   * Creates an XML edit data source.
   * @param name The data source name.
   */
  public XMLDataSource(String name) {
    super();
    this.name = name;
  }

  /**
   * Initialize the data source with properties provided.
   * The data source must have this information in order to 
   * get a connection as required by getDataAccessObject() method.
   * @param props Connection properties.
   * @return True if properties are successfully set.
   */
  public boolean init(Properties props) {
    if (name == null) {
      return false;
    }
    // Unlike the JDBC source, no property is required, and any non-null Properties, even an empty
    // one, is accepted.
    if (props == null) {
      return false;
    }
    
    this.connProperties = props;

    return true;
  }

  /**
   * Gets an initialized XML data access object (DAO) to support data editing.
   * Data source must be initialized with connection properties by init(props) method.
   * @return DAO to access data, or null if the data source is not initialized.
   */
  public AbstractDataAccessObject getDataAccessObject() {
    // Null until init succeeds. Each call builds a new data access object.
    if (this.connProperties == null) {
      return null;
    }
    
    return new XMLDataAccessObject(this);
  }  
}
