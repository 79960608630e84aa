package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.maps.util.GeoJsonParser;
import oracle.mapviewer.share.NetworkMetadata;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyNode;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.Util;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.w3c.dom.NodeList;

/**
 * Reads metadata through XML edit requests on the HTTP connection, and reads topology primitives
 * as gzip-compressed JSON from the dataserver endpoint.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject {

    private HttpConnection conn = null;

    @Override
    public Vector<AbstractFeature> loadData(Rectangle2D mbr, WorkSpace workspace, String dataType, String query, String baseTable, String spatialColumn,
                                            long srid, boolean isGeodeticSRID) throws Exception, MDSException {
        Vector<AbstractFeature> vec = new Vector<AbstractFeature>();
        // Fills a fresh vector through loadDataInto, passing null for its first two extra
        // arguments.
        this.loadDataInto(vec, null, null, mbr, workspace, dataType, query, baseTable, spatialColumn, srid, isGeodeticSRID);
        return vec;
    }

    private TopologyPrimitives parseJSONTopoPrimitives(String data) throws Exception, MDSException {
        JsonParser jp = null;
        TopologyPrimitives primitives = null;
        try {
            JsonFactory f = new JsonFactory();
            jp = f.createJsonParser(data);
            // The body must be a single JSON object, and anything else is rejected before any
            // field is read.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of data");
            }
            int srid = -1;
            boolean sridRead = false;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                // The branch below must consume the whole value. The next nextToken must then land
                // on the following field name or on the closing END_OBJECT, or the loop loses its
                // place.
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                // An error object at any position aborts the parse. Its code, message and details
                // are read case-insensitively, and any of them left out reaches the MDSException
                // as null.
                if ("error".equalsIgnoreCase(fieldName) || "mds_error".equalsIgnoreCase(fieldName)) {
                    String code = null;
                    String message = null;
                    String details = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if ("code".equalsIgnoreCase(fieldName)) {
                            code = jp.getText();
                        } else if ("message".equalsIgnoreCase(fieldName)) {
                            message = jp.getText();
                        } else if ("details".equalsIgnoreCase(fieldName)) {
                            details = jp.getText();
                        }
                    }
                    MDSException ex = new MDSException(message);
                    ex.setCode(code);
                    ex.setDetails(details);
                    throw ex;
                } else if ("srs".equalsIgnoreCase(fieldName)) {
                    // 'srs' must be a JSON integer for getIntValue to read it.
                    srid = jp.getIntValue();
                    sridRead = true;
                } else if ("primitives".equalsIgnoreCase(fieldName)) {
                    // The 'srs' value must come before 'primitives', because every primitive is
                    // parsed with the srid read so far. Without this check, primitives would be
                    // built with the initial -1.
                    if (!sridRead) {
                        throw new Exception("Wrong order: Define 'srs' before 'primitives'");
                    }
                    // A new container is made only when 'primitives' is present. Without that
                    // field the method returns null, and a second 'primitives' field replaces the
                    // first.
                    primitives = new TopologyPrimitives();
                    // Each pass starts on one array element. The element parse must leave the
                    // parser on that element's last token, so the next nextToken reaches either
                    // the next element or END_ARRAY.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Object prim = GeoJsonParser.GeoJson2TopoPrimitive(jp, srid);
                        if (prim instanceof TopologyNode) {
                            TopologyNode node = (TopologyNode)prim;
                            primitives.addNode(node);
                        } else if (prim instanceof TopologyEdge) {
                            TopologyEdge edge = (TopologyEdge)prim;
                            primitives.addEdge(edge);
                        } else if (prim instanceof TopologyFace) {
                            TopologyFace face = (TopologyFace)prim;
                            primitives.addFace(face);
                        } else {
                            // One primitive that is not a node, edge or face rejects the whole
                            // response, including primitives already added.
                            throw new Exception("Undefined primitive type");
                        }
                    }
                } else {
                    // ignore unrecognized fields: also skips over array/object valued fields
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            // On an IOException the trace is printed and no exception reaches the caller. The
            // method then returns what was built so far, which is null if 'primitives' had not
            // been reached.
            ex.printStackTrace();
        } finally {
            // The parser is closed on every path, including when an MDSException or a
            // malformed-data exception leaves the try block.
            if (jp != null) {
                try {
                    jp.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return primitives;
    }

    private Vector<AbstractFeature> parseJSONTopoFeatures(String data) throws Exception, MDSException {
        Vector<AbstractFeature> result = new Vector<AbstractFeature>();
        JsonParser jp = null;
        try {
            JsonFactory f = new JsonFactory();
            jp = f.createJsonParser(data);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of data");
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if ("error".equalsIgnoreCase(fieldName) || "mds_error".equalsIgnoreCase(fieldName)) {
                    String code = null;
                    String message = null;
                    String details = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if ("code".equalsIgnoreCase(fieldName)) {
                            code = jp.getText();
                        } else if ("message".equalsIgnoreCase(fieldName)) {
                            message = jp.getText();
                        } else if ("details".equalsIgnoreCase(fieldName)) {
                            details = jp.getText();
                        }
                    }
                    MDSException ex = new MDSException(message);
                    ex.setCode(code);
                    ex.setDetails(details);
                    throw ex;
                } else if ("features".equalsIgnoreCase(fieldName)) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // Each feature is cast to TopologyFeature with srid 0, so a feature of any
                        // other type stops the parse with a ClassCastException.
                        TopologyFeature feat = (TopologyFeature)GeoJsonParser.GeoJson2Feature(jp, 0, null);
                        result.add(feat);
                    }
                } else {
                    // ignore unrecognized fields: also skips over array/object valued fields
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // With no 'features' field the result is an empty vector, never null.
        return result;
    }

    @Override
    public Vector<AbstractFeature> loadFeatures(String[] keys, String table, String keyColumn, String spatialColumn, WorkSpace workspace,
                                                int accessMode) throws Exception {
        throw new Exception("To be implemented");
    }

    @Override
    public NetworkMetadata loadNetworkMetadata(String network) throws Exception, MDSException {
        String requestTag = "get_network_metadata";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
        reqAttrs.put("network", network);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        // The request is sent and the response checked against the request tag before it is parsed
        // as XML.
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        // Only the text "true", in any case, counts as success. The response must carry the
        // success attribute, or this line fails before any metadata is read.
        String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            NetworkMetadata nmd = new NetworkMetadata();
            nmd.setNetworkName(network);
            XMLNode mdNode = (XMLNode)doc.selectSingleNode("/edit_response/get_network_metadata");
            XMLNode ownerNode = (XMLNode)mdNode.selectSingleNode("owner");
            if (ownerNode != null) {
                nmd.setNetworkOwner(ownerNode.getTextContent());
            }
            return nmd;
        } else {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/" + requestTag + "/error");
            if (errorNode != null) {
                // If this call returns without throwing, the generic exception below is still
                // thrown, so a failed status never yields a result.
                parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    @Override
    public TopologyMetadata loadTopologyMetadata(String topology, String featureTable, String topoColumn) throws Exception, MDSException {
        String requestTag = "get_topology_metadata";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
        reqAttrs.put("topology", topology);
        // Feature-layer attributes are sent only as a pair. A table without a column, or a column
        // without a table, is dropped and only topology-level metadata is asked for.
        if (featureTable != null && topoColumn != null) {
            reqAttrs.put("topo_table", featureTable);
            reqAttrs.put("topo_column", topoColumn);
        }

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            TopologyMetadata tmd = new TopologyMetadata();
            XMLNode mdNode = (XMLNode)doc.selectSingleNode("/edit_response/get_topology_metadata");
            XMLNode node = (XMLNode)mdNode.selectSingleNode("topology");
            if (node != null) {
                tmd.setTopology(node.getTextContent());
            } else {
                // When the server omits the name, the requested name is stored upper-cased. For
                // example, "roads" becomes "ROADS".
                tmd.setTopology(topology.toUpperCase());
            }
            node = (XMLNode)mdNode.selectSingleNode("owner");
            if (node != null) {
                tmd.setTopologyOwner(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("topology_id");
            if (node != null) {
                // Numeric fields are parsed directly. Non-numeric text throws
                // NumberFormatException and returns no metadata.
                tmd.setTopologyId(Integer.parseInt(node.getTextContent()));
            }
            node = (XMLNode)mdNode.selectSingleNode("tolerance");
            if (node != null) {
                tmd.setTolerance(Double.parseDouble(node.getTextContent()));
            }
            node = (XMLNode)mdNode.selectSingleNode("srid");
            if (node != null) {
                tmd.setSrid(Long.parseLong(node.getTextContent()));
            }
            node = (XMLNode)mdNode.selectSingleNode("node_sequence");
            if (node != null) {
                tmd.setNodeSequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("edge_sequence");
            if (node != null) {
                tmd.setEdgeSequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("face_sequence");
            if (node != null) {
                tmd.setFaceSequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("tg_sequence");
            if (node != null) {
                tmd.setTopoGeometrySequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("digits_right_of_decimal");
            if (node != null) {
                tmd.setDigitsRightOfDecimal(Integer.parseInt(node.getTextContent()));
            }

            // The layer fields are read only when the table/column pair was sent, matching the
            // request built above.
            if (featureTable != null && topoColumn != null) {
                node = (XMLNode)mdNode.selectSingleNode("table_name");
                if (node != null) {
                    tmd.setFeatureTable(node.getTextContent());
                } else {
                    tmd.setFeatureTable(featureTable.toUpperCase());
                }
                node = (XMLNode)mdNode.selectSingleNode("column_name");
                if (node != null) {
                    tmd.setTopoColumn(node.getTextContent());
                } else {
                    tmd.setTopoColumn(topoColumn.toUpperCase());
                }
                node = (XMLNode)mdNode.selectSingleNode("table_owner");
                if (node != null) {
                    tmd.setFeatureTableOwner(node.getTextContent());
                }
                node = (XMLNode)mdNode.selectSingleNode("tg_layer_id");
                if (node != null) {
                    tmd.setTopoLayerId(Integer.parseInt(node.getTextContent()));
                }
                node = (XMLNode)mdNode.selectSingleNode("tg_layer_type");
                if (node != null) {
                    tmd.setTopoLayerType(node.getTextContent());
                }
                node = (XMLNode)mdNode.selectSingleNode("tg_layer_level");
                if (node != null) {
                    tmd.setTopoLayerLevel(Integer.parseInt(node.getTextContent()));
                }
                node = (XMLNode)mdNode.selectSingleNode("child_layer_id");
                if (node != null) {
                    tmd.setChildLayerId(Integer.parseInt(node.getTextContent()));
                }
            }

            return tmd;
        } else {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/" + requestTag + "/error");
            if (errorNode != null) {
                parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    @Override
    public TopologyMetadata[] loadTopologyLayersMetadata(String topology) throws Exception, MDSException {
        String requestTag = "get_topology_layers_metadata";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
        reqAttrs.put("topology", topology);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            ArrayList<TopologyMetadata> metadatas = new ArrayList<TopologyMetadata>();
            // One TopologyMetadata is built per layer element. Unlike the single-layer call, a
            // missing table or column name is left unset rather than filled from the request.
            NodeList layerNodes = doc.selectNodes("/edit_response/get_topology_layers_metadata/layer");
            if (layerNodes != null && layerNodes.getLength() > 0) {
                for (int i = 0; i < layerNodes.getLength(); i++) {
                    TopologyMetadata tmd = new TopologyMetadata();
                    XMLNode mdNode = (XMLNode)layerNodes.item(i);
                    XMLNode node = (XMLNode)mdNode.selectSingleNode("topology");
                    if (node != null) {
                        tmd.setTopology(node.getTextContent());
                    } else {
                        tmd.setTopology(topology.toUpperCase());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("owner");
                    if (node != null) {
                        tmd.setTopologyOwner(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("topology_id");
                    if (node != null) {
                        tmd.setTopologyId(Integer.parseInt(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tolerance");
                    if (node != null) {
                        tmd.setTolerance(Double.parseDouble(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("srid");
                    if (node != null) {
                        tmd.setSrid(Long.parseLong(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("node_sequence");
                    if (node != null) {
                        tmd.setNodeSequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("edge_sequence");
                    if (node != null) {
                        tmd.setEdgeSequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("face_sequence");
                    if (node != null) {
                        tmd.setFaceSequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_sequence");
                    if (node != null) {
                        tmd.setTopoGeometrySequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("digits_right_of_decimal");
                    if (node != null) {
                        tmd.setDigitsRightOfDecimal(Integer.parseInt(node.getTextContent()));
                    }

                    node = (XMLNode)mdNode.selectSingleNode("table_name");
                    if (node != null) {
                        tmd.setFeatureTable(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("column_name");
                    if (node != null) {
                        tmd.setTopoColumn(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("table_owner");
                    if (node != null) {
                        tmd.setFeatureTableOwner(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_layer_id");
                    if (node != null) {
                        tmd.setTopoLayerId(Integer.parseInt(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_layer_type");
                    if (node != null) {
                        tmd.setTopoLayerType(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_layer_level");
                    if (node != null) {
                        tmd.setTopoLayerLevel(Integer.parseInt(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("child_layer_id");
                    if (node != null) {
                        tmd.setChildLayerId(Integer.parseInt(node.getTextContent()));
                    }

                    metadatas.add(tmd);
                }
            }

            // No layer elements gives null rather than an empty array, so callers must check for
            // null.
            if (metadatas.size() == 0) {
                return null;
            } else {
                return metadatas.toArray(new TopologyMetadata[metadatas.size()]);
            }
        } else {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/" + requestTag + "/error");
            if (errorNode != null) {
                parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    @Override
    public TopologyPrimitives loadTopologyPrimitives(String topology, Rectangle2D mbr, WorkSpace workspace)  throws Exception, MDSException {
        // A null or empty topology name is rejected before any request is made.
        if (topology == null || topology.isEmpty()) {
            throw new Exception("Topology name is null or empty");
        }

        // The endpoint is serverURL + "/dataserver/" + dataSource, both read from the connection
        // properties, and the query string always starts with the topology name.
        StringBuilder urlSB = new StringBuilder(dataSource.getConnectionProperties().getProperty("serverURL")
                + "/dataserver/" + dataSource.getConnectionProperties().getProperty("dataSource"));
        urlSB.append("?topology=" + topology);
        if (mbr != null) {
            // The box goes as minX,minY,maxX,maxY. A Rectangle2D.Double(0, 0, 10, 5) gives
            // "&bbox=0.0,0.0,10.0,5.0". A null mbr sends no box.
            urlSB.append("&bbox=" + mbr.getMinX() + "," + mbr.getMinY() + "," + mbr.getMaxX() + "," + mbr.getMaxY());
        }
        // A workspace with an empty name is treated like no workspace, and the parameter is left
        // out.
        if (workspace != null && !workspace.getName().isEmpty()) {
            urlSB.append("&workspace=" + workspace.getName());
        }
        String response = Util.issueGZIPHttpGetRequest(urlSB.toString());
        return parseJSONTopoPrimitives(response);
    }

    @Override
    public TopologyPrimitives loadTopologyPrimitives(String topology, int[] faceIds, int[] edgeIds, int[] nodeIds, WorkSpace workspace) throws Exception, MDSException {
        if (topology == null || topology.isEmpty()) {
            throw new Exception("Topology name is null or empty");
        }

        StringBuilder urlSB = new StringBuilder(dataSource.getConnectionProperties().getProperty("serverURL")
                + "/dataserver/" + dataSource.getConnectionProperties().getProperty("dataSource"));
        urlSB.append("?topology=" + topology);
        if (workspace != null && !workspace.getName().isEmpty()) {
            urlSB.append("&workspace=" + workspace.getName());
        }
        // Ids are joined with commas, so {3, 7, 9} gives "&face_ids=3,7,9". A null or empty array
        // leaves the parameter out, and the same holds for edges and nodes below.
        if (faceIds != null && faceIds.length > 0) {
            urlSB.append("&face_ids=");
            for (int i = 0; i < faceIds.length; i++) {
                if (i != 0) {
                    urlSB.append(",");
                }
                urlSB.append(faceIds[i]);
            }
        }
        if (edgeIds != null && edgeIds.length > 0) {
            urlSB.append("&edge_ids=");
            for (int i = 0; i < edgeIds.length; i++) {
                if (i != 0) {
                    urlSB.append(",");
                }
                urlSB.append(edgeIds[i]);
            }
        }
        if (nodeIds != null && nodeIds.length > 0) {
            urlSB.append("&node_ids=");
            for (int i = 0; i < nodeIds.length; i++) {
                if (i != 0) {
                    urlSB.append(",");
                }
                urlSB.append(nodeIds[i]);
            }
        }

        String response = Util.issueGZIPHttpGetRequest(urlSB.toString());
        return parseJSONTopoPrimitives(response);
    }
}
