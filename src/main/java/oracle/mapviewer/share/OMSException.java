package oracle.mapviewer.share;

/**
 * Error raised by the map rendering engine (bad configuration, unparsable XML, a map request
 * that cannot be served).
 */
public class OMSException extends Exception
{
    public OMSException(String message) {
        super(message);
    }

    public OMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
