package oracle.spatial.topo;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 * Handles the low-level details of inserting, removing, and modifying topology primitives.
 */
public class TopoPrimitives
{
  /** the SRID of the topology */
  private int srid = -1; // unknown

  /** an Int object that can be reused for mundane operations */
  Int reuseInt = new Int();

  /** should points be snapped to grid? */
  boolean snapGrid = false;


  // ************************* INSTANCE VARIABLES *************************************************

  /** the hash map of all the nodes in the topology */
  private HashMap nodeHashMap;

  /** the hash map of all the faces in the topology */
  private HashMap faceHashMap;

  /** is there an index on the edges */
  private boolean areEdgesIndexed = false;

  /** is there an index on the faces */
  private boolean areFacesIndexed = false;

  /** the r-tree index of all the edges in the topology */
  private RTree edgeRTree;

  /** the r-tree index of all the faces in the topology */
  private RTree faceRTree;


  // ************************* SUB-CLASSES ********************************************************


  /** internal representation of a point with bookkeeping data */
  class SmartPoint
  {
    /** the serial number that represents this point among points of the same edge */
    int index;

    /** the coordinate of the point */
    Point2DD coord = new Point2DD();

    /** the next smart point along the edge */
    SmartPoint next = null;

    /** the previous smart point along the edge */
    SmartPoint prev = null;

    /** temporary array of connected items */
    ArrayList aL = null;

    /** list of nodes located at this point */
    IntArrayList nodeList = null;

    /** if this point is a vertex, this is the node id */
    int nodeID;


    /** constructor, given a coordinate */
    SmartPoint(Point2DD point)
    {
      // Coordinates are copied into this point's own object rather than sharing the argument.
      this.coord.x = point.x;
      this.coord.y = point.y;
    }


    /** constructor, given an index (for points along an edge) */
    SmartPoint(int i, Point2DD point)
    {
      this.index = i;
      this.coord.x = point.x;
      this.coord.y = point.y;
    }


    /** empty constructor */
    SmartPoint()
    {
    }
  } // SmartPoint


  /** class that represents a point where the edge is split into two edges. */
  class EdgeSplit
  {
    /** the split point */
    Point2DD coord = new Point2DD();

    /** the smart point which contains this as a vertex */
    SmartPoint sp;

    /** the index of the vertex that has this coordinate */
    int vertex;

    /** is this point on the interior side (plus side) of an edge */
    boolean openSet;


    /** Creates a new instance of EdgeSplit */
    EdgeSplit(Point2DD point, SmartPoint sp, int vertex, boolean openSet)
    {
      this.coord.x = point.x;
      this.coord.y = point.y;
      this.sp = sp;
      this.vertex = vertex;
      this.openSet = openSet;
    }


    /** empty constructor */
    EdgeSplit()
    {
    }
  } // EdgeSplit


  /** An entry in the point stack */
  class PointStackEntry
  {
    /** a representative smart point for this set of points */
    SmartPoint sp;

    /** do the points come exclusively from the tree of an edge */
    boolean fromTree;


    /** Constructor */
    PointStackEntry(SmartPoint sp, boolean fromTree)
    {
      this.sp = sp;
      this.fromTree = fromTree;
    }


    /** empty constructor */
    PointStackEntry()
    {
    }
  } // PointStackEntry


  /** orders smart points by their distance from a fixed point */
  class AlongSegmentComparator implements Comparator
  {
    Point2DD p;


    AlongSegmentComparator(Point2DD p)
    {
      // The point is copied, so later changes to the caller's object do not alter the ordering.
      this.p = new Point2DD(p);
    }


    public int compare(Object o1, Object o2)
    {
      // Squared distances keep the same order as true distances without a square root. Equal
      // distances compare as 0.
      double distSquared1 = (((SmartPoint) o1).coord.x - p.x) * (((SmartPoint) o1).coord.x - p.x) +
                            (((SmartPoint) o1).coord.y - p.y) * (((SmartPoint) o1).coord.y - p.y);

      double distSquared2 = (((SmartPoint) o2).coord.x - p.x) * (((SmartPoint) o2).coord.x - p.x) +
                            (((SmartPoint) o2).coord.y - p.y) * (((SmartPoint) o2).coord.y - p.y);

      if(distSquared1 > distSquared2)
        return 1;
      else if(distSquared1 == distSquared2)
        return 0;
      else
        return -1;
    }
  } // AlongSegmentComparator


  /** orders edge splits by vertex index, side, and distance from that vertex */
  class AlongEdgeComparator implements Comparator
  {
    Edge e;

