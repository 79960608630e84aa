package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Holds the topology primitives being edited, and records which edges, nodes and faces were added
 * or changed so each can be told apart later. Edge IDs are signed: a positive ID walks the edge
 * from origin to end with the left side traversed, and a negative ID walks it backwards with the
 * right side traversed.
 */
public class TopoPrimitivesMap {
    /**
     * An entity in an added list is never put in the matching changed list, so each touched entity
     * appears in at most one of the two lists.
     */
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

    /**
     * Adds an edge from node1 to node2 along coords and returns its new ID. Both ends must lie in
     * the same face. If a closed ring results, the face is split in two and the split is recorded.
     * When doIntersections is false, no crossing or overlap checks are made.
     */
    private int addEdge(int node1, int node2, Point2DD[] coords, boolean doIntersections)
            throws InvalidTopoOperationException, TopoEntityNotFoundException {
        try {
            if (node1 == node2) {
                // Handle loop
                return addLoop(node1, coords, doIntersections);
            } //end loop handling
            else {
                Node n1;
                Node n2;
                try {
                    n1 = getNode(node1);
                    n2 = getNode(node2);
                } catch (TopoEntityNotFoundException tnf) {
                    throw new InvalidTopoOperationException(
                            "addEdge called with a node ID that does not exist"); // in
                    // case
                    // node
                    // IDs
                    // are
                    // bad
                }
                // Endpoints are compared exactly, so coordinates that differ only by rounding are
                // rejected.
                if (!n1.coord.equals(coords[0]) || !n2.coord.equals(coords[coords.length - 1])) {
                    throw new InvalidTopoOperationException(
                            "Coordinates passed to addEdge do not match node coordinates at endpoints");
                }

                int[] edgeSeq = new int[2]; // to get back edge sequence values
                // The first segment's direction at n1 picks the face the edge runs into. edgeSeq
                // receives the edges the new edge goes between around n1, and 0 means n1 has no
                // edges.
                int face = faceInto(n1, coords[1], edgeSeq);
                // we find the face that is going to own the edge
                // we find the edges that the new edge will be inserted after
                int edge1s = edgeSeq[0];
                int edge1n = edgeSeq[1];
                // edgeSeq is reused for node2, so node1's pair must be copied out before this call
                // overwrites it. The second-to-last coordinate gives the direction in which the
                // edge arrives at node2.
                if (faceInto(n2, coords[coords.length - 2], edgeSeq) != face) {
                    throw new InvalidTopoOperationException(
                            "Attempt to add an edge that ends in different faces");
                }
                Face f = getFace(face);
                Point2DD[] mbr = new Point2DD[2];
                mbr[0] = new Point2DD();
                mbr[1] = new Point2DD();
                // Row 0 is the x range and row 1 the y range, so corners (1,2) and (4,5) give
                // {{1,4},{2,5}}.
                double[][] mbrD = new double[2][2];
                CompGeom.computeMBR(coords, mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;

                if (doIntersections) // check for self intersection
                {
                    if (CompGeom.lineStringSelfIntersects(coords, false)) {
                        throw new InvalidTopoOperationException(
                                "add edge coordinate string self-intersects");
                    }
                    ArrayList aL = new ArrayList(6);
                    // The R-tree only narrows the candidates by box, so each hit is still tested
                    // exactly. Without an edge index, no edge-to-edge check is made here.
                    if (areEdgesIndexed && edgeRTree.search(mbrD, aL)) {
                        int i = 0;
                        for (i = 0; i < aL.size(); i++) {
                            Edge eR = (Edge) aL.get(i);
                            if (eR.intersects(coords, true)) {
                                throw new InvalidTopoOperationException(
                                        "add edge coordinate string has an intersection with another edge");
                            }
                        }
                    }
                    // for each island node, check that it is not on the edge
                    for (int i = 0; i < f.islandNodes.length; i++) {
                        // The edge's own endpoints would always touch it, so they are skipped.
                        if (f.islandNodes[i] == node1 || f.islandNodes[i] == node2) {
                            continue;
                        }
                        Node n;
                        try {
                            n = getNode(f.islandNodes[i]);
                        } catch (TopoEntityNotFoundException it) {
                            continue;
                        }
                        // for each segment, ensure island not on segment:
                        for (int j = 0; j < coords.length - 1; j++) {
                            // An island node that equals any vertex or lies on any segment rejects
                            // the edge.
                            if (n.coord.equals(coords[j])
                                    || CompGeom.onLine(n.coord, coords[j], coords[j + 1])) {
                                throw new InvalidTopoOperationException(
                                        "Add edge coordinates would overlap isolated node ID "
                                                + n.id);
                            }
                        }

                    }
                } // end self intersect check
                int edge2s = edgeSeq[0];
                int edge2n = edgeSeq[1];
                Edge e1s, e1n, e2s, e2n, eT;
                e1s = getEdge(edge1s);
                e1n = getEdge(edge1n);
                e2s = getEdge(edge2s);
                e2n = getEdge(edge2n);
                eT = null;

                boolean faceSplit = false;
                // A split is only possible when both ends already have edges. The walk goes around
                // the ring from node1's next edge, and reaching node2 means the new edge closes a
                // cycle.
                if (edge1s != 0 && edge2s != 0) {
                    int edgeT = edge1n; // cycle from start to find out if it
                    // ends with node2, traverse to the right
                    do {
                        try {
                            eT = getEdge(edgeT);
                        } catch (TopoEntityNotFoundException tn) { }
                        // The node reached by a directed edge is endNode when the ID is positive
                        // and originNode when it is negative.
                        if ((edgeT > 0 ? eT.endNode : eT.originNode) == node2) {
                            faceSplit = true;
                            break;
                        }
                        edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                    } while (edgeT != edge1n);
                }

                // is node2's edge2 sequence on the boundary of the face?
                boolean onBoundary = false;
                if (faceSplit) {
                    // Face -1 has no boundary ring to search, so onBoundary stays false for it.
                    if (face != -1) {
                        int edgeT = edge2n;
                        do {
                            // is node2's edge2 sequence on the boundary of the
                            // face?
                            if (edgeT == f.boundaryEdge) {
                                onBoundary = true;
                                break;
                            }
                            eT = getEdge(edgeT);
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != edge2n);
                    }
                    // If node2's ring is not f's outer boundary, it is one of f's islands. It
                    // becomes part of a face boundary after the split, so its island entry is
                    // trimmed from f.
                    if (!onBoundary) {
                        int edgeT = edge2n;
                        islandSearch: do {
                            int i = 0;
                            for (i = 0; i < f.islandEdges.length; i++) {
                                if (edgeT == f.islandEdges[i]) {
                                    Face backupFace = null;
                                    f.trimIslandEdges(edgeT);
                                    break islandSearch;
                                }
                            }
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) { }
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != edge2n);
                    }

                } // end of splitting null face loop
                Node backupN = null;
                Face backupF = null;
                Edge backupELS = null;
                Edge backupELN = null;
                // The new edge is marked as added at once, so the changed-list checks below skip
                // it.
                int edge = newEdgeID();
                Edge e = getEdge(edge);
                listAdd(edgeAddedList, e);
                e.boundedFaceR = face;
                e.boundedFaceL = face;
                // With no edges at node1, the new edge is both its own predecessor and successor
                // there. The node then starts this edge and no longer counts as an island of f.
                if (edge1s == 0) // then number 1 node is isolated
                {
                    e.prevEdgeL = -edge;
                    e.nextEdgeR = edge;
                    if (!faceAddedList.contains(f)) {
                        listAdd(faceChangedList, f);
                    }
                    n1.startEdge = edge;
                    // A node that has edges keeps containFace 0. Only isolated nodes carry a face
                    // ID.
                    n1.containFace = 0;
                    f.trimIslandNodes(node1);
                    int affectedList = 0;
                    if (!nodeAddedList.contains(n1)) {
                        if (listAdd(nodeChangedList, n1)) {
                            affectedList = 2;
                        }
                    }
                } else {
                    // The new edge is spliced between edge1s and edge1n around node1. The
                    // neighbours' pointers take +edge because the edge leaves node1.
                    e.prevEdgeL = -edge1s;
                    e.nextEdgeR = edge1n;
                    if (edge1s > 0) {
                        e1s.nextEdgeR = edge;
                    } else {
                        e1s.nextEdgeL = edge;
                    }
                    int affectedListELS = 0;
                    if (!edgeAddedList.contains(e1s)) {
                        if (listAdd(edgeChangedList, e1s)) {
                            affectedListELS = 2;
                        }
                    }
                    if (edge1n > 0) {
                        e1n.prevEdgeL = -edge;
                    } else {
                        e1n.prevEdgeR = -edge;
                    }
                    int affectedListELN = 0;
                    if (!edgeAddedList.contains(e1n)) {
                        if (listAdd(edgeChangedList, e1n)) {
                            affectedListELN = 2;
                        }
                    }
                }
                // At node2 the edge arrives, so the self-links and the neighbours' pointers use
                // -edge wherever the node1 side used +edge.
                if (edge2s == 0) // then number 2 node is isolated
                {
                    e.nextEdgeL = -edge;
                    e.prevEdgeR = edge;
                    if (!faceAddedList.contains(f)) {
                        listAdd(faceChangedList, f);
                    }
                    n2.startEdge = -edge;
                    n2.containFace = 0;
                    f.trimIslandNodes(node2);
                    int affectedList = 0;
                    if (!nodeAddedList.contains(n2)) {
                        if (listAdd(nodeChangedList, n2)) {
                            affectedList = 2;
                        }
                    }
                } else {
                    e.prevEdgeR = -edge2s;
                    e.nextEdgeL = edge2n;
                    if (edge2s > 0) {
                        e2s.nextEdgeR = -edge;
                    } else {
                        e2s.nextEdgeL = -edge;
                    }
                    int affectedListE2S = 0;
                    if (!edgeAddedList.contains(e2s)) {
                        if (listAdd(edgeChangedList, e2s)) {
                            affectedListE2S = 2;
                        }
                    }
                    if (edge2n > 0) {
                        e2n.prevEdgeL = edge;
                    } else {
                        e2n.prevEdgeR = edge;
                    }
                    int affectedListE2N = 0;
                    if (!edgeAddedList.contains(e2n)) {
                        if (listAdd(edgeChangedList, e2n)) {
                            affectedListE2N = 2;
                        }
                    }
                }
                e.originNode = node1;
                e.endNode = node2;
                e.fillCoords(coords);
                // The index entry uses the box of coords computed before any links changed.
                if (areEdgesIndexed) {
                    edgeRTree.addEntry(mbrD, e);
                }
                // update the island list information in the original face.
                int affectedList = 0;
                // Without a split there are three cases. Two isolated ends form a new island. Two
                // connected ends join two different rings. One isolated end extends an existing
                // ring, which leaves the island lists unchanged.
                if (!faceSplit) // straightforward, there is no incident face
                {
                    if (edge1s == 0 && edge2s == 0) {
                        f.extendIslandEdges(edge);
                    } else if (edge1s != 0 && edge2s != 0) {
                        // both are non-null. If there is an island that
                        // includes nodes 1 or 2, then we detached that one. No
                        // need for an enhanced
                        // detach.
                        int i = 0;
                        islandLoop: for (i = 0; i < f.islandEdges.length; i++) {
                            int edgeT = f.islandEdges[i];
                            do {
                                // find an island with node1 or node2, traverse
                                // to the right
                                try {
                                    eT = getEdge(edgeT);
                                } catch (TopoEntityNotFoundException tn) { }
                                int nodeT = edgeT > 0 ? eT.endNode : eT.originNode;
                                if (nodeT == node1 || nodeT == node2) {
                                    break islandLoop;
                                }
                                edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                            } while (edgeT != f.islandEdges[i]);
                        }
                        // i is the index of the vulnerable edge
                        if (!faceAddedList.contains(f)) {
                            if (listAdd(faceChangedList, f)) {
                                affectedList = 2;
                            }
                        }
                        f.trimIslandEdges(f.islandEdges[i]);

                        return edge; // all done
                    } // other cases must be on the face for one end or the
                    // other
                } else // existing face must be split
                {
                    // The entry must be removed while f still has its old box, because it is found
                    // by that box. It is added back with the new box further down.
                    if (areFacesIndexed && f.id != -1) {
                        mbrD[0][0] = f.mbr[0].x;
                        mbrD[0][1] = f.mbr[1].x;
                        mbrD[1][0] = f.mbr[0].y;
                        mbrD[1][1] = f.mbr[1].y;
                        faceRTree.removeEntry(mbrD, f); // the MBR of the face
                        // changes, so its entry
                        // is removed now
                    }
                    double polyArea = 0.0;
                    int faceN = newFaceID();
                    Face fN = getFace(faceN);
                    listAdd(faceAddedList, fN);
                    affectedList = 0;
                    if (!faceAddedList.contains(f)) {
                        if (listAdd(faceChangedList, f)) {
                            affectedList = 2;
                        }
                    }
                    // When node2's ring is f's boundary, the new face takes the left side of the
                    // new edge and f keeps the right side.
                    if (onBoundary) {
                        fN.boundaryEdge = edge;
                        f.boundaryEdge = -edge;
                    } else {
                        // The sign of the summed signed area of node2's ring decides which side of
                        // the new edge bounds the new face.
                        int edgeT = edge2n;
                        Point2DD offset = new Point2DD();

                        do {
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) { }
                            if (edgeT == edge2n) {
                                // offset: to allow area to be computed better
                                // for ccw and cw computation
                                offset.x = eT.coords[0].x;
                                offset.y = eT.coords[0].y;
                            }
                            // Each edge's area is stored for origin-to-end order, so a negative ID
                            // subtracts it.
                            double temp = eT.subtendedArea(offset);
                            polyArea += edgeT > 0 ? temp : -temp;
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != edge2n);
                        if (polyArea > 0.0) {
                            fN.boundaryEdge = edge;
                        } else {
                            fN.boundaryEdge = -edge;
                        }
                    }
                    Point2DD[] mbrE = new Point2DD[2];
                    // traverse the new face to compute an MBR that can be added
                    // therein, in the meantime, determine which islands are in
                    // the new face
                    for (int i = 0; i < 2; i++) {
                        mbr[i] = new Point2DD();
                        mbrE[i] = new Point2DD();
                    }
                    // These flags build up point-in-polygon results edge by edge over fN's ring.
                    // An island node is tested at its coordinate, and an island ring is tested at
                    // the first coordinate of its listed edge only.
                    boolean[] islNodeBoolArray = new boolean[f.islandNodes.length];
                    boolean[] islEdgeBoolArray = new boolean[f.islandEdges.length];
                    boolean[] islNodeLockedArray = new boolean[f.islandNodes.length];
                    boolean[] islEdgeLockedArray = new boolean[f.islandEdges.length];
                    for (int i = 0; i < f.islandNodes.length; i++) {
                        islNodeBoolArray[i] = false;
                        islNodeLockedArray[i] = true;
                    }
                    for (int i = 0; i < f.islandEdges.length; i++) {
                        islEdgeBoolArray[i] = false;
                        islEdgeLockedArray[i] = true;
                    }
                    {
                        // This walk sets fN on the traversed side of each ring edge. The first
                        // edge sets the box and later edges widen it. Each edge must be visited
                        // exactly once for the incremental tests to hold.
                        int edgeT = fN.boundaryEdge;
                        do {
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) { }
                            Edge backupET = null;
                            if (edgeT > 0) {
                                eT.boundedFaceL = faceN;
                            } else {
                                eT.boundedFaceR = faceN;
                            }
                            int affectedListET = 0;
                            if (!edgeAddedList.contains(eT)) {
                                if (listAdd(edgeChangedList, eT)) {
                                    affectedListET = 2;
                                }
                            }
                            if (edgeT == fN.boundaryEdge) {
                                eT.computeMBR(mbr);
                            } else {
                                eT.computeMBR(mbrE);
                                CompGeom.augmentMBR(mbrE, mbr);
                            }
                            Node nn = null;
                            for (int i = 0; i < f.islandNodes.length; i++) {
                                try {
                                    nn = getNode(f.islandNodes[i]);
                                } catch (TopoEntityNotFoundException it) {
                                    islNodeLockedArray[i] = false;
                                }
                                islNodeBoolArray[i] = CompGeom.incPointInPolygon(nn.coord,
                                        eT.coords, islNodeBoolArray[i]);
                            }
                            Edge ee = null;
                            for (int i = 0; i < f.islandEdges.length; i++) {
                                try {
                                    ee = getEdge(f.islandEdges[i]);
                                } catch (TopoEntityNotFoundException it) {
                                    islEdgeLockedArray[i] = false;
                                }
                                islEdgeBoolArray[i] = CompGeom.incPointInPolygon(ee.coords[0],
                                        eT.coords, islEdgeBoolArray[i]);
                            }
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != fN.boundaryEdge);
                    }
                    fN.mbr = mbr;
                    IntArrayList islNodeMovedList = new IntArrayList(f.islandNodes.length);
                    IntArrayList islEdgeMovedList = new IntArrayList(f.islandEdges.length);
                    IntArrayList islDummyList = new IntArrayList(0);
                    // next, we have to migrate information on moved
                    // island nodes and edges
                    for (int i = 0; i < f.islandNodes.length; i++) {
                        // Island nodes found inside fN get fN as their containing face.
                        if (islNodeBoolArray[i]) {
                            islNodeMovedList.add(f.islandNodes[i]);
                            Node nn = getNode(f.islandNodes[i]);
                            nn.containFace = faceN;
                            int affectedListNN = 0;
                            if (!nodeAddedList.contains(nn)) {
                                if (listAdd(nodeChangedList, nn)) {
                                    affectedListNN = 2;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < f.islandEdges.length; i++) {
                        if (islEdgeBoolArray[i]) {
                            int edgeT = f.islandEdges[i];
                            islEdgeMovedList.add(edgeT);
                            // for the edges of this island, switch the face
                            // on the traversed side to fN
                            do {
                                try {
                                    eT = getEdge(edgeT);
                                } catch (TopoEntityNotFoundException tn) { }
                                {
                                    Edge backupET = null;
                                    if (edgeT > 0) {
                                        eT.boundedFaceL = faceN;
                                    } else {
                                        eT.boundedFaceR = faceN;
                                    }
                                    int affectedListET = 0;
                                    if (!edgeAddedList.contains(eT)) {
                                        if (listAdd(edgeChangedList, eT)) {
                                            affectedListET = 2;
                                        }
                                    }
                                }
                                edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                            } while (edgeT != f.islandEdges[i]);
                        }
                    }
                    // islDummyList is empty, so the moved IDs go in opposite argument positions
                    // for f and fN. This moves them out of f and into fN.
                    f.adjustIslandNodes(islNodeMovedList, islDummyList);
                    f.adjustIslandEdges(islEdgeMovedList, islDummyList);
                    fN.adjustIslandNodes(islDummyList, islNodeMovedList);
                    fN.adjustIslandEdges(islDummyList, islEdgeMovedList);

                    if (!onBoundary) {
                        // The ring through the new edge stays inside f as an island, entered
                        // opposite to fN's boundary direction.
                        f.extendIslandEdges(polyArea > 0.0 ? -edge : edge);
                        // modify the original face to have an island edge
                    }
                    // f's box can only shrink after losing part of its area, so it is rebuilt from
                    // its boundary ring. Face -1 has no ring and no box.
                    if (face != -1) {
                        // compute an MBR for face f - its MBR may have shrunk
                        mbr = new Point2DD[2];
                        mbrE = new Point2DD[2];
                        for (int i = 0; i < 2; i++) {
                            mbr[i] = new Point2DD();
                            mbrE[i] = new Point2DD();
                        }
                        int edgeT = f.boundaryEdge;
                        do {
                            eT = getEdge(edgeT);
                            if (edgeT == f.boundaryEdge) {
                                eT.computeMBR(mbr);
                            } else {
                                eT.computeMBR(mbrE);
                                CompGeom.augmentMBR(mbrE, mbr);
                            }
                            edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != f.boundaryEdge);
                        f.mbr = mbr;
                    }
                    // Face -1 is never re-added to the index. The new face always is.
                    if (areFacesIndexed) {
                        if (f.id != -1) {
                            mbrD[0][0] = f.mbr[0].x;
                            mbrD[0][1] = f.mbr[1].x;
                            mbrD[1][0] = f.mbr[0].y;
                            mbrD[1][1] = f.mbr[1].y;
                            faceRTree.addEntry(mbrD, f); // re-add the face
                            // with its new MBR
                        }
                        mbrD[0][0] = fN.mbr[0].x;
                        mbrD[0][1] = fN.mbr[1].x;
                        mbrD[1][0] = fN.mbr[0].y;
                        mbrD[1][1] = fN.mbr[1].y;
                        faceRTree.addEntry(mbrD, fN);

                    }
                    // make note of the split of f into f and fN
                    TopoFaceSplitInfo splitInfo = new TopoFaceSplitInfo(fN.id, f.id);
                    // Records the new face ID with the ID of the face it was split from.
                    faceSplitInfo.add(splitInfo);
                }
                return edge;
            }

        } catch (TopoEntityNotFoundException ex) {
            throw ex;
        }
    }

    /**
     * Adds a loop at nodeID with intersection checks always on.
     */
    public int addLoop(int nodeID, Point2DD[] coords)
            throws TopoEntityNotFoundException, InvalidTopoOperationException {
        return addLoop(nodeID, coords, true);
    }
}
