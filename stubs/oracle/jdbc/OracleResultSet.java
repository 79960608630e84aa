// Stand-in for the outside database driver's OracleResultSet: adds typed LOB and object access
// (replacement, see README).
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public interface OracleResultSet extends ResultSet
{
    CLOB getCLOB(String column) throws SQLException;

    BLOB getBLOB(String column) throws SQLException;

    ORAData getORAData(int column, ORADataFactory factory) throws SQLException;
}
