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
 * WfsFeatureType class is for keeping WFS feature type related data with the relevant methods.
 */
public class WfsFeatureType
{    
  /* Logger variable */
  private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  // attribute hashtable - keys are attribute names, values are atribute types
  private Hashtable attributeTypes = null;
 
  // attribute hashtable - keys are attribute names, values are the nillable attribute values
  private Hashtable attributeNullable = null;
  
  private boolean isOGCgeometryType(String type)
  {
    // A null type is never a geometry type.
    if (type == null) {
      return false;
    }
    
    // Case-insensitive substring test, so any namespace prefix is ignored. For example,
    // "gml:PointPropertyType" and "gml:MultiPolygonPropertyType" both count as geometry. A type is
    // non-geometry only if it contains none of the listed names.
    if(type.toUpperCase().indexOf("AbstractGeometryType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("BoxType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("CoordType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("CoordinatesType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("GeometryAssociationType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("GeometryCollectionType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("GeometryPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("LinearRingMemberType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("LinearRingType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("LineStringMemberType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("LineStringPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("LineStringType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiGeometryPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiLineStringPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiLineStringType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiPointPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiPointType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiPolygonPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiPolygonType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("MultiSurfacePropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("PointMemberType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("PointPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("PointType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("PolygonMemberType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("PolygonPropertyType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("PolygonType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("SurfaceMemberType"
        .toUpperCase()) <= -1&&
       type.toUpperCase().indexOf("SurfacePropertyType"
        .toUpperCase()) <= -1) {
      return false;
    }
    
    return true;
  }
  
  // Feature type name
  private String name = null;

  // name space alias
  private String nsAlias = null;
  
  // name space alias URL
  private String nsAliasURL = null;
  // XML schema name space (http://www.opengis.net/wfs by default)
  private String xmlns = "http://www.opengis.net/wfs";

  // Normalized feature type title
  private String title = null;
  
  // Normalized feature type abstract
  private String abstractText = null;

  // Normalized feature type keywords
  private String keywords = null;

  // feature type default srs
  private String srs = null;

  // operations for this feature type
  private ArrayList operations = new ArrayList();

  // latlongboundingbox
  private double[] latlongBoundingBox = null;

  // metadata URL
  private String metadataURL = null;

  // metadata type
  private String metadataType = null;

  // metadata format
  private String metadataFormat = null;

  // output formats
  private ArrayList<String> outputFormats = new ArrayList();

  // other supported srs
  private ArrayList<String> otherSRS = new ArrayList();

  public WfsFeatureType()
  {
  }
  
  /**
   * Get feature name.
   * @return name
   */
  public String getName() {
  	return this.name;
  }
  
  /**
   * Set feature name.
   * @param nm
   */
  public void setName(String nm) {
  	this.name = nm;
  }
  
  /**
   * Get name space alias
   * @return name space alias
   */
  public String getNameSpaceAlias() {
    return nsAlias;
  }

  /**
   * Set name space alias
   * @param ns - name space alias
   */
  public void setNameSpaceAlias(String ns) {
    this.nsAlias = ns;
  }
  
  /**
   * Get name space alias URL
   * @return name space alias URL
   */
  public String getNameSpaceAliasURL() {
    return nsAliasURL;
  }
  
  /**
   * Set name space alias URL
   * @param ns - name space alias URL
   */
  public void setNameSpaceAliasURL(String ns) {
    this.nsAliasURL = ns;
  }
  
  /**
   * Get XML name space
   * @return
   */
  public String getXMLNameSpace() {
    return xmlns;
  }
  
  /**
   * Set XML name space
   * @param nsxml
   */
  public void setXMLNameSpace(String nsxml) {
    this.xmlns = nsxml;
  }
  
  /**
   * Get feature type title. 
   * It may be null if not available.
   * @return - title
   */
  public String getTitle() {
  	return this.title;
  }
  
  /**
   * Set feature type title.
   * @param tl - title
   */
  public void setTitle(String tl) {
  	this.title = tl;
  }
  
  /**
   * Get feature type abstract.
   * It may be null if not available.
   * @return
   */
  public String getAbstract() {
  	return this.abstractText;
  }
  
  /**
   * Set feature type abstract.
   * @param abst
   */
  public void setAbstract(String abst) {
  	this.abstractText = abst;
  }
  
  /**
   * Get keywords. Keywords can be null if not available.
   * @return keywords.
   */
  public String getKeywords() {
    return keywords;
  }
  
  /**
   * Set keywords.
   * @param keyString - keywords in a string where each keyword is
   *                    separated by a comma.
   */
  public void setKeywords(String keyString) {
    this.keywords = keyString;
  }
  
  /**
   * Get default SRS
   * @return default SRS name
   */
  public String getSRS() {
    return srs;
  }
  
  /**
   * Set default SRS
   * @param srsname - default SRS
   */
  public void setSRS(String srsname) {
    this.srs = srsname;
  }
  
  /**
   * Get supported operations.
   * @return A list of supported operations.
   */
  public ArrayList getOperations() {
    // Returns the live list, so changes by the caller alter this feature type.
    return operations;
  }
  
  /**
   * Add an operation to the feature type operation list.
   * @param oper - operation
   */
  public void addOperation(String oper) {
    // Null is ignored. Duplicates are kept, unlike output formats and SRS.
    if (oper == null)
      return;
    operations.add(oper);
  }
  
  /**
   * Remove an operation from the feature type operation list.
   * @param oper - operation
   */
  public void removeOperation(String oper) {
    if (oper == null)
      return;
    // Removes only the first equal entry.
    operations.remove(oper);
  }
  
  /**
   * Remove all operations.
   */
  public void clearOperations() {
    operations.clear();
  }
  
  /**
   * Get lat long bounding box. The first four elements in the returned
   * array represent minx, miny, maxx, and maxy.
   * If the bounding box is not available, the returned array may
   * contain only the first two values representing the center point.
   * If center point is also not available, null may be returned.
   * @return lat long bounding box
   */
  public double[] getLatLongBoundingBox () {
    return this.latlongBoundingBox;
  }
  
  /**
   * Set lat long bounding box.
   * @param mbr - bounding box
   */
  public void setLatLongBoundingBox(double[] mbr) {
    // Stored by reference. Four values mean minx, miny, maxx, maxy; two mean a center point.
    this.latlongBoundingBox = mbr;
  }

  /**
   * Get metadata URL
   * @return metadataURL
   */
  public String getMetadataURL()
  {
    return metadataURL;
  }
  
  /**
   * Set metadata URL
   * @param url - metadata URL
   */
  public void setMetadataURL(String url)
  {
    this.metadataURL = url;
  }

  /**
   * Get metadata type
   * @return metadataType
   */
  public String getMetadataType()
  {
    return metadataType;
  }
  
  /**
   * Set metadata type
   * @param type
   */
  public void setMetadataType(String type)
  {
    this.metadataType = type;
  }

  /**
   * Get metadata format
   * @return metadataFormat
   */
  public String getMetadataFormat()
  {
    return metadataFormat;
  }
  
  /**
   * Set metadata format
   * @param format
   */
  public void setMetadataFormat(String format)
  {
    this.metadataFormat = format;
  }
  
  /**
   * Get attribute names and their types
   * @return attributeTypes
   */
  public Hashtable getAttributeTypes() {
    return attributeTypes;
  }
  
  /**
   * Set attribute names and their types
   * @param types
   */
  public void setAttributeTypes(Hashtable types) {
    this.attributeTypes = types;
  }
  
  /**
   * Get attribute nullable
   * @return attribute nullable
   */
  public Hashtable getAttributeNullable() {
    return attributeNullable;
  }
  
  /**
   * Set attribute nullable.
   * @param nullable
   */
  public void setAttributeNullable(Hashtable nullable) {
    this.attributeNullable = nullable;
  }
 
  /**
   * Get attribute names
   * @return attribute names
   */
  public String[] getAttributeNames() {
    if (attributeTypes == null)
      return null;
    ArrayList names = new ArrayList();
    Enumeration e = attributeTypes.keys();
    while (e.hasMoreElements()) {
      names.add((String)e.nextElement());
    }
    // An empty attribute table gives null rather than an empty array. Names come back sorted.
    if (names.size() == 0)
      return null;
    Collections.sort(names);
    return (String[])names.toArray(new String[names.size()]);
  }
  
  /**
   * Get geometry attributes.
   * @return geometry attribute names, null is returned
   *         if no geometry atributes are found
   */
  public String[] getGeometryAttributes() {
    if (attributeTypes == null)
      return null;
    // Built from the sorted attribute names, so the result is in name order too. It is null when
    // no attribute has a geometry type.
    String[] attrs = getAttributeNames();
    if (attrs == null || attrs.length == 0)
      return null;
    ArrayList names = new ArrayList();
    for (int i = 0; i < attrs.length; i++) {
      // Ref-based entries store the ref itself as the type, so a gml ref counts only if its name
      // contains one of the geometry type names.
      String type = (String)attributeTypes.get(attrs[i]);
      if (type != null && isOGCgeometryType(type))
        names.add(attrs[i]);
    }
    if (names.size() == 0)
      return null;
    Collections.sort(names);
    return (String[])names.toArray(new String[names.size()]);
  }
  
  /**
   * Read all attribute names and their types specified by this feature type
   * @param url - server remote url (i.e. Host:port/wfs.cgi?)
   *              If it don't have "?", a question mark will be added
   *              automatically if the "url" parameter does not have
   *              "&" in the end.
   * @param timeout - timeout time in milli seconds.
   *                  If timeout <= 0, no timeout checking is performed.
   * @param wfsVersion - WFS version number. If null, it will be
   *                     treated as 1.0.0.
   * @return attribute name hashtable for names and types (keys are names;
   *         values are types). 
   */
  public Hashtable readAttributesWithTypesUsingHttpGet(String url,
      long timeout, String wfsVersion)
  {
    // Without a non-blank URL and a feature name no request is built.
    if (url == null || url.trim().length() == 0 || name == null)
      return null;
    
    String version = "1.0.0";
    if (wfsVersion != null)
      version = wfsVersion;
    
    // full feature name with possible NS: prefix
    String fullname = "";
    // The type name sent to the server carries the alias prefix when one is set, for example
    // "ns:Roads". Matching in the response uses the bare name.
    if (nsAlias != null)
      fullname += nsAlias+":";
    fullname += name;

    String getreq = url.trim();
    // Makes the URL end so parameters can be appended. "host/wfs" becomes "host/wfs?VERSION=...".
    // "host/wfs?map=a" becomes "host/wfs?map=a&VERSION=...". A URL already ending in "?" or "&" is
    // left unchanged.
    if (getreq.lastIndexOf('?') > -1) {
      if(!getreq.endsWith("?") &&
         !(getreq.endsWith("&")))
        getreq += "&";
    }
    else { // no '?'
      if(!(getreq.endsWith("&")))
        getreq += "?";
    }

    getreq += "VERSION="+version+
              "&SERVICE=WFS&REQUEST=DescribeFeatureType"+
              "&TYPENAME="+fullname;
    
    log.info("Request: "+getreq);
    
    String result = "";

    try
    { 
      // With a non-positive timeout the request blocks until the server answers or the call
      // throws.
      if(timeout <= 0)// no timeout checking
      {
      	result = Util.issueHttpGetRequest(getreq);
      }
      else // timeout checking
      {
      	HttpGetThread getThread = new HttpGetThread(getreq, null);
        getThread.start();
        getThread.checkTimeout(timeout);

        // Not completed means either a timeout (no exception recorded) or a failure inside the
        // thread. Either way null is returned and attributeTypes keeps its previous value.
        if(getThread.isCompleted() == false)
        {
        	Exception ex = getThread.getException();
          if(ex == null)
          {
          	log.warning("Request timeout.");
          }
          else
          {
          	log.warning(ex.getMessage());
          }
          getThread = null;
          return null;
        }

        result = getThread.getResponse();
      }
    }
    catch(Exception e)
    {
    	log.info(e.getMessage());
      return null;
    }

    // Replaces the stored attribute types with the parsed result, including null when the response
    // could not be parsed.
    attributeTypes = processAttributeTypesRequest(result);
    return attributeTypes;
  }
  
  /**
   * Read all attribute names and their types specified by this feature type
   * @param url - server remote url (i.e. Host:port/wfs.cgi?)
   * @param timeout - timeout time in milli seconds.
   *                  If timeout <= 0, no timeout checking is performed.
   * @param wfsVersion - WFS version number. If null, it will be
   *                     treated as 1.0.0.
   * @return attribute name hashtable. Keys are attribute names and values
   *         are attribute types.
   */
  public Hashtable readAttributesWithTypesUsingHttpPost(String url,
      long timeout, String wfsVersion)
  {
    // Without a non-blank URL and a feature name no request is built.
    if (url == null || url.trim().length() == 0 || name == null)
      return null;
    
    String version = "1.0.0";
    if (wfsVersion != null)
      version = wfsVersion;
    
    // post request
    String postreq = url.trim();
    
    // full feature name with possible NS: prefix
    String fullname = "";
    if (nsAlias != null)
      fullname += nsAlias+":";
    fullname += name;
    
    String xmlns_str = "";
    // The alias namespace is declared only when both the alias and its URL are known. Without the
    // URL, the prefixed TypeName is sent without a declaration for it.
    if (nsAlias != null && nsAliasURL != null)
      xmlns_str = "   xmlns:"+nsAlias+"=\""+nsAliasURL+"\"\n";
    
    String xml = "<?xml version=\"1.0\" ?>\n"+
                 "<wfs:DescribeFeatureType\n"+
                 "   service=\"WFS\"\n"+
                 "   version=\""+version+"\"\n"+
                 "   xmlns:wfs=\""+xmlns+"\"\n"+
                 xmlns_str +
                 "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
                 "   xmlns:xd=\"http://www.w3.org/2001/XMLSchema\"\n";
    // Only exactly "1.1.0" selects the 1.1.0 schema location. Every other version string gets the
    // 1.0.0 basic schema.
    if (version.equals("1.1.0"))
      xml += "   xsi:schemaLocation=\"http://www.opengis.net/wfs ../wfs/1.1.0/WFS.xsd\">\n";
    else
      xml += "   xsi:schemaLocation=\"http://www.opengis.net/wfs ../wfs/1.0.0/WFS-basic.xsd\">\n";
    xml += "   <wfs:TypeName>"+fullname+"</wfs:TypeName>\n";
    xml += "</wfs:DescribeFeatureType>\n";

    log.info("Request: "+xml);

    String result = "";
    
    try
    { 
      if(timeout <= 0)// no timeout checking
      {
        HttpConnection hurl = new HttpConnection();
        hurl.connect(postreq);
        hurl.sendXMLRequest("", xml);
        result = hurl.getXMLResponse();
      }
      else // timeout checking
      {
        HttpPostThread postThread = new HttpPostThread(postreq, xml, null);
        postThread.start();
        postThread.checkTimeout(timeout);

        // Same outcome as the GET path: on timeout or thread failure null is returned and
        // attributeTypes is left unchanged.
        if(postThread.isCompleted() == false)
        {
          Exception ex = postThread.getException();
          if(ex == null)
          {
            log.warning("Request timeout.");
          }
          else
          {
            log.warning(ex.getMessage());
          }
          postThread = null;
          return null;
        }

        result = postThread.getResponse();
      }
    }
    catch(Exception e)
    {
      log.info(e.getMessage());
      return null;
    }

    // Overwrites attributeTypes, with null if parsing failed.
    attributeTypes = processAttributeTypesRequest(result);
    return attributeTypes;
  }

  // Process the attribute type request and return output in attribute
  // name (as keys) and its type (as values)
  private Hashtable processAttributeTypesRequest(String result)
  {
    // A null response yields null, and attributeTypes is then cleared by the caller.
    if (result == null)
      return null;
    
    Hashtable output = new Hashtable();
    
    try
    {
    	XMLDOMParser parser = new XMLDOMParser();
      if(parser.parse(result) == false)
      {
      	log.info("Unable to parse describe feature type result.");
        return null;
      }
      
      Document doc = parser.getDocument();
      Node root = doc.getFirstChild();
      if (root == null) {
        log.info("No root node found while processing attribute types.");
        return null;
      }
      
      // The document's first child may not be the schema element (for example a comment), so every
      // top-level node whose name contains "schema" is checked in order.
      if (root.getNodeName().indexOf("schema") < 0) {
        NodeList nodes = (doc.getChildNodes());
        if (nodes == null || nodes.getLength() < 1) {
          log.info("Unable to find schema node.");
          return null;
        }
        boolean found = false;
        for (int i = 0; i < nodes.getLength(); i++) {
          Node nd = nodes.item(i);
          if (nd.getNodeName().indexOf("schema") > -1) {
            root = nd;
            found = true;
            break;
          }
        }
        if (!found) {
          log.info("Unable to find schema node.");
          return null;
        }
      }
      
      // get name space alias for XSD (should be xsd: or xxx:)
      String alias = "";
      // Works out the schema prefix used to look up child elements. For example, root "xsd:schema"
      // gives "xsd:". An unprefixed root takes the prefix of its first child named like
      // "xs:element", giving "xs:". If neither is found, the prefix stays empty and unprefixed
      // names are searched.
      String rootName = root.getNodeName();
      int index = rootName.indexOf(":");
      if (index > -1)
        alias = rootName.substring(0,index)+":";
      else { // schema node has no prefix; take it from a child element
        ArrayList childs = XMLDOMParser.getRealChildNodes(root);
        if (childs != null) {
          for (int i = 0; i < childs.size(); i++) {
            Node child = (Node)childs.get(i);
            int idx = child.getNodeName().indexOf(":element"); 
            if (idx > -1) {
              alias = child.getNodeName().substring(0,idx+1);
              break;
            }
          }
        }
      }
      
      Vector nodes = WfsUtil.getChildNodes(root, alias+"element");
      String featType = null;
      if (nodes != null) {
        for (int i = 0; i < nodes.size(); i++) {
          Node child = (Node)nodes.get(i);
          String name = XMLDOMParser.getAttribute(child,"name");
          // The top-level element is matched against the feature name without its namespace
          // prefix, trimmed and case-insensitively. Its type then names the complexType that holds
          // the attribute list.
          if (name != null && name.trim().equalsIgnoreCase(this.name)) {
            String type = XMLDOMParser.getAttribute(child,"type");
            if (type != null) {
              featType = Util.normalize(type.trim());
              break;
            }
          }
        }
      }
      if (featType == null) {
        log.info("Unable to find feature type attribute.");
        return null;
      }
      nodes = WfsUtil.getChildNodes(root, alias+"complexType");
      Node featTypeNode = null;
      if (nodes != null) {
        for (int i = 0; i < nodes.size(); i++) {
          Node child = (Node)nodes.get(i);
          String type = XMLDOMParser.getAttribute(child,"name");
          if (type != null && type.trim().equalsIgnoreCase(featType)) {
            featTypeNode = child;
            break;
          }
        }
      }
      if (featTypeNode == null) {
        log.info("Unable to find feature node.");
        return null;
      }
      nodes = WfsUtil.getChildNodes(featTypeNode, alias+"complexContent");
      if (nodes == null)
        return null;
      // Only the first complexContent, extension and sequence are followed. If a lookup returns an
      // empty Vector, get(0) throws, and the outer catch turns that into a null result.
      Node cxcontent = (Node)nodes.get(0);
      nodes = WfsUtil.getChildNodes(cxcontent, alias+"extension");
      if (nodes == null) {
        log.info("Unable to find extension node.");
        return null;
      }
      Node extension = (Node)nodes.get(0);
      nodes = WfsUtil.getChildNodes(extension, alias+"sequence");
      if (nodes == null) {
        log.info("Unable to find sequence node.");
        return null;
      }
      Node sequence = (Node)nodes.get(0);
      nodes = WfsUtil.getChildNodes(sequence, alias+"element");
      if (nodes == null) {
        log.info("Unable to find element nodes.");
        return null;
      }
      for (int i = 0; i < nodes.size(); i++) {
        Node child = (Node)nodes.get(i);
        // some WFS server uses ref attribute to the element names
        // check for ref first
        String ref = XMLDOMParser.getAttribute(child,"ref");
        // For ref elements the ref is both key and value. Non-gml refs get a normalized key; refs
        // containing "gml:" keep the full prefixed name as key.
        if (ref != null) {
          if (ref.indexOf("gml:") == -1)
            output.put(Util.normalize(ref),ref);
          else
            output.put(ref,ref);
        }
        else {
          String name = XMLDOMParser.getAttribute(child,"name");
          if (name != null) {
            String type = XMLDOMParser.getAttribute(child,"type");
            if (type != null) {
              String attrType = Util.normalize(type.trim()); 
              output.put(name.trim(),attrType);
            } else {
              // An element with no type attribute may declare an anonymous simpleType. Its
              // restriction base is then taken as the attribute type.
              Vector cnodes = WfsUtil.getChildNodes(child, alias+"simpleType");
              if (cnodes != null) {
                Node sptypeNode = (Node)cnodes.get(0);
                cnodes = WfsUtil.getChildNodes(sptypeNode, alias+"restriction");
                if (cnodes != null) {
                  Node rttypeNode = (Node) cnodes.get(0);
                  type = XMLDOMParser.getAttribute(rttypeNode, "base");
                  if (type != null) {
                    String attrType = Util.normalize(type.trim());
                    output.put(name.trim(),attrType);
                  }
                }
              } else { // this is for mixed geometry feature type
                // An element with an anonymous complexType/choice lists alternative element refs.
                // These are joined with commas in document order, for example
                // "gml:Point,gml:Polygon".
                cnodes = WfsUtil.getChildNodes(child, alias+"complexType");
                if (cnodes != null) {
                  Node cplxnode = (Node)cnodes.get(0);
                  Vector choiceNodes = WfsUtil.getChildNodes(cplxnode, alias+"choice");
                  if (choiceNodes != null) {
                    Node chNode = (Node)choiceNodes.get(0);
                    NodeList elemsref = chNode.getChildNodes();
                    if (elemsref != null) {
                      String finalType = null;
                      for (int k = 0; k < elemsref.getLength(); k++) {
                        Node elemnd = elemsref.item(k);
                        // The choice node's children include text and other nodes, so only
                        // children whose normalized name is "element" are read. Refs that are
                        // empty after trimming are skipped.
                        if (Util.normalize(elemnd.getNodeName()).
                            equalsIgnoreCase("element")) {
                          String refType = XMLDOMParser.getAttribute(elemnd, "ref");
                          if (refType != null && refType.trim().length() > 0) {
                            if (finalType == null) {
                              if (refType.indexOf("gml:") == -1)
                                finalType = Util.normalize(refType.trim());
                              else
                                finalType = refType.trim();
                            } else {
                              if (refType.indexOf("gml:") == -1)
                                finalType += ","+Util.normalize(refType.trim());
                              else
                                finalType += ","+refType.trim();
                            }
                          }
                        }
                      }
                      // An element whose choice yields no usable refs is left out of the result.
                      if (finalType != null)
                        output.put(name.trim(), finalType);
                    }
                  }
                }
              }
            }
            // Nillable flags are recorded only for name-based elements, never for ref elements.
            // The table is created on first use and is never cleared here, so entries from earlier
            // reads stay.
            String nillable = XMLDOMParser.getAttribute(child,"nillable");
            if (nillable != null) {
              if (attributeNullable == null)
                attributeNullable = new Hashtable();
              attributeNullable.put(name.trim(), nillable);
            }
          }
        }
      }
      // May return an empty table if the sequence had elements but none gave a name and type.
      return output;
    }
    catch(Exception e)
    {
      log.info("Exception in processAttributeTypesRequest: "+e.getMessage());
      return null;
    }
  }
  
  /**
   * Get output formats
   * @return output formats
   */
  public String[] getOutputFormats() {
    // Returns null when empty, otherwise a new array copied from the list.
    if (outputFormats.size() == 0)
      return null;
    return outputFormats.toArray(new String[outputFormats.size()]);
  }
  
  /**
   * Add an output format
   * @param format
   */
  public void addOutputFormat(String format) {
    // Null and duplicate formats are ignored, so each format appears at most once.
    if (format == null || outputFormats.contains(format))
      return;
    outputFormats.add(format);
  }
  
  /**
   * Remove an output format
   * @param format
   */
  public void removeOutptutFormat(String format) {
    // Removes at most one entry. The add method already prevents duplicates.
    int indexToRemove = -1;
    if (format != null && outputFormats.size() > 0) {
      for (int i = 0; i < outputFormats.size(); i++) {
        if (outputFormats.get(i).equals(format)) {
          indexToRemove = i;
          break;
        }
      }
    }
    if (indexToRemove > -1)
      outputFormats.remove(indexToRemove);
  }
  
  /**
   * Get other supported SRS
   * @return other SRS
   */
  public String[] getOtherSRS() {
    // Returns null when empty, otherwise a new array copied from the list.
    if (otherSRS.size() == 0)
      return null;
    return otherSRS.toArray(new String[otherSRS.size()]);
  }
  
  /**
   * Add an other supported SRS
   * @param srs
   */
  public void addOtherSRS(String srs) {
    // Null and duplicate SRS names are ignored.
    if (srs == null || otherSRS.contains(srs))
      return;
    otherSRS.add(srs);
  }
  
  /**
   * Remove an other supported SRS
   * @param srs
   */
  public void removeOtherSRS(String srs) {
    if (srs != null && otherSRS.contains(srs))
      otherSRS.remove(srs);
  }
}
