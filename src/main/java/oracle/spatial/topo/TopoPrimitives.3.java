package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import oracle.spatial.util.RTree;

public class TopoPrimitives
{
  /** Undo manager; when null no undo edits are recorded. */
  private UndoManager um = null;

  /** Convenience reuse Int for performing lookups in the HashMaps */
  Int reuseInt = new Int();
  /** Edge hash map, keyed by edge id */
  private HashMap edgeHashMap;
  /** Edges that were changed in the cached hierarchy but not to be added */
  private HashSet edgeChangedList;
  /** Edges that were added to the cached hierarchy list. */
  private HashSet edgeAddedList;
  /** Nodes that were changed in the cached hierarchy but not to be added */
  private HashSet nodeChangedList;
  /** Nodes that were added to the cached hierarchy list. */
  private HashSet nodeAddedList;
  /** Faces that were changed in the cached hierarchy but not to be added */
  private HashSet faceChangedList;
  /** Faces that were added to the cached hierarchy list. */
  private HashSet faceAddedList;
  /** Flag signifying that the edges are indexed */
  private boolean areEdgesIndexed = false;
  /** Flag signifying that the faces are indexed */
  private boolean areFacesIndexed = false;
  /** Edge RTree */
  private RTree edgeRTree;
  /** Face RTree */
  private RTree faceRTree;

  /**
   * Moves one end of an edge from node sNodeID to node tNodeID and gives the edge new coordinates.
   * Island nodes and island edges that end up on the other side of the moved edge are moved
   * to the other face.
   * @param edgeID ID of the edge
   * @param sNodeID Node at which the moved end of the edge currently lies
   * @param tNodeID Node to which that end of the edge is moved
   * @param edgeCoords New coordinates of the edge
   * @throws InvalidTopoOperationException if the move is not a valid operation
   * @throws TopoEntityNotFoundException if a needed entity is not in the cache
   * @throws Exception on any other error
   */
  public void moveEdge(int edgeID, int sNodeID, int tNodeID, Point2DD[] edgeCoords)
    throws InvalidTopoOperationException,
           TopoEntityNotFoundException, Exception
  {
    // These fresh lists are never null and islands are allowed to move.
    moveEdge(edgeID, sNodeID, tNodeID, edgeCoords, new ArrayList(), new ArrayList(), true);
  }

