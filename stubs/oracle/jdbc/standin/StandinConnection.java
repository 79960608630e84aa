// Part of the database driver stand-in: wraps H2's connection, statements and result sets so that they
// are the driver's connection, statement and result set types and speak in its SQL value classes
// (STRUCT, ARRAY, CLOB, BLOB) (replacement, see README).
package oracle.jdbc.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORADataFactory;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;

public final class StandinConnection implements InvocationHandler
{
    private final Connection h2;
    private final Consumer<Connection> onClose;
    private final Map<String, Object> descriptors = new HashMap<String, Object>();
    private final Map<String, String> typeNames = new HashMap<String, String>();
    private Connection self;
    private String proxyUser;
    private int rowPrefetch;
    private boolean closed;

    private StandinConnection(Connection h2, Consumer<Connection> onClose)
    {
        this.h2 = h2;
        this.onClose = onClose;
    }

    /** Opens an H2 connection and puts the session into the user's schema. */
    public static Connection connectH2(String h2Url, Properties info) throws SQLException
    {
        Connection c = new org.h2.Driver().connect(h2Url, info);
        if (c == null)
            throw new SQLException("Not a database stand-in URL: " + h2Url);
        String user = c.getMetaData().getUserName();
        try (Statement st = c.createStatement())
        {
            try (ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '" + user.replace("'", "''") + "'"))
            {
                rs.next();
                if (rs.getInt(1) > 0)
                {
                    String q = "\"" + user.replace("\"", "\"\"") + "\"";
                    st.execute("SET SCHEMA " + q);
                    st.execute("SET SCHEMA_SEARCH_PATH " + q + ", MDSYS, PUBLIC");
                }
                else
                    st.execute("SET SCHEMA_SEARCH_PATH PUBLIC, MDSYS");
            }
        }
        return c;
    }

    public static OracleConnection open(String h2Url, Properties info, Consumer<Connection> onClose)
        throws SQLException
    {
        return wrap(connectH2(h2Url, info), onClose);
    }

    /** A driver connection on an open H2 connection; onClose (if given) takes the H2 connection back. */
    public static OracleConnection wrap(Connection h2, Consumer<Connection> onClose)
    {
        StandinConnection h = new StandinConnection(h2, onClose);
        h.self = (Connection) Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
            new Class<?>[] { OracleConnection.class }, h);
        return (OracleConnection) h.self;
    }

