/*
 * Checked exception for WFS failures that wraps a cause or carries a message with a code and a
 * locator.
 */
package oracle.mdeditor.wfs;

public class WfsException extends Exception {
    public WfsException(Throwable throwable) {
        super(throwable);
    }

    public WfsException(String s, Throwable throwable) {
        super(s, throwable);
    }

    /**
     * Only this constructor sets code and locator; the others leave them null.
     */
    public WfsException(String message, String code, String locator) {
        super(message);

        this.code = code;

        this.locator = locator;
    }

    public WfsException() {
        super();
    }


    private String code = null;
    private String locator = null;
}