  /**
   * Moves one end of an edge from node sNodeID to node tNodeID and gives the edge new coordinates.
   * Island nodes and island edges that end up on the other side of the moved edge are moved
   * to the other face and their IDs are added to movedIsoNodes and movedIsoEdges.
   * <i>Limitations:</i>
   * <ol>
   * <li>A loop edge cannot be moved, and a move may not create a loop edge.
   * <li>An edge with the same face on both sides cannot be moved.
   * <li>The new coordinates must not self-intersect, must not intersect other indexed edges,
   * must not pass through an isolated node and must not reorder the node star at the unmoved end.
   * <li>The destination node must lie on one of the boundary components adjoining the edge.
   * </ol>
   * @param edgeID ID of the edge
   * @param sNodeID Node at which the moved end of the edge currently lies
   * @param tNodeID Node to which that end of the edge is moved
   * @param edgeCoords New coordinates of the edge
   * @param movedIsoNodes Receives the IDs of island nodes that change face
   * @param movedIsoEdges Receives the IDs of island edges that change face
   * @param allowIsoMoves If false and islands would have to change face, the method returns
   *        without changing the topology
   * @throws InvalidTopoOperationException if the move is not a valid operation
   * @throws TopoEntityNotFoundException if a needed entity is not in the cache
   * @throws Exception on any other error
   */
  public void moveEdge(int edgeID, int sNodeID, int tNodeID, Point2DD[] edgeCoords, ArrayList movedIsoNodes, ArrayList movedIsoEdges, boolean allowIsoMoves)
    throws InvalidTopoOperationException,
           TopoEntityNotFoundException, Exception
  {
    try
    {
      // Only the magnitude is used as the edge key. Directed IDs are formed again from it with a
      // sign.
      edgeID = Math.abs(edgeID);
      Edge e;
      int nd, edgeT, edgeS;
      ArrayList connectEdgeList;

      // Fetch edge, error if none
      try
      {
        e = getEdge(edgeID);
      }
      catch (TopoEntityNotFoundException tnf)
      {
        throw new InvalidTopoOperationException("moveEdge called with an edge ID that does not exist in cache");
      }

      // Fetch nodes, error if none
      Node nT, nS;
      try
      {
        nT = getNode(tNodeID);
        nS = getNode(sNodeID);
      }
      catch (TopoEntityNotFoundException tnf)
      {
        throw new InvalidTopoOperationException("moveEdge called with a node ID that does not exist");
      }

      // The edge must have different faces on its two sides
      if (e.boundedFaceL == e.boundedFaceR)
        throw new InvalidTopoOperationException("Attempted move edge with same face on both sides");

      // A loop edge cannot be moved
      if (e.originNode == e.endNode)
        throw new InvalidTopoOperationException("Cannot move loop edge");

      // The destination node must not already be an end of the edge
      if ((e.originNode == tNodeID) || (e.endNode == tNodeID))
        throw new InvalidTopoOperationException("Move edge cannot create loop edge");

      // The end of e that is not moved
      nd = (e.originNode == sNodeID) ? e.endNode : e.originNode;
      Node nU = getNode(nd);

      // Coordinates should match the unmoved node at the unmoved end
      if (!(nU.coord.equals((e.originNode == sNodeID) ? edgeCoords[edgeCoords.length - 1] : edgeCoords[0])))
        throw new InvalidTopoOperationException("Move edge coordinates do not match node coordinate at unmoved end");

      // Moved end should match the desired location
      if (!(nT.coord.equals((e.originNode == sNodeID) ? edgeCoords[0] : edgeCoords[edgeCoords.length - 1])))
        throw new InvalidTopoOperationException("Move edge coordinates do not match destination node coordinate at moved end");

      // The new coordinate string must not intersect itself
      if (CompGeom.lineStringSelfIntersects(edgeCoords, false))
        throw new InvalidTopoOperationException("Coordinate string for moved edge self-intersects");

      // Check the new coordinates against the neighbouring edges in the index
      Point2DD[] mbr = new Point2DD[] {new Point2DD(), new Point2DD()};
      double[][] mbrD = new double[2][2];
      ArrayList aL = new ArrayList(6);
      if (areEdgesIndexed)
      {
        CompGeom.computeMBR(edgeCoords, mbr);
        // Row 0 of mbrD holds the x values of the two MBR corners and row 1 the y values. For
        // corners (1,2) and (4,5) this gives {{1,4},{2,5}}.
        mbrD[0][0] = mbr[0].x;
        mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y;
        mbrD[1][1] = mbr[1].y;
        edgeRTree.search(mbrD, aL); // Search edge RTree
        // The new coordinates must not intersect any other edge
        int m = aL.indexOf(e);
        if (m >= 0)
          aL.remove(m);
        for (int i = 0; i < aL.size(); i++) // For each possible neighbour
        {
          Edge eR = (Edge) aL.get(i); // Get neighbour
          if (eR.intersects(edgeCoords, true))
            throw new InvalidTopoOperationException("Moved edge coordinate string has an intersection with another edge");
        }
      }

      // Verify desired destination end node is in one of the two boundary
      // components adjoining the moved edge
      int node;
      Edge eT = null;
      boolean left = false;
      boolean right = false;
      edgeT = e.nextEdgeL;
      do
      {
        try
        {
          eT = getEdge(edgeT);
        }
        catch (TopoEntityNotFoundException tn)
        {
        }
        // Directed IDs: a positive ID walks the edge from origin to end with its left face, so the
        // node reached is endNode. A negative ID walks it backwards along the right face.
        node = (edgeT > 0) ? eT.endNode : eT.originNode;
        if (node == tNodeID)
        {
          left = true;
          break;
        }
        // The next edge around the same face is nextEdgeL for a positive ID and nextEdgeR for a
        // negative one. The walk stops on returning to +edgeID (left ring) or -edgeID (right
        // ring).
        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
      }
      while (edgeT != edgeID);
      edgeT = e.nextEdgeR;
      do
      {
        try
        {
          eT = getEdge(edgeT);
        }
        catch (TopoEntityNotFoundException tn)
        {
        }
        node = (edgeT > 0) ? eT.endNode : eT.originNode;
        if (node == tNodeID)
        {
          right = true;
          break;
        }
        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
      }
      while (edgeT != -edgeID);
      if (!(right || left))
        throw new InvalidTopoOperationException("Destination node for move edge cannot be found in adjoining boundary components");

      // At an unmoved node with three or more incident edges the moved edge must stay
      // between its neighbours in the node star
      int[] nodeStar = getNodeStar(nd);
      // With two or fewer edges at the unmoved node, the moved edge cannot change its place in the
      // node star.
      if (nodeStar.length > 2)
      {
        // sector[1] is the apex at the unmoved node. sector[0] and sector[2] are the vertices next
        // to that node on the neighbouring edges before and after e.
        Point2DD[] sector = new Point2DD[3];
        sector[1] = nU.coord;

        // Sector bounded by the neighbouring edges at the unmoved node
        edgeT = (nd == e.originNode) ? e.prevEdgeL : e.prevEdgeR;
        eT = getEdge(edgeT);
        if (edgeT > 0)
          sector[0] = eT.coords[eT.coords.length - 2];
        else
          sector[0] = eT.coords[1];
        edgeT = (nd == e.originNode) ? e.nextEdgeR : e.nextEdgeL;
        eT = getEdge(edgeT);
        if (edgeT > 0)
          sector[2] = eT.coords[1];
        else
          sector[2] = eT.coords[eT.coords.length - 2];

        // The new first segment at the unmoved node must lie inside that sector
        Point2DD t = (nd == e.originNode) ? edgeCoords[1] : edgeCoords[edgeCoords.length - 2];
        if (!CompGeom.inSector(t, sector))
          throw new InvalidTopoOperationException("Move edge attempts to reorder node star at unmoved end");
      }

      // Get all the edges of the boundary that lead from the begin node to the end node,
      // not counting e
      connectEdgeList = new ArrayList();  // Local crossing list
      boolean foundBegin = false;
      int nodeBegin = 0;
      int nodeEnd = 0;
      // nodeBegin and nodeEnd are ordered so that walking the chosen ring from e reaches nodeBegin
      // first. The edges collected between them then link the two positions of the moved end.
      if (left && !right)
        nodeBegin = (e.originNode == sNodeID) ? tNodeID : sNodeID;
      else
      if (right && !left)
        nodeBegin = (e.originNode == sNodeID) ? sNodeID : tNodeID;
      else
        nodeBegin = sNodeID;
      nodeEnd = (nodeBegin == sNodeID) ? tNodeID : sNodeID;
      if (left && right)
      // The destination node is on both sides, so start the walk on the side
      // chosen by the edge direction
      {
        // When both rings hold the destination, the walk side follows which end of e moves.
        edgeT = (e.originNode == sNodeID) ? -edgeID : edgeID;
      }
      else
        edgeT = (left) ? edgeID : -edgeID;
      edgeS = edgeT;
      do
      {
        // Get the next edge around
        try
        {
          eT = getEdge(edgeT);
        }
        catch (TopoEntityNotFoundException tn)
        {
        }

        // Once the begin node has been passed, this edge belongs to the chain
        if (foundBegin)
          connectEdgeList.add(eT);

        // Stop at the end node; restart the chain if the begin node is met again
        node = (edgeT > 0) ? eT.endNode : eT.originNode;
        if (foundBegin)
          {
            if (node == nodeEnd)
              break;

            // Begin node met again - discard the chain collected so far
            if (node == nodeBegin)
              connectEdgeList.clear();
          }
        else
          if (node == nodeBegin)
            foundBegin = true;

        // Take other end
        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
      }
      while (edgeT != edgeS);

      // Find the islands of both adjoining faces that change side because of the move
      boolean didIsoMove = false;
      boolean didUniverseChange = false;
      Face f;
      Node n;
      boolean mod;
      for (int i = 0; i < 2; i++)
      {
        int face = (i == 0) ? e.boundedFaceL : e.boundedFaceR;
        int oFace = (i == 0) ? e.boundedFaceR : e.boundedFaceL;
        f = getFace(face);
        for (int j = 0; j < f.islandNodes.length; j++)
        {
          try
          {
            n = getNode(f.islandNodes[j]);
          }
          catch (TopoEntityNotFoundException it)
          {
            continue;
          }
          boolean isoOnEdge = false; // On the new or moved edge?
          for (int k = 0; k < edgeCoords.length - 1; k++)
            {
              if ( (n.coord.equals(edgeCoords[k])) || (CompGeom.onLine(n.coord, edgeCoords[k], edgeCoords[k + 1])) )
              {
                isoOnEdge = true;
                break;
              }
            }
          // The loop above compares only the start vertex of each segment, so the last coordinate
          // is checked here.
          if ((isoOnEdge) || (n.coord.equals(edgeCoords[edgeCoords.length - 1])))
          {
            int iC = n.id;
            throw new InvalidTopoOperationException(
              "Moved edge would pass through isolated node ID " + String.valueOf(iC));
          }
          // The old coordinates, the new coordinates and the connecting chain together close one
          // ring. Each call's result is fed into the next, so the point-in-polygon parity runs
          // over the whole ring. A true result puts the island node inside the area swept by the
          // move, so it changes face.
          mod = CompGeom.incPointInPolygon(n.coord, e.coords, false);
          mod = CompGeom.incPointInPolygon(n.coord, edgeCoords, mod);
          for (int k=0; k<connectEdgeList.size(); k++)
            mod = CompGeom.incPointInPolygon(n.coord, ((Edge) connectEdgeList.get(k)).coords, mod);
          if (mod)
          {
            didIsoMove = true;
            try
            {
              if ((face == -1) || (oFace == -1))
                didUniverseChange = true;
              // A null list fails only when something actually has to move. IDs already in the
              // list are also moved by the loops further down.
              movedIsoNodes.add(new Integer(n.id));
            }
            catch (NullPointerException npe)
            {
              throw new InvalidTopoOperationException(
                "An iso node will move and movedIsoNodes passed null");
            }
          }
        }
        for (int j=0; j < f.islandEdges.length; j++)
        {
          try
          {
            eT = getEdge(f.islandEdges[j]);
          }
          catch (TopoEntityNotFoundException tn)
          {
            continue;
          }
          // Only the first coordinate of an island edge is tested. Its side of the swept ring
          // decides the face for the whole island edge.
          mod = CompGeom.incPointInPolygon(eT.coords[0], e.coords, false);
          mod = CompGeom.incPointInPolygon(eT.coords[0], edgeCoords, mod);
          for (int k=0; k<connectEdgeList.size(); k++)
            mod = CompGeom.incPointInPolygon(eT.coords[0], ((Edge) connectEdgeList.get(k)).coords, mod);
          if (mod)
          {
            try
            {
              didIsoMove = true;
              if ((face == -1) || (oFace == -1))
                didUniverseChange = true;
              movedIsoEdges.add(new Integer(f.islandEdges[j]));
            }
            catch (NullPointerException npe)
            {
              throw new InvalidTopoOperationException(
                "An iso edge will move and movedIsoEdges passed null");
            }
          }
        }
      }

      // When islands would move but that is not allowed, stop before changing anything
      if (!allowIsoMoves)
        if (didIsoMove)
          return;

      // Move the edge coordinates to the new place, deal with edge indexing
      Edge backupEdge = null;
      if (um != null)
        backupEdge = cloneEdge(e);
      // The index entry is removed using the MBR of the old coordinates. The removal must happen
      // before fillCoords replaces them.
      if (areEdgesIndexed)
      {
        e.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x;
        mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y;
        mbrD[1][1] = mbr[1].y;
        edgeRTree.removeEntry(mbrD, e);
      }
      e.fillCoords(edgeCoords);
      if (areEdgesIndexed)
      {
        e.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x;
        mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y;
        mbrD[1][1] = mbr[1].y;
        edgeRTree.addEntry(mbrD, e);
      }
      // affectedList is 2 only when this call put the entity into its changed set. Entities in an
      // added set never enter the changed set.
      int affectedList = 0;
      if (!edgeAddedList.contains(e))
        if (listAdd(edgeChangedList, e))
          affectedList = 2;
      if (um != null)
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, e, backupEdge, affectedList)));

      // Point the boundary or island edge of each adjoining face at the moved edge
      // and note which face has it on its outer boundary
      boolean leftOutside = false;
      boolean rightOutside = false;
      Point2DD[] mbrE = new Point2DD[] {new Point2DD(), new Point2DD()};
      Point2DD[] mbrA = null;
      for (int i=0; i<2; i++)
      {
        int face = (i == 0) ? e.boundedFaceL : e.boundedFaceR;
        f = getFace(face);
        Face backupFace = null;
        if (um != null)
          backupFace = cloneFace(f);
        affectedList = 0;
        if (!faceAddedList.contains(f))
          if (listAdd(faceChangedList, f))
            affectedList = 2;
        findEdge:
        for (int j=-1; j<f.islandEdges.length; j++)
        {
          // Face -1 has no outer boundary ring, so only its island rings are searched.
          if ((j<0) && (face==-1))
            continue;

          edgeS = edgeT = (j<0) ? f.boundaryEdge : f.islandEdges[j];
          reuseInt.i = Math.abs(edgeS);
          // A ring whose start edge is not in the cache is skipped. reuseInt avoids allocating a
          // key per lookup.
          if (!edgeHashMap.containsKey(reuseInt))
            continue;
          do
          {
            try
            {
              eT = getEdge(edgeT);
            }
            catch (TopoEntityNotFoundException tn)
            {
            }
            if (Math.abs(edgeT) == edgeID)
            {
              // Boundary or island ring that holds the moved edge
              if (j<0)
              {
                f.boundaryEdge = edgeT;
                if (!faceAddedList.contains(f))
                  listAdd(faceChangedList, f);
                if (i == 0)
                  leftOutside = true;
                else
                  rightOutside = true;
                break findEdge;
              }
              else
              {
                f.islandEdges[j] = edgeT;
                if (!faceAddedList.contains(f))
                  listAdd(faceChangedList, f);
                break findEdge;
              }
            }
            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
          }
          while (edgeT != edgeS);
        }
        if (um != null)
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupFace, affectedList)));
      }

      // Unlink e at its moved end: the edge before e now leads to the edge after it
      eT = getEdge(edgeT = (e.endNode == sNodeID) ? e.prevEdgeR : e.prevEdgeL);
      Edge backupET = null;
      if (um != null)
        backupET = cloneEdge(eT);
      if (edgeT > 0)
        eT.nextEdgeL = (e.endNode == sNodeID) ? e.nextEdgeL : e.nextEdgeR;
      else
        eT.nextEdgeR = (e.endNode == sNodeID) ? e.nextEdgeL : e.nextEdgeR;
      affectedList = 0;
      if (!edgeAddedList.contains(eT))
        if (listAdd(edgeChangedList, eT))
          affectedList = 2;
      if (um != null)
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupET, affectedList)));

      // ... and the edge after e now leads back to the edge before it
      eT = getEdge(edgeT = (e.endNode == sNodeID) ? e.nextEdgeL : e.nextEdgeR);
      if (um != null)
        backupET = cloneEdge(eT);
      if (edgeT > 0)
        eT.prevEdgeL = (e.endNode == sNodeID) ? e.prevEdgeR : e.prevEdgeL;
      else
        eT.prevEdgeR = (e.endNode == sNodeID) ? e.prevEdgeR : e.prevEdgeL;
      affectedList = 0;
      if (!edgeAddedList.contains(eT))
        if (listAdd(edgeChangedList, eT))
          affectedList = 2;
      if (um != null)
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupET, affectedList)));

      // If the start node's start edge was the moved edge, use the edge that followed it
      if (Math.abs(nS.startEdge) == edgeID)
      {
        Node backupNS = null;
        if (um != null)
          backupNS = cloneNode(nS);
        // nS keeps a start edge that is still incident to it after e leaves.
        nS.startEdge = edgeT;
        affectedList = 0;
        if (!nodeAddedList.contains(nS))
          if (listAdd(nodeChangedList, nS))
            affectedList = 2;
        if (um != null)
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, nS, backupNS, affectedList)));
      }

      // Find the pair of edges at the destination node between which e is inserted,
      // using spatial ordering around that node
      int[] edgeSeq = new int[2];
      // e.coords already holds the new coordinates here (fillCoords ran above), so this passes the
      // new vertex next to the destination node. e.endNode still equals sNodeID at this point.
      faceInto(nT, (e.endNode == sNodeID) ? e.coords[e.coords.length - 2] : e.coords[1], edgeSeq);
      Edge eS0 = getEdge(edgeSeq[0]);
      Edge eS1 = getEdge(edgeSeq[1]);
      Edge backupES0 = null;
      Edge backupES1 = null;
      if (um != null)
      {
	      // e is cloned again because its coordinates already differ from the first backup. This
	      // backup covers the link and end-node changes that follow.
	      backupEdge = cloneEdge(e);
	      backupES0 = cloneEdge(eS0);
	      backupES1 = cloneEdge(eS1);
      }

      // Wire e in between the two edges at the destination node on the appropriate sides
      if (e.endNode == sNodeID)
      {
        e.prevEdgeR = -edgeSeq[0];
        e.nextEdgeL = edgeSeq[1];
        if (edgeSeq[0] > 0)
          eS0.nextEdgeR = -edgeID;
        else
          eS0.nextEdgeL = -edgeID;
        if (edgeSeq[1] > 0)
          eS1.prevEdgeL = edgeID;
        else
          eS1.prevEdgeR = edgeID;
      }
      else
      {
        e.prevEdgeL = -edgeSeq[0];
        e.nextEdgeR = edgeSeq[1];
        if (edgeSeq[0] > 0)
          eS0.nextEdgeR = edgeID;
        else
          eS0.nextEdgeL = edgeID;
        if (edgeSeq[1] > 0)
          eS1.prevEdgeL = -edgeID;
        else
          eS1.prevEdgeR = -edgeID;
      }
      affectedList = 0;
      if (!edgeAddedList.contains(eS0))
        if (listAdd(edgeChangedList, eS0))
          affectedList = 2;
      if (um != null)
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eS0, backupES0, affectedList)));
      affectedList = 0;
      if (!edgeAddedList.contains(eS1))
        if (listAdd(edgeChangedList, eS1))
          affectedList = 2;
      if (um != null)
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eS1, backupES1, affectedList)));

      // Set the moved end of the edge to the destination node
      if (e.endNode == sNodeID)
        e.endNode = tNodeID;
      else
        e.originNode = tNodeID;
      if (um != null)
        um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, e, backupEdge, 0)));

      // Move the island nodes found above to the other face
      Face fL = getFace(e.boundedFaceL);
      Face fR = getFace(e.boundedFaceR);
      Face fF, fT;
      for (int i = 0; i < movedIsoNodes.size(); i++)
      {
        Node backupNode = null;
        Face backupFaceFF = null;
        Face backupFaceFT = null;
        int id = ((Integer) movedIsoNodes.get(i)).intValue();
        n = getNode(id);
        if (um != null)
            backupNode = cloneNode(n);
        // An island node's containing face tells which side it leaves. It is moved to the face on
        // the other side of e.
        if (n.containFace == e.boundedFaceL)
        {
          fF = fL;
          fT = fR;
          n.containFace = e.boundedFaceR;
        }
        else
        {
          fF = fR;
          fT = fL;
          n.containFace = e.boundedFaceL;
        }
        if (um != null)
        {
            backupFaceFF = cloneFace(fF);
            backupFaceFT = cloneFace(fT);
        }
        fF.trimIslandNodes(id);
        fT.extendIslandNodes(id);
        affectedList = 0;
        if (!nodeAddedList.contains(n))
              if (listAdd(nodeChangedList, n))
                affectedList = 2;
        if (um != null)
        {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, n, backupNode, affectedList)));
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fF, backupFaceFF, 0)));
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fT, backupFaceFT, 0)));
        }
      }

      // Move the island edges found above to the other face and reassign their faces
      for (int i = 0; i < movedIsoEdges.size(); i++)
      {
        Edge backupEdgeT = null;
        Face backupFaceFF = null;
        Face backupFaceFT = null;
        int id = ((Integer) movedIsoEdges.get(i)).intValue();
        eT = getEdge(id);
        // The side of the island edge that matches e's left face is chosen by the sign of its
        // directed ID.
        if (  ((id > 0) && (eT.boundedFaceL == e.boundedFaceL)) || ((id < 0) && (eT.boundedFaceR == e.boundedFaceL))  )
        {
          fF = fL;
          fT = fR;
        }
        else
        {
          fF = fR;
          fT = fL;
        }
        if (um != null)
        {
            backupFaceFF = cloneFace(fF);
            backupFaceFT = cloneFace(fT);
        }
        fF.trimIslandEdges(id);
        fT.extendIslandEdges(id);
        if (um != null)
        {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fF, backupFaceFF, 0)));
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fT, backupFaceFT, 0)));
        }
        edgeT = id;
        // Every edge of the island ring gets the new face on the side that faces the ring.
        do
        {
          eT = getEdge(edgeT);
          if (um != null)
              backupEdgeT = cloneEdge(eT);
          if (edgeT > 0)
            eT.boundedFaceL = fT.id;
          else
            eT.boundedFaceR = fT.id;
          affectedList = 0;
          if (!edgeAddedList.contains(eT))
                if (listAdd(edgeChangedList, eT))
                  affectedList = 2;
          if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupEdgeT, affectedList)));
          edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
        }
        while (edgeT != id);
      }

      // Set the faces of the edges around both sides of the moved edge and, for a side
      // that is an outer boundary, recompute the face MBR
      Face backupFL = null;
      mbrE = new Point2DD[] {new Point2DD(), new Point2DD()};
      mbrA = new Point2DD[2];
      edgeT = edgeID;
      // After relinking, the left ring of e may contain edges that bounded the other face. Every
      // edge on it is given e's left face.
      do
      { // Left side
        Edge backupEdgeET = null;
        eT = getEdge(edgeT);
        if (
          ((edgeT > 0) && (eT.boundedFaceL != e.boundedFaceL)) ||
          ((edgeT < 0) && (eT.boundedFaceR != e.boundedFaceL))
          )
          {
            if (um != null)
                backupEdgeET = cloneEdge(eT);
            if (edgeT > 0)
              eT.boundedFaceL = e.boundedFaceL;
            else
              eT.boundedFaceR = e.boundedFaceL;
            affectedList = 0;
            if (!edgeAddedList.contains(eT))
                  if (listAdd(edgeChangedList, eT))
                    affectedList = 2;
            if (um != null)
                um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupEdgeET, affectedList)));
          }
        // When e is on the face's outer boundary, the face MBR is rebuilt from the MBRs of all the
        // ring's edges.
        if (leftOutside)
        {
          eT.computeMBR(mbrE);
          CompGeom.augmentMBR(mbrE, mbrA);
        }
        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
      }
      while (edgeT != edgeID);
      if (leftOutside)
      {
        // The face index entry is removed using the old face MBR before fL.mbr is replaced.
        if (areFacesIndexed)
        {
          mbrD[0][0] = fL.mbr[0].x;
          mbrD[0][1] = fL.mbr[1].x;
          mbrD[1][0] = fL.mbr[0].y;
          mbrD[1][1] = fL.mbr[1].y;
          faceRTree.removeEntry(mbrD, fL);
        }
        backupFL = null;
        if (um != null)
            backupFL = cloneFace(fL);
        fL.mbr = mbrA;
        if (areFacesIndexed)
        {
          mbrD[0][0] = fL.mbr[0].x;
          mbrD[0][1] = fL.mbr[1].x;
          mbrD[1][0] = fL.mbr[0].y;
          mbrD[1][1] = fL.mbr[1].y;
          faceRTree.addEntry(mbrD, fL);
        }
        if (um != null)
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fL, backupFL, 0)));
      }
      // A fresh array is needed here. fL.mbr now refers to the previous one, and reusing it would
      // overwrite the left face's MBR.
      mbrA = new Point2DD[2];
      // This is the right-side counterpart of the left-side walk, with e's right face and
      // rightOutside.
      edgeT = -edgeID;
      do
      { // Right side
        Edge backupEdgeET = null;
        eT = getEdge(edgeT);
        if (
          ((edgeT > 0) && (eT.boundedFaceL != e.boundedFaceR)) ||
          ((edgeT < 0) && (eT.boundedFaceR != e.boundedFaceR))
          )
          {
            if (um != null)
                backupEdgeET = cloneEdge(eT);
            if (edgeT > 0)
              eT.boundedFaceL = e.boundedFaceR;
            else
              eT.boundedFaceR = e.boundedFaceR;
            affectedList = 0;
            if (!edgeAddedList.contains(eT))
                  if (listAdd(edgeChangedList, eT))
                    affectedList = 2;
            if (um != null)
                um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupEdgeET, affectedList)));
          }
         if (rightOutside)
         {
           eT.computeMBR(mbrE);
          CompGeom.augmentMBR(mbrE, mbrA);
         }
         edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
      }
      while (edgeT != -edgeID);
      if (rightOutside)
      {
        if (areFacesIndexed)
        {
          mbrD[0][0] = fR.mbr[0].x;
          mbrD[0][1] = fR.mbr[1].x;
          mbrD[1][0] = fR.mbr[0].y;
          mbrD[1][1] = fR.mbr[1].y;
          faceRTree.removeEntry(mbrD, fR);
        }
        Face backupFR = null;
        if (um != null)
            backupFR = cloneFace(fR);
        fR.mbr = mbrA;
        if (areFacesIndexed)
        {
          mbrD[0][0] = fR.mbr[0].x;
          mbrD[0][1] = fR.mbr[1].x;
          mbrD[1][0] = fR.mbr[0].y;
          mbrD[1][1] = fR.mbr[1].y;
          faceRTree.addEntry(mbrD, fR);
        }
        if (um != null)
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fR, backupFR, 0)));
      }
    }
    catch (Exception e)
    {
      // The exception is rethrown unchanged.
      throw e;
    }
  }
}
