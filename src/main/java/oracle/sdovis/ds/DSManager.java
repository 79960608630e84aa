package oracle.sdovis.ds;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BasemapCache;
import oracle.sdovis.CatalogSRSStore;
import oracle.sdovis.DBSRSStore;
import oracle.sdovis.JavaDBStyleStore;
import oracle.sdovis.MapTable;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyleStore;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.ThemeCatalog;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.TileLayerCatalog;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.edit.session.EditSessionCache;
import oracle.sdovis.edit.session.store.EditSessionTable;
import oracle.sdovis.style.AllStyleCatalog;
import oracle.sdovis.style.AllStyleTable;

/**
 * This is the central class for managing data sources.
 * Generally, this is the only class that the client
 * should use when using data sources within MapViewer.
 */
public class DSManager {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Value in seconds, default 120. It is stored only; nothing in this class enforces it.
     */
    static int connectionWaitTimeout = 120;
    
    /**
     * Keys are data source names upper-cased, which makes lookups case-insensitive. Each Hashtable
     * call is synchronized, but check-then-put sequences such as ensureUnique followed by enlist_
     * are not atomic.
     */
    static Hashtable visList;
    static {
        visList = new Hashtable(13);
    }
    
    /**
     * Registers a container DataSource object in the form of a JNDI location string.
     *
     * @param name  name of this data source
     * @param jndiLocation  JNDI location under which the underlying <code>javax.sql.DataSource</code> object is registered
     *
     * @see ContainerDataSource#ContainerDataSource(String, String)
     *
     * @exception Exception raised when creating this data source
     */
    public static void registerContainerDS(String name, String jndiLocation)  throws Exception {
         // Uniqueness is checked before construction, so a duplicate name fails before any JNDI
         // lookup or connection is made.
         ensureUnique(name );
         ContainerDataSource ods = new ContainerDataSource(name, jndiLocation); 
         enlist_ (ods); 
    }
   /**
         * Registers a JDBC connection pool.
         *
         * @param name         data source name
         * @param jdbcHost     JDBC host
         * @param jdbcPort     JDBC port
         * @param jdbcSid      JDBC sid
        * @param jdbcUser    user name
        * @param jdbcPasswd  password
        * @param jdbcMode    OCI or Thin
        *
        * @exception  Exception raised when creating this connection pool
         */
    public static void registerOracleJdbcDS(String name,
                    String jdbcHost,  String jdbcPort, String jdbcSid, 
                    String jdbcUser, String jdbcPasswd, String jdbcMode,
                    int maxConn )
    throws Exception
    {
        // A null TNS name selects the host, port and SID form of the native data source.
        ensureUnique(name );
                NativeOracleDataSource nds = new NativeOracleDataSource(name, null,
                                                jdbcHost, jdbcPort, jdbcSid, jdbcUser, jdbcPasswd, 
                                jdbcMode, maxConn);
        enlist_( nds); 
    }

    /**
     * Registers a JDBC connection pool.
     *
     * @param name         data source name
     * @param tnsName     TNS entry in tnsnames.ora
     * @param jdbcUser    user name
     * @param jdbcPasswd  password
     * @param jdbcMode    OCI or Thin
     *
     * @exception  Exception raised when creating this connection pool
     */
    public static void registerOracleJdbcDS(String name,
                    String tnsName,  
                    String jdbcUser, String jdbcPasswd, String jdbcMode,
                    int maxConn )
    throws Exception
    {
        ensureUnique(name );
        NativeOracleDataSource nds = new NativeOracleDataSource(name, tnsName,
                                                null, null, null, jdbcUser, jdbcPasswd, 
                                jdbcMode, maxConn);
        enlist_( nds); 
    }

