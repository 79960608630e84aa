// Stand-in for the outside database driver's StructDescriptor: names the SQL object type of a STRUCT
// (replacement, see README).
package oracle.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public class StructDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;

    StructDescriptor(String name)
    {
        this.name = name.toUpperCase();
    }

    /** The descriptor is cached on the connection, where OracleConnection.getDescriptor finds it. */
    public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException
    {
        if (name == null)
            throw new SQLException("Invalid type name: null");
        StructDescriptor d = new StructDescriptor(name);
        if (conn instanceof OracleConnection)
            ((OracleConnection) conn).putDescriptor(d.getName(), d);
        return d;
    }

    public String getName()
    {
        return name;
    }
}
