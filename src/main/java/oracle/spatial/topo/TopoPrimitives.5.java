package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

public class TopoPrimitives {

  // For user-level undo/redo call undoableEditHappened
  private UndoManager um = null;
  /**
   * A geometry is accepted only if its SRID equals this value exactly.
   */
  private int srid =-1;

  /**
   * An entity in an Added set is not also entered in the matching Changed set.
   */
  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet nodeChangedList;
  private HashSet nodeAddedList;
  private HashSet faceChangedList;
  private HashSet faceAddedList;

  /**
   * The R-trees are consulted and updated only while these flags are set.
   */
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;

  private RTree edgeRTree;
  private RTree faceRTree;

  private TopologyModel topoModel = null;
  private ArrayList<TopoFaceSplitInfo> faceSplitInfo =  new ArrayList<TopoFaceSplitInfo>();

  public int addLoop(int nodeID, Point2DD coords[])
    throws TopoEntityNotFoundException, InvalidTopoOperationException {
    // Public callers always get the self-intersection and edge-intersection checks.
    return addLoop(nodeID, coords, true);
  }

  private int addLoop(int nodeID, Point2DD coords[], boolean doIntersections)
    throws TopoEntityNotFoundException, InvalidTopoOperationException {
    try {

      // check validity of coordinate array
      if (coords.length < 4) {
          // A closed loop repeats its first point as its last, so 4 coordinates give at least
          // three distinct points.
          throw new InvalidTopoOperationException("Added loop must have at " +
                                                  "least 4 coordinates");
      }
      Node n;
      // if node passed is not existent at all
      // subsequent calls will throw TopoEntityNotFoundException
      try {
        n = getNode(nodeID);
      } catch (TopoEntityNotFoundException tnf) {
        // A missing node is reported as an invalid operation rather than as not found.
        throw new InvalidTopoOperationException("addLoop called with a node " +
                                                "ID that does not exist");
      }
      // must be same nodeID at start and end of coordinate array
      if (!n.coord.equals(coords[0]) ||
          !n.coord.equals(coords[coords.length - 1])) {
          throw new InvalidTopoOperationException("Coordinates passed to " +
                                                  "addLoop do not match " +
                                                  "node " + nodeID + " at " +
                                                  "endpoints");
      }

      // mbrD holds one row per axis, x then y, each with the values from the two corners. The same
      // box goes to the R-tree search and to addEntry.
      Point2DD[] mbr = new Point2DD[2]; // mbr
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();
      CompGeom.computeMBR(coords, mbr);
      double[][] mbrD = new double[2][2];
      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;

      if (doIntersections) {
// check self-intersection
        // must do this before addEntry of new loop
        // to AVOID comparing with self
        if (CompGeom.lineStringSelfIntersects(coords, true)) {
            throw new InvalidTopoOperationException(" Added loop has a " +
                                                    "self-intersection");
        }

      // check intersection with existing edges
      // but only if there are edges in the system!

        ArrayList aL = new ArrayList(6); // doubt there will be many intersections
        //if there are intersections, search returns list of them
        // otherwise the list is unchanged
        if (areEdgesIndexed && edgeRTree.search(mbrD, aL)) {
          for (int i = 0; i < aL.size(); i++) {
            Edge eR = (Edge)aL.get(i);
            if (eR.intersects(coords, true)) { // lines have intersections
              throw new InvalidTopoOperationException("add loop coordinate " +
                                                      "string has an " +
                                                      "intersection with " +
                                                      "another edge");
            }
          }
        }
      }


      boolean innerContext = false;
      boolean outerContext = false;
      int newFace = newFaceID();
      Face newF = getFace(newFace);
      newF.mbr = mbr;

      int edgeSeqS[] = new int[2],
          edgeSeqE[] = new int[2];
      int face;

      // faceInto reports the face entered by the loop's first segment and fills edgeSeqS with the
      // two edges at the node on either side of that direction. The last segment must enter the
      // same face, or the loop would span two faces.
      face = faceInto(n, coords[1], edgeSeqS);
      if (face != faceInto(n, coords[coords.length - 2], edgeSeqE)) {
        throw new InvalidTopoOperationException("addLoop terminates in " +
                                                "different faces");
      }

      Face f = getFace(face);
      // check that there are not isolated nodes in the same island
      // does not check for islands within
      for (int i = 0; i < f.islandNodes.length; i++) {
        // The loop's own node is allowed on the loop; any other isolated node on a vertex or
        // segment is rejected.
        if (f.islandNodes[i] == nodeID)
          continue;
        Node nI;
        try {
          nI = getNode(f.islandNodes[i]);
        } catch (TopoEntityNotFoundException it) {
            continue;
        }
        for (int j = 0; j < coords.length - 1; j++) {
          if (nI.coord.equals(coords[j]) ||
              CompGeom.onLine(nI.coord, coords[j], coords[j + 1]))
          {
              throw new InvalidTopoOperationException("Add loop coordinates would overlap isolated node ID " + nI.id);
          }
        }
      }

      Node nT = null;
      Edge eT = null;

      // Orientation decides which side faces the new face. For a clockwise loop the interior is on
      // the right (newF uses -edge) and f is on the left; counter-clockwise is the mirror image.
      boolean isClockwise = CompGeom.isClockwise(coords);

      // modify old data structures.
      int edge;
      IntArrayList islNodeMovedList, islEdgeMovedList, islDummyList;
      boolean islandsChanged = false;

      // Index entries are added only after the intersection checks, so the search never sees the
      // new loop.
      if (areFacesIndexed) faceRTree.addEntry(mbrD, newF);

      // This either changes the current face or adds an island

      edge = newEdgeID();
      Edge e = getEdge(edge);

      if (areEdgesIndexed) edgeRTree.addEntry(mbrD, e);

      // A non-zero containFace marks an isolated node. The loop becomes a new island ring of that
      // face, linked only to itself on both sides.
      if (n.containFace != 0) {
          // Isolated node, i.e. not connected to anything so just extend the
          // face's island edges
          Node backupN = null;
          Face backupF = null;
          // for update record
          int affectedList;
          face = n.containFace;

          // 2 only when this call newly put n into nodeChangedList. A node already in
          // nodeAddedList is not tracked as changed.
          affectedList = 0;
          if(! nodeAddedList.contains(n) && listAdd(nodeChangedList, n)) {
            affectedList = 2;
          }
          f = getFace(face);
          if (um != null) {
            backupN = cloneNode(n);
            backupF = cloneFace(f);
          }
          // Once an edge is attached the node is no longer isolated, so it leaves the face's
          // island nodes.
          n.containFace = 0; // no longer contain faces
          // Set starting edge - just pick up first
          n.startEdge = edge;
          f.trimIslandNodes(nodeID);
          f.extendIslandEdges(isClockwise ? edge : -edge);

          if (um != null) {
              um.undoableEditHappened(new UndoableEditEvent(this,
                                   new TopoUndoableEdit(3,
                                                        n, backupN, affectedList)));
              um.undoableEditHappened(new UndoableEditEvent(this,
                                   new TopoUndoableEdit(3,
                                                        f, backupF, 0)));
          }

          e.nextEdgeL = edge;
          e.prevEdgeL = edge;
          e.nextEdgeR = -edge;
          e.prevEdgeR = -edge;

      }
      else {
        // this is a complicated block of code
        // that involves the original nodes incident edges neigbouring the loop
        // and then possibly having to modify all other edges incident to the node

        // find the face boundary or island that passes through the node
        Face backupFace = null;
        outer:
        for ( int i = -1; i < f.islandEdges.length; i++) {

            // Face -1 has no boundary ring, so for it only the island rings are searched (i starts
            // at -1 for the boundary).
            if (face == -1 && i == -1)
              continue;

            int edgeS;
            // Walk each ring by signed edge ID. A positive ID follows the left side (nextEdgeL)
            // and a negative one the right side (nextEdgeR), until it returns to the starting
            // edge.
            int edgeT = edgeS = i < 0 ? f.boundaryEdge : f.islandEdges[i];
            do {
              try {
                eT = getEdge(edgeT);
              } catch (TopoEntityNotFoundException tn) {
              }
              // This is the node the directed edge arrives at. A match means this ring passes
              // through the loop's node, so the loop is spliced into this ring below.
              int nodeT = edgeT > 0 ? eT.endNode : eT.originNode;
              if (nodeT == nodeID) {
                  // only need to clone if making a change
                  if(um != null) backupFace = cloneFace(f);
                  if (i < 0) {
                    // The ring's reference edge becomes the new loop, signed so that the side
                    // facing f is traversed. The spliced loop is then part of the same ring.
                    f.boundaryEdge = isClockwise ? edge : -edge;
                  } else {
                    f.islandEdges[i] = isClockwise ? edge : -edge;
                  }
                  if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3,
                                                            f, backupFace, 0)));
                  break outer;
              }
              edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
            }
            while (edgeT != edgeS);
        }
        // Signed star of the node: a positive entry starts at the node, so its second coordinate
        // is next to it. Otherwise the second-to-last coordinate is.
        int[] nodeStar = getNodeStar(nodeID);
        // are any points of interest?
        for (int i = 0; i < nodeStar.length; i++) {
            eT = getEdge(nodeStar[i]);
            Point2DD p = nodeStar[i] > 0 ? eT.coords[1] : eT.coords[eT.coords.length-2];
            // Tests the first point of each incident edge against the loop. It records whether any
            // edge leaves outside (outerContext) or inside (innerContext), and stops once both are
            // seen.
            boolean inside = CompGeom.incPointInPolygon(p, coords, false);

            if (!outerContext) {
                if (!inside) {
                  outerContext = true;
                  if (innerContext) {
                    break;
                  }
                }
            }

            if (!innerContext) {
                if (inside) {
                  innerContext = true;
                  if (outerContext) {
                    break;
                  }
                }
            }
        }
        // assumption is that old and new edge arrays are same
        Edge eS0 = getEdge(edgeSeqS[0]);
        Edge eS1 = getEdge(edgeSeqS[1]);
        Edge eE0 = getEdge(edgeSeqE[0]);
        Edge eE1 = getEdge(edgeSeqE[1]);

