// Stand-in for the outside XML parser's XMLElement: a Xerces DOM element that also offers the
// XMLNode selection and printing calls (replacement, see README).
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

public class XMLElement extends ElementNSImpl implements XMLNode {
    /** Element with namespace checks on the qualified name. */
    protected XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    /** Element whose names are taken as given (parser and DOM Level 1 elements, localName may be null). */
    protected XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName) {
        super(owner, namespaceURI, qualifiedName, localName);
    }
}
