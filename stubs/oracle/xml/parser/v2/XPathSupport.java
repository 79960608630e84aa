// Part of the stand-in for the outside XML parser: XPath evaluation for XMLNode on the JDK's
// javax.xml.xpath (replacement, see README).
package oracle.xml.parser.v2;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

final class XPathSupport {
    private static final ThreadLocal<XPathFactory> FACTORY =
        ThreadLocal.withInitial(XPathFactory::newInstance);

    private XPathSupport() {
    }

    static Object evaluate(Node context, String expr, final Node nsResolver, boolean single)
        throws XSLException {
        XPath xp = FACTORY.get().newXPath();
        if (nsResolver != null) {
            xp.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    String uri = nsResolver.lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
                    return uri != null ? uri : XMLConstants.NULL_NS_URI;
                }

                public String getPrefix(String uri) {
                    return nsResolver.lookupPrefix(uri);
                }

                public Iterator<String> getPrefixes(String uri) {
                    String p = getPrefix(uri);
                    return p == null ? Collections.emptyIterator() : Collections.singleton(p).iterator();
                }
            });
        }
        try {
            return xp.evaluate(expr, context, single ? XPathConstants.NODE : XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new XSLException("XPath error in '" + expr + "': " + e.getMessage(), e);
        }
    }
}
