// Part of the map server / WFS server stand-in (replacement, see README): reading rows of the database
// stand-in and writing inserts, updates and deletes of features, plus the edits that versioned sessions
// keep in the server's memory until they are merged.
package mapserver.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;

/**
 * Runs parameterised SQL on a JDBC connection, returning each row as a name-to-value map in column
 * order, and builds INSERT, UPDATE and DELETE statements for a MapServer.Table from such maps,
 * matching rows by the table's key column or by ROWID when it has none. Box helpers work on {minX,
 * minY, maxX, maxY} arrays taken from JGeometry MBRs or from a bbox string. Edits of a workspace
 * are held in static maps keyed by upper-case workspace and table name: staging an update or
 * delete first records the live row as its base, overlay lays the edits over queried rows, and
 * merge writes inserts, then updates, then deletes before dropping them. The static synchronized
 * methods share the lock on the class.
 */
final class Data
{
    private Data()
    {
    }

    /** Rows of a query with the columns they came with; geometries are JGeometry values. */
    static final class Result
    {
        final List<MapServer.Column> columns = new ArrayList<MapServer.Column>();
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    }

    static Result query(Connection c, String sql, Object... params) throws Exception
    {
        Result r = new Result();
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery())
            {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    r.columns.add(MapServer.Column.of(md, i));
                while (rs.next())
                {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= r.columns.size(); i++)
                        row.put(r.columns.get(i - 1).name, MapServer.read(rs, i));
                    r.rows.add(row);
                }
            }
        }
        return r;
    }

    /** The MBR {minX, minY, maxX, maxY} of a geometry, or null. */
    static double[] mbr(JGeometry g)
    {
        if (g == null)
            return null;
        double[] m = g.getMBR();
        if (m == null || m.length < 4)
            return null;
        int d = m.length / 2;
        return new double[] { m[0], m[1], m[d], m[d + 1] };
    }

    /** The box {minX, minY, maxX, maxY} covering two boxes; either may be null. */
    static double[] cover(double[] a, double[] b)
    {
        if (a == null || b == null)
            return a == null ? b : a;
        return new double[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3]) };
    }

    static boolean inBox(JGeometry g, double[] box)
    {
        if (box == null)
            return true;
        double[] m = mbr(g);
        return m != null && m[0] <= box[2] && m[2] >= box[0] && m[1] <= box[3] && m[3] >= box[1];
    }

    static double[] box(String s)
    {
        if (s == null || s.trim().isEmpty())
            return null;
        String[] p = s.trim().split("[,\\s]+");
        return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]),
            Double.parseDouble(p[2]), Double.parseDouble(p[3]) };
    }

    /** A key value as the key column takes it. */
    static Object key(MapServer.Table t, String key)
    {
        MapServer.Column kc = t.key == null ? null : t.column(t.key);
        if (kc == null)
            return Long.valueOf(key.trim());
        return kc.numeric() ? new BigDecimal(key.trim()) : key;
    }

    private static Object bindable(Connection c, MapServer.Table t, Object v) throws Exception
    {
        return v instanceof JGeometry ? MapServer.geometry(c, (JGeometry) v, t.srid) : v;
    }

    static void insert(Connection c, MapServer.Table t, Map<String, Object> values) throws Exception
    {
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : values.entrySet())
        {
            MapServer.Column col = t.column(e.getKey());
            if (col == null)
                continue;
            cols.append(cols.length() == 0 ? "" : ", ").append('"').append(col.name).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
            args.add(bindable(c, t, e.getValue()));
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t.name + " (" + cols + ") VALUES (" + marks + ")"))
        {
            for (int i = 0; i < args.size(); i++)
                ps.setObject(i + 1, args.get(i));
            ps.executeUpdate();
        }
    }

    static int update(Connection c, MapServer.Table t, String key, Map<String, Object> values) throws Exception
    {
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : values.entrySet())
        {
            MapServer.Column col = t.column(e.getKey());
            if (col == null || col.name.equalsIgnoreCase(t.keyColumn()))
                continue;
            set.append(set.length() == 0 ? "" : ", ").append('"').append(col.name).append("\" = ?");
            args.add(bindable(c, t, e.getValue()));
        }
        if (args.isEmpty())
            return 0;
        String where = t.key != null ? "\"" + t.key + "\" = ?" : "ROWID = ?";
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + t.name + " SET " + set + " WHERE " + where))
        {
            for (int i = 0; i < args.size(); i++)
                ps.setObject(i + 1, args.get(i));
            ps.setObject(args.size() + 1, key(t, key));
            return ps.executeUpdate();
        }
    }

    static int delete(Connection c, MapServer.Table t, String key) throws Exception
    {
        String where = t.key != null ? "\"" + t.key + "\" = ?" : "ROWID = ?";
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t.name + " WHERE " + where))
        {
            ps.setObject(1, key(t, key));
            return ps.executeUpdate();
        }
    }

    /** The current row of a key, or null. */
    static Map<String, Object> row(Connection c, MapServer.Table t, String key) throws Exception
    {
        String where = t.key != null ? "\"" + t.key + "\" = ?" : "ROWID = ?";
        Result r = query(c, "SELECT * FROM " + t.name + " WHERE " + where, key(t, key));
        return r.rows.isEmpty() ? null : r.rows.get(0);
    }

    static Object get(Map<String, Object> row, String column)
    {
        for (Map.Entry<String, Object> e : row.entrySet())
            if (e.getKey().equalsIgnoreCase(column))
                return e.getValue();
        return null;
    }

    // ------------------------------------------------------------------ versioned edits (in memory)

    /** Edits of one table in one workspace, with the live values they were made against. */
    static final class Staged
    {
        final Map<String, Map<String, Object>> inserts = new LinkedHashMap<String, Map<String, Object>>();
        final Map<String, Map<String, Object>> updates = new LinkedHashMap<String, Map<String, Object>>();
        final Set<String> deletes = new LinkedHashSet<String>();
        /** Live row of each updated or deleted key when the workspace first changed it (null: absent). */
        final Map<String, Map<String, Object>> base = new LinkedHashMap<String, Map<String, Object>>();

        boolean isEmpty()
        {
            return inserts.isEmpty() && updates.isEmpty() && deletes.isEmpty();
        }
    }

    /** Versioned tables (upper case). */
    static final Set<String> versioned = new LinkedHashSet<String>();
    /** Workspace -> table -> edits. */
    static final Map<String, Map<String, Staged>> workspaces = new LinkedHashMap<String, Map<String, Staged>>();

    static boolean isLive(String workspace)
    {
        return workspace == null || workspace.isEmpty() || workspace.equalsIgnoreCase("null")
            || workspace.equalsIgnoreCase("LIVE");
    }

    static synchronized Staged staged(String workspace, String table, boolean create)
    {
        Map<String, Staged> m = workspaces.get(workspace.toUpperCase());
        if (m == null && create)
            workspaces.put(workspace.toUpperCase(), m = new LinkedHashMap<String, Staged>());
        Staged s = m == null ? null : m.get(table.toUpperCase());
        if (s == null && create)
            m.put(table.toUpperCase(), s = new Staged());
        return s;
    }

    static synchronized void stageInsert(String ws, MapServer.Table t, String key, Map<String, Object> values)
    {
        staged(ws, t.name, true).inserts.put(key, values);
    }

    static synchronized void stageUpdate(Connection c, String ws, MapServer.Table t, String key,
        Map<String, Object> values) throws Exception
    {
        Staged s = staged(ws, t.name, true);
        if (s.inserts.containsKey(key))
        {
            s.inserts.get(key).putAll(values);
            return;
        }
        if (!s.base.containsKey(key))
            s.base.put(key, row(c, t, key));
        Map<String, Object> u = s.updates.get(key);
        if (u == null)
            s.updates.put(key, u = new LinkedHashMap<String, Object>());
        u.putAll(values);
    }

    static synchronized void stageDelete(Connection c, String ws, MapServer.Table t, String key) throws Exception
    {
        Staged s = staged(ws, t.name, true);
        if (s.inserts.remove(key) != null)
            return;
        if (!s.base.containsKey(key))
            s.base.put(key, row(c, t, key));
        s.updates.remove(key);
        s.deletes.add(key);
    }

    /** Writes the edits of a workspace on a table to the live table and forgets them. */
    static synchronized void merge(Connection c, String ws, MapServer.Table t) throws Exception
    {
        Staged s = staged(ws, t.name, false);
        if (s == null)
            return;
        for (Map.Entry<String, Map<String, Object>> e : s.inserts.entrySet())
            insert(c, t, e.getValue());
        for (Map.Entry<String, Map<String, Object>> e : s.updates.entrySet())
            update(c, t, e.getKey(), e.getValue());
        for (String k : s.deletes)
            delete(c, t, k);
        workspaces.get(ws.toUpperCase()).remove(t.name);
    }

    /** The rows as the workspace sees them: its edits laid over the live rows. */
    static synchronized void overlay(String ws, MapServer.Table t, List<Map<String, Object>> rows)
    {
        Staged s = staged(ws, t.name, false);
        if (s == null)
            return;
        String kc = t.keyColumn();
        for (int i = rows.size() - 1; i >= 0; i--)
        {
            Object k = get(rows.get(i), kc);
            String key = MapServer.format(k);
            if (s.deletes.contains(key))
                rows.remove(i);
            else if (s.updates.containsKey(key))
                for (Map.Entry<String, Object> e : s.updates.get(key).entrySet())
                    for (String col : rows.get(i).keySet())
                        if (col.equalsIgnoreCase(e.getKey()))
                            rows.get(i).put(col, e.getValue());
        }
        rows.addAll(s.inserts.values());
    }

    /** A live value changed since the workspace's copy was taken. */
    static boolean changedOnParent(Map<String, Object> base, Map<String, Object> live, String column)
    {
        if (base == null || live == null)
            return base != live;
        Object a = get(base, column), b = get(live, column);
        if (a instanceof JGeometry || b instanceof JGeometry)
            return !Objects.equals(a, b);
        return !Objects.equals(MapServer.format(a), MapServer.format(b));
    }

    static SQLException error(String message)
    {
        return new SQLException(message);
    }
}
