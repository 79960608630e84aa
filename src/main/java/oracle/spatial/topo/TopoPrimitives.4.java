package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

/**
 * Edits nodes, edges and faces of a topology. Created and modified objects are tracked separately,
 * the R-trees are kept in step when enabled, and backups go to the undo manager when one is set.
 */
public class TopoPrimitives
{
  private UndoManager um = null;  // used to back up data before modification

  private HashSet edgeChangedList, edgeAddedList;
  private HashSet nodeChangedList, nodeAddedList;
  private HashSet faceChangedList, faceAddedList;

  /**
   * Each R-tree is searched and updated only while its flag is set.
   */
  private boolean areEdgesIndexed = false, areFacesIndexed = false;
  private RTree   edgeRTree, faceRTree;
  private TopologyModel topoModel = null;

  /**
   * Gets one entry, holding the new face ID and the old face ID, each time addEdge splits a face.
   */
  private ArrayList<TopoFaceSplitInfo> faceSplitInfo = new ArrayList<TopoFaceSplitInfo>();

/**
 Add a string of coordinates as a new edge with a new edge ID.
 This also fills in the neighbor started and bounding face info.
 If this edge splits a face, a new face is created for one side of it.
 <p>
 @return the ID of the new edge.
   @throws TopoEntityNotFoundException
   @throws InvalidTopoOperationException
 */
public int addEdge(int node1, int node2, Point2DD[] coords)
     throws InvalidTopoOperationException, TopoEntityNotFoundException
{
  return addEdge(node1, node2, coords, true);
}

/**
 * With doIntersections false, the self-intersection, edge-crossing and island-node overlap checks
 * are all skipped.
 */
private int addEdge(int node1, int node2, Point2DD[] coords,
                    boolean doIntersections)
     throws InvalidTopoOperationException, TopoEntityNotFoundException
{
  try {
  int edge;
  TopoFaceSplitInfo splitInfo;

  //--- If this is a loop edge, let addLoop do the work
  if (node1 == node2) return addLoop(node1, coords, doIntersections);

  //--- Check whether get into a face from the start node
  Node n1, n2;
  try {
    n1 = getNode(node1);
    n2 = getNode(node2);
  } catch (TopoEntityNotFoundException tnf) {
    throw new InvalidTopoOperationException(
    "addEdge called with a node ID that does not exist");
  }
  // coords needs at least two points; with exactly two, coords[1] is the end node's own
  // coordinate.
  if (!n1.coord.equals(coords[0]) ||
      !n2.coord.equals(coords[coords.length - 1]))
    throw new InvalidTopoOperationException(
    "Coordinates passed to addEdge do not match node coordinates at endpoints");
  int[] edgeSeq = new int[2];
  int face = faceInto(n1, coords[1], edgeSeq);
  int edge1s = edgeSeq[0], edge1n = edgeSeq[1];

  // This call overwrites edgeSeq, which is read again further down as edge2s and edge2n, so edge1s
  // and edge1n must be copied out of it first.
  if (faceInto(n2, coords[coords.length-2], edgeSeq) != face)
    throw new InvalidTopoOperationException(
    "Attempt to add an edge that ends in different faces");
  Face f = getFace(face);

  //--- Find MBR for new edge and check for possible intersections
  Point2DD[] mbr = new Point2DD[2];
  mbr[0] = new Point2DD(); mbr[1] = new Point2DD();
  double[][] mbrD = new double[2][2];
  CompGeom.computeMBR(coords, mbr);
  // Row 0 holds the x values of the two corners and row 1 the y values; corners (1,0) and (4,2)
  // give {{1,4},{0,2}}.
  mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
  mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;

  if (doIntersections)
  {
  if (CompGeom.lineStringSelfIntersects(coords, false))
    throw new InvalidTopoOperationException(
    "add edge coordinate string self-intersects");

  ArrayList aL = new ArrayList(6);
  // Crossing with other edges is tested only when the edge index is enabled; candidates are edges
  // whose boxes meet mbrD.
  if (areEdgesIndexed && edgeRTree.search(mbrD, aL))
    for (int i = 0; i < aL.size(); i++)
    {
     Edge eR = (Edge)aL.get(i);
     if (eR.intersects(coords, true))
      throw new InvalidTopoOperationException(
      "add edge coordinate string has an intersection with another edge");
    }

  //--- Also check if it touches an existing node in the involved face
  Node n;
  // node1 and node2 are skipped because the edge is meant to touch them.
  for (int i = 0; i < f.islandNodes.length; i++)
    if (f.islandNodes[i] != node1 && f.islandNodes[i] != node2)
     {
      try {
        n = getNode(f.islandNodes[i]);
      } catch (TopoEntityNotFoundException it) {
        continue;  // Ignore not-found nodes
      }
      for (int j = 0; j < coords.length - 1; j++)
        if (n.coord.equals(coords[j]) ||
            CompGeom.onLine(n.coord, coords[j], coords[j+1]))
          throw new InvalidTopoOperationException(
          "Add edge coordinates would overlap isolated node ID " + n.id);
     }
  }

  //--- Check whether get into a face from the end node
  int edge2s = edgeSeq[0], edge2n = edgeSeq[1];

  //--- Next determine whether the new edge divides face f: that is the
  //--- case when node2 is reached by walking the ring that starts at edge1n.

  Edge e1s = getEdge(edge1s), e1n = getEdge(edge1n);
  Edge e2s = getEdge(edge2s), e2n = getEdge(edge2n);
  Edge eT = null;
  boolean faceSplit = false;  // Assume no splitting happens at first
  // Only when both ends already carry edges can the new edge close a ring; an isolated end never
  // splits the face.
  if (edge1s != 0 && edge2s != 0)
  {
  // If the ring starting at edge1n reaches node2, both ends lie on one ring and the new edge
  // divides f.
  int edgeT = edge1n;
  do
  {
    try {  // Ignore an edge ID that seems to not be in table
      eT = getEdge(edgeT);
    } catch (TopoEntityNotFoundException tn) {}
    // A positive ID walks the edge forward, ending at endNode and continuing with nextEdgeL. A
    // negative ID walks it backward, ending at originNode and continuing with nextEdgeR.
    if ((edgeT > 0? eT.endNode: eT.originNode) == node2)
      {faceSplit = true; break;}  // Get from edge1 to edge2 without passing node2
    edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
  } while (edgeT != edge1n);
  }

  //--- If face splitting occurs, first check whether new edge falls
  //--- on face boundary. If it does not, the island ring it joins
  //--- is removed from the island edges of f.
  boolean onBoundary = false;  // Assume no doubling up on an arc with this edge
  if (faceSplit)
  {
  if (face != -1)  // Check for doubling up with the new edge
  {
  // If the ring reached at edge2n contains f's boundary edge, the new edge hangs off f's outer
  // ring.
  int edgeT = edge2n;
  do
  {
    if (edgeT == f.boundaryEdge)
      {onBoundary = true; break;}
    eT = getEdge(edgeT);
    edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
  } while (edgeT != edge2n);
  }
  if (!onBoundary)
  {
  // Otherwise edge2n lies on an island ring of f; that ring is dropped from f's island list
  // because it now bounds a face.
  int edgeT = edge2n;
  islandSearch:
  do
  {
    for (int i =0; i < f.islandEdges.length; i++)
      if (edgeT == f.islandEdges[i])
      {
        //--- The island reached at edge2n is no longer an island
        {
        Face backupFace = null;
        if (um != null) backupFace = cloneFace(f);
        f.trimIslandEdges(edgeT);
        if (um != null) um.undoableEditHappened(new
                        UndoableEditEvent(this, new
                        TopoUndoableEdit(3, f, backupFace, 0)));
        }
        break islandSearch;
      }
    try {  // Ignore an edge ID that seems to not be in table
      eT = getEdge(edgeT);
    } catch (TopoEntityNotFoundException tn) {}
    edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
  } while (edgeT != edge2n);
  }
  }  // end if face splitting occurs

  //--- Add edge to graph and attach to nodes if necessary
  Node backupN = null; Face backupF = null;
  Edge backupELS = null, backupELN = null;
  edge = newEdgeID();
  Edge e = getEdge(edge);
  listAdd(edgeAddedList, e);
  // Both sides start as face; a split later reassigns one side to the new face.
  e.boundedFaceR = face; e.boundedFaceL = face;  // May be changed later
  int affectedList;
  if (edge1s == 0)
  {
    if (um != null) {backupN = cloneNode(n1); backupF = cloneFace(f);}
    // At an isolated start node the new edge wraps around to itself on both sides.
    e.prevEdgeL = -edge; e.nextEdgeR = edge;
    if (!faceAddedList.contains(f)) listAdd(faceChangedList, f);
    // Once the node carries an edge it is no longer contained in a face and leaves f's island
    // nodes.
    n1.startEdge = edge; n1.containFace = 0;

    //--- If node is now connected to edge, remove it from island nodes
    f.trimIslandNodes(node1);
    affectedList = 0;
    // affectedList becomes 2 only when listAdd reports that this call first entered the object
    // into the change list; objects in an added list are never also tracked as changed.
    if (!nodeAddedList.contains(n1) && listAdd(nodeChangedList, n1))
      affectedList = 2;
    if (um != null)
    {
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, n1, backupN, affectedList)));
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupF, 0)));
    }
  }
  else  // Splice into the edge that came into f (e1s)
  {
    if (um != null) {backupELS = cloneEdge(e1s); backupELN = cloneEdge(e1n);}
    // Splices the new edge between e1s and e1n around node1; the signs pick the side of each
    // neighbour being relinked.
    e.prevEdgeL = -edge1s; e.nextEdgeR = edge1n;
    if (edge1s > 0)  e1s.nextEdgeR = edge;
    else             e1s.nextEdgeL = edge;
    int affectedListELS = 0;
    if (!edgeAddedList.contains(e1s) && listAdd(edgeChangedList, e1s))
      affectedListELS = 2;
    if (edge1n > 0)  e1n.prevEdgeL = -edge;
    else             e1n.prevEdgeR = -edge;
    int affectedListELN = 0;
    if (!edgeAddedList.contains(e1n) && listAdd(edgeChangedList, e1n))
      affectedListELN = 2;
    if (um != null)
    {
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, e1s, backupELS, affectedListELS)));
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, e1n, backupELN, affectedListELN)));
    }
  }
  if (edge2s == 0)
  {
    if (um != null) {backupN = cloneNode(n2); backupF = cloneFace(f);}
    // At an isolated end node the edge arrives reversed, so the node's start edge is -edge.
    e.nextEdgeL = -edge; e.prevEdgeR = edge;
    if (!faceAddedList.contains(f)) listAdd(faceChangedList, f);
    n2.startEdge = -edge; n2.containFace = 0;
    f.trimIslandNodes(node2);
    affectedList = 0;
    if (!nodeAddedList.contains(n2) && listAdd(nodeChangedList, n2))
      affectedList = 2;
    if (um != null)
    {
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, n2, backupN, affectedList)));
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupF, 0)));
    }
  }
  else  // Splice from into the end edge (e2s)
  {
    if (um != null) {backupELS = cloneEdge(e2s); backupELN = cloneEdge(e2n);}
    e.prevEdgeR = -edge2s; e.nextEdgeL = edge2n;
    if (edge2s > 0)  e2s.nextEdgeR = -edge;
    else             e2s.nextEdgeL = -edge;
    int affectedListE2S = 0;
    if (!edgeAddedList.contains(e2s) && listAdd(edgeChangedList, e2s))
      affectedListE2S = 2;
    if (edge2n > 0)  e2n.prevEdgeL = edge;
    else             e2n.prevEdgeR = edge;
    int affectedListE2N = 0;
    if (!edgeAddedList.contains(e2n) && listAdd(edgeChangedList, e2n))
      affectedListE2N = 2;
    if (um != null)
    {
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, e2s, backupELS, affectedListE2S)));
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, e2n, backupELN, affectedListE2N)));
    }
  }

  e.originNode = node1; e.endNode = node2;
  e.fillCoords(coords);

  if (um != null)
    um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(1, e, null, 0)));
  // mbrD still holds the new edge's box here; in the split branch it is overwritten with face
  // extents, so the edge must be indexed before that.
  if (areEdgesIndexed)
    edgeRTree.addEntry(mbrD, e);

  //--- Separate handling is needed depending on whether or not
  //--- the edge splits the face.
  affectedList = 0;
  if (!faceSplit)
  {
  //--- Two isolated nodes: the new edge becomes an island of f.
  //--- Two connected ends: the island ring touched by the edge is trimmed.
  if (um != null) backupF = cloneFace(f);
  // Two isolated ends make the edge a new island of f. One isolated end only extends an existing
  // ring, and f's island lists stay as they are.
  if (edge1s == 0 && edge2s == 0)
    f.extendIslandEdges(edge);
  else if (edge1s != 0 && edge2s != 0)
  {
  int i = 0;
  // Finds the first island ring passing through either end node and drops it from f's islands.
  for ( ; i < f.islandEdges.length; i++)
  {
    //--- Find the island ring that passes through node1 or node2
    int edgeT = f.islandEdges[i];
    boolean separating = false;
    do
    {
      try {  // Ignore an edge ID that seems to not be in table
        eT = getEdge(edgeT);
      } catch (TopoEntityNotFoundException tn) {}
      int nodeT = edgeT > 0? eT.endNode: eT.originNode;
      if (nodeT == node1 || nodeT == node2)
        {separating = true; break;}  // i features the separating arc
      edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
    } while (edgeT != f.islandEdges[i]);
    if (separating)
      break;  // i features the separating arc
  }
  if (!faceAddedList.contains(f) && listAdd(faceChangedList, f))
    affectedList = 2;
  f.trimIslandEdges(f.islandEdges[i]);
  }
  if (um != null) um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupF, affectedList)));
  }

  else  // faceSplit
  {
  //--- Split one face into two, compute for each the contained
  //--- nodes, edges, etc.
  //--- Remove original face entry out of spatial index
  if (areFacesIndexed && f.id != -1)
  {
    mbrD[0][0] = f.mbr[0].x; mbrD[0][1] = f.mbr[1].x;
    mbrD[1][0] = f.mbr[0].y; mbrD[1][1] = f.mbr[1].y;
    // The face is removed under its old extent, because f.mbr is recomputed below and the entry
    // could not be found under the new one. It is added back once the extent is recomputed.
    faceRTree.removeEntry(mbrD, f);
  }

  double polyArea = 0;  // Area of polygon traced from edge2n to edge2n
  int faceN = newFaceID();
  Face fN = getFace(faceN);
  listAdd(faceAddedList, fN);
  affectedList = 0;
  if (!faceAddedList.contains(f) && listAdd(faceChangedList, f))
    affectedList = 2;
  if (onBoundary)
  {
    if (um != null) backupF = cloneFace(f);
    // On the outer ring, fN takes the new edge in its forward direction and f takes the reverse.
    fN.boundaryEdge = edge; f.boundaryEdge = -edge;
    if (um != null)
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupF, affectedList)));
  }
  else
  {
    //--- The sign of the area enclosed by the ring starting at edge2n
    //--- decides which side of the new edge bounds the new face
    
    int edgeT = edge2n;
    Point2DD offset = new Point2DD();
    
    do
    {
      try {  // Ignore an edge ID that seems to not be in table
        eT = getEdge(edgeT);
      } catch (TopoEntityNotFoundException tn) {}
      if (edgeT == edge2n) {offset.x = eT.coords[0].x; offset.y = eT.coords[0].y;}
      // Areas are taken relative to the first point of edge2n; a backward edge contributes with
      // opposite sign.
      double temp = eT.subtendedArea(offset);
      polyArea += edgeT > 0? temp: -temp;
      edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
    } while (edgeT != edge2n);

    // The sign of the ring's area decides which side of the new edge becomes fN's boundary.
    if (polyArea > 0)
      fN.boundaryEdge = edge;
    else
      fN.boundaryEdge = -edge;
  }

  //--- Assign edges to one face or another
  Point2DD[] mbrE = new Point2DD[2];
  for (int i = 0; i < 2; i++)
    {mbr[i] = new Point2DD(); mbrE[i] = new Point2DD();}

  boolean[] islNodeBoolArray = new boolean[ f.islandNodes.length];
  boolean[] islEdgeBoolArray = new boolean[ f.islandEdges.length];
  boolean[] islNodeLockedArray = new boolean[ f.islandNodes.length];
  boolean[] islEdgeLockedArray = new boolean[ f.islandEdges.length];
  for (int i =0; i < f.islandNodes.length; i++)
    {islNodeBoolArray[i] = false; islNodeLockedArray[i] = true;}
  for (int i =0; i < f.islandEdges.length; i++)
    {islEdgeBoolArray[i] = false; islEdgeLockedArray[i] = true;}

  //--- For each boundary edge of the new face test all island nodes
  //--- and island edges of f for position

  int edgeT = fN.boundaryEdge;
  do
  {
    try {  // Ignore an edge ID that seems to not be in table
      eT = getEdge(edgeT);
    } catch (TopoEntityNotFoundException tn) {}
    Edge backupET = null;
    if (um != null) backupET = cloneEdge(eT);
    // A forward boundary edge has fN on its left, a backward one on its right.
    if (edgeT > 0)
      eT.boundedFaceL = faceN;
    else
      eT.boundedFaceR = faceN;
    int affectedListET = 0;
    if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT))
      affectedListET = 2;
    if (um != null)
      um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupET, affectedListET)));
    // The first edge sets the box and later edges only widen it, e.g. (0,0)-(2,1) then (1,3)-(4,2)
    // gives (0,0)-(4,3).
    if (edgeT == fN.boundaryEdge)
      eT.computeMBR(mbr);
    else
    {
      eT.computeMBR(mbrE); CompGeom.augmentMBR(mbrE, mbr);
    }

    Node nn = null;
    for (int i = 0; i < f.islandNodes.length; i++)
    {
      try {
        nn = getNode(f.islandNodes[i]);
      } catch (TopoEntityNotFoundException it) {
        islNodeLockedArray[i] = false;
      }
      // The flag is passed back in on every boundary edge, so once the ring is finished it holds
      // the result for the whole boundary of fN.
      islNodeBoolArray[i] = CompGeom.incPointInPolygon(nn.coord, eT.coords,
                            islNodeBoolArray[i]);
    }
    //--- Now run through island edges for anything on this edge
    Edge ee = null;
    for (int i = 0; i < f.islandEdges.length; i++)
    {
      try {
        ee = getEdge(f.islandEdges[i]);
      } catch (TopoEntityNotFoundException it) {
        islEdgeLockedArray[i] = false;
      }
      // An island ring is placed by the first point of its listed edge only.
      islEdgeBoolArray[i] = CompGeom.incPointInPolygon(ee.coords[0], eT.coords,
                            islEdgeBoolArray[i]);
     }
   edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
   } while (edgeT != fN.boundaryEdge);
   fN.mbr = mbr;

  //--- An empty list lets the adjust methods move ids from f to fN
  IntArrayList islNodeMovedList = new IntArrayList(f.islandNodes.length);
  IntArrayList islEdgeMovedList = new IntArrayList(f.islandEdges.length);
  IntArrayList islDummyList = new IntArrayList(0);

  for (int i = 0; i < f.islandNodes.length; i++)
  {
    if (islNodeBoolArray[i])
     {
        islNodeMovedList.add(f.islandNodes[i]);
        Node nn = getNode(f.islandNodes[i]);
        if (um != null) backupN = cloneNode(nn);
        nn.containFace = faceN;
        int affectedListNN = 0;
        if (!nodeAddedList.contains(nn) && listAdd(nodeChangedList, nn))
          affectedListNN = 2;
        if (um != null)
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, nn, backupN, affectedListNN)));
     }
   }

   //--- Island edge rings inside the new face now refer to it
   for (int i=0; i < f.islandEdges.length; i++)
    if (islEdgeBoolArray[i])
    {
       edgeT = f.islandEdges[i];
       islEdgeMovedList.add(edgeT);
       do
       {
        try {  // Ignore an edge ID that seems to not be in table
          eT = getEdge(edgeT);
        } catch (TopoEntityNotFoundException tn) {}
        Edge backupET = null;
        if (um != null) backupET = cloneEdge(eT);
        if (edgeT > 0)
          eT.boundedFaceL = faceN;
        else
          eT.boundedFaceR = faceN;
        int affectedListET = 0;
        if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT))
          affectedListET = 2;
        if (um != null)
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupET, affectedListET)));
        edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
       } while (edgeT != f.islandEdges[i]);
    }

  if (um != null) backupF = cloneFace(f);
  f.adjustIslandNodes(islNodeMovedList, islDummyList);
  f.adjustIslandEdges(islEdgeMovedList, islDummyList);
  fN.adjustIslandNodes(islDummyList, islNodeMovedList);
  fN.adjustIslandEdges(islDummyList, islEdgeMovedList);

  //--- Without a shared boundary the new edge is also an island edge of f
  if (!onBoundary)
    f.extendIslandEdges(polyArea > 0? -edge: edge);

  if (face != -1)
  {
  //--- Get face extent accurate here
  mbr = new Point2DD[2];
  mbrE = new Point2DD[2];
  for (int i = 0; i < 2; i++)
    {mbr[i] = new Point2DD(); mbrE[i] = new Point2DD();}
  edgeT = f.boundaryEdge;
  do
  {
    eT = getEdge(edgeT);
    if (edgeT == f.boundaryEdge)
      eT.computeMBR(mbr);
    else
    {
      eT.computeMBR(mbrE); CompGeom.augmentMBR(mbrE, mbr);
    }
    edgeT = (edgeT > 0? eT.nextEdgeL: eT.nextEdgeR);
  } while (edgeT != f.boundaryEdge);
  f.mbr = mbr;
  }

  if (um != null)
  {
    um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupF, 0)));
    um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(1, fN, null, 0)));
  }

  if (areFacesIndexed)  // Put back the f entry and add the fN entry
  {
    if (f.id != -1)
    {
      mbrD[0][0] = f.mbr[0].x; mbrD[0][1] = f.mbr[1].x;
      mbrD[1][0] = f.mbr[0].y; mbrD[1][1] = f.mbr[1].y;
      faceRTree.addEntry(mbrD, f);
    }
    mbrD[0][0] = fN.mbr[0].x; mbrD[0][1] = fN.mbr[1].x;
    mbrD[1][0] = fN.mbr[0].y; mbrD[1][1] = fN.mbr[1].y;
    faceRTree.addEntry(mbrD, fN);
  }

  if (topoModel != null)
  {
    topoModel.updateTopoRelation(fN.id, 3, "I", f.id);
  }
  // Records the new face together with the face it was split from.
  splitInfo = new TopoFaceSplitInfo(fN.id, f.id);
  faceSplitInfo.add(splitInfo);

  }  // end faceSplit is true

  return edge;
  } catch (TopoEntityNotFoundException ex) {throw ex;}
}
}
