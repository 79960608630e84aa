package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.session.SessionXMLUtils;
import oracle.sdovis.util.HttpConnection;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data access object that talks to the edit service over XML. It queries
 * MapViewer themes, tile layers and spatial tables, and manages edit sessions.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject
{    
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);    
    /**
     * The edit-session methods send every request over this shared connection instead of opening
     * one per call. It has to be connected before any of them runs.
     */
    private HttpConnection conn  = null;  
   
    /**
     * This sends two requests over one connection: full metadata for predefined themes, then names
     * and types of customgeom, wfs, wms and wmts themes. A failure of the first throws; a failure
     * of the second only shortens the result.
     */
    @Override
    public Vector<MVThemeMetadata> getMapViewerThemesMetadata() throws Exception
    {
        String dsrc = dataSource.getConnectionProperties().getProperty("dataSource");
        StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        request.append("<non_map_request>\n");
        request.append("\t<list_predefined_themes_metadata data_source=\""+dsrc+"\"/>\n");
        request.append("</non_map_request>");
        
        HttpConnection omsconn = new HttpConnection();
        String url = dataSource.getConnectionProperties().getProperty("serverURL") +"/omserver";
        if(!omsconn.connect(url))
            throw new Exception("Could not connect to the mapviewer server at: "+url);
        
        omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
        String response = null;
        boolean reqException = false;
        try
        {
            omsconn.sendXMLRequest("xml_request",request.toString());
            response = omsconn.getXMLResponse(); 
        }
        catch (Exception e)
        {
            reqException = true;
            throw e;
        }
        finally
        {
            // The connection is closed here only when the first request fails, because on success
            // it stays open for the second request below. Closing it unconditionally would break
            // the type-list query.
            if(reqException)
            	omsconn.disConnect();
        }
        
        Vector<MVThemeMetadata> themeVec = new Vector<MVThemeMetadata>();
        XMLDocument doc = parse(response);
        // The theme lists report the outcome in a "succeed" attribute, while the edit responses
        // further down use "success".
        String succeed = doc.selectSingleNode("/non_map_response/predefined_theme_metadata_list/@succeed").getNodeValue();
        if(succeed.equalsIgnoreCase("true"))
        {
            NodeList themeList = doc.selectNodes("/non_map_response/predefined_theme_metadata_list/predefined_theme");
            for (int i = 0; i < themeList.getLength(); i++)
            {
              XMLNode theme = (XMLNode)themeList.item(i);
              String name = theme.getAttributes().getNamedItem("name").getNodeValue();
              
              // Each of these child elements must hold a text node. The values are trimmed because
              // the server may pad them with whitespace, which would make parseInt and parseDouble
              // fail.
              String type = theme.selectSingleNode("type").getFirstChild().getNodeValue().trim();
              String base_table = theme.selectSingleNode("base_table").getFirstChild().getNodeValue().trim();
              String spatial_column = theme.selectSingleNode("spatial_column").getFirstChild().getNodeValue().trim();
              String srid = theme.selectSingleNode("srid").getFirstChild().getNodeValue().trim();
              String xmin = theme.selectSingleNode("xmin").getFirstChild().getNodeValue().trim();
              String xmax = theme.selectSingleNode("xmax").getFirstChild().getNodeValue().trim();
              String xtolerance = theme.selectSingleNode("xtolerance").getFirstChild().getNodeValue().trim();
              String ymin = theme.selectSingleNode("ymin").getFirstChild().getNodeValue().trim();
              String ymax = theme.selectSingleNode("ymax").getFirstChild().getNodeValue().trim();
              String ytolerance = theme.selectSingleNode("ytolerance").getFirstChild().getNodeValue().trim();
              
              MVThemeMetadata mvtm = new MVThemeMetadata();
              mvtm.setName(name);
              mvtm.setType(type);
              mvtm.setBaseTable(base_table);
              mvtm.setSpatialColumn(spatial_column);
              mvtm.setSRID(Integer.parseInt(srid));
              mvtm.setXMin(Double.parseDouble(xmin));
              mvtm.setXMax(Double.parseDouble(xmax));
              mvtm.setXTolerance(Double.parseDouble(xtolerance));
              mvtm.setYMin(Double.parseDouble(ymin));
              mvtm.setYMax(Double.parseDouble(ymax));
              mvtm.setYTolerance(Double.parseDouble(ytolerance));
              themeVec.add(mvtm);
            }
        }        
        else
        {
            // The finally block above has already run, so this path closes the connection itself
            // before throwing.
            omsconn.disConnect();
            throw new Exception("Server returned success=false");
        }

        //now get the customgeom, wfs, wms, and wmts themes
        request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        request.append("<non_map_request>\n");
        request.append("\t<list_predefined_themes_type data_source=\""+dsrc+"\" types=\"customgeom,wfs,wms,wmts\"/>\n");
        request.append("</non_map_request>");
       
        // A failure in this second request is swallowed on purpose. The caller still gets the
        // themes with full metadata from the first request, and the finally block always closes
        // the connection.
        reqException = false;
        try
        {
            omsconn.sendXMLRequest("xml_request",request.toString());
            response = omsconn.getXMLResponse(); 
        }
        catch (Exception e)
        {
            reqException = true;         
        }
        finally
        {
            omsconn.disConnect();
        }
        
        if(reqException)
            return themeVec;
        
        doc = parse(response);
        succeed = doc.selectSingleNode("/non_map_response/predefined_theme_type_list/@succeed").getNodeValue();
        if(succeed.equalsIgnoreCase("true"))
        {
            NodeList themeList = doc.selectNodes("/non_map_response/predefined_theme_type_list/predefined_theme");
            for (int i = 0; i < themeList.getLength(); i++)
            {
              XMLNode theme = (XMLNode)themeList.item(i);
              String name = theme.getAttributes().getNamedItem("name").getNodeValue();
              String type = theme.getAttributes().getNamedItem("type").getNodeValue();
              
              // The name match ignores case, and themes from the first list win. For example,
              // "Roads" from the metadata list keeps its extents and a later "ROADS" of type wms
              // is dropped.
              boolean exists = false;
              int size = themeVec.size();
              for(int j = 0; j<size;j++)
              {
                  if(themeVec.get(j).getName().equalsIgnoreCase(name))
                  {
                      exists = true;
                      break;
                  }
              }
              
              //if it already exists in the vector then ignore.
              if(exists)
                  continue;
              
              // Only name and type are known for these themes. SRID, extents and tolerances keep
              // whatever defaults MVThemeMetadata has.
              MVThemeMetadata mvtm = new MVThemeMetadata();
              mvtm.setName(name);
              mvtm.setType(type);
              themeVec.add(mvtm);
            }
        }

        return themeVec;
    }
    
    @Override
    public Vector<MVTileLayerMetadata> getMapViewerTileLayersMetadata() throws Exception
    {
        StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        request.append("<non_map_request>\n");
        request.append("\t<list_tile_layers data_source=\""+dataSource.getConnectionProperties().getProperty("dataSource")+"\"/>\n");
        request.append("</non_map_request>");
        
        HttpConnection omsconn = new HttpConnection();
        String url = dataSource.getConnectionProperties().getProperty("serverURL") +"/omserver";
        if(!omsconn.connect(url))
            throw new Exception("Could not connect to the mapviewer server at: "+url);
        
        omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
        String response = null;
        try
        {
            omsconn.sendXMLRequest("xml_request",request.toString());
            response = omsconn.getXMLResponse(); 
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Unlike the theme listing, this makes a single request, so the connection is always
            // closed.
            omsconn.disConnect();
        }
        
        XMLDocument doc = parse(response);
        String succeed = doc.selectSingleNode("/non_map_response/tile_layer_list/@succeed").getNodeValue();
        if(succeed.equalsIgnoreCase("true"))
        {
            NodeList tileList = doc.selectNodes("/non_map_response/tile_layer_list/tile_layer");
            Vector<MVTileLayerMetadata> tileVec = new Vector<MVTileLayerMetadata>(tileList.getLength());
            for (int i = 0; i < tileList.getLength(); i++)
            {
              XMLNode tile = (XMLNode)tileList.item(i);
              String name = tile.getAttributes().getNamedItem("name").getNodeValue();
              String srid = tile.getAttributes().getNamedItem("srid").getNodeValue();
              String xmin = tile.getAttributes().getNamedItem("minx").getNodeValue();
              String ymin = tile.getAttributes().getNamedItem("miny").getNodeValue();
              String xmax = tile.getAttributes().getNamedItem("maxx").getNodeValue();
              String ymax = tile.getAttributes().getNamedItem("maxy").getNodeValue();
              MVTileLayerMetadata mvtl = new MVTileLayerMetadata();
              mvtl.setName(name);
              mvtl.setSRID(Integer.parseInt(srid));
              // The literal "NaN" marks an unknown bound. That setter is then skipped, so the
              // bound keeps the MVTileLayerMetadata default instead of being set to Double.NaN.
              if(xmin != null && !xmin.equals("NaN"))
                  mvtl.setMinX(Double.parseDouble(xmin));
              if(ymin != null && !ymin.equals("NaN"))
                  mvtl.setMinY(Double.parseDouble(ymin));
              if(xmax != null && !xmax.equals("NaN"))
                  mvtl.setMaxX(Double.parseDouble(xmax));
              if(ymax != null && !ymax.equals("NaN"))
                  mvtl.setMaxY(Double.parseDouble(ymax));
              tileVec.add(mvtl);
            }
            return tileVec;
        }
        else
            throw new Exception("Server returned success=false");
    }
      
    @Override
    public Vector<SpatialTableMetadata> getSpatialTablesMetadata() throws Exception, MDSException
    {
        // This request takes no attributes and no child content, only the tag.
        String requestTag = "get_spatial_table_metadata";
        String request = createGenericRequest(requestTag, false, null,null);
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        // Edit responses nest the outcome under /edit_response/ followed by the request tag. The
        // request tag must match what the server echoes back, or this lookup finds nothing.
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
        {
            NodeList tableList = doc.selectNodes("/edit_response/"+requestTag+"/spatial_table");
            // A success response with no spatial_table elements yields an empty vector, not an
            // error.
            Vector<SpatialTableMetadata> stmVec = new Vector<SpatialTableMetadata>(tableList.getLength());
            for (int i = 0; i < tableList.getLength(); i++)
            {
              XMLNode table = (XMLNode)tableList.item(i);
              String name = table.selectSingleNode("name").getFirstChild().getNodeValue();
              String type = table.selectSingleNode("type").getFirstChild().getNodeValue();
              String spatialColumn = table.selectSingleNode("spatial_column").getFirstChild().getNodeValue();
              String srid = table.selectSingleNode("srid").getFirstChild().getNodeValue();
              String owner = table.selectSingleNode("owner").getFirstChild().getNodeValue();
              //skip tables whose name ends in _LT
              if(!name.toUpperCase().endsWith("_LT"))
              {
                  SpatialTableMetadata stm = new SpatialTableMetadata();
                  stm.setName(name);
                  stm.setType(type);
                  stm.setSpatialColumn(spatialColumn);
                  stm.setSRID(Integer.parseInt(srid));
                  stm.setOwner(owner);
                  stmVec.add(stm);
              } 
            }
            return stmVec;
        }
        else
        {
            // If parseErrorAndThrowException returns without throwing, or there is no error
            // element, the generic exception below is raised. So a failed status never returns
            // false.
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }  
    
    @Override
    public boolean createEditSession(String sessionName, String description, boolean versionEnabled) throws Exception, MDSException
    {
        String requestTag = "create_session";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        // The description attribute is omitted when null rather than sent empty.
        if(description != null)
            reqAttrs.put("description", description);
        // version_enabled is always sent explicitly, as the string "true" or "false".
        if(!versionEnabled)
            reqAttrs.put("version_enabled", "false");
        else
            reqAttrs.put("version_enabled", "true");
        
        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    @Override
    public boolean removeEditSession(String sessionName) throws Exception, MDSException
    {
        String requestTag = "remove_session";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        
        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    @Override
    public boolean updateEditSession(MDSEditSession editSession) throws Exception, MDSException
    {
        String requestTag = "update_session_attributes";        
        // The session XML is followed by sibling elements for description, area and status. These
        // values are concatenated without XML escaping.
        StringBuilder xmlChild  = new StringBuilder(SessionXMLUtils.sessionToXMLString(editSession));
        xmlChild.append("<description>"+editSession.getDescription()+"</description>\n");
        
        // With no area, the literal text "null" is sent inside the area element.
        String areaStr = "null";
        Rectangle2D area = editSession.getArea();
        if(area != null)
            areaStr = toGML(new JGeometry(area.getMinX(),area.getMinY(),area.getMaxX(),area.getMaxY(),editSession.getSRID()));
        xmlChild.append("<area>"+areaStr+"</area>\n");
        xmlChild.append("<status>"+editSession.getStatus()+"</status>\n");
        
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", editSession.getName());
        
        String request = createGenericRequest(requestTag, false, reqAttrs, xmlChild);
    
        // This is the only edit request that is URL-encoded before sending. Changing the encoding
        // here or elsewhere changes what the server receives.
        conn.sendXMLRequest("xml_request",URLEncoder.encode(request,"UTF-8"));
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    public boolean updateAnnotationTextMetadata(AnnotationTextMetadata atmd) throws Exception, MDSException
    {
        String requestTag = "update_annotation_text_metadata";
        String table = atmd.getName();
        String column = atmd.getSpatialColumn();
        
        // Table and column identify the metadata row, so both are required. Every other field is
        // optional.
        if(table == null || column == null)
            throw new Exception("The table or the column in the metadata is null.");
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        reqAttrs.put("table", table);
        reqAttrs.put("column", column);
        
        StringBuilder reqChild = new StringBuilder();

        // A NaN base scale means "not set", and the element is left out. A value such as 5000.0 is
        // written with Java's default double formatting.
        if(!Double.isNaN(atmd.getMapBaseScale()))
            reqChild.append("\t<base_scale>"+atmd.getMapBaseScale()+"</base_scale>\n");
        // The text expression is inserted as plain element text.
        if(atmd.getTextExpression() != null)
            reqChild.append("\t<text_expression>"+atmd.getTextExpression()+"</text_expression>\n");
        // Text attributes go inside CDATA, so markup in them reaches the server without escaping.
        // A value containing "]]>" would end the section early.
        if(atmd.getTextAtttributes() != null)
            reqChild.append("\t<text_attributes><![CDATA["+atmd.getTextAtttributes()+"]]></text_attributes>\n");
        
        // Only the fields present are sent. An empty child section still produces a valid request.
        String request = createGenericRequest(requestTag, false, reqAttrs, reqChild);
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    @Override
    public String[] getEditorSessions() throws Exception, MDSException
    {
        String requestTag = "get_editor_sessions";
        String request = createGenericRequest(requestTag, false, null,null);
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
        {
           // Session names come back as one comma-separated text node, so "s1,s2" becomes
           // {"s1","s2"}. No child at all means there are no sessions, and an empty array is
           // returned.
           Node sessions =  doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild();
           if(sessions == null) 
               return new String[]{};
           return sessions.getNodeValue().split(","); 
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

    /**
     * This is only a sanity check that the text mentions "edit_response" somewhere. The XPath
     * lookups that follow still assume the expected structure. The whole raw response goes to the
     * log because the exception message leaves it out.
     */
    private void validateEditResponse(String requestTag, String response) throws Exception
    {
        if(requestTag == null || response == null)
            throw new Exception("Invalid edit request ["+requestTag+"] or invalide edit response ["+ response+"].");
        else if(response.indexOf("edit_response") == -1)
        {
            log.warning("Invalid response for edit request ["+requestTag +"]:\n"+response);
            throw new Exception("Invalid response for edit request ["+requestTag+"]. See log for detailed response.");
        }       
    }
    
    @Override
    public String getEditSession(String sessionName) throws Exception, MDSException
    {
        String requestTag = "get_session_definition";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        String request = createGenericRequest(requestTag, false, reqAttrs,null);
        conn.sendXMLRequest("xml_request",request);
        
        // Every edit method follows the same sequence: send, read, validate, parse, then check the
        // success attribute.
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
        {
            XMLNode defNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/session_definition");
            // The session_definition element itself is serialized, tags included, not just its
            // content.
            StringWriter sw = new StringWriter(200);
            try
            {
                defNode.print(new PrintWriter(sw));
            }
            catch (IOException ex)
            {
                // A print failure is only logged to stderr. Whatever was written so far, possibly
                // an empty string, is still returned.
                ex.printStackTrace();
            }
            return sw.toString();
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

    @Override
    public boolean endEditingSession(String sessionName) throws Exception, MDSException
    {
        String requestTag = "end_session";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        
        String request =  createGenericRequest(requestTag, false, reqAttrs,null);
        conn.sendXMLRequest("xml_request",request);
        
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
        {
            return true;
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

    @Override
    public boolean startEditingSession(String sessionName, JGeometry area) throws Exception, MDSException
    {
        String requestTag = "start_session";
        // The area geometry is sent as GML wrapped in an area element. update_session_attributes
        // uses the same element name for its area.
        StringBuilder pReq  = new StringBuilder("<area>\n");
        pReq.append(toGML(area));
        pReq.append("</area>\n");

        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        
        String request = createGenericRequest(requestTag, false, reqAttrs,pReq);
        conn.sendXMLRequest("xml_request",request);
        
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
        {
            return true;
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

}
