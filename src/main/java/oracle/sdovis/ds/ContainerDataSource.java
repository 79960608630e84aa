package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Util;

/**
 * This class wraps a javax.sql.DataSource object and is required for
 * applications deployed inside application server containers. The underlying
 * javax.sql.DataSource objects are typically registered under JNDI tree.
 */
public class ContainerDataSource extends AbstractDBDataSource {
    /**
     * One logger shared by all container data sources.
     */
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private DataSource ds;
    private String jndiLocation;

    /**
     * Creates a ContainerDataSource object using a JDNI location string.
     *
     * @param name          data source name
     * @param jndiLocation  JDNI location under which the <code>DataSource</code> object is registers
     *
     * @exception IllegalArgumentException  raised when the JNDI location string is invalid
     */
    public ContainerDataSource(String name, String jndiLocation) {
        try {
            log.fine("Container Data Source " + name + " at " + jndiLocation + " is being initialized...");
            
            // The JNDI lookup uses the default InitialContext environment, so this only resolves
            // inside a container or with JNDI system properties set.
            Context ic = new InitialContext();
            this.ds = (DataSource)ic.lookup(jndiLocation);

            this.name = name;
            this.jndiLocation = jndiLocation;
            this.closed = false;

            // A single probe connection captures the version flags at construction, so later calls
            // to isPre9i, is9i and is10g never touch the database.
            Connection c = ds.getConnection();
            try {
            this.dbProductVersion = Util.getDBVersion(c);
            this.is9i = Util.is9i(c);
            this.pre9i = Util.isPre9i(c);
            this.tenG = Util.is10g(c);
            // Array types are created under this data source's name before the probe connection is
            // closed.
            DSUtil.createArrayTypes(c,name);
            } finally {
            c.close();
            }
            
            log.fine("Container Data Source " + name + " at " + jndiLocation + " initialized.");
        } catch (Exception ne) {
            ne.printStackTrace(System.err);

            // Every failure here, including lookup, connection and array type creation, is
            // reported as this IllegalArgumentException. The cause is printed to stderr only.
            throw new IllegalArgumentException("Invalid JNDI location encountered when creating NativeOracleDataSource.");
        }
    }

    /**
     * Creates an ContainerDataSource object given an underlying <code>DataSource</code> object. 
     *
     * @param name  data source name
     * @param ds    an existing DataSource object
     *
     * @exception IllegalArgumentException  raised when the underlying DataSource object is invalid
     */
    public ContainerDataSource(String name, DataSource ds) {
        // This path sets the version flags. The field jndiLocation keeps its default of null,
        // and no array types are created.
        try {
            this.name = name;
            this.ds = ds;
            this.closed = false;
            
            Connection c = ds.getConnection (); 
            try {
            this.dbProductVersion = Util.getDBVersion(c);
            this.is9i = Util.is9i(c);
            this.pre9i = Util.isPre9i(c);
            this.tenG = Util.is10g(c);
            } finally {
            c.close();
            }
        } catch( Exception e) {
            e.printStackTrace (System.err);
            
            throw new IllegalArgumentException( "Invalid existing DataSource instance.");
        }
    }

    /**
     * Gets a connection.
     *
     * @return connection
     *
     * @exception SQLException when connecting to the underlying database fails
     */
    public Connection getConnection() throws SQLException {
        return ds.getConnection();
    }

    public Connection getConnection(String user, String passwd) throws SQLException {
        return ds.getConnection( user, passwd );
    }
    
    /**
     * Gets a proxy connection with user identity.
     *
     * @param proxyType proxy type, should be either USER_NAME or DISTINGUISHED_NAME
     * @param userIdentity user identity, should be either a user name or a distinguished name
     *
     * @return a proxy connection
     *
     * @exception SQLException checked exceptions raised when connecting to the underlying database
     */
    public Connection getProxyConnection(String proxyType, Properties userIdentity) throws SQLException {
        // The container's DataSource must hand out Oracle JDBC connections, otherwise this cast
        // throws ClassCastException.
        OracleConnection conn = (OracleConnection) ds.getConnection();
        // Any proxyType other than the exact, case-sensitive "DISTINGUISHED_NAME" opens a
        // user-name proxy session.
        int t = oracle.jdbc.OracleConnection.PROXYTYPE_USER_NAME;
        if( "DISTINGUISHED_NAME".equals( proxyType))
            t = oracle.jdbc.OracleConnection.PROXYTYPE_DISTINGUISHED_NAME;
        try {
            conn.openProxySession(t,userIdentity);
        } catch( SQLException e) {
            try { conn.close(); } catch( SQLException ex) {}
            throw e;
        }
        
        // The caller owns the returned connection and must close it.
        return conn;
    }

    /** 
     * Closes this data source
     */
    public void close() {
	}

    /**
     * Container data sources always report no OLS support.
     */
    public boolean supportOLS() {
        return false;
    }

    /**
     * Gets the underlying data source.
     *
     * @return the underling data source
     */
    public DataSource getUnwrappedDataSource() {
        return this.ds;
    }

    /**
     * Retrieves JNDI location.
     * @return the jndiLocation
     */
    public String getJNDILocation() {
        return jndiLocation;
    }

    /**
     * Gets the name of per user information package if any.
     *
     * @return name of per user information package
     */
    public String getUserInfoPackageName() {
        return userInfoPackageName;
    }

    /**
     * Sets the name of per user information package.
     *
     * @param pkgName name of per user information package
     */
    public void setUserInfoPackageName(String pkgName) {
        // The name is stored before validation, so getUserInfoPackageName returns it even when the
        // package is found invalid.
        userInfoPackageName = pkgName;
        Connection conn = null;
        try {
            conn = getConnection();
            boolean valid = DSUtil.validPLSQLPackage( conn, pkgName);
            setUserIfnoPackageValid(valid);
            if( !valid)
                log.warning("PL/SQL package " + pkgName + " will be ignored.");
        } catch( Exception e) {
            log.log(Level.WARNING,"Error validating pl/sql package " + pkgName + ".",e );
            // Any failure during validation, including failure to get a connection, marks the
            // package invalid rather than propagating.
            setUserIfnoPackageValid(false);
            log.warning("PL/SQL package " + pkgName + " will be ignored.");
        } finally {
            if( conn != null)
                try { conn.close(); } catch( Exception ex) {}
        }
    }

    /**
     * Gets user name.
     *
     * @return user name
     */
    public String getUser() {
        // Returns null when there is no DataSource or on any failure. A null user name from the
        // driver ends up here as well.
        if( ds == null)
            return null;
        Connection c = null;
        try {
            // Opens a fresh connection on every call; the user name is not cached.
            c = ds.getConnection();
            
            DatabaseMetaData meta = c.getMetaData();
            
            // The name is upper-cased, for example "scott" becomes "SCOTT".
            return meta.getUserName().toUpperCase();
        } catch( Exception ne) {
            log.severe(ne.getMessage());
            
            return null;
        } finally {
            if( c != null)
                try {
                    c.close();
                } catch( Exception e) {}
        }
    }
}
