package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/*
 * Cache class for topology edges, nodes and faces.
*/

public class TopoPrimitivesMap
{
  /**
   * Constant usually used to indicate no value i.e. NULL.
   * @see #getFaceBoundary
   *
   */
  public static final int NOID = 0;

  /**
   * The Universe face id is -1. Reflects the unbounded region of a space partitioned into faces.
   * @see Face#id
   */
  public static final int UNIVERSE_FACE = -1;

  private static final int MAX_EDGES_AT_NODE = 200;

  /**
   * -1 means not set yet. build sets it from the first line or polygon geometry only, and neither
   * reset nor clearCache restores it.
   */
  private int srid = -1;

  class Int
  {
    int i;

    Int(int i)
    {
      this.i = i;
    }
    Int()
    {
      this.i = 0;
    }

    @Override
    public int hashCode()
    {
      return i;
    }

    @Override
    public boolean equals(Object o)
    {
      // Keys match on the wrapped int alone, and hashCode returns that same int, so any two Int
      // objects holding equal ids find the same map entry.
      if (((Int) o).i == i)
        return true;
      else
        return false;
    }
  }

  /**
   * This one shared key is overwritten on every lookup in getEdge, getNode and getFace. It must
   * never be stored in a map, because changing it would corrupt that entry; puts always use a
   * fresh Int.
   */
  Int reuseInt = new Int();
  Point2DD reusePoint = new Point2DD();

  double pGrid, sGrid;
  boolean snapGrid = false;
  int shiftRight = 16;

  private HashMap edgeHashMap;
  private HashMap nodeHashMap;
  private HashMap faceHashMap;

  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet edgeDeletedList;

  private HashSet nodeChangedList;
  private HashSet nodeAddedList;
  private HashSet nodeDeletedList;

  private HashSet faceChangedList;
  private HashSet faceAddedList;
  private HashSet faceDeletedList;

  private boolean isValid0 = false;
  private boolean isValid1 = false;

  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;

  private RTree edgeRTree;
  private RTree faceRTree;

  private int nextNodeID = 1;
  private int nextEdgeID = 1;
  private int nextFaceID = 1;

  private ArrayList<TopoFaceSplitInfo> faceSplitInfo = new ArrayList<TopoFaceSplitInfo> ();

  /***
   * Construct primitive map with one universe face
   * @param numberOfEdges - edges in persisted topology
   * @param numberOfNodes - node in persisted topology
   * @param numberOfFaces - faces in persisted topology
   * @param decimalDigitsPrecision - precision of coordinates
   *
   * @throws Exception
   */
  public TopoPrimitivesMap(int numberOfEdges, int numberOfNodes, int numberOfFaces, int decimalDigitsPrecision) throws Exception
  {
    // A capacity of 4/3 of the expected count fits that count under HashMap's default 0.75 load
    // factor without a rehash. For example, 300 edges give capacity 400, and 400 * 0.75 = 300.
    edgeHashMap = new HashMap(4 * numberOfEdges / 3);
    nodeHashMap = new HashMap(4 * numberOfNodes / 3);
    faceHashMap = new HashMap(4 * numberOfFaces / 3);

    edgeChangedList = new HashSet(50000);
    edgeAddedList = new HashSet(50000);
    edgeDeletedList = new HashSet(100);

    nodeChangedList = new HashSet(100);
    nodeAddedList = new HashSet(25000);
    nodeDeletedList = new HashSet(100);

    faceChangedList = new HashSet(100);
    faceAddedList = new HashSet(25000);
    faceDeletedList = new HashSet(100);

    //create r-tree indexes
    createEdgeIndex();
    createFaceIndex();

    //create universe face
    Face f = new Face(UNIVERSE_FACE);
    faceHashMap.put(new Int(UNIVERSE_FACE), f);

    // A precision of zero or less keeps the default of 16. That is not below 12, so snapping stays
    // off unless a precision under 12 is passed.
    if (decimalDigitsPrecision > 0)
      shiftRight = decimalDigitsPrecision;

    if (shiftRight < 12)
    {
      snapGrid = true;
      sGrid = 1.0;
      pGrid = 1.0;
      // pGrid and sGrid end up as 10^shiftRight and its inverse. For example, precision 3 gives
      // pGrid 1000 and sGrid 0.001.
      for (int i = 0; i < shiftRight; i++)
      {
        pGrid *= 10.0;
        sGrid /= 10.0;
      }
    }
  }


