// Stand-in for the outside database driver's STRUCT: a value of a SQL object type, its attributes kept
// in order; serializable so the database stand-in stores it in JAVA_OBJECT columns (replacement, see README).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Map;

public class STRUCT extends Datum implements Struct
{
    private static final long serialVersionUID = 1L;

    private final StructDescriptor descriptor;
    private final Object[] attributes;

    public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) throws SQLException
    {
        if (descriptor == null)
            throw new SQLException("Invalid descriptor: null");
        this.descriptor = descriptor;
        this.attributes = new Object[attributes == null ? 0 : attributes.length];
        for (int i = 0; i < this.attributes.length; i++)
            this.attributes[i] = toJava(attributes[i]);
    }

    public String getSQLTypeName()
    {
        return descriptor.getName();
    }

    public Object[] getAttributes()
    {
        return attributes.clone();
    }

    public Object[] getAttributes(Map<String, Class<?>> map)
    {
        return getAttributes();
    }

    public Datum[] getOracleAttributes()
    {
        Datum[] d = new Datum[attributes.length];
        for (int i = 0; i < d.length; i++)
            d[i] = toDatum(attributes[i]);
        return d;
    }

    public String stringValue()
    {
        return toString();
    }

    public String toString()
    {
        return getSQLTypeName() + "(" + Arrays.deepToString(attributes).replaceAll("^\\[|\\]$", "") + ")";
    }
}
