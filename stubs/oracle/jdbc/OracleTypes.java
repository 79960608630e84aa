// Stand-in for the outside database driver's OracleTypes: SQL type codes (replacement, see README).
package oracle.jdbc;

public class OracleTypes
{
    public static final int STRUCT = java.sql.Types.STRUCT;
    public static final int ARRAY = java.sql.Types.ARRAY;
    /** Blank-padded CHAR bound as such; no JDBC standard code. */
    public static final int FIXED_CHAR = 999;
}
