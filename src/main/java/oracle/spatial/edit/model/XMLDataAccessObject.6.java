package oracle.spatial.edit.model;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.XMLUtil;
import oracle.sdovis.util.GMLGeometryUtils;
import oracle.sdovis.util.HttpConnection;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data access that sends each operation to the server as an edit_request XML document over
 * HttpConnection. It reads the answer from /edit_response/<tag>, where the success attribute
 * decides between reading the result and reading the error child.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject {
  /** Holds a reference to the current connection */
  private HttpConnection conn                    = null;

  @Override
  public boolean goToWorkspace(WorkSpace workspace) throws Exception {
     return true;
  }

  @Override
  public long getNetworkMaxId(String network,String netEntity) throws Exception, MDSException {
      String requestTag   ="get_network_entity_max_id";
      Hashtable<String, String> reqAttrs  = new Hashtable<String, String>(2);
      reqAttrs.put("network",network);
      reqAttrs.put("entity",netEntity);
      String request      = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response     = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc     = parse(response);
      String status       = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      // Success is compared case-insensitively. Any other value, including false, goes to the
      // error handling below.
      if(status.equalsIgnoreCase("true")){
          XMLNode  reqNode= (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag);
          XMLNode nvNode  = (XMLNode)reqNode.selectSingleNode("value");
          // A successful response without a value element is reported as an error, not as zero.
          if(nvNode!=null){
              try {
                  // Non-numeric text is rethrown as a plain Exception carrying the
                  // NumberFormatException message.
                  long val  = Long.parseLong(nvNode.getTextContent());
                  return val;                  
              }catch(NumberFormatException ex){
                  ex.printStackTrace();
                  throw new Exception(ex.getMessage());
              }              
          }
          throw new Exception("value returned null");
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        // If this returns without throwing, the generic failure below is still thrown.
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");        
  }

  @Override
  public boolean dataTableExists(String table) throws Exception{
     return true;
  }

  @Override
  public long getRecordCount(String table, String whereClause) throws Exception {
     return 1;
  }

  @Override
  public boolean topoFacesHaveMismatchOfFeatures(String topoModel, long faceLeft, long faceRight) throws Exception {
     return true;
  }

  @Override
  public boolean topoEdgesHaveMismatchOfFeatures(String topoModel, long firstEdge, long secondEdge) throws Exception {
     return true;
  }

  @Override
  public boolean tableHasAttributeWithValue(String table, String attr, String value, String workspace) throws Exception, MDSException {
      String requestTag       = "table_value_exists";
      Hashtable<String, String> reqAttrs  = new Hashtable<String, String>(3);
      reqAttrs.put("table",table);
      reqAttrs.put("column",attr);
      reqAttrs.put("value",value);
      // Workspace is sent only when given.
      if(workspace!=null){
          reqAttrs.put("workspace",workspace);
      }
      String request    = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response   = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc   = parse(response);
      String status     = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          String tableVal = doc.selectSingleNode("/edit_response/"+requestTag).getTextContent();
          // Only the text "true", in any case, counts as existing; any other text gives false.
          boolean exists="true".equalsIgnoreCase(tableVal);
          return exists;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");        
  }

  /**
   * Parse an xml string and returns an XMLDocument object
   * @param text String
   * @return XMLDocument
   * @throws Exception
   */
  private XMLDocument parse(String text) throws Exception{
      DOMParser parser    =new DOMParser();
      // Validation mode 0 and dropped whitespace mean text lookups see only the server's data
      // nodes.
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      XMLDocument doc     = null;
      StringReader reader = new StringReader(text);
      try{
      parser.parse(reader);
          doc = parser.getDocument();
      } catch (Exception ex) {
           // The parser's own message is replaced, so the cause of a malformed response is not
           // passed on.
           throw new Exception("Could not parse server response.");
      }finally{
          // The reader is closed whether or not parsing succeeded.
          reader.close();
      }
      return doc;
  }

  /**
   * Create a specific request by type
   * @param type String
   * @param includeSessionName boolean
   * @param attrs Hashtable<String, String>
   * @param xmlChild StringBuilder
   * @return String
   */
  private String createGenericRequest(String type,boolean includeSessionName, Hashtable<String, String> attrs, StringBuilder xmlChild){
    // With a null or empty xmlChild the request element is self-closing. Otherwise xmlChild is
    // copied between its open and close tags.
    StringBuilder request=new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
    request.append("<edit_request>\n");
    request.append("\t<" + type);
    // A missing property is escaped from String.valueOf(null), so the attribute carries the text
    // "null".
    request.append(" data_source=\"" + escapeXml(dataSource.getConnectionProperties().getProperty("dataSource")) + "\"");
    request.append(" editor=\"" + escapeXml(dataSource.getConnectionProperties().getProperty("editor")) + "\"");
    if(includeSessionName){
        request.append(" session_name=\"" + escapeXml(props.getProperty("sessionName")) + "\"");
    }
    if(attrs!=null &&  attrs.size() > 0){
        // Hashtable enumeration order is unspecified, so attribute order in the request varies
        // between calls.
        Enumeration keys=attrs.keys();
        while(keys.hasMoreElements()){
            String key=(String)keys.nextElement();
            // Keys are written unescaped and must already be valid attribute names; only the
            // values are escaped.
            request.append(" " + key + "=\""+escapeXml(attrs.get(key))+"\"");
        }
    }
    if(xmlChild!=null && xmlChild.length()!=0){
        request.append(">\n");
        request.append(xmlChild);
        request.append("\t</"+type+">\n");
    }else{
        request.append("/>\n");
    }
    request.append("</edit_request>\n");
    return request.toString();
  }

  /**
   * Escape a value for use as XML attribute or element text
   * @param value Object
   * @return String
   */
  private static String escapeXml(Object value){
    // String.valueOf turns null into the text "null" instead of throwing.
    return XMLUtil.doXMLescape(String.valueOf(value));
  }

  /**
   * Append to a stringbuilder an XML segment that describes a JGeometry object.
   * @param sb StringBuilder
   * @param tag String
   * @param geom JGeometry
   * @throws Exception
   */
  private void encodeGeomFull(StringBuilder sb,String tag,JGeometry geom) throws Exception{
    if(sb==null){
        return;
    }
    sb.append("\t\t<"+tag+">\n");
    sb.append("\t\t\t" + toGML(geom)+"\n");
    sb.append("\t\t</"+tag+">\n");
  }

  /**
   * Append to a stringbuilder an XML segment that references a geometry
   * by its table, spatial attribute, key attribute and workspace.
   * The key value element and the tag are left open; the caller closes them.
   * @param sb StringBuilder
   * @param tag String
   * @param geom AbstractFeature
   * @throws Exception
   */
  private void encodeGeomReference(StringBuilder sb,String tag,AbstractFeature geom) throws Exception{
      if(sb==null){
          return;
      }
      AbstractDataSetLayer layer=(AbstractDataSetLayer)geom.getLayer();
      String tableName=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
      String spatialAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
      String keyAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
      String workSpace=layer.getWorkspace().getName();
      // Both the tag and the key element are left open so the caller can append more keys before
      // closing them.
      sb.append("\t\t<"+tag);
      sb.append(" table_name=\""+escapeXml(tableName)+"\"");
      sb.append(" spatial_attribute=\""+escapeXml(spatialAttr)+"\"");
      sb.append(" key_attribute=\""+escapeXml(keyAttr)+"\"");
      sb.append(" workspace_name=\""+escapeXml(workSpace)+"\"");
      sb.append(">\n");
      //append the key value or rowid
      sb.append("\t\t\t<key_value");
      // For other_geom the element becomes key_values, because several keys of one layer are later
      // appended comma separated. The closing tag the caller writes must match: key_value for
      // source_geom, key_values for other_geom.
      if(tag.equalsIgnoreCase("other_geom")){
          sb.append("s");
      }
      if(keyAttr!=null && keyAttr.equalsIgnoreCase("ROWID")){
          sb.append(">" + XMLUtil.doXMLescape(geom.getKey().toString()));
      }else{
          sb.append(">" + escapeXml(geom.getKey().toString()));
      }
  }

  /**
   * Perform the geometry operation
   * @param type String
   * @param tolerance double
   * @param sourceGeom Object
   * @param otherGeoms Object[]
   * @return JGeometry
   * @throws Exception
   * @throws MDSException
   */
  private  JGeometry performGeometryOperation(String type, double tolerance,Object sourceGeom,Object[] otherGeoms) throws Exception, MDSException {
      String requestTag="geometry_operation";
      if(conn==null){
          throw new Exception("Connection is null.");
      }
      if(sourceGeom==null){
          throw new Exception("Source geometry is null");
      }
      if(otherGeoms==null || otherGeoms.length==0){
          throw new Exception("At least one other geometry must be defined.");
      }
      StringBuilder rB=new StringBuilder();
      //add the source geometry
      if(sourceGeom instanceof  JGeometry){
          encodeGeomFull(rB, "source_geom", (JGeometry)sourceGeom);
      }else{
          AbstractFeature geom=(AbstractFeature)sourceGeom;
          AbstractDataSet ds=((AbstractDataSetLayer)geom.getLayer()).getIndexedDataSet().getDataSet();
          String key=geom.getKey().toString();
          // If the property is missing, unparsable or its lookup throws, the full geometry is
          // sent.
          boolean optimizeGeom=false;
          try{
              String val=geom.getLayer().getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.optimizeGeometryOperation");
              if(val!=null){
                  optimizeGeom=Boolean.parseBoolean(val);
              }
          }catch(Exception ex){
              //do nothing
          }
          // The feature is sent by reference only when optimization is on, the feature is not new
          // and its spatial attribute is unchanged. Otherwise the inline geometry carries the
          // current shape.
          if(!optimizeGeom || ds.isNewFeature(key) || ds.hasSpatialAttributeChanged(key)){
              encodeGeomFull(rB, "source_geom",(JGeometry)geom.getSpatialAttribute());
          }else{//reference case
              encodeGeomReference(rB,"source_geom",(AbstractFeature)sourceGeom);
              rB.append("</key_value>\n");
              rB.append("\t\t</source_geom>\n");
          }
      }
      //add the other geometries
      StringBuilder otherFullBuilder= new StringBuilder();
      Hashtable<String,StringBuilder> otherGeomBuilders=new Hashtable<String,StringBuilder>();
      for(Object other:otherGeoms){
          // A null entry matches neither branch and is skipped silently. An array of only nulls
          // still sends an empty other_geoms.
          if(other instanceof  JGeometry){
              encodeGeomFull(otherFullBuilder, "other_geom", (JGeometry)other);
          }else if(other instanceof  AbstractFeature){
            AbstractFeature geom                  = (AbstractFeature)other;
            AbstractDataSet ds                    = ((AbstractDataSetLayer)geom.getLayer()).getIndexedDataSet().getDataSet();
            String key                            = geom.getKey().toString();
            boolean optimizeGeom                  = false;
            try{
                String val=geom.getLayer().getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.optimizeGeometryOperation");
                if(val!=null){
                    optimizeGeom                  = Boolean.parseBoolean(val);
                }
            }catch(Exception ex){
                //do nothing
            }
            if( !optimizeGeom ||  ds.isNewFeature(key) || ds.hasSpatialAttributeChanged(key)){
                encodeGeomFull(otherFullBuilder, "other_geom", (JGeometry)geom.getSpatialAttribute());
            }else{//reference case
                AbstractDataSetLayer layer=(AbstractDataSetLayer)geom.getLayer();
                String tableName=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
                String spatialAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
                String keyAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
                String workSpace=layer.getWorkspace().getName();
                // Reference geometries are grouped by key, spatial column, table and workspace,
                // for example "ID@GEOM@ROADS@LIVE". Two features of that layer with keys 7 and 9
                // become one other_geom whose key_values holds "7,9".
                StringBuilder bldr=otherGeomBuilders.get(keyAttr+"@"+spatialAttr+"@"+tableName+"@"+workSpace);
                if(bldr==null){
                    bldr=new StringBuilder();
                    encodeGeomReference(bldr, "other_geom", geom);
                    otherGeomBuilders.put(keyAttr+"@"+spatialAttr+"@"+tableName+"@"+workSpace, bldr);
                }else{
                    // Only later features of a group get a leading comma; the first key was
                    // written by encodeGeomReference.
                    bldr.append(",");
                    bldr.append(escapeXml(geom.getKey().toString()));
                }
            }
          }
      }
      // Inline geometries are written before the referenced groups inside other_geoms.
      rB.append("\t\t<other_geoms>\n");
      //add the inline full geoms
      if(otherFullBuilder.length()>0){
          rB.append(otherFullBuilder);
      }
      //add the references geoms
      for(StringBuilder bldr:otherGeomBuilders.values()){
          bldr.append("</key_values>\n");
          bldr.append("\t\t</other_geom>\n");
          rB.append(bldr);
      }
      rB.append("\t\t</other_geoms>\n");
      Hashtable<String, String> reqAttrs    = new Hashtable<String, String>(2);
      reqAttrs.put("type",type);
      // Double.toString may use exponent form. For example 0.005 gives "0.005" but 1.0E-8 gives
      // "1.0E-8".
      reqAttrs.put("tolerance",Double.toString(tolerance));
      String request = createGenericRequest(requestTag, false, reqAttrs, rB);
      conn.sendXMLRequest("xml_request", request);
      String response = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc = parse(response);
      String status   = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          Node outGeom=doc.selectSingleNode("/edit_response/"+requestTag+"/output_geom");
          // An output_geom with no children yields null instead of a geometry.
          if(outGeom.hasChildNodes()){
              return GMLGeometryUtils.parseGML(outGeom);
          }
          return null;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
          parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  @Override
  public JGeometry union(JGeometry sourceGeom, JGeometry[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("union", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry difference(JGeometry sourceGeom, JGeometry[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("difference", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry intersection(JGeometry sourceGeom, JGeometry[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("intersection", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry union(AbstractFeature sourceGeom, AbstractFeature[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("union", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry difference(AbstractFeature sourceGeom, AbstractFeature[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("difference", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry intersection(AbstractFeature sourceGeom, AbstractFeature[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("intersection", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public Hashtable<String, String> validateFeatureGeometries(String keyAttribute, AbstractFeature[] features, double tolerance) throws Exception, MDSException {
      String requestTag     = "validate_geometry";
      if(conn == null){
          throw new Exception("Connection is null.");
      }
      if(keyAttribute==null){
          throw new Exception("key attribute name must be defined.");
      }
      if(features==null || features.length==0){
          throw new Exception("At least one feature must be defined.");
      }
      StringBuilder rB=new StringBuilder("\t\t<features>\n");
      String key=null;
      // Each feature is sent inline with its key, whatever the layer's optimization setting.
      for(int i=0;i<features.length;i++){
        key=features[i].getAttribute(keyAttribute).getValue().toString();
        // Only the string returned by toString is checked for null here.
        if(key==null){
            throw new Exception("There is a feature with null key value.");
        }
        rB.append("\t\t\t<feature key_value=\""+escapeXml(key)+"\">\n");
        rB.append("\t\t\t\t"+toGML(features[i].getSpatialAttribute())+"\n");
        rB.append("\t\t\t</feature>\n");
      }
      rB.append("\t\t</features>\n");
      Hashtable<String, String> reqAttrs=new Hashtable<String, String>(1);
      reqAttrs.put("tolerance",Double.toString(tolerance));
      String request        = createGenericRequest(requestTag, false, reqAttrs, rB);
      conn.sendXMLRequest("xml_request", request);
      String response       = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc       = parse(response);
      String status         = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          NodeList featuresList = (NodeList)doc.selectNodes("/edit_response/"+requestTag+"/features/feature");
          // The result maps each returned key_value to the first child's text. Duplicate keys in
          // the response keep only the last entry.
          Hashtable<String,String> validation=new Hashtable<String,String>(featuresList.getLength());
          for(int i=0;i<featuresList.getLength();i++){
              Node feat=featuresList.item(i);
              String nodeKey=feat.getAttributes().getNamedItem("key_value").getNodeValue();
              validation.put(nodeKey, feat.getFirstChild().getNodeValue());
          }
          return validation;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
          parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  @Override
  public String getTablePrimaryKey(String table) throws Exception, MDSException {
      String requestTag  ="get_table_primary_key";
      Hashtable<String, String> reqAttrs  = new Hashtable<String, String>(2);
      reqAttrs.put("table_name",table);
      String request    = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response   = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc   = parse(response);
      String status     = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          //check first if key exists
          String exists=doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild()!=null?
                        doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild().getNodeValue():null;
          return exists;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  @Override
  public boolean setTablePrimaryKey(String table, String keyAttribute) throws Exception, MDSException {
      String requestTag     ="set_table_primary_key";
      Hashtable<String,String> reqAttrs=new Hashtable<String, String>(2);
      reqAttrs.put("table_name",table);
      reqAttrs.put("key_attribute",keyAttribute);
      String request    = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response   = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc   = parse(response);
      String status     = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          return true;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  @Override
  public boolean enableVersioning(String dataName, String workspace, boolean isTopology, String historyMode, String undoSpace) throws Exception, MDSException {
      String requestTag         = "enable_versioning";
      // A null or blank workspace returns false without contacting the server.
      if(workspace==null || workspace.trim().isEmpty()){
          return false;
      }
      Hashtable<String,String> reqAttrs   =new Hashtable<String,String>(1);
      // A topology is sent under topology_name and a table under table_name; the server tells them
      // apart by the attribute name.
      if(!isTopology){
          reqAttrs.put("table_name",dataName);
      }else{
          reqAttrs.put("topology_name",dataName);
      }
      reqAttrs.put("workspace",workspace);
      // History mode and undo space are sent only when given.
      if(historyMode!=null){
        reqAttrs.put("history_mode",historyMode);
      }
      if(undoSpace!=null){
        reqAttrs.put("undo_space",undoSpace);
      }
      String request  = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc = parse(response);
      String status   = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          return true;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  @Override
  public boolean isTableVersioned(String table,String workspace) throws Exception, MDSException {
    String requestTag    = "is_table_versioned";
    Hashtable<String,String> reqAttrs   = new Hashtable<String,String>(2);
    reqAttrs.put("table_name",table);
    // Without a workspace the attribute is omitted.
    if(workspace!=null){
        reqAttrs.put("workspace",workspace);
    }
    String request      = createGenericRequest(requestTag, false, reqAttrs, null);
    conn.sendXMLRequest("xml_request", request);
    String response     = conn.getXMLResponse();
    validateEditResponse(requestTag,response);
    XMLDocument doc     = parse(response);
    String status       = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
    if(status.equalsIgnoreCase("true")){
        String tableVal = doc.selectSingleNode("/edit_response/"+requestTag).getTextContent();
        boolean exists  = "true".equalsIgnoreCase(tableVal);
        return exists;
    }
    XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
    if(errorNode!=null){
      parseErrorAndThrowException(errorNode);
    }
    throw new Exception(requestTag + " operation failed, no error message returned");
  }  
}
