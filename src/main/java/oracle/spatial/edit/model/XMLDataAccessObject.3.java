package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.TopologyRelation;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data access object that sends each operation as an XML edit request over an HttpConnection,
 * checks the success attribute of the matching element under edit_response, and turns a failure
 * into an exception.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject {

	// Connection used to send the XML edit requests and read the responses.
	private HttpConnection conn = null;

	/**
	 * Loads all topology features for the given topology in the given feature
	 * table, topology column and window.
	 * 
	 * @param topology String the topology to load.
	 * @param featureTable String the top level featue table to load
	 * @param topoColumn String the name of the column in the top level feature
	 *            table
	 * @param mbr Rectangle2D the rectangle to load
	 * @return Vector a vector of AbstractFeature objects.
	 * @throws java.lang.Exception
	 */
	@Override
	public Vector<AbstractFeature> loadTopologyFeatures(String topology,
														String featureTable,
														String topoColumn,
														Rectangle2D mbr,
														WorkSpace workspace) throws Exception, MDSException {
		// Each name must be non-null and non-empty; the check runs before the URL is built, so no
		// request is sent on bad input.
		if (topology == null || topology.isEmpty()) {
			throw new Exception("Topology name is null or empty");
		}
		if (featureTable == null || featureTable.isEmpty()) {
			throw new Exception("Feature table name is null or empty");
		}
		if (topoColumn == null || topoColumn.isEmpty()) {
			throw new Exception("Topology column name is null or empty");
		}
		
		// The base URL joins the serverURL and dataSource connection properties around
		// "/dataserver/".
		StringBuilder urlSB = new StringBuilder(dataSource.getConnectionProperties().getProperty("serverURL") + "/dataserver/" + dataSource.getConnectionProperties().getProperty("dataSource"));
		urlSB.append("?topology=" + topology);
		urlSB.append("&base_table=" + featureTable);
		urlSB.append("&geom_col=" + topoColumn);
		
		// With no window the bbox parameter is left out; otherwise it is minX,minY,maxX,maxY, e.g.
		// a 5 by 5 rectangle at (10, 20) gives "10.0,20.0,15.0,25.0".
		if (mbr != null) {
			urlSB.append("&bbox=" + mbr.getMinX() + "," + mbr.getMinY() + "," + mbr.getMaxX() + "," + mbr.getMaxY());
		}
		// getName() is called without a null check, so a workspace passed in must carry a name; an
		// empty name leaves the parameter out.
		if (workspace != null && !workspace.getName().isEmpty()) {
			urlSB.append("&workspace=" + workspace.getName());
		}

		// This query goes over a GET request rather than the XML connection, and its response is
		// handed to parseJSONTopoFeatures.
		String response = Util.issueGZIPHttpGetRequest(urlSB.toString());
		return parseJSONTopoFeatures(response);
	}

	/**
	 * Gets the feature tables which contain the topo geometry columns of the
	 * given topology.
	 * 
	 * @param topology String the name of the topolgoy
	 * @return String[] the list of the feature tables.
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getTopologyFeatureTables(String topology) throws Exception,
																 MDSException {
		String requestTag = "get_topology_feature_tables";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		// Hashtable rejects null values, so a null topology name throws NullPointerException here,
		// before any request is sent.
		reqAttrs.put("topology_name", topology);

		String request = createGenericRequest("get_topology_feature_tables",
											  false, reqAttrs, null);

		// Send, read and validate must happen in this order on the same connection, and validation
		// runs before the response is parsed.
		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_topology_feature_tables", response);
		XMLDocument doc = parse(response);

		// Only a success attribute equal to "true", ignoring case, counts as success; the
		// attribute must be present, since its node is read without a null check.
		String status = doc.selectSingleNode("/edit_response/get_topology_feature_tables/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_topology_feature_tables/tables");

			// A missing tables element or one with no text yields null rather than an empty array,
			// so callers must check for null.
			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String tables = tablesNode.getFirstChild().getNodeValue();

			if (tables == null)
				return null;
			// The server lists the names as one comma-separated string, e.g. "ROADS,PARCELS" gives
			// a two-element array.
			ArrayList tbs = Util.splitBy(tables, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])(String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_topology_feature_tables/error");
			// The failure branch never returns normally: if the error node produces no exception,
			// or there is none, the generic exception below is thrown.
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_topology_feature_tables operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Retrieves all topolog names associated to the specified feature table.
	 * @param featureTable String the name of the feature table.
	 * @param topoColumn String the name of the topolgoy geometry column in the
	 * feature table.
	 * @return String[] the list of the topolgoy names.
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getFeatureTableTopologies(String featureTable,
											  String topoColumn) throws Exception,
																		MDSException {
		String requestTag = "get_feature_table_topologies";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("table_name", featureTable);
		reqAttrs.put("column_name", topoColumn);

		String request =
			createGenericRequest("get_feature_table_topologies", false, reqAttrs,
								 null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_feature_table_topologies", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_feature_table_topologies/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_feature_table_topologies/topologies");

			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String topologies = tablesNode.getFirstChild().getNodeValue();

			if (topologies == null)
				return null;
			// The topology names come back as one comma-separated string; null is returned when
			// none are listed.
			ArrayList tbs = Util.splitBy(topologies, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])(String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_feature_table_topologies/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_feature_table_topologies operation failed, " +
								"no error message returned");
		}

	}

	/**
	 * Retrieves all TopologyRelation objects for the specifed topology
	 * primitive.
	 * @param topology String the name of the topology.
	 * @param topo_id int the unique id of the topology primitive.
	 * @param topo_type int the topology type.
	 * @return TopologyRelation[] the list of TopologyRelation objects.
	 * @throws java.lang.Exception
	 */
	@Override
	public TopologyRelation[] getRelationsForTopologyPrimitive(String topology,
															   int topo_id,
															   int topo_type,
															   WorkSpace workspace) throws Exception,
																						   MDSException {
		String requestTag = "get_relations_for_topo_primitive";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("topo_id", "" + topo_id);
		reqAttrs.put("topo_type", "" + topo_type);
		
		// The workspace name is sent only when a workspace with a non-empty name is given.
		if (workspace != null && !workspace.getName().isEmpty()) {
			reqAttrs.put("workspace_name", workspace.getName());
		}

		String request =
			createGenericRequest("get_relations_for_topo_primitive", false,
								 reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_relations_for_topo_primitive", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_relations_for_topo_primitive/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			NodeList relationNodes =
				doc.selectNodes("/edit_response/get_relations_for_topo_primitive/relations/relation");
			// Returns null, never an empty array, when the response has no relation elements.
			if (relationNodes != null && relationNodes.getLength() > 0) {
				ArrayList<TopologyRelation> relations =
					new ArrayList<TopologyRelation>();

				for (int i = 0; i < relationNodes.getLength(); i++) {
					Node relNode = relationNodes.item(i);

					// Every relation element must carry all four attributes as integers; a missing
					// attribute or a non-numeric value throws, and the call returns no partial
					// list.
					String tgLayerId =
						relNode.getAttributes().getNamedItem("tg_layer_id").getNodeValue();
					String tgId =
						relNode.getAttributes().getNamedItem("tg_id").getNodeValue();
					String topoId =
						relNode.getAttributes().getNamedItem("topo_id").getNodeValue();
					String topoType =
						relNode.getAttributes().getNamedItem("topo_type").getNodeValue();

					TopologyRelation relation =
						new TopologyRelation(Integer.parseInt(tgLayerId),
											 Integer.parseInt(tgId),
											 Integer.parseInt(topoId),
											 Integer.parseInt(topoType));
					relations.add(relation);
				}

				if (relations.size() == 0) {
					return null;
				}

				return (TopologyRelation[])relations.toArray(new TopologyRelation[relations.size()]);
			}
			return null;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_relations_for_topo_primitive/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_relations_for_topo_primitive operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Retrieves all TopologyRelation objects for a given topology child feature.
	 * 
	 * @param topology String the name of the topology associated to the child
	 * feature.
	 * @param child_layer_id int the layer id of the child feature
	 * @param feature_id the feature id of the child feature
	 * @return TopologyRelation[] the list of TopologyRelation objects.
	 * @throws java.lang.Exception
	 */
	@Override
	public TopologyRelation[] getRelationsForTopologyChildFeature(String topology,
																  int child_layer_id,
																  int feature_id,
																  WorkSpace workspace) throws Exception,
																							  MDSException {
		String requestTag = "get_relations_for_topo_child_feature";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("child_layer_id", "" + child_layer_id);
		reqAttrs.put("feature_id", "" + feature_id);
		
		if (workspace != null && !workspace.getName().isEmpty()) {
			reqAttrs.put("workspace_name", workspace.getName());
		}

		String request =
			createGenericRequest("get_relations_for_topo_child_feature", false,
								 reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_relations_for_topo_child_feature", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_relations_for_topo_child_feature/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			NodeList relationNodes =
				doc.selectNodes("/edit_response/get_relations_for_topo_child_feature/relations/relation");
			// Same rules as for a topology primitive: null when no relation elements, and any
			// malformed relation aborts the whole call.
			if (relationNodes != null && relationNodes.getLength() > 0) {
				ArrayList<TopologyRelation> relations =
					new ArrayList<TopologyRelation>();

				for (int i = 0; i < relationNodes.getLength(); i++) {
					Node relNode = relationNodes.item(i);

					String tgLayerId =
						relNode.getAttributes().getNamedItem("tg_layer_id").getNodeValue();
					String tgId =
						relNode.getAttributes().getNamedItem("tg_id").getNodeValue();
					String topoId =
						relNode.getAttributes().getNamedItem("topo_id").getNodeValue();
					String topoType =
						relNode.getAttributes().getNamedItem("topo_type").getNodeValue();

					TopologyRelation relation =
						new TopologyRelation(Integer.parseInt(tgLayerId),
											 Integer.parseInt(tgId),
											 Integer.parseInt(topoId),
											 Integer.parseInt(topoType));
					relations.add(relation);
				}

				if (relations.size() == 0) {
					return null;
				}

				return (TopologyRelation[])relations.toArray(new TopologyRelation[relations.size()]);
			}
			return null;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_relations_for_topo_child_feature/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_relations_for_topo_child_feature operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Gets all topology names in the current schema.
	 * @return String[] the list of topology names
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getTopologyNames() throws Exception, MDSException {
		String requestTag = "get_topology_names";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		// no attributes

		String request =
			createGenericRequest("get_topology_names", false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_topology_names", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_topology_names/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_topology_names/topologies");

			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String topologies = tablesNode.getFirstChild().getNodeValue();

			if (topologies == null)
				return null;
			// Null, not an empty array, when the schema lists no topologies.
			ArrayList tbs = Util.splitBy(topologies, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])(String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_topology_names/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_topology_names operation failed, " +
								"no error message returned");
		}

	}

	/**
	 * Gets all network names in the current schema.
	 * @return String[] the list of network names
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getNetworkNames() throws Exception, MDSException {
		String requestTag = "get_network_names";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		// no attrs

		String request =
			createGenericRequest("get_network_names", false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_network_names", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_network_names/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_network_names/networks");

			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String networks = tablesNode.getFirstChild().getNodeValue();

			if (networks == null)
				return null;
			// Null, not an empty array, when the schema lists no networks.
			ArrayList tbs = Util.splitBy(networks, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])(String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_network_names/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_network_names operation failed, " +
								"no error message returned");
		}

	}

	/**
	 * Loads the annotation text metadata for the given feature table and column.
	 * @param table String the feature table name.
	 * @param column String the spatial column name.
	 * @return AnnotationTextMetadata the annotation text metadata object.
	 * @throws java.lang.Exception
	 */
	@Override
	public AnnotationTextMetadata loadAnnotationTextMetadata(String table,
															 String column) throws Exception,
																				   MDSException {
		String requestTag = "get_annotation_text_metadata";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("table", table);
		reqAttrs.put("column", column);

		String request =
			createGenericRequest("get_annotation_text_metadata", false,
								 reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_annotation_text_metadata", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_annotation_text_metadata/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			AnnotationTextMetadata atmd =
				new AnnotationTextMetadata();
			// Name and spatial column come from the arguments, not from the response.
			atmd.setName(table);
			atmd.setSpatialColumn(column);
			XMLNode mdNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_annotation_text_metadata");
			XMLNode baseScaleNode =
				(XMLNode)mdNode.selectSingleNode("base_scale");
			if (baseScaleNode != null) {
				// An unparsable base scale is only printed; the base scale stays unset and the
				// text expression and attributes are still loaded.
				try {
					atmd.setMapBaseScale(Double.parseDouble(baseScaleNode.getTextContent()));
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
			XMLNode textExpressionNode =
				(XMLNode)mdNode.selectSingleNode("text_expression");
			if (textExpressionNode != null) {
				atmd.setTextExpression(textExpressionNode.getTextContent());
			}
			XMLNode textAttributesNode =
				(XMLNode)mdNode.selectSingleNode("text_attributes");
			if (textAttributesNode != null) {
				atmd.setTextAttributes(textAttributesNode.getTextContent());
			}

			return atmd;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_annotation_text_metadata/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_annotation_text_metadata operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Creates an annotation text metadata entry for the given table and column.
	 * @param table String the feature table name.
	 * @param column String the spatial column name.
	 * @param baseScale Double the map base scale.
	 * @param textExpression String the text expression.
	 * @param textAttributes String the text attributes.
	 * @return true if the metadata has been created successfully. Otherwise,
	 * an exception will be thrown.
	 * @throws java.lang.Exception
	 */
	@Override
	public boolean createAnnotationTextMetadata(String table, String column,
												Double baseScale,
												String textExpression,
												String textAttributes) throws Exception,
																			  MDSException {

		String requestTag = "create_annotation_text_metadata";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("table", table);
		reqAttrs.put("column", column);

		// Body elements are built here and passed to createGenericRequest; base_scale and
		// text_expression are written only when they have a value.
		StringBuilder rB = new StringBuilder("");

		// baseScale is unboxed here, so it must not be null; NaN is the way to leave out
		// base_scale, and any other value is written with Double.toString, e.g. 25000 becomes
		// "25000.0".
		if (!Double.isNaN(baseScale.doubleValue())) {
			rB.append("\t\t\t<base_scale>" + baseScale + "</base_scale>\n");
		}

		// A null expression leaves the element out.
		if (textExpression != null) {
			rB.append("\t\t\t<text_expression>" + textExpression +
					  "</text_expression>\n");
		}

		// Default attributes used only when the caller gives none: a standalone document whose
		// single text style is Serif, size 14, filled red, with an empty layout.
		String textAttrDefault =
			"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
			"<textAttributes xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
			"                xsi:noNamespaceSchemaLocation=\"../../annotation_text.xsd\">\n" +
			"  <textStyle fontFamily=\"Serif\" fontSize=\"14\" fill=\"#ff0000\"/>\n" +
			"  <textlayout/>\n" + "</textAttributes>";

		// The attributes document is wrapped in CDATA so that its markup, including its own XML
		// declaration, travels as text content of text_attributes rather than as nested elements;
		// by the XML rules for CDATA the value must not itself contain the sequence ]]>.
		if (textAttributes == null) {
			rB.append("\t\t\t<text_attributes> <![CDATA[" + textAttrDefault +
					  "]]></text_attributes>\n");
		} else {
			rB.append("\t\t\t<text_attributes> <![CDATA[" + textAttributes +
					  "]]></text_attributes>\n");
		}

		String request =
			createGenericRequest("create_annotation_text_metadata", false,
								 reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("create_annotation_text_metadata", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/create_annotation_text_metadata/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/create_annotation_text_metadata/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("create_annotation_text_metadata operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Updates an annotation text metadata entry for the given feature table
	 * name and column.
	 * @param table String the feature table name.
	 * @param column String the spatial column name.
	 * @param baseScale Double the base scale of the map.
	 * @param textExpression String the text expression.
	 * @param textAttributes String the text attributes.
	 * @return true if the annotation text metadata has been updated
	 * successfully. Otherwise, an exception will be thrown.
	 * @throws java.lang.Exception
	 */
	@Override
	public boolean updateAnnotationTextMetadata(String table, String column,
												Double baseScale,
												String textExpression,
												String textAttributes) throws Exception,
																			  MDSException {

		String requestTag = "update_annotation_text_metadata";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("table", table);
		reqAttrs.put("column", column);

		StringBuilder rB = new StringBuilder("");
		if (!Double.isNaN(baseScale.doubleValue())) {
			rB.append("\t\t\t<base_scale>" + baseScale + "</base_scale>\n");
		}

		if (textExpression != null) {
			rB.append("\t\t\t<text_expression>" + textExpression +
					  "</text_expression>\n");
		}

		// Unlike the create call, a null textAttributes omits the element entirely and no default
		// style is sent, so the existing attributes are left to the server.
		if (textAttributes != null) {
			rB.append("\t\t\t<text_attributes> <![CDATA[" + textAttributes +
					  "]]></text_attributes>\n");
		}

		String request =
			createGenericRequest("update_annotation_text_metadata", false,
								 reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("update_annotation_text_metadata", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/update_annotation_text_metadata/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/update_annotation_text_metadata/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("update_annotation_text_metadata operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Creates a topology with the given name, tolerance and SRID; returns true on success and
	 * otherwise always throws.
	 */
	@Override
	public boolean createTopology(String topology, double tolerance, int srid)
		throws Exception, MDSException {

		String requestTag = "create_topology";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("topology_name", topology);
		// Written with Double.toString, so small tolerances go out in scientific notation: 0.0005
		// becomes "5.0E-4", while 0.05 stays "0.05".
		reqAttrs.put("tolerance", "" + tolerance);
		reqAttrs.put("srid", "" + srid);

		StringBuilder rB = new StringBuilder("");

		String request = createGenericRequest("create_topology", false,
											  reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("create_topology", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/create_topology/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/create_topology/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("create_topology operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Relates the feature table's topology column to the topology as the given feature type and
	 * child layer; returns true on success and otherwise always throws.
	 */
	@Override
	public boolean relateFeatureTableWithTopology(String topology,
												  String featureTable,
												  String topoColumn,
												  String topoFeatureType,
												  int childLayerId) throws Exception,
																		   MDSException {
		String requestTag = "relate_topotable_with_topology";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("topology_name", topology);
		// Concatenating with "" turns a null name into the text "null" instead of throwing, unlike
		// topology_name just above, which must be non-null.
		reqAttrs.put("topo_table_name", "" + featureTable);
		reqAttrs.put("topo_column_name", "" + topoColumn);
		reqAttrs.put("topo_feature_type", "" + topoFeatureType);
		reqAttrs.put("child_layer_id", "" + childLayerId);

		StringBuilder rB = new StringBuilder("");

		// The request element is named relate_topotable_with_topology, and the response is read
		// under the same name.
		String request = createGenericRequest("relate_topotable_with_topology", false,
											  reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("relate_topotable_with_topology", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/relate_topotable_with_topology/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/relate_topotable_with_topology/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("relate_topotable_with_topology operation failed, " +
								"no error message returned");
		}
	}

}
