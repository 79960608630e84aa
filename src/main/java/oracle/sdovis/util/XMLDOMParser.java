package oracle.sdovis.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.lbs.mapserver.core.MSBundle;
import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.util.LogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A utility class used to parse XMl document to JAXP DOM tree. It also provide
 * several convinient methods to get the element value from the DOM.
 */

public class XMLDOMParser {
  /**
   * Used by parse(String) for blank input and by MyResolver for each blocked entity.
   */
  static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    // resulting document
    Document doc;
    // JAXP document builder
    DocumentBuilder parser;

    /**
     * Each instance holds its own builder and last parsed document, so sharing one across threads
     * would mix documents.
     */
    public XMLDOMParser() {
        try {
            // Get an instance of the parser
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            // setting factory features
            factory.setIgnoringComments(true);
            // This only drops whitespace that a DTD marks as ignorable; cleanDoc removes other
            // whitespace-only text.
            factory.setIgnoringElementContentWhitespace(true);
            // Coalescing turns CDATA into text merged with adjacent text, so one element's content
            // arrives as a single node.
            factory.setCoalescing(true);
            factory.setNamespaceAware(true);
            // Entity references stay as reference nodes instead of being replaced by their text.
            factory.setExpandEntityReferences(false);

            // Create a JAXP parser
            parser = factory.newDocumentBuilder();
            // Every external entity or DTD resolves to empty input through MyResolver.
            parser.setEntityResolver(new MyResolver());
        } catch (Error e) {
            e.printStackTrace(System.err);
            System.err.println("Cannot create XMLDOMParser due to an error.");

            // Both errors and exceptions surface as IllegalArgumentException with only the
            // message. The cause is not chained, so the printed stack trace is the only trace
            // left.
            throw new IllegalArgumentException(e.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            System.err.println("Cannot create XMLDOMParser due to an exception.");

            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * After this the parse methods return false, because the NullPointerException is caught there,
     * and every getter that reads doc throws.
     */
    public void close() {
        parser = null;
        doc = null;
    }

    /**
     * Parsing a Reader.
     *
     * @param rdr Input Reader.
     * @return Return true if successful, otherwise false.
     */
    public boolean parse(Reader rdr) {
        try {
            // doc is replaced only when parsing succeeds. On failure the previously parsed
            // document stays in place, and the exception is printed rather than rethrown.
            doc = parser.parse(new InputSource(rdr));

            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);

            return false;
        }
    }

    /**
     * Parsing a XML string.
     *
     * @param xml IMLstring to parse.
     * @return Return true if successful, otherwise false.
     */
    public boolean parse(String xml) {
        // A null or blank string is rejected before parsing and leaves doc unchanged.
        if (xml == null || xml.trim().length() == 0) {
            log.warning("XML string is empty.");

            return false;
        }

        return parse(new StringReader(xml));
    }

    /**
     * Parsing a InputStream.
     *
     * @param is Input InputStream.
     * @return Return true if successful, otherwise false.
     */
    public boolean parse(InputStream is) {
        try {
            doc = parser.parse(is);

            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);

            return false;
        }
    }

    /**
     * Get the parsed DOM tree.
     *
     * @return Return DOM document.
     */
    public Document getDocument() {
        return doc;
    }

    /**
     * Get the DocumentBuilder used by this parser.
     *
     * @return Return the DocumentBuilder.
     */
    public DocumentBuilder getDocumentBuilder() {
        return parser;
    }

    /**
     * Get the first element with matching tag.
     *
     * @param tag XML element tag name.
     * @return Return child node.
     */
    public Node getElementNode(String tag) {
        // The parser is namespace aware, but this matches the qualified node name, so a prefixed
        // element must be asked for as "prefix:tag". "*" matches every element, in document order.
        NodeList nl = doc.getElementsByTagName(tag);

        if (nl != null && nl.getLength() > 0) {
            return nl.item(0);
        }

        return null;
    }

    /**
     * Get the n'th element with matching tag.
     *
     * @param tag XML element tag name.
     * @param nth index from 0.
     * @return Return child node.
     */
    public Node getElementNode(String tag, int nth) {
        // nth counts from 0. An index at or past the length returns null from item().
        NodeList nl = doc.getElementsByTagName(tag);

        if (nl != null && nl.getLength() >= nth) {
            return nl.item(nth);
        }

        return null;
    }

    /**
     * Get NodeList for the given XML tag.
     * @param tag XML tag.
     * @return A NodeList.
     */
    public NodeList getElementNodes(String tag) {
        // The returned list is live: later changes to doc show up in it.
        return doc.getElementsByTagName(tag);
    }

    /**
     * Get the last element with matching tag.
     *
     * @param tag XML element tag name.
     * @return Return child node.
     */
    public Node getLastElement(String tag) {
        NodeList nl = doc.getElementsByTagName(tag);

        if (nl != null && nl.getLength() > 0) {
            // Last in document order, which for nested matches is the deepest one in the final
            // subtree.
            return nl.item(nl.getLength()-1);
        }

        return null;
    }

    /**
     * Get the first element with matching tag and attribute value.
     *
     * @param tag XML element tag name.
     * @param attrName XML attribute name
     * @param attrValue XML attribute value
     * @return Return child node.
     */
    public Node getElementWithAttr(String tag, String attrName, String attrValue) {
        NodeList nl = doc.getElementsByTagName(tag);

        if (nl != null && nl.getLength() > 0) {
            for (int i=0; i < nl.getLength(); i++)
            {
                Node node = nl.item(i);
                 //查找与属性和值都符合的节点
                if (attrValue.equals(XMLDOMParser.getAttribute(node, attrName)))
                    return node;
            }
            return null;
        }
        return null;
    }
    /**
     * Get the string value of the given element.
     *
     * @param node XML element.
     * @return String value of the element.
     */
    public static String getElementValue(Node node) {
        if (node == null)
            return null;

        // try to use child node to get the value
        NodeList nl = node.getChildNodes();

        // A node without children, such as a text or attribute node, returns its own value
        // untrimmed.
        if (nl == null || nl.getLength() == 0) {
            // if it does not work, get it from the node itself.
            String nv = node.getNodeValue();

            if (nv == null) {
                return null;
            }

            return nv;
        }
        // loop through all child nodes to get the value
        String v = "";

        // Only direct children are read, so text inside nested elements is skipped. Example: <a> x
        // <b>y</b> z </a> joins " x " and " z " into "x  z". Entity, entity reference and notation
        // nodes have a null node value in DOM, so the null check skips them and only text and
        // CDATA contribute.
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            int type = n.getNodeType();

            if ((type == Node.CDATA_SECTION_NODE) || (type == Node.TEXT_NODE) ||
                    (type == Node.ENTITY_NODE) || (type == Node.ENTITY_REFERENCE_NODE) ||
                    (type == Node.NOTATION_NODE)) {
                // only need to get string value from these node types.
                String nv = n.getNodeValue();

                if (nv != null) {
                    v += nv;
                }
            }
        }

        v = v.trim();

        // v is never null here; the length test makes whitespace-only content return null rather
        // than "".
        if (v == null || v.length() == 0) {
            return null;
        }

        return v;
    }

