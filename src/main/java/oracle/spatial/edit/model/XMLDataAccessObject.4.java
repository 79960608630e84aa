package oracle.spatial.edit.model;

import java.util.ArrayList;

import oracle.maps.geoobject.AbstractFeature;
import oracle.mapviewer.share.Field;
import oracle.sdovis.util.HttpConnection;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 * Handles the access to the data set and the database using an MDS edit services layer. Communicates exclusively with the edit service layer 
 * component.
 *
 */
public class XMLDataAccessObject extends AbstractDataAccessObject{
	private HttpConnection conn = null;

	/**
	 * Sends all inserts, updates and deletes of the data set in one request. Returns true only on
	 * success; otherwise throws.
	 */
	@Override
	public boolean saveDataSet(AbstractDataSet dataSet) throws Exception, MDSException 
	{
		String requestTag = "save_session_layer";
		String insertFeaturesTag = "insert_features";
		String updateFeaturesTag = "update_features";
		String deleteFeaturesTag = "delete_features";
		if(dataSet == null)
			throw new Exception("Data set is null.");
		if(dataSet.getMode() == AbstractDataSet.READ_ONLY_SET)
			throw new Exception("Data set is read only.");
		if(conn == null)
			throw new Exception("Connection is null.");
		StringBuilder sbRequest = new StringBuilder("		<layer ");
		sbRequest.append("base_table=\""+ xmlEscapeAttribute(dataSet.getBaseTable()) + "\" ");
		sbRequest.append("key_column=\"" + xmlEscapeAttribute(dataSet.getKeyColumn()) + "\" ");
		sbRequest.append("spatial_column=\"" + xmlEscapeAttribute(dataSet.getGeometryColumn()) + "\" ");
		sbRequest.append("spatial_type=\"" + xmlEscapeAttribute(dataSet.getType()) + "\" ");
		sbRequest.append("workspace=\"" + xmlEscapeAttribute(dataSet.getWorkspace()) + "\">\n");
		// The insert, update and delete elements are always written, even when empty, so the
		// request shape never changes.
		sbRequest.append("			<" + insertFeaturesTag + ">\n");
		String newFeatures[] = dataSet.getNewFeatures();

		if(newFeatures != null && newFeatures.length > 0) {
			for( int i = 0; i < newFeatures.length; i++) {
				// Keys with no feature in the data set are skipped silently rather than failing
				// the save.
				AbstractFeature gf = dataSet.getFeature(newFeatures[i]);
				if(gf == null)
					continue;
				sbRequest.append("				<feature key=\"" + xmlEscapeAttribute(newFeatures[i]) + "\">\n");
				Field[] attrs = gf.getAttributes();
				for (int j = 0; j < attrs.length; j++) 
				{
					sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(attrs[j].getName()) +
							"\" type=\"" + xmlEscapeAttribute(attrs[j].getShortJavaTypeName()) + "\">\n");
					sbRequest.append("						<value>" + xmlEscapeValue(attrs[j].getValue()) + "</value>\n");
					sbRequest.append("					</attribute>\n");
				}
				// The geometry goes last, under the geometry column name, with the lower-cased
				// data set type as its type.
				sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(dataSet.getGeometryColumn()) + "\" type=\"" + xmlEscapeAttribute(dataSet.getType().toLowerCase()) + "\">\n");
				sbRequest.append("						<value>" + toGML(gf.getSpatialAttribute()) + "</value>\n");
				sbRequest.append("					</attribute>\n");
				sbRequest.append("				</feature>\n");
			}
		}
		sbRequest.append("			</" + insertFeaturesTag + ">\n");
		sbRequest.append("			<" + updateFeaturesTag + ">\n");
		String modFeatures[] = dataSet.getModifiedFeatures();
		if(modFeatures != null && modFeatures.length > 0) {
			for( int i = 0; i < modFeatures.length; i++) {
				AbstractFeature gf = dataSet.getFeature(modFeatures[i]);
				if(gf == null)
					continue;
				sbRequest.append("				<feature key=\"" + xmlEscapeAttribute(modFeatures[i]) + "\">\n");

				Field[] attrs = gf.getAttributes();
				String modAttrs[] = dataSet.getChangedAttributesOfModifiedFeature(modFeatures[i]);
				// The list stays empty when no changed attributes are reported, so only the key
				// column is sent.
				ArrayList<String> modifiedAttrs = new ArrayList<String>();
				String keyColumn = dataSet.getKeyColumn();
				if(modAttrs != null && modAttrs.length > 0) {
					for (int j = 0; j < modAttrs.length; j++) {
						modifiedAttrs.add(modAttrs[j].toUpperCase());
					}
				}
				for (int j = 0; j < attrs.length; j++) 
				{
					// Only attributes reported as changed are sent, plus the key column so the row
					// can be identified. Names are matched ignoring case.
					if(modifiedAttrs.contains(attrs[j].getName().toUpperCase()) || attrs[j].getName().equalsIgnoreCase(keyColumn)) {
						sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(attrs[j].getName()) +
								"\" type=\"" + xmlEscapeAttribute(attrs[j].getShortJavaTypeName()) + "\">\n");
						sbRequest.append("						<value>" + xmlEscapeValue(attrs[j].getValue()) + "</value>\n");
						sbRequest.append("					</attribute>\n");
					}
				}
				// Geometry is sent only when it changed. A feature with no changes still gets a
				// feature element with just its key.
				if(dataSet.hasSpatialAttributeChanged(modFeatures[i])) {
					sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(dataSet.getGeometryColumn()) + "\" type=\"" + xmlEscapeAttribute(dataSet.getType().toLowerCase()) + "\">\n");
					sbRequest.append("						<value>" + toGML(gf.getSpatialAttribute()) + "</value>\n");
					sbRequest.append("					</attribute>\n");
				}
				sbRequest.append("				</feature>\n");
			}
		}
		sbRequest.append("			</" + updateFeaturesTag + ">\n");
		sbRequest.append("			<" + deleteFeaturesTag + ">\n");
		String remFeatures[] = dataSet.getRemovedFeatures();
		if(remFeatures != null && remFeatures.length > 0) {
			for( int i = 0; i < remFeatures.length; i++) {
				// Deletions carry only the key, with no attributes or geometry.
				sbRequest.append("				<feature key=\"" + xmlEscapeAttribute(remFeatures[i]) + "\"/>\n");
			}
		}
		sbRequest.append("			</" + deleteFeaturesTag + ">\n");
		sbRequest.append("		</layer>\n");
		String request = createGenericRequest(requestTag, false, null, sbRequest);
		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		// Any value other than "true", ignoring case, counts as failure. In that case this method
		// always throws.
		if (status.equalsIgnoreCase("true"))
			return true;
		XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
		if(errorNode != null) 
			parseErrorAndThrowException(errorNode);
		throw new Exception(requestTag + " operation failed, no error message returned");
	}

	/**
	 * Escapes an attribute value so it can be embedded as XML text content.
	 */
	private static String xmlEscapeValue(Object value) {
		// Ampersands must be replaced first: otherwise the "&" in "&lt;" would become "&amp;lt;".
		// A null value is written as the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Escapes a value so it can be embedded inside a quoted XML attribute.
	 */
	private static String xmlEscapeAttribute(Object value) {
		// Quotes are escaped on top of the text escaping, so "a<\"b" becomes "a&lt;&quot;b".
		return xmlEscapeValue(value).replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Creates an MDSException from the error node of the server response and throws it
	 * @param errorNode
	 * @throws MDSException
	 */
	private void parseErrorAndThrowException(XMLNode errorNode) throws MDSException {

		MDSException ex = null;
		try {
			if(errorNode.selectSingleNode("message") != null) {
				String message = errorNode.selectSingleNode("message").getTextContent();
				ex = new MDSException(message);
			}
			else
				ex = new MDSException();

			if(errorNode.selectSingleNode("code") != null) {
				String code = errorNode.selectSingleNode("code").getTextContent();
				ex.setCode(code);
			}
			if(errorNode.selectSingleNode("details") != null) {
				String details = errorNode.selectSingleNode("details").getTextContent();
				ex.setDetails(details);
			}
		} catch (XSLException e) {
			throw new MDSException("Error in the error message");
		}
		throw ex;
	}

}