    AlongEdgeComparator(Edge e)
    {
      this.e = e;
    }


    public int compare(Object ob1, Object ob2)
    {
      EdgeSplit o1 = (EdgeSplit) ob1;
      EdgeSplit o2 = (EdgeSplit) ob2;

      // Splits sort first by vertex index. At the same vertex a split with openSet false comes
      // before one with openSet true. Only then does distance from the vertex decide.
      if(o1.vertex > o2.vertex)
        return 1;
      else if(o1.vertex < o2.vertex)
        return -1;

      if(o1.openSet && !o2.openSet)
        return 1;
      else if(o2.openSet && !o1.openSet)
        return -1;

      // Both splits share the same vertex here, so their distances are measured from that one
      // vertex.
      Point2DD p = e.coords[o1.vertex];
      double distSquared1 = (o1.coord.x - p.x) * (o1.coord.x - p.x) + (o1.coord.y - p.y) * (o1.coord.y - p.y);
      double distSquared2 = (o2.coord.x - p.x) * (o2.coord.x - p.x) + (o2.coord.y - p.y) * (o2.coord.y - p.y);

      if(distSquared1 > distSquared2)
        return 1;
      else if(distSquared1 == distSquared2)
        return 0;
      else
        return -1;
    }
  } // AlongEdgeComparator




  // ***************************** POLYGON OPERATIONS **********************************************

