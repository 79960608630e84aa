package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import java.util.Arrays;
import java.util.Comparator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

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
      JGeometry geom = geometries.get(i);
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
    // Scaling and rounding to the nearest long snaps to the grid, negative values alike. For
    // example, x = 1.2346 with pGrid 1000 gives 1234.6, which rounds to 1235 and then 1.235.
    long grid = Math.round(p.x * pGrid);
    p.x = grid * sGrid;
    grid = Math.round(p.y * pGrid);
    p.y = grid * sGrid;
  }


  /**
   * Snap a value to grid
   * @param d - value to snap
   * @return the snapped value
   */
  public double snapToGrid(double d)
  {
    long grid = Math.round(d * pGrid);
    return grid * sGrid;
  }


  /**
   * Snap a series of points to grid in place.
   *
   * @param p - list of coordinate pair
   * @return the points without consecutive repeats, or p itself when there are none
   */
  public Point2DD[] snapToGrid(Point2DD[] p)
  {
    int dupCount = 0;
    for (int i = 0; i < p.length; i++)
    {
      long grid = Math.round(p[i].x * pGrid);
      p[i].x = grid * sGrid;
      grid = Math.round(p[i].y * pGrid);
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
        pp[j++] = p[i];
      }
      p = pp;
    }
    return p;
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


  /**
   * moveNode            Move node to new location without changing logical
   *                     topology of map
   * 
   * @param nodeID       node  ID
   * @param edgesCoords  new coordinates of each edge in the node star, in
   *                     node star order
   * @param movedIsoNodes       receives the IDs of isolated nodes whose
   *                            containing face changes; may be null only if
   *                            no isolated node changes its containing face
   * @param movedIsoEdges       receives the IDs of isolated edges whose
   *                            containing face changes; may be null only if
   *                            no isolated edge changes its containing face
   * @param allowIsoMoves       flag: true=allow isolated primitives to be moved,
   *                            if necessary; false=return without changing the
   *                            map if an isolated primitive would have to move
   * @throws InvalidTopoOperationException
   */
  public void moveNode(int nodeID, 
                       Point2DD[][] edgesCoords, 
                       ArrayList movedIsoNodes, 
                       ArrayList movedIsoEdges,
                       boolean allowIsoMoves) throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    try {
      // get current node star and check argument length; if not ok,
      // then throw error
      int[] nodeStar = getNodeStar(nodeID);
      // An empty star means the node is isolated, which this method does not handle.
      if ( nodeStar.length == 0 )
        throw new InvalidTopoOperationException("Cannot move an isolated node with this method; use moveIsolatedNode()");

      // check number of edges to be changed
      if ( edgesCoords.length != nodeStar.length )
        throw new InvalidTopoOperationException("Coordinate array and node star have a different length");

      // check that moved node is still inside original enclosing faces, if
      // not then throw exception
      Edge e   = null;
      Face f   = null;
      Node n0;                               // node to be moved
      try {
        // here and elsewhere, obtain existing node instance to have its
        // address available
        n0 = getNode(nodeID);
      } catch ( TopoEntityNotFoundException tnf ) {
        throw new InvalidTopoOperationException("moveNode called with a node ID that does not exist");
      }

      // get moved node, and check if node has moved
      Point2DD p0 = new Point2DD(nodeStar[0] > 0 ? edgesCoords[0][0] : edgesCoords[0][edgesCoords[0].length - 1]);
      // A zero-length move is rejected.
      if ( p0.equals(n0.coord) )
        throw new InvalidTopoOperationException("Moved node has not moved");

      // check if moved node is still within faces originally adjoined;
      // also, check that the moved node and any of the moved edges don't
      // get too close to any isolated nodes that could potentially end
      // up in their adjoining faces
      boolean found = false, isoOnEdge;   // node on no iso nodes initially
      int[]   faceStar = getNodeFaceStar(nodeID);
      for ( int i = 0; i < faceStar.length; i++ )
      {
        // first, check if this face has already been visited; if so
        // then ignore it
        boolean dupe = false;
        // The face star can list a face more than once; only its first occurrence is processed.
        for ( int j = 0; j < i; j++ )
        {
          if ( faceStar[j] == faceStar[i] )
          {
            dupe = true;
            break; // from for
          }
        }
        if ( dupe )
          continue; // for i

        // if have not found a containing face yet, keep testing faces for
        // possible contain face
        f = getFace(faceStar[i]);
        // Containment stops at the first matching face, but the isolated-node proximity test runs
        // for every distinct face.
        if ( ! found )
          if ( pointInFace(p0, f, false) )
            found = true;

        // for all faces, this includes the containing face and the other
        // faces, see if the moved node or moved edges get too close to any
        // iso nodes in those faces
        for ( int k = 0; k < f.islandNodes.length; k++ )
        {
          // get node pointer and if gone, then try next node
          Node n;
          try {
            n = getNode(f.islandNodes[k]);
          } catch ( TopoEntityNotFoundException it ) {
            continue; // for k
          }

          isoOnEdge = false;
          for ( int l = 0; l < nodeStar.length; l++ )
          {
            // m stops one short of the last vertex because each step tests segment m to m+1; the
            // last vertex itself is tested after the loop.
            for ( int m = 0; m < edgesCoords[l].length - 1; m++ )
            {
              if ( n.coord.equals(edgesCoords[l][m]) )
              {
                isoOnEdge = true;
                break; // from m
              } else if ( CompGeom.onLine(n.coord, edgesCoords[l][m], edgesCoords[l][m+1]) ) {
                isoOnEdge = true;
                break; // from m
              } // if iso on one of the moved edges
            } // for m
            if ( isoOnEdge || n.coord.equals(edgesCoords[l][edgesCoords[l].length-1]) )
              throw new InvalidTopoOperationException("Moved node or adjoining edges would overlap iso node ID " + n.id);
          } // for l
        } // next k; iso nodes
      } // next i; face

      // if did not find containing face then throw error
      if ( ! found )
        throw new InvalidTopoOperationException("Node is not moved to a position inside one of the original adjoining faces");

      // check coords array
      //
      // check for enough coordinates in each moved edge
      //
      for ( int j = 0; j < nodeStar.length; j++ )
      {
        e = getEdge(nodeStar[j]);

        // check number of coords in edge being changed
        if ( edgesCoords[j].length < ( e.originNode == e.endNode ? 4 : 2) )
          throw new InvalidTopoOperationException("At least one of the changed edges in the argument array has insufficient coordinates");

        // check match of coords at the moved end
        Point2DD p = nodeStar[j] > 0 ? edgesCoords[j][0] : edgesCoords[j][edgesCoords[j].length - 1];
        if ( ! p.equals(p0) )
          throw new InvalidTopoOperationException("Coordinate mismatch at moved end of edges");

        // Only the end at the moved node may change; for a non-loop edge, the far end must keep
        // the stored coordinate of the opposite node.
        if ( e.originNode != e.endNode 
          && ((nodeStar[j] > 0 && ! e.coords[e.coords.length - 1].equals(edgesCoords[j][edgesCoords[j].length - 1]))
           || (nodeStar[j] < 0 && ! e.coords[0].equals(edgesCoords[j][0]))) )
        {
          throw new InvalidTopoOperationException("An edge does not maintain the position of the opposite end node");
        }

        // make sure a loop, if it is being moved, is remaining closed
        else if ( e.originNode == e.endNode
               && ! edgesCoords[j][edgesCoords[j].length - 1].equals(edgesCoords[j][0]) )
        {
          throw new InvalidTopoOperationException("Attempted move node with attached loop while opening loop");
        }
      }

      // check that each edge remains simple and that it doesn't
      // intersect other edges in the same node star
      //
      Point2DD[] mbr = new Point2DD[] { new Point2DD(), new Point2DD() };
      // mbrD[0] holds the x range and mbrD[1] the y range, taken from the two MBR corners.
      double[][] mbrD = new double[2][2];
      ArrayList aL    = new ArrayList(6);
      Edge   eR;   // use to shorten for statements
      for ( int j = 0; j < nodeStar.length; j++ )
      {
        e = getEdge(nodeStar[j]);

        // check to see if the coordinate string self-intersects
        if ( CompGeom.lineStringSelfIntersects(edgesCoords[j], (e.originNode == e.endNode)) )
          throw new InvalidTopoOperationException("Coordinate string self-intersects");

        // now check to see if two changed edge coordinate strings intersect each other
        //
        for ( int k = j + 1; k < nodeStar.length; k++ )
        {
          // skip the two ends of the same loop edge
          if ( nodeStar[j] == -nodeStar[k] )
            continue;
          if ( CompGeom.lineStringsIntersect(edgesCoords[j], edgesCoords[k], true) )
            throw new InvalidTopoOperationException("Coordinate strings intersect each other");
        }

        // if have spatial indexing, then also find edges that might intersect
        // with these edges
        //
        if ( areEdgesIndexed )
        {
          CompGeom.computeMBR(edgesCoords[j], mbr);
          mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
          mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
          edgeRTree.search(mbrD, aL);

          // remove all edges in current node star from the list returned
          for ( int k = 0; k < nodeStar.length; k++ )
          {
            e = getEdge(nodeStar[k]);
            int m;
            // Star edges share the moved node with the new coordinates, so they are dropped from
            // the candidates; indexOf removes only the first occurrence of each.
            if ( (m = aL.indexOf(e)) >= 0 )
              aL.remove(m);
          }

          // for each edge on the list, see if the new coord string
          // returned intersects with it; if so, throw err
          for ( int i = 0; i < aL.size(); i++ )
          {
            eR = (Edge)aL.get(i);
            if ( eR.intersects(edgesCoords[j], true) )
              throw new InvalidTopoOperationException("An edge coordinate string has an intersection with another edge");
          }
        }
      }

      //
      // Now check geometric/topological structure
      //
      
      // set up to process sectors (angles) around node
      Point2DD[] sPts = new Point2DD[3];
      int       ip1, ip2;
      Edge      e1,  e2;
      int       edge1, edge2;
      for ( int i = 0; i < 3; i++ ) sPts[i] = new Point2DD();

      // ensure logical edge sectors match geometric sectors
      if ( nodeStar.length > 2 )
      {
        sPts[1].x = p0.x; sPts[1].y = p0.y;
        for ( int i = 0; i < nodeStar.length; i++ )
        {
          // determine first and last edge in sector
          ip1 = i - 1; if ( ip1 < 0 ) ip1 = nodeStar.length - 1;
          if ( nodeStar[ip1] > 0 )
          {
            // Index 1 (or length - 2 for an incoming edge) is the first vertex away from the node,
            // which fixes the edge's direction out of the node.
            sPts[0].x = edgesCoords[ip1][1].x;
            sPts[0].y = edgesCoords[ip1][1].y;
          } else {
            sPts[0].x = edgesCoords[ip1][edgesCoords[ip1].length - 2].x;
            sPts[0].y = edgesCoords[ip1][edgesCoords[ip1].length - 2].y;
          }
          ip2 = (i + 1) % nodeStar.length;
          if ( nodeStar[ip2] > 0 )
          {
            sPts[2].x = edgesCoords[ip2][1].x;
            sPts[2].y = edgesCoords[ip2][1].y;
          } else {
            sPts[2].x = edgesCoords[ip2][edgesCoords[ip2].length - 2].x;
            sPts[2].y = edgesCoords[ip2][edgesCoords[ip2].length - 2].y;
          }

          // test sector for first point of edge around sector
          Point2DD p = nodeStar[i] > 0 ? edgesCoords[i][1] : edgesCoords[i][edgesCoords[i].length - 2];
          if ( ! CompGeom.inSector(p, sPts) )
            throw new InvalidTopoOperationException("Logical ordering of node star at moved node " + nodeID + " does not" +
                                    " match input geometric ordering");
        } // for i
      } // if more than two edges

      // check that the star at the opposite end of each edge is not
      // reordered by the move
      //
      for ( int k = 0; k < nodeStar.length; k++ )
      {
        e = getEdge(nodeStar[k]);
        Node n = getNode(nodeStar[k] > 0 ? e.endNode : e.originNode);
        // When the neighbours on both sides of the edge at the opposite node are the same edge, no
        // reordering is possible there and the test is skipped.
        if ( (nodeStar[k] > 0 && e.nextEdgeL != -e.prevEdgeR) 
          || (nodeStar[k] < 0 && e.nextEdgeR != -e.prevEdgeL) )
        {
          // setup angle, such that move can't rotate it; get appropriate
          // geometry
          sPts[1].x = n.coord.x; sPts[1].y = n.coord.y;
          edge1 = nodeStar[k] > 0 ? -e.prevEdgeR : -e.prevEdgeL;
          edge2 = nodeStar[k] > 0 ? e.nextEdgeL : e.nextEdgeR;
          e1 = getEdge(edge1);
          e2 = getEdge(edge2);

          if ( edge1 > 0 )
          {
            sPts[0].x = e1.coords[1].x;
            sPts[0].y = e1.coords[1].y;
          } else {
            sPts[0].x = e1.coords[e1.coords.length - 2].x;
            sPts[0].y = e1.coords[e1.coords.length - 2].y;
          }

          if ( edge2 > 0 )
          {
            sPts[2].x = e2.coords[1].x;
            sPts[2].y = e2.coords[1].y;
          } else {
            sPts[2].x = e2.coords[e2.coords.length - 2].x;
            sPts[2].y = e2.coords[e2.coords.length - 2].y;
          }

          // The tested point is the vertex next to the opposite node: length - 2 for an outgoing
          // edge, 1 for an incoming one.
          if ( ! CompGeom.inSector(nodeStar[k] < 0 ? edgesCoords[k][1] : edgesCoords[k][edgesCoords[k].length - 2], sPts) )
            throw new InvalidTopoOperationException("Move node attempts to reorder node star at node " + n.id);
        }
      }

      // for a star with exactly two edges between different faces, check
      // if the move changes the orientation of the face boundary (i.e.,
      // produces a mirror image)
      //
      if ( nodeStar.length == 2
        && faceStar[0] != faceStar[1] )
      {
        double area1 = 0.0, area2 = 0.0;
        int edge = nodeStar[0];
        double incArea1, incArea2;
        try {
          do
          {
            e = getEdge(edge);
            incArea1 = e.subtendedArea();
            // Only the two star edges get new areas; every other boundary edge contributes the
            // same amount to both sums.
            if ( Math.abs(edge) == Math.abs(nodeStar[0]) )
              incArea2 = CompGeom.subtendedArea(edgesCoords[0]);
            else if ( Math.abs(edge) == Math.abs(nodeStar[1]) )
              incArea2 = CompGeom.subtendedArea(edgesCoords[1]);
            else
              incArea2 = incArea1;
            // An edge traversed against its direction contributes the negated area.
            if ( edge < 0 )
            {
              incArea1 = -incArea1; incArea2 = -incArea2;
            }
            area1 += incArea1;
            area2 += incArea2;

            edge = edge > 0 ? e.nextEdgeL : e.nextEdgeR;
          } while (edge != nodeStar[0]);
          if ( area1 * area2 < 0.0 )
            throw new InvalidTopoOperationException("Move node produces a disallowed mirror image");
        } catch ( TopoEntityNotFoundException tenf ) {
          // A missing edge ends the orientation check without rejecting the move.
          ;   // a missing edge ends the orientation check
        }
      }

      // Check any isolated nodes or edges whose containing face changes
      // because of the moved edges: compare the parity of the old and the
      // new edge geometry around each isolated primitive.
      boolean didIsoMove = false, universeTouchesNode = false;
      int     count = 0;

      // count distinct faces touched by node being moved
      for ( int k = 0; k < faceStar.length; k++ )
      {
        // check for universe face touching node being moved
        if ( faceStar[k] == UNIVERSE_FACE )
          universeTouchesNode = true;

        // skip duplicate faces
        boolean dupe = false;
        for ( int j = 0; j < k; j++ )
        {
          if ( faceStar[j] == faceStar[k] )
          {
            dupe = true;
            break;
          }
        }
        if ( dupe )
          continue;

        count++;
      }

      // if one face on both sides of moved node, then
      // don't need to do further checks
      if ( count > 1 )
      {
        int    countNew;   // used for either nodes or edges being
        int    countOld;   // moved but not both
        Node   n;
        Edge   eT;
        int    edgeT;      // walks the boundary of an isolated edge
        for ( int k = 0; k < faceStar.length; k++ )
        {
          // skip duplicate faces
          boolean dupe = false;
          for ( int j = 0; j < k; j++ )
          {
            if ( faceStar[j] == faceStar[k] )
            {
              dupe = true;
              break;
            }
          }
          if ( dupe )
            continue;

          // now have face that may be moved into
          f = getFace(faceStar[k]);

          // check isolated nodes
          for ( int i = 0; i < f.islandNodes.length; i++ )
          {
            // get node pointer
            try {
              n = getNode(f.islandNodes[i]);
            } catch ( TopoEntityNotFoundException it ) {
              continue; // for i
            }

            // check if node will now end up in the face being
            // checked
            countNew = 0;
            countOld = 0;
            for ( int j = 0; j < nodeStar.length; j++ )
            {
              // skip spike duplicate edges
              dupe = false;
              for ( int m = 0; m < j; m++ )
              {
                if ( Math.abs(nodeStar[m]) == Math.abs(nodeStar[j]) )
                {
                  dupe = true;
                  break;
                }
              }
              if ( dupe )
                continue;

              e = getEdge(nodeStar[j]);

              // ignore edge if on same face, on either side
              if ( e.boundedFaceL == e.boundedFaceR
                || ! (e.boundedFaceL == faceStar[k]
                   || e.boundedFaceR == faceStar[k]) )
                continue;

              // check node for old and new location
              if ( CompGeom.incPointInPolygon(n.coord,e.coords,false) )
                countOld++;
              if ( CompGeom.incPointInPolygon(n.coord,edgesCoords[j],false) )
                countNew++;
            } // for j

            // if the difference between the old and the new count is
            // odd, then the iso node changes its containing face
            int countDiff = Math.abs(countOld - countNew);
            int c = countDiff / 2; if ( 2*c != countDiff )  // can't return to even
            {
              // didIsoMove is set before add(), so a null list becomes an
              // InvalidTopoOperationException even when allowIsoMoves is false.
              try {
                didIsoMove = true;
                movedIsoNodes.add(new Integer(f.islandNodes[i]));
              } catch ( NullPointerException npe ) {
                throw new InvalidTopoOperationException("iso node will move and movedIsoNodes passed null");
              }
            }
          } // get moved node

          // check isolated edges
          for ( int i = 0; i < f.islandEdges.length; i++ )
          {
            // get isolated edge pointer
            try {
              eT = getEdge(f.islandEdges[i]);
            } catch ( TopoEntityNotFoundException tn ) {
              continue;
            }
            // now check points and determine if edge's contain face
            // will change such that need to add it to moved list

            edgeT = f.islandEdges[i];
            boolean skip = false;
            // This walks the ring of the isolated edge; if any edge on it belongs to the moved
            // star, the parity test is skipped for this edge.
            do
            {
              e = getEdge(edgeT);

              // check if an edge moving into this face; if so
              // assume edge is enclosed by the face
              for ( int j = 0; j < nodeStar.length; j++ )
              {
                if ( Math.abs(edgeT) == Math.abs(nodeStar[j]) )
                {
                  skip = true;
                  break; // for j
                }
              }

              edgeT = edgeT > 0 ? e.nextEdgeL : e.nextEdgeR;
            } while ( edgeT != f.islandEdges[i] && ! skip );
            if ( skip )
              continue; // for i, isolated edges

            countNew = countOld = 0;
            for ( int j = 0; j < nodeStar.length; j++ )
            {
              // skip spike duplicate edges
              dupe = false;
              for ( int m = 0; m < j; m++ )
              {
                if ( Math.abs(nodeStar[m]) == Math.abs(nodeStar[j]) )
                {
                  dupe = true;
                  break;
                }
              }
              if ( dupe )
                continue;

              e = getEdge(nodeStar[j]);

              // ignore edge if on same face, on either side
              if ( e.boundedFaceL == e.boundedFaceR
                || ! (e.boundedFaceL == faceStar[k]
                   || e.boundedFaceR == faceStar[k]) )
                continue;

              // check first point of iso edge for old and new location
              if ( CompGeom.incPointInPolygon(eT.coords[0],e.coords,false) )
                countOld++;
              if ( CompGeom.incPointInPolygon(eT.coords[0],edgesCoords[j],false) )
                countNew++;
            } // for j

            // if the difference between the old and the new count is
            // odd, then the iso edge changes its containing face
            int countDiff = Math.abs(countOld - countNew);
            int c = countDiff / 2; if ( 2*c != countDiff )  // can't return to even
            {
              try {
                didIsoMove = true;
                movedIsoEdges.add(new Integer(f.islandEdges[i]));
              } catch ( NullPointerException npe ) {
                throw new InvalidTopoOperationException("iso edge will move and movedIsoEdges passed null");
              }
            }
          } // for i
        } // for k, faces
      } // at least two faces touch node

      // move and edit what is needed only if moved isolated nodes and/or
      // edges are allowed
      if ( didIsoMove && ! allowIsoMoves )
      {
        return;
      }

      // if the universe face touches the moved node and an isolated
      // primitive moves, then add the universe face to the changed list
      if ( didIsoMove
        && universeTouchesNode )
      {
        listAdd(faceChangedList, getFace(UNIVERSE_FACE));
      }

      // Update structures
      //
      Node backupNode = null, currNode = null;
      Edge backupEdge = null;
      Face backupFace = null;
      // The map is changed from here on; every check that can reject the move comes before this
      // line.
      n0.coord = p0;   // update node coord
      int affectedList = 0; // set to 2 when the changed map primitive
                            // is added to its changed list
      if ( ! nodeAddedList.contains(n0) && listAdd(nodeChangedList, n0) )
        affectedList = 2;  // represents nodeChangedList

      for ( int i = 0; i < nodeStar.length; i++ )
      {
        // skip spike duplicate edges
        boolean dupe = false;
        for ( int j = 0; j < i; j++ )
        {
          if ( Math.abs(nodeStar[i]) == Math.abs(nodeStar[j]) )
          {
            dupe = true;
            break;
          }
        }
        if ( dupe )
          continue;

        e = getEdge(nodeStar[i]);
        backupEdge = null;

        // The R-tree entry is removed with the MBR of the old coordinates, before they are
        // replaced; computed afterwards, the MBR would no longer match the stored entry.
        if ( areEdgesIndexed )
        {
          // remove entry from R-Tree index
          e.computeMBR(mbr);
          mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
          mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
          edgeRTree.removeEntry(mbrD, e);
        }
        // The edge gets new Point2DD objects built from the caller's points, not the caller's
        // array itself.
        e.coords = new Point2DD[edgesCoords[i].length];
        for ( int j = 0; j < edgesCoords[i].length; j++ )
          e.coords[j] = new Point2DD(edgesCoords[i][j]);
        if ( areEdgesIndexed )
        {
          // add entry using R-Tree indexing
          e.computeMBR(mbr);
          mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
          mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
          edgeRTree.addEntry(mbrD, e);
        }

        // if added, just update with new coordinates
        affectedList = 0;
        if ( ! edgeAddedList.contains(e) && listAdd(edgeChangedList,e) )
        {
          affectedList = 2;  // represents edgeChangedList
        }
      }

      for ( int i = 0; i < faceStar.length; i++ )
      {
        backupFace = null;

        // skip duplicate faces
        boolean dupe = false;
        for ( int j = 0; j < i; j++ )
        {
          if ( faceStar[j] == faceStar[i] )
          {
            dupe = true;
            break;
          }
        }
        if ( ! dupe )
        {
          // skip universe face; its geometric envelope is undefined
          if ( faceStar[i] == UNIVERSE_FACE )
            continue;

          f = getFace(faceStar[i]);

          if ( areFacesIndexed )
          {
            // remove entry from R-Tree index
            mbrD[0][0] = f.mbr[0].x; mbrD[0][1] = f.mbr[1].x;
            mbrD[1][0] = f.mbr[0].y; mbrD[1][1] = f.mbr[1].y;
            faceRTree.removeEntry(mbrD, f);
          }

          // update MBR
          int edgeF = f.boundaryEdge;
          e = getEdge(edgeF);
          // The MBR is seeded with the first boundary point, then grown by the MBR of each edge on
          // the boundary.
          f.mbr = new Point2DD[] { new Point2DD(e.coords[0]), new Point2DD(e.coords[0]) };
          do {
            e = getEdge(edgeF);
            e.computeMBR(mbr);
            CompGeom.augmentMBR(mbr, f.mbr);
            // A positive traversal follows nextEdgeL and a negative one nextEdgeR; the walk ends
            // when it returns to boundaryEdge.
            edgeF = edgeF > 0 ? e.nextEdgeL : e.nextEdgeR;
          } while ( edgeF != f.boundaryEdge );

          if ( areFacesIndexed )
          {
            // add entry to R-Tree
            mbrD[0][0] = f.mbr[0].x; mbrD[0][1] = f.mbr[1].x;
            mbrD[1][0] = f.mbr[0].y; mbrD[1][1] = f.mbr[1].y;
            faceRTree.addEntry(mbrD, f);
          }
        }

        // if added, just update with new MBR
        affectedList = 0;
        if ( ! faceAddedList.contains(f) && listAdd(faceChangedList,f) )
        {
          affectedList = 2;  // represents faceChanged
        }
      }

      // Before returning, move changed isoNodes and/or isoEdges to
      // their new containing faces and place them into their changed lists
      if ( ! didIsoMove )
      {
        return;
      }

      // for all moved isolated nodes, move to the new containing face
      // and then add to changed node list
      for ( int i = 0; i < movedIsoNodes.size(); i++ )
      {
        backupFace = null;
        currNode   = null;

        // remove node from its old containing face
        int isoNodeID = ((Integer)movedIsoNodes.get(i)).intValue();
        Node n = getNode(isoNodeID);
        f = getFace(n.containFace);
        // The node is removed from its old face before the new one is searched, so it is never
        // listed in two faces.
        f.trimIslandNodes(isoNodeID);

        // find containing face
        found = false;
        for ( int j = 0; j < faceStar.length; j++ )
        {
          // skip duplicate faces
          boolean dupe = false;
          for ( int k = 0; k < j; k++ )
          {
            if ( faceStar[k] == faceStar[j] )
            {
              dupe = true;
              break;
            }
          }
          if ( dupe )
            continue;

          // skip universe face; it is used when no other face contains
          // the node
          if ( faceStar[j] == UNIVERSE_FACE )
            continue;

          f = getFace(faceStar[j]);
          if ( pointInFace(n.coord,f,true) )
          {
            found = true;
            break;
          }
        }
        if ( found )
        {
          n.containFace = f.id;
          f.extendIslandNodes(isoNodeID);
        } else {
          // When no other face in the face star contains the node, it goes to the universe face.
          n.containFace = UNIVERSE_FACE;
          f = getFace(UNIVERSE_FACE);
          f.extendIslandNodes(isoNodeID);
        }

        affectedList = 0;
        if ( ! nodeAddedList.contains(n) && listAdd(nodeChangedList,n) )
        {
          affectedList = 2;  // represents nodeChangedList
        }
      }

      // for all moved isolated edges, move to the new containing face
      // and then add to changed edge list
      for ( int i = 0; i < movedIsoEdges.size(); i++ )
      {
        backupFace = null;
        backupEdge = null;

        // remove edge from its old containing face
        int isoEdgeID = ((Integer)movedIsoEdges.get(i)).intValue();
        e = getEdge(isoEdgeID);
        // The old containing face is read from the side of the edge given by the ID's sign.
        f = getFace(isoEdgeID > 0 ? e.boundedFaceL : e.boundedFaceR);
        f.trimIslandEdges(isoEdgeID);

        // find containing face, using a point of the isolated edge
        found = false;
        for ( int j = 0; j < faceStar.length; j++ )
        {
          // skip duplicate faces
          boolean dupe = false;
          for ( int k = 0; k < j; k++ )
          {
            if ( faceStar[k] == faceStar[j] )
            {
              dupe = true;
              break;
            }
          }
          if ( dupe )
            continue;

          // skip universe face; it is used when no other face contains
          // the edge
          if ( faceStar[j] == UNIVERSE_FACE )
            continue;

          f = getFace(faceStar[j]);

          // see if edge's point is inside this face
          if ( pointInFace(e.coords[0],f,true) )
          {
            found = true;
            break;
          }
        }
        if ( found )
        {
          f.extendIslandEdges(isoEdgeID);
        } else {
          f = getFace(UNIVERSE_FACE);
          f.extendIslandEdges(isoEdgeID);
        }

        // set containing face on each edge around the isolated edge
        int edgeF = isoEdgeID;
        do
        {
          e = getEdge(edgeF);
          if ( edgeF > 0 )
            e.boundedFaceL = f.id;
          else
            e.boundedFaceR = f.id;

          affectedList = 0;
          if ( ! edgeAddedList.contains(e) && listAdd(edgeChangedList,e) )
          {
            affectedList = 2;  // represents edgeChangedList
          }

          edgeF = edgeF > 0 ? e.nextEdgeL : e.nextEdgeR;
        } while ( edgeF != isoEdgeID );
      }
	} catch ( InvalidTopoOperationException se ) {
		throw se;
	} 
  } // end moveNode()

  /** 
   *  
   *  moveEdge            Move an edge to new location without changing logical
   *                      topology of map
   * 
   * @param edgeID       edge id to be moved
   * @param sNodeID      ID of the start node of the edge
   * @param tNodeID      ID of the end node of the edge
   * @param edgeCoords   coordinates for the edge being changed
   */
  public void moveEdge(int edgeID, int sNodeID, int tNodeID, Point2DD[] edgeCoords) throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    // Passes fresh empty lists and allows isolated moves; the lists of moved IDs are dropped once
    // the call returns.
    moveEdge(edgeID, sNodeID, tNodeID, edgeCoords, new ArrayList(), new ArrayList(), true);
  }

    /**
     * Moves the sNodeID end of edge edgeID onto node tNodeID, with edgeCoords as the new geometry.
     * Every check runs before the first change, so a rejected move leaves the topology as it was.
     * Isolated nodes and edges that switch sides are appended to movedIsoNodes and movedIsoEdges.
     */
    public void moveEdge(int edgeID, int sNodeID, int tNodeID, Point2DD[] edgeCoords, ArrayList movedIsoNodes, ArrayList movedIsoEdges, boolean allowIsoMoves)
            throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {

        try {
            // Edges are stored under positive IDs; the sign only gives direction.
            edgeID = Math.abs(edgeID);

            Edge e = null;
            Edge eT = null;

            try {
                e = getEdge(edgeID);
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("moveEdge called with an edge ID that does not exist in cache");
            }

            Node nT, nS;
            try {
                nT = getNode(tNodeID);
                nS = getNode(sNodeID);
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("moveEdge called with a node ID that does not exist");
            }

            //------------------------ validate required inputs ------------------------
            if (e.boundedFaceL == e.boundedFaceR) {
                throw new InvalidTopoOperationException("Attempted move edge with same face on both sides");
            }
            if (e.originNode == e.endNode) {
                throw new InvalidTopoOperationException("Cannot move loop edge");
            }
            if ((e.originNode == tNodeID) || (e.endNode == tNodeID)) {
                throw new InvalidTopoOperationException("Move edge cannot create loop edge");
            }

            //verify that the topology coordinate string is connected from nS to nT
            int unmovedNode = (e.originNode == sNodeID ? e.endNode : e.originNode);
            Node nU = getNode(unmovedNode);
            // edgeCoords keep the edge's direction. When the origin moves, edgeCoords[0] must sit
            // on nT and the last point on the unmoved node; otherwise it is the reverse.
            if (!nU.coord.equals(e.originNode == sNodeID ? edgeCoords[edgeCoords.length - 1] : edgeCoords[0])) {
                throw new InvalidTopoOperationException("Move edge coordinates do not match node coordinate at unmoved end");
            }
            if (!nT.coord.equals(e.originNode == sNodeID ? edgeCoords[0] : edgeCoords[edgeCoords.length - 1])) {
                throw new InvalidTopoOperationException("Move edge coordinates do not match destination node coordinate at moved end");
            }
            if (CompGeom.lineStringSelfIntersects(edgeCoords, false)) {
                throw new InvalidTopoOperationException("Coordinate string for moved edge self-intersects");
            }

            //verify that edgeCoords don't intersect with any other edges
            Point2DD[] mbr = new Point2DD[]{new Point2DD(), new Point2DD()};
            double[][] mbrD = new double[2][2];
            ArrayList aL = new ArrayList(6);
            // Without an edge index, no check against other edges is made.
            if (areEdgesIndexed) {
                CompGeom.computeMBR(edgeCoords, mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.search(mbrD, aL);

                //remove the target to be moved from the search results, eliminating need to remove target after move
                int m = aL.indexOf(e);
                if (m >= 0) {
                    aL.remove(m);
                }
                //aL is now other edges in topology that may intersect

                //validate
                for (int i = 0; i < aL.size(); i++) {
                    Edge eR = (Edge) aL.get(i);
                    if (eR.intersects(edgeCoords, true)) {
                        throw new InvalidTopoOperationException("Moved edge coordinate string has an intersection with another edge");
                    }
                }
            }

            //OK to this point so we have valid movable edge.

            //ensure in proper boundary components at destination end
            boolean left = false, right = false;

            //try left
            int edgeT = e.nextEdgeL;
            int node;
            eT = null;
            // Signed IDs give direction. A positive ID is walked origin to end and continues with
            // nextEdgeL; a negative one is walked end to origin and continues with nextEdgeR. This
            // walks the ring on the edge's left side back to edgeID.
            do {
                try {
                    eT = getEdge(edgeT);
                } catch (TopoEntityNotFoundException tn) {
                    //should never happen
                }
                node = (edgeT > 0 ? eT.endNode : eT.originNode);
                if (node == tNodeID) {
                    left = true;
                    break;
                }
                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != edgeID);

            edgeT = e.nextEdgeR;
            do {
                try {
                    eT = getEdge(edgeT);
                } catch (TopoEntityNotFoundException tn) {
                    //should never happen
                }
                node = (edgeT > 0 ? eT.endNode : eT.originNode);
                if (node == tNodeID) {
                    right = true;
                    break;
                }
                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != -edgeID);

            // nT must lie on the ring of at least one side, otherwise the moved edge would leave
            // both of its faces.
            if (!right && !left) {
                throw new InvalidTopoOperationException("Destination node for move edge cannot be found in adjoining boundary components");
            }

            //check that node star at unchanged end has proper node ordering
            int[] nodeStar = getNodeStar(unmovedNode);
            // With one or two edges at the node any direction keeps the cyclic order, so the
            // sector check only runs for three or more.
            if (nodeStar.length > 2) {
                //verify new sector defined by edge and neighbor edges
                //check to be sure move doesn't create out-of-order star
                Point2DD[] sector = new Point2DD[3];
                sector[1] = nU.coord;
                edgeT = (unmovedNode == e.originNode ? e.prevEdgeL : e.prevEdgeR);
                eT = getEdge(edgeT);
                if (edgeT > 0) {
                    sector[0] = eT.coords[eT.coords.length - 2];
                } else {
                    sector[0] = eT.coords[1];
                }
                edgeT = (unmovedNode == e.originNode ? e.nextEdgeR : e.nextEdgeL);
                eT = getEdge(edgeT);
                if (edgeT > 0) {
                    sector[2] = eT.coords[1];
                } else {
                    sector[2] = eT.coords[eT.coords.length - 2];
                }
                // The new segment leaving the unmoved node must fall between its neighbours there,
                // which are taken from their vertices next to nU.
                Point2DD t = (unmovedNode == e.originNode ? edgeCoords[1] : edgeCoords[edgeCoords.length - 2]);
                if (!CompGeom.inSector(t, sector)) {
                    throw new InvalidTopoOperationException("Move edge attempts to reorder node star at unmoved end");
                }
            }

            //now traverse the edges that would link the move edges nodes.
            //either the whole ring (move edge is not face boundary) or a reduced object.
            ArrayList connectEdgeList = new ArrayList(); //cycle 1 and cycle 2 both
            boolean foundBegin = false;
            int nodeBegin = 0;
            int nodeEnd = 0;
            // The start of the connecting path depends on which side reached nT and on the edge's
            // direction. nodeEnd is always the other of sNodeID and tNodeID.
            if ((left) && (!right)) {
                //connected only on left
                nodeBegin = (e.originNode == sNodeID ? tNodeID : sNodeID);
            } else if ((right) && (!left)) {
                nodeBegin = (e.originNode == sNodeID ? sNodeID : tNodeID);
            } else {
                nodeBegin = sNodeID;
            }
            nodeEnd = (nodeBegin == sNodeID ? tNodeID : sNodeID);

            if (left && right) {
                //connected on both left and right, whole ring
                edgeT = (e.originNode == sNodeID ? -edgeID : edgeID);
            } else {
                edgeT = (left ? edgeID : -edgeID);
            }
            int edgeS = edgeT;

            eT = null;
            // Collects the ring edges after nodeBegin, up to and including the edge that reaches
            // nodeEnd. Meeting nodeBegin again restarts the list, so only the last stretch from
            // nodeBegin to nodeEnd is kept.
            do {
                try {
                    eT = getEdge(edgeT);
                } catch (TopoEntityNotFoundException tn) {
                    //should never happen
                }
                if (foundBegin) {
                    connectEdgeList.add(eT);
                }
                node = (edgeT > 0 ? eT.endNode : eT.originNode);
                if (foundBegin) {
                    if (node == nodeEnd) {
                        break;
                    } else if (node == nodeBegin) {
                        connectEdgeList.clear();
                    }
                } else {
                    if (node == nodeBegin) {
                        foundBegin = true;
                    }
                }
                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != edgeS);

            //overlay existing edge and connectEdgeList onto edgeCoords to find isolated nodes and edges that change face

            boolean didIsoMove = false;
            boolean didUniverseChange = false;

            int i = 0, j, k, face = e.boundedFaceL, oFace = e.boundedFaceR;
            Node n;
            // Two passes are made: the left face first, then the right, with oFace holding the
            // opposite side.
            while (i < 2) {
                Face f = getFace(face);
                for (j = 0; j < f.islandNodes.length; j++) {
                    try {
                        n = getNode(f.islandNodes[j]);
                    } catch (TopoEntityNotFoundException it) {
                        //should never happen
                        continue;
                    }
                    boolean isoOnEdge = false;

                    for (k = 0; k < edgeCoords.length - 1; k++) {
                        if (n.coord.equals(edgeCoords[k])
                                || CompGeom.onLine(n.coord, edgeCoords[k], edgeCoords[k + 1])) {
                            isoOnEdge = true;
                            break;
                        }
                    }
                    // The new line may not touch an isolated node anywhere, including its last
                    // vertex, which the segment loop does not compare by equality.
                    if (isoOnEdge || n.coord.equals(edgeCoords[edgeCoords.length - 1])) {
                        throw new InvalidTopoOperationException("Moved edge would pass through isolated node ID " + n.id);
                    }

                    // Parity accumulates across the old coordinates, the new coordinates and the
                    // connecting path, which together close the region swept by the move. An odd
                    // total means the node lies in that region and changes face.
                    boolean mod = CompGeom.incPointInPolygon(n.coord, e.coords, false);
                    mod = CompGeom.incPointInPolygon(n.coord, edgeCoords, mod);
                    for (int connIdx = 0; connIdx < connectEdgeList.size(); connIdx++) {
                        mod = CompGeom.incPointInPolygon(n.coord, ((Edge) connectEdgeList.get(connIdx)).coords, mod);
                    }
                    // Null lists are accepted as long as nothing moves. The NullPointerException
                    // from add is turned into an InvalidTopoOperationException.
                    if (mod) {
                        //isolated node changes face
                        didIsoMove = true;
                        try {
                            if (face == UNIVERSE_FACE || oFace == UNIVERSE_FACE) {
                                didUniverseChange = true;
                            }
                            movedIsoNodes.add(new Integer(n.id));
                        } catch (NullPointerException npe) {
                            throw new InvalidTopoOperationException("An iso node will move and movedIsoNodes passed null");
                        }
                    }
                }

                for (j = 0; j < f.islandEdges.length; j++) {
                    try {
                        eT = getEdge(f.islandEdges[j]);
                    } catch (TopoEntityNotFoundException tn) {
                        //should never happen
                        continue;
                    }
                    // An isolated edge is tested by its first vertex only.
                    boolean mod = CompGeom.incPointInPolygon(eT.coords[0], e.coords, false);
                    mod = CompGeom.incPointInPolygon(eT.coords[0], edgeCoords, mod);
                    for (k = 0; k < connectEdgeList.size(); k++) {
                        mod = CompGeom.incPointInPolygon(eT.coords[0], ((Edge) connectEdgeList.get(k)).coords, mod);
                    }
                    if (mod) {
                        //isolated edge changes face
                        try {
                            didIsoMove = true;
                            if (face == UNIVERSE_FACE || oFace == UNIVERSE_FACE) {
                                didUniverseChange = true;
                            }
                            movedIsoEdges.add(new Integer(f.islandEdges[j]));
                        } catch (NullPointerException npe) {
                            throw new InvalidTopoOperationException("An iso edge will move and movedIsoEdges passed null");
                        }
                    }
                }
                i++;
                face = e.boundedFaceR;
                oFace = e.boundedFaceL;
            }
            // Returns before any cache change, but movedIsoNodes and movedIsoEdges are already
            // filled, so a caller passing false learns what would move while the topology stays as
            // it was.
            if (!allowIsoMoves && didIsoMove) {
                return;
            }

            //remove from R-tree
            Edge backupEdge = null;
            // Removal must use the box of the old coordinates, so it happens before fillCoords.
            if (areEdgesIndexed) {
                e.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.removeEntry(mbrD, e);
            }
            //move geometry
            e.fillCoords(edgeCoords);
            //add to R-tree
            if (areEdgesIndexed) {
                e.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.addEntry(mbrD, e);
            }

            int affectedList = 0;
            // Entities already in an added set are not also recorded as changed.
            if (!edgeAddedList.contains(e) && listAdd(edgeChangedList, e)) {
                affectedList = 2;
            }

            //update the moved edge's containing faces
            Face backupFace;
            boolean leftOutside = false, rightOutside = false;
            i = 0;
            face = e.boundedFaceL;
            while (i < 2) {
                Face f = getFace(face);

                backupFace = null;
                affectedList = 0;
                if (!faceAddedList.contains(f) && listAdd(faceChangedList, f)) {
                    affectedList = 2;
                }

                faceLoop:
                for (j = -1; j < f.islandEdges.length; j++) {
                    // Index -1 stands for the outer ring and the rest for island rings. Face -1
                    // has no outer ring.
                    if (j < 0 && face == UNIVERSE_FACE) {
                        continue;
                    }
                    edgeT = (j < 0 ? f.boundaryEdge : f.islandEdges[j]);

                    edgeS = edgeT;
                    // The shared Int key avoids an allocation per lookup. Its value is overwritten
                    // here, so calls must not overlap.
                    reuseInt.i = Math.abs(edgeS);
                    if (edgeHashMap.containsKey(reuseInt)) { //optimize out the getEdge when no attached edges

                        do {
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) {
                                //if not found, just continue, should never happen
                            }
                            if (Math.abs(edgeT) == edgeID) {

                                //moved edge is on the face's outer boundary
                                if (j < 0) {
                                    // The moved edge still bounds both faces after the move, while
                                    // other ring edges may not. It becomes the ring's anchor, with
                                    // the sign it has in this ring.
                                    f.boundaryEdge = edgeT;
                                    if (!faceAddedList.contains(f)) {
                                        listAdd(faceChangedList, f);
                                    }
                                    if (i == 0) {
                                        leftOutside = true;
                                        break faceLoop;
                                    } else {
                                        rightOutside = true;
                                        break faceLoop;
                                    }
                                } else {//moved edge is on an island of the face
                                    f.islandEdges[j] = edgeT;
                                    if (!faceAddedList.contains(f)) {
                                        listAdd(faceChangedList, f);
                                    }
                                    break faceLoop;
                                }
                            }
                            edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
                        } while (edgeT != edgeS);
                    }
                }

                i++;
                face = e.boundedFaceR;
            }

            //relink the moved edge's old neighbors at the moved end
            eT = getEdge(edgeT = (e.endNode == sNodeID ? e.prevEdgeR : e.prevEdgeL));
            Edge backupET = null;

            if (edgeT > 0) {
                eT.nextEdgeL = (e.endNode == sNodeID ? e.nextEdgeL : e.nextEdgeR);
            } else {
                eT.nextEdgeR = (e.endNode == sNodeID ? e.nextEdgeL : e.nextEdgeR);
            }

            affectedList = 0;
            if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                affectedList = 2;
            }

            eT = getEdge(edgeT = (e.endNode == sNodeID ? e.nextEdgeL : e.nextEdgeR));

            if (edgeT > 0) {
                eT.prevEdgeL = (e.endNode == sNodeID ? e.prevEdgeR : e.prevEdgeL);
            } else {
                eT.prevEdgeR = (e.endNode == sNodeID ? e.prevEdgeR : e.prevEdgeL);
            }
            affectedList = 0;
            if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                affectedList = 2;
            }

            //replace sourceNode.startEdge if necessary point to first CW edge in sector
            if (Math.abs(nS.startEdge) == edgeID) {
                Node backupNS = null;
                nS.startEdge = edgeT;
                affectedList = 0;

                if (!nodeAddedList.contains(nS) && listAdd(nodeChangedList, nS)) {
                    affectedList = 2;
                }
            }

            //new edge neighbors eS0, eS1

            int[] edgeSeq = new int[2];
            // fillCoords has already replaced e.coords, so this is the new vertex next to nT.
            // edgeSeq receives the two signed edges at nT that become the moved edge's neighbours.
            faceInto(nT, e.endNode == sNodeID ? e.coords[e.coords.length - 2] : e.coords[1], edgeSeq);

            Edge eS0 = getEdge(edgeSeq[0]);
            Edge eS1 = getEdge(edgeSeq[1]);

            Edge backupES0 = null;
            Edge backupES1 = null;

            //update links interior to the moved edge and its new neighbors
            if (e.endNode == sNodeID) {
                //moved edge
                e.prevEdgeR = -edgeSeq[0];
                e.nextEdgeL = edgeSeq[1];

                if (edgeSeq[0] > 0) {
                    eS0.nextEdgeR = -edgeID;
                } else {
                    eS0.nextEdgeL = -edgeID;
                }

                if (edgeSeq[1] > 0) {
                    eS1.prevEdgeL = edgeID;
                } else {
                    eS1.prevEdgeR = edgeID;
                }
            } else {
                //moved edge
                e.prevEdgeL = -edgeSeq[0];
                e.nextEdgeR = edgeSeq[1];
                if (edgeSeq[0] > 0) {
                    eS0.nextEdgeR = edgeID;
                } else {
                    eS0.nextEdgeL = edgeID;
                }

                if (edgeSeq[1] > 0) {
                    eS1.prevEdgeL = -edgeID;
                } else {
                    eS1.prevEdgeR = -edgeID;
                }
            }

            affectedList = 0;
            if (!edgeAddedList.contains(eS0) && listAdd(edgeChangedList, eS0)) {
                affectedList = 2;
            }

            affectedList = 0;
            if (!edgeAddedList.contains(eS1) && listAdd(edgeChangedList, eS1)) {
                affectedList = 2;
            }

            //replace sourceNode and targetNode of moved edge
            if (e.endNode == sNodeID) {
                e.endNode = tNodeID;
            } else {
                e.originNode = tNodeID;
            }

            //handle all cases of ISOLATED NODES in moved edge containing face
            Face fL = getFace(e.boundedFaceL);
            Face fR = getFace(e.boundedFaceR);
            for (int nodeIdx = 0; nodeIdx < movedIsoNodes.size(); nodeIdx++) {
                Node backupNode = null;
                Face backupFaceFF = null, backupFaceFT = null;
                int id = ((Integer) movedIsoNodes.get(nodeIdx)).intValue();
                n = getNode(id);
                Face fF, fT;
                // The node moves to the other side face of the moved edge.
                if (n.containFace == e.boundedFaceL) {
                    fF = fL;
                    fT = fR;
                    n.containFace = e.boundedFaceR;
                } else {
                    fF = fR;
                    fT = fL;
                    n.containFace = e.boundedFaceL;
                }
                fF.trimIslandNodes(id);
                fT.extendIslandNodes(id);

                affectedList = 0;
                if (!nodeAddedList.contains(n) && listAdd(nodeChangedList, n)) {
                    affectedList = 2;
                }
            }

            //handle all cases of ISOLATED EDGES in moved edge containing face
            for (int edgeIdx = 0; edgeIdx < movedIsoEdges.size(); edgeIdx++) {
                Edge backupEdgeT = null;
                Face backupFaceFF = null, backupFaceFT = null;
                int id = ((Integer) movedIsoEdges.get(edgeIdx)).intValue();
                eT = getEdge(id);
                Face fF, fT;
                // The island's current face is read from the side its signed ID selects.
                if ((id > 0 && eT.boundedFaceL == e.boundedFaceL)
                        || (id < 0 && eT.boundedFaceR == e.boundedFaceL)) {
                    fF = fL;
                    fT = fR;
                } else {
                    fF = fR;
                    fT = fL;
                }
                fF.trimIslandEdges(id);
                fT.extendIslandEdges(id);

                //reassign the face along the isolated edge's ring
                edgeT = id;
                do {
                    eT = getEdge(edgeT);
                    if (edgeT > 0) {
                        eT.boundedFaceL = fT.id;
                    } else {
                        eT.boundedFaceR = fT.id;
                    }
                    affectedList = 0;
                    if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                        affectedList = 2;
                    }
                    edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
                } while (edgeT != id);
            }

            Point2DD[] mbrE = new Point2DD[]{new Point2DD(), new Point2DD()};
            Point2DD[] mbrA = new Point2DD[2];

            //reassign the left face along the left ring, accumulating its MBR if needed
            edgeT = edgeID;
            do {
                Edge backupEdgeET = null;
                eT = getEdge(edgeT);
                if ((edgeT > 0 && eT.boundedFaceL != e.boundedFaceL)
                        || (edgeT < 0 && eT.boundedFaceR != e.boundedFaceL)) {
                    if (edgeT > 0) {
                        eT.boundedFaceL = e.boundedFaceL;
                    } else {
                        eT.boundedFaceR = e.boundedFaceL;
                    }
                    affectedList = 0;
                    if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                        affectedList = 2;
                    }
                }
                if (leftOutside) {
                    eT.computeMBR(mbrE);
                    CompGeom.augmentMBR(mbrE, mbrA);
                }

                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != edgeID);

            if (leftOutside) {
                // The index entry is removed under the face's old box before mbr is replaced.
                if (areFacesIndexed) {
                    mbrD[0][0] = fL.mbr[0].x;
                    mbrD[0][1] = fL.mbr[1].x;
                    mbrD[1][0] = fL.mbr[0].y;
                    mbrD[1][1] = fL.mbr[1].y;
                    faceRTree.removeEntry(mbrD, fL);
                }
                Face backupFL = null;
                fL.mbr = mbrA;
                if (areFacesIndexed) {
                    mbrD[0][0] = fL.mbr[0].x;
                    mbrD[0][1] = fL.mbr[1].x;
                    mbrD[1][0] = fL.mbr[0].y;
                    mbrD[1][1] = fL.mbr[1].y;
                    faceRTree.addEntry(mbrD, fL);
                }
            }

            //right
            mbrA = new Point2DD[2];
            edgeT = -edgeID;

            do {
                Edge backupEdgeET = null;
                eT = getEdge(edgeT);
                if ((edgeT > 0 && eT.boundedFaceL != e.boundedFaceR)
                        || (edgeT < 0 && eT.boundedFaceR != e.boundedFaceR)) {
                    if (edgeT > 0) {
                        eT.boundedFaceL = e.boundedFaceR;
                    } else {
                        eT.boundedFaceR = e.boundedFaceR;
                    }
                    affectedList = 0;
                    if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                        affectedList = 2;
                    }
                }
                if (rightOutside) {
                    eT.computeMBR(mbrE);
                    CompGeom.augmentMBR(mbrE, mbrA);
                }

                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != -edgeID);

            if (rightOutside) {
                if (areFacesIndexed) {
                    mbrD[0][0] = fR.mbr[0].x;
                    mbrD[0][1] = fR.mbr[1].x;
                    mbrD[1][0] = fR.mbr[0].y;
                    mbrD[1][1] = fR.mbr[1].y;
                    faceRTree.removeEntry(mbrD, fR);
                }
                Face backupFR = null;
                fR.mbr = mbrA;
                if (areFacesIndexed) {
                    mbrD[0][0] = fR.mbr[0].x;
                    mbrD[0][1] = fR.mbr[1].x;
                    mbrD[1][0] = fR.mbr[0].y;
                    mbrD[1][1] = fR.mbr[1].y;
                    faceRTree.addEntry(mbrD, fR);
                }
            }
            return;
        } catch (Exception se) {
            throw se;
        }
    }

    public int addEdge(int node1, int node2, Point2DD[] coords)
            throws InvalidTopoOperationException, TopoEntityNotFoundException {

        // Delegates with true as the fourth argument.
        return addEdge(node1, node2, coords, true);

    }

    /**
     * Adds an edge from node1 to node2 along coords and returns its new ID. Both ends must lie in
     * the same face. If a closed ring results, the face is split in two and the split is recorded.
     * When doIntersections is false, no crossing or overlap checks are made.
     */
    private int addEdge(int node1, int node2, Point2DD[] coords, boolean doIntersections)
            throws InvalidTopoOperationException, TopoEntityNotFoundException {
        try {
            if (node1 == node2) {
                // Handle loop
                return addLoop(node1, coords, doIntersections);
            } //end loop handling
            else {
                Node n1;
                Node n2;
                try {
                    n1 = getNode(node1);
                    n2 = getNode(node2);
                } catch (TopoEntityNotFoundException tnf) {
                    throw new InvalidTopoOperationException(
                            "addEdge called with a node ID that does not exist"); // in
                    // case
                    // node
                    // IDs
                    // are
                    // bad
                }
                // Endpoints are compared exactly, so coordinates that differ only by rounding are
                // rejected.
                if (!n1.coord.equals(coords[0]) || !n2.coord.equals(coords[coords.length - 1])) {
                    throw new InvalidTopoOperationException(
                            "Coordinates passed to addEdge do not match node coordinates at endpoints");
                }

                int[] edgeSeq = new int[2]; // to get back edge sequence values
                // The first segment's direction at n1 picks the face the edge runs into. edgeSeq
                // receives the edges the new edge goes between around n1, and 0 means n1 has no
                // edges.
                int face = faceInto(n1, coords[1], edgeSeq);
                // we find the face that is going to own the edge
                // we find the edges that the new edge will be inserted after
                int edge1s = edgeSeq[0];
                int edge1n = edgeSeq[1];
                // edgeSeq is reused for node2, so node1's pair must be copied out before this call
                // overwrites it. The second-to-last coordinate gives the direction in which the
                // edge arrives at node2.
                if (faceInto(n2, coords[coords.length - 2], edgeSeq) != face) {
                    throw new InvalidTopoOperationException(
                            "Attempt to add an edge that ends in different faces");
                }
                Face f = getFace(face);
                Point2DD[] mbr = new Point2DD[2];
                mbr[0] = new Point2DD();
                mbr[1] = new Point2DD();
                // Row 0 is the x range and row 1 the y range, so corners (1,2) and (4,5) give
                // {{1,4},{2,5}}.
                double[][] mbrD = new double[2][2];
                CompGeom.computeMBR(coords, mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;

                if (doIntersections) // check for self intersection
                {
                    if (CompGeom.lineStringSelfIntersects(coords, false)) {
                        throw new InvalidTopoOperationException(
                                "add edge coordinate string self-intersects");
                    }
                    ArrayList aL = new ArrayList(6);
                    // The R-tree only narrows the candidates by box, so each hit is still tested
                    // exactly. Without an edge index, no edge-to-edge check is made here.
                    if (areEdgesIndexed && edgeRTree.search(mbrD, aL)) {
                        int i = 0;
                        for (i = 0; i < aL.size(); i++) {
                            Edge eR = (Edge) aL.get(i);
                            if (eR.intersects(coords, true)) {
                                throw new InvalidTopoOperationException(
                                        "add edge coordinate string has an intersection with another edge");
                            }
                        }
                    }
                    // for each island node, check that it is not on the edge
                    for (int i = 0; i < f.islandNodes.length; i++) {
                        // The edge's own endpoints would always touch it, so they are skipped.
                        if (f.islandNodes[i] == node1 || f.islandNodes[i] == node2) {
                            continue;
                        }
                        Node n;
                        try {
                            n = getNode(f.islandNodes[i]);
                        } catch (TopoEntityNotFoundException it) {
                            continue;
                        }
                        // for each segment, ensure island not on segment:
                        for (int j = 0; j < coords.length - 1; j++) {
                            // An island node that equals any vertex or lies on any segment rejects
                            // the edge.
                            if (n.coord.equals(coords[j])
                                    || CompGeom.onLine(n.coord, coords[j], coords[j + 1])) {
                                throw new InvalidTopoOperationException(
                                        "Add edge coordinates would overlap isolated node ID "
                                                + n.id);
                            }
                        }

                    }
                } // end self intersect check
                int edge2s = edgeSeq[0];
                int edge2n = edgeSeq[1];
                Edge e1s, e1n, e2s, e2n, eT;
                e1s = getEdge(edge1s);
                e1n = getEdge(edge1n);
                e2s = getEdge(edge2s);
                e2n = getEdge(edge2n);
                eT = null;

                boolean faceSplit = false;
                // A split is only possible when both ends already have edges. The walk goes around
                // the ring from node1's next edge, and reaching node2 means the new edge closes a
                // cycle.
                if (edge1s != 0 && edge2s != 0) {
                    int edgeT = edge1n; // cycle from start to find out if it
                    // ends with node2, traverse to the right
                    do {
                        try {
                            eT = getEdge(edgeT);
                        } catch (TopoEntityNotFoundException tn) { }
                        // The node reached by a directed edge is endNode when the ID is positive
                        // and originNode when it is negative.
                        if ((edgeT > 0 ? eT.endNode : eT.originNode) == node2) {
                            faceSplit = true;
                            break;
                        }
                        edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                    } while (edgeT != edge1n);
                }

                // is node2's edge2 sequence on the boundary of the face?
                boolean onBoundary = false;
                if (faceSplit) {
                    // Face -1 has no boundary ring to search, so onBoundary stays false for it.
                    if (face != UNIVERSE_FACE) {
                        int edgeT = edge2n;
                        do {
                            // is node2's edge2 sequence on the boundary of the
                            // face?
                            if (edgeT == f.boundaryEdge) {
                                onBoundary = true;
                                break;
                            }
                            eT = getEdge(edgeT);
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != edge2n);
                    }
                    // If node2's ring is not f's outer boundary, it is one of f's islands. It
                    // becomes part of a face boundary after the split, so its island entry is
                    // trimmed from f.
                    if (!onBoundary) {
                        int edgeT = edge2n;
                        islandSearch: do {
                            int i = 0;
                            for (i = 0; i < f.islandEdges.length; i++) {
                                if (edgeT == f.islandEdges[i]) {
                                    Face backupFace = null;
                                    f.trimIslandEdges(edgeT);
                                    break islandSearch;
                                }
                            }
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) { }
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != edge2n);
                    }

                } // end of splitting null face loop
                Node backupN = null;
                Face backupF = null;
                Edge backupELS = null;
                Edge backupELN = null;
                // The new edge is marked as added at once, so the changed-list checks below skip
                // it.
                int edge = newEdgeID();
                Edge e = getEdge(edge);
                listAdd(edgeAddedList, e);
                e.boundedFaceR = face;
                e.boundedFaceL = face;
                // With no edges at node1, the new edge is both its own predecessor and successor
                // there. The node then starts this edge and no longer counts as an island of f.
                if (edge1s == 0) // then number 1 node is isolated
                {
                    e.prevEdgeL = -edge;
                    e.nextEdgeR = edge;
                    if (!faceAddedList.contains(f)) {
                        listAdd(faceChangedList, f);
                    }
                    n1.startEdge = edge;
                    // A node that has edges keeps containFace 0. Only isolated nodes carry a face
                    // ID.
                    n1.containFace = 0;
                    f.trimIslandNodes(node1);
                    int affectedList = 0;
                    if (!nodeAddedList.contains(n1)) {
                        if (listAdd(nodeChangedList, n1)) {
                            affectedList = 2;
                        }
                    }
                } else {
                    // The new edge is spliced between edge1s and edge1n around node1. The
                    // neighbours' pointers take +edge because the edge leaves node1.
                    e.prevEdgeL = -edge1s;
                    e.nextEdgeR = edge1n;
                    if (edge1s > 0) {
                        e1s.nextEdgeR = edge;
                    } else {
                        e1s.nextEdgeL = edge;
                    }
                    int affectedListELS = 0;
                    if (!edgeAddedList.contains(e1s)) {
                        if (listAdd(edgeChangedList, e1s)) {
                            affectedListELS = 2;
                        }
                    }
                    if (edge1n > 0) {
                        e1n.prevEdgeL = -edge;
                    } else {
                        e1n.prevEdgeR = -edge;
                    }
                    int affectedListELN = 0;
                    if (!edgeAddedList.contains(e1n)) {
                        if (listAdd(edgeChangedList, e1n)) {
                            affectedListELN = 2;
                        }
                    }
                }
                // At node2 the edge arrives, so the self-links and the neighbours' pointers use
                // -edge wherever the node1 side used +edge.
                if (edge2s == 0) // then number 2 node is isolated
                {
                    e.nextEdgeL = -edge;
                    e.prevEdgeR = edge;
                    if (!faceAddedList.contains(f)) {
                        listAdd(faceChangedList, f);
                    }
                    n2.startEdge = -edge;
                    n2.containFace = 0;
                    f.trimIslandNodes(node2);
                    int affectedList = 0;
                    if (!nodeAddedList.contains(n2)) {
                        if (listAdd(nodeChangedList, n2)) {
                            affectedList = 2;
                        }
                    }
                } else {
                    e.prevEdgeR = -edge2s;
                    e.nextEdgeL = edge2n;
                    if (edge2s > 0) {
                        e2s.nextEdgeR = -edge;
                    } else {
                        e2s.nextEdgeL = -edge;
                    }
                    int affectedListE2S = 0;
                    if (!edgeAddedList.contains(e2s)) {
                        if (listAdd(edgeChangedList, e2s)) {
                            affectedListE2S = 2;
                        }
                    }
                    if (edge2n > 0) {
                        e2n.prevEdgeL = edge;
                    } else {
                        e2n.prevEdgeR = edge;
                    }
                    int affectedListE2N = 0;
                    if (!edgeAddedList.contains(e2n)) {
                        if (listAdd(edgeChangedList, e2n)) {
                            affectedListE2N = 2;
                        }
                    }
                }
                e.originNode = node1;
                e.endNode = node2;
                e.fillCoords(coords);
                // The index entry uses the box of coords computed before any links changed.
                if (areEdgesIndexed) {
                    edgeRTree.addEntry(mbrD, e);
                }
                // update the island list information in the original face.
                int affectedList = 0;
                // Without a split there are three cases. Two isolated ends form a new island. Two
                // connected ends join two different rings. One isolated end extends an existing
                // ring, which leaves the island lists unchanged.
                if (!faceSplit) // straightforward, there is no incident face
                {
                    if (edge1s == 0 && edge2s == 0) {
                        f.extendIslandEdges(edge);
                    } else if (edge1s != 0 && edge2s != 0) {
                        // both are non-null. If there is an island that
                        // includes nodes 1 or 2, then we detached that one. No
                        // need for an enhanced
                        // detach.
                        int i = 0;
                        islandLoop: for (i = 0; i < f.islandEdges.length; i++) {
                            int edgeT = f.islandEdges[i];
                            do {
                                // find an island with node1 or node2, traverse
                                // to the right
                                try {
                                    eT = getEdge(edgeT);
                                } catch (TopoEntityNotFoundException tn) { }
                                int nodeT = edgeT > 0 ? eT.endNode : eT.originNode;
                                if (nodeT == node1 || nodeT == node2) {
                                    break islandLoop;
                                }
                                edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                            } while (edgeT != f.islandEdges[i]);
                        }
                        // i is the index of the vulnerable edge
                        if (!faceAddedList.contains(f)) {
                            if (listAdd(faceChangedList, f)) {
                                affectedList = 2;
                            }
                        }
                        f.trimIslandEdges(f.islandEdges[i]);

                        return edge; // all done
                    } // other cases must be on the face for one end or the
                    // other
                } else // existing face must be split
                {
                    // The entry must be removed while f still has its old box, because it is found
                    // by that box. It is added back with the new box further down.
                    if (areFacesIndexed && f.id != UNIVERSE_FACE) {
                        mbrD[0][0] = f.mbr[0].x;
                        mbrD[0][1] = f.mbr[1].x;
                        mbrD[1][0] = f.mbr[0].y;
                        mbrD[1][1] = f.mbr[1].y;
                        faceRTree.removeEntry(mbrD, f); // the MBR of the face
                        // changes, so its entry
                        // is removed now
                    }
                    double polyArea = 0.0;
                    int faceN = newFaceID();
                    Face fN = getFace(faceN);
                    listAdd(faceAddedList, fN);
                    affectedList = 0;
                    if (!faceAddedList.contains(f)) {
                        if (listAdd(faceChangedList, f)) {
                            affectedList = 2;
                        }
                    }
                    // When node2's ring is f's boundary, the new face takes the left side of the
                    // new edge and f keeps the right side.
                    if (onBoundary) {
                        fN.boundaryEdge = edge;
                        f.boundaryEdge = -edge;
                    } else {
                        // The sign of the summed signed area of node2's ring decides which side of
                        // the new edge bounds the new face.
                        int edgeT = edge2n;
                        Point2DD offset = new Point2DD();

                        do {
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) { }
                            if (edgeT == edge2n) {
                                // offset: to allow area to be computed better
                                // for ccw and cw computation
                                offset.x = eT.coords[0].x;
                                offset.y = eT.coords[0].y;
                            }
                            // Each edge's area is stored for origin-to-end order, so a negative ID
                            // subtracts it.
                            double temp = eT.subtendedArea(offset);
                            polyArea += edgeT > 0 ? temp : -temp;
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != edge2n);
                        if (polyArea > 0.0) {
                            fN.boundaryEdge = edge;
                        } else {
                            fN.boundaryEdge = -edge;
                        }
                    }
                    Point2DD[] mbrE = new Point2DD[2];
                    // traverse the new face to compute an MBR that can be added
                    // therein, in the meantime, determine which islands are in
                    // the new face
                    for (int i = 0; i < 2; i++) {
                        mbr[i] = new Point2DD();
                        mbrE[i] = new Point2DD();
                    }
                    // These flags build up point-in-polygon results edge by edge over fN's ring.
                    // An island node is tested at its coordinate, and an island ring is tested at
                    // the first coordinate of its listed edge only.
                    boolean[] islNodeBoolArray = new boolean[f.islandNodes.length];
                    boolean[] islEdgeBoolArray = new boolean[f.islandEdges.length];
                    boolean[] islNodeLockedArray = new boolean[f.islandNodes.length];
                    boolean[] islEdgeLockedArray = new boolean[f.islandEdges.length];
                    for (int i = 0; i < f.islandNodes.length; i++) {
                        islNodeBoolArray[i] = false;
                        islNodeLockedArray[i] = true;
                    }
                    for (int i = 0; i < f.islandEdges.length; i++) {
                        islEdgeBoolArray[i] = false;
                        islEdgeLockedArray[i] = true;
                    }
                    {
                        // This walk sets fN on the traversed side of each ring edge. The first
                        // edge sets the box and later edges widen it. Each edge must be visited
                        // exactly once for the incremental tests to hold.
                        int edgeT = fN.boundaryEdge;
                        do {
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) { }
                            Edge backupET = null;
                            if (edgeT > 0) {
                                eT.boundedFaceL = faceN;
                            } else {
                                eT.boundedFaceR = faceN;
                            }
                            int affectedListET = 0;
                            if (!edgeAddedList.contains(eT)) {
                                if (listAdd(edgeChangedList, eT)) {
                                    affectedListET = 2;
                                }
                            }
                            if (edgeT == fN.boundaryEdge) {
                                eT.computeMBR(mbr);
                            } else {
                                eT.computeMBR(mbrE);
                                CompGeom.augmentMBR(mbrE, mbr);
                            }
                            Node nn = null;
                            for (int i = 0; i < f.islandNodes.length; i++) {
                                try {
                                    nn = getNode(f.islandNodes[i]);
                                } catch (TopoEntityNotFoundException it) {
                                    islNodeLockedArray[i] = false;
                                    continue;
                                }
                                islNodeBoolArray[i] = CompGeom.incPointInPolygon(nn.coord,
                                        eT.coords, islNodeBoolArray[i]);
                            }
                            Edge ee = null;
                            for (int i = 0; i < f.islandEdges.length; i++) {
                                try {
                                    ee = getEdge(f.islandEdges[i]);
                                } catch (TopoEntityNotFoundException it) {
                                    islEdgeLockedArray[i] = false;
                                    continue;
                                }
                                islEdgeBoolArray[i] = CompGeom.incPointInPolygon(ee.coords[0],
                                        eT.coords, islEdgeBoolArray[i]);
                            }
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != fN.boundaryEdge);
                    }
                    fN.mbr = mbr;
                    IntArrayList islNodeMovedList = new IntArrayList(f.islandNodes.length);
                    IntArrayList islEdgeMovedList = new IntArrayList(f.islandEdges.length);
                    IntArrayList islDummyList = new IntArrayList(0);
                    // next, we have to migrate information on moved
                    // island nodes and edges
                    for (int i = 0; i < f.islandNodes.length; i++) {
                        // Island nodes found inside fN get fN as their containing face.
                        if (islNodeBoolArray[i]) {
                            islNodeMovedList.add(f.islandNodes[i]);
                            Node nn = getNode(f.islandNodes[i]);
                            nn.containFace = faceN;
                            int affectedListNN = 0;
                            if (!nodeAddedList.contains(nn)) {
                                if (listAdd(nodeChangedList, nn)) {
                                    affectedListNN = 2;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < f.islandEdges.length; i++) {
                        if (islEdgeBoolArray[i]) {
                            int edgeT = f.islandEdges[i];
                            islEdgeMovedList.add(edgeT);
                            // for the edges of this island, switch the face
                            // on the traversed side to fN
                            do {
                                try {
                                    eT = getEdge(edgeT);
                                } catch (TopoEntityNotFoundException tn) { }
                                {
                                    Edge backupET = null;
                                    if (edgeT > 0) {
                                        eT.boundedFaceL = faceN;
                                    } else {
                                        eT.boundedFaceR = faceN;
                                    }
                                    int affectedListET = 0;
                                    if (!edgeAddedList.contains(eT)) {
                                        if (listAdd(edgeChangedList, eT)) {
                                            affectedListET = 2;
                                        }
                                    }
                                }
                                edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                            } while (edgeT != f.islandEdges[i]);
                        }
                    }
                    // islDummyList is empty, so the moved IDs go in opposite argument positions
                    // for f and fN. This moves them out of f and into fN.
                    f.adjustIslandNodes(islNodeMovedList, islDummyList);
                    f.adjustIslandEdges(islEdgeMovedList, islDummyList);
                    fN.adjustIslandNodes(islDummyList, islNodeMovedList);
                    fN.adjustIslandEdges(islDummyList, islEdgeMovedList);

                    if (!onBoundary) {
                        // The ring through the new edge stays inside f as an island, entered
                        // opposite to fN's boundary direction.
                        f.extendIslandEdges(polyArea > 0.0 ? -edge : edge);
                        // modify the original face to have an island edge
                    }
                    // f's box can only shrink after losing part of its area, so it is rebuilt from
                    // its boundary ring. Face -1 has no ring and no box.
                    if (face != UNIVERSE_FACE) {
                        // compute an MBR for face f - its MBR may have shrunk
                        mbr = new Point2DD[2];
                        mbrE = new Point2DD[2];
                        for (int i = 0; i < 2; i++) {
                            mbr[i] = new Point2DD();
                            mbrE[i] = new Point2DD();
                        }
                        int edgeT = f.boundaryEdge;
                        do {
                            eT = getEdge(edgeT);
                            if (edgeT == f.boundaryEdge) {
                                eT.computeMBR(mbr);
                            } else {
                                eT.computeMBR(mbrE);
                                CompGeom.augmentMBR(mbrE, mbr);
                            }
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != f.boundaryEdge);
                        f.mbr = mbr;
                    }
                    // Face -1 is never re-added to the index. The new face always is.
                    if (areFacesIndexed) {
                        if (f.id != UNIVERSE_FACE) {
                            mbrD[0][0] = f.mbr[0].x;
                            mbrD[0][1] = f.mbr[1].x;
                            mbrD[1][0] = f.mbr[0].y;
                            mbrD[1][1] = f.mbr[1].y;
                            faceRTree.addEntry(mbrD, f); // re-add the face
                            // with its new MBR
                        }
                        mbrD[0][0] = fN.mbr[0].x;
                        mbrD[0][1] = fN.mbr[1].x;
                        mbrD[1][0] = fN.mbr[0].y;
                        mbrD[1][1] = fN.mbr[1].y;
                        faceRTree.addEntry(mbrD, fN);

                    }
                    // make note of the split of f into f and fN
                    TopoFaceSplitInfo splitInfo = new TopoFaceSplitInfo(fN.id, f.id);
                    // Records the new face ID with the ID of the face it was split from.
                    faceSplitInfo.add(splitInfo);
                }
                return edge;
            }

        } catch (TopoEntityNotFoundException ex) {
            throw ex;
        }
    }

    /**
     * Adds a loop at nodeID with intersection checks always on.
     */
    public int addLoop(int nodeID, Point2DD[] coords)
            throws TopoEntityNotFoundException, InvalidTopoOperationException {
        return addLoop(nodeID, coords, true);
    }

  /*
   * Adds an edge that starts and ends at the given node, creating a new face
   * enclosed by the loop. The loop must be simple and must not touch other
   * edges or isolated nodes.
   *
   * Returns the edge ID of the added edge.
   */
  private int addLoop(int nodeID, Point2DD[] coords, boolean doIntersections)
    throws TopoEntityNotFoundException, InvalidTopoOperationException
  {

    try {
      // A closed ring needs its start, at least two more points and the repeated start.
      if (coords.length < 4)
        throw new InvalidTopoOperationException(
          "Added loop must have at least 4 coordinates");
      Node n = null;
      try {
        n = getNode(nodeID);
      }
      catch (TopoEntityNotFoundException tnf) {
        throw new InvalidTopoOperationException(
          "addLoop called with a node ID that does not exist");
      }
      // The loop must start and end exactly at the node's coordinate.
      if (!n
        .coord
        .equals(coords[0]) || !n.coord.equals(coords[coords.length - 1]))
        throw new InvalidTopoOperationException(
          "Coordinates passed to addLoop do not match node "
          + nodeID
          + " at endpoints");

      // check for self-intersections or intersections with other edges
      Point2DD[] mbr = new Point2DD[2];
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();
      CompGeom.computeMBR(coords, mbr);
      // Row 0 holds the x range and row 1 the y range, the layout given to the R-tree search and
      // insert calls.
      double[][] mbrD = new double[2][2];
      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;
      if (doIntersections) {
        if (CompGeom.lineStringSelfIntersects(coords, true))
          throw new InvalidTopoOperationException(
            " Added loop has a self-intersection");
        ArrayList aL = new ArrayList(6);
        if (areEdgesIndexed && edgeRTree.search(mbrD, aL)) {
          for (int i = 0; i < aL.size(); i++) {
            Edge eR = (Edge) aL.get(i);
            if (eR.intersects(coords, true))
              throw new InvalidTopoOperationException(
                "add loop coordinate "
                +"string has an intersection with another edge");
          }
        }
      }

      boolean innerContext = false; // does an incident edge leave the node inside the loop?
      boolean outerContext = false; // does an incident edge leave the node outside the loop?

      // create a new face and assign its mbr
      int newFace = newFaceID();
      Face newF = getFace(newFace);
      newF.mbr = mbr;

      // find the face the loop runs into at both of its ends
      int[] edgeSeqS = new int[2];
      int[] edgeSeqE = new int[2];
      int face = faceInto(n, coords[1], edgeSeqS);
      // faceInto fills edgeSeqS and edgeSeqE with the directed edges on either side of each end of
      // the loop. Both ends must enter the same face or the loop would cross a boundary.
      if (face != faceInto(n, coords[coords.length - 2], edgeSeqE))
        throw new InvalidTopoOperationException(
          "addLoop terminates in different faces");
      Face f = getFace(face);

      // check that this new loop doesn't intersect an existing isolated node.
      for (int i = 0; i < f.islandNodes.length; i++) {
        // The loop's own node is skipped; nodes that cannot be fetched are ignored.
        if (f.islandNodes[i] != nodeID) {
          Node nI = null;
          try {
            nI = getNode(f.islandNodes[i]);
          }
          catch (TopoEntityNotFoundException it) {
            continue;
          }
          // The last coordinate equals the first, so vertices up to length - 2 plus every segment
          // cover the whole loop.
          for (int j = 0; j < (coords.length - 1); j++) {
            if (nI.coord.equals(coords[j])
              || CompGeom.onLine(nI.coord, coords[j], coords[j + 1]))
              throw new InvalidTopoOperationException(
                "Add loop coordinates would overlap isolated node ID "
                + nI.id);
          }
        }
      }

      Node nT = null;
      Edge eT = null;
      int edgeT = 0;  // for traversals
      int edgeS = 0;
      boolean isClockwise = CompGeom.isClockwise(coords);

      if (areFacesIndexed)
        faceRTree.addEntry(mbrD, newF);

      // create the loop edge
      int edge = newEdgeID();
      Edge e = getEdge(edge);
      if (areEdgesIndexed)
        edgeRTree.addEntry(mbrD, e);

      // The node already has incident edges: splice the loop into its edge rings.
      if (n.containFace == 0) {
        // find the ring of the face that passes through the node and let the
        // face refer to the new edge instead
        Face backupFace = null;
        boolean foundIsland = false;
        // Index -1 stands for the face's outer boundary ring; 0 and up are its island rings.
        for (int i = -1; i < f.islandEdges.length; i++) {
          if (face == UNIVERSE_FACE && (i == -1))
            continue; // don't dereference a NULL face at top level
          if (i < 0) {
            edgeS = f.boundaryEdge;
          }
          else {
            edgeS = f.islandEdges[i];
          }
          edgeT = edgeS;
          do {
            try {
              eT = getEdge(edgeT);
            }
            catch (TopoEntityNotFoundException tn) {}
            // A positive directed edge runs origin to end, so the node it reaches is endNode; a
            // negative one runs backwards and reaches originNode.
            int nodeT = (edgeT > 0) ? eT.endNode : eT.originNode;
            if (nodeT == nodeID) {
              foundIsland = true;
              if (i < 0) {
                // The ring through the node now runs along the loop, so the face refers to the
                // loop, signed to traverse the side facing this face.
                f.boundaryEdge = isClockwise ? edge : -edge;
              }
              else {
                f.islandEdges[i] = isClockwise ? edge : -edge;
              }
              break;
            }
            // Follow the ring on the side being traversed: the left successor for a positive
            // directed edge, the right successor for a negative one.
            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
          } while (edgeT != edgeS);
          if (foundIsland) {
            break;
          }
        }

        // Use the node star to determine whether the existing incident edges
        // leave the node inside the loop (inner context) or outside it
        // (outer context).
        int[] nodeStar = getNodeStar(nodeID);
        for (int i = 0; i < nodeStar.length; i++) {
          eT = getEdge(nodeStar[i]);
          // Take the first segment leaving the node: a positive edge leaves from its origin
          // (coords[1]), a negative one from its end (the second-to-last coordinate).
          Point2DD p = (nodeStar[i] > 0) ? eT.coords[1] : eT.coords[eT.coords.length
            - 2];
          boolean inside = CompGeom.incPointInPolygon(p, coords, false);
          // Stop scanning the star once both an inner and an outer edge have been seen.
          if (!outerContext && !inside) {
            outerContext = true;
            if (innerContext)
              break;
          }
          if (!innerContext && inside) {
            innerContext = true;
            if (outerContext) {
              break;
            }
          }
        }
        // Get the edges flanking each end of the loop.
        Edge eS0 = getEdge(edgeSeqS[0]);
        Edge eS1 = getEdge(edgeSeqS[1]);
        Edge eE0 = getEdge(edgeSeqE[0]);
        Edge eE1 = getEdge(edgeSeqE[1]);
        Edge backupES0 = null;
        Edge backupES1 = null;
        Edge backupEE0 = null;
        Edge backupEE1 = null;

        // A clockwise loop keeps the old face on its left and the new face on its right; a
        // counterclockwise loop is the reverse. A side with no incident edges closes its ring on
        // the loop alone.
        if (isClockwise) {
          if (!outerContext) {
            e.nextEdgeL = edge;
            e.prevEdgeL = edge;
          }
          else {
            e.nextEdgeL = edgeSeqE[1];
            e.prevEdgeL = -edgeSeqS[0];
            // fix edges flanking the start and end positions of the new loop;
            // flip endpoint references if the directed edge is negative
            if (edgeSeqS[0] > 0) {
              eS0.nextEdgeR = edge;
            }
            else {
              eS0.nextEdgeL = edge;
            }
            if (edgeSeqE[1] > 0) {
              eE1.prevEdgeL = edge;
            }
            else {
              eE1.prevEdgeR = edge;
            }
          }
          if (!innerContext) {
            e.nextEdgeR = -edge;
            e.prevEdgeR = -edge;
          }
          else {
            e.nextEdgeR = edgeSeqS[1];
            e.prevEdgeR = -edgeSeqE[0];

            if (edgeSeqS[1] > 0) {
              eS1.prevEdgeL = -edge;
            }
            else {
              eS1.prevEdgeR = -edge;
            }
            if (edgeSeqE[0] > 0) {
              eE0.nextEdgeR = -edge;
            }
            else {
              eE0.nextEdgeL = -edge;
            }
          }
        }
        else {
          if (!outerContext) {
            e.nextEdgeR = -edge;
            e.prevEdgeR = -edge;
          }
          else {
            e.nextEdgeR = edgeSeqS[1];
            e.prevEdgeR = -edgeSeqE[0];

            if (edgeSeqE[0] > 0) {
              eE0.nextEdgeR = -edge;
            }
            else {
              eE0.nextEdgeL = -edge;
            }
            if (edgeSeqS[1] > 0) {
              eS1.prevEdgeL = -edge;
            }
            else {
              eS1.prevEdgeR = -edge;
            }
          }
          if (!innerContext) {
            e.nextEdgeL = edge;
            e.prevEdgeL = edge;
          }
          else {
            e.nextEdgeL = edgeSeqE[1];
            e.prevEdgeL = -edgeSeqS[0];

            if (edgeSeqS[0] > 0) {
              eS0.nextEdgeR = edge;
            }
            else {
              eS0.nextEdgeL = edge;
            }
            if (edgeSeqE[1] > 0) {
              eE1.prevEdgeL = edge;
            }
            else {
              eE1.prevEdgeR = edge;
            }
          }
        }
        // record the flanking edges as changed when edges lie outside the loop
        if (outerContext) {
          Edge eS = isClockwise ? eS0 : eS1;
          Edge eE = isClockwise ? eE1 : eE0;
          Edge backupES = null;
          Edge backupEE = null;
          int affectedListES = 0;
          // Edges added in this session are already tracked as added and are not also recorded as
          // changed.
          if (!edgeAddedList.contains(eE) && listAdd(edgeChangedList, eE)) {
            affectedListES = 2;
          }
          int affectedListEE = 0;
          if (!edgeAddedList.contains(eS) && listAdd(edgeChangedList, eS)) {
            affectedListEE = 2;
          }
        }
      }
      else { // we reuse an existing isolated node for the loop's origin/end
        Node backupN = null;
        Face backupF = null; // for the face that contains the node
        face = n.containFace;
        int affectedList = 0;
        if (!nodeAddedList.contains(n) && listAdd(nodeChangedList, n)) {
          affectedList = 2;
        }
        f = getFace(face);
        // The isolated node becomes the loop's endpoint. It leaves the face's island nodes, and
        // the loop becomes an island edge ring of that face.
        n.containFace = 0;
        n.startEdge = edge;
        f.trimIslandNodes(nodeID);
        f.extendIslandEdges(isClockwise ? edge : -edge);
        // set the edge ring to point at itself on both sides
        e.nextEdgeL = edge;
        e.prevEdgeL = edge;
        e.nextEdgeR = -edge;
        e.prevEdgeR = -edge;
      }

      e.originNode = nodeID;
      e.endNode = nodeID;
      // The new face's boundary runs along the side of the loop facing inward.
      if (isClockwise) {
        e.boundedFaceL = face;
        newF.boundaryEdge = -edge;
      }
      else {
        e.boundedFaceR = face;
        newF.boundaryEdge = edge;
      }
      e.fillCoords(coords);

      // Move any islands of the old face that lie inside the new loop to the
      // new face.
      IntArrayList islNodeMovedList = new IntArrayList(f.islandNodes.length);
      IntArrayList islEdgeMovedList = new IntArrayList(f.islandEdges.length);
      IntArrayList islDummyList = new IntArrayList(0);
      boolean islandsChanged = false;

      // first, check for isolated nodes within the boundary of the loop
      for (int i = 0; i < f.islandNodes.length; i++) {
        Node backupN = null;
        int nodeT = f.islandNodes[i];
        try {
          nT = getNode(nodeT);
        }
        catch (TopoEntityNotFoundException it) {
          continue;
        }
        // Isolated nodes inside the loop move to the new face.
        if (CompGeom.incPointInPolygon(nT.coord, coords, false)) {
          islandsChanged = true;
          islNodeMovedList.add(nodeT);
          nT.containFace = newFace;
          int affectedListNT = 0;
          if (!nodeAddedList.contains(nT) && listAdd(nodeChangedList, nT)) {
            affectedListNT = 2;
          }
        }
      }
      // next, we trace the perimeter of any existing isolated edge or rings
      // inside the loop boundary
      for (int i = 0; i < f.islandEdges.length; i++) {
        edgeT = f.islandEdges[i];
        try {
          eT = getEdge(edgeT);
        }
        catch (TopoEntityNotFoundException tn) {}
        // a ring that touches the loop's node stays in the old face
        if (eT.endNode == nodeID) {
          continue;
        }
        // One point of an island ring decides for the whole ring; this relies on the ring not
        // crossing the loop.
        if (CompGeom.incPointInPolygon(eT
          .coords[eT.coords.length - 1], coords, false)) {
          islandsChanged = true;
          islEdgeMovedList.add(edgeT);
          // Walk the whole island ring, setting the new face on the side that the ring is
          // traversed on.
          do {
            Edge backupE = null;
            if (edgeT > 0) {
              eT.boundedFaceL = newFace;
            }
            else {
              eT.boundedFaceR = newFace;
            }
            int affectedListET = 0;
            if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
              affectedListET = 2;
            }
            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
            eT = getEdge(edgeT);
          } while (edgeT != f.islandEdges[i]);
        }
      }
      // partition the island nodes and edges between the old and the new face
      Face backupF = null;
      // Moved islands are taken off the old face and given to the new face, so each island belongs
      // to exactly one of them.
      if (islandsChanged) {
        f.adjustIslandNodes(islNodeMovedList, islDummyList);
        f.adjustIslandEdges(islEdgeMovedList, islDummyList);
        newF.adjustIslandNodes(islDummyList, islNodeMovedList);
        newF.adjustIslandEdges(islDummyList, islEdgeMovedList);
      }

      listAdd(edgeAddedList, e);
      listAdd(faceAddedList, newF);
      int affectedListF = 0;
      if (!faceAddedList.contains(f) && listAdd(faceChangedList, f)) {
        affectedListF = 2;
      }
      // Walk the boundary ring of the new face and assign the new face to it.
      edgeT = edgeS = (isClockwise ? -edge : edge);
      do {
        Edge backupE = null;
        eT = getEdge(edgeT);
        if (edgeT > 0) {
          eT.boundedFaceL = newFace;
        }
        else {
          eT.boundedFaceR = newFace;
        }
        int affectedListET = 0;
        if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
          affectedListET = 2;
        }
        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
      } while (edgeT != edgeS);

      // Records that newFace was split off from face.
      TopoFaceSplitInfo splitInfo = new TopoFaceSplitInfo(newFace, face);
      faceSplitInfo.add(splitInfo);
      return edge;
    }
    catch (TopoEntityNotFoundException se) {
      throw se;
    }
  }

  /**
   * Adds the line string or the line strings of a multi-linestring to the topology.
   * The geometry must have the same SRID as the topology map.
   *
   * @param geom the geometry representing the added edge(s).
   * @returns the edge IDs of the added edges.
   * @throws InvalidTopoOperationException Thrown if the geometry is not a line string or multilinestring,
   * if its SRID does not match the topology's SRID, or if it contains circular arcs.
   * @throws TopoEntityNotFoundException Thrown if a topology referential integrity violation is encountered.
   * @throws Exception Thrown if another exception occurs.
   */
  public int[] addLinearGeometry(JGeometry geom)
    throws InvalidTopoOperationException,
    TopoEntityNotFoundException,
    Exception
  {
    int gtype = geom.getType();
    if (gtype != JGeometry.GTYPE_CURVE
      && gtype != JGeometry.GTYPE_MULTICURVE)
      throw new InvalidTopoOperationException(
        "addLinearGeometry called with a geometry that is not a line string or multi-linestring");

    if (geom.getSRID() != srid)
      throw new InvalidTopoOperationException(
        "addLinearGeometry called with a geometry whose SRID does not match "
        +"the topology");

    int[] elemInfo = geom.getElemInfo();
    // The element info holds triplets, one per line string; the first entry of each is a 1-based
    // ordinate offset.
    int numLines = elemInfo.length / 3;

    // reject line strings with circular arcs
    if (geom.hasCircularArcs())
      throw new InvalidTopoOperationException(
        "addLinearGeometry called with a line string(s) that contains "
        + "circular arcs");
    double[] ordinates = geom.getOrdinatesArray();

    // collect the edges added for each line string, then compact them
    // into one array
    int[][] edgeResults = new int[numLines][];
    Point2DD[] line = null;
    int oStartIndex = 0;
    int oLastIndex = 0;
    int numCoords = 0;
    int jj = 0;
    int numC = ordinates.length;
    int numEdges = 0;

    // add each line string of the geometry
    for (int i = 0; i < numLines; i++) {
      oStartIndex = elemInfo[3 * i] - 1; // Oracle uses indexes from 1
      // With 2D ordinates, the last x index is numC - 2 for the final element and otherwise the
      // next element's offset minus 3. For example, offsets 1 and 7 with 12 ordinates give index
      // ranges 0..4 and 6..10.
      oLastIndex = (i == (numLines - 1)) ? (numC - 2) : (elemInfo[3
        * (i + 1)]) - 3;
      // For the range 0..4 this gives (4 - 0) / 2 + 1 = 3 coordinates.
      numCoords = ((oLastIndex - oStartIndex) / 2) + 1;
      line = new Point2DD[numCoords];

      jj = 0;
      for (int j = oStartIndex; j <= oLastIndex; j += 2) {
        line[jj++] = new Point2DD(ordinates[j], ordinates[j + 1]);
      }
      // a closed line with fewer than 4 coordinates adds no edges
      if (line[0].equals(line[line.length - 1]) && line.length < 4) {
        edgeResults[i] = new int[0];
      }
      else {
        edgeResults[i] = addLinearGeometry(line);
      }

      numEdges += edgeResults[i].length;
    }
    // concatenate the results of all line strings
    int[] edges = new int[numEdges];
    int index = 0;
    for (int i = 0; i < numLines; i++) {
      for (int j = 0; j < edgeResults[i].length; j++) {
        edges[index++] = edgeResults[i][j];
      }
    }
    return edges;
  }

  /**
   * Adds a line string given as an array of coordinates to the topology.
   */
  public int[] addLinearGeometry(Point2DD[] coords)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    // A coordinate array is always treated as a single line string.
    return addLinearGeometry(coords, JGeometry.GTYPE_CURVE);

  }
   
   class AlongSegmentComparator implements Comparator {
      Point2DD p;
      
      AlongSegmentComparator(Point2DD p) {
         // The point is copied, so later changes to the caller's point do not change the ordering.
         this.p = new Point2DD(p);
      }
      public int compare(Object o1, Object o2) {
         // Squared distances give the same order as distances without taking square roots.
         double distSquared1 = (((SmartPoint) o1).coord.x - this.p.x)*(((SmartPoint) o1).coord.x - this.p.x)
                      + (((SmartPoint) o1).coord.y - this.p.y)*(((SmartPoint) o1).coord.y - this.p.y);
         double distSquared2 = (((SmartPoint) o2).coord.x - this.p.x)*(((SmartPoint) o2).coord.x - this.p.x)
                      + (((SmartPoint) o2).coord.y - this.p.y)*(((SmartPoint) o2).coord.y - this.p.y);
         if (distSquared1 > distSquared2)
            return 1;
         else if (distSquared1 == distSquared2)
            return 0;
         else
            return -1;
      }
   }
   
   class SmartPoint {
      int index;
      Point2DD coord = new Point2DD();
      SmartPoint next = null;
      SmartPoint prev = null;
      ArrayList aL = null;
      IntArrayList nodeList = null;
      int nodeID;
      
      SmartPoint() {}
      
      /**
       * The coordinates are copied into the point's own Point2DD, so the caller's point may be
       * reused.
       */
      SmartPoint(Point2DD point) {
         coord.x = point.x;
         coord.y = point.y;
      }
      
      SmartPoint(int i, Point2DD point) {
         index = i;
         coord.x = point.x;
         coord.y = point.y;
      }

   }
   
   class EdgeSplit {
      Point2DD coord = new Point2DD();
      SmartPoint sp;
      int vertex;
      boolean openSet;
      
      EdgeSplit () {}
      
      /**
       * As with SmartPoint, the coordinates are copied rather than the point kept.
       */
      EdgeSplit(Point2DD point, SmartPoint sp, int vertex, boolean openSet) {
         coord.x = point.x;
         coord.y = point.y;
         this.sp = sp;
         this.vertex = vertex;   // index of an edge vertex
         this.openSet = openSet;
      }
   }


  // the coords array IS MODIFIED BY THIS ROUTINE!!

   private int[] addLinearGeometry( Point2DD[] coords, int type )
       throws InvalidTopoOperationException,
       TopoEntityNotFoundException,
       Exception
   {
     // Works on the caller's array in place. Vertices are first snapped to the grid, then to
     // existing edge vertices, so the caller sees the adjusted coordinates.
     if ( snapGrid )
     {
       coords = snapToGrid( coords );
     }
     if (( type == 2 )  &&  ( coords.length < 2 ))
     {
       throw new InvalidTopoOperationException("Line geometry passed to addLinearGeometry must have " +
         "at least 2 vertices");
     }
     if (( type == 3 )  &&  ( coords.length < 4 ))
     {
       throw new InvalidTopoOperationException("Polygon geometry passed to addLinearGeometry must have " +
         "at least 4 vertices");
     }
     if ( ! ( areEdgesIndexed  &&  areFacesIndexed ) )
     {
       throw new InvalidTopoOperationException("addLinearGeometry cannot be processed " +
         "without both edge and face indexes");
     }

     Face f = null;
     Edge e = null;
     Node n = null;
     int nodeCount = 0;
     // Holds the current intersection point and receives the lineLineIntersect result. SmartPoint
     // copies the values, so p can be overwritten.
     Point2DD p = new Point2DD();
     boolean rollback = true;
     boolean anyInsertions = false;
     double[][] mbrD = new double[2][2];
     ArrayList edgeL = new ArrayList();
     double snapTol;
     // With a grid, the snap distance is one grid cell: pGrid 1000 gives 0.001.
     if ( snapGrid )
       snapTol = 1D/pGrid;
     else
       snapTol = 1e-09;
     // snap each input vertex to a nearby vertex of an existing edge
     for ( int i=0; i<coords.length; i++ )
     {
       edgeL.clear();
       mbrD[0][0] = coords[i].x - snapTol;
       mbrD[0][1] = coords[i].x + snapTol;
       mbrD[1][0] = coords[i].y - snapTol;
       mbrD[1][1] = coords[i].y + snapTol;
       if ( edgeRTree.search( mbrD, edgeL ) )
       {
         l1:                  
         for ( int j=0; j<edgeL.size(); j++ )
         {
           e = (Edge)edgeL.get(j);
           for ( int k=0; k<e.coords.length; k++ )
           {
             if ( ( Math.abs( coords[i].x - e.coords[k].x ) < snapTol )  &&
                 ( Math.abs( coords[i].y - e.coords[k].y ) < snapTol ) )
             {
               coords[i].x = e.coords[k].x;
               coords[i].y = e.coords[k].y;
               // The first existing vertex within tolerance wins, and later edges are not looked
               // at.
               break l1;
             }
           }
         }
       }
     }

     SmartPoint firstPoint = null;
     SmartPoint currPoint = null;
     SmartPoint prevPoint = null;

     RTree rtS = new RTree(2, 5, 1);
     double[][][] mbhs = new double[coords.length][2][2];
     Object[] o = new Object[coords.length];
     for ( int i=0; i<coords.length; i++ )
     {
       currPoint = new SmartPoint( i, coords[i] );
       if ( i==0 )
       {
         firstPoint = currPoint;
         currPoint.prev = null;
       }
       else
       {
         currPoint.prev = prevPoint;
         prevPoint.next = currPoint;
       }
       // Each entry boxes the segment from point i to point i+1. The last point has no following
       // segment and gets a box of its own coordinate only.
       mbhs[i][0][0] = ( i == coords.length - 1 ? coords[i].x : Math.min( coords[i].x, coords[i+1].x ) );
       mbhs[i][0][1] = ( i == coords.length - 1 ? coords[i].x : Math.max( coords[i].x, coords[i+1].x ) );
       mbhs[i][1][0] = ( i == coords.length - 1 ? coords[i].y : Math.min( coords[i].y, coords[i+1].y ) );
       mbhs[i][1][1] = ( i == coords.length - 1 ? coords[i].y : Math.max( coords[i].y, coords[i+1].y ) );
       o[i] = currPoint;
       prevPoint = currPoint;
     }
     currPoint.next = null;
     SmartPoint lastPoint = currPoint;

     rtS.packTree( mbhs, o );

     currPoint = firstPoint;
     // First pass: find where the input geometry touches or crosses itself
     // and make sure each such point is a node of the topology.
     ArrayList aL = new ArrayList( 6 );
     ArrayList segList = new ArrayList( 10 );
     try
     {
       // Stops once currPoint.next is lastPoint. The final segment is still tested, but only as
       // compPoint, because as currPoint its only later segment start would be its own adjacent
       // lastPoint. At least two points are required here.
       while ( currPoint.next.next != null )
       {
         mbrD[0][0] = Math.min( currPoint.coord.x, currPoint.next.coord.x );
         mbrD[0][1] = Math.max( currPoint.coord.x, currPoint.next.coord.x );
         mbrD[1][0] = Math.min( currPoint.coord.y, currPoint.next.coord.y );
         mbrD[1][1] = Math.max( currPoint.coord.y, currPoint.next.coord.y );
         segList.clear();
         rtS.search( mbrD, segList );
         for ( int ii=0; ii<segList.size(); ii++ )
         {
           SmartPoint compPoint = (SmartPoint)segList.get(ii);
           boolean foundIntersection = false;
           // skip adjacent segments and pairs already compared
           if ( (compPoint != currPoint.next)  &&
               (compPoint != currPoint.prev)  &&
               (currPoint.index < compPoint.index) )
           {
             // CHECK FOR VERTEX-VERTEX
             if ( currPoint.coord.equals( compPoint.coord ) )
             {
               foundIntersection = true;
               p.x = currPoint.coord.x;
               p.y = currPoint.coord.y;
             }
             // CHECK FOR VERTEX-EDGE
             else if ( CompGeom.onLine(compPoint.coord, currPoint.coord, currPoint.next.coord ) )
             {
               foundIntersection = true;
               p.x = compPoint.coord.x;
               p.y = compPoint.coord.y;
               SmartPoint sp = new SmartPoint( p );
               if ( currPoint.aL == null )
                 currPoint.aL = new ArrayList( 3 );
               currPoint.aL.add( sp );
               anyInsertions = true;
             }
             else if ( compPoint.next != null )  // the last point has no following segment
             {
               if ( CompGeom.onLine(currPoint.coord, compPoint.coord, compPoint.next.coord ) )
               {
                 foundIntersection = true;
                 p.x = currPoint.coord.x;
                 p.y = currPoint.coord.y;
                 SmartPoint sp = new SmartPoint( p );
                 if ( compPoint.aL == null )
                   compPoint.aL = new ArrayList( 3 );
                 compPoint.aL.add( sp );
                 anyInsertions = true;
               }
               else if ( CompGeom.lineLineIntersect(currPoint.coord, currPoint.next.coord,
                   compPoint.coord, compPoint.next.coord, p ) )
               {
                 foundIntersection = true;
                 SmartPoint sp = new SmartPoint( p );
                 if ( currPoint.aL == null )
                   currPoint.aL = new ArrayList( 3 );
                 currPoint.aL.add( sp );
                 sp = new SmartPoint( p );
                 if ( compPoint.aL == null )
                   compPoint.aL = new ArrayList( 3 );
                 compPoint.aL.add( sp );
                 anyInsertions = true;
               }
             }
             if ( foundIntersection )
             {
               // polygons can connect ends and not touch anywhere
               // else
               if ( type == 3 )
               {
                 // A closed ring starts and ends on the same coordinate, so first segment against
                 // last point is the one contact allowed.
                 if ( (currPoint == firstPoint)  &&  (compPoint == lastPoint) )
                   ;  // o.k., do nothing
                 else
                 {
                   rollback = false;
                   throw new InvalidTopoOperationException(
                     "Polygon geometry self-intersects");
                 }
               }

              // WE CALL THIS BEFORE ANY SPLIT HAPPENS, SO THE CONTAINING
              // FACE CANNOT BE AFFECTED BY PARTS OF THE GEOMETRY WE HAVE JUST PROCESSED.
              int face = getContainingFace( p );
              // Face 0 means the point is not inside a face. It must then match an island node, an
              // edge end node, or lie on an edge.
              if ( face == 0 )
              {
                // NOT INSIDE A FACE: LOOK FOR AN ISLAND NODE AT THE POINT, OR AN
                // EXISTING EDGE TO PUT THE NODE ON
                boolean gotIt = false;
                aL.clear();
                mbrD[0][0] = mbrD[0][1] = p.x;
                mbrD[1][0] = mbrD[1][1] = p.y;
                faceRTree.search( mbrD, aL );
                // WE AUGMENT THE REGULAR FACES WITH THE UNIVERSE FACE
                // WHICH MAY CONTAIN ISLAND NODES
                aL.add( getFace( UNIVERSE_FACE ) );
                l3:
                for ( int i=0; i<aL.size(); i++ )
                {
                  f = (Face)aL.get(i);
                  for ( int j=0; j<f.islandNodes.length; j++ )
                  {
                    Node nn;
                    // Island node ids that cannot be resolved are skipped.
                    try
                    {
                      nn = getNode( f.islandNodes[j] );
                    }
                    catch( TopoEntityNotFoundException it )
                    {
                      continue;
                    }
                    if ( p.equals( nn.coord ) )
                    {
                      gotIt = true;
                      break l3;
                    }
                  }
                }
                if ( ! gotIt )
                {
                  // must be on an edge or on a node we haven't processed yet
                  aL.clear();
                  if ( edgeRTree.search( mbrD, aL ) )
                  {
                    l5:                  
                    for ( int i=0; i<aL.size(); i++ )
                    {
                      e = (Edge)aL.get(i);
                      // CHECK EACH NODE
                      if ( ( p.equals( getNode( e.originNode ).coord ) )  ||
                           ( p.equals( getNode( e.endNode ).coord ) ) )
                      {
                        gotIt = true;
                        break;
                      }
                      // touch at existing vertex but not an endpoint
                      for ( int j=0; j<e.coords.length - 1; j++ )
                      {
                        if ( p.equals( e.coords[j] ) )
                        {
                          gotIt = true;
                          // Vertex j of the edge is used as the node position. true below means
                          // the node falls inside segment j.
                          addNode( e.id, p, j, false, false);
                          break l5;
                        }
                        // touch somewhere along a segment
                        else if( CompGeom.onLine( p, e.coords[j], e.coords[j+1] ) )
                        {
                          gotIt = true;
                          addNode( e.id, p, j, true, false);
                          break l5;
                        }
                      }
                    }
                  }
                }
                if ( ! gotIt )
                {
                  String errMsg = "Cannot locate a point in the topology context";
                  throw new Exception( errMsg );
                }
              }
              else
              {
                // add the new point as an "island" point. Do this now before
                // any splits occur
                addIsolatedNode( face, p );
              }
            }  // if we found an intersection
          } // if the segments are to be compared
        } // each check segment
        currPoint = currPoint.next;
      }  // walk along linear geometry
      // splice the points inserted during this pass into the geometry
      // and update the segment RTree
      if ( anyInsertions )
      {
        for ( currPoint = firstPoint; currPoint != lastPoint; currPoint = currPoint.next )
        {
          if ( currPoint.aL != null )
          {
            if ( currPoint.coord.x < currPoint.next.coord.x )
            {
              mbrD[0][0] = currPoint.coord.x;
              mbrD[0][1] = currPoint.next.coord.x;
            }
            else
            {
              mbrD[0][1] = currPoint.coord.x;
              mbrD[0][0] = currPoint.next.coord.x;
            }
            if ( currPoint.coord.y < currPoint.next.coord.y )
            {
              mbrD[1][0] = currPoint.coord.y;
              mbrD[1][1] = currPoint.next.coord.y;
            }
            else
            {
              mbrD[1][1] = currPoint.coord.y;
              mbrD[1][0] = currPoint.next.coord.y;
            }
            // The old segment box must leave rtS before the sub-segments are added. The edge
            // checks below search rtS and would otherwise also hit the unsplit segment.
            rtS.removeEntry( mbrD, currPoint );
            Object[] sortArray = currPoint.aL.toArray();
            // Sorting by distance from the segment start lays inserted points out in order along
            // the segment.
            Comparator comp = new AlongSegmentComparator( currPoint.coord );
            Arrays.sort( sortArray, 0, sortArray.length, comp );
            // store next smart point
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for ( int i=0; i<sortArray.length; i++ )
            {
              sp.next = (SmartPoint)sortArray[i];
              mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
              mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
              mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
              mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
              rtS.addEntry( mbrD, sp );
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
            mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
            mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
            mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
            rtS.addEntry( mbrD, sp );
            spE.prev = sp;
            // get rid of ArrayList
            currPoint.aL = null;
            // walk to the last one we added
            currPoint = sp;
          }
        }
      }
      anyInsertions = false;
      aL.clear();
      ArrayList aLE = new ArrayList( 10 );
      EdgeSplit es = null;
      // The bounds of the whole geometry limit which edges and faces are checked against it.
      double[][] mbrG = rtS.getMBH();
      edgeRTree.search( mbrG, aL );
      for ( int i=0; i<aL.size(); i++ )
      {
        e = (Edge)aL.get(i);
        // CHECK EACH NODE
        for ( int j=0; j<2; j++ )
        {
          int node = (j == 0) ? e.originNode : e.endNode;
          n = getNode( node );
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          // retrieve all segments that would reference this MBR
          segList.clear();
          rtS.search( mbrD, segList );
          for ( int k=0; k<segList.size(); k++ )
          {
            currPoint = (SmartPoint)segList.get(k);
            // Nodes are shared by several edges, so the same node can be reached many times.
            // nodeList makes each node count once per segment.
            if ( currPoint.nodeList == null )
            {
              currPoint.nodeList = new IntArrayList( 3 );
            }
            // each node is checked only once per segment
            if ( ! currPoint.nodeList.contains( node ) )
            {
              currPoint.nodeList.add( node );
              if ( currPoint.coord.equals( n.coord ) )
              {
                nodeCount++;
                currPoint.nodeID = n.id;
              }
              // CHECK FOR VERTEX-EDGE PLACING NODES BETWEEN
              else if ( (currPoint != lastPoint)  && 
                CompGeom.onLine(n.coord, currPoint.coord, currPoint.next.coord ) )
              {
                SmartPoint sp = new SmartPoint( n.coord );
                nodeCount++;
                sp.nodeID = n.id;
                if ( currPoint.aL == null )
                  currPoint.aL = new ArrayList( 3 );
                currPoint.aL.add( sp );
                anyInsertions = true;
              }
            }
          }
        }
        // check the geometry against each segment of this edge. Where the geometry
        // runs along the edge (parallel segments on both sides of a point), the
        // edge is not split at that point.
        aLE.clear();
        for ( int j=0; j<e.coords.length - 1; j++ )
        {
          if ( e.coords[j].x < e.coords[j+1].x )
          {
            mbrD[0][0] = e.coords[j].x;
            mbrD[0][1] = e.coords[j+1].x;
          }
          else
          {
            mbrD[0][1] = e.coords[j].x;
            mbrD[0][0] = e.coords[j+1].x;
          }
          if ( e.coords[j].y < e.coords[j+1].y )
          {
            mbrD[1][0] = e.coords[j].y;
            mbrD[1][1] = e.coords[j+1].y;
          }
          else
          {
            mbrD[1][1] = e.coords[j].y;
            mbrD[1][0] = e.coords[j+1].y;
          }
          segList.clear();
          rtS.search( mbrD, segList );
          for ( int k=0; k<segList.size(); k++ )
          {
            currPoint = (SmartPoint)segList.get(k);
            // interior vertices of the edge
            if ( j > 0 )
            {
              // CHECK FOR VERTEX-VERTEX
              if ( e.coords[j].equals( currPoint.coord ) )
              {
                // no split where the geometry runs along the edge on both sides
                if ( ( currPoint != firstPoint )  &&  ( currPoint != lastPoint )  &&
                    ( ( CompGeom.areSegmentsParallel(currPoint.coord, currPoint.next.coord,
                      e.coords[j], e.coords[j+1], true)  &&
                      CompGeom.areSegmentsParallel(currPoint.coord, currPoint.prev.coord,
                      e.coords[j], e.coords[j - 1], true) )  ||
                      ( CompGeom.areSegmentsParallel(currPoint.coord, currPoint.next.coord,
                      e.coords[j], e.coords[j - 1], true)  &&
                      CompGeom.areSegmentsParallel(currPoint.coord, currPoint.prev.coord,
                      e.coords[j], e.coords[j+1], true) )  ) )
                {
                  // do nothing
                }
                else
                {
                  nodeCount++;
                  es = new EdgeSplit( currPoint.coord,
                    currPoint, j, false );
                  aLE.add( es );
                }
                continue;
              }
              // CHECK FOR VERTEX-EDGE
              else if ( (currPoint != lastPoint)  && 
                CompGeom.onLine(e.coords[j], currPoint.coord, currPoint.next.coord ) )
              {
                SmartPoint sp = new SmartPoint( e.coords[j] );
                if ( currPoint.aL == null )
                  currPoint.aL = new ArrayList( 3 );
                currPoint.aL.add( sp );
                anyInsertions = true;
                // The geometry passes straight through a straight edge vertex, so only a geometry
                // point is inserted and the edge is not cut.
                if ( CompGeom.areSegmentsParallel(currPoint.coord, currPoint.next.coord,
                  e.coords[j - 1], e.coords[j + 1], false)  &&
                  CompGeom.areSegmentsParallel(e.coords[j], e.coords[j - 1],
                  e.coords[j], e.coords[j + 1], false) )
                {
                  // do nothing
                }
                else
                {
                  nodeCount++;
                  es = new EdgeSplit( e.coords[j], sp, j, false );
                  aLE.add( es );
                }
                continue;
              }
            }
            // CHECK FOR EDGE-VERTEX
            if ( CompGeom.onLine( currPoint.coord, e.coords[j], e.coords[j+1] ) )
            {
              // The first and last points always become nodes. An interior point splits the edge
              // unless the geometry continues straight along the edge.
              if ( ( currPoint == firstPoint )  ||  ( currPoint == lastPoint )  ||
                  ( ! (CompGeom.areSegmentsParallel(currPoint.prev.coord, currPoint.next.coord,
                  e.coords[j], e.coords[j+1], false) &&
                  CompGeom.areSegmentsParallel(currPoint.prev.coord, currPoint.coord,
                  currPoint.next.coord, currPoint.coord, false) ) ) )
              {
                nodeCount++;
                es = new EdgeSplit( currPoint.coord, currPoint,
                  j, true );
                aLE.add( es );
              }
            }
            // SEGMENT-SEGMENT INTERSECTION
            else if ( (currPoint != lastPoint)  && CompGeom.lineLineIntersect(
                currPoint.coord, currPoint.next.coord,
                e.coords[j], e.coords[j+1], p ) )
            {
              SmartPoint sp = new SmartPoint( p );
              nodeCount++;
              if ( currPoint.aL == null )
                currPoint.aL = new ArrayList( 3 );
              currPoint.aL.add( sp );
              anyInsertions = true;
              // A crossing adds the same position to both the geometry (sp) and the edge split. sp
              // receives the node id through es.sp once addNode runs.
              es = new EdgeSplit( p, sp, j, true );
              aLE.add( es );
            }
          } // for each segment returned
        } // for each original vertex of existing edge
        // NOW IF WE'RE DONE WITH THIS EDGE, SPLIT IT INTO STUBS
        // SORT ON THE INSERTION POINTS ALONG THE EDGE
        if ( aLE.size() > 0 )
        {
          Object[] sortArray = aLE.toArray();
          Comparator comp = new AlongEdgeComparator( e );
          Arrays.sort( sortArray, 0, sortArray.length, comp );
          int vertexLast = 0;
          for ( int m = 0; m<sortArray.length; m++ )
          {
            es = (EdgeSplit)sortArray[m];
            // Split positions are rebased as the edge is cut. e moves on to nextEdgeL, so each
            // offset counts from the previous split. Splits at vertices 2 and 5 pass 2, then 3.
            es.sp.nodeID = addNode( e.id, es.coord, (es.vertex - vertexLast),
                es.openSet, false );
            // get the next edge
            e = getEdge( e.nextEdgeL );
            // Ascending order from the sort keeps es.vertex - vertexLast non-negative.
            vertexLast = es.vertex;
          }
        }
      } // for each existing line
      // check the island nodes of the faces overlapping the geometry,
      // including the universe face
      aL.clear();
      faceRTree.search( mbrG, aL );
      // complete w/ universe face
      reuseInt.i = UNIVERSE_FACE;
      // reuseInt is the lookup key. The universe face is added only when it exists.
      if ( faceHashMap.containsKey( reuseInt ) )
        aL.add( getFace( UNIVERSE_FACE ) );
      for ( int i=0; i<aL.size(); i++ )
      {
        f = (Face)aL.get(i);
        for ( int j=0; j<f.islandNodes.length; j++ )
        {
          try
          {
            n = getNode( f.islandNodes[j] );
          }
          catch( TopoEntityNotFoundException it )
          {
            continue;
          }
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          segList.clear();
          rtS.search( mbrD, segList );
          for ( int k=0; k<segList.size(); k++ )
          {
            currPoint = (SmartPoint)segList.get(k);
            // CHECK FOR VERTEX-VERTEX
            if ( n.coord.equals( currPoint.coord ) )
            {
              nodeCount++;
              currPoint.nodeID = n.id;
            }
            // CHECK FOR VERTEX-EDGE
            else if ( (currPoint != lastPoint)  && 
              CompGeom.onLine(n.coord, currPoint.coord, currPoint.next.coord ) )
            {
              SmartPoint sp = new SmartPoint( n.coord );
              nodeCount++;
              sp.nodeID = n.id;
              if ( currPoint.aL == null )
                currPoint.aL = new ArrayList( 3 );
              currPoint.aL.add( sp );
              anyInsertions = true;
            }
          }
        }
      }
      // splice the points collected in each point's ArrayList into the geometry
      if ( anyInsertions )
      {
        // rtS is not searched after this point, so segment boxes are not refreshed during this
        // splice.
        for ( currPoint = firstPoint; currPoint != lastPoint; currPoint = currPoint.next )
        {
          if ( currPoint.aL != null )
          {
            Object[] sortArray = currPoint.aL.toArray();
            Comparator comp = new AlongSegmentComparator( currPoint.coord );
            Arrays.sort( sortArray, 0, sortArray.length, comp );
            // store next smart point
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for ( int i=0; i<sortArray.length; i++ )
            {
              sp.next = (SmartPoint)sortArray[i];
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            spE.prev = sp;
            // walk to the last one we added
            currPoint = sp;
            // get rid of ArrayList
            currPoint.aL = null;
          }
        }
      }
      // nodeID 0 means the point is not a node yet. Both ends must be nodes so the edge walk below
      // starts and stops on nodes.
      if ( firstPoint.nodeID == 0 )
      {
        // Add an isolated node at the start point
        firstPoint.nodeID = addIsolatedNode( firstPoint.coord );
        nodeCount++;
      }
      if ( lastPoint.nodeID == 0 )
      {
        // Add an isolated node at the end point
        lastPoint.nodeID = addIsolatedNode( lastPoint.coord );
        nodeCount++;
      }
      // Sized from the noded points counted above. Entries past the final edgeIndex stay 0.
      int[] edges = new int[nodeCount - 1];  // maximum size
      int edgeIndex = -1;
      SmartPoint sp = firstPoint;
      int node2 = firstPoint.nodeID;
      // The do-while moves at least one point and stops at the next noded point. The walk ends
      // because lastPoint always has a node id.
      l8:                  
      while ( sp.next != null )
      {
        // collect the coordinates up to the next node
        aL.clear();
        edgeIndex++;
        SmartPoint spE = sp;
        int node1 = node2;
        do
        {
          aL.add( spE.coord );
          spE = spE.next;
        } while ( spE.nodeID == 0 );
        sp = spE;
        aL.add( spE.coord );
        node2 = spE.nodeID;
        int[] star1 = getNodeStar( node1 );
        int[] star2 = getNodeStar( node2 );
        Point2DD[] insertCoords = new Point2DD[aL.size()];
        for ( int i=0; i<insertCoords.length; i++ )
          insertCoords[i] = new Point2DD( (Point2DD)aL.get(i) );
        // reuse an existing edge between the two nodes or add a new one
        for ( int i=0; i<star1.length; i++ )
        {
          for ( int j=0; j<star2.length; j++ )
          {
            // An edge links node1 and node2 when it appears in the two stars with opposite signs.
            // It is reused only if it runs the same way as the new piece. A positive entry is
            // compared on its first segment, a negative one on its last segment walked backwards.
            if ( star2[j] == -star1[i] )
            {
              // match direction of incoming geometry against
              // direction of existing edge
              e = getEdge( star1[i] );
              if ( (star1[i] > 0)  &&
                  CompGeom.areSegmentsParallel( e.coords[0], e.coords[1], 
                  insertCoords[0], insertCoords[1], true ) )
              {
                edges[edgeIndex] = star1[i];
                continue l8;
              }
              else if (  (star1[i] < 0)  &&
                  CompGeom.areSegmentsParallel( e.coords[e.coords.length - 1], 
                  e.coords[e.coords.length - 2], insertCoords[0], 
                  insertCoords[1], true ) )
              {
                edges[edgeIndex] = star1[i];
                continue l8;
              }
            }
          } // for each ending star
        } // for each starting star
        edges[edgeIndex] = addEdge( node1, node2, insertCoords, false );
      } // for each orig coordinate
      if ( type == 3 )
      {
        // remove the closing node of the ring and drop the edge that
        // no longer exists from the result
        try
        {
          e = getEdge(  edges[0] );
          removeNode( (edges[0] > 0 ? e.originNode : e.endNode) );
          int[] edgesP = new int[edges.length - 1];
          // Removing the closing node leaves one edge of the ring absorbed into its neighbour. If
          // the last edge's id is gone from edgeHashMap it is dropped from the result, otherwise
          // the first entry is dropped.
          reuseInt.i = Math.abs( edges[edges.length - 1] );
          if ( ! edgeHashMap.containsKey( reuseInt ) )
          {
            for ( int i=0; i<edges.length - 1; i++ )
              edgesP[i] = edges[i];
          }
          else
          {
            for ( int i=1; i<edges.length; i++ )
              edgesP[i - 1] = edges[i];
          }
          edges = edgesP; 
        }
        catch ( InvalidTopoOperationException itoe )
        {
          // do nothing, we leave it the way it is
        }
      }
      return edges;
    } // try
    catch ( Exception se )
    {
      throw se;
    }
  }
   
   class AlongEdgeComparator implements Comparator {
      Edge e;

      AlongEdgeComparator(Edge e) {
         this.e = e;
      }
      public int compare(Object ob1, Object ob2) {
         EdgeSplit o1 = (EdgeSplit) ob1; EdgeSplit o2 = (EdgeSplit) ob2;
         // Splits are ordered by vertex index first. At the same vertex, a split with openSet
         // sorts after one without it. Ties are then broken by squared distance from that vertex.
         // Example: splits at vertex 2 with squared distances 1 and 4 both come before any split
         // at vertex 3.
         if (o1.vertex > o2.vertex)
            return 1;
         else if (o1.vertex < o2.vertex)
            return -1;
         else {
            if (o1.openSet && !o2.openSet)
               return 1;
            else if (o2.openSet && !o1.openSet)
               return -1;
            else {
               Point2DD p = e.coords[o1.vertex];
               double distSquared1 = (o1.coord.x - p.x)*(o1.coord.x - p.x)
                            + (o1.coord.y - p.y)*(o1.coord.y - p.y);
               double distSquared2 = (o2.coord.x - p.x)*(o2.coord.x - p.x)
                            + (o2.coord.y - p.y)*(o2.coord.y - p.y);
               if (distSquared1 > distSquared2)
                  return 1;
               else if (distSquared1 == distSquared2)
                  return 0;
               else
                  return -1;
            }
         }
      }
   }
   
   class PointStackEntry {
      SmartPoint sp;
      boolean fromTree;
      
      PointStackEntry() {}
      PointStackEntry(SmartPoint sp, boolean fromTree) {
         this.sp = sp;
         this.fromTree = fromTree;
      }
   }
   
   /**
    *Adds a polygon or multi-polygon geometry to the topology map.
    *Each ring is added separately; inner rings are added reversed.
    *@param geom The polygon geometry to add. Must not contain
    *            arc segments and must have the SRID of the topology.
    *@return The faces of the outer rings that are not faces of inner rings.
    *
    *@exception oracle.spatial.topo.InvalidTopoOperationException Thrown if
    *the geometry is not a polygon or multi-polygon, its SRID does not match
    *the topology, it contains circular arcs, or a ring cannot be added.
    *@exception oracle.spatial.topo.TopoEntityNotFoundException
    *Thrown if some entity required by this operation cannot be found.
    *
    *@see oracle.spatial.geometry.JGeometry
    */   
   public int[] addPolygonGeometry(JGeometry geom)
   throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      /* Validate input */
      int gtype = geom.getType();
      if ((gtype != JGeometry.GTYPE_POLYGON) && (gtype != JGeometry.GTYPE_MULTIPOLYGON))
         throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that is not a polygon or multi-polygon");
      if (geom.getSRID() != srid)
         throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry whose SRID does not match the topology");
      int[] elemInfo = geom.getElemInfo();
      double[] ordinates = geom.getOrdinatesArray();
      int numRings = elemInfo.length/3; // total number of rings
      for (int i = 0; i < numRings; i++) { // does the geometry contain an arc?
         int elemEtype = elemInfo[3*i+1]; // type of current ring
         if ((elemEtype == 5) || (elemEtype == 1005) || (elemEtype == 2005))
            throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that contains circular arcs");
      }

      try {
         IntArrayList outerList = new IntArrayList(40);
         IntArrayList innerList = new IntArrayList(20);
         int index = numRings - 1;
         
         // go ring by ring, starting with the last one
         for (int i = index; i >= 0; i--) {
            int elemEtype = elemInfo[3*i+1];
            int oStartIndex = elemInfo[3*i] - 1;
            // The last ring ends two slots before the end of the ordinates; any other ring ends
            // three slots before the next ring's 1-based start offset. Example: if the next ring
            // starts at offset 21, this ring's last x is at 18, and with a start of 0 that gives
            // (18 - 0)/2 + 1 = 10 points.
            int oLastIndex = (i == (index))? ordinates.length - 2:elemInfo[3*(i+1)] - 3;
            int numCoords = (oLastIndex - oStartIndex)/2 + 1;

            Point2DD[] ring = new Point2DD[numCoords];
            // Inner rings are read back to front because the ring overload throws for clockwise
            // input; the reversed ring then has its hole faces on the left.
            if (elemEtype == 2003) { // inner ring
               // to call addPolygonGeometry(ring), must also reverse
               for (int j = oLastIndex, jj = 0; j >= oStartIndex; j -= 2, jj++)
                  ring[jj] = new Point2DD(ordinates[j], ordinates[j+1]);
               int[] faces = addPolygonGeometry(ring);
               for (int j = 0; j < faces.length; j++) // faces of the inner ring
                  innerList.add(faces[j]);
            } else { // outer ring
               for (int j = oStartIndex, jj = 0; j <= oLastIndex; j += 2, jj++)
                  ring[jj] = new Point2DD(ordinates[j], ordinates[j+1]);
               int[] faces = addPolygonGeometry(ring);
               for (int j = 0; j < faces.length; j++) // faces of the outer ring
                  outerList.add(faces[j]);
            }
         }
      
         // keep only outer faces (which represent the polygonal region)
         for (int i = 0; i < innerList.size(); i++) 
            outerList.remove(outerList.indexOf(innerList.get(i)));
         int[] faces = new int[outerList.size()];
         for (int i = 0; i < faces.length; i++)
             faces[i] = outerList.getInt(i);
         return faces;
      } catch (Exception ex) {
         throw ex;
      }
   }
   
   // Adds a closed counterclockwise ring and returns the faces to the left of
   // its edges, together with the faces enclosed by the ring
   public int[] addPolygonGeometry(Point2DD[] coords)
   throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      // The ring must be closed, with the same first and last point, and counterclockwise.
      if (!coords[0].equals(coords[coords.length-1])) {
         throw new InvalidTopoOperationException("First and last vertex of polygon input do not coincide");
      }
      if (CompGeom.isClockwise(coords))
         throw new InvalidTopoOperationException("Input polygon is clockwise");
      
      try {
         int[] edges = addLinearGeometry(coords, 3);
         IntArrayList aL = new IntArrayList(20); // hold faces to the left
         IntArrayList aR = new IntArrayList(20); // hold faces to the right
         
         // populate aL and aR
         for (int i = 0; i < edges.length; i++) {
            Edge e = getEdge(edges[i]);
            // A positive edge ID means the ring runs along the edge's direction, so its left face
            // is boundedFaceL; a negative ID means it runs against it, and the sides swap.
            int face = (edges[i] > 0)? e.boundedFaceL:e.boundedFaceR;
            if (!aL.contains(face))
               aL.add(face);
            face = (edges[i] > 0)? e.boundedFaceR:e.boundedFaceL;
            if (!aR.contains(face))
               aR.add(face);
         }
         
         double[][] mbrD = new double[2][2];
         Point2DD[] mbr = { new Point2DD(), new Point2DD() };
         ArrayList faces = new ArrayList(40);
         CompGeom.computeMBR(coords, mbr);
         // mbrD holds x min and max in row 0 and y min and max in row 1, the layout the R-tree
         // search takes.
         mbrD[0][0] = mbr[0].x;
         mbrD[0][1] = mbr[1].x;
         mbrD[1][0] = mbr[0].y;
         mbrD[1][1] = mbr[1].y;
   
         /* Each face found in the MBR of the input polygon, but in neither aL
          * nor aR, is added to aL if it is enclosed by the input polygon.
          */
         Point2DD p = new Point2DD();  
         // The R-tree returns every face whose box overlaps the ring's box. A face with no edge on
         // the ring is in neither aL nor aR, so it must be tested on its own.
         faceRTree.search(mbrD, faces);
         for (int i = 0; i < faces.size(); i++) {
            Face f = (Face) faces.get(i);
            if (!(aL.contains(f.id) || aR.contains(f.id))) {
               // test the midpoint of the first segment of its boundary edge
               Edge e = getEdge(f.boundaryEdge);
               // The midpoint of the first segment is a point on the face's boundary edge but not
               // an end node, so the point-in-polygon test does not sit on a node.
               p.x = (e.coords[0].x + e.coords[1].x)/2;
               p.y = (e.coords[0].y + e.coords[1].y)/2;
               if (CompGeom.incPointInPolygon(p, coords, false))
                  aL.add(f.id);
            }
         }
         int[] returnFaces = new int[aL.size()];
         for (int i = 0; i < aL.size(); i++)
            returnFaces[i] = aL.getInt(i);
         return returnFaces;
      } catch (Exception se) {
         throw se;
      } // catch
   }

	public boolean removeObsoleteNodes() throws TopoEntityNotFoundException
	{
	   boolean gotSome = false;
	   Iterator it = getNodeIterator();
	   // The nodes are copied into an array first, so removing them does not change the collection
	   // being walked.
	   Node[] nodes = new Node[nodeHashMap.size()];
	   for (int i = 0; i < nodes.length; i++) {
	      nodes[i] = (Node) it.next();
	   }
	   
	   for (int i = 0; i < nodes.length; i++) {
	      // Only nodes with containFace 0 are tried. A node whose removal throws
	      // InvalidTopoOperationException stays, and the result is true if at least one node was
	      // removed.
	      if (nodes[i].containFace == 0) {
	         try {
	            removeNode(nodes[i].id);
	            gotSome = true;
	         } catch (InvalidTopoOperationException itoe) {}
	      }
	   }
	   return gotSome;
	}
	
   /**
    *Adds point geometry to the topology map.
    *@param geom The point geometry to add.
    *@return The ID of the node at the point, or 0 if none was found or added.
    *@exception oracle.spatial.topo.InvalidTopoOperationException Thrown if
    *the geometry is not a point, or if the point cannot be added.
    *@exception oracle.spatial.topo.TopoEntityNotFoundException
    *Thrown if some entity required by this operation cannot be found.
    */   
   public int addPointGeometry(JGeometry geom) throws
          InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      if (geom.getType() != JGeometry.GTYPE_POINT)
         throw new InvalidTopoOperationException("addPointGeometry called with a geometry that is not a point");
      Point2D coord = geom.getJavaPoint();
      return addPointGeometry(new Point2DD(((Point2D.Double) coord).x, ((Point2D.Double) coord).y));   
   }

   public int addPointGeometry(Point2DD coord) throws
          InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      // Snapping comes before any lookup, so the equality tests below compare the snapped point.
      if (snapGrid)
         snapToGrid(coord);
      try {
         Face f;
         Node n;
         Edge e;
         // A nonzero face means the point lies inside that face. Zero means it may lie on an edge
         // or a node, or match nothing.
         int face = getContainingFace(coord);
         if (face != 0) {
            // inside a face: add an isolated node there
            return addIsolatedNode(face, coord);
         } else { // the point may lie on a node, an edge or an isolated node
            if (areEdgesIndexed && areFacesIndexed) { 
               double[][] mbrD = new double[2][2];
               // A zero-size box at the point finds only edges and faces whose boxes contain it.
               mbrD[0][0] = mbrD[0][1] = coord.x;
               mbrD[1][0] = mbrD[1][1] = coord.y;
               
               ArrayList aL = new ArrayList(5);
               edgeRTree.search(mbrD, aL);
               for (int i = 0; i < aL.size(); i++) {
                  e = (Edge) aL.get(i);
                  /* Does the point coincide with an end node? */
                  n = getNode(e.originNode);
                  if (coord.equals(n.coord))
                     return e.originNode;
                  n = getNode(e.endNode);
                  if (coord.equals(n.coord))
                     return e.endNode;
                  // Does the point lie on a shape point or a segment of the edge?
                  for (int j = 0; j < e.coords.length - 1; j++) {
                     // The last shape point is not checked because it is the end node tested
                     // above. A match with vertex j passes false, and a point inside segment j to
                     // j+1 passes true.
                     if (coord.equals(e.coords[j])) // coincides with a shape point
                        return addNode(e.id, coord, j, false, false);
                     else if (CompGeom.onLine(coord, e.coords[j], e.coords[j+1]))
                        return addNode(e.id, coord, j, true, false);
                  }
               }

               /* Does the point coincide with an isolated node? */
               aL.clear();
               faceRTree.search(mbrD, aL);
               // Face -1 is looked up by key and, if present, added to the R-tree hits, so its
               // island nodes are searched too.
               reuseInt.i = UNIVERSE_FACE;
               if (faceHashMap.containsKey(reuseInt))
                  aL.add(getFace(UNIVERSE_FACE));
               for (int i = 0; i < aL.size(); i++) {
                  f = (Face) aL.get(i);
                  for (int j = 0; j < f.islandNodes.length; j++) {
                     try {
                        n = getNode(f.islandNodes[j]);
                     } catch (TopoEntityNotFoundException it) {
                        continue;
                     }
                     if (coord.equals(n.coord))
                        return n.id;
                  }
               }
               // Zero means the point matches no node, edge or isolated node; nothing is added.
               return 0; 
            } else
               throw new InvalidTopoOperationException("Attempted to add a point geometry without edge and face indexes");
         }
      } catch (Exception se) {
         throw se;
      }
   }

   /**
    *Changes the coordinates of an edge, allowing isolated nodes to move.
    *@param edge The ID of the edge whose coordinates are changed.
    *@param coords The new coordinates of the edge.
    *@exception oracle.spatial.topo.TopoEntityNotFoundException 
    *If the edge, or some of its constituent entities, cannot be found.
    *@exception oracle.spatial.topo.InvalidTopoOperationException
    *If the coordinates cannot be changed.
    */
   public void changeEdgeCoords(int edge, Point2DD[] coords) 
   throws InvalidTopoOperationException, TopoEntityNotFoundException {
      changeEdgeCoords(edge, coords, new ArrayList(), new ArrayList(), true);
   }
  /**
   * Replaces the coordinate string of an edge after checking that the
   * change keeps the topology valid.
   * <p>
   * An <code>InvalidTopoOperationException</code> is thrown if the new
   * coordinates move an endpoint, self-intersect, intersect another
   * edge, reorder the edge star at either node, reverse the sense of a
   * loop, produce a mirror image of a face or pass through an isolated
   * node.
   * <p>
   * Isolated nodes and edges that end up on the other side of the edge
   * are added to <code>movedIsoNodes</code> and <code>movedIsoEdges</code>.
   * If such moves occur and <code>allowIsoMoves</code> is false, the
   * method returns without changing the edge.
   *
   * @param edge the ID of the edge with changed coordinates
   * @param coords the new coordinates of the edge; the first and last
   *        points must equal the current endpoints of the edge
   * @param movedIsoNodes receives the IDs of isolated nodes that change face
   * @param movedIsoEdges receives the IDs of isolated edges that change face
   * @param allowIsoMoves whether isolated nodes and edges may change face
   */
  public void changeEdgeCoords(int edge, Point2DD[] coords,
                               ArrayList movedIsoNodes,
                               ArrayList movedIsoEdges,
                               boolean allowIsoMoves)
    throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    try {
    Edge e;
    try {
      e = getEdge(edge);
    } catch (TopoEntityNotFoundException tnf) {
      throw (new InvalidTopoOperationException("changeEdgeCoords called " +
                                  "with an edge ID that does not exist in cache"));
    }
    Edge backupEdge = null;
    Edge eT;
    // Endpoints are compared by exact double equality, so the new string must repeat the current
    // first and last points bit for bit.
    if (coords[0].x != e.coords[0].x ||
        coords[0].y != e.coords[0].y ||
        coords[coords.length - 1].x != e.coords[e.coords.length-1].x ||
        coords[coords.length - 1].y != e.coords[e.coords.length-1].y) {
      throw new InvalidTopoOperationException("Changed-edge coordinates cannot move endpoints");
    }
    // A loop (origin equals end node) is checked as a closed ring, so its shared first and last
    // point is not reported as a self-intersection.
    if (CompGeom.lineStringSelfIntersects(coords, e.originNode == e.endNode)) {
      throw new InvalidTopoOperationException("changed edge coordinate string self-intersects");
    }
    
    // make sure the changed edge doesn't intersect other edges
    
    Point2DD[] mbr = new Point2DD[2];
    mbr[0] = new Point2DD();
    mbr[1] = new Point2DD();
    CompGeom.computeMBR(coords, mbr);
    ArrayList aL = new ArrayList(6);
    double[][] mbrD = new double[2][2];
    // The crossing test against other edges runs only when the edge R-tree exists; without it no
    // other edge is examined here.
    if (areEdgesIndexed) {
      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;
      if (edgeRTree.search(mbrD, aL)) {
        for (int i = 0; i < aL.size(); i++) {
          Edge eR = (Edge)aL.get(i);
          // Identity comparison keeps the edge from being tested against its own old geometry.
          if (eR != e && eR.intersects(coords, true)) {
            throw new InvalidTopoOperationException("changed edge coordinate string has an intersection with another edge");
          }
        }
      }
    }
    // check node star ordering - the second point of coords should be in
    // the sector defined by the neighbouring edges at the node.

    Point2DD[] sPts = new Point2DD[3];
    sPts[0] = new Point2DD();
    sPts[1] = new Point2DD();
    sPts[2] = new Point2DD();
    for (int i = 0; i < 2; i++) {
      Node n = getNode(i == 0? e.originNode : e.endNode);
      // The sector test is skipped when both neighbours at the node are the same signed edge,
      // since they then bound no sector to stay inside.
      if ((i != 0 && e.nextEdgeL != -e.prevEdgeR) ||
         (i == 0 && e.nextEdgeR != -e.prevEdgeL)) {
        sPts[1].x = n.coord.x;
        sPts[1].y = n.coord.y;
        int edge1 = (i != 0? -e.prevEdgeR : -e.prevEdgeL);
        int edge2 = (i != 0? e.nextEdgeL : e.nextEdgeR);
        Edge e1 = getEdge(edge1);
        Edge e2 = getEdge(edge2);
        // A positive ID leaves the node from its first point, so the point next to the node is
        // coords[1]; a negative ID arrives at its last point, so it is coords[length - 2].
        if (edge1 > 0) {
          sPts[0].x = e1.coords[1].x;
          sPts[0].y = e1.coords[1].y;
        } else {
          sPts[0].x = e1.coords[e1.coords.length - 2].x;
          sPts[0].y = e1.coords[e1.coords.length - 2].y;
        }
        if (edge2 > 0) {
          sPts[2].x = e2.coords[1].x;
          sPts[2].y = e2.coords[1].y;
        } else {
          sPts[2].x = e2.coords[e2.coords.length - 2].x;
          sPts[2].y = e2.coords[e2.coords.length - 2].y;
        }
        // Only the vertex next to the node is tested, the new string's second point at the origin
        // and its second-to-last at the end.
        if (!CompGeom.inSector(i == 0? coords[1] : coords[coords.length - 2],
                             sPts)) {
          throw new InvalidTopoOperationException("Changing edge coordinates attempts to reorder node star at node " + n.id
            );
        }
      }
    }
    if (e.originNode == e.endNode) {
      // A negative product means the signed areas differ in sign, for example old 5 and new -3
      // give -15, so the loop's orientation would flip.
      if ((e.subtendedArea()*CompGeom.subtendedArea(coords)) < 0.0) {
        throw new InvalidTopoOperationException("Changing a loop's "
          + "coordinates reverses the sense of the loop");
      }
    }
    if (e.boundedFaceL != e.boundedFaceR) {
      int edgeT;
      double area1, area2, incArea;
      if (getNodeStarCount(e.originNode) == 2 &&
                    getNodeStarCount(e.endNode) == 2) {
        area1 = e.subtendedArea();
        area2 = CompGeom.subtendedArea(coords);
        // go around L face, add/subtract area depending sense of edge
        edgeT = e.nextEdgeL;
        // if entire boundary's sense reverses, the face would become
        // a mirror image of itself
        do {
          eT = getEdge(edgeT);
          incArea = eT.subtendedArea();
          if (edgeT < 0) {
            area1 -= incArea;
            area2 -= incArea;
          } else {
            area1 += incArea;
            area2 += incArea;
          }
          // Walking the left face, a positive ID continues with nextEdgeL and a negative with
          // nextEdgeR, until the walk returns to this edge, whose old and new areas seed area1 and
          // area2.
          edgeT = (edgeT > 0)?eT.nextEdgeL:eT.nextEdgeR;
        } while (edgeT != edge);
        // area1 and area2 are the face's signed area with the old and the new string; for example
        // 10 and -2 multiply to -20, so the face would turn inside out.
        if ((area1*area2) < 0.0) {
          throw new InvalidTopoOperationException("Change edge coordinates produces a disallowed mirror image");
        }
      }
    }
    
    IntArrayList movedNodeListL = new IntArrayList();
    IntArrayList movedEdgeListL = new IntArrayList();
    IntArrayList movedNodeListR = new IntArrayList();
    IntArrayList movedEdgeListR = new IntArrayList();
    Face fL = getFace(e.boundedFaceL);
    Face fR = getFace(e.boundedFaceR);
    boolean inside = false;
    // This pass-through test on left-face island nodes runs even when both sides are the same
    // face; right-face nodes are tested only further down.
    for (int i = 0; i < fL.islandNodes.length; i++) {
      Node n;
      try {
        n = getNode(fL.islandNodes[i]);
      } catch (TopoEntityNotFoundException it) {
        continue;
      }
      for (int k = 0; k < coords.length - 1; k++) {
        if (n.coord.equals(coords[k]) || CompGeom.onLine(n.coord, coords[k], coords[k+1])) {
          throw new InvalidTopoOperationException("Changed edge coordinates would pass through isolated node ID " + n.id);
        }
      }
    }
    if (e.boundedFaceL != e.boundedFaceR) {
      // check for possible move of L isoNodes
      inside = false;
      for (int i = 0; i < fL.islandNodes.length; i++) {
        Node n;
        try {
          n = getNode(fL.islandNodes[i]);
        } catch (TopoEntityNotFoundException it) {
          continue;
        }
        // The flag is carried through both the new and the old string, which share endpoints, so
        // it ends true only for a point between the two strings.
        inside = CompGeom.incPointInPolygon(n.coord, coords, inside);
        inside = CompGeom.incPointInPolygon(n.coord, e.coords, inside);
        // node has crossed border and must move
        if (inside == true) {
          movedNodeListL.add(fL.islandNodes[i]);
        }
        // Reset so each island is judged on its own.
        inside = false;
      }
      // check for possible move of L isoEdges
      inside = false;
      for (int i = 0; i < fL.islandEdges.length; i++) {
        // Compared by absolute ID so the changed edge is skipped in either direction.
        if (Math.abs(edge) != Math.abs(fL.islandEdges[i])) {
          Point2DD p;
          try {
            // An isolated edge is judged by its first coordinate alone.
            p = getEdge(fL.islandEdges[i]).coords[0];
          } catch (TopoEntityNotFoundException it) {
            continue;
          }
          inside = CompGeom.incPointInPolygon(p, coords, inside);
          inside = CompGeom.incPointInPolygon(p, e.coords, inside);
          // edge has crossed border and must move
          if (inside == true) {
            movedEdgeListL.add(fL.islandEdges[i]);
          }
          inside = false;
        }
      }
      // check for possible move of R isoNodes
      inside = false;
      for (int i = 0; i < fR.islandNodes.length; i++) {
        Node n;
        try {
          n = getNode(fR.islandNodes[i]);
        } catch (TopoEntityNotFoundException it) {
          continue;
        }
        for (int k = 0; k < coords.length - 1; k++) {
          if (n.coord.equals(coords[k]) || CompGeom.onLine(n.coord, coords[k], coords[k+1])) {
            throw new InvalidTopoOperationException("Changed edge coordinates would pass through isolated node ID " + n.id);
          }
        }
        inside = CompGeom.incPointInPolygon(n.coord, coords, inside);
        inside = CompGeom.incPointInPolygon(n.coord, e.coords, inside);
        // node has crossed border and must move
        if (inside == true) {
          movedNodeListR.add(fR.islandNodes[i]);
        }
        inside = false;
      }
      // check for possible move of R isoEdges
      inside = false;
      for (int i = 0; i < fR.islandEdges.length; i++) {
        if (Math.abs(edge) != Math.abs(fR.islandEdges[i])) {
          Point2DD p;
          try {
            p = getEdge(fR.islandEdges[i]).coords[0];
          } catch (TopoEntityNotFoundException it) {
            continue;
          }
          inside = CompGeom.incPointInPolygon(p, coords, inside);
          inside = CompGeom.incPointInPolygon(p, e.coords, inside);
          // edge has crossed border and must move
          if (inside == true) {
            movedEdgeListR.add(fR.islandEdges[i]);
          }
          inside = false;
        }
      }
      // A null result list raises an error only when there is something to put in it.
      try {
        if (movedNodeListL.isEmpty() == false || movedNodeListR.isEmpty() == false) {
          movedIsoNodes.addAll(movedNodeListL);
          movedIsoNodes.addAll(movedNodeListR);
        }
      }
      catch(NullPointerException npe) {
        throw new InvalidTopoOperationException("iso node will move and movedIsoNodes passed null");
      }
      try {
        if (movedEdgeListL.isEmpty() == false || movedEdgeListR.isEmpty() == false) {
          movedIsoEdges.addAll(movedEdgeListL);
          movedIsoEdges.addAll(movedEdgeListR);
        }
      }
      catch(NullPointerException npe) {
        throw new InvalidTopoOperationException("iso edge will move and movedIsoEdges passed null");
      }
      // The caller's lists are tested, so entries they held before the call also count; returning
      // here leaves the edge unchanged but the lists filled.
      if (!allowIsoMoves && (movedIsoNodes.isEmpty() == false || movedIsoEdges.isEmpty() == false)) {
        return;
      }
      // Face -1 is never added to the changed list further down, so it is recorded here when it is
      // one side of the edge and islands move.
      if (fL.id == UNIVERSE_FACE || fR.id == UNIVERSE_FACE) {
        if (movedNodeListL.isEmpty() == false || movedNodeListR.isEmpty() == false ||
            movedEdgeListL.isEmpty() == false || movedEdgeListR.isEmpty() == false) {
          if (faceChangedList.contains(getFace(UNIVERSE_FACE)) == false) {
            listAdd(faceChangedList, getFace(UNIVERSE_FACE));
          }
        }
      }
    }
    // The R-tree entry is removed with the old bounding box before the coordinates change, then
    // added again with the new one.
    if (areEdgesIndexed) {
      e.computeMBR(mbr);
      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;
      edgeRTree.removeEntry(mbrD, e);
    }
    e.fillCoords(coords);
    if (areEdgesIndexed) {
      e.computeMBR(mbr);
      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;
      edgeRTree.addEntry(mbrD, e);
    }
    int affectedList = 0;
    // An edge already in the added list is not also put in the changed list.
    if (edgeAddedList.contains(e) == false &&
        listAdd(edgeChangedList, e) == true) {
      affectedList = 2;
    }
    if (e.boundedFaceL != e.boundedFaceR) {
      // move the crossed islands to the other face and update the
      // face MBRs
      Face backupFL = null;
      Face backupFR = null;
      int affectedListFL;
      affectedListFL = 0;
      if (faceAddedList.contains(fL) == false && e.boundedFaceL != UNIVERSE_FACE) {
        if (listAdd(faceChangedList, fL) == true) {
          affectedListFL = 2;
        }
      }
      int affectedListFR;
      affectedListFR = 0;
      if (faceAddedList.contains(fR) == false && e.boundedFaceR != UNIVERSE_FACE) {
        if (listAdd(faceChangedList, fR) == true) {
          affectedListFR = 2;
        }
      }
      // Each face gets its own leaving list and the opposite side's list.
      fL.adjustIslandNodes(movedNodeListL, movedNodeListR);
      fL.adjustIslandEdges(movedEdgeListL, movedEdgeListR);
      fR.adjustIslandNodes(movedNodeListR, movedNodeListL);
      fR.adjustIslandEdges(movedEdgeListR, movedEdgeListL);
      for (int i = 0; i < movedNodeListL.size(); i++) {
        Node backupNode = null;
        Node nT = getNode(movedNodeListL.getInt(i));
        // Nodes found on the left side now belong to the right face, and the next loop does the
        // reverse.
        nT.containFace = fR.id;
        int affectedListNT;
        affectedListNT = 0;
        if (nodeAddedList.contains(nT) == false &&
            listAdd(nodeChangedList, nT) == true) {
          affectedListNT = 2;
        }
      }
      for (int i = 0; i < movedNodeListR.size(); i++) {
        Node backupNode = null;
        Node nT = getNode(movedNodeListR.getInt(i));
        nT.containFace = fL.id;
        int affectedListNT;
        affectedListNT = 0;
        if (nodeAddedList.contains(nT) == false &&
            listAdd(nodeChangedList, nT) == true) {
          affectedListNT = 2;
        }
      }
      for (int i = 0; i < movedEdgeListL.size(); i++) {
        int edgeT;
        edgeT = movedEdgeListL.getInt(i);
        // The whole boundary ring of a moved isolated edge is walked; a positive ID sets its left
        // face, a negative ID its right face.
        do {
          Edge backupET = null;
          eT = getEdge(edgeT);
          if (edgeT > 0) {
            eT.boundedFaceL = fR.id;
          } else {
            eT.boundedFaceR = fR.id;
          }
          int affectedListET;
          affectedListET = 0;
          if (edgeAddedList.contains(eT) == false &&
              listAdd(edgeChangedList, eT) == true) {
            affectedListET = 2;
          }
          edgeT = (edgeT > 0)?eT.nextEdgeL:eT.nextEdgeR;
        } while (edgeT != movedEdgeListL.getInt(i));
      }
      for (int i = 0; i < movedEdgeListR.size(); i++) {
        int edgeT;
        edgeT = movedEdgeListR.getInt(i);
        do {
          Edge backupET = null;
          eT = getEdge(edgeT);
          if (edgeT > 0) {
            eT.boundedFaceL = fL.id;
          } else {
            eT.boundedFaceR = fL.id;
          }
          int affectedListET;
          affectedListET = 0;
          if (edgeAddedList.contains(eT) == false &&
              listAdd(edgeChangedList, eT) == true) {
            affectedListET = 2;
          }
          edgeT = (edgeT > 0)?eT.nextEdgeL:eT.nextEdgeR;
        } while (edgeT != movedEdgeListR.getInt(i));
      }
      Point2DD[] mbrE = new Point2DD[2];
      mbrE[0] = new Point2DD();
      mbrE[1] = new Point2DD();
      // sign -1 walks the right face from -edge, sign +1 the left face from +edge.
      for (int sign = -1; sign < 2; sign += 2) {
        Point2DD[] mbrF = new Point2DD[2];
        mbrF[0] = new Point2DD();
        mbrF[1] = new Point2DD();
        int edgeT = (sign*Math.abs(edge));
        int face = (sign > 0? e.boundedFaceL : e.boundedFaceR);
        if (face != UNIVERSE_FACE) {
          Face f = getFace(face);
          while (true) {
            eT = getEdge(edgeT);
            boolean isIsoLastSplitEdge = false;
            for (int k = 0; k < f.islandEdges.length; k++) {
              if (eT.id == Math.abs(f.islandEdges[k])) {
                isIsoLastSplitEdge = true;
                break;
              }
            }
            // Reaching an isolated edge of the face ends the walk without touching its bounding
            // box.
            if (isIsoLastSplitEdge) {
              break;
            }
            if (Math.abs(edgeT) == Math.abs(edge)) {
              // The box starts from the changed edge and grows with each later edge.
              eT.computeMBR(mbrF);
            } else {
              eT.computeMBR(mbrE);
              CompGeom.augmentMBR(mbrE, mbrF);
            }  
            edgeT = (edgeT > 0? eT.nextEdgeL : eT.nextEdgeR);
            if (edgeT == sign*Math.abs(edge)) {
              // break if there's no change
              if (f.mbr[0].x == mbrF[0].x && f.mbr[0].y == mbrF[0].y &&
                  f.mbr[1].x == mbrF[1].x && f.mbr[1].y == mbrF[1].y) {
                break;
              }
              Face backupF = null;
              if (areFacesIndexed) {
                mbrD[0][0] = f.mbr[0].x;
                mbrD[0][1] = f.mbr[1].x;
                mbrD[1][0] = f.mbr[0].y;
                mbrD[1][1] = f.mbr[1].y;
                // Removed with the old box before f.mbr is replaced.
                faceRTree.removeEntry(mbrD, f);
              }
              // mbrF is created anew for each sign, so the face does not share it with the other
              // side.
              f.mbr = mbrF;
              if (areFacesIndexed) {
                mbrD[0][0] = f.mbr[0].x;
                mbrD[0][1] = f.mbr[1].x;
                mbrD[1][0] = f.mbr[0].y;
                mbrD[1][1] = f.mbr[1].y;
                faceRTree.addEntry(mbrD, f);
              }
              break;
            }
          }
        }
      }
    }
    } catch (TopoEntityNotFoundException se) {
      throw se;
    }
  }
  /**
   * Adds a node on an edge, with intersection checking enabled.
   *
   * @param edgeID ID of the edge on which the node is added
   * @param p the position of the new node
   * @param coordIndex index of the edge coordinate at which the node is added
   * @param isNewShapePoint whether p is a new shape point of the edge
   */
  public int addNode(int edgeID, Point2DD p, int coordIndex, boolean isNewShapePoint)
    throws TopoEntityNotFoundException, InvalidTopoOperationException
  {
    // Passing true turns intersection checking on.
    return addNode(edgeID, p, coordIndex, isNewShapePoint, true);
  }

    /**
     * Adds a new node to an existing edge.
     *
     * @param edOld ID of the edge to be divided
     * @param coordIndex the index in the coordinate array of the edge where the
     * break occurs. (Index counts from zero). If no new vertex is created, the
     * node is placed on the vertex at this index; otherwise the new vertex is
     * inserted after it.
     * @param p position of the new node
     * @param isCreateVertex if true a NEW shape vertex is created at new node
     * @param calledByUser if true (and a new vertex is created) the resulting
     *        geometries are checked for intersections
     * @return the ID of the new node
     */
    private int addNode(int edOld, Point2DD p, int coordIndex,
        boolean isCreateVertex, boolean calledByUser)
        throws TopoEntityNotFoundException, InvalidTopoOperationException {
        Edge eOld;  // the original edge where the node is to be inserted
        try {
            try {
                eOld = getEdge(edOld);
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("addNode called with an edge ID that does not exist");
            }
            if (!isCreateVertex) {
                // Without a new vertex, the node sits on an existing interior vertex. Index 0 and
                // the last index, which are the edge's own nodes, are rejected. For 5 vertices
                // only 1..3 are allowed.
                if ((coordIndex <=0) || (coordIndex >=eOld.coords.length-1)) {
                    System.out.println("offending node at: " + p);
                    throw new InvalidTopoOperationException("Attempted to add a node at an edge terminus or outside the range of the vertex array");
                }
                // when node installed, need perfectly equivalent point to be in shape
                p = new Point2DD(eOld.coords[coordIndex].x, eOld.coords[coordIndex].y);
            }
            // check no island nodes at spot
            if (isCreateVertex) {
                // The faces on both sides are searched, only once when left and right are the same
                // face. Island node IDs that no longer resolve are skipped.
                for (int i = 0; i < (eOld.boundedFaceL == eOld.boundedFaceR ? 1 : 2); i++) {
                    int face;
                    Face f = getFace(face = (i == 0 ? eOld.boundedFaceL : eOld.boundedFaceR));
                    for (int j = 0; j < f.islandNodes.length; j++) {
                        Node n;
                        try {
                            n = getNode(f.islandNodes[j]);
                        } catch (TopoEntityNotFoundException it) {
                            continue;
                        }
                        if (p.equals(n.coord)) {
                            throw new InvalidTopoOperationException(
                                "addNode coordinate coincides with an existing isolated node");
                        }
                    }
                }
            }
            // divide up the edge coords. eOld keeps the start of the edge; the
            // new edge eNew takes the rest. The point of the new node ends
            // eOld's coordinates and starts eNew's
            int cCount = coordIndex + 1 + (isCreateVertex?1:0);
            // e.g. 5 vertices split at coordIndex 2 without a new vertex: eOld keeps c0,c1,c2 and
            // eNew gets p,c3,c4. With a new vertex, eOld gets c0,c1,c2,p and eNew gets p,c3,c4, so
            // p is inserted between c2 and c3.
            int oldCount = eOld.coords.length;
            Point2DD cOld[] = eOld.coords;
            Point2DD eOldCoords[] = new Point2DD[cCount];
            for(int i=0; i<=coordIndex; i++){
                eOldCoords[i] = cOld[i];
            }
            if (isCreateVertex) {
                eOldCoords[coordIndex+1] = new Point2DD(p.x, p.y);  // always create NEW point object
            }
            cCount = oldCount - coordIndex;  // note this double counts p, which is the same for both edges
            Point2DD eNewCoords[] = new Point2DD[cCount];
            eNewCoords[0] = new Point2DD(p.x, p.y); // always create NEW point object
            for(int i=1; i< cCount; i++){
                eNewCoords[i] = cOld[coordIndex+i];
            }

            // check validity of the updated geometries
            // the mbrs are also used for the edge mbr updates
            Point2DD mbr[] = new Point2DD[2];
            mbr[0] = new Point2DD();
            mbr[1] = new Point2DD();
            // mbrD holds the x range in mbrD[0] and the y range in mbrD[1], taken from the two
            // corner points in mbr.
            double mbrD[][] = new double[2][2];

            // The geometric checks run only for a new vertex requested by a caller. With an
            // existing vertex the two pieces reuse eOld's points unchanged.
            if (isCreateVertex){
                if (calledByUser) {
                    if (CompGeom.lineStringSelfIntersects(eOldCoords, false)) {
                        throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
                    }
                    if (CompGeom.lineStringSelfIntersects(eNewCoords, false)) {
                        throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
                    }
                    if (CompGeom.lineStringsIntersect(eOldCoords, eNewCoords, true)) {
                        throw new InvalidTopoOperationException("Add node results in two pieces of split edge intersecting each other");
                    }
                    if (areEdgesIndexed) {
                        CompGeom.computeMBR(eOldCoords, mbr);
                        mbrD[0][0] = mbr[0].x;
                        mbrD[0][1] = mbr[1].x;
                        mbrD[1][0] = mbr[0].y;
                        mbrD[1][1] = mbr[1].y;

                        ArrayList aL = new ArrayList(6);
                        if (edgeRTree.search(mbrD, aL)) {
                            for (int i = 0; i < aL.size(); i++) {
                                Edge eR = (Edge) aL.get(i);
                                // using eR != eOld without id explicitly as reference compare
                                if ((eR != eOld) && eR.intersects(eOldCoords, true)) {
                                    throw new InvalidTopoOperationException
                                        ("add node results in an intersection with another edge");
                                }
                            }
                        }
                        CompGeom.computeMBR(eNewCoords, mbr);
                        mbrD[0][0] = mbr[0].x;
                        mbrD[0][1] = mbr[1].x;
                        mbrD[1][0] = mbr[0].y;
                        mbrD[1][1] = mbr[1].y;

                        if (edgeRTree.search(mbrD, aL)) {
                            for (int i = 0; i < aL.size(); i++) {
                                Edge eR = (Edge) aL.get(i);
                                // using eR != eOld without id explicitly as reference compare
                                if ((eR != eOld) && eR.intersects(eNewCoords, true)) {
                                    throw new InvalidTopoOperationException
                                        ("add node results in an intersection with another edge");
                                }
                            }
                        }
                    }
                }
            }

            // update rtree for edgeOld if necessary BEFORE we update coords
            Edge backupEOLD = null;
            if (areEdgesIndexed) {
                eOld.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;

                // The entry must be removed under the box it was indexed with, which is computed
                // from eOld's old coordinates. The shortened eOld is re-added once its links are
                // updated.
                edgeRTree.removeEntry(mbrD, eOld);
            }
            eOld.coords = eOldCoords;
            int eID;
            int nID = newNodeID();
            Node n = getNode(nID);

            eID = newEdgeID();
            Edge eNew = getEdge(eID);

            eNew.coords = eNewCoords;

            int oldEndNode = eOld.endNode;
            Node backupNN = null;
            Node nn = getNode(oldEndNode);
            // list management - possible state changes in order are
            // A --> AC in this case node is added, do NOT add to changed list
            // C --> CC in this case node is changed, add to changed list
            nn.startEdge = -eID;
            int affectedListNN = 0;
            if (!nodeAddedList.contains(nn)) {
                // if not already in changed list, add
                if (listAdd(nodeChangedList, nn)) {
                    affectedListNN = 2;
                }
            }

            eOld.endNode = nID;

            // if eOld is part of a self-cycle, the update is identical, except
            // that eNew becomes its own prev. and next edge (see below)
            int oldNextEdgeL = eOld.nextEdgeL;
            // eOld now ends at the new node, where eNew is its only neighbour. The left side
            // continues forward onto eNew, and the right side is preceded by eNew traversed
            // backwards.
            eOld.nextEdgeL = eID;
            int oldPrevEdgeR = eOld.prevEdgeR;
            eOld.prevEdgeR = -eID;

            // re-index eOld with its shortened geometry
            if (areEdgesIndexed) {
                eOld.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.addEntry(mbrD, eOld);
            }

            // eNew starts at the new node, ends at eOld's former end node and keeps eOld's faces
            // on both sides.
            eNew.originNode = nID;
            eNew.endNode = oldEndNode;
            eNew.boundedFaceL = eOld.boundedFaceL;
            eNew.boundedFaceR = eOld.boundedFaceR;
            eNew.prevEdgeL = edOld;
            eNew.nextEdgeR = -edOld;

            // When eOld's next left edge is its own reverse, no other edge meets eOld at its end
            // node. eNew then turns back on itself there, and no neighbouring edge needs
            // relinking.
            if (oldNextEdgeL == -eOld.id) {
                eNew.nextEdgeL = -eID;
                eNew.prevEdgeR = eID;
            } else {
                eNew.nextEdgeL = oldNextEdgeL;
                eNew.prevEdgeR = oldPrevEdgeR;
                // eNew takes over the next and prev edges of eOld at the old end node;
                // point them at eNew instead of eOld
                Edge eNEL = null;
                Edge ePER = null;
                Edge backupENEL = null;
                Edge backupEPER = null;
                try {
                    eNEL = getEdge(oldNextEdgeL);
                } catch (TopoEntityNotFoundException tn) {
                }
                // When the same edge lies on both sides at the old end node, it is fetched once.
                // Both link updates then hit the same object, and it is listed only once below.
                if (oldNextEdgeL == -oldPrevEdgeR) {
                    ePER = eNEL;
                } else {
                    try {
                        ePER = getEdge(oldPrevEdgeR);
                    } catch (TopoEntityNotFoundException tn) {
                    }
                }
                // Which of the neighbour's links pointed back at eOld depends on the sign by which
                // it is reached from eOld.
                if (oldNextEdgeL > 0) {
                    eNEL.prevEdgeL = eID;
                } else {
                    eNEL.prevEdgeR = eID;
                }

                if (oldPrevEdgeR > 0) {
                    ePER.nextEdgeL = -eID;
                } else {
                    ePER.nextEdgeR = -eID;
                }

                // list management - edges not in the added list are recorded as changed
                int affectedListENEL = 0;
                if (!edgeAddedList.contains(eNEL)) {
                    // if not already in changed list, add
                    if (listAdd(edgeChangedList, eNEL)) {
                        affectedListENEL = 2;
                    }
                }
                int affectedListEPER = 0;
                // ePER may be the same edge as eNEL
                if (ePER.id != eNEL.id) {
                    if (!edgeAddedList.contains(ePER)) {
                        if (listAdd(edgeChangedList, ePER)) {
                            affectedListEPER = 2;
                        }
                    }
                }
            }

            // index the new edge, then set up the new node
            if (areEdgesIndexed) {
                eNew.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.addEntry(mbrD, eNew);
            }

            n.startEdge = eID;
            n.coord = new Point2DD(p.x, p.y);

            // eNew and n are new, so they go only to the added lists, and eOld is recorded as
            // changed.
            listAdd(edgeAddedList, eNew);
            int affectListEOLD = 0;
            if (!edgeAddedList.contains(eOld)) {
                if (listAdd(edgeChangedList, eOld)) {
                    affectListEOLD = 2;
                }
            }
            listAdd(nodeAddedList, n);
            return(nID);
        } catch (TopoEntityNotFoundException se) {
           throw(se);
        }
    }

    /**
     * Adds an isolated node, computing the face that contains the point.
     *
     * @param p position of isolated node to be added
     * @return the node ID of the new node
     */
    public int addIsolatedNode(Point2DD p)
        throws TopoEntityNotFoundException, InvalidTopoOperationException, Exception {
        // A result of 0 is treated as a point lying on an existing edge or node.
        int contFaceID = getContainingFace(p);
        if(contFaceID==0){
            throw new InvalidTopoOperationException
                ("Attempted to add an iso node that lies on an existing edge or node");
        }
        return(addIsolatedNode(contFaceID, p));
    }

    /**
     * Adds an isolated node (i.e., a lone point) into an existing face.
     *
     * @param faceID ID of the face where the point goes
     * @param p position of isolated node to be added
     * @return the node ID of the new node
     */
    public int addIsolatedNode(int faceID, Point2DD p) throws TopoEntityNotFoundException,
                                                              InvalidTopoOperationException {
        Face f;
        try {
           try {
              f = getFace(faceID);
           } catch (TopoEntityNotFoundException tnf) {
              throw new InvalidTopoOperationException("addIsolatedNode called with a face ID that does not exist");
           }
           // check no other isolated nodes at spot
           for (int i = 0; i < f.islandNodes.length; i++) {
               Node n;
               try {
                   n = getNode(f.islandNodes[i]);
               } catch (TopoEntityNotFoundException it) {
                   continue;
               }
               if (p.equals(n.coord)) {
                   throw new InvalidTopoOperationException
                       ("Attempted to add an iso node on top of an existing one");
               }
           }
           // not checked against edges here

           Face backupFace = null;
           int affectedList = 0;
           // The face is recorded as changed unless it is already new or already recorded. Its
           // island node list grows below.
           if (!faceChangedList.contains(f) && !faceAddedList.contains(f)) {
               // if not already in list, add
               listAdd(faceChangedList, f);
               affectedList = 2;
           }
           int nID = newNodeID();
           Node n = getNode(nID);
           f.extendIslandNodes(nID);
           n.containFace = faceID;
           n.coord = new Point2DD(p.x, p.y);
           listAdd(nodeAddedList, n);
           return(nID);
       } catch (TopoEntityNotFoundException se) {
           throw(se);
       }
    }

    /**
     * Removes a node which is used solely to separate two edges
     * that touch at that node, or an isolated node. For a node between
     * two edges, the edges are merged into the node's start edge and the
     * other edge is removed.
     *
     * @param nodeID ID of node to be removed
     */
    public void removeNode(int nodeID)
        throws InvalidTopoOperationException, TopoEntityNotFoundException {
        Node n;
        try {
            n = getNode(nodeID);
        } catch (TopoEntityNotFoundException tnf) {
            throw new InvalidTopoOperationException("removeNode called with a node ID that does not exist");
        }
        try {
            // A start edge of 0 marks an isolated node. Removing it only touches its containing
            // face's island list.
            if (n.startEdge == 0) {
                // iso node
                Face backupF = null;
                Face ff = getFace(n.containFace);
                int affectedList = 0;
                if (!faceChangedList.contains(ff) && !faceAddedList.contains(ff)) {
                    // if not already in list, add
                    listAdd(faceChangedList, ff);
                    affectedList = 2;
                }
                ff.trimIslandNodes(nodeID);
            } else {
                Edge e = getEdge(n.startEdge);
                // nextEdge is the edge after e around n, and the sign of startEdge tells which end
                // of e touches n.
                int nextEdge = n.startEdge > 0 ? e.nextEdgeR : e.nextEdgeL;
                if (nextEdge == n.startEdge) {
                    throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID +
                        " which bounds a single edge");
                } else if (nextEdge == -n.startEdge) {
                    throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID +
                        " which is in a loop");
                } else {
                    Edge eN = getEdge(nextEdge);
                    int nextnextEdge = nextEdge > 0 ? eN.nextEdgeR : eN.nextEdgeL;
                    // Removal is allowed only when exactly two edge ends meet at n, that is, when
                    // the edge after nextEdge is e again.
                    if (nextnextEdge == n.startEdge) {
                        int face = eN.boundedFaceR;
                        // The merged e runs in eN's direction exactly when startEdge and nextEdge
                        // have opposite signs, that is, when one of them enters n and the other
                        // leaves it. Otherwise eN's left face lies on e's right. So the left face
                        // gets -startEdge when nextEdge > 0, and the right face gets the opposite
                        // sign.
                        Face f = getFace(eN.boundedFaceL);
                        Face backupF = null;

                        // handle boundary edits to left and right faces;
                        // eN may be the face's boundary edge or one of its island edges
                        if(Math.abs(f.boundaryEdge) != Math.abs(nextEdge)) {
                            for (int i = 0; i < f.islandEdges.length; i++) {
                                if (Math.abs(f.islandEdges[i]) == Math.abs(nextEdge)) {
                                    int affectedList = 0;
                                    if (!faceAddedList.contains(f)) {
                                        // if not already in list, add
                                        if(listAdd(faceChangedList, f)){
                                            affectedList = 2;
                                        }
                                    }
                                    f.islandEdges[i] = nextEdge > 0 ? -n.startEdge : n.startEdge;
                                    break;
                                }
                            }
                        } else {
                            int affectedList = 0;
                            if (!faceAddedList.contains(f)) {
                                // if not already in list, add
                                if(listAdd(faceChangedList, f)){
                                    affectedList = 2;
                                }
                            }
                            f.boundaryEdge = nextEdge > 0 ? -n.startEdge : n.startEdge;
                        }
                        if (eN.boundedFaceR != eN.boundedFaceL) {
                            f = getFace(eN.boundedFaceR);
                            if(Math.abs(f.boundaryEdge) != Math.abs(nextEdge)) {
                                for (int i = 0; i < f.islandEdges.length; i++) {
                                    if (Math.abs(f.islandEdges[i]) == Math.abs(nextEdge)) {
                                        int affectedList = 0;
                                        if (!faceAddedList.contains(f)) {
                                            // if not already in list, add
                                            if(listAdd(faceChangedList, f)){
                                                affectedList = 2;
                                            }
                                        }
                                        f.islandEdges[i] =  nextEdge > 0 ? n.startEdge : -n.startEdge;
                                        break;
                                    }
                                }
                            } else {
                                int affectedList = 0;
                                if (!faceAddedList.contains(f)) {
                                    // if not already in list, add
                                    if(listAdd(faceChangedList, f)){
                                        affectedList = 2;
                                    }
                                }
                                f.boundaryEdge = nextEdge > 0 ? n.startEdge : -n.startEdge;
                            }
                        }

                        Point2DD mbr[] = new Point2DD[2];
                        mbr[0] = new Point2DD();
                        mbr[1] = new Point2DD();
                        double mbrD[][] = new double[2][2];
                        // Both entries are removed under their current boxes before e's
                        // coordinates change. Only e is re-added afterwards, and eN leaves the
                        // index.
                        if (areEdgesIndexed) {
                            e.computeMBR(mbr);
                            mbrD[0][0] = mbr[0].x;
                            mbrD[0][1] = mbr[1].x;
                            mbrD[1][0] = mbr[0].y;
                            mbrD[1][1] = mbr[1].y;
                            edgeRTree.removeEntry(mbrD, e);
                            eN.computeMBR(mbr);
                            mbrD[0][0] = mbr[0].x;
                            mbrD[0][1] = mbr[1].x;
                            mbrD[1][0] = mbr[0].y;
                            mbrD[1][1] = mbr[1].y;
                            edgeRTree.removeEntry(mbrD, eN);
                        }

                        // now attach the far node of eN (n1) to e and relink the
                        // edges around n1 (e1, e2) to e
                        Node n1 = null;
                        Edge e1 = null;
                        Edge e2 = null;
                        Node backupN1 = null;
                        Edge backupEdge = null;
                        Edge backupE1 = null;
                        Edge backupE2 = null;
                        // haveEndEdges becomes false when eN's link at n1 is its own reverse.
                        // Nothing else meets n1 then, so e turns back on itself there, and there
                        // are no e1 or e2 to relink or record.
                        boolean haveEndEdges = true;
                        if (n.startEdge > 0) {
                            if (nextEdge > 0) {
                                e.originNode = eN.endNode;
                                n1 = getNode(eN.endNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeL == -nextEdge){
                                    haveEndEdges = false;
                                    e.prevEdgeL = -n.startEdge;
                                    e.nextEdgeR = n.startEdge;
                                }else{
                                    e.nextEdgeR = eN.nextEdgeL;
                                    e1 = getEdge(eN.nextEdgeL);
                                    if (eN.nextEdgeL > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else {
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeL = eN.prevEdgeR;
                                    e2 = getEdge( eN.prevEdgeR);
                                    if (eN.prevEdgeR > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else {
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            } else {
                                e.originNode = eN.originNode;
                                n1 = getNode(eN.originNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeR == -nextEdge){
                                    haveEndEdges = false;
                                    e.prevEdgeL = -n.startEdge;
                                    e.nextEdgeR = n.startEdge;
                                }else{
                                    e.nextEdgeR = eN.nextEdgeR;
                                    e1 = getEdge(eN.nextEdgeR);
                                    if (eN.nextEdgeR > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else {
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeL = eN.prevEdgeL;
                                    e2 = getEdge(eN.prevEdgeL);
                                    if (eN.prevEdgeL > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else {
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            }
                        } else {
                            if (nextEdge > 0) {
                                e.endNode = eN.endNode;
                                n1 = getNode(eN.endNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeL == -nextEdge){
                                    haveEndEdges = false;
                                    e.nextEdgeL = n.startEdge;
                                    e.prevEdgeR = -n.startEdge;
                                }else{
                                    e.nextEdgeL = eN.nextEdgeL;
                                    e1 = getEdge(eN.nextEdgeL);
                                    if (eN.nextEdgeL > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else {
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeR = eN.prevEdgeR;
                                    e2 = getEdge(eN.prevEdgeR);
                                    if (eN.prevEdgeR > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else {
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            } else {
                                e.endNode = eN.originNode;
                                n1 = getNode(eN.originNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeR == -nextEdge){
                                    haveEndEdges = false;
                                    e.nextEdgeL = n.startEdge;
                                    e.prevEdgeR = -n.startEdge;
                                }else{
                                    e.nextEdgeL = eN.nextEdgeR;
                                    e1 = getEdge(eN.nextEdgeR);
                                    if (eN.nextEdgeR > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else{
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeR = eN.prevEdgeL;
                                    e2 = getEdge(eN.prevEdgeL);

                                    if (eN.prevEdgeL > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else{
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            }
                        }

                        // list management for n1, e1 and e2: record them as changed
                        // unless they are in the added list
                        int affectedListN1 = 0;
                        if (!nodeAddedList.contains(n1)) {
                            // if not already in changed list, add
                            if (listAdd(nodeChangedList, n1)) {
                                affectedListN1 = 2;
                            }
                        }
                        int affectedListE1 = 0;
                        int affectedListE2 = 0;
                        if(haveEndEdges){
                            if (!edgeAddedList.contains(e1)) {
                                // if not already in changed list, add
                                if (listAdd(edgeChangedList, e1)) {
                                    affectedListE1 = 2;
                                }
                            }
                            if (!edgeAddedList.contains(e2)) {
                                // if not already in changed list, add
                                if (listAdd(edgeChangedList, e2)) {
                                    affectedListE2 = 2;
                                }
                            }
                        }

                        // merge eN's coordinates into e; the vertex at the removed
                        // node is shared and kept only once
                        Point2DD oldCoords[] = e.coords;
                        // e.g. e with 3 vertices and eN with 4 gives 3 + 4 - 1 = 6. With startEdge
                        // > 0, eN fills slots 0..3 and e[1..2] fills 4..5. With startEdge < 0,
                        // e[0..1] fills 0..1 and eN fills 2..5.
                        e.coords = new Point2DD[oldCoords.length + eN.coords.length - 1];
                        if (n.startEdge > 0) {
                            // e starts at the removed node, so eN's vertices go first,
                            // reversed if eN is oriented away from the removed node
                            int i = 1;
                            // e starts at n, so eN's vertices take the first eN.coords.length
                            // slots. They are reversed when eN leaves n, so that its far vertex
                            // becomes e's new start. e's vertices after its first, shared one
                            // follow.
                            for (int k = eN.coords.length; i < oldCoords.length; i++, k++) {
                                e.coords[k] = oldCoords[i];
                            }
                            if (nextEdge > 0) {
                                for (int i1 = eN.coords.length-1, i2 = 0; i1 >= 0; i1--, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            } else {
                                for (int i1 = 0, i2 = 0; i1 < eN.coords.length; i1++, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            }
                        } else {
                            // e ends at the removed node, so eN's vertices go last,
                            // reversed if eN is oriented towards the removed node
                            int i = 0;
                            // e ends at n, so e's vertices except its last, shared one come first.
                            // eN follows, reversed when eN enters n.
                            for (int k = 0; i < oldCoords.length - 1; i++, k++) {
                                e.coords[k] = oldCoords[i];
                            }
                            if (nextEdge > 0) {
                                for (int i1 = 0, i2 = oldCoords.length - 1; i1 < eN.coords.length; i1++, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            } else {
                                for (int i1 = eN.coords.length - 1, i2 = oldCoords.length - 1; i1 >= 0; i1--, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            }
                        }

                        if (areEdgesIndexed) {
                            e.computeMBR(mbr);
                            mbrD[0][0] = mbr[0].x;
                            mbrD[0][1] = mbr[1].x;
                            mbrD[1][0] = mbr[0].y;
                            mbrD[1][1] = mbr[1].y;

                            edgeRTree.addEntry( mbrD, e);
                        }

                        // list management - record e as changed unless it is in the added list
                        int affectedListE = 0;
                        if (!edgeAddedList.contains(e)) {
                            // if not already in changed list, add
                            if (listAdd(edgeChangedList, e)) {
                                affectedListE = 2;
                            }
                        }

                        // include dumping from edge changed list
                        int removedFromList = 0;
                        // An eN still in the added list is simply dropped. Otherwise any pending
                        // change is discarded and the deletion is recorded.
                        if (edgeAddedList.remove(eN)) {
                            removedFromList = 1;
                        } else {
                            if (edgeChangedList.remove(eN)) {
                                removedFromList = 2;
                            }
                            listAdd(edgeDeletedList, eN);
                        }
                        reuseInt.i = Math.abs(nextEdge);
                        // eN is removed by its unsigned ID, with reuseInt as the lookup key, so
                        // reuseInt's value is overwritten here.
                        edgeHashMap.remove(reuseInt);
                    } else {
                        throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID +
                            " which bounds 3 or more edges");
                    }
                }
            }
            int removedFromList = 0;
            // The same rule applies to n, in both the isolated and the two-edge case.
            if (nodeAddedList.contains(n)) {
                nodeAddedList.remove(n);
                removedFromList = 1;
            } else {
                if (nodeChangedList.remove(n)) {
                    removedFromList = 2;
                }
                listAdd(nodeDeletedList, n);
            }
            reuseInt.i = nodeID;
            nodeHashMap.remove(reuseInt);
        } catch (TopoEntityNotFoundException se) {
            throw(se);
        }
    }

    /** Remove edge <CODE>edgeID</CODE> from the cached topology map.
     * @param edgeID - id of the edge to be removed
     * @throws TopoEntityNotFoundException
     * @throws InvalidTopoOperationException
     */
    public void removeEdge (int edgeID) throws TopoEntityNotFoundException, InvalidTopoOperationException
    {
        // Edge ids are signed by direction, and the absolute value names the edge itself.
        edgeID = Math.abs(edgeID);
        Edge e = null;

        try {
            e = getEdge(edgeID);
        } catch (TopoEntityNotFoundException tnf) {
            // A missing edge is reported as an invalid operation, not as not found.
            throw new InvalidTopoOperationException("removeEdge called with an edge ID that does not exist in cache");
        }

        try {
            Face fL = getFace(e.boundedFaceL);
            
            /* determine if we're merging or whacking faces */
            boolean isLoop = e.originNode == e.endNode; 
            boolean isCW = false;
            boolean isIsoLoopInner = false;
            boolean isIsoLoopOuter = false;
            boolean onBdryL = false, onBdryR = false;

            Edge eT = null;

            if (isLoop) {
                isCW = CompGeom.isClockwise(e.coords);
                if (isCW) {
                    // For a clockwise ring the interior lies on the right, so the left side is
                    // outside. A side counts as iso when the loop's next pointer on that side
                    // returns to the loop itself, meaning no other edge meets the node on that
                    // side.
                    isIsoLoopOuter = (e.nextEdgeL == edgeID);
                    isIsoLoopInner = (e.nextEdgeR == -edgeID);
                } else {
                    isIsoLoopOuter = (e.nextEdgeR == -edgeID);
                    isIsoLoopInner = (e.nextEdgeL == edgeID);
                }
            }
            
            /* determine if the removed edge is on the bdry of fL */
            if (isLoop && isCW) {
                onBdryL = true;
            } else  {
                int edgeT = fL.boundaryEdge;
                // A boundaryEdge of 0 means the face has no outer ring, so the walk is skipped and
                // onBdryL stays false.
                if (edgeT != 0) {
                    do {
                        if (Math.abs(edgeT) == edgeID) {
                            onBdryL = true;
                            break;
                        }
                        eT = getEdge(edgeT);
                        // A positive id walks the edge's left side via nextEdgeL and a negative id
                        // walks its right side via nextEdgeR, until the start id comes back. For
                        // example, reaching -7 continues with edge 7's nextEdgeR.
                        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                    } while (edgeT != fL.boundaryEdge);
                }
            }

            // Different faces on the two sides mean removing the edge merges them. The same face
            // on both sides means the edge lies inside one face's rings.
            boolean mergeFaces = (e.boundedFaceL != e.boundedFaceR);
            Node    n;
            double[][] mbrD = new double[2][2];
            Point2DD[] mbr = new Point2DD[2];
                mbr[0] = new Point2DD();
                mbr[1] = new Point2DD();

            if (mergeFaces) {
                Face fKept, fDropped;
                Face fR = getFace(e.boundedFaceR);
                Face backupFKept = null;

                /* figure out which polygon to keep based on whether whether it's an outside or inside boundary */
                if (isLoop) { /* merging by islandizing */
                    // For a loop, the face outside the ring is kept and the enclosed face is
                    // dropped.
                    fKept = (isCW) ? fL : fR;
                    fDropped = (isCW) ? fR : fL;
                } else {
                    int edgeT = fR.boundaryEdge;
                    if (edgeT != 0) {
                        do {
                            if (Math.abs(edgeT) == edgeID) {
                                onBdryR = true;
                                break;
                            }
                            eT = getEdge(edgeT);
                            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != fR.boundaryEdge);
                    }

                    if (onBdryL && onBdryR) { /* the two faces merge along an island edge (the edge IS an island since not a loop) */ 
                        fKept = fL;
                        fDropped = fR;
                        // The old boundaryEdge may be the edge being removed, so it is moved to a
                        // surviving edge of the merged ring.
                        fKept.boundaryEdge = e.nextEdgeL;

                        if (!faceAddedList.contains(fKept))
                            if (listAdd(faceChangedList, fKept)) {
                            }
                    } else {
                        // The edge lies on the outer ring of only one face, so that face is a hole
                        // inside the other, and the enclosing face is kept.
                        fKept = (onBdryL) ? fR : fL;
                        fDropped = (onBdryL) ? fL : fR;

                        /* remove the island edges bounding the fDropped face, if any */
                        if (fKept.trimIslandEdges(edgeID) || fKept.trimIslandEdges(-edgeID)) {

                            fKept.extendIslandEdges((e.boundedFaceL == fKept.id) ? e.nextEdgeL : e.nextEdgeR);
                            if (!faceAddedList.contains(fKept))
                                if (listAdd(faceChangedList, fKept)) {
                                }
                        }    
                    }
                }
                
                /* change dropped face info of edges that bound it */
                int edgeT = fDropped.boundaryEdge;
                Edge backupET = null;
                do {
                    eT = getEdge(edgeT);
                    /* resetting the face id in edge bounding the face to be excised appropriately */
                    if (edgeT > 0) {
                        eT.boundedFaceL = fKept.id;
                    } else {
                        eT.boundedFaceR = fKept.id;
                    }

                    if (!edgeAddedList.contains(eT))
                        if (listAdd(edgeChangedList, eT)) {
                        }

                    edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                } while (edgeT != fDropped.boundaryEdge);                

                /* merge face info in island edges of Fdropped, if any */
                for (int i = 0; i < fDropped.islandEdges.length; i++) {
                    edgeT = fDropped.islandEdges[i];
                    do {
                        eT = getEdge(edgeT);
                        /* make the island edges point to the kept face */
                        if (edgeT > 0 ) {
                            eT.boundedFaceL = fKept.id;
                        } else {
                            eT.boundedFaceR = fKept.id;
                        }
                        if (!edgeAddedList.contains(eT))
                            if (listAdd(edgeChangedList, eT)) {
                            }
                        /* next edge */
                        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                    } while (edgeT != fDropped.islandEdges[i]);
                }

                /* retain the containfaceid of island nodes, if any */
                Node nn;
                Node backupNN = null;
                for (int i = 0; i < fDropped.islandNodes.length; i++) {
                    nn = getNode(fDropped.islandNodes[i]);

                    // Set the containing face to the kept face
                    nn.containFace = fKept.id;

                    if (!nodeAddedList.contains(nn))
                        if (listAdd(nodeChangedList, nn)) {
                        }
                }

                /* now do stuff with the face */
                if (fDropped.islandEdges.length != 0) {
                    fKept.adjustIslandEdges(new int[0], fDropped.islandEdges);

                    if (!faceAddedList.contains(fKept))
                        if (listAdd(faceChangedList, fKept)) {
                        }
                }
                if (fDropped.islandNodes.length != 0) {
                    fKept.adjustIslandNodes(new int[0], fDropped.islandNodes);

                    if (!faceAddedList.contains(fKept))
                        if (listAdd(faceChangedList, fKept)) {
                        }
                }

                /* make the 4 end edges consistent */
                if (isLoop) { /* is an iso and merging face */
                
                    int     edge1 = 0, edge2 = 0, edge3 = 0, edge4 = 0;
                    Edge    e1 = null, e2 = null, e3 = null, e4 = null;

                    if (!isIsoLoopInner) /* retrieve both of the neighbours in the loop on the inner edge/ring */
                    {
                        e1 = (getEdge(edge1 = (isCW) ? (e.nextEdgeR) : (e.nextEdgeL)));
                        e2 = (getEdge(edge2 = ((isCW) ? (-e.prevEdgeR) : (-e.prevEdgeL))));
                    }

                    if (!isIsoLoopOuter) /* retrieve both of the neighbours in the loop on the outer edge/ring */
                    {
                        Edge backupE3 = null;
                        Edge backupE4 = null;

                        e3 = (getEdge(edge3 = ((isCW) ? (e.nextEdgeL) : (e.nextEdgeR))));
                        e4 = (getEdge(edge4 = ((isCW) ? (-e.prevEdgeL) : (-e.prevEdgeR))));

                        /* loop the outer loop */
                        if (edge4 > 0) {
                            // edge2 and edge4 hold the negated prev pointers, so their sign is
                            // flipped from the stored value. A positive edge4 means e4's nextEdgeR
                            // is the pointer to rewrite. When edges meet the node on both sides of
                            // the loop, the outer ring is spliced into the inner one. Otherwise
                            // the outer ring closes over the gap, with e4's next becoming edge3.
                            e4.nextEdgeR = isIsoLoopInner ? edge3 : edge1;
                        } else {
                            e4.nextEdgeL = isIsoLoopInner ? edge3 : edge1;
                        }
                        if (edge3 > 0) {
                            e3.prevEdgeL = isIsoLoopInner ? -edge4 : -edge2;
                        } else {
                            e3.prevEdgeR = isIsoLoopInner ?  -edge4 : -edge2;
                        }
                            
                        if (!edgeAddedList.contains(e3)) {
                            if (listAdd(edgeChangedList, e3)) {
                            }
                        }
                     
                        if (!edgeAddedList.contains(e4)) {
                            if (listAdd(edgeChangedList, e4)) {
                            }
                        }
                    }

                    /* now if there is an inner loop */
                    if (!isIsoLoopInner) {
                        Edge backupE1 = null;
                        Edge backupE2 = null;

                        // This mirrors the outer splice. The inner ring's ends are joined to the
                        // outer ring's ends, or to each other when nothing remains outside, so the
                        // node keeps one cycle of edges around it.
                        if (edge1 > 0) {
                            e1.prevEdgeL = isIsoLoopOuter ? -edge2 : -edge4;
                        } else {
                            e1.prevEdgeR = isIsoLoopOuter ? -edge2 : -edge4;
                        }
                        if (edge2 > 0) {
                            e2.nextEdgeR = isIsoLoopOuter ? edge1 : edge3;
                        } else {
                            e2.nextEdgeL = isIsoLoopOuter ? edge1 : edge3;
                        }
                    }

                    /* do the origin node and set the faces */
                    n = getNode(e.originNode);
                    
                    Node backupN = null;

                    // With no other edges on either side, the origin node is left isolated in the
                    // merged face. Its startEdge becomes 0 and it joins fKept's island nodes.
                    if (isIsoLoopInner && isIsoLoopOuter) { /* the origin node is now an iso in the merged face */
                        n.containFace = fKept.id;
                        n.startEdge = 0;
                        fKept.extendIslandNodes(n.id);

                        if (!faceAddedList.contains(fKept))
                            if (listAdd(faceChangedList, fKept)) {
                            }
                    } else if (!isIsoLoopInner) {
                        // Otherwise startEdge moves to an edge that still meets the node.
                        n.startEdge = edge1;
                    } else {
                        n.startEdge = edge3;
                    }
                    
                    if (!nodeAddedList.contains(n))
                        if (listAdd(nodeChangedList, n)) {
                        }

                    /* adjust boundary edges of the kept face */
                    boolean fKeptModified = false;
                    // i = -1 stands for the outer boundary, and 0 upward index the island rings.
                    for (int i = -1; i < fKept.islandEdges.length; i++) {
                        int edgeB = (i < 0) ? fKept.boundaryEdge : fKept.islandEdges[i];
                        if (Math.abs(edgeB) == e.id)
                        { /* the iso edge was on the island of the merging face */
                            // If the outer ring was entered through the removed loop, edge3 on the
                            // outer side becomes the boundary entry.
                            if (i < 0) /* things could get interesting; alternative bdry of merged face */
                                fKept.boundaryEdge = edge3;
                            else
                            {
                                fKept.trimIslandEdges(fKept.islandEdges[i]);
                                if (!isIsoLoopInner)
                                    fKept.extendIslandEdges(edge1);
                                else if (!isIsoLoopOuter)
                                    fKept.extendIslandEdges(edge3);
                            }
                            if (!faceAddedList.contains(fKept))
                                if (listAdd(faceChangedList, fKept)) {
                            }
                            
                            fKeptModified = true;
                        }
                    }

                } else {
                    /* make iso nodes non-iso and 
                     * fetch other disjoint nodes of the edge */
                    /* first, the origin node */
                    Node backupN = null;
                    n = getNode(e.originNode);
                    // startEdge is signed like the ring ids: edgeID at the origin node and -edgeID
                    // at the end node. Only a node whose start edge was the removed one is
                    // repointed, to the next edge around it.
                    if (n.startEdge == edgeID) {
                        n.startEdge = e.nextEdgeR;

                        if (!nodeAddedList.contains(n))
                            if (listAdd(nodeChangedList, n)) {
                            }
                    }
                    /* then, the end node */
                    n = getNode(e.endNode);

                    if (n.startEdge == -edgeID) {
                        n.startEdge = e.nextEdgeL;

                        if (!nodeAddedList.contains(n))
                            if (listAdd(nodeChangedList, n)) {
                        }
                    }
                    
                    /* do neighbour edges */
                    Edge eNEL = getEdge(e.nextEdgeL);
                    Edge eNER = getEdge(e.nextEdgeR);

                    Edge ePEL = getEdge(e.prevEdgeL);
                    Edge ePER = getEdge(e.prevEdgeR);

                    Edge backupENEL = null;
                    Edge backupENER = null;
                    Edge backupEPEL = null;
                    Edge backupEPER = null;

                    // This splices e out of both face rings. Each neighbour's pointer to e is
                    // aimed at the edge on e's other side, and the neighbour's sign selects its L
                    // or R field.
                    if (e.nextEdgeL > 0) {
                        eNEL.prevEdgeL = e.prevEdgeR;
                    } else {
                        eNEL.prevEdgeR = e.prevEdgeR;
                    }
                    if (!edgeAddedList.contains(eNEL))
                        if (listAdd(edgeChangedList, eNEL)) {
                    }
                    if (e.nextEdgeR > 0) {
                        eNER.prevEdgeL = e.prevEdgeL;
                    } else {
                        eNER.prevEdgeR = e.prevEdgeL;
                    }
                    if (!edgeAddedList.contains(eNER))
                        if (listAdd(edgeChangedList, eNER)) {
                    }
                    if (e.prevEdgeL > 0) {
                        ePEL.nextEdgeL = e.nextEdgeR;
                    } else {
                        ePEL.nextEdgeR = e.nextEdgeR;
                    }
                    if (!edgeAddedList.contains(ePEL))
                        if (listAdd(edgeChangedList, ePEL)) {
                    }
                    if (e.prevEdgeR > 0) {
                        ePER.nextEdgeL = e.nextEdgeL;
                    } else {
                        ePER.nextEdgeR = e.nextEdgeL;
                    }
                    if (!edgeAddedList.contains(ePER))
                        if (listAdd(edgeChangedList, ePER)) {
                    }
                }

                /* change faces in the r-tree, if needed */
                if (areFacesIndexed) {
                    mbrD[0][0] = fDropped.mbr[0].x;
                    mbrD[0][1] = fDropped.mbr[1].x;
                    mbrD[1][0] = fDropped.mbr[0].y;
                    mbrD[1][1] = fDropped.mbr[1].y;
                    // removeEntry is given the extent the face was indexed under, so it must run
                    // before any MBR change. mbrD holds the x range in row 0 and the y range in
                    // row 1. For example, an MBR from (1,2) to (5,8) gives {{1,5},{2,8}}.
                    faceRTree.removeEntry(mbrD, fDropped);
                }
                // fKept is taken out under its old MBR, enlarged by fDropped's MBR, then
                // reinserted, so the index holds the extent the face has now.
                if (onBdryL && onBdryR && !isLoop) /* we've added to fKept, make sure the other polygon overlaps previous mbr */
                {
                    if (areFacesIndexed) {
                        mbrD[0][0] = fKept.mbr[0].x;
                        mbrD[0][1] = fKept.mbr[1].x;
                        mbrD[1][0] = fKept.mbr[0].y;
                        mbrD[1][1] = fKept.mbr[1].y;
                        faceRTree.removeEntry(mbrD, fKept);
                    }
                    CompGeom.augmentMBR(fDropped.mbr, fKept.mbr);
                    if (!faceAddedList.contains(fKept))
                        if (listAdd(faceChangedList, fKept)) {
                    }
                    if (areFacesIndexed) {
                        mbrD[0][0] = fKept.mbr[0].x;
                        mbrD[0][1] = fKept.mbr[1].x;
                        mbrD[1][0] = fKept.mbr[0].y;
                        mbrD[1][1] = fKept.mbr[1].y;
                        faceRTree.addEntry(mbrD, fKept);
                    }
                }
                
                // Drop the removed face from the change lists and the hashmap
                int removedFromList = 0;

                // A face created in this cache only leaves the added list, since it never reached
                // the database. Otherwise it leaves the changed list and is recorded for deletion.
                if (faceAddedList.remove(fDropped)) {
                    removedFromList = 1;
                } else { 
                    if (faceChangedList.remove(fDropped)) {
                        removedFromList = 2;
                   } 
                    // There is no need to add the face to the deleted list
                    // unless it is already in the database
                    listAdd(faceDeletedList, fDropped);
                }

                // reuseInt is a shared key whose i is overwritten before each lookup, so its value
                // holds only until the next map access.
                reuseInt.i = fDropped.id;
                faceHashMap.remove(reuseInt);
            } else {
                /* splitting an existing face into an island */
                Face f = getFace(e.boundedFaceL);
                int    island = 0;

                /* locate the respective island for a non-linear cycle if the shared edge isn't on the boundary of f */
                if (!onBdryL) {
                    // This finds the island whose ring contains the edge. island stays 0 if none
                    // matches.
                    outerLoop:
                    for (int i = 0; i < f.islandEdges.length; i++) {
                        int edgeT = f.islandEdges[i];
                        do { 
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn){
                            }
                            if (Math.abs(edgeT) == edgeID) {
                                island = i;
                                break outerLoop;
                            }
                            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != f.islandEdges[i]);
                    }
                }

                boolean endNodeIso = false, origNodeIso = false;

                Node nOrigin = getNode(e.originNode);
                Node nEnd = getNode(e.endNode);

                cloneFace(f);

                Node backupNE = null;
                Node backupNO = null;

                /* what do we consider iso nodes */
                if (e.nextEdgeL == -edgeID) {
                    // The left walk turns straight back onto e reversed, so nothing else meets the
                    // end node and it becomes an isolated node of the face.
                    endNodeIso = true;

                    /* register the node as an iso node */
                    f.extendIslandNodes(e.endNode);
                    nEnd.startEdge = 0;
                    nEnd.containFace = e.boundedFaceL;

                    if (!nodeAddedList.contains(nEnd))
                        if (listAdd(nodeChangedList, nEnd)) {
                    }
                }
                if (e.prevEdgeL == -edgeID) { /* made the node an iso node */
                    // The same test at the origin node: the previous edge on the left is e
                    // reversed.
                    origNodeIso = true;

                    /* register the node as an iso node */
                    f.extendIslandNodes(e.originNode);
                    nOrigin.startEdge = 0;

                    nOrigin.containFace = e.boundedFaceL;
                    if (!nodeAddedList.contains(nOrigin))
                        if (listAdd(nodeChangedList, nOrigin)) {
                    }
                }
                // Both ends isolated means e was a lone island ring whose entry may be held with
                // either sign, so both signs are trimmed.
                if (endNodeIso && origNodeIso) {
                    f.trimIslandEdges(edgeID);
                    f.trimIslandEdges(-edgeID);
                } else {
                    /* rewiring not iso end and start nodes */
                    if (!endNodeIso) {
                        Edge eNEL = getEdge(e.nextEdgeL);
                        Edge ePER = getEdge(e.prevEdgeR);

                        Edge backupENEL = null;
                        Edge backupEPER = null;

                        if (e.nextEdgeL > 0) {
                            eNEL.prevEdgeL = e.prevEdgeR;
                        } else {
                            eNEL.prevEdgeR = e.prevEdgeR;
                        }
                        if (e.prevEdgeR > 0) {
                            ePER.nextEdgeL = e.nextEdgeL;
                        } else {
                            ePER.nextEdgeR = e.nextEdgeL;
                        }
                        if (!edgeAddedList.contains(eNEL))
                            if (listAdd(edgeChangedList, eNEL)) {
                        }
                        if (!edgeAddedList.contains(ePER))
                            if (listAdd(edgeChangedList, ePER)) {
                        }
                        /* fetching its neighbours (since not iso node) */
                        if (nEnd.startEdge == -edgeID) {
                            nEnd.startEdge = e.nextEdgeL;

                            if (!nodeAddedList.contains(nEnd))
                                if (listAdd(nodeChangedList, nEnd)) {
                            }
                        }
                    }

                    if (!origNodeIso) {
                        Edge eNER = getEdge(e.nextEdgeR);
                        Edge ePEL = getEdge(e.prevEdgeL);

                        Edge backupENER = null;
                        Edge backupEPEL = null;

                        if (e.nextEdgeR > 0) {
                            eNER.prevEdgeL = e.prevEdgeL;
                        } else {
                            eNER.prevEdgeR = e.prevEdgeL;
                        }
                        if (e.prevEdgeL > 0) {
                            ePEL.nextEdgeL = e.nextEdgeR;
                        } else {
                            ePEL.nextEdgeR = e.nextEdgeR;
                        }
                        if (!edgeAddedList.contains(eNER))
                            if (listAdd(edgeChangedList, eNER)) {
                        }
                        if (!edgeAddedList.contains(ePEL))
                            if (listAdd(edgeChangedList, ePEL)) {
                        }
                        /* fetching its neighbours (since not iso node) */
                        if (nOrigin.startEdge == edgeID) {
                            nOrigin.startEdge = -e.prevEdgeL;                        

                            if (!nodeAddedList.contains(nOrigin))
                            if (listAdd(nodeChangedList, nOrigin)) {
                            }
                        }
                    }
                    if (onBdryL) /* the faces need to be resplit */
                    {
                        if (endNodeIso && !origNodeIso) {
                            f.boundaryEdge = e.prevEdgeL;
                        } else if (!endNodeIso && origNodeIso) {
                            f.boundaryEdge = e.nextEdgeL;
                        } else /* traverse both sides to figure out which belongs to the edges and then redo the map */
                        {
                            // With neither end isolated, removing e splits the outer ring in two.
                            // The origin node's coordinate is tested incrementally against the
                            // ring starting at e.nextEdgeL. If it falls inside, that ring is the
                            // outer boundary and the other ring becomes an island; otherwise the
                            // roles swap.
                            int    edgeT = e.nextEdgeL;
                            boolean pip = false;
                            do {
                                eT = getEdge(edgeT);
                                pip = CompGeom.incPointInPolygon(nOrigin.coord, eT.coords, pip);
                                edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                            } while (edgeT != e.nextEdgeL);
                            if (pip) {
                                f.boundaryEdge = e.nextEdgeL;
                                f.extendIslandEdges(e.prevEdgeL);
                            } else {
                                f.boundaryEdge = e.prevEdgeL;
                                f.extendIslandEdges(e.nextEdgeL);
                            }
                        }
                    } else { /* Modify the island edges only */

                        /* figure out which edge to retain in the island list */
                        if (endNodeIso && !origNodeIso) {
                            f.islandEdges[island] = e.prevEdgeL;

                        } else if (!endNodeIso && origNodeIso) {
                            f.islandEdges[island] = e.nextEdgeL;

                        } else {
                            // The island ring splits in two, so its existing slot takes one part
                            // and the other part is appended.
                            f.islandEdges[island] = e.prevEdgeL;
                            f.extendIslandEdges(e.nextEdgeL);
                        }
                    }
                }
                if (!faceAddedList.contains(getFace(e.boundedFaceL)))
                    if (listAdd(faceChangedList, getFace(e.boundedFaceL))) {
                }
            }

            // Edges follow the same rule: an added edge is simply forgotten, while any other edge
            // leaves the changed list and goes to the deleted list.
            int removedFromList = 0;

            // Drop the removed edge from the change lists
            if (edgeAddedList.remove(e)) {
                removedFromList = 1;
            } else { 
                if (edgeChangedList.remove(e)) {
                    removedFromList = 2;
                } 
                // There is no need to add the edge to the deleted list
                // unless it is already in the database
                listAdd(edgeDeletedList, e);
           }

            /* remove the edge from the r-tree, if indexed */
            if (areEdgesIndexed) {
                // The edge's MBR is recomputed from its coords to locate its R-tree entry.
                e.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.removeEntry(mbrD, e);
            }

            reuseInt.i = edgeID;
            edgeHashMap.remove(reuseInt);
        }
        catch (TopoEntityNotFoundException se) {
            throw se;
        }
    }

    /** Checks for correctness of the cache at the default level 1.
     * @return the result of validateCache(1)
     * @throws TopoValidationException
     * @throws TopoEntityNotFoundException
     * @throws Exception
     */
    public boolean validateCache() throws TopoValidationException, TopoEntityNotFoundException, Exception {
    	// Level 1 is the default check.
    	return validateCache(1);
    }

    /**
     * Validates the cached TP map and the topology it embeds.
     * @param level the level of validation, either 0 (topological checks)
     * or 1 (topological and geometric checks)
     * @return true if no problem is found
     * @throws TopoValidationException when there are problems with the cache
     * which are detected during validation
     */

    public boolean validateCache(int level)
    throws
    TopoValidationException, TopoEntityNotFoundException, Exception {
        if ( level < 0 || level > 1 )
            throw new TopoValidationException("Validation called with unsupported level param");
        double mbrD[][] = new double[2][2];
        Point2DD mbr[] = new Point2DD[2];
        mbr[0] = new Point2DD();
        Edge e = null;
        Node n = null;
        int edgeS, edge, edgeN;
        mbr[1] = new Point2DD();
        Face f;
        // Every edge has two sides, so no single boundary trace can legitimately take more than
        // twice the edge count; a longer trace means the next pointers form a cycle that never
        // returns to the start edge.
        int maxEdges = 2 * getCacheEdgeCount();
        // Cleared first so that a thrown exception leaves the cache marked as not validated; set
        // again only after all level 0 checks pass.
        isValid0 = false;

        try {
            f = getFace(UNIVERSE_FACE);
            // check that universe face has an island list, if topology has any edges
            if ( !edgeHashMap.values().isEmpty() && f.islandEdges.length == 0 )
                throw new TopoValidationException
                   (" Topology contains edges and external face island edge list is empty");
        } catch (TopoEntityNotFoundException tenfe) {
           throw new TopoValidationException
              ("Whole topology in cache contains no universe face");
        }

        /*
        ******* Level 0 Validation *******
        */
        Iterator it = getEdgeIterator();
        // The counts are tallied by the face traces below, so they must start at zero.
        while (it.hasNext()) {
            e = (Edge)it.next();
            e.traceCount = 0;
        }
        it = getFaceIterator();
        ArrayList aL = new ArrayList(20);
        ArrayList eL = new ArrayList(20);
        ArrayList sameFaceEdgeL = new ArrayList(10);
        double  area = 0, edgeArea = 0;
        Point2DD offset = new Point2DD();
        int id, i;
        while (it.hasNext()) {
            f = (Face)it.next();
            id = f.id;
            eL.clear();
            sameFaceEdgeL.clear();
            area = 0;
            // skip universe face
            if (id == -1)
               continue;
            // Index -1 stands for the outer boundary; indexes 0 and above are the island rings.
            for (i = -1; i < f.islandEdges.length; i++) {
                // Signed edge IDs give direction: positive means the edge is traversed from origin
                // to end with the face on its left, negative means the reverse with the face on
                // its right.
                edge = edgeS = i < 0 ? f.boundaryEdge : f.islandEdges[i];
                e = getEdge(edge);

                if ( level != 0 && i >= 0 ) {
                    n = getNode(e.originNode);
                    if ( !pointInFace(n.coord, f, true) )
                        throw new TopoValidationException
                                   ("Island edge "+edge+" of face "+id+
                                    " is not inside face outer polygon");

                }


                // An edge ID of 0 means no ring, so nothing is traced.
                if ( edgeS != 0 ) {
                int count = 0;
                do {
                   if ( id != -1 && i >= 0 &&
                        Math.abs(edge) == Math.abs(f.boundaryEdge) )
                       throw new TopoValidationException
                          ("An island of face "+id+
                           " has an edge coincident with outer boundary");
                   // tally up one more face this edge is on
                   e.traceCount++;
                   eL.add(e);
                   // An edge with the same face on both sides is met twice in that face's traces,
                   // once per direction; the toggle cancels the pair, so an entry left over means
                   // only one side was reached.
                   if ( e.boundedFaceL == e.boundedFaceR )
                       if ( sameFaceEdgeL.contains(e) )
                           sameFaceEdgeL.remove(e);
                       else
                           sameFaceEdgeL.add(e);
                   // A closed edge (origin equals end) needs at least 4 coordinates, for example
                   // three distinct points plus the repeated first one; an open edge needs 2.
                   if ( e.coords.length < (e.originNode == e.endNode ? 4 : 2) )
                       throw new TopoValidationException
                          ("Edge "+edge+
                           " has less than the required number of coordinates");
                   if (id != (edge > 0 ? e.boundedFaceL : e.boundedFaceR) )
                       throw new TopoValidationException
                          ("Boundary edge "+edge+" of face "+id+
                           " does not point to face");
                   edgeN = (edge > 0 ? e.nextEdgeL : e.nextEdgeR);
                   Edge eN = getEdge(edgeN);
                   // if connectivity is broken ...
                   int nodeT = edge > 0 ? e.endNode : e.originNode;
                   // The node at the end of the current edge, in traversal direction, must be the
                   // node at the start of the next one.
                   if (nodeT != (edgeN > 0 ? eN.originNode : eN.endNode))
                       throw new TopoValidationException
                          ("Consecutive boundary edges "+edge+" and "+edgeN+
                           " of face "+id+" don't meet at common node");
                   if (edge != (edgeN > 0 ? eN.prevEdgeL : eN.prevEdgeR))
                       throw new TopoValidationException
                          ("Boundary edge "+edgeN+" of face "+id+
                           " doesn't point back to predecessor");
                   // Area is summed only for the outer ring. One offset, taken from the first
                   // vertex of the start edge, is used for every edge so the per-edge areas add up
                   // to the ring area. Reversed edges contribute with the opposite sign.
                   if ( i < 0 ) {
                       if ( edge == edgeS ) {
                           offset.x = e.coords[0].x;
                           offset.y = e.coords[0].y;
                       }
                       edgeArea = e.subtendedArea(offset);
                       area += (edge > 0 ? edgeArea : -edgeArea);
                   }
                   edge = edgeN;
                   e = eN;
                   if ( ++count > maxEdges )
                       throw new TopoValidationException
                          ("The boundary trace of face "+id+
                           " is in an endless loop");
                } while(edge != edgeS );
                }
                // A negative total means the outer ring is traced in the wrong rotational sense.
                if ( i < 0 && area < 0 )
                    throw new TopoValidationException
                         ("External boundary of face "+id+
                         " is traced in wrong sense");
            }
            if ( !sameFaceEdgeL.isEmpty() )
                throw new TopoValidationException
                          ("An edge on the non-doubly traced outer/inner boundary of face "+
                           f.id+" points to the face on both sides");
            for (i = 0; i < f.islandNodes.length; i++) {
                n = getNode(f.islandNodes[i]);
                if ( n.containFace != id )
                    throw new TopoValidationException
                       ("Island node "+f.islandNodes[i]+
                        " does not point to face "+id+
                        " that supposedly contains it");
                if ( level != 0 && f.id != UNIVERSE_FACE && !pointInFace(n.coord, f, false) )
                    throw new TopoValidationException
                       ("Island node "+f.islandNodes[i]+
                        " is not inside face "+id+" that supposedly contains it");
            }
            // every edge within the face MBR that bounds the face
            // must have been reached by the boundary trace
            if ( id == -1 )
                continue;
            mbrD[0][0] = f.mbr[0].x; mbrD[0][1] = f.mbr[1].x;
            mbrD[1][0] = f.mbr[0].y; mbrD[1][1] = f.mbr[1].y;
            aL.clear();
            edgeRTree.search(mbrD, aL);
            Iterator itER = aL.iterator();
            while (itER.hasNext()) {
               e = (Edge)itER.next();
               if ( (e.boundedFaceL == id || e.boundedFaceR == id) &&
                    !eL.contains(e) )
                  throw new TopoValidationException(
                        "A portion of the boundary of face ID "+id+
                        " is unreachable"+
                        " from the face boundary edge or island list");
            }
        }

        it = getEdgeIterator();
        Point2DD eMBR[] = {new Point2DD(), new Point2DD()};
        while (it.hasNext()) {
           e = (Edge)it.next();
           // An edge with the universe face on both sides lies on no traced ring.
           if ( e.boundedFaceL == UNIVERSE_FACE && e.boundedFaceR == UNIVERSE_FACE )
              continue;
           if ( e.traceCount < 1 )
              throw new TopoValidationException
              ("Edge "+e.id+
               " is not on the boundary of one or two of the faces it links");
           // The universe face is skipped in the trace, so an edge with -1 on one side is counted
           // exactly once; an edge between two ordinary faces must be counted twice.
           if ( e.boundedFaceL == UNIVERSE_FACE || e.boundedFaceR == UNIVERSE_FACE ) {
              if ( e.traceCount != 1)
                  throw new TopoValidationException
                      ("Edge "+e.id+" links a face but is not on its boundary");
           } else
              if ( e.traceCount < 2 )
                  throw new TopoValidationException
                  ("Edge "+e.id+
                   " is not on the boundary of one or two of the faces it links");
        }
        isValid0 = true;

        /*
        ******* Level 1 Validation *******
        */
        if (level == 0)
            return true;
        isValid1 = false;
        it = getEdgeIterator();
        Point2DD sPts[] = null;
        RTree rtS = null;
        mbr[0] = new Point2DD();
        mbr[1] = new Point2DD();
        while (it.hasNext()) {
            e = (Edge)it.next();
            edge = e.id;
            // check endnodes coords for each edge with original node coords
            n = getNode(e.originNode);
            if ( n.coord.x != e.coords[0].x ||
                 n.coord.y != e.coords[0].y )
                throw new TopoValidationException
                    ("Edge "+edge+
                     " first coordinate does not match coord. of origin node");
            n = getNode(e.endNode);
            if ( n.coord.x != e.coords[e.coords.length-1].x ||
                 n.coord.y != e.coords[e.coords.length-1].y )
                throw new TopoValidationException
                    ("Edge "+edge+
                     " last coordinate does not match coord. of end node");
            boolean haveSegRTree = false;
            // A segment R-tree is built only for edges with more than one segment; each entry is
            // the box of segment i, from coords[i] to coords[i+1], tagged with i.
            if ( e.coords.length > 2 ) {
               haveSegRTree = true;
               rtS = new RTree(2, 4, 1);
               double mbhs[][][] = new double[e.coords.length-1][2][2];
               Object olist[] = new Object[e.coords.length-1];
               for (i = 0; i < e.coords.length-1; i++) {
                   mbhs[i][0][0] = Math.min(e.coords[i].x, e.coords[i+1].x);
                   mbhs[i][0][1] = Math.max(e.coords[i].x, e.coords[i+1].x);
                   mbhs[i][1][0] = Math.min(e.coords[i].y, e.coords[i+1].y);
                   mbhs[i][1][1] = Math.max(e.coords[i].y, e.coords[i+1].y);
                   olist[i] = new Integer(i);
               }
               rtS.packTree(mbhs, olist);
           }
           if ( haveSegRTree ) {
               if ( CompGeom.lineStringSelfIntersects(e.coords,
                                  e.originNode == e.endNode, rtS) )
                   throw new TopoValidationException
                            ("Edge "+edge+" self-intersects");
           } else
               if ( CompGeom.lineStringSelfIntersects(e.coords,
                               e.originNode == e.endNode) )
                   throw new TopoValidationException
                           ("Edge "+edge+" self-intersects");
            e.computeMBR(mbr);
            mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
            mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
            // use an RTree, edge tree must be present
            if ( !areEdgesIndexed )
                throw new TopoValidationException
                         ("Level 1 validation cannot be performed without edge RTree");
            aL.clear();
            if ( edgeRTree.search(mbrD, aL) )
                for (i = 0; i < aL.size(); i++) {
                   Edge eR = (Edge)aL.get(i);
                   if ( eR == e ) continue;
                   // Each pair is tested only while iterating the edge with at least as many
                   // coordinates, so the longer edge's segment R-tree is the one used and no pair
                   // is tested twice.
                   if ( eR.coords.length > e.coords.length ) continue;
                   String chkNodes = e.checkNodes(eR);
                   if ( chkNodes != null )
                       throw new TopoValidationException
                               ("Edge "+edge+
                                " Nodes conflict with another Node "+chkNodes);
                   // test each pair of equally long edges only once
                   if ( eR.coords.length == e.coords.length &&
                        eR.id > e.id ) continue;
                   if ( haveSegRTree ) {
                      if ( e.intersects(eR, true, rtS) ) {
                         throw new TopoValidationException
                                 ("Edge "+edge+
                                  " coordinate string has an intersection with another edge");
                      }
                   } else
                      if ( e.intersects(eR, true) ) {
                         throw new TopoValidationException
                                 ("Edge "+edge+
                                  " coordinate string has an intersection with another edge");
                  }
                }
        }

        // check isolated nodes and the geometric ordering of node stars
        it = getNodeIterator();
        sPts = new Point2DD[3];
        for (i = 0; i < 3; i++)
            sPts[i] = new Point2DD();
        boolean isIsoOverlap = false;
        while (it.hasNext()) {
            n = (Node)it.next();
            // A nonzero containing face marks an isolated node; a node with edges must use its
            // start edge instead.
            if ( n.containFace != 0 )  {
                // look for any overlapping edges
                mbrD[0][0] = n.coord.x; mbrD[0][1] = n.coord.x;
                mbrD[1][0] = n.coord.y; mbrD[1][1] = n.coord.y;
                aL.clear();
                if ( edgeRTree.search(mbrD, aL) )
                    for (i = 0; i < aL.size(); i++) {
                        e = (Edge)aL.get(i);
                        for (int j = 0; j < e.coords.length-1; j++) {
                           // if node matches a vertex or lies on a segment
                           if (n.coord.equals(e.coords[j]) ||
                               CompGeom.onLine(n.coord, e.coords[j],
                                               e.coords[j+1])) {
                              isIsoOverlap = true;
                              break;
                           }
                        }
                        // The segment loop does not cover the last vertex, so it is tested here.
                        if (isIsoOverlap || n.coord.equals(e.coords[e.coords.length-1]))
                            throw new TopoValidationException
                               ("Isolated node ID "+n.id+
                                " lies on edge ID "+e.id);
                    }
                f = getFace(n.containFace);
                boolean linked = false;
                Node tmp;
                // The loop stops at the node itself, so it is compared only with nodes listed
                // before it; each duplicate pair is still caught when the later node is visited.
                for (int j = 0; j < f.islandNodes.length; j++) {
                    if (n.id != f.islandNodes[j]) {
                        tmp = getNode(f.islandNodes[j]);
                        if (n.getCoord().equals(tmp.getCoord()))
                            throw new TopoValidationException
                               ("Duplicate Isolated nodes "+n.id+
                                " and  "+tmp.id);
                    }
                    if ( n.id == f.islandNodes[j] )
                        { linked = true; break; }
                }
                if (!linked)
                    throw new TopoValidationException
                       ("Isolated node ID "+n.id+
                        " is not on iso node list of face "+f.id);
            } else if ( n.startEdge == 0 )
                throw new TopoValidationException
                   ("Node ID "+n.id+" does not point to a containing face or an edge");
            else {
                e = getEdge(n.startEdge);
                // A positive start edge must leave from this node and a negative one must arrive
                // at it.
                if ( (n.startEdge > 0 && e.originNode != n.id) ||
                     (n.startEdge < 0 && e.endNode != n.id) )
                    throw new TopoValidationException
                            ("Start edge ID "+n.startEdge+
                             " of node ID "+n.id+" has wrong sense");
                int star[] = getNodeStar(n.id);
                if (star == null)
                throw new TopoValidationException
                    ("There is corruption of next edge L/R pointers at node "+n.id);
                // With two edges or fewer, any cyclic order matches the geometry.
                if ( star.length > 2 ) {
                    sPts[1].x = n.coord.x; sPts[1].y = n.coord.y;
                    for (i = 0; i < star.length; i++) {
                        // Previous index wraps, so element 0 is bounded by the last element.
                        int ip1 = i-1; if (ip1 < 0) ip1 = star.length-1;
                        Edge e1 = getEdge(star[ip1]);
                        int ip2 = (i+1)%star.length;
                        Edge e2 = getEdge(star[ip2]);
                        e = getEdge(star[i]);
                        // Each edge is represented by its vertex next to the node: the second
                        // coordinate if it leaves the node, the second to last if it arrives.
                        if ( star[ip1] > 0 )
                            { sPts[0].x = e1.coords[1].x; sPts[0].y = e1.coords[1].y; }
                        else
                            { sPts[0].x = e1.coords[e1.coords.length-2].x; sPts[0].y = e1.coords[e1.coords.length-2].y; }
                        if ( star[ip2] > 0 )
                            { sPts[2].x = e2.coords[1].x; sPts[2].y = e2.coords[1].y; }
                        else
                            { sPts[2].x = e2.coords[e2.coords.length-2].x; sPts[2].y = e2.coords[e2.coords.length-2].y; }
                        // The middle edge must lie inside the sector between its two neighbours,
                        // with the node at sPts[1] as apex.
                        if (!CompGeom.inSector(star[i] > 0 ? e.coords[1] : e.coords[e.coords.length-2], sPts))
                            throw new TopoValidationException
                                ("Logical ordering of node star at node "+
                                 n.id+" does not"+
                                 " match geometric ordering");
                    }
                }
            }
        }
        isValid1 = true;
        return true;
    }

    /**
    * Point to face containment geometric query on a cached TP map.
    * Returns the ID of the face containing the point, 0 if the point
    * lies on an edge or an isolated node, or -1 if no face contains it.
    */

    public int getContainingFace(Point2DD p)
    throws TopoEntityNotFoundException, Exception {
        return getContainingFace(p, false);
    }

    /**
     * With allow_iso_coincidence, a point on an edge with the same face on both sides, or on an
     * isolated node, yields that face instead of 0.
     */
    public int getContainingFace(Point2DD p, boolean allow_iso_coincidence)
    throws TopoEntityNotFoundException, Exception {
        Face f = null;
        Edge e = null;
        Node n = null;
        Iterator it = null;
        double[][] srchMBR = null;
        ArrayList list = null;

        // A degenerate box at the point is the search region for both R-trees.
        if ( areEdgesIndexed || areFacesIndexed ) {
           srchMBR = new double[][] {{p.x, p.x}, {p.y, p.y}};
           list = new ArrayList(8);
        }
        if ( areEdgesIndexed ) {
              edgeRTree.search(srchMBR, list );
              it = list.iterator();
        } else
              it = getEdgeIterator();

        while (it.hasNext()) {
            e = (Edge)it.next();
            // Segments cover indexes 0 to length-2; the last vertex is checked after the loop.
            for (int i = 0; i < e.coords.length-1; i++)
                if ( p.equals(e.coords[i]) ||
                     CompGeom.onLine(p, e.coords[i], e.coords[i+1]) ) {
                    return allow_iso_coincidence && e.boundedFaceL == e.boundedFaceR ? e.boundedFaceL : 0;
                }
            if ( p.equals(e.coords[e.coords.length-1]))
                return allow_iso_coincidence && e.boundedFaceL == e.boundedFaceR ? e.boundedFaceL : 0;
        }

        if ( areFacesIndexed ) {
              list.clear();
              faceRTree.search(srchMBR, list );
              // the universe face is added to the candidates explicitly
              reuseInt.i = UNIVERSE_FACE;
              // getFace(UNIVERSE_FACE) is called only after the key is found, so a missing universe face is
              // not looked up.
              if ( faceHashMap.containsKey(reuseInt) )
                 list.add(getFace(UNIVERSE_FACE));
              it = list.iterator();
        } else
            it = getFaceIterator();

        while (it.hasNext()) {
            f = (Face)it.next();
            for (int j = 0; j < f.islandNodes.length; j++) {
                try {
                    n = getNode(f.islandNodes[j]);
                } catch (TopoEntityNotFoundException tn) {
                    // Island node IDs not present in the cache are skipped.
                    continue;
                }
                if ( p.equals(n.coord) ) {
                    return allow_iso_coincidence ? n.containFace : 0;
                }
            }
            // The universe face is never returned here; -1 is reached only when no other face
            // contains the point.
            if ( f.id != UNIVERSE_FACE && pointInFace(p, f, false) ) {
                return f.id;
           }
        }
       return -1;
    }


    /**
     * Returns count of edges in the node star, ie. those edges
     * incident to the node at given ID
     */
    public int getNodeStarCount(int nodeID)
    throws TopoEntityNotFoundException {
        int count = 0;
        Node n = getNode(nodeID);
        int edge = n.startEdge;  // get one edge to start with
        // go around the node to count the rest
        if (edge == 0)
            return 0;
        // Around a node, a positive edge continues with nextEdgeR and a negative one with
        // nextEdgeL, until the start edge comes round again.
        do {
            count++;
            Edge e = getEdge(edge);
            edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
        } while(edge != n.startEdge);
         return count;
    }

    /**
     * Returns the signed IDs of the edges around the node, starting
     * with the node's start edge; an empty array for an isolated node,
     * or null if the trace exceeds 200 edges.
     */
    public int[] getNodeStar(int nodeID)
    throws TopoEntityNotFoundException {
        int count = 0;
        Node n = getNode(nodeID);
        int edge = n.startEdge;  // get one edge to start with
        // go around the node to count the rest
        if (edge == 0)
            return new int[0];
        // The first pass only counts to size the array; it stops after 200 edges and returns null.
        do {
            if (++count > 200)
               return null;
            Edge e = getEdge(edge);
            edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
        } while(edge != n.startEdge);

        int star[] = new int[count];
        count = 0;
        Edge e;
        // The first loop ends at the start edge, so the fill pass starts from the start edge
        // again.
        do {
            e = getEdge(edge);
            star[count++] = edge;
            edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
        } while(edge != n.startEdge);
        return star;
    }


    /**
     * Returns the IDs of the faces around the node, in the order of
     * its node star starting with the node's start edge. For an isolated
     * node the containing face is returned at element 0. Returns null
     * if the trace exceeds 200 edges.
     */
    public int[] getNodeFaceStar(int nodeID)
    throws TopoEntityNotFoundException {
        int count = 0;
        Node n = getNode(nodeID);
        int edge = n.startEdge;
        if (edge == 0) {
           int[] ii = {n.containFace};
           return ii;
        }
        // go around the node to count the rest
        do {
            if (++count > 200)
               return null;
            Edge e = getEdge(edge);
            edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
        } while(edge != n.startEdge);

        int star[] = new int[count];
        count = 0;
        Edge e;
        do {
            e = getEdge(edge);
            // Each entry is the face on the far side of the edge when turning around the node in
            // star order.
            star[count++] = (edge > 0 ? e.boundedFaceR : e.boundedFaceL);
            edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
        } while(edge != n.startEdge);
        return star;
    }



    /**
    * Adds an item to a HashSet; validity flags are
    * set as if a mutation has occurred
    */

    private boolean listAdd( HashSet iL, Object o) {
        // Flags are cleared even when the set already held the object and add returns false.
        isValid0 = false;
        isValid1 = false;
        return iL.add(o);
    }




    /**
     * Returns the face of the node star sector that contains p. The two
     * edges bounding that sector are stored in edgeSeq (both 0 for an
     * isolated node).
     */
    private int faceInto( Node n, Point2DD p, int[] edgeSeq )
    throws TopoEntityNotFoundException {
        Point2DD sectorPoints[] = new Point2DD[3];
        if ( n.startEdge == 0 ) {
            edgeSeq[0] = edgeSeq[1] = 0;
            return n.containFace;
        } else {
            edgeSeq[0] = n.startEdge;
            Edge e0 = getEdge(edgeSeq[0]);
            // If the next edge around the node is the start edge, only one edge meets the node and
            // there is no sector to choose.
            edgeSeq[1] = (edgeSeq[0] > 0 ? e0.nextEdgeR : e0.nextEdgeL);
            if (edgeSeq[0] == edgeSeq[1])
               return e0.boundedFaceL;
            else {
                // get the next edge and do the loop until sector found that has p inside
                Edge e1 = getEdge(edgeSeq[1]);
                sectorPoints[1] = n.coord;
                do {
                  // Sector points are the node and the neighbouring vertex of each bounding edge.
                  sectorPoints[0] = (edgeSeq[0] < 0 ? e0.coords[e0.coords.length-2] : e0.coords[1]);
                  sectorPoints[2] = (edgeSeq[1] < 0 ? e1.coords[e1.coords.length-2] : e1.coords[1]);
                  if ( CompGeom.inSector(p, sectorPoints ) )
                        return edgeSeq[0] < 0 ? e0.boundedFaceL : e0.boundedFaceR;
                  else {
                    edgeSeq[0] = edgeSeq[1];
                    e0 = e1;
                    edgeSeq[1] = (edgeSeq[0] > 0 ? e0.nextEdgeR : e0.nextEdgeL);
                    e1 = getEdge(edgeSeq[1]);
                  }
                } while ( edgeSeq[0] != n.startEdge );
                return edgeSeq[0] < 0 ? e0.boundedFaceL : e0.boundedFaceR;
              }
          }
    }


    /**
     * Tests whether a point lies inside a face, using only its outer
     * boundary when outerOnly is set, otherwise its island boundaries too.
     */

    private boolean pointInFace(Point2DD p, Face f, boolean outerOnly )
    throws TopoEntityNotFoundException, Exception {
        Edge e = null;
        // For the universe face, only the outer check always passes; otherwise p is inside it only
        // when no other face contains it. A point on an edge gives 0 from getContainingFace and
        // thus false here.
        if (f.id == UNIVERSE_FACE) {
            if (outerOnly)
                return true;
            else
               // point outside all faces ?
               if ( getContainingFace(p) == UNIVERSE_FACE )
                   return true;
               else
                   return false;
        }

        if (!CompGeom.pointInMBR(p, f.mbr))
            return false;
        boolean in = false;
        // An upper limit of 0 runs only index -1, the outer ring.
        int upperLimit = outerOnly ? 0 : f.islandEdges.length;
        for (int i = -1; i < upperLimit; i++) {
            int edge, edgeT;
            edge = edgeT = i < 0 ? f.boundaryEdge : f.islandEdges[i];
            // The inside state is passed from edge to edge across the outer ring and every island
            // ring, each ring traced as in validation.
            do {
                e = getEdge(edgeT);
                in = CompGeom.incPointInPolygon(p, e.coords, in);
            } while((edgeT = (edgeT > 0 ? e.nextEdgeL : e.nextEdgeR)) != edge);
        }
        return in;
    }
    public int getSrid() {
        return srid;
    }

    public void setSrid(int id) {
        srid = id;
    }

    /**
     * Call to get the next available edge ID.
     * In the process, it adds new edge
     * in the hashmap
     */
    private int newEdgeID() throws TopoEntityNotFoundException {
        // A new edge is registered under the ID before it is handed out. IDs start at 1 because 0
        // means no edge and signs give direction.
        Edge e = new Edge(nextEdgeID);
        edgeHashMap.put(new Int(nextEdgeID), e);
        return nextEdgeID++;
    }

	/**
	 * The placeholder node is registered under the current counter value, and that value is
	 * returned before the counter advances.
	 */
	private int newNodeID() throws TopoEntityNotFoundException
	{
		Node n = new Node(nextNodeID);
		nodeHashMap.put(new Int(nextNodeID), n);
		return nextNodeID++;
	}

	private int newFaceID() throws TopoEntityNotFoundException
	{
		Face f = new Face(nextFaceID);
		faceHashMap.put(new Int(nextFaceID), f);
		return nextFaceID++;
	}

	public void insertNode(int id, int startEdge, int containFace,
						   Point2DD coord) throws Exception
	{
		try
		{
			if(getNode(id) != null)
				throw new Exception("Node [" + id + "] already exists.");
		}
		catch(TopoEntityNotFoundException ex)
		{}

		if(coord == null)
			throw new Exception("Unable to insert node with null coordinate.");

		Node n = new Node(id);
		n.startEdge = startEdge;
		n.containFace = containFace;
		n.coord = coord;
		nodeHashMap.put(new Int(id), n);
	}

	public void insertEdge(int id, int originNode, int endNode,
		int boundedFaceL, int boundedFaceR, int nextEdgeL, int prevEdgeL,
		int nextEdgeR, int prevEdgeR, Point2DD[] coords,
		boolean updateIndexTree) throws Exception
	{
		try
		{
			if(getEdge(id) != null)
				throw new Exception("Edge [" + id + "] already exists.");
		}
		catch(TopoEntityNotFoundException ex)
		{}

		if(coords == null || coords.length < 1)
			throw new Exception("Invalid edge coordinates.");

		Edge e = new Edge(id);
		e.originNode = originNode;
		e.endNode = endNode;
		e.boundedFaceL = boundedFaceL;
		e.boundedFaceR = boundedFaceR;
		e.nextEdgeL = nextEdgeL;
		e.prevEdgeL = prevEdgeL;
		e.nextEdgeR = nextEdgeR;
		e.prevEdgeR = prevEdgeR;
		e.coords = coords;
		// The edge goes into the R-tree only when the tree has been built and the caller asks for
		// it. It is indexed before it is added to the map, so if addEntry throws, the map is left
		// unchanged.
		if(areEdgesIndexed && updateIndexTree)
		{
			Point2DD[] mbr = new Point2DD[2];
			mbr[0] = new Point2DD();
			mbr[1] = new Point2DD();
			// Row 0 holds the x range and row 1 the y range, taken from the two MBR corners. For
			// example, corners (1,2) and (5,7) give {{1,5},{2,7}}.
			double[][] mbrD = new double[2][2];
			e.computeMBR(mbr);
			mbrD[0][0] = mbr[0].x;
			mbrD[0][1] = mbr[1].x;
			mbrD[1][0] = mbr[0].y;
			mbrD[1][1] = mbr[1].y;
			edgeRTree.addEntry(mbrD, e);
		}
		edgeHashMap.put(new Int(id), e);
	}

	public void insertFace(int id, int boundaryEdge, int[] islandEdges,
						   int[] islandNodes, Point2DD[] mbr,
						   boolean updateIndexTree) throws Exception
	{
		try
		{
			if(getFace(id) != null)
				throw new Exception("Face [" + id + "] already exists.");
		}
		catch(Exception ex)
		{}

		Face f = new Face(id);
		f.boundaryEdge = boundaryEdge;
		// Island arrays are shared with the caller, not copied. A null argument keeps whatever the
		// Face constructor set.
		if(islandEdges != null)
		{
			f.islandEdges = islandEdges;
		}
		if(islandNodes != null)
		{
			f.islandNodes = islandNodes;
		}
		// The mbr array is stored by reference. Indexing reads mbr[0] and mbr[1], so it needs at
		// least two corners.
		f.mbr = mbr;
		if(areFacesIndexed && updateIndexTree)
		{
			double[][] mbrD = new double[2][2];
			mbrD[0][0] = f.mbr[0].x;
			mbrD[0][1] = f.mbr[1].x;
			mbrD[1][0] = f.mbr[0].y;
			mbrD[1][1] = f.mbr[1].y;
			faceRTree.addEntry(mbrD, f);
		}
		faceHashMap.put(new Int(id), f);
	}

	/**
	 * No check is made against existing ids. The next newNodeID call puts a fresh node under this
	 * id and replaces any entry already stored there.
	 */
	public void setNextNodeID(int id)
	{
		nextNodeID = id;
	}

	public void setNextEdgeID(int id)
	{
		nextEdgeID = id;
	}

	public void setNextFaceID(int id)
	{
		nextFaceID = id;
	}

	/**
	 * The change sets may never have been created, so each one is null-checked before clearing.
	 */
	public void clearChanges()
	{
		if(edgeChangedList != null) edgeChangedList.clear();
		if(edgeAddedList != null) edgeAddedList.clear();
		if(edgeDeletedList != null) edgeDeletedList.clear();
		
		if(nodeChangedList != null) nodeChangedList.clear();
		if(nodeAddedList != null) nodeAddedList.clear();
		if(nodeDeletedList != null) nodeDeletedList.clear();

		if(faceChangedList != null) faceChangedList.clear();
		if(faceAddedList != null) faceAddedList.clear();
		if(faceDeletedList != null) faceDeletedList.clear();
	}

	/**
	 * Clones a node object and returns clone copy.
	 */
	private Node cloneNode(Node node)
	{
		if(node == null) return null;

		Node n = new Node(node.getId());
		n.startEdge = node.startEdge;
		n.containFace = node.containFace;
		// The coordinate is copied so that moving the clone never moves the original.
		if(node.coord != null)
			n.coord = new Point2DD(node.coord);
		return n;
	}

	/**
	 * Clones an edge object and returns clone copy.
	 */
	private Edge cloneEdge(Edge edge)
	{
		if(edge == null) return null;

		Edge e = new Edge(edge.getId());
		e.originNode = edge.originNode;
		e.endNode = edge.endNode;
		e.boundedFaceL = edge.boundedFaceL;
		e.boundedFaceR = edge.boundedFaceR;
		e.nextEdgeL = edge.nextEdgeL;
		e.prevEdgeL = edge.prevEdgeL;
		e.nextEdgeR = edge.nextEdgeR;
		e.prevEdgeR = edge.prevEdgeR;
		if(edge.coords != null && edge.coords.length > 0)
			e.fillCoords(edge.coords);
		return e;
	}

	/**
	 * Clones a face object and returns clone copy.
	 */
	private Face cloneFace(Face face)
	{
		if(face == null) return null;

		Face f = new Face(face.getID());
		f.boundaryEdge = face.boundaryEdge;

		// Null or empty island arrays are not copied, so the clone keeps the Face constructor's
		// default.
		if(face.islandEdges != null && face.islandEdges.length > 0)
		{
			f.islandEdges = new int[face.islandEdges.length];
			for(int i = 0; i < face.islandEdges.length; ++i)
				f.islandEdges[i] = face.islandEdges[i];
		}
		
		if(face.islandNodes != null && face.islandNodes.length > 0)
		{
			f.islandNodes = new int[face.islandNodes.length];
			for(int i = 0; i < face.islandNodes.length; ++i)
				f.islandNodes[i] = face.islandNodes[i];
		}

		if(face.mbr != null)
		{
			f.mbr = new Point2DD[face.mbr.length];
			for(int i = 0; i < face.mbr.length; ++i)
				f.mbr[i] = new Point2DD(face.mbr[i]);
		}
		return f;
	}

	/**
	 * Copies node attribute values.
	 */
	private void copyNodeAttributes(Node srcNode, Node destNode)
	{
		if(srcNode == null || destNode == null) return;

		destNode.startEdge = srcNode.startEdge;
		destNode.containFace = srcNode.containFace;
		if(srcNode.coord != null)
			destNode.coord = new Point2DD(srcNode.coord);
		else
			destNode.coord = null;
	}

	/**
	 * Copies edge attribute values.
	 */
	private void copyEdgeAttributes(Edge srcEdge, Edge destEdge)
	{
		if(srcEdge == null || destEdge == null) return;

		destEdge.originNode = srcEdge.originNode;
		destEdge.endNode = srcEdge.endNode;
		destEdge.boundedFaceL = srcEdge.boundedFaceL;
		destEdge.boundedFaceR = srcEdge.boundedFaceR;
		destEdge.nextEdgeL = srcEdge.nextEdgeL;
		destEdge.prevEdgeL = srcEdge.prevEdgeL;
		destEdge.nextEdgeR = srcEdge.nextEdgeR;
		destEdge.prevEdgeR = srcEdge.prevEdgeR;
		if(srcEdge.coords != null && srcEdge.coords.length > 0)
			destEdge.fillCoords(srcEdge.coords);
		else
			destEdge.coords = new Point2DD[0];
	}

	/**
	 * Copies face attribute values.
	 */
	private void copyFaceAttributes(Face srcFace, Face destFace)
	{
		if(srcFace == null || destFace == null) return;

		destFace.boundaryEdge = srcFace.boundaryEdge;

		if(srcFace.islandEdges != null && srcFace.islandEdges.length > 0)
		{
			destFace.islandEdges = new int[srcFace.islandEdges.length];
			for(int i = 0; i < srcFace.islandEdges.length; ++i)
				destFace.islandEdges[i] = srcFace.islandEdges[i];
		}
		else
		{
			destFace.islandEdges = new int[0];
		}
		
		if(srcFace.islandNodes != null && srcFace.islandNodes.length > 0)
		{
			destFace.islandNodes = new int[srcFace.islandNodes.length];
			for(int i = 0; i < srcFace.islandNodes.length; ++i)
				destFace.islandNodes[i] = srcFace.islandNodes[i];
		}
		else
		{
			destFace.islandNodes = new int[0];
		}

		if(srcFace.mbr != null)
		{
			destFace.mbr = new Point2DD[srcFace.mbr.length];
			for(int i = 0; i < srcFace.mbr.length; ++i)
				destFace.mbr[i] = new Point2DD(srcFace.mbr[i]);
		}
		else
		{
			destFace.mbr = null;
		}
	}

	public Rectangle2D getNodeMBR(int node)
	{
		Node nd = null;
		try { nd = getNode(node); }
		catch(TopoEntityNotFoundException ex) { return null; }
		if(nd == null) return null;
		Point2DD coord = nd.getCoord();
		if(coord == null) return null;
		return new Rectangle2D.Double(coord.getX(), coord.getY(), 0, 0);
	}

	public Rectangle2D getEdgeMBR(int edge)
	{
		Edge ed = null;
		try { ed = getEdge(edge); }
		catch(TopoEntityNotFoundException ex) { return null; }
		if(ed == null) return null;
		Point2DD[] coords = ed.getCoords();
		if(coords == null || coords.length == 0) return null;
		Rectangle2D mbr = new Rectangle2D.Double(coords[0].getX(), coords[0].getY(), 0, 0);
		for(int i = 0; i < coords.length; ++i)
			mbr.add(coords[i].getX(), coords[i].getY());
		return mbr;
	}

	public Rectangle2D getFaceMBR(int face)
	{
		Face fc = null;
		try { fc = getFace(face); }
		catch(TopoEntityNotFoundException ex) { return null; }
		if(fc == null) return null;
		Point2DD[] faceMbr = fc.getMbr();
		if(faceMbr == null || faceMbr.length == 0) return null;
		// The two corners are taken as minimum and maximum. For example, (1,2) and (5,7) give x=1,
		// y=2, width 4, height 5.
		Rectangle2D mbr = new Rectangle2D.Double(
			faceMbr[0].getX(), faceMbr[0].getY(),
			faceMbr[1].getX() - faceMbr[0].getX(),
			faceMbr[1].getY() - faceMbr[0].getY());
		return mbr;
	}
}