        Edge backupES0=null, backupES1=null, backupEE0=null, backupEE1=null;
        // On the outward side the loop is spliced between edgeSeqS[0] and edgeSeqE[1], and on the
        // inward side between edgeSeqS[1] and edgeSeqE[0]. A side with no incident edge closes on
        // the loop itself.
        if (isClockwise) {
            // With no incident edge outside, the outer ring of the loop is just the loop.
            if (!outerContext) {
                e.nextEdgeL = edge;
                e.prevEdgeL = edge;
            }
            else {
                if(um != null) {
                  backupES0 = cloneEdge(eS0);
                  backupEE1 = cloneEdge(eE1);
                }
                e.nextEdgeL = edgeSeqE[1];
                e.prevEdgeL = -edgeSeqS[0];

                if (edgeSeqS[0] > 0) eS0.nextEdgeR = edge;
                else eS0.nextEdgeL = edge;

                if (edgeSeqE[1] > 0) eE1.prevEdgeL = edge;
                else eE1.prevEdgeR = edge;

                if (um != null) {
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eS0, backupES0, 0)));
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eE1, backupEE1, 0)));
                }
          }

          // With no incident edge inside, the inner ring of the loop is just the loop.
          if (!innerContext) {
              e.nextEdgeR = -edge;
              e.prevEdgeR = -edge;
          }
          else {
              if(um != null) {
                backupES1 = cloneEdge(eS1);
                backupEE0 = cloneEdge(eE0);
              }

              // previous is negative old as its on the other side
              e.nextEdgeR = edgeSeqS[1];
              e.prevEdgeR = -edgeSeqE[0];
              // Need to Set - endpoints are nodes
              if (edgeSeqS[1] > 0) eS1.prevEdgeL = -edge;
              else eS1.prevEdgeR = -edge;

              if (edgeSeqE[0] > 0) eE0.nextEdgeR = -edge;
              else eE0.nextEdgeL = -edge;

              if (um != null) {
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eS1, backupES1, 0)));
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eE0, backupEE0, 0)));
              }
          }
        }
        else {
            // Same as the clockwise case with left and right swapped, since the interior is now on
            // the left.
            if (!outerContext) {
                e.nextEdgeR = -edge;
                e.prevEdgeR = -edge;
            }
            else {
                if(um != null) {
                  backupES1 = cloneEdge(eS1);
                  backupEE0 = cloneEdge(eE0);
                }

                e.nextEdgeR = edgeSeqS[1];
                e.prevEdgeR = -edgeSeqE[0];

                if (edgeSeqE[0] > 0) eE0.nextEdgeR = -edge;
                else eE0.nextEdgeL = -edge;

                if (edgeSeqS[1] > 0) eS1.prevEdgeL = -edge;
                else eS1.prevEdgeR = -edge;

                if (um != null) {
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eS1, backupES1, 0)));
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eE0, backupEE0, 0)));
                }
            }

            if (!innerContext) {
                e.nextEdgeL = edge;
                e.prevEdgeL = edge;
            } else {
                if(um != null) {
                  backupES0 = cloneEdge(eS0);
                  backupEE1 = cloneEdge(eE1);
                }

                e.nextEdgeL = edgeSeqE[1];
                e.prevEdgeL = -edgeSeqS[0];

                if (edgeSeqS[0] > 0) eS0.nextEdgeR = edge;
                else eS0.nextEdgeL = edge;

                if (edgeSeqE[1] > 0) eE1.prevEdgeL = edge;
                else eE1.prevEdgeR = edge;

                if (um != null) {
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eS0, backupES0, 0)));
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eE1, backupEE1, 0)));
                }
            }
        }

        // Only with an edge outside were neighbour edges relinked on f's side, so only then are
        // they recorded as changed.
        if (outerContext) {
              Edge eS = isClockwise ? eS0 : eS1;
              Edge eE = isClockwise ? eE1 : eE0;
              Edge backupES=null, backupEE=null;
              if (um != null) {
                backupES = cloneEdge(eS);
                backupEE = cloneEdge(eE);
              }

              int affectedListES = 0;
              if(! edgeAddedList.contains(eE) && listAdd(edgeChangedList, eE))
                affectedListES = 2;

              int affectedListEE = 0;
              if(! edgeAddedList.contains(eS) && listAdd(edgeChangedList, eS))
                affectedListEE = 2;

              if (um != null) {
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eS, backupES, affectedListES)));
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eE, backupEE, affectedListEE)));
              }
        }
      }

      // Set origin and end nodes
      e.originNode = nodeID;
      // Must be set before the island-edge pass below. That pass skips rings whose reference edge
      // ends at nodeID, which includes the entry now pointing at the new loop.
      e.endNode = nodeID;

      // Set face node of edge is in
      if (isClockwise) {
          // The outer face goes on the outward side; the new face is reached through the inward
          // signed ID.
          e.boundedFaceL = face;
          newF.boundaryEdge = -edge;
      }
      else {
          e.boundedFaceR = face;
          newF.boundaryEdge = edge;
      }

      e.fillCoords(coords);

      islNodeMovedList = new IntArrayList(f.islandNodes.length);
      islEdgeMovedList = new IntArrayList(f.islandEdges.length);
      islDummyList = new IntArrayList(0);

      Node backupN;
      for (int i = 0; i < f.islandNodes.length; i++) {
        backupN = null;
        int nodeT;
        try {
          nT = getNode(nodeT = f.islandNodes[i]);
        } catch (TopoEntityNotFoundException it) {
            continue;
        }
        // Isolated nodes of f lying inside the loop move to the new face.
        if (CompGeom.incPointInPolygon(nT.coord, coords, false)) {
            if(um != null) backupN = cloneNode(nT);
            islandsChanged = true;
            islNodeMovedList.add(nodeT);
            nT.containFace = newFace;
            int affectedListNT = 0;
            if(! nodeAddedList.contains(nT) && listAdd(nodeChangedList, nT))
                affectedListNT = 2;
            if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                                   new TopoUndoableEdit(3,
                                                        nT, backupN, affectedListNT)));
        }
      }
      // Fix up edges
      // Could be a very long edge loop
      for (int i = 0; i < f.islandEdges.length; i++) {
          Edge backupE;
          int edgeT = f.islandEdges[i];
          try {
            eT = getEdge(edgeT);
          } catch (TopoEntityNotFoundException tn) {
          }
          if (eT.endNode != nodeID) {
              // One point decides the whole ring because a ring cannot cross the loop. When
              // intersection checks run, any crossing has already been rejected.
              if (CompGeom.incPointInPolygon(eT.coords[eT.coords.length - 1],
                                             coords, false)) {
                islandsChanged = true;
                islEdgeMovedList.add(edgeT);
                // lift islandEdge and go round.
                do {
                  backupE =null;
                  if(um != null) backupE = cloneEdge(eT);
                  // Each edge of the ring has the side facing f re-assigned to the new face.
                  if (edgeT > 0)  eT.boundedFaceL = newFace;
                  else eT.boundedFaceR = newFace;
                  int affectedListET = 0;
                  if(! edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT))
                    affectedListET = 2;
                  if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3,
                                                            eT, backupE, affectedListET)));

                  edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                  eT = getEdge(edgeT);
                }
                while (edgeT != f.islandEdges[i]);
              }
          }
      }
      Face backupF = null;
      if (um != null) backupF = cloneFace(f);
      // Moved IDs leave f and join newF; the empty list fills the other slot of each call.
      if (islandsChanged) {
        f.adjustIslandNodes(islNodeMovedList, islDummyList);
        f.adjustIslandEdges(islEdgeMovedList, islDummyList);
        newF.adjustIslandNodes(islDummyList, islNodeMovedList);
        newF.adjustIslandEdges(islDummyList, islEdgeMovedList);
      }

      listAdd(edgeAddedList, e); // enforces uniqueness
      listAdd(faceAddedList, newF);

      int affectedListF = 0;
      if (! faceAddedList.contains(f) &&  listAdd(faceChangedList, f))
        affectedListF = 2;

      if (um != null) {
        um.undoableEditHappened(new UndoableEditEvent(this,
                                                      new TopoUndoableEdit(1, e, null, 0)));
        um.undoableEditHappened(new UndoableEditEvent(this,
                                                      new TopoUndoableEdit(1, newF, null, 0)));
        um.undoableEditHappened(new UndoableEditEvent(this,
                                                      new TopoUndoableEdit(3, f, backupF, affectedListF)));
      }

      // reuses eT
      int edgeT;
      // Starting from the loop's inward side, this walk covers the loop and every edge spliced
      // into the inner ring, giving all of them the new face.
      int edgeS = edgeT = isClockwise ? -edge : edge;
      do {
          Edge backupE = null;
          eT = getEdge(edgeT);
          if(um != null) backupE = cloneEdge(eT);
          if (edgeT > 0) eT.boundedFaceL = newFace;
          else eT.boundedFaceR = newFace;
          int affectedListET = 0;
          if(! edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT))
            affectedListET = 2;
          if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                               new TopoUndoableEdit(3,
                                                    eT, backupE, affectedListET)));

          edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
      }
      while (edgeT != edgeS);

      if (topoModel != null)
        topoModel.updateTopoRelation(newFace, 3, "I", face);

      // current face id is always "face" as -ve edges are on the other side
      TopoFaceSplitInfo splitInfo = new TopoFaceSplitInfo(newFace, face);
      faceSplitInfo.add(splitInfo);

      return edge;
    }
    catch(TopoEntityNotFoundException se) {
        throw se;
    }
  }
  /**
   * Adds edge(s) for the line string(s) of a geometry
   * @param geom a JGeometry of type SDO_GTYPE="2002" (linestring) or "2006"
   * (multi-linestring)
   * @return int []
   * @throws InvalidTopoOperationException
   * @throws TopoEntityNotFoundException
   * @throws Exception
   */
  public int[] addLinearGeometry(JGeometry geom)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    int gtype = geom.getType();
    if (gtype != JGeometry.GTYPE_CURVE && gtype != JGeometry.GTYPE_MULTICURVE) {
        throw new InvalidTopoOperationException("addLinearGeometry called " +
                                                "with a geometry that is " +
                                                "not a line string or " +
                                                "multi-linestring");
    }
    if (geom.getSRID() != srid) {
        throw new InvalidTopoOperationException("addLinearGeometry called " +
                                                "with a geometry whose SRID " +
                                                "does not match the " +
                                                "topology");
    }
    int elemInfo[] = geom.getElemInfo();

    // Each element occupies a triplet in elemInfo, so one line string per triplet.
    int numLines = elemInfo.length / 3;

    if (geom.hasCircularArcs()) {
        throw new InvalidTopoOperationException("addLinearGeometry called " +
                                                "with a line string(s) that " +
                                                "contains circular arcs");
    }

    double ordinates[] = geom.getOrdinatesArray();

    int edgeResults[][] = new int[numLines][], edges[];
    Point2DD line[] = null;
    int numEdges = 0;

    for (int i = 0; i < numLines; i++) {
        // elemInfo offsets are 1-based, so subtract 1 to index ordinates.
        int oStartIndex = elemInfo[3 * i] - 1;
        // Two ordinates per point. A line ends two places before the next line's 0-based start.
        // For example, elemInfo {1,2,1, 9,2,1} with 16 ordinates gives line 0 as ordinates 0..6
        // (start 9 - 3 = 6) and line 1 as 8..14.
        int oLastIndex = i == numLines - 1 ? ordinates.length - 2 :
                         elemInfo[3 * (i + 1)] - 3;
        // For (0, 6) this is (6 - 0) / 2 + 1 = 4 points.
        int numCoords = (oLastIndex - oStartIndex) / 2 + 1;
        // Copy coords from ordinate array to coordinate string.
        line = new Point2DD[numCoords];
        for (int j = oStartIndex, jj = 0; j <= oLastIndex; j += 2) {
            line[jj++] = new Point2DD(ordinates[j], ordinates[j + 1]);
        }
        // a closed line string with fewer than 4 points makes no edges
        if (line[0].equals(line[line.length-1]) && line.length < 4) {
          // indicate make no edges
          edgeResults[i] = new int[0];
        }
        else {
          // Edge IDs are kept per line and then flattened in element order.
          edgeResults[i] = addLinearGeometry(line);
        }

        numEdges += edgeResults[i].length;
    }

    edges = new int[numEdges];
    int index = 0;
    for (int i = 0; i < numLines; i++)
      for( int j = 0; j < edgeResults[i].length; j++)
        edges[index++] = edgeResults[i][j];

    return edges;
  }
  public int[] addLinearGeometry(Point2DD[] coords)
      throws InvalidTopoOperationException, TopoEntityNotFoundException,
             Exception {
    return addLinearGeometry(coords, JGeometry.GTYPE_CURVE);
  }
}
