// Stand-in for the outside XML parser's XMLNode: the XPath selection, child lookup and printing
// shared by XMLDocument and XMLElement, done with javax.xml.xpath and javax.xml.transform
// (replacement, see README).
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLNode extends Node {

    /** First node the XPath selects with this node as context, or null. */
    default Node selectSingleNode(String xpath) throws XSLException {
        return (Node) XPathSupport.evaluate(this, xpath, null, true);
    }

    /** Same, with the prefixes of the expression resolved by the namespace declarations in scope at nsResolver. */
    default Node selectSingleNode(String xpath, XMLElement nsResolver) throws XSLException {
        return (Node) XPathSupport.evaluate(this, xpath, nsResolver, true);
    }

    /** All nodes the XPath selects with this node as context, in document order. */
    default NodeList selectNodes(String xpath) throws XSLException {
        return (NodeList) XPathSupport.evaluate(this, xpath, null, false);
    }

    /** Direct child elements with the given tag name. */
    default NodeList getChildrenByTagName(String name) {
        List<Node> found = new ArrayList<>();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == ELEMENT_NODE && name.equals(n.getNodeName())) {
                found.add(n);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < found.size() ? found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }

    /**
     * Writes this node as XML text. A document starts with the XML declaration (its version and
     * encoding), any other node is written without one.
     */
    default void print(Writer out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            if (this instanceof Document) {
                Document doc = (Document) this;
                String enc = doc.getXmlEncoding();
                t.setOutputProperty(OutputKeys.ENCODING, enc != null ? enc : "UTF-8");
                t.setOutputProperty(OutputKeys.VERSION, doc.getXmlVersion());
            } else {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            t.transform(new DOMSource(this), new StreamResult(out));
            out.flush();
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
