// Stand-in for the outside database driver's NUMBER: an exact decimal SQL value (replacement, see README).
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER extends Datum
{
    private static final long serialVersionUID = 1L;

    private final BigDecimal value;

    public NUMBER(BigDecimal value)
    {
        this.value = value;
    }

    public BigDecimal bigDecimalValue()
    {
        return value;
    }

    public double doubleValue()
    {
        return value.doubleValue();
    }

    public int intValue()
    {
        return value.intValue();
    }

    public String stringValue()
    {
        return value.toString();
    }

    public String toString()
    {
        return stringValue();
    }
}
