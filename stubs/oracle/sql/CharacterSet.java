// Stand-in for the outside database driver's CharacterSet: the character set of CHAR values; Java strings
// carry their text in Unicode, so only the id is kept (replacement, see README).
package oracle.sql;

public class CharacterSet
{
    private final int id;

    private CharacterSet(int id)
    {
        this.id = id;
    }

    public static CharacterSet make(int id)
    {
        return new CharacterSet(id);
    }

    public int getOracleId()
    {
        return id;
    }
}
