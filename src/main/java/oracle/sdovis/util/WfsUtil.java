/*
 * Fetches a WFS DescribeFeatureType response over HTTP GET or POST and turns it into a Hashtable
 * that maps each feature name to a sorted ArrayList of its attribute names. Both public entry
 * points build the request and reject a null response or one containing "<ExceptionReport". They
 * then call hasComplexTypeNode to choose a parser: processAttributeNamesRequest reads complexType
 * definitions inline, while processMultipleAttributeSchemas fetches each import's schemaLocation
 * with a further GET and merges the resulting tables. The response is parsed once to make that
 * choice and again to extract names. Failures are logged and returned as null rather than thrown.
 */
package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for WFS servers.
 * Provides the following functionality:
 * <ul>
 * <li>Get attribute names of feature data source from WFS server using
 * HTTP GET method.</li>
 * <li>Get attribute names of feature data source from WFS server using
 * HTTP POST method.</li>
 * </ul>
 */
public class WfsUtil {
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Get attribute names of feature data source in the WFS server using
   * HTTP GET method.
   * @param url base URL of the WFS server.
   * @param wfsVersion WFS version: 1.0.0 or 1.1.0
   */
  public static Hashtable getFeatureTypesAttrNamesUsingHttpGet(String url, String wfsVersion) {
    // A null or blank URL yields null before any request is made.
    if (url == null || url.trim().length() == 0)
      return null;
    // A null version defaults to 1.0.0; any other string is sent unchecked.
    String version = "1.0.0";
    if (wfsVersion != null)
      version = wfsVersion;

    // combine all input parameters into a request;
    // append a ? or & separator before the parameters if needed
    String getreq = url.trim();

    if (getreq.lastIndexOf('?') > -1) {
      if (!getreq.endsWith("?") && !getreq.endsWith("&"))
        getreq += "&";
    }
    else if (!getreq.endsWith("&"))
      getreq += "?";

    // With the default version the tail is
    // "?VERSION=1.0.0&SERVICE=WFS&REQUEST=DescribeFeatureType"; no TYPENAME is sent, which under
    // WFS asks for every feature type.
    getreq += "VERSION=" + version + "&SERVICE=WFS&REQUEST=DescribeFeatureType";
    log.info("WFS GET request: " + getreq);

    // issue HTTP GET request
    String result = "";
    try {
      // Any exception from the request is logged at info level and becomes a null result.
      result = Util.issueHttpGetRequest(getreq);
    }
    catch (Exception e) {
      log.info("Exception: " + e.getMessage());
      return null;
    }

    if (result == null) {
      log.warning("Http GET request returned NULL string.");
      return null;
    }

    // Server errors are detected by a plain substring test on the raw text, without parsing it.
    if (result.indexOf("<ExceptionReport") > -1) {
      log.warning("Exception report returned:\n" + result);
      return null;
    }

    Hashtable attrNames = null;
    // An inline complexType means the schema is self-contained; otherwise the response is treated
    // as a list of imported schemas.
    if (hasComplexTypeNode(result))
      attrNames = processAttributeNamesRequest(result);
    else
      attrNames = processMultipleAttributeSchemas(result);

    return attrNames;
  }

