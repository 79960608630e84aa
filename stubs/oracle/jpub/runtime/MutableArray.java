// Stand-in for the outside database driver's generated-type runtime MutableArray: the element holder
// behind Java classes of SQL collection types (replacement, see README).
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** Slices (getObjectArray/setObjectArray with an index) count from 1 as in JDBC; single elements from 0. */
public class MutableArray
{
    private final int sqlType;
    private final ORADataFactory factory;
    private ArrayDescriptor descriptor;
    /** ORAData or Datum values. */
    private Object[] elements;

    public MutableArray(int sqlType, Object[] elements, ORADataFactory factory)
    {
        this.sqlType = sqlType;
        this.factory = factory;
        this.elements = elements == null ? new Object[0] : elements.clone();
    }

    public MutableArray(int sqlType, ARRAY array, ORADataFactory factory)
    {
        this.sqlType = sqlType;
        this.factory = factory;
        this.descriptor = array.getDescriptor();
        this.elements = array.getOracleArray();
    }

    public int length()
    {
        return elements.length;
    }

    public int getBaseType()
    {
        return sqlType;
    }

    public String getBaseTypeName() throws SQLException
    {
        for (int i = 0; i < elements.length; i++)
        {
            Object e = elements[i] instanceof ORAData ? ((ORAData) elements[i]).toDatum(null) : elements[i];
            if (e instanceof STRUCT)
                return ((STRUCT) e).getSQLTypeName();
        }
        return null;
    }

    public ArrayDescriptor getDescriptor()
    {
        return descriptor;
    }

    public Object getObjectElement(long index) throws SQLException
    {
        Object e = elements[(int) index];
        return e instanceof Datum ? factory.create((Datum) e, sqlType) : e;
    }

    public Object[] getObjectArray(Object[] a) throws SQLException
    {
        return getObjectArray(1, a);
    }

    public Object[] getObjectArray(long index, Object[] a) throws SQLException
    {
        for (int i = 0; i < a.length; i++)
            a[i] = getObjectElement(index - 1 + i);
        return a;
    }

    public int sliceLength(long index, int count)
    {
        return (int) Math.max(0, Math.min(count, elements.length - (index - 1)));
    }

    public void setObjectArray(Object[] a)
    {
        elements = a == null ? new Object[0] : a.clone();
    }

    public void setObjectArray(Object[] a, long index)
    {
        int from = (int) index - 1;
        if (elements.length < from + a.length)
            elements = Arrays.copyOf(elements, from + a.length);
        System.arraycopy(a, 0, elements, from, a.length);
    }

    public void setObjectElement(Object e, long index)
    {
        if (elements.length <= index)
            elements = Arrays.copyOf(elements, (int) index + 1);
        elements[(int) index] = e;
    }

    public ARRAY toDatum(Connection c, String sqlName) throws SQLException
    {
        Datum[] d = new Datum[elements.length];
        for (int i = 0; i < d.length; i++)
            d[i] = elements[i] instanceof ORAData ? ((ORAData) elements[i]).toDatum(c) : (Datum) elements[i];
        return new ARRAY(ArrayDescriptor.createDescriptor(sqlName, c), c, d);
    }
}
