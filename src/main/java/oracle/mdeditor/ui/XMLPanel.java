/*
 * Shows an XML string as a read-only, indented listing with coloured markup in a scrolling text
 * pane. setText clears the pane's document and parses the string with XMLDOMParser. It then walks
 * the DOM tree depth-first through insertNode, which appends styled runs to the end of the shared
 * document held in doc. getText reads the rendered text back. If parsing fails, the trimmed raw
 * text is shown unstyled instead.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import oracle.mapviewer.share.XMLUtil;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLPanel extends JPanel {
    private JTextPane textPane = new JTextPane();
    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textPane);
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * Set once in the constructor from the text pane's styled document. Every later insert and
     * remove in this class goes through it, and insertNode appends at getLength().
     */
    private AbstractDocument doc = null;

    public XMLPanel() {
        textPane.setCaretPosition(0);
        textPane.setEditable(false);
        textPane.setMargin(new Insets(5, 5, 5, 5));
        StyledDocument styledDoc = textPane.getStyledDocument();
        if (styledDoc instanceof AbstractDocument)
            doc = (AbstractDocument) styledDoc;
        else {
            System.err.
                    println("Text pane's document isn't an AbstractDocument!");
            System.exit(-1);
        }
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        setLayout(gridBagLayout1);
        this.setSize(new Dimension(456, 395));
        // The scroll pane is the only child, and its weights of 1.0 with BOTH fill make it take
        // all of the panel's space as the panel is resized.
        this.add(scrollPane,
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
        textArea.setEditable(false);
    }

    /**
     * Appends one DOM node and, recursively, its subtree, indenting each nesting level by two more
     * spaces than its parent. Node types other than element, text, CDATA and comment fall through
     * the switch and add nothing. Insertion errors are printed and the rest of that node is
     * skipped.
     */
    private void insertNode(Node node, String spaces) {
        // The styles are rebuilt on every call: grey for comment bodies, blue for brackets and
        // attribute names, red for element names, and bold for attribute values and CDATA markers.
        SimpleAttributeSet grey = new SimpleAttributeSet();
        StyleConstants.setForeground(grey, Color.gray);
        SimpleAttributeSet blue = new SimpleAttributeSet();
        StyleConstants.setForeground(blue, Color.blue);
        SimpleAttributeSet red = new SimpleAttributeSet();
        StyleConstants.setForeground(red, Color.red);
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        try {
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                doc.insertString(doc.getLength(), spaces, null);
                doc.insertString(doc.getLength(), "<", blue);
                doc.insertString(doc.getLength(), node.getNodeName(), red);
                NamedNodeMap attributes = node.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr att = (Attr) attributes.item(i);
                    doc.insertString(doc.getLength(), " ", null);
                    doc.insertString(doc.getLength(), att.getName(), blue);
                    doc.insertString(doc.getLength(), "=\"", null);
                    // Attribute values are passed through XMLUtil.replaceXMLEntities before
                    // display, while names are written as they are.
                    doc.insertString(doc.getLength(),
                                     XMLUtil.replaceXMLEntities(att.getValue()),
                                     bold);
                    doc.insertString(doc.getLength(), "\"", null);
                    String attValue = att.getValue();
                }
                NodeList children = node.getChildNodes();
                // A childless element is closed as "/>" and gets no separate end tag.
                if (children.getLength() == 0)
                    doc.insertString(doc.getLength(), "/>", blue);
				else
					doc.insertString(doc.getLength(), ">", blue);
                // A newline always follows the opening tag. A text child deletes it again so that
                // the text sits on the same line as the tag.
                doc.insertString(doc.getLength(), "\n", null);
                for (int i = 0; i < children.getLength(); i++) {
                    insertNode(children.item(i), spaces + "  ");
				}
                if (children.getLength() > 0) {
                    // When the last child is text, no indent is written, so the end tag follows
                    // the text directly. For example, <a><b>hi</b></a> renders as "<a>", newline,
                    // "  <b>hi</b>", newline, "</a>", newline.
                    if (children.item(children.getLength() - 1).getNodeType() != Node.TEXT_NODE)
						doc.insertString(doc.getLength(), spaces, null);
                    doc.insertString(doc.getLength(), "</", blue);
                    doc.insertString(doc.getLength(), node.getNodeName(), red);
                    doc.insertString(doc.getLength(), ">", blue);
                    doc.insertString(doc.getLength(), "\n", null);
                }
                break;
            // Any text node, including whitespace between elements, takes this branch.
            case Node.TEXT_NODE:
                Node parent = node.getParentNode();
                Node grandparent = null;
                Node grandgrandparent = null;
                if (parent != null) {
                    grandparent = parent.getParentNode();
                    if (grandparent != null)
                        grandgrandparent = grandparent.getParentNode();
                }
                // Drops the last character written, which is the newline placed after the parent's
                // opening tag.
                doc.remove(doc.getLength() - 1, 1);
                // Text whose path is custom_tags/tag/value, with names compared
                // case-insensitively, is shown raw inside a CDATA wrapper padded with spaces. It
                // skips entity replacement.
                if (parent != null &&
                        parent.getNodeName().equalsIgnoreCase("value") &&
                        grandparent != null &&
                        grandparent.getNodeName().equalsIgnoreCase("tag") &&
                        grandgrandparent != null &&
                        grandgrandparent.getNodeName().equalsIgnoreCase("custom_tags")) {
                    doc.insertString(doc.getLength(), " <![CDATA[ " +
                                     node.getNodeValue() + " ]]> ", null);
                    break;
                }
                doc.insertString(doc.getLength(),
                                 XMLUtil.replaceXMLEntities(node.getNodeValue()),
                                 null);
                break;
            case Node.CDATA_SECTION_NODE:
                // CDATA is written without indent or trailing newline, directly on the line after
                // the parent's opening tag.
                doc.insertString(doc.getLength(), "<![CDATA[", bold);
                doc.insertString(doc.getLength(), node.getNodeValue(), null);
                doc.insertString(doc.getLength(), "]]>", bold);
                break;
            case Node.COMMENT_NODE:
                // Comments get their own indented line, like elements.
                doc.insertString(doc.getLength(), spaces, null);
                doc.insertString(doc.getLength(), "<!--", blue);
                doc.insertString(doc.getLength(), node.getNodeValue(), grey);
                doc.insertString(doc.getLength(), "-->", blue);
                doc.insertString(doc.getLength(), "\n", null);
                break;
            }
        } catch (BadLocationException be) {
            be.printStackTrace();
        }
    }

    /**
     * Replaces the whole display with a rendering of text. Exceptions are printed and leave
     * whatever had been inserted so far.
     */
    public void setText(String text) {
        try {
            doc.remove(0, doc.getLength());
            // Null or blank input leaves the pane empty, because inserting an empty string adds
            // nothing.
            if (text == null || text.trim().length() == 0) {
                doc.insertString(0, "", null);
            } else {
                text = text.trim();

                XMLDOMParser parser = new XMLDOMParser();
                // On a parse failure the message is printed to standard output and the trimmed
                // text is shown unformatted.
                if (!parser.parse(text)) {
                    System.out.println(MessagesBundle.getMessage("Unable_toparse_definition"));
                    doc.insertString(0, text, null);
                    return;
                }

                // The XML declaration does not appear among the DOM's child nodes, so it is copied
                // verbatim from the input up to and including "?>".
                if (text.startsWith("<?xml ")) {
                    doc.insertString(0,
                                     text.substring(0, text.indexOf("?>") + 2),
                                     null);
                    doc.insertString(doc.getLength(), "\n", null);
                }
                Document xmlDoc = parser.getDocument();
                NodeList children = xmlDoc.getChildNodes();
                // Top-level nodes start with no indent. Doctype and processing-instruction nodes
                // are ignored by insertNode's switch.
                for (int i = 0; i < children.getLength(); i++) {
                    insertNode(children.item(i), "");
                }
            }
        } catch (Exception be) {
            be.printStackTrace();
        }
    }

    /**
     * Returns the rendered text without styles, not the string given to setText. It returns "" if
     * reading fails.
     */
    public String getText() {
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException be) {
            be.printStackTrace();
        }
        return "";
    }
    
    /**
     * Moves the caret, and with it the scroll position, back to the start of the listing.
     */
    public void resetTextAreaPosition() {
		textPane.setCaretPosition(0);
    }

}
