// Stand-in for the outside database driver's ORAData: a Java object that turns itself into a SQL value
// (replacement, see README).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ORAData
{
    Datum toDatum(Connection c) throws SQLException;
}
