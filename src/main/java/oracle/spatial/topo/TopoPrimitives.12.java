package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.util.RTree;

/**
  * utility class to assist in Topology processing
  * @see oracle.spatial.topo.Node
  * @see oracle.spatial.topo.Edge
  * @see oracle.spatial.topo.Face
  */

public class TopoPrimitives
{
  Int reuseInt = new Int();
  private HashMap edgeHashMap;
  private HashMap faceHashMap;
  private boolean isValid0 = false;
  private boolean isValid1 = false;
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree;
  private RTree faceRTree;

  /**
    * validate current topology cache
    *
    */
  public boolean validateCache()
    throws TopoValidationException, TopoEntityNotFoundException, Exception
  {
    return validateCache(1);
  }

  public boolean validateCache(int level)
    throws TopoValidationException, TopoEntityNotFoundException, Exception
  {
    //  check all edges, nodes, faces, for proper linkage

    if (level < 0 || level > 1)
      throw new TopoValidationException("Validation called with unsupported level param");
    int i, f;
    // Each edge can be walked at most twice over all face traces, once per side, so a single trace
    // longer than twice the edge count can only be a pointer loop.
    int maxEdges = 2*getCacheEdgeCount();
    Edge e;
    Node n;
    Face face;

    double[][] mbrD = new double[2][2];

    //  universe face (-1) is not traced

    isValid0 = false;
    try
    {
      Face fe = getFace(-1);
      if (!this.edgeHashMap.values().isEmpty() && fe.islandEdges.length == 0)
        throw new TopoValidationException(" Topology contains edges and external face island edge list is empty");
    }
    catch (TopoEntityNotFoundException tenfe)
    {
      throw new TopoValidationException
        ("Whole topology in cache contains no universe face");
    }
    Iterator it = getEdgeIterator();
    while (it.hasNext())
    {
      e = (Edge) it.next();
      e.traceCount = 0;
    }
    it = getFaceIterator();
    ArrayList aL = new ArrayList(20);
    ArrayList aL2 = new ArrayList(20);
    ArrayList sameFaceEdgeL = new ArrayList(10);
    double area = 0.0;
    double edgeArea = 0.0;
    Point2DD offset = new Point2DD();
    while (it.hasNext())
    {
      face = (Face) it.next();
      n = null;
      f = face.id;
      aL2.clear();
      sameFaceEdgeL.clear();
      area = 0.0;
      if (f == -1)
        continue;

      //  cycle through all boundary edges to validate traces
      //  test for island edge inside outer boundary
      //  test for island node inside outer boundary

      for (i = -1; i < face.islandEdges.length; i++)
      {
        int edge, edgeS;
        // Index -1 stands for the outer boundary and indexes from 0 for the island lists, so the
        // outer ring is always traced first and its start edge anchors the area sum.
        edge = edgeS = (i < 0 ? face.boundaryEdge : face.islandEdges[i]);
        e = getEdge(edge);
        if (level != 0)
        {
          if ( i >= 0)
          {
            n = getNode(e.originNode);
            if (!pointInFace(n.coord, face, true))
              throw new TopoValidationException
                ("Island edge " + edge + " of face " + f +
                 " is not inside face outer polygon");
          }

        }
        // An id of 0 means there is no boundary to trace.
        if (edgeS == 0)
        {
          continue;
        }
        int edgeCount = 0;
        do
        {
          if ( (f != -1) && (i >= 0) && (Math.abs(edge) == Math.abs(face.boundaryEdge)))
            throw new TopoValidationException
              ("An island of face "+f+" has an edge coincident with outer boundary");

          // Counts how many times each edge is walked over all face traces; this is checked after
          // the loop over faces.
          e.traceCount++;
          aL2.add(e);
          // An edge with this face on both sides should be walked twice in the same trace, once in
          // each direction. Toggling its membership leaves it in the list only if it was walked an
          // odd number of times, which is reported after all traces.
          if (e.boundedFaceL == e.boundedFaceR)
          {
            if (sameFaceEdgeL.contains(e))
              sameFaceEdgeL.remove(e);
            else
              sameFaceEdgeL.add(e);
          }
          // A closed edge, with the same node at both ends, needs at least 4 coordinates to
          // enclose anything; an open edge needs at least its two end points.
          if (e.coords.length < (e.originNode == e.endNode ? 4 : 2))
            throw new TopoValidationException
              ("Edge " + edge + " has less than the required number of coordinates");
          // A positive id means the edge is walked along its left side, and a negative id along
          // its right side, so the face being traced must be the face on that side.
          if (f != (edge > 0 ? e.boundedFaceL : e.boundedFaceR))
            throw new TopoValidationException
              ("Boundary edge " + edge + " of face " + f + " does not point to face");
          int edgeN = (edge > 0 ? e.nextEdgeL : e.nextEdgeR);
          Edge eN = getEdge(edgeN);
          int nodeT = (edge > 0 ? e.endNode : e.originNode);
          // The node where this edge ends in the walking direction must be where the next edge
          // starts in its own walking direction.
          if (nodeT != (edgeN > 0 ? eN.originNode : eN.endNode))
            throw new TopoValidationException
              ("Consecutive boundary edges " + edge + " and " + edgeN +
               " of face " + f + " don't meet at common node");
          if (edge != (edgeN > 0 ? eN.prevEdgeL : eN.prevEdgeR))
            throw new TopoValidationException
              ("Boundary edge " + edgeN + " of face " + f + " doesn't point back to predecessor");
          // Signed area is summed only for the outer boundary, relative to the first coordinate of
          // the start edge. The sign is flipped for edges walked backwards, and a negative total
          // means the ring runs in the wrong sense.
          if (i < 0)
          {
            if (edge == edgeS)
            {
              offset.x = e.coords[0].x;
              offset.y = e.coords[0].y;
            }
            edgeArea = e.subtendedArea(offset);
            area += (edge > 0 ? edgeArea : -edgeArea);
          }
          edge = edgeN;
          e = eN;
          edgeCount++;
          if (edgeCount > maxEdges)
          {
            throw new TopoValidationException
              ("The boundary trace of face " + f + " is in an endless loop");
          }
        }
        while (edge != edgeS);
        if (i < 0 && area < 0.0)
        {
          throw new TopoValidationException
            ("External boundary of face " + f + " is traced in wrong sense");
        }
      }

      if (!sameFaceEdgeL.isEmpty())
        throw new TopoValidationException
          ("An edge on the non-doubly traced outer/inner boundary of face " + face.id +
           " points to the face on both sides");
      for (i = 0; i < face.islandNodes.length; i++)
      {
        n = getNode(face.islandNodes[i]);
        if (n.containFace != f)
          throw new TopoValidationException
            ("Island node " + face.islandNodes[i] + " does not point to face " + f +
             " that supposedly contains it");
        if (level != 0)
        {
          if (f != -1)
          {
            if (!pointInFace(n.coord, face, false))
              throw new TopoValidationException
                ("Island node " + face.islandNodes[i] + " is not inside face " + f +
                 " that supposedly contains it");
          }
        }
      }
      // Any edge inside the face MBR that names this face on either side must have been reached by
      // the traces above, otherwise part of the boundary is cut off from the face's lists.
      if (f != -1)
      {
        mbrD[0][0] = face.mbr[0].x;
        mbrD[0][1] = face.mbr[1].x;
        mbrD[1][0] = face.mbr[0].y;
        mbrD[1][1] = face.mbr[1].y;
        aL.clear();
        edgeRTree.search(mbrD, aL);
        Iterator itER = aL.iterator();
        while (itER.hasNext())
        {                                //  every edge in mbr of face
          e = (Edge) itER.next();
          if ( (e.boundedFaceL == f) || (e.boundedFaceR == f))
          {                          //  linked to face
            boolean match = false;
            match = aL2.contains(e);
            if (!match)
              throw new TopoValidationException
                ("A portion of the boundary of face ID " + f +
                 " is unreachable" + " from the face boundary edge or island list");
          }
        }
      }
    }

    //  Multiple boundary validation

    it = getEdgeIterator();
    Point2DD[] eMBR = {new Point2DD(), new Point2DD()};
    while (it.hasNext())
    {
      e = (Edge) it.next();
      if (e.traceCount < 2)
      {
        throw new TopoValidationException
          ("Edge " + e.id + " is not on the boundary of one or two of the faces it links");
      }
      if (e.boundedFaceL == -1 || e.boundedFaceR == -1)
      {
        if (e.traceCount != 1)
        {
          throw new TopoValidationException
            ("Edge " + e.id + " links a face but is not on its boundary");
        }
        else
          continue;
      }
      if (e.traceCount < 2)
      {
        throw new TopoValidationException
          ("Edge " + e.id + " is not on the boundary of one or two of the faces it links");
      }
    }
    // The level-0 flag is set only after every linkage check has passed; it is cleared at the
    // start so a throw leaves it false.
    isValid0 = true;

    //  shell validation

    if (level != 0)
    {
      isValid1 = false;
      it = getEdgeIterator();
      while (it.hasNext())
      {
        Point2DD[] mbr = new Point2DD[2];
        mbr[0] = new Point2DD();
        mbr[1] = new Point2DD();
        RTree rtS = null;
        e = (Edge) it.next();
        int edge = e.id;
        n = getNode(e.originNode);
        if (n.coord.x != e.coords[0].x || n.coord.y != e.coords[0].y)
          throw new TopoValidationException
            ("Edge " + edge + " first coordinate does not match coord. of origin node");
        n = getNode(e.endNode);
        if ( (n.coord.x != e.coords[e.coords.length-1].x) ||
             (n.coord.y != e.coords[e.coords.length-1].y) )
          throw new TopoValidationException
            ("Edge " + edge + " last coordinate does not match coord. of end node");
        boolean haveSegRTree = false;
        // A segment R-tree is built only when the edge has more than one segment, to speed up the
        // self-intersection and edge-intersection tests.
        if (e.coords.length > 2)
        {
          haveSegRTree = true;
          rtS = new RTree(2, 4, 1);
          double mbhs[][][] = new double[e.coords.length-1][2][2];
          Object[] o = new Object[e.coords.length-1];
          for (i = 0; i < e.coords.length-1; i++)
          {
            mbhs[i][0][0] = Math.min(e.coords[i].x, e.coords[i+1].x);
            mbhs[i][0][1] = Math.max(e.coords[i].x, e.coords[i+1].x);
            mbhs[i][1][0] = Math.min(e.coords[i].y, e.coords[i+1].y);
            mbhs[i][1][1] = Math.max(e.coords[i].y, e.coords[i+1].y);
            // The payload of each R-tree entry is the segment index within the edge.
            o[i] = new Integer(i);
          }
          rtS.packTree(mbhs, o);
        }
        //  Check for coordinate string self-intersection
        if (haveSegRTree)
        {
          if (CompGeom.lineStringSelfIntersects(e.coords,
              e.originNode == e.endNode, rtS))
          {
            throw new TopoValidationException
              ("Edge " + edge + " self-intersects");
          }
        }
        else if (CompGeom.lineStringSelfIntersects(e.coords,
                 e.originNode == e.endNode))
        {
          throw new TopoValidationException
            ("Edge " + edge + " self-intersects");
        }
        e.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x;
        mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y;
        mbrD[1][1] = mbr[1].y;
        if (!areEdgesIndexed)
          throw new TopoValidationException
            ("Level 1 validation cannot be performed without edge RTree");
        aL.clear();
        //  check for intersection against edges whose MBR overlaps
        if (edgeRTree.search(mbrD, aL))
        {
          for (i = -1; ++i < aL.size(); )
          {
            Edge eR = (Edge) aL.get(i);
            // Each edge is tested only against candidates with no more coordinates, so the longer
            // edge of a pair drives the test with its own segment tree.
            if (eR == e || eR.coords.length > e.coords.length)
              continue;
            String chkNodes = e.checkNodes(eR);
            if (chkNodes != null)
              throw new TopoValidationException
                ("Edge " + edge + " Nodes conflict with another Node " + chkNodes);
            // For edges of equal length only the pair with the lower candidate id is tested, so
            // each pair is checked once.
            if ( (eR.coords.length == e.coords.length &&
                  eR.id > e.id) )
              continue;

            if (haveSegRTree)
            {
              if (e.intersects(eR, true, rtS))
              {
                throw new TopoValidationException
                  ("Edge " + edge + " coordinate string has an intersection with another edge");
              }
            }
            else if (e.intersects(eR, true))
            {
              throw new TopoValidationException
                ("Edge " + edge + " coordinate string has an intersection with another edge");
            }
          }
        }
      }
      it = getNodeIterator();
      Point2DD[] sPts = new Point2DD[3];
      for (i = 0; i < 3; i++)
        sPts[i] = new Point2DD();
      boolean isIsoOverlap = false;
      while (it.hasNext())
      {
        n = (Node) it.next();
        int[] star;
        // A nonzero containing face marks an isolated node, which must not touch any edge and must
        // appear in that face's isolated node list.
        if (n.containFace != 0)
        {
          mbrD[0][0] = n.coord.x;
          mbrD[0][1] = n.coord.x;
          mbrD[1][0] = n.coord.y;
          mbrD[1][1] = n.coord.y;
          aL.clear();
          if (edgeRTree.search(mbrD, aL))
          {                   //  search for node coord intersection with edge coords
            for (i = -1; ++i < aL.size(); )
            {
              e = (Edge) aL.get(i);
              for (int j = -1; ++j < e.coords.length-1; )
              {
                if(n.coord.equals(e.coords[j]) || CompGeom.onLine(n.coord,e.coords[j],e.coords[j+1]))
                {
                  isIsoOverlap = true;
                  break;
                }
              }
              // The segment loop above stops before the last coordinate, so the end point is
              // tested separately.
              if(isIsoOverlap || n.coord.equals(e.coords[e.coords.length-1]))
                throw new TopoValidationException
                ("Isolated node ID " + n.id +
                 " lies on edge ID " + e.id);
            }
          }
          f = n.containFace;
          Face tmpFace = getFace(n.containFace);
          boolean linked = false;
          // Coordinates are compared only with list entries before this node, since the loop stops
          // on its own entry. Each pair is still checked once, when the later node is processed.
          for(int j = 0;j<tmpFace.islandNodes.length;j++)
          {
            if ( n.id != tmpFace.islandNodes[j])
            {
              Node tmp = getNode(tmpFace.islandNodes[j]);
              if ( n.getCoord().equals(tmp.getCoord()))
                throw new TopoValidationException
                ("Duplicate Isolated nodes " + n.id +
                 " and  " + tmp.id);
            }
            if (n.id == tmpFace.islandNodes[j])
            {
              linked = true;
              break;
            }
          }
          if (!linked)
            throw new TopoValidationException
              ("Isolated node ID " + n.id +
               " is not on iso node list of face " + tmpFace.id);
          continue;
        }
        if (n.startEdge == 0)
        {
          throw new TopoValidationException
            ("Node ID " + n.id +
             " does not point to a containing face or an edge");
        }
        e = getEdge(n.startEdge);
        // A positive start edge must leave from this node as its origin, and a negative one must
        // arrive here as its end node.
        if (n.startEdge > 0 && e.originNode != n.id ||
            n.startEdge < 0 && e.endNode != n.id)
        {
          throw new TopoValidationException
            ("Start edge ID " + n.startEdge + " of node ID " + n.id + " has wrong sense");
        }
        star = getNodeStar(n.id);
        if (star == null)
        {
          throw new TopoValidationException
            ("There is corruption of next edge L/R pointers at node " +
             n.id);
        }
        // With two or fewer edges at a node any cyclic order is geometrically possible, so the
        // sector test needs at least three.
        if (star.length > 2)
        {
          sPts[1].x = n.coord.x;
          sPts[1].y = n.coord.y;
          for (i = -1; ++i < star.length; )
          {
            // Previous index wraps to the end; for a star of 4 edges, i = 0 gives 3.
            int ip1 = i-1;
            ip1 = (ip1 < 0 ? star.length-1 : ip1);
            Edge e1 = getEdge(star[ip1]);
            int ip2 = (i+1)%star.length;
            Edge e2 = getEdge(star[ip2]);
            e = getEdge(star[i]);
            // The neighbour point along an edge is coords[1] when the edge leaves the node, and
            // the second-to-last coordinate when it arrives.
            if ( (star[ip1] > 0) )
            {
              sPts[0].x = e1.coords[1].x;
              sPts[0].y = e1.coords[1].y;
            }
            else
            {
              sPts[0].x = e1.coords[e1.coords.length-2].x;
              sPts[0].y = e1.coords[e1.coords.length-2].y;
            }
            if ( (star[ip2] > 0) )
            {
              sPts[2].x = e2.coords[1].x;
              sPts[2].y = e2.coords[1].y;
            }
            else
            {
              sPts[2].x = e2.coords[e2.coords.length-2].x;
              sPts[2].y = e2.coords[e2.coords.length-2].y;
            }

            // The middle edge's first segment must lie in the sector between its two neighbours,
            // so that the pointer order matches the angular order around the node.
            if (!CompGeom.inSector( star[i] > 0 ? e.coords[1] : e.coords[e.coords.length-2],
                sPts))
            {
              throw new TopoValidationException
                ("Logical ordering of node star at node " + n.id + " does not" +
                 " match geometric ordering");
            }
          }
        }
      }
      isValid1 = true;
    }
    return true;

  }

