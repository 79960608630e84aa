// Stand-in for the outside database driver's OraclePreparedStatement: adds binding by the :name markers of
// the SQL text (replacement, see README).
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OraclePreparedStatement extends PreparedStatement
{
    void setARRAYAtName(String name, ARRAY value) throws SQLException;

    void setDoubleAtName(String name, double value) throws SQLException;

    void setObjectAtName(String name, Object value) throws SQLException;
}
