// Stand-in for the outside help system's HelpSet: a help book read from a plain help set file,
// <helpset><title>..</title><map><mapID target="id" url="page.html"/>..</map></helpset>, the
// page urls taken relative to that file (replacement, see README).
package oracle.help.library.helpset;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HelpSet {
    private final String title;
    private final Map<String, URL> topics = new LinkedHashMap<>();

    public HelpSet(URL helpSetURL) throws Exception {
        if (helpSetURL == null) {
            throw new IllegalArgumentException("No help set file");
        }
        Document doc;
        try (InputStream in = helpSetURL.openStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        NodeList titles = doc.getElementsByTagName("title");
        title = titles.getLength() > 0 ? titles.item(0).getTextContent().trim() : "";
        NodeList ids = doc.getElementsByTagName("mapID");
        for (int i = 0; i < ids.getLength(); i++) {
            Element id = (Element) ids.item(i);
            topics.put(id.getAttribute("target"), new URL(helpSetURL, id.getAttribute("url")));
        }
    }

    public String getTitle() {
        return title;
    }

    /** Topic ids in the order of the help set file. */
    public String[] getTopicIds() {
        return topics.keySet().toArray(new String[0]);
    }

    /** Page of a topic, or null if the book has no such topic. */
    public URL getTopicURL(String topicId) {
        return topics.get(topicId);
    }
}