    /**
     * Get the  value of the element named by the given tag.
     *
     * @param tag XML element name.
     * @return String value of the element.
     */
    public String getElementValue(String tag) {
        NodeList nl = doc.getElementsByTagName(tag);

        // return null if the tag name does not exist in the document
        if (nl == null || nl.getLength() <= 0) {
            return null;
        }
        // get the first matching element
        Node n = nl.item(0);

        // return null if the element does not exist
        if (n == null) {
            return null;
        }
        // call static method getElementValue to obtain the string value
        return getElementValue(n);
    }

    /**
	 * Get attribute value for the given XML tag.
	 * @param tag XML tag.
	 * @param name XML attribute name.
	 * @return Attribute value for the given XML attribute name.
	 */
	public String getAttribute(String tag, String name) {

	    NodeList nl = doc.getElementsByTagName(tag);

	    // return null if the tag name does not exist in the document
	    if (nl == null || nl.getLength() <= 0) {
	        return null;
	    }

	    // Only the first element with this tag is consulted, even if later ones carry the
	    // attribute.
	    NamedNodeMap map = nl.item(0).getAttributes();
	    if (map == null)
	        return null;

        Node nd = map.getNamedItem(name);
        if (nd != null)
            return nd.getNodeValue();
        else
            return null;

	}

