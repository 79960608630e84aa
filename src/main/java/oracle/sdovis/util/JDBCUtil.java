/*
 * Converts JDBC values into the engine's geometry and annotation objects, reads the spatial
 * dictionary views into metadata objects, and creates tables with their geometry metadata. Column
 * values pass through a STRUCT conversion before a loader decodes them. Each dictionary reader
 * follows one pattern: resolve the owner (the name's qualifier, else the current schema), bind it,
 * walk the rows, then close the result set and statement in a finally block.
 * getSpatialTablesMetadata and getSpatialModelsMetadata combine several readers and treat all of
 * them except the geometry reader as optional.
 */
package oracle.sdovis.util;

import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.NetworkMetadata;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialModelMetadata;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * JDBC helpers of the engine: reading geometry, annotation text and LOB values, the spatial
 * dictionary (geometry, annotation text, GeoRaster, topology and network metadata), table
 * attributes, and creating tables with their geometry metadata. Table and column names are
 * upper-cased unless quoted, as the dictionary stores them; a name may carry its owner
 * (OWNER.TABLE). Values are always bound as parameters; names are checked to be plain SQL
 * identifiers before they go into a statement.
 */
public class JDBCUtil
{
    /**
     * Shared by addOptional, which logs missing dictionaries at FINEST, and getIndexTableName,
     * which logs lookup failures at WARNING.
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    // ---- values ----

    /** A collection parameter as a database array of its collection type. */
    public static Array createSQLArray(ArrayParameter param, Connection conn) throws SQLException
    {
        // The descriptor is resolved by type name through the connection, so the name must be a
        // collection type the connected schema can see, or the call fails with SQLException.
        ArrayDescriptor desc = ArrayDescriptor.createDescriptor(param.getTypeName(), conn);
        return new ARRAY(desc, conn, param.getValue());
    }

    /** The object value of a column as a STRUCT; null for SQL NULL. */
    public static STRUCT getOracleSTRUCT(ResultSet rs, int column) throws SQLException
    {
        // Hands the raw column object to the spatial library's helper of the same name, which
        // produces the STRUCT form.
        return oracle.spatial.util.JDBCUtil.getOracleSTRUCT(rs.getObject(column));
    }

    /** A CLOB read from a result set as the driver's CLOB class; null stays null. */
    public static CLOB safeCastCLOB(Clob clob) throws SQLException
    {
        // A null or an existing driver CLOB is returned as it is. Any other Clob is copied in
        // full: getSubString positions are 1-based, so reading from 1 for length() characters
        // takes the whole text into a CLOB built without a connection.
        if (clob == null || clob instanceof CLOB)
            return (CLOB) clob;
        return new CLOB(clob.getSubString(1L, (int) clob.length()), null);
    }

    /**
     * The geometry in a column of the current row; null for SQL NULL. With fastUnpickle a stored
     * byte image is read as well as an object value.
     */
    public static JSDOGeometry loadGeometry(ResultSet rs, int column, boolean fastUnpickle)
        throws SQLException
    {
        // The driver may return either a byte image or an object value for the column, and the
        // runtime type decides which decoder runs.
        Object o = rs.getObject(column);
        if (o == null)
            return null;
        // A byte image is decoded directly, whether or not fastUnpickle was asked for.
        if (o instanceof byte[])
            return fromImage((byte[]) o);
        // An object value is turned into a STRUCT, loaded as a JGeometry, and then recast into the
        // engine's geometry class.
        return JSDOGeometry.recast(JGeometry.load(oracle.spatial.util.JDBCUtil.getOracleSTRUCT(o)));
    }

    /**
     * Gives callers a single exception type: a decode failure that is not already an SQLException
     * is wrapped in one, with the original kept as its cause.
     */
    private static JSDOGeometry fromImage(byte[] image) throws SQLException
    {
        try
        {
            return JSDOGeometry.loadFromDB(image);
        }
        catch (SQLException e)
        {
            // Rethrown before the general catch below so that an SQLException is not wrapped a
            // second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException("Invalid geometry image: " + e.getMessage(), e);
        }
    }

    /** A geometry stored as its byte image (the embedded Java database stores them so). */
    public static JSDOGeometry loadGeometryFromJavaDB(ResultSet rs, int column) throws SQLException
    {
        // getBytes returns null for SQL NULL, which becomes a null geometry without calling the
        // decoder.
        byte[] image = rs.getBytes(column);
        return (image == null) ? null : fromImage(image);
    }

    /** The annotation text in a column of the current row; null for SQL NULL. */
    public static AnnotationText loadAnnotationText(ResultSet rs, String column) throws SQLException
    {
        // The column is looked up by its label, unlike loadGeometry, which takes a column index.
        Object o = rs.getObject(column);
        if (o == null)
            return null;
        return AnnotationText.load(oracle.spatial.util.JDBCUtil.getOracleSTRUCT(o));
    }

    // ---- names ----

    /** Dictionary form of a name: unquoted names are upper case. */
    static String dictName(String name)
    {
        if (name == null)
            return null;
        name = name.trim();
        // Quoted names keep their case, so "Roads" becomes Roads while roads becomes ROADS. The
        // length check keeps a lone double quote from reaching substring(1, 0), which would throw,
        // so that quote is upper-cased instead.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            return name.substring(1, name.length() - 1);
        return name.toUpperCase();
    }

