/*
 * Static helpers for the map renderer. They parse coordinate strings into Java2D shapes, fetch
 * bytes over HTTP(S), open JDBC connections and probe database versions. They also move
 * rectangles, points and geometries between spatial reference systems, read LOBs and columns into
 * Field objects, and format feature info as HTML, JSON or XML. Each SRS transform takes one of two
 * routes: in process through CSTransformUtils when MapCSBean.supported accepts the SRID pair,
 * otherwise through an sdo_cs.transform query on the database. The class keeps no instance state;
 * methods that take a Connection leave it open, while those that fetch their own from DSUtil or a
 * data source close it in finally. Many methods return null rather than throw on bad input or
 * database errors, so callers must check results.
 */
package oracle.sdovis.util;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.FieldArray;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.util.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.mapviewer.share.util.SphereCG;
import oracle.mapviewer.utils.CSTransformUtils;
import oracle.mapviewer.utils.MapCSBean;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.SRSConstants;
import oracle.sdovis.Spheroid;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.ThemeList;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML3g;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.owasp.esapi.ESAPI;

/**
 * Utility functions.
 */
public class Util {

	/**
	 * Shared logger for every method below; failures are usually logged here and turned into a
	 * null or false return.
	 */
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	public static final String WMTS_INFOFORMAT_GML = "APPLICATION/GML+XML; VERSION=3.1";
	public static final String WMTS_INFOFORMAT_XML = "TEXT/XML";
	public static final String WMTS_INFOFORMAT_PLAIN = "TEXT/PLAIN";
	public static final String WMTS_INFOFORMAT_HTML = "TEXT/HTML";
	public static final String WMTS_INFOFORMAT_JSON = "APPLICATION/JSON";

	/**
	 * Used by getWMTSMetersPerUnit and getMPUFromWKTest as the fixed meters-per-unit value for
	 * geodetic systems.
	 */
	public static final double METERS_PER_DEGREE = 111319.49079327358; // earth's circumference / 360 degrees
	public static final double PIXEL_SIZE = 0.00028; // 0.28 mm

	/**
	 * Separators are whitespace, commas and semicolons. Returns null both when nothing parses and
	 * when the tokenizer throws, so callers cannot tell the two apart.
	 */
	public static double[] convert(String text) {
		int cnt = 0;
		// Each number takes at least one character plus one separator, so length/2+1 slots always
		// suffice: "1,2,3" has length 5, giving 3 slots for 3 numbers.
		double[] tmp = new double[text.length() / 2 + 1];
		StreamTokenizer nums = new StreamTokenizer(new StringReader(text.trim()));
		// Treating ',' and ';' as whitespace lets "1,2;3 4" produce four numbers, while
		// StreamTokenizer still parses signs and decimal points by default.
		nums.whitespaceChars(',', ',');
		nums.whitespaceChars(';', ';');

		try {
			// The loop stops at the first token that is not a number, including end of input, so
			// "1 2 x 3" yields only [1, 2].
			while (nums.nextToken() == StreamTokenizer.TT_NUMBER) {
				tmp[cnt++] = nums.nval;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			nums = null;
		}
		// An input with no leading number gives null, never an empty array.
		if (cnt == 0) {
			return null;
		}

		// Copies only the parsed count, so the returned array has exactly one slot per number.
		double[] res = new double[cnt];

		for (int i = 0; i < cnt; i++) {
			res[i] = tmp[i];
		}

		tmp = null;

		return res;
	}

	/**
	 * The cast works only when SharedUtils.splitBy hands back an ArrayList; any other List type
	 * raises ClassCastException here.
	 */
	public static ArrayList splitBy(String text, String delim) {
		return (ArrayList) SharedUtils.splitBy(text, delim);
	}

	/**
	 * coords holds interleaved x,y pairs and needs at least one pair. A trailing odd value is
	 * ignored. Values are narrowed to float, so very large projected ordinates lose precision in
	 * the shape.
	 */
	public static Shape getShape(double[] coords, boolean close) {
		// Even-odd winding makes an inner ring drawn in the same path appear as a hole when the
		// shape is filled.
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		gp.moveTo((float) coords[0], (float) coords[1]);

		// Starts at pair 1 because pair 0 was the moveTo; for {0,0, 1,0, 1,1} this adds lines to
		// (1,0) and (1,1).
		for (int i = 1; i < coords.length / 2; i++) {
			gp.lineTo((float) coords[i * 2], (float) coords[i * 2 + 1]);
		}

		if (close) {
			gp.closePath();
		}

		return gp;
	}

	/**
	 * Bounding box of interleaved x,y pairs. Example {1,5, 3,2}: x spans 1..3 and y spans 2..5,
	 * giving Rectangle2D(1, 2, 2, 3). A single pair gives a zero-size rectangle at that point.
	 */
	public static Rectangle2D.Double mbr(double[] coords) {
		double xmin, ymin, xmax, ymax;
		xmin = xmax = coords[0];
		ymin = ymax = coords[1];

		for (int i = 1; i < coords.length / 2; i++) {
			if (xmin > coords[i * 2]) {
				xmin = coords[i * 2];
			}

			if (xmax < coords[i * 2]) {
				xmax = coords[i * 2];
			}

			if (ymin > coords[i * 2 + 1]) {
				ymin = coords[i * 2 + 1];
			}

			if (ymax < coords[i * 2 + 1]) {
				ymax = coords[i * 2 + 1];
			}
		}

		// Rectangle2D takes origin plus width and height, so extremes are turned into spans here.
		return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
	}

	/**
	 * Same as the two-argument form with no session cookie.
	 */
	public static byte[] readBinaryFromURL(URL u) {
		return readBinaryFromURL(u, null);
	}

	/**
	 * Downloads the whole response body into memory. It adds an optional JSESSIONID cookie and,
	 * for HTTPS, a host-specific socket factory. Any failure is logged and returns null, including
	 * a URL whose connection is not an HttpURLConnection: the cast below then throws and the outer
	 * catch handles it.
	 */
	public static byte[] readBinaryFromURL(URL u, String jsessionID) {
		HttpURLConnection c = null;
		InputStream is = null;

		try {
			String proto = u.getProtocol();

			// Only "https" takes this branch; the protocol check is case-sensitive as returned by
			// URL.getProtocol.
			if (proto.equals("https")) {
				HttpsURLConnection sc = null;

				try {
					sc = (HttpsURLConnection) u.openConnection();
				} catch (ClassCastException cce) {
					// the URL did not yield an HTTPS connection
					log.finest("URL: " + u.toString());
					log.warning(cce.toString());
					return null;
				}

				String hostName = u.getHost();

				// When SSLUtil has no factory for this host the connection keeps its default SSL
				// socket factory.
				SSLSocketFactory sslFactory = SSLUtil.getSSLSocketFactory(hostName);

				if (sslFactory != null) {
					sc.setSSLSocketFactory(sslFactory);
				}

				c = sc;
			} else {
				c = (HttpURLConnection) u.openConnection();
			}

			// URLConnection.setDefaultUseCaches changes the default for connections created
			// afterwards, not only for this one.
			c.setDefaultUseCaches(false);

			// The session id is sent as a plain cookie so a server that authenticated via
			// getJSessionID treats this request as the same session.
			if (jsessionID != null) {
				c.setRequestProperty("Cookie", "JSESSIONID=" + jsessionID);
			}

			// Proxy credentials come from the JVM system properties http.proxyUser and
			// http.proxyPassword. The Proxy-Authorization header is sent only when both are
			// non-empty, as "Basic " plus base64 of "user:password".
			Properties p = System.getProperties();

			if (p != null) {
				String authUser = (String) p.get("http.proxyUser");
				String authPwd = (String) p.get("http.proxyPassword");

				if (authUser != null && authUser.length() > 0 && authPwd != null && authPwd.length() > 0) {
					// String.getBytes here uses the platform default charset, so non-ASCII
					// credentials depend on the JVM's encoding.
					String auth = base64Encode((authUser + ":" + authPwd).getBytes());

					if (auth != null && auth.length() > 0) {
						auth = "Basic " + auth;

						c.setRequestProperty("Proxy-Authorization", auth);
					}
				}
			}

			is = c.getInputStream();

			// Reads in 64 KB blocks; read returns -1 at end of stream, which ends the loop. A zero
			// return can only occur for a zero-length buffer, so it cannot happen here.
			byte[] buf = new byte[65536];
			int len = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			len = is.read(buf);

			while (len > 0) {
				baos.write(buf, 0, len);
				len = is.read(buf);
			}

			byte[] imageb = baos.toByteArray();
			baos = null;

			buf = null;

			return imageb;
		} catch (Exception ex) {
			// An HTTP error status surfaces as an IOException from getInputStream and lands here
			// too, so the caller sees null rather than the error body.
			log.log(Level.SEVERE, ex.getMessage(), ex);

			return null;
		} finally {
			// The stream is closed before disconnect so the connection can be released even after
			// a read failure.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ignore) {
			}

			if (c != null) {
				c.disconnect();
				c = null;
			}
		}
	}

	/**
	 * Convenience form without a session cookie.
	 */
	public static byte[] readBinaryFromURL(String http) {
		return readBinaryFromURL(http, null);
	}

