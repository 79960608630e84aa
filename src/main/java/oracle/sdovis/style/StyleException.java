package oracle.sdovis.style;

/**
 * Thrown when a style definition cannot be interpreted.
 */
public class StyleException extends Exception
{
    public StyleException(String msg)
    {
        super(msg);
    }

    public StyleException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
