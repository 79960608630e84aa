// Part of the database driver stand-in: where a LOB read from a row locked FOR UPDATE writes back to
// (replacement, see README).
package oracle.jdbc.standin;

import java.sql.SQLException;

public interface Locator
{
    void write(Object value) throws SQLException;
}
