// Stand-in for the outside database driver's OracleDriver: takes jdbc:oracle:thin:@host:port:sid and
// jdbc:oracle:thin:@//host:port/service URLs and connects to the database stand-in (an H2 TCP server) at
// that host and port (replacement, see README).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.standin.StandinConnection;

public class OracleDriver implements Driver
{
    private static final Pattern URL =
        Pattern.compile("jdbc:oracle:[a-z0-9]+:(?:[^@]*)@(?://)?([^:/]+):(\\d+)[:/]([^?;]+)", Pattern.CASE_INSENSITIVE);

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The H2 URL of the stand-in database behind a driver URL, or null if the URL is not ours. */
    public static String toH2Url(String url)
    {
        Matcher m = url == null ? null : URL.matcher(url.trim());
        if (m == null || !m.matches())
            return null;
        return "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3) + ";MODE=Oracle";
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String h2 = toH2Url(url);
        if (h2 == null)
            throw new SQLException("Cannot resolve connect identifier: " + url);
        return StandinConnection.open(h2, info, null);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.toLowerCase().startsWith("jdbc:oracle:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