    static Object call(Object target, Method m, Object[] args) throws Throwable
    {
        try
        {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
    {
        String n = m.getName();
        int argc = a == null ? 0 : a.length;
        if (closed && !n.equals("close") && !n.equals("isClosed") && !n.equals("equals") && !n.equals("hashCode")
            && !n.equals("toString"))
            throw new SQLException("Closed connection");
        switch (n)
        {
            case "getDescriptor":
                return descriptors.get(((String) a[0]).toUpperCase());
            case "putDescriptor":
                descriptors.put(((String) a[0]).toUpperCase(), a[1]);
                return null;
            case "isProxySession":
                return proxyUser != null;
            case "openProxySession":
                // H2 has no proxy authentication: the session stays the pooled user's and only
                // records whom it acts for.
                Properties p = (Properties) a[1];
                proxyUser = p.getProperty("PROXY_USER_NAME", p.getProperty("PROXY_DISTINGUISHED_NAME", ""));
                return null;
            case "setDefaultRowPrefetch":
                rowPrefetch = (Integer) a[0];
                return null;
            case "close":
                // With the proxy-session flag set and a proxy user recorded, this only forgets
                // that user and leaves the H2 connection open under the pooled user. The Oracle
                // driver instead ends the separate proxy session it opened.
                if (argc == 1 && ((Integer) a[0] & OracleConnection.PROXYSESSION) != 0 && proxyUser != null)
                {
                    proxyUser = null;
                    return null;
                }
                if (!closed)
                {
                    closed = true;
                    if (onClose != null)
                        onClose.accept(h2);
                    else
                        h2.close();
                }
                return null;
            case "isClosed":
                return closed || h2.isClosed();
            case "equals":
                return proxy == a[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "StandinConnection[" + h2 + "]";
            case "createStatement":
                // The proxy for a plain statement implements only java.sql.Statement, so a cast to
                // the driver's statement interfaces fails here, whereas statements of the Oracle
                // driver implement them.
                return statement((Statement) call(h2, m, a), null, Statement.class);
            case "getMetaData":
                return Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
                    new Class<?>[] { DatabaseMetaData.class }, new DatabaseMetaDataHandler(h2.getMetaData()));
            case "prepareStatement":
            case "prepareCall":
            {
                Sql sql = new Sql((String) a[0]);
                Object[] b = a.clone();
                b[0] = sql.text;
                return statement((Statement) call(h2, m, b), sql,
                    n.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class);
            }
            default:
                // Driver-specific methods not matched above reach Method.invoke on the H2
                // connection, which does not implement the driver's interface. They throw
                // IllegalArgumentException here instead of working as in the Oracle driver.
                return call(h2, m, a);
        }
    }

    private Statement statement(Statement st, Sql sql, Class<?> type) throws SQLException
    {
        if (rowPrefetch > 0)
            st.setFetchSize(rowPrefetch);
        StatementHandler h = new StatementHandler(st, sql);
        return (Statement) Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
            type == Statement.class ? new Class<?>[] { Statement.class }
                : new Class<?>[] { type, OraclePreparedStatement.class }, h);
    }

    /**
     * The SQL type name of a JAVA_OBJECT column: its domain (e.g. MDSYS.SDO_GEOMETRY); a view column takes
     * the domain of a table column of the same name, an expression is taken for a geometry.
     */
    String typeName(String schema, String table, String column) throws SQLException
    {
        String key = schema + "." + table + "." + column;
        String t = typeNames.get(key);
        if (t == null)
        {
            t = "MDSYS.SDO_GEOMETRY";
            try (PreparedStatement ps = h2.prepareStatement("SELECT DOMAIN_SCHEMA, DOMAIN_NAME FROM "
                + "INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = ? AND DOMAIN_NAME IS NOT NULL "
                + "ORDER BY CASE WHEN TABLE_SCHEMA = ? AND TABLE_NAME = ? THEN 0 ELSE 1 END FETCH FIRST 1 ROW ONLY"))
            {
                ps.setString(1, column);
                ps.setString(2, schema);
                ps.setString(3, table);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                        t = rs.getString(1) + "." + rs.getString(2);
                }
            }
            typeNames.put(key, t);
        }
        return t;
    }

    static int typeCode(String typeName)
    {
        // Only the name decides the kind: a collection type whose name does not end in ARRAY is
        // reported as STRUCT, whereas the Oracle driver reports the real kind of the type.
        return typeName.endsWith("ARRAY") ? Types.ARRAY : Types.STRUCT;
    }

    /** A parameter value as H2 takes it. */
    static Object toH2(Object v)
    {
        if (v instanceof NUMBER)
            return ((NUMBER) v).bigDecimalValue();
        if (v instanceof CHAR)
            return v.toString();
        return v;
    }

    static void bind(PreparedStatement ps, int i, Object v) throws SQLException
    {
        v = toH2(v);
        if (v instanceof STRUCT)
            ps.setObject(i, v, Types.JAVA_OBJECT);
        else
            ps.setObject(i, v);
    }

    final class StatementHandler implements InvocationHandler
    {
        private final Statement st;
        private final Sql sql;

        StatementHandler(Statement st, Sql sql)
        {
            this.st = st;
            this.sql = sql;
        }

        private void atName(String name, Object v) throws SQLException
        {
            for (int i : sql.positions(name))
                bind((PreparedStatement) st, i, v);
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
        {
            String n = m.getName();
            int argc = a == null ? 0 : a.length;
            switch (n)
            {
                case "setDoubleAtName":
                case "setObjectAtName":
                case "setARRAYAtName":
                    atName((String) a[0], a[1]);
                    return null;
                case "setObject":
                    if (a[0] instanceof Integer && (argc == 2 || a[1] instanceof Datum))
                    {
                        bind((PreparedStatement) st, (Integer) a[0], a[1]);
                        return null;
                    }
                    break;
                case "setNull":
                    if (a[0] instanceof Integer && ((Integer) a[1] == Types.STRUCT || (Integer) a[1] == Types.REF))
                    {
                        ((PreparedStatement) st).setNull((Integer) a[0], Types.JAVA_OBJECT);
                        return null;
                    }
                    break;
                case "getConnection":
                    return self;
                case "equals":
                    return proxy == a[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "StandinStatement[" + st + "]";
                case "executeQuery":
                case "execute":
                case "executeUpdate":
                case "addBatch":
                    if (argc > 0 && a[0] instanceof String)
                    {
                        // Plain statements: the SQL text comes with the call.
                        Sql s = new Sql((String) a[0]);
                        Object[] b = a.clone();
                        b[0] = s.text;
                        Object r = call(st, m, b);
                        return n.equals("executeQuery") ? resultSet((ResultSet) r, proxy, s) : r;
                    }
                    if (n.equals("executeQuery"))
                        return resultSet(((PreparedStatement) st).executeQuery(), proxy, sql);
                    break;
                default:
                    break;
            }
            // As on the connection, driver-specific statement methods not handled above throw
            // IllegalArgumentException from Method.invoke, because the H2 statement lacks the
            // driver's interface. This includes any ...AtName setter other than the three listed.
            return call(st, m, a);
        }
    }

    private ResultSet resultSet(ResultSet rs, Object statement, Sql sql) throws SQLException
    {
        if (rs == null)
            return null;
        ResultSetHandler h = new ResultSetHandler(rs, statement, sql == null ? null : sql.lockedTable);
        return (ResultSet) Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
            new Class<?>[] { OracleResultSet.class }, h);
    }

