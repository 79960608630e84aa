package oracle.spatial.topo;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

public class TopoPrimitives {

  private UndoManager  um = null;

  Int reuseInt = new Int();
  private HashMap  edgeHashMap;
  private HashMap  nodeHashMap;

  // these lists of Edges, Nodes, Faces are used to record and possibly undo changes made
  // newly added Edges, Nodes and Faces are both in the total list and the ...AddedList
  // a deleted edge is removed from the total EdgeHashMap and added to the ...DeletedList
  private HashSet  edgeChangedList;
  private HashSet  edgeAddedList;
  private HashSet  edgeDeletedList;

  private HashSet  nodeChangedList;
  private HashSet  nodeAddedList;
  private HashSet  nodeDeletedList;

  private HashSet  faceChangedList;
  private HashSet  faceAddedList;

  private boolean  areEdgesIndexed = false;
  private RTree    edgeRTree;
  private TopologyModel topoModel = null;

  /**
   * Removes a node that is isolated or joins exactly two distinct edges, merging those edges into
   * the start edge. A dangling node, a node on a self-loop, or a node with three or more edges is
   * rejected. Every change is recorded in the changed, added and deleted lists and, when an undo
   * manager is set, as an undoable edit.
   */
  public void removeNode(int nodeID) throws InvalidTopoOperationException, TopoEntityNotFoundException {
    Node n;

    try {
      n = getNode(nodeID);
    } catch (TopoEntityNotFoundException tnf) {
      // Only a missing node becomes an invalid operation; a missing edge, face or node found later
      // still propagates as TopoEntityNotFoundException.
      throw new InvalidTopoOperationException("removeNode called with a node ID that does not exist");
    }
    try {
      // first disallow removing a Node that has a relation to a feature
      if (topoModel != null) {
        try {
          boolean hasFeatures = topoModel.hasRelationsForTopologyPrimitive(nodeID, 1);
          if (hasFeatures) {
            throw new InvalidTopoOperationException("Node ID " + nodeID +  " has assigned feature(s) and cannot be removed");
          }
        } catch (Exception ex) { // in case select fails
          // This catch also rewraps the InvalidTopoOperationException thrown just above, so only
          // its message survives.
          throw new InvalidTopoOperationException(ex.getMessage());
        }
      }

      if (n.startEdge == 0) {  // isolated node
        Face backupF = null;   // need clone for undo of membership change
        Face ff;
        ff = getFace(n.containFace);
        if (um != null) backupF = cloneFace(ff);
        int  affectedList = 0;
        if (!faceChangedList.contains(ff) && !faceAddedList.contains(ff)) {
          listAdd(faceChangedList, ff);
          affectedList = 2;
        }
        ff.trimIslandNodes(nodeID); // consume this isolated node
        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   ff, backupF, affectedList)));
        }
      } else {
        Edge e = getEdge(n.startEdge);
        // The sign of startEdge selects which next pointer walks around this node. Node degree
        // follows from the walk: back to startEdge means one edge, -startEdge means a loop, and
        // two steps back to startEdge means exactly two edges.
        int nextEdge = (n.startEdge > 0) ? e.nextEdgeR : e.nextEdgeL;

        if (nextEdge == n.startEdge) {
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID + " which bounds a single edge");
        }
        if (nextEdge == -n.startEdge) {
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID + " which is in a loop");
        }
        Edge eN = getEdge(nextEdge);
        int nextnextEdge = (nextEdge > 0) ? eN.nextEdgeR : eN.nextEdgeL;
        if (nextnextEdge !=  n.startEdge) {
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID + " which bounds 3 or more edges");
        }

        // now disallow removing Node that would merge 2 edges with mismatched features
        if (topoModel != null) {
          try {
            boolean hasMismatch = topoModel.edgesHaveMismatchOfFeatures(e.id, eN.id);
            if (hasMismatch) {
              throw new InvalidTopoOperationException("Node ID " + nodeID +  " has mismatched lineal features " +
                                                      "on each side and can't be removed");
            }
          } catch (Exception ex) { // in case select fails
            throw new InvalidTopoOperationException(ex.getMessage());
          }
        }

      int  face = eN.boundedFaceR;
      Face f = getFace(eN.boundedFaceL);
      Face backupF = null;
      if (um != null) backupF = cloneFace(f);
      // eN is about to disappear, so whichever face names it, as boundary edge or island edge,
      // must be repointed to the kept edge with the sign matched to eN's direction.
      if (java.lang.Math.abs(f.boundaryEdge) !=
          java.lang.Math.abs(nextEdge)) {

        for (int i = 0; i < f.islandEdges.length; i++) {
          if (java.lang.Math.abs(f.islandEdges[i]) == java.lang.Math.abs(nextEdge)) {
            int affectedList = 0;
            if (!faceAddedList.contains(f)) {
              if (listAdd(faceChangedList, f)) affectedList = 2;
            }
            f.islandEdges[i] = (nextEdge > 0) ? -n.startEdge : n.startEdge;

            if (um != null) {
              um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                       f, backupF, affectedList)));
            }
            break;
          }
        }
      } else { // removed edge is the boundary edge of f
        int  affectedList = 0;
        if (!faceAddedList.contains(f)) {
          if (listAdd(faceChangedList, f)) affectedList = 2;
        }

        f.boundaryEdge = (nextEdge > 0) ? -n.startEdge : n.startEdge;

        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   f, backupF, affectedList)));
        }
      }

      // The face on the other side gets the opposite sign, since it sees the kept edge reversed.
      if (eN.boundedFaceR != eN.boundedFaceL) { // also update the face on the other side
        f = getFace(eN.boundedFaceR);
        if (um != null) backupF = cloneFace(f);

        if (java.lang.Math.abs(f.boundaryEdge) !=
            java.lang.Math.abs(nextEdge)) {

          for (int i = 0; i < f.islandEdges.length; i++) {
            if (java.lang.Math.abs(f.islandEdges[i]) == java.lang.Math.abs(nextEdge)) {
              int  affectedList = 0;
              if (!faceAddedList.contains(f)) {
                if (listAdd(faceChangedList, f)) affectedList = 2;
              }
              f.islandEdges[i] = (nextEdge > 0) ? n.startEdge : -n.startEdge;

              if (um != null) {
                um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                         f, backupF, affectedList)));
              }
              break;
            }
          }
        } else { // removed edge is the boundary edge of f
          int  affectedList = 0;
          if (!faceAddedList.contains(f)) {
            if (listAdd(faceChangedList, f)) affectedList = 2;
          }

          f.boundaryEdge = (nextEdge > 0) ? n.startEdge : -n.startEdge;

          if (um != null) {
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                     f, backupF, affectedList)));
          }
        }
      }

      // in RTree index, delete 2 edges being merged, later add back the merged one
      Point2DD[] mbr = new Point2DD[2];
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();
      double[][] mbrD = new double[2][2];
      // Entries must be removed with the MBR they were stored under, so this runs before e's
      // coordinates and nodes change. Row 0 of mbrD holds the two x values, row 1 the two y
      // values.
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

        // manage start/end nodes: the far node of eN gets the kept edge as startEdge
        Node n1 = null;
        Edge e1 = null, e2 = null;
        Node backupN1 = null;
        Edge backupEdge = null, backupE1 = null, backupE2 = null;
        boolean haveEndEdges = true;
        // Each backup is cloned before its object is mutated so that undo restores the prior
        // state.
        if (um != null) backupEdge = cloneEdge(e);
        if (n.startEdge > 0) { // originNode will be removed
          if (nextEdge > 0) {
            e.originNode = eN.endNode;
            n1 = getNode(eN.endNode);
            if (um != null) backupN1 = cloneNode(n1);
            // The far node of eN now starts at the kept edge, because eN will no longer exist.
            n1.startEdge = n.startEdge;
            // If eN's next edge at its far end is eN itself reversed, no other edge meets there,
            // and the kept edge closes onto itself instead of splicing into e1 and e2.
            if (eN.nextEdgeL == -nextEdge) {
              haveEndEdges = false;
              e.prevEdgeL = -n.startEdge;
              e.nextEdgeR = n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              // Splice the kept edge into the far node's edge ring: e1 takes eN's place after e,
              // and e2 takes eN's place before e.
              e.nextEdgeR = eN.nextEdgeL;
              e1 = getEdge(eN.nextEdgeL);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeL > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeL = eN.prevEdgeR;
              e2 = getEdge(eN.prevEdgeR);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeR > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          } else {
            e.originNode = eN.originNode;
            n1 = getNode(eN.originNode);
            if (um != null) backupN1 = cloneNode(n1);
            n1.startEdge = n.startEdge;
            if (eN.nextEdgeR == -nextEdge) {
              haveEndEdges = false;
              e.prevEdgeL = -n.startEdge;
              e.nextEdgeR = n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              e.nextEdgeR = eN.nextEdgeR;
              e1 = getEdge(eN.nextEdgeR);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeR > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeL = eN.prevEdgeL;
              e2 = getEdge(eN.prevEdgeL);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeL > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          }
        } else {    // endNode is to be removed
          if (nextEdge > 0) {
            e.endNode = eN.endNode;
            n1 = getNode(eN.endNode);
            if (um != null) backupN1 = cloneNode(n1);
            n1.startEdge = n.startEdge;
            if (eN.nextEdgeL == -nextEdge) {
              haveEndEdges = false;
              e.nextEdgeL = n.startEdge;
              e.prevEdgeR = -n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              e.nextEdgeL = eN.nextEdgeL;
              e1 = getEdge(eN.nextEdgeL);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeL > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeR = eN.prevEdgeR;
              e2 = getEdge(eN.prevEdgeR);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeR > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          } else {
            e.endNode = eN.originNode;
            n1 = getNode(eN.originNode);
            if (um != null) backupN1 = cloneNode(n1);
            n1.startEdge = n.startEdge;
            if (eN.nextEdgeR == -nextEdge) {
              haveEndEdges = false;
              e.nextEdgeL = n.startEdge;
              e.prevEdgeR = -n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              e.nextEdgeL = eN.nextEdgeR;
              e1 = getEdge(eN.nextEdgeR);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeR > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeR = eN.prevEdgeL;
              e2 = getEdge(eN.prevEdgeL);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeL > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          }
        }

        int  affectedListN1 = 0;
        // An entity created in this session stays only in the added list; otherwise it is marked
        // changed. 2 tells undo that this call put it in the changed list, and 0 that it was
        // already listed.
        if (!nodeAddedList.contains(n1)) {
          if (listAdd(nodeChangedList, n1)) affectedListN1 = 2;
        }
        if (um != null && backupN1 != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   n1, backupN1, affectedListN1)));
        }

        int  affectedListE1 = 0, affectedListE2 = 0;
        if (haveEndEdges) {
          if (!edgeAddedList.contains(e1)) {
            if (listAdd(edgeChangedList, e1)) affectedListE1 = 2;
          }
          if (!edgeAddedList.contains(e2)) {
            if (listAdd(edgeChangedList, e2)) affectedListE2 = 2;
          }
        }
        if (um != null) {
          if (backupE1 != null) {
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                     e1, backupE1, affectedListE1)));
          }
          if (backupE2 != null) {
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                     e2, backupE2, affectedListE2)));
          }
        }


        // merge the coordinates of eN into e, sharing the removed node's point once
        Point2DD[] oldCoords = e.coords;
        // The removed node's point is shared by both edges, so it is kept once. For example, e
        // with 3 points and eN with 4 gives 6 points.
        e.coords = new Point2DD[oldCoords.length + eN.coords.length -1];
        // The removed node is at e's start, so eN's points come first, reversed when eN is
        // traversed from the node outward. e's own first point, the shared one, is skipped.
        if (n.startEdge > 0) {   // eN coords come first
          for (int i=1, k=eN.coords.length; i< oldCoords.length; i++,k++)  // keep the rest of e
            e.coords[k] = oldCoords[i];
          if (nextEdge > 0) {
            for (int j = eN.coords.length - 1, k = 0; j >= 0; j--,k++)
              e.coords[k] = eN.coords[j];
          } else {
            for (int j = 0, k = 0; j < eN.coords.length; j++,k++)
              e.coords[k] = eN.coords[j];
          }
        } else {    // eN coords come after the old coords
          // The removed node is at e's end, so e's last point is dropped and eN's points follow,
          // each reversed as needed so that the shared point leads.
          for (int i=0,k=0; i< oldCoords.length-1; i++,k++)
            e.coords[k] = oldCoords[i];
          if (nextEdge > 0) {
            for (int j = 0, k = oldCoords.length-1; j < eN.coords.length; j++,k++)
              e.coords[k] = eN.coords[j];
          } else {
            for (int j = eN.coords.length-1, k = oldCoords.length-1; j >= 0; j--,k++)
              e.coords[k] = eN.coords[j];
          }
        }

        // put back new kept arc
        if (areEdgesIndexed) {
          e.computeMBR(mbr);
          mbrD[0][0] = mbr[0].x;
          mbrD[0][1] = mbr[1].x;
          mbrD[1][0] = mbr[0].y;
          mbrD[1][1] = mbr[1].y;
          edgeRTree.addEntry(mbrD, e);
        }

        int  affectedListE = 0;
        if (!edgeAddedList.contains(e)) {
          if (listAdd(edgeChangedList, e)) affectedListE = 2;
        }
        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   e, backupEdge, affectedListE)));
        }


        // remove arc
        int  removedFromList = 0;
        // An edge added in this session is just forgotten; otherwise it moves to the deleted list.
        // removedFromList records 1 for the added list and 2 for the changed list so undo can
        // restore it to the same list.
        if (edgeAddedList.remove(eN)) removedFromList = 1;
        else {
          if (edgeChangedList.remove(eN)) removedFromList = 2;
          listAdd(edgeDeletedList, eN);
        }
        // The maps are keyed by Int; one reused instance serves as the lookup key.
        reuseInt.i = java.lang.Math.abs(nextEdge);
        edgeHashMap.remove(reuseInt);

        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(2,
                                                                                   null, eN, removedFromList)));
        }

        if (topoModel != null) {
          // Runs only after eN is out of the edge map and e holds the merged geometry.
          topoModel.updateTopoRelation(eN.id, 2, "D", e.id);
        }
      }

      // now remove node
      int  removedFromList = 0;
      // As with edges, a node added in this session is only dropped from the added list and is
      // never recorded as deleted.
      if (nodeAddedList.contains(n)) {
        nodeAddedList.remove(n);
        removedFromList = 1;
      } else {
        if (nodeChangedList.remove(n)) removedFromList = 2;
        listAdd(nodeDeletedList, n);
      }
      // The node is removed from the map last, after every edge and face that pointed at it has
      // been repointed.
      reuseInt.i = nodeID;
      nodeHashMap.remove(reuseInt);

      if (um != null) {
        um.undoableEditHappened(new UndoableEditEvent(this,
                                new TopoUndoableEdit(2, null, n, removedFromList)));
      }
    } catch (TopoEntityNotFoundException se) {
      throw se;
    }
  }

}
