// Stand-in for the outside database driver's CharacterSet: the character set of CHAR values; Java strings
// carry their text in Unicode, so the id is not needed (replacement, see README).
package oracle.sql;

public class CharacterSet
{
    private CharacterSet()
    {
    }

    public static CharacterSet make(int id)
    {
        return new CharacterSet();
    }
}