    /**
     * Registers a JDBC connection pool.
     *
     * @param name         data source name
     * @param connAddrStr connection address string
     * @param jdbcUser    user name
     * @param jdbcPasswd  password
     *
     * @exception  Exception raised when creating this connection pool
     */
    public static void registerOracleJdbcDS(String name,
                    String connAddrStr,  
                    String jdbcUser, String jdbcPasswd, int maxConn)
    throws Exception
    {
        ensureUnique(name );
        NativeOracleDataSource nds = new NativeOracleDataSource(name, connAddrStr, 
                                                jdbcUser, jdbcPasswd, maxConn);
        enlist_( nds); 
    }
    
    /**
     * Registers a data source based on Oracle Spatial metadata description files.
     *
     * @param name               data source name
     * @param stylesFolder       folder where Oracle Spatial XML style definition files are located
     * @param tablesMetadataFile metadata file
     * 
     * @exception Exception             raised when creating this data source
     */
    public static void registerCatalogDS(String name, String stylesFolder, String tablesMetadataFile)  throws Exception {
        ensureUnique(name );
        
        CatalogDataSource nds = new CatalogDataSource(name, stylesFolder, tablesMetadataFile);
        enlist_( nds); 
    }

    /**
     * Registers a JavaDB data source.
     *
     * @param name         data source name
     * @param connAddrStr connection address string
     * @param jdbcUser    user name
     * @param jdbcPasswd  password
     * @param javaDBMode javaDB connection mode, either embedded, server or client
     *
     * @exception  Exception raised when creating this connection pool
     */
    public static void registerJavaDBDS(String name,
                    String connAddrStr,  
                    String jdbcUser, String jdbcPasswd, 
                    String javaDBMode)
    throws Exception
    {
        ensureUnique(name );
        
        JavaDBDataSource jds = new JavaDBDataSource(name, 
                                                connAddrStr, 
                                                jdbcUser, jdbcPasswd, javaDBMode);
        enlist_( jds); 
    }
    
    /**
     * Enlists an data source and starts post-enlisting actions.
     * @param ds enlisted data source
     * 
     * @exception Exception raised when enlisting this data source
     */
    public static void enlist (DataSourceI ds) throws Exception {
        ensureUnique(ds.getName ());
        enlist_ (ds);
    }
    
    /*
     * Enlists a data source with optional special post actions bases on the type of data source.
     */
    private static void enlist_ (DataSourceI ds) throws OMSException {
        if( ds == null)
        	return;
        // The entry is stored under the upper-cased name, while getName keeps the original case.
        String key = ds.getName ().toUpperCase ();
        
        Object old = visList.get( key);
        // Callers check uniqueness first, so an existing entry is only found here under concurrent
        // registration. In that case the older data source is closed and replaced.
        if( old != null) {
            ((DataSourceI)old).close();
            visList.remove( key);
        }
        visList.put(key, ds );
        
        // Caches are attached only after the put. If post-registration throws, the entry is
        // removed and the data source closed before the exception reaches the caller.
        boolean done = false;
        try {
            if (ds instanceof AbstractDBDataSource)
                postRegistration( (AbstractDBDataSource) ds);
            else if (ds instanceof CatalogDataSource)
                postRegistrationCatalogDS( (CatalogDataSource) ds);
            done = true;
        } finally {
            if( !done) {
                if( visList.get( key) == ds)
                    visList.remove( key);
                ds.close();
            }
        }
    }
    
    /**
     * Un-enlists a data source without closing it.
     * @param ds a un-enlisted data source
     */
    public static void delist (DataSourceI ds) {
        // The data source is not closed; the caller keeps responsibility for it.
        if( ds == null)
            return;
        
        String key = ds.getName().toUpperCase();
        visList.remove( key);
    }
    
    /**
     * Un-enlists a named data source.
     * @param ds name of a un-enlisted data source
     */
    public static void delist (String ds) {
        visList.remove( ds.toUpperCase());
    }
    
