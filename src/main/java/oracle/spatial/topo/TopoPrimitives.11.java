package oracle.spatial.topo;

import java.util.HashMap;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

/**
 * Holds the cached topology primitives, records which were added, changed or deleted, and posts an
 * undo edit for each change when an UndoManager is set.
 */
public class TopoPrimitives
{
  private UndoManager um = null; // undo stack and operations

  /**
   * Mutable key whose i is set before each map lookup or removal.
   */
  Int reuseInt = new Int();      // utility object to perform hashmap lookups
  private HashMap edgeHashMap;                 // entities stored in HashMaps so they can be
  private HashMap faceHashMap;                 // retrieved by ID

  /**
   * Pending-change sets. In removeEdge an entity in an added set is never also put in the changed
   * set, and deletion takes it out of whichever set holds it.
   */
  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet edgeDeletedList;

  private HashSet nodeChangedList;
  private HashSet nodeAddedList;

  private HashSet faceChangedList;
  private HashSet faceAddedList;
  private HashSet faceDeletedList;

  /**
   * While false, the matching R-tree is not updated.
   */
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree, faceRTree; // Edge and Face spatial indexes (MBR lookups)

  private TopologyModel topoModel = null;

  /**
   * Removes the edge <i>edgeID</i> from the topology.  The operation is refused if
   * features are assigned to the edge, or if the edge bounds two faces whose areal
   * features do not match.  When the edge bounds two different faces, the faces are
   * merged into one.
   * 
   * @param edgeID - the edge to be removed from the topology (its sign is ignored)
   * @exception TopoEntityNotFoundException - if an edge, node or face referred to by the edge
   * does not exist in the cache
   * @exception InvalidTopoOperationException - if the edge does not exist in the cache or
   * cannot be removed because of the features assigned to it or to its faces
   */