    /**
     * Get the n'th string value of the element named by the given tag.
     *
     * @param tag XML element name.
     * @param nth index starting from 0.
     * @return String value of the element.
     */
    public String getElementValue(String tag, int nth) {
        NodeList nl = doc.getElementsByTagName(tag);

        // return null if the tag name does not exist in the document
        if (nl == null || nl.getLength() <= nth) {
            return null;
        }
        // get the n'th child node
        Node n = nl.item(nth);

        // call static method getElementValue to obtain the string value
        return getElementValue(n);
    }

    /**
     * Parsing XML string to XML document.
     *
     * @param xml The XML string to parse.
     * @return Return the parsed XML document.
     * @throws OMSException
     */
    public static Document parseToDoc(String xml) throws OMSException {
        StringReader rdr = null;
        InputSource is = null;

        try {
            // Get an instance of the parser
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();

            // setting factory features
            factory.setIgnoringComments(true);
            factory.setIgnoringElementContentWhitespace(true);
            factory.setCoalescing(true);
            factory.setNamespaceAware(true);

            // keep entity references unexpanded
            factory.setExpandEntityReferences(false);

            // Create a JAXP parser
            DocumentBuilder parser = factory.newDocumentBuilder();
            parser.setEntityResolver(new MyResolver());

            // xml must not be null. A null reaches StringReader, and the NullPointerException it
            // throws is not caught here.
            rdr = new StringReader(xml);
            is = new InputSource(rdr);

            return parser.parse(is);
        } catch (org.xml.sax.SAXException e) {
            System.err.println("Document not well-formed.");
            e.printStackTrace(System.err);
            // Only well-formedness errors become an OMSException, and its message embeds the whole
            // input text. IO and configuration failures print and return null instead.
            String str = MSBundle.getMsg("MAPVIEWER-00083");
            String msg = e.getMessage();
            String fullstr = str + " Details: " + msg +
                " Document: " + xml;
            throw new OMSException(fullstr);
        } catch (IOException e) {
            System.err.println(
                "Parser cannot check document due to IO exception.");
            e.printStackTrace(System.err);

            return null;
        } catch (FactoryConfigurationError e) {
            System.err.println("Could not locate a factory class.");
            e.printStackTrace(System.err);

            return null;
        } catch (ParserConfigurationException e) {
            System.err.println("Could not locate a JAXP parser.");
            e.printStackTrace(System.err);

            return null;
        } finally {
            if (rdr != null) {
                try { rdr.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Get the string value of the sub-element of the given element.
     * @param node XML element.
     * @param sub name of the sub-element (child)
     * @return The string value of child <code>sub</code> of <code>node</code>.
     */
        public static String getSubElementValue(Node node, String sub) {
        // node must not be null. Only direct children are searched, and the first whose qualified
        // name matches is used.
        NodeList nl = node.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node nd = nl.item(i);

            if (nd.getNodeName().equals(sub)) {
                return getElementValue(nd);
            }
        }

        return null;
    }

    /**
     * Get a child element of the given element.
     * @param node XML element.
     * @param sub name of the sub-element (child)
     * @return  sub element with the given name.
     */
        public static Node getSubElement(Node node, String sub) {
        if (node == null) {
            return null;
        }
        // get all child nodes
        NodeList nl = node.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node nd = nl.item(i);

            if (nd.getNodeName().equals(sub)) {
                return nd;
            }
        }

        return null;
    }

    /**
     * Get the first Node that is a child of <code>node</code> and has a name
     * starting with <code>starts</code>.
     * @param node The parent node.
     * @param starts The string the child node naem must start with.
     * @return The first child node with name starting with starts.
     */
    public static Node getSubElementStartsWith(Node node, String starts) {
        if (node == null) {
            return null;
        }
        // get all child nodes
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node nd = nl.item(i);
            // Text and comment nodes have names starting with "#", so a "#" prefix, or an empty
            // one, returns the first child of any kind.
            if (nd.getNodeName().startsWith(starts)) {
                return nd;
            }
        }
        return null;
    }

    /**
     * Get all element that is a child of <code>node</code> and has the name
     * given by <code>name</code>.
     * @param node The parent node
     * @param name name of the child node
     * @return All child node with the given name.
     */
    public static ArrayList getSubElements(Node node, String name) {
        int subCnt = 0;
        ArrayList   subNL  = null;

        // get all child nodes
        NodeList nl = node.getChildNodes();
        // return null if there are no child nodes
        if ((subCnt = nl.getLength() ) <= 0) {
            // null means the node has no children at all. When children exist but none match, an
            // empty list is returned, so callers must handle both.
            return null;
        }

        subNL = new ArrayList(subCnt);
        // collect the child nodes with the given name
        for (int i=0; i<subCnt; i++) {
            Node n = nl.item(i);
            if (n.getNodeName().equals(name)) {
                subNL.add(n);
            }
        }
        return subNL;
    }

    /**
     * Get all child nodes with element type.
     *
     * @param nd Parent node of the child nodes.
     * @return Return all child nodes of element type.
     */
    public static ArrayList getRealChildNodes(Node nd) {
        // As with getSubElements, this returns null for no children but an empty list when no
        // child is an element.
        if (!nd.hasChildNodes())
            return null;

        NodeList nl = nd.getChildNodes();

        ArrayList al = new ArrayList(nl.getLength());

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
                al.add(n);
        }

        return al;
    }

