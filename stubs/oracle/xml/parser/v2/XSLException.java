// Stand-in for the outside XML parser's XSLException: raised when an XPath expression cannot be
// compiled or evaluated (replacement, see README).
package oracle.xml.parser.v2;

public class XSLException extends Exception {
    public XSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