  public void removeEdge(int edgeID) 
    throws TopoEntityNotFoundException, InvalidTopoOperationException
  {
    // Signed IDs give direction. A positive ID walks an edge with its left face through nextEdgeL,
    // a negative one with its right face through nextEdgeR. Only the magnitude names the edge.
    edgeID = Math.abs(edgeID);
    Edge e = null;
    try { // See if this edge exists in the cache
      e = getEdge(edgeID);
    }
    catch (TopoEntityNotFoundException tnf) { // Catch NotFound so this is InvalidTopoOp.
      // An unknown edge is reported as an invalid operation, not as a missing entity.
      throw new InvalidTopoOperationException("removeEdge called with an edge ID that does not exist in cache");
    }
    // At this point we know the edge exists, but not which branch of the if
    // statements that follow will ultimately cause the edge to be deleted
    try {
      // An edge with features assigned to it cannot be removed
      if (topoModel != null)
      {
        int key = edgeID; // edge is the relation key
        int mask = 2;     // primitive type of an edge

        // Does this edge have an edge relation?
        try
        {
          boolean hasFeatures = topoModel.hasRelationsForTopologyPrimitive(key, mask);
          if (hasFeatures)
          {
            throw new InvalidTopoOperationException("Edge ID "+key+" has assigned feature(s) and cannot be removed");
          }
        }
        catch (Exception ex)
        {
          // This also catches the refusal thrown just above, keeping its message. Any failure
          // while querying the model likewise refuses the removal.
          throw new InvalidTopoOperationException(ex.getMessage());
        }
      }

      boolean onBdryL = false, onBdryR = false;// is the edge on the boundary of the face
      Face  fL = getFace(e.boundedFaceL); // the edge borders this face
      boolean isLoop = e.originNode == e.endNode; // does the edge start and end at the same node?
      boolean isCW = false, isIsoLoopInner= false, isIsoLoopOuter = false;
      Edge eT = null;
      if (isLoop) 
      {
        isCW     = CompGeom.isClockwise(e.coords);
        if (isCW)
        {
          // A side is isolated when the loop's next edge on that side is the loop itself, so no
          // other edge meets the node on that side.
          isIsoLoopOuter = e.nextEdgeL == edgeID;
          isIsoLoopInner = e.nextEdgeR == -edgeID;
        }
        else
        {
          isIsoLoopOuter = e.nextEdgeR == -edgeID;
          isIsoLoopInner = e.nextEdgeL == edgeID;
        }
      }

      if (isLoop && isCW) onBdryL = true;
      else
      { // see if this edge is on the boundary of the left face
        // A boundaryEdge of 0 gives no ring to walk, so onBdryL stays false.
        int edgeT = fL.boundaryEdge;
        if (edgeT != 0)
        {
          // The walk stops on returning to the starting edge.
          do
          {
            if (Math.abs(edgeT) == edgeID) { onBdryL = true; break; }
            eT = getEdge(edgeT);
            edgeT = edgeT > 0 ? eT.nextEdgeL:eT.nextEdgeR;
          }
          while (edgeT != fL.boundaryEdge);
        }
      }
      boolean mergeFaces = e.boundedFaceL != e.boundedFaceR;
      Face  fK = null, fR = null; // fK the face that survives, fR is deleted
      // The layout is [axis][min, max]. An MBR with corners (1,2) and (5,8) gives {{1,5},{2,8}}.
      double[][] mbrD = new double[2][2]; 
      Point2DD[] mbr = new Point2DD[2]; 
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();

      int affectedList, removedFromList; // for UndoableEdits
      Face backupFKept; // clone of face kept (for undo) must be FL or FR
      if (mergeFaces)
      { // Deleting an edge with different left and right face ID 
        // If the edge is on the boundary of one and within the island shell of the
        // other, try to combine the faces.  This fails if different features
        // are defined on each face

        fR  = getFace(e.boundedFaceR);
        if (topoModel != null)
        {
          int keyF1 = e.boundedFaceL;
          int keyF2 = e.boundedFaceR;

          try
          {
            boolean hasMismatch = topoModel.facesHaveMismatchOfFeatures(keyF1, keyF2);
            if (hasMismatch)
            {
              throw new InvalidTopoOperationException("Edge ID "+edgeID+" has mismatched areal features on each side and can't be removed");
            }
          }
          catch (Exception ex)
          {
            // As above, the mismatch refusal and any model failure both end up as
            // InvalidTopoOperationException.
            throw new InvalidTopoOperationException(ex.getMessage());
          }
        }

        backupFKept = null;
        if (isLoop) 
        { // Choose the face to keep from the loop's direction
          // For a loop, the kept face follows orientation alone. Clockwise keeps the left face,
          // otherwise the right one; the other face is deleted.
          fK  = isCW ? fL : fR;
          fR  = isCW ? fR : fL; // the deleted face
        } 
        else
        { 
          int edgeT = fR.boundaryEdge;
          if (edgeT != 0)
          {
            do
            {
              if (Math.abs(edgeT) == edgeID) { onBdryR = true; break; }
              eT = getEdge(edgeT);
              edgeT = edgeT > 0 ? eT.nextEdgeL:eT.nextEdgeR;
            }
            while (edgeT != fR.boundaryEdge);
          }

          if (onBdryL == true && onBdryR == true)
          { // both faces on boundary, drop the right one and add it to the left one
            fK  = fL;  
            fR  = fR;
            if (um != null) backupFKept = cloneFace(fK);
            // The kept face's ring may start at the removed edge, so it is restarted at the edge
            // that follows on the left.
            fK.boundaryEdge = e.nextEdgeL;
            affectedList = 0;
            if (!faceAddedList.contains(fK)) 
              if (listAdd(faceChangedList, fK)) affectedList = 2;                    
            if (um != null)
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 fK, backupFKept, affectedList)));

          }
          else
          { // one face on boundary and the other within the shell of the other
            // onBdryL means the edge is on fL's outer ring and on an island shell of fR, so fR is
            // kept; otherwise the roles swap.
            fK  = onBdryL ? fR : fL;  // the face that has the edge on an island shell survives
            fR  = onBdryL ? fL : fR;
            if (um != null) backupFKept = cloneFace(fK);
            boolean isMatch;
            // The island shell may hold the edge with either sign. The second trim runs only if
            // the first finds nothing.
            isMatch  = fK.trimIslandEdges(edgeID) || fK.trimIslandEdges(-edgeID);
            if (isMatch)
            { // make the deleted face part of the island shell of the other
              // The trimmed entry is replaced by the edge that follows the removed one on the kept
              // face's side.
              fK.extendIslandEdges(e.boundedFaceL == fK.id ? e.nextEdgeL : e.nextEdgeR);

              affectedList = 0;
              if (!faceAddedList.contains(fK)) 
                if (listAdd(faceChangedList, fK)) affectedList = 2;                    
              if (um != null)
                um.undoableEditHappened(new UndoableEditEvent(this, 
                                                              new TopoUndoableEdit(3, 
                                                                                   fK, backupFKept, affectedList)));

            }
          }
        }