  /**
   * returns the id of the face containing the input point (0 for isolated node and -1 universe)
   * @param p this parameter gives the point
   */

  public int getContainingFace(Point2DD p)
    throws TopoEntityNotFoundException, Exception
  {
    return getContainingFace(p,false);
  }

  /**
   * returns the id of the face containing the input point (0 for isolated node and -1 universe)
   * @param p this parameter gives the point
   * @param allow_iso_coincidence if true returns the ID of the isolated node / face
   * in preference to the raw outer and inner boundaries
   */

  public int getContainingFace(Point2DD p,
                               boolean allow_iso_coincidence)
    throws TopoEntityNotFoundException, Exception
  {
    boolean srch_RT = (areEdgesIndexed || areFacesIndexed);

    //  return 0 for lying on boundary
    //  return -1 for not in any face

    Face face=null;
    Edge e=null;
    Node n=null;

    int i, j;
    Iterator it=null;
    double[][] srchMBR=null;
    ArrayList list = null;
    if (srch_RT)
    {
      srchMBR = new double[][]{{p.x, p.x}, {p.y, p.y}};
      list = new ArrayList(8);
    }
    // Edges are tested before faces, so a point on any edge or node returns 0 before a face
    // containment test is tried.
    if (areEdgesIndexed)
    {
      edgeRTree.search(srchMBR, list);
      it = list.iterator();
    }
    else
      it = getEdgeIterator();
    while (it.hasNext())
    {
      e = (Edge) it.next();
      for (i = 0; i < e.coords.length-1; i++)
        if (p.equals(e.coords[i]) || CompGeom.onLine(p,e.coords[i],e.coords[i+1]))
        {
          if (allow_iso_coincidence)
          {
            // An edge with the same face on both sides lies inside that face, so with coincidence
            // allowed the face itself is returned instead of 0.
            if (e.boundedFaceL == e.boundedFaceR)
            {
              return(e.boundedFaceL);
            }
          }
          return (0);
        }
      if (p.equals(e.coords[e.coords.length-1]))
      {
        if (allow_iso_coincidence)
        {
          if (e.boundedFaceL == e.boundedFaceR)
          {
            return(e.boundedFaceL);
          }
        }
        return (0);
      }
    }

    if (areFacesIndexed)
    {
      list.clear();
      faceRTree.search(srchMBR, list);
      // The universe face is added to the candidates whenever it is cached, so its isolated nodes
      // are still compared. reuseInt serves as the lookup key without a new allocation.
      reuseInt.i = -1;  //  universe face is still present in cache
      if (faceHashMap.containsKey(reuseInt))
      {
        list.add(getFace(-1));
      }
      it = list.iterator();
    }
    else
      it = getFaceIterator();
    while (it.hasNext())
    {
      face = (Face) it.next();
      for (j = 0; j < face.islandNodes.length; j++)
      {
        try
        {
          n = getNode(face.islandNodes[j]);
        } catch (TopoEntityNotFoundException tn) {
          continue;
        }
        if (p.equals(n.coord))
        {
          if (!allow_iso_coincidence)
          {
            return (0);
          }
          return(n.containFace);
        }
      }
      // The universe face is never tested geometrically; -1 is the fallback when no bounded face
      // contains the point.
      if (face.id != -1 && pointInFace(p,face,false))
        return(face.id);
    }
    return (-1);
  }

