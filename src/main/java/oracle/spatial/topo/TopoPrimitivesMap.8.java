package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Cache of the topology primitives (nodes, edges and faces) that keeps
 * track of added and changed primitives.
 */
public class TopoPrimitivesMap
{
  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet nodeChangedList;
  private HashSet nodeAddedList;
  private HashSet faceChangedList;
  private HashSet faceAddedList;
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree;
  private RTree faceRTree;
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
      if (fL.id == -1 || fR.id == -1) {
        if (movedNodeListL.isEmpty() == false || movedNodeListR.isEmpty() == false ||
            movedEdgeListL.isEmpty() == false || movedEdgeListR.isEmpty() == false) {
          if (faceChangedList.contains(getFace(-1)) == false) {
            listAdd(faceChangedList, getFace(-1));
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
      if (faceAddedList.contains(fL) == false && e.boundedFaceL != -1) {
        if (listAdd(faceChangedList, fL) == true) {
          affectedListFL = 2;
        }
      }
      int affectedListFR;
      affectedListFR = 0;
      if (faceAddedList.contains(fR) == false && e.boundedFaceR != -1) {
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
        if (face != -1) {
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
}
