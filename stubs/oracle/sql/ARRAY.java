// Stand-in for the outside database driver's ARRAY: a value of a SQL collection type; serializable so it
// can travel inside a stored STRUCT (replacement, see README).
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

public class ARRAY extends Datum implements Array
{
    private static final long serialVersionUID = 1L;

    private final ArrayDescriptor descriptor;
    private final Object[] elements;

    /** elements is an array of any component type (Object[], double[], int[], ...). */
    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException
    {
        this.descriptor = descriptor;
        int n = elements == null ? 0 : java.lang.reflect.Array.getLength(elements);
        this.elements = new Object[n];
        for (int i = 0; i < n; i++)
            this.elements[i] = toJava(java.lang.reflect.Array.get(elements, i));
    }

    public ArrayDescriptor getDescriptor()
    {
        return descriptor;
    }

    private boolean allOf(Class<?> c)
    {
        for (Object o : elements)
            if (o != null && !c.isInstance(o))
                return false;
        return true;
    }

    /** NUMBER or VARCHAR2 for scalar elements, the object type name for STRUCT elements. */
    public String getBaseTypeName()
    {
        // The base type name is inferred from the elements here, so an empty or all-null array
        // reads as NUMBER and mixed scalars give null; the driver takes it from the collection
        // type's descriptor instead.
        if (allOf(BigDecimal.class))
            return "NUMBER";
        if (allOf(String.class))
            return "VARCHAR2";
        for (Object o : elements)
            if (o instanceof STRUCT)
                return ((STRUCT) o).getSQLTypeName();
        return null;
    }

    public int getBaseType()
    {
        if (allOf(BigDecimal.class))
            return Types.NUMERIC;
        if (allOf(String.class))
            return Types.VARCHAR;
        return allOf(STRUCT.class) ? Types.STRUCT : Types.JAVA_OBJECT;
    }

    /** Numbers come back as BigDecimal[], text as String[], anything else as Object[]. */
    public Object getArray()
    {
        return slice(0, elements.length);
    }

    public Object getArray(Map<String, Class<?>> map)
    {
        // The type map is ignored here, while by the JDBC contract it maps STRUCT elements to the
        // custom classes it names.
        return getArray();
    }

    public Object getArray(long index, int count)
    {
        int from = (int) index - 1;
        return slice(from, Math.min(elements.length, from + count));
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map)
    {
        return getArray(index, count);
    }

    private Object[] slice(int from, int to)
    {
        Class<?> c = allOf(BigDecimal.class) ? BigDecimal[].class
            : allOf(String.class) ? String[].class : Object[].class;
        return Arrays.copyOfRange(elements, from, to, c.asSubclass(Object[].class));
    }

    public Datum[] getOracleArray()
    {
        Datum[] d = new Datum[elements.length];
        for (int i = 0; i < d.length; i++)
            d[i] = toDatum(elements[i]);
        return d;
    }

    public double[] getDoubleArray() throws SQLException
    {
        double[] d = new double[elements.length];
        for (int i = 0; i < d.length; i++)
            d[i] = number(i).doubleValue();
        return d;
    }

    public int[] getIntArray() throws SQLException
    {
        int[] d = new int[elements.length];
        for (int i = 0; i < d.length; i++)
            d[i] = number(i).intValue();
        return d;
    }

    private Number number(int i) throws SQLException
    {
        Object o = elements[i];
        if (o == null)
            return 0;
        if (o instanceof Number)
            return (Number) o;
        try
        {
            return new BigDecimal(o.toString().trim());
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("Element " + (i + 1) + " is not a number: " + o);
        }
    }

    public ResultSet getResultSet() throws SQLException
    {
        // Every getResultSet variant throws here, where a JDBC array returns a result set with one
        // row per element, holding its index and its value.
        throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
        return getResultSet();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException
    {
        return getResultSet();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        return getResultSet();
    }

    /**
     * Does nothing here, so the array stays usable; by the JDBC contract any call other than free
     * after free throws SQLException.
     */
    public void free()
    {
    }

    public String stringValue()
    {
        return toString();
    }

    public String toString()
    {
        String name = descriptor == null ? "ARRAY" : descriptor.getName();
        return name + "(" + Arrays.deepToString(elements).replaceAll("^\\[|\\]$", "") + ")";
    }
}
