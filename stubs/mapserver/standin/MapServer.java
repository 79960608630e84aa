// Stand-in for the map server and the WFS server the editor talks to (replacement, see README): one HTTP
// server (the JDK's com.sun.net.httpserver) bound to localhost, keeping its data in the database stand-in.
// /dataserver serves the login, the edit requests and the feature data (EditHandler), /omserver the
// listings and map images (MapHandler), /wfs the WFS 1.0.0 requests (WfsHandler).
//
// Usage: MapServer <httpPort> <jdbc:oracle:thin:@host:port:sid | host:port[:sid]> [<dataSource> [<user> <password>]]
//        defaults: sid orcl, data source demo, user MAPS, password maps
package mapserver.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.mapviewer.share.XMLUtil;
import oracle.sdovis.ds.DSManager;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.sql.STRUCT;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.gml2.GMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Loads sample tables into the database, registers a data source, then serves three context paths
 * on the loopback address through handler objects run by an 8-thread pool. Everything else is
 * static helpers for those requests: finding the user from a session cookie or Basic header,
 * parsing query strings and XML, sending responses (optionally gzipped), converting between GML
 * and JGeometry, reading table metadata, and turning column values into client text and back. The
 * database settings are static fields that main sets once before the server starts, and db() and
 * checkPassword need them. The logins map is shared by all request threads, so it is a
 * ConcurrentHashMap.
 */
public final class MapServer
{
    /**
     * Set only by main, before the server accepts requests; db() and checkPassword connect with
     * dbUrl.
     */
    static String dbUrl;
    static String dbUser;
    static String dbPassword;
    static String dataSource;
    /** Login sessions: JSESSIONID to user. */
    static final Map<String, String> logins = new ConcurrentHashMap<String, String>();
    /**
     * Source of the random bytes in login session ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * An optional single dot separates schema and name, so "maps.SAMPLE_CITIES" matches and
     * "a.b.c" does not; each part starts with a letter or underscore and may contain letters,
     * digits, _, $ and #.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*)?");

    private MapServer()
    {
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("Usage: MapServer <httpPort> <jdbc:oracle:thin:@host:port:sid | host:port[:sid]>"
                + " [<dataSource> [<user> <password>]]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String db = args[1];
        // A short form with fewer than three colon-separated parts gets the default sid:
        // "dbhost:1521" becomes jdbc:oracle:thin:@dbhost:1521:orcl, while "dbhost:1521:xe" is only
        // prefixed.
        if (!db.startsWith("jdbc:"))
            db = "jdbc:oracle:thin:@" + (db.split(":").length < 3 ? db + ":orcl" : db);
        dbUrl = db;
        dataSource = args.length > 2 ? args[2] : "demo";
        // User and password are read only when both are given; with exactly four arguments the
        // fourth is ignored and the defaults apply.
        dbUser = args.length > 4 ? args[3] : "MAPS";
        dbPassword = args.length > 4 ? args[4] : "maps";
        // Throws ClassNotFoundException when the Oracle driver is not on the class path, before
        // anything is loaded or bound.
        Class.forName("oracle.jdbc.OracleDriver");
        // The sample is loaded before the server listens, so no request can arrive while the
        // tables are still being created.
        try (Connection c = db())
        {
            loadSample(c);
        }
        DSManager.registerOracleJdbcDS(dataSource, dbUrl, dbUser, dbPassword, 8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dataserver", new EditHandler());
        server.createContext("/omserver", new MapHandler());
        server.createContext("/wfs", new WfsHandler());
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Map server stand-in listening on http://localhost:" + port + " (data source "
            + dataSource + ", database " + dbUrl + "); WFS at http://localhost:" + port + "/wfs");
    }

    /**
     * Opens a new connection with the configured account on each call; the caller must close it.
     */
    static Connection db() throws SQLException
    {
        return DriverManager.getConnection(dbUrl, dbUser, dbPassword);
    }

