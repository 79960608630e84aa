/*
 * Turns a data source name into a JDBC connection and uses it to read Oracle Spatial catalog
 * views: spatial tables, network and topology models, theme metadata, SRIDs, LRS checks and single
 * metadata rows. Every lookup that takes a data source name follows the same path. getDBConnection
 * opens the connection, the query runs, and closeDBConnection in a finally block clears web user
 * state and gives the connection back. The two must be used as a pair, because a user set through
 * the configured package's set_user on open is cleared through its clear_user on close. The theme
 * lookup binds an MV_STRINGLIST array, so that SQL type, which createArrayTypes creates, must
 * exist in the schema.
 */
package oracle.sdovis.ds;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialModelMetadata;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.UserIdentity;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

import org.w3c.dom.Node;

/**
 * Utility class containing methods dealing with database data source
 */
public class DSUtil {
    /**
     * Shared by every method here. Most listing methods log a failure through it and then return
     * null, false, 0 or a partial list instead of throwing, so callers must check what they get
     * back.
     */
    private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
    /** name of SQL table type for an array of VARCHAR2 */
    public static String STRING_TABLE_TYPE = "MV_STRINGLIST";
    /** name of SQL table type for an array of NUMBER */
    public static String NUMBER_TABLE_TYPE = "MV_NUMBERLIST";
    /** name of SQL table type for an array of DATE */
    public static String DATE_TABLE_TYPE = "MV_DATELIST";

    /**
     * Return a JDBC connection from the data source.
     * If the data source supports web authentication, vc will be used
     * to get the web authenticated user name.
     * Otherwise, vc will be ignored.
     * @param datasrc data source name
     * @param vc VisContext
     * @throws SQLException
     * @return jdbc connection
     */
    public static final Connection getDBConnection(String datasrc, VisContext vc)
    throws SQLException {

        // The result comes from one of three paths. A plain connection is used when there is no
        // VisContext, no UserIdentity, or no user name stored under the data source's web user
        // type. A proxy session is used when useProxySession is set. Otherwise a plain connection
        // is opened and the user is registered through set_user. Every path can be undone by
        // closeDBConnection.
        Connection conn = null;
        // The registered object is cast to DBDataSource, so an entry of another class fails with
        // ClassCastException rather than the SQLException thrown below for a missing name.
        DBDataSource ds = (DBDataSource) DSManager.get(datasrc);
        if (ds == null )
        {
            throw new SQLException ( "data-src object not found.");
        }
        if ( vc == null ) return ds.getConnection();

        /*
         * The following is for when the vc is available.
         */
        UserIdentity ids = vc.getUserIdentity();
        if ( ids == null ) return ds.getConnection();

        // The identity can hold user names for several authentication types. The data source's web
        // user type is the key that picks the one used here. A missing entry falls back to an
        // unauthenticated plain connection, not an error.
        Hashtable userNames = ids.getUserNames();
        String key = ds.getWebUserType();
        String userId = (String) userNames.get(key);
        if ( userId == null) {
            return ds.getConnection();
        }
        if ( ds.useProxySession() ) {
            // On this path the user id goes into the PROXY_USER_NAME property and the session
            // itself carries the identity, so set_user is not called. closeDBConnection later
            // detects the proxy session and closes it with PROXYSESSION.
            Properties p = new Properties();
            p.put("PROXY_USER_NAME", userId);
            conn = ds.getProxyConnection(ds.getProxyType(), p);
            return conn;
        }
        else {
            conn = ds.getConnection();
            // Otherwise the user name is passed to the package's set_user on the plain connection.
            // A failure is logged, the connection is closed, and SQLException is thrown.
            String plsqlpkg = ds.getUserInfoPackageName();

            /*
             * If web user info package is there, call it
             */
            if ( plsqlpkg != null && userId != null && ds.isUserIfnoPackageValid() )
            {
                CallableStatement cstmt = null;
                try {
                    // Only the user id is bound as a parameter. The package name is pasted into
                    // the call text, so it must already be a valid PL/SQL name for prepareCall to
                    // succeed.
                    String call = "{CALL " + plsqlpkg + ".set_user(?)}";
                    cstmt = conn.prepareCall(call);
                    cstmt.setString(1, userId);
                    cstmt.executeUpdate();
                    log.finest("package " + plsqlpkg + ".set_user called");
                } catch ( Exception e )
                {
                    log.log(Level.WARNING, "Error setting web user info in the database.", e);
                    // The caller never receives this connection, so it is closed here before the
                    // rethrow. closeDBConnection also attempts clear_user on it on the way out.
                    closeDBConnection(conn, datasrc);
                    throw new SQLException("Error setting web user info in the database.", e);
                }
                finally {
                    if ( cstmt != null )
                        try { cstmt.close(); } catch(Exception ex) { log.log(Level.WARNING, ex.getMessage()); }
                }
            }
        }

        // Also reached when no package is configured or isUserIfnoPackageValid is false. In those
        // cases the caller gets a plain connection with no web user set in the database.
        return conn;
    }

    /**
     * Return a JDBC connection from the data source back to the connection pool
     * Web user info such as the user's distinguished name, if available, is cleared
     * from memory.
     * @param conn JDBC connection
     * @param dataSrc data source
     */
    public static final void closeDBConnection(Connection conn, String dataSrc)
    {
        // Argument rules: a null connection throws IllegalArgumentException without closing
        // anything. A null data source name closes the connection first and then throws, so the
        // connection is not left open even though the caller sees an exception.
        if ( conn == null)
            throw new IllegalArgumentException("Null connection found.");
        if ( dataSrc == null)
        {
            try { conn.close(); } catch ( Exception e) {}
            throw new IllegalArgumentException("Null data source found.");
        }

        /*
         * Clear the web user information
         * No need to clear the web user if using connection proxy
         */
        try
        {
            // The order is clear_user, then the proxy session close, then the plain close in
            // finally. clear_user runs on this session, so it has to come before either close. An
            // unregistered name skips clear_user, but the connection is still closed.
            DBDataSource ds = (DBDataSource) DSManager.get(dataSrc);
            if ( ds != null )
            {
                String plsqlpkg = ds.getUserInfoPackageName();

                /*
                 * If web user info package is there, call it
                 */
                if ( plsqlpkg != null && ds.isUserIfnoPackageValid() )
                {
                    CallableStatement cstmt = null;
                    try
                    {
                        // This runs whenever the package is configured and valid, whether or not
                        // set_user was called on this connection, for example for connections
                        // opened with a null VisContext.
                        String call = "{CALL " + plsqlpkg + ".clear_user()}";
                        cstmt = conn.prepareCall(call);
                        cstmt.executeUpdate();
                        log.finest("package " + plsqlpkg + ".clear_user called.");
                    }
                    catch ( Exception e )
                    {
                        // A failed clear_user is only logged. The close sequence carries on, so
                        // the connection is still released.
                        log.log(Level.WARNING, "Error clearing web user info in the database.", e);
                    }
                    finally {
                        if ( cstmt != null )
                            try { cstmt.close(); } catch(Exception ex) { log.log(Level.WARNING, ex.getMessage()); }
                    }
                }
            }
            if ( conn instanceof OracleConnection ) {
                // Only an OracleConnection can report a proxy session. The PROXYSESSION close ends
                // the session opened by getProxyConnection, and the ordinary close in the finally
                // block still runs afterward.
                OracleConnection oc = (OracleConnection) conn;
                if ( oc.isProxySession()) {
                    oc.close(OracleConnection.PROXYSESSION);  // close the proxy connection
                }
             }

        }
        catch(Exception e)
        {
            // Failures in the lookup, the package call or the proxy close are logged only. Apart
            // from the two argument checks, closeDBConnection never throws.
            log.log(Level.WARNING, e.getMessage());
        }
        finally 
        {
            // This close runs on every path, including after the proxy session close, and any
            // exception it raises is swallowed.
            try { conn.close(); } catch ( Exception re ) {}
        }
    }

