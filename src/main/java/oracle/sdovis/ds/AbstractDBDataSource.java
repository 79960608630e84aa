package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;
import oracle.sdovis.util.UserIdentity;

/**
 * Base class for database data sources such as normal Oracle and Java DB data sources.
 * @see oracle.sdovis.ds.NativeOracleDataSource 
 * @see oracle.sdovis.ds.JavaDBDataSource
 */
public abstract class AbstractDBDataSource implements DBDataSource {
    /**
     * Shared across all instances of this class and its subclasses.
     */
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * data source name
     */
    protected String name;
    
    /**
     * is the data source closed?
     */
    protected boolean closed;
    
    /**
     * is the database operating in Pre9i mode?
     */
    protected boolean pre9i;
    
    /**
     * is the database operating in 10g mode?
     */
    protected boolean tenG;
    
    /**
     * is the database operating in 9i or above mode?
     */
    protected boolean is9i;
    
    /**
     * Set by subclasses when they probe the database, or through setDbProductVersion; it stays
     * null until one of them assigns it.
     */
    protected String   dbProductVersion;
    
    /**
     * style cache
     */
    protected StyleCache styleCache;
    
    /**
     * theme cache
     */
    protected ThemeCache themeCache;
    
    /**
     * basemap cache
     */
    protected BasemapCache basemapCache;
    
    /**
     * tilelayer cache
     */
    protected TileLayerCache tilelayerCache;
    
    /**
     * edit session cache
     */
    protected EditSessionCache editsessionCache;
    
    /**
     * SRS cache
     */
    protected SRSCache srsCache;

    /**
     * (Owner, tableName)->SRID mapping cache, for performance only.
     */
    protected Hashtable ownerTableSrid;

    /**
     * Name of per-user information package if any.
     */
    protected String userInfoPackageName;
    
    /**
     * Flag if the user defined user info package is valid.
     */
    protected boolean userIfnoPackageValid;
    
    /**
     * Flag to indicate if proxy session is used.
     */
    protected boolean useProxySession;
    
    /**
     * proxy type, either USER_NAME or DISTINGUISED_NAME
     */
    protected String proxyType;
    
    /**
     * authenticated user type, either APP_USER, APP_DN or J2EE_USER 
     */
    protected String authenticatedUserType;
    
    /**
     * true if client application can render JDBC themes
     */
    protected boolean jdbcThemeAllowed;
    
    /**
     * Temporary file directory
     */
    protected String tempDir;

	/**
	 * Starts false and changes only through setIsEditable.
	 */
	protected boolean isEditable;

    
    /**
     * Constructs an AbstractDBDataSource object.
     *
     */
    public AbstractDBDataSource() {
        // Hashtable synchronizes each get and put, so the shared SRID cache can be read and filled
        // from several request threads. A get followed by a put is still not atomic.
        ownerTableSrid = new Hashtable();
        userIfnoPackageValid = false;
        useProxySession = false;
        proxyType = null;
        // Until setWebUserType is called, the web user type is the container-authenticated J2EE
        // user.
        authenticatedUserType = UserIdentity.J2EE_USER;
        jdbcThemeAllowed = false;
        tempDir = null;
        isEditable = false;
    }

    /**
     * Gets a JDBC connection for the OMS user.
     *
     * @exception SQLException if this database data source is not valid
     * @return a JDBC connection
     */
    public abstract Connection getConnection() throws SQLException;

    /**
     * Gets a JDBC connection for a DB user with the specified password.
     *
     * @param user    DB user
     * @param passwd  DB user's password
     *
     * @exception SQLException   database error occurs
     * @return a JDBC connection
     */
    public abstract Connection getConnection(String user, String passwd) throws SQLException;

    /**
     * Is it a pre-9i instance?
     *
     * @return true if a pre 9i instance
     */
    public boolean isPre9i() {
        // The pre9i, is9i and tenG flags are separate fields filled by subclasses. This class does
        // not keep them consistent with one another.
        return pre9i;
    }
    