    /** Runs sample.sql when the sample tables are not there yet. */
    private static void loadSample(Connection c) throws IOException, SQLException
    {
        // Only SAMPLE_CITIES is checked: if it exists the whole script is skipped, even when other
        // tables the script creates are absent.
        if (tableExists(c, "SAMPLE_CITIES"))
            return;
        // The name is resolved relative to this class's package on the class path.
        InputStream in = MapServer.class.getResourceAsStream("sample.sql");
        if (in == null)
            throw new IOException("sample.sql not found beside " + MapServer.class.getName());
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Statement st = c.createStatement())
        {
            // A statement is every line collected until one ends with ';'. Lines that start with
            // "--" are skipped only when the whole line is a comment, and text after the last ';'
            // is never executed.
            for (String line = r.readLine(); line != null; line = r.readLine())
            {
                if (line.trim().startsWith("--"))
                    continue;
                sb.append(line).append('\n');
                if (line.trim().endsWith(";"))
                {
                    // Removes a single trailing ';' before the statement text goes to JDBC.
                    st.execute(sb.toString().trim().replaceAll(";$", ""));
                    sb.setLength(0);
                }
            }
        }
        System.out.println("Sample data loaded.");
    }

    // ------------------------------------------------------------------ login

    /**
     * The user of the request: from a login session cookie or a Basic header of base64("user;password").
     * Returns null when neither is present; throws when the Basic credentials are wrong.
     */
    static String user(HttpExchange ex) throws SecurityException
    {
        // The cookie is tried first, so a known session wins over an Authorization header; an
        // unknown JSESSIONID falls through to the Basic check.
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null)
        {
            for (String part : cookie.split(";"))
            {
                String p = part.trim();
                // 11 is the length of "JSESSIONID=", so the substring is the session id used as
                // the map key.
                if (p.startsWith("JSESSIONID=") && logins.containsKey(p.substring(11)))
                    return logins.get(p.substring(11));
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
        {
            // Malformed base64 throws IllegalArgumentException from the decoder, not
            // SecurityException.
            String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            // A ';' takes precedence over ':' wherever it stands: "maps;secret" and "maps:secret"
            // both give user "maps", but "a:b;c" gives user "a:b" and password "c".
            int i = up.indexOf(';') >= 0 ? up.indexOf(';') : up.indexOf(':');
            // Each Basic-authenticated request opens a database connection to check the password.
            if (i < 0 || !checkPassword(up.substring(0, i), up.substring(i + 1)))
                throw new SecurityException("Invalid credentials");
            return up.substring(0, i);
        }
        return null;
    }

    /** The credentials are checked by the database: they must open a session there. */
    static boolean checkPassword(String user, String password)
    {
        // An empty password is not rejected here; the database decides.
        if (user == null || password == null || user.isEmpty())
            return false;
        // Opening the connection is the whole check. Any SQLException, including an unreachable
        // database, counts as wrong credentials.
        try (Connection c = DriverManager.getConnection(dbUrl, user, password))
        {
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /** Login form: sets JSESSIONID on success, 401 otherwise. */
    static void login(HttpExchange ex) throws IOException
    {
        // Body parameters are added after the query ones, so a POSTed j_username overrides one
        // with the same name in the URL.
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
            p.putAll(query(body(ex)));
        String user = p.get("j_username");
        if (!checkPassword(user, p.get("j_password")))
        {
            send(ex, 401, "text/html; charset=UTF-8", "<html><body>Login failed</body></html>");
            return;
        }
        // 16 random bytes give a 32-character upper-case hex session id.
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b)
            id.append(String.format("%02X", x));
        logins.put(id.toString(), user);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; HttpOnly");
        // The user name comes from the request, so it is escaped before it goes into the HTML.
        send(ex, 200, "text/html; charset=UTF-8", "<html><body>Logged in as " + esc(user) + "</body></html>");
    }

    // ------------------------------------------------------------------ HTTP helpers

    static String body(HttpExchange ex) throws IOException
    {
        // Reads the whole body into memory and closes the stream, so a body can be read only once
        // per exchange.
        try (InputStream in = ex.getRequestBody())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** URL-decoded parameters of a query string or form body (names as sent). */
    static Map<String, String> query(String q)
    {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (q == null || q.isEmpty())
            return m;
        // Each pair is split at its first '='. A pair without '=' gets an empty value, and a later
        // duplicate overwrites an earlier one: "a=1&b&a=x%20y" gives a="x y" and b="". URLDecoder
        // also turns '+' into a space.
        for (String kv : q.split("&"))
        {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A parameter looked up ignoring the case of its name. */
    static String param(Map<String, String> m, String name)
    {
        // Linear scan in insertion order; the first name that matches ignoring case wins.
        for (Map.Entry<String, String> e : m.entrySet())
            if (e.getKey().equalsIgnoreCase(name))
                return e.getValue();
        return null;
    }

    /**
     * The XML of a form field xml_request: clients send it URL-encoded or as raw XML after the
     * "xml_request=" prefix, so raw XML (starting with '<') is taken as it stands.
     */
    static String xmlRequest(String body)
    {
        // For example, "xml_request=%3Creq%2F%3E&x=1" gives "<req/>". With a raw value such as
        // "xml_request=<req/>&x=1", everything after the prefix is returned, including "&x=1".
        // Returns null when the body is neither raw XML nor carries the field.
        String b = body.trim();
        if (b.startsWith("<"))
            return b;
        int i = b.indexOf("xml_request=");
        if (i < 0)
            return null;
        // 12 is the length of "xml_request=".
        String v = b.substring(i + 12).trim();
        if (v.startsWith("<"))
            return v;
        int amp = v.indexOf('&');
        return URLDecoder.decode(amp < 0 ? v : v.substring(0, amp), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException
    {
        // Text responses are never gzipped.
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8), false);
    }

    static void send(HttpExchange ex, int code, String type, byte[] data, boolean gzip) throws IOException
    {
        // The data is compressed in memory first because sendResponseHeaders needs the final byte
        // count.
        if (gzip)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos))
            {
                gz.write(data);
            }
            data = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange treats -1 as no body, while 0 would mean chunked encoding, so an empty
        // array is sent as -1.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(data);
        }
    }

    /** The base address of this server as the client reached it. */
    static String baseUrl(HttpExchange ex)
    {
        // The Host header is used so that addresses built from this point where the client
        // connected; without it the local port with "localhost" is used.
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "localhost:" + ex.getLocalAddress().getPort();
        return "http://" + host;
    }

    // ------------------------------------------------------------------ XML helpers

    static String esc(Object o)
    {
        // String.valueOf turns null into the text "null" before escaping.
        return XMLUtil.replaceXMLEntities(String.valueOf(o));
    }

    static Document parseXml(String xml) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Any document that contains a DOCTYPE declaration fails to parse, so DTD entities cannot
        // be used in posted XML.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String local(Node n)
    {
        // getLocalName is null for nodes built without namespaces, so the prefix is cut off by
        // hand: "gml:Point" gives "Point".
        String s = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    static List<Element> children(Node n)
    {
        List<Element> r = new ArrayList<Element>();
        // Text, comment and other non-element nodes are skipped.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() == Node.ELEMENT_NODE)
                r.add((Element) c);
        return r;
    }

    /** First child element, or null. */
    static Element first(Node n)
    {
        List<Element> c = children(n);
        return c.isEmpty() ? null : c.get(0);
    }

    /** First child element with this local name (any namespace, any case), or null. */
    static Element child(Node n, String name)
    {
        for (Element e : children(n))
            if (local(e).equalsIgnoreCase(name))
                return e;
        return null;
    }

    static String text(Node n)
    {
        // Null-safe; the text of all descendants, trimmed.
        return n == null ? null : n.getTextContent().trim();
    }

    /** An attribute or null when absent. */
    static String attr(Element e, String name)
    {
        // getAttribute returns "" for a missing attribute, so hasAttribute is what tells absent
        // from empty.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static String serialize(Node n) throws Exception
    {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(sw));
        return sw.toString();
    }

    /** The geometry of the first GML element at or under n, or null. */
    static JGeometry gml(Node n) throws Exception
    {
        return gml(n, true);
    }

    /** As gml(n); with orient false the rings keep the direction they are posted in. */
    static JGeometry gml(Node n, boolean orient) throws Exception
    {
        if (n == null)
            return null;
        // && binds tighter than ||: the node matches when it is an element in the GML namespace,
        // or when any node's name has the "gml:" prefix. Children are searched depth first in
        // document order.
        if (n.getNodeType() == Node.ELEMENT_NODE && "http://www.opengis.net/gml".equals(n.getNamespaceURI())
            || n.getNodeName().startsWith("gml:"))
            return GML.fromNodeToGeometry(n, orient);
        for (Element c : children(n))
        {
            JGeometry g = gml(c, orient);
            if (g != null)
                return g;
        }
        return null;
    }

    /** GML 2 text of a geometry; the gml prefix is declared on it. */
    static String toGml(JGeometry g, String srsName)
    {
        GMLWriter w = new GMLWriter(false);
        w.setPrefix("gml");
        w.setNamespace(true);
        if (srsName != null)
            w.setSrsName(srsName);
        Geometry jts = g.toJTS();
        // Removes whitespace between tags and around text next to tags: "<gml:coordinates>\n 1,2
        // 3,4\n</gml:coordinates>" becomes "<gml:coordinates>1,2 3,4</gml:coordinates>", while the
        // spaces between coordinate pairs are kept.
        return w.write(jts).trim().replaceAll(">\\s+<", "><").replaceAll(">\\s+", ">").replaceAll("\\s+<", "<");
    }

    // ------------------------------------------------------------------ database helpers

    /** A table or column name checked to be a plain (optionally schema-qualified) identifier. */
    static String ident(String s) throws SQLException
    {
        // The name is concatenated into SQL text by table(), so only the IDENT pattern is
        // accepted. The result is upper-cased, so a mixed-case name that was created quoted cannot
        // be reached.
        if (s == null || !IDENT.matcher(s.trim()).matches())
            throw new SQLException("Invalid identifier: " + s);
        return s.trim().toUpperCase(Locale.ROOT);
    }

    static boolean tableExists(Connection c, String table) throws SQLException
    {
        // ALL_TABLES covers every schema the user can see, matched by table name only.
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME = ?"))
        {
            ps.setString(1, table.toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /** Columns, primary key and spatial metadata of a table. */
    static final class Table
    {
        /**
         * Upper-cased name as ident returns it, possibly schema-qualified.
         */
        String name;
        /**
         * Keyed by column label in select order, which iteration keeps.
         */
        final Map<String, Column> columns = new LinkedHashMap<String, Column>();
        /**
         * First column of the primary key, or null when none was found.
         */
        String key;
        /**
         * 0 when no spatial metadata row applies.
         */
        int srid;
        /**
         * First STRUCT column of the table, or else the column named in the spatial metadata.
         */
        String geometry;

        Column column(String n)
        {
            // Case-insensitive linear scan, because the keys are labels exactly as the driver
            // reports them.
            for (Column c : columns.values())
                if (c.name.equalsIgnoreCase(n))
                    return c;
            return null;
        }

        /** The key column, or ROWID when the table has no primary key. */
        String keyColumn()
        {
            // Without a primary key, Oracle's ROWID pseudo-column identifies the row.
            return key != null ? key : "ROWID";
        }
    }

    static final class Column
    {
        String name;
        int type;
        int precision;
        int scale;
        boolean nullable;

        /** Column i of a result (by its label). */
        static Column of(ResultSetMetaData md, int i) throws SQLException
        {
            Column col = new Column();
            // The label is used so that aliased columns keep their alias.
            col.name = md.getColumnLabel(i);
            col.type = md.getColumnType(i);
            col.precision = md.getPrecision(i);
            col.scale = md.getScale(i);
            // columnNullableUnknown counts as nullable.
            col.nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
            return col;
        }

        boolean isGeometry()
        {
            // Any object-typed column the driver reports as STRUCT counts as a geometry.
            return type == Types.STRUCT;
        }

        /** The Java type name the editor uses for the column; null for complex columns. */
        String javaType()
        {
            switch (type)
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
                    // NUMBER(9,0) gives Integer, NUMBER(10) gives Long, and NUMBER(19),
                    // NUMBER(8,2) or a NUMBER without a declared precision (reported as 0) gives
                    // Double.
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
                case Types.CLOB:
                    return "String";
                case Types.DATE:
                    return "Date";
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    return "Timestamp";
                case Types.BOOLEAN:
                    return "Boolean";
                default:
                    return null;
            }
        }

        /**
         * True for Short, Integer, Long, Float and Double.
         */
        boolean numeric()
        {
            String t = javaType();
            return t != null && !t.equals("String") && !t.equals("Date") && !t.equals("Timestamp") && !t.equals("Boolean");
        }
    }

    static Table table(Connection c, String name) throws SQLException
    {
        Table t = new Table();
        t.name = ident(name);
        // WHERE 1 = 0 returns no rows, only the result metadata that describes the columns.
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + t.name + " WHERE 1 = 0"))
        {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                Column col = Column.of(md, i);
                t.columns.put(col.name, col);
                if (col.isGeometry() && t.geometry == null)
                    t.geometry = col.name;
            }
        }
        // The schema is dropped: the primary key and spatial metadata below are looked up by bare
        // table name.
        String bare = t.name.substring(t.name.indexOf('.') + 1);
        DatabaseMetaData dmd = c.getMetaData();
        try (ResultSet rs = dmd.getPrimaryKeys(null, null, bare))
        {
            // Only KEY_SEQ 1 is kept, so a composite key is represented by its first column; when
            // several rows have KEY_SEQ 1, the last one read wins.
            while (rs.next())
                if (rs.getInt("KEY_SEQ") == 1)
                    t.key = rs.getString("COLUMN_NAME");
        }
        // USER_SDO_GEOM_METADATA lists only the current user's entries. The stored table name must
        // equal bare, which ident has upper-cased.
        try (PreparedStatement ps = c.prepareStatement(
            "SELECT COLUMN_NAME, SRID FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ?"))
        {
            ps.setString(1, bare);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // When a geometry column is already known, only its row sets srid. Otherwise
                    // the first row sets both srid and the column, and later rows must then match
                    // that column.
                    if (t.geometry == null || t.geometry.equalsIgnoreCase(rs.getString(1)))
                    {
                        t.srid = rs.getInt(2);
                        if (t.geometry == null)
                            t.geometry = rs.getString(1);
                    }
                }
            }
        }
        return t;
    }

    /** A column value read from a result set: geometries as JGeometry, LOB text as String. */
    static Object read(ResultSet rs, int i) throws Exception
    {
        // With the Oracle driver, an SDO_GEOMETRY value arrives as a STRUCT, and JGeometry.load
        // converts it.
        Object v = rs.getObject(i);
        if (v instanceof STRUCT)
            return JGeometry.load((STRUCT) v);
        // The whole CLOB is read into memory; getSubString is 1-based, and the length is cast to
        // int.
        if (v instanceof Clob)
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        return v;
    }

    /** Text of a value as sent to clients (numbers without exponent, dates in JDBC escape form). */
    static String format(Object v)
    {
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
        {
            // 12.500 gives "12.5"; 1.2E+3 strips to scale -2, so setScale(0) makes it print as
            // "1200" rather than in exponent form.
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return (b.scale() < 0 ? b.setScale(0) : b).toPlainString();
        }
        if (v instanceof Double || v instanceof Float)
        {
            double d = ((Number) v).doubleValue();
            // 3.0 gives "3", 2.5 gives "2.5", and 1e16 is past the limit, so it prints as
            // "1.0E16".
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        return v.toString();
    }

    /**
     * A value for a column from client text: numbers, dates and timestamps parsed, "null" (or empty for
     * non-text columns) as NULL, GML text as a geometry.
     */
    static Object value(Connection c, Column col, String text, int srid) throws Exception
    {
        // Only the exact lower-case text "null" is read as NULL at this point.
        if (text == null || text.equals("null"))
            return null;
        if (col.isGeometry())
        {
            // Blank text gives a null geometry, which geometry() turns into NULL.
            JGeometry g = text.trim().isEmpty() ? null : gml(parseXml(text).getDocumentElement());
            return geometry(c, g, srid);
        }
        String jt = col.javaType();
        // Text and complex columns keep the client text untrimmed, so an empty string stays empty
        // rather than NULL.
        if (jt == null || jt.equals("String"))
            return text;
        String s = text.trim();
        if (s.isEmpty())
            return null;
        // Every numeric column gets a BigDecimal, and malformed text throws NumberFormatException.
        if (col.numeric())
            return new BigDecimal(s);
        // Boolean.valueOf gives true only for "true" in any case; any other text gives false.
        if (jt.equals("Boolean"))
            return Boolean.valueOf(s);
        // An all-digit value, optionally negative, is milliseconds since the epoch: "0" gives
        // 1970-01-01 00:00:00 UTC.
        if (s.matches("-?\\d+"))
            return new Timestamp(Long.parseLong(s));
        // Turning every 'T' into a space lets "yyyy-mm-ddThh:mm:ss" reach the JDBC escape form. A
        // 10-character value becomes a Date, and anything else goes to Timestamp.valueOf, which
        // throws on other layouts.
        s = s.replace('T', ' ');
        if (s.length() == 10)
            return java.sql.Date.valueOf(s);
        return Timestamp.valueOf(s);
    }

    /** A geometry as the STRUCT the database stores; a geometry without SRID takes the table's. */
    static Object geometry(Connection c, JGeometry g, int srid) throws Exception
    {
        if (g == null)
            return null;
        // SRID 0 counts as unset. A table SRID of 0 leaves the geometry as it is.
        if (g.getSRID() == 0 && srid != 0)
            g.setSRID(srid);
        // JGeometry.store needs the connection to build the database STRUCT.
        return JGeometry.store(g, c);
    }
}
