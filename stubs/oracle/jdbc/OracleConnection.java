// Stand-in for the outside database driver's OracleConnection: the connection type its driver hands out
// (replacement, see README).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection
{
    int PROXYTYPE_USER_NAME = 1;
    int PROXYTYPE_DISTINGUISHED_NAME = 2;
    /** close(int) mode that ends a proxy session and keeps the physical connection. */
    int PROXYSESSION = 1;

    /** A descriptor created on this connection under that SQL type name, or null. */
    Object getDescriptor(String sqlName);

    void putDescriptor(String sqlName, Object descriptor);

    boolean isProxySession();

    /** Opens a proxy session for the user named by PROXY_USER_NAME (or PROXY_DISTINGUISHED_NAME). */
    void openProxySession(int type, Properties props) throws SQLException;

    void close(int mode) throws SQLException;

    void setDefaultRowPrefetch(int rows) throws SQLException;
}
