package oracle.sdovis;

/**
 * A failure of the rendering context (device window, image allocation).
 */
public class VisException extends Exception {

    public VisException(String message, Throwable cause) {
        super(message, cause);
    }
}