  /**
   * This returns the live list, not a copy. reset empties it for every holder of the reference.
   */
  public ArrayList<TopoFaceSplitInfo> getFaceSplitInfo()
  {
    return faceSplitInfo;
  }



  /**
   * Removes all data from the cache. Re-creates empty edge and face
   * r-tree indexes.
   *
   * @throws Exception
   */
  public void reset() throws Exception
  {
    // Rebuilding the indexes from emptied maps leaves empty trees marked as indexed. Searches then
    // run and find nothing instead of returning false for lack of an index.
    edgeRTree = null;
    faceRTree = null;

    areEdgesIndexed = false;
    areFacesIndexed = false;

    // The change, add and delete sets are kept here. Only clearCache empties them.
    nextNodeID = 1;
    nextEdgeID = 1;
    nextFaceID = 1;

    edgeHashMap.clear();
    nodeHashMap.clear();
    faceHashMap.clear();

    createEdgeIndex();
    createFaceIndex();

    // Create universe face that does not have a boundary
    // which reflects the unbounded region of a partitioned space
    Face f = new Face(UNIVERSE_FACE);
    faceHashMap.put(new Int(UNIVERSE_FACE), f);

    faceSplitInfo.clear();
  }


  /**
   * Discard existing topology and caches, then creates topology
   * from set of geometries.
   *
   * @param geometries - list of linear and polygon geometries to define topology.
   * @throws Exception
   */
  public void build(Vector<JGeometry> geometries) throws Exception
  {
    // The reset comes before the empty check, so null or empty input still leaves a topology that
    // holds only the universe face.
    reset();
    if (geometries == null || geometries.size() == 0)
      return;

    for (int i = 0; i < geometries.size(); i++)
    {
      JGeometry geom = (JGeometry) geometries.get(i);
      int gtype = geom.getType();
      if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT)
        System.out.println("Point or multi point geometry [" + i + "] is ignored.");
      else if (gtype == JGeometry.GTYPE_CURVE || gtype == JGeometry.GTYPE_MULTICURVE)
      {
        // Later geometries with a different SRID are added without any check.
        if (srid == -1)
          srid = geom.getSRID();
        addLinearGeometry(geom);
      }
      else if (gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON)
      {
        if (srid == -1)
          srid = geom.getSRID();
        addPolygonGeometry(geom);
      }
      else
        System.out.println("Geometry type [" + gtype + "] is not supported.");
    }
  }


  /**
   * Snaps a point in place to the grid given by the decimal digits precision.
   *
   * @param p - coordinate pair
   */
  public void snapToGrid(Point2DD p)
  {
    // Scaling, adding 0.5 and truncating with the long cast rounds to the grid. For example, x =
    // 1.2346 with pGrid 1000 gives 1234.6 + 0.5 = 1235.1, which becomes 1235 and then 1.235.
    long grid = (long) (p.x * pGrid + 0.5);
    p.x = grid * sGrid;
    grid = (long) (p.y * pGrid + 0.5);
    p.y = grid * sGrid;
  }


  /**
   * Snap a value to grid
   * @param d - value to snap
   * @return the snapped value
   */
  public double snapToGrid(double d)
  {
    long grid = (long) (d * pGrid + 0.5);
    return grid * sGrid;
  }


  /**
   * Snap a series of points to grid in place.
   *
   * @param p - list of coordinate pair
   */
  public void snapToGrid(Point2DD[] p)
  {
    int dupCount = 0;
    for (int i = 0; i < p.length; i++)
    {
      long grid = (long) (p[i].x * pGrid + 0.5);
      p[i].x = grid * sGrid;
      grid = (long) (p[i].y * pGrid + 0.5);
      p[i].y = grid * sGrid;
      if (i > 0 && p[i].equals(p[i - 1]))
        dupCount++;
    }
    if (dupCount > 0)
    {
      Point2DD[] pp = new Point2DD[p.length - dupCount];
      int j = 0;
      for (int i = 0; i < p.length; i++)
      {
        if (i > 0 && p[i].equals(p[i - 1]))
          continue;
        pp[j++] = new Point2DD(p[i]);
      }
      p = pp;
    }
  }


  // cache Accessors
  public int getCacheEdgeCount() { return edgeHashMap.size();}
  public int getCacheNodeCount() { return nodeHashMap.size();}
  public int getCacheFaceCount() { return faceHashMap.size();}


  /**
   * Build the edge rtree from the edges in cache.
   *
   * @throws Exception
   */
  public void createEdgeIndex() throws Exception
  {
    edgeRTree = new RTree(2, 8, 1);

    // The arrays are sized from this count, so the edge map must not change while the iterator
    // below runs.
    int numEntries = edgeHashMap.size();

    if (numEntries == 0)
    {
      areEdgesIndexed = true;
      return; // empty topology
    }

    Point2DD[] mbr = new Point2DD[2];
    mbr[0] = new Point2DD();
    mbr[1] = new Point2DD();

    // Each entry is laid out as [dimension][corner]. Row 0 holds the x values of mbr[0] and
    // mbr[1], and row 1 holds the y values. getCacheBounds reads the tree bounds in this same
    // layout.
    double[][][] mbhList = new double[numEntries][2][2];
    Object[] edgeList = new Object[numEntries];

    Edge e;
    int i = 0;
    Iterator it = getEdgeIterator();
    while (it.hasNext())
    {
      e = (Edge) it.next();
      e.computeMBR(mbr);
      mbhList[i][0][0] = mbr[0].x;
      mbhList[i][0][1] = mbr[1].x;
      mbhList[i][1][0] = mbr[0].y;
      mbhList[i][1][1] = mbr[1].y;
      edgeList[i] = e;
      i++;
    }
    edgeRTree.packTree(mbhList, edgeList);
    areEdgesIndexed = true;
  }


  /**
   * Build the face rtree from the faces in cache, leaving out the universe face.
   *
   * @throws Exception
   */
  public void createFaceIndex() throws Exception
  {
    faceRTree = new RTree(2, 8, 1);

    int numEntries = faceHashMap.size();
    // The universe face has no boundary and is left out of the index. The count must match the
    // faces added below so that the packed arrays are filled completely.
    if (faceHashMap.containsKey(new Int(UNIVERSE_FACE)))
      numEntries--;

    if (numEntries == 0)
    {
      areFacesIndexed = true;
      return; // no faces
    }

    double[][][] mbhList = new double[numEntries][2][2];
    Object[] faceList = new Object[numEntries];

    Face f;
    int i = 0;
    Iterator it = getFaceIterator();
    while (it.hasNext())
    {
      f = (Face) it.next();
      if (f.id != UNIVERSE_FACE)
      {
        mbhList[i][0][0] = f.mbr[0].x;
        mbhList[i][0][1] = f.mbr[1].x;
        mbhList[i][1][0] = f.mbr[0].y;
        mbhList[i][1][1] = f.mbr[1].y;
        faceList[i] = f;
        i++;
      }
    }
    faceRTree.packTree(mbhList, faceList);
    areFacesIndexed = true;
  }


  /**
   * Reset cache entities
   *
   */
  public void clearCache()
  {
     edgeHashMap.clear();
     nodeHashMap.clear();
     faceHashMap.clear();

     edgeChangedList.clear();
     edgeAddedList.clear();
     edgeDeletedList.clear();

     nodeChangedList.clear();
     nodeAddedList.clear();
     nodeDeletedList.clear();

     faceChangedList.clear();
     faceAddedList.clear();
     faceDeletedList.clear();
     edgeRTree = null;
     faceRTree = null;
     areEdgesIndexed = false;
     areFacesIndexed = false;
  }


  /**
   * Determine MBR of all edges in cache.
   *
   * @return Minimum bounding rectangle
   * @throws InvalidTopoOperationException
   */
  public Point2DD[] getCacheBounds() throws InvalidTopoOperationException
  {
    // The bounds come from the edge tree, so an index built over an empty cache is still accepted
    // here.
    if (!areEdgesIndexed)
      throw new InvalidTopoOperationException("Cannot determine cache bounds without an edge RTree index");

    double[][] b = edgeRTree.getMBH();
    Point2DD[] p = { new Point2DD(b[0][0], b[1][0]),
                    new Point2DD(b[0][1], b[1][1])};
    return p;
  }


  /**
   * Topology bounds. No bounds are computed, so this always throws.
   *
   * @throws InvalidTopoOperationException
   */
  public Point2DD[] getTopologyBounds() throws InvalidTopoOperationException
  {
    Point2DD[] mbr = new Point2DD[2];
    Point2DD[] mbrC = new Point2DD[2];
    // mbr is freshly allocated and its slots are null, so this check always throws.
    if (mbr[0] == null)
      throw new InvalidTopoOperationException("Node and edge tables contain no data to determine bounds");
    return mbr;
  }


  /**
   * Search edge rtree using bounding rectangle defined as
   * 2 dimension double arrays. Edges that intersect this bounding rectangle
   * are added to the provided Array List.
   *
   * @param h - bounding rectangle 2 dimensions
   * @param a list to add edges into
   * @return result of the rtree search, false if edges are not indexed
   */
  public boolean searchEdgeRTree(double h[][], ArrayList a)
  {
    // false comes back both when edges are not indexed and when the tree search itself returns
    // false.
    if (areEdgesIndexed)
      return edgeRTree.search(h, a);
    else
      return false;
  }


  /**
   * Search for intersecting faces using bounding rectangle defined as
   * 2 dimension double arrays. Faces that intersect this bounding rectangle
   * are added to the provided Array List.
   *
   * @param h - bounding rectangle 2 dimensions
   * @param a list to add faces into
   * @return true if face found
   */
  public boolean searchFaceRTree(double h[][], ArrayList a)
  {
    if (areFacesIndexed)
      return faceRTree.search(h, a);
    else
      return false;
  }


  /**
   *
   * Get edge from cache.
   *
   * @param id - edge id
   * @return the edge requested or null if id = NOID
   * @throws TopoEntityNotFoundException
  */
  public Edge getEdge(int id) throws TopoEntityNotFoundException
  {
    if (id == NOID)
      return null;

    // Edge ids are signed for direction, so the lookup uses the absolute value. getNode and
    // getFace do not do this, and face -1 is the universe face.
    id = Math.abs(id);
    reuseInt.i = id;
    Edge e = (Edge) edgeHashMap.get(reuseInt);
    if (e == null)
        throw new TopoEntityNotFoundException("Edge ID " + id + " not found in cache");
    return e;
  }


  /**
   * Get node from cache.
   *
   * @param id - node id
   * @return the node requested or null if id = NOID
   * @throws TopoEntityNotFoundException
   *
  */
  public Node getNode(int id) throws TopoEntityNotFoundException
  {
    if (id == NOID)
      return null;

    reuseInt.i = id;
    Node n = (Node) nodeHashMap.get(reuseInt);
    if (n == null)
        throw new TopoEntityNotFoundException("Node ID " + id + " not found in cache");
    return n;
  }


  /**
   * Get face from cache.
   *
   * @param id - face id
   * @return the face requested or null if id = NOID
   * @throws TopoEntityNotFoundException
  */
  public Face getFace(int id) throws TopoEntityNotFoundException
  {
    if (id == NOID)
      return null;

    reuseInt.i = id;
    Face f = (Face) faceHashMap.get(reuseInt);
    if (f == null)
        throw new TopoEntityNotFoundException("Face ID " + id + " not found in cache");
    return f;
  }


  /**
   *
   * Provides edge list that forms a face, in boundary traversal order.
   *
   * @param faceID face id
   * @param option identifies which component of the face boundary
   *        0 - exterior only
   *        1 - exterior and interior, skipping edges with the same face on both sides
   *        2 - exterior and interior, all edges
   *
   * @return an array of edges that form face boundary
   * @throws TopoEntityNotFoundException
   * @throws TopoDataException
  */
  public int[] getFaceBoundary(int faceID, int option) throws TopoEntityNotFoundException, TopoDataException
  {
    if (option < 0 || option > 2)
      throw new TopoDataException("Invalid option " + option + ". Only 0, 1, or 2 allowed");

    if (faceID == UNIVERSE_FACE && option == 0)
      throw new TopoDataException("Universe has no external boundary as requested");

    Face f = getFace(faceID);
    Edge e, eT;
    int edge, edgeT;
    ArrayList edgeList = new ArrayList(20);
    // Index -1 stands for the outer boundary ring and 0 onward for the island rings. The universe
    // face skips -1 because it has no outer ring, and option 0 stops after it.
    for (int i = -1; i < f.islandEdges.length; i++)
    {
      if (faceID == UNIVERSE_FACE && i == -1)
        continue;
      if (i > -1 && option == 0)
        break;

      edge = edgeT = i == -1 ? f.boundaryEdge : f.islandEdges[i];
      do
      {
        eT = getEdge(edgeT);
        // Option 2 also keeps edges that have the same face on both sides. The contains check
        // keeps an edge that is walked twice in one face from being listed twice.
        if (option == 2  || eT.boundedFaceL != eT.boundedFaceR)
          if (!edgeList.contains(eT))
            edgeList.add(eT);
        // A positive edge id walks the ring through nextEdgeL and a negative one through
        // nextEdgeR. The loop ends only when the walk gets back to the starting edge id, so every
        // ring must close on it.
        edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
      }  while (edgeT != edge);
    }

    int[] boundaryArray = new int[edgeList.size()];
    for (int i = 0; i < edgeList.size(); i++)
      boundaryArray[i] = ((Edge) edgeList.get(i)).id;
    return boundaryArray;
  }


  /**
   * Find edge in cache that is nearest to point passed.
   * Calculate distance to each edge as considered from cache.
   * Note: It is possible that a coordinate could be equidistant to more than one edge.
   *
   * @return 0 if no edge in topology cache.
   */
  public int getNearestEdgeInCache(Point2DD point)
  {
    Edge e = null, eBest = null;
    // 1.0e100 stands for no candidate yet. A distance of exactly 0.0 returns at once. On ties the
    // first edge found wins, and that depends on HashMap iteration order.
    double distComp, dist = 1.0e100;
    Iterator it = getEdgeIterator();
    while (it.hasNext())
    {
      e = (Edge) it.next();
      // Each segment between consecutive coordinates is measured. An edge with fewer than two
      // coordinates contributes nothing.
      for (int i = 0; i < e.coords.length - 1; i++)
      {
        distComp = CompGeom.distToLine(point, e.coords[i], e.coords[i + 1]);
        if (distComp == 0.0)
          return e.id; // on edge
        if (distComp < dist)
        {
          dist = distComp;
          eBest = e;
        }
      }
    }
    if (eBest == null)
        return 0;
    return eBest.id;
  }


  /**
   * Find node in cache that is nearest to point passed.
   * Calculate distance to each node as considered from cache.
   * Note: It is possible that a coordinate could be equidistant to more than one node.
   *
   * @param p
   * @return 0 if no node in topology cache.
   */
  public int getNearestNodeInCache(Point2DD p)
  {
    Node n = null, nBest = null;
    double distComp, dist = 1.0e100;
    Iterator it = getNodeIterator();
    while (it.hasNext())
    {
      n = (Node) it.next();
      // Squared distance is enough for comparing, so no square root is taken.
      distComp = (p.x - n.coord.x) * (p.x - n.coord.x) +
                 (p.y - n.coord.y) * (p.y - n.coord.y);
      if (distComp == 0.0)
        return n.id;  // on node
      if (distComp < dist)
      {
        dist = distComp;
        nBest = n;
      }
    }
    if (nBest == null)
        return 0;
    return nBest.id;
  }


  /**
   * Get edge iterator.
  */
  public Iterator getEdgeIterator()
  {
    return edgeHashMap.values().iterator();
  }


  /**
   * Get node iterator.
  */
    public Iterator getNodeIterator()
  {
    return nodeHashMap.values().iterator();
  }


  /**
   * Get face iterator.
  */
  public Iterator getFaceIterator()
  {
    return faceHashMap.values().iterator();
  }


  // get edge modifications ArrayList from the hash set Collection
  private ArrayList getEdgeModList(HashSet h)
  {
    // The order of the ids follows HashSet iteration, so callers must not rely on it.
    ArrayList l = new ArrayList(h.size());
    Iterator it = h.iterator();
    while (it.hasNext())
      l.add(new Integer(((Edge) it.next()).id));
    return l;
  }


  // get node modifications ArrayList from the hash set Collection
  private ArrayList getNodeModList(HashSet h)
  {
    ArrayList l = new ArrayList(h.size());
    Iterator it = h.iterator();
    while (it.hasNext())
      l.add(new Integer(((Node) it.next()).id));
    return l;
  }


  // get face modifications ArrayList from the hash set Collection
  private ArrayList getFaceModList(HashSet h)
  {
    ArrayList l = new ArrayList(h.size());
    Iterator it = h.iterator();
    while (it.hasNext())
      l.add(new Integer(((Face) it.next()).id));
    return l;
  }


  public ArrayList getEdgeChanges()
  {
    return getEdgeModList(edgeChangedList);
  }


  public ArrayList getNodeChanges()
  {
    return getNodeModList(nodeChangedList);
  }


  public ArrayList getFaceChanges()
  {
    return getFaceModList(faceChangedList);
  }


  public ArrayList getEdgeAdditions()
  {
    return getEdgeModList(edgeAddedList);
  }

  public ArrayList getNodeAdditions()
  {
    return getNodeModList(nodeAddedList);
  }


  public ArrayList getFaceAdditions()
  {
    return getFaceModList(faceAddedList);
  }


  public ArrayList getEdgeDeletions()
  {
    return getEdgeModList(edgeDeletedList);
  }


  public ArrayList getNodeDeletions()
  {
    return getNodeModList(nodeDeletedList);
  }


  public ArrayList getFaceDeletions()
  {
    return getFaceModList(faceDeletedList);
  }


  /**
   * Move one isolated node to a new location. Isolated node is in the interior of a face only.
   * Checks that the moved node does not coincide with another isolated node in the face.
   *
   * Updates the node coordinate and records the node as changed.
   *
   * @param nodeID
   * @param point - new modified coordinates
   *
   * throws InvalidTopoOperationException
   * throws TopoEntityNotFoundException
   * throws Exception Point in Face algorithm.
   */
  public void moveIsolatedNode(int nodeID, Point2DD point) throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    Node n, nj;
    Face f;
    try
    {
      // Get node passed
      try
      {
        n = getNode(nodeID);
      }
      catch (TopoEntityNotFoundException tnf)
      {
        throw new InvalidTopoOperationException("Node ID passed to moveIsolatedNode does not exist in cache");
      }

      // Moving a node onto its current coordinate is rejected as an error.
      if (n.coord.equals(point))
        throw new InvalidTopoOperationException("Moved Iso Node without a coordinate move");

      // containFace of NOID marks a node that is not isolated.
      if (n.containFace == NOID)
        throw new InvalidTopoOperationException("Attempt to move an isolated node which is not isolated");

      // Get face that currently contains the node retrieved
      f = getFace(n.containFace);

      // Check moved node
      if (!pointInFace(point, getFace(n.containFace), false))
        throw new InvalidTopoOperationException("Attempt to move iso node outside its face or onto an existing node or edge");

      //check the rest of the isolated nodes in the face do not coincide with the moved node
      for (int j = 0; j < f.islandNodes.length; j++)
      {
        try
        {
          nj = getNode(f.islandNodes[j]);
          // check that iso node does not eclipse another iso node contained within same face
          if (nj.id != nodeID && point.equals(nj.coord))
            throw new InvalidTopoOperationException("Attempt to move an isolated node on top of another isolated node");
        }
        catch (TopoEntityNotFoundException it)
        {
          // Island nodes missing from the cache are not checked for coincidence.
          continue;  // skip nodes not in cache
        }
      }

      Node backupNode = null;
      // The node's coordinate object is updated in place, so every holder of this Node sees the
      // new position.
      n.coord.x = point.x;
      n.coord.y = point.y;

      // Valid isolated node move - now update caches
      int affectedList = 0; // 0 = do nothing, 2 = added to change

      // A node still in the added set is not also recorded as changed. Its addition already
      // carries the new coordinate.
      if (nodeAddedList.contains(n))
        ; // added list a hash map and coordinate updated so valid
      else
      {
        if (listAdd(nodeChangedList, n))  // add to change if not already there
          affectedList = 2;
      }

    }
    catch (InvalidTopoOperationException se)
    {
        throw se;
    }
  }


  /**
   * See full parameter list moveNode.
   *
   * Move any non isolated node to new location.
   *
   * @param nodeID node to move
   * @param edgesCoords a two dimension array - one array of coordinates per edge
   *
   * throws InvalidTopoOperationException
   * throws TopoEntityNotFoundException
   * throws Exception
   *
   */
  public void moveNode(int nodeID, Point2DD[][] edgesCoords) throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    this.moveNode(nodeID, edgesCoords, new ArrayList(), new ArrayList(), true);
  }

}