	/**
	 * A malformed URL string is logged and returns null instead of throwing.
	 */
	public static byte[] readBinaryFromURL(String http, String jsessionID) {
		try {
			URL u = new URL(http);

			return readBinaryFromURL(u, jsessionID);
		} catch (Exception ex) {
			log.log(Level.SEVERE, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Reads the whole file into memory. IOException propagates to the caller, but the input stream
	 * is closed in finally either way.
	 */
	public static byte[] readFile(String file) throws IOException {
		FileInputStream is = new FileInputStream(file);
		ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];

		try {
			int len = is.read(buffer);

			// read returns -1 only at end of file; a zero-length read keeps the loop going without
			// writing anything.
			while (len >= 0) {
				bo.write(buffer, 0, len);
				len = is.read(buffer);
			}
		} finally {
			is.close();
		}

		bo.close();

		is = null;

		return bo.toByteArray();
	}

	/**
	 * Opens an OCI connection through the TNS alias, e.g. "jdbc:oracle:oci8:@" + tnsName. The
	 * driver is registered only when DriverManager has no drivers at all. Returns null on any
	 * failure. Auto-commit is turned off, so callers must commit or roll back themselves.
	 */
	public static Connection connect(String user, String passwd, String tnsName, int rowPref) {
		String baseURL = "jdbc:oracle:oci8:@" + tnsName;
		Connection mConnection = null;

		// A non-positive prefetch falls back to 32 rows per round trip.
		if (rowPref <= 0) {
			rowPref = 32;
		}

		try {
			// Registration is skipped whenever any driver is already registered, even one for a
			// different database.
			if (!DriverManager.getDrivers().hasMoreElements()) {
				DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
			}

			// The next line casts to OracleConnection, so the URL must resolve to an Oracle JDBC
			// connection or the cast throws and null is returned.
			mConnection = DriverManager.getConnection(baseURL, user, passwd);
			((oracle.jdbc.OracleConnection) mConnection).setDefaultRowPrefetch(rowPref);

			mConnection.setAutoCommit(false);
		} catch (Exception er) {
			log.severe("Failed to connect using TNS name: " + tnsName);
			log.log(Level.SEVERE, er.getMessage(), er);

			return null;
		}

		return mConnection;
	}

	/**
	 * Builds the URL from mode via getConnStr and tries it first. A SQLException or an Error, such
	 * as a native-library linkage failure of the OCI driver, triggers one retry with the thin URL
	 * for the same host, port and sid. Runtime exceptions are not caught and reach the caller.
	 */
	public static Connection connect(String host, String sid, String port, String user, String passwd, String mode, int rowPref) {
		// For mode "kprb" or an unknown mode this is null. DriverManager then throws SQLException,
		// so such modes always end up on the thin retry.
		String baseURL = getConnStr(mode, host, port, sid);
		Connection mConnection = null;

		if (rowPref <= 0) {
			rowPref = 32;
		}

		try {
			if (!DriverManager.getDrivers().hasMoreElements()) {
				DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
			}

			mConnection = DriverManager.getConnection(baseURL, user, passwd);

			((oracle.jdbc.OracleConnection) mConnection).setDefaultRowPrefetch(rowPref);
		} catch (SQLException e) {
			// First attempt failed with a SQL error; retry with the thin driver, whose URL needs
			// no native client.
			log.log(Level.WARNING, e.getMessage(), e);
			log.warning("connecting to database using jdbc thin driver...");
			baseURL = getConnStr("thin", host, port, sid);

			try {
				if (!DriverManager.getDrivers().hasMoreElements()) {
					DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
				}

				mConnection = DriverManager.getConnection(baseURL, user, passwd);

				((oracle.jdbc.OracleConnection) mConnection).setDefaultRowPrefetch(rowPref);
			} catch (SQLException ex) {
				log.log(Level.SEVERE, ex.getMessage(), ex);

				return null;
			}
		} catch (Error er) {
			// Same thin retry as above, reached when the first attempt raised an Error instead of
			// a SQLException.
			log.log(Level.WARNING, er.getMessage(), er);
			log.warning("connecting to database using jdbc thin driver...");
			baseURL = getConnStr("thin", host, port, sid);

			try {
				if (!DriverManager.getDrivers().hasMoreElements()) {
					DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
				}

				mConnection = DriverManager.getConnection(baseURL, user, passwd);

				((oracle.jdbc.OracleConnection) mConnection).setDefaultRowPrefetch(rowPref);
			} catch (SQLException ex) {
				log.log(Level.SEVERE, ex.getMessage(), ex);

				return null;
			}
		}

		// Runs after whichever attempt succeeded; a failure to switch auto-commit off is ignored
		// and the connection is still returned.
		try {
			mConnection.setAutoCommit(false);
		} catch (SQLException ignore) {
		}

		return mConnection;
	}

	/**
	 * Driver version string from connection metadata; null, with a stack trace on stderr, if
	 * metadata cannot be read.
	 */
	public static String getJDBCDriverVersion(Connection conn) {
		try {
			DatabaseMetaData meta = conn.getMetaData();

			return meta.getDriverVersion();
		} catch (SQLException e) {
			e.printStackTrace(System.err);

			return null;
		}
	}

	/**
	 * Product version string that the is9i/is10g/is11g family inspects; null on a metadata error.
	 */
	public static String getDBVersion(Connection conn) {
		try {
			DatabaseMetaData meta = conn.getMetaData();

			return meta.getDatabaseProductVersion();
		} catch (SQLException e) {
			e.printStackTrace(System.err);

			return null;
		}
	}

	/**
	 * Product name from metadata, null on a metadata error.
	 */
	public static String getDBName(Connection conn) {
		try {
			DatabaseMetaData meta = conn.getMetaData();

			return meta.getDatabaseProductName();
		} catch (SQLException e) {
			e.printStackTrace(System.err);

			return null;
		}
	}

	/**
	 * Plain substring tests, checked in this order: "Oracle8i" true, "Oracle9i" false, "Oracle7"
	 * true. Any other version string, including later releases, gives false.
	 */
	public static boolean isPre9i(Connection conn) {
		String ver = getDBVersion(conn);

		if (ver.indexOf("Oracle8i") >= 0) {
			return true;
		}

		if (ver.indexOf("Oracle9i") >= 0) {
			return false;
		}

		if (ver.indexOf("Oracle7") >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * True only when the version text contains "Oracle9i".
	 */
	public static boolean is9i(Connection conn) {
		String ver = getDBVersion(conn);

		return (ver.indexOf("Oracle9i") >= 0);
	}

	/**
	 * Looks for " 10." at an index above 0, so the release number must be preceded by a space, as
	 * in "Release 10.2".
	 */
	public static boolean is10g(Connection conn) {
		String ver = getDBVersion(conn);

		/*
		 * e.g. Oracle Database 10g Enterprise Edition Release 10.2.0.1.0 - 64bit Production
		 */
		if (ver.indexOf(" 10.") > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Same test as is10g but for " 11.".
	 */
	public static boolean is11g(Connection conn) {
		String ver = getDBVersion(conn);

		/*
		 * e.g. Oracle Database 11g Enterprise Edition Release 11.1.0.6.0 - 64bit Production
		 */
		if (ver.indexOf(" 11.") > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Fetches the version string once and delegates to the string form.
	 */
	public static boolean is10gOrAfter(Connection conn) {
		String ver = getDBVersion(conn);
		return is10gOrAfter(ver);
	}

	/**
	 * A null version counts as not 10g or later. Otherwise true for a " 10." release or anything
	 * is11gOrAfter accepts.
	 */
	public static boolean is10gOrAfter(String ver) {
		if (ver == null) {
			return false;
		}

		if ((ver.indexOf(" 10.") > 0) || is11gOrAfter(ver)) {
			return true;
		}

		return false;
	}

	public static boolean is11gOrAfter(Connection conn) {
		String ver = getDBVersion(conn);
		return is11gOrAfter(ver);
	}

	/**
	 * Null gives false. True for " 11." or " 12." releases or any later major number. Example:
	 * "... 19c ... Release 19.0.0.0.0" has no " 11." or " 12.", but majorVersion finds " 19." and
	 * 19 > 12.
	 */
	public static boolean is11gOrAfter(String ver) {
		if (ver == null) {
			return false;
		}

		// The explicit " 11." and " 12." tests come first; majorVersion only settles releases
		// after 12.
		if ((ver.indexOf(" 11.") > 0) || (ver.indexOf(" 12.") > 0) || (majorVersion(ver) > 12)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the first run of 1 to 9 digits that follows a space and precedes a dot, or -1 when
	 * none exists. Nine digits are at most 999,999,999, which always fits in an int.
	 */
	private static int majorVersion(String ver) {
		// " 19c" in a product banner is skipped because no dot follows the digits; the first match
		// is typically the release number.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(" (\\d{1,9})\\.").matcher(ver);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/**
	 * For an Oracle database, returns SYS_CONTEXT's CURRENT_SCHEMA, which can differ from the
	 * login user after ALTER SESSION. Other databases get the metadata user name. Errors give
	 * null. The connection stays open; only the statement and result set are closed.
	 */
	public static String getCurrentSchema(Connection conn, String dataSrc) {
		if (conn == null)
			return null;
		Statement st = null;
		ResultSet rs = null;
		try {

			// The product-name test is case-insensitive and matches any name containing "ORACLE".
			if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") > -1) {
				String query = "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') from DUAL";
				st = conn.createStatement();
				rs = st.executeQuery(query);
				if (rs.next()) {
					return rs.getString(1);
				} else {
					log.warning("Empty result set when querying CURRENT_SCHEMA.");
					return null;
				}
			} else {
				// For non-Oracle databases the login user name stands in for the schema.
				return conn.getMetaData().getUserName();
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * True only for SRIDs 1 through 32767; 0, negatives and 32768 and above all return false.
	 */
	public static boolean isGeodetic(int srid) {
		return (srid > 0) && (srid < 32768);
	}

	public static String getConnStr(String mode, String host, String port, String sid) {
		String connStr = null;

		// Any missing host, port or sid, or a null mode, falls back to the bare OCI prefix, which
		// relies on the client's default database.
		if ((host == null) || (host.length() == 0) || (port == null) || (port.length() == 0) || (sid == null) || (sid.length() == 0) || (mode == null)) {
			return "jdbc:oracle:oci8:@";
		}

		if (mode.equalsIgnoreCase("default")) {
			connStr = "jdbc:oracle:oci8:@";
		} else if (mode.equalsIgnoreCase("thin")) {
			// A leading "//" marks the sid as a service name, so the thin URL uses the
			// //host:port/service form instead of host:port:sid.
			if (sid.startsWith("//")) {
				String service = sid.substring(2);
				connStr = "jdbc:oracle:thin:@//" + host + ':' + port + '/' + service;
			} else {
				connStr = "jdbc:oracle:thin:@" + host + ':' + port + ':' + sid;
			}
		} else if (mode.equalsIgnoreCase("oci8") || mode.equalsIgnoreCase("oci")) {
			// OCI mode embeds a full connect descriptor, so no TNS alias needs to exist on the
			// client.
			connStr = "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " + host + ")(PORT = " + port + ")))" + "(CONNECT_DATA = (SID = " + sid + ")))";
		} else if (mode.equalsIgnoreCase("kprb")) {
			// "kprb" yields null just like an unrecognised mode.
			connStr = null;
		} else {
			connStr = null;
		}

		return connStr;
	}

	/**
	 * Every keyword ends with a space so isQueryAllowed can match whole words: it appends a space
	 * to each word, so "CREATED" never matches "CREATE ".
	 */
	static String[] DDLKeys = { "CREATE ", "DROP ", "TRUNCATE ",

	"ALTER ", "ANALYZE ", "AUDIT ", "COMMENT ",

	"GRANT ", "NOAUDIT ", "RENAME ", "REVOKE ",

	"DELETE ", "INSERT ", "UPDATE ",

	"LOCK ", "CALL ", "MERGE ", "BEGIN ", "DECLARE ", "EXEC ", "EXECUTE " };

	/**
	 * Rejects null, any query shorter than 10 characters, and any query with a
	 * whitespace-separated word equal to a listed keyword or to ';' plus a keyword. Example:
	 * "SELECT * FROM T; DELETE FROM T" is rejected on "DELETE", while "select created from t"
	 * passes.
	 */
	public static boolean isQueryAllowed(String query) {
		if ((query == null) || (query.length() < 10)) {
			return false;
		}

		// Upper-casing makes the keyword match case-insensitive.
		query = query.toUpperCase();
		// Splitting on single whitespace characters leaves empty strings wherever spaces repeat,
		// which the next check skips.
		String result[] = query.split("\\s");

		for (int x = 0; x < result.length; x++) {
			String w = result[x];

			// Empty pieces come from consecutive whitespace and carry no keyword.
			if (w.length() == 0) {
				continue;
			}

			// Adds the trailing space that every DDLKeys entry carries, so the comparison is an
			// exact whole-word match.
			w = w + " ";

			for (int i = 0; i < DDLKeys.length; i++) {
				if (DDLKeys[i].equals(w)) {
					return false;
				}

				// Catches a keyword glued to a preceding semicolon, as in "x;DROP T" split to
				// ";DROP".
				if ((";" + DDLKeys[i]).equals(w)) {
					return false;
				}
			}
		}

		return true;
	}

	/*
	 * Convert the given mbr into SRS with give SRID
	 */
	public static double[] convertMBR(double[] mbr, int fromSRID, int toSRID, Connection conn) {
		// mbr is {xl, yl, xh, yh}. A null input gives null.
		if (mbr == null) {
			return null;
		}

		double xl = mbr[0];
		double yl = mbr[1];
		double xh = mbr[2];
		double yh = mbr[3];

		// Any NaN or infinite bound means the window is treated as unbounded (see isFullExtent),
		// so it is returned unchanged rather than transformed.
		if (Double.isInfinite(xl) || Double.isNaN(xl) || Double.isInfinite(yl) || Double.isNaN(yl) || Double.isInfinite(xh) || Double.isNaN(xh) || Double.isInfinite(yh) || Double.isNaN(yh)) {
			return mbr;
		}

		double[] cvmbr = null;

		// In-process route: only the lower-left and upper-right corners are transformed, so the
		// result is the images of those two points, not the bounds of the whole transformed box.
		if (MapCSBean.supported(fromSRID, toSRID)) {
			cvmbr = new double[4];

			// doTransform writes into temp; it is reused for the second corner after the first
			// corner's values have been copied out.
			double temp[] = new double[3];
			CSTransformUtils.doTransform(xl, yl, "" + fromSRID, "" + toSRID, temp);
			cvmbr[0] = temp[0];
			cvmbr[1] = temp[1];
			CSTransformUtils.doTransform(xh, yh, "" + fromSRID, "" + toSRID, temp);
			cvmbr[2] = temp[0];
			cvmbr[3] = temp[1];

			return cvmbr;
		}

		// Database route: the box becomes a rectangle polygon (element info 1,1003,3 takes just
		// two corner points), and the MBR of the transformed polygon is returned. Bind order is
		// from-SRID, xl, yl, xh, yh, to-SRID, matching setters 1 to 6.
		String cvquery = "select sdo_cs.transform(" + "MDSYS.SDO_GEOMETRY(" + " 2003," + "?," + " NULL," + "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3)," + "MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?))," + "?) from dual";

		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			stmt = conn.prepareStatement(cvquery);
			stmt.setInt(1, fromSRID);
			stmt.setDouble(2, xl);
			stmt.setDouble(3, yl);
			stmt.setDouble(4, xh);
			stmt.setDouble(5, yh);
			stmt.setInt(6, toSRID);

			rs = stmt.executeQuery();

			// With no result row cvmbr stays null, so the caller gets null just as on an
			// exception.
			if (rs.next()) {
				// Column 1 holds the transformed SDO_GEOMETRY; getMBR then gives {minx, miny,
				// maxx, maxy}.
				STRUCT st = JDBCUtil.getOracleSTRUCT(rs, 1);
				JGeometry geom = JGeometry.load(st);
				cvmbr = geom.getMBR();
			}
		} catch (Exception ex) {
			log.warning("Exception while transforming input MBR: " + ex);

			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				log.log(Level.WARNING, ex.getMessage(), ex);
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				log.log(Level.WARNING, ex.getMessage(), ex);
			}

			stmt = null;
			rs = null;
		}

		return cvmbr;

	}

	/**
	 * Non-geodetic: the geometry's own MBR is turned into (x, y, width, height). Geodetic: the
	 * first six ordinates are handed to EarthCGUtil.unisphere2LongLat, which fills longitude and
	 * latitude ranges; the geometry must therefore hold at least six ordinates.
	 */
	public static Rectangle2D geom2MBR(JGeometry geom, boolean isGeodetic) {
		if (!isGeodetic) {
			double mbr[] = geom.getMBR();

			return new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0], mbr[3] - mbr[1]);
		}

		// The geodetic branch reads coords[0..5] directly, so fewer ordinates cause an
		// ArrayIndexOutOfBoundsException.
		double coords[] = geom.getOrdinatesArray();
		double longRange[] = new double[2];
		double latRange[] = new double[2];

		// longRange and latRange are output arrays of {min, max} that the call fills.
		EarthCGUtil.unisphere2LongLat(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], longRange, latRange);

		return new Rectangle2D.Double(longRange[0], latRange[0], longRange[1] - longRange[0], latRange[1] - latRange[0]);
	}

	/**
	 * Builds an SRS from an SRID and its WKT. It reads the coordinate system type, the spheroid
	 * and the last UNIT's name and conversion factor. Any unit not already known is registered in
	 * the unit tables from SRSConstants. Parse errors are thrown as Exception.
	 */
	public static SRS WKTtoSRS(int srid, String wkt) throws Exception {
		SRS srs = null;

		// Try to derive SRS object from SRID and WKT
		if (((wkt == null) || (wkt.length() == 0)) && (srid == 999999)) {
			// The special pair of empty WKT and SRID 999999 short-circuits to an SRS with no unit
			// name, factor 1.0, type 0 and no spheroid.
			srs = new SRS();
			srs.set(srid, null, 1.0, 0, null);

			return srs;
		}

		// From here on the WKT must be non-null; the SRS is filled by set() at the end.
		srs = new SRS(null);

		// Get CS type
		int csType = SRS.UNDEFINED_CS;
		// All searches below run on the upper-cased copy, so the stored unit name is upper-case,
		// e.g. "METER".
		String wkt_ = wkt.toUpperCase();

		// PROJCS is tested first because a projected WKT also contains a nested GEOGCS; reversing
		// the order would classify it as geodetic.
		if (wkt_.indexOf("PROJCS") >= 0) {
			csType = SRS.PROJECTED_CS;
		} else if (wkt_.indexOf("GEOGCS") >= 0) {
			csType = SRS.GEODETIC_CS;
		} else if (wkt_.indexOf("LOCAL_CS") >= 0) {
			csType = SRS.LOCAL_CS;
		}

		// Get spheroid info
		Spheroid spheroid = null;
		// The spheroid is parsed by SRSCache from the upper-cased WKT and may be null if none is
		// found there.
		spheroid = SRSCache.extractSpheroidInfo(wkt_);

		// Get unit conversion factor of the coordinate system
		int idx = 0;
		int idx2 = 0;
		double cf = 0.0D;
		String unit = null;

		// retrieve unit name and conversion factor from the last UNIT parameter
		idx = wkt_.lastIndexOf("UNIT");

		// A WKT with no UNIT at all cannot yield a conversion factor and is rejected.
		if (idx < 0) {
			throw new Exception("Cannot find UNIT parameter in wkt.");
		}

		// Walks from the last UNIT to '[', then to the opening quote, reads the name up to the
		// closing quote, skips to the comma and reads the number up to the next ']'. Example:
		// UNIT["Meter", 1.0] gives unit "METER" and cf 1.0.
		try {
			while (wkt_.charAt(idx) != '[') {
				idx++;
			}

			while (wkt_.charAt(idx) != '"') {
				idx++;
			}

			idx++;
			idx2 = idx;

			while (wkt_.charAt(idx2) != '"') {
				idx2++;
			}

			// A missing closing quote runs charAt past the end; that
			// StringIndexOutOfBoundsException is caught below like any other parse failure.
			unit = wkt_.substring(idx, idx2);

			if ((unit == null) || (unit.length() == 0)) {
				throw new Exception("No unit name.");
			}

			idx = idx2;

			// The conversion factor must be the text between the comma after the name and the next
			// ']'.
			while (wkt_.charAt(idx) != ',') {
				idx++;
			}

			idx++;
			idx2 = idx;

			while (wkt_.charAt(idx2) != ']') {
				idx2++;
			}

			try {
				// Double.valueOf accepts the surrounding spaces here because it trims its
				// argument.
				cf = Double.valueOf(wkt_.substring(idx, idx2)).doubleValue();
			} catch (Exception ex) {
				throw new Exception("Cannot parse unit conversion factor.");
			}
		} catch (Exception e) {
			// Every failure inside, including the more specific messages above, is reported with
			// this single message.
			throw new Exception("Error parsing UNIT parameter in wkt.");
		}

		// register unknown units with their conversion factor
		if (csType == SRS.GEODETIC_CS) {
			// Geodetic systems register angular units; all other types, including undefined,
			// register distance units.
			Hashtable angularUnitList = SRSConstants.getAngularUnitList();

			// Existing entries are never overwritten, so the first factor seen for a unit name
			// wins.
			if (angularUnitList.get(unit) == null) {
				angularUnitList.put(unit, new Double(cf));
			}
		} else {

			// Projected, local and undefined systems all go into the distance unit table.
			Hashtable distUnitList = SRSConstants.getDistanceUnitList();

			if (distUnitList.get(unit) == null) {
				distUnitList.put(unit, new Double(cf));
			}
		}

		// The SRS is filled in one call, so a thrown exception above leaves no partly set object
		// reaching the caller.
		srs.set(srid, unit, cf, csType, spheroid);

		return srs;
	}

	/**
	 * @param coords
	 *            is a coordinate array
	 * @param relativePosition
	 *            is a number within [0,1], 0 -
	 *            start point and 1 - end point.
	 * @return a Point2D on line string, null for error.
	 */
	public static Point2D getLinePoint(double[] coords, double relativePosition) {
		// Two passes: total polyline length, then the segment where the running length reaches
		// relativePosition times the total, interpolated inside it. Example {0,0, 10,0, 10,10} at
		// 0.75: total 20, target 15; after segment 1 the sum is 10, after segment 2 it is 20 >=
		// 15; 5 into a length-10 segment gives (10,5).
		double rPosition = relativePosition;
		double xprev = 0;
		double yprev = 0;
		double xpost = 0;
		double ypost = 0;

		// At least two points (four ordinates) are needed; a trailing odd ordinate is ignored by
		// both loops.
		if ((coords == null) || (coords.length < 4)) {
			return null;
		}

		if ((relativePosition < 0) || (relativePosition > 1)) {
			return null;
		}

		// compute total length
		double length = 0;

		// First pass sums Euclidean segment lengths, so the coordinates are treated as planar.
		for (int i = 0; i < (coords.length / 2) - 1; i++) {
			xprev = coords[2 * i];
			yprev = coords[(2 * i) + 1];
			xpost = coords[(2 * i) + 2];
			ypost = coords[(2 * i) + 3];
			length += Math.sqrt(Math.pow(xprev - xpost, 2) + Math.pow(yprev - ypost, 2));
		}

		// find target point in which segment
		double targetLen = length * relativePosition;
		// accumulate length while searching segment
		double acumLen = 0.0D;

		// Second pass reuses the same segment walk; xprev..ypost keep the endpoints of the segment
		// where it stops.
		for (int i = 0; i < (coords.length / 2) - 1; i++) {
			xprev = coords[2 * i];
			yprev = coords[(2 * i) + 1];
			xpost = coords[(2 * i) + 2];
			ypost = coords[(2 * i) + 3];

			// compute segment length
			double dx = xpost - xprev;
			double dy = ypost - yprev;
			double segLen = Math.sqrt((dx * dx) + (dy * dy));

			// accumulate sigment length
			acumLen += segLen;

			// Using >= means position 0 lands on the first segment with zero offset, i.e. its
			// start point.
			if (acumLen >= targetLen) {
				// target in this segment
				double targetLenInSeg = targetLen - (acumLen - segLen);
				// rPosition is reused to hold the fraction along the chosen segment instead of
				// along the whole line.
				rPosition = targetLenInSeg / segLen;

				break;
			}
		}

		// compute target point coordinates
		double x = xprev + ((xpost - xprev) * rPosition);
		// Linear interpolation between the segment's endpoints at fraction rPosition.
		double y = yprev + ((ypost - yprev) * rPosition);

		Point2D res = new Point2D.Double(x, y);

		return res;
	}

	/**
	 * @param coords
	 *            is a coordinate array
	 * @param relativePosition
	 *            is a number within [0,1], 0 -
	 *            start point and 1 - end point.
	 * @return a 4 entries array as follows: [x,y,x',y'] containing the
	 *         coordinates pair that bounds the target point.
	 */
	public static double[] getLineSegment(double[] coords, double relativePosition) {
		// Runs the same two-pass search as getLinePoint but returns the chosen segment's endpoints
		// {x, y, x', y'}. Example {0,0, 10,0, 10,10} at 0.75 gives {10,0, 10,10}. Returns null for
		// bad input or when no segment's running length reaches the target.
		double rPosition = relativePosition;
		double xprev = 0;
		double yprev = 0;
		double xpost = 0;
		double ypost = 0;

		if ((coords == null) || (coords.length < 4)) {
			return null;
		}

		if ((relativePosition < 0) || (relativePosition > 1)) {
			return null;
		}

		// compute total length
		double length = 0;

		for (int i = 0; i < (coords.length / 2) - 1; i++) {
			xprev = coords[2 * i];
			yprev = coords[(2 * i) + 1];
			xpost = coords[(2 * i) + 2];
			ypost = coords[(2 * i) + 3];
			length += Math.sqrt(Math.pow(xprev - xpost, 2) + Math.pow(yprev - ypost, 2));
		}

		// find target point in which segment
		double targetLen = length * relativePosition;
		// accumulate length while searching segment
		double acumLen = 0.0D;

		for (int i = 0; i < (coords.length / 2) - 1; i++) {
			xprev = coords[2 * i];
			yprev = coords[(2 * i) + 1];
			xpost = coords[(2 * i) + 2];
			ypost = coords[(2 * i) + 3];

			// compute segment length
			double dx = xpost - xprev;
			double dy = ypost - yprev;
			double segLen = Math.sqrt((dx * dx) + (dy * dy));

			// accumulate sigment length
			acumLen += segLen;

			// The first segment whose running length reaches the target is returned, so position 0
			// always picks the first segment.
			if (acumLen >= targetLen) {
				// target in this segment
				double[] res = new double[4];
				res[0] = xprev;
				res[1] = yprev;
				res[2] = xpost;
				res[3] = ypost;

				return res;
			}
		}

		return null;
	}

	/**
	 * Transform a square centered on x,y, with input SRS to output SRS.
	 * Returns a 3 value array as follows: [centerx,centery,extent]
	 */
	public static double[] transform(Connection conn, double x, double y, double size, int inSrid, int targetSrid) {
		// Turns the centre and size into corners, e.g. x=100, y=50, size=10 gives
		// (95,45)-(105,55), then transforms that rectangle. The result is {centre x, centre y,
		// height} of the transformed box.
		double half = size * 0.5D;
		double res[] = transform(conn, x - half, y - half, x + half, y + half, inSrid, targetSrid);

		if ((res == null) || (res.length < 3)) {
			return null;
		}

		// The new centre is the midpoint of the transformed corners, not the transformed original
		// centre, which can differ under non-linear projections.
		double cx = (res[0] + res[2]) * 0.5D;
		double cy = (res[1] + res[3]) * 0.5D;
		// The extent comes from the y span only. The returned array keeps length 4 and its last
		// slot still holds the transformed maxy.
		double ns = Math.abs(res[3] - res[1]);

		res[0] = cx;
		res[1] = cy;
		res[2] = ns;

		return res;
	}

	/**
	 * Transform a rectangle with input SRS to output SRS. Returns a 4 value
	 * array as follows: [minx,miny,maxx,maxy]
	 */
	public static double[] transform(Connection conn, double minX, double minY, double maxX, double maxY, int inSrid, int targetSrid) {
		// Equal SRIDs or a zero on either side mean no transform: a fresh array with the inputs is
		// returned. Otherwise it uses the in-process route or the database rectangle query, like
		// convertMBR, and returns null on error or when no row comes back.
		if ((inSrid == targetSrid) || (targetSrid == 0) || (inSrid == 0)) {
			return new double[] { minX, minY, maxX, maxY };
		}

		// In-process route transforms just the two corners; see convertMBR for what that means for
		// the result.
		if (MapCSBean.supported(inSrid, targetSrid)) {
			double[] cvmbr = new double[4];

			double temp[] = new double[3];
			CSTransformUtils.doTransform(minX, minY, "" + inSrid, "" + targetSrid, temp);
			cvmbr[0] = temp[0];
			cvmbr[1] = temp[1];
			CSTransformUtils.doTransform(maxX, maxY, "" + inSrid, "" + targetSrid, temp);
			cvmbr[2] = temp[0];
			cvmbr[3] = temp[1];

			return cvmbr;
		}

		// Bind order: input SRID, minX, minY, maxX, maxY, target SRID. Element info 1,1003,3
		// declares an axis-aligned rectangle given by two corners.
		String query = "SELECT sdo_cs.transform(" + "MDSYS.SDO_GEOMETRY("
				+ "2003, ?, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3),"
				+ "MDSYS.SDO_ORDINATE_ARRAY(?, ?, ?, ?))," + "?) "
				+ "FROM dual";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(query);
			ps.setInt(1, inSrid);
			ps.setDouble(2, minX);
			ps.setDouble(3, minY);
			ps.setDouble(4, maxX);
			ps.setDouble(5, maxY);
			ps.setInt(6, targetSrid);
			rs = ps.executeQuery();

			// The MBR of the transformed polygon covers the whole box image, unlike the two-corner
			// in-process route.
			if (rs.next()) {
				STRUCT st = JDBCUtil.getOracleSTRUCT(rs, 1);
				JGeometry geom = JGeometry.load(st);
				double mbr[] = geom.getMBR();

				double result[] = new double[4];
				result[0] = mbr[0];
				result[1] = mbr[1];
				result[2] = mbr[2];
				result[3] = mbr[3];

				return result;
			} else {
				return null;
			}
		} catch (Exception ex) {
			log.warning("unable to transform rectangle due to: " + ex.getMessage());

			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}

			rs = null;
			ps = null;
		}
	}

	/**
	 * Transforms a single point, returning {x, y}. A zero SRID or equal SRIDs return the input
	 * unchanged in a new array; errors or an empty result give null.
	 */
	public static double[] transform(Connection conn, double x, double y, int inSrid, int targetSrid) {
		if ((inSrid == targetSrid) || (targetSrid == 0) || (inSrid == 0)) {
			return new double[] { x, y };
		}

		// In process the output array has two slots, which doTransform fills with x and y.
		if (MapCSBean.supported(inSrid, targetSrid)) {
			double[] temp = new double[2];
			CSTransformUtils.doTransform(x, y, "" + inSrid, "" + targetSrid, temp);

			return temp;
		}

		// The point is sent as an SDO_POINT_TYPE with a null Z, so the database treats it as 2D.
		String query = "SELECT sdo_cs.transform(MDSYS.SDO_GEOMETRY(2001, ?," + "MDSYS.SDO_POINT_TYPE(?,?,null),null,null), ?) " + "FROM DUAL";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(query);
			ps.setInt(1, inSrid);
			ps.setDouble(2, x);
			ps.setDouble(3, y);
			ps.setInt(4, targetSrid);
			rs = ps.executeQuery();

			if (rs.next()) {
				// For a point geometry getMBR starts with the point's x and y, which are the only
				// values kept.
				JGeometry geom = JGeometry.load((STRUCT) rs.getObject(1));
				double mbr[] = geom.getMBR();

				double res[] = new double[2];
				res[0] = mbr[0];
				res[1] = mbr[1];

				return res;
			} else {
				return null;
			}
		} catch (Exception ex) {
			log.warning(ex.getMessage());

			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}

			rs = null;
			ps = null;
		}
	}

	/**
	 * Equal SRIDs or a zero on either side return the very same object, not a copy. The database
	 * route stores the geometry with connection-specific descriptors, transforms it and loads the
	 * result. Errors are logged and give null.
	 */
	public static JSDOGeometry transform(Connection conn, JSDOGeometry inGeom, int inSrid, int targetSrid) {
		if ((inSrid == targetSrid) || (targetSrid == 0) || (inSrid == 0)) {
			return inGeom;
		}

		if (MapCSBean.supported(inSrid, targetSrid)) {
			double temp[] = new double[2];

			// In-process route hands the whole geometry to CSTransformUtils.
			return CSTransformUtils.doTransform(inGeom, "" + inSrid, "" + targetSrid);
		}

		String query = "select sdo_cs.transform(?, ?) from dual";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(query);
			// Descriptors must be built for this connection before JGeometry.store can convert the
			// geometry to a database object.
			Object[] descs = createDBGeomDescriptors(conn);
			STRUCT st = JGeometry.store(inGeom, conn, descs);
			ps.setObject(1, st);
			ps.setInt(2, targetSrid);
			rs = ps.executeQuery();
			rs.next();

			JSDOGeometry oGeom = JDBCUtil.loadGeometry(rs, 1, false);

			return oGeom;
		} catch (Exception ex) {
			log.severe("error transforming geometry: " + ex);

			return null;
		} finally {
			// Closing is attempted without null checks; any failure here, including on a null
			// result set, is ignored.
			try {
				rs.close();
			} catch (Exception e) {
			}

			try {
				ps.close();
			} catch (Exception e) {
			}

			ps = null;
			rs = null;
		}
	}

	private static final double HalfPI = Math.PI / 2.0D;

	/**
	 * This method computes the distance of two points (longitude and latitude
	 * in radians) on an ellipsoid with a semi-major axis of smax, where t is
	 * sqrt(1 - e^2) and flat the flattening. Returns 0 for coincident points
	 * and -1 for nearly antipodal points.
	 */
	public static final double dist(double[] p1, double[] p2, double smax, double t, double flat) {
		// Convert to reduced latitudes
		double phi1;

		// Near a pole tan() grows without bound, so latitudes within 1e-10 of ±π/2 are kept as
		// they are instead of being reduced by atan(t·tan φ).
		if (((Math.PI / 2.0D) - Math.abs(p1[1])) < 1.0E-10D) {
			phi1 = p1[1];
		} else {
			phi1 = Math.atan(t * Math.tan(p1[1]));
		}

		double phi2;

		if (((Math.PI / 2.0D) - Math.abs(p2[1])) < 1.0E-10D) {
			phi2 = p2[1];
		} else {
			phi2 = Math.atan(t * Math.tan(p2[1]));
		}

		// The rest of the formula works with half-sums and half-differences of the reduced
		// latitudes.
		double phim = (phi1 + phi2) / 2.0D;
		double dphim = (phi1 - phi2) / 2.0D;

		// Must avoid points on antipodal meridian
		double lamm = Math.abs(p1[0] - p2[0]);

		// Folds the longitude gap into [0, π] so the short way round is used: 179° and -179°
		// differ by 358°, folded to 2°.
		if (lamm > Math.PI) {
			lamm = (2.0D * Math.PI) - lamm;
		}

		lamm = lamm / 2.0D;

		// Treats gaps under 5e-8 radians as the same point; without this cl is near 0 and the ctp
		// term below divides by it.
		if ((lamm < 5E-8D) && (Math.abs(dphim) < 5E-8D)) {
			return 0.0D;
		}

		// Nearly antipodal pairs (half-longitude gap near π/2 at a mean latitude near 0, or
		// latitudes near opposite poles) make cl near 1, so 1 - cl in cyp would approach zero; -1
		// is returned instead.
		if ((((Math.PI / 2.0D) - lamm < 5E-8D) && (Math.abs(phim) < 5E-8D)) || (((Math.PI / 2.0D) - Math.abs(dphim)) < 5E-8D)) {
			return -1.0D;
		}

		// Calculate angular distance on the unit sphere
		double sphim = Math.sin(phim);
		double cphim = Math.cos(phim);
		double sdphim = Math.sin(dphim);
		double cdphim = Math.cos(dphim);
		double slamm = Math.sin(lamm);
		// cl equals sin²(d/2) on the unit sphere: sin²Δφ/2 plus sin²Δλ/2 times cos φ1·cos φ2,
		// written as cos²(dphim) - sin²(phim).
		double cl = (sdphim * sdphim) + (slamm * slamm * ((cdphim * cdphim) - (sphim * sphim)));
		// Since cl = sin²(d/2), 1 - 2·cl = cos d, so acos gives the central angle d.
		double d = Math.acos(1.0D - (2.0D * cl));
		double sd = Math.sin(d);

		// Terms of the flattening correction
		double ce = 2.0D * (1.0D - (2.0D * cl));
		// cyp and ctp are the flattening correction terms; both divide by quantities the two early
		// returns keep away from zero.
		double cyp = (2.0D * sphim * sphim * cdphim * cdphim) / (1.0D - cl);
		double ctp = (2.0D * sdphim * sdphim * cphim * cphim) / cl;
		double cx = cyp + ctp;
		double cy = cyp - ctp;
		double ct = d / sd;
		double cd = 4.0D * ct * ct;
		double ca = cd * ce;

		// With flat = 0 the correction terms vanish and this reduces to smax·sd·(d/sd) = smax·d,
		// the spherical arc length. The result is in the unit of smax.
		return smax * sd * (ct - ((flat * ((ct * cx) - cy)) / 4.0D) + (flat * flat * ((cx * (ca + ((ct - ((ca - ce) / 2.0D)) * cx))) - cy * ((2.0D * cd) + (ce * cy)) + (cd * cx * cy))) / 64.0D);

	}

	/**
	 * Convert a JDBC type to internal type and fill the associated field
	 *
	 * @param sqlType
	 *            JDBC type
	 * @param rs
	 *            ResultSet from which to extract the value
	 * @param index
	 *            position of the element in the resultset
	 */
	public static Field getFieldFromResultSet(int sqlType, ResultSet rs, int index) throws SQLException, IOException {
		// Maps the column's JDBC type to one Field setter. For the numeric, boolean and date types
		// a SQL NULL returns a Field with no value set. Types not listed fall through to default
		// and also return an empty Field.
		Field f = new Field();

		switch (sqlType) {
			case Types.LONGNVARCHAR :
			case Types.NCHAR :
			case Types.NVARCHAR :
			case Types.ROWID :
			case Types.LONGVARCHAR :
			case Types.CHAR :
			case Types.VARCHAR :
				f.setString(rs.getString(index));

				break;

			case Types.BIGINT :
				// The NULL check must use getObject, because getLong and the other primitive
				// getters return 0 for NULL and would hide it.
				if (rs.getObject(index) == null) {
					return f;
				}

				f.setLong(rs.getLong(index));

				break;

			case Types.NUMERIC :
			case Types.DECIMAL :
			case Types.REAL :
			case Types.DOUBLE :
				if (rs.getObject(index) == null) {
					return f;
				}

				// NUMERIC and DECIMAL go through double, so integral values beyond 2^53 lose
				// precision.
				f.setDouble(rs.getDouble(index));

				break;

			case Types.INTEGER :
				if (rs.getObject(index) == null) {
					return f;
				}

				f.setInt(rs.getInt(index));

				break;

			case Types.SMALLINT :
				if (rs.getObject(index) == null) {
					return f;
				}

				f.setShort(rs.getShort(index));

				break;

			case Types.FLOAT :
				if (rs.getObject(index) == null) {
					return f;
				}

				f.setFloat(rs.getFloat(index));

				break;

			case Types.BOOLEAN :
				if (rs.getObject(index) == null) {
					return f;
				}

				f.setBoolean(rs.getBoolean(index));

				break;

			case Types.DATE :
				if (rs.getObject(index) == null) {
					return f;
				}

				// DATE, TIME and TIMESTAMP are all stored as epoch milliseconds via setDate.
				f.setDate(rs.getDate(index).getTime());

				break;

			case Types.TIME :
				if (rs.getObject(index) == null) {
					return f;
				}

				f.setDate(rs.getTime(index).getTime());

				break;

			case Types.TIMESTAMP :
				if (rs.getObject(index) == null) {
					return f;
				}

				f.setDate(rs.getTimestamp(index).getTime());

				break;

			// Array fields of double type
			case Types.ARRAY :
				// An ARRAY column that is NULL yields an empty FieldArray labelled "double"
				// instead of a plain Field.
				if (rs.getObject(index) == null) {
					return new FieldArray(null, "double");
				}

				// The cast requires the Oracle driver's ARRAY class for this column.
				ARRAY oracleArray = (ARRAY) rs.getObject(index);

				if (oracleArray == null) {
					return new FieldArray(null, "double");
				}

				String basetype = oracleArray.getBaseTypeName();
				String arrayType = "double";

				// The label is "string" for any base type other than NUMBER; a null base type
				// keeps "double".
				if ((basetype != null) && !basetype.equalsIgnoreCase("NUMBER")) {
					arrayType = "string";
				}

				// Elements are read as doubles and then stored as their String.valueOf text, e.g.
				// 3 becomes "3.0".
				double[] array = oracleArray.getDoubleArray();

				if ((array == null) || (array.length == 0)) {
					return new FieldArray(null, arrayType);
				}

				String[] varray = new String[array.length];

				for (int k = 0; k < array.length; k++) {
					varray[k] = String.valueOf(array[k]);
				}

				f = new FieldArray(varray, arrayType);

				break;

			case Types.CLOB :
				// A NULL CLOB passes null to getClobContents, which returns null, so the Field
				// holds a null string.
				f.setString(getClobContents(rs.getClob(index)));

				break;

			// Types such as BLOB or STRUCT are not converted here and leave the Field empty.
			default :
				break;
		}

		return f;
	}

	/**
	 * Reads a CLOB fully into a String. Null in gives null out. The cast to oracle.sql.CLOB, used
	 * to size the buffer by the LOB's chunk size, requires an Oracle driver CLOB.
	 */
	public static final String getClobContents(Clob clob) throws SQLException, IOException {
		if (clob == null) {
			return null;
		}

		BufferedReader reader = null;

		try {
			int chunkSize = ((CLOB) clob).getChunkSize();
			StringBuffer sb = new StringBuffer(chunkSize);
			char[] buffer = new char[chunkSize];
			reader = new BufferedReader(clob.getCharacterStream());

			int len = -1;

			while ((len = reader.read(buffer, 0, chunkSize)) != -1) {
				sb.append(buffer, 0, len);
			}

			String result = sb.toString();

			return result;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	public static final void putClobContents(Clob clob, String s) throws SQLException, IOException {
		// JDBC LOB positions start at 1, so writing starts at the beginning and overwrites
		// existing characters.
		Writer writer = clob.setCharacterStream(1);
		writer.write(s);

		writer.flush();
		writer.close();
	}

	public static final byte[] getBlobContents(Blob blob) throws SQLException, IOException {
		if (blob == null) {
			return null;
		}

		InputStream byteStream = null;
		ByteArrayOutputStream baos = null;

		try {
			// Reads the BLOB stream in 2 KB blocks until -1 and returns all bytes; null in gives
			// null out. Both streams are closed in finally, even when a read fails.
			byteStream = blob.getBinaryStream();

			int len = -1;
			baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[2048];

			while ((len = byteStream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}

			baos.flush();

			return baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}

			if (byteStream != null) {
				byteStream.close();
			}
		}
	}

	public static final void putBlobContents(Blob blob, byte[] b) throws SQLException, IOException {
		// Writes from position 1, the start of the BLOB; flush and close make the driver push the
		// bytes.
		OutputStream os = blob.setBinaryStream(1);
		os.write(b);

		os.flush();
		os.close();
	}

	/**
	 * getStyle
	 * Returns the style with the given name.
	 * @param  styleName Name of the style.
	 * @return The Style with the given name, if present in the temporary styles
	 * or the style cache; otherwise null
	 */
	public static final Style getStyle(String styleName, StyleCache sc, Hashtable tempStyles) {
		// Lookup is by upper-cased name, so keys in tempStyles must be stored upper-case to be
		// found.
		if (styleName == null) {
			return null;
		}

		// Upper-casing here makes the name match case-insensitive for both sources.
		styleName = styleName.toUpperCase();

		Style style = null;

		// Get temporary style list
		if (tempStyles != null) {
			// Temporary styles are checked first, so a temporary style shadows a cached style with
			// the same name.
			style = (Style) tempStyles.get(styleName);
		}

		// If not present, look up in StyleCache
		if ((style == null) && (sc != null)) {
			style = sc.get(styleName);
		}

		return style;
	}

	public static final boolean isBindingParameterAllowed(Object parameter) {
		return true;
	}

	/**
	 * createGeomDescr
	 * gets struct descriptor of sdo_geometry objects and elements.
	 * IMPORTANT: the descriptors must be recycled for each connection, or the ojdbc methods complain about cross
	 * session descriptor.
	 *
	 * @param        Connection conn
	 * @return            n object array with the descriptors
	 * @exception   SQLException
	 */
	public static Object[] createDBGeomDescriptors(Connection conn) throws SQLException {
		// Array order is {geometry, point, element info, ordinates}; transform and
		// processSRIDConversion pass this array straight to JGeometry.store.
		oracle.sql.StructDescriptor geomDesc = oracle.sql.StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn);
		oracle.sql.StructDescriptor pointDesc = oracle.sql.StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn);
		oracle.sql.ArrayDescriptor elemInfoDesc = oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn);
		oracle.sql.ArrayDescriptor ordinatesDesc = oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn);

		return (new Object[] { geomDesc, pointDesc, elemInfoDesc, ordinatesDesc });
	}

	/**
	 * Transforms a geometry to outSRID using the named data source's connection. Null in gives
	 * null. A missing SRID (<= 0) on either side returns the input unchanged. Points go through
	 * processPointSRIDConversion. Errors are logged and rethrown wrapped with a fixed message.
	 */
	public static JGeometry processSRIDConversion(String dataSrc, JGeometry geometry, int outSRID) throws Exception {
		if (geometry == null) {
			return null;
		}

		// An SRID of 0 or below on either side is treated as unknown, so no transformation is
		// attempted.
		if ((geometry.getSRID() <= 0) || (outSRID <= 0)) {
			return geometry;
		}

		// Points take a cheaper route that binds plain ordinates instead of storing a geometry
		// object.
		if (geometry.isPoint()) {
			double[] coords = geometry.getPoint();
			double[] result = processPointSRIDConversion(dataSrc, geometry.getSRID() + "", outSRID + "", coords[0], coords[1]);

			if (result == null) {
				return null;
			}

			// The rebuilt point is 2D; any Z of the input point is not carried over.
			return new JGeometry(result[0], result[1], outSRID);
		}

		String query = "select sdo_cs.transform(?,?) from dual";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// This method owns the connection and closes it with conn.close() in finally.
			conn = DSUtil.getDBConnection(dataSrc, null);

			if (conn.isClosed()) {
				log.severe("connection obtained is already closed!");
				throw new Exception("error obtaining connection!");
			}

			stmt = conn.prepareStatement(query);

			STRUCT obj = null;

			// IMPORTANT: The descriptors must be recycled for each connection
			Object[] descs = createDBGeomDescriptors(conn);
			// Descriptors are created for this connection before JGeometry.store, as the store
			// call requires.
			obj = JGeometry.store(geometry, conn, descs);

			stmt.setObject(1, obj);
			stmt.setInt(2, outSRID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			STRUCT st = JDBCUtil.getOracleSTRUCT(rs, 1);
			JGeometry geom = JGeometry.load(st);

			return geom;
		} catch (Exception e) {
			// Every failure, including an already-closed connection, is rethrown with the same
			// outer message and the original as cause.
			log.log(Level.SEVERE, e.getMessage(), e);

			throw new Exception("error while processing info_request.", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				log.log(Level.SEVERE, ex.getMessage(), ex);
			}

			rs = null;
			stmt = null;
			conn = null;
		}
	}

	/**
	 * SRIDs arrive as strings. Null, equal or "0" SRIDs return a copy of {x, y} without touching
	 * the database. A non-numeric SRID throws NumberFormatException before the try block, so it is
	 * not wrapped.
	 */
	private static double[] processPointSRIDConversion(String dataSrc, String inSRID, String outSRID, double x, double y) throws Exception {
		double[] result = null;

		// The comparison is textual, so "08307" and "8307" count as different and go to the
		// database.
		if ((inSRID == null) || (outSRID == null) || inSRID.equals(outSRID) || inSRID.equals("0") || outSRID.equals("0")) {
			result = new double[2];
			result[0] = x;
			result[1] = y;

			return result;
		}

		// Parsed only after the shortcut, so the identity cases never fail on a non-numeric SRID.
		int _inSRID = Integer.parseInt(inSRID);
		int _outSRID = Integer.parseInt(outSRID);

		oracle.spatial.geometry.JGeometry.createPoint(new double[] { x, y }, 2, _inSRID);

		String query = "select sdo_cs.transform(\n" +
				"MDSYS.SDO_GEOMETRY(2001, ?, MDSYS.SDO_POINT_TYPE(?,?,null), null, null), ?)\n" +
				"from dual";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DSUtil.getDBConnection(dataSrc, null);

			if (conn.isClosed()) {
				log.severe("connection obtained is already closed!");
				throw new Exception("error obtaining connection!");
			}

			STRUCT st = null;
			stmt = conn.prepareStatement(query);
			stmt.setInt(1, _inSRID);
			stmt.setDouble(2, x);
			stmt.setDouble(3, y);
			stmt.setInt(4, _outSRID);

			rs = stmt.executeQuery();

			// result is still null at this point, so an empty result set returns null.
			if (!rs.next()) {
				return result;
			}

			st = JDBCUtil.getOracleSTRUCT(rs, 1);
			JGeometry geom = JGeometry.load(st);
			double[] mbr = geom.getPoint();

			return mbr;
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);

			result = null;

			throw new Exception("error while processing info_request.", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				log.log(Level.SEVERE, ex.getMessage(), ex);
			}

			rs = null;
			stmt = null;
			conn = null;
		}
	}

	/**
	 * Maps an EPSG code to an Oracle SRID with sdo_cs.map_epsg_srid_to_oracle. Returns 0 for a
	 * null data source, no connection, no row, a SQL NULL result (getInt gives 0) or any error.
	 * The connection is returned through DSUtil.closeDBConnection.
	 */
	public static int EPSGsrid_To_Oraclesrid(String datasource, int epsg_srid) {
		if (datasource == null) {
			return 0;
		}

		int srid = 0;
		String query = "select sdo_cs.map_epsg_srid_to_oracle(?) from dual";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DSUtil.getDBConnection(datasource, null);

			if (conn == null) {
				return 0;
			}

			stmt = conn.prepareStatement(query);
			stmt.setInt(1, epsg_srid);

			rs = stmt.executeQuery();

			// A SQL NULL from the mapping function reads as 0, the same as the not-found default.
			if (rs.next()) {
				srid = rs.getInt(1);
			}

			return srid;
		} catch (Exception e) {
			log.severe("Unable to convert EPSG SRID to SDO: " + e.getMessage());

			srid = 0;

			return srid;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				DSUtil.closeDBConnection(conn, datasource);
			}
		}
	}

	/**
	 * Reverse mapping through sdo_cs.map_oracle_srid_to_epsg, with the same 0 results for a null
	 * data source, no connection, SQL NULL or errors.
	 */
	public static int Oraclesrid_To_EPSGsrid(String datasource, int sdo_srid) {
		if (datasource == null) {
			return 0;
		}

		int srid = 0;
		String query = "select sdo_cs.map_oracle_srid_to_epsg(?) from dual";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DSUtil.getDBConnection(datasource, null);

			if (conn == null) {
				return 0;
			}

			stmt = conn.prepareStatement(query);
			stmt.setInt(1, sdo_srid);

			rs = stmt.executeQuery();

			if (rs.next()) {
				srid = rs.getInt(1);
			}

			return srid;
		} catch(Exception e) {
			log.severe("Unable to convert Oracle SRID to EPSG: " +e.getMessage());

			srid = 0;

			return srid;
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				DSUtil.closeDBConnection(conn, datasource);
			}
		}
	}

	/**
	 * True only when cs_srs has a row for this SRID; a null data source, no connection or any
	 * error give false.
	 */
	public static boolean existsOracleSRID(String datasource, int srid) {
		if (datasource == null) {
			return false;
		}

		String query = "select cs_name from cs_srs where srid = ?";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DSUtil.getDBConnection(datasource, null);

			if (conn == null) {
				return false;
			}

			stmt = conn.prepareStatement(query);
			stmt.setInt(1, srid);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			log.severe("Exception in exitsOracleSRID: " + e.getMessage());

			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				DSUtil.closeDBConnection(conn, datasource);
			}
		}
	}

	/**
	 * Fetches a URL as text line by line with the platform default charset, re-joining with "\n".
	 * CRLF endings thus become LF, and every line, the last included, ends with "\n". Blank input
	 * returns null; IOException reaches the caller.
	 */
	public static String issueHttpGetRequest(String urlRequest) throws IOException {
		if ((urlRequest == null) || (urlRequest.trim().length() == 0)) {
			return null;
		}

		InputStream is = null;
		String s = null;
		URL wu = null;
		BufferedReader d = null;
		StringBuffer sb = new StringBuffer(1000);
		String result = "";

		try {
			wu = new URL(urlRequest);
			is = wu.openStream();
			d = new BufferedReader(new InputStreamReader(is));

			// readLine strips the line terminator, which is why "\n" is appended back for each
			// line.
			while ((s = d.readLine()) != null) {
				sb.append(s + "\n");
			}
		} catch(IOException e) {
			throw e;
		} finally {
			if (d != null) {
				try {
					d.close();
				} catch (Exception ex) {
				}
			}

			if (is != null) {
				is.close();
			}

			is = null;
			wu = null;
		}

		return sb.toString();
	}

	// Requests gzip-encoded content and unzips the response stream.
	public static String issueGZIPHttpGetRequest(String urlRequest) throws IOException {
		// Same as issueHttpGetRequest but asks for gzip and decompresses. The response must really
		// be gzip data: an uncompressed body makes GZIPInputStream throw an IOException.
		if ((urlRequest == null) || (urlRequest.trim().length() == 0)) {
			return null;
		}

		InputStream is = null;
		GZIPInputStream gis = null;
		String s = null;
		URL wu = null;
		URLConnection uc = null;
		BufferedReader d = null;
		StringBuffer sb = new StringBuffer(1000);
		String result = "";

		try {
			wu = new URL(urlRequest);
			uc = wu.openConnection();
			// Only advertises gzip; nothing checks the Content-Encoding the server actually
			// answers with.
			uc.setRequestProperty("Accept-Encoding", "gzip");
			is = uc.getInputStream();
			// The gzip header is read when this stream is constructed, so a non-gzip body fails
			// right here.
			gis = new GZIPInputStream(is);
			d = new BufferedReader(new InputStreamReader(gis));

			while ((s = d.readLine()) != null) {
				sb.append(s + "\n");
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (d != null) {
				try {
					d.close();
				} catch (Exception ex) {
				}
			}

			// Closing the gzip stream also closes the stream beneath it; the raw stream is closed
			// directly only when wrapping failed.
			if (gis != null) {
				gis.close();
			} else if (is != null) {
				is.close();
			}

			gis = null;
			uc = null;
			wu = null;
		}

		return sb.toString();
	}

	/**
	 * Strips an XML namespace prefix up to the first colon: "gml:Point" gives "Point" and "a:b:c"
	 * gives "b:c".
	 */
	public static String normalize(String nodeName) {
		if (nodeName == null) {
			return null;
		}

		if (nodeName.indexOf(":") >= 0) {
			return nodeName.substring(nodeName.indexOf(":") + 1);
		} else {
			return nodeName;
		}
	}

	/**
	 * Arc tolerance is one twentieth of the radius, taken as half the MBR width: a circle of MBR
	 * width 200 has radius 100 and tolerance 5 for densifyArcs.
	 */
	public static JGeometry linearizeCircle(JGeometry g) {
		double mbr[] = g.getMBR();
		double radius = (mbr[2] - mbr[0]) / 2.0D;
		double arcTol = radius / 20.0D;

		return g.densifyArcs(arcTol);
	}

	/**
	 * getField
	 * Search within fields array and returns the field with the given name.
	 * If not present, returns null.
	 *
	 * @param    fieldname The name of the field within list.
	 * @param    searchfields The array to search.
	 * @return    The Field, or null if not found.
	 */
	public static Field getField(String fieldname, Field[] searchfields) {
		// Case-insensitive name match returning the first hit; null when either argument is null
		// or nothing matches.
		if ((fieldname == null) || (searchfields == null)) {
			return null;
		}

		Field f = null;

		for (int i = 0; i < searchfields.length; i++) {
			String name = searchfields[i].getName();

			if (name.equalsIgnoreCase(fieldname)) {
				f = searchfields[i];

				break;
			}
		}

		return f;
	}

	/**
	 * Any NaN or infinite coordinate marks a full-extent window; finite values always return
	 * false.
	 */
	public static boolean isFullExtent(double xl, double yl, double xh, double yh) {
		if (Double.isInfinite(xl) || Double.isNaN(xl) || Double.isInfinite(yl) || Double.isNaN(yl) || Double.isInfinite(xh) || Double.isNaN(xh) || Double.isInfinite(yh) || Double.isNaN(yh)) {
			return true;
		}

		return false;
	}

	/**
	 * Looks up a column's data type in all_tab_columns. Owner, table and column are upper-cased to
	 * match how the dictionary stores unquoted names. Returns null for non-Oracle databases, no
	 * row or errors, and closes the data source connection in finally.
	 */
	public static String getColumnTypeName(String dataSource, String table, String column) {
		if ((dataSource == null) || (table == null) || (column == null)) {
			return null;
		}

		String query = "select data_type from all_tab_columns where owner = ? and table_name = ? and column_name = ?";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			AbstractDBDataSource adb = (AbstractDBDataSource) DSManager.get(dataSource);

			if (adb == null) {
				return null;
			}

			String user = adb.getUser();
			conn = adb.getConnection();

			// The dictionary query applies only to databases whose product name contains "ORACLE".
			if ((conn != null) && (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") != -1)) {
				String owner = user;
				String tbName = table;
				// A "schema.table" name splits at its first dot: "a.t" gives owner "a" and table
				// "t", both upper-cased when bound.
				int index = table.indexOf(".");

				if (index > -1) {
					owner = table.substring(0, index);
					tbName = table.substring(index + 1, table.length());
				} else {
					// Without a schema prefix the session's current schema is preferred; the data
					// source user remains the owner only if that lookup gives null.
					String currentSchema = Util.getCurrentSchema(conn, null);

					if (currentSchema != null)
						owner = currentSchema;
				}
				// All three names are bound as parameters, so their case must already match the
				// dictionary.
				stmt = conn.prepareStatement(query);
				stmt.setString(1, owner.toUpperCase());
				stmt.setString(2, tbName.toUpperCase());
				stmt.setString(3, column.toUpperCase());
				rs = stmt.executeQuery();

				if (rs.next()) {
					return rs.getString(1);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			log.severe("Exception in getColumnTypeName: " + e.getMessage());

			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Loads the geometries for the given key values, optionally inside a workspace. Returns null
	 * for missing arguments or when no geometry was read. After an error, geometries read before
	 * it are still returned.
	 */
	public static JGeometry[] getGeometries(String dataSource, String table, String spatial_column, String key_column, String[] keys, String workspace, boolean fastUnpickle) {
		if ((dataSource == null) || (table == null) || (spatial_column == null) || (key_column == null) || (keys == null) || (keys.length == 0)) {
			return null;
		}

		// one bind placeholder per key
		String inclause = " in (";

		// One placeholder per key: three keys give " in (?,?,?)".
		for (int i = 0; i < keys.length; i++) {
			if (i == 0) {
				inclause += "?";
			} else {
				inclause += ",?";
			}
		}

		inclause += ")";

		// Table and column names are placed into the SQL text as given, while key values are bound
		// as strings.
		String query = "select " + spatial_column + " from " + table + " where " + key_column + inclause;
		ArrayList<JGeometry> geometries = new ArrayList<JGeometry>();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DSUtil.getDBConnection(dataSource, null);

			// Switching workspace before the query makes it read that workspace's version of the
			// rows.
			if (workspace != null) {
				gotoWorkspace(conn, workspace);
			}

			stmt = conn.prepareStatement(query);

			for (int i = 0; i < keys.length; i++) {
				stmt.setString(i + 1, keys[i]);
			}

			rs = stmt.executeQuery();

			// Rows whose geometry loads as null are skipped, so the result can be shorter than
			// keys.
			while (rs.next()) {
				JGeometry geom = JDBCUtil.loadGeometry(rs, 1, fastUnpickle);

				if (geom != null) {
					geometries.add(geom);
				}
			}
		} catch(Exception e) {
			// Errors are only logged; the method still returns whatever was collected so far.
			log.severe("Exception in getGeometries: " + e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				try {
					// The session is switched back to "LIVE" before the connection is released, so
					// the next user of the connection is not left in this workspace.
					if (workspace != null) {
						gotoWorkspace(conn, "LIVE");
					}

					DSUtil.closeDBConnection(conn, dataSource);
				} catch (Exception ex) {
				}
			}
		}

		// An empty result is reported as null, never as an empty array.
		if (geometries.size() == 0) {
			return null;
		} else {
			return geometries.toArray(new JGeometry[geometries.size()]);
		}
	}

	/**
	 * Create look ahead test query to see if any rows exist and what geometry
	 * type is returned.
	 */
	public static Map peekDynamicQuery(String query, String ds, String geomColumn) {
		// Runs the query limited to one row to find its geometry column, that row's SRID and
		// whether any row exists. Returns a map of strings under "gc", "srid" and "hasrecord", or
		// null on error, a non-Oracle database or no geometry column.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		// Wrapping with rownum = 1 fetches at most one row whatever the inner query returns.
		String queryM = "select * from ( " + query + " ) where rownum = 1";

		try {
			// Datasource
			AbstractDBDataSource adb = (AbstractDBDataSource) DSManager.get(ds);

			if (adb == null) {
				return null;
			}

			adb.getUser();
			conn = adb.getConnection();

			if ((conn == null) || (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") == -1)) {
				return null;
			}

			// Check geometry column name and type
			stmt = conn.createStatement();
			rs = stmt.executeQuery(queryM);

			ResultSetMetaData md = rs.getMetaData();
			int srid = 0;
			int geomColIndex = -1;
			String colName = null;
			String colType = null;

			// Column indexes in ResultSetMetaData start at 1; the first matching column wins.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				colName = md.getColumnName(i);
				colType = md.getColumnTypeName(i);

				// A type matches if it contains SDO_GEOMETRY after at least one leading character,
				// as in "MDSYS.SDO_GEOMETRY", or is an ST type. When geomColumn is given, the
				// column name must also match it case-insensitively.
				if ((colType.indexOf("SDO_GEOMETRY") > 0 || Util.isSTGeometryType(colType)) && ((geomColumn == null) || geomColumn.equalsIgnoreCase(colName))) {
					geomColIndex = i;

					break;
				}
			}

			if (geomColIndex < 0) {
				log.severe("Cannot find a geometry column.");

				return null;
			}

			// check if there is any record
			boolean hasRecord = false;

			// Reading the one row yields the SRID; with no rows srid stays 0 and hasrecord is
			// "false".
			if (rs.next()) {
				JSDOGeometry geom = JDBCUtil.loadGeometry(rs, geomColIndex, true);
				srid = geom.getSRID();
				hasRecord = true;
			}

			// colName still holds the matched column because the search loop broke on it.
			Map res = new HashMap();
			res.put("gc", colName);
			res.put("srid", "" + srid);
			res.put("hasrecord", "" + hasRecord);

			return res;
		} catch (Exception e) {
			log.warning("Exception in peeking a query's result set: " + e.getMessage());

			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Check the given column type name to see if it is an ST_GEOM data type.
	 */
	public static boolean isSTGeometryType(String typeName) {
		// Case-insensitive exact match against the ST_ type names, each accepted with or without
		// the "MDSYS." prefix.
		if (typeName == null) {
			return false;
		}

		String type = typeName.toUpperCase();

		if (type.equals("ST_GEOMETRY") || type.equals("MDSYS.ST_GEOMETRY") ||
				type.equals("ST_POINT") || type.equals("MDSYS.ST_POINT") ||
				type.equals("ST_LINESTRING") || type.equals("MDSYS.ST_LINESTRING") ||
				type.equals("ST_POLYGON") || type.equals("MDSYS.ST_POLYGON") ||
				type.equals("ST_GEOMCOLLECTION") || type.equals("MDSYS.ST_GEOMCOLLECTION") ||
				type.equals("ST_CURVE") || type.equals("MDSYS.ST_CURVE") ||
				type.equals("ST_SURFACE") || type.equals("MDSYS.ST_SURFACE") ||
				type.equals("ST_CIRCULARSTRING") || type.equals("MDSYS.ST_CIRCULARSTRING") ||
				type.equals("ST_COMPOUNDCURVE") || type.equals("MDSYS.ST_COMPOUNDCURVE") ||
				type.equals("ST_MULTIPOINT") || type.equals("MDSYS.ST_MULTIPOINT") ||
				type.equals("ST_MULTILINESTRING") || type.equals("MDSYS.ST_MULTILINESTRING") ||
				type.equals("ST_MULTIPOLYGON") || type.equals("MDSYS.ST_MULTIPOLYGON") ||
				type.equals("ST_MULTICURVE") || type.equals("MDSYS.ST_MULTICURVE") ||
				type.equals("ST_MULTISURFACE") || type.equals("MDSYS.ST_MULTISURFACE") ||
				type.equals("ST_CURVEPOLYGON") || type.equals("MDSYS.ST_CURVEPOLYGON")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rotates (x, y) about a centre by degrees, counter-clockwise in a y-up system: (1,0) about
	 * (0,0) by 90 gives about (0,1). Angles outside [-360, 360] return null.
	 */
	public static Point2D rotatePoint(double x, double y, double centerx, double centery, double degrees) {
		if ((degrees < -360) || (degrees > 360)) {
			return null;
		}

		double Pi = Math.PI;
		// Degrees are converted to radians for Math.sin and Math.cos.
		double angle = degrees * Pi / 180;

		// Rotate angle on center point (Xo,Yo)
		double Xo = centerx;
		double Yo = centery;

		double dx = (x - Xo);
		double dy = (y - Yo);

		// Standard 2D rotation of the offset from the centre, then shifted back by the centre.
		double nx = ((dx * Math.cos(angle)) - (dy * Math.sin(angle))) + Xo;
		double ny = ((dx * Math.sin(angle)) + (dy * Math.cos(angle))) + Yo;

		Point2D ret = new Point2D.Double(nx, ny);

		return ret;
	}

	/**
	 * Rotates all four corners about the box centre and returns the bounds {minx, miny, maxx,
	 * maxy}. Example: box 0,0-2,2 at 45° has centre (1,1) and corners √2 away, giving about -0.414
	 * to 2.414 on both axes. Null if the angle is out of range.
	 */
	public static double[] rotateMBR(double xl, double yl, double xh, double yh, double degrees) {
		// Rotate angle on center point (Xo,Yo)
		double Xo = (xl + xh) / 2;
		double Yo = (yl + yh) / 2;
		double[] mbr = new double[4];

		// Each corner widens the running bounds, starting from the first rotated corner.
		Point2D xlyl = rotatePoint(xl, yl, Xo, Yo, degrees);

		if (xlyl == null) {
			return null;
		}

		mbr[0] = xlyl.getX();
		mbr[1] = xlyl.getY();
		mbr[2] = xlyl.getX();
		mbr[3] = xlyl.getY();

		Point2D xlyh = rotatePoint(xl, yh, Xo, Yo, degrees);

		if (xlyh == null) {
			return null;
		}

		mbr[0] = Math.min(mbr[0], xlyh.getX());
		mbr[1] = Math.min(mbr[1], xlyh.getY());
		mbr[2] = Math.max(mbr[2], xlyh.getX());
		mbr[3] = Math.max(mbr[3], xlyh.getY());

		Point2D xhyh = rotatePoint(xh, yh, Xo, Yo, degrees);

		if (xhyh == null) {
			return null;
		}

		mbr[0] = Math.min(mbr[0], xhyh.getX());
		mbr[1] = Math.min(mbr[1], xhyh.getY());
		mbr[2] = Math.max(mbr[2], xhyh.getX());
		mbr[3] = Math.max(mbr[3], xhyh.getY());

		Point2D xhyl = rotatePoint(xh, yl, Xo, Yo, degrees);

		if (xhyl == null) {
			return null;
		}

		mbr[0] = Math.min(mbr[0], xhyl.getX());
		mbr[1] = Math.min(mbr[1], xhyl.getY());
		mbr[2] = Math.max(mbr[2], xhyl.getX());
		mbr[3] = Math.max(mbr[3], xhyl.getY());

		return mbr;
	}

	/**
	 * Rotates a geometry about (centerX, centerY) by angle in degrees via
	 * JGeometry.affineTransforms. Returns null for null input or when the call throws.
	 */
	public static JGeometry rotateGeometry(JGeometry geom, double centerX, double centerY, double angle) {
		if (geom == null) {
			return null;
		}

		// The rotation centre is passed as a point geometry with SRID 0.
		JGeometry centerGeom = new JGeometry(JGeometry.GTYPE_POINT, 0, new int[] { 1, 1, 1 }, new double[] { centerX, centerY });
		JGeometry geomRot = null;

		try {
			// Use affineTransforms() rotate geometry
			geomRot = geom.affineTransforms(false, 0.0D, 0.0D, 0.0D, false, null, 0.0D, 0.0D, 0.0D, true, centerGeom, null, angle * Math.PI / 180, -1, false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, null, null, 0, false, null, null);

			return geomRot;
		} catch(Exception e) {
			log.severe(e.getMessage());

			return null;
		}
	}

	/**
	 * Scales about a reference point with per-axis factors via affineTransforms. Null geometry or
	 * any negative factor returns null; zero factors are allowed.
	 */
	public static JGeometry scaleGeometry(JGeometry geom, double refPointX, double refPointY, double scaleX, double scaleY, double scaleZ) {
		// Only negative factors are rejected; a factor of 0 still runs and collapses that axis.
		if ((geom == null) || (scaleX < 0) || (scaleY < 0) || (scaleZ < 0)) {
			return null;
		}

		JGeometry centerGeom = new JGeometry(JGeometry.GTYPE_POINT, 0, new int[] { 1, 1, 1 }, new double[] { refPointX, refPointY });
		JGeometry geomScale = null;

		try {
			// Use affineTransforms() scale geometry
			geomScale = geom.affineTransforms(false, 0.0D, 0.0D, 0.0D, true, centerGeom, scaleX, scaleY, scaleZ, false, null, null, 0.0D, 0, false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, null, null, 0, false, null, null);

			return geomScale;
		} catch (Exception e) {
			log.severe(e.getMessage());

			return null;
		}
	}

	/**
	 * Convert native scale and get ratio to screen size.
	 *
	 * @param dsrc
	 * @param sdoSRID
	 * @param nativeScale
	 * @return denominator of the scale, NULL for error.
	 */
	public static String getRatioScale(String dsrc, String sdoSRID, String nativeScale) {
		// Converts a native scale to a ratio-scale denominator using the data source's cached SRS
		// for the SRID. A null argument, unparseable values, a missing cache or SRS, or a
		// non-positive scale give null.
		if ((dsrc == null) || (sdoSRID == null) || (nativeScale == null)) {
			return null;
		}

		int id = 0;
		String idstr = null;

		// Parse srid from sdoSRID and put it in id
		int index = sdoSRID.indexOf(":");

		// The SRID is the text after the first colon, or the whole string without one: "X:123"
		// gives 123.
		if (index == -1) {
			idstr = sdoSRID;
		} else {
			idstr = sdoSRID.substring(index + 1, sdoSRID.length());
		}

		double nvScale = 0;

		try {
			id = Integer.parseInt(idstr);
			nvScale = Double.parseDouble(nativeScale);
		} catch(Exception ex) {
			return null;
		}

		// Get srs object from DS manager cache
		SRSCache sc = DSManager.getSRSCache(dsrc);

		// The SRS cache is kept per data source by DSManager, so the SRID must be known to that
		// data source.
		if (sc == null) {
			return null;
		}

		SRS srs = sc.get(id);

		if (srs == null) {
			return null;
		}

		// SRS.getRatioScale does the unit conversion; a result of zero or below counts as failure.
		double scale = srs.getRatioScale(nvScale, null);

		// The denominator is rounded by adding 0.5 and truncating to long, e.g. 24999.6 gives
		// "25000".
		if (scale <= 0) {
			return null;
		}

		// Return (long int) (scale + 0.5)
		return String.valueOf((long) (scale + 0.5));
	}

	/**
	 * Collects every point element of a geometry collection (JGeometry type 4) as Point2D. Other
	 * geometry types, or a collection without point elements, give null.
	 */
	public static Point2D[] getJavaPointsForGeometryCollection(JGeometry geom) {
		if (geom == null) {
			return null;
		}

		final int GTYPE_GEOMETRY_COLLECTION = 4;

		if (geom.getType() != GTYPE_GEOMETRY_COLLECTION) {
			return null;
		}

		double[] ordinates = geom.getOrdinatesArray();
		int[] elemInfo = geom.getElemInfo();
		int dim = geom.getDimensions();

		Vector points = new Vector();

		// Element info comes in triplets of (1-based ordinate offset, element type,
		// interpretation).
		for (int i = 0; i < elemInfo.length; i += 3) {
			// Taking etype modulo 10 keeps the last digit, so any element type ending in 1 counts
			// as a point element.
			int etype = elemInfo[i + 1] % 10;

			if (etype == 1) {
				// For point elements the third triplet value is used as the number of points to
				// read.
				int numpts = elemInfo[i + 2];
				int pos = elemInfo[i];

				for (int k = 0; k < numpts; k++) {
					// The offset is 1-based, so pos - 1 indexes x and pos indexes y. Example with
					// elemInfo {1,1,1, 3,2,1} and dim 2: one point from ords[0], ords[1]; the
					// type-2 element is skipped.
					Point2D pt = new Point2D.Double(ordinates[pos - 1 + (k * dim)], ordinates[pos + (k * dim)]);
					points.add(pt);
				}
			}
		}

		if (points.size() == 0) {
			return null;
		}

		return (Point2D[]) points.toArray(new Point2D[points.size()]);
	}

	/**
	 * Go to specific workspace name.
	 *
	 * @param conn
	 * @param wspName
	 * @return false if no connection or workspace name is given
	 */
	public static boolean gotoWorkspace(Connection conn, String wspName) throws Exception {
		// Switches only the workspace; every failure is rethrown wrapped in a new Exception.
		try {
			return gotoWorkspace(conn, wspName, null, null, null, null, false);
		} catch(Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Go to savepoint within the specified workspace.
	 *
	 * @param conn
	 * @param wspName
	 * @param wspSavedPoint
	 * @return false if no connection or workspace name is given
	 */
	public static boolean gotoWorkspaceSavedPoint(Connection conn, String wspName, String wspSavedPoint) throws Exception {
		// Switches workspace and then to the named savepoint inside it.
		try {
			return gotoWorkspace(conn, wspName, wspSavedPoint, null, null, null, false);
		} catch(Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Go to the given date/time within the specified workspace.
	 * @param conn
	 * @param wspName
	 * @param wspDate
	 * @param wspDateFormat
	 * @param wspDateNlsParam
	 * @return false if no connection or workspace name is given
	 */
	public static boolean gotoWorkspaceDate(Connection conn, String wspName, String wspDate, String wspDateFormat,
											 String wspDateNlsParam, boolean wspDateTsWtz) throws Exception {
		// Switches workspace and then to a point in time given as a string with its format and NLS
		// parameters.
		try {
			return gotoWorkspace(conn, wspName, null, wspDate, wspDateFormat, wspDateNlsParam, wspDateTsWtz);
		} catch(Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Go to specific workspace, savedpoint and date/time.
	 *
	 * @param wspName
	 * @param wspSavedPoint
	 * @param wspDate
	 * @param wspDateFormat
	 * @param wspDateNlsParam
	 * @return false if no connection or workspace name is given
	 */
	public static boolean gotoWorkspace(Connection conn, String wspName, String wspSavedPoint, String wspDate, String wspDateFormat, String wspDateNlsParam,
										boolean wspDateTsWtz) throws Exception {
		// A null connection returns false. So does a null workspace name, with nothing executed
		// even when a savepoint or date is supplied. The order is workspace, then savepoint, then
		// date; each call runs on its own CallableStatement.
		if (conn == null) {
			return false;
		}

		java.sql.CallableStatement callstmt = null;

		// Goto certain workspace
		if (wspName != null) {
			// Each statement is closed right after executing; the close in finally covers a
			// failure midway, and closing an already closed statement is allowed in JDBC.
			try {
				String callexe = "{ call dbms_wm.GotoWorkspace(?) }";
				callstmt = conn.prepareCall(callexe);
				// The workspace name is canonicalised with the ESAPI encoder before binding, so
				// encoded forms are reduced to plain text first.
				callstmt.setString(1, ESAPI.encoder().canonicalize(wspName, true));
				callstmt.execute();
				callstmt.close();

				// Goto savedpoint
				if (wspSavedPoint != null) {
					callexe = "{ call dbms_wm.GotoSavepoint(?) }";
					callstmt = conn.prepareCall(callexe);
					callstmt.setString(1, wspSavedPoint);
					callstmt.execute();
					callstmt.close();
				}

				// Goto given date
				if (wspDate != null) {
					// The time-zone flag is written into the call text as the literal true or
					// false, while the date, format and NLS values are bound.
					callexe = "{ call dbms_wm.GotoDate(?,?,?," + wspDateTsWtz + ") }";

					callstmt = conn.prepareCall(callexe);
					callstmt.setString(1, wspDate);
					callstmt.setString(2, wspDateFormat);
					callstmt.setString(3, wspDateNlsParam);
					callstmt.execute();
					callstmt.close();
				}

				return true;
			} catch(Exception ex) {
				throw new Exception(ex);
			} finally {
				try {
					if (callstmt != null) {
						callstmt.close();
						callstmt = null;
					}
				} catch(Exception e) {
				}
			}
		}

		return false;
	}

	/**
	 * Big-endian encoding: 258 gives {0, 0, 1, 2}.
	 */
	public static final byte[] int2bytes(int i) {
		byte[] b = new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i };

		return b;
	}

	public static final int bytes2int(byte[] b) {
		// Inverse of int2bytes. Bytes 1 to 3 are masked with 255 to stop sign extension, while
		// byte 0 keeps its sign, which lands in the int's top bits: {-1,-1,-1,-1} gives -1 and
		// {0,0,1,2} gives 258. The array needs at least four entries.
		return ((b[0] << 24) + ((b[1] & 255) << 16) + ((b[2] & 255) << 8) + (b[3] & 255));
	}

	/**
	 * Reduce 3D or 4D geom to 2D on XY plane, without SDO_CS
	 * @param geom
	 * @return
	 */
	public static JGeometry to2DGeom(JGeometry geom) {
		// Drops every ordinate after x and y from a 3D or 4D geometry without a database call. A
		// 2D geometry is returned as the same object, and null in gives null.
		if (geom == null) {
			return null;
		}

		// Dimension and SRID come from the input; the SRID is kept on the 2D result.
		final int dim_ = geom.getDimensions();

		// Return if already 2D
		if (dim_ == 2) {
			return geom;
		}

		final int srid_ = geom.getSRID();
		int gtype_ = geom.getType();

		// Handle point
		if (gtype_ == JGeometry.GTYPE_POINT) {
			// A point is rebuilt from its first two coordinates as a new 2D point.
			double[] pt_ = geom.getPoint();
			double[] pt = new double[] { pt_[0], pt_[1] };

			return JGeometry.createPoint(pt, 2, srid_);
		}

		// Handle all geometries except point
		final int[] elemInfo_ = geom.getElemInfo();
		// numPoints is ordinates divided by dimension: 12 ordinates in 3D give 4 points and 8
		// output ordinates.
		final double[] ords_ = geom.getOrdinatesArray();
		final int numPoints = (ords_.length) / dim_;
		final int numElements = (elemInfo_.length) / 3;

		int[] elemInfo = new int[elemInfo_.length];
		double[] ords = new double[numPoints * 2];

		elemInfo[0] = elemInfo_[0];
		elemInfo[1] = elemInfo_[1];
		elemInfo[2] = elemInfo_[2];

		// The first triplet is copied as is. For each later triplet the first two values are
		// copied and the third is rescaled as ((v - 1) / dim) * 2 + 1: for dim 3, v = 10 becomes
		// 7.
		for (int i = 1; i < numElements; i++) {
			elemInfo[(i * 3)] = elemInfo_[(i * 3)];
			elemInfo[(i * 3) + 1] = elemInfo_[(i * 3) + 1];

			// Integer division turns a 1-based 3D position into a vertex index before mapping it
			// back to a 2D position.
			int pointIndex = (elemInfo_[(i * 3) + 2] - 1) / dim_;
			elemInfo[(i * 3) + 2] = (pointIndex * 2) + 1;
		}

		// Keeps the first two ordinates of every vertex and drops Z and any measure.
		for (int i = 0; i < numPoints; i++) {
			ords[i * 2] = ords_[i * dim_];
			ords[(i * 2) + 1] = ords_[(i * dim_) + 1];
		}

		// getType returns the simple type number, so adding 2000 gives a 2D GTYPE such as 2003 for
		// a polygon.
		int gtype = (2000 + gtype_);

		return new JGeometry(gtype, srid_, elemInfo, ords);
	}

	/**
	 * Use query window to apply optimal filter. For geodetic windows in
	 * decimal degrees, a width over 360 is reduced to [-180,180] or [0,360]
	 * and a height over 180 to [-90,90] or [0,180].
	 *
	 * @param xmin
	 *        minx of filter window
	 * @param ymin
	 *        miny of filter window
	 * @param xmax
	 *        maxx of filter window
	 * @param ymax
	 *        maxy of filter window
	 * @param isGeodetic
	 *        true - geodetic, false - projected
	 * @param unit
	 *        "DECIMAL DEGREE" works
	 * @return filter query window as a rectangle.
	 */
	public static Rectangle2D getOptimalFilterQueryWindow(double xmin, double ymin, double xmax,
			double ymax, boolean isGeodetic, String unit) {
		// Only geodetic windows whose unit is exactly "DECIMAL DEGREE" are clamped; all other
		// windows are returned unchanged as a rectangle.
		double minx = xmin;
		double miny = ymin;
		double maxx = xmax;
		double maxy = ymax;
		boolean adjusted = false;

		// The unit comparison is case-sensitive, so "Decimal Degree" is not clamped.
		if (isGeodetic && (unit != null) && "DECIMAL DEGREE".equals(unit)) {
			// Width is tested in absolute value, so swapped x bounds are measured the same way.
			double w = Math.abs(maxx - minx);

			if (w > 360) {
				// The window centre decides the range: |centre| <= 90 gives [-180, 180], otherwise
				// [0, 360]. Example: x from -300 to 200 has centre -50, so it becomes [-180, 180];
				// a centre of 150 gives [0, 360].
				double cx_ = ((180D - Math.abs((minx + maxx) / 2.0D)) >= Math.abs((minx + maxx) / 2.0D))
							 ? 0
							 : 180;

				// center nearer to 0 or to the 180 line
				if (cx_ == 0) {
					// centered near 0
					minx = -180D;
					maxx = 180D;
				} else {
					minx = 0;
					maxx = 360;
				}

				adjusted = true;
			}

			double h = Math.abs(maxy - miny);

			// Latitude works the same way independently: |centre| <= 45 gives [-90, 90], otherwise
			// [0, 180].
			if (h > 180) {
				// get center of area
				double cy_ = ((90D - Math.abs((miny + maxy) / 2.0D)) >= Math.abs((miny + maxy) / 2.0D))
							 ? 0
							 : 90;

				// center nearer to the equator or to a pole
				if (cy_ == 0) {
					// centered near the equator
					miny = -90D;
					maxy = 90D;
				} else {
					miny = 0;
					maxy = 180;
				}

				adjusted = true;
			}

			if (adjusted) {
				log.info("Adjusted filter query window: " + minx + " , " + miny + " , " + maxx + " , " + maxy);
			}
		}

		Rectangle2D out = new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny);

		return out;
	}

	/**
	 * Base64 text of the bytes, or "" for null, empty input or any error, so callers cannot tell a
	 * failure from empty input.
	 */
	public static String base64Encode(byte[] data) {
		if ((data == null) || (data.length == 0)) {
			return "";
		}

		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			// The second constructor argument is passed as false; its effect depends on
			// Base64OutputStream.
			Base64OutputStream bo = new Base64OutputStream(bytes, false);
			bo.write(data);

			bo.flush();
			bo.close();

			// Base64 output is ASCII, so the default-charset conversion of
			// ByteArrayOutputStream.toString yields the same text.
			return bytes.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the axis orientation names for an SRID in axis order, read from the coordinate
	 * system tables. Returns null for a null data source, a non-Oracle database, errors or no
	 * rows.
	 */
	public static String[] getSRSAxisOrder(String dataSource, int srid) {
		if (dataSource == null) {
			return null;
		}

		// ORDER is quoted because it is a reserved SQL word used here as a column name.
		String query = 	"select COORD_AXIS_ORIENTATION, \"ORDER\" from sdo_coord_axes a, sdo_coord_ref_sys b where b.srid = ? and a.COORD_SYS_ID = b.COORD_SYS_ID order by \"ORDER\"";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<String> axis = new ArrayList<String>();

		try {
			// Datasource
			AbstractDBDataSource adb = (AbstractDBDataSource) DSManager.get(dataSource);

			if (adb == null) {
				return null;
			}

			conn = adb.getConnection();

			if ((conn == null) || (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") == -1)) {
				return null;
			}

			stmt = conn.prepareStatement(query);
			stmt.setInt(1, srid);
			rs = stmt.executeQuery();

			// One entry per axis row, already sorted by the query.
			while (rs.next()) {
				axis.add(rs.getString(1));
			}
		} catch(Exception e) {
			log.severe("Exception in getSRSAxisOrder: " + e.getMessage());

			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}

		if (axis.size() == 0) {
			return null;
		} else {
			return axis.toArray(new String[axis.size()]);
		}
	}

	/**
	 * Converts a size to pixels. Pixel units are returned as they are; otherwise the value is
	 * multiplied by the unit's distance conversion factor and divided by map units per pixel. Null
	 * arguments return NaN.
	 */
	public static double convertToPixelSize(SizeDefinition size, VisContext vc) {
		if ((size == null) || (vc == null)) {
			return Double.NaN;
		}

		// A pixel-unit size needs no window data.
		if (size.isPixelUnit()) {
			return size.getValue();
		}

		Rectangle2D deviceWindow = vc.getDeviceWindow();
		Rectangle2D queryWindow = vc.getQueryWindow();

		// Without a device and query window, or with an unbounded or zero-size query window, the
		// raw value is returned unconverted.
		if ((deviceWindow == null) || (queryWindow == null) || isFullExtent(queryWindow.getMinX(), queryWindow.getMinY(), queryWindow.getMaxX(), queryWindow.getMaxY()) ||
				((queryWindow.getWidth() == 0) || (queryWindow.getHeight() == 0))) {
			return size.getValue();
		}

		// Map units per pixel, taken from the vertical ratio; pixelY is what the divisions below
		// use.
		double pixelX = queryWindow.getWidth() / deviceWindow.getWidth();
		double pixelY = queryWindow.getHeight() / deviceWindow.getHeight();
		pixelX = pixelY;

		// Convert the distance unit if present
		Double convFactor = null;

		// A size without a unit leaves convFactor null, which leads to the raw value below.
		if (size.getUnit() != null) {
			convFactor = SRS.getDistanceConversionFactor(size.getUnit());
		}

		if (size.isPixelUnit()) {
			return size.getValue();
		} else if (convFactor != null) {
			// Example for a projected SRS: query height 1000, device height 500 gives 2 units per
			// pixel; a size of 10 with factor 1 returns 10 / 2 + 0.5 = 5.5.
			double cv = size.getValue() * convFactor;

			if ((vc.getSrs() != null) && vc.getSrs().isGeodetic()) {
				// For geodetic systems the converted distance first goes through
				// SphereCG.convertRadius at (0,0) before division.
				double dgw = SphereCG.convertRadius(0, 0, cv);

				return (dgw / pixelY) + 0.5;
			} else {
				return (cv / pixelY) + 0.5;
			}
		} else {
			return size.getValue();
		}
	}

	/**
	 * Get SDO Spatial SRID from the given name. If the given name is not valid
	 * SRS, return 0.
	 *
	 * @param nameSRS
	 * @return oracle spatial SRID.
	 */
	public static int getOracleSRID(String dataSource, String nameSRS) {
		// Accepts "N", "PREFIX:N", or a name containing "#N" (including "...epsg.xml#N"), which
		// becomes "EPSG:N". Non-EPSG names return N as is. EPSG codes need a data source and are
		// mapped to an Oracle SRID, with 0 when nothing fits.
		if (nameSRS == null) {
			return 0;
		}

		String srsName = nameSRS;
		int srid = 0;

		// Anything after '#' is treated as an EPSG code; a name with "epsg.xml" but no '#' is left
		// as is.
		if ((srsName.indexOf("epsg.xml") > -1) || (srsName.indexOf("#") > -1)) {
			// try to parse epsg number to get srid
			int index = srsName.indexOf("#");

			if (index > -1) {
				srsName = "EPSG:" + srsName.substring(index + 1, srsName.length());
			}
		}

		// Get srid number first
		String sridS = "";

		sridS = srsName;

		// The number is taken after the first colon only.
		int index = srsName.indexOf(":");

		if (index > -1) {
			sridS = srsName.substring(index + 1, srsName.length());
		}

		int srsid = 0;

		try {
			// A non-numeric code returns 0 rather than throwing.
			srsid = Integer.parseInt(sridS);
		} catch(Exception ex) {
			return 0;
		}

		// If it is not EPSG code
		if (srsName.toUpperCase().indexOf("EPSG:") == -1) {
			// Without "EPSG:" in the name the number is used directly as the Oracle SRID.
			srid = srsid;
		} else {
			if (dataSource == null) {
				return 0;
			}

			int sdosrid = 0;
			// The static EPSG2SDO table is consulted first; the database mapping function runs
			// only when the table has no entry.
			String sridmap = EPSG2SDO.EPSGtoSDO(String.valueOf(srsid));

			if (sridmap != null) {
				sdosrid = Integer.parseInt(sridmap);
			} else {
				sdosrid = Util.EPSGsrid_To_Oraclesrid(dataSource, srsid);
			}

			// Without a positive mapping, the EPSG number itself is used if cs_srs knows it as an
			// Oracle SRID; otherwise the result is 0.
			if (sdosrid > 0) {
				srid = sdosrid;
			} else {
				if (Util.existsOracleSRID(dataSource, srsid)) {
					srid = srsid;
				} else {
					srid = 0;
				}
			}
		}

		return srid;
	}

	/**
	 * Check if the axis order of the given srid is (y,x).
	 *
	 * @param dataSource
	 *        datasource name for db connection
	 * @param srid
	 *        srid to check
	 * @return TRUE - axis order is (y,x), FALSE - (x,y)
	 */
	public static boolean reverseAxisOrder(String dataSource, int srid) {
		// Asks GML3g whether the SRID's axis order is (y,x). A null data source or SRID <= 0 gives
		// false without a database call.
		if ((dataSource == null) || (srid <= 0)) {
			return false;
		}

		Connection conn = null;

		try {
			conn = DSUtil.getDBConnection(dataSource, null);

			// GML3g.reverseAxisOrder signals reversed order with 1; any other value, like any
			// exception, is treated as false.
			int axisOrder = GML3g.reverseAxisOrder(1, srid, conn);

			if (axisOrder == 1) {
				return true;
			} else {
				return false;
			}
		} catch(Exception ex) {
			log.warning(ex.getMessage());

			return false;
		} finally {
			if (conn != null) {
				DSUtil.closeDBConnection(conn, dataSource);
			}
		}
	}

	/**
	 * gets feature info in HTML format
	 *
	 * @param vc The VisContext.
	 * @param geomRect The query rectangle
	 * @return String One string for the query result.
	 */
	public static String getFeatureInfoInHTML(VisContext vc, JSDOGeometry geomRect) {
		// Builds one HTML table per predefined geometry theme, with rows for the styled features
		// that interact with geomRect. Themes are taken from the end of the theme list backwards.
		// Any exception returns null.
		double mbr[] = geomRect.getMBR();

		log.finest("query mbr: " + mbr[0] + "," + mbr[1] + "," + mbr[2] + "," + mbr[3]);

		// Tolerance is 1/1000 of the query height here, against 1/100 in the JSON and XML
		// variants; zero height falls back to 1e-8.
		double tol = (mbr[3] - mbr[1]) / 1000.0D;

		if (tol <= 0.0D) {
			tol = 1.0E-8D;
			log.warning("tolerance is reset to 1.0e-8.");
		}

		// anyInteract takes the geodetic flag as the string "true" or "false".
		String isGeodetic = (vc.getSrs().isGeodetic()) ? "true" : "false";
		StringBuffer sb = new StringBuffer(512);

		try {
			ThemeList themes = vc.getThemeList();
			Vector vectorTmp = new Vector(themes.size());

			//retrieve only PredefinedGeometryTheme for getFeatureInfo
			for (int i = 0; i < themes.size(); i++) {
				// Only PredefinedGeometryTheme instances are kept; other theme types never appear
				// in the output.
				Theme t = themes.getTheme(i);

				if (t instanceof PredefinedGeometryTheme) {
					vectorTmp.addElement(t);
				}
			}

			// Walking backwards lists the theme at the end of the list first.
			for (int i = vectorTmp.size() - 1; i >= 0; i--) {
				Theme theme = (PredefinedGeometryTheme) vectorTmp.elementAt(i);
				StyledFeatureI[] sf = theme.getProducer().getStyledFeatures();
				String strNames = null;
				String[] attrArray = null;

				sb.append("<table border=\"1\">");

				int featureCount = 0;

				// Each theme uses the features already held by its producer; nothing is queried
				// here.
				for (int j = 0; j < sf.length; j++) {
					JGeometry geom = sf[j].getGeometry();

					if (geom == null) {
						// No geometry in the styled feature
						log.warning("No geometry object in a styled features.");

						continue;
					}

					if (!geom.anyInteract(geomRect, tol, isGeodetic)) {
						log.finest("Skipping feature in theme: " + theme.getName() + " with geometry: " + geom.toString());

						continue;
					}

					// The header names come from the first feature that passes the interaction
					// test. A feature rejected by the length check below leaves featureCount at 0,
					// so the next feature reads the names again.
					if (featureCount == 0) {
						strNames = Util.getJSONAttrNamesString(Util.getFeatureAttributes(sf[j], false));

						if ((strNames == null) || (strNames.trim().length() == 0)) {
							// The styled feature has no attribute
							log.warning("Failed to get attribute names from styled features.");

							break;
						}

						attrArray = Util.convertJSONArrayToStringArray(strNames);

						if ((attrArray == null) || (attrArray.length == 0)) {
							log.warning("Failed to get the attribute names from: " + strNames);

							break;
						}
					}

					String strVal = Util.getJSONAttrString(Util.getFeatureAttributes(sf[j], false));

					if ((strVal == null) || (strVal.trim().length() == 0)) {
						// The styled feature has no attribute
						log.warning("Failed to get attribute values from styled features.");

						break;
					}

					String valArray[] = Util.convertJSONArrayToStringArray(strVal);

					// A feature whose value count differs from the header is skipped, so every row
					// lines up with the header.
					if ((attrArray == null) || (valArray == null) || (attrArray.length <= 0) || (attrArray.length != valArray.length)) {
						continue;
					}

					// The header row is written once, just before the first data row.
					if (featureCount == 0) {
						sb.append("<tr>");

						for (int k = 0; k < attrArray.length; k++) {
							sb.append("<th>" + attrArray[k] + "</th>");
						}

						sb.append("</tr>");
					}

					sb.append("<tr>");

					for (int k = 0; k < attrArray.length; k++) {
						sb.append("<td>" + valArray[k] + "</td>");
					}

					sb.append("</tr>");
					featureCount++;
				}

				sb.append("</table>");
			}

			String strResult = sb.toString();

			return strResult;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * gets feature info in JSON format
	 *
	 * @param vc The VisContext.
	 * @param geomRect The query rectangle
	 * @return String One string for the query result.
	 */
	public static String getFeatureInfoInJSON(VisContext vc, JSDOGeometry geomRect)	{
		// Builds {"layers":[{"layer_name":..., "attr_names":[...], "attr_values":...}, ...]} for
		// predefined geometry themes, last theme first. Commas are appended optimistically and
		// stray ones are removed at the end. Any exception returns null.
		double mbr[] = geomRect.getMBR();

		log.finest("query mbr: " + mbr[0] + "," + mbr[1] + "," + mbr[2] + "," + mbr[3]);

		// Tolerance is 1/100 of the query height; a non-positive value falls back to 1e-8.
		double tol = (mbr[3] - mbr[1]) / 100.0D;

		if (tol <= 0.0D) {
			tol = 1.0E-8D;
			log.warning("tolerance is reset to 1.0e-8.");
		}

		String isGeodetic = (vc.getSrs().isGeodetic()) ? "true" : "false";

		try {
			ThemeList themes = vc.getThemeList();
			Vector vectorTmp = new Vector(themes.size());

			//retrieve only PredefinedGeometryTheme for getFeatureInfo
			for (int i = 0; i < themes.size(); i++) {
				Theme t = themes.getTheme(i);

				if (t instanceof PredefinedGeometryTheme) {
					vectorTmp.addElement(t);
				}
			}

			StringBuilder sb = new StringBuilder();
			// The JSON is assembled by hand; layer and attribute text are appended as given.
			sb.append("{\"layers\":[");

			// Same reverse theme order as the HTML variant.
			for (int i = vectorTmp.size() - 1; i >= 0; i--) {
				sb.append("{");

				Theme theme = (PredefinedGeometryTheme) vectorTmp.elementAt(i);
				StyledFeatureI[] sf = theme.getProducer().getStyledFeatures();
				sb.append("\"layer_name\":\"" + theme.getName() + "\"");

				int featureCount = 0;

				for (int j = 0; j < sf.length; j++) {
					JSDOGeometry geom = sf[j].getGeometry();

					if (geom == null) {
						log.warning("No geometry object in a styled features.");

						continue;
					}

					if (!geom.anyInteract(geomRect, tol, isGeodetic)) {
						log.finest("Skipping feature in theme: " + theme.getName() + " with geometry: " + geom.toString());

						continue;
					}

					String strAttr = null;

					// Names come from the first interacting feature. The trailing comma after them
					// is needed because attr_values follows directly without its own leading
					// comma.
					if (featureCount == 0) {
						strAttr = Util.getJSONAttrNamesString(Util.getFeatureAttributes(sf[j], false));

						if ((strAttr != null) && (strAttr.trim().length() > 0)) {
							sb.append(", \"attr_names\":" + strAttr + ",");
						} else {
							log.warning("Failed to get attribute names from styled features.");

							break;
						}
					}

					String strVal = Util.getJSONAttrString(Util.getFeatureAttributes(sf[j], false));

					if ((strVal != null) && (strVal.trim().length() > 0)) {
						// The key is written only with the first value list; later values just
						// follow.
						if (featureCount == 0) {
							sb.append("\"attr_values\":");
						}

						// attr_values becomes an array of arrays only when the theme has more than
						// one styled feature, whatever number actually interact.
						if ((featureCount == 0) && (sf.length > 1)) {
							sb.append("[");
						}

						sb.append(strVal);

						// The comma test uses the feature count of the whole theme, not the number
						// emitted. Example: three features with only the first interacting gives
						// "[[...],", fixed up to "[[...]]" by the clean-up below.
						if (featureCount < sf.length - 1) {
							sb.append(",");
						}

						featureCount++;
					} else {
						log.warning("Failed to get attribute values from styled features.");
					}
				}

				// Closes the outer array opened for themes with more than one styled feature.
				if ((featureCount > 0) && (sf.length > 1)) {
					sb.append("]");
				}

				sb.append("}");

				// Layer objects are separated by commas except after the last one written, which
				// is the theme with index 0.
				if ((vectorTmp.size() > 1) && (i != 0)) {
					sb.append(",");
				}
			}

			sb.append("]}");

			String strResult = sb.toString();

			// Remove the last comma in the json objects.
			int length1 = strResult.length();
			// Removes commas left directly before a closing bracket or brace: "[[\"a\"],]" becomes
			// "[[\"a\"]]". A theme with names but no values ends in ",}", which is fixed the same
			// way.
			strResult = strResult.replaceAll(",]", "]");
			strResult = strResult.replaceAll(",}", "}");

			int length2 = strResult.length();
			log.finest("trailing ',' removed: " + (length1 - length2));

			return strResult;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * gets feature info in XML format
	 *
	 * @param vc The VisContext.
	 * @param geomRect The query rectangle
	 * @return String One string for the query result.
	 */
	public static String getFeatureInfoInXML(VisContext vc, JSDOGeometry geomRect) {
		// Builds <layers><layer name=...><feature id=n> with one child element per attribute,
		// themes in reverse order. Feature ids start at 1 and count only the features written. Any
		// exception returns null.
		double mbr[] = geomRect.getMBR();

		log.finest("query mbr: " + mbr[0] + "," + mbr[1] + "," + mbr[2] + "," + mbr[3]);

		// Same 1/100 tolerance rule as the JSON variant.
		double tol = (mbr[3] - mbr[1]) / 100.0D;

		if (tol <= 0.0D) {
			tol = 1.0E-8D;
			log.warning("tolerance is reset to 1.0e-8.");
		}

		String isGeodetic = (vc.getSrs().isGeodetic()) ? "true" : "false";
		StringBuffer sb = new StringBuffer(512);

		// The declaration promises UTF-8, but the string is returned as Java text and its final
		// encoding is up to the caller.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		try {
			ThemeList themes = vc.getThemeList();
			Vector vectorTmp = new Vector(themes.size());

			//retrieve only PredefinedGeometryTheme for getFeatureInfo
			for (int i = 0; i < themes.size(); i++) {
				Theme t = themes.getTheme(i);

				if (t instanceof PredefinedGeometryTheme) {
					vectorTmp.addElement(t);
				}
			}

			sb.append("<layers>\n");

			for (int i = vectorTmp.size() - 1; i >= 0; i--) {
				Theme theme = (PredefinedGeometryTheme) vectorTmp.elementAt(i);
				StyledFeatureI[] sf = theme.getProducer().getStyledFeatures();
				String strNames = null;
				String attrArray[] = null;

				// Each layer element is written even when none of its features interact, giving an
				// empty layer.
				sb.append("  <layer name=\"" + theme.getName() + "\">\n");

				int featureCount = 0;

				for (int j = 0; j < sf.length; j++) {
					JSDOGeometry geom = sf[j].getGeometry();

					if (geom == null) {
						log.warning("No geometry object in a styled features.");

						continue;
					}

					if (!geom.anyInteract(geomRect, tol, isGeodetic)) {
						log.finest("Skipping feature in theme: " + theme.getName() + " with geometry: " + geom.toString());

						continue;
					}

					String strVal = null;
					String valArray[] = null;

					if (featureCount == 0) {
						strNames = Util.getJSONAttrNamesString(Util.getFeatureAttributes(sf[j], false));

						if ((strNames == null) || (strNames.trim().length() == 0)) {
							break;
						}

						attrArray = Util.convertJSONArrayToStringArray(strNames);

						if ((attrArray == null) || (attrArray.length == 0)) {
							log.warning("Failed to get the attribute names from: " + strNames);

							break;
						}
					}

					strVal = Util.getJSONAttrString(Util.getFeatureAttributes(sf[j], false));

					// An empty value string ends the whole theme's feature loop, not just this
					// feature.
					if ((strVal == null) || (strVal.length() == 0)) {
						break;
					}

					valArray = Util.convertJSONArrayToStringArray(strVal);

					if ((attrArray == null) || (valArray == null) || (attrArray.length <= 0) || (attrArray.length != valArray.length)) {
						continue;
					}

					// The id counts written features, so skipped features leave no gaps in the
					// numbering.
					sb.append("    <feature id=\"" + (featureCount + 1) + "\">\n");

					for (int k = 0; k < attrArray.length; k++) {
						// Attribute names are used directly as element names and values as element
						// text.
						sb.append("      <" + attrArray[k] + ">" + valArray[k] + "</" + attrArray[k] + ">\n");
					}

					sb.append("    </feature>\n");
					featureCount++;
				}

				sb.append("  </layer>\n");
			}

			sb.append("</layers>\n");

			String strResult = sb.toString();

			return strResult;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the feature's identifiable attributes; when hasNSDP is true, renderable attributes
	 * are appended after them.
	 */
	public static Field[] getFeatureAttributes(StyledFeatureI sf, boolean hasNSDP)	{
		if (sf == null) {
			return null;
		}

		Field[] attrs1;

		attrs1 = sf.getIdentifiableAttributes();

		// With hasNSDP false, renderable attributes are never read.
		if (!hasNSDP) {
			return attrs1;
		}

		Field[] attrs2;

		attrs2 = sf.getRenderableAttributes();

		// Without renderable attributes the identifiable ones are returned as is, possibly null.
		if ((attrs2 == null) || (attrs2.length == 0)) {
			return attrs1;
		}

		// attrs2 is non-empty here, so this returns the renderable attributes alone only when the
		// identifiable ones are null.
		if ((attrs1 == null) || (attrs2.length == 0)) {
			return attrs2;
		}

		// Concatenation order is identifiable first, then renderable.
		Field[] result = new Field[attrs1.length + attrs2.length];

		for (int i = 0; i < attrs1.length; i++) {
			result[i] = attrs1[i];
		}

		for (int i = 0; i < attrs2.length; i++) {
			result[i + attrs1.length] = attrs2[i];
		}

		return result;
	}

	/**
	 * Parses the flat quoted arrays produced by getJSONAttrNamesString and getJSONAttrString,
	 * where every element is quoted. ["a","b"] becomes {a, b}. Null or empty input gives null.
	 */
	public static String[] convertJSONArrayToStringArray(String strJSON) {
		if ((strJSON == null) || (strJSON.length() == 0)) {
			log.info("JSON string is empty.");

			return null;
		}

		// Takes the text between the first '[' and the last ']'.
		int pos1 = Math.max(strJSON.indexOf('['), 0);
		int pos2 = Math.min(strJSON.lastIndexOf(']'), strJSON.length() - 1);
		String subStr = strJSON.substring(pos1 + 1, pos2);
		// Splits on a closing quote followed by a comma, so every piece except the last still
		// starts with its opening quote; the last keeps both quotes.
		String arr[] = subStr.split("\",");

		if (arr == null) {
			log.info("JSON array is empty.");

			return null;
		}
		// Do not show the quotation marks
		int count = 0;

		String arr2[] = new String[arr.length];

		// Empty pieces are skipped and counted out, so the result can be shorter than the split.
		for (int i = 0; i < arr.length; i++) {
			String tmp = arr[i];

			if ((tmp == null) || (tmp.length() < 1)) {
				log.warning("An empty string array element found.");

				continue;
			}

			// Strips the leading quote from every piece, and the trailing quote as well from the
			// last piece.
			if (i != arr.length - 1) {
				arr2[count] = arr[i].substring(1, arr[i].length());
			} else {
				arr2[count] = arr[i].substring(1, arr[i].length() - 1);
			}

			count++;
		}

		// The array is copied into a shorter one only when pieces were skipped.
		if (count == arr.length) {
			return arr2;
		}

		String arr3[] = new String[count];

		for (int i = 0; i < count; i++) {
			arr3[i] = arr2[i];
		}

		return arr3;
	}

	/**
	 * Meters per map unit for tile-matrix scale maths. Geodetic systems always get
	 * METERS_PER_DEGREE; projected systems get their unit's distance factor, or 1.0 with a warning
	 * when the unit is unknown. A null SRS throws.
	 */
	public static double getWMTSMetersPerUnit(SRS srs) throws Exception {
		if (srs == null) {
			throw new Exception("Spatial reference system not specified.");
		}

		// The factor is looked up by unit name and is null for units SRS does not know.
		Double df_ = SRS.getDistanceConversionFactor(srs.getUnit());

		if ((df_ == null) && !srs.isGeodetic()) {
			log.warning("Failed to get meters per unit for: " + srs.getUnit());

			return 1.0; // projected
		}

		double metersPerUnit = 0.0D;

		// Geodetic systems ignore the looked-up factor and use the fixed degree length.
		if (srs.isGeodetic()) {	// geodetic
			return Util.METERS_PER_DEGREE;
		} else {
			metersPerUnit = df_.doubleValue();
		}

		return metersPerUnit;
	}

	/**
	 * Like getWMTSMetersPerUnit, but geodetic systems measure the ellipsoid over the given window.
	 * lc and uc are the lower and upper corners {x, y} in degrees. A null SRS returns 1.0 with a
	 * warning, and a geodetic SRS without a spheroid returns 0.
	 */
	public static double getMapViewerMetersPerUnit(double[] lc, double[] uc, SRS srs)	throws Exception {
		if (srs == null) {
			log.warning("Spatial reference system not specified. Failed to calculate meters per unit.");

			return 1.0; // default projected
		}

		// Projected systems with an unknown unit fall back to 1.0, as in the WMTS variant.
		Double df_ = SRS.getDistanceConversionFactor(srs.getUnit());

		if ((df_ == null) && !srs.isGeodetic()) {
			log.warning("Failed to get meters per unit for: " + srs.getUnit());

			return 1.0; // projected
		}

		double metersPerUnit = 0.0D;

		// The spheroid supplies the semi-major axis, eccentricity squared and flattening that dist
		// needs.
		if (srs.isGeodetic()) {	// geodetic
			Spheroid spheroid = srs.getSpheroid();

			if (spheroid == null) {
				return 0.0D;
			}

			double[] p1 = new double[2];
			double[] p2 = new double[2];

			// two points (in radians) on the middle longitude at 1/4 and 3/4 of the latitude range
			p1[0] = ((lc[0] + uc[0]) * 0.5D) * 0.017453292519943295D;
			// Both points lie on the window's middle longitude, so only latitude separates them.
			p2[0] = p1[0];
			// The points sit at 1/4 and 3/4 of the latitude range, half the range apart: a range
			// of 0 to 10 gives 2.5 and 7.5.
			p1[1] = (lc[1] + ((uc[1] - lc[1]) * 0.25D)) * 0.017453292519943295D;
			p2[1] = (lc[1] + ((uc[1] - lc[1]) * 0.75D)) * 0.017453292519943295D;
			// dist takes t = sqrt(1 - e²). The distance covers half the range, so doubling it and
			// dividing by the full range gives meters per degree of latitude near the window's
			// centre.
			metersPerUnit = (2 * Util.dist(p1, p2, spheroid.getSemiMajorAxis(), Math.sqrt(1.0 - spheroid.getEccentricity2()), spheroid.getFlattening())) / (uc[1] - lc[1]);
		} else {
			metersPerUnit = df_.doubleValue();
		}

		return metersPerUnit;
	}

	// Logon and get the session id
	public static String getJSessionID(String url, String user, String pwd) {
		// Logs in by POSTing URL-encoded credentials to the container's form-login endpoint and
		// extracts the session id. Returns null for missing arguments, a non-200 response, no id
		// found or any exception.
		String serverURLPrefix = url;

		if ((serverURLPrefix == null) || (user == null) || (pwd == null)) {
			return null;
		}

		// server URL prefix
		if (!serverURLPrefix.endsWith("?")) {
			serverURLPrefix = serverURLPrefix + "/j_security_check";
		} else {
			serverURLPrefix = serverURLPrefix.substring(0, serverURLPrefix.length() - 1) + "/j_security_check";
		}

		int idx = -1;
		String jSessionID = null;

		try {
			URL wu = new URL(serverURLPrefix);
			HttpURLConnection connection = (HttpURLConnection) wu.openConnection();
			// the credentials go URL-encoded in a form body, not in the address
			connection.setRequestMethod("POST");
			// Output must be enabled before getOutputStream, which sends the form as the POST
			// body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				// Both values are encoded as UTF-8 form fields, so '&' or '=' in a password cannot
				// break the body.
				out.write(("j_username=" + URLEncoder.encode(user, "UTF-8") + "&j_password=" + URLEncoder.encode(pwd, "UTF-8")).getBytes("UTF-8"));
			}
			// Only a plain 200 is handled; a redirect status or an error returns null.
			int connResponse = connection.getResponseCode();

			if (connResponse == 200) { // HTTP_OK
				// session id from the cookie header
				if (connection.getHeaderField("Set-Cookie") != null) {
					// Split the string into 2 strings by ";"
					jSessionID = connection.getHeaderField("Set-Cookie").split(";", 2)[0];

					// HttpURLConnection.getHeaderField returns only the last Set-Cookie header.
					// Its first "name=value" part with "JSESSIONID=" removed is the id:
					// "JSESSIONID=abc; Path=/" gives "abc".
					if (jSessionID != null) {
						jSessionID = jSessionID.replace("JSESSIONID=", "");
					}
				} // session id from the URL
				else {
					// Without a cookie, the id is searched for in the final URL of the connection.
					String urlString = connection.getURL().toString();

					if (urlString != null) {
						idx = urlString.indexOf("jsessionid");
					}

					if (idx > -1) {
						// Everything after "jsessionid=" to the end of the URL is taken:
						// "...;jsessionid=abc" gives "abc".
						jSessionID = urlString.substring(idx + 11); // Trim off "jsessionid=" (11 letters)
					}
				}
			}

			return jSessionID;
		} catch(Exception ex) {
			log.warning("Exception : " + ex.getMessage());
		}

		return null;
	}

	/**
	 * getJSONAttrNamesString
	 * Get the names of the given attributes as a JSON array string.
	 *
	 * @param attrs The attributes whose names to be converted.
	 * @return    String contains the attribute names, or null if there are none.
	 */
	public static String getJSONAttrNamesString(Field[] attrs) {
		// Builds a quoted JSON name array, preferring each field's display name over its name.
		// Null or empty input gives null.
		if ((attrs == null) || (attrs.length == 0)) {
			return null;
		}

		StringBuffer sb = new StringBuffer(attrs.length * 100);

		sb.append("[");

		for (int i = 0; i < attrs.length; i++) {
			if (i > 0) {
				sb.append(",");
			}

			Field ac = attrs[i];

			// The separator was already written, so a skipped entry leaves an empty slot: fields
			// a, null, b give ["a",,"b"].
			if ((ac == null) || ((ac.getDisplayName() == null) && (ac.getName() == null))) {
				continue;
			}

			// Names are quoted but not escaped.
			sb.append("\"" + ((ac.getDisplayName() != null) ? ac.getDisplayName() : ac.getName()) + "\"");
		}

		sb.append("]");

		String s = sb.toString();

		return s;
	}

	/**
	 * getJSONAttrString
	 * Get the values of the given attributes as a JSON array string.
	 *
	 * @param attrs The attributes whose values to be converted.
	 * @return    String contains the attribute values, or null if there are none.
	 */
	public static String getJSONAttrString(Field[] attrs) {
		// Builds a JSON array of the field values with every value quoted, numbers included. Null
		// or empty input gives null; a null entry leaves an empty slot after its comma.
		if ((attrs == null) || (attrs.length == 0)) {
			return null;
		}

		StringBuffer sb = new StringBuffer(attrs.length * 100);

		sb.append("[");

		for (int i = 0; i < attrs.length; i++) {
			if (i > 0) {
				sb.append(",");
			}

			Field ac = attrs[i];

			if (ac == null) {
				continue;
			}

			int type = ac.getType();
			Object value = null;

			// Convert the value to a Double/Long/String object. Keep NaN as NaN value and show as string.
			if (ac.isNumeric()) {
				// Numeric fields all go through double first.
				double dvalue = ac.convertToDouble();

				// Integral doubles print without a fraction: 3.0 gives "3" while 2.5 stays "2.5".
				// NaN fails the test because (long) NaN is 0, and 1e20 fails because the cast
				// clamps to Long.MAX_VALUE, so both print as Double.
				if (dvalue == ((long) dvalue)) {
					value = new Long((long) dvalue);
				} else {
					value = new Double(dvalue);
				}
			} else if (type == 8) { // string field
				// Only string fields are escaped; other non-numeric types use their toString text.
				value = encodeStringAttribute(ac.getString());
			} else {
				value = ac.toString();
			}

			// Quoting every value keeps the output parseable by convertJSONArrayToStringArray.
			sb.append("\"" + value + "\"");
		}

		sb.append("]");

		String s = sb.toString();

		return s;
	}

	/**
	 * Escape newlines, carriage returns, back slashes
	 * and double quotes as literals.
	 *
	 * @param text the text to escape
	 * @return the escaped text
	 */
	public static String encodeStringAttribute(String text) {
		// Escapes newline, carriage return, backslash and double quote for embedding in a JSON
		// string; every other character is copied unchanged. Null gives "". Example: a"b, CR, LF,
		// c becomes a\"b\nc.
		if (text == null) {
			return "";
		}

		// Six characters per input character is an upfront capacity guess; StringBuffer still
		// grows if needed.
		StringBuffer sb = new StringBuffer(text.length() * 6);

		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);

			// Newlines are written as the two characters backslash and n.
			if (ch == '\n') { // Replace Newline
				sb.append("\\n");
			} else if (ch == '\r') { // Skip return character
				// Add new line character if original uses return
				// because some text editors only knows newline
				sb.append("\\n");

				// A CR followed by LF is skipped as a pair so CRLF yields one \n, not two.
				if (((i + 1) < text.length()) && (text.charAt(i + 1) == '\n')) {
					i++;
				}
			} else if (ch == '\\') { // Replace
				// Escape character
				// "\"
				sb.append("\\\\");
			} else if (ch == '\"') { // Replace
				// Quotation
				// mark """
				sb.append("\\\"");
			} else {
				sb.append(text.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the WKT text for an SRID from mdsys.cs_srs. A null data source, non-Oracle database,
	 * error or missing row gives null; only the missing-row case logs the warning at the end.
	 */
	public static String getWKText(String dataSource, int srid) {
		if (dataSource == null) {
			return null;
		}

		// The SRID is bound, and only the first matching row is read.
		String query = 	"select WKText from mdsys.cs_srs where srid = ? ";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		new ArrayList<String>();

		try {
			// Datasource
			AbstractDBDataSource adb = (AbstractDBDataSource) DSManager.get(dataSource);

			if (adb == null) {
				return null;
			}

			conn = adb.getConnection();

			if ((conn == null) || (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") == -1)) {
				return null;
			}

			stmt = conn.prepareStatement(query);
			stmt.setInt(1, srid);
			rs = stmt.executeQuery();

			// Returning inside try still runs finally, which closes the result set, statement and
			// connection.
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			log.severe("Exception in getWKText: " + e.getMessage());
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
		// Reached only when the query ran but returned no row.
		log.warning("Failed to retrieve WKTest for srid: " + srid);
		return null;
	}

	/**
	 * Reads meters per unit from WKT text as a string and is case-sensitive. A PROJECTION takes
	 * the number after the next UNIT; a GEOGCS followed later by the text "0.017" gives
	 * METERS_PER_DEGREE; a LOCAL_CS takes its next UNIT's number. Null when none apply.
	 */
	public static String getMPUFromWKTest (String wkt) {
		String mpu = "";
		int pos = wkt.indexOf("PROJECTION");
		int pos2 = -1;
		int pos3 = -1;
		int pos4 = -1;

		// For projected systems the UNIT after PROJECTION is the linear unit, not the angular unit
		// of the nested GEOGCS.
		if (pos >= 0) {	// It's a projected coordinate system; look for the next UNIT
			pos2 = wkt.indexOf("UNIT", pos + 10);

			if (pos2 >= 0) {
				pos3 = wkt.indexOf(",", pos2 + 3);

				if (pos3 >= 0) {
					pos4 = wkt.indexOf("]", pos3 + 1);

					if (pos4 > 0) {
						// Returns the text between the comma after UNIT and the next ']', trimmed:
						// UNIT["Meter", 1.0] gives "1.0".
						mpu = wkt.substring(pos3 + 1, pos4).trim();
						return mpu;
					}
				}
			}
		}

		// Reached when the projected search finds nothing; the value found here is returned as
		// text, not parsed.
		pos = wkt.indexOf("GEOGCS");

		if (pos >= 0) {	// Probably degrees, but check on a couple of factors
			// Only the presence of that literal text after GEOGCS is checked, not the unit name.
			pos2 = wkt.indexOf("0.017", pos + 6);

			if (pos2 >= 0) {
				mpu = String.valueOf(Util.METERS_PER_DEGREE);
				return mpu;
			}
		}

		// Local systems use the same UNIT scan as projected ones.
		pos = wkt.indexOf("LOCAL_CS");

		if (pos >= 0) {	// It's a local coordinate system; look for the next UNIT
			pos2 = wkt.indexOf("UNIT", pos + 10);

			if (pos2 >= 0) {
				pos3 = wkt.indexOf(",", pos2 + 3);

				if (pos3 >= 0) {
					pos4 = wkt.indexOf("]", pos3 + 1);

					if (pos4 > 0) {
						mpu = wkt.substring(pos3 + 1, pos4).trim();
						return mpu;
					}
				}
			}
		}

		// WKT with none of the three markers, or whose UNIT cannot be located, gives null.
		return null;
	}
}
