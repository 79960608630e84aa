package oracle.spatial.edit.model;

import java.util.Properties;

/**
 * Edit data source implementation.
 * Edit data source for relational database tables.
 *
 */
public class JDBCDataSource extends AbstractDataSource {
  /**
   * Creates a JDBC edit data source.
   * @param name The data source name.
   */
  public JDBCDataSource(String name) {
    super();
    this.name = name;
  }

  /**
   * Initialize the data source with properties provided.
   * The data source must have this information in order to 
   * get a connection as required by getDataAccessObject() method.
   * @param props Connection properties.
   * Property "username", the username to connect to the database.
   * Property "password", the password to connect to the database.
   * Property "host", the host name address.
   * Property "port", the port number on host server.
   * Property "sid", the SID of the database.
   * @return True if properties are successfully set.
   */
  public boolean init(Properties props) {
    // Checks stop at the first missing item and print its name. Only presence is checked, so an
    // empty or non-numeric port still passes.
    if (name == null) {
      System.out.println("Object name has not been defined.");
      return false;
    }
    if (props == null) {
      System.out.println("JDBC connection properties must be defined:\n" + 
                         "username, password, host, port, sid");
      return false;
    }
    
    String user = props.getProperty("username");
    if (user == null) {
      System.out.println("Property [username] must be defined.");
      return false;
    }
    String password = props.getProperty("password");
    if (password == null) {
      System.out.println("Property [password] must be defined.");
      return false;
    }
    String host = props.getProperty("host");
    if (host == null) {
      System.out.println("Property [host] must be defined.");
      return false;
    }
    String port = props.getProperty("port");
    if (port == null) {
      System.out.println("Property [port] must be defined.");
      return false;
    }
    String sid = props.getProperty("sid");
    if (sid == null) {
      System.out.println("Property [sid] must be defined.");
      return false;
    }

    // Stored only when all five properties are present, so a failed init leaves any earlier
    // connProperties in place. The Properties object is kept by reference, not copied.
    this.connProperties = props;

    return true;
  }

  /**
   * Gets an initialized JDBC data access object (DAO) to support data editing.
   * Data source must be initialized with connection properties by init(props) method.
   * For JDBC data sources, such connection properties are username, password, host, 
   * port and sid.
   * @return DAO to access data, or null if the data source is not initialized.
   */
  public AbstractDataAccessObject getDataAccessObject() {
    // Null means init has not yet succeeded. Each call builds a new data access object.
    if (this.connProperties == null) {
      return null;
    }
    return new JDBCDataAccessObject(this);
  }
}