    /**
     * Validate the specified user package for clearing web user info
     * @param conn JDBC connection
     * @param pkg The package name
     * @return true if pack valid; otherwise, false.
     */
    public static boolean validPLSQLPackage(Connection conn, String pkg)
    {
        // A package counts as valid only if calling its clear_user succeeds, so validating also
        // clears web user state on conn as a side effect. A missing package, a missing procedure,
        // lacking privileges or a null pkg (which produces the call text null.clear_user) all log
        // a warning and return false.
        if ( conn == null)
            throw new IllegalArgumentException("invalid/null connection.");
        CallableStatement cstmt = null;
        try
        {
            String call = "{CALL " + pkg + ".clear_user()}";
            cstmt = conn.prepareCall(call);
            cstmt.executeUpdate();
            log.finest("package " + pkg + ".clear_user called. The package is valid.");
            return true;
        }
        catch ( Exception e )
        {
            log.log(Level.WARNING, "Error when validating PL/SQL package (calling " +
                                   pkg + ".clear_user to validate.", e);
            return false;
        }
        finally 
        {
            if ( cstmt != null )
                try { cstmt.close(); } catch(Exception ex) { log.log(Level.WARNING, ex.getMessage()); }
        }
    }

    /**
     * The three DDL strings are built once, at class initialisation, from the type name fields. If
     * those public fields are reassigned later, getArrayDescriptor looks up the new names but
     * these statements still create the old ones. String elements are declared VARCHAR2(1000).
     */
    static String arrayDDL1 =
    "CREATE or REPLACE type " + STRING_TABLE_TYPE + " as TABLE of VARCHAR2(1000)";
    static String arrayDDL2 =
    "CREATE or REPLACE type " + NUMBER_TABLE_TYPE + " as TABLE of NUMBER";
    static String arrayDDL3 =
    "CREATE or REPLACE type " + DATE_TABLE_TYPE + " as TABLE of DATE";

    /**
     * Create custom SQL types (arrays).<br/>
     * If the types are already defined in the database, calling this
     * method has no effect.
     * @param conn connection
     */
    public static void createArrayTypes(Connection conn, String dataSrc)
    {
        // Each type is probed with probingOnly set to true, so a type that is missing causes no
        // warning here, and the method returns early when all three resolve. For example, if only
        // MV_DATELIST is missing, only arrayDDL3 is executed below.
        ArrayDescriptor ad1 = null;
        ArrayDescriptor ad2 = null;
        ArrayDescriptor ad3 = null;
        ad1 = getArrayDescriptor(conn, "string", true);
        ad2 = getArrayDescriptor(conn, "number", true);
        ad3 = getArrayDescriptor(conn, "date", true);
        if ( ad1 != null && ad2 != null && ad3 != null ) return;

        // Create one if not defined
        Statement st = null;
        // One statement is shared by the three creations.
        try { st = conn.createStatement(); }
        catch ( Exception ex ) { log.log(Level.SEVERE, "Cannot create a statement.", ex); }

        // Each creation has its own try, so failing to create one type, for example for lack of
        // the CREATE TYPE privilege, does not stop the others. Each failure logs the exact DDL to
        // run by hand in that schema.
        try {
            if ( ad1 == null )
            {
                st.executeUpdate(arrayDDL1);
                log.info("SQL array type created by MapViewer: " + STRING_TABLE_TYPE);
            }
        }
        catch ( Exception ex )
        {
            log.log(Level.SEVERE, "Cannot create SQL array type " + STRING_TABLE_TYPE + ".", ex);
            log.log(Level.WARNING, "Make sure you run the following in the schema of " +
                              dataSrc + ":\n " + arrayDDL1);
        }

        try {
            if ( ad2 == null )
            {
                st.executeUpdate(arrayDDL2);
                log.info("SQL array type created by MapViewer: " + NUMBER_TABLE_TYPE);
            }
        }
        catch ( Exception ex )
        {
            log.log(Level.SEVERE, "Cannot create SQL array type " + NUMBER_TABLE_TYPE + ".", ex);
            log.log(Level.WARNING, "Make sure you run the following in the schema of " +
                              dataSrc + ":\n " + arrayDDL2);
        }

        try {
             if ( ad3 == null )
            {
                st.executeUpdate(arrayDDL3);
                log.info("SQL array type created by MapViewer: " + DATE_TABLE_TYPE);
            }
        }
        catch ( Exception ex )
        {
            log.log(Level.SEVERE, "Cannot create SQL array type " + DATE_TABLE_TYPE + ".", ex);
            log.log(Level.WARNING, "Make sure you run the following in the schema of " +
                              dataSrc + ":\n " + arrayDDL3);
        }
        // The shared statement is closed once all three attempts have finished, and close errors
        // are ignored.
        try { st.close(); } catch ( Exception ex ) {}
    }

    /**
     * Get the ArrayDescriptor from database
     * @param conn
     * @param etype An element type, can be one of STRING, NUMBER, and DATE
     * @param probingOnly The method only checks if the descriptor exists in the db
     * @return The ArrayDescriptor if found; otherwise, null.
     */
    public static ArrayDescriptor getArrayDescriptor(Connection conn,
                                               String etype,
                                               boolean probingOnly)
    {
        // etype is matched ignoring case, so "string", "Number" and "DATE" are all accepted. Any
        // other value logs a warning and returns null, whatever probingOnly says.
        String typeName = "";
        if ( "STRING".equalsIgnoreCase(etype))
            typeName = STRING_TABLE_TYPE;
        else if ( "NUMBER".equalsIgnoreCase(etype))
            typeName = NUMBER_TABLE_TYPE;
        else if ( "DATE".equalsIgnoreCase(etype))
            typeName = DATE_TABLE_TYPE;
        else {
            log.warning("Invalid array element type: " + etype);
            return null;
        }
        ArrayDescriptor arrayDescriptor = null;
        try
        {
            // The connection's descriptor cache is tried first, and createDescriptor resolves the
            // type in the database only on a miss. Any exception returns null, including a failed
            // OracleConnection cast when conn is not an Oracle connection.
            arrayDescriptor = (ArrayDescriptor) ((OracleConnection) conn).getDescriptor(typeName);
            if ( arrayDescriptor == null )
                arrayDescriptor = ArrayDescriptor.createDescriptor(typeName, conn);
        }
        catch(Exception ex)
        {
            //the array datatype has not been created yet
            if (!probingOnly ) {
                // Warnings appear only when probingOnly is false. Probing callers such as
                // createArrayTypes treat null as "not created yet".
                log.warning("Unable to get or create SQL array type: "
                              + typeName);

                log.warning("Make sure you have created the 3 SQL types in " +
                            "your database:\n" +
                                arrayDDL1 + "\n" +
                                arrayDDL2 + "\n" +
                                arrayDDL3 + "\n");
            }
            return null;
        }
        return arrayDescriptor;
    }

    static String getMetaDataQueryString(int type, boolean singleSelection)
    {
        // Maps a DataSourceI metadata kind to a query on the matching user_sdo_* view. With
        // singleSelection the query takes one bind. Tile admin tasks are keyed by id and every
        // other kind by name. An unknown kind returns null, which getMetaDataDefinition passes on
        // as a null result.
        switch ( type )
        {
            case DataSourceI.MDT_STYLE:
                return singleSelection? "select * from user_sdo_styles where name=?" :
                "select * from user_sdo_styles";
            case DataSourceI.MDT_THEME:
                return singleSelection? "select * from user_sdo_themes where name=?" :
                "select * from user_sdo_themes";
            case DataSourceI.MDT_BASEMAP:
                return singleSelection? "select * from user_sdo_maps where name=?" :
                "select * from user_sdo_maps";
            case DataSourceI.MDT_TILELAYER:
                return singleSelection? "select * from user_sdo_cached_maps where name=?" :
                "select * from user_sdo_cached_maps";
            case DataSourceI.MDT_TILETASK:
                return singleSelection?
                "select * from user_sdo_tile_admin_tasks where id=?" :
                "select * from user_sdo_tile_admin_tasks";
            case DataSourceI.MDT_EDITSESSION:
                return singleSelection?
                "select * from user_sdo_edit_sessions where name=?" :
                "select * from user_sdo_edit_sessions";
            default:
                return null;
        }
    }

