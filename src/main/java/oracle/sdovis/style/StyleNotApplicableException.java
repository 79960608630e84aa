package oracle.sdovis.style;

/**
 * Thrown when a style cannot be applied to the given kind of geometry or data.
 */
public class StyleNotApplicableException extends Exception
{
    public StyleNotApplicableException(String msg)
    {
        super(msg);
    }

    public StyleNotApplicableException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
