// Stand-in for the outside XML parser's DOMParser: parses with Xerces into an XMLDocument whose
// elements are XMLElements (replacement, see README).
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {
    private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
    private boolean preserveWhitespace = true;
    private boolean showWarnings = true;
    private PrintStream errorStream = System.err;

    public DOMParser() {
        try {
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                               XMLDocument.class.getName());
            // the document class is only used when nodes are built right away
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
        parser.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                if (showWarnings) {
                    report("Warning", e);
                }
            }

            public void error(SAXParseException e) {
                report("Error", e);
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
    }

    private void report(String kind, SAXParseException e) {
        if (errorStream != null) {
            errorStream.println(kind + " at line " + e.getLineNumber() + ", column " +
                                e.getColumnNumber() + ": " + e.getMessage());
        }
    }

    /** 0 parses without validation; any other mode validates against the document's DTD. */
    public void setValidationMode(int mode) {
        try {
            // Every nonzero mode switches on only the Xerces validation feature, which checks
            // against the DTD, so a mode that asks the library's parser for XML Schema validation
            // gets DTD validation here instead.
            parser.setFeature("http://xml.org/sax/features/validation", mode != 0);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    /** When false, text nodes holding only whitespace are left out of the document. */
    public void setPreserveWhitespace(boolean flag) {
        preserveWhitespace = flag;
    }

    public void setErrorStream(PrintStream out) {
        errorStream = out;
    }

    public void showWarnings(boolean flag) {
        showWarnings = flag;
    }

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    public void parse(Reader reader) throws IOException, SAXException {
        parser.parse(new InputSource(reader));
        if (!preserveWhitespace) {
            dropWhitespace(parser.getDocument());
        }
    }

    public XMLDocument getDocument() {
        return (XMLDocument) parser.getDocument();
    }

    private static void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                dropWhitespace(child);
            }
            child = next;
        }
    }
}
