// Stand-in for the outside XML parser's XMLDocument: a Xerces DOM document whose elements are
// XMLElements, with the XMLNode selection and printing calls (replacement, see README).
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl implements XMLNode {
    public XMLDocument() {
        super();
    }

    /** Encoding named in the XML declaration when the document is printed. */
    public void setEncoding(String encoding) {
        setXmlEncoding(encoding);
    }

    @Override
    public Element createElement(String tagName) throws DOMException {
        if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion()))) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid element name: " + tagName);
        }
        return new XMLElement(this, null, tagName, null);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
        throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName, localName);
    }
}