    public boolean is9i() {
    	return is9i;
    }

    
    /**
     * Is it a 10g instance?
     *
     * @return true if a 10g instance
     */
    public boolean is10g() {
        return tenG;
    }
    
    /**
     * Does this data source support OLS?
     * @return true if this data source supports OLS, otherwise false
     */
    public abstract boolean supportOLS();
    
    /**
     * Gets the underlying data source.
     *
     * @return the underling data source
     */
    public abstract DataSource getUnwrappedDataSource();

    /**
     * Gets the name of this data source.
     *
     * @return the name of this data source
     */
    public String getName() {
        return name;
    }

    /**
     * Closes the data source.
     */
    public abstract void close();

    /**
     *  Checks if the datasource is closed.
     *
     * @return true if the datasource is closed; false if otherwise
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Gets the styles cache for this data source
     *
     * @return  the styles cache
     */
    public StyleCache getStyleCache() {
        return styleCache;
    }
    
    /**
     * Gets the theme cache for this data source.
     * @return the theme cache
     */
    public ThemeCache getThemeCache() {
        return themeCache;
    }
    
    /**
     * Gets the basemap cache for this data source.
     * @return the basemap cache
     */
    public BasemapCache getBasemapCache() {
        return basemapCache;
    }
    
    /**
     * Gets tilelayer cache for this data source.
     * @return the tile layer cache
     */
    public TileLayerCache getTileLayerCache() {
        return tilelayerCache;
    }
    
    /**
     * Gets edit session cache for this data source.
     */
    public EditSessionCache getEditSessionCache() {
        return editsessionCache;
    }
    
    /**
     * Gets SRS cache for this data source. 
     * @return the SRS store
     */
    public SRSCache getSRSCache() {
        return srsCache;
    }
    
    /**
     * Sets the style cache for this data source.
     * @param sc the style store
     */
    public void setStyleCache(StyleCache sc) {
        this.styleCache = sc;
    }
    
    /** 
     * Sets the theme cache for this data source
     * @param dc a non-null theme store
     */
    public void setThemeCache(ThemeCache dc) {
        this.themeCache = dc;
    }
    
    /** 
     * Sets the base-map cache for this data source
     * @param mc a non-null base-map store
     */
    public void setBasemapCache(BasemapCache mc) {
        this.basemapCache = mc;
    }
    
    /** 
     * Sets the tile layer cache for this data source
     * @param tc a non-null tile layer store
     */
    public void setTileLayerCache(TileLayerCache tc) {
        this.tilelayerCache = tc;
    }
    
    /** 
     * Sets the edit session cache for this data source
     * @param ec a non-null edit session store
     */
    public void setEditSessionCache(EditSessionCache ec) {
        this.editsessionCache = ec;
    }
    
    /**
     * sets the SRS store for this data source
     * @param sc a non-null SRSStore
     */
    public void setSRSCache(SRSCache sc) {
        this.srsCache = sc;
    }    
    
    /**
     * Get the (owner, tableName)->SRID mapping hash table. 
     * @return owner, tableName)->SRID mapping hash table
     */
    public Hashtable getOwnerTableSridCache() {
        // Returns the live table rather than a copy, so entries put by one caller are visible to
        // every user of this data source.
        return ownerTableSrid;
    }

    /**
     * set the database product version description
     * @param dbProductVersion   database product version description
     */
    public void setDbProductVersion( String dbProductVersion) {
        this.dbProductVersion = dbProductVersion;
    }
    
    /**
     * Gets the database product version description
     * @return database product version description
     */
    public String getDbProductVersion() {
        return dbProductVersion;
    }
    
    /**
     * Sets flag of whether user info package is valid
     * @param param  flag of whether user info package is valid
     */
    public void setUserIfnoPackageValid( boolean param) {
        this.userIfnoPackageValid = param;
    }
    
    /**
     * Gets flag if user info package is valid
     *
     * @return true if user info package is valid; false otherwise.
     */
    public boolean isUserIfnoPackageValid() {
        return userIfnoPackageValid;
    }
    
    /**
     * Gets user name.
     *
     * @return user name
     */
    public abstract String getUser();

