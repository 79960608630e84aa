// Stand-in for the outside database driver's OracleConnectionCacheManager: looks up the connection caches
// of the data sources by name (replacement, see README).
package oracle.jdbc.pool;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class OracleConnectionCacheManager
{
    private static final OracleConnectionCacheManager INSTANCE = new OracleConnectionCacheManager();

    private final Map<String, OracleDataSource> caches = new ConcurrentHashMap<String, OracleDataSource>();

    public static OracleConnectionCacheManager getConnectionCacheManagerInstance()
    {
        return INSTANCE;
    }

    void register(String name, OracleDataSource ds)
    {
        caches.putIfAbsent(name, ds);
    }

    void remove(String name)
    {
        caches.remove(name);
    }

    private OracleDataSource cache(String name) throws SQLException
    {
        OracleDataSource ds = caches.get(name);
        if (ds == null)
            throw new SQLException("Invalid connection cache name: " + name);
        return ds;
    }

    public int getNumberOfActiveConnections(String name) throws SQLException
    {
        return cache(name).getActiveCount();
    }

    public int getNumberOfAvailableConnections(String name) throws SQLException
    {
        return cache(name).getAvailableCount();
    }
}