    /**
     * Removes the DataSource with the given name.
     * The data source is closed before it is removed from the data source list.
     *
     * @param name name of the data source to be removed
     *
     * @see ContainerDataSource
     * @see NativeOracleDataSource#NativeOracleDataSource
     * @see CatalogDataSource#CatalogDataSource
     */
    public static void remove( String name) {
    	name = name.toUpperCase();
        DataSourceI ds = (DataSourceI)visList.get(name);
        if (ds != null) {
            // The data source is closed before its entry is removed. An unknown name is ignored.
            ds.close();
            visList.remove(name);
        }
    }

    /**
     * Finds the DataSource using its name.
     *
     * @param name name of the data source to be searched for
     *
     * @return null or the found data source
     *
     * @see ContainerDataSource
     * @see NativeOracleDataSource
     * @see CatalogDataSource
     */
    public static DataSourceI get(String name) {
    	// A null or empty name returns null without touching the table.
    	if( name == null || name.length() == 0)
    		return null;
    	name = name.toUpperCase();
        return (DataSourceI)visList.get(name);
    }

    /**
     * Gets the data source type: JAVADB or ORACLE
     *
     * @param dsrc data source name
     * @return data source type
     */
    public static String getDataSourceType( String dsrc) {
        // A null or unregistered name defaults to "ORACLE"; only a JavaDBDataSource yields
        // "JAVADB".
        if( dsrc == null)
            return "ORACLE";
        DataSourceI dsi = (DataSourceI)visList.get(dsrc.toUpperCase ());
        if( dsi == null)
            return "ORACLE";
        else if( dsi instanceof JavaDBDataSource)
            return "JAVADB";
        else
            return "ORACLE";
    }

    /**
     * Gets the names of all the registered data sources.
     * The data source names will be folded to upper case to reflect
     * case insensitiveness.
     *
     * @return a collection of data source names,
     *         or null if there is no data sources present
     */
    public static String[] getAllNames() {
        if (visList == null || visList.size() == 0) {
            // Returns null, not an empty array, when nothing is registered.
            return null;
        }

        Vector v = new Vector();
        for (Enumeration enumer = visList.keys(); enumer.hasMoreElements(); ) {
            String key = (String)enumer.nextElement();
            v.add(key);
        }

        return (String[])v.toArray(new String[v.size()]);
    }

    /**
     * Closes all the registered data sources.
     * The data source list is cleared too.
     */
    public static void closeAll() {
        DataSourceI ds = null;
        for (Enumeration enumer = visList.keys(); enumer.hasMoreElements(); ) {
            String key = (String)enumer.nextElement();
            ds = (DataSourceI)visList.get(key);
            // A failure closing one data source is logged and does not stop the others from being
            // closed.
            try {
                if ( !ds.isClosed()) {
                    ds.close();
                }
            } catch (Exception ex) {
                log.log(Level.WARNING,"Error closing a data source",ex);
            }
        }
        // The list is cleared even if some close calls failed.
        visList.clear();
        log.info("MapViewer Data Source list cleared.");
    }
    
    public static String findOracleJdbcDS( String jdbcHost, String jdbcPort, String jdbcSid, 
            String jdbcUser, String jdbcPasswd, String jdbcMode) {
        // Returns the first match in Hashtable iteration order, which is unspecified when several
        // pools match.
        Enumeration enumer = visList.elements();
        while( enumer.hasMoreElements()) {
            DataSourceI ds = (DataSourceI)enumer.nextElement();
            if( ds instanceof oracle.sdovis.ds.NativeOracleDataSource) {
                NativeOracleDataSource ods = (NativeOracleDataSource) ds;
                if( ods.matches( jdbcHost, jdbcPort, jdbcSid, jdbcUser, jdbcPasswd, jdbcMode))
                    return ods.getName ();
            }
        }
        
        return null;
    }
    
