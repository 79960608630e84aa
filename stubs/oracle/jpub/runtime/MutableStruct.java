// Stand-in for the outside database driver's generated-type runtime MutableStruct: the attribute holder
// behind Java classes of SQL object types (replacement, see README).
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class MutableStruct
{
    private final Object[] attributes;

    /** attributes holds Datum or ORAData values; the callers read them back only as Datum. */
    public MutableStruct(Object[] attributes, int[] sqlTypes, ORADataFactory[] factories)
    {
        this.attributes = attributes;
    }

    public MutableStruct(STRUCT struct, int[] sqlTypes, ORADataFactory[] factories)
    {
        this(struct.getOracleAttributes(), sqlTypes, factories);
    }

    public Datum getOracleAttribute(int index) throws SQLException
    {
        Object a = attributes[index];
        return a instanceof ORAData ? ((ORAData) a).toDatum(null) : (Datum) a;
    }

    public void setOracleAttribute(int index, Datum value)
    {
        attributes[index] = value;
    }

    public STRUCT toDatum(Connection c, String sqlName) throws SQLException
    {
        Datum[] d = new Datum[attributes.length];
        for (int i = 0; i < d.length; i++)
            d[i] = getOracleAttribute(i);
        return new STRUCT(StructDescriptor.createDescriptor(sqlName, c), c, d);
    }
}
