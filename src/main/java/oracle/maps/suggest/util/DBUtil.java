package oracle.maps.suggest.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.maps.suggest.repo.LayerData;

/**
 * Database access of the suggest repository. Layers are kept in the table MV_SUGGEST_LAYERS,
 * one row per layer name.
 */
public class DBUtil {

    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");

    /**
     * Opens a connection from the data source bound under the given JNDI name; null when there is
     * no such data source or it cannot connect.
     */
    public static Connection getConnection(String jdbcDataSourceName) {
        try {
            DataSource ds = (DataSource) new InitialContext().lookup(jdbcDataSourceName);
            return ds.getConnection();
        } catch (Exception ex) {
            log.log(Level.WARNING, "Cannot connect to data source " + jdbcDataSourceName, ex);
            return null;
        }
    }

    /**
     * Stores a layer, replacing an earlier one of the same name.
     */
    public static void storeLayer(LayerData data, Connection con) throws SQLException {
        try (PreparedStatement del = con.prepareStatement("DELETE FROM MV_SUGGEST_LAYERS WHERE NAME = ?")) {
            del.setString(1, data.getName());
            del.executeUpdate();
        }
        try (PreparedStatement ins = con.prepareStatement(
                "INSERT INTO MV_SUGGEST_LAYERS (NAME, FILE_NAME, FORMAT, DESCRIPTION, DATA_JSON, CONFIG_JSON) "
                + "VALUES (?, ?, ?, ?, ?, ?)")) {
            ins.setString(1, data.getName());
            ins.setString(2, data.getFileName());
            ins.setString(3, data.getFormat());
            ins.setString(4, data.getDescription());
            ins.setString(5, data.getDataJson());
            ins.setString(6, data.getConfigJson());
            ins.executeUpdate();
        }
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }
}
