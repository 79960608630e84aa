package oracle.spatial.edit.model.topology;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.undo.UndoManager;

import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyNode;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.mapviewer.share.TopologyRelation;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.spatial.edit.index.AbstractSpatialIndex;
import oracle.spatial.edit.index.topology.IndexedTopologyModel;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataModel;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.Node;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoPrimitives;

/**
 * The TopologyModel class defines a topology object in the Map Editor application
 * A topology model contains all nodes, edges and faces of a topology
 * and it does operations on topology primitives such as: add, delete, move, change.
 */
public class TopologyModel extends AbstractDataModel {
  private UndoManager um = null;
  protected TopologyMetadata metadata = null;  // metadata for topology model
  protected TopologyMetadata[] layersMetadata = null; // layers metadata for topology model
  protected TopoPrimitives topoData = null;  // base topology primitives objes
  private Hashtable<String, TopologySet> topologySets = new Hashtable<String, TopologySet>(); // sets using the topology
  private IndexedTopologyModel indexedModel = null;  // present if topology rendered using spatial index
  
  /**
  * Constructs an empty TopologyModel with the given name and undo manager
  * 
  * @param name a java.lang.String with the topology model name
  */
  public TopologyModel(String name, UndoManager um) {
    this.modelName = name;
    this.type = AbstractDataModel.TOPOLOGY_MODEL;
    this.um = um;  
  }
  

  public String getName() {
    return modelName;
  }
  
  public TopologyMetadata getTopologyMetadata() {
    return metadata;
  }
  
  public TopologyMetadata getLayerMetadata(int layerId) {
    if (layersMetadata == null)
      return null;
      
    // Linear search by topo layer id; returns null when no layer metadata is loaded or none
    // matches.
    for (int i=0;i < layersMetadata.length;i++) {
      if (layersMetadata[i].getTopoLayerId() == layerId)
        return layersMetadata[i];
    }
    return null;
  }
  
  public void setIndexedModel(IndexedTopologyModel idxModel) {
    indexedModel = idxModel;
  }
  
  public IndexedTopologyModel getIndexedModel() {
    return indexedModel;
  }
  
  /**
   * Loads the model from metadata and base information. The base data
   * object is loaded from an RDBMS using the dataAccessObject parameter.
   * The topology model must be created with the topology tables already defined. 
   * 
   * @param dataAccess an AbstractDataAccessObject representing the data source
   * this model should be loaded from.
   * @param mbr a Rectangle2D describing a window of the data to load.
   * @param mode an int indicating the model's mode. Must be one of AbstractDataModel.READONLY_SET
   * or AbstractDataModel.READ_WRITE_SET.
   * @return a bool indicating success.
   */
  public boolean load(AbstractDataAccessObject dataAccess, Rectangle2D mbr, String workspace, int mode) 
      throws Exception, MDSException {
    if (modelName == null)
      throw new Exception("Topology model name is null.");
      
    // clearModel drops the cached metadata and primitives, so the null checks below always lead to
    // a fresh load.
    clearModel();
    
    if (dataAccess == null)
      throw new Exception("Unable to get data access object.");

    if (!dataAccess.openConnection())
      throw new Exception("Unable to open data access connection.");
      
    try {
    if (metadata == null)
      metadata = dataAccess.loadTopologyMetadata(modelName, null, null);
    
    if (metadata == null) {
      clearModel();
      throw new Exception("Unable to load topology metadata.");
    }
    
    if (layersMetadata == null)
      layersMetadata = dataAccess.loadTopologyLayersMetadata(modelName);
        
    //load base topology primitives
    TopologyPrimitives primitives = dataAccess.loadTopologyPrimitives(modelName, mbr, new WorkSpace(workspace));

    //create the oracle.spatial.topo.TopoPrimitives topology primitives
    int decimalDigitsPrecision = 16;
    if (metadata != null)
      decimalDigitsPrecision = metadata.getDigitsRightOfDecimal();
    if (topoData == null)
      topoData = new TopoPrimitives(100, 100, 100, decimalDigitsPrecision, um);
    topoData.setTopologyModel(this);
    topoData.setSrid((int)metadata.getSrid());

    //load nodes, edges and faces
    if (primitives != null) {
      TopologyNode[] nodes = primitives.getNodes();
      if (nodes != null && nodes.length > 0) {
        for (int i=0; i < nodes.length; i++) {
          insertNode(nodes[i]);
        }
      }
      
      TopologyEdge[] edges = primitives.getEdges();
      if (edges != null && edges.length > 0) {
        for (int i=0; i < edges.length; i++) {
          insertEdge(edges[i]);
        }
      }
      
      TopologyFace[] faces = primitives.getFaces();
      if (faces != null && faces.length > 0) {
        for (int i=0; i < faces.length; i++) {
          insertFace(faces[i]);
        }
      }
    }
    
    //load universe face (face -1) if it is not present yet
    Face ufc = topoData.getFace(-1);
    if (ufc == null) {
      TopologyPrimitives univface = dataAccess.loadTopologyPrimitives(modelName, 
                                              new int[] {-1}, null, null,
                                              new WorkSpace(workspace));
      if (univface != null) {     
        TopologyFace face = univface.getFace(0);
        topoData.insertFace(face.getId(), face.getBoundaryEdge(), 
                          face.getIslandEdges(), face.getIslandNodes(), null, false);
      }
    }
    
    //create primitives cache of edges and faces
    topoData.createEdgeIndex(); 
    topoData.createFaceIndex(); 
    }
    catch (Exception ex) {
      dataAccess.closeConnection();
      throw ex;
    }
    // The mode is set only after a successful load.
    this.mode = mode;
    
    dataAccess.closeConnection();
    
    return true;
  }

  /**
   * Saves all modified or deleted objects in the model back to the data source.
   * 
   * @return a bool indicating success.
   */
  public boolean save() throws Exception, MDSException {
    AbstractDataAccessObject dataAccess = layer.getDataSource().getDataAccessObject();
    
    // A read-only model, or one without a data access object, returns false without saving.
    if (mode == AbstractDataModel.READ_WRITE_SET  && dataAccess != null) {
      //if model does not need saving, do nothing
      if (!isModified()) {
        return false;
      }        
      
      // The save runs only in read-write mode with a data access object and pending changes.
      // Change lists are cleared, sets first and then the model, only after the data source
      // reports success.
      boolean save = dataAccess.saveDataModel(this);
      if (!save)
        return false;
        
      //clear model changes
      Enumeration enumer = topologySets.elements(); 
      while (enumer.hasMoreElements()) {
        TopologySet set = (TopologySet) enumer.nextElement();
        set.clearChanges();
      }
      this.clearChanges();
      
      return true;
    }
    else
      return false;
  }
  
  /**
   * Clears the TopologyModel and frees its resources.
   * 
   */
  public void clearModel()    {
    // Registered sets and the indexed model are kept; only the loaded topology is released.
    topoData = null;
    metadata = null;
    layersMetadata = null;
  }

  /**
   * Determines whether the model has been modified.
   * 
   * @return a bool indicating whether the model has been modified.
   */
  public boolean isModified() {
    // Any pending addition, deletion or change of a node, edge or face counts as a modification.
    // Nothing is pending when no topology is loaded.
    if (topoData == null)
      return false;
      
    if (hasNodeChanges())
      return true;
    if (hasEdgeChanges())
      return true;
    if (hasFaceChanges())
      return true;
      
    return false;
  }