    /** {owner or null, table} of a possibly owner-qualified name. */
    private static String[] splitName(String table)
    {
        // Trimmed first so that surrounding blanks do not shift the quote and dot positions found
        // below.
        String t = table.trim();
        // For a quoted owner, the search looks for the closing quote followed by a dot, and +1
        // moves to the dot. For "My Own".roads this gives 8 and the result {My Own, ROADS}. When
        // no such pair exists, -1+1 = 0 fails the test below, and the whole text is taken as the
        // table name.
        int dot = t.startsWith("\"") ? t.indexOf("\".", 1) + 1 : t.indexOf('.');
        if (dot > 0)
            return new String[] { dictName(t.substring(0, dot)), dictName(t.substring(dot + 1)) };
        return new String[] { null, dictName(t) };
    }

    /** Checks that a name can go into a statement as an identifier. */
    private static String checkIdentifier(String name) throws SQLException
    {
        // Accepts one name or owner.name, where each part is either a letter followed by letters,
        // digits, _, $ or #, or any text in double quotes without a quote inside. So scott.roads
        // passes, while 1abc, a b and a;b throw.
        if (name == null || !name.trim().matches("(\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*)(\\.(\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*))?"))
            throw new SQLException("Invalid SQL name: " + name);
        return name.trim();
    }

    private static String currentUser(Connection conn) throws SQLException
    {
        // Prefers the session's current schema and falls back to the login user name from the
        // driver metadata.
        String user = Util.getCurrentSchema(conn, null);
        if (user == null)
            user = conn.getMetaData().getUserName();
        // Upper-cased so that it compares equal to the owner values the dictionary views store.
        return (user == null) ? null : user.toUpperCase();
    }

    /**
     * Each close has its own try block so that a failure closing the result set still lets the
     * statement close. Close failures are ignored, so they never replace the exception or result
     * of the caller.
     */
    private static void close(ResultSet rs, Statement st)
    {
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (SQLException e)
        {
        }
        try
        {
            if (st != null)
                st.close();
        }
        catch (SQLException e)
        {
        }
    }

    // ---- spatial dictionary ----

    /** Geometry, annotation text, GeoRaster and topology feature tables of the user. */
    public static SpatialTableMetadata[] getSpatialTablesMetadata(Connection conn) throws SQLException
    {
        // Annotation columns are read first because their keys are needed to filter the geometry
        // list below.
        ArrayList<SpatialTableMetadata> all = new ArrayList<SpatialTableMetadata>();
        ArrayList<SpatialTableMetadata> annotations = new ArrayList<SpatialTableMetadata>();
        // A failure here, for example a database without the annotation view, leaves the list
        // empty instead of failing the whole call.
        addOptional(annotations, JDBCUtil::getAnnotationTextMetadata, conn, "annotation text");
        Set<String> annotationKeys = new HashSet<String>();
        for (SpatialTableMetadata m : annotations)
            annotationKeys.add(m.getName() + "." + m.getSpatialColumn());
        // annotation text columns are registered in the geometry metadata too
        for (SpatialTableMetadata m : getGeometryTablesMetadata(conn))
        {
            // Any annotation column also found in the geometry list is dropped there, so it
            // appears once, with the annotation type.
            if (!annotationKeys.contains(m.getName() + "." + m.getSpatialColumn()))
                all.add(m);
        }
        // The result order is geometry, then annotation text, then GeoRaster, then topology
        // entries.
        all.addAll(annotations);
        addOptional(all, JDBCUtil::getGeoRasterTablesMetadata, conn, "GeoRaster");
        addOptional(all, JDBCUtil::getTopologyTablesMetadata, conn, "topology");
        return all.toArray(new SpatialTableMetadata[all.size()]);
    }

    /**
     * Lets method references that throw SQLException be passed to addOptional. A standard
     * functional interface could not throw a checked exception.
     */
    private interface MetadataQuery<T>
    {
        T[] run(Connection conn) throws SQLException;
    }

    /** Adds what a dictionary query finds; a dictionary the database does not have adds nothing. */
    private static <T> void addOptional(List<T> all, MetadataQuery<? extends T> query, Connection conn,
                                        String what)
    {
        try
        {
            // run returns the whole array or throws, so each query adds either all of its rows or
            // none.
            all.addAll(Arrays.asList(query.run(conn)));
        }
        catch (SQLException e)
        {
            // The exception is logged at the lowest level and not rethrown, so callers cannot tell
            // an absent dictionary from an empty one.
            log.finest("No " + what + " metadata: " + e.getMessage());
        }
    }

