/*
 * Fetches a WFS GetCapabilities document over HTTP GET or POST and decodes it into fields
 * describing the service, its request endpoints, result formats and feature types. A request can
 * be bounded by a timeout, in which case it runs on a worker thread. Both read methods call reset
 * first, so an instance only ever holds the result of its latest read. The requested version
 * chooses the decoder. For 1.0.0 the DOM is walked by hand through the private update helpers,
 * while 1.1.0 hands the text to the wfs110 Capabilities parser and copies its endpoints and
 * feature types across. Element names are compared through normalize, which drops any namespace
 * prefix, and with case ignored.
 */
package oracle.sdovis.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.wfs110.Capabilities;
import oracle.sdovis.util.wfs110.FeatureType;
import oracle.sdovis.util.wfs110.OutputFormats;
import oracle.sdovis.util.wfs110.WGS84BoundingBox;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Get WFS Capabilities
*/
public class WfsCapabilities {

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Request version. It is sent in the query or body and also selects the decoder. The 1.0.0
   * decoder then overwrites it with the document's own version attribute.
   */
  private String version = "1.0.0";
  /**
   * Taken from the root updateSequence attribute. It stays 0 when that attribute is absent, and is
   * set to 0 when the attribute is not an integer.
   */
  private int updateSequence = 0; 
  /**
   * Maps a declaration name such as "xmlns:ogc" to its namespace URI. It is seeded with three
   * defaults, which any declarations found in the document overwrite.
   */
  private Hashtable xmlnsValues = new Hashtable();

  private String serviceName = null;
  private String serviceTitle = null;
  private String serviceAbstract = null;
  private String serviceKeywords = null;
  private String serviceOnlineResource = null;
  private String serviceFees = null;
  private String serviceAccessConstraints = null;

  /**
   * Endpoint pairs for each WFS request. The 1.1.0 decoder sets only the GetCapabilities,
   * DescribeFeatureType and GetFeature pairs, so the rest stay null after a 1.1.0 read.
   */
  private String getCapabilities_getURL = null;
  private String getCapabilities_postURL = null;
  private String describeFeatureType_getURL = null;
  private String describeFeatureType_postURL = null;
  private String getFeature_getURL = null;
  private String getFeature_postURL = null;
  private String getFeatureWithLock_getURL = null;
  private String getFeatureWithLock_postURL = null;
  private String transaction_getURL = null;
  private String transaction_postURL = null;
  private String lockFeature_getURL = null;
  private String lockFeature_postURL = null;
  /**
   * Class-level result formats, read only by the 1.0.0 path from the GetFeature and
   * GetFeatureWithLock request elements.
   */
  private ArrayList featureFormats = new ArrayList();
  private ArrayList featurewithlockFormats  = new ArrayList();

  /**
   * Element names found under FeatureTypeList/Operations, with any prefix kept.
   */
  private ArrayList serviceOperations = new ArrayList();
  private Vector    featureTypes      = new Vector();
  private ArrayList spatialOperators = new ArrayList();
  private ArrayList logicalOperators = new ArrayList();
  private ArrayList comparisonOperators = new ArrayList();
  private ArrayList arithmeticOperators = new ArrayList();

  /**
   * Seeds the same three default namespaces that reset restores.
   */
  public WfsCapabilities(){
        
    xmlnsValues.put("xmlns","http://www.opengis.net/wfs");
    xmlnsValues.put("xmlns:wfs","http://www.opengis.net/wfs");
    xmlnsValues.put("xmlns:ogc","http://www.opengis.net/ogc");
  }

  /**
   * Lists are cleared in place, so any list a getter returned earlier is emptied as well.
   * xmlnsValues, by contrast, is replaced with a new table.
   */
  public void reset(){
    version = "1.0.0";
    updateSequence = 0; 
    xmlnsValues = new Hashtable();

    xmlnsValues.put("xmlns","http://www.opengis.net/wfs");
    xmlnsValues.put("xmlns:wfs","http://www.opengis.net/wfs");
    xmlnsValues.put("xmlns:ogc","http://www.opengis.net/ogc");

    serviceName = null;
    serviceTitle = null;
    serviceAbstract = null;
    serviceKeywords = null;
    serviceOnlineResource = null;
    serviceFees = null;
    serviceAccessConstraints = null;

    getCapabilities_getURL = null;
    getCapabilities_postURL = null;
    describeFeatureType_getURL = null;
    describeFeatureType_postURL = null;
    getFeature_getURL = null;
    getFeature_postURL = null;
    getFeatureWithLock_getURL = null;
    getFeatureWithLock_postURL = null;
    transaction_getURL = null;
    transaction_postURL = null;
    lockFeature_getURL = null;
    lockFeature_postURL = null;
  
    featureFormats.clear();
    featurewithlockFormats.clear();
 
    serviceOperations.clear();
    featureTypes.clear();
    spatialOperators.clear();
    logicalOperators.clear();
    comparisonOperators.clear();
    arithmeticOperators.clear();
  }