        // now change all edges that formerly had fR as the left or right face
        int edgeT = fR.boundaryEdge; Edge backupET = null;
        // Every edge on fR's outer ring is repointed to fK, but only on the side selected by its
        // sign. The removed edge may lie on this ring and be marked changed here; the deletion at
        // the end takes it back out of edgeChangedList.
        do { 
          eT = getEdge(edgeT);
          // Each clone is taken before the change, so the undo edit holds the prior state. Cloning
          // after the assignment would record the new state.
          if (um != null) backupET = cloneEdge(eT);
          if (edgeT > 0) eT.boundedFaceL = fK.id; else eT.boundedFaceR = fK.id;

          // Entities in an added set are never also marked changed. affectedList becomes 2 only
          // when listAdd reports the entity went into edgeChangedList, and stays 0 otherwise.
          affectedList = 0;
          if (!edgeAddedList.contains(eT)) 
            if (listAdd(edgeChangedList, eT)) affectedList = 2;           
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               eT, backupET, affectedList)));

          edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
        }
        while (edgeT != fR.boundaryEdge);

        // adopt the islands of the deleted face by combining them
        for (int i=0;i<fR.islandEdges.length; i++)
        { // all edges on each island must get their bounded faces set to
          // the value of the face that survives (fK)
          edgeT = fR.islandEdges[i];
          do
          {
            eT = getEdge(edgeT);
            if (um != null) backupET = cloneEdge(eT);
            if (edgeT > 0) eT.boundedFaceL = fK.id; else eT.boundedFaceR = fK.id;
            affectedList = 0;
            if (!edgeAddedList.contains(eT)) 
              if (listAdd(edgeChangedList, eT)) affectedList = 2;           
            if (um != null)
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 eT, backupET, affectedList)));
            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
          }
          while (edgeT != fR.islandEdges[i]);
        }

        Node nn; Node backupNN = null;
        for (int i=0;i<fR.islandNodes.length; i++)
        { // all nodes that were formerly in fR have their containFace value reset 
          // to the face that survives
          nn = getNode(fR.islandNodes[i]);
          if (um != null) backupNN = cloneNode(nn);
          nn.containFace = fK.id;
          affectedList = 0;
          if (!nodeAddedList.contains(nn)) 
            if (listAdd(nodeChangedList, nn)) affectedList = 2;                                       
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               nn, backupNN, affectedList)));

        }

        if (fR.islandEdges.length != 0) 
        {
          if (um != null) backupFKept = cloneFace(fK);
          fK.adjustIslandEdges(new int[0], fR.islandEdges);
          affectedList = 0;
          if (!faceAddedList.contains(fK)) 
            if (listAdd(faceChangedList, fK)) affectedList = 2;           
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               fK, backupFKept, affectedList)));
        }
        if (fR.islandNodes.length != 0) 
        {
          if (um != null) backupFKept = cloneFace(fK);
          fK.adjustIslandNodes(new int[0], fR.islandNodes);
          affectedList = 0;
          if (!faceAddedList.contains(fK)) 
            if (listAdd(faceChangedList, fK)) affectedList = 2;                   
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               fK, backupFKept, affectedList)));
        }

        // The edges adjacent to this edge must be relinked so that they skip
        // over the removed edge
        Edge e1 = null, e2 = null, e3 = null , e4 = null;
        int edge1 = 0, edge2 = 0, edge3 = 0, edge4 = 0;
        if (isLoop)
        {
          // Around the loop's node, the edges before and after it on each side are stitched
          // together. An isolated side leaves its edge numbers at 0, and the ternaries then link
          // the other side's pair to each other.
          if (!isIsoLoopInner)
          {
            e1 = getEdge(edge1 = isCW ? e.nextEdgeR : e.nextEdgeL);
            e2 = getEdge(edge2 = isCW ? -e.prevEdgeR : -e.prevEdgeL);
          }
          if (!isIsoLoopOuter)
          {
            Edge backupE3 = null; Edge backupE4 = null;
            e3 = getEdge(edge3 = isCW ? e.nextEdgeL : e.nextEdgeR);
            e4 = getEdge(edge4 = isCW ? -e.prevEdgeL : -e.prevEdgeR);
            if (um != null) {
              backupE3 = cloneEdge(e3);
              backupE4 = cloneEdge(e4);
            }
            if (edge4 > 0) e4.nextEdgeR = isIsoLoopInner ? edge3 : edge1; 
            else           e4.nextEdgeL = isIsoLoopInner ? edge3 : edge1;      
            if (edge3 > 0) e3.prevEdgeL = isIsoLoopInner ? -edge4 : -edge2; 
            else           e3.prevEdgeR = isIsoLoopInner ? -edge4 : -edge2;
            affectedList = 0;
            if (!edgeAddedList.contains(e3)) 
              if (listAdd(edgeChangedList, e3)) affectedList = 2;                          
            int affectedListE4 = 0;
            if (!edgeAddedList.contains(e4)) 
              if (listAdd(edgeChangedList, e4)) affectedListE4 = 2;           

            if (um != null)
            {
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 e3, backupE3, affectedList)));
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 e4, backupE4, affectedListE4)));              
            }
          }
          if (!isIsoLoopInner)
          {
            Edge backupE1 = null; Edge backupE2 = null;
            if (um != null) {
              backupE1 = cloneEdge(e1);
              backupE2 = cloneEdge(e2);
            }
            if (edge1 > 0) e1.prevEdgeL = isIsoLoopOuter ? -edge2 : -edge4; 
            else           e1.prevEdgeR = isIsoLoopOuter ? -edge2 : -edge4;      
            if (edge2 > 0) e2.nextEdgeR =  isIsoLoopOuter ? edge1 : edge3; 
            else           e2.nextEdgeL =  isIsoLoopOuter ? edge1 : edge3; 
            if (um != null)
            {
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 e1, backupE1, 0)));
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 e2, backupE2, 0)));
            }
          }
          Node n = getNode(e.originNode); Node backupN = null;
          if (um != null) backupN = cloneNode(n);
          // With both sides isolated, the node has no edges left. It becomes an island node of fK
          // with start edge 0.
          if (isIsoLoopInner && isIsoLoopOuter)
          { // clear the node's start edge and extend the island nodes of the face
            if (um != null) backupFKept = cloneFace(fK);

            n.containFace = fK.id; // node is island of the surviving FK face
            n.startEdge = 0;
            fK.extendIslandNodes(n.id);
            affectedList = 0;
            if (!faceAddedList.contains(fK)) 
              if (listAdd(faceChangedList, fK)) affectedList = 2;                            
            if (um != null)
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 fK, backupFKept, affectedList)));
          }
          else 
          {
            // Otherwise the start edge moves to a surviving edge at the node.
            if (!isIsoLoopInner) n.startEdge = edge1;
            else                 n.startEdge = edge3;
          }
          affectedList = 0;
          if (!nodeAddedList.contains(n)) 
            if (listAdd(nodeChangedList, n)) affectedList = 2;                    
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               n, backupN, affectedList)));

          boolean fKeptModified = false;
          if (um != null) backupFKept = cloneFace(fK);
          affectedList = 0;
          // Index -1 stands for the outer boundary, so one pass checks it and every island shell.
          // Any entry naming the removed edge is replaced with a surviving edge at the loop's
          // node.
          for (int i = -1; i < (int)fK.islandEdges.length; i++)
          { // let -1 be the boundary edge
            int edgeB = i < 0 ? fK.boundaryEdge : fK.islandEdges[i];
            if (Math.abs(edgeB) == e.id)
            { // replace the boundary edge with edge3, or the island edge with edge1 or edge3
              if (i < 0) { fK.boundaryEdge = edge3; }
              else
              {
                fK.trimIslandEdges(fK.islandEdges[i]);
                if (!isIsoLoopInner) fK.extendIslandEdges(edge1);
                else if (!isIsoLoopOuter) fK.extendIslandEdges(edge3);
              }
              if (!faceAddedList.contains(fK)) 
                if (listAdd(faceChangedList, fK)) affectedList = 2;                    
              fKeptModified = true;
            }
          }
          if (um != null && fKeptModified)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               fK, backupFKept, affectedList)));

        }
        else
        { // Not a loop: reset the nodes' start edges and relink the neighbouring edges
          Node backupN = null;
          Node n = getNode(e.originNode);
          // The origin can only refer to the edge as +edgeID. e.nextEdgeR is the next edge leaving
          // the origin, walking the right face.
          if (n.startEdge == edgeID) // this node has start edge
          {
            if (um != null) backupN = cloneNode(n);
            n.startEdge = e.nextEdgeR;
            affectedList = 0;
            if (!nodeAddedList.contains(n)) 
              if (listAdd(nodeChangedList, n)) affectedList = 2;                                       
            if (um != null)
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 n, backupN, affectedList)));
          }
          n = getNode(e.endNode);
          // The end node refers to the edge as -edgeID, and e.nextEdgeL leaves the end node.
          if (n.startEdge == -edgeID) // opposite dir
          {
            if (um != null) backupN = cloneNode(n);
            n.startEdge = e.nextEdgeL;
            affectedList = 0;
            if (!nodeAddedList.contains(n)) 
              if (listAdd(nodeChangedList, n)) affectedList = 2;                                       
            if (um != null)
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 n, backupN, affectedList)));
          }
          // All four neighbours are fetched and cloned before any pointer changes. Predecessors
          // get the removed edge's successor and successors its predecessor, bypassing the edge on
          // both faces. The sign picks the pointer: for e.nextEdgeL = -7, edge 7 is walked
          // backwards, so its prevEdgeR is rewritten.
          Edge eNEL = getEdge(e.nextEdgeL); 
          Edge eNER = getEdge(e.nextEdgeR); 
          Edge ePEL = getEdge(e.prevEdgeL); 
          Edge ePER = getEdge(e.prevEdgeR);
          Edge backupENEL = null;  Edge backupENER = null; Edge backupEPEL = null; Edge backupEPER = null;
          if (um != null) {
            backupENEL = cloneEdge(eNEL);
            backupENER = cloneEdge(eNER);
            backupEPEL = cloneEdge(ePEL);
            backupEPER = cloneEdge(ePER);
          }
          if (e.nextEdgeL > 0) eNEL.prevEdgeL = e.prevEdgeR; 
          else                 eNEL.prevEdgeR = e.prevEdgeR; 
          affectedList = 0;
          if (!edgeAddedList.contains(eNEL)) 
            if (listAdd(edgeChangedList, eNEL)) affectedList = 2;                                       
          if (e.nextEdgeR > 0) eNER.prevEdgeL = e.prevEdgeL; 
          else                 eNER.prevEdgeR = e.prevEdgeL; 
          int affectedListENER = 0;
          if (!edgeAddedList.contains(eNER)) 
            if (listAdd(edgeChangedList, eNER)) affectedListENER = 2;                                                 
          if (e.prevEdgeL > 0) ePEL.nextEdgeL = e.nextEdgeR;
          else                 ePEL.nextEdgeR = e.nextEdgeR;
          int affectedListEPEL = 0;
          if (!edgeAddedList.contains(ePEL)) 
            if (listAdd(edgeChangedList, ePEL)) affectedListEPEL = 2;                                                 
          if (e.prevEdgeR > 0) ePER.nextEdgeL = e.nextEdgeL;
          else                 ePER.nextEdgeR = e.nextEdgeL;
          int affectedListEPER = 0;
          if (!edgeAddedList.contains(ePER)) 
            if (listAdd(edgeChangedList, ePER)) affectedListEPER = 2;                                                 

          if (um != null)
          {
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               eNEL, backupENEL, affectedList)));
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               eNER, backupENER, affectedListENER)));
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               ePEL, backupEPEL, affectedListEPEL)));
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               ePER, backupEPER, affectedListEPER)));
          }
        }

        if (areFacesIndexed)
        { // remove the deleted face from the index
          // The index entry is removed using fR's current MBR, before fR leaves the hash map.
          mbrD[0][0] = fR.mbr[0].x;
          mbrD[0][1] = fR.mbr[1].x;
          mbrD[1][0] = fR.mbr[0].y;
          mbrD[1][1] = fR.mbr[1].y;
          faceRTree.removeEntry(mbrD, fR);
        }
        if ((onBdryL == true && onBdryR == true) && (!isLoop) )
        {
          // Only when two outer rings are joined does fK's MBR grow to take in fR's. The entry is
          // removed before the change and re-added after it, so the index matches the new
          // rectangle. In the other cases fK's MBR is left as is.
          if (areFacesIndexed)
          { // remove the kept face before its MBR changes
            mbrD[0][0] = fK.mbr[0].x;
            mbrD[0][1] = fK.mbr[1].x;
            mbrD[1][0] = fK.mbr[0].y;
            mbrD[1][1] = fK.mbr[1].y;
            faceRTree.removeEntry(mbrD, fK);
          }
          if (um != null) backupFKept = cloneFace(fK);
          CompGeom.augmentMBR(fR.mbr, fK.mbr);

          affectedList = 0;
          if (!faceAddedList.contains(fK)) 
            if (listAdd(faceChangedList, fK)) affectedList = 2;                                                 
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               fK, backupFKept, affectedList)));

          if (areFacesIndexed)
          { // re-insert the kept face with its combined MBR
            mbrD[0][0] = fK.mbr[0].x;
            mbrD[0][1] = fK.mbr[1].x;
            mbrD[1][0] = fK.mbr[0].y;
            mbrD[1][1] = fK.mbr[1].y;
            faceRTree.addEntry(mbrD, fK); 
          }
        }

        // delete the old face
        removedFromList = 0;
        // An fR still in faceAddedList is just dropped from it and never recorded as deleted.
        // Otherwise any pending change is discarded and a deletion is recorded. removedFromList is
        // 1 for the added set, 2 for the changed set and 0 for neither, so the undo edit knows
        // where to restore it.
        if (faceAddedList.remove(fR))         
          removedFromList = 1;
        else
        {
          if (faceChangedList.remove(fR))
            removedFromList = 2;
          listAdd(faceDeletedList, fR);         
        }
        // reuseInt is a shared key, so i must be set immediately before each lookup or removal.
        reuseInt.i = fR.id; faceHashMap.remove(reuseInt);  
        if (um != null)
          um.undoableEditHappened(new UndoableEditEvent(this, 
                                                        new TopoUndoableEdit(2, 
                                                                             null, fR, removedFromList)));

        // Feature relations on the deleted face are redirected to the face that survives.
        if (topoModel != null)
        {
          // update the topology relations of the deleted face to refer to the kept face
          topoModel.updateTopoRelation(fR.id, 3, "D", fK.id);
        }

      } // END merging faces
      else
      { // the left and right bounding face is the same
        Face f = getFace(e.boundedFaceL);
        int island = 0;
        // When the edge is not on the outer boundary, find which island shell holds it. island
        // keeps that index for the replacement below.
        if (!onBdryL)
          islandSearch:
          for (int i=0;i<f.islandEdges.length; i++)
          {
            int edgeT = f.islandEdges[i];
            do
            { 
              try { eT = getEdge(edgeT); }
              catch (TopoEntityNotFoundException tn) {}
              if (Math.abs(edgeT) == edgeID) 
              {
                island = i;
                break islandSearch;
              }
              edgeT = edgeT > 0 ? eT.nextEdgeL:eT.nextEdgeR;
            }
            while (edgeT != f.islandEdges[i]);
          }
        boolean endNodeIso = false, origNodeIso = false;
        Node nOrigin = getNode(e.originNode);
        Node nEnd    = getNode(e.endNode);

        Face backupF = cloneFace(f); Node backupNE = null; Node backupNO = null;
        // If an end node becomes isolated, must extend the node island of the face
        // and reset the node's containing face.  Set the node's start edge to 0
        if (e.nextEdgeL == -edgeID)
        {
          if (um != null) backupNE = cloneNode(nEnd);
          endNodeIso = true;
          f.extendIslandNodes(e.endNode);
          nEnd.startEdge    = 0;
          nEnd.containFace = e.boundedFaceL;
          affectedList = 0;
          if (!nodeAddedList.contains(nEnd)) 
            if (listAdd(nodeChangedList, nEnd)) affectedList = 2;                             
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               nEnd, backupNE, affectedList)));
        }
        // Likewise at the origin: a left predecessor equal to the removed edge reversed means the
        // origin node has no other edge.
        if (e.prevEdgeL == -edgeID)
        {
          if (um != null) backupNO = cloneNode(nOrigin);
          origNodeIso = true;
          f.extendIslandNodes(e.originNode);
          nOrigin.startEdge    = 0;
          nOrigin.containFace = e.boundedFaceL;
          affectedList = 0;
          if (!nodeAddedList.contains(nOrigin)) 
            if (listAdd(nodeChangedList, nOrigin)) affectedList = 2;                             
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, 
                                                          new TopoUndoableEdit(3, 
                                                                               nOrigin, backupNO, affectedList)));
        }
        // With both ends left free, the edge formed a whole island shell on its own. It may be
        // stored with either sign, so both are trimmed.
        if (endNodeIso && origNodeIso) 
        { // must remove the edge from the island shells
          f.trimIslandEdges(edgeID);
          f.trimIslandEdges(-edgeID);
        }
        else
        {
          if (!endNodeIso)
          {
            // Relink around the end node only if it still has other edges.
            Edge eNEL = getEdge(e.nextEdgeL);  
            Edge ePER = getEdge(e.prevEdgeR); 
            Edge backupENEL = null ; Edge backupEPER = null;
            // remove the edge (skip over it with nextEdgeL and prevEdgeR) of the left and right faces
            if (um != null) {
              backupENEL = cloneEdge(eNEL);
              backupEPER = cloneEdge(ePER);
            }
            if (e.nextEdgeL > 0) eNEL.prevEdgeL = e.prevEdgeR; 
            else                eNEL.prevEdgeR = e.prevEdgeR; 
            if (e.prevEdgeR > 0) ePER.nextEdgeL = e.nextEdgeL; 
            else                ePER.nextEdgeR = e.nextEdgeL;

            affectedList = 0;
            if (!edgeAddedList.contains(eNEL)) 
              if (listAdd(edgeChangedList, eNEL)) affectedList = 2;                                                 
            int affectedListEPER = 0;
            if (!edgeAddedList.contains(ePER)) 
              if (listAdd(edgeChangedList, ePER)) affectedListEPER = 2;           

            if (um != null)
            {
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 eNEL, backupENEL, affectedList)));
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 ePER, backupEPER, affectedListEPER)));
            }
            if (nEnd.startEdge == -edgeID) // this node has start edge, opposite dir
            {
              if (um != null) backupNE = cloneNode(nEnd);
              nEnd.startEdge = e.nextEdgeL;
              affectedList = 0;
              if (!nodeAddedList.contains(nEnd)) 
                if (listAdd(nodeChangedList, nEnd)) affectedList = 2;                                       
              if (um != null)
                um.undoableEditHappened(new UndoableEditEvent(this, 
                                                              new TopoUndoableEdit(3, 
                                                                                   nEnd, backupNE, affectedList)));
            }
          }
          // the origin node is not isolated, so relink the edges around it
          if (!origNodeIso)
          {
            // remove the edge (skip over it with prevEdgeL and nextEdgeR) of the right and left faces
            Edge eNER = getEdge(e.nextEdgeR); 
            Edge ePEL = getEdge(e.prevEdgeL); 
            Edge backupENER = null; Edge backupEPEL = null;
            if (um != null) {
              backupENER = cloneEdge(eNER);
              backupEPEL = cloneEdge(ePEL);
            }
            if (e.nextEdgeR > 0) eNER.prevEdgeL = e.prevEdgeL; 
            else                eNER.prevEdgeR = e.prevEdgeL; 
            if (e.prevEdgeL > 0) ePEL.nextEdgeL = e.nextEdgeR; 
            else                ePEL.nextEdgeR = e.nextEdgeR;

            affectedList = 0;
            if (!edgeAddedList.contains(eNER)) 
              if (listAdd(edgeChangedList, eNER)) affectedList = 2;                                                 
            int affectedListEPEL = 0;
            if (!edgeAddedList.contains(ePEL)) 
              if (listAdd(edgeChangedList, ePEL)) affectedListEPEL = 2;                                                 

            if (um != null)
            {
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 eNER, backupENER, affectedList)));
              um.undoableEditHappened(new UndoableEditEvent(this, 
                                                            new TopoUndoableEdit(3, 
                                                                                 ePEL, backupEPEL, affectedListEPEL)));
            }

            if (nOrigin.startEdge == edgeID) // this node has start edge
            {
              if (um != null) backupNO = cloneNode(nOrigin);
              // Start edges point away from their node, as the checks for edgeID at the origin and
              // -edgeID at the end show. prevEdgeL arrives at the origin, so it is negated.
              nOrigin.startEdge = -e.prevEdgeL;
              affectedList = 0;
              if (!nodeAddedList.contains(nOrigin)) 
                if (listAdd(nodeChangedList, nOrigin)) affectedList = 2;                                       
              if (um != null)
                um.undoableEditHappened(new UndoableEditEvent(this, 
                                                              new TopoUndoableEdit(3, 
                                                                                   nOrigin, backupNO, affectedList)));
            }
          }
          // if the edge was part of the boundary, replace the boundary with one of 
          // the connecting edges
          if (onBdryL)
          {
            // With one end isolated the ring stays whole and restarts at the connecting edge on
            // the other end.
            if (endNodeIso && !origNodeIso) f.boundaryEdge = e.prevEdgeL;
            else if (!endNodeIso && origNodeIso) f.boundaryEdge = e.nextEdgeL;
            else
            { // the ring that encloses the origin node becomes the boundary, the other an island
              // Relinking above already bypasses the removed edge, so this walk from e.nextEdgeL
              // closes on its own ring. Removing the edge splits the ring in two; the ring that
              // encloses the origin node stays the outer boundary and the other becomes an island
              // shell.
              int edgeT = e.nextEdgeL;
              boolean pip = false;
              // walk the ring starting with e.nextEdgeL
              do
              { 
                eT = getEdge(edgeT);
                // pip is carried from edge to edge, so only the complete ring walk gives the final
                // inside result.
                pip = CompGeom.incPointInPolygon(nOrigin.coord, eT.coords, pip);
                edgeT = edgeT > 0 ? eT.nextEdgeL:eT.nextEdgeR;
              } while (edgeT != e.nextEdgeL);

              if (pip) { f.boundaryEdge = e.nextEdgeL; f.extendIslandEdges(e.prevEdgeL);}
              else { f.boundaryEdge = e.prevEdgeL; f.extendIslandEdges(e.nextEdgeL);}
            }
          }
          else
          {
            // if the edge was part of the island shell, replace the shell with one of 
            // the connecting edges
            if (endNodeIso && !origNodeIso) f.islandEdges[island] = e.prevEdgeL;
            else if (!endNodeIso && origNodeIso) f.islandEdges[island] = e.nextEdgeL;
            else { f.islandEdges[island] = e.prevEdgeL; f.extendIslandEdges(e.nextEdgeL); }
          }
        }

        // Add an UndoableEdit for the changes made to the original face (f)
        affectedList = 0;
        if (!faceAddedList.contains(getFace(e.boundedFaceL))) 
          if (listAdd(faceChangedList, getFace(e.boundedFaceL))) affectedList = 2;                                        
        if (um != null)
          um.undoableEditHappened(new UndoableEditEvent(this, 
                                                        new TopoUndoableEdit(3, 
                                                                             f, backupF, affectedList)));

      }

      // now delete the edge from the datastructure and update the edge r-tree index
      removedFromList = 0;
      if (edgeAddedList.remove(e))       
        removedFromList = 1;
      else
      {
        if (edgeChangedList.remove(e))
          removedFromList = 2;
        listAdd(edgeDeletedList, e);                
      }
      // The MBR is computed from the edge's coordinates, which this method never changes.
      if (areEdgesIndexed)
      {
        e.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x;
        mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y;
        mbrD[1][1] = mbr[1].y;
        edgeRTree.removeEntry(mbrD, e);
      }
      // The edge leaves the hash map only after its index entry and pending-change sets are
      // updated.
      reuseInt.i = edgeID; edgeHashMap.remove(reuseInt);     
      if (um != null)
        um.undoableEditHappened(new UndoableEditEvent(this, 
                                                      new TopoUndoableEdit(2, 
                                                                           null, e, removedFromList)));
      return;
    }
    catch (TopoEntityNotFoundException se) {
      // Lookup failures are passed on unchanged. Changes and undo edits made before the failure
      // are not reverted here.
      throw se;
    }
  }
}
