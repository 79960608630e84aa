/*
 * Turns GeoJSON-style JSON into Oracle Spatial objects: JGeometry values, annotation text,
 * topology primitives and whole features. Every reader walks one Jackson streaming parser forward;
 * each expects the parser on the START_OBJECT of its value and returns with it on the matching
 * END_OBJECT, so readers nest, such as a feature reading its geometry or an annotation element
 * reading its text attributes. Geometry reading appends element-info triplets and flat ordinates
 * to two shared lists, which become the JGeometry arrays at the end. Keys match
 * case-insensitively, unknown keys are skipped, and a type key must come before the keys that
 * depend on it.
 */
package oracle.maps.util;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyNode;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.FontStyle;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.text.jaxb.TextDecoration;
import oracle.sdovis.text.jaxb.TextStyle;
import oracle.sdovis.text.jaxb.Textlayout;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.geometry.JGeometry;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds only static readers and keeps no state between calls, so one parser can be handed from
 * reader to reader.
 */
public class GeoJsonParser {

        public GeoJsonParser() {
    }
    /**
     * Reads the coordinates array the parser is on, appends element-info triplets of 1-based start
     * offset into ordinates, element type and interpretation, appends the numbers to ordinates,
     * and returns the one-digit type code that parseJSONGeometry adds dim*1000 to. Offsets use
     * ordinates.size()+1 taken before the numbers are read, so a geometry appended after others,
     * as in a collection, points at its own part of the shared list. On return the parser sits on
     * the array's closing END_ARRAY.
     */
    private static int parseOrdinates(JsonParser jp, String type, int dim,
            ArrayList<Integer> elemInfo, ArrayList<Double> ordinates)
            throws Exception {
        // Every branch that returns normally sets gtype, so -1 never reaches the caller.
        int gtype = -1;
        // The parser must be open and on a token; the caller has just moved it onto the
        // coordinates value.
        if (jp != null && !jp.isClosed() && jp.hasCurrentToken()) {
            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                throw new Exception("Malformed JSON: Invalid start of coordinate data");
            }
            int i;
            // Point takes a flat [x, y] array under one (offset, 1, 1) triplet; every number up to
            // the closing bracket is appended, so the count is not checked against dim.
            if (type.equals("Point")) {
                elemInfo.add(ordinates.size() + 1);
                elemInfo.add(1);
                elemInfo.add(1);
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    ordinates.add(jp.getDoubleValue());
                }
                gtype = 1;
            } else if (type.equals("MultiPoint")) {
                elemInfo.add(ordinates.size() + 1);
                elemInfo.add(1);
                i = 0;
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        ordinates.add(jp.getDoubleValue());
                    }
                    ++i;
                }
                elemInfo.add(i);
                gtype = 5;
            } else if (type.equals("OrientedPoint")) {
                elemInfo.add(ordinates.size() + 1);
                elemInfo.add(1);
                elemInfo.add(1);
                elemInfo.add(ordinates.size() + 1 + dim);
                elemInfo.add(1);
                elemInfo.add(0);
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    ordinates.add(jp.getDoubleValue());
                }
                gtype = 1;
            } else if (type.equals("OrientedMultiPoint")) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    elemInfo.add(ordinates.size() + 1);
                    elemInfo.add(1);
                    elemInfo.add(1);
                    elemInfo.add(ordinates.size() + 1 + dim);
                    elemInfo.add(1);
                    elemInfo.add(0);
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        ordinates.add(jp.getDoubleValue());
                    }
                }
                gtype = 5;
            } else if (type.equals("LineString")) {
                elemInfo.add(ordinates.size() + 1);
                elemInfo.add(2);
                elemInfo.add(1);
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    ordinates.add(jp.getDoubleValue());
                }
                gtype = 2;
            } else if (type.equals("MultiLineString")) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    elemInfo.add(ordinates.size() + 1);
                    elemInfo.add(2);
                    elemInfo.add(1);
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        ordinates.add(jp.getDoubleValue());
                    }
                }
                gtype = 6;
            } else if (type.equals("Polygon")) {
                i = 0;
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    elemInfo.add(ordinates.size() + 1);
                    elemInfo.add(i == 0 ? 1003 : 2003);
                    elemInfo.add(1);
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        ordinates.add(jp.getDoubleValue());
                    }
                    ++i;
                }
                gtype = 3;
            } else if (type.equals("MultiPolygon")) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // i resets for each polygon, so the first ring of every polygon gets 1003 and
                    // its later rings 2003.
                    i = 0;
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        elemInfo.add(ordinates.size() + 1);
                        elemInfo.add(i == 0 ? 1003 : 2003);
                        elemInfo.add(1);
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            ordinates.add(jp.getDoubleValue());
                        }
                        ++i;
                    }
                }
                gtype = 7;
            } else if (type.equals("Circle")) {
                // Reads [centerX, centerY, radius] into a scratch list; fewer than three numbers
                // makes get throw, and any beyond the third are ignored.
                ArrayList<Double> vals = new ArrayList<Double>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    vals.add(jp.getDoubleValue());
                }
                double centerx = vals.get(0).doubleValue();
                double centery = vals.get(1).doubleValue();
                double radius = vals.get(2).doubleValue();
                // circle stored as three points on its boundary
                elemInfo.add(ordinates.size() + 1);
                elemInfo.add(1003);
                elemInfo.add(4);
                // The points written are the bottom, right and top of the circle under one
                // (offset, 1003, 4) triplet. Example: center (10,20) with radius 5 gives 10,15,
                // 15,20, 10,25.
                ordinates.add(centerx);
                ordinates.add(centery - radius);
                ordinates.add(centerx + radius);
                ordinates.add(centery);
                ordinates.add(centerx);
                ordinates.add(centery + radius);
                gtype = 3;
            } else if (type.equals("Rectangle")) {
                // The flat array's numbers go under a single (offset, 1003, 3) triplet; their
                // count is not checked.
                elemInfo.add(ordinates.size() + 1);
                elemInfo.add(1003);
                elemInfo.add(3);
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    ordinates.add(jp.getDoubleValue());
                }
                gtype = 3;
            } else {
                // Type names are compared case-sensitively here, unlike keys; a collection is
                // built through the geometries key in parseJSONGeometry, not through this method.
                throw new Exception("Not of an expected type");
            }
        } else {
            throw new Exception("The JsonParser is not ready");
        }
        return gtype;
    }

    /**
     * Reads one geometry object, appends its elements to the shared lists and returns its full
     * type, dimension times 1000 plus the code from parseOrdinates. Example:
     * {"type":"LineString","coordinates":[0,0,1,1]} with the default dim returns 2002 and adds
     * elemInfo 1,2,1. Leaves the parser on the object's END_OBJECT.
     */
    private static int parseJSONGeometry(JsonParser jp, ArrayList<Integer> elemInfo,
            ArrayList<Double> ordinates) throws Exception {
        if (jp != null && !jp.isClosed() && jp.hasCurrentToken()) {
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of geometry data");
            }
            String type = null;
            // dim defaults to 2 and is only read when coordinates are parsed, so a dim key placed
            // after coordinates does not change the result.
            int dim = 2, gtype = -1;
            boolean gtypeSet = false;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                // Moves from the key onto its value; each branch below reads or skips that value
                // so the next loop step lands on a key or the END_OBJECT.
                jp.nextToken(); // value
                if ("type".equalsIgnoreCase(fieldName)) {
                    type = jp.getText();            
                } else if ("dim".equalsIgnoreCase(fieldName)) {
                    dim = jp.getIntValue();
                } else if ("coordinates".equalsIgnoreCase(fieldName)) {
                    // parseOrdinates needs the type to pick a layout, so coordinates before type
                    // cannot be parsed.
                    if (type == null) {
                        throw new Exception("Wrong order: Define 'type' before 'coordinates'");            
                    }                    
                    // Example: a Polygon with dim 3 gives 3 + 3000 = 3003.
                    gtype = parseOrdinates(jp, type, dim, elemInfo, ordinates) + dim*1000;
                    gtypeSet = true;
                } else if ("geometries".equalsIgnoreCase(fieldName)) {
                    // Each member is parsed recursively into the same lists, so its triplet
                    // offsets stay valid in the combined arrays. Only the last member's type is
                    // kept, and its thousands digit sets the result: members 2001 then 2003 give
                    // 2004, and an empty array keeps 2000, also giving 2004.
                    int colGtype = 2000;
                    // nextToken lands on each member's START_OBJECT, which the recursive call
                    // checks for.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        colGtype = parseJSONGeometry(jp,elemInfo, ordinates);
                    }
                    int colDim = (colGtype/1000)*1000;
                    gtype = 4 + colDim;
                    gtypeSet = true;
                } else {
                   // skipChildren jumps past a nested object or array and does nothing for a
                   // scalar, keeping the loop aligned on keys.
                   jp.skipChildren();
                }
            }
            // With neither coordinates nor geometries there is nothing to build, so this throws
            // rather than returning -1.
            if (gtypeSet) {
                return gtype;
            }
            else {
                throw new Exception("Invalid geometry, missing coordinates");
            }
        } else {
            throw new Exception("The JsonParser is not ready");
        }
    }
    
    /**
     * Creates a parser over the whole string and advances it to the first token, which must open
     * an object, leaving it in the state every reader here checks for.
     */
    private static JsonParser initParser(String data) throws Exception {
        JsonParser jp = null;
        JsonFactory f = new JsonFactory();
        jp = f.createJsonParser(data);
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw new Exception("Malformed JSON: Invalid start of data");
        }
        return jp;
    }
    
    /**
     * Entry point for a standalone geometry string; srid is passed to the JGeometry unchanged.
     */
    public static JGeometry GeoJson2JGeometry(String json, int srid) throws Exception {
        return GeoJson2JGeometry(initParser(json), srid);        
    }
    
    /**
     * Also used for geometries nested in features, annotation elements and topology primitives,
     * since it only needs the parser on the geometry's START_OBJECT.
     */
    public static JGeometry GeoJson2JGeometry(JsonParser jp, int srid) throws Exception {
        ArrayList<Integer> elemInfo = new ArrayList<Integer>();
        ArrayList<Double> ordinates = new ArrayList<Double>();
        int gtype = parseJSONGeometry(jp, elemInfo, ordinates);
        int[] elemInfoArray = new int[elemInfo.size()];
        double[] ordinateArray = new double[ordinates.size()];
        // Both lists are unboxed into arrays of their own sizes: the first loop copies the indices
        // they share, then the longer list's remainder is copied. Example: 3 element-info entries
        // and 8 ordinates copy indices 0 to 2 of both, then ordinates 3 to 7.
        int min = elemInfo.size();
        boolean elemInfoIsMin = true;
        if (ordinates.size() < min) {
            min = ordinates.size();
            elemInfoIsMin = false;
        }
        for (int i=0; i<min; i++) {
            elemInfoArray[i] = elemInfo.get(i);
            ordinateArray[i] = ordinates.get(i);
        }
        if (elemInfoIsMin) {
            for (int i=elemInfo.size();i<ordinates.size();i++) {
                ordinateArray[i] = ordinates.get(i);
            }            
        } else {
            for(int i=ordinates.size();i<elemInfo.size();i++){
               elemInfoArray[i] = elemInfo.get(i);
            }
        }
        // The type, element info and ordinates are used as parsed, with no cross-check between
        // them here.
        return new JGeometry(gtype, srid, elemInfoArray, ordinateArray);
    }
    
    /**
     * Reads a text style object into a TextAttributesType whose TextStyle and Textlayout are
     * attached first and then filled in place. Numeric keys are read with getFloatValue, the rest
     * as text, with fontStyle and textDecoration converted through fromValue. Leaves the parser on
     * the object's END_OBJECT.
     */
    public static TextAttributesType GeoJson2TextAttributes(JsonParser jp) throws Exception {
        if (jp != null && !jp.isClosed() && jp.hasCurrentToken()) {
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of geometry data");
            }
            TextAttributesType attrs = new TextAttributesType();
            TextStyle style = new TextStyle();
            Textlayout layout = new Textlayout();
            attrs.setTextStyle(style);
            attrs.setTextlayout(layout);
            // The fontSize check below relies on this flag, set when the key is read, rather than
            // on anything read back from the style.
            boolean fontSizeFound = false;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // value
                if ("fontFamily".equalsIgnoreCase(fieldName)) {
                    style.setFontFamily(jp.getText());    
                } else if ("fontSize".equalsIgnoreCase(fieldName)) {
                    style.setFontSize(jp.getFloatValue());
                    fontSizeFound = true;
                } else if ("fontWeight".equalsIgnoreCase(fieldName)) {
                    style.setFontWeight(jp.getText());
                } else if ("fontStyle".equalsIgnoreCase(fieldName)) {
                    style.setFontStyle(FontStyle.fromValue(jp.getText()));
                } else if ("textDecoration".equalsIgnoreCase(fieldName)) {
                    style.setTextDecoration(TextDecoration.fromValue(jp.getText()));
                } else if ("letterSpacing".equalsIgnoreCase(fieldName)) {
                    style.setLetterSpacing(jp.getText());
                } else if ("wordSpacing".equalsIgnoreCase(fieldName)) {
                    style.setWordSpacing(jp.getText());
                } else if ("fill".equalsIgnoreCase(fieldName)) {
                    style.setFill(jp.getText());
                } else if ("fill-opacity".equalsIgnoreCase(fieldName)) {
                    style.setFillOpacity(jp.getFloatValue());
                } else if ("stroke".equalsIgnoreCase(fieldName)) {
                    style.setStroke(jp.getText());
                } else if ("strokeWidth".equalsIgnoreCase(fieldName)) {
                    style.setStrokeWidth(jp.getFloatValue());
                } else if ("stroke-opacity".equalsIgnoreCase(fieldName)) {
                    style.setStrokeOpacity(jp.getFloatValue());                
                } else if ("horizontalAlignment".equalsIgnoreCase(fieldName)) {
                     layout.setHorizontalAlignment(jp.getText());
                } else if ("verticalAlignment".equalsIgnoreCase(fieldName)) {
                     layout.setVerticalAlignment(jp.getText());
                } else if ("multilineJustification".equalsIgnoreCase(fieldName)) {
                     layout.setMultilineJustification(jp.getText());
                } else if ("multilineSpacing".equalsIgnoreCase(fieldName)) {
                     layout.setMultilineSpacing(jp.getFloatValue());    
                } else {
                   jp.skipChildren();
                }
            }
            // fontFamily and fontSize are the only required keys; every other key may be absent
            // and is then left unset by this method.
            if (style.getFontFamily() == null) {
                throw new Exception("fontFamily is not defined");
            }
            if (!fontSizeFound) {
                throw new Exception("fontSize is not defined");
            }
                
            return attrs;
        } else {
            throw new Exception("The JsonParser is not ready");
        }
        
    }
    
    /**
     * Reads one annotation element: location and leaderLine are nested geometry objects parsed
     * with the same srid, textValue is plain text and textAttributes a style object. No key is
     * required, and the parser ends on the element's END_OBJECT.
     */
    public static AnnotationTextElement GeoJson2AnnotationTextElement(JsonParser jp, int srid)
            throws Exception {
        if (jp != null && !jp.isClosed() && jp.hasCurrentToken()) {
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of geometry data");
            }
            AnnotationTextElement element = new AnnotationTextElement();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // value
                if ("location".equalsIgnoreCase(fieldName)) {
                    JGeometry loc = GeoJson2JGeometry(jp, srid);
                    element.setLocation(loc);
                } else if ("textValue".equalsIgnoreCase(fieldName)) {
                    element.setValue(jp.getText());
                } else if ("leaderLine".equalsIgnoreCase(fieldName)){
                    JGeometry line = GeoJson2JGeometry(jp, srid);
                    element.setLeaderLine(line);
                } else if ("textAttributes".equalsIgnoreCase(fieldName)){
                    element.setAttributes(GeoJson2TextAttributes(jp));
                } else {
                   jp.skipChildren();
                }
            }            
            return element;
        } else {
            throw new Exception("The JsonParser is not ready");
        }                
    }
    
    /**
     * Builds a topology node, edge or face from one object and returns it as Object, so the caller
     * must cast it. The type key must precede geometry and properties, since those branches
     * dispatch on it and use the object it created. Returns null when type names none of the
     * three.
     */
    public static Object GeoJson2TopoPrimitive(JsonParser jp, int srid) throws Exception {
        if (jp != null && !jp.isClosed() && jp.hasCurrentToken()) {
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of feature data");
            }
            String type = null;
            TopologyNode node = null;
            TopologyEdge edge = null;
            TopologyFace face = null;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // value
                if ("type".equalsIgnoreCase(fieldName)) {
                    type = jp.getText();
                    // Type names here match case-insensitively, and only the object for the
                    // matching kind is created.
                    if (type.equalsIgnoreCase("Node")) {
                        node = new TopologyNode();
                    } else if (type.equalsIgnoreCase("Edge")) {
                        edge = new TopologyEdge();
                    } else if (type.equalsIgnoreCase("Face")) {
                        face = new TopologyFace();
                    }
                } else if ("geometry".equalsIgnoreCase(fieldName) ||
                           "mbr_geometry".equalsIgnoreCase(fieldName)) {
                    // Both keys are accepted for every kind; a face stores the geometry as its MBR
                    // geometry, a node or edge as its geometry.
                    JGeometry geom = GeoJson2JGeometry(jp, srid);
                    if (type.equalsIgnoreCase("Node")) {
                        node.setGeometry(geom);
                    } else if (type.equalsIgnoreCase("Edge")) {
                        edge.setGeometry(geom);
                    } else if (type.equalsIgnoreCase("Face")) {
                        face.setMBRGeometry(geom);
                    }
                } else if ("properties".equalsIgnoreCase(fieldName)) {
                    // The properties object is walked key by key to its END_OBJECT; each key's
                    // handling depends on the kind.
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String propField = jp.getCurrentName();
                        jp.nextToken(); // value

                        // Every node and edge property value, recognised key or not, is read as
                        // text and parsed with Integer.parseInt, so it may be a JSON number or a
                        // numeric string.
                        if (type.equalsIgnoreCase("Node")) {
                            String propValue = jp.getText();
                            int val = Integer.parseInt(propValue);
                            if ("NODE_ID".equalsIgnoreCase(propField)) {
                                node.setId(val);
                            } else if ("EDGE_ID".equalsIgnoreCase(propField)) {
                                node.setStartEdge(val);
                            } else if ("FACE_ID".equalsIgnoreCase(propField)) {
                                node.setContainFace(val);
                            }
                        } else if (type.equalsIgnoreCase("Edge")) {
                            String propValue = jp.getText();
                            int val = Integer.parseInt(propValue);
                            if ("EDGE_ID".equalsIgnoreCase(propField)) {
                                edge.setId(val);
                            } else if ("START_NODE_ID".equalsIgnoreCase(propField)) {
                                edge.setOriginNode(val);
                            } else if ("END_NODE_ID".equalsIgnoreCase(propField)) {
                                edge.setEndNode(val);
                            } else if ("NEXT_LEFT_EDGE_ID".equalsIgnoreCase(propField)) {
                                edge.setNextEdgeL(val);
                            } else if ("PREV_LEFT_EDGE_ID".equalsIgnoreCase(propField)) {
                                edge.setPrevEdgeL(val);
                            } else if ("NEXT_RIGHT_EDGE_ID".equalsIgnoreCase(propField)) {
                                edge.setNextEdgeR(val);
                            } else if ("PREV_RIGHT_EDGE_ID".equalsIgnoreCase(propField)) {
                                edge.setPrevEdgeR(val);
                            } else if ("LEFT_FACE_ID".equalsIgnoreCase(propField)) {
                                edge.setBoundedFaceL(val);
                            } else if ("RIGHT_FACE_ID".equalsIgnoreCase(propField)) {
                                edge.setBoundedFaceR(val);
                            }
                        } else if (type.equalsIgnoreCase("Face")) {
                            // Faces read only their recognised keys; the id lists below are arrays
                            // whose entries are parsed to int.
                            if ("FACE_ID".equalsIgnoreCase(propField)) {
                                String propValue = jp.getText();
                                face.setId(Integer.parseInt(propValue));
                            } else if ("BOUNDARY_EDGE_ID".equalsIgnoreCase(propField)) {
                                String propValue = jp.getText();
                                face.setBoundaryEdge(Integer.parseInt(propValue));
                            } else if ("ISLAND_EDGE_ID_LIST".equalsIgnoreCase(propField)) {
                                ArrayList<String> list = new ArrayList<String>();
                                // Collects the entries as text up to the array's END_ARRAY.
                                // Example: ["12","15"] becomes {12, 15}, and an empty array gives
                                // a zero-length array.
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    list.add(jp.getText());
                                }
                                int int_arr[] = new int[list.size()];
                                for (int i=0; i<list.size(); i++) {
                                    int_arr[i] = Integer.parseInt(list.get(i));
                                }
                                face.setIslandEdges(int_arr);
                            } else if ("ISLAND_NODE_ID_LIST".equalsIgnoreCase(propField)) {
                                ArrayList<String> list = new ArrayList<String>();
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    list.add(jp.getText());
                                }
                                int int_arr[] = new int[list.size()];
                                for (int i = 0; i < list.size(); i++) {
                                    int_arr[i] = Integer.parseInt(list.get(i));
                                }
                                face.setIslandNodes(int_arr);
                            }
                        }
                    }
                } else {
                    jp.skipChildren();
                }
            }
            // Dispatches on the type once more to return whichever of the three objects was built.
            if (type.equalsIgnoreCase("Node")) {
                return node;
            } else if (type.equalsIgnoreCase("Edge")) {
                return edge;
            } else if (type.equalsIgnoreCase("Face")) {
                return face;
            }
        } else {
            throw new Exception("The JsonParser is not ready");
        }
        return null;
    }
    
    /**
     * Reads one {topo_id, topo_type} object and adds it to the topology geometry, with -1 in place
     * of a missing key. The parser must be on the object's START_OBJECT and ends on its
     * END_OBJECT.
     */
    private static void addTopoPrimitiveDescriptor(JsonParser jp, TopologyGeometry geom) 
            throws Exception {
        int id = -1;
        int type = -1;        
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // value
            if ("topo_id".equalsIgnoreCase(fieldName)) {
                id = jp.getIntValue();
            } else if ("topo_type".equalsIgnoreCase(fieldName)) {
                 type = jp.getIntValue();
            }
        }
        geom.addTopoPrimitive(id, type);
    }
    
    /**
     * Reads one {layer_id, feature_id} object and adds it as a child feature, with -1 in place of
     * a missing key; parser position rules match addTopoPrimitiveDescriptor.
     */
    private static void addTopoChildFeatureDescriptor(JsonParser jp, TopologyGeometry geom) 
            throws Exception {
        int layerId = -1;
        int featureId = -1;        
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // value
            if ("layer_id".equalsIgnoreCase(fieldName)) {
                layerId = jp.getIntValue();
            } else if ("feature_id".equalsIgnoreCase(fieldName)) {
                 featureId = jp.getIntValue();
            }
        }
        geom.addChildFeature(layerId, featureId);
    }
    
    /**
     * Reads a whole feature; the type key picks the class: feature gives a GeometryFeature,
     * annotext an AnnotationTextFeature holding a new AnnotationText, topology a TopologyFeature
     * holding a TopologyGeometry. Later keys fill the objects created there, so type must come
     * first. envelope and elements apply to annotext, tg_id, primitives and child_features to
     * topology. attrtypes maps property names to the type names handed to Field.createField.
     */
    public static AbstractFeature GeoJson2Feature(JsonParser jp, int srid, 
                                    Hashtable <String, String> attrtypes)
            throws Exception {
        if (jp != null && !jp.isClosed() && jp.hasCurrentToken()) {
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of feature data");
            }
            AbstractFeature feature = null;
            AnnotationText annotext = null;
            TopologyGeometry topoGeom = null;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // value
                if ("type".equalsIgnoreCase(fieldName)) {
                    String type = jp.getText();
                    if (type.equalsIgnoreCase("feature")) {
                        feature = new GeometryFeature();
                    } else if (type.equalsIgnoreCase("annotext")) {
                        feature = new AnnotationTextFeature();
                        annotext = new AnnotationText();
                        feature.setSpatialAttribute(annotext);
                    } else if (type.equalsIgnoreCase("topology")) {
                        feature = new TopologyFeature();
                        topoGeom = new TopologyGeometry();
                        feature.setSpatialAttribute(topoGeom);
                    }
                } else if ("geometry".equalsIgnoreCase(fieldName)) {
                    // Passes the parsed JGeometry to setSpatialAttribute, the same setter the
                    // annotext and topology branches call.
                    JGeometry geom = GeoJson2JGeometry(jp, srid);
                    feature.setSpatialAttribute(geom);
                } else if ("envelope".equalsIgnoreCase(fieldName)) {
                    JGeometry env = GeoJson2JGeometry(jp, srid);
                    annotext.setEnvelope(env);
                } else if ("elements".equalsIgnoreCase(fieldName)) {
                    // Each entry is an element object; nextToken lands on its START_OBJECT before
                    // the element reader runs.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        annotext.addElement(GeoJsonParser.GeoJson2AnnotationTextElement(jp, srid));
                    }
                } else if ("tg_id".equalsIgnoreCase(fieldName)) {
                    topoGeom.setId(jp.getIntValue());
                } else if("primitives".equalsIgnoreCase(fieldName)){
                   // Each entry is one primitive descriptor object, read until the array's
                   // END_ARRAY.
                   while (jp.nextToken() != JsonToken.END_ARRAY) {
                        addTopoPrimitiveDescriptor(jp, topoGeom);
                    }
                } else if ("child_features".equalsIgnoreCase(fieldName)) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        addTopoChildFeatureDescriptor(jp, topoGeom);
                    }
                } else if ("properties".equalsIgnoreCase(fieldName)) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String propField = jp.getCurrentName();
                        jp.nextToken(); // value
                        // getText gives the text of any scalar token, so numbers and booleans
                        // arrive in their string form and go with the type name to
                        // Field.createField.
                        String propValue = jp.getText();
                        
                        // The attribute type is string when attrtypes is null or has no entry for
                        // this key.
                        String attrType = "string";
                        if (attrtypes != null) {
                            String t = attrtypes.get(propField);
                            if (t != null) {
                                attrType = t;
                            }
                        }
                        // Empty text and the word null in any case become a real null; a JSON null
                        // token also reads as the text null, so it ends up here too. Example: ""
                        // or "NULL" give Field.createField(null, attrType).
                        if (propValue.isEmpty() || propValue.equalsIgnoreCase("null")) {
                            propValue = null;
                        }
                        feature.setAttribute(propField, Field.createField(propValue, attrType));
                    }
                } else {
                    jp.skipChildren();
                }
            }            
            return feature;
        } else {
            throw new Exception("The JsonParser is not ready");
        }  
    }
    
}