    /**
     * Is proxy connection used?
     * @return true if proxy connection is used.
     */
    public boolean useProxySession() {
        return useProxySession;
    }

    /**
     * Proxy type used.
     * @return USER_NAME or DISTINGUISED_NAME
     */
    public String getProxyType() {
        return proxyType;
    }
    
    /**
     * Sets whether proxy session is used.
     * @param v  true if yes
     */
    public void setUseProxySession(boolean v) {
        this.useProxySession = v;
    }

    /*
     * Sets proxy type.
     */
    public void setProxyType( String type) {
        // Matching ignores case, but the stored value is always one of the two upper-case
        // spellings exactly as written here. Null or any other text throws and leaves the previous
        // proxy type unchanged.
        if( "USER_NAME".equalsIgnoreCase (type))
            this.proxyType = "USER_NAME";
        else if( "DISTINGUISED_NAME".equalsIgnoreCase (type))
            this.proxyType = "DISTINGUISED_NAME";
        else
            throw new IllegalArgumentException( "Invalid proxy type specified.");
    }

    /**
     * Sets J2EE or application user type as Web user type.
     * @param type  use_web_user_as_app_user, use_web_user_as_app_DN, or use_container_authenticated_user
     */
    public void setWebUserType(String type) {
        // The type is stored without any check against the documented values.
        this.authenticatedUserType = type;
    }

    /**
     * Gets Web user type flag.
     * @return  use_web_user_as_app_user, use_web_user_as_app_DN, or use_container_authenticated_user
     */
    public String getWebUserType() {
        return authenticatedUserType;
    }
    
    /**
     * Gets local directory for client app/server to read/write metadata file
     * @return local directory for client app/server to read/write metadata file
     */
    public String getTemporaryDirectory() {
        return tempDir;
    }
    
    /**
     * Sets local directory for client app/server to read/write metadata file
     * @param dir  local directory for client app/server to read/write metadata file
     */
    public void setTemporaryDirectory(String dir) {
        tempDir = dir;
    }
    
    /**
     * Gets name of the database user.
     */
    public String getOwner() {
    	// Delegates to getUser, so each call may cost whatever a subclass spends to find the user
    	// name. ContainerDataSource opens a connection for it.
    	return getUser();
    }

	/* (non-Javadoc)
	 * @see oracle.sdovis.ds.DataSourceI#getMetaDataDefinition(java.lang.String, int)
	 */
	public HashMap getMetaDataDefinition(String name, int metadataType) {
		Connection c = null;
		try {			
			// A pooled connection is borrowed for this one lookup and is always released in the
			// finally block below.
			c = getConnection();
			return DSUtil.getMetaDataDefinition(c,name,metadataType);
		} catch (SQLException e) {
			// A database error is logged and turns into a null result instead of an exception.
			// Runtime exceptions from DSUtil still propagate, and the connection is still closed.
			log.warning("Cannot get meta data definition for "+name+". "+e.getMessage());
		} finally {
			if( c != null)
				try {
					// Errors from close are swallowed so they cannot replace the result or the
					// original exception.
					c.close();
				} catch (Exception ex) {}
		}
		return null;
	}
    
    /* (non-Javadoc)
	 * @see oracle.sdovis.ds.DataSourceI#storeMetaDataDefinition(java.lang.String, int, java.util.HashMap)
	 */
	public  HashMap storeMetaDataDefinition(String name, int metadataType,
			HashMap data) {
		return null;
	}

	/* (non-Javadoc)
	 * @see oracle.sdovis.ds.DataSourceI#deleteMetaData(java.lang.String, int)
	 */
	public HashMap deleteMetaData(String name,int metadataType) {
		return null;
	}
	
	public boolean isEditable() {
		return isEditable;
	}

	public void setIsEditable(boolean v) {
		isEditable = v;
	}

	public boolean isJDBCThemeAllowed() {
		return jdbcThemeAllowed;
	}


	public void setJDBCThemeAllowed(boolean v) {
		jdbcThemeAllowed = v;
	}

}
