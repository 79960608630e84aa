/*
 * Turns an edit session into XML. sessionToXMLElement builds a session_definition element in a new
 * document, adding the session's properties element when there are properties, then the layers
 * element. sessionToXMLString prints that element into a string.
 */
package oracle.mdeditor.session;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import oracle.maps.util.PropertySupportObject;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SessionXMLUtils {
    
    public static final String TAG_SESSION_DEF = "session_definition";

    public static Element sessionToXMLElement(EditSession editSession) throws IOException, SAXException {
        XMLDocument doc = new XMLDocument();
        doc.setXmlVersion("1.0");
        Element root = doc.createElement(TAG_SESSION_DEF);

        Properties props = editSession.getProperties();
	// An empty property set adds no properties element, so the layers element is then the only
	// child.
	if(props.size() > 0) {
            Element propsElem = PropertySupportObject.toXMLElement(props);
            if (propsElem != null)
                root.appendChild(doc.adoptNode(propsElem));
	}

        Element layersElem = editSession.getLayers().toXMLElement();
        root.appendChild(doc.adoptNode(layersElem));        
        
        return root;
    }
    
    public static String sessionToXMLString(EditSession editSession) throws IOException, SAXException {
        StringWriter sw = new StringWriter(200);
        try {
            // The cast relies on the Oracle XMLDocument creating XMLElement nodes, which provide
            // print.
            XMLElement elem = (XMLElement) sessionToXMLElement(editSession);
            elem.print(new PrintWriter(sw));
            return sw.toString();
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }    

    
}
