// Stand-in for the outside database driver's Datum: base of the SQL value classes (replacement, see README).
package oracle.sql;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class Datum implements Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract String stringValue() throws SQLException;

    public Reader characterStreamValue() throws SQLException
    {
        String s = stringValue();
        return s == null ? null : new StringReader(s);
    }

    /** Plain Java form of an attribute or element value: numbers as BigDecimal, text as String. */
    static Object toJava(Object o)
    {
        if (o instanceof NUMBER)
            return ((NUMBER) o).bigDecimalValue();
        if (o instanceof CHAR)
            return ((CHAR) o).toString();
        if (o instanceof BigDecimal)
            return o;
        if (o instanceof Number)
            return new BigDecimal(o.toString());
        return o;
    }

    /** Datum form of a plain value, as getOracleAttributes and getOracleArray hand it out. */
    static Datum toDatum(Object o)
    {
        if (o == null || o instanceof Datum)
            return (Datum) o;
        if (o instanceof BigDecimal)
            return new NUMBER((BigDecimal) o);
        if (o instanceof Number)
            return new NUMBER(new BigDecimal(o.toString()));
        return new CHAR(o.toString(), null);
    }
}