  /**
   * Get attribute names of feature data source in the WFS server using
   * HTTP POST method.
   * @param url base URL of the WFS server.
   * @param wfsVersion WFS version: 1.0.0 or 1.1.0
   */
  public static Hashtable getFeatureTypesAttrNamesUsingHttpPost(String url, String wfsVersion) {
    if (url == null || url.trim().length() == 0)
      return null;

    String version = "1.0.0";
    if (wfsVersion != null)
      version = wfsVersion;

    String postreq = url.trim();
    // The body is a DescribeFeatureType element with no TypeName children, so it asks for all
    // feature types, like the GET form.
    String xml = "<?xml version=\"1.0\" ?>\n<wfs:DescribeFeatureType\n" +
            "   service=\"WFS\"\n" + "   version=\"" + version + "\"\n" +
            "   xmlns:wfs=\"http://www.opengis.net/wfs\"\n" +
            "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
            "   xmlns:xd=\"http://www.w3.org/2001/XMLSchema\"\n";
    // Only the exact string "1.1.0" selects the 1.1.0 schema location; every other version,
    // including unknown ones, points at the 1.0.0 basic schema.
    if (version.equals("1.1.0"))
      xml += "   xsi:schemaLocation=\"http://www.opengis.net/wfs ../wfs/1.1.0/WFS.xsd\">\n";
    else
      xml += "   xsi:schemaLocation=\"http://www.opengis.net/wfs ../wfs/1.0.0/WFS-basic.xsd\">\n";
    xml += "</wfs:DescribeFeatureType>\n";

    log.info("WFS POST address: " + postreq);
    log.info("WFS POST Request: " + xml);

    // issue HTTP POST request
    String result = "";
    try {
      HttpConnection hurl = new HttpConnection();
      hurl.connect(postreq);
      hurl.sendXMLRequest("", xml);
      result = hurl.getXMLResponse();
    }
    catch (Exception e) {
      log.info("Exception: " + e.getMessage());
      return null;
    }

    // Same null and ExceptionReport handling as the GET path.
    if (result == null) {
      log.warning("Http POST request returned NULL string.");
      return null;
    }

    if (result.indexOf("<ExceptionReport") > -1) {
      log.warning("Exception report returned:\n" + result);
      return null;
    }

    Hashtable attrNames = null;
    if (hasComplexTypeNode(result))
      attrNames = processAttributeNamesRequest(result);
    else
      attrNames = processMultipleAttributeSchemas(result);

    return attrNames;
  }

  /**
   * Process WFS describe feature type request. Get the attribute names of
   * feature data source.
   */
  private static Hashtable processAttributeNamesRequest(String result) {
    // Null or blank input returns null without parsing.
    if (result == null || result.trim().length() == 0)
      return null;

    Hashtable featattrs = new Hashtable();
    try {
      XMLDOMParser parser = new XMLDOMParser();
      boolean parsed = parser.parse(result);
      if (parsed == false) {
        log.info("Unable to parse describe feature type result.");
        return null;
      }

      Document doc = parser.getDocument();
      // If the first document child is not the schema element, for example a comment before the
      // root, the document's top-level children are searched instead.
      Node root = doc.getFirstChild();
      if (root == null) {
        log.info("No root node found while processing attribute names.");
        return null;
      }

      // attempt to get the schema node
      if (root.getNodeName().indexOf("schema") < 0) {
        root = getSchemaNode(doc);
        if (root == null) {
          log.info("Unable to find schema node.");
          return null;
        }
      }

      log.info("Parsing feature attribute names.");
      String alias = "";
      // Prefix trace: root "xsd:schema" gives alias "xsd:"; an unprefixed root "schema" with a
      // child "xs:element" gives "xs:"; with no prefixed element child the alias stays empty and
      // unprefixed names are matched.
      String rootName = root.getNodeName();
      int index = rootName.indexOf(":");
      if (index > -1)
        alias = rootName.substring(0, index) + ":";
      else {
        ArrayList childs = XMLDOMParser.getRealChildNodes(root);
        if (childs != null) {
          for (int i = 0; i < childs.size(); i++) {
            Node child = (Node)childs.get(i);
            int idx = child.getNodeName().indexOf(":element");
            if (idx > -1) {
              alias = child.getNodeName().substring(0, idx + 1);
              break;
            }
          }
        }
      }

      // Top-level element declarations name the features, and each one's type attribute is matched
      // to a complexType name.
      Vector nodes = getChildNodes(root, alias+"element");
      String featType = null, featName = null, type = null;
      Node child;
      if (nodes != null) {
        for (int i = 0; i < nodes.size(); i++) {
          featType = null;
          child = (Node)nodes.get(i);
          featName = XMLDOMParser.getAttribute(child, "name");
          if (featName == null)
            continue;
          type = XMLDOMParser.getAttribute(child, "type");
          if (type == null)
            continue;
          // The type reference is normalized, then compared case-insensitively with each
          // complexType's name.
          featType = Util.normalize(type.trim());

          // The complexType list is fetched again for every element, so the lookup is a linear
          // scan per feature.
          Vector cnodes = getChildNodes(root, alias+"complexType");
          Node featTypeNode = null, cchild;
          if (cnodes != null) {
            for (int j = 0; j < cnodes.size(); j++) {
              cchild = (Node)cnodes.get(j);
              type = XMLDOMParser.getAttribute(cchild, "name");
              if (type != null && type.trim().equalsIgnoreCase(featType)) {
                featTypeNode = cchild;
                break;
              }
            }
          }

          // A feature whose type is not found, or that lacks the complexContent, extension,
          // sequence chain, is skipped without logging; only the first node at each level is
          // followed.
          if (featTypeNode == null)
            continue;
          cnodes = getChildNodes(featTypeNode, alias+"complexContent");
          if (cnodes == null)
            continue;
          Node cxcontent = (Node)cnodes.get(0);
          cnodes = getChildNodes(cxcontent, alias+"extension");
          if (cnodes == null)
            continue;
          Node extension = (Node)cnodes.get(0);
          cnodes = getChildNodes(extension, alias+"sequence");
          if (cnodes == null)
            continue;
          Node sequence = (Node)cnodes.get(0);
          cnodes = getChildNodes(sequence, alias+"element");
          if (cnodes == null)
            continue;
          // Attribute names come from the sequence's elements: a ref without "gml:" is normalized,
          // a gml ref is kept verbatim, and otherwise the name attribute is used; elements with
          // neither are dropped.
          ArrayList atnames = new ArrayList();
          for (int k = 0; k < cnodes.size(); k++) {
            Node fchild = (Node)cnodes.get(k);
            String ref = XMLDOMParser.getAttribute(fchild, "ref");
            if (ref != null) {
              // get the attribute name;
              // remove any namespace prefix
              if (ref.indexOf("gml:") == -1)
                atnames.add(Util.normalize(ref));
              else
                atnames.add(ref);
            }
            else {
              String name = XMLDOMParser.getAttribute(fchild, "name");
              if (name != null)
                atnames.add(name);
            }
          }
          // Sorting gives callers a stable String order, independent of the order in the schema.
          Collections.sort(atnames);
          // A later element with the same feature name replaces the earlier entry.
          featattrs.put(featName, atnames);
          log.info("Feature " + featName + " completed.");
        }
      }
    }
    catch (Exception e) {
      // Any exception during the walk discards all partial results.
      log.info("Exception in processAttributeNamesRequest: " + e.getMessage());
      return null;
    }

    // An empty table is returned as null, so callers see no features the same way they see a
    // failure.
    if (featattrs.size() == 0)
      featattrs = null;

    log.info("End of parsing feature attribute names.");
    return featattrs;
  }