  /**
    *  get the degree of the node (counting boundary twice for islands
    */
  public int getNodeStarCount(int nodeID)
    throws TopoEntityNotFoundException
  {
    int count = 0;
    Node n = getNode(nodeID);
    count = 0;
    int edge = n.startEdge;
    if (edge == 0)
    {
      return(0);
    }
    do
    {
      count++;
      Edge e = getEdge(edge);
      // Around a node, a positive (outgoing) edge continues via its right-next pointer and a
      // negative one via its left-next. An edge with both ends at this node is counted twice.
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
    } while (edge != n.startEdge);
    return(count);
  }

  /**
    *  get the signed edge ids around the node (null if the edge pointers loop)
    */
  public int[] getNodeStar(int nodeID)
    throws TopoEntityNotFoundException
  {
    int count = 0;
    Node n = getNode(nodeID);
    count = 0;
    int edge = n.startEdge;
    if (edge == 0)
    {
      return(new int[0]);
    }
    while (true)
    {
      // More than 200 steps is treated as looping pointers, and null is returned; validateCache
      // reports this as corruption.
      if (++count > 200)
        return (null);
      Edge e = getEdge(edge);
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
      if (edge == n.startEdge)
        break;
    };
    // The first pass ends back at the start edge, so the second pass fills the array in the same
    // order from there.
    int[] star = new int[count];
    count = 0;
    do
    {
      Edge e = getEdge(edge);
      star[count++] = edge;
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
    } while (edge != n.startEdge);
    return(star);
  }
  /**
    *  get the face ids around the node (null if the edge pointers loop)
    */
  public int[] getNodeFaceStar(int nodeID)
    throws TopoEntityNotFoundException
  {
    int count = 0;
    Node n = getNode(nodeID);
    count = 0;
    int edge = n.startEdge;
    if (edge == 0)
    {
      // An isolated node has no edges; its only face is the one containing it.
      int[] ii = {n.containFace};
      return(ii);
    }
    while (true)
    {
      if (++count > 200)
        return (null);
      Edge e = getEdge(edge);
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
      if (edge == n.startEdge)
        break;
    };
    int[] star = new int[count];
    count = 0;
    do
    {
      Edge e = getEdge(edge);

      // The face after an outgoing edge in this rotation is on its right side, and after an
      // incoming edge on its left side.
      star[count++] = (edge > 0 ? e.boundedFaceR : e.boundedFaceL);
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
    } while (edge != n.startEdge);
    return(star);
  }

