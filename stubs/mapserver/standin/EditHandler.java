// Part of the map server stand-in (replacement, see README): /dataserver — the login form, the edit requests
// (POST xml_request=<edit_request><TAG data_source=".." editor=".." .../></edit_request>, answered with
// <edit_response><TAG success="true|false">...</TAG></edit_response>) and the feature data as gzip JSON
// (GET ?sql=..&base_table=..&geom_col=.. or ?t=THEME, filtered by bbox).
package mapserver.standin;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialModelMetadata;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.sdovis.edit.session.store.EditSessionTable;
import oracle.sdovis.stream.GeoJsonUtils2;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.ORADBGeometryOperations;
import oracle.spatial.geometry.JGeometry;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves one HTTP path: j_security_check goes to the login, callers failing MapServer.user get
 * 401, and an unknown data-source name in the path gets 404. A POST's xml_request is parsed, the
 * local name of its request element picks a case in dispatch, and the result or error text is
 * wrapped in an edit_response with a success flag. Saves to a versioned table in a non-live
 * workspace are staged in Data's shared maps, which merge, conflict and resolve requests read. A
 * GET returns the rows of a SQL query or a theme's table as JSON, with workspace edits laid over
 * and a bbox filter; its errors go out as a JSON error object with status 200.
 */
final class EditHandler implements HttpHandler
{
    /** One edit request: its element, and attributes to put on the reply element. */
    private static final class Req
    {
        Element el;
        String editor;
        StringBuilder replyAttrs = new StringBuilder();

        String a(String name)
        {
            return MapServer.attr(el, name);
        }
    }

    public void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String rest = path.length() > 11 ? path.substring(12) : "";
            if (rest.endsWith("j_security_check"))
            {
                MapServer.login(ex);
                return;
            }
            try
            {
                MapServer.user(ex);
            }
            catch (SecurityException e)
            {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"map server\"");
                MapServer.send(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            if (!rest.isEmpty() && !rest.equalsIgnoreCase(MapServer.dataSource))
            {
                MapServer.send(ex, 404, "text/plain", "Unknown data source: " + rest);
                return;
            }
            if ("GET".equalsIgnoreCase(ex.getRequestMethod()))
                features(ex, MapServer.query(ex.getRequestURI().getRawQuery()));
            else
            {
                String xml = MapServer.xmlRequest(MapServer.body(ex));
                MapServer.send(ex, 200, "text/xml; charset=UTF-8", edit(xml));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MapServer.send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
        }
    }

    // ------------------------------------------------------------------ edit requests

