package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.HashSet;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

public class TopoPrimitivesMap
{
  /**
   * Stays -1 until set. addLinearGeometry rejects any geometry whose SRID differs from this value.
   */
  private int srid = -1;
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
  private ArrayList<TopoFaceSplitInfo> faceSplitInfo = new ArrayList<>();

  /*
   * Adds an edge that starts and ends at the given node, creating a new face
   * enclosed by the loop. The loop must be simple and must not touch other
   * edges or isolated nodes.
   *
   * Returns the edge ID of the added edge.
   */
  private int addLoop(int nodeID, Point2DD[] coords, boolean doIntersections)
    throws TopoEntityNotFoundException, InvalidTopoOperationException
  {

    try {
      // A closed ring needs its start, at least two more points and the repeated start.
      if (coords.length < 4)
        throw new InvalidTopoOperationException(
          "Added loop must have at least 4 coordinates");
      Node n = null;
      try {
        n = getNode(nodeID);
      }
      catch (TopoEntityNotFoundException tnf) {
        throw new InvalidTopoOperationException(
          "addLoop called with a node ID that does not exist");
      }
      // The loop must start and end exactly at the node's coordinate.
      if (!n
        .coord
        .equals(coords[0]) || !n.coord.equals(coords[coords.length - 1]))
        throw new InvalidTopoOperationException(
          "Coordinates passed to addLoop do not match node "
          + nodeID
          + " at endpoints");

      // check for self-intersections or intersections with other edges
      Point2DD[] mbr = new Point2DD[2];
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();
      CompGeom.computeMBR(coords, mbr);
      // Row 0 holds the x range and row 1 the y range, the layout given to the R-tree search and
      // insert calls.
      double[][] mbrD = new double[2][2];
      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;
      if (doIntersections) {
        if (CompGeom.lineStringSelfIntersects(coords, true))
          throw new InvalidTopoOperationException(
            " Added loop has a self-intersection");
        ArrayList aL = new ArrayList(6);
        if (areEdgesIndexed && edgeRTree.search(mbrD, aL)) {
          for (int i = 0; i < aL.size(); i++) {
            Edge eR = (Edge) aL.get(i);
            if (eR.intersects(coords, true))
              throw new InvalidTopoOperationException(
                "add loop coordinate "
                +"string has an intersection with another edge");
          }
        }
      }

      boolean innerContext = false; // does an incident edge leave the node inside the loop?
      boolean outerContext = false; // does an incident edge leave the node outside the loop?

      // create a new face and assign its mbr
      int newFace = newFaceID();
      Face newF = getFace(newFace);
      newF.mbr = mbr;

      // find the face the loop runs into at both of its ends
      int[] edgeSeqS = new int[2];
      int[] edgeSeqE = new int[2];
      int face = faceInto(n, coords[1], edgeSeqS);
      // faceInto fills edgeSeqS and edgeSeqE with the directed edges on either side of each end of
      // the loop. Both ends must enter the same face or the loop would cross a boundary.
      if (face != faceInto(n, coords[coords.length - 2], edgeSeqE))
        throw new InvalidTopoOperationException(
          "addLoop terminates in different faces");
      Face f = getFace(face);

      // check that this new loop doesn't intersect an existing isolated node.
      for (int i = 0; i < f.islandNodes.length; i++) {
        // The loop's own node is skipped; nodes that cannot be fetched are ignored.
        if (f.islandNodes[i] != nodeID) {
          Node nI = null;
          try {
            nI = getNode(f.islandNodes[i]);
          }
          catch (TopoEntityNotFoundException it) {
            continue;
          }
          // The last coordinate equals the first, so vertices up to length - 2 plus every segment
          // cover the whole loop.
          for (int j = 0; j < (coords.length - 1); j++) {
            if (nI.coord.equals(coords[j])
              || CompGeom.onLine(nI.coord, coords[j], coords[j + 1]))
              throw new InvalidTopoOperationException(
                "Add loop coordinates would overlap isolated node ID "
                + nI.id);
          }
        }
      }

      Node nT = null;
      Edge eT = null;
      int edgeT = 0;  // for traversals
      int edgeS = 0;
      boolean isClockwise = CompGeom.isClockwise(coords);

      if (areFacesIndexed)
        faceRTree.addEntry(mbrD, newF);

      // create the loop edge
      int edge = newEdgeID();
      Edge e = getEdge(edge);
      if (areEdgesIndexed)
        edgeRTree.addEntry(mbrD, e);

      // The node already has incident edges: splice the loop into its edge rings.
      if (n.containFace == 0) {
        // find the ring of the face that passes through the node and let the
        // face refer to the new edge instead
        Face backupFace = null;
        boolean foundIsland = false;
        // Index -1 stands for the face's outer boundary ring; 0 and up are its island rings.
        for (int i = -1; i < f.islandEdges.length; i++) {
          if (face == -1 && (i == -1))
            continue; // don't dereference a NULL face at top level
          if (i < 0) {
            edgeS = f.boundaryEdge;
          }
          else {
            edgeS = f.islandEdges[i];
          }
          edgeT = edgeS;
          do {
            try {
              eT = getEdge(edgeT);
            }
            catch (TopoEntityNotFoundException tn) {}
            // A positive directed edge runs origin to end, so the node it reaches is endNode; a
            // negative one runs backwards and reaches originNode.
            int nodeT = (edgeT > 0) ? eT.endNode : eT.originNode;
            if (nodeT == nodeID) {
              foundIsland = true;
              if (i < 0) {
                // The ring through the node now runs along the loop, so the face refers to the
                // loop, signed to traverse the side facing this face.
                f.boundaryEdge = isClockwise ? edge : -edge;
              }
              else {
                f.islandEdges[i] = isClockwise ? edge : -edge;
              }
              break;
            }
            // Follow the ring on the side being traversed: the left successor for a positive
            // directed edge, the right successor for a negative one.
            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
          } while (edgeT != edgeS);
          if (foundIsland) {
            break;
          }
        }

        // Use the node star to determine whether the existing incident edges
        // leave the node inside the loop (inner context) or outside it
        // (outer context).
        int[] nodeStar = getNodeStar(nodeID);
        for (int i = 0; i < nodeStar.length; i++) {
          eT = getEdge(nodeStar[i]);
          // Take the first segment leaving the node: a positive edge leaves from its origin
          // (coords[1]), a negative one from its end (the second-to-last coordinate).
          Point2DD p = (nodeStar[i] > 0) ? eT.coords[1] : eT.coords[eT.coords.length
            - 2];
          boolean inside = CompGeom.incPointInPolygon(p, coords, false);
          // Stop scanning the star once both an inner and an outer edge have been seen.
          if (!outerContext && !inside) {
            outerContext = true;
            if (innerContext)
              break;
          }
          if (!innerContext && inside) {
            innerContext = true;
            if (outerContext) {
              break;
            }
          }
        }
        // Get the edges flanking each end of the loop.
        Edge eS0 = getEdge(edgeSeqS[0]);
        Edge eS1 = getEdge(edgeSeqS[1]);
        Edge eE0 = getEdge(edgeSeqE[0]);
        Edge eE1 = getEdge(edgeSeqE[1]);
        Edge backupES0 = null;
        Edge backupES1 = null;
        Edge backupEE0 = null;
        Edge backupEE1 = null;

        // A clockwise loop keeps the old face on its left and the new face on its right; a
        // counterclockwise loop is the reverse. A side with no incident edges closes its ring on
        // the loop alone.
        if (isClockwise) {
          if (!outerContext) {
            e.nextEdgeL = edge;
            e.prevEdgeL = edge;
          }
          else {
            e.nextEdgeL = edgeSeqE[1];
            e.prevEdgeL = -edgeSeqS[0];
            // fix edges flanking the start and end positions of the new loop;
            // flip endpoint references if the directed edge is negative
            if (edgeSeqS[0] > 0) {
              eS0.nextEdgeR = edge;
            }
            else {
              eS0.nextEdgeL = edge;
            }
            if (edgeSeqE[1] > 0) {
              eE1.prevEdgeL = edge;
            }
            else {
              eE1.prevEdgeR = edge;
            }
          }
          if (!innerContext) {
            e.nextEdgeR = -edge;
            e.prevEdgeR = -edge;
          }
          else {
            e.nextEdgeR = edgeSeqS[1];
            e.prevEdgeR = -edgeSeqE[0];

            if (edgeSeqS[1] > 0) {
              eS1.prevEdgeL = -edge;
            }
            else {
              eS1.prevEdgeR = -edge;
            }
            if (edgeSeqE[0] > 0) {
              eE0.nextEdgeR = -edge;
            }
            else {
              eE0.nextEdgeL = -edge;
            }
          }
        }
        else {
          if (!outerContext) {
            e.nextEdgeR = -edge;
            e.prevEdgeR = -edge;
          }
          else {
            e.nextEdgeR = edgeSeqS[1];
            e.prevEdgeR = -edgeSeqE[0];

            if (edgeSeqE[0] > 0) {
              eE0.nextEdgeR = -edge;
            }
            else {
              eE0.nextEdgeL = -edge;
            }
            if (edgeSeqS[1] > 0) {
              eS1.prevEdgeL = -edge;
            }
            else {
              eS1.prevEdgeR = -edge;
            }
          }
          if (!innerContext) {
            e.nextEdgeL = edge;
            e.prevEdgeL = edge;
          }
          else {
            e.nextEdgeL = edgeSeqE[1];
            e.prevEdgeL = -edgeSeqS[0];

            if (edgeSeqS[0] > 0) {
              eS0.nextEdgeR = edge;
            }
            else {
              eS0.nextEdgeL = edge;
            }
            if (edgeSeqE[1] > 0) {
              eE1.prevEdgeL = edge;
            }
            else {
              eE1.prevEdgeR = edge;
            }
          }
        }
        // record the flanking edges as changed when edges lie outside the loop
        if (outerContext) {
          Edge eS = isClockwise ? eS0 : eS1;
          Edge eE = isClockwise ? eE1 : eE0;
          Edge backupES = null;
          Edge backupEE = null;
          int affectedListES = 0;
          // Edges added in this session are already tracked as added and are not also recorded as
          // changed.
          if (!edgeAddedList.contains(eE) && listAdd(edgeChangedList, eE)) {
            affectedListES = 2;
          }
          int affectedListEE = 0;
          if (!edgeAddedList.contains(eS) && listAdd(edgeChangedList, eS)) {
            affectedListEE = 2;
          }
        }
      }
      else { // we reuse an existing isolated node for the loop's origin/end
        Node backupN = null;
        Face backupF = null; // for the face that contains the node
        face = n.containFace;
        int affectedList = 0;
        if (!nodeAddedList.contains(n) && listAdd(nodeChangedList, n)) {
          affectedList = 2;
        }
        f = getFace(face);
        // The isolated node becomes the loop's endpoint. It leaves the face's island nodes, and
        // the loop becomes an island edge ring of that face.
        n.containFace = 0;
        n.startEdge = edge;
        f.trimIslandNodes(nodeID);
        f.extendIslandEdges(isClockwise ? edge : -edge);
        // set the edge ring to point at itself on both sides
        e.nextEdgeL = edge;
        e.prevEdgeL = edge;
        e.nextEdgeR = -edge;
        e.prevEdgeR = -edge;
      }

      e.originNode = nodeID;
      e.endNode = nodeID;
      // The new face's boundary runs along the side of the loop facing inward.
      if (isClockwise) {
        e.boundedFaceL = face;
        newF.boundaryEdge = -edge;
      }
      else {
        e.boundedFaceR = face;
        newF.boundaryEdge = edge;
      }
      e.fillCoords(coords);

      // Move any islands of the old face that lie inside the new loop to the
      // new face.
      IntArrayList islNodeMovedList = new IntArrayList(f.islandNodes.length);
      IntArrayList islEdgeMovedList = new IntArrayList(f.islandEdges.length);
      IntArrayList islDummyList = new IntArrayList(0);
      boolean islandsChanged = false;

      // first, check for isolated nodes within the boundary of the loop
      for (int i = 0; i < f.islandNodes.length; i++) {
        Node backupN = null;
        int nodeT = f.islandNodes[i];
        try {
          nT = getNode(nodeT);
        }
        catch (TopoEntityNotFoundException it) {
          continue;
        }
        // Isolated nodes inside the loop move to the new face.
        if (CompGeom.incPointInPolygon(nT.coord, coords, false)) {
          islandsChanged = true;
          islNodeMovedList.add(nodeT);
          nT.containFace = newFace;
          int affectedListNT = 0;
          if (!nodeAddedList.contains(nT) && listAdd(nodeChangedList, nT)) {
            affectedListNT = 2;
          }
        }
      }
      // next, we trace the perimeter of any existing isolated edge or rings
      // inside the loop boundary
      for (int i = 0; i < f.islandEdges.length; i++) {
        edgeT = f.islandEdges[i];
        try {
          eT = getEdge(edgeT);
        }
        catch (TopoEntityNotFoundException tn) {}
        // a ring that touches the loop's node stays in the old face
        if (eT.endNode == nodeID) {
          continue;
        }
        // One point of an island ring decides for the whole ring; this relies on the ring not
        // crossing the loop.
        if (CompGeom.incPointInPolygon(eT
          .coords[eT.coords.length - 1], coords, false)) {
          islandsChanged = true;
          islEdgeMovedList.add(edgeT);
          // Walk the whole island ring, setting the new face on the side that the ring is
          // traversed on.
          do {
            Edge backupE = null;
            if (edgeT > 0) {
              eT.boundedFaceL = newFace;
            }
            else {
              eT.boundedFaceR = newFace;
            }
            int affectedListET = 0;
            if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
              affectedListET = 2;
            }
            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
            eT = getEdge(edgeT);
          } while (edgeT != f.islandEdges[i]);
        }
      }
      // partition the island nodes and edges between the old and the new face
      Face backupF = null;
      // Moved islands are taken off the old face and given to the new face, so each island belongs
      // to exactly one of them.
      if (islandsChanged) {
        f.adjustIslandNodes(islNodeMovedList, islDummyList);
        f.adjustIslandEdges(islEdgeMovedList, islDummyList);
        newF.adjustIslandNodes(islDummyList, islNodeMovedList);
        newF.adjustIslandEdges(islDummyList, islEdgeMovedList);
      }

      listAdd(edgeAddedList, e);
      listAdd(faceAddedList, newF);
      int affectedListF = 0;
      if (!faceAddedList.contains(f) && listAdd(faceChangedList, f)) {
        affectedListF = 2;
      }
      // Walk the boundary ring of the new face and assign the new face to it.
      edgeT = edgeS = (isClockwise ? -edge : edge);
      do {
        Edge backupE = null;
        eT = getEdge(edgeT);
        if (edgeT > 0) {
          eT.boundedFaceL = newFace;
        }
        else {
          eT.boundedFaceR = newFace;
        }
        int affectedListET = 0;
        if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
          affectedListET = 2;
        }
        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
      } while (edgeT != edgeS);

