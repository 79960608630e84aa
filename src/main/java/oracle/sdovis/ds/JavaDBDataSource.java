package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Java DB implementation of DataSource
 *
 */

public class JavaDBDataSource extends AbstractDBDataSource {

    /**
     * Embedded is the default; only a mode equal to CLIENT, ignoring case, turns it off in the
     * constructor.
     */
    private static final Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);

    public static String CLIENT_DRIVER_MODE =  "CLIENT";
    public static String EMBEDDED_DRIVER_MODE =  "EMBEDDED";

    private boolean embeddedMode = true;
    /**
     * Shared by every instance. The first constructor call sets it and only destroy() clears it,
     * so later instances load their driver class without replacing it.
     */
    private static Driver loadedDriver = null;

    private String        dbName = null;
    private String        user = null;
    private String        password = null;
    
    /**
     * Constructor
     *
     * @param name     the name of the datasource.
     * @param dbName   database name
     * @param user     user name
     * @param password password
     */
    public JavaDBDataSource (String name,
                             String dbName,
                             String user,
                             String password,
                             String mode) throws Exception {
        // Null credentials are rejected here, so getConnection() can return null only when dbName
        // is null.
        if (user == null || password == null) throw new Exception ("User name and password must be defined.");
        
        this.name = name;
        this.dbName = dbName;
        this.user = user;
        this.password = password;
        
        log.finest ("javadb ds: [name]" + name + ", [dbName]" + dbName + ", [user]" + user);

        String driver = "org.apache.derby.jdbc.EmbeddedDriver";
        if(mode != null && mode.equalsIgnoreCase(CLIENT_DRIVER_MODE)) {
            driver = "org.apache.derby.jdbc.ClientDriver";
            this.embeddedMode = false;
        }
        log.finest("javadb driver: " + driver);
        // Loading the driver class registers it with DriverManager. The instance is kept so
        // destroy() can deregister it.
        Class<?> driverClass = Class.forName(driver);
        if (loadedDriver == null) {
            loadedDriver = (Driver) driverClass.newInstance();
        }

        // Opening and closing one connection makes construction fail early: a SQLException
        // propagates out of the constructor.
        Connection conn = getConnection ();
        if (conn != null) {
            try {conn.close();} catch (Exception ex) {}
        }
    }
    
    /*
     * Get user.
     * @return user
     */
    public String getUser () {
        return user;
    }

    /**
     * Gets database connection.
     *
     * @return database connection
     */
    public Connection getConnection () throws SQLException {
        if (user != null && password != null) {
            return getConnection (user, password);
        } else {
            return null;
        }
    }

    /**
     * Gets database connection with given user name and password.
     *
     * @param user user name
     * @param passwd password
     * @return database connection
     * 
     */
    public Connection getConnection (String user, String passwd) throws SQLException {
        // Returns null instead of throwing when dbName or either credential is missing, so callers
        // must check for null.
        if (dbName != null && user != null && passwd != null) {
            Properties props = new Properties();
            props.put("user", user);
            props.put("password", passwd);
            // Both modes use this prefix. For example, dbName "mydb" gives "jdbc:derby:mydb".
            String protocol = "jdbc:derby:";
            return DriverManager.getConnection(protocol + this.dbName, props);
        } else {
            return null;
        }
    }



    /**
     * get connection through proxy authentication built in the low level Oracle JDBC Driver.
     *
     * @param type
     * @param props
     * @return connection
     * @throws SQLException
     */
    public Connection getProxyConnection(String type, Properties props) throws SQLException {
        // not supported for Java DB.
        return null;
    }


    /**
     * Close the data source.
     *
     */
    public void close () {
        // Only embedded mode sends a shutdown request; in client mode close() does nothing.
        if(this.embeddedMode) {
            if (dbName != null) {
                    try {
                        DriverManager.getConnection("jdbc:derby:" + this.dbName +  ";shutdown=true");
                        
                    } catch(SQLException se) {
                        // Error code 50000 with SQLState XJ015, or 45000 with 08006, is reported
                        // as a normal shutdown. No SQLException is rethrown either way.
                        if (((se.getErrorCode() == 50000) && 
                               ("XJ015".equals(se.getSQLState()) )) ||
                            ((se.getErrorCode() == 45000) &&
                               ("08006".equals(se.getSQLState()) ))) {
                            // we got the expected exception
                            System.out.println("Derby shut down normally");
                        } else {
                             // if the error code or SQLState is different, we have
                             // an unexpected exception (shutdown failed)
                            System.err.println("Derby did not shut down normally");
                        }
                    }
            }
        }
    }


    /**
     * whether it supports Oracle Label Security
     *
     * @return true/false
     */
    public boolean supportOLS() {
        return false;
    }

    /**
     * get the underlying data source.
     *
     * @return javax.sql.DataSource object.
     */
    public DataSource getUnwrappedDataSource() {
        return null;
    }

    public String getUserInfoPackageName() {
        return null;
    }

    public void setUserInfoPackageName(String pkgName) {
    }

    /**
     * Static and shared by all instances. If deregistering throws, the field stays set, so a later
     * call tries again.
     */
    public static void destroy() {
        if(loadedDriver != null) {
            try {
                DriverManager.deregisterDriver(loadedDriver);
                loadedDriver = null;
            } catch(SQLException e) {
                log.warning(e.getMessage());
            }
        }
    }

    public HashMap getMetaDataDefinition(String schema, int flag) {
        // not implemented
        return null;
    }

    public HashMap storeMetaDataDefinition(String srid, int flag, HashMap metadata) {
        // not implemented
        return null;
    }

    public HashMap deleteMetaData(String srid, int flag) {
        // not implemented
        return null;
    }
}
