package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Keeps optional R-tree indexes for edges and faces, plus sets of added and changed primitives.
 * moveNode validates the whole move first, then updates coordinates, indexes, face MBRs and the
 * face membership of isolated primitives.
 */
public class TopoPrimitivesMap 
{
  private RTree edgeRTree, faceRTree;                        // indexes
  /**
   * When true, the matching R-tree is kept in step with every geometry change.
   */
  private boolean areEdgesIndexed, areFacesIndexed;          // indication that indexes are maintained
  /**
   * A primitive in an added set is not also put into the matching changed set.
   */
  private HashSet edgeChangedList, edgeAddedList;
  private HashSet nodeChangedList, nodeAddedList;
  private HashSet faceChangedList, faceAddedList;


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
        if ( faceStar[k] == -1 )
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
        listAdd(faceChangedList, getFace(-1));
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
          if ( faceStar[i] == -1 )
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
          if ( faceStar[j] == -1 )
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
          n.containFace = -1;
          f = getFace(-1);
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
          if ( faceStar[j] == -1 )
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
          f = getFace(-1);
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

} // class