      // Records that newFace was split off from face.
      TopoFaceSplitInfo splitInfo = new TopoFaceSplitInfo(newFace, face);
      faceSplitInfo.add(splitInfo);
      return edge;
    }
    catch (TopoEntityNotFoundException se) {
      throw se;
    }
  }

  /**
   * Adds the line string or the line strings of a multi-linestring to the topology.
   * The geometry must have the same SRID as the topology map.
   *
   * @param geom the geometry representing the added edge(s).
   * @returns the edge IDs of the added edges.
   * @throws InvalidTopoOperationException Thrown if the geometry is not a line string or multilinestring,
   * if its SRID does not match the topology's SRID, or if it contains circular arcs.
   * @throws TopoEntityNotFoundException Thrown if a topology referential integrity violation is encountered.
   * @throws Exception Thrown if another exception occurs.
   */
  public int[] addLinearGeometry(JGeometry geom)
    throws InvalidTopoOperationException,
    TopoEntityNotFoundException,
    Exception
  {
    int gtype = geom.getType();
    if (gtype != JGeometry.GTYPE_CURVE
      && gtype != JGeometry.GTYPE_MULTICURVE)
      throw new InvalidTopoOperationException(
        "addLinearGeometry called with a geometry that is not a line string or multi-linestring");

    if (geom.getSRID() != srid)
      throw new InvalidTopoOperationException(
        "addLinearGeometry called with a geometry whose SRID does not match "
        +"the topology");

    int[] elemInfo = geom.getElemInfo();
    // The element info holds triplets, one per line string; the first entry of each is a 1-based
    // ordinate offset.
    int numLines = elemInfo.length / 3;

    // reject line strings with circular arcs
    if (geom.hasCircularArcs())
      throw new InvalidTopoOperationException(
        "addLinearGeometry called with a line string(s) that contains "
        + "circular arcs");
    double[] ordinates = geom.getOrdinatesArray();

    // collect the edges added for each line string, then compact them
    // into one array
    int[][] edgeResults = new int[numLines][];
    Point2DD[] line = null;
    int oStartIndex = 0;
    int oLastIndex = 0;
    int numCoords = 0;
    int jj = 0;
    int numC = ordinates.length;
    int numEdges = 0;

    // add each line string of the geometry
    for (int i = 0; i < numLines; i++) {
      oStartIndex = elemInfo[3 * i] - 1; // Oracle uses indexes from 1
      // With 2D ordinates, the last x index is numC - 2 for the final element and otherwise the
      // next element's offset minus 3. For example, offsets 1 and 7 with 12 ordinates give index
      // ranges 0..4 and 6..10.
      oLastIndex = (i == (numLines - 1)) ? (numC - 2) : (elemInfo[3
        * (i + 1)]) - 3;
      // For the range 0..4 this gives (4 - 0) / 2 + 1 = 3 coordinates.
      numCoords = ((oLastIndex - oStartIndex) / 2) + 1;
      line = new Point2DD[numCoords];

      jj = 0;
      for (int j = oStartIndex; j <= oLastIndex; j += 2) {
        line[jj++] = new Point2DD(ordinates[j], ordinates[j + 1]);
      }
      // a closed line with fewer than 4 coordinates adds no edges
      if (line[0].equals(line[line.length - 1]) && line.length < 4) {
        edgeResults[i] = new int[0];
      }
      else {
        edgeResults[i] = addLinearGeometry(line);
      }

      numEdges += edgeResults[i].length;
    }
    // concatenate the results of all line strings
    int[] edges = new int[numEdges];
    int index = 0;
    for (int i = 0; i < numLines; i++) {
      for (int j = 0; j < edgeResults[i].length; j++) {
        edges[index++] = edgeResults[i][j];
      }
    }
    return edges;
  }

  /**
   * Adds a line string given as an array of coordinates to the topology.
   */
  public int[] addLinearGeometry(Point2DD[] coords)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    // A coordinate array is always treated as a single line string.
    return addLinearGeometry(coords, JGeometry.GTYPE_CURVE);

  }
}
