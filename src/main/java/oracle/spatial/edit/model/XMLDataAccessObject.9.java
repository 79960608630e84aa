package oracle.spatial.edit.model;

import java.beans.PropertyChangeSupport;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.sdovis.SRS;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.util.GMLGeometryUtils;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.Util;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.util.TableAttributesMetadata;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML2;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Editing data access over XML: each request is sent on the shared connection, and each reply is
 * parsed under /edit_response/<request tag>.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject {
	private HttpConnection conn = null;

	public boolean clearCachedSessions() throws Exception, MDSException {
		String requestTag = "clear_cached_sessions";
		String request = createGenericRequest(requestTag, false, null, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		// Any value other than "true", ignoring case, is treated as failure.
		if (success.equalsIgnoreCase("true")) {
			return true;
		} else {
			// The server's error element is turned into an exception. The generic exception below
			// is reached when no error element is present.
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}

	}

	public TableAttributesMetadata getTableAttributesMetadata(String table, String spatialColumn, String spatialType) throws Exception, MDSException {
		String requestTag = "get_table_attributes_metadata";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
		reqAttrs.put("table", table);
		reqAttrs.put("spatial_column", spatialColumn);
		reqAttrs.put("spatial_type", spatialType);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (success.equalsIgnoreCase("true")) {
			TableAttributesMetadata tam = new TableAttributesMetadata(table);
			tam.setSpatialColumn(spatialColumn);
			tam.setSRID(Long.parseLong(doc.selectSingleNode("/edit_response/" + requestTag + "/spatial_column/@srid").getNodeValue()));
			// The column counts as geodetic only when the attribute reads "true", ignoring case.
			tam.setGeodeticSRID("true".equalsIgnoreCase(doc.selectSingleNode("/edit_response/" + requestTag + "/spatial_column/@geodetic").getNodeValue()));
			NodeList attrList = doc.selectNodes("/edit_response/" + requestTag + "/simple_attributes/attribute");
			Hashtable<String, String> attrTypes = new Hashtable<String, String>(attrList.getLength());

			for (int i = 0; i < attrList.getLength(); i++) {
				XMLNode attrNode = (XMLNode) attrList.item(i);
				String name = attrNode.selectSingleNode("@name").getNodeValue();
				String type = attrNode.selectSingleNode("@javatype").getNodeValue();
				// A repeated attribute name keeps the Java type of the last entry.
				attrTypes.put(name, type);

			}
			tam.setAttributesJavaType(attrTypes);

			// non_null_attributes is optional. When present, its text is a comma-separated list of
			// column names.
			Node nnaNode = doc.selectSingleNode("/edit_response/" + requestTag + "/non_null_attributes");
			if (nnaNode != null) {
				String nnattrs[] = nnaNode.getFirstChild().getNodeValue().split(",");
				Vector<String> nnAttrsVec = new Vector<String>(nnattrs.length);
				for (int i = 0; i < nnattrs.length; i++)
					nnAttrsVec.add(nnattrs[i]);
				tam.setNonNullAttributes(nnAttrsVec);
			}
			return tam;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}

	}

	public boolean createTable(String tableName, String[] columns, String[] types, boolean notNull[], String primaryKey, Vector<SpatialTableMetadata> spatialMetadata)
			throws Exception, MDSException {
		String requestTag = "create_table";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("table", tableName);

		StringBuilder rB = new StringBuilder("\t\t<table_columns>\n");
		// columns, types and notNull are read by the same index, so notNull and types need at
		// least as many entries as columns.
		for (int i = 0; i < columns.length; i++) {
			rB.append("\t\t\t<column name=\"" + columns[i] + "\" type=\"" + types[i] + "\"");
			if (notNull[i])
				rB.append(" notnull=\"true\"");
			// primaryKey must not be null. It is matched against column names ignoring case.
			if (primaryKey.equalsIgnoreCase(columns[i]))
				rB.append(" primary_key=\"true\"");
			rB.append("/>\n");
		}
		rB.append("\t\t</table_columns>\n");
		// The spatial_metadata element is only written when at least one spatial column is given.
		if (spatialMetadata != null && spatialMetadata.size() > 0) {
			rB.append("\t\t<spatial_metadata>\n");
			for (int i = 0; i < spatialMetadata.size(); i++) {
				SpatialTableMetadata stm = (SpatialTableMetadata) spatialMetadata.get(i);
				rB.append("\t\t\t<column name=\"" + stm.getSpatialColumn() + "\" srid=\"" + stm.getSRID() + "\">\n");
				Vector<DimensionInfo> dimInfoVec = stm.getDimensionInfo();
				// A spatial column without dimension info is sent as an empty column element.
				if (dimInfoVec != null && dimInfoVec.size() > 0) {
					for (int j = 0; j < dimInfoVec.size(); j++) {
						DimensionInfo di = (DimensionInfo) dimInfoVec.get(j);
						rB.append("\t\t\t\t<dimension name=\"" + di.getName() + "\" min=\"" + di.getMin() + "\" max=\"" + di.getMax() + "\" tolerance=\"" + di.getTolerance()
								+ "\"/>\n");
					}
				}
				rB.append("\t\t\t</column>\n");
			}
			rB.append("\t\t</spatial_metadata>\n");

		}
		String request = createGenericRequest(requestTag, false, reqAttrs, rB);
		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}
	}



	public SpatialColumnExtent getSpatialColumnExtent(String owner, String tableName, String spatialColumn, String spatialType) throws Exception, MDSException {
		String requestTag = "get_spatialindex_extent";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
		reqAttrs.put("table", tableName);
		reqAttrs.put("spatial_column", spatialColumn);
		if (owner != null)
			reqAttrs.put("owner", owner);
		if (spatialType != null)
			reqAttrs.put("spatial_type", spatialType);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (status.equalsIgnoreCase("true")) {
			// A successful reply with neither srid nor mbr means no extent is known, and the
			// caller gets null.
			if (doc.selectSingleNode("/edit_response/" + requestTag + "/srid") == null && doc.selectSingleNode("/edit_response/" + requestTag + "/mbr") == null)
				return null;
			int srid = Integer.parseInt(doc.selectSingleNode("/edit_response/" + requestTag + "/srid").getFirstChild().getNodeValue());
			// mbr is a comma-separated list of numbers. Its length is passed on as given, so the
			// extent array has as many entries as the server sent.
			String mbrStr[] = doc.selectSingleNode("/edit_response/" + requestTag + "/mbr").getFirstChild().getNodeValue().split(",");
			double mbr[] = new double[mbrStr.length];
			for (int i = 0; i < mbrStr.length; i++)
				mbr[i] = Double.parseDouble(mbrStr[i]);
			SpatialColumnExtent sce = new SpatialColumnExtent();
			sce.setTableName(tableName);
			sce.setColumnName(spatialColumn);
			sce.setSRID(srid);
			sce.setExtent(mbr);
			return sce;
		}
		XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
		if (errorNode != null)
			parseErrorAndThrowException(errorNode);
		throw new Exception(requestTag + " operation failed, no error message returned");
	}

	public SRS getSRS(String srid) throws Exception, MDSException {
		String requestTag = "get_srs";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("srid", "" + srid);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (status.equalsIgnoreCase("true")) {
			String oracle_srid = null;
			// A missing element makes the chained calls throw. That exception is swallowed,
			// leaving the value null.
			try {
				oracle_srid = doc.selectSingleNode("/edit_response/" + requestTag + "/oracle_srid").getFirstChild().getNodeValue();
			} catch (Exception ex) {
			}
			;
			String wkt = null;
			try {
				wkt = doc.selectSingleNode("/edit_response/" + requestTag + "/wktext").getFirstChild().getNodeValue();
			} catch (Exception ex) {
			}
			;
			// When the reply has no oracle_srid, the requested srid is used. It must then parse as
			// an integer for the conversion below.
			if (oracle_srid == null)
				oracle_srid = srid;
			SRS srs = null;
			// A reply without well-known text yields a null SRS rather than an exception.
			if (wkt != null && oracle_srid != null) {
				srs = Util.WKTtoSRS(Integer.parseInt(oracle_srid), wkt);
			}
			return srs;
		}
		XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
		if (errorNode != null)
			parseErrorAndThrowException(errorNode);
		throw new Exception(requestTag + " operation failed, no error message returned");
	}

	private String toGML(Object object) throws Exception {
		if (object instanceof JGeometry)
			return toGML((JGeometry) object);
		if (object instanceof AnnotationText)
			return ((AnnotationText) object).toXML();

		if (object instanceof TopologyGeometry)
			return toGML((TopologyGeometry) object);

		// Objects of any other type, including null, produce an empty string.
		return "";
	}

	public Vector<String> getMapViewerBaseMaps() throws Exception, MDSException {
		StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
		request.append("<non_map_request>\n");
		request.append("\t<list_maps data_source=\"" + dataSource.getConnectionProperties().getProperty("dataSource") + "\"/>\n");
		request.append("</non_map_request>");
		String response;
		HttpConnection omsconn = new HttpConnection();
		// Map listings use their own connection to the /omserver endpoint rather than the shared
		// editing connection.
		String url = dataSource.getConnectionProperties().getProperty("serverURL") + "/omserver";

		if (!omsconn.connect(url))
			throw new Exception("Could not connect to the mapviewer server at: " + url);
		else {
			omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
			try {
				omsconn.sendXMLRequest("xml_request", request.toString());
				response = omsconn.getXMLResponse();
			} catch (Exception e) {
				throw e;
			} finally {
				// The extra connection is closed whether or not the send or the read fails.
				omsconn.disConnect();
			}
			XMLDocument doc = parse(response);
			String succeed;
			// This reply flags its outcome with "succeed", not the "success" used by editing
			// replies.
			succeed = doc.selectSingleNode("/non_map_response/map_list/@succeed").getNodeValue();
			if (succeed.equalsIgnoreCase("true")) {

				NodeList bmapList = doc.selectNodes("/non_map_response/map_list/map");
				Vector<String> bmapVec = new Vector<String>(bmapList.getLength());
				for (int i = 0; i < bmapList.getLength(); i++) {
					XMLNode theme = (XMLNode) bmapList.item(i);
					String name = theme.getAttributes().getNamedItem("name").getNodeValue();
					bmapVec.add(name);
				}
				// Returns an empty vector when the server lists no maps.
				return bmapVec;
			} else
				throw new Exception("Server returned success=false");
		}
	}

	public String[] getMapViewerBasemapThemeNames(String basemap) throws Exception, MDSException {
		// A null basemap returns null without contacting the server.
		if (basemap == null)
			return null;
		StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
		request.append("<non_map_request>\n");
		request.append("\t<list_predefined_themes data_source=\"" + dataSource.getConnectionProperties().getProperty("dataSource") + "\"" + " map=\"" + basemap + "\"/>\n");
		request.append("</non_map_request>");
		String response;
		HttpConnection omsconn = new HttpConnection();
		String url = dataSource.getConnectionProperties().getProperty("serverURL") + "/omserver";

		if (!omsconn.connect(url))
			throw new Exception("Could not connect to the mapviewer server at: " + url);
		else {
			omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
			try {
				omsconn.sendXMLRequest("xml_request", request.toString());
				response = omsconn.getXMLResponse();
			} catch (Exception e) {
				throw e;
			} finally {
				omsconn.disConnect();
			}
			XMLDocument doc = parse(response);
			String succeed;
			// Uses the same "succeed" flag as the base map listing.
			succeed = doc.selectSingleNode("/non_map_response/predefined_theme_list/@succeed").getNodeValue();
			if (succeed.equalsIgnoreCase("true")) {

				NodeList bmapList = doc.selectNodes("/non_map_response/predefined_theme_list/predefined_theme");
				Vector<String> bmapVec = new Vector<String>(bmapList.getLength());
				for (int i = 0; i < bmapList.getLength(); i++) {
					XMLNode theme = (XMLNode) bmapList.item(i);
					String name = theme.getAttributes().getNamedItem("name").getNodeValue();
					bmapVec.add(name);
				}
				// No themes is reported as null rather than as an empty array.
				if (bmapVec.size() == 0)
					return null;
				else
					return bmapVec.toArray(new String[bmapVec.size()]);
			} else
				throw new Exception("Server returned success=false");
		}
	}

	/**
	 * The bounding box is sent as four decimal strings, together with the workspace and topology
	 * names.
	 */
	public boolean lockTopologyRows(String workspace, String topology, double xmin, double ymin, double xmax, double ymax) throws Exception, MDSException {
		String requestTag = "lock_topology_rows";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("workspace_name", workspace);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("xmin", "" + xmin);
		reqAttrs.put("ymin", "" + ymin);
		reqAttrs.put("xmax", "" + xmax);
		reqAttrs.put("ymax", "" + ymax);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);
		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (success.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}

	}

	/**
	 * Takes the same workspace, topology and bounding box as lockTopologyRows.
	 */
	public boolean unlockTopologyRows(String workspace, String topology, double xmin, double ymin, double xmax, double ymax) throws Exception, MDSException {
		String requestTag = "unlock_topology_rows";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("workspace_name", workspace);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("xmin", "" + xmin);
		reqAttrs.put("ymin", "" + ymin);
		reqAttrs.put("xmax", "" + xmax);
		reqAttrs.put("ymax", "" + ymax);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (success.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}
	}

	private String toGML(JGeometry geom) throws Exception {
		return GMLGeometryUtils.toGML(geom);
	}

	private String toGML(TopologyGeometry tpgeom) {
		// A null topology geometry produces an empty string.
		if (tpgeom == null)
			return "";
		String out = "<topo_geometry>\n";
		out += "  <tg_id>" + tpgeom.getId() + "</tg_id>\n";
		out += "  <tg_layer_id>" + tpgeom.getLayerId() + "</tg_layer_id>\n";
		out += "  <tg_type>" + tpgeom.getTopoTypeIntValue() + "</tg_type>\n";
		TopoPrimitiveDescriptor tpds[] = tpgeom.getTopoPrimitives();
		// The topo_primitives and child_features elements are left out when their arrays are null
		// or empty.
		if (tpds != null && tpds.length > 0) {
			out += "   <topo_primitives>\n";
			for (int i = 0; i < tpds.length; i++)
				out += "      <topo_primitive topo_id=\"" + tpds[i].getTopoId() + "\" topo_type=\"" + tpds[i].getTopoType() + "\" />\n";
			out += "   </topo_primitives>\n";
		}

		TopoChildFeatureDescriptor tcfds[] = tpgeom.getChildFeatures();
		if (tcfds != null && tcfds.length > 0) {
			out += "   <child_features>\n";
			for (int i = 0; i < tcfds.length; i++)
				out += "      <child_feature layer_id=\"" + tcfds[i].getLayerId() + "\" feature_id=\"" + tcfds[i].getFeatureId() + "\" />\n";
			out += "   </child_features>\n";
		}

		out += "</topo_geometry>";
		return out;
	}

	private String collectionToGML(JGeometry geom) {
		try {
			// The srsName is "SDO:" followed by the SRID, or just "SDO:" when the SRID is 0.
			StringBuilder gmlout = new StringBuilder("<gml:MultiGeometry srsName=\"SDO:");
			if (geom.getSRID() != 0)
				gmlout.append(geom.getSRID());
			gmlout.append("\" xmlns:gml=\"http://www.opengis.net/gml\">");
			JGeometry elements[] = geom.getElements();

			for (int i = 0; i < elements.length; i++) {
				gmlout.append("<gml:geometryMember>");
				gmlout.append(GML2.to_GMLGeometry(elements[i]));
				gmlout.append("</gml:geometryMember>");
			}
			gmlout.append("</gml:MultiGeometry>");
			return gmlout.toString();
		} catch (Exception ex) {
			// Any failure while building the collection is printed, and the method returns null
			// instead of throwing.
			ex.printStackTrace();
		}

		return null;
	}

	// Stream wrapper that reports the share of data read so far as a "progress" property change.
	private class ProgressInputStream extends FilterInputStream {
		private PropertyChangeSupport prop = null;
		private int progress = 0;
		private int marked = 0;

		public ProgressInputStream(PropertyChangeSupport prop, InputStream in) {
			super(in);
			this.prop = prop;
		}

		private void updateProgress(int value, boolean sum) {
			int old = progress;
			// sum is true for reads and skips, which add to the running count. reset() passes
			// false so the count is replaced by the value saved at mark().
			progress = sum ? progress + value : value;

			if (prop != null) {
				int available = 0;
				try {
					available += in.available();
				} catch (IOException ex) {
				}

				// Progress is bytes read as a share of bytes read plus bytes still available, so
				// 300 read with 700 available gives 30. If available() fails it counts as 0, and
				// the value jumps to 100.
				int newProgress = (int) (100.0 * progress / (progress + available));
				// The old value is always passed as 0, so PropertyChangeSupport fires for every
				// value except 0, where old and new are equal.
				prop.firePropertyChange("progress", 0, newProgress);
			}
		}

		public int read() throws IOException {
			int c = in.read();
			if (c >= 0) {
				updateProgress(1, true);
			}
			return c;
		}

		public int read(byte[] b) throws IOException {
			int nr = in.read(b);
			if (nr > 0) {
				updateProgress(nr, true);
			}
			return nr;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int nr = in.read(b, off, len);
			if (nr > 0) {
				updateProgress(nr, true);
			}
			return nr;
		}

		public long skip(long n) throws IOException {
			long nr = in.skip(n);
			if (nr > 0) {
				// The skipped count is narrowed to int before it is added.
				updateProgress((int) nr, true);
			}
			return nr;
		}

		public synchronized void mark(int readlimit) {
			in.mark(readlimit);
			// Saves the byte count at the mark so that reset() can rewind progress to the same
			// point the underlying stream returns to.
			marked = progress;
		}

		public synchronized void reset() throws IOException {
			in.reset();
			updateProgress(marked, false);
		}
	}
}