  /**
   * Handle feature attribute schemas in multiple documents from WFS server.
   */
  private static Hashtable processMultipleAttributeSchemas(String result) {
    if (result == null || result.trim().length() == 0)
      return null;

    Hashtable attrNames = null;
    try {
      XMLDOMParser parser = new XMLDOMParser();
      boolean parsed = parser.parse(result);
      if (parsed == false) {
        log.info("Unable to parse describe feature type result.");
        return null;
      }

      Document doc = parser.getDocument();
      Node root = doc.getFirstChild();
      if (root == null) {
        log.info("No root node found while processing attribute names.");
        return null;
      }

      // attempt to get the schema node
      if (root.getNodeName().indexOf("schema") < 0) {
        root = getSchemaNode(doc);
        if (root == null) {
          log.info("Unable to find schema node.");
          return null;
        }
      }

      log.info("Parsing feature attribute names with multiple schemas.");
      String alias = "";
      String rootName = root.getNodeName();
      int index = rootName.indexOf(":");
      if (index > -1)
        alias = rootName.substring(0, index) + ":";
      else {
        // When the root has no prefix, the alias is taken from the first child whose name contains
        // ":import".
        ArrayList childs = XMLDOMParser.getRealChildNodes(root);
        if (childs != null) {
          for (int i = 0; i < childs.size(); i++) {
            Node child = (Node)childs.get(i);
            int idx = child.getNodeName().indexOf(":import");
            if (idx > -1) {
              alias = child.getNodeName().substring(0, idx + 1);
              break;
            }
          }
        }
      }
      // Each import with a non-blank schemaLocation is fetched and parsed as an inline schema;
      // imports inside the fetched documents are not followed.
      Vector cnodes = getChildNodes(root, alias+"import");
      if (cnodes != null) {
        Node cchild;
        for (int j = 0; j < cnodes.size(); j++) {
          cchild = (Node)cnodes.get(j);
          String schemaLocation = XMLDOMParser.getAttribute(cchild, "schemaLocation");
          if (schemaLocation == null || schemaLocation.trim().length() <= 0)
            continue;
          log.info("Schema Location: " + schemaLocation);
          // If a fetch throws, the catch below returns null for the whole call, even when earlier
          // imports succeeded; a null response only makes processAttributeNamesRequest return
          // null, and that import is skipped.
          result = Util.issueHttpGetRequest(schemaLocation);
          Hashtable htable = processAttributeNamesRequest(result);
          if (htable != null) {
            // The first non-null table is used directly and later ones are merged into it, so a
            // feature name that appears in several imports keeps the list from the last one.
            if (attrNames == null)
              attrNames = htable;
            else {
              Enumeration e = htable.keys();
              while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                attrNames.put(key, htable.get(key));
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      log.info("Exception in processMultipleAttributeSchemas:\n" + e.getMessage());
      return null;
    }

    log.info("End of parsing feature attribute names with multiple schemas.");
    // Null when no import produced any attributes.
    return attrNames;
  }

  /**
   * Check if the response (from describe feature) contains the
   * schema using the complexType node. Or if it only imports other
   * schema.
   */
  private static boolean hasComplexTypeNode(String result) {
    if (result == null || result.trim().length() == 0)
      return false;

    try {
      XMLDOMParser parser = new XMLDOMParser();
      boolean parsed = parser.parse(result);
      if (parsed == false) {
        log.info("Unable to parse describe feature type result.");
        return false;
      }

      Document doc = parser.getDocument();
      Node root = doc.getFirstChild();
      if (root == null) {
        log.info("Root node not found while processing attribute names.");
        return false;
      }

      // attempt to get the schema node
      if (root.getNodeName().indexOf("schema") < 0) {
        root = getSchemaNode(doc);
        if (root == null) {
          log.info("Unable to find schema node.");
          return false;
        }
      }

      // Only a prefixed root sets the alias here; an unprefixed root falls back to the scan below
      // for any child whose name contains ":complexType".
      String alias = "";
      String rootName = root.getNodeName();
      int index = rootName.indexOf(":");
      if (index > -1)
        alias = rootName.substring(0, index) + ":";

      // Only direct children of the schema count; a complexType nested deeper does not make this
      // true.
      Vector cnodes = getChildNodes(root, alias+"complexType");
      if (cnodes != null && cnodes.size() > 0)
        return true;

      if (index == -1) {
        ArrayList childs = XMLDOMParser.getRealChildNodes(root);
        if (childs != null) {
          for (int i = 0; i < childs.size(); i++) {
            Node child = (Node)childs.get(i);
            int idx = child.getNodeName().indexOf(":complexType");
            if (idx > -1)
              return true;
          }
        }
      }
    }
    catch (Exception e) {
      // An exception yields false, which routes the caller to the import-based parser.
      return false;
    }

    return false;
  }

  /**
   * Get a list of nodes with the matching child node name.
   * @param parent the parent node.
   * @param childNodeName the child node name to be searched for.
   * @return a list of nodes with the matching node name.
   */
  public static Vector getChildNodes(Node parent, String childNodeName) {
    // Null arguments return null, the same result as finding no match.
    if (parent == null || childNodeName == null)
      return null;

    NodeList ndlist = parent.getChildNodes();
    if (ndlist == null)
      return null;

    Vector nodes = new Vector();
    for (int i = 0; i < ndlist.getLength(); i++) {
      Node child = ndlist.item(i);
      // Names are trimmed and compared case-insensitively, prefix included, so "XSD:Element"
      // matches "xsd:element"; only direct children are examined, never deeper descendants.
      String ndname = child.getNodeName().trim();

      if (ndname.equalsIgnoreCase(childNodeName))
        nodes.add(child);
    }

    // No match returns null, never an empty Vector, so callers test for null and may then take
    // element 0 without a size check.
    if (nodes.size() == 0)
      return null;
    return nodes;
  }

  /**
   * Get the schema node from the document.
   */
  private static Node getSchemaNode(Document doc) {
    if (doc == null)
      return null;

    NodeList nodes = doc.getChildNodes();
    if (nodes == null || nodes.getLength() < 1)
      return null;

    // Returns the first top-level document child whose name contains "schema"; a schema nested
    // under another root element is not found.
    for (int i = 0; i < nodes.getLength(); i++) {
      Node nd = nodes.item(i);
      if (nd.getNodeName().indexOf("schema") > -1)
        return nd;
    }

    return null;
  }
}
