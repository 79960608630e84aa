package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

/**
 * Primitive edit operations on a topology of nodes, edges and faces. Changed and newly added
 * entities are tracked in sets, the R-trees are maintained only when indexing is on, and each
 * change is reported to the undo manager when one is set.
 */
public class TopoPrimitives {
  // undo manager
  private UndoManager um  = null;

  /**
   * An entity already present in an added set is never also recorded in the matching changed set.
   */
  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet nodeChangedList;
  private HashSet nodeAddedList;
  private HashSet faceChangedList;
  private HashSet faceAddedList;

  // indicates whether the edges or faces have been indexed
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;

  private RTree edgeRTree;
  private RTree faceRTree;

  // notified of changed topology relations
  private TopologyModel topoModel  = null;

  /**
   * Move a Node and related edges
   *
   * @param iNode ID of the moved Node
   * @param iEdgesCoords Coords of edges that surround the moved Node
   * @param iMovedIsoNodes OUT
   * @param iMovedIsoEdges OUT
   * @param iMoveIsoTopo whether the move may proceed when iso nodes or edges change face
   */
  public void moveNode(int iNode, Point2DD[][] iEdgesCoords,
                       ArrayList iMovedIsoNodes, ArrayList iMovedIsoEdges,
                       boolean iMoveIsoTopo)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    try {
    // Sign rule for the node star: a positive edge ID starts at iNode, so its coords begin there;
    // a negative ID ends at iNode, so its coords end there.
    int[] nodeStar = getNodeStar(iNode);
    // An isolated node has an empty star.
    if (nodeStar.length == 0)
      throw new InvalidTopoOperationException(
        "Cannot move an isolated node with this method; use moveIsolatedNode()");
    // iEdgesCoords must hold one coordinate string per star entry, in star order, so an edge
    // listed twice needs two strings.
    if (iEdgesCoords.length != nodeStar.length)
      throw new InvalidTopoOperationException("Coordinate array and node star have a different length");

    // Verify that the moved node and its edges will 1) entirely reside w/i an existing face and
    //   2) the incoming edge coords do not self-intersect or intersect any other input edge coords
    // Iterate over the new edges and verify the logical ordering of the node star at iNode does
    //   not change with the new coordinates.  Check for new intersections of input coords with edges in
    //   the RTree
    // Determine whether iso nodes or iso edges are to be moved

    Edge e = null;
    Face f = null;

    Node n0 = null;
    try { n0 = getNode( iNode); }
    catch( TopoEntityNotFoundException tnf) {
      throw new InvalidTopoOperationException("moveNode called with a node ID that does not exist");
    }
    // The new node position is read from the moved end of the first star edge; every other edge is
    // checked against it below.
    Point2DD p0 = new Point2DD( nodeStar[0]>0 ? iEdgesCoords[0][0]
                                              : iEdgesCoords[0][iEdgesCoords[0].length-1]);

    // see that the new node position does not match the old
    if( p0.equals( n0.coord))
      throw new InvalidTopoOperationException("Moved node has not moved");

    // The face star may list the same face more than once, so each loop over it skips repeats.
    int[] faceStar = getNodeFaceStar( iNode);
    boolean found = false;
    boolean isoOnEdge = false;
    for( int i=0, j; i<faceStar.length; i++) {
      // make sure face ID i does not duplicate previous face ID
      boolean dupe = false;
      for( j=0; j<i; j++)
        if( faceStar[j]==faceStar[i]) { dupe = true; break; }
      if( dupe) continue;

      // The new position must lie in at least one of the distinct faces that adjoin the node.
      if( !found && ( pointInFace( p0, (f=getFace( faceStar[i])), false)))
        found = true;

      // verify new move does not over-write an iso node
      for( int l=0, k2; l<f.islandNodes.length; l++) {
        Node n = null;
        try { n= getNode( f.islandNodes[l]); }
        catch( TopoEntityNotFoundException it) { continue; }
        for( j=0; j<nodeStar.length; j++) {
          for( k2=0; k2<iEdgesCoords[j].length-1; k2++)
            if( n.coord.equals( iEdgesCoords[j][k2]) ||
                CompGeom.onLine( n.coord, iEdgesCoords[j][k2], iEdgesCoords[j][k2+1])) {
              isoOnEdge = true; break;
            }
          // A hit on any segment, or on the far end coordinate, rejects the move.
          if( isoOnEdge || n.coord.equals(iEdgesCoords[j][iEdgesCoords[j].length-1]))
            throw new InvalidTopoOperationException(
              "Moved node or adjoining edges would overlap iso node ID "+n.id);
        }
      }
    } // for( i)

    if( !found)
      throw new InvalidTopoOperationException(
        "Node is not moved to a position inside one of the original adjoining faces");

    for( int iEdge=0; iEdge<nodeStar.length; iEdge++) {
      e = getEdge( nodeStar[iEdge]);
      // A loop edge must stay a closed ring, which needs at least 4 coordinates, first equal to
      // last; any other edge needs at least 2.
      if( iEdgesCoords[iEdge].length < ( (e.originNode==e.endNode) ? 4 : 2))
        throw new InvalidTopoOperationException(
          "At least one of the changed edges in the argument array has insufficient coordinates");

      // verify the endnodes of the changed edges are updated
      Point2DD p = nodeStar[iEdge]>0 ? iEdgesCoords[iEdge][0]
                                     : iEdgesCoords[iEdge][iEdgesCoords[iEdge].length-1];
      if( !p.equals(p0))
        throw new InvalidTopoOperationException("Coordinate mismatch at moved end of edges");

      if( e.originNode != e.endNode) {
        // The end away from the moved node must keep its old coordinate.
        if( (nodeStar[iEdge]>0 && ( !e.coords[e.coords.length - 1].equals(
                                          iEdgesCoords[iEdge][iEdgesCoords[iEdge].length-1])))
         || (nodeStar[iEdge]<0 && ( !e.coords[0].equals(iEdgesCoords[iEdge][0]))) )
         throw new InvalidTopoOperationException(
                     "An edge does not maintain the position of the opposite end node");
      } else { // loop edge
        if( !iEdgesCoords[iEdge][iEdgesCoords[iEdge].length - 1]
                                   .equals( iEdgesCoords[iEdge][0]))
           throw new InvalidTopoOperationException(
                     "Attempted move node with attached loop while opening loop");
      }
    }

    // check for intersections of new edge coordinates
    Point2DD[] mbr= { new Point2DD(), new Point2DD()};
    double[][] mbrD = new double[2][2];
    ArrayList aL = new ArrayList(6);
    for( int iEdge=0, k; iEdge<nodeStar.length; iEdge++) {
      e = getEdge( nodeStar[iEdge]);

      // check for self-intersection; a loop edge may close on itself
      if( CompGeom.lineStringSelfIntersects( iEdgesCoords[iEdge],
                                             e.originNode==e.endNode)) {
        throw new InvalidTopoOperationException("Coordinate string self-intersects");
      }

      // check intrsctn of edge i with other node star edges
      for( k=iEdge+1; k<nodeStar.length; k++)
        if( (nodeStar[iEdge] != -( nodeStar[k])) &&
            CompGeom.lineStringsIntersect( iEdgesCoords[iEdge], iEdgesCoords[k], true))
          throw new InvalidTopoOperationException(
                      "Coordinate strings intersect each other");

      // check intrsctn of redefined edge iEdge with other "untouched" edges identified in an
      //   rTree search using the MBR of edge iEdge's coords
      if( areEdgesIndexed) {
        CompGeom.computeMBR( iEdgesCoords[iEdge], mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        edgeRTree.search( mbrD, aL);
        // Star edges still have their old coords in the R-tree, so they are dropped from the hits
        // and tested against the new strings only.
        for( k=0; k<nodeStar.length; k++) {
          Edge eK = getEdge( nodeStar[k]);
          // remove edge objs that are changed due to this pending node move
          int m = aL.indexOf( eK);
          if( m>=0) aL.remove( m);
        }
        for( int i=0; i<aL.size(); i++) {
          Edge eR = (Edge) aL.get( i);
          if( eR.intersects( iEdgesCoords[iEdge], true))
            throw new InvalidTopoOperationException(
              "An edge coordinate string has an intersection with another edge");
        }
      }
    } // for( iEdge)

    Point2DD[] sPts = new Point2DD[3];
    for( int i=0; i<3; i++) sPts[i] = new Point2DD();
    // verify the ordering of the node star at the moved node
    if( nodeStar.length > 2) {
      sPts[1].x = p0.x; sPts[1].y = p0.y;
      for( int i=0, ip1, ip2; i<nodeStar.length; i++) {
        // Cyclic neighbours of entry i; with 3 entries, i=0 gives ip1=2 and ip2=1.
        ip1 = i-1; if( ip1<0) ip1 = nodeStar.length-1;
        ip2 = (i+1) % nodeStar.length;
        if( nodeStar[ip1] > 0) {
          // Index 1, or length-2 for a negative ID, is the vertex next to the node and so gives
          // the edge's direction leaving it.
          sPts[0].x = iEdgesCoords[ip1][1].x; sPts[0].y = iEdgesCoords[ip1][1].y; }
        else {
          sPts[0].x = iEdgesCoords[ip1][iEdgesCoords[ip1].length-2].x;
          sPts[0].y = iEdgesCoords[ip1][iEdgesCoords[ip1].length-2].y;
        }
        if( nodeStar[ip2] > 0) {
          sPts[2].x = iEdgesCoords[ip2][1].x; sPts[2].y = iEdgesCoords[ip2][1].y; }
        else {
          sPts[2].x = iEdgesCoords[ip2][iEdgesCoords[ip2].length-2].x;
          sPts[2].y = iEdgesCoords[ip2][iEdgesCoords[ip2].length-2].y;
        }
        // sPts specify the sector between the neighboring star edges inside which
        //   edge nodeStar[i] must lie
        if( !CompGeom.inSector( (nodeStar[i]>0) ? iEdgesCoords[i][1]
                                        : iEdgesCoords[i][iEdgesCoords[i].length-2], sPts))
          throw new InvalidTopoOperationException(
            "Logical ordering of node star at moved node "+iNode+" does not"+
            " match input geometric ordering");
      } // for( i)
    }

    // verify the node stars at the opposite end nodes are not reordered
    for( int k=0; k<nodeStar.length; k++) {
      e = getEdge( nodeStar[k]);
      Node n = getNode( nodeStar[k]>0 ? e.endNode : e.originNode);
      // The test runs only when the opposite node has other edges, meaning nextEdge is not the
      // reverse of prevEdge at that end.
      if( (nodeStar[k]>0 && (e.nextEdgeL != -e.prevEdgeR)) ||
          (nodeStar[k]<0 && (e.nextEdgeR != -e.prevEdgeL))) {
        sPts[1].x = n.coord.x; sPts[1].y = n.coord.y;
        // The neighbours of edge k at the opposite node bound the sector that the edge's new last
        // segment must stay in.
        int edge1 = nodeStar[k] > 0 ? -e.prevEdgeR : -e.prevEdgeL;
        int edge2 = nodeStar[k] > 0 ?  e.nextEdgeL :  e.nextEdgeR;
        Edge e1 = getEdge( edge1);
        Edge e2 = getEdge( edge2);
        if( edge1 > 0) {
          sPts[0].x = e1.coords[1].x; sPts[0].y = e1.coords[1].y; }
        else {
          sPts[0].x = e1.coords[e1.coords.length-2].x;
          sPts[0].y = e1.coords[e1.coords.length-2].y;
        }
        if( edge2 > 0) {
          sPts[2].x = e2.coords[1].x; sPts[2].y = e2.coords[1].y; }
        else {
          sPts[2].x = e2.coords[e2.coords.length-2].x;
          sPts[2].y = e2.coords[e2.coords.length-2].y;
        }
        if( !CompGeom.inSector( (nodeStar[k]<0) ? iEdgesCoords[k][1]
                                        : iEdgesCoords[k][iEdgesCoords[k].length-2], sPts))
          throw new InvalidTopoOperationException(
                "Move node attempts to reorder node star at node "+n.id);
      }
    }

    // for a 2-node star check that area subtended by curve formed by this edge ring
    //   is like the condition before the move.
    if( (nodeStar.length == 2) && (faceStar[0] != faceStar[1])) {
      double area1 = 0.0, area2 = 0.0;
      int    edge = nodeStar[0];
      try {
        do {
          e = getEdge( edge);
          double incArea1 = e.subtendedArea();
          // Only the two star edges get new coords; every other ring edge keeps its old area in
          // both sums.
          double incArea2 = ( Math.abs(edge) == Math.abs(nodeStar[0])) ?
                   CompGeom.subtendedArea( iEdgesCoords[0]) : incArea1;
          if( Math.abs(edge) != Math.abs(nodeStar[0]) && Math.abs(edge) == Math.abs(nodeStar[1]))
                   incArea2 = CompGeom.subtendedArea( iEdgesCoords[1]);
          // Walking an edge backwards reverses the sign of its area.
          if( edge<0) { incArea1 = -incArea1; incArea2 = -incArea2; }
          area1 += incArea1; area2 += incArea2;
          edge = (edge>0) ? e.nextEdgeL : e.nextEdgeR;
        } while( edge != nodeStar[0]);
        // A negative product means the signs differ, for example 5 * -3 = -15, so the ring would
        // turn inside out.
        if( area1*area2 < 0.0) // mirror image of original
          throw new InvalidTopoOperationException(
            "Move node produces a disallowed mirror image");
      } catch( TopoEntityNotFoundException tenf) {}
    } // 2-node star


    // iMoveIsoTopo is TRUE; topo operatn will proceed even if some iso obj faces move;
    //                       identify incident iso objs for which topology changes with this move
    //   and identify a new containing face for those iso objs
    // iMoveIsoTopo is FALSE; topo operatn will not proceed when some iso obj faces do move;
    //                        return without moving the node
    // Within the iteration over faces adjacent to the moved node, check each of the
    //   iso nodes and iso edges of the face; an iso obj whose inclusion count in the rings
    //   of the changed edges changes parity is moved to the adjoining face that now contains
    //   it, or to the universe face if none does.
    boolean didIsoMove = false;
    boolean universeTouchesNode = false;
    // Counts distinct adjoining faces. An iso object can only change face when at least two
    // distinct faces meet at the node.
    int count = 0;
    for( int k=0; k<faceStar.length; k++) {
      if( faceStar[k]==-1) universeTouchesNode = true;

      // make sure face ID k has not already been checked
      boolean dupe = false;
      for( int j=0; j<k; j++)
        if( faceStar[j]==faceStar[k]) { dupe = true; break; }
      if( dupe) continue;
      else count++;
    }
    // check for iso objs moving only if more than one distinct face adjoins the moved node
    if( count > 1) {
    for( int k=0, j, i, m; k<faceStar.length; k++) {
      // make sure face ID k has not already been checked
      boolean dupe = false;
      for( j=0; j<k; j++)
        if( faceStar[j]==faceStar[k]) { dupe = true; break; }
      if( dupe) continue;

      f = getFace( faceStar[k]);

      // check inclusion of iso node, from original coords, in the original rings, and from
      //   the new coords, in the new rings.
      for( i=0; i<f.islandNodes.length; i++) {
        // Count how many changed rings held the iso node before the move and how many hold it
        // after.
        int countNew = 0, countOld = 0;
        Node n = null;
        try { n= getNode( f.islandNodes[i]); }
        catch( TopoEntityNotFoundException it) { continue ; }
        // for all node star edges, check if edge has face f on one side and if so check whether
        //   iso node is within the old or new ring of coords
        for( j=0; j<nodeStar.length; j++) {
          // skip an edge that occurs twice in the node star
          dupe = false;
          for( m=0; m<j; m++)
            if( Math.abs(nodeStar[m])==Math.abs(nodeStar[j])) { dupe = true; break; }
          if( dupe) continue;

          e = getEdge( nodeStar[j]);
          // Skip edges that have the same face on both sides and edges that do not border face k.
          if( (e.boundedFaceL == e.boundedFaceR) ||
              ((e.boundedFaceL != faceStar[k]) && (e.boundedFaceR != faceStar[k])))
            continue;

          if( CompGeom.incPointInPolygon( n.coord, e.coords, false)) countOld++;
          if( CompGeom.incPointInPolygon( n.coord, iEdgesCoords[j], false)) countNew++;
        }

        // compare old and new inclusion counts; if faces don't match then an iso node topo
        //   has been changed
        int odd1 = Math.abs( countOld-countNew);
        // Parity test: odd1=1 gives odd2=0, so the node changed face; odd1=2 gives odd2=2, so it
        // did not.
        int odd2 = odd1/2;
        odd2 = 2*odd2;
        if( odd1 != odd2) {
          try {
            didIsoMove = true;
            // didIsoMove is set before the add. A null out-list fails only when an iso object
            // would actually move.
            iMovedIsoNodes.add( new Integer( f.islandNodes[i]));
          }
          catch( NullPointerException npe) {
            throw new InvalidTopoOperationException(
              "iso node will move and movedIsoNodes passed null");
          }
        }
      } // for( iso nodes)

      // island cycles that contain one of the changed edges are skipped
      for( i=0; i<f.islandEdges.length; i++) {
        int countNew = 0, countOld = 0;
        Edge eI = null;
        int edgeT = -1;
        try { eI = getEdge( f.islandEdges[i]); }
        catch( TopoEntityNotFoundException tn) { continue; }
        edgeT = f.islandEdges[i];
        // if edgeT is changing edge skip it and get next island edge
        boolean skip = false;
        // Walk the island ring; if it contains any star edge it is skipped, because its own
        // geometry is being reshaped.
        do {
          Edge eT = getEdge( edgeT);
          for( j=0; j<nodeStar.length; j++) {
            if( Math.abs(edgeT) == Math.abs(nodeStar[j])) {
              skip = true;
              break;
            }
          }
          edgeT = edgeT>0 ? eT.nextEdgeL : eT.nextEdgeR;
        } while( (edgeT != f.islandEdges[i]) && !skip );
        if( skip) continue;
        for( j=0; j<nodeStar.length; j++) {
          // skip an edge that occurs twice in the node star
          dupe = false;
          for( m=0; m<j; m++)
            if( Math.abs(nodeStar[m])==Math.abs(nodeStar[j])) { dupe = true; break; }
          if( dupe) continue;

          e = getEdge( nodeStar[j]);
          if( (e.boundedFaceL == e.boundedFaceR) ||
              ((e.boundedFaceL != faceStar[k]) && (e.boundedFaceR != faceStar[k])))
            continue;

          // The first coordinate of the island edge stands for the whole island.
          if( CompGeom.incPointInPolygon( eI.coords[0], e.coords, false)) countOld++;
          if( CompGeom.incPointInPolygon( eI.coords[0], iEdgesCoords[j], false)) countNew++;
        }
        // compare old and new inclusion counts; if faces don't match then an iso edge topo
        //   has been changed
        int odd1 = Math.abs( countOld-countNew);
        int odd2 = odd1/2;
        odd2 = 2*odd2;
        if( odd1 != odd2) {
          try {
            didIsoMove = true;
            iMovedIsoEdges.add( new Integer( f.islandEdges[i]));
          }
          catch( NullPointerException npe) {
            throw new InvalidTopoOperationException(
              "iso edge will move and movedIsoEdges passed null");
          }
        }
      } // for( isoedges)
    } // for( k)
    } // count > 1

    // none of the db state has been changed at this point
    if( didIsoMove && !iMoveIsoTopo) {
      // Only validation has run so far, so returning here leaves the topology unchanged. The
      // out-lists still name the iso objects that would have moved.
      return;
    }

    // The universe face is skipped when MBRs are recomputed, but it may receive iso objects, so it
    // is marked changed here.
    if( didIsoMove && universeTouchesNode) listAdd( faceChangedList, getFace( -1));

    Node backupNode = null;
    // The clone must be taken before any mutation so that the undo edit holds the prior state.
    if( um != null) backupNode = cloneNode( n0);

    // From here on the topology is modified.
    n0.coord = p0;

    // affectedList is 2 only when this call newly put the entity into a changed set, and 0
    // otherwise.
    int affectedList = 0;
    if( !nodeAddedList.contains( n0))
      if( listAdd( nodeChangedList, n0)) affectedList = 2;
    if( um!=null )
      um.undoableEditHappened( new UndoableEditEvent(
         this, new TopoUndoableEdit( 3,
         n0, backupNode, affectedList)));

    for( int i=0, j; i<nodeStar.length; i++) {
      // exclude double-visiting of a pendant edge
      boolean dupe = false;
      // Each physical edge is updated once, even if it appears twice in the star.
      for( j=0; j<i; j++)
        if( Math.abs( nodeStar[i]) == Math.abs(nodeStar[j])) { dupe = true; break; }
      if( dupe) continue;

      e = getEdge( nodeStar[i]);

      Edge backupEdge = null;
      if( um != null) backupEdge = cloneEdge( e);

      // update all edge coordinates; be sure to update edge coords on R-Tree entry
      if( areEdgesIndexed) {
        e.computeMBR( mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        // The R-tree entry is removed under its old MBR before the coords change, then added again
        // under the new MBR.
        edgeRTree.removeEntry( mbrD, e);
      }
      e.coords = new Point2DD[iEdgesCoords[i].length];
      for( j=0; j<iEdgesCoords[i].length; j++) {
        // Points are copied, so later changes to the caller's array do not reach the edge.
        e.coords[j] = new Point2DD( iEdgesCoords[i][j]);
      }
      if( areEdgesIndexed) {
        e.computeMBR( mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        edgeRTree.addEntry( mbrD, e);
      }
      affectedList = 0;
      if( !edgeAddedList.contains( e))
        if( listAdd( edgeChangedList, e)) affectedList = 2;
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          e, backupEdge, affectedList)));
    } // for( i on node star)

    for( int i=0; i<faceStar.length; i++) {
      Face backupFace = null;

      // make sure face ID i has not already been checked
      boolean dupe = false;
      for( int j=0; j<i; j++)
        if( faceStar[j]==faceStar[i]) { dupe = true; break; }
      if( !dupe) {
        // The universe face (-1) has no boundary MBR to recompute.
        if( faceStar[i] == -1) continue;
        f = getFace( faceStar[i]);

        if( um != null) backupFace = cloneFace( f);

        if( areFacesIndexed) {
          mbrD[0][0]= f.mbr[0].x; mbrD[0][1]= f.mbr[1].x;
          mbrD[1][0]= f.mbr[0].y; mbrD[1][1]= f.mbr[1].y;
          faceRTree.removeEntry( mbrD, f);
        }

        // calculate the face MBR based on the new edges
        int edge = f.boundaryEdge;
        e = getEdge( edge);
        // The MBR starts from one boundary point and grows to cover every edge on the boundary
        // walk.
        f.mbr = new Point2DD[] { new Point2DD(e.coords[0]), new Point2DD(e.coords[0])};
        do {
          e = getEdge( edge);
          e.computeMBR( mbr);
          CompGeom.augmentMBR( mbr, f.mbr);
          edge = edge > 0 ? e.nextEdgeL : e.nextEdgeR;
        } while( edge != f.boundaryEdge);

        if( areFacesIndexed) {
          mbrD[0][0]= f.mbr[0].x; mbrD[0][1]= f.mbr[1].x;
          mbrD[1][0]= f.mbr[0].y; mbrD[1][1]= f.mbr[1].y;
          faceRTree.addEntry( mbrD, f);
        }
      }

      affectedList = 0;
      if( !faceAddedList.contains( f))
        if( listAdd( faceChangedList, f)) affectedList = 2;
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          f, backupFace, affectedList)));
    }

    // With no iso moves only the node relation is reported.
    if( !didIsoMove) {
      if( topoModel != null)
        topoModel.updateTopoRelation( iNode, 1, "C",
                                      iNode);
      return;
    }

    ///////////////////////////////////////////////////////////////////////////
    // reassign the moved iso nodes to their new containing faces
    for( int i=0, node, j, k; i<iMovedIsoNodes.size(); i++) {
      Node n = null;
      Face backupFace = null;
      Node currNode = null;
      n = getNode( (node= ((Integer) (iMovedIsoNodes.get(i))).intValue()));

      // retrieve old containing face and remove the node ID from the iso node list
      f = getFace( n.containFace);

      if( um != null) {
        backupFace = cloneFace( f);
        currNode = cloneNode( n);
      }

      // The iso node is first removed from its old face. It then goes to the first distinct,
      // non-universe adjoining face that holds it, or else to the universe face.
      f.trimIslandNodes( node);
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          f, backupFace, 0)));

      // check for the point being inside one of the adjoining faces
      found = false;
      for( j=0; j<faceStar.length; j++) {
        // skip a face that occurs twice in the face star
        boolean dupe = false;
        for( k=0; k<j; k++)
          if( faceStar[k] == faceStar[j]) { dupe = true; break; }
        if( dupe) continue;
        if( faceStar[j]==-1) continue;
        f = getFace( faceStar[j]);

        if( pointInFace( n.coord, f, true)) {
          found = true;
          break;
        }
      }

      // if the iso node is now "in" another face add it to the list of the face
      //   in which it resides
      if( found) {
        if( um != null) backupFace = cloneFace( f);
        n.containFace = f.id;
        f.extendIslandNodes( node);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }
      else { // insert node ID into universe face's iso node list
        n.containFace = -1;
        f = getFace( -1);
        if( um != null) backupFace = cloneFace( f);
        f.extendIslandNodes( node);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }

      affectedList = 0;
      if( !nodeAddedList.contains( n))
        if( listAdd( nodeChangedList, n)) affectedList = 2;
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          n, currNode, affectedList)));

    } // for( movedIsoNodes)

    for( int i=0, edge; i<iMovedIsoEdges.size(); i++) {
      Face backupFace = null;
      Edge backupEdge = null;
      e = getEdge( (edge= ((Integer) (iMovedIsoEdges.get(i))).intValue()));
      // A positive ID takes the face on the left, a negative ID the face on the right.
      f = getFace( edge>0 ? e.boundedFaceL : e.boundedFaceR);
      if( um != null) backupFace = cloneFace( f);

      f.trimIslandEdges( edge);
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          f, backupFace, 0)));

      // check the new iso edge coord for inclusion in one of the surrounding faces
      found = false;
      for( int j=0, k; j<faceStar.length; j++) {
        // skip a face that occurs twice in the face star
        boolean dupe = false;
        for( k=0; k<j; k++)
          if( faceStar[k] == faceStar[j]) { dupe = true; break; }
        if( dupe) continue;
        if( faceStar[j]==-1) continue;
        f = getFace( faceStar[j]);
        if( pointInFace( e.coords[0], f, true)) {
          found = true;
          break;
        }
      }

      // if the iso edge is now "in" another face add it to the list of the face
      //   to which it now belongs
      if( found) {
        if( um != null) backupFace = cloneFace( f);
        f.extendIslandEdges( edge);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }
      else { // insert edge ID into universe face's iso edge list
        f = getFace( -1);
        if( um != null) backupFace = cloneFace( f);
        f.extendIslandEdges( edge);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }

      // set ptrs of all edges around the edge ring to new face
      for( int edgeT = edge;;) {
        e = getEdge( edgeT);
        if( um != null) backupEdge = cloneEdge( e);
        if( edgeT>0) e.boundedFaceL = f.id;
        else e.boundedFaceR = f.id;
        affectedList = 0;
        if( !edgeAddedList.contains( e))
          if( listAdd( edgeChangedList, e)) affectedList = 2;
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            e, backupEdge, 2)));
        edgeT = edgeT > 0 ? e.nextEdgeL : e.nextEdgeR;
        if( edgeT == edge) break;
      }
    } // for( iMovedIsoEdges)
    ///////////////////////////////////////////////////////////////////////////

    if( topoModel != null)
      topoModel.updateTopoRelation( iNode, 1, "C",
                                    iNode);
    }
    catch( InvalidTopoOperationException se) { throw se; }
  }

}