  private boolean listAdd(HashSet iL, Object o)
  {
    // Any addition makes both validation flags false, so a new validation is required.
    isValid0 = isValid1 = false;
    return(iL.add(o));
  }

  /**
   *  finds face a point lies inside at a node, plus sequence of edges
   *  from edge[0] incident to node to point
   *
   */
  private int faceInto(Node n, Point2DD p, int[] edgeSeq)
    throws TopoEntityNotFoundException
  {
      //edgeSeq is an int[2]

      Point2DD[] sectorPoints = new Point2DD[3];

      //  assumes p is legitimate point
      if (n.startEdge == 0)
      {
        // An isolated node has no incident edges, so both sequence entries are 0 and its
        // containing face is returned.
        edgeSeq[0] = edgeSeq[1] = 0;
        return(n.containFace);
      }
      edgeSeq[0] = n.startEdge;
      Edge e0 = getEdge(edgeSeq[0]);
      edgeSeq[1] = ( edgeSeq[0] > 0  ? e0.nextEdgeR : e0.nextEdgeL);

      // A single edge that is its own successor at the node has the same face on both sides.
      if (edgeSeq[0] == edgeSeq[1]) return(e0.boundedFaceL);
      Edge e1 = getEdge(edgeSeq[1]);

      sectorPoints[1] = n.coord;
      while (true)
      {
        sectorPoints[0] = (edgeSeq[0] < 0 ?
                         e0.coords[e0.coords.length-2] : e0.coords[1]);
        sectorPoints[2] = (edgeSeq[1] < 0 ?
                         e1.coords[e1.coords.length-2] : e1.coords[1]);
        if (CompGeom.inSector(p, sectorPoints))
          break;
        edgeSeq[0] = edgeSeq[1];
        e0 = e1;
        edgeSeq[1] = ( edgeSeq[0] > 0 ? e0.nextEdgeR : e0.nextEdgeL);

        e1 = getEdge(edgeSeq[1]);

        // The loop stops after a full rotation even if no sector matched, and then returns the
        // face of the last sector tried.
        if (edgeSeq[0] == n.startEdge) break;
      };
      // The face between edgeSeq[0] and the next edge is on the left of an incoming edge and on
      // the right of an outgoing one.
      return(edgeSeq[0] < 0 ? e0.boundedFaceL : e0.boundedFaceR);
  }
}