    final class ResultSetHandler implements InvocationHandler
    {
        private final ResultSet rs;
        private final Object statement;
        /** Set for a single-table SELECT ... FOR UPDATE: its last column is the row id. */
        private final String table;
        private final int columns;
        private final Map<Integer, Object> updates = new LinkedHashMap<Integer, Object>();

        ResultSetHandler(ResultSet rs, Object statement, String table) throws SQLException
        {
            this.rs = rs;
            this.statement = statement;
            this.table = table;
            int c = rs.getMetaData().getColumnCount();
            this.columns = table == null ? c : c - 1;
        }

        private int index(Object col) throws SQLException
        {
            return col instanceof String ? rs.findColumn((String) col) : (Integer) col;
        }

        private Locator locator(int col) throws SQLException
        {
            if (table == null)
                return null;
            final long rowId = rs.getLong(columns + 1);
            final String sql = "UPDATE " + table + " SET \"" + rs.getMetaData().getColumnName(col)
                + "\" = ? WHERE " + Sql.ROWID + " = ?";
            return new Locator()
            {
                public void write(Object value) throws SQLException
                {
                    try (PreparedStatement ps = h2.prepareStatement(sql))
                    {
                        ps.setObject(1, value);
                        ps.setLong(2, rowId);
                        ps.executeUpdate();
                    }
                }
            };
        }

        private Object value(int col) throws SQLException
        {
            Object v = rs.getObject(col);
            if (v instanceof Clob)
                return clob(col, (Clob) v);
            if (v instanceof Blob)
                return blob(col, (Blob) v);
            if (v instanceof Array)
                return new ARRAY(null, self, ((Array) v).getArray());
            if (v != null && Sql.ROWID.equals(rs.getMetaData().getColumnName(col)))
                return new ROWID(v.toString());
            return v;
        }

        private CLOB clob(int col, Clob c) throws SQLException
        {
            // The whole value is read into memory, with its length cut to int. A write-back
            // locator exists only for single-table FOR UPDATE queries, so elsewhere the CLOB gets
            // none. The Oracle driver's CLOB is a locator that reads its content on demand.
            return c == null ? null : new CLOB(c.getSubString(1, (int) c.length()), locator(col));
        }