  /**
   * Add a polygon of any type to the topology.
   * Returns all the faces whose area now intersects the polygon.
   * @param geom the input geometry.<br>
   *   Must be of type 3 or 7 and have the SRID of the topology. All edges must be straight line
   *   segments, not circular arcs.<br>
   *   Faces found inside holes are removed from the result.
   */
  public int[] addPolygonGeometry(JGeometry geom) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    int gtype = geom.getType();
    if(gtype != 3 && gtype != 7)
      throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that is " +
                                              "not a polygon or multi-polygon");
    if(geom.getSRID() != srid)
      throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry " +
                                              "whose SRID does not match the topology");
    int[] elemInfo = geom.getElemInfo();
    double[] ordinates = geom.getOrdinatesArray();

    // elemInfo holds one triplet per ring, so 6 entries mean 2 rings.
    int numRings = elemInfo.length / 3;

    // check for circular arcs
    for(int i = 0; i < numRings; i++)
    {
      // Every ring is checked before any edge is added, so a geometry containing arcs is rejected
      // without changing the topology.
      int elemEtype = elemInfo[3*i + 1];
  		if(elemEtype == 5 || elemEtype == 1005 || elemEtype == 2005) // circular arc
      {
        throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry " +
                                                "that contains circular arcs");
      }
    }

    try
    {
      IntArrayList outerList = new IntArrayList(40);
      IntArrayList innerList = new IntArrayList(20);

      for(int i = numRings - 1; i >= 0; i--) // inner rings are going to be processed first
      {
        int elemEtype = elemInfo[3*i + 1];
        int oStartIndex = elemInfo[3*i] - 1;  // -1 makes the array indexing start at 0
        // Each ring ends two ordinates before the next ring's start offset, and the last ring ends
        // at the last x of the array. For example, rings starting at offsets 1 and 11 give the
        // first ring indexes 0 to 8, which is 5 coordinates.
        int oLastIndex = (i == numRings - 1) ? ordinates.length - 2 : elemInfo[3*(i+1)] - 3;
        int numCoords = (oLastIndex - oStartIndex) / 2 + 1;
        Point2DD[] ring = new Point2DD[numCoords];

        if(elemEtype == 2003) // hole,
        {
          // hole, read in reverse order so the ring becomes counterclockwise
          for(int j = oLastIndex, jj = 0; j >= oStartIndex; j -= 2, jj++)
            ring[jj] = new Point2DD(ordinates[j], ordinates[j + 1]);

          // addPolygon returns the list of faces that fall inside of the ring
          int[] faces = addPolygonGeometry(ring);

          for(int j = 0; j < faces.length; j++)
            innerList.add(faces[j]);
        }
        else // assume solid ring
        {

          for(int j = oStartIndex, jj = 0; j <= oLastIndex; j += 2, jj++)
            ring[jj] = new Point2DD(ordinates[j], ordinates[j + 1]);

          int[] faces = addPolygonGeometry(ring);

          for(int j = 0; j < faces.length; j++)
            outerList.add(faces[j]);
        }
      } // for i

      // Each face reported inside a hole is removed once from the outer list, so only faces
      // covered by solid area remain.
      for(int i = 0; i < innerList.size(); i++)
        outerList.remove(outerList.indexOf(innerList.get(i)));

      int[] faces = new int[outerList.size()];

      for(int i = 0; i < faces.length; i++)
        faces[i] = outerList.getInt(i);

      return faces;
    }
    catch(Exception ex)
    {
      throw ex;
    }
  } // addPolygonGeometry


  /**
   * Add a polygon given as an array of coordinates.
   * @param coords the coordinates of the new Polygon.
   *   The coordinates of the polygon need to be given counterclockwise, and the first
   *   vertex must coincide with the last vertex.
   * @return the ids of the faces that lie inside of the polygon.
   *   The inner faces are detected using a point in polygon test on one boundary edge of each
   *   face.
   */
  public int[] addPolygonGeometry(Point2DD[] coords) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    if(!coords[0].equals(coords[coords.length - 1]))
      throw new InvalidTopoOperationException("First and last vertex of polygon input do not coincide");
    if(CompGeom.isClockwise(coords))
      throw new InvalidTopoOperationException("Input polygon is clockwise");

    try
    {
      // first, add the edges
      int[] edges = addLinearGeometry(coords, 3);

      // create a list of all faces on the left, and a list for the faces on the right
      IntArrayList aL = new IntArrayList(20), aR = new IntArrayList(20);

      // look at all the faces of all edges, store them in a vector
      for(int i = 0; i < edges.length; i++)
      {
        Edge e = getEdge(edges[i]);
        // A positive id means the edge runs the same way as the counterclockwise input, so its
        // left face lies inside the polygon. A negative id means the edge is reversed, so the
        // sides swap.
        int face = edges[i] > 0 ? e.boundedFaceL : e.boundedFaceR;

        if(!aL.contains(face))
          aL.add(face);

        face = edges[i] > 0 ? e.boundedFaceR : e.boundedFaceL;

        if(!aR.contains(face))
          aR.add(face);
      }

      // find all the faces whose minimum bounding rectangle overlaps the new polygon
      double[][] mbrD = new double[2][2];
      // mbr[0] holds the minimum corner and mbr[1] the maximum. mbrD is laid out as
      // [dimension][min, max].
      Point2DD[] mbr = {new Point2DD(), new Point2DD()};
      ArrayList faces = new ArrayList(40);

      CompGeom.computeMBR(coords, mbr);

      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;

      Point2DD p = new Point2DD();
      faceRTree.search(mbrD, faces);

      for(int i = 0; i < faces.size(); i++)
      {
        Face f = (Face) faces.get(i);

        // Faces bounded by a new edge are already classified. Any other face is decided by one
        // test point, the midpoint of the first segment of its boundary edge.
        if(!aL.contains(f.id) && !aR.contains(f.id))
        {
          // does the face lie inside of the new polygon?
          Edge e = getEdge(f.boundaryEdge);
          p.x = (e.coords[0].x + e.coords[1].x) / 2.0;
          p.y = (e.coords[0].y + e.coords[1].y) / 2.0;

          if(CompGeom.incPointInPolygon(p, coords, false))
            aL.add(f.id);
        }
      }

      int[] returnFaces = new int[aL.size()];

      for(int i = 0; i < aL.size(); i++)
        returnFaces[i] = aL.getInt(i);

      return returnFaces;
    }
    catch(Exception se)
    {
      throw se;
    }
  } // addPolygonGeometry




  // ***************************** GIVE TO A GEOMETRY ************************************



  /** remove all the nodes that do not have a face containment label. May fail. Returns true if it got some */
  public boolean removeObsoleteNodes() throws TopoEntityNotFoundException
  {
    boolean gotSome = false;
    Iterator it = getNodeIterator();
    // The nodes are copied into an array first, so removeNode runs only after iteration over the
    // node map has finished.
    Node[] nodes = new Node[nodeHashMap.size()];

    for(int i = 0; i < nodes.length; i++)
      nodes[i] = (Node) it.next();

    for(int i = 0; i < nodes.length; i++)
    {
      // Only nodes with no face containment label are candidates for removal.
      if(nodes[i].containFace == 0)
      {
        try
        {
          removeNode(nodes[i].id);
          gotSome = true;
        }
        catch(InvalidTopoOperationException itoe)
        {
          // do nothing, we can't do anything about this failure anyway.
        }
      }
    }

    return gotSome;
  } // removeObsoleteNodes


  /**
   * Add an isolated node to the topology, given a point geometry.
   * Input must be a point geometry (GTYPE 1)
   * @return node ID of the point, whether new or existing, or 0 if none was found.
   *   The method verifies that the node in fact is not coincident with an existing edge vertex,
   *   so it may not return a new node.
   */
  public int addPointGeometry(JGeometry geom) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    if(geom.getType() != 1) // not a point
      throw new InvalidTopoOperationException("addPointGeometry called with a geometry that is not a point");

    Point2D coord = geom.getJavaPoint();
    // The cast requires getJavaPoint to return a Point2D.Double. Any other Point2D type throws
    // ClassCastException.
    return addPointGeometry(new Point2DD(((Point2D.Double) coord).x,
                                         ((Point2D.Double) coord).y));
  } // addPointGeometry


  /** Add an isolated node using its x, y. */
  public int addPointGeometry(Point2DD coord) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    // Snapping happens before every lookup, so all equality tests below compare against the
    // snapped coordinate.
    if(snapGrid)
      snapToGrid(coord);

    try
    {
      int face = getContainingFace(coord);
      // A face id of 0 means the point is not strictly inside any face. It may then sit on a node
      // or an edge.
      if(face != 0) // it's in a face, so just add it
      {
        return addIsolatedNode(face, coord);
      }
      else // it's not inside any face, so it will touch a node, an edge, or a face MBR
      {
        if(areEdgesIndexed && areFacesIndexed)
        {
          // search box degenerated to the point itself
          double[][] mbrD = new double[2][2];
          // The search box collapses to the point itself, so only edges whose boxes contain the
          // point are returned.
          mbrD[0][0] = mbrD[0][1] = coord.x;
          mbrD[1][0] = mbrD[1][1] = coord.y;
          ArrayList aL = new ArrayList(5);

          edgeRTree.search(mbrD, aL);

          for(int i = 0; i < aL.size(); i++)
          {
            Edge e = (Edge) aL.get(i);
            Node n = getNode(e.originNode);

            // Matches are exact equality tests. End nodes are checked before shape points, so an
            // existing node id is returned without adding anything.
            if(coord.equals(n.coord))
              return e.originNode;

            n = getNode(e.endNode);
            if(coord.equals(n.coord))
              return e.endNode;

            // check other the intermediate shape points
            for(int j = 0; j < e.coords.length - 1; j++)
            {
              // Vertex j is tested before segment j, so a point on a shape point is added as a
              // vertex (false) and not as an interior segment point (true). The last vertex is the
              // end node, which was already checked.
              if(coord.equals(e.coords[j]))
                return addNode(e.id, coord, j, false, false);

              if(CompGeom.onLine(coord, e.coords[j], e.coords[j + 1]))
                return addNode(e.id, coord, j, true, false);
            }
          }

          aL.clear();

          // see if the points are equal to any of the island nodes (SLOW!)
          faceRTree.search(mbrD, aL);

          // now check the universal face
          reuseInt.i = -1; // universal face id
          if(faceHashMap.containsKey(reuseInt))
            aL.add(getFace(-1));

          for(int i = 0; i < aL.size(); i++)
          {
            Face f = (Face) aL.get(i);

            for(int j = 0; j < f.islandNodes.length; j++)
            {
              Node n;
              try
              {
                n = getNode(f.islandNodes[j]);
              }
              catch(TopoEntityNotFoundException it)
              {
                // Island node ids that no longer resolve are skipped rather than aborting the
                // search.
                continue;
              }
              if(coord.equals(n.coord))
                return n.id;
            }
          }

          // the point coincides with no node and lies on no edge.
          return 0;
        }
        else
        {
          // Without both indexes no edge or face can be searched, so the point cannot be placed.
          throw new InvalidTopoOperationException("Attempted to add a point geometry without " +
                                                  "edge and face indexes");
        }
      }
    }
    catch(Exception se)
    {
      throw se;
    }
  } // addPointGeometry(Point2DD)


  // ***************************** CHANGE GEOMETRY ************************************

  /**
   * Modifies the linear representation of an edge, allowing isolated nodes and isolated edges
   * to move.
   */
  public void changeEdgeCoords(int edge, Point2DD[] coords)throws InvalidTopoOperationException,
  TopoEntityNotFoundException
  {
    // The edge is changed with two new empty lists and a flag of true.
    changeEdgeCoords(edge, coords, new ArrayList(), new ArrayList(), true);
  } // changeEdgeCoords




} // TopoPrimitives
