package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

/**
 * This class is a library of topological primitives which form the basis for
 * higher level functions.
 */
public class TopoPrimitives {

  // undo manager given to us
  private UndoManager um = null;

  // nodeChangedList, faceChangedList, and edgeChangedList hold entities
  // that were in the original raw topology and have been changed.
  // nodeAddedList, faceAddedList, and edgeAddedList hold entities
  // which were not part of the original raw topology.
  private HashSet edgeChangedList, edgeAddedList;
  private HashSet nodeChangedList, nodeAddedList;
  private HashSet faceChangedList, faceAddedList;

  // whether the edge R-Tree is in use
  private boolean areEdgesIndexed = false;

  // an R-Tree for locating edges
  private RTree edgeRTree;

  // the topo model associated with these primitives
  private TopologyModel topoModel = null;

  /**
   * Adds a new node to an existing edge.
   * @param edgeID -- the edge to which the node will be added
   * @param p - the coordinates of the new node, unless the edge already has
   *    a shape point there, in which case it will go with the shape point
   * @param coordIndex -- the index at which the new node will be added; if 
   *    the node coincides with a shape point then coordIndex will be the     
   *    shape point's position; coordIndex is also used to split the edge
   * @param isNewShapePoint -- whether to add a shape point at index coordIndex
   * @param doIntersections  -- whether to check if this is a valid noding
   *    operation which would not leave splits of the edge crossing, if the
   *    caller is sure the call is valid or knows that when it's done, the line 
   *    strings will be valid, this check can be avoided.
   * @return id of the node which was added.
   */
  private int addNode(int edgeID, Point2DD p, int coordIndex, boolean isNewShapePoint, boolean doIntersections) throws TopoEntityNotFoundException, InvalidTopoOperationException
  {
    try 
    {
      Edge eOld, eNew;
      Point2DD cOld[], eOldCoords[], eNewCoords[];
      int nID, eID, oldEndNode, cCount;
      Node n;
      // error checking
      try { eOld = getEdge(edgeID); }
      catch (TopoEntityNotFoundException tnf)
        { throw new InvalidTopoOperationException("addNode called with an edge ID that does not exist"); }
      if (!isNewShapePoint)
      {
        // Without a new shape point, the node must sit on an interior vertex, so the edge keeps at
        // least one segment on each side of the split.
        if (coordIndex <= 0 || coordIndex >= (eOld.coords.length-1))
        {
System.out.println("offending node at: " + p);
          throw new InvalidTopoOperationException("Attempted to add a node at an edge terminus or outside the range of the vertex array");
        }
        p = new Point2DD(eOld.coords[coordIndex].x, eOld.coords[coordIndex].y);
      }
      // make sure that the point doesn't coincide with an existing island
      // node
      if (isNewShapePoint)
      {
        // This runs once when both sides bound the same face, so the face is not checked twice.
        for (int i = 0; i < (eOld.boundedFaceL == eOld.boundedFaceR ? 1 : 2); i++)
        {
          int face;
          Face f = getFace(face = (i==0 ? eOld.boundedFaceL : eOld.boundedFaceR));
          // Island nodes are checked only for a new shape point. An existing vertex is taken as
          // already clear of them.
          for (int j = 0; j < f.islandNodes.length; j++)
          {
            Node n1;
            try { n1 = getNode(f.islandNodes[j]); }
            catch (TopoEntityNotFoundException it) { continue; }
            if (p.equals(n1.coord))
              throw new InvalidTopoOperationException("addNode coordinate coincides with an existing isolated node");
          }
        }
      }
      // The old edge keeps vertices 0..coordIndex, plus p when it is a new shape point. For
      // example, with 5 coords and coordIndex 2 on an existing vertex, the old edge keeps 3
      // vertices and the new edge gets 5-2=3, starting at p.
      cCount = coordIndex+1+(isNewShapePoint ? 1 : 0);
      cOld = eOld.coords;
      eOldCoords = new Point2DD[cCount];
      for (int i = 0; i <= coordIndex; i++)
        eOldCoords[i] = cOld[i];
      if (isNewShapePoint)
        eOldCoords[coordIndex + 1] = new Point2DD(p.x, p.y);
      // The new edge starts at p and takes the rest of the old vertices. For example, a new shape
      // point after index 1 of 5 coords gives 0,1,p to the old edge and p plus the 3 trailing
      // vertices to the new edge.
      cCount = (cOld.length - coordIndex);
      eNewCoords = new Point2DD[cCount];
      eNewCoords[0] = new Point2DD(p.x, p.y);
      for (int i = 1; i < cCount; i++)
        eNewCoords[i] = cOld[coordIndex + i];

      // test for self-intersection
      Point2DD mbr[] = new Point2DD[2];
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();
      double mbrD[][] = new double[2][2];
      // Geometry checks run only for a new shape point when the caller asked for them. Splitting
      // at an existing vertex does not change the line work.
      if (isNewShapePoint && doIntersections)
      {
        if (CompGeom.lineStringSelfIntersects(eOldCoords, false))
          throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
        if (CompGeom.lineStringSelfIntersects(eNewCoords, false))
          throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
        if (CompGeom.lineStringsIntersect(eOldCoords, eNewCoords, true))
          throw new InvalidTopoOperationException("Add node results in two pieces of split edge intersecting each other");
        if (areEdgesIndexed)
        {
          CompGeom.computeMBR(eOldCoords, mbr);
          // The bounds are laid out as one row for x and one for y, with mbr[0] then mbr[1] in the
          // columns.
          mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
          mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
          ArrayList aL = new ArrayList(6);
          if (edgeRTree.search(mbrD, aL))
            for (int i = 0; i < aL.size(); i++)
            {
              Edge eR = (Edge)aL.get(i);
              // The edge being split is skipped because its current geometry covers both pieces.
              if (eR != eOld && eR.intersects(eOldCoords, true))
                throw new InvalidTopoOperationException("add node results in an intersection with another edge");
            }
          CompGeom.computeMBR(eNewCoords, mbr);
          mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
          mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
          if (edgeRTree.search(mbrD, aL))
            for (int i = 0; i < aL.size(); i++)
            {
              Edge eR = (Edge)aL.get(i);
              if (eR != eOld && eR.intersects(eNewCoords, true))
                throw new InvalidTopoOperationException("add node results in an intersection with another edge");
            }
        }
      }

      // old edge must be removed from spatial index before modifying it or
      // it can't be removed later
      Edge backupEOLD = null;
      if (um != null) backupEOLD = cloneEdge(eOld);
      if (areEdgesIndexed)
      {
        eOld.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        edgeRTree.removeEntry(mbrD, eOld);
      }
      eOld.coords = eOldCoords;
      if (um != null) um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eOld, backupEOLD, 0)));
      // This takes a fresh backup of the already shortened edge, so the final undo record below
      // covers only the link changes.
      if (um != null) backupEOLD = cloneEdge(eOld);

      nID = newNodeID();
      n = getNode(nID);
      eID = newEdgeID();
      eNew = getEdge(eID);
      eNew.coords = eNewCoords;

      // the old end node now starts at the new edge
      oldEndNode = eOld.endNode;
      Node backupNN = null;
      Node nn = getNode(oldEndNode);
      if (um != null) backupNN = cloneNode(nn);
      // The id is negative because the node is eNew's end node, not its origin.
      nn.startEdge = -eID;
      int affectedListNN = 0;
      // Only nodes from the original topology go into the changed list. The affected-list value is
      // 2 only when listAdd returns true here, otherwise 0.
      if (!nodeAddedList.contains(nn) && listAdd(nodeChangedList, nn)) affectedListNN = 2;
      if (um != null) um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, nn, backupNN, affectedListNN)));

      // the new node "splits" eOld between eOld and eNew
      // we need to unlink and relink all four edges to keep the topology
      // consistent.
      eOld.endNode = nID;
      int oldNextEdgeL = eOld.nextEdgeL;
      eOld.nextEdgeL = eID;
      int oldPrevEdgeR = eOld.prevEdgeR;
      eOld.prevEdgeR = -eID;
      // The edge is re-indexed under the MBR of its shortened coordinates.
      if (areEdgesIndexed) 
      {
        eOld.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        edgeRTree.addEntry(mbrD, eOld);
      }

      eNew.originNode = nID;
      eNew.endNode = oldEndNode;
      eNew.boundedFaceL = eOld.boundedFaceL;
      eNew.boundedFaceR = eOld.boundedFaceR;
      eNew.prevEdgeL = edgeID;
      eNew.nextEdgeR = -edgeID;
      // An edge whose left side loops back onto itself is isolated. The new piece then loops onto
      // itself as well instead of linking to neighbours.
      if (oldNextEdgeL == -eOld.id)
      {   // Isolated edge

        eNew.nextEdgeL = -eID;
        eNew.prevEdgeR = eID;

      }
      else      // Non isolated edge
      {

        eNew.nextEdgeL = oldNextEdgeL;
        eNew.prevEdgeR = oldPrevEdgeR;

        // relink the neighbouring edges to the new edge
        Edge eNEL = null, ePER = null;
        Edge backupENEL = null, backupEPER = null;
        try 
          { eNEL = getEdge(oldNextEdgeL); }
        catch (TopoEntityNotFoundException tn)
          {}
        if (um != null) backupENEL = cloneEdge(eNEL);
        // When the same edge follows on the left and precedes on the right, both names refer to
        // one object. It is backed up once, listed once by the id check below, and recorded once
        // because backupEPER stays null.
        if (oldNextEdgeL == -oldPrevEdgeR)
          ePER = eNEL;
        else
        {
          try 
          { ePER = getEdge(oldPrevEdgeR); }
          catch (TopoEntityNotFoundException tn)
            {}
          if (um != null) backupEPER = cloneEdge(ePER);
        }

        // The sign of the old link shows which side of the neighbour pointed back at eOld's end,
        // so that side must now point at eNew.
        if (oldNextEdgeL > 0)
          eNEL.prevEdgeL = eID;
        else
          eNEL.prevEdgeR = eID;

        // The same sign rule applies here: a positive id means ePER's left side continued into
        // eOld, so that side now continues into the reversed new edge.
        if (oldPrevEdgeR > 0)
          ePER.nextEdgeL = -eID;
        else
          ePER.nextEdgeR = -eID;

        int affectedListENEL = 0;
        if (!edgeAddedList.contains(eNEL) && listAdd(edgeChangedList, eNEL)) affectedListENEL = 2;
        int affectedListEPER = 0;
        if (ePER.id != eNEL.id && !edgeAddedList.contains(ePER) && listAdd(edgeChangedList, ePER)) affectedListEPER = 2;
        if (um != null) 
        {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eNEL, backupENEL, affectedListENEL)));
          if (backupEPER != null) um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, ePER, backupEPER, affectedListEPER)));
        }
      }
      if (areEdgesIndexed) 
      {
        eNew.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        edgeRTree.addEntry(mbrD, eNew);
      }

      n.startEdge = eID;
      n.coord = new Point2DD(p.x, p.y);

      listAdd(edgeAddedList, eNew);
      int affectListEOLD = 0;
      if (!edgeAddedList.contains(eOld) && listAdd(edgeChangedList, eOld)) affectListEOLD = 2;
      listAdd(nodeAddedList, n);
      if (um != null) 
      {
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(1, n, null, 0)));
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(1, eNew, null, 0)));
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eOld, backupEOLD, affectListEOLD)));
      }

      // if we split a topoRelated feature then the new edge needs updating
      if (topoModel != null)
        topoModel.updateTopoRelation(eID, 2, "I", edgeID);

      return nID;
    } 
    catch (TopoEntityNotFoundException se) 
    {
      throw se;
    }
  }

  /**
   * Add a new isolated node to the face containing the new point
   * @param p - coordinates of new node
   * @return ID of new node
   */
  public int addIsolatedNode(Point2DD p) throws TopoEntityNotFoundException, InvalidTopoOperationException, Exception
  {
    int contFaceID = getContainingFace(p);
    // a containing face of 0 means the point lies on an edge or node
    if (contFaceID == 0)
      throw new InvalidTopoOperationException("Attempted to add an iso node that lies on an existing edge or node");
    else
      return addIsolatedNode(contFaceID, p);
  }

  // -------------------------------------------------------------------------------------------------------------
  /**
   * Add a new isolated node to the specified face, containing the new point
   * @param faceID -- face to which the node will be added
   * @param p - coordinates of new node
   * @return ID of new node
   */
  public int addIsolatedNode(int faceID, Point2DD p) throws TopoEntityNotFoundException, InvalidTopoOperationException
  {
    try 
    {
      Face f;
      Node n;
      // error checking

      try { f = getFace(faceID); }
      catch (TopoEntityNotFoundException tnf)
      { throw new InvalidTopoOperationException("addIsolatedNode called with a face ID that does not exist"); }

      // make sure that we aren't adding a node on top of an existing one
      for (int i = 0; i < f.islandNodes.length; i++)
      {
        Node n1;
        // Island node ids that cannot be resolved are skipped, not treated as errors.
        try { n1 = getNode(f.islandNodes[i]); }
        catch (TopoEntityNotFoundException it) { continue; }
        if (p.equals(n1.coord))
          throw new InvalidTopoOperationException("Attempted to add an iso node on top of an existing one");
      }

      Face backupFace = null;
      // The backup must be taken before extendIslandNodes changes the face.
      if (um != null) backupFace = cloneFace(f);
      int affectedList = 0;
      // A face already in either list keeps its entry, and the affected-list value stays 0.
      if (!faceChangedList.contains(f) && !faceAddedList.contains(f))
      {
        listAdd(faceChangedList, f);
        affectedList = 2;
      }
      int nID = newNodeID();
      n = getNode(nID);
      f.extendIslandNodes(nID);
      if (um != null) um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupFace, affectedList)));
      n.containFace = faceID;
      // The coordinate is copied, so later changes to the caller's point do not move the node.
      n.coord = new Point2DD(p.x, p.y);
      listAdd(nodeAddedList, n);
      if (um != null) um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(1, n, null, 0)));
      return nID;
    } 
    catch (TopoEntityNotFoundException se) 
    {
      throw se;
    }
  }

}