        private BLOB blob(int col, Blob b) throws SQLException
        {
            return b == null ? null : new BLOB(b.getBytes(1, (int) b.length()), locator(col));
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
        {
            String n = m.getName();
            int argc = a == null ? 0 : a.length;
            if (argc > 0 && "ROWID".equalsIgnoreCase(String.valueOf(a[0])) && a[0] instanceof String)
                a[0] = Sql.ROWID;
            switch (n)
            {
                case "getObject":
                    if (argc == 1 || a[1] instanceof Map)
                        return value(index(a[0]));
                    break;
                case "getClob":
                case "getCLOB":
                    return clob(index(a[0]), rs.getClob(index(a[0])));
                case "getBlob":
                case "getBLOB":
                    return blob(index(a[0]), rs.getBlob(index(a[0])));
                case "getArray":
                    return value(index(a[0]));
                case "getORAData":
                {
                    Object v = value(index(a[0]));
                    return v == null ? null : ((ORADataFactory) a[1]).create((Datum) v, Types.STRUCT);
                }
                case "getMetaData":
                    return Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
                        new Class<?>[] { ResultSetMetaData.class }, new MetaDataHandler(rs.getMetaData(), columns));
                case "getStatement":
                    return statement;
                case "equals":
                    return proxy == a[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "StandinResultSet[" + rs + "]";
                case "updateRow":
                    if (table != null)
                    {
                        updateRow();
                        return null;
                    }
                    break;
                default:
                    if (table != null && n.startsWith("update") && argc >= 1)
                    {
                        updates.put(index(a[0]), argc == 1 ? null : toH2(a[1]));
                        return null;
                    }
                    break;
            }
            // Driver-specific getters not handled above, such as getSTRUCT or getNUMBER, fail here
            // with IllegalArgumentException because the H2 result set lacks the driver's
            // interface. In the Oracle driver they return its SQL value classes.
            return call(rs, m, a);
        }

        /** Rows of a FOR UPDATE query are written back by row id. */
        private void updateRow() throws SQLException
        {
            if (updates.isEmpty())
                return;
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder sb = new StringBuilder();
            for (int col : updates.keySet())
                sb.append(sb.length() == 0 ? "UPDATE " + table + " SET \"" : ", \"").append(md.getColumnName(col)).append("\" = ?");
            sb.append(" WHERE ").append(Sql.ROWID).append(" = ?");
            try (PreparedStatement ps = h2.prepareStatement(sb.toString()))
            {
                int i = 1;
                for (Object v : updates.values())
                    bind(ps, i++, v);
                ps.setLong(i, rs.getLong(columns + 1));
                ps.executeUpdate();
            }
            updates.clear();
        }
    }

    final class MetaDataHandler implements InvocationHandler
    {
        private final ResultSetMetaData md;
        private final int columns;

        MetaDataHandler(ResultSetMetaData md, int columns)
        {
            this.md = md;
            this.columns = columns;
        }

        private String typeName(ResultSetMetaData md, int i) throws SQLException
        {
            return StandinConnection.this.typeName(md.getSchemaName(i), md.getTableName(i), md.getColumnName(i));
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
        {
            switch (m.getName())
            {
                case "getColumnCount":
                    return columns;
                case "getColumnType":
                    if (md.getColumnType((Integer) a[0]) == Types.JAVA_OBJECT)
                        return typeCode(typeName(md, (Integer) a[0]));
                    break;
                case "getColumnTypeName":
                    if (md.getColumnType((Integer) a[0]) == Types.JAVA_OBJECT)
                        return typeName(md, (Integer) a[0]);
                    break;
                case "getColumnName":
                case "getColumnLabel":
                    if (Sql.ROWID.equals(call(md, m, a)))
                        return "ROWID";
                    break;
                default:
                    break;
            }
            return call(md, m, a);
        }
    }

    /** Database metadata whose column lists give object columns their SQL type (STRUCT, MDSYS.SDO_GEOMETRY). */
    final class DatabaseMetaDataHandler implements InvocationHandler
    {
        private final DatabaseMetaData md;

        DatabaseMetaDataHandler(DatabaseMetaData md)
        {
            this.md = md;
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
        {
            switch (m.getName())
            {
                case "getConnection":
                    return self;
                case "getColumns":
                    final ResultSet rs = md.getColumns((String) a[0], (String) a[1], (String) a[2], (String) a[3]);
                    return Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
                        new Class<?>[] { ResultSet.class }, new InvocationHandler()
                        {
                            public Object invoke(Object p, Method g, Object[] b) throws Throwable
                            {
                                String label = b == null || b.length != 1 || !g.getName().startsWith("get") ? null
                                    : b[0] instanceof Integer ? rs.getMetaData().getColumnLabel((Integer) b[0])
                                    : String.valueOf(b[0]);
                                if (("TYPE_NAME".equalsIgnoreCase(label) || "DATA_TYPE".equalsIgnoreCase(label))
                                    && rs.getInt("DATA_TYPE") == Types.JAVA_OBJECT)
                                {
                                    String t = typeName(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
                                        rs.getString("COLUMN_NAME"));
                                    if ("TYPE_NAME".equalsIgnoreCase(label))
                                        return t;
                                    int code = typeCode(t);
                                    Class<?> r = g.getReturnType();
                                    return r == short.class ? (Object) (short) code : r == long.class ? (Object) (long) code
                                        : r == String.class ? String.valueOf(code) : (Object) code;
                                }
                                return call(rs, g, b);
                            }
                        });
                default:
                    return call(md, m, a);
            }
        }
    }
}
