package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * This is the base native database data source interface. 
 */
public interface DBDataSource extends DataSourceI {
    /**
     * Retrieves a connection to this data source.
     * @return a non-null connection.
     * 
     * @exception SQLException  when establishing a connection.
     */
    Connection getConnection() throws SQLException;

    /**
     * Retrieves a connection with the specified username and password to this data source.
     * 
     * @param id      username
     * @param passwd  password
     * 
     * @return a non-null connection.
     * 
     * @exception SQLException  when establishing a connection.
     */
    Connection getConnection(String id, String passwd) throws SQLException;

    /**
     * Retrieves a proxy connection for this database data source.
     * 
     * @param proxyType   type of proxy: USER_NAME or DISTINGUISHED_NAME.
     * @param userIdInfo  A Properties object that a list of everything that 
     *                    comprises the user name and password for 
     *                    authentication or the distinguished name and its password
     * @return proxy connection
     * 
     * @exception SQLException  when establishing connection
     */
    Connection getProxyConnection(String proxyType, Properties userIdInfo) throws SQLException;
    /**
     * Is this data source hooked up with a pre-9i Oracle database?
     * 
     * @return true if this database data source is hooked up with a pre-9i Oracle database
     */
    boolean isPre9i();

    /**
     * Is this Oracle 9i or above?
     *
     * @return true if 9i or above. 
     */
    boolean is9i();

    /**
     * Is this data source hooked up with a 10g Oracle database?
     *
     * @return true if this database data source is hooked up with a 10g Oracle database.
     */
    boolean is10g();

    /**
     * Gets the non-null underlying data source.
     * 
     * @return  the non-null underlying data source
     */
    DataSource getUnwrappedDataSource();
    
    /**
     * Gets the name of per user information package if any.
     * 
     * @return name of per user information package
     */
    public String getUserInfoPackageName();
    
    /**
     * Sets the name of per user information package.
     * 
     * @param pkgName name of per user information package
     */
    public void setUserInfoPackageName(String pkgName) ;
    
    /**
     * Checks if the user information package is valid.
     * 
     * @return true if yes; false otherwise
     */
    public boolean isUserIfnoPackageValid();
    
    /**
     * Is proxy connection used?
     * @return true if proxy connection is used.
     */
    public boolean useProxySession();
    
    /**
     * Proxy type used.
     * @return USER_NAME or DISTINGUISED_NAME
     */
    public String getProxyType();
    
    /**
     * Sets use whether to use proxy connection.
     * @param v   true if using proxy session
     */
    public void setUseProxySession(boolean v);
    /**
     * Sets proxy type, either USER_NAME or DISTINGUISED_NAME
     * @param type  proxy type
     */
    public void setProxyType( String type);
    
    /**
     * Sets authenticated type: APP_USER, APP_DN or J2EE_USER
     * @param type authenticated user type
     */
    public void setWebUserType(String type);
    /**
     * Gets authenticated user type: APP_USER, APP_DN or J2EE_USER
     * @return authenticated user type: APP_USER, APP_DN or J2EE_USER
     */
    public String getWebUserType();
}
