package oracle.maps.suggest.util;

/**
 * A tenant of the suggest service: its id and the JNDI name of the JDBC data source that holds
 * its layers.
 */
public class TenantInfo {

    private final String id;
    private final String jdbcDataSourceName;

    public TenantInfo(String id, String jdbcDataSourceName) {
        this.id = id;
        this.jdbcDataSourceName = jdbcDataSourceName;
    }

    public String getId() {
        return id;
    }

    public String getJdbcDataSourceName() {
        return jdbcDataSourceName;
    }
}