    /**
     * Get meta-data definition
     * @param conn JDBC connection
     * @param name name
     * @param type type
     * @return A HashMap with ColumnName-Value pairs
     */
    public static HashMap getMetaDataDefinition(Connection conn, String name, int type)
    throws SQLException
    {
        // Returns null for an unknown kind or when no row matches. The name is upper-cased before
        // binding, so "my_style" finds MY_STYLE, and a tile task id is bound as upper-cased text.
        // A null name throws NullPointerException. SQLException propagates after the finally block
        // closes the cursor. The connection belongs to the caller and stays open.
        String query = getMetaDataQueryString(type, true);
        if ( query == null ) return null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, name.toUpperCase());
            rs = pstmt.executeQuery();
            // only the first row is read
            if (rs.next() )
            {
                HashMap map = new HashMap();
                ResultSetMetaData meta = rs.getMetaData();
                int cc= meta.getColumnCount();
                int sqlType;
                String cname, dbTypeName;
                Object value = null;
                // JDBC column indexes start at 1, so the loop covers 1 to cc. Map keys are the
                // column names the driver reports, and a value may be null (for example a NULL
                // CLOB or geometry).
                for ( int colIndex=1; colIndex < cc+1; colIndex++)
                {
                    sqlType = meta.getColumnType(colIndex);
                    dbTypeName = meta.getColumnTypeName(colIndex).toUpperCase();
                    cname = meta.getColumnName(colIndex);
                    value = readColumnValue(rs, colIndex, sqlType, dbTypeName);
                    map.put(cname, value);
                }
                return map;
            }
        }
        finally {
            if ( rs != null ) try {rs.close();} catch(Exception ex) {}
            if ( pstmt != null ) try {pstmt.close();} catch(Exception ex) {}
        }
        return null;
    }

    /**
     * Get the meta-data definition of a specified type
     * @param conn JDBC connection
     * @param type type
     * @return always null
     */
    public static HashMap[] getMetaDataDefinitionSet(Connection conn, int type)
    throws SQLException
    {
        return null;
    }

    /**
     * Read the column value depending on the column type in the table
     * @param rs result set
     * @param colIndex column index
     * @param sqlType sql type
     * @param dbTypeName data type name
     * @throws SQLException
     * @return the column value
     */
    public static Object readColumnValue(ResultSet rs, int colIndex, int sqlType, String dbTypeName)
    throws SQLException
    {
        // The java.sql.Types code picks the reader. dbTypeName matters only for STRUCT columns,
        // where it separates geometries from number arrays, and it is compared against upper-case
        // names, so getMetaDataDefinition upper-cases it before the call.
        Object value = null;
        switch(sqlType)
        {
            case java.sql.Types.STRUCT:
                // This is a substring match, so a schema-qualified name such as MDSYS.SDO_GEOMETRY
                // matches too. A geometry that fails to load is logged and left null.
                if ( dbTypeName.indexOf("SDO_GEOMETRY") >= 0)
                {
                    try
                    {
                        STRUCT st = (STRUCT) rs.getObject(colIndex);
                        if ( st != null)
                            value = JGeometry.load(st);
                    }
                    catch(Exception e)
                    {
                        log.warning("Error loading geometry." +e.getMessage());
                    }
                }
                else if ( dbTypeName.indexOf("SDO_NUMBER_ARRAY") >= 0)
                {
                    Array array = rs.getArray(colIndex);
                    if ( array != null )
                    {
                        // Each element is converted with BigDecimal.intValue, which drops the
                        // fraction: 2.9 becomes 2 and -2.9 becomes -2. A SQL NULL array leaves
                        // value null, and an empty array gives an int array of length zero.
                        BigDecimal[] bdArray = (BigDecimal[]) array.getArray();
                        int[] intArray = null;
                        if ( bdArray != null )
                        {
                            intArray = new int[bdArray.length];
                            for ( int i=0; i<bdArray.length; i++)
                            {
                                intArray[i] = bdArray[i].intValue();
                            }
                        }
                        value = intArray;
                    }
                }
                else
                    log.warning("Unknown column type encountered. " +dbTypeName);
                // STRUCT types other than geometry or SDO_NUMBER_ARRAY are logged and returned as
                // null.
                break;
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
                try
                {
                    // The whole CLOB or NCLOB is read into memory through Util.getClobContents. An
                    // IOException is logged and leaves null, while SQLException from getClob
                    // propagates to the caller.
                    Clob clob = rs.getClob(colIndex);
                    if ( clob != null )
                        value = Util.getClobContents(clob);
                }
                catch ( IOException ie)
                {
                    log.warning("Error reading clob contents." + ie.getMessage());
                }
                break;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.LONGNVARCHAR:
                value = rs.getString(colIndex);
                break;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.BIGINT:
                // getLong returns 0 for SQL NULL, so a NULL integer column becomes Long 0, not
                // null. The floating branch below behaves the same way, turning NULL into 0.0.
                value = new Long(rs.getLong(colIndex));
                break;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.REAL:
                // NUMBER columns usually arrive as NUMERIC or DECIMAL, so even whole values come
                // back as Double: a stored 5 becomes 5.0. Digits beyond double precision are lost.
                value = new Double(rs.getDouble(colIndex));
                break;
            case java.sql.Types.BLOB:
                try
                {
                    // The whole BLOB is read through Util.getBlobContents. An IOException is
                    // logged and leaves null.
                    Blob blob = rs.getBlob(colIndex);
                    if ( blob != null)
                        value = Util.getBlobContents(blob);
                }
                catch ( IOException ie)
                {
                    log.warning("Error reading blob contents." + ie.getMessage());
                }
                break;
            default:
                // All other types, DATE and TIMESTAMP included, come back as the driver's string
                // form of the value.
                value = rs.getString(colIndex);
        }
        return value;
    }

    /**
     * Get all registered spatial data tables and their geometry types in the
     * specified data source and types
     * @param dataSource data source
     * @param types ANNOTATIONTEXT, GEOMETRY, GEORASTER, TOPOLOOGY, null for all
     * @param allUsers  if true get the tables for all users; otherwise,
     *                  get the tables for the connected user only.
     * @return a list of Strings in the format OWNER.TABLE_NAME:GEOM_TYPE.
     *         null if no data source.
     */
    public static List getSpatialTablesAndTypes(String dataSource, String[] types, boolean allUsers)
    {
        // Each entry has the form OWNER.TABLE:KIND. For other owners, unless allUsers is set, only
        // an OWNER.DUMMY.VALUE:KIND marker appears, which shows the schema holds such tables
        // without naming them.
        if ( dataSource == null ) return null;

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean processGeometry = false;
        boolean processAnnotation = false;
        boolean processGeoraster = false;
        boolean processTopology = false;
        // A null or empty types array enables all four kinds. Otherwise each recognised name,
        // ignoring case, enables its kind and unknown names are skipped. So {"geometry",
        // "TOPOLOGY"} enables two kinds, and {"RASTER"} enables none and yields an empty list.
        if ( types == null || types.length == 0 ) {
            processGeometry = true;
            processAnnotation = true;
            processGeoraster = true;
            processTopology = true;
        }
        else {
            for ( int i=0; i<types.length; i++) {
                if ( types[i].equalsIgnoreCase("ANNOTATIONTEXT"))
                    processAnnotation = true;
                else if ( types[i].equalsIgnoreCase("GEOMETRY"))
                    processGeometry = true;
                else if ( types[i].equalsIgnoreCase("GEORASTER"))
                    processGeoraster = true;
                else if ( types[i].equalsIgnoreCase("TOPOLOGY"))
                    processTopology = true;
            }
        }
        ArrayList registeredTables = new ArrayList();
        String query = null;
        try
        {
            // A null VisContext gives a plain connection with no web user. The login schema name
            // read next is the value for every owner bind below.
            conn = getDBConnection(dataSource, null);
            String user = conn.getMetaData().getUserName();

            boolean isOracleDB = true;
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0) {
                isOracleDB = false;
            }

            // Both values change only inside the geometry branch. When geometry is not requested,
            // is10gOrAfter stays true and dbVersion stays empty, so the georaster and topology
            // blocks run without a version query, and the annotation test then rests on
            // Util.is11gOrAfter alone.
            String dbVersion="";
            boolean is10gOrAfter = true;
            if ( processGeometry ) {
                if ( isOracleDB ) {
                    // 9i does not support topology
                    dbVersion = Util.getDBVersion(conn);
                    is10gOrAfter = Util.is10gOrAfter(conn);
                    if ( allUsers )
                    {
                        if ( is10gOrAfter ) {
                            // On these versions the MINUS removes every (table, column, owner)
                            // triple that is also listed in all_sdo_topo_metadata, so topology
                            // feature columns are not reported as GEOMETRY. DISTINCT then reduces
                            // several geometry columns to one row per table.
                            query = "select distinct table_name, owner from " +
                                    "(select table_name, column_name, owner from all_sdo_geom_metadata " +
                                    " minus " +
                                    " select table_name, column_name, table_owner from all_sdo_topo_metadata)" +
                                    " order by table_name";
                        }
                        else {
                            query = "select distinct table_name, owner from all_sdo_geom_metadata " +
                                    "order by table_name";
                        }
                        log.finest("Query to load geometry metadata:\n" + query);
                        st = conn.prepareStatement(query);
                        rs = st.executeQuery();
                    }
                    else
                    {
                        if ( is10gOrAfter ) {
                            // Tables in the user's own schema are listed by name. In the second
                            // branch every other owner's tables are renamed to 'DUMMY.VALUE', and
                            // the outer DISTINCT collapses them, so SCOTT with three tables gives
                            // one SCOTT.DUMMY.VALUE row. The driver binds the :n markers by
                            // position, and all four receive the upper-cased login user.
                            query =
                                 "select distinct table_name, owner from " +
                                "(" +
                                    "(select table_name, column_name, owner " +
                                        "from all_sdo_geom_metadata " +
                                        "where owner = :1 " +
                                     "minus " +
                                     " select table_name, column_name, table_owner " +
                                        "from all_sdo_topo_metadata " +
                                        "where table_owner = :2" +
                                     ") " +
                                "union all " +
                                "(" +
                                     "select 'DUMMY.VALUE' table_name, column_name, owner " +
                                        "from  " +
                                          "(select table_name, column_name, owner from all_sdo_geom_metadata " +
                                           "where owner <> :3 " +
                                           "minus " +
                                           " select table_name, column_name, table_owner from all_sdo_topo_metadata" +
                                           " where table_owner <> :4" +
                                           ")" +
                                    ")" +
                                ") order by table_name";

                            st = conn.prepareStatement(query);
                            st.setString(1, user.toUpperCase());
                            st.setString(2, user.toUpperCase());
                            st.setString(3, user.toUpperCase());
                            st.setString(4, user.toUpperCase());
                        }
                        else {
                            // This is the same own-schema-plus-marker scheme without the topology
                            // MINUS, with two binds that both take the upper-cased login user.
                            query =
                                "select distinct table_name, owner " +
                                "from all_sdo_geom_metadata  where owner = :1" +
                                "  union all " +
                                "select distinct 'DUMMY.VALUE', owner " +
                                "from all_sdo_geom_metadata  where owner <> :2" +
                                "  order by table_name";
                            st = conn.prepareStatement(query);
                            st.setString(1, user.toUpperCase());
                            st.setString(2, user.toUpperCase());
                        }
                        log.finest("Query to load geometry metadata:\n" + query);
                        rs = st.executeQuery();
                    }
                    // Each row becomes OWNER.TABLE:GEOMETRY. Table names ending in _LT are left
                    // out here, while the topology block below trims that suffix instead of
                    // skipping the row.
                    while( rs.next() ) {
                        String tbName = rs.getString(1);
                        if ( tbName.endsWith("_LT") ) continue;
                        String owner = rs.getString(2);
                        registeredTables.add(owner + "." + tbName + ":GEOMETRY");
                    }
                    // These are closed at once because st and rs are reused for every later query,
                    // and the finally block can only close the pair assigned last.
                    rs.close();
                    st.close();
                }
                else { // non-Oracle database
                    // The query reads the user-scoped view, so owners are not known. Each entry is
                    // prefixed with the login name exactly as the metadata reports it, with no
                    // case change.
                    query = "select table_name from user_sdo_geom_metadata order by table_name";
                    log.finest("Query to load geometry metadata:\n" + query);
                    st = conn.prepareStatement(query);
                    rs = st.executeQuery();
                    while( rs.next() ) {
                        String tbName = rs.getString(1);
                        registeredTables.add(user + "." + tbName + ":GEOMETRY");
                    }
                    rs.close();
                    st.close();
                }
            }

            // For non-Oracle databases only geometry can be listed, so the method stops here. It
            // applies the same sort as the main path, and the finally block still closes the
            // connection.
            if ( !isOracleDB ) {
               if ( registeredTables.size() > 0 )
                    Collections.sort(registeredTables);
               return registeredTables;
            }

            if ( is10gOrAfter ) {
                if ( processGeoraster ) {
                    if ( allUsers ) {
                        query = "select distinct table_name, owner from all_sdo_geor_sysdata order by table_name";
                        st = conn.prepareStatement(query);

                    }
                    else {
                        // This uses the same own-schema-plus-DUMMY.VALUE scheme as geometry. Each
                        // other owner gets one marker row per distinct owner.
                        query =
                            // tables for current user
                            "select distinct table_name, owner from all_sdo_geor_sysdata " +
                            " where owner = :1 " +
                            " union all " +
                            "select distinct 'DUMMY.VALUE', owner from all_sdo_geor_sysdata " +
                            " where owner <> :2" +
                            " order by table_name";
                        st = conn.prepareStatement(query);
                        st.setString(1, user.toUpperCase());
                        st.setString(2, user.toUpperCase());
                    }
                    log.finest("Query to load georaster metadata:\n" + query);
                    rs = st.executeQuery();
                    while( rs.next() ) {
                        String tbName = rs.getString(1);
                        if ( tbName.endsWith("_LT") ) continue;
                        String owner = rs.getString(2);
                        registeredTables.add(owner + "." + tbName + ":GEORASTER");
                    }
                    rs.close();
                    st.close();
                }

                if ( processTopology ) {
                    if ( allUsers ) {
                        query = "select distinct table_name, table_owner from all_sdo_topo_metadata order by table_name";
                        st = conn.prepareStatement(query);
                    }
                    else {
                        // In the marker branch, other owners' topology tables are joined with
                        // all_tables. An owner gets its DUMMY.VALUE row only when at least one of
                        // its registered tables is visible to the connected user in all_tables.
                        query =
                            "select table_name, table_owner from " +
                            "(select distinct table_name, table_owner " +
                            "from all_sdo_topo_metadata " +
                            " where table_owner = :1 " +
                            " union all " +
                            "select distinct 'DUMMY.VALUE', a.table_owner from " +
                              "all_sdo_topo_metadata a, all_tables b " +
                            " where a.table_owner <> :2 " +
                            " and a.table_owner = b.owner " +
                            "and a.table_name = b.table_name" +
                            ") " +
                            " order by table_name";

                        st = conn.prepareStatement(query);
                        st.setString(1, user.toUpperCase());
                        st.setString(2, user.toUpperCase());
                    }
                    log.finest("Query to load topology metadata:\n" + query);
                    rs = st.executeQuery();
                    while( rs.next() ) {
                        String topoTable = rs.getString(1);
                        String tb_schema = rs.getString(2);
                        if ( topoTable == null ) continue;
                        if ( topoTable.endsWith("_LT") ) {
                            // Unlike the other kinds, a trailing _LT is trimmed rather than
                            // skipped: ROADS_LT is reported as ROADS:TOPOLOGY. endsWith guarantees
                            // that lastIndexOf finds the suffix at the very end. Rows with a null
                            // table name are skipped.
                            int idx = topoTable.lastIndexOf("_LT");
                            topoTable = topoTable.substring(0, idx);
                        }
                        registeredTables.add(tb_schema + "." + topoTable + ":TOPOLOGY");
                    }
                    rs.close();
                    st.close();
                }
            }

            // Annotation text is listed when Util.is11gOrAfter holds, or when dbVersion has either
            // release string shown at an index above 0. The cursor opened here is closed only by
            // the finally block below.
            if ( processAnnotation && (
                 Util.is11gOrAfter(conn) ||
                 (dbVersion.indexOf("10.2.0.3") > 0 || dbVersion.indexOf("10.2.0.4") > 0)) )
            {
                    if ( allUsers ) {
                        query = "select distinct table_name, owner from all_annotation_text_metadata order by table_name";
                        st = conn.prepareStatement(query);
                    }
                    else {
                        query =
                        "select distinct table_name, owner from all_annotation_text_metadata " +
                        " where owner = :1 " +
                        " union all " +
                        "select distinct 'DUMMY.VALUE', owner from all_annotation_text_metadata " +
                        " where owner <> :2 order by table_name";

                        st = conn.prepareStatement(query);
                        st.setString(1, user.toUpperCase());
                        st.setString(2, user.toUpperCase());
                    }
                    log.finest("Query to load annotation text metadata:\n" + query);
                    rs = st.executeQuery();
                    while(rs.next())
                    {
                        String tbName = rs.getString(1);
                        if ( tbName.endsWith("_LT") ) continue;
                        String owner = rs.getString(2);
                        registeredTables.add(owner + "." + tbName + ":ANNOTATIONTEXT");
                    }
            }
         }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Error loading spatial tables metadata.", e);
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            // The finally block closes the statement and cursor assigned last, then releases the
            // connection. Close errors are ignored, so they cannot replace the result.
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        // This is reached both after success and after a logged failure, so the list may be
        // partial. The sort is plain String order on the OWNER.TABLE:TYPE text,
        // e.g. "HR.DUMMY.VALUE:GEOMETRY" sorts before "SCOTT.ROADS:GEOMETRY".
        if ( registeredTables.size() > 0 )
            Collections.sort(registeredTables);
        return registeredTables;
    }

    /**
     * Get registered models in the specified data source and types
     * @param dataSource data source
     * @param types NETWORK, TOPOLOOGY, null for all
     * @param allUsers  if true get the tables for all users; otherwise,
     *                  get the tables for the connected user only.
     * @return a list of Strings in the format OWNER.NAME:TYPE
     */
    public static List getSpatialModelsAndTypes(String dataSource, String[] types, boolean allUsers)
    {
        // The types array is parsed as in getSpatialTablesAndTypes, but only NETWORK and TOPOLOGY
        // are recognised. A null data source returns null, while a non-Oracle or older database
        // returns an empty list.
        if ( dataSource == null ) return null;

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean processNetwork = false;
        boolean processTopology = false;
        if ( types == null || types.length == 0 ) {
            processNetwork = true;
            processTopology = true;
        }
        else {
            for ( int i=0; i<types.length; i++) {
                if ( types[i].equalsIgnoreCase("NETWORK"))
                    processNetwork = true;
                else if ( types[i].equalsIgnoreCase("TOPOLOGY"))
                    processTopology = true;
            }
        }
        // The privilege check opens and closes a separate connection before the main one is taken.
        // It decides which marker query is used for other owners when allUsers is false.
        boolean hasSelectAnyTable = sessionHasPrivilege(dataSource, "SELECT ANY TABLE");
        ArrayList registeredModels = new ArrayList();
        try
        {
            conn = getDBConnection(dataSource, null);
            String user = conn.getMetaData().getUserName();
            // Models exist only in Oracle, so any other product yields an empty list, not null.
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0) {
                return registeredModels;
            }
            // Before these versions no query runs and the list stays empty.
            if ( Util.is10gOrAfter(conn)) {
                String query = null;
                if ( processNetwork ) {
                    if ( allUsers ) {
                        query = "select distinct network, owner from all_sdo_network_metadata" +
                        " order by network";
                        log.finest("Query to network model metadata:\n" + query);
                        st = conn.prepareStatement(query);
                        rs = st.executeQuery();
                    }
                    else {
                        // With SELECT ANY TABLE, every other owner with a network gets one
                        // DUMMY.VALUE marker. Without it, an owner gets the marker only if
                        // user_tab_privs shows the connected user holds SELECT on that owner's
                        // link, node, path or path-link table.
                        if ( hasSelectAnyTable ) {
                            query = "select network, owner from " +
                            "(select distinct network, owner from all_sdo_network_metadata" +
                             " where owner = :1" +
                             " union all" +
                             " select distinct 'DUMMY.VALUE' network, owner from all_sdo_network_metadata" +
                             " where owner <> :2" +
                             " )  order by network";
                        }
                        else {
                            query = "select network, owner from " +
                            "(select distinct network, owner from all_sdo_network_metadata" +
                             " where owner = :1" +
                             " union all" +
                             " select /*+ RULE */ distinct 'DUMMY.VALUE' network, a.owner" +
                                " from all_sdo_network_metadata a, user_tab_privs b" +
                                " where a.owner <> :2 " +
                                " and b.privilege = 'SELECT'" +
                                " and a.owner = b.owner" +
                                " and  (a.link_table_name = b.table_name" +
                                " or   a.node_table_name = b.table_name" +
                                " or   a.path_table_name = b.table_name" +
                                " or   a.path_link_table_name = b.table_name)" +
                                ")  order by network";
                        }
                        log.finest("Query to network model metadata:\n" + query);
                        // Both marker queries take the same two binds, and both receive the
                        // upper-cased login user.
                        st = conn.prepareStatement(query);
                        st.setString(1, user.toUpperCase());
                        st.setString(2, user.toUpperCase());
                        rs = st.executeQuery();
                    }
                    while( rs.next() ) {
                        // Each row becomes OWNER.NAME:NETWORK, for example SCOTT.ROADNET:NETWORK.
                        // Rows with a null name are skipped.
                        String netName = rs.getString(1);
                        String tb_schema = rs.getString(2);
                        if ( netName != null)
                            registeredModels.add(tb_schema + "." + netName + ":NETWORK");
                    }
                    rs.close();
                    st.close();
                }
                if ( processTopology ) {
                    if ( allUsers ) {
                        query = "select distinct topology, owner from all_sdo_topo_metadata" +
                        " order by topology";
                        log.finest("Query to topology model metadata:\n" + query);
                        st = conn.prepareStatement(query);
                        rs = st.executeQuery();
                    }
                    else {                                                                      
                        if ( hasSelectAnyTable ) {
                            query = "select topology, owner from " +
                            "(select distinct topology, owner from all_sdo_topo_metadata" +
                            " where owner = :1" +
                            " union all" +
                            " select distinct 'DUMMY.VALUE' topology, owner from all_sdo_topo_metadata" +
                            " where owner <> :2" +
                            " ) order by topology";
                        }
                        else {
                           // The grant test builds table names from the topology name, so topology
                           // CITY is matched against CITY_FACE$, CITY_EDGE$, CITY_NODE$ and
                           // CITY_RELATION$ in user_tab_privs.
                           query = "select topology, owner from " +
                            "(select distinct topology, owner from all_sdo_topo_metadata" +
                            " where owner = :1" +
                            " union all" +
                            " select distinct 'DUMMY.VALUE' topology, a.owner " +
                               "from all_sdo_topo_metadata a, user_tab_privs b" +
                               " where a.owner <> :2 " +
                               " and b.privilege = 'SELECT'" +
                               " and a.owner = b.owner" +
                               " and  (a.topology || '_FACE$' = b.table_name" +
                               " or  a.topology || '_EDGE$' = b.table_name" +
                               " or  a.topology || '_NODE$' = b.table_name" +
                               " or  a.topology || '_RELATION$' = b.table_name)" +
                               ")  order by topology";
                        }
                        log.finest("Query to topology model metadata:\n" + query);
                        st = conn.prepareStatement(query);
                        st.setString(1, user.toUpperCase());
                        st.setString(2, user.toUpperCase());
                        rs = st.executeQuery();
                    }
                    // This cursor is not closed inside the branch. The finally block closes it,
                    // because it is the last one assigned.
                    while( rs.next() ) {
                        String topoName = rs.getString(1);
                        String tb_schema = rs.getString(2);
                        if ( topoName != null)
                            registeredModels.add(tb_schema + "." + topoName + ":TOPOLOGY");
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Error loading spatial models metadata.", e);
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        // The sort is plain String order on the whole OWNER.NAME:TYPE text, so marker entries sort
        // among real ones by owner.
        if ( registeredModels.size() > 0 )
            Collections.sort(registeredModels);
        return registeredModels;
    }

    private static boolean sessionHasPrivilege(String dataSource, String priv) {
        // Returns true only if session_privs holds a row for the upper-cased privilege, for
        // example SELECT ANY TABLE. Null arguments, a non-Oracle database and any exception all
        // give false. It opens and releases its own connection.
        if ( dataSource == null || priv == null )
            return false;

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String querystr = null;
        try
        {
            conn = getDBConnection(dataSource, null);
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                return false;

            querystr = "select * from session_privs where privilege = :1";
            st = conn.prepareStatement(querystr);
            st.setString(1, priv.toUpperCase());
            rs = st.executeQuery();
            if ( rs.next()) {
                return true;
            }
        }
        catch (Exception ex ) {
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return false;
    }

    /**
     * Get all annotation text tables in the specified data source that are
     * owned by the specified user
     * @param dataSource data source
     * @param userName the schema name
     * @return an list of registered annotation text tables that visualization supports
     */
    public static List getAnnotationTextTables(String dataSource, String userName)
    {
        // Returns bare table names from the userName schema, without owners. The result is null
        // for null arguments, a non-Oracle database or any failure, and an empty list when the
        // version test below fails.
        if ( dataSource == null || userName == null) return null;
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList tables = new ArrayList();
        try
        {
            conn = getDBConnection(dataSource, null);
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                return null;

            String dbVersion = Util.getDBVersion(conn);
            boolean is11gOrAfter = Util.is11gOrAfter(conn);
            String query = null;
            // enable the supports of 10g
            if ( is11gOrAfter ||
            (dbVersion.indexOf("10.2.0.3") > 0 || dbVersion.indexOf("10.2.0.4") > 0)) {
                // This uses the same version test as the annotation block of
                // getSpatialTablesAndTypes. Only the owner bind, the upper-cased userName, limits
                // the rows.
                query =
                    "select distinct table_name, owner from all_annotation_text_metadata " +
                    " where owner = :1 " +
                    " order by table_name";
                log.finest("Query to load annotation text metadata for user [" + userName.toUpperCase() + "]:\n" + query);
                st = conn.prepareStatement(query);
                st.setString(1, userName.toUpperCase());
                rs = st.executeQuery();
                while(rs.next())
                {
                    String tb_Name = rs.getString(1);
                    String tb_schema = rs.getString(2);
                    // Null names and names ending in _LT are left out of the list.
                    if ( tb_Name == null ) continue;
                    if ( tb_Name.endsWith("_LT") ) continue;
                    tables.add(tb_Name);
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return tables;
    }

    /**
     * Get all geometry tables in the specified data source that are
     * registered in the user metadata
     * @param dataSource data source
     * @param userName the schema name
     * @return an list of registered geometry tables
     */
    public static List getGeometryTables(String dataSource, String userName){
        // Returns bare geometry table names from the userName schema. The result is null for null
        // arguments, a non-Oracle database or any failure.
        if ( dataSource == null || userName == null) return null;
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList tables = new ArrayList();
        try
        {
            conn = getDBConnection(dataSource, null);
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                return null;

            String query = null;
            if ( Util.is10gOrAfter(conn))
            {
                    // The MINUS leaves out columns that are registered as topology features in
                    // that schema, as in getSpatialTablesAndTypes, and DISTINCT gives one row per
                    // table.
                    query =
                        "select distinct table_name, owner from " +
                        "(select table_name, column_name, owner from all_sdo_geom_metadata " +
                        "where owner = :1 " +
                        "minus " +
                        " select table_name, column_name, table_owner from all_sdo_topo_metadata" +
                        " where table_owner = :2) order by table_name";
                    log.finest("Query to load geometry metadata for user [" + userName.toUpperCase() + "]:\n" + query);
                    st = conn.prepareStatement(query);
                    st.setString(1, userName.toUpperCase());
                    st.setString(2, userName.toUpperCase());
            }
            else {
                    query =
                        "select distinct table_name, owner from all_sdo_geom_metadata " +
                        " where owner = :1 " +
                        " order by table_name";
                    log.finest("Query to load geometry metadata for user [" + userName.toUpperCase() + "]:\n" + query);
                    st = conn.prepareStatement(query);
                    st.setString(1, userName.toUpperCase());
            }
            // Both version branches prepare st, and this one shared execution runs whichever query
            // was chosen.
            rs = st.executeQuery();
            while(rs.next())
            {
                String tb_Name = rs.getString(1);
                String tb_schema = rs.getString(2);
                if ( tb_Name == null ) continue;
                if ( tb_Name.endsWith("_LT") ) continue;
                tables.add(tb_Name);
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return tables;
    }

    /**
     * Get all georaster tables in the specified data source that are
     * registered in the user metadata
     * @param dataSource data source
     * @param userName the schema name
     * @return an list of registered georaster tables
     */
    public static List getGeoRasterTables(String dataSource, String userName){
        // Returns bare georaster table names from the userName schema. Before these versions the
        // list stays empty, and null comes back for null arguments, a non-Oracle database or any
        // failure.
        if ( dataSource == null || userName == null) return null;
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList tables = new ArrayList();
        try
        {
            conn = getDBConnection(dataSource, null);
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                return null;

            String user = conn.getMetaData().getUserName();
            String query = null;
            if ( Util.is10gOrAfter(conn))
            {
                query =
                    // tables for current user
                    "select distinct table_name, owner from all_sdo_geor_sysdata " +
                    " where owner = :1 " +
                    " order by table_name";
                log.finest("Query to load georaster metadata for user [" + userName.toUpperCase() + "]:\n" + query);
                st = conn.prepareStatement(query);
                st.setString(1, userName.toUpperCase());
                rs = st.executeQuery();
                while(rs.next())
                {
                    String tb_Name = rs.getString(1);
                    String tb_schema = rs.getString(2);
                    if ( tb_Name == null ) continue;
                    if ( tb_Name.endsWith("_LT") ) continue;
                    tables.add(tb_Name);
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return tables;
    }

    /**
     * Get all topology tables in the specified data source that are
     * registered in the user metadata. The topo data tables are returned,
     * not the topology geometry tables.
     * @param dataSource data source
     * @param userName the schema name
     * @return an list of registered geometry tables
     */
    public static List getTopologyTables(String dataSource, String userName){
        // Returns bare topology feature table names from the userName schema. They are joined with
        // all_tables, so only tables visible to the connected user appear. A trailing _LT is
        // trimmed, not skipped.
        if ( dataSource == null || userName == null) return null;
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList tables = new ArrayList();
        try
        {
            conn = getDBConnection(dataSource, null);
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                return null;

            String query = null;
            if ( Util.is10gOrAfter(conn))
            {
                query =
                    "select table_name, table_owner from (" +
                    "select distinct a.table_name, a.table_owner" +
                    " from all_sdo_topo_metadata a, all_tables b" +
                    " where a.table_owner = :1 " +
                    " and a.table_owner = b.owner" +
                    " and a.table_name = b.table_name" +
                    ") order by table_name";

                log.finest("Query to load topology metadata for user [" + userName.toUpperCase() + "]:\n" + query);
                st = conn.prepareStatement(query);
                st.setString(1, userName.toUpperCase());
                rs = st.executeQuery();
                while(rs.next())
                {
                    String tb_Name = rs.getString(1);
                    String tb_schema = rs.getString(2);
                    if ( tb_Name == null ) continue;
                    if ( tb_Name.endsWith("_LT") ) {
                        int idx = tb_Name.lastIndexOf("_LT");
                        tb_Name = tb_Name.substring(0, idx);
                    }
                    tables.add(tb_Name);
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return tables;
    }

    /**
     * Get all network models in the specified data source that are
     * registered in the user metadata
     * @param dataSource data source
     * @param userName the schema name
     * @return an list of registered network models
     */
    public static List getNetworkModels(String dataSource, String userName){
        // Returns bare network names owned by userName. The plain listing is used when the session
        // has SELECT ANY TABLE or when userName matches the login ignoring case. Otherwise the
        // grant filter applies: logged in as SCOTT and asking for hr without the privilege returns
        // only HR networks with a table granted to SCOTT.
        if ( dataSource == null || userName == null) return null;

        boolean hasSelectAnyTable = sessionHasPrivilege(dataSource, "SELECT ANY TABLE");
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList models = new ArrayList();
        try
        {
            conn = getDBConnection(dataSource, null);
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                return null;

            String user = conn.getMetaData().getUserName();
            String query = null;
            if ( Util.is10gOrAfter(conn))
            {
                if ( hasSelectAnyTable || user.equalsIgnoreCase(userName)) {
                    query =
                        "select distinct network, owner from all_sdo_network_metadata" +
                        " where owner = :1" +
                        " order by network";
                }
                else {
                    query = "select /*+ RULE */ distinct a.network, a.owner" +
                        " from all_sdo_network_metadata a, user_tab_privs b" +
                        " where a.owner = :1 " +
                        " and b.privilege = 'SELECT'" +
                        " and a.owner = b.owner" +
                        " and  (a.link_table_name = b.table_name" +
                        " or   a.node_table_name = b.table_name" +
                        " or   a.path_table_name = b.table_name" +
                        " or   a.path_link_table_name = b.table_name)" +
                        " order by network";

                }
                log.finest("Query to load network models for user [" + userName.toUpperCase() + "]:\n" + query);
                st = conn.prepareStatement(query);
                st.setString(1, userName.toUpperCase());
                rs = st.executeQuery();
                while(rs.next())
                {
                    String netName = rs.getString(1);
                    String tb_schema = rs.getString(2);
                    if ( netName == null ) continue;
                    // Only the name is kept. The owner column is read but not added to the list.
                    models.add(netName);
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return models;
    }

    /**
     * Get topology models owned by the user in the specified data source
     * @param dataSource data source
     * @param userName the schema name
     * @return an list of topology models
     */
    public static List getTopologyModels(String dataSource, String userName){
        // Returns bare topology names owned by userName. The choice between the plain and
        // grant-filtered queries is the same as in getNetworkModels, with the grant test on the
        // _FACE$, _EDGE$, _NODE$ and _RELATION$ tables.
        if ( dataSource == null || userName == null) return null;
        boolean hasSelectAnyTable = sessionHasPrivilege(dataSource, "SELECT ANY TABLE");
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList userModels = new ArrayList();
        ArrayList models = new ArrayList();
        try
        {
            conn = getDBConnection(dataSource, null);
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                return null;
            String user = conn.getMetaData().getUserName();

            if ( Util.is10gOrAfter(conn))
            {
                String query = null;
                if ( hasSelectAnyTable || user.equalsIgnoreCase(userName))
                {
                    query = "select distinct topology, owner from all_sdo_topo_metadata where owner = :1" +
                            " order by topology";
                }
                else {
                    query = "select distinct a.topology, a.owner" +
                              " from all_sdo_topo_metadata a, user_tab_privs b" +
                               " where a.owner = :1 " +
                               " and b.privilege = 'SELECT'" +
                               " and a.owner = b.owner" +
                               " and  (a.topology || '_FACE$' = b.table_name" +
                               " or  a.topology || '_EDGE$' = b.table_name" +
                               " or  a.topology || '_NODE$' = b.table_name" +
                               " or  a.topology || '_RELATION$' = b.table_name)" +
                               " order by topology";
                }
                log.finest("Query to load topology models for user [" + userName.toUpperCase() + "]:\n" + query);
                st = conn.prepareStatement(query);
                st.setString(1, userName.toUpperCase());
                rs = st.executeQuery();

                userModels.clear();
                while(rs.next())
                {
                    String topoName = rs.getString(1);
                    String tb_schema = rs.getString(2);
                    if ( topoName == null ) continue;
                    models.add(topoName);
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return models;
    }

    /**
     * Return themes meta-data from a data source
     * @param dataSource a data source
     * @param themes themes for which metadata is requested
     * @return themes metadata
     */
    public static MVThemeMetadata[] getThemesMetadata(String dataSource,
                                                      String[] themes) {
        // Returns null for a null data source, a null or empty theme list, no matching rows, any
        // exception, or styling rules that fail to parse.
        if ( dataSource == null || themes == null || themes.length == 0) return null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        // The join accepts a geometry metadata column equal to the theme's geometry column or to
        // that column followed by .SPATIALEXTENT or .PRIVATEENVELOPE. For example, GEOM matches a
        // row for GEOM.SPATIALEXTENT. A theme that matches several metadata rows appears once per
        // row.
        String query = "SELECT name, description," +
                "table_name, column_name, styling_rules, srid FROM " +
                "USER_SDO_GEOM_METADATA a inner join " +
                "USER_SDO_THEMES b " +
                 " on a.TABLE_NAME=b.BASE_TABLE and " +
                 "(a.COLUMN_NAME=b.GEOMETRY_COLUMN  " +
                 "OR a.COLUMN_NAME = (b.GEOMETRY_COLUMN || '.SPATIALEXTENT') "+
                "OR a.COLUMN_NAME = (b.GEOMETRY_COLUMN || '.PRIVATEENVELOPE'))";
        // Theme names are compared against UPPER(name) and are bound upper-cased.
        query += " and UPPER(name) in (select column_value from table(:1))";

        log.finest("Query: " + query);
        ArrayList<MVThemeMetadata> themeMeta = new ArrayList<MVThemeMetadata>();
        try
        {
            conn = getDBConnection(dataSource, null);
            // The names are upper-cased in a copy, so the caller's array is not changed, and null
            // entries stay null.
            String[] values = new String[themes.length];
            for ( int i=0; i<themes.length; i++)
                values[i] = themes[i] == null ? null : themes[i].toUpperCase();
            // The literal type name matches STRING_TABLE_TYPE's initial value. If that type does
            // not exist in the schema, building or binding the array fails and the method returns
            // null.
            ArrayParameter arrvalues =
                new ArrayParameter("MV_STRINGLIST", values);
            stmt = conn.prepareStatement(query);
            stmt.setArray(1, JDBCUtil.createSQLArray(arrvalues, conn));
            rs = stmt.executeQuery();
            while(rs.next() )
            {
                String name = rs.getString(1);
                String description = rs.getString(2);
                String baseTable = rs.getString(3);
                String spatialColumn = rs.getString(4);
                Clob stylingRulesCLOB = JDBCUtil.safeCastCLOB(rs.getClob(5));
                String styrules = null;
                try
                {
                    // The CLOB is read whole from position 1, since CLOB positions start at 1. If
                    // reading fails, the rules are null and the theme is kept with no type.
                    styrules = stylingRulesCLOB.getSubString(1L, (int)stylingRulesCLOB.length());
                }
                catch(SQLException ex)
                {
                    styrules = null;
                }
                // getInt returns 0 when the SRID column is NULL.
                int srid = rs.getInt(6);
                MVThemeMetadata meta = new MVThemeMetadata();
                meta.setName(name);
                meta.setDescription(description);
                meta.setBaseTable(baseTable);
                meta.setSpatialColumn(spatialColumn);
                meta.setStylingRules(styrules);
                meta.setSRID(srid);
                String type = null;
                if ( styrules != null) {
                    XMLDOMParser parser = new XMLDOMParser();
                    // A parse failure returns null for the whole call and drops every theme
                    // already collected, not just this one.
                    if ( !parser.parse(styrules)) return null;
                    Node root = parser.getElementNode("styling_rules");
                    if ( root != null ) {
                        // The type is the theme_type attribute of the styling_rules element. It
                        // stays null when that element or attribute is missing.
                        type = XMLDOMParser.getAttribute(root, "theme_type");
                    }
                }
                meta.setType(type);
                themeMeta.add(meta);
            }
        }
        catch ( Exception ex) {
            log.warning(ex.getMessage());
            return null;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( stmt != null ) try {stmt.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        // An empty result is reported as null, not as an empty array.
        if (themeMeta.size() == 0 ) return null;
        return themeMeta.toArray(new MVThemeMetadata[themeMeta.size()]);
    }

    /**
     * Check if a table is a LRS table
     * @param dataSource data source
     * @param table table name
     * @param geomColumn spatial column
     * @return true if lrs table; otherwise, false.
     */
    public static boolean isLrsTable(String dataSource, String table,
                                     String geomColumn) {
        // Reads at most one non-null geometry from the column and reports whether it is an LRS
        // geometry. Null arguments, an empty or all-null column, and any failure all give false.
        if ( dataSource == null || table == null || geomColumn == null) return false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String query = null;
        boolean isLRS = false;
        try {
            conn = getDBConnection(dataSource, null);
            // On Oracle both names go through dbms_assert before they are pasted into the SQL text
            // below. An invalid name throws, and the catch turns that into false. For other
            // products no such check is made.
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") > -1) {
                checkQualifiedSqlName(conn, table);
                checkQualifiedSqlName(conn, geomColumn);
            }
            // For table SCOTT.ROADS and column GEOM the query is: SELECT GEOM FROM SCOTT.ROADS
            // where GEOM is not null and rownum < 2. The rownum limit means only the first
            // qualifying row is fetched.
            query = "SELECT " + geomColumn + " FROM " + table + " where " +
                       geomColumn + " is not null and rownum < 2";
            log.finest("Query: " + query);
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                JGeometry geom = JDBCUtil.loadGeometry(rs, 1, true);
                isLRS = geom.isLRSGeometry();
            }
        } catch (Exception ex) {
            log.warning(ex.getMessage());
            return false;
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception re) {
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (Exception re) {
                }
            if (conn != null)
                try {
                    closeDBConnection(conn, dataSource);
                } catch (Exception re) {
                }
        }
        return isLRS;
    }

    private static void checkQualifiedSqlName(Connection conn, String name) throws SQLException {
        // The name is bound and checked by sys.dbms_assert.qualified_sql_name. A rejected name
        // makes executeQuery throw SQLException to the caller. The returned value is never read,
        // and the statement is closed even when the check fails.
        PreparedStatement ps = conn.prepareStatement("select sys.dbms_assert.qualified_sql_name(?) from dual");
        try {
            ps.setString(1, name);
            ps.executeQuery().close();
        } finally {
            ps.close();
        }
    }

    /**
     * Get the table SRID
     * @param dataSource data source
     * @param tableName table name, optionally prefixed with the owner
     * @param spatialColumn spatial column
     * @return the SRID if found; otherwise, 0.
     */
    public static int getTableSrid(String dataSource, String tableName, String spatialColumn){
        // Returns 0 for null arguments, no matching row, a NULL SRID or any exception, so callers
        // cannot tell these cases apart from a stored SRID of 0.
        if ( dataSource == null || tableName == null || spatialColumn == null) return 0;
        int Srid = 0;
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String query=null;
        try
        {
            conn = getDBConnection(dataSource, null);
            String user = conn.getMetaData().getUserName();
            String owner = user;
            String table = tableName;
            // The name is split at the first dot: SCOTT.ROADS gives owner SCOTT and table ROADS,
            // while plain ROADS takes the login user as owner. On Oracle all three values are
            // upper-cased before binding.
            int index = tableName.indexOf(".");
            if ( index > -1 ) {
                owner = tableName.substring(0, index);
                table = tableName.substring(index+1, tableName.length());
            }         
            if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") > -1) {
                query = "select srid from all_sdo_geom_metadata " +
                              "where table_name = :1 and column_name = :2 and owner = :3";
                st = conn.prepareStatement(query);
                st.setString(1, table.toUpperCase());
                st.setString(2, spatialColumn.toUpperCase());
                st.setString(3, owner.toUpperCase());
            }
            else { // non-Oracle database
                // The user-scoped view is queried by table name only, so the owner and spatial
                // column are ignored and the first matching row supplies the SRID.
                query = "select srid from user_sdo_geom_metadata " +
                              "where table_name = ?";
                st = conn.prepareStatement(query);
                st.setString(1, table.toUpperCase());
            }
            rs = st.executeQuery();
            if (rs.next()) {
                Srid = rs.getInt(1);
            }
         }
        catch (Exception ex)
        {
            return 0;
        }
        finally
        {
            if ( rs != null ) try {rs.close();} catch(Exception re) {}
            if ( st != null ) try {st.close();} catch(Exception re) {}
            if ( conn != null )
                try {closeDBConnection(conn, dataSource);} catch(Exception re) {}
        }
        return Srid;
    }


    /**
     * type is compared, ignoring case, with the SpatialTableMetadata kind constants, and a null
     * type asks for every kind. An unrecognised type returns null. Failures are logged and also
     * return null. The connection is released in finally either way.
     */
    public static SpatialTableMetadata[] getSpatialTablesMetadata(String datasrc, String type)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        SpatialTableMetadata[] tables = null;
        try {
               conn = getDBConnection(datasrc, null);
               if ( conn == null ) return null;
               if ( type == null )
                  tables = JDBCUtil.getSpatialTablesMetadata(conn);
               else if ( type.equalsIgnoreCase(SpatialTableMetadata.ANNOTATION_TYPE ))
                  tables = JDBCUtil.getAnnotationTextMetadata(conn);
               else if ( type.equalsIgnoreCase(SpatialTableMetadata.GEOMETRY_TYPE )) 
                  tables = JDBCUtil.getGeometryTablesMetadata(conn);
               else if ( type.equalsIgnoreCase(SpatialTableMetadata.GEORASTER_TYPE ))
                  tables = JDBCUtil.getGeoRasterTablesMetadata(conn);
               else if ( type.equalsIgnoreCase(SpatialTableMetadata.TOPOFEATURE_TYPE ))
                  tables = JDBCUtil.getTopologyTablesMetadata(conn);
        }catch (Exception e)
        {
            log.warning("Exception querying tables metadata: " + e.getMessage());
            return null;
        }
        finally{
            try { if(rs != null) rs.close(); } catch(SQLException se){}
            try { if(stmt != null) stmt.close();  } catch(SQLException se) { }
            try { if(conn != null) closeDBConnection(conn, datasrc); } catch(Exception se) { }
        }
        return tables;
    }

    /**
     * This dispatches on the SpatialModelMetadata network and topology constants in the same way:
     * null means all kinds, and an unrecognised type or any failure gives null.
     */
    public static SpatialModelMetadata[] getSpatialModelsMetadata(String datasrc, String type)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        SpatialModelMetadata[] models = null;
        try {
               conn = getDBConnection(datasrc, null);
               if ( conn == null ) return null;
               if ( type == null )
                  models = JDBCUtil.getSpatialModelsMetadata(conn);
               else if ( type.equalsIgnoreCase(SpatialModelMetadata.NETWORK_TYPE ))
                  models = JDBCUtil.getNetworkModelsMetadata(conn);
               else if ( type.equalsIgnoreCase(SpatialModelMetadata.TOPOLOGY_TYPE ))
                  models = JDBCUtil.getTopologyModelsMetadata(conn);
        }catch (Exception e)
        {
            log.warning("Exception querying tables metadata: " + e.getMessage());
            return null;
        }
        finally{
            try { if(rs != null) rs.close(); } catch(SQLException se){}
            try { if(stmt != null) stmt.close();  } catch(SQLException se) { }
            try { if(conn != null) closeDBConnection(conn, datasrc); } catch(Exception se) { }
        }
        return models;
    }

    // return attribute names and their types from a given table
    public static Hashtable<String, String> getTableAttributeNamesAndTypes(String datasrc, String table)
    {
        // Delegates to JDBCUtil.getAttributesAndJavaTypes with a null third argument and returns
        // its attribute-to-type table unchanged. Any failure is logged and returns null, and the
        // connection is always released.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        Hashtable<String, String> attrs = null;
        try {
               conn = getDBConnection(datasrc, null);
               if ( conn == null ) return null;
               attrs = JDBCUtil.getAttributesAndJavaTypes(conn, table, null);
        }catch (Exception e)
        {
            log.warning("Exception querying table attributes: " + e.getMessage());
            return null;
        }
        finally{
            try { if(rs != null) rs.close(); } catch(SQLException se){}
            try { if(stmt != null) stmt.close();  } catch(SQLException se) { }
            try { if(conn != null) closeDBConnection(conn, datasrc); } catch(Exception se) { }
        }
        return attrs;
    }

    /**
     * The return inside the try is computed first, and the finally block then releases the
     * connection before the caller receives the extent. Any failure is logged and returns null.
     */
    public static SpatialColumnExtent getSpatialColumnExtent(String datasrc, String table, String spatialColumn, String spatialType)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        Hashtable<String, String> attrs = null;
        try {
               conn = getDBConnection(datasrc, null);
               if ( conn == null ) return null;
               return JDBCUtil.getSpatialColumnExtent(conn, null, table, spatialColumn, spatialType);
        }catch (Exception e)
        {
            log.warning("Exception querying getSpatialColumnExtent: " + e.getMessage());
            return null;
        }
        finally{
            try { if(rs != null) rs.close(); } catch(SQLException se){}
            try { if(stmt != null) stmt.close();  } catch(SQLException se) { }
            try { if(conn != null) closeDBConnection(conn, datasrc); } catch(Exception se) { }
        }
    }
}
