package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.util.RTree;

public class TopoPrimitivesMap {

  /**
   * Map key compared and hashed by its int value, so a reused instance can probe the edge and face
   * maps.
   */
  class Int {
        int i;
        Int(int ii) {
            i = ii;
        }

        Int() {
            i = 0;
        }
        public int hashCode() { return i; }
        public boolean equals(Object o) {
            if( ((Int)o).i == i )
                return true;
            else
                return false;
        }
    }

    /**
     * Shared lookup key whose value is overwritten before each probe; it must never be stored as a
     * map key.
     */
    Int reuseInt = new Int();

    private HashMap edgeHashMap;
    private HashMap faceHashMap;
    private boolean isValid0 = false;            // cache was last validated at level 0
    private boolean isValid1 = false;            // cache was last validated at level 0 and 1
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    private RTree edgeRTree;
    private RTree faceRTree;

    private int srid = -1;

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
            f = getFace(-1);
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
                if ( level != 0 && f.id != -1 && !pointInFace(n.coord, f, false) )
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
           if ( e.traceCount < 1 )
              throw new TopoValidationException
              ("Edge "+e.id+
               " is not on the boundary of one or two of the faces it links");
           // The universe face is skipped in the trace, so an edge with -1 on one side is counted
           // exactly once; an edge between two ordinary faces must be counted twice.
           if ( e.boundedFaceL == -1 || e.boundedFaceR == -1 ) {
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
              it = (Iterator)list.iterator();
        } else
              it = (Iterator)getEdgeIterator();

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
              reuseInt.i = -1;
              // getFace(-1) is called only after the key is found, so a missing universe face is
              // not looked up.
              if ( faceHashMap.containsKey(reuseInt) )
                 list.add(getFace(-1));
              it = list.iterator();
        } else
            it = (Iterator) getFaceIterator();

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
            if ( f.id != -1 && pointInFace(p, f, false) ) {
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
        if (f.id == -1) {
            if (outerOnly)
                return true;
            else
               // point outside all faces ?
               if ( getContainingFace(p) == -1 )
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

    private int nextEdgeID = 1;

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
}
