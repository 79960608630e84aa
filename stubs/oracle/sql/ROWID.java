// Stand-in for the outside database driver's ROWID: the address of a table row (replacement, see README).
package oracle.sql;

public class ROWID extends Datum
{
    private static final long serialVersionUID = 1L;

    private final String value;

    public ROWID(String value)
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