    /**
     * Get the first child node with element type.
     *
     * @param nd Parent node of the child nodes.
     * @return Return the first child node of element type.
     */
    public static Node getFirstRealChildNode(Node nd) {
        if (!nd.hasChildNodes())
            return null;

        NodeList nl = nd.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE)
                return n;
        }

        return null;
    }

    /**
     * Get all child element that has name given by the <code>name</code>.
     *
     * @param nd Parent node of the child nodes.
     * @param name tag name
     * @return new vector containing all child nodes that have the
     * same tag <code>name</code>
     */
    public static Vector getSubNodesWithTagName(Node nd, String name) {
        int subCnt = 0;
        Vector   subNL  = null;

        // get all child nodes
        NodeList nl = nd.getChildNodes();

        // return null if there are no child nodes
        if ((subCnt = nl.getLength() ) <= 0) {
            return null;
        }

        // Returns a Vector sized to the child count; it is empty, not null, when children exist
        // but none has the name.
        subNL = new Vector(subCnt);

        // collect the child nodes with the given name
        for (int i=0; i<subCnt; i++) {
            Node n = nl.item(i);

            if (n.getNodeName().equals(name)) {
                subNL.add(n);
            }
        }

        return subNL;
    }

    /**
     * Find the sub-element with name given by <code>tag</code> in the given
     * node <code>n</code>
     *
     * @param n Given node.
     * @param tag Tag of the sub-element.
     * @return Return sub-node with the given name, or null if can't find it.
     */
    public static Node getAnySubElement(Node n, String tag) {
        // Depth-first pre-order search that checks n itself before its children. n must not be
        // null, and recursion depth equals the tree depth.
        if (n.getNodeName().equals(tag))
            return n;

        if (n.hasChildNodes()) {
            NodeList nl = n.getChildNodes();
            if (nl != null && nl.getLength() > 0) {
                for (int i=0; i < nl.getLength(); i++) {
                    Node res = getAnySubElement(nl.item(i), tag);
                    if (res != null)
                        return res;
                }
            }
        }

        return null;
    }

    /**
     * Get the string value from the node (TEXT or CDATA or ENTITY).
     *
     * @param nd node to be used to get the value
     * @return the string value of text, cdata or entity node type.
     */
    public static String getValue(Node nd) {
        return getElementValue(nd);
    }

    /**
     * Get attribute value for the given XML attribute.
     *
     * @param node the element node to extract the attribute from.
     * @param name name of the attribute.
     * @return attribute value. Or null if it can't find the attribute.
     */
    public static String getAttribute(Node node, String name) {
        if (node == null) {
            return null;
        }

        NamedNodeMap map = node.getAttributes();

        if (map == null || map.getLength() == 0) {
            // if there is no attribute exists
            return null;
        }

        Node nd = map.getNamedItem(name);

        return (nd != null) ? nd.getNodeValue() : null;
    }

    /**
     * Print node
     *
     * @param node The root node to be printed.
     */
    public static void dumpNode(Node node) {
        if (node == null) {
            System.out.println("Node is null.");
            return;
        }

        System.out.println("Node name:  " + node.getNodeName());
        System.out.println("Node type:  " + getNodeTypeName(node));

        String val = node.getNodeValue();
        if (val != null)
            val = val.trim();

        if (val != null && val.length() == 0) {
            System.out.println("Node value: \"\"");
        } else {
            System.out.println("Node value: " + val);
        }
    }

    /**
     * Print sub-tree including root and its following siblings.
     *
     * @param node The root node to be printed.
     */
    public static void dumpAllNodes(Node node) {
        // Also walks every following sibling of the given node, recursing once per sibling, so
        // stack depth grows with sibling count as well as tree depth. node must not be null.
        dumpNode(node);

        // recursiving through children
        if (node.hasChildNodes()) {
            System.out.print("\n");

            // Get the first child
            Node firstChild = node.getFirstChild();
            dumpAllNodes(firstChild);
        }

        // recursiving through siblings
        Node nextNode = node.getNextSibling();

        if (nextNode != null) {
            System.out.print("\n");
            dumpAllNodes(nextNode);
        }
    }

    /**
     * Delete empty Nodes of Document starting from the root element.
     *
     * @param doc DOM Document
     */
    public static void cleanDoc(Document doc) {
        if (doc == null)
            return;

        NodeList rootElements = doc.getChildNodes();
        // Starts from the document's own children, so blank text between elements anywhere in the
        // tree is removed, including inside mixed content.
        cleanDOMTree(rootElements);
    }

    /**
     * Delete the empty text Nodes from the DOM Tree of the document.
     *
     * @param nodeList Nodes to be checked - their children will be traversed.
     */
    public static void cleanDOMTree(NodeList nodeList) {
        int nodeCount = nodeList.getLength();
        if (nodeCount <= 0)
            return;
        // the list is live: after a removal the same index holds the next node
        int i = 0;
        while (i < nodeCount) {
            Node childNode = nodeList.item(i);
            Node nodeToDelete = null;
            if (!isValid(childNode))
                nodeToDelete = childNode;
            if (nodeToDelete != null) {
             childNode.getParentNode().removeChild(nodeToDelete);
                nodeToDelete = null;
                // nodeCount was read once, so it is lowered on every removal to match the live
                // list. Example: with three children and the middle one blank, the count drops to
                // 2 and index 1 now holds the former third child.
                nodeCount--;
                continue;
            }
            NodeList children = childNode.getChildNodes();
            if ((children != null) && (children.getLength() > 0))
                cleanDOMTree(children);
            i++;
            }
    }

    /**
     * Print the given node and the first-child chain below it.
     *
     * @param node The root node to be printed.
     */
    public static void dumpAllDescendants(Node node) {
        dumpNode(node);

        // recursiving through children
        if (node.hasChildNodes()) {
            System.out.print("\n");

            // Get the first child
            Node firstChild = node.getFirstChild();
            dumpAllDescendants(firstChild);
        }
    }

    /**
     * Check whether the Node is valid (whether it is an "empty" node or not).
     *
     * @param node to be checked
     * @return true - valid / false - invalid
     */
    public static boolean isValid(Node node) {
        // A null node counts as valid, so cleanDOMTree never tries to remove it.
        if (node == null)
            return true;
        String name = node.getNodeName();
        int type = node.getNodeType();
        String value = node.getNodeValue();

        // "#text" TEXT_NODE with a whitespace-only value
        if (name.equalsIgnoreCase("#text") && type == Node.TEXT_NODE &&
                value != null && value.trim().length() <= 0)
            return false;

        return true;
    }

    /**
     * Get the name of the node type.
     *
     * @param node The node to be analyzed
     * @return The node type name.
     */
    public static String getNodeTypeName(Node node) {
        int type = node.getNodeType();

        switch (type) {
            case Node.ELEMENT_NODE:
                return "Element";

            case Node.ATTRIBUTE_NODE:
                return "Attribute";

            case Node.TEXT_NODE:
                return "Text";

            case Node.CDATA_SECTION_NODE:
                return "CDATA Section";

            case Node.ENTITY_REFERENCE_NODE:
                return "Entity Reference";

            case Node.ENTITY_NODE:
                return "Entity";

            case Node.PROCESSING_INSTRUCTION_NODE:
                return "Processing Instruction";

            case Node.COMMENT_NODE:
                return "Comment";

            case Node.DOCUMENT_NODE:
                return "Document";

            case Node.DOCUMENT_TYPE_NODE:
                return "Document Type Declaration";

            case Node.DOCUMENT_FRAGMENT_NODE:
                return "Document Fragment";

            case Node.NOTATION_NODE:
                return "Notation";

            default:
                return "Unknown Type";
        }
    }

    /**
     * Convenient method:  get the string representation of the given node.
     *
     * @param node given node.
     * @return the string representation of the given node.
     */
    public static String nodeToString(Node node)
        throws TransformerException
    {
        StringWriter sw = new StringWriter();
        TransformerFactory trfact = TransformerFactory.newInstance();
        // Secure processing limits what the transformer may load or run while serializing.
        trfact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        Transformer t = trfact.newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // Adds standalone="yes" to the declaration, which is kept because OMIT_XML_DECLARATION is
        // "no".
        t.setOutputProperty(OutputKeys.STANDALONE, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));

        return sw.toString();
    }

    /**
     * XML DOM validation
     *
     * @param xDoc The DOM to be validation
     * @param isSchema InputStream for the schema to validate against
     * @return true if Valid / false if invalid
     */
    public static boolean validateXMLReq(Document xDoc, InputStream isSchema) {
        if (isSchema == null) {
            return false;
        }
        // This is the W3C XML Schema namespace URI, the same value as
        // XMLConstants.W3C_XML_SCHEMA_NS_URI.
        String xmlSchema = "http://www.w3.org/2001/XMLSchema";

        SchemaFactory factory =
            SchemaFactory.newInstance(xmlSchema);
        Source schemaSource = new StreamSource(isSchema);
        Schema schema = null;

        try {
            schema = factory.newSchema(schemaSource);
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(xDoc));
        } catch (Exception e) {
            System.err.println("XML request validation warning: " + e.getMessage());
            return false;
        } finally {
            // The schema stream is closed in every case after the null check, so the caller must
            // not reuse it.
            if (isSchema != null) {
                try { isSchema.close(); } catch (Exception ex) { }
            }
        }

        return true;
    }

    /**
     * Print the document as indented UTF-8 XML.
     *
     * @param doc The DOM to be printed
     * @param out Where to write the output into.
     */
    public static void printDocument(Document doc, OutputStream out)
        throws IOException, TransformerException
    {
        TransformerFactory trfact = TransformerFactory.newInstance();
        trfact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        Transformer transformer = trfact.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // This indent width is an Apache Xalan output property; transformers that do not recognise
        // it may ignore it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(new DOMSource(doc),
                              new StreamResult(
                                  new OutputStreamWriter(out, "UTF-8")));
    }

    /**
     * Print the document as indented XML into a string.
     *
     * @param doc The DOM to be printed
     * @return the printed document.
     */
    public static String printDocument(Document doc)
        throws IOException, TransformerException
    {
        TransformerFactory trfact = TransformerFactory.newInstance();
        trfact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        Transformer transformer = trfact.newTransformer();
        StringWriter buffer = new StringWriter();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Output goes to a character buffer, so the encoding only sets the value written in the
        // XML declaration.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(new DOMSource(doc),
                              new StreamResult(buffer));
        return buffer.toString();
    }

    // print a node
    public static void printNode(Node node, OutputStream out)
        throws IOException, TransformerException
    {
       TransformerFactory trfact = TransformerFactory.newInstance();
       trfact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

       Transformer transformer = trfact.newTransformer();
       // Omits the declaration and sets no indentation, so the node is written as a bare fragment.
       transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
       transformer.transform(new DOMSource(node),
                             new StreamResult(
                                 new OutputStreamWriter(out, "UTF-8")));
    }

    // print a node into a string and return it.
    public static String printNode(Node node)
        throws IOException, TransformerException
    {
        TransformerFactory trfact = TransformerFactory.newInstance();
        trfact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        Transformer transformer = trfact.newTransformer();
        StringWriter buffer = new StringWriter();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node),
                              new StreamResult(buffer));
        return buffer.toString();
    }

    // select a list of  nodes using XPath
    public static NodeList selectNodesXPath(Object item, String xPath)
        throws XPathExpressionException
    {
        // A fresh factory is built and the path compiled on every call. No namespace context is
        // set, so prefixed names in the path cannot be resolved; namespaced elements need
        // local-name() tests.
        XPathFactory xPathfactory = XPathFactory.newInstance();
        javax.xml.xpath.XPath xpath = xPathfactory.newXPath();
        XPathExpression expr = xpath.compile(xPath);
        // item may be a Document or any Node. The list is empty when nothing matches.
        return (NodeList) expr.evaluate(item, XPathConstants.NODESET);
    }

    // select a single nodes using XPath
    public static Node selectSingleNodeXPath(Object item, String xPath)
        throws XPathExpressionException
    {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        javax.xml.xpath.XPath xpath = xPathfactory.newXPath();
        XPathExpression expr = xpath.compile(xPath);
        // Returns the first matching node in document order, or null when nothing matches.
        return (Node) expr.evaluate(item, XPathConstants.NODE);
    }

    /**
     * Unlike the String overload, parse errors return null here. The caller's reader is always
     * closed on the way out.
     */
    public static Document parseToDoc(Reader rdr) {
        InputSource is = null;

        try {
            // Get an instance of the parser
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();

            // setting factory features
            factory.setIgnoringComments(true);
            factory.setIgnoringElementContentWhitespace(true);
            factory.setCoalescing(true);
            factory.setNamespaceAware(true);

            // keep entity references unexpanded
            factory.setExpandEntityReferences(false);

            // Create a JAXP parser
            DocumentBuilder parser = factory.newDocumentBuilder();
            parser.setEntityResolver(new MyResolver());

            is = new InputSource(rdr);

            return parser.parse(is);
        } catch (org.xml.sax.SAXException e) {
            System.err.println("Document not well-formed.");
            e.printStackTrace(System.err);

            return null;
        } catch (IOException e) {
            System.err.println(
                "Parser cannot check document due to IO exception.");
            e.printStackTrace(System.err);

            return null;
        } catch (FactoryConfigurationError e) {
            System.err.println("Could not locate a factory class.");
            e.printStackTrace(System.err);

            return null;
        } catch (ParserConfigurationException e) {
            System.err.println("Could not locate a JAXP parser.");
            e.printStackTrace(System.err);

            return null;
        } finally {
            if (rdr != null) {
                try { rdr.close(); } catch (Exception e) { }
            }
        }
    }

    public static class MyResolver implements EntityResolver {
        // disable external reference for security purpose:
        // every external entity resolves to empty content.
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException
        {
            log.warning("External entity reference is disabled.");
            // Returning empty input rather than null keeps the parser from opening the system ID
            // itself. A DTD therefore contributes no declarations, and one warning is logged per
            // entity.
            return new InputSource(new StringReader(""));
        }
    }

    public static void main(String[] args) throws Exception {
      String file = "G:\\temp\\mvconfig.xml";
      XMLDOMParser parser = new XMLDOMParser();
      // FileReader uses the platform default charset, and this reader is not closed here.
      parser.parse(new FileReader(file));
      Document dom = parser.getDocument();
      printDocument(dom, System.out);
      Element e = (Element)parser.getLastElement("s_data_provider");
      System.out.println("\n============");
      printNode(e, System.out);
    }
}