    /** The geometry columns registered in USER_SDO_GEOM_METADATA, with SRID and dimensions. */
    public static SpatialTableMetadata[] getGeometryTablesMetadata(Connection conn) throws SQLException
    {
        // The USER_ view has no owner column, so every entry gets the current user as its owner.
        String owner = currentUser(conn);
        ArrayList<SpatialTableMetadata> list = new ArrayList<SpatialTableMetadata>();
        PreparedStatement st = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, DIMINFO, SRID FROM USER_SDO_GEOM_METADATA " +
            "ORDER BY TABLE_NAME, COLUMN_NAME");
        ResultSet rs = null;
        try
        {
            rs = st.executeQuery();
            while (rs.next())
            {
                SpatialTableMetadata m = new SpatialTableMetadata();
                m.setOwner(owner);
                m.setName(rs.getString(1));
                m.setSpatialColumn(rs.getString(2));
                m.setType(SpatialTableMetadata.GEOMETRY_TYPE);
                // DIMINFO arrives as a JDBC Array of SDO_DIM_ELEMENT structs. Anything else,
                // including NULL, adds no dimensions.
                addDimensions(m, rs.getObject(3));
                // getInt returns 0 when SRID is NULL, so 0 stands for "no SRID".
                m.setSRID(rs.getInt(4));
                list.add(m);
            }
        }
        finally
        {
            close(rs, st);
        }
        return list.toArray(new SpatialTableMetadata[list.size()]);
    }

    /** Adds the SDO_DIM_ELEMENTs (name, lower bound, upper bound, tolerance) of a DIMINFO. */
    private static void addDimensions(SpatialTableMetadata m, Object diminfo) throws SQLException
    {
        if (!(diminfo instanceof Array))
            return;
        // getArray copies the elements into a Java Object array, one per dimension.
        Object[] dims = (Object[]) ((Array) diminfo).getArray();
        for (Object d : dims)
        {
            // Non-struct elements, such as null entries, are skipped instead of failing the whole
            // table.
            if (!(d instanceof Struct))
                continue;
            Object[] a = ((Struct) d).getAttributes();
            // The struct attributes come in declaration order: dimension name, lower bound, upper
            // bound, tolerance. Bounds that are not numbers become NaN.
            m.addDimensionInfo(new DimensionInfo((String) a[0], number(a[1]), number(a[2]),
                                                 number(a[3])));
        }
    }

    private static double number(Object o)
    {
        // Any Number subclass the driver returns (BigDecimal, Double ...) is accepted; anything
        // else, including null, gives NaN.
        return (o instanceof Number) ? ((Number) o).doubleValue() : Double.NaN;
    }

    /** The annotation text columns of the user. */
    public static SpatialTableMetadata[] getAnnotationTextMetadata(Connection conn) throws SQLException
    {
        // Null table and column select every annotation column of the current user.
        return readAnnotationTextMetadata(conn, null, null).toArray(new SpatialTableMetadata[0]);
    }

    /** The annotation text metadata of one column, or null when there is none. */
    public static AnnotationTextMetadata getAnnotationTextMetadata(Connection conn, String table,
                                                                   String column)
        throws SQLException
    {
        List<AnnotationTextMetadata> l = readAnnotationTextMetadata(conn, table, column);
        // Only the first row of the ordered result is used.
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<AnnotationTextMetadata> readAnnotationTextMetadata(Connection conn,
                                                                           String table,
                                                                           String column)
        throws SQLException
    {
        String owner = currentUser(conn);
        String name = null;
        if (table != null)
        {
            // An owner qualifier in the table name replaces the current user, so scott.roads is
            // looked up under SCOTT.
            String[] on = splitName(table);
            if (on[0] != null)
                owner = on[0];
            name = on[1];
        }
        // The statement takes 1 parameter without a table name and 3 with one, and the binds below
        // follow the same condition.
        String sql = "SELECT TABLE_NAME, COLUMN_NAME, TEXT_EXPRESSION, TEXT_ATTRIBUTES, MAP_BASE_SCALE " +
                     "FROM ALL_ANNOTATION_TEXT_METADATA WHERE OWNER = ?" +
                     (name != null ? " AND TABLE_NAME = ? AND COLUMN_NAME = ?" : "") +
                     " ORDER BY TABLE_NAME, COLUMN_NAME";
        ArrayList<AnnotationTextMetadata> list = new ArrayList<AnnotationTextMetadata>();
        PreparedStatement st = conn.prepareStatement(sql);
        ResultSet rs = null;
        try
        {
            st.setString(1, owner);
            if (name != null)
            {
                st.setString(2, name);
                // A null column binds SQL NULL, and = NULL matches no row, so the result is then
                // null.
                st.setString(3, dictName(column));
            }
            rs = st.executeQuery();
            while (rs.next())
            {
                AnnotationTextMetadata m = new AnnotationTextMetadata();
                m.setOwner(owner);
                m.setName(rs.getString(1));
                m.setSpatialColumn(rs.getString(2));
                m.setType(SpatialTableMetadata.ANNOTATION_TYPE);
                m.setTextExpression(rs.getString(3));
                m.setTextAttributes(rs.getString(4));
                // Checked with getObject first because getDouble returns 0 for NULL, which would
                // set a zero scale instead of leaving it unset.
                if (rs.getObject(5) != null)
                    m.setMapBaseScale(rs.getDouble(5));
                list.add(m);
            }
        }
        finally
        {
            close(rs, st);
        }
        // Runs after the result set is closed, one query per column. The name passed is
        // owner-qualified, so getSRID reads ALL_SDO_GEOM_METADATA for that owner.
        for (AnnotationTextMetadata m : list)
            m.setSRID((int) getSRID(conn, m.getOwner() + "." + m.getName(), m.getSpatialColumn(),
                                    SpatialTableMetadata.ANNOTATION_TYPE));
        return list;
    }

    /** The GeoRaster columns of the user. */
    public static SpatialTableMetadata[] getGeoRasterTablesMetadata(Connection conn) throws SQLException
    {
        // GeoRaster rows carry no SRID column, so readTables leaves the SRID unset. DISTINCT
        // collapses repeated table/column pairs into one entry.
        return readTables(conn,
            "SELECT DISTINCT TABLE_NAME, COLUMN_NAME FROM ALL_SDO_GEOR_SYSDATA WHERE OWNER = ? " +
            "ORDER BY TABLE_NAME", SpatialTableMetadata.GEORASTER_TYPE);
    }

    /** The topology feature columns of the user's tables. */
    public static SpatialTableMetadata[] getTopologyTablesMetadata(Connection conn) throws SQLException
    {
        // The third selected column makes readTables set the SRID. Rows are filtered by the
        // feature table's owner, not by the topology owner.
        return readTables(conn,
            "SELECT DISTINCT TABLE_NAME, COLUMN_NAME, SRID FROM ALL_SDO_TOPO_METADATA " +
            "WHERE TABLE_OWNER = ? ORDER BY TABLE_NAME", SpatialTableMetadata.TOPOFEATURE_TYPE);
    }

    private static SpatialTableMetadata[] readTables(Connection conn, String sql, String type)
        throws SQLException
    {
        String owner = currentUser(conn);
        ArrayList<SpatialTableMetadata> list = new ArrayList<SpatialTableMetadata>();
        PreparedStatement st = conn.prepareStatement(sql);
        ResultSet rs = null;
        try
        {
            // Both queries passed here have exactly one parameter, the owner.
            st.setString(1, owner);
            rs = st.executeQuery();
            // The SRID is read only when the query selects more than two columns, and it is then
            // always the third.
            boolean hasSrid = rs.getMetaData().getColumnCount() > 2;
            while (rs.next())
            {
                SpatialTableMetadata m = new SpatialTableMetadata();
                m.setOwner(owner);
                m.setName(rs.getString(1));
                m.setSpatialColumn(rs.getString(2));
                m.setType(type);
                if (hasSrid)
                    m.setSRID(rs.getInt(3));
                list.add(m);
            }
        }
        finally
        {
            close(rs, st);
        }
        return list.toArray(new SpatialTableMetadata[list.size()]);
    }

    /** The networks and topologies of the user. */
    public static SpatialModelMetadata[] getSpatialModelsMetadata(Connection conn) throws SQLException
    {
        ArrayList<SpatialModelMetadata> all = new ArrayList<SpatialModelMetadata>();
        // Networks come first, then topology layers. Either query may fail without affecting the
        // other.
        addOptional(all, JDBCUtil::getNetworkModelsMetadata, conn, "network");
        addOptional(all, JDBCUtil::getTopologyModelsMetadata, conn, "topology");
        return all.toArray(new SpatialModelMetadata[all.size()]);
    }

    /** The networks of the user (USER_SDO_NETWORK_METADATA). */
    public static SpatialModelMetadata[] getNetworkModelsMetadata(Connection conn) throws SQLException
    {
        String owner = currentUser(conn);
        ArrayList<SpatialModelMetadata> list = new ArrayList<SpatialModelMetadata>();
        PreparedStatement st = conn.prepareStatement(
            "SELECT * FROM USER_SDO_NETWORK_METADATA ORDER BY NETWORK");
        ResultSet rs = null;
        try
        {
            rs = st.executeQuery();
            while (rs.next())
            {
                NetworkMetadata m = new NetworkMetadata();
                m.setNetworkOwner(owner);
                m.setNetworkName(rs.getString("network"));
                // getInt returns 0 for a NULL network id or hierarchy level.
                m.setNetworkId(rs.getInt("network_id"));
                m.setNetworkCategory(rs.getString("network_category"));
                m.setGeometryType(rs.getString("geometry_type"));
                m.setNetworkType(rs.getString("network_type"));
                m.setNumberOfHierarchyLevels(rs.getInt("no_of_hierarchy_levels"));
                m.setLRSTable(rs.getString("lrs_table_name"));
                m.setLRSGeometryColumn(rs.getString("lrs_geom_column"));
                m.setNodeTable(rs.getString("node_table_name"));
                m.setNodeGeometryColumn(rs.getString("node_geom_column"));
                m.setNodeCostColumn(rs.getString("node_cost_column"));
                m.setLinkTable(rs.getString("link_table_name"));
                m.setLinkGeometryColumn(rs.getString("link_geom_column"));
                m.setLinkDirection(rs.getString("link_direction"));
                m.setLinkCostColumn(rs.getString("link_cost_column"));
                m.setPathTable(rs.getString("path_table_name"));
                m.setPathGeometryColumn(rs.getString("path_geom_column"));
                m.setPathLinkTable(rs.getString("path_link_table_name"));
                list.add(m);
            }
        }
        finally
        {
            close(rs, st);
        }
        return list.toArray(new SpatialModelMetadata[list.size()]);
    }

    /** The topology feature layers of the user's topologies (one entry per layer). */
    public static SpatialModelMetadata[] getTopologyModelsMetadata(Connection conn) throws SQLException
    {
        String owner = currentUser(conn);
        ArrayList<SpatialModelMetadata> list = new ArrayList<SpatialModelMetadata>();
        PreparedStatement st = conn.prepareStatement(
            "SELECT * FROM ALL_SDO_TOPO_METADATA WHERE OWNER = ? ORDER BY TOPOLOGY, TG_LAYER_ID");
        ResultSet rs = null;
        try
        {
            st.setString(1, owner);
            rs = st.executeQuery();
            while (rs.next())
            {
                TopologyMetadata m = new TopologyMetadata();
                // The owner comes from the row, although the query already restricts it to the
                // current user.
                m.setTopologyOwner(rs.getString("owner"));
                m.setTopology(rs.getString("topology"));
                m.setTopologyId(rs.getInt("topology_id"));
                m.setTolerance(rs.getDouble("tolerance"));
                m.setSrid(rs.getLong("srid"));
                m.setNodeSequence(rs.getString("node_sequence"));
                m.setEdgeSequence(rs.getString("edge_sequence"));
                m.setFaceSequence(rs.getString("face_sequence"));
                m.setTopoGeometrySequence(rs.getString("tg_sequence"));
                m.setDigitsRightOfDecimal(rs.getInt("digits_right_of_decimal"));
                m.setFeatureTable(rs.getString("table_name"));
                m.setTopoColumn(rs.getString("column_name"));
                m.setTopoLayerId(rs.getInt("tg_layer_id"));
                m.setTopoLayerType(rs.getString("tg_layer_type"));
                m.setTopoLayerLevel(rs.getInt("tg_layer_level"));
                m.setChildLayerId(rs.getInt("child_layer_id"));
                m.setFeatureTableOwner(rs.getString("table_owner"));
                list.add(m);
            }
        }
        finally
        {
            close(rs, st);
        }
        return list.toArray(new SpatialModelMetadata[list.size()]);
    }

    /** The spatial index table of a (topology feature) column, or null when it has none. */
    public static String getIndexTableName(Connection conn, String table, String owner,
                                           String column)
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            String[] on = splitName(table);
            // Owner precedence: the name's qualifier, then the owner argument in dictionary form,
            // then the current user. So getIndexTableName(conn, "roads", null, "geom") searches
            // the current schema.
            String tabOwner = (on[0] != null) ? on[0] : (owner != null ? dictName(owner) : currentUser(conn));
            st = conn.prepareStatement(
                "SELECT SDO_INDEX_TABLE FROM ALL_SDO_INDEX_INFO WHERE TABLE_OWNER = ? " +
                "AND TABLE_NAME = ? AND COLUMN_NAME = ?");
            st.setString(1, tabOwner);
            st.setString(2, on[1]);
            st.setString(3, dictName(column));
            rs = st.executeQuery();
            if (rs.next())
                return tabOwner + "." + rs.getString(1);
            return null;
        }
        catch (SQLException e)
        {
            // Any SQL failure is logged and turned into null, so this method never throws.
            log.log(Level.WARNING, "Unable to find the index table of " + table + "." + column, e);
            return null;
        }
        finally
        {
            close(rs, st);
        }
    }

    /** The SRID registered for a spatial column; 0 when it has none. */
    public static long getSRID(Connection conn, String table, String column, String spatialType)
        throws SQLException
    {
        String[] on = splitName(table);
        PreparedStatement st;
        // Topology feature columns keep their SRID in the topology metadata and are matched by the
        // feature table's owner, which defaults to the current user.
        if (SpatialTableMetadata.TOPOFEATURE_TYPE.equalsIgnoreCase(spatialType))
        {
            st = conn.prepareStatement("SELECT SRID FROM ALL_SDO_TOPO_METADATA WHERE TABLE_OWNER = ? " +
                                       "AND TABLE_NAME = ? AND COLUMN_NAME = ?");
            st.setString(1, on[0] != null ? on[0] : currentUser(conn));
            st.setString(2, on[1]);
            st.setString(3, dictName(column));
        }
        else if (on[0] != null)
        {
            // A qualified name reads the ALL_ view filtered by owner.
            st = conn.prepareStatement("SELECT SRID FROM ALL_SDO_GEOM_METADATA WHERE OWNER = ? " +
                                       "AND TABLE_NAME = ? AND COLUMN_NAME = ?");
            st.setString(1, on[0]);
            st.setString(2, on[1]);
            st.setString(3, dictName(column));
        }
        else
        {
            // An unqualified name reads the USER_ view, which has no owner column.
            st = conn.prepareStatement("SELECT SRID FROM USER_SDO_GEOM_METADATA WHERE " +
                                       "TABLE_NAME = ? AND COLUMN_NAME = ?");
            st.setString(1, on[1]);
            st.setString(2, dictName(column));
        }
        ResultSet rs = null;
        try
        {
            rs = st.executeQuery();
            // 0 when no row matches. getLong also gives 0 for a NULL SRID.
            return rs.next() ? rs.getLong(1) : 0L;
        }
        finally
        {
            close(rs, st);
        }
    }

    /** Whether an SRID is a geodetic (longitude/latitude) coordinate system. */
    public static boolean isGeodeticSRID(Connection conn, long srid) throws SQLException
    {
        // Non-positive SRIDs are treated as "no coordinate system" and are never queried.
        if (srid <= 0)
            return false;
        PreparedStatement st = conn.prepareStatement("SELECT WKTEXT FROM MDSYS.CS_SRS WHERE SRID = ?");
        ResultSet rs = null;
        try
        {
            st.setLong(1, srid);
            rs = st.executeQuery();
            if (!rs.next())
                return false;
            String wkt = rs.getString(1);
            // The WKT of a geographic coordinate system begins with GEOGCS. The text is trimmed
            // and upper-cased first, so leading blanks or case do not matter.
            return wkt != null && wkt.trim().toUpperCase().startsWith("GEOGCS");
        }
        finally
        {
            close(rs, st);
        }
    }

    /**
     * The extent {xmin, ymin, xmax, ymax} of the data in a spatial column: the union of the
     * bounds of its geometries (of the envelopes for annotation text). Null when the column has
     * no data.
     */
    public static SpatialColumnExtent getSpatialColumnExtent(Connection conn, String owner,
                                                             String table, String column,
                                                             String spatialType)
        throws SQLException
    {
        String tab = checkIdentifier(table);
        String col = checkIdentifier(column);
        // The owner is prefixed only when the table is not already qualified. For example, owner
        // scott and table roads give scott.roads, while owner scott and table hr.roads keep
        // hr.roads.
        if (owner != null && tab.indexOf('.') < 0)
            tab = checkIdentifier(owner) + "." + tab;
        boolean annotation = SpatialTableMetadata.ANNOTATION_TYPE.equalsIgnoreCase(spatialType);
        double[] ext = null;
        int srid = 0;
        Statement st = conn.createStatement();
        ResultSet rs = null;
        try
        {
            // Reads every row of the column and computes the extent in Java, so the cost grows
            // with the size of the table.
            rs = st.executeQuery("SELECT " + col + " FROM " + tab);
            while (rs.next())
            {
                Object o = rs.getObject(1);
                if (o == null)
                    continue;
                STRUCT s = oracle.spatial.util.JDBCUtil.getOracleSTRUCT(o);
                // For annotation text, the envelope geometry is used, so the extent covers the
                // text boxes.
                JGeometry g = annotation ? AnnotationText.load(s).getEnvelope() : JGeometry.load(s);
                if (g == null)
                    continue;
                double[] mbr = g.getMBR();
                if (mbr == null || mbr.length < 4)
                    continue;
                // An MBR lists all minimums and then all maximums, and d is the number of
                // dimensions. For a 3-D box of length 6, d is 3, xmax is mbr[3] and ymax is
                // mbr[4].
                int d = mbr.length / 2;
                if (ext == null)
                {
                    // The first usable geometry seeds the extent and supplies the SRID. Later
                    // geometries only widen the box.
                    ext = new double[] { mbr[0], mbr[1], mbr[d], mbr[d + 1] };
                    srid = g.getSRID();
                }
                else
                {
                    ext[0] = Math.min(ext[0], mbr[0]);
                    ext[1] = Math.min(ext[1], mbr[1]);
                    ext[2] = Math.max(ext[2], mbr[d]);
                    ext[3] = Math.max(ext[3], mbr[d + 1]);
                }
            }
        }
        finally
        {
            close(rs, st);
        }
        // Null when every row was NULL or gave no usable MBR, including when the table is empty.
        if (ext == null)
            return null;
        SpatialColumnExtent sce = new SpatialColumnExtent();
        // Records the table and column as the caller passed them, not the owner-prefixed form used
        // in the query.
        sce.setTableName(table);
        sce.setColumnName(column);
        sce.setSRID(srid);
        sce.setExtent(ext);
        return sce;
    }

    // ---- table attributes ----

    /** Column names and JDBC types of a table, in column order: {name, type, type name, ...}. */
    private static List<Object[]> columns(Connection conn, String table) throws SQLException
    {
        String[] on = splitName(table);
        // An owner qualifier selects that schema; otherwise the current user's schema is used.
        String owner = (on[0] != null) ? on[0] : currentUser(conn);
        List<Object[]> cols = columns(conn.getMetaData(), owner, on[1]);
        if (cols.isEmpty() && on[0] == null)
        {
            // a table of another schema visible without owner
            cols = columns(conn.getMetaData(), null, on[1]);
        }
        return cols;
    }

    private static List<Object[]> columns(DatabaseMetaData md, String owner, String table)
        throws SQLException
    {
        List<Object[]> cols = new ArrayList<Object[]>();
        // The table name is a LIKE pattern for getColumns, and the null column pattern returns
        // every column.
        ResultSet rs = md.getColumns(null, owner, table, null);
        try
        {
            while (rs.next())
            {
                // Each column becomes an entry of {name, JDBC type, type name, size, decimal
                // digits, nullability}, which is indexed as c[0] to c[5] elsewhere.
                cols.add(new Object[] { rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                                        rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                                        rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") });
            }
        }
        finally
        {
            rs.close();
        }
        return cols;
    }

    /** The Java type name of a scalar column type; null for other (complex) types. */
    private static String javaType(int sqlType, int precision, int scale)
    {
        switch (sqlType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
            return "Short";
        case Types.INTEGER:
            return "Integer";
        case Types.BIGINT:
            return "Long";
        case Types.REAL:
        case Types.FLOAT:
            return "Float";
        case Types.DOUBLE:
            return "Double";
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Whole numbers with up to 9 digits fit an int, and those with up to 18 digits fit a
            // long. For example, NUMBER(9,0) maps to Integer, NUMBER(12,0) to Long, NUMBER(10,2)
            // to Double, and NUMBER with no precision (reported as 0) to Double.
            if (scale == 0 && precision > 0 && precision <= 9)
                return "Integer";
            if (scale == 0 && precision > 9 && precision <= 18)
                return "Long";
            return "Double";
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
            return "String";
        case Types.DATE:
            return "Date";
        case Types.TIME:
            return "Time";
        case Types.TIMESTAMP:
            return "Timestamp";
        default:
            // Null marks a type that is not scalar. getAttributesAndJavaTypes and
            // getNonComplexAttributes rely on it to skip or reclassify the column.
            return null;
        }
    }

    /**
     * The attributes of a table with their Java type names (String, Integer, Double, Date ...;
     * JGeometry for geometry columns, AnnotationText for annotation text columns). Other complex
     * columns are left out.
     */
    public static Hashtable<String, String> getAttributesAndJavaTypes(Connection conn, String table,
                                                                    String spatialColumn)
        throws SQLException
    {
        Set<String> geomColumns = new HashSet<String>();
        // The given spatial column counts as geometry even when it is not registered in the
        // geometry metadata.
        if (spatialColumn != null)
            geomColumns.add(dictName(spatialColumn));
        for (String g : getGeometryAttributes(conn, table))
            geomColumns.add(g);
        Hashtable<String, String> types = new Hashtable<String, String>();
        for (Object[] c : columns(conn, table))
        {
            String name = (String) c[0];
            // The type name is upper-cased for the substring tests below. A missing type name
            // becomes empty so that indexOf cannot fail.
            String typeName = (c[2] == null) ? "" : ((String) c[2]).toUpperCase();
            String jt = javaType((Integer) c[1], (Integer) c[3], (Integer) c[4]);
            // The annotation test comes first, so it overrides any scalar mapping. Geometry is
            // chosen only for columns that have no scalar mapping.
            if (typeName.indexOf("ANNOTATION") >= 0)
                jt = "AnnotationText";
            else if (jt == null && (geomColumns.contains(name) || typeName.indexOf("SDO_GEOMETRY") >= 0))
                jt = "JGeometry";
            // Columns that are neither scalar, annotation nor geometry are left out of the table.
            if (jt != null)
                types.put(name, jt);
        }
        return types;
    }

    /**
     * The scalar (number, text, date and time) attributes of a table, in column order; with
     * includeLOBs character and binary large objects too.
     */
    public static String[] getNonComplexAttributes(Connection conn, String table,
                                                   boolean includeLOBs)
        throws SQLException
    {
        ArrayList<String> names = new ArrayList<String>();
        for (Object[] c : columns(conn, table))
        {
            int t = (Integer) c[1];
            // A column is kept when it maps to a Java type, or when it is a CLOB, BLOB or NCLOB
            // and LOBs were asked for.
            if (javaType(t, (Integer) c[3], (Integer) c[4]) != null ||
                (includeLOBs && (t == Types.CLOB || t == Types.BLOB || t == Types.NCLOB)))
                names.add((String) c[0]);
        }
        return names.toArray(new String[names.size()]);
    }

    /** The columns of a table declared NOT NULL. */
    public static String[] getNonNullAttributes(Connection conn, String table) throws SQLException
    {
        ArrayList<String> names = new ArrayList<String>();
        for (Object[] c : columns(conn, table))
        {
            // Columns whose nullability is unknown count as nullable and are not returned.
            if ((Integer) c[5] == DatabaseMetaData.columnNoNulls)
                names.add((String) c[0]);
        }
        return names.toArray(new String[names.size()]);
    }

    /** The geometry columns of a table registered in the geometry metadata. */
    public static String[] getGeometryAttributes(Connection conn, String table) throws SQLException
    {
        String[] on = splitName(table);
        PreparedStatement st;
        // A qualified name reads the ALL_ view by owner; otherwise the USER_ view is read.
        if (on[0] != null)
        {
            st = conn.prepareStatement("SELECT COLUMN_NAME FROM ALL_SDO_GEOM_METADATA WHERE OWNER = ? " +
                                       "AND TABLE_NAME = ? ORDER BY COLUMN_NAME");
            st.setString(1, on[0]);
            st.setString(2, on[1]);
        }
        else
        {
            st = conn.prepareStatement("SELECT COLUMN_NAME FROM USER_SDO_GEOM_METADATA WHERE " +
                                       "TABLE_NAME = ? ORDER BY COLUMN_NAME");
            st.setString(1, on[1]);
        }
        // strings runs the statement and closes it, so the statement is not leaked on either path.
        return strings(st);
    }

    /** The first column of the rows a statement selects; the statement is closed. */
    private static String[] strings(PreparedStatement st) throws SQLException
    {
        ArrayList<String> names = new ArrayList<String>();
        ResultSet rs = null;
        try
        {
            rs = st.executeQuery();
            // Each row contributes the value of its first column, in the statement's order.
            while (rs.next())
                names.add(rs.getString(1));
        }
        finally
        {
            close(rs, st);
        }
        return names.toArray(new String[names.size()]);
    }

    /** Whether a row of the table has the given value in the attribute. */
    public static boolean tableValueExists(Connection conn, String table, String attribute,
                                           String value)
        throws SQLException
    {
        // The table and column names are checked and placed in the SQL text, and the value is
        // bound as a string parameter.
        PreparedStatement st = conn.prepareStatement("SELECT 1 FROM " + checkIdentifier(table) +
                                                     " WHERE " + checkIdentifier(attribute) + " = ?");
        ResultSet rs = null;
        try
        {
            st.setString(1, value);
            rs = st.executeQuery();
            // True as soon as any row matches; the rows are not counted.
            return rs.next();
        }
        finally
        {
            close(rs, st);
        }
    }

    /** The names of the edit sessions of an editor (USER_SDO_EDIT_SESSIONS). */
    public static String[] getEditorSessionNames(Connection conn, String editor) throws SQLException
    {
        PreparedStatement st = conn.prepareStatement(
            "SELECT NAME FROM USER_SDO_EDIT_SESSIONS WHERE EDITOR = ? ORDER BY NAME");
        // Bound before strings runs the query. A null editor matches no row.
        st.setString(1, editor);
        return strings(st);
    }

    // ---- creating tables ----

    /**
     * Creates a table: one column per name with its SQL type, NOT NULL where isNull is false,
     * and the primary key when pk is given.
     */
    public static boolean createTable(Connection conn, String table, String[] names, String[] types,
                                      boolean[] isNull, String pk)
        throws SQLException
    {
        StringBuffer sql = new StringBuffer("CREATE TABLE ").append(checkIdentifier(table)).append(" (");
        // names and types are read by the same index, so types must have at least as many entries
        // as names.
        for (int i = 0; i < names.length; i++)
        {
            // Only letters, digits, _, ., blanks, parentheses and commas are allowed, which is
            // enough for forms such as VARCHAR2(40) or NUMBER(10,2). Anything else throws before
            // any SQL is run.
            if (!types[i].matches("[A-Za-z0-9_. (),]+"))
                throw new SQLException("Invalid SQL type: " + types[i]);
            if (i > 0)
                sql.append(", ");
            sql.append(checkIdentifier(names[i])).append(' ').append(types[i]);
            // A null or shorter isNull array leaves the remaining columns nullable.
            if (isNull != null && i < isNull.length && !isNull[i])
                sql.append(" NOT NULL");
        }
        // A blank key is skipped. The key must pass checkIdentifier, so a comma-separated list of
        // columns is rejected.
        if (pk != null && pk.trim().length() > 0)
            sql.append(", PRIMARY KEY (").append(checkIdentifier(pk)).append(')');
        sql.append(')');
        Statement st = conn.createStatement();
        try
        {
            st.executeUpdate(sql.toString());
            // Returns true or throws; false is never returned.
            return true;
        }
        finally
        {
            st.close();
        }
    }

    /** Registers a geometry column in USER_SDO_GEOM_METADATA with its dimensions and SRID. */
    public static boolean createGeometryMetadata(Connection conn, String table, String column,
                                                 String[] dimNames, double[] min, double[] max,
                                                 double[] tolerance, int srid)
        throws SQLException
    {
        StringBuffer dims = new StringBuffer("MDSYS.SDO_DIM_ARRAY(");
        for (int i = 0; i < dimNames.length; i++)
        {
            if (i > 0)
                dims.append(", ");
            // Each dimension adds four placeholders: name, lower bound, upper bound and tolerance.
            dims.append("MDSYS.SDO_DIM_ELEMENT(?, ?, ?, ?)");
        }
        dims.append(')');
        PreparedStatement st = conn.prepareStatement(
            "INSERT INTO USER_SDO_GEOM_METADATA (TABLE_NAME, COLUMN_NAME, DIMINFO, SRID) VALUES (?, ?, " +
            dims + ", ?)");
        try
        {
            int p = 1;
            // Stored in dictionary form, so an unquoted name is saved upper-cased, as the lookups
            // in this class expect.
            st.setString(p++, dictName(table));
            st.setString(p++, dictName(column));
            // Parameters are numbered in the order their placeholders appear. With 2 dimensions,
            // the table is 1, the column 2, the dimensions 3 to 10, and the SRID 11.
            for (int i = 0; i < dimNames.length; i++)
            {
                st.setString(p++, dimNames[i]);
                st.setDouble(p++, min[i]);
                st.setDouble(p++, max[i]);
                st.setDouble(p++, tolerance[i]);
            }
            // An SRID of 0 or less is stored as NULL, meaning no coordinate system.
            if (srid > 0)
                st.setInt(p, srid);
            else
                st.setNull(p, Types.NUMERIC);
            // True only when exactly one row was inserted.
            return st.executeUpdate() == 1;
        }
        finally
        {
            st.close();
        }
    }
}