  /**
   * Returns true only if the request completes and the response decodes. A blank url, an I/O
   * error, a timeout, or a version other than 1.0.0 or 1.1.0 all give false.
   */
  public boolean readUsingHttpGet(String url, 
                                  long timeout, 
                                  String wfsVersion){

    // Reset runs before the url check, so even an early false return leaves the object emptied. A
    // null wfsVersion keeps the default 1.0.0.
    reset();
    
    if(wfsVersion != null)
      version = wfsVersion;
    
    if(url == null || url.trim().length() == 0)
      return false;
    
    String getreq = url.trim();
    // Appends a separator before the parameters. "host/wfs" becomes "host/wfs?", "host/wfs?map=a"
    // becomes "host/wfs?map=a&", and urls already ending in "?" or "&" are left as they are.
    if(getreq.lastIndexOf('?') > -1){
      if(!getreq.endsWith("?") && !getreq.endsWith("&"))
        getreq += "&";
    }
    else{
      if(!getreq.endsWith("&"))
        getreq += "?";
    }

    // With version 1.1.0 the tail reads "VERSION=1.1.0&SERVICE=WFS&REQUEST=GetCapabilities".
    getreq += "VERSION=" + version + "&SERVICE=WFS&REQUEST=GetCapabilities";
    log.info("GetCapabilities request: " + getreq);

    String result = "";
    try{
      // A zero or negative timeout makes a blocking call on the calling thread.
      if(timeout <= 0){
        result = Util.issueHttpGetRequest(getreq);
      }
      else{
        // run the request in a thread so it can be abandoned after the timeout
        HttpGetThread getThread = new HttpGetThread(getreq,null);
        getThread.start();
        getThread.checkTimeout(timeout);
        // Whatever the thread has not finished by the time checkTimeout returns counts as failure.
        // Its stored exception is logged if there is one; otherwise a timeout is logged.
        if(!getThread.isCompleted()){
          Exception ex = getThread.getException();
          if(ex == null)
            log.warning("Request timeout.");
          else
            log.warning(ex.getMessage());
          getThread = null;
          return false;
        }
        result = getThread.getResponse();
      }
    }
    catch(IOException e){
      log.severe("GetCapabilities using Http Get failed: " + e.getMessage());
      return false;
    }

    return decodeCapabilities(result);
  }

  /**
   * Unlike the GET variant, the url is used unchanged and the request parameters travel in a small
   * XML body.
   */
  public boolean readUsingHttpPost(String url, 
                                   long timeout, 
                                   String wfsVersion){
    
    reset();
    
    if(wfsVersion != null)
      version = wfsVersion;
    
    if(url == null || url.trim().length() == 0)
      return false;
    
    String postreq = url.trim();
    // With version 1.1.0 the body is a single GetCapabilities element carrying service="WFS",
    // version="1.1.0" and the WFS namespace.
    String xml = "<?xml version=\"1.0\" ?>\n" +
                 "<GetCapabilities\n" +
                 "   service=\"WFS\"\n" +
                 "   version=\"" + version + "\"\n" +
                 "   xmlns=\"http://www.opengis.net/wfs\" />";

    log.info("Request: " + xml);
    String result = "";
    try{
      if(timeout <= 0){
        HttpConnection hurl = new HttpConnection();
        hurl.connect(postreq);
        hurl.sendXMLRequest("",xml);
        result = hurl.getXMLResponse();
      }
      else{
        // run the request in a thread so it can be abandoned after the timeout
        HttpPostThread postThread = new HttpPostThread(postreq,xml,null);
        postThread.start();
        postThread.checkTimeout(timeout);
        if(!postThread.isCompleted()){
          Exception ex = postThread.getException();
          if(ex == null)
            log.warning("Request timeout.");
          else
            log.warning(ex.getMessage());
          postThread = null;
          return false;
        }
        result = postThread.getResponse();
      }
    }
    catch(Exception e){
      log.severe("GetCapabilities using Http Post failed: " + e.getMessage());
      return false;
    }
    return decodeCapabilities(result);
  }

