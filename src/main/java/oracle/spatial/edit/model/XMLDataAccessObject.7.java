package oracle.spatial.edit.model;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.util.GMLGeometryUtils;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each workspace and versioning call here is one XML request and response over conn. The request
 * is built by createGenericRequest, and the answer is read from /edit_response/<tag>, where a
 * success attribute chooses between the result and an error element.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject {
    /**
     * Every method sends through this connection, so it has to be set before any call.
     */
    private HttpConnection conn = null;
    
    @Override
    public boolean disableVersioning(String dataName, boolean isTopology, boolean force, boolean ignoreLastError) throws Exception, MDSException {
        	String requestTag = "disable_versioning";
            Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
            
            // The server tells tables and topologies apart by the attribute name alone: table_name
            // or topology_name.
            if(!isTopology)
                reqAttrs.put("table_name", dataName);
            else
                reqAttrs.put("topology_name", dataName);
            // Flags are sent as the text "true" or "false".
            reqAttrs.put("force", String.valueOf(force));
            reqAttrs.put("ignore_last_error", String.valueOf(ignoreLastError));
            
            String request = createGenericRequest("disable_versioning", false, reqAttrs, null);
            conn.sendXMLRequest("xml_request", request);
            String response = conn.getXMLResponse();

        	// The raw response is checked against the request tag before it is parsed. Every XPath
        	// below assumes the edit_response/requestTag layout.
        	validateEditResponse(requestTag, response);
            XMLDocument doc = this.parse(response);

            // The success attribute must be present; the shown code does not check it for null.
            // Only "true", in any case, counts as success, and any other value goes to the error
            // path.
            String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
            
            if(status.equalsIgnoreCase("true"))
            	return true;
            else {
            	XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
                // If parseErrorAndThrowException returns without throwing, the generic exception
                // below still ends the call. A failed status therefore never returns normally.
                if(errorNode != null)
                    parseErrorAndThrowException(errorNode);
                throw new Exception(""+requestTag+" operation failed, no error message returned");	
            }
    }
    
    @Override
    public Vector<FeatureConflictDescriptor> getTableWorkspaceConflicts(String workspace, String baseTable, String keyColumn) throws Exception, MDSException {
    	String requestTag = "get_workspace_conflicts";
    	        
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        reqAttrs.put("child_workspace", workspace);
        reqAttrs.put("table_name", baseTable);
        reqAttrs.put("key_attribute", keyColumn);
        
        String request = createGenericRequest("get_workspace_conflicts", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")){
        	NodeList conflictList = doc.selectNodes("/edit_response/"+requestTag+"/conflict");
        	Vector<FeatureConflictDescriptor> fdcVec = new Vector<FeatureConflictDescriptor>(conflictList.getLength());

        	for(int i = 0; i < conflictList.getLength(); i++) {
        		XMLNode conflict = (XMLNode) conflictList.item(i);
        		
        		String key = conflict.selectSingleNode("feature_key").getFirstChild().getNodeValue();
        		
        		Object parValue = null;
                Object childValue = null;
                
        		// The attribute name is required. spatial_type is optional and decides how the two
        		// values are parsed.
        		NamedNodeMap fA = conflict.selectSingleNode("feature_attribute").getAttributes();
        		String attr_name = fA.getNamedItem("name").getNodeValue();
        		String attr_spatial_type = null;
        		if(fA.getNamedItem("spatial_type") != null)
        			attr_spatial_type = fA.getNamedItem("spatial_type").getNodeValue();
        		//attr_spatial type can be: no attribute, geometry, annotation, topofeature
        		
        		if(attr_spatial_type != null) {
        			// The geometry parser gets the value element itself, but the annotation branch
        			// below gets its first child. Any other non-null spatial_type leaves both
        			// values null.
        			if(attr_spatial_type.equalsIgnoreCase("geometry")) {
        				//parse geom
            			parValue = GMLGeometryUtils.parseGML(conflict.selectSingleNode("parent_workspace_value"));
            			childValue = GMLGeometryUtils.parseGML(conflict.selectSingleNode("child_workspace_value"));
        			} else if(attr_spatial_type.equalsIgnoreCase("annotation")) {
        				//parse anno
        				parValue = AnnotationText.fromXMLNodeToAnnotationText(conflict.selectSingleNode("parent_workspace_value").getFirstChild());
                        childValue = AnnotationText.fromXMLNodeToAnnotationText(conflict.selectSingleNode("child_workspace_value").getFirstChild());
        			} else if(attr_spatial_type.equalsIgnoreCase("topofeature")) {
                        // Topology feature values are kept as plain text, just like values that
                        // have no spatial type.
                        parValue  = conflict.selectSingleNode("parent_workspace_value").getFirstChild().getNodeValue();
                        childValue  = conflict.selectSingleNode("child_workspace_value").getFirstChild().getNodeValue();
        			}
        		} else {
        			//spatial_type was not specified, values are plain text
        			parValue = conflict.selectSingleNode("parent_workspace_value").getFirstChild().getNodeValue();
                    childValue = conflict.selectSingleNode("child_workspace_value").getFirstChild().getNodeValue();
        		}
        		
        		// The removal flags are passed on as the raw text of each element, not converted
        		// to booleans.
        		String remPar = conflict.selectSingleNode("removed_on_parent").getFirstChild().getNodeValue();
                String remChild = conflict.selectSingleNode("removed_on_child").getFirstChild().getNodeValue();

                // The last descriptor argument is always null for conflicts read from the server.
                fdcVec.add(new FeatureConflictDescriptor(key, attr_name, parValue, childValue, remPar, remChild, null));
        	}
        	return fdcVec;
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    @Override
    public int resolveTableWorkspaceConflicts(String workspace, String baseTable, String keyAttribute, Vector<FeatureConflictDescriptor> conflicts) throws Exception, MDSException {
    	String requestTag = "resolve_workspace_conflicts"; 
    	
    	Hashtable<String, StringBuilder> requestHash = new Hashtable<String, StringBuilder>();
        int toSolve = 0;

    	for(int i = 0; i < conflicts.size(); i++) {
    		FeatureConflictDescriptor fcd = conflicts.get(i);

    		// Descriptors with no resolve workspace are left out and not counted. If none are
    		// resolved, the request still goes out with an empty body and 0 is returned.
    		if(fcd.getResolveWorkspace() != null) {
        		StringBuilder rB;
        		if(!requestHash.containsKey(fcd.getKey())) {
                    rB = new StringBuilder("\t\t<feature>\n");
                    rB.append("\t\t\t<key_value>"+fcd.getKey()+"</key_value>\n");
                    requestHash.put(fcd.getKey(), rB);
                } else {
                    rB = requestHash.get(fcd.getKey());
                }

        		rB.append("\t\t\t<resolve_conflict>\n");
                rB.append("\t\t\t\t<attribute_name>"+fcd.getAttribute()+"</attribute_name>\n"); 

                //spatial_type is only written for geometry and annotation values
        		Object resolveValue = null;
        		// Only "child" (any case) keeps the child value. Every other non-null setting
        		// sends NO and takes the parent value.
        		if(fcd.getResolveWorkspace().equalsIgnoreCase("child")) {
        			resolveValue = fcd.getChildValue();
        			rB.append("\t\t\t\t<use_workspace_value>YES</use_workspace_value>\n");
        		}else{
        			resolveValue = fcd.getParentValue();
        			rB.append("\t\t\t\t<use_workspace_value>NO</use_workspace_value>\n");
        		}
            
        		// Only the kind of the chosen value reaches the request, never the value itself.
        		// Annotations are tagged "annotationtext" here, while the conflict listing reports
        		// them as "annotation".
        		if(resolveValue instanceof JGeometry) {
        			rB.append("\t\t\t\t<spatial_type>geometry</spatial_type>\n");
        		} else if (resolveValue instanceof AnnotationText) {
                    rB.append("\t\t\t\t<spatial_type>annotationtext</spatial_type>\n");
        		}
            
        		rB.append("\t\t\t</resolve_conflict>\n");
            
        		toSolve++;
        	}
    	}

        StringBuilder fullReqBuilder = new StringBuilder();
        // Closing tags are added only here, so each builder stays open while the first loop may
        // still append to it. Hashtable iteration order is unspecified, so features need not
        // follow the order of the input vector.
        for(StringBuilder rB : requestHash.values()) {
            rB.append("\t\t</feature>\n");
            fullReqBuilder.append(rB);
        }
                
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        reqAttrs.put("child_workspace", workspace);
        reqAttrs.put("table_name", baseTable);
        reqAttrs.put("key_attribute", keyAttribute);
        
        String request = createGenericRequest("resolve_workspace_conflicts", false, reqAttrs, fullReqBuilder);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true"))
        	return toSolve;
        else {
        	XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");	
        }
    }
    
    @Override
    public boolean mergeTableWorkspaces(String sessionName, String layerName) throws Exception, MDSException {
        String requestTag = "merge_workspaces";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("child_workspace", sessionName);
        reqAttrs.put("table_name", layerName);
        
        String request = createGenericRequest("merge_workspaces", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true"))
            return true;
        else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    @Override
    public String[] getSessionWorkspaceModifiedLayers(String sessionName) throws Exception, MDSException {
    	// The tag asks whether the session workspace is modified. The answer is either null or the
    	// names of the modified layers.
    	String requestTag = "is_session_workspace_modified";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("session_name", sessionName);
        
        String request = createGenericRequest("is_session_workspace_modified", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	String modified = doc.selectSingleNode("/edit_response/"+requestTag+"/@modified").getNodeValue();
        	// A false modified flag gives null. A true one must come with a non-empty
        	// comma-separated layer list, so an empty list throws instead of returning null.
        	if(modified.equalsIgnoreCase("false"))
        		return null;
        	else {
            	Node layersNode = doc.selectSingleNode("/edit_response/"+requestTag+"/layers");
                
                if(layersNode == null || layersNode.getFirstChild() == null)
                	throw new Exception(""+requestTag+" inconsistent response, no layers returned but modified is true.");
                
                String layers = layersNode.getFirstChild().getNodeValue();
                
            	if(layers == null)
            		throw new Exception(""+requestTag+" inconsistent response, no layers returned but modified is true.");
            	
            	// The layers come as one comma-separated text node.
            	ArrayList lys = Util.splitBy(layers, ",");
            	
            	if(lys == null || lys.size() == 0)
            		throw new Exception(""+requestTag+" inconsistent response, no layers returned but modified is true.");
            	
            	String[] result = new String[lys.size()];
            	result = (String[]) lys.toArray(result);
            	return result;
        	}
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    @Override
    public String[] getModifiedTablesForWorkspace(String workspaceName) throws Exception, MDSException {
    	String requestTag = "get_modified_tables_for_workspace";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("workspace_name", workspaceName);

        String request = createGenericRequest("get_modified_tables_for_workspace", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node tablesNode = doc.selectSingleNode("/edit_response/"+requestTag+"/tables");
            
            // A successful response without this element, or with it empty, falls through to the
            // null at the end. Callers get null both for "nothing modified" and for an empty list.
            if(tablesNode != null && tablesNode.getFirstChild() != null) {
                String tables= tablesNode.getFirstChild().getNodeValue();
            	if(tables == null)
                    return null;
                ArrayList tbs = Util.splitBy(tables, ",");
                if(tbs == null || tbs.size() == 0)
                    return null;

                String[] result = new String[tbs.size()];
                result = (String[]) tbs.toArray(result);
                return result;
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    @Override
    public String[] getModifiedWorkspacesForTable(String tableName) throws Exception, MDSException {
    	String requestTag = "get_modified_workspaces_for_table";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("table_name", tableName);
        
        String request = createGenericRequest("get_modified_workspaces_for_table", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node wkspNode = doc.selectSingleNode("/edit_response/"+requestTag+"/workspaces");
            
            if(wkspNode != null && wkspNode.getFirstChild() != null) {
                String workspaces= wkspNode.getFirstChild().getNodeValue();
            	if(workspaces == null)
                    return null;
                ArrayList wks = Util.splitBy(workspaces, ",");
                if(wks == null || wks.size() == 0)
                    return null;

                String[] result = new String[wks.size()];
                result = (String[]) wks.toArray(result);
                return result;
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    @Override
    public String[] getModifiedWorkspacesForTopology(String topologyName) throws Exception, MDSException {
    	String requestTag = "get_modified_workspaces_for_topology";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("topology_name", topologyName);
        
        String request = createGenericRequest("get_modified_workspaces_for_topology", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node wkspNode = doc.selectSingleNode("/edit_response/"+requestTag+"/workspaces");
            
            if(wkspNode != null && wkspNode.getFirstChild() != null) {
                String workspaces= wkspNode.getFirstChild().getNodeValue();
            	if(workspaces == null)
                    return null;
                ArrayList wks = Util.splitBy(workspaces, ",");
                if(wks == null || wks.size() == 0)
                    return null;

                String[] result = new String[wks.size()];
                result = (String[]) wks.toArray(result);
                return result;
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    @Override
    public String[] getVersionedTables() throws Exception, MDSException{
    	String requestTag = "get_versioned_tables";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        // No attributes are sent; the request tag alone selects the operation.
        String request = createGenericRequest("get_versioned_tables", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node tablesNode = doc.selectSingleNode("/edit_response/"+requestTag+"/tables");
            
            if(tablesNode != null && tablesNode.getFirstChild() != null) {
                String tables= tablesNode.getFirstChild().getNodeValue();
            	if(tables == null)
                    return null;
                ArrayList tbs = Util.splitBy(tables, ",");
                if(tbs == null || tbs.size() == 0)
                    return null;

                String[] result = new String[tbs.size()];
                result = (String[]) tbs.toArray(result);
                return result;
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    @Override
    public String[] getGeometryAttributes(String table) throws Exception, MDSException {
    	String requestTag = "get_geometry_attributes";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        
        reqAttrs.put("table", table);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
        	return doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild().getNodeValue().split(",");
        else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    @Override
    public String[] getNonComplexAttributes(String table) throws Exception, MDSException {
    	String requestTag = "get_noncomplex_attributes";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        
        reqAttrs.put("table", table);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true"))
        	return doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild().getNodeValue().split(",");
        else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
	        if(errorNode != null)
	            parseErrorAndThrowException(errorNode);
	        throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
}