  /**
   * Determines whether the model has been modified nodes.
   * 
   * @return a bool indicating whether the model has been modified.
   */
  public boolean hasNodeChanges() {
    if (topoData == null)
      return false;
      
    ArrayList nodeAdditions = topoData.getNodeAdditions();
    if (nodeAdditions != null && nodeAdditions.size() > 0)
      return true;
    else {
      ArrayList nodeDeletions = topoData.getNodeDeletions();
      if (nodeDeletions != null && nodeDeletions.size() > 0)
        return true;
      else {
        ArrayList nodeChanges = topoData.getNodeChanges();
        if (nodeChanges != null && nodeChanges.size() > 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Determines whether the model has been modified edges.
   * 
   * @return a bool indicating whether the model has been modified.
   */
  public boolean hasEdgeChanges() {
    if (topoData == null)
      return false;
      
    ArrayList edgeAdditions = topoData.getEdgeAdditions();
    if (edgeAdditions != null && edgeAdditions.size() > 0)
      return true;
    else {
      ArrayList edgeDeletions = topoData.getEdgeDeletions();
      if (edgeDeletions != null && edgeDeletions.size() > 0)
        return true;
      else {
        ArrayList edgeChanges = topoData.getEdgeChanges();
        if (edgeChanges != null && edgeChanges.size() > 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Determines whether the model has been modified faces.
   * 
   * @return a bool indicating whether the model has been modified.
   */
  public boolean hasFaceChanges() {
    if (topoData == null)
      return false;
      
    ArrayList faceAdditions = topoData.getFaceAdditions();
    if (faceAdditions != null && faceAdditions.size() > 0)
      return true;
    else {
      ArrayList faceDeletions = topoData.getFaceDeletions();
      if (faceDeletions != null && faceDeletions.size() > 0)
        return true;
      else {
        ArrayList faceChanges = topoData.getFaceChanges();
        if (faceChanges != null && faceChanges.size() > 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Marks the start of a group of changes that are to be performed in a single operation.
   * 
   */
  public void startChangeBlock() {
  }
  
  /**
   * Signifies the end of a change block.
   * 
   */
  public void endChangeBlock() {
  }

  /**
   * The last changes to the model are undone, and the data are returned in the previous
   * state.
   * 
   * @throws a java.lang.Exception with a description of an error.
   */
  public void undo() throws Exception {
  }

   /**
   * Clears the list of all operations or changes performed on the model.
   * 
   */
  public void clearChanges() {
     if (topoData == null)
       return;
     topoData.clearChanges();
  }


  /**
   * Parses a possibly decimal number, truncates it toward zero, and returns the absolute value.
   * For example "-3.7" gives 3. Null or unparsable text gives 0.
   */
  private int getIntAbsValue(String value) {
    if (value == null)
      return 0;
    
    int v = 0;
    try {
      v = (int)Double.parseDouble(value);
      return Math.abs(v);
    }
    catch (Exception ex) {
      return 0;
    }
  }
  
  /**
   * Return a node given its id.
   *
   * @param node an int with the node Id .
   * @return an oracle.spatial.topo.Node representing the target node if present, 
   * or null otherwise.
   */  
  public Node getNode(int node) {
    if (topoData == null)
      return null;

    // Any lookup failure is reported as null, the same as an unknown id.
    try {
      return topoData.getNode(node);
    }
    catch (Exception ex) {
      return null;
    }
  }
  
  /**
   * Return an edge given its id.
   *
   * @param edge an int with the edge id.
   * @return an oracle.spatial.topo.Edge representing the target edge if present, 
   * or null otherwise.
   */
  public Edge getEdge(int edge) {
    if (topoData == null)
      return null;

    try {
      return topoData.getEdge(edge);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Return the face with the target ID.
   *
   * @param face an int with the face id.
   * @return an oracle.spatial.topo.Face representing the target face if present, 
   * or null otherwise.
   */
  public Face getFace(int face) {
    if (topoData == null)
      return null;

    try {
      return topoData.getFace(face);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Return the bounds of a node with a target ID.
   *
   * @param node an int with the node Ud.
   * @return a java.awt.geom.Rectangle2D with the node bounding box.
   */
  public Rectangle2D getNodeMBR(int node) {
    if (topoData == null)
      return null;
      
    return topoData.getNodeMBR(node);    
  }
  
  /**
   * Return the bounds of an edge with a target ID.
   *
   * @param edge an int with the edge Ud.
   * @return a java.awt.geom.Rectangle2D with the edge bounding box.
   */
  public Rectangle2D getEdgeMBR(int edge) {
    if (topoData == null)
      return null;
      
    return topoData.getEdgeMBR(edge);    
  }

  /**
   * Return the bounds of a face with a target ID.
   *
   * @param face an int with the face Id.
   * @return a java.awt.geom.Rectangle2D with the face bounding box.
   */
  public Rectangle2D getFaceMBR(int face) {
    if (topoData == null)
      return null;
      
    return topoData.getFaceMBR(face);    
  }

  public JGeometry getFaceMBRGeometry(int face) {
    Rectangle2D mbr = getFaceMBR(face);
    if (mbr == null)
      return null;
    // Builds an optimized rectangle in the model's SRID; metadata must be loaded.
    return new JGeometry(mbr.getMinX(), mbr.getMinY(), mbr.getMaxX(), mbr.getMaxY(), 
                         (int)metadata.getSrid());
  }
  
  /**
   * Builds the face's outer ring by chaining the coordinates of its boundary edges. Island edges
   * and island nodes are not included. Returns null when the face is not in the model.
   */
  public JGeometry getFaceGeometry(int face) {
    Face fc = getFace(face);
    if (fc == null)
      return null;
      
    int bdedge = fc.getBoundaryEdge();
    Edge e = getEdge(Math.abs(bdedge));
    int startEdge = e.getId();
    int nextEdge = -1;

    // When this face lies on the edge's left, the ring continues with the left next-edge;
    // otherwise it continues with the right one. A negative next id means that edge is walked in
    // reverse.
    if (e.getBoundedFaceL() == fc.getID())
      nextEdge = e.getNextEdgeL();
    else
      nextEdge = e.getNextEdgeR();
    

    
    double[] oords = getEdgeOords(e);
    // A negative boundary edge id means the face is traversed against the stored edge direction,
    // so its coordinates are flipped pairwise (2 ordinates per point).
    if (bdedge < 0)
      oords = GeometryUtil.reverseCoordinates(oords, 2);

    // A face bounded by one closed edge needs no walk. Its ring is only forced counter-clockwise
    // by reversing it when it is clockwise.
    if (e.getOriginNode() == e.getEndNode()) { //edge is self closed
      if (GeometryUtil.isClockwise(oords))
        oords = GeometryUtil.reverseCoordinates(oords, 2);
    }
    else {
      Vector<Point2DD> points = new Vector<Point2DD>();
      for (int i=0; i < oords.length/2;i++)
        points.add(new Point2DD(oords[2*i], oords[2*i+1]));
    
      // The walk follows next-edge links around the face until it comes back to the starting edge,
      // comparing ids without their sign. Each next link is taken from the side of the edge that
      // bounds this face.
      while (Math.abs(nextEdge) != Math.abs(startEdge)) {
        Edge ne = getEdge(Math.abs(nextEdge));
        double[] neoords = getEdgeOords(ne);
        
        if (nextEdge > 0) {
          // A forward edge starts at j = 1 because its first point equals the last point already
          // added. With 3 points, only points 1 and 2 are appended.
          for (int j=1; j < neoords.length/2;j++)
            points.add(new Point2DD(neoords[2*j], neoords[2*j+1]));
        }
        else {
          // A reversed edge contributes its points from last to first. Starting at index length/2
          // - 2 skips the edge's last point, because that point is already the end of the ring
          // built so far. For a 3-point edge (6 ordinates), j runs 1, then 0.
          for (int j=neoords.length/2 - 2; j >=0;j--)
            points.add(new Point2DD(neoords[2*j], neoords[2*j+1]));
        }
        
        if (ne.getBoundedFaceL() == fc.getID())
          nextEdge = ne.getNextEdgeL();
        else
          nextEdge = ne.getNextEdgeR();
      }
      
      Point2DD[] p2ds = points.toArray(new Point2DD[points.size()]);
      oords = new double[p2ds.length*2];
      for (int i=0; i < p2ds.length;i++) {
        oords[i*2] = p2ds[i].getX();
        oords[i*2+1] = p2ds[i].getY();
      }
    }
    
    // Element info {1, 1003, 1} marks a single exterior polygon ring with straight segments
    // starting at ordinate 1. Gtype 2003 is a two-dimensional polygon.
    int[] elemInfo = new int[]{1, 1003, 1};
    return new JGeometry(2003, (int)metadata.getSrid(), elemInfo, oords);
  }
  
  private double[] getEdgeOords(Edge e) {
    if (e == null)
      return null;
    
    // Coordinates are returned interleaved as x, y, two ordinates per point.
    Point2DD[] pts = e.getCoords();
    double[] oords = new double[pts.length*2];
    for (int i=0; i < pts.length;i++) {
      oords[i*2] = pts[i].getX();
      oords[i*2+1] = pts[i].getY();
    }
    return oords;
  }
  
  /**
   * Return the geometry of an edge with a target ID.
   *
   * @param edge an int with the edge Id.
   * @return an oracle.spatial.geometry.JGeometry with the edge geometry.
   */
  public JGeometry getEdgeGeometry(int edge) {
    //retrieve edge coordinates
    try {
      Edge e = getEdge(Math.abs(edge));
      double[] oords = getEdgeOords(e);
      if (oords == null)
        return null;
      
      // Element info {1, 2, 1} is a single line string with straight segments. Gtype 2002 is a
      // two-dimensional line. The coordinates keep the stored edge direction whatever the sign of
      // the id passed in.
      int[] elemInfo = new int[]{1, 2, 1};
      return new JGeometry(2002, (int)metadata.getSrid(), elemInfo, oords);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Return the geometry of an node with a target ID.
   *
   * @param node an int with the node Id.
   * @return an oracle.spatial.geometry.JGeometry with the node geometry.
   */
  public JGeometry getNodeGeometry(int node) {
    // A missing node or missing metadata gives null through the catch below.
    try {
      Node n = getNode(node);
      Point2DD coord = n.getCoord();
      return new JGeometry(coord.getX(), coord.getY(), (int)metadata.getSrid());
    }
    catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Return an array of int with the nodes star of a target ID.
   *
   * @return an array of int with the nodes star.
   */
  public int[] getNodeStar(int node) {
    if (topoData == null)
      return null;

    try {
      return topoData.getNodeStar(node);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Return an array of edges that internact or lie inside a rectangle.
   *
   * @return an array of oracle.spatial.topo.Edge that
   * intersect or lie within the rectangle.
   */
  public Edge[] searchEdges(Rectangle2D rect) {
    if (rect == null || topoData == null)
      return null;

    // The search window is packed as {{minX, maxX}, {minY, maxY}}.
    double[][] mbr = new double[2][2];
    mbr[0][0] = rect.getMinX();
    mbr[0][1] = rect.getMaxX();
    mbr[1][0] = rect.getMinY();
    mbr[1][1] = rect.getMaxY();
    
    ArrayList edges = new ArrayList();
    topoData.searchEdgeRTree(mbr, edges);
    // Returns null rather than an empty array when nothing is found.
    if (edges != null && edges.size() > 0)
      return (Edge[])edges.toArray(new Edge[edges.size()]);
    return null;
  }

  /**
   * Return an array of faces that internact or lie inside a rectangle.
   *
   * @return an array of oracle.spatial.topo.Face that
   * intersect or lie within the rectangle.
   */
  public Face[] searchFaces(Rectangle2D rect) {
    if (rect == null || topoData == null)
      return null;

    double[][] mbr = new double[2][2];
    mbr[0][0] = rect.getMinX();
    mbr[0][1] = rect.getMaxX();
    mbr[1][0] = rect.getMinY();
    mbr[1][1] = rect.getMaxY();
    
    ArrayList faces = new ArrayList();
    topoData.searchFaceRTree(mbr, faces);
    if (faces != null && faces.size() > 0)
      return (Face[])faces.toArray(new Face[faces.size()]);
    return null;
  }
  
  /**
   * Return a table of deleted nodes.
   *
   * @return a Hashtable of node id keys, and  java.lang.Integer representing
   * the node id.
   */
  public Hashtable<String,Integer> getDeletedNodes() {
    if (topoData == null)
      return null;
      
    ArrayList list = topoData.getNodeDeletions();
    if (list == null || list.size() == 0)
      return null;
    
    // Keys are the decimal string of each id. When there are no deletions the result is null, not
    // an empty table.
    Hashtable<String,Integer> delNodes = new Hashtable<String,Integer>();
    for (int i=0; i < list.size(); i++) {
      Integer node = (Integer)list.get(i);
      delNodes.put(String.valueOf(node.intValue()), node);
    }
    
    return delNodes;    
  }

  /**
   * Return a table of deleted edges.
   *
   * @return a Hashtable of edge id keys, and  java.lang.Integer representing
   * the edge id.
   */
  public Hashtable<String,Integer> getDeletedEdges(){
    if (topoData == null)
      return null;
          
    ArrayList list = topoData.getEdgeDeletions();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Integer> delEdges = new Hashtable<String,Integer>();
    for (int i=0; i < list.size(); i++) {
      Integer edge = (Integer)list.get(i);
      delEdges.put(String.valueOf(edge.intValue()), edge);
    }
    
    return delEdges;
  }
  
  /**
   * Return a table of deleted faces.
   *
   * @return a Hashtable of face id keys, and  java.lang.Integer representing
   * the face id.
   */
  public Hashtable<String,Integer> getDeletedFaces(){
    if (topoData == null)
      return null;
  
    ArrayList list = topoData.getFaceDeletions();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Integer> delFaces = new Hashtable<String,Integer>();
    for (int i=0; i < list.size(); i++) {
      Integer face = (Integer)list.get(i);
      delFaces.put(String.valueOf(face.intValue()), face);
    }
    
    return delFaces;
  }
  
  /**
   * Return a table of added nodes.
   *
   * @return a Hashtable of node id keys, and  oracle.spatial.topo.Node 
   * represeanting the added nodes.
   */
  public Hashtable<String,Node> getAddedNodes(){
    if (topoData == null)
      return null;
        
    ArrayList list = topoData.getNodeAdditions();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Node> addNodes = new Hashtable<String,Node>();
    for (int i=0; i < list.size(); i++) {
      Integer node = (Integer)list.get(i);
      addNodes.put(String.valueOf(node.intValue()), getNode(node.intValue()));
    }
    
    return addNodes;
  }
  
  /**
   * Return a table of added edges.
   *
   * @return a Hashtable of edge id keys, and  oracle.spatial.topo.Edge 
   * represeanting the added edges.
   */
  public Hashtable<String,Edge> getAddedEdges(){
    if (topoData == null)
      return null;

    ArrayList list = topoData.getEdgeAdditions();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Edge> addEdges = new Hashtable<String,Edge>();
    for (int i=0; i < list.size(); i++) {
      Integer edge = (Integer)list.get(i);
      addEdges.put(String.valueOf(edge.intValue()), getEdge(edge.intValue()));
    }
    
    return addEdges;
  }
  
  /**
   * Return a table of added faces.
   *
   * @return a Hashtable of face id keys, and  oracle.spatial.topo.Face 
   * represeanting the added faces.
   */
  public Hashtable<String,Face> getAddedFaces(){
    if (topoData == null)
      return null;
    
    ArrayList list = topoData.getFaceAdditions();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Face> addFaces = new Hashtable<String,Face>();
    for (int i=0; i < list.size(); i++) {
      Integer face = (Integer)list.get(i);
      addFaces.put(String.valueOf(face.intValue()), getFace(face.intValue()));
    }
    
    return addFaces;    
  }
  
  
  /**
   * Return a table of changed nodes.
   *
   * @return a Hashtable of node id keys, and  oracle.spatial.topo.Node 
   * represeanting the changed nodes.
   */
  public Hashtable<String,Node> getChangedNodes() {
    if (topoData == null)
      return null;

    ArrayList list = topoData.getNodeChanges();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Node> changeNodes = new Hashtable<String,Node>();
    for (int i=0; i < list.size(); i++) {
      Integer node = (Integer)list.get(i);
      changeNodes.put(String.valueOf(node.intValue()), getNode(node.intValue()));
    }
    
    return changeNodes;
  }
  
  /**
   * Return a table of changed edges.
   *
   * @return a Hashtable of edge id keys, and  oracle.spatial.topo.Edge 
   * represeanting the changed edges.
   */
  public Hashtable<String,Edge> getChangedEdges() {
    if (topoData == null)
      return null;

    ArrayList list = topoData.getEdgeChanges();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Edge> changeEdges = new Hashtable<String,Edge>();
    for (int i=0; i < list.size(); i++) {
      Integer edge = (Integer)list.get(i);
      changeEdges.put(String.valueOf(edge.intValue()), getEdge(edge.intValue()));
    }
    
    return changeEdges;
  }
  
  /**
   * Return a table of changed faces.
   *
   * @return a Hashtable of face id keys, and  oracle.spatial.topo.Face 
   * represeanting the changed faces.
   */
  public Hashtable<String,Face> getChangedFaces(){
    if (topoData == null)
      return null;
      
    ArrayList list = topoData.getFaceChanges();
    if (list == null || list.size() == 0)
      return null;
    
    Hashtable<String,Face> changeFaces = new Hashtable<String,Face>();
    for (int i=0; i < list.size(); i++) {
      Integer face = (Integer)list.get(i);
      changeFaces.put(String.valueOf(face.intValue()), getFace(face.intValue()));
    }
    
    return changeFaces;
  }
  
  public boolean insertNode(TopologyNode node) {
    if (node == null)
      return false;
      
    Point2DD coord = null; 
    if (node.getGeometry() != null) {
      Point2D pt = node.getGeometry().getJavaPoint();
      if (pt != null) {
        coord = new Point2DD(pt.getX(), pt.getY());
      }
    }
    try {
      // A node without a point geometry is inserted with a null coordinate. Any insert failure
      // gives false instead of an exception.
      topoData.insertNode(node.getId(), node.getStartEdge(), node.getContainFace(), coord);
      return true;
    }
    catch (Exception ex) {
      return false;
    }    
  }

  public boolean insertEdge(TopologyEdge edge) {
    if (edge == null)
      return false;
      
    Point2DD[] coords = null; 
    if (edge.getGeometry() != null) {
      double[] oords = edge.getGeometry().getOrdinatesArray();
      if (oords != null && oords.length > 0) {
        // Only x and y are kept; any further ordinate per point is dropped. With dim 3, point j
        // reads oords[3j] and oords[3j+1].
        int dim = edge.getGeometry().getDimensions();
        // npts is the ordinate count divided by the dimension; with 9 ordinates and dim 3 that is
        // 3 points.
        int npts = oords.length/dim;
        coords = new Point2DD[npts];
        for (int j=0; j < npts;j++)
          coords[j] = new Point2DD(oords[j*dim], oords[j*dim+1]); 
      }
    }
    try {
      topoData.insertEdge(edge.getId(), edge.getOriginNode(),
        edge.getEndNode(), edge.getBoundedFaceL(),
        edge.getBoundedFaceR(), edge.getNextEdgeL(),
        edge.getPrevEdgeL(), edge.getNextEdgeR(),
        edge.getPrevEdgeR(), coords, false);
      return true;
    }
    catch (Exception ex) {
      return false;
    }    
  }
  
  public boolean insertFace(TopologyFace face) {
    if (face == null)
      return false;
      
    Point2DD[] facembr = null; 
    // The face MBR is passed as two corners, lower-left then upper-right, and only when the face
    // has an MBR geometry. Otherwise null is passed.
    if (face.getMBRgeometry() != null) {
      Rectangle2D mbrface = face.getMBR();
      if (mbrface != null) {
        facembr = new Point2DD[2];
        facembr[0] = new Point2DD(mbrface.getMinX(), mbrface.getMinY());
        facembr[1] = new Point2DD(mbrface.getMaxX(), mbrface.getMaxY());
      }
    }
    try {
      topoData.insertFace(face.getId(), face.getBoundaryEdge(),
          face.getIslandEdges(), face.getIslandNodes(), facembr, false);
      return true;
    }
    catch (Exception ex) {
      return false;
    }    
  }
  
  public int getNextNodeID() throws Exception {
    AbstractDataAccessObject dataAccess = layer.getDataSource().getDataAccessObject();
    
    if (dataAccess == null)
      throw new Exception("Data access is null.");
    
    if (metadata == null)
      throw new Exception("Metadata is null.");
      
    // The connection is closed in every case, and a failure while closing is ignored. MDSException
    // is passed on as a plain Exception carrying only its message.
    try {
      dataAccess.openConnection();
      // The sequence value is narrowed to int, so a value outside the int range would not keep its
      // numeric value.
      return (int)dataAccess.getSequenceNextValue(metadata.getNodeSequence());
    }
    catch (MDSException me) {
      throw new Exception(me.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      try {
        dataAccess.closeConnection();
      }
      catch (Exception e) {}
    }
  }

  public int getNextEdgeID() throws Exception {
    AbstractDataAccessObject dataAccess = layer.getDataSource().getDataAccessObject();
    
    if (dataAccess == null)
      throw new Exception("Data access is null.");
    
    if (metadata == null)
      throw new Exception("Metadata is null.");
    
    try {
      dataAccess.openConnection();
      return (int)dataAccess.getSequenceNextValue(metadata.getEdgeSequence());
    }
    catch (MDSException me) {
      throw new Exception(me.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
     try {
        dataAccess.closeConnection();
      }
      catch (Exception e) {}
    }
  }

  public int getNextFaceID() throws Exception {
    AbstractDataAccessObject dataAccess = layer.getDataSource().getDataAccessObject();
    
    if (dataAccess == null)
      throw new Exception("Data access is null.");
    
    if (metadata == null)
      throw new Exception("Metadata is null.");
    
    try {
      dataAccess.openConnection();
      return (int)dataAccess.getSequenceNextValue(metadata.getFaceSequence());
    }
    catch (MDSException me) {
      throw new Exception(me.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      try {
        dataAccess.closeConnection();
      }
      catch (Exception e) {}
    }
  }
  
  /**
  * Checks whether the input topo primitive has any topo-geometry relations
  * with features from any feature layer. The topology model must have a non
  * null DataAcessObject
  * @param topoId the id of the topo primitive
  * @param topoType the type of the topo primitive
  * @return true if the input topo primitive has relations with features
  */
  public boolean hasRelationsForTopologyPrimitive(int topoId, int topoType) 
                    throws Exception {
    AbstractDataAccessObject dataAccess = layer.getDataSource().getDataAccessObject();
    if (dataAccess == null)
      throw new Exception("Topology model has no data access defined.");
    
    try {
      dataAccess.openConnection();

      TopologyRelation[] relations = dataAccess.getRelationsForTopologyPrimitive(
                                        modelName, topoId, topoType, layer.getWorkspace());
      // True only when at least one relation exists; a null or empty result gives false.
      if (relations != null && relations.length > 0)
        return true;
      else
        return false;
    }
    catch (MDSException me) {
      throw new Exception(me.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      try {
        dataAccess.closeConnection();
      }
      catch (Exception e) {}
    }
  }

  /**
  * Checks whether the input two edges have mismatch features or the next
  * edge has more features. If the input edges have no feature relations 
  * this method returns false. The topology model must have a non null DataAcessObject
  * @param edgeId the left edge id (an edge preceding the next edge)
  * @param nextedgeId the right edge id
  * @return true if input edges have mismatch features or if the right have
  * more features than left; return false if no relations at all
  */
  public boolean edgesHaveMismatchOfFeatures(int edgeId, int nextedgeId) 
                    throws Exception {
    AbstractDataAccessObject dataAccess = layer.getDataSource().getDataAccessObject();
    if (dataAccess == null)
      throw new Exception("Topology model has no data access defined.");
    
    try {
      dataAccess.openConnection();

      // Type 2 asks for edge relations; the face check below uses type 3 and node checks use type
      // 1.
      TopologyRelation[] relations1 = dataAccess.getRelationsForTopologyPrimitive(
                                        modelName, edgeId, 2, 
                                        layer.getWorkspace());
      TopologyRelation[] relations2 = dataAccess.getRelationsForTopologyPrimitive(
                                        modelName, nextedgeId, 2, 
                                        layer.getWorkspace());
      
      //check if one of the edges has no relations
      if (relations1 == null)
        if (relations2 == null || relations2.length == 0)
          return false;
        else
          return true;
      
      //check all relations for the left edge and if there is a
      //mismatch break the loop
      boolean edgeMismatch = false;
      // Relations are compared by position, so the same features in a different order count as a
      // mismatch. A left list longer than the right one is also a mismatch.
      for (int i=0; i < relations1.length;i++) {
        if (relations2 == null || i >= relations2.length) {
          edgeMismatch = true;
          break;
        }
        
        if (relations1[i].getLayerId() != relations2[i].getLayerId() || 
            relations1[i].getFeatureId() != relations2[i].getFeatureId()) {
          edgeMismatch = true;
          break;
        }
      }
      
      if (edgeMismatch)
        return true;
      
      // An equal prefix where the right edge has extra relations still counts as a mismatch.
      if (relations2.length > relations1.length)
        return true;
    }
    catch (MDSException me) {
      throw new Exception(me.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      try {
        dataAccess.closeConnection();
      }
      catch (Exception e) {}
    }
    
    //no mismatches
    return false;
  }
  
  /**
  * Checks whether the input two faces have mismatch features or the right
  * face has more features. If the input faces have no feature relations 
  * this method returns false. The topology model must have a non null DataAcessObject
  * @param faceLeft the left face id 
  * @param faceRight the right face id
  * @return true if input face have mismatch features or if the right have
  * more features than left; return false if no relations at all
  */
  public boolean facesHaveMismatchOfFeatures(int faceLeft, int faceRight) 
                    throws Exception {
    AbstractDataAccessObject dataAccess = layer.getDataSource().getDataAccessObject();
    if (dataAccess == null)
      throw new Exception("Topology model has no data access defined.");
    
    try {
      dataAccess.openConnection();
      TopologyRelation[] relations1 = dataAccess.getRelationsForTopologyPrimitive(
                                        modelName, faceLeft, 3,
                                        layer.getWorkspace());
      TopologyRelation[] relations2 = dataAccess.getRelationsForTopologyPrimitive(
                                        modelName, faceRight, 3,
                                        layer.getWorkspace());
      
      //check if one of the faces has no relations
      if (relations1 == null)
        if (relations2 == null || relations2.length == 0)
          return false;
        else
          return true;
      
      //check all relations for the left face and if there is a
      //mismatch break the loop
      boolean edgeMismatch = false;
      // The same positional comparison as for edges, applied to face relations (type 3).
      for (int i=0; i < relations1.length;i++) {
        if (relations2 == null || i >= relations2.length) {
          edgeMismatch = true;
          break;
        }
        
        if (relations1[i].getLayerId() != relations2[i].getLayerId() || 
            relations1[i].getFeatureId() != relations2[i].getFeatureId()) {
          edgeMismatch = true;
          break;
        }
      }
      
      if (edgeMismatch)
        return true;
      
      if (relations2.length > relations1.length)
        return true;
    }
    catch (MDSException me) {
      throw new Exception(me.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      try {
        dataAccess.closeConnection();
      }
      catch (Exception e) {}
    }
    
    //no mismatches
    return false;
  }
  
  /**
   * Fills the given lists with the primitives in mbr. A null list means that kind is not wanted;
   * when all three are null nothing is searched. mbr must be non-null when any list is given.
   */
  public void getTopologyPrimitives(Rectangle2D mbr, ArrayList nodes,
                                    ArrayList edges, ArrayList faces) {
    if (topoData == null)
      return;
    if (nodes == null && edges == null && faces == null)
      return;
      
    double[][] searchMbr = new double[2][2];
    searchMbr[0][0] = mbr.getMinX();
    searchMbr[0][1] = mbr.getMaxX();
    searchMbr[1][0] = mbr.getMinY();
    searchMbr[1][1] = mbr.getMaxY();

    // keep nodes in the input mbr only. RTree may return more geometries
    // than the ones within mbr.
    Hashtable<String,String> usedNodes = new Hashtable<String,String>();
    
    //get edges in window from edges RTree
    if (nodes != null || edges != null) {
      // Edges found are added to the caller's list when one is given. Otherwise a scratch list is
      // used so that nodes can still be taken from edge endpoints.
      ArrayList edgeList = edges;
      if (edgeList == null)
        edgeList = new ArrayList();
      topoData.searchEdgeRTree(searchMbr, edgeList);
      if (edgeList != null && nodes != null) {
        for (int i=0; i < edgeList.size();i++) {
          Edge e = (Edge)edgeList.get(i);
          int startNodeId = e.getOriginNode();
          // usedNodes records every node id already tested, including those outside the window, so
          // that a node shared by several edges is examined only once.
          if (usedNodes.get(""+startNodeId) == null) {
            Node startNode = getNode(startNodeId);
            if (startNode != null) {
             if (mbr.contains(startNode.getCoord().getX(), startNode.getCoord().getY()))
               nodes.add(startNode);
             usedNodes.put(""+startNodeId, ""+startNodeId);
            }
          }
          
          int endNodeId = e.getEndNode();
          if (endNodeId != startNodeId) {  
            if (usedNodes.get(""+endNodeId) == null) {
              Node endNode = getNode(endNodeId);
              if (endNode != null) {
                if (mbr.contains(endNode.getCoord().getX(), endNode.getCoord().getY()))
                    nodes.add(endNode);
                 usedNodes.put(""+endNodeId, ""+endNodeId);              
              }
            }
          }
        }
      }
    }
    
    //get faces in window from faces RTree
    if (nodes != null || faces != null) {
      ArrayList faceList = faces;
      if (faceList == null)
        faceList = new ArrayList();
      topoData.searchFaceRTree(searchMbr, faceList);
      if (faceList != null && nodes != null) {
        //first go through the list of faces and get their islands
        for (int i=0; i < faceList.size();i++) {
          Face f = (Face)faceList.get(i);
          int[] islandNodes = f.getIslandNodes();
          if (islandNodes != null && islandNodes.length > 0) {
            for (int j=0; j < islandNodes.length; j++) {
              Node nd = getNode(islandNodes[j]);
              // A node is added only when it lies in the window and was not already recorded. Its
              // id is recorded in either case.
              if (mbr.contains(nd.getCoord().getX(), nd.getCoord().getY()))
                if (usedNodes.get(""+islandNodes[j]) == null)
                  nodes.add(nd);
              usedNodes.put(""+islandNodes[j], ""+islandNodes[j]);
            }
          }
        }
      }
      
      //get all universe face island nodes and check their location with mbr
      if (nodes != null) {
        Face uf = getFace(-1);
        if (uf != null) {
          int[] islandNodes = uf.getIslandNodes();
          if (islandNodes != null && islandNodes.length > 0) {
            for (int j=0; j < islandNodes.length; j++) {
              Node nd = getNode(islandNodes[j]);
              if (mbr.contains(nd.getCoord().getX(), nd.getCoord().getY()))
                if (usedNodes.get(""+islandNodes[j]) == null)
                  nodes.add(nd);
              usedNodes.put(""+islandNodes[j], ""+islandNodes[j]);
            }
          }
        }
      }
    }
  }

  /**
   * Adds a geometry primitive (point, line or polygon) to the topology data.
   * The input geometry's SRID is not checked and geometries are not
   * projected to the same SRID. It is assumed that all are initially in same SRID.
   *
   * @param primitive a JGeometry.
   * @throws a java.lang.Exception with a description of an error.
   */
  public boolean addPrimitiveGeometry(JGeometry primitive) throws Exception {
    // Only single point, line and polygon gtypes are accepted; collections and multi-geometries
    // are rejected.
    if (primitive == null || (primitive.getType() != JGeometry.GTYPE_POINT && 
                              primitive.getType() != JGeometry.GTYPE_CURVE && 
                              primitive.getType() != JGeometry.GTYPE_POLYGON))
      throw new Exception("Invalid geometry: null or not a geometry type (point, line, or polygon).");
    
    // Precision defaults to 16 digits only when no metadata is loaded. The first geometry added to
    // an empty model also sets the SRID.
    int decimalDigitsPrecision = 16;
    if (metadata != null)
      decimalDigitsPrecision = metadata.getDigitsRightOfDecimal();
    if (topoData == null) {
      topoData = new TopoPrimitives(100, 100, 100, decimalDigitsPrecision, um);
      topoData.setTopologyModel(this);
      topoData.setSrid(primitive.getSRID());
    }
    
    try {
      if (primitive.getType() == JGeometry.GTYPE_POINT)
        topoData.addPointGeometry(primitive);
      else  if (primitive.getType() == JGeometry.GTYPE_CURVE)
        topoData.addLinearGeometry(primitive);
      else  if (primitive.getType() == JGeometry.GTYPE_POLYGON)
        topoData.addPolygonGeometry(primitive);
      return true;
    }
    catch (InvalidTopoOperationException ivex) {
      throw new Exception(ivex.getMessage());
    }
    catch (TopoEntityNotFoundException tex) {
      throw new Exception(tex.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    
  } 
  
  //EDIT OPERATIONS
  
  /**
   * Removes a node from the model.
   * 
   * @param nodeId an int with a node id.
   * @throws a java.lang.Exception with a description of an error.
   */
  public boolean removeNode(int nodeId) throws Exception {
    if (topoData == null)
      throw new Exception("Base topology data is null");

    try {
      topoData.removeNode(nodeId);
      return true;
    }
    catch (InvalidTopoOperationException ivex) {
      throw new Exception(ivex.getMessage());
    }
    catch (TopoEntityNotFoundException tex) {
      throw new Exception(tex.getMessage());
    }
  }
  
  /**
   * Moves a node to a new location.
   * @param nodeId an int representing the node id.
   * @param newLocation a java.awt.geom.Point2D representing the new location.
   * @throws an java.lang.Exception with a description of an error.
   */
  public int[] moveNode(int nodeId, Point2D newLocation) throws Exception {
    if (topoData == null)
      throw new Exception("Base topology data is null");

    Node nd = getNode(nodeId);
    if (nd == null)
      throw new Exception("Unable to get node.");
      
    int[] edgeIds = getNodeStar(nodeId);
    if (edgeIds == null || edgeIds.length == 0)
      throw new Exception("Unable to get node connected edges.");

    double ndLocX = nd.getCoord().getX();
    double ndLocY = nd.getCoord().getY();
    
    // Row i of coords holds the new coordinates of edge edgeIds[i], so both arrays keep the
    // node-star order.
    Point2DD[][] coords = new Point2DD[edgeIds.length][];
    for (int i=0; i < edgeIds.length;i++) {
      JGeometry geom = getEdgeGeometry(Math.abs(edgeIds[i]));
      double[] oords = geom.getOrdinatesArray();
      int dim = geom.getDimensions();
      int npts = oords.length/dim;
      Point2DD[] ed_oords = new Point2DD[npts];
      for (int j=0; j < npts;j++) {
        // Only the first and last vertex can be the moved node, and each is replaced only when it
        // equals the node's current coordinate exactly. An edge that starts and ends at this node
        // gets both ends moved. Interior vertices are never changed.
        if (j == 0 || j == npts - 1) {//look for corresponding node
          if (oords[j*dim] == ndLocX && oords[j*dim+1] == ndLocY)
            ed_oords[j] = new Point2DD(newLocation.getX(), newLocation.getY()); 
          else
            ed_oords[j] = new Point2DD(oords[j*dim], oords[j*dim+1]);
        }
        else
          ed_oords[j] = new Point2DD(oords[j*dim], oords[j*dim+1]);
      }
      coords[i] = ed_oords;
    }
    
    
    try {
      topoData.moveNode(nodeId, coords);
      return edgeIds;
    }
    catch (InvalidTopoOperationException ivex) {
      throw new Exception(ivex.getMessage());
    }
    catch (TopoEntityNotFoundException tex) {
      throw new Exception(tex.getMessage());
    }
    catch (Exception ex) {
      throw ex;
    }
    
  }
      
  /**
   * Removes an edge from the model.
   * @param edgeId an int representing the edge id.
   * @throws an java.lang.Exception with a description of an error.
   */
  public boolean removeEdge(int edgeId) throws Exception {
    if (topoData == null)
      throw new Exception("Base topology data is null");

    try {
      topoData.removeEdge(edgeId);
      return true;
    }
    catch (InvalidTopoOperationException ivex) {
      throw new Exception(ivex.getMessage());
    }
    catch (TopoEntityNotFoundException tex) {
      throw new Exception(tex.getMessage());
    }
  }
  
  /**
   * Changes edge geometry.
   * @param edgeId an int representing the edge id.
   * @param newGeometry a JGeometry representing the new location.
   * @throws an java.lang.Exception with a description of an error.
   */
  public boolean changeEdgeGeometry(int edgeId, JGeometry newGeometry) throws Exception {
    if (topoData == null)
      throw new Exception("Base topology data is null");
      
    if (newGeometry == null)
      throw new Exception("New edge geometry is null.");
    
    // Only a single line geometry can replace an edge's coordinates.
    if (newGeometry.getType() != JGeometry.GTYPE_CURVE)
      throw new Exception("invalide geometry type for edge change");

    Point2DD[] coords = null; 
    double[] oords = newGeometry.getOrdinatesArray();
    if (oords != null && oords.length > 0) {
      // As for loaded edges, only x and y of each point reach the base topology.
      int dim = newGeometry.getDimensions();
      int npts = oords.length/dim;
      coords = new Point2DD[npts];
      for (int j=0; j < npts;j++)
        coords[j] = new Point2DD(oords[j*dim], oords[j*dim+1]); 
    }

    if (coords == null)
      throw new Exception("Input new geometry has not points");
              
    try {
      topoData.changeEdgeCoords(edgeId, coords);
      return true;
    }
    catch (InvalidTopoOperationException ivex) {
      throw new Exception(ivex.getMessage());
    }
    catch (TopoEntityNotFoundException tex) {
      throw new Exception(tex.getMessage());
    }
  }
  
  /**
   * Adds a topology set to the model registered sets list. Topology sets are
   * feature layer objects that use the topology.
   * 
   * @param set a TopologySet to add to the list
   */
  public void registerTopologySet(TopologySet set) {
    if (set == null || set.getName() == null)
      return;

    // Names are stored upper-cased, so lookups ignore case, and a set registered under the same
    // name replaces the earlier one.
    topologySets.put(set.getName().toUpperCase(), set);
  }
  
  /**
   * Removes a topology set from the model registered sets list. Topology sets 
   * are feature layer objects that use the topology.
   * 
   * @param setName a java.lang.String of the set to remove to the list
   */
  public void unregisterTopologySet(String setName) {
    if (setName == null)
      return;
    // The name is upper-cased to match the key used at registration.
    topologySets.remove(setName.toUpperCase());
  }
  
  public void updateTopologySetChildHierarchy(TopologySet set) {
    if (set == null || set.getMetadata() == null)
      return;

    // The child link is reset first, so a set whose child layer is no longer registered ends up
    // with no child.
    set.setTopologyChildSet(null);
    
    //check if any existing sets are parent/child of the input set
    //if so then add necessary pointers to parent/child set
    if (topologySets.size() > 0) {
      int layerId = set.getMetadata().getTopoLayerId();
      int layerLevel = set.getMetadata().getTopoLayerLevel();
      int childLayer = set.getMetadata().getChildLayerId();
      
      Enumeration el = topologySets.elements();
      while (el.hasMoreElements()) {
        TopologySet tpset = (TopologySet)el.nextElement();
        // Sets with the same topo layer id, including the input set itself, are never linked to
        // it.
        if (tpset.getMetadata() != null && 
            tpset.getMetadata().getTopoLayerId() != layerId) { 
          // The child link for the input set and the child link for the other set are two
          // independent checks, made for every other registered set. Only layers with level above
          // 0 can have a child.
          if (layerLevel > 0 && childLayer == tpset.getMetadata().getTopoLayerId())
            set.setTopologyChildSet(tpset);

            if (tpset.getMetadata().getTopoLayerLevel() > 0 && 
                tpset.getMetadata().getChildLayerId() == layerId)
              tpset.setTopologyChildSet(set);
        }
      }
    }
  }
  
  /**
   * Retrieves all topology sets registered with the model.
   * 
   * @return a TopologySet[] containing the registered sets
   */
  public TopologySet[] getRegisteredSets() {
    // Returns null when no set is registered. The array order follows the table's enumeration, not
    // the order of registration.
    if (topologySets.size() == 0)
      return null;
    else {
      ArrayList<TopologySet> sets = new ArrayList<TopologySet>();
      Enumeration enumer = topologySets.elements(); 
      while (enumer.hasMoreElements()) {
        TopologySet set = (TopologySet) enumer.nextElement();
        sets.add(set);
      }
      return sets.toArray(new TopologySet[sets.size()]);
    }
  }
  
  /**
   * Updates topo-geometry relations with feature layers that use the topology
   * for the target topo primitive (with topoId, topoType, and operation) and
   * topology transaction base id, if applicable.
   * 
   * @param topoId an int representing the target topo primitive id.
   * @param topoType an int representing the topo primitive type.
   * @param operation an String representing the delete, insert, change operation.
   * @param baseTopoId an int representing the base edge id.
   */
  public void updateTopoRelation(int topoId, int topoType, String operation, int baseTopoId) {
    if (topologySets.size() == 0)
      return;
      
    // Only the operation codes "I", "D" and "C" are handled; any other value, or null, does
    // nothing.
    if (operation == null || 
        (!operation.equals("I") && !operation.equals("D") && !operation.equals("C")))
      return;  
    
    if (operation.equals("I") || operation.equals("D")) {
      Enumeration el = topologySets.elements();
      while (el.hasMoreElements()) {
        TopologySet set = (TopologySet)el.nextElement();
       
        TopologyFeature[] features = set.getFeaturesWithTopoPrimitiveRelation(
                                                baseTopoId, topoType);
        if (features == null || features.length <= 0)
          continue;
        
        for (int i=0; i < features.length;i++) {
          Field key = features[i].getAttribute(set.getKeyColumn());
          
          if (key != null && key.getValue() != null) {
            TopologyGeometry tpgeom = features[i].getSpatialAttribute();
            if (tpgeom != null) {
              TopoPrimitiveDescriptor[] tpds = tpgeom.getTopoPrimitives();
              if (tpds != null && tpds.length != 0) {
                TopologyGeometry change = new TopologyGeometry();
                change.setId(tpgeom.getId());
                change.setLayerId(tpgeom.getLayerId());
                change.setTopoType(tpgeom.getTopoType());
                
                // For an insert, the new primitive is appended to the feature's current list. For
                // a delete, an entry is dropped only when both its id and its type match.
                if (operation.equals("I")) {
                  for (int j=0; j < tpds.length;j++)
                    change.addTopoPrimitive(tpds[j].getTopoId(), tpds[j].getTopoType());
                  change.addTopoPrimitive(topoId, topoType); //add the new primitive
                }
                else 
                  for (int j=0; j < tpds.length;j++)
                    if (tpds[j].getTopoId() != topoId || tpds[j].getTopoType() != topoType)
                      change.addTopoPrimitive(tpds[j].getTopoId(), tpds[j].getTopoType());
                try {
                  //if the change is not propagated to index and saved on feature it will be lost
                  if (set.getIndexedSet() != null) {
                    set.getIndexedSet().updateSpatialAttribute(
                      key.getValue().toString(), change);
                  }
                  else
                    set.updateFeatureGeometry(key.getValue().toString(), change);
                }
                catch(Exception ex) {}
              }
            }
          }
        }
      }
    }
    else {
      Enumeration el = topologySets.elements();
      while (el.hasMoreElements()) {
        TopologySet set = (TopologySet)el.nextElement();
        // A "C" operation only refreshes spatial indexes, so sets without an index are skipped.
        AbstractSpatialIndex sptIndex = null;
        if (set.getIndexedSet() != null)
          sptIndex = set.getIndexedSet().getSpatialindex();
        //if set has no spatial index continue
        if (sptIndex == null)
          continue;
          
        //update spatial index for all topo objects with a geometry relation 
        //with the primitive
        updateFeatureSetSpatialIndex(set, baseTopoId, topoType);
        
        // Moving a node (type 1) changes every edge in its star and the faces on both sides of
        // those edges. Changing an edge (type 2) changes its two faces. Face -1 is skipped in both
        // cases.
        if (topoType == 1) {
          int[] edgeIds = getNodeStar(baseTopoId);
          if (edgeIds != null && edgeIds.length > 0) {
            for (int i=0; i < edgeIds.length; i++) {
              Edge ed = getEdge(Math.abs(edgeIds[i]));
              if (ed != null) {
                updateFeatureSetSpatialIndex(set, ed.getId(), 2);
                int rightFace = ed.getBoundedFaceR();
                if (rightFace != -1) {
                  updateFeatureSetSpatialIndex(set, rightFace, 3);
                }
                int leftFace = ed.getBoundedFaceL();
                if (leftFace != -1) {
                  updateFeatureSetSpatialIndex(set, leftFace, 3);
                }
              }
            }
          }
        }
        else if (topoType == 2) {
          Edge ed = getEdge(Math.abs(baseTopoId));
          if (ed != null) {
            int rightFace = ed.getBoundedFaceR();
            if (rightFace != -1) {
              updateFeatureSetSpatialIndex(set, rightFace, 3);
            }
            int leftFace = ed.getBoundedFaceL();
            if (leftFace != -1) {
              updateFeatureSetSpatialIndex(set, leftFace, 3);
            }
          }
        }
      }
    }
  }
  
  private void updateFeatureSetSpatialIndex(TopologySet set, int topoId, int topoType) {
    if (set == null || set.getIndexedSet() == null)
      return;
      
    AbstractSpatialIndex sptIndex = set.getIndexedSet().getSpatialindex();
    if (sptIndex == null)
      return;
      
    TopologyFeature[] features = set.getFeaturesWithTopoPrimitiveRelation(
                                            topoId, topoType);
    if (features == null || features.length <= 0)
      return;
    
    for (int i=0; i < features.length;i++) {
      Field key = features[i].getAttribute(set.getKeyColumn());
      
      if (key != null && key.getValue() != null) {
        TopologyGeometry tpgeom = features[i].getSpatialAttribute();
        if (tpgeom != null) {
          try {
            // The update is made on a clone. Its cached geometries and MBR are cleared so that
            // updateMBR recomputes them from the current primitives of this model. Failures are
            // ignored for each feature.
            TopologyGeometry change = (TopologyGeometry)tpgeom.clone();
            change.clearGeometries(); //clear geometries so they are reloaded
            change.clearMBR(); //clear tp geom MBR so it is reloaded 
            change.updateMBR(this);

            set.getIndexedSet().updateSpatialAttribute(
              key.getValue().toString(), change);
          }
          catch (Exception ex) {}
        }
      }
    }
  }
  
  /**
   * Looks in the model registered sets to find features that will affect the
   * the given child features. 
   * 
   * The first pass is used to find all topo primitives on the edge if the input
   * child features are edges and all topo primitives of the node if the child 
   * features are nodes (first time layerId passed into the method is the layer
   * id of the topo-geom layer whose geometry is being edited, which is the base 
   * layer).
   * 
   * The second pass executes if the child layer has a child, and gets primitives
   * of the next child. These recursive calls continue until no more children.
   * 
   * The child info is only used in the topology set from metadata for base layer,
   * otherwise the child info (whether null or not) is in each registered set.
   * 
   * @param layerId an int representing the topo-geom layer id whose geometry is 
   * being modified.
   * @param childFeatures an array of TopoChildFeatureDescriptor.
   */
  public ArrayList<TopoPrimitiveDescriptor> getTopoPrimitives(int layerId, 
                                          TopoChildFeatureDescriptor[] childFeatures) {
    // Collects topo primitives by following child-set links down to the level-0 layer, recursing
    // once per intermediate level. The result may repeat a primitive shared by several features.
    // It is null, never empty, when nothing is found.
    ArrayList<TopoPrimitiveDescriptor> primitives = new ArrayList<TopoPrimitiveDescriptor>();

    if (childFeatures == null)
      return null;
      
    if (topologySets.size() > 0) {
      Enumeration el = topologySets.elements();
      while (el.hasMoreElements()) {
        TopologySet tpset = (TopologySet)el.nextElement();
        
        //look for the registered set (the one with geometry edited)
        if (layerId == tpset.getMetadata().getTopoLayerId()) {
          TopologySet childSet = tpset.getTopologyChildSet();
          
          //get primitives of input child features (if exists)
          if (childSet != null) {
            //if the child is the level 0 topo layer then get the topo
            //primitives of its features directly
            if (childSet.getMetadata().getTopoLayerLevel() == 0) {
              for (int i=0; i < childFeatures.length; i++) {
                int featureId = childFeatures[i].getFeatureId();
                TopologyFeature tpfeat = childSet.getFeatureFromTopoRelation(featureId);
                if (tpfeat != null) {
                  TopologyGeometry tpgeom = tpfeat.getSpatialAttribute();
                  if (tpgeom != null) {
                    TopoPrimitiveDescriptor[] tpds = tpgeom.getTopoPrimitives();
                    if (tpds != null) {
                      for (int j=0; j < tpds.length; j++) {
                        primitives.add(tpds[j]);
                      }
                    }
                  }
                }
              }
            }
            else {
              for (int i=0; i < childFeatures.length; i++) {
                int featureId = childFeatures[i].getFeatureId();
                TopologyFeature tpfeat = childSet.getFeatureFromTopoRelation(featureId);
                if (tpfeat != null) {
                  TopologyGeometry tpgeom = tpfeat.getSpatialAttribute();
                  if (tpgeom != null) {
                    TopoChildFeatureDescriptor[] tpcds = tpgeom.getChildFeatures();
                    if (tpcds != null) {
                      ArrayList<TopoPrimitiveDescriptor> prims = getTopoPrimitives(
                        childSet.getMetadata().getTopoLayerId(), tpcds);
                      if (prims != null)
                        for (int i1=0; i1 < prims.size();i1++) 
                          primitives.add(prims.get(i1));
                    }
                  }
                }
              }                
            }
          }
        }
      }
    }
    
    if (primitives.size() == 0)
      return null;
    return primitives;
  }
  
  
  /**
   * Get the primitives cache MBR and returns that in a Rectangle2D.
   * 
   * @return a Rectangle2D with the primitives cache mbr.
   */
  public Rectangle2D getPrimitivesMBR() {
    if (topoData == null)
      return null;
    else {
      try {
        Point2DD[] bounds = topoData.getCacheBounds();
        if (bounds == null)
          return null;
          
        // bounds[0] is the lower-left corner and bounds[1] is the upper-right corner. For (1,2)
        // and (4,6) the result is x=1, y=2, width 3, height 4.
        return new Rectangle2D.Double(bounds[0].getX(), bounds[0].getY(), 
                                      bounds[1].getX() - bounds[0].getX(),
                                      bounds[1].getY() - bounds[0].getY());
      }
      catch (InvalidTopoOperationException ex) {
        return null;
      }
    }   
  }
}