    private String edit(String xml) throws Exception
    {
        if (xml == null)
            return reply("edit_response", false, "", error("No xml_request parameter"));
        Document doc = MapServer.parseXml(xml);
        Element tagEl = MapServer.first(doc.getDocumentElement());
        if (tagEl == null)
            return reply("edit_response", false, "", error("Empty edit request"));
        String tag = MapServer.local(tagEl);
        Req r = new Req();
        r.el = tagEl;
        r.editor = r.a("editor");
        String ds = r.a("data_source");
        try (Connection c = MapServer.db())
        {
            if (ds != null && !ds.equalsIgnoreCase(MapServer.dataSource))
                throw new SQLException("Unknown data source: " + ds);
            String content = dispatch(tag, r, c);
            return reply(tag, true, r.replyAttrs.toString(), content);
        }
        catch (Exception e)
        {
            return reply(tag, false, "", error(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private static String reply(String tag, boolean ok, String attrs, String content)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<edit_response><" + tag + " success=\"" + ok + "\"" + attrs
            + ">" + content + "</" + tag + "></edit_response>";
    }

    private static String error(String message)
    {
        return "<error><code>MDS-00001</code><message>" + MapServer.esc(message) + "</message><details>"
            + MapServer.esc(message) + "</details></error>";
    }

    private static String el(String name, Object text)
    {
        return "<" + name + ">" + MapServer.esc(text) + "</" + name + ">";
    }

    private String dispatch(String tag, Req r, Connection c) throws Exception
    {
        switch (tag)
        {
            case "get_editor_sessions":
                // sessions are stored with the editor in upper case (createSession)
                return MapServer.esc(String.join(",", JDBCUtil.getEditorSessionNames(c, r.editor.toUpperCase())));
            case "create_session":
                return createSession(r, c);
            case "update_session_attributes":
                return updateSession(r, c);
            case "get_session_definition":
            {
                try (PreparedStatement ps = c.prepareStatement("SELECT DEFINITION FROM USER_SDO_EDIT_SESSIONS "
                    + "WHERE UPPER(NAME) = UPPER(?) AND UPPER(EDITOR) = UPPER(?)"))
                {
                    ps.setString(1, r.a("session_name"));
                    ps.setString(2, r.editor);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        if (!rs.next())
                            throw noSession(r);
                        String def = rs.getString(1);
                        return def == null || def.trim().isEmpty() ? "<session_definition/>" : def.trim();
                    }
                }
            }
            case "remove_session":
            {
                if (sessionRow(r.a("session_name"), r.editor).delete() == 0)
                    throw noSession(r);
                synchronized (Data.class)
                {
                    Data.workspaces.remove(r.a("session_name").toUpperCase());
                }
                return "";
            }
            case "start_session":
            {
                JGeometry area = MapServer.gml(MapServer.child(r.el, "area"));
                try (PreparedStatement ps = c.prepareStatement("UPDATE USER_SDO_EDIT_SESSIONS SET STATUS = 'ACTIVE', AREA = ? "
                    + "WHERE UPPER(NAME) = UPPER(?) AND UPPER(EDITOR) = UPPER(?)"))
                {
                    if (area == null)
                        ps.setNull(1, Types.STRUCT);
                    else
                        ps.setObject(1, JGeometry.store(area, c));
                    ps.setString(2, r.a("session_name"));
                    ps.setString(3, r.editor);
                    if (ps.executeUpdate() == 0)
                        throw noSession(r);
                }
                return "";
            }
            case "end_session":
                if (sessionUpdate(c, "UPDATE USER_SDO_EDIT_SESSIONS SET STATUS = 'INACTIVE' WHERE UPPER(NAME) = UPPER(?) "
                    + "AND UPPER(EDITOR) = UPPER(?)", r.a("session_name"), r.editor) == 0)
                    throw noSession(r);
                return "";
            case "clear_cached_sessions":
                return "";
            case "get_spatial_table_metadata":
            {
                StringBuilder sb = new StringBuilder();
                for (SpatialTableMetadata m : JDBCUtil.getGeometryTablesMetadata(c))
                {
                    if (!MapServer.tableExists(c, m.getName()))
                        continue;
                    sb.append("<spatial_table>").append(el("name", m.getName())).append(el("type", m.getType()))
                        .append(el("spatial_column", m.getSpatialColumn())).append(el("srid", m.getSRID()))
                        .append(el("owner", m.getOwner())).append("</spatial_table>");
                }
                return sb.toString();
            }
            case "get_table_attributes_metadata":
            {
                MapServer.Table t = MapServer.table(c, r.a("table"));
                StringBuilder sb = new StringBuilder("<spatial_column name=\"" + MapServer.esc(t.geometry) + "\" srid=\""
                    + t.srid + "\" geodetic=\"" + JDBCUtil.isGeodeticSRID(c, t.srid) + "\"/><simple_attributes>");
                List<String> nonNull = new ArrayList<String>();
                for (MapServer.Column col : t.columns.values())
                {
                    if (col.javaType() == null)
                        continue;
                    sb.append("<attribute name=\"").append(MapServer.esc(col.name)).append("\" javatype=\"")
                        .append(col.javaType()).append("\"/>");
                    if (!col.nullable)
                        nonNull.add(col.name);
                }
                sb.append("</simple_attributes>");
                if (!nonNull.isEmpty())
                    sb.append(el("non_null_attributes", String.join(",", nonNull)));
                return sb.toString();
            }
            case "get_table_primary_key":
            {
                String key = MapServer.table(c, r.a("table_name")).key;
                return key == null ? "" : MapServer.esc(key);
            }
            case "set_table_primary_key":
            {
                MapServer.Table t = MapServer.table(c, r.a("table_name"));
                MapServer.Column col = t.column(r.a("key_attribute"));
                if (col == null)
                    throw Data.error("Column " + r.a("key_attribute") + " does not exist in " + t.name);
                try (Statement st = c.createStatement())
                {
                    st.execute("ALTER TABLE " + t.name + " ADD PRIMARY KEY (\"" + col.name + "\")");
                }
                return "";
            }
            case "get_noncomplex_attributes":
                return MapServer.esc(String.join(",", JDBCUtil.getNonComplexAttributes(c, r.a("table"), false)));
            case "get_geometry_attributes":
                return MapServer.esc(String.join(",", JDBCUtil.getGeometryAttributes(c, r.a("table"))));
            case "get_srs":
                return srs(c, r.a("srid"));
            case "get_spatialindex_extent":
            {
                MapServer.Table t = MapServer.table(c, r.a("table"));
                String gc = MapServer.ident(r.a("spatial_column") != null ? r.a("spatial_column") : t.geometry);
                SpatialColumnExtent sce = JDBCUtil.getSpatialColumnExtent(c, null, t.name, gc, SpatialTableMetadata.GEOMETRY_TYPE);
                if (sce == null)
                    return "";
                double[] ext = sce.getExtent();
                return el("srid", t.srid) + el("mbr", ext[0] + "," + ext[1] + "," + ext[2] + "," + ext[3]);
            }
            case "get_sequence_next_value":
                return el("next_value", MapServer.format(Data.query(c, "SELECT " + MapServer.ident(r.a("sequence"))
                    + ".NEXTVAL FROM DUAL").rows.get(0).values().iterator().next()));
            case "get_sequence_current_value":
            {
                Map<String, Object> s = sequence(c, r.a("sequence"));
                if (s == null)
                    throw Data.error("Sequence " + r.a("sequence") + " does not exist");
                return el("current_value", ((Number) s.get("LAST_NUMBER")).longValue() - ((Number) s.get("INCREMENT_BY")).longValue());
            }
            case "sequence_exists":
                return el("value", sequence(c, r.a("sequence")) != null);
            case "create_sequence":
            {
                long start = r.a("starts_with") == null ? 1 : Long.parseLong(r.a("starts_with").trim());
                try (Statement st = c.createStatement())
                {
                    st.execute("CREATE SEQUENCE " + MapServer.ident(r.a("sequence")) + " START WITH " + start);
                }
                return "";
            }
            case "get_sequences":
            {
                StringBuilder sb = new StringBuilder();
                for (Map<String, Object> s : Data.query(c, "SELECT SEQUENCE_NAME, MIN_VALUE, MAX_VALUE, INCREMENT_BY "
                    + "FROM USER_SEQUENCES ORDER BY SEQUENCE_NAME").rows)
                    sb.append("<sequence name=\"").append(MapServer.esc(s.get("SEQUENCE_NAME"))).append("\" min_value=\"")
                        .append(MapServer.format(s.get("MIN_VALUE"))).append("\" max_value=\"").append(MapServer.format(s.get("MAX_VALUE")))
                        .append("\" increment_by=\"").append(MapServer.format(s.get("INCREMENT_BY"))).append("\"/>");
                return sb.toString();
            }
            case "create_table":
                return createTable(r, c);
            case "table_value_exists":
            {
                boolean exists = JDBCUtil.tableValueExists(c, r.a("table"), r.a("column"), r.a("value"));
                String ws = r.a("workspace");
                if (!exists && !Data.isLive(ws))
                {
                    Data.Staged s = Data.staged(ws, MapServer.ident(r.a("table")), false);
                    if (s != null)
                        for (Map<String, Object> row : s.inserts.values())
                            exists |= String.valueOf(r.a("value")).equals(MapServer.format(Data.get(row, r.a("column"))));
                }
                return String.valueOf(exists);
            }
            case "geometry_operation":
                return geometryOperation(r, c);
            case "validate_geometry":
            {
                double tolerance = Double.parseDouble(r.a("tolerance"));
                StringBuilder sb = new StringBuilder("<features>");
                Element feats = MapServer.child(r.el, "features");
                for (Element f : feats == null ? new ArrayList<Element>() : MapServer.children(feats))
                    sb.append("<feature key_value=\"").append(MapServer.esc(f.getAttribute("key_value"))).append("\">")
                        .append(MapServer.esc(validate(c, MapServer.gml(f, false), tolerance))).append("</feature>");
                return sb.append("</features>").toString();
            }
            case "save_session_layer":
                return saveLayer(r, c);
            case "enable_versioning":
            {
                String name = r.a("table_name") != null ? r.a("table_name") : r.a("topology_name");
                if (r.a("table_name") == null || !MapServer.tableExists(c, MapServer.ident(name)))
                    throw Data.error("Table " + name + " does not exist");
                synchronized (Data.class)
                {
                    Data.versioned.add(MapServer.ident(name));
                }
                return "";
            }
            case "is_table_versioned":
                synchronized (Data.class)
                {
                    return String.valueOf(Data.versioned.contains(MapServer.ident(r.a("table_name"))));
                }
            case "disable_versioning":
            {
                String t = MapServer.ident(r.a("table_name") != null ? r.a("table_name") : r.a("topology_name"));
                synchronized (Data.class)
                {
                    if (!Data.versioned.contains(t))
                        throw Data.error("Table " + t + " is not version-enabled");
                    if (!"true".equalsIgnoreCase(r.a("force")) && !workspacesOf(t).isEmpty())
                        throw Data.error("Table " + t + " has unmerged changes in workspaces " + String.join(",", workspacesOf(t)));
                    Data.versioned.remove(t);
                    for (Map<String, Data.Staged> m : Data.workspaces.values())
                        m.remove(t);
                }
                return "";
            }
            case "get_versioned_tables":
                synchronized (Data.class)
                {
                    return Data.versioned.isEmpty() ? "" : el("tables", String.join(",", Data.versioned));
                }
            case "get_modified_tables_for_workspace":
            {
                Set<String> tables = modifiedTables(r.a("workspace_name"));
                return tables.isEmpty() ? "" : el("tables", String.join(",", tables));
            }
            case "get_modified_workspaces_for_table":
            {
                Set<String> ws = workspacesOf(MapServer.ident(r.a("table_name")));
                return ws.isEmpty() ? "" : el("workspaces", String.join(",", ws));
            }
            case "get_modified_workspaces_for_topology":
            {
                // the tables of the engine's query (ORAWorkspaceJDBCUtil.getModifiedWorkspacesForTopology)
                String topo = MapServer.ident(r.a("topology_name"));
                Set<String> ws = new LinkedHashSet<String>();
                for (String t : new String[] { "_NODE$", "_EDGE$", "_FACE$", "_RELATION$" })
                    ws.addAll(workspacesOf(topo + t));
                for (TopologyMetadata m : topologyLayers(c, topo))
                    if (m.getFeatureTable() != null)
                        ws.addAll(workspacesOf(m.getFeatureTable()));
                return ws.isEmpty() ? "" : el("workspaces", String.join(",", ws));
            }
            case "get_topology_names":
            case "get_feature_table_topologies":
            case "get_topology_feature_tables":
            {
                Set<String> names = new LinkedHashSet<String>();
                for (TopologyMetadata m : topologyLayers(c, r.a("topology_name")))
                    if (tag.equals("get_topology_names"))
                        names.add(m.getTopology());
                    else if (m.getFeatureTable() != null && tag.equals("get_topology_feature_tables"))
                        names.add(m.getFeatureTable());
                    else if (m.getFeatureTable() != null && m.getFeatureTable().equalsIgnoreCase(r.a("table_name"))
                        && m.getTopoColumn().equalsIgnoreCase(r.a("column_name")))
                        names.add(m.getTopology());
                String list = tag.equals("get_topology_feature_tables") ? "tables" : "topologies";
                return names.isEmpty() ? "" : el(list, String.join(",", names));
            }
            case "get_network_names":
            {
                // the engine's query (JDBCUtil.getNetworkModelsMetadata); its NetworkMetadata keeps the name unread
                List<String> names = new ArrayList<String>();
                for (Map<String, Object> n : Data.query(c, "SELECT NETWORK FROM USER_SDO_NETWORK_METADATA ORDER BY NETWORK").rows)
                    names.add(String.valueOf(n.get("NETWORK")));
                return names.isEmpty() ? "" : el("networks", String.join(",", names));
            }
            case "get_topology_metadata":
            case "get_topology_layers_metadata":
            {
                StringBuilder sb = new StringBuilder();
                for (TopologyMetadata m : topologyLayers(c, r.a("topology")))
                {
                    if (r.a("topo_table") != null && !(r.a("topo_table").equalsIgnoreCase(m.getFeatureTable())
                        && r.a("topo_column").equalsIgnoreCase(m.getTopoColumn())))
                        continue;
                    String md = el("topology", m.getTopology()) + el("owner", m.getTopologyOwner()) + el("topology_id", m.getTopologyId())
                        + el("tolerance", m.getTolerance()) + el("srid", m.getSrid())
                        + el("digits_right_of_decimal", m.getDigitsRightOfDecimal()) + el("tg_layer_id", m.getTopoLayerId())
                        + el("tg_layer_level", m.getTopoLayerLevel()) + el("child_layer_id", m.getChildLayerId());
                    String[] names = { "node_sequence", "edge_sequence", "face_sequence", "tg_sequence", "table_name", "column_name",
                        "table_owner", "tg_layer_type" };
                    String[] values = { m.getNodeSequence(), m.getEdgeSequence(), m.getFaceSequence(), m.getTopoGeometrySequence(),
                        m.getFeatureTable(), m.getTopoColumn(), m.getFeatureTableOwner(), m.getTopoLayerType() };
                    for (int i = 0; i < names.length; i++)
                        md += values[i] == null ? "" : el(names[i], values[i]);
                    if (tag.equals("get_topology_metadata"))
                        return md;
                    sb.append("<layer>").append(md).append("</layer>");
                }
                if (sb.length() == 0)
                    throw Data.error("Topology " + r.a("topology") + " does not exist");
                return sb.toString();
            }
            case "is_session_workspace_modified":
            {
                Set<String> tables = modifiedTables(workspaceOf(c, r.a("session_name"), r.editor));
                r.replyAttrs.append(" modified=\"").append(!tables.isEmpty()).append('"');
                return tables.isEmpty() ? "" : el("layers", String.join(",", tables));
            }
            case "merge_workspaces":
            {
                MapServer.Table t = MapServer.table(c, r.a("table_name"));
                c.setAutoCommit(false);
                Data.merge(c, r.a("child_workspace"), t);
                c.commit();
                return "";
            }
            case "get_workspace_conflicts":
                return conflicts(r, c);
            case "resolve_workspace_conflicts":
                return resolve(r, c);
            default:
                throw Data.error("Unsupported request: " + tag);
        }
    }

    private static int sessionUpdate(Connection c, String sql, String name, String editor) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, name);
            ps.setString(2, editor);
            return ps.executeUpdate();
        }
    }

    private String createSession(Req r, Connection c) throws Exception
    {
        String name = r.a("session_name");
        if (name == null || name.trim().isEmpty() || r.editor == null)
            throw Data.error("Session name and editor are required");
        if (sessionExists(c, name, r.editor))
            throw Data.error("Edit session " + name + " already exists");
        String ws = "true".equalsIgnoreCase(r.a("version_enabled")) ? name.toUpperCase() : null;
        EditSessionTable st = sessionRow(name, r.editor.toUpperCase());
        st.setDescription(r.a("description"));
        st.setWorkspace(ws);
        st.setStatus("INACTIVE");
        st.setDefinition("<session_definition/>");
        st.insert();
        if (!sessionExists(c, name, r.editor))
            throw Data.error("Edit session " + name + " could not be created");
        return "";
    }

    private static boolean sessionExists(Connection c, String name, String editor) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement("SELECT NAME FROM USER_SDO_EDIT_SESSIONS WHERE UPPER(NAME) = UPPER(?) "
            + "AND UPPER(EDITOR) = UPPER(?)"))
        {
            ps.setString(1, name);
            ps.setString(2, editor);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next();
            }
        }
    }

    private static SQLException noSession(Req r)
    {
        return Data.error("Edit session " + r.a("session_name") + " does not exist");
    }

    /** The engine's row of a session, found by its name and editor. */
    private static EditSessionTable sessionRow(String name, String editor)
    {
        EditSessionTable st = new EditSessionTable(MapServer.dataSource, "USER_SDO_EDIT_SESSIONS");
        st.setName(name);
        st.setEditUser(editor);
        return st;
    }

    private String updateSession(Req r, Connection c) throws Exception
    {
        Element def = MapServer.child(r.el, "session_definition");
        Element area = MapServer.child(r.el, "area");
        JGeometry g = area == null ? null : MapServer.gml(area);
        String desc = MapServer.text(MapServer.child(r.el, "description"));
        String status = MapServer.text(MapServer.child(r.el, "status"));
        if (!sessionExists(c, r.a("session_name"), r.editor))
            throw noSession(r);
        EditSessionTable st = sessionRow(r.a("session_name"), r.editor);
        st.setDefinition(def == null ? "<session_definition/>" : MapServer.serialize(def));
        st.setDescription("null".equals(desc) ? null : desc);
        st.setEditArea(g);
        st.setStatus("null".equals(status) ? null : status);
        st.update();
        return "";
    }

    private static String workspaceOf(Connection c, String session, String editor) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement("SELECT WORKSPACE FROM USER_SDO_EDIT_SESSIONS WHERE UPPER(NAME) = UPPER(?) "
            + "AND UPPER(EDITOR) = UPPER(?)"))
        {
            ps.setString(1, session);
            ps.setString(2, editor);
            try (ResultSet rs = ps.executeQuery())
            {
                String ws = rs.next() ? rs.getString(1) : null;
                return ws != null ? ws : session;
            }
        }
    }

    private static Set<String> modifiedTables(String ws)
    {
        Set<String> r = new LinkedHashSet<String>();
        synchronized (Data.class)
        {
            Map<String, Data.Staged> m = ws == null ? null : Data.workspaces.get(ws.toUpperCase());
            if (m != null)
                for (Map.Entry<String, Data.Staged> e : m.entrySet())
                    if (!e.getValue().isEmpty())
                        r.add(e.getKey());
        }
        return r;
    }

    /** The rows of the user's topologies in the dictionary (engine's query), of one topology or of all when null. */
    private static List<TopologyMetadata> topologyLayers(Connection c, String topology) throws SQLException
    {
        List<TopologyMetadata> r = new ArrayList<TopologyMetadata>();
        for (SpatialModelMetadata m : JDBCUtil.getTopologyModelsMetadata(c))
            if (topology == null || topology.equalsIgnoreCase(((TopologyMetadata) m).getTopology()))
                r.add((TopologyMetadata) m);
        return r;
    }

    private static Set<String> workspacesOf(String table)
    {
        Set<String> r = new LinkedHashSet<String>();
        synchronized (Data.class)
        {
            for (Map.Entry<String, Map<String, Data.Staged>> e : Data.workspaces.entrySet())
                if (e.getValue().containsKey(table) && !e.getValue().get(table).isEmpty())
                    r.add(e.getKey());
        }
        return r;
    }

    /** srid as a number, SDO:n or EPSG:n. */
    private static String srs(Connection c, String srid) throws SQLException
    {
        String s = srid == null ? "" : srid.trim();
        boolean epsg = s.toUpperCase().startsWith("EPSG");
        String num = s.replaceAll("^.*[^0-9]", "");
        if (num.isEmpty())
            throw Data.error("Invalid SRID: " + srid);
        try (PreparedStatement ps = c.prepareStatement("SELECT SRID, WKTEXT FROM MDSYS.CS_SRS WHERE " + (epsg ? "AUTH_SRID" : "SRID")
            + " = ? ORDER BY CASE WHEN SRID = AUTH_SRID THEN 1 ELSE 0 END"))
        {
            ps.setLong(1, Long.parseLong(num));
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                    throw Data.error("Unknown SRID: " + srid);
                return el("oracle_srid", rs.getLong(1)) + el("wktext", rs.getString(2));
            }
        }
    }

    private static Map<String, Object> sequence(Connection c, String name) throws Exception
    {
        String n = MapServer.ident(name);
        Data.Result r = Data.query(c, "SELECT LAST_NUMBER, INCREMENT_BY FROM USER_SEQUENCES WHERE SEQUENCE_NAME = ?",
            n.substring(n.indexOf('.') + 1));
        return r.rows.isEmpty() ? null : r.rows.get(0);
    }

    private String createTable(Req r, Connection c) throws Exception
    {
        String table = MapServer.ident(r.a("table"));
        Element cols = MapServer.child(r.el, "table_columns");
        List<Element> columns = cols == null ? new ArrayList<Element>() : MapServer.children(cols);
        String[] names = new String[columns.size()], types = new String[columns.size()];
        boolean[] nullable = new boolean[columns.size()];
        String pk = null;
        for (int i = 0; i < names.length; i++)
        {
            Element col = columns.get(i);
            names[i] = MapServer.ident(col.getAttribute("name"));
            types[i] = col.getAttribute("type").trim();
            if (types[i].toUpperCase().endsWith("SDO_GEOMETRY"))
                types[i] = "MDSYS.SDO_GEOMETRY";
            nullable[i] = !"true".equalsIgnoreCase(col.getAttribute("notnull"));
            if ("true".equalsIgnoreCase(col.getAttribute("primary_key")))
                pk = names[i];
        }
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try
        {
            JDBCUtil.createTable(c, table, names, types, nullable, pk);
            Element sm = MapServer.child(r.el, "spatial_metadata");
            for (Element col : sm == null ? new ArrayList<Element>() : MapServer.children(sm))
            {
                List<Element> dims = MapServer.children(col);
                String[] dimNames = new String[dims.size()];
                double[] min = new double[dims.size()], max = new double[dims.size()], tol = new double[dims.size()];
                for (int i = 0; i < dimNames.length; i++)
                {
                    dimNames[i] = dims.get(i).getAttribute("name");
                    min[i] = Double.parseDouble(dims.get(i).getAttribute("min"));
                    max[i] = Double.parseDouble(dims.get(i).getAttribute("max"));
                    tol[i] = Double.parseDouble(dims.get(i).getAttribute("tolerance"));
                }
                String srid = col.getAttribute("srid").trim();
                JDBCUtil.createGeometryMetadata(c, table.substring(table.indexOf('.') + 1), MapServer.ident(col.getAttribute("name")),
                    dimNames, min, max, tol, srid.isEmpty() ? 0 : Integer.parseInt(srid));
            }
            c.commit();
        }
        catch (Exception e)
        {
            c.rollback();
            throw e;
        }
        finally
        {
            c.setAutoCommit(auto);
        }
        return "";
    }

    // ------------------------------------------------------------------ geometry

    /** Geometries of a source_geom/other_geom element: inline GML, or references by table and key values. */
    private static List<JGeometry> geometries(Connection c, Element e) throws Exception
    {
        List<JGeometry> r = new ArrayList<JGeometry>();
        if (e.hasAttribute("table_name"))
        {
            MapServer.Table t = MapServer.table(c, e.getAttribute("table_name"));
            String gc = e.getAttribute("spatial_attribute");
            String ws = e.getAttribute("workspace_name");
            Element kv = MapServer.child(e, "key_values") != null ? MapServer.child(e, "key_values") : MapServer.child(e, "key_value");
            for (String key : MapServer.text(kv).split(","))
            {
                Map<String, Object> row = null;
                Data.Staged s = Data.isLive(ws) ? null : Data.staged(ws, t.name, false);
                if (s != null && s.inserts.containsKey(key.trim()))
                    row = s.inserts.get(key.trim());
                else if (s == null || !s.deletes.contains(key.trim()))
                {
                    row = Data.row(c, t, key.trim());
                    if (row != null && s != null && s.updates.containsKey(key.trim()))
                        row.putAll(s.updates.get(key.trim()));
                }
                Object g = row == null ? null : Data.get(row, gc);
                if (!(g instanceof JGeometry))
                    throw Data.error("No geometry for key " + key + " in " + t.name);
                r.add((JGeometry) g);
            }
        }
        else
            r.add(MapServer.gml(e));
        return r;
    }

    /** The source geometry united with, less, or intersected with each other geometry in turn, by the database. */
    private String geometryOperation(Req r, Connection c) throws Exception
    {
        String type = String.valueOf(r.a("type")).toLowerCase(Locale.ROOT);
        double tolerance = Double.parseDouble(r.a("tolerance"));
        JGeometry out = geometries(c, MapServer.child(r.el, "source_geom")).get(0);
        Element og = MapServer.child(r.el, "other_geoms");
        for (Element o : og == null ? new ArrayList<Element>() : MapServer.children(og))
            for (JGeometry g : geometries(c, o))
            {
                switch (type)
                {
                    case "union": out = ORADBGeometryOperations.union(c, out, g, tolerance); break;
                    case "difference": out = ORADBGeometryOperations.difference(c, out, g, tolerance); break;
                    case "intersection": out = ORADBGeometryOperations.intersection(c, out, g, tolerance); break;
                    default: throw Data.error("Unsupported geometry operation: " + type);
                }
            }
        if (out == null)
            return "<output_geom/>";
        return "<output_geom>" + MapServer.toGml(out, out.getSRID() == 0 ? null : "SDO:" + out.getSRID()) + "</output_geom>";
    }

    /**
     * TRUE, or an error code with the reason and the location of the problem, as the database's
     * geometry validation finds them (through the engine's ORADBGeometryOperations).
     */
    private static String validate(Connection c, JGeometry g, double tolerance)
    {
        String result = g == null ? null : ORADBGeometryOperations.validateGeometry(c, g, tolerance);
        return result != null ? result : "13031 Invalid or missing geometry";
    }

    // ------------------------------------------------------------------ saving

    private static Map<String, Object> values(Connection c, MapServer.Table t, Element feature) throws Exception
    {
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        for (Element a : MapServer.children(feature))
        {
            MapServer.Column col = t.column(a.getAttribute("name"));
            if (col == null)
                continue;
            Element val = MapServer.child(a, "value");
            if (col.isGeometry())
            {
                JGeometry g = MapServer.gml(val);
                if (g != null && g.getSRID() == 0)
                    g.setSRID(t.srid);
                v.put(col.name, g);
            }
            else
                v.put(col.name, MapServer.value(c, col, val == null ? null : val.getTextContent(), t.srid));
        }
        return v;
    }

    private String saveLayer(Req r, Connection c) throws Exception
    {
        Element layer = MapServer.child(r.el, "layer");
        MapServer.Table t = MapServer.table(c, layer.getAttribute("base_table"));
        String ws = layer.getAttribute("workspace");
        boolean staged;
        synchronized (Data.class)
        {
            staged = !Data.isLive(ws) && Data.versioned.contains(t.name);
        }
        String kc = layer.getAttribute("key_column");
        c.setAutoCommit(false);
        try
        {
            for (String part : new String[] { "insert_features", "update_features", "delete_features" })
            {
                Element list = MapServer.child(layer, part);
                for (Element f : list == null ? new ArrayList<Element>() : MapServer.children(list))
                {
                    String key = f.getAttribute("key");
                    Map<String, Object> v = part.startsWith("delete") ? null : values(c, t, f);
                    if (v != null && !kc.isEmpty() && Data.get(v, kc) != null)
                        key = MapServer.format(Data.get(v, kc));
                    if (part.startsWith("insert"))
                    {
                        if (staged)
                            Data.stageInsert(ws, t, key, v);
                        else
                            Data.insert(c, t, v);
                    }
                    else if (part.startsWith("update"))
                    {
                        if (staged)
                            Data.stageUpdate(c, ws, t, key, v);
                        else if (Data.update(c, t, key, v) == 0 && Data.row(c, t, key) == null)
                            throw Data.error("Feature " + key + " does not exist in " + t.name);
                    }
                    else if (staged)
                        Data.stageDelete(c, ws, t, key);
                    else
                        Data.delete(c, t, key);
                }
            }
            c.commit();
        }
        catch (Exception e)
        {
            c.rollback();
            throw e;
        }
        return "";
    }

    // ------------------------------------------------------------------ versioning conflicts

    private String conflicts(Req r, Connection c) throws Exception
    {
        MapServer.Table t = MapServer.table(c, r.a("table_name"));
        Data.Staged s = Data.staged(r.a("child_workspace"), t.name, false);
        StringBuilder sb = new StringBuilder();
        if (s == null)
            return "";
        synchronized (Data.class)
        {
            for (Map.Entry<String, Map<String, Object>> e : s.base.entrySet())
            {
                String key = e.getKey();
                Map<String, Object> base = e.getValue();
                Map<String, Object> live = Data.row(c, t, key);
                boolean delChild = s.deletes.contains(key);
                boolean delParent = base != null && live == null;
                Set<String> cols = new LinkedHashSet<String>();
                if (delChild || delParent)
                {
                    if (delChild && delParent)
                        continue;
                    for (String col : (base == null ? new LinkedHashMap<String, Object>() : base).keySet())
                        if (delParent || Data.changedOnParent(base, live, col))
                        {
                            cols.add(col);
                            break;
                        }
                }
                else if (s.updates.containsKey(key))
                    for (String col : s.updates.get(key).keySet())
                        if (Data.changedOnParent(base, live, col))
                            cols.add(col);
                for (String col : cols)
                {
                    MapServer.Column cl = t.column(col);
                    Object pv = live == null ? null : Data.get(live, col);
                    Object cv = delChild ? null : s.updates.get(key).get(col);
                    sb.append("<conflict>").append(el("feature_key", key)).append("<feature_attribute name=\"")
                        .append(MapServer.esc(cl.name)).append('"').append(cl.isGeometry() ? " spatial_type=\"geometry\"" : "")
                        .append("/>").append(conflictValue("parent_workspace_value", pv)).append(conflictValue("child_workspace_value", cv))
                        .append(el("removed_on_parent", delParent ? "YES" : "NO")).append(el("removed_on_child", delChild ? "YES" : "NO"))
                        .append("</conflict>");
                }
            }
        }
        return sb.toString();
    }

    private static String conflictValue(String tag, Object v)
    {
        if (v instanceof JGeometry)
            return "<" + tag + ">" + MapServer.toGml((JGeometry) v, null) + "</" + tag + ">";
        return el(tag, v == null ? "null" : MapServer.format(v));
    }

    private String resolve(Req r, Connection c) throws Exception
    {
        MapServer.Table t = MapServer.table(c, r.a("table_name"));
        Data.Staged s = Data.staged(r.a("child_workspace"), t.name, false);
        if (s == null)
            return "";
        synchronized (Data.class)
        {
            for (Element f : MapServer.children(r.el))
            {
                String key = MapServer.text(MapServer.child(f, "key_value"));
                Map<String, Object> live = Data.row(c, t, key);
                for (Element rc : MapServer.children(f))
                {
                    if (!MapServer.local(rc).equals("resolve_conflict"))
                        continue;
                    String col = MapServer.text(MapServer.child(rc, "attribute_name"));
                    boolean child = "YES".equalsIgnoreCase(MapServer.text(MapServer.child(rc, "use_workspace_value")));
                    if (!child)
                    {
                        if (s.deletes.remove(key) && live != null)
                            s.updates.remove(key);
                        else if (s.updates.containsKey(key))
                            s.updates.get(key).keySet().removeIf(k -> k.equalsIgnoreCase(col));
                    }
                    // The conflict is settled: later checks compare against the live row as it is now.
                    s.base.put(key, live);
                }
            }
        }
        return "";
    }

    // ------------------------------------------------------------------ feature data (JSON)

    private void features(HttpExchange ex, Map<String, String> p) throws Exception
    {
        boolean gzip = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
        StringWriter sw = new StringWriter();
        JsonGenerator g = new JsonFactory().createJsonGenerator(sw);
        try (Connection c = MapServer.db())
        {
            if (p.get("topology") != null)
                throw Data.error("Topology " + p.get("topology") + " does not exist");
            String sql = p.get("sql");
            String baseTable = p.get("base_table");
            String geomCol = p.get("geom_col");
            if (sql == null)
            {
                Map<String, String> theme = MapHandler.theme(c, p.get("t"));
                if (theme != null)
                {
                    baseTable = theme.get("BASE_TABLE");
                    geomCol = theme.get("GEOMETRY_COLUMN");
                }
                if (baseTable == null)
                    throw Data.error("Theme " + p.get("t") + " does not exist");
                sql = "SELECT * FROM " + MapServer.ident(baseTable);
            }
            MapServer.Table t = baseTable == null ? null : MapServer.table(c, baseTable);
            Data.Result res = Data.query(c, sql);
            String ws = p.get("workspace");
            if (t != null && !Data.isLive(ws))
                Data.overlay(ws, t, res.rows);
            if (geomCol == null && t != null)
                geomCol = t.geometry;
            for (MapServer.Column col : res.columns)
                if (geomCol == null && col.isGeometry())
                    geomCol = col.name;
            double[] box = Data.box(p.get("bbox"));
            int srid = t != null ? t.srid : 0;
            List<MapServer.Column> attrs = new ArrayList<MapServer.Column>();
            for (MapServer.Column col : res.columns)
                if (col.javaType() != null && !col.name.equalsIgnoreCase(geomCol))
                    attrs.add(col);
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : res.rows)
            {
                Object geom = geomCol == null ? null : Data.get(row, geomCol);
                if (box != null && !(geom instanceof JGeometry && Data.inBox((JGeometry) geom, box)))
                    continue;
                if (srid == 0 && geom instanceof JGeometry)
                    srid = ((JGeometry) geom).getSRID();
                rows.add(row);
            }
            g.writeStartObject();
            g.writeNumberField("srs", srid);
            g.writeArrayFieldStart("attr_names");
            for (MapServer.Column col : attrs)
                g.writeString(col.name);
            g.writeEndArray();
            g.writeArrayFieldStart("attr_types");
            for (MapServer.Column col : attrs)
                g.writeString(col.javaType().toLowerCase(Locale.ROOT));
            g.writeEndArray();
            g.writeArrayFieldStart("features");
            for (Map<String, Object> row : rows)
            {
                g.writeStartObject();
                g.writeStringField("type", "Feature");
                Object geom = geomCol == null ? null : Data.get(row, geomCol);
                if (geom instanceof JGeometry)
                {
                    g.writeFieldName("geometry");
                    writeGeometry(g, (JGeometry) geom);
                }
                g.writeObjectFieldStart("properties");
                for (MapServer.Column col : attrs)
                {
                    Object v = Data.get(row, col.name);
                    if (v == null)
                        g.writeNullField(col.name);
                    else
                        g.writeStringField(col.name, MapServer.format(v));
                }
                g.writeEndObject();
                g.writeEndObject();
            }
            g.writeEndArray();
            g.writeEndObject();
            g.close();
            MapServer.send(ex, 200, "application/json; charset=UTF-8", sw.toString().getBytes("UTF-8"), gzip);
        }
        catch (Exception e)
        {
            StringWriter ew = new StringWriter();
            JsonGenerator eg = new JsonFactory().createJsonGenerator(ew);
            eg.writeStartObject();
            eg.writeObjectFieldStart("error");
            eg.writeStringField("code", "MDS-00002");
            eg.writeStringField("message", e.getMessage() == null ? e.toString() : e.getMessage());
            eg.writeStringField("details", e.toString());
            eg.writeEndObject();
            eg.writeEndObject();
            eg.close();
            MapServer.send(ex, 200, "application/json; charset=UTF-8", ew.toString().getBytes("UTF-8"), gzip);
        }
    }

    /**
     * A geometry in the JSON form the editor reads, written by the engine's GeoJSON writer (rectangles,
     * circles and oriented points kept as such).
     */
    static void writeGeometry(JsonGenerator g, JGeometry geom) throws IOException
    {
        SimpleGeometry sg = new SimpleGeometry();
        sg.dim = geom.getDimensions();
        sg.setGtype(geom.getType());
        sg.setSrid(geom.getSRID());
        sg.setElemInfo(geom.getElemInfo());
        sg.setOrdinates(geom.getOrdinatesArray());
        double[] p = geom.getPoint();
        if (p != null)
        {
            sg.setX(p[0]);
            sg.setY(p[1]);
        }
        g.writeRawValue(GeoJsonUtils2.simpleGeometry2GeoJson(sg, null, GeoJsonUtils2.getNumberFormat(16), false).toString());
    }
}
