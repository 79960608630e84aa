// Stand-in for the outside geometry library's JDBCUtil: access to geometry values read through
// JDBC (replacement, see README).
package oracle.spatial.util;

import java.sql.SQLException;

import oracle.sql.STRUCT;

public class JDBCUtil {

    /** The value as a STRUCT; null stays null. */
    public static STRUCT getOracleSTRUCT(Object value) throws SQLException {
        if (value == null || value instanceof STRUCT) return (STRUCT) value;
        throw new SQLException("Not a STRUCT value: " + value.getClass().getName());
    }
}
