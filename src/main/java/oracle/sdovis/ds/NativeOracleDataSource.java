/*
 * Wraps an Oracle JDBC OracleDataSource with implicit connection caching as a named data source.
 * Each constructor configures the cache (named from the data source name, with a connection limit,
 * timeouts and validation), stores the connection parameters, then opens one test connection that
 * reads database version flags and creates array types. Any failure during construction closes the
 * cache and surfaces as IllegalArgumentException. Connections, proxy sessions and reports all go
 * through the shared ds field, which a successful close() sets to null. A static monitoring flag
 * and interval, set before construction, decide whether each new instance starts a thread that
 * logs report() repeatedly until close() stops it.
 */
package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Util;

/**
 * "Native" implementation of DataSource
 *
 */

public class NativeOracleDataSource extends AbstractDBDataSource {
	
	private static final Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);

	/**
	 * MaxLimit given to the cache when the constructor's maxConn is zero or negative.
	 */
	public final static int ODS_MAXIMUM_OPEN_CONNECTION_LIMIT = 256;

    /**
     * Set to null by a successful close(); report() and getUser() check for that null.
     */
    private OracleDataSource ds;

    /**
     * Which fields are filled depends on the path taken: tnsName only on the TNS path, host
     * through mode only on the host/port/SID path, and customString only by the second
     * constructor.
     */
    private String tnsName;
    private String host;
    private String port;
    private String sid;
    private String user;
    private String passwd;
    private String mode;
    private int maxConnections;

    private String customString = null;

    /**
     * Static and read only inside the constructors, so changing it affects only instances created
     * afterwards.
     */
    private static boolean monitoring = false;
    private static int monitoringInterval = 5;

    private MonitorThread monitoringThread = null;

    /**
     * Constructor
     *
     * @param name     the name of the datasource.
     * @param tnsName  tnsName
     * @param jdbcHost host name
     * @param jdbcPort port number
     * @param jdbcSid  system identifier
     * @param jdbcUser user name
     * @param jdbcPasswd password
     */
    public NativeOracleDataSource (String name,
                                   String tnsName,
                                   String jdbcHost,
                                   String jdbcPort,
                                   String jdbcSid,
                                   String jdbcUser,
                                   String jdbcPasswd,
                                   String jdbcMode,
                                   int maxConn) {
        // With a TNS name nothing is checked, so user and password may be null there; without one,
        // all five host/port/SID/user/password values are required.
        if (tnsName == null) { // jdbc format
            if (jdbcHost == null
                || jdbcPort == null
                || jdbcSid == null
                || jdbcUser == null
                || jdbcPasswd == null) {
                throw new IllegalArgumentException ("Illegal arguments in new NativeOracleDataSource.");
            }
        }

        log.fine ("Native Oracle Data Source '" + name + "' is being initialized ...");
    	
    	try {
    	    ds = new OracleDataSource ();
            ds.setConnectionCachingEnabled(true);
            // The same name plus "_conncache" string is used again by report() to ask the cache
            // manager for connection counts.
            ds.setConnectionCacheName (name + "_conncache");

    	    // The TNS path uses the OCI URL directly and skips the probe connection made on the
    	    // other path.
    	    if (tnsName != null) {
    		    ds.setURL ("jdbc:oracle:oci8:@" + tnsName);
    	    } else {
                Connection mConnection = null;
                String baseURL = Util.getConnStr (jdbcMode, jdbcHost, jdbcPort, jdbcSid);
                try {
                    // The Oracle driver is registered only when DriverManager has no drivers at
                    // all; if any driver is already registered, nothing is added.
                    if (!DriverManager.getDrivers ().hasMoreElements ())
                        DriverManager.registerDriver (new OracleDriver ());
                    mConnection =
                        DriverManager.getConnection (baseURL, jdbcUser, jdbcPasswd);
                } catch (Exception e1) {
                    // Any failure of the first attempt, whatever the requested mode, is logged and
                    // retried with the thin driver. jdbcMode becomes "thin" only if that retry
                    // connects, so getMode() reports the mode that worked. A second failure is
                    // rethrown and ends in the outer catch.
                    log.log (Level.WARNING, e1.getMessage (), e1);
                    log.warning ("connecting to database using jdbc thin driver...");
                    baseURL = Util.getConnStr ("thin", jdbcHost, jdbcPort, jdbcSid);
                    try {
                        if (!DriverManager.getDrivers ().hasMoreElements ())
                            DriverManager.registerDriver (new OracleDriver ());
                        mConnection =
                            DriverManager.getConnection (baseURL, jdbcUser, jdbcPasswd);
                        jdbcMode = "thin";
                    } catch (SQLException e2) {
                        log.log (Level.SEVERE, e2.getMessage (), e2);
                        throw e2;
                    }
                }
                // The probe connection only decides which URL the cache gets; it is closed at once
                // and close errors are ignored.
                try {
                    mConnection.close ();
                }  catch (SQLException e3) {}

    	        ds.setURL (baseURL);
    	    }

    	    ds.setUser (jdbcUser);
    	    ds.setPassword (jdbcPasswd);
            
            // For example, maxConn 20 gives MaxLimit "20", while maxConn 0 or -1 gives "256".
            // Inactivity timeout is fixed at 300 and the wait timeout comes from DSManager.
            Properties cacheProps = new Properties ();
            // set system default max connection limit.
            if (maxConn > 0)
                cacheProps.setProperty ("MaxLimit", "" + maxConn);
            else 
                cacheProps.setProperty ("MaxLimit", "" + ODS_MAXIMUM_OPEN_CONNECTION_LIMIT);
            
            cacheProps.setProperty ("InactivityTimeout", "" + 300);
            cacheProps.setProperty ("ConnectionWaitTimeout", "" + DSManager.getConnectionWaitTimeout ());
            cacheProps.setProperty ("ValidateConnection", "true");

    	    ds.setConnectionCacheProperties (cacheProps);            
            this.name = name;
            // Stores the raw argument, so a maxConn of 0 is kept as 0 even though the cache was
            // given 256.
            this.maxConnections = maxConn;
            if (tnsName != null) this.tnsName = tnsName;
            else {
                this.host = jdbcHost;
                this.port = jdbcPort;
                this.sid  = jdbcSid;
                this.user = jdbcUser;
                this.passwd = jdbcPasswd;
                this.mode = jdbcMode;
            }
            // Cleared before the test connection runs; if that test fails, the catch block still
            // closes the cache.
            closed = false;

            // test connection
            testConnection ();

            if (monitoring) {
                log.info ("Starting monitoring thread on data source " + name + "...");
                monitoringThread = new MonitorThread ();
                monitoringThread.start ();
            }

            log.fine ("Native Oracle Data Source '" + name + "' initialized.");

    	} catch (Exception ne) {
    		// Every exception, checked or not, is logged with its cause and replaced by an
    		// IllegalArgumentException without one, so callers see only the generic message.
    		log.log (Level.SEVERE, ne.getMessage (), ne);
    		if (ds != null) {
    		    try {
    		        ds.close ();
    		    } catch (Exception e) {}
    		}
    		throw new IllegalArgumentException ("Error creating NativeOracleDataSource.");
    	}
    }

    /**
     * Constructor
     *
     * @param name    the name of the datasource.
     * @param customString connection string in jdbc format.
     * @param jdbcUser user name
     * @param jdbcPasswd password
     */
    public NativeOracleDataSource (String name,
                                   String customString,
                                   String jdbcUser,
                                   String jdbcPasswd,
                                   int maxConn) {
        if (customString == null) {
            if (jdbcUser == null
                || jdbcPasswd == null) {
                throw new IllegalArgumentException ("Illegal arguments in new NativeOracleDataSource.");
            }
        }

        log.fine ("Native Oracle Data Source '" + name + "' is being initialized ...");
    	
    	try {
    	    ds = new OracleDataSource ();
            ds.setConnectionCachingEnabled (true);
            ds.setConnectionCacheName (name + "_conncache");

    	    // The prefix check ignores case. For example, "host:1521:orcl" becomes
    	    // "jdbc:oracle:thin:@host:1521:orcl", while "JDBC:ORACLE:THIN:@host:1521:orcl" is used
    	    // unchanged.
    	    if (customString.toLowerCase ().startsWith ("jdbc:oracle:thin:@"))
    		    ds.setURL (customString);
            else {
                ds.setURL ("jdbc:oracle:thin:@" + customString);
            }

    	    ds.setUser (jdbcUser);
    	    ds.setPassword (jdbcPasswd);
            
            Properties cacheProps = new Properties ();
            // set system default max connection limit.
            if (maxConn > 0)
                cacheProps.setProperty ("MaxLimit", "" + maxConn);
            else 
                cacheProps.setProperty ("MaxLimit", "" + ODS_MAXIMUM_OPEN_CONNECTION_LIMIT);
            
            cacheProps.setProperty ("InactivityTimeout", "" + 300);
            cacheProps.setProperty ("ConnectionWaitTimeout", "" + DSManager.getConnectionWaitTimeout ());
            cacheProps.setProperty ("ValidateConnection", "true");

    	    ds.setConnectionCacheProperties (cacheProps);            
            this.name = name;
            this.maxConnections = maxConn;
            // host, port, sid, user and passwd stay null here, so matches() always returns false
            // for instances built this way.
            this.customString = customString;
            closed = false;

            // test connection
            testConnection ();
            
            if (monitoring) {
                log.info ("Starting monitoring thread on data source " + name + "...");
                monitoringThread = new MonitorThread ();
                monitoringThread.start ();
            }


            log.fine ("Native Oracle Data Source '" + name + "' initialized.");
    	} catch (Exception ne) {
    		log.log (Level.SEVERE, ne.getMessage (), ne);
    		if (ds != null) {
    		    try {
    		        ds.close ();
    		    } catch (Exception e) {}
    		}
    		throw new IllegalArgumentException ("Error creating NativeOracleDataSource.");
    	}
    }

    /** Reads the version flags and creates the array types on one connection, closed afterwards. */
    private void testConnection () throws Exception {
        // The connection is closed in the finally block even if a version check or the type
        // creation throws. That exception then reaches the constructor's catch.
        Connection conn = ds.getConnection ();
        try {
            // These results are stored in inherited fields that other code can read after
            // construction.
            dbProductVersion = Util.getDBVersion (conn);
            is9i = Util.is9i (conn);
            pre9i = Util.isPre9i (conn);
            tenG = Util.is10g (conn);

            DSUtil.createArrayTypes (conn, name);
        } finally {
            conn.close ();
        }
    }

    /**
     * Is this data source matches the parameters?
     *
     * @param jdbcHost host name
     * @param jdbcPort port number
     * @param jdbcSid  system identifier
     * @param jdbcUser user name
     * @param jdbcPasswd password
     * @return true if parameters match, otherwise false
     */
    public boolean matches (String jdbcHost,
                            String jdbcPort,
                            String jdbcSid,
                            String jdbcUser,
                            String jdbcPasswd,
                            String jdbcMode) {

        // Host, port, SID and user are compared ignoring case, while the password must match
        // exactly; jdbcMode is not compared. A null stored field yields false, so instances built
        // from a TNS name or a custom string never match.
        return (((host != null      && host.equalsIgnoreCase (jdbcHost))     &&
                        (port != null      && port.equalsIgnoreCase (jdbcPort))      &&
                        (sid !=null        && sid.equalsIgnoreCase (jdbcSid))         &&
                        (user != null      && user.equalsIgnoreCase (jdbcUser))         &&
                        (passwd != null    && passwd.equals (jdbcPasswd))
                       ));
    }


    /**
     * get connection from connection pool.
     *
     * @return connection
     * @throws  SQLException
     */
    public Connection getConnection () throws SQLException {

		return ds.getConnection ();
	}

    /**
     * get connection from connection pool.
     *
     * @param  user
     * @param  passwd
     * @return  connection
     * @throws  SQLException
     */
    public Connection getConnection (String user, String passwd) throws SQLException {
        return ds.getConnection (user, passwd);
    }

    /**
     * get connection through proxy authentication built in the low level Oracle JDBC Driver.
     *
     * @param type
     * @param props
     * @return connection
     * @throws SQLException
     */
    public Connection getProxyConnection (String type, Properties props) throws SQLException {
        // A type of "DISTINGUISHED_NAME" selects proxy type 2; any other value, including null,
        // selects 1.
        OracleConnection conn = (OracleConnection) ds.getConnection ();
        int proxyType = 1;
        if ("DISTINGUISHED_NAME".equals (type)) {
            proxyType = 2;
        }
        try {
            conn.openProxySession (proxyType, props);
        } catch (SQLException e) {
            // If the proxy session cannot be opened, the connection goes back to the cache before
            // the error is rethrown. On success the caller owns the connection and must close it.
            conn.close ();
            throw e;
        }
        return conn;
    }

	/**
	 * Close the data source.
	 *
	 */
	public void close () {
        // A failure here is logged on its own so that it does not prevent the cache from being
        // closed below.
        try {
            log.info ("Closing connection cache:" + ds.getConnectionCacheName ());
        } catch (Exception e) {
            log.log (Level.WARNING, "Error obtaining connection cache name", e);
        }

		try {
			// If ds.close() throws, closed stays false, ds is kept and the monitor keeps running.
			// A second call after a successful close fails on the null ds, and that error is only
			// logged.
			ds.close ();
			closed = true;
			ds = null;

            if (monitoringThread != null) {
                // Only raises the flag, so the thread exits after its current sleep, up to
                // monitoringInterval seconds later. Until then report() returns null, so nothing
                // more is logged.
                monitoringThread.stopIt ();
            }
		} catch (Exception ex) {
			log.log (Level.WARNING, ex.getMessage (), ex);
		}
	}

    /**
     * whether it supports Oracle Label Security
     *
     * @return true/false
     */
    public boolean supportOLS () {
        return false;
    }

    /**
     * get the underlying data source.
     *
     * @return javax.sql.DataSource object.
     */
    public DataSource getUnwrappedDataSource () {
        return ds;
    }


    public OracleDataSource getOracleDataSource () {
        return ds;
    }

    /**
     * Returns null once closed. Any error while reading the properties or counts becomes an
     * "Exception: ..." string instead of being thrown.
     */
    public String report () {
        if (ds == null) return null;
        
        try {
            Properties cacheProps = ds.getConnectionCacheProperties ();
            StringBuffer sb = new StringBuffer (1024);

            sb.append ("\n----- NativeDataSrc (" + name + ") @ " + new Date () + " -----\n");
            sb.append ("\n");
            sb.append ("Connection Cache properties:" + cacheProps);

            OracleConnectionCacheManager occm =
                OracleConnectionCacheManager.getConnectionCacheManagerInstance ();
            // Counts are looked up by the cache name given to ds in the constructor.
            sb.append ("\n      # Active connections:" + occm.getNumberOfActiveConnections (name + "_conncache") + "\n");
            sb.append ("      # Total available connections:" + occm.getNumberOfAvailableConnections (name + "_conncache") + "\n");
            
            return sb.toString ();
        } catch (Exception ex) {
            return "Exception: " + ex.getMessage ();
        }
    }

    /**
     * An inner (non-static) class, so each thread reads report() and the stop flag of its own data
     * source instance.
     */
    class MonitorThread extends Thread {
        boolean stop = false;
        public void run () {
            while (!stop) {
                String res = report ();
                if (res != null)
                    log.info (res);
                try {
                    // The interval is in seconds; for example, 5 sleeps 5000 ms. An interrupt
                    // prints its stack trace and the loop continues unless stop is set.
                    sleep (monitoringInterval * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace ();
                }
            }
        }

        public void stopIt () {
            stop = true;
        }
    }
        
    /**
     * Takes effect only for data sources constructed after the call; running monitor threads read
     * the new interval on their next sleep.
     */
    public static void setMonitoring (boolean enabled, int interval) {
        NativeOracleDataSource.monitoring = enabled;
        NativeOracleDataSource.monitoringInterval = interval;
    }
    
    public static boolean getMonitoring () {
        return NativeOracleDataSource.monitoring;
    }
    
    public String getTnsName () {
        return tnsName;
    }

    public String getHost () {
        return host;
    }

    public String getPort () {
        return port;
    }

    public String getSID () {
        return sid;
    }

    /**
     * Reads the user from ds rather than from the user field, so it also works for TNS and
     * custom-string instances, whose user field is never set.
     */
    public String getUser () {
        if (ds == null) return null;
        
        return ds.getUser ();
    }

    public String getMode () {
        return mode;
    }

    public int getMaxConnections () {
        return maxConnections;
    }

    public String getUserInfoPackageName() {
        return userInfoPackageName;
    }

    /**
     * The name is stored before validation, so it is kept even when found invalid; only the
     * validity flag records the result. Any exception, including failure to get a connection,
     * marks it invalid, and the connection is always closed.
     */
    public void setUserInfoPackageName(String pkgName) {
        userInfoPackageName = pkgName;

        Connection conn = null;
        try {
            conn = getConnection();
            boolean valid = DSUtil.validPLSQLPackage(conn, pkgName);
            this.setUserIfnoPackageValid(valid);
            if(!valid) log.warning("PL/SQL package " + pkgName + " will be ignored.");
        } catch(Exception e) {
            log.log (java.util.logging.Level.WARNING, "Error validating pl/sql package " + pkgName + ".", e);
            this.setUserIfnoPackageValid(false);
            log.warning("PL/SQL package " + pkgName + " will be ignored.");
        } finally {
            if(conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {}
            }
        }
    }
}
