// Stand-in for the outside database driver's ORADataFactory: builds Java objects from SQL values
// (replacement, see README).
package oracle.sql;

import java.sql.SQLException;

public interface ORADataFactory
{
    ORAData create(Datum d, int sqlType) throws SQLException;
}