    public static boolean isRegistered( String dataSrc) {
        Enumeration enumer = visList.keys();
        while( enumer.hasMoreElements()) {
            String dsname = (String)enumer.nextElement();
            // A null dataSrc never matches, so the result is false.
            if( dsname.equalsIgnoreCase( dataSrc))
                return true;
        }
        
        return false;
    }
    
    private static void postRegistration (AbstractDBDataSource ds) throws OMSException {
    	log.fine("Setting up MapViewer metadata stores for data source '"+ds.getName ()+"' ...");
    	
        StyleCache styleCache = null;
        try {
        	log.fine("Setting style store for data source '"+ds.getName ()+"'...");
        	
            // Style cache capacity is 2000. JavaDB gets its own store; every other database data
            // source reads ALL_SDO_STYLES.
            styleCache = new StyleCache (ds.getName(), 2000);
            StyleStore styleTable = null;
            if( ! ( ds instanceof JavaDBDataSource))
                styleTable = new AllStyleTable(ds.getName (),"ALL_SDO_STYLES");
            else
                styleTable = new JavaDBStyleStore( ds.getName ());
            styleCache.setStyleStore (styleTable);
            
        	log.fine("Done setting style store for data source '"+ds.getName ()+"'.");
        } catch (SQLException e) {
        	log.log(Level.SEVERE,e.getMessage(),e);
            // A store setup error is reported as IllegalArgumentException; the cause goes only to
            // the log.
            throw new IllegalArgumentException ("cannot create a style table.");
        }
        
    	log.fine("Setting up theme store for data source '"+ds.getName ()+"'...");
        ThemeTable themeStore = new ThemeTable (ds.getName(), "USER_SDO_THEMES");
        // Theme cache capacity is 9999.
        ThemeCache themeCache = new ThemeCache (ds.getName (), 9999, themeStore);
    	log.fine("Done setting up theme store for data source '"+ds.getName ()+"'.");
        
        BasemapCache basemapCache = null;
        try {
        	log.fine("Setting up base-map store for data source '"+ds.getName ()+"'...");
        	
            MapTable mapTable = new MapTable(ds.getName(), "USER_SDO_MAPS");
            basemapCache = new BasemapCache (ds.getName(), mapTable);
            
        	log.fine("Done setting up base-map store for data source '"+ds.getName ()+"'.");
        } catch (Exception e) {
        	log.log(Level.SEVERE,e.getMessage(),e);
            
            throw new IllegalArgumentException ("cannot create a basemap table.");
        }

        TileLayerCache tilelayerCache = null;
        EditSessionCache editsessionCache = null;
        try {
        	log.fine("Setting up tile layer store for data source '"+ds.getName ()+"'...");
        	
            TileLayerTable tlTable = new TileLayerTable(ds.getName(), "USER_SDO_CACHED_MAPS");
            tilelayerCache = new TileLayerCache (ds.getName(), tlTable);
            
        	log.fine("Done setting up tile layer store for data source '"+ds.getName ()+"'.");
        } catch (Exception e) {
            log.log(Level.SEVERE,e.getMessage(),e);
            
            throw new IllegalArgumentException ("cannot create a tile layer table.");
        }

        try {
            log.fine("Setting up edit session store for data source '"+ds.getName ()+"'...");
            
            EditSessionTable esTable = new EditSessionTable(ds.getName(), 
                                            "USER_SDO_EDIT_SESSIONS");
            editsessionCache = new EditSessionCache ( ds.getName(), esTable);
            
            log.fine("Done setting up edit session store for data source '"+ds.getName ()+"'.");
        } catch (Exception e) {
            log.log(Level.SEVERE,e.getMessage (),e);
            
            throw new IllegalArgumentException ("cannot create a tile layer table.");
        }

        log.fine("Setting up SRS store for data source '"+ds.getName ()+"'...");
        
        DBSRSStore store = new DBSRSStore(ds.getName());
        SRSCache srsCache = new SRSCache(ds.getName(), store);
        
        log.fine("Done setting up SRS store for data source '"+ds.getName ()+"'.");

        // Caches are assigned only after all of them have been built. A failure in any step above
        // therefore leaves none of the new caches set.
        ds.setStyleCache (styleCache);
        ds.setThemeCache (themeCache);
        ds.setBasemapCache (basemapCache);
        ds.setSRSCache (srsCache);
        ds.setTileLayerCache (tilelayerCache);
        ds.setEditSessionCache( editsessionCache);
        
        log.fine("Finished processing post registartion tasks for data source '"+ds.getName ()+"'.");
    }

