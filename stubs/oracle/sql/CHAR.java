// Stand-in for the outside database driver's CHAR: a character SQL value (replacement, see README).
package oracle.sql;

public class CHAR extends Datum
{
    private static final long serialVersionUID = 1L;

    private final String value;

    public CHAR(String value, CharacterSet charSet)
    {
        this.value = value;
    }

    public String stringValue()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }
}