  private boolean decodeCapabilities(String result){


    // The full response is logged only at the finest level.
    log.finest("Capabilities XML: \n" + result);

    // Versions are matched exactly, so a value such as "1.1" or "2.0.0" makes the read return
    // false without parsing anything.
    if(version.equals("1.0.0"))
      return decodeCapabilities100(result);
    else if(version.equals("1.1.0"))
      return decodeCapabilities110(result);
    else
      return false;
  }

   /**
    * Returns false if parsing fails or no WFS_Capabilities element exists. Any exception after
    * that point also gives false, but fields already filled stay set.
    */
   private boolean decodeCapabilities100(String result){

    if(result == null)
      return false;

    try{

      XMLDOMParser parser = new XMLDOMParser();
      if(!parser.parse(result)){
        log.severe("Unable to parse capabilities request");
        return false;
      }

      Document doc = parser.getDocument();
      // The document's first child can be a comment or processing instruction rather than the
      // element, hence the fallback search by tag name. That search matches the full tag name,
      // prefix included.
      Node root = doc.getFirstChild();
      if(root == null){
        log.severe("Invalid XML response for GetCapabilities. Root node not found.");
        return false;
      }

      if(!normalize(root.getNodeName()).equalsIgnoreCase("WFS_Capabilities")){
        NodeList nl = doc.getElementsByTagName("WFS_Capabilities");
        if(nl == null || nl.getLength() <= 0){
          log.info("WFS_Capabilities node not found.");
          return false;
        }
        else
          root = nl.item(0);
      }

      // A version other than 1.0.0 is only logged. Decoding continues and the field takes the
      // document's value.
      String value = XMLDOMParser.getAttribute(root,"version");
      if(value != null && value.trim().length() > 0){
        if(!value.trim().equalsIgnoreCase("1.0.0"))
          log.info("Unsupported capabilities version: " + value.trim());

        // do not confuse the request version and the capabilities document version!
        version = value.trim();
      }

      value = XMLDOMParser.getAttribute(root,"updateSequence");
      if(value != null && value.trim().length() > 0){
        try{
          int seq = Integer.parseInt(value.trim());
          updateSequence = seq; 
        }
        catch(Exception e){
          updateSequence = 0;
        }
      }

      // Namespace declarations on the root override the seeded defaults for the same keys.
      value = XMLDOMParser.getAttribute(root,"xmlns");
      if(value != null && value.trim().length() > 0)
        xmlnsValues.put("xmlns", value.trim());

      value = XMLDOMParser.getAttribute(root,"xmlns:wfs");
      if(value != null && value.trim().length() > 0)
        xmlnsValues.put("xmlns:wfs", value.trim());
      
      value = XMLDOMParser.getAttribute(root,"xmlns:ogc");
      if(value != null && value.trim().length() > 0)
        xmlnsValues.put("xmlns:ogc", value.trim());
      
      // Only direct children of the root are examined. Unrecognised elements and text nodes fall
      // through every branch.
      NodeList capNodes = root.getChildNodes();
      if(capNodes == null)
        return true;
      
      for(int j = 0; j<capNodes.getLength(); j++){
        Node node = capNodes.item(j);
        if(normalize(node.getNodeName()).equalsIgnoreCase("Service")){
          updateServiceParameters(node);
        }
        else if(normalize(node.getNodeName()).equalsIgnoreCase("Capability")){
          updateCapabilityParameters(parser,node);
        }
        else if(normalize(node.getNodeName()).equalsIgnoreCase("FeatureTypeList")){
          // Each feature type with an alias but no URL takes the root's matching declaration, and
          // the table records it under "xmlns:" plus the alias. For example, a Name of
          // "topp:states" with xmlns:topp declared on the root stores that URI for both the
          // feature type and key "xmlns:topp".
          updateFeatureTypeParameters(parser,node);
          
          /* capture the namespace url of each feature type alias */
          for(int i = 0; i<featureTypes.size(); i++){
            WfsFeatureType wft = (WfsFeatureType)featureTypes.get(i);
            if(wft.getNameSpaceAlias() != null){
              String alias = wft.getNameSpaceAlias();
              
              if(wft.getNameSpaceAliasURL() == null){
                value = XMLDOMParser.getAttribute(root,"xmlns:"+alias);
                if(value != null && value.trim().length() > 0){
                  wft.setNameSpaceAliasURL(value.trim());
                  xmlnsValues.put("xmlns:"+alias, value.trim());
                }
              }
              else 
                xmlnsValues.put("xmlns:"+alias, wft.getNameSpaceAliasURL());
            }
          }
          
        }
      } 
    }
    catch(Exception e){
      log.severe("Decode GetCapabilities  1.0.0 failed: " + e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Service metadata, operation lists and the class-level format lists are not filled here. An
   * exception after some feature types were added leaves those entries in place.
   */
  private boolean decodeCapabilities110(String result){
    
    if(result == null){
      log.severe("Capabilities XML is null.");
      return false;
    }

    Capabilities cap = new Capabilities();

    try{

      cap.parseCapabilities(result);
      
      // capture the namespaces declared in the document
      String[] xmlnskeys = cap.getXmlNameSpaceKeys();
      // Copies every namespace declaration the parser reports, overwriting defaults with the same
      // key.
      if(xmlnskeys != null && xmlnskeys.length > 0){
        for(int i = 0; i<xmlnskeys.length; i++)
          xmlnsValues.put(xmlnskeys[i],cap.getXmlNameSpace(xmlnskeys[i]));
      }
 

      /////
      //update the request urls
      getCapabilities_getURL = cap.getGETURLforGetCapabilities();
      getCapabilities_postURL = cap.getPOSTURLforGetCapabilities();
      describeFeatureType_getURL = cap.getGETURLforDescribeFeatureType();
      describeFeatureType_postURL = cap.getPOSTURLforDescribeFeatureType();
      getFeature_getURL = cap.getGETURLforGetFeature();
      getFeature_postURL = cap.getPOSTURLforGetFeature();

      /////
      // and update the feature types
      FeatureType[] ftypes = cap.getFeatures();
      if(ftypes != null && ftypes.length > 0){

        for(int i = 0; i<ftypes.length; i++){
         
          // Each parsed FeatureType becomes a WfsFeatureType. Its SRS is the type's default SRS.
          WfsFeatureType ft = new WfsFeatureType();
          
          ft.setName(ftypes[i].getName());
          ft.setTitle(ftypes[i].getTitle());
          ft.setNameSpaceAlias(ftypes[i].getNamespaceAliasName());
          ft.setNameSpaceAliasURL(ftypes[i].getNamespaceURL());
          ft.setSRS(ftypes[i].getDefaultSRS());

          WGS84BoundingBox llbox = ftypes[i].getWGS84BoundingBox();
          if(llbox != null){
            // The box is stored in the order minx, miny, maxx, maxy, the same order the 1.0.0 path
            // uses for LatLongBoundingBox.
            double[] mbr = new double[4];
            mbr[0] = llbox.getLowerCorner().getX();
            mbr[1] = llbox.getLowerCorner().getY();
            mbr[2] = llbox.getUpperCorner().getX();
            mbr[3] = llbox.getUpperCorner().getY();
            ft.setLatLongBoundingBox(mbr);
          }

          OutputFormats outf = ftypes[i].getOutputFormats();
          // Output formats are kept per feature type here rather than in featureFormats.
          if(outf != null && outf.getFormats() != null){
            String[] formats = outf.getFormats();
            for(int j= 0; j<formats.length; j++)
              ft.addOutputFormat(formats[j]); 
          }
          
          featureTypes.add(ft);
        }
      }
    }
    catch(Exception e){
      log.severe("Decode GetCapabilities  1.1.0 failed: " + e.getMessage());
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /*
   * READ-ONLY FUNCTIONS for class members
   */
  public String getVersion(){ return version; }
  public int getUpdateSequence(){ return updateSequence; }
  public String getServiceName(){ return serviceName; }
  public String getServiceTitle(){ return serviceTitle; }
  public String getServiceAbstract(){ return serviceAbstract; }
  public String getServiceKeywords(){ return serviceKeywords; }
  public String getServiceOnlineResource(){ return serviceOnlineResource; }
  public String getServiceFees(){ return serviceFees; }
  public String getServiceAccessConstraints(){ return serviceAccessConstraints; }
  public String getCapabilitiesGetURL(){ return getCapabilities_getURL; }
  public String getCapabilitiesPostURL(){ return getCapabilities_postURL; }
  public String describeFeatureTypeGetURL(){ return describeFeatureType_getURL; }
  public String describeFeatureTypePostURL(){ return describeFeatureType_postURL; }
  public String getFeatureGetURL(){ return getFeature_getURL; }
  public String getFeaturePostURL(){ return getFeature_postURL; }
  public String getFeatureWithLockGetURL(){ return getFeatureWithLock_getURL; }
  public String getFeatureWithLockPostURL(){ return getFeatureWithLock_postURL; }
  public String getTransactionGetURL(){ return transaction_getURL; }
  public String getTransactionPostURL(){ return transaction_postURL; }
  public String getLockFeatureGetURL(){ return lockFeature_getURL; }
  public String getLocFeaturePostURL(){ return lockFeature_postURL; }
  /**
   * These getters return the live internal lists, which the next reset clears.
   */
  public ArrayList getFeatureFormat(){ return featureFormats; }
  public ArrayList getFeatureWithLockFormat(){ return featurewithlockFormats; }
  public ArrayList getServiceOperations(){ return serviceOperations; }
  public WfsFeatureType[] getFeatureTypesAsArray(){ 
    // Returns null rather than an empty array when no feature types were read.
    if(featureTypes.size() <= 0)
      return null;

    return (WfsFeatureType[])featureTypes.toArray(new WfsFeatureType[featureTypes.size()]); 
  } 
  /**
   * Returns the internal Vector itself, so changes made by a caller affect later lookups through
   * getFeatureType.
   */
  public Vector getFeatureTypes(){ 
    return featureTypes;
  }
  
  public ArrayList getSpatialOperators(){ return spatialOperators; }
  public ArrayList getLogicalOperators(){ return logicalOperators; }
  public ArrayList getComparisonOperators(){ return comparisonOperators; }
  public ArrayList getArithmeticOperators(){ return arithmeticOperators; }

  //--------------------------------------
  // Internal functions
  //--------------------------------------

  private void updateServiceParameters(Node serviceNode){

    if(serviceNode == null)
      return;

    // For each child, the text of its first child node is used, trimmed. A child with no content
    // yields "", so a present but empty element sets its field to "" rather than null.
    NodeList serviceNodes = serviceNode.getChildNodes();
    if(serviceNodes != null){
      for(int j = 0; j<serviceNodes.getLength(); j++){
        Node child = serviceNodes.item(j);

        Node value1 = child.getFirstChild();
        String valueString = "";
        if(value1 != null)
          valueString = value1.getNodeValue().trim();

        if(normalize(child.getNodeName()).equalsIgnoreCase("Name")){
          serviceName = valueString;
        }
        else if(normalize(child.getNodeName()).equalsIgnoreCase("Title")){
          serviceTitle = valueString;
        }
        else if(normalize(child.getNodeName()).equalsIgnoreCase("Abstract")){
          serviceAbstract = valueString;
        }
        else if(normalize(child.getNodeName()).equalsIgnoreCase("Keywords")){
          serviceKeywords = valueString;
        }
        else if(normalize(child.getNodeName()).equalsIgnoreCase("OnlineResource")){
          serviceOnlineResource = valueString;
        }
        else if(normalize(child.getNodeName()).equalsIgnoreCase("Fees")){
          serviceFees = valueString;
        }
        else if(normalize(child.getNodeName()).equalsIgnoreCase("AccessConstraints")){
          serviceAccessConstraints = valueString;
        }
      }
    }
  }

  /**
   * Handles only the first Request element under Capability because of the return at the end of
   * the loop body. For each known request type, it records endpoints and, for the two feature
   * requests, result formats.
   */
  private void updateCapabilityParameters(XMLDOMParser parser,
                                          Node capabilityNode){

    if(parser == null || capabilityNode == null)
      return;

    NodeList capabilityNodes = capabilityNode.getChildNodes();
    if(capabilityNodes == null)
      return;

    for(int k=0; k<capabilityNodes.getLength(); k++){
      Node child = capabilityNodes.item(k);
      
      if(!normalize(child.getNodeName()).equalsIgnoreCase("Request")) 
        continue;

      NodeList reqtypes = child.getChildNodes();
      for(int i = 0; i<reqtypes.getLength(); i++){
        Node reqtype = reqtypes.item(i);
            
        if(normalize(reqtype.getNodeName()).equalsIgnoreCase("GetCapabilities")){
          String[] res = getHttpAddresses(parser,reqtype);
          if(res != null){
            getCapabilities_getURL = res[0];
            getCapabilities_postURL = res[1];
          }
        }
        else if(normalize(reqtype.getNodeName()).equalsIgnoreCase("DescribeFeatureType")){
          String[] res = getHttpAddresses(parser,reqtype);
          if(res != null){
            describeFeatureType_getURL = res[0];
            describeFeatureType_postURL = res[1];
          }
        }
        else if(normalize(reqtype.getNodeName()).equalsIgnoreCase("GetFeature")){
          String[] res = getHttpAddresses(parser,reqtype);
          if(res != null){
            getFeature_getURL = res[0];
            getFeature_postURL = res[1];
          }
          
          // The format list is cleared even when no ResultFormat is found, so the last GetFeature
          // element seen decides its contents.
          String[] formats = getResultFormats(reqtype);
          featureFormats.clear();
          if(formats != null){
            for(int j = 0; j<formats.length; j++)
              featureFormats.add(formats[j]);
          }
        }
        else if(normalize(reqtype.getNodeName()).equalsIgnoreCase("GetFeatureWithLock")){
          String[] res = getHttpAddresses(parser,reqtype);
          if(res != null){
            getFeatureWithLock_getURL = res[0];
            getFeatureWithLock_postURL = res[1];
          }
          
          String[] formats = getResultFormats(reqtype);
          featurewithlockFormats.clear();
          if(formats != null){
            for(int j = 0; j<formats.length; j++)
              featurewithlockFormats.add(formats[j]);
          }
        }
        else if(normalize(reqtype.getNodeName()).equalsIgnoreCase("Transaction")){
          String[] res = getHttpAddresses(parser,reqtype);
          if(res != null){
            transaction_getURL = res[0];
            transaction_postURL = res[1];
          }
        }
        else if(normalize(reqtype.getNodeName()).equalsIgnoreCase("LockFeature")){
          String[] res = getHttpAddresses(parser,reqtype);
          if(res != null){
            lockFeature_getURL = res[0];
            lockFeature_postURL = res[1];
          }
        }
      }

      // Stops after the first Request element, so any later Request siblings are ignored.
      return;
    } 
  }

  /**
   * Collects the onlineResource attributes of DCPType/HTTP/Get and Post into {get, post}, with
   * later matches overwriting earlier ones. The array is returned even when nothing was found, so
   * the caller can overwrite an endpoint field with null.
   */
  private String[] getHttpAddresses(XMLDOMParser parser, Node parent){

    if(parent == null || parser == null)
      return null;

    NodeList dcpnodes = parent.getChildNodes();
    if(dcpnodes == null)
      return null;

    String[] result = new String[2];
    result[0] = null;
    result[1] = null;

    for(int k = 0; k<dcpnodes.getLength(); k++){
      Node child = dcpnodes.item(k);

      if(normalize(child.getNodeName()).equalsIgnoreCase("DCPType")){

        NodeList httpnodes = child.getChildNodes();
        if(httpnodes == null)
          continue;

        for(int i = 0; i<httpnodes.getLength(); i++){
          Node hchild = httpnodes.item(i);
          
          if(normalize(hchild.getNodeName()).equalsIgnoreCase("HTTP")){
            NodeList httpchildren = hchild.getChildNodes();
            if(httpchildren == null)
              continue;

            for(int j = 0; j<httpchildren.getLength(); j++){
              Node op = httpchildren.item(j);
              if(normalize(op.getNodeName()).equalsIgnoreCase("Get")){
                String get = XMLDOMParser.getAttribute(op,"onlineResource");
                if(get != null)
                  result[0] = get;
              }
              else if(normalize(op.getNodeName()).equalsIgnoreCase("Post")){
                String post = XMLDOMParser.getAttribute(op,"onlineResource");
                if(post != null)
                  result[1] = post;
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Format names are element names, not text. For example, a ResultFormat containing a GML2
   * element yields "GML2", and a prefixed child keeps its prefix. The break means only the first
   * ResultFormat element is read. The method returns null when no format is found.
   */
  private String[] getResultFormats(Node featureNode){

    if(featureNode == null)
      return null;

    ArrayList formats = new ArrayList();
    NodeList fNodes = featureNode.getChildNodes();
    if(fNodes != null){

      for(int j = 0; j<fNodes.getLength(); j++){
        Node fn = fNodes.item(j);

        if(normalize(fn.getNodeName()).equalsIgnoreCase("ResultFormat")){

          NodeList frNodes = fn.getChildNodes();
          if(frNodes != null){
            for(int i = 0; i<frNodes.getLength(); i++){
              Node frNode = frNodes.item(i);
              String format = frNode.getNodeName();
              // Whitespace between elements appears as "#text" nodes, which are skipped.
              if(format != null && format.trim().length() > 0 && 
                 !format.trim().equalsIgnoreCase("#text"))
                formats.add(format.trim());
            }
            break;
          }// frNodes
        } 
      }
    }//fNodes
    
    if(formats.size() == 0){
      formats = null;
      return null;
    }

    return (String[])formats.toArray(new String[formats.size()]);
  }

  private void updateFeatureTypeParameters(XMLDOMParser parser,
                                           Node featuretypelistNode){

    if(parser == null || featuretypelistNode == null)
      return;

    // Any node other than FeatureTypeList is ignored. The list is cleared only after this check,
    // so types from a second FeatureTypeList element replace those of the first.
    if(!normalize(featuretypelistNode.getNodeName()).equalsIgnoreCase("FeatureTypeList"))
      return;
    
    featureTypes.clear();

    NodeList featureNodes = featuretypelistNode.getChildNodes();
    if(featureNodes == null)
      return;

    for(int k = 0; k < featureNodes.getLength(); k++){
      Node child = featureNodes.item(k);
      
      if(normalize(child.getNodeName()).equalsIgnoreCase("Operations")){
        serviceOperations.clear();
        NodeList opNodes = child.getChildNodes();
        if(opNodes != null){
          for(int j = 0; j<opNodes.getLength(); j++){
            Node op = opNodes.item(j);
            // Operation names are taken from child element names such as Query or Insert, skipping
            // text nodes.
            String opName = op.getNodeName();
            if(opName != null && opName.trim().length() > 0 &&
               !opName.trim().equalsIgnoreCase("#text"))
              serviceOperations.add(opName.trim());
          }
        }
      }
      else if(normalize(child.getNodeName()).equalsIgnoreCase("FeatureType")){

        WfsFeatureType featType = new WfsFeatureType();
        NodeList ftypes = child.getChildNodes();
        for(int i = 0; i < ftypes.getLength(); i++){
          Node ftype = ftypes.item(i);
          Node value = ftype.getFirstChild();
            
          if(normalize(ftype.getNodeName()).equalsIgnoreCase("Name")){
            if(value != null){
              // Splits at the first colon, so "topp:states" gives alias "topp" and name "states".
              // A URL declared on the Name element itself is picked up here.
              String ndvalue = value.getNodeValue().trim();
              int index = ndvalue.indexOf(":");
              if(index > -1){

                featType.setNameSpaceAlias(ndvalue.substring(0,index));
                featType.setName(ndvalue.substring(index+1,ndvalue.length()));
                
                String nspUrl = XMLDOMParser.getAttribute(ftype,"xmlns:" + ndvalue.substring(0,index));
                if(nspUrl != null && nspUrl.trim().length() > 0)
                  featType.setNameSpaceAliasURL(nspUrl.trim()); 
              }
              else{
                featType.setName(ndvalue); 
              }
            }
          }
          else if(normalize(ftype.getNodeName()).equalsIgnoreCase("Title")){
            if(value != null)
              featType.setTitle(value.getNodeValue().trim());
          }
          else if(normalize(ftype.getNodeName()).equalsIgnoreCase("Abstract")){
            if(value != null)
              featType.setAbstract(value.getNodeValue().trim());
          }
          else if(normalize(ftype.getNodeName()).equalsIgnoreCase("Keywords")){
            if(value != null)
              featType.setKeywords(value.getNodeValue().trim());
          }
          else if(normalize(ftype.getNodeName()).equalsIgnoreCase("SRS")){
            if(value != null)
              featType.setSRS(value.getNodeValue().trim());
          }
          else if(normalize(ftype.getNodeName()).equalsIgnoreCase("LatLongBoundingBox")){
            // All four attributes must be present and numeric. Otherwise no box is set, and the
            // exception is swallowed.
            String minx = XMLDOMParser.getAttribute(ftype,"minx");
            String miny = XMLDOMParser.getAttribute(ftype,"miny");
            String maxx = XMLDOMParser.getAttribute(ftype,"maxx");
            String maxy = XMLDOMParser.getAttribute(ftype,"maxy");
            
            if(minx != null && miny != null &&
               maxx != null && maxy != null){

              double[] latlong = new double[4];
              try{
                latlong[0] = Double.parseDouble(minx);
                latlong[1] = Double.parseDouble(miny);
                latlong[2] = Double.parseDouble(maxx);
                latlong[3] = Double.parseDouble(maxy);
                featType.setLatLongBoundingBox(latlong);
              }
              catch(Exception e){
                latlong = null;
              }
            }
          }
          else if(normalize(ftype.getNodeName()).equalsIgnoreCase("MetadataURL")){
            String mdtype = XMLDOMParser.getAttribute(ftype,"type");
            if(mdtype != null && mdtype.trim().length() > 0)
              featType.setMetadataType(mdtype.trim());

            String format = XMLDOMParser.getAttribute(ftype,"format");
            if(format != null && format.trim().length() > 0)
              featType.setMetadataFormat(format.trim());

            // The text inside MetadataURL is taken as the URL, alongside its type and format
            // attributes.
            Node urlvalue = ftype.getFirstChild();
            if(urlvalue != null)
              featType.setMetadataURL(urlvalue.getNodeValue().trim());
          }
        }

        // Namespace declarations on the FeatureType element are read after the one on Name, so
        // they win when both are present.
        if(featType.getNameSpaceAlias() != null){
          
          String xmlns = XMLDOMParser.getAttribute(child,"xmlns");
          if(xmlns != null && xmlns.trim().length() > 0)
            featType.setXMLNameSpace(xmlns.trim());
          
          String nsurl = XMLDOMParser.getAttribute(child, "xmlns:" + featType.getNameSpaceAlias());
          if(nsurl != null && nsurl.trim().length() > 0)
            featType.setNameSpaceAliasURL(nsurl.trim());
        }

        // The entry is appended even when no Name child was found, leaving its name null.
        featureTypes.add(featType);
      }//child
    }
  }

  /**
   * Drops everything up to and including the first colon, so "wfs:Service" becomes "Service" and
   * "Service" is unchanged.
   */
  public String normalize(String nodeName){
    if(nodeName == null)
      return null; 

    if(nodeName.indexOf(":") >= 0)
      return nodeName.substring(nodeName.indexOf(":")+1);

    return nodeName;
  }

  /**
   * Get the WfsFeatureType for this feature
   * @param feature Feature name
   * @return Returns WfsFeatureType for this feature
   */
  public WfsFeatureType getFeatureType(String feature){
    // Returns the first entry whose stored name equals the argument, ignoring case, so "STATES"
    // finds "states". The alias plays no part in the match.
    if(feature == null || featureTypes.size() < 1)
      return null;

    for(int i = 0; i<featureTypes.size(); i++){
      WfsFeatureType wft = (WfsFeatureType)featureTypes.get(i);
      if(wft.getName() != null && wft.getName().equalsIgnoreCase(feature))
        return wft;
    }

    return null;
  }

  /* 
   * Get xmlns value based on xmlns value passed [ e.g., xmlns or xmlns:wfs etc.]
   * @param xmlns String xmlns
   * @return String xmlns value
   */
  public String getXmlNameSpace(String xmlns){
    // The key is the full declaration name, such as "xmlns" or "xmlns:ogc". Unknown keys return
    // null.
    if( xmlns == null)
      return null;
    
    return (String)xmlnsValues.get(xmlns);
  } 
}