    /**
     * Catalog data sources are backed by files named by the data source. No basemap or
     * edit-session cache is set for them.
     */
    private static void postRegistrationCatalogDS (CatalogDataSource ds) throws OMSException {
        // Style store
        StyleCache styleCache = new StyleCache (ds.getName(), 2000);
        try {
            StyleStore styleCatalog = new AllStyleCatalog(ds.getName(), ds.getStylesFileName ());
            styleCache.setStyleStore (styleCatalog);
        } catch (Exception e) {
        	log.log(Level.SEVERE,e.getMessage (),e);
            throw new IllegalArgumentException ("cannot create a style table.");
        }
        ThemeCatalog themeStore = new ThemeCatalog(ds.getName(), ds.getThemesFileName ());
        ThemeCache themeCache = new ThemeCache (ds.getName(), 9999, themeStore);
        
        TileLayerCache tilelayerCache = null;
        try {
            TileLayerCatalog tlCatalog = new TileLayerCatalog(ds.getName(), ds.getTileLayersFileName ());
            tilelayerCache = new TileLayerCache (ds.getName(), tlCatalog);
        } catch (Exception e) {
        	log.log(Level.SEVERE,e.getMessage (),e);
            
            throw new IllegalArgumentException ("cannot create a tile layer table.");
        }

        CatalogSRSStore store = new CatalogSRSStore(ds.getName());
        SRSCache srsCache = new SRSCache(ds.getName(), store);
        // The SRS cache comes from CatalogSRSStore rather than DBSRSStore.
        ds.setSRSCache (srsCache);
        
        ds.setStyleCache (styleCache);
        ds.setThemeCache (themeCache);
        ds.setTileLayerCache (tilelayerCache);
    }

    // This function check whether a Data Source name is unique in visList.
    //
    private static void ensureUnique( String name) throws Exception {
        // Comparison ignores case, so "Mvdemo" collides with an existing "MVDEMO". A null name
        // never matches and passes the check.
        Enumeration enumer = visList.keys();
        while( enumer.hasMoreElements()) {
            String dsname = (String)enumer.nextElement();
            if( dsname.equalsIgnoreCase( name))
                throw new Exception( "Data source with the same name '" + name +"' already exists.");
        }
    }
    
    /**
     * Get the style cache of a data source
     * @param dataSrc data source name
     * @return style cache
     */
    public static StyleCache getStyleCache( String dataSrc) {
        // Returns null when the name is null, empty or not registered.
        DataSourceI dsi = get( dataSrc);
        return dsi == null?null:dsi.getStyleCache();
    }
    
    /**
     * Gets SRS cache for a data source
     * @param dataSrc data source name
     * @return SRS  cache for the data source with the name
     */
    public static SRSCache getSRSCache( String dataSrc) {
    	DataSourceI dsi = get( dataSrc);
        return dsi == null?null:dsi.getSRSCache();        
    }

    /**
     * Specifies the maximum number seconds to wait for a connection.
     * @param timeout maximum seconds to wait 
     */
    public static void setConnectionWaitTimeout( int timeout) {
    	// No range check; the value is stored as given.
    	connectionWaitTimeout = timeout;
    }
    
    /**
     * @return connection wait timeout
     */
    public static int getConnectionWaitTimeout() {
    	return connectionWaitTimeout;
    }
}
