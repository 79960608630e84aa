package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Holds topology edges, nodes and faces, with sets of entities changed and added, and optional
 * R-tree indexes over edge and face boxes.
 */
public class TopoPrimitivesMap {

    Int reuseInt = new Int();

    private HashMap edgeHashMap;

    //changed and added lists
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
     * Moves the sNodeID end of edge edgeID onto node tNodeID, with edgeCoords as the new geometry.
     * Every check runs before the first change, so a rejected move leaves the topology as it was.
     * Isolated nodes and edges that switch sides are appended to movedIsoNodes and movedIsoEdges.
     */
    public void moveEdge(int edgeID, int sNodeID, int tNodeID, Point2DD[] edgeCoords, ArrayList movedIsoNodes, ArrayList movedIsoEdges, boolean allowIsoMoves)
            throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {

        try {
            // Edges are stored under positive IDs; the sign only gives direction.
            edgeID = Math.abs(edgeID);

            Edge e = null;
            Edge eT = null;

            try {
                e = getEdge(edgeID);
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("moveEdge called with an edge ID that does not exist in cache");
            }

            Node nT, nS;
            try {
                nT = getNode(tNodeID);
                nS = getNode(sNodeID);
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("moveEdge called with a node ID that does not exist");
            }

            //------------------------ validate required inputs ------------------------
            if (e.boundedFaceL == e.boundedFaceR) {
                throw new InvalidTopoOperationException("Attempted move edge with same face on both sides");
            }
            if (e.originNode == e.endNode) {
                throw new InvalidTopoOperationException("Cannot move loop edge");
            }
            if ((e.originNode == tNodeID) || (e.endNode == tNodeID)) {
                throw new InvalidTopoOperationException("Move edge cannot create loop edge");
            }

            //verify that the topology coordinate string is connected from nS to nT
            int unmovedNode = (e.originNode == sNodeID ? e.endNode : e.originNode);
            Node nU = getNode(unmovedNode);
            // edgeCoords keep the edge's direction. When the origin moves, edgeCoords[0] must sit
            // on nT and the last point on the unmoved node; otherwise it is the reverse.
            if (!nU.coord.equals(e.originNode == sNodeID ? edgeCoords[edgeCoords.length - 1] : edgeCoords[0])) {
                throw new InvalidTopoOperationException("Move edge coordinates do not match node coordinate at unmoved end");
            }
            if (!nT.coord.equals(e.originNode == sNodeID ? edgeCoords[0] : edgeCoords[edgeCoords.length - 1])) {
                throw new InvalidTopoOperationException("Move edge coordinates do not match destination node coordinate at moved end");
            }
            if (CompGeom.lineStringSelfIntersects(edgeCoords, false)) {
                throw new InvalidTopoOperationException("Coordinate string for moved edge self-intersects");
            }

            //verify that edgeCoords don't intersect with any other edges
            Point2DD[] mbr = new Point2DD[]{new Point2DD(), new Point2DD()};
            double[][] mbrD = new double[2][2];
            ArrayList aL = new ArrayList(6);
            // Without an edge index, no check against other edges is made.
            if (areEdgesIndexed) {
                CompGeom.computeMBR(edgeCoords, mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.search(mbrD, aL);

                //remove the target to be moved from the search results, eliminating need to remove target after move
                int m = aL.indexOf(e);
                if (m >= 0) {
                    aL.remove(m);
                }
                //aL is now other edges in topology that may intersect

                //validate
                for (int i = 0; i < aL.size(); i++) {
                    Edge eR = (Edge) aL.get(i);
                    if (eR.intersects(edgeCoords, true)) {
                        throw new InvalidTopoOperationException("Moved edge coordinate string has an intersection with another edge");
                    }
                }
            }

            //OK to this point so we have valid movable edge.

            //ensure in proper boundary components at destination end
            boolean left = false, right = false;

            //try left
            int edgeT = e.nextEdgeL;
            int node;
            eT = null;
            // Signed IDs give direction. A positive ID is walked origin to end and continues with
            // nextEdgeL; a negative one is walked end to origin and continues with nextEdgeR. This
            // walks the ring on the edge's left side back to edgeID.
            do {
                try {
                    eT = getEdge(edgeT);
                } catch (TopoEntityNotFoundException tn) {
                    //should never happen
                }
                node = (edgeT > 0 ? eT.endNode : eT.originNode);
                if (node == tNodeID) {
                    left = true;
                    break;
                }
                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != edgeID);

            edgeT = e.nextEdgeR;
            do {
                try {
                    eT = getEdge(edgeT);
                } catch (TopoEntityNotFoundException tn) {
                    //should never happen
                }
                node = (edgeT > 0 ? eT.endNode : eT.originNode);
                if (node == tNodeID) {
                    right = true;
                    break;
                }
                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != -edgeID);

            // nT must lie on the ring of at least one side, otherwise the moved edge would leave
            // both of its faces.
            if (!right && !left) {
                throw new InvalidTopoOperationException("Destination node for move edge cannot be found in adjoining boundary components");
            }

            //check that node star at unchanged end has proper node ordering
            int[] nodeStar = getNodeStar(unmovedNode);
            // With one or two edges at the node any direction keeps the cyclic order, so the
            // sector check only runs for three or more.
            if (nodeStar.length > 2) {
                //verify new sector defined by edge and neighbor edges
                //check to be sure move doesn't create out-of-order star
                Point2DD[] sector = new Point2DD[3];
                sector[1] = nU.coord;
                edgeT = (unmovedNode == e.originNode ? e.prevEdgeL : e.prevEdgeR);
                eT = getEdge(edgeT);
                if (edgeT > 0) {
                    sector[0] = eT.coords[eT.coords.length - 2];
                } else {
                    sector[0] = eT.coords[1];
                }
                edgeT = (unmovedNode == e.originNode ? e.nextEdgeR : e.nextEdgeL);
                eT = getEdge(edgeT);
                if (edgeT > 0) {
                    sector[2] = eT.coords[1];
                } else {
                    sector[2] = eT.coords[eT.coords.length - 2];
                }
                // The new segment leaving the unmoved node must fall between its neighbours there,
                // which are taken from their vertices next to nU.
                Point2DD t = (unmovedNode == e.originNode ? edgeCoords[1] : edgeCoords[edgeCoords.length - 2]);
                if (!CompGeom.inSector(t, sector)) {
                    throw new InvalidTopoOperationException("Move edge attempts to reorder node star at unmoved end");
                }
            }

            //now traverse the edges that would link the move edges nodes.
            //either the whole ring (move edge is not face boundary) or a reduced object.
            ArrayList connectEdgeList = new ArrayList(); //cycle 1 and cycle 2 both
            boolean foundBegin = false;
            int nodeBegin = 0;
            int nodeEnd = 0;
            // The start of the connecting path depends on which side reached nT and on the edge's
            // direction. nodeEnd is always the other of sNodeID and tNodeID.
            if ((left) && (!right)) {
                //connected only on left
                nodeBegin = (e.originNode == sNodeID ? tNodeID : sNodeID);
            } else if ((right) && (!left)) {
                nodeBegin = (e.originNode == sNodeID ? sNodeID : tNodeID);
            } else {
                nodeBegin = sNodeID;
            }
            nodeEnd = (nodeBegin == sNodeID ? tNodeID : sNodeID);

            if (left && right) {
                //connected on both left and right, whole ring
                edgeT = (e.originNode == sNodeID ? -edgeID : edgeID);
            } else {
                edgeT = (left ? edgeID : -edgeID);
            }
            int edgeS = edgeT;

            eT = null;
            // Collects the ring edges after nodeBegin, up to and including the edge that reaches
            // nodeEnd. Meeting nodeBegin again restarts the list, so only the last stretch from
            // nodeBegin to nodeEnd is kept.
            do {
                try {
                    eT = getEdge(edgeT);
                } catch (TopoEntityNotFoundException tn) {
                    //should never happen
                }
                if (foundBegin) {
                    connectEdgeList.add(eT);
                }
                node = (edgeT > 0 ? eT.endNode : eT.originNode);
                if (foundBegin) {
                    if (node == nodeEnd) {
                        break;
                    } else if (node == nodeBegin) {
                        connectEdgeList.clear();
                    }
                } else {
                    if (node == nodeBegin) {
                        foundBegin = true;
                    }
                }
                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != edgeS);

            //overlay existing edge and connectEdgeList onto edgeCoords to find isolated nodes and edges that change face

            boolean didIsoMove = false;
            boolean didUniverseChange = false;

            int i = 0, j, k, face = e.boundedFaceL, oFace = e.boundedFaceR;
            Node n;
            // Two passes are made: the left face first, then the right, with oFace holding the
            // opposite side.
            while (i < 2) {
                Face f = getFace(face);
                for (j = 0; j < f.islandNodes.length; j++) {
                    try {
                        n = getNode(f.islandNodes[j]);
                    } catch (TopoEntityNotFoundException it) {
                        //should never happen
                        continue;
                    }
                    boolean isoOnEdge = false;

                    for (k = 0; k < edgeCoords.length - 1; k++) {
                        if (n.coord.equals(edgeCoords[k])
                                || CompGeom.onLine(n.coord, edgeCoords[k], edgeCoords[k + 1])) {
                            isoOnEdge = true;
                            break;
                        }
                    }
                    // The new line may not touch an isolated node anywhere, including its last
                    // vertex, which the segment loop does not compare by equality.
                    if (isoOnEdge || n.coord.equals(edgeCoords[edgeCoords.length - 1])) {
                        throw new InvalidTopoOperationException("Moved edge would pass through isolated node ID " + n.id);
                    }

                    // Parity accumulates across the old coordinates, the new coordinates and the
                    // connecting path, which together close the region swept by the move. An odd
                    // total means the node lies in that region and changes face.
                    boolean mod = CompGeom.incPointInPolygon(n.coord, e.coords, false);
                    mod = CompGeom.incPointInPolygon(n.coord, edgeCoords, mod);
                    for (int connIdx = 0; connIdx < connectEdgeList.size(); connIdx++) {
                        mod = CompGeom.incPointInPolygon(n.coord, ((Edge) connectEdgeList.get(connIdx)).coords, mod);
                    }
                    // Null lists are accepted as long as nothing moves. The NullPointerException
                    // from add is turned into an InvalidTopoOperationException.
                    if (mod) {
                        //isolated node changes face
                        didIsoMove = true;
                        try {
                            if (face == -1 || oFace == -1) {
                                didUniverseChange = true;
                            }
                            movedIsoNodes.add(new Integer(n.id));
                        } catch (NullPointerException npe) {
                            throw new InvalidTopoOperationException("An iso node will move and movedIsoNodes passed null");
                        }
                    }
                }

                for (j = 0; j < f.islandEdges.length; j++) {
                    try {
                        eT = getEdge(f.islandEdges[j]);
                    } catch (TopoEntityNotFoundException tn) {
                        //should never happen
                        continue;
                    }
                    // An isolated edge is tested by its first vertex only.
                    boolean mod = CompGeom.incPointInPolygon(eT.coords[0], e.coords, false);
                    mod = CompGeom.incPointInPolygon(eT.coords[0], edgeCoords, mod);
                    for (k = 0; k < connectEdgeList.size(); k++) {
                        mod = CompGeom.incPointInPolygon(eT.coords[0], ((Edge) connectEdgeList.get(k)).coords, mod);
                    }
                    if (mod) {
                        //isolated edge changes face
                        try {
                            didIsoMove = true;
                            if (face == -1 || oFace == -1) {
                                didUniverseChange = true;
                            }
                            movedIsoEdges.add(new Integer(f.islandEdges[j]));
                        } catch (NullPointerException npe) {
                            throw new InvalidTopoOperationException("An iso edge will move and movedIsoEdges passed null");
                        }
                    }
                }
                i++;
                face = e.boundedFaceR;
                oFace = e.boundedFaceL;
            }
            // Returns before any cache change, but movedIsoNodes and movedIsoEdges are already
            // filled, so a caller passing false learns what would move while the topology stays as
            // it was.
            if (!allowIsoMoves && didIsoMove) {
                return;
            }

            //remove from R-tree
            Edge backupEdge = null;
            // Removal must use the box of the old coordinates, so it happens before fillCoords.
            if (areEdgesIndexed) {
                e.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.removeEntry(mbrD, e);
            }
            //move geometry
            e.fillCoords(edgeCoords);
            //add to R-tree
            if (areEdgesIndexed) {
                e.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.addEntry(mbrD, e);
            }

            int affectedList = 0;
            // Entities already in an added set are not also recorded as changed.
            if (!edgeAddedList.contains(e) && listAdd(edgeChangedList, e)) {
                affectedList = 2;
            }

            //update the moved edge's containing faces
            Face backupFace;
            boolean leftOutside = false, rightOutside = false;
            i = 0;
            face = e.boundedFaceL;
            while (i < 2) {
                Face f = getFace(face);

                backupFace = null;
                affectedList = 0;
                if (!faceAddedList.contains(f) && listAdd(faceChangedList, f)) {
                    affectedList = 2;
                }

                faceLoop:
                for (j = -1; j < f.islandEdges.length; j++) {
                    // Index -1 stands for the outer ring and the rest for island rings. Face -1
                    // has no outer ring.
                    if (j < 0 && face == -1) {
                        continue;
                    }
                    edgeT = (j < 0 ? f.boundaryEdge : f.islandEdges[j]);

                    edgeS = edgeT;
                    // The shared Int key avoids an allocation per lookup. Its value is overwritten
                    // here, so calls must not overlap.
                    reuseInt.i = Math.abs(edgeS);
                    if (edgeHashMap.containsKey(reuseInt)) { //optimize out the getEdge when no attached edges

                        do {
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn) {
                                //if not found, just continue, should never happen
                            }
                            if (Math.abs(edgeT) == edgeID) {

                                //moved edge is on the face's outer boundary
                                if (j < 0) {
                                    // The moved edge still bounds both faces after the move, while
                                    // other ring edges may not. It becomes the ring's anchor, with
                                    // the sign it has in this ring.
                                    f.boundaryEdge = edgeT;
                                    if (!faceAddedList.contains(f)) {
                                        listAdd(faceChangedList, f);
                                    }
                                    if (i == 0) {
                                        leftOutside = true;
                                        break faceLoop;
                                    } else {
                                        rightOutside = true;
                                        break faceLoop;
                                    }
                                } else {//moved edge is on an island of the face
                                    f.islandEdges[j] = edgeT;
                                    if (!faceAddedList.contains(f)) {
                                        listAdd(faceChangedList, f);
                                    }
                                    break faceLoop;
                                }
                            }
                            edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
                        } while (edgeT != edgeS);
                    }
                }

                i++;
                face = e.boundedFaceR;
            }

            //relink the moved edge's old neighbors at the moved end
            eT = getEdge(edgeT = (e.endNode == sNodeID ? e.prevEdgeR : e.prevEdgeL));
            Edge backupET = null;

            if (edgeT > 0) {
                eT.nextEdgeL = (e.endNode == sNodeID ? e.nextEdgeL : e.nextEdgeR);
            } else {
                eT.nextEdgeR = (e.endNode == sNodeID ? e.nextEdgeL : e.nextEdgeR);
            }

            affectedList = 0;
            if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                affectedList = 2;
            }

            eT = getEdge(edgeT = (e.endNode == sNodeID ? e.nextEdgeL : e.nextEdgeR));

            if (edgeT > 0) {
                eT.prevEdgeL = (e.endNode == sNodeID ? e.prevEdgeR : e.prevEdgeL);
            } else {
                eT.prevEdgeR = (e.endNode == sNodeID ? e.prevEdgeR : e.prevEdgeL);
            }
            affectedList = 0;
            if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                affectedList = 2;
            }

            //replace sourceNode.startEdge if necessary point to first CW edge in sector
            if (Math.abs(nS.startEdge) == edgeID) {
                Node backupNS = null;
                nS.startEdge = edgeT;
                affectedList = 0;

                if (!nodeAddedList.contains(nS) && listAdd(nodeChangedList, nS)) {
                    affectedList = 2;
                }
            }

            //new edge neighbors eS0, eS1

            int[] edgeSeq = new int[2];
            // fillCoords has already replaced e.coords, so this is the new vertex next to nT.
            // edgeSeq receives the two signed edges at nT that become the moved edge's neighbours.
            faceInto(nT, e.endNode == sNodeID ? e.coords[e.coords.length - 2] : e.coords[1], edgeSeq);

            Edge eS0 = getEdge(edgeSeq[0]);
            Edge eS1 = getEdge(edgeSeq[1]);

            Edge backupES0 = null;
            Edge backupES1 = null;

            //update links interior to the moved edge and its new neighbors
            if (e.endNode == sNodeID) {
                //moved edge
                e.prevEdgeR = -edgeSeq[0];
                e.nextEdgeL = edgeSeq[1];

                if (edgeSeq[0] > 0) {
                    eS0.nextEdgeR = -edgeID;
                } else {
                    eS0.nextEdgeL = -edgeID;
                }

                if (edgeSeq[1] > 0) {
                    eS1.prevEdgeL = edgeID;
                } else {
                    eS1.prevEdgeR = edgeID;
                }
            } else {
                //moved edge
                e.prevEdgeL = -edgeSeq[0];
                e.nextEdgeR = edgeSeq[1];
                if (edgeSeq[0] > 0) {
                    eS0.nextEdgeR = edgeID;
                } else {
                    eS0.nextEdgeL = edgeID;
                }

                if (edgeSeq[1] > 0) {
                    eS1.prevEdgeL = -edgeID;
                } else {
                    eS1.prevEdgeR = -edgeID;
                }
            }

            affectedList = 0;
            if (!edgeAddedList.contains(eS0) && listAdd(edgeChangedList, eS0)) {
                affectedList = 2;
            }

            affectedList = 0;
            if (!edgeAddedList.contains(eS1) && listAdd(edgeChangedList, eS1)) {
                affectedList = 2;
            }

            //replace sourceNode and targetNode of moved edge
            if (e.endNode == sNodeID) {
                e.endNode = tNodeID;
            } else {
                e.originNode = tNodeID;
            }

            //handle all cases of ISOLATED NODES in moved edge containing face
            Face fL = getFace(e.boundedFaceL);
            Face fR = getFace(e.boundedFaceR);
            for (int nodeIdx = 0; nodeIdx < movedIsoNodes.size(); nodeIdx++) {
                Node backupNode = null;
                Face backupFaceFF = null, backupFaceFT = null;
                int id = ((Integer) movedIsoNodes.get(nodeIdx)).intValue();
                n = getNode(id);
                Face fF, fT;
                // The node moves to the other side face of the moved edge.
                if (n.containFace == e.boundedFaceL) {
                    fF = fL;
                    fT = fR;
                    n.containFace = e.boundedFaceR;
                } else {
                    fF = fR;
                    fT = fL;
                    n.containFace = e.boundedFaceL;
                }
                fF.trimIslandNodes(id);
                fT.extendIslandNodes(id);

                affectedList = 0;
                if (!nodeAddedList.contains(n) && listAdd(nodeChangedList, n)) {
                    affectedList = 2;
                }
            }

            //handle all cases of ISOLATED EDGES in moved edge containing face
            for (int edgeIdx = 0; edgeIdx < movedIsoEdges.size(); edgeIdx++) {
                Edge backupEdgeT = null;
                Face backupFaceFF = null, backupFaceFT = null;
                int id = ((Integer) movedIsoEdges.get(edgeIdx)).intValue();
                eT = getEdge(id);
                Face fF, fT;
                // The island's current face is read from the side its signed ID selects.
                if ((id > 0 && eT.boundedFaceL == e.boundedFaceL)
                        || (id < 0 && eT.boundedFaceR == e.boundedFaceL)) {
                    fF = fL;
                    fT = fR;
                } else {
                    fF = fR;
                    fT = fL;
                }
                fF.trimIslandEdges(id);
                fT.extendIslandEdges(id);

                //reassign the face along the isolated edge's ring
                edgeT = id;
                do {
                    eT = getEdge(edgeT);
                    if (edgeT > 0) {
                        eT.boundedFaceL = fT.id;
                    } else {
                        eT.boundedFaceR = fT.id;
                    }
                    affectedList = 0;
                    if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                        affectedList = 2;
                    }
                    edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
                } while (edgeT != id);
            }

            Point2DD[] mbrE = new Point2DD[]{new Point2DD(), new Point2DD()};
            Point2DD[] mbrA = new Point2DD[2];

            //reassign the left face along the left ring, accumulating its MBR if needed
            edgeT = edgeID;
            do {
                Edge backupEdgeET = null;
                eT = getEdge(edgeT);
                if ((edgeT > 0 && eT.boundedFaceL != e.boundedFaceL)
                        || (edgeT < 0 && eT.boundedFaceR != e.boundedFaceL)) {
                    if (edgeT > 0) {
                        eT.boundedFaceL = e.boundedFaceL;
                    } else {
                        eT.boundedFaceR = e.boundedFaceL;
                    }
                    affectedList = 0;
                    if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                        affectedList = 2;
                    }
                }
                if (leftOutside) {
                    eT.computeMBR(mbrE);
                    CompGeom.augmentMBR(mbrE, mbrA);
                }

                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != edgeID);

            if (leftOutside) {
                // The index entry is removed under the face's old box before mbr is replaced.
                if (areFacesIndexed) {
                    mbrD[0][0] = fL.mbr[0].x;
                    mbrD[0][1] = fL.mbr[1].x;
                    mbrD[1][0] = fL.mbr[0].y;
                    mbrD[1][1] = fL.mbr[1].y;
                    faceRTree.removeEntry(mbrD, fL);
                }
                Face backupFL = null;
                fL.mbr = mbrA;
                if (areFacesIndexed) {
                    mbrD[0][0] = fL.mbr[0].x;
                    mbrD[0][1] = fL.mbr[1].x;
                    mbrD[1][0] = fL.mbr[0].y;
                    mbrD[1][1] = fL.mbr[1].y;
                    faceRTree.addEntry(mbrD, fL);
                }
            }

            //right
            mbrA = new Point2DD[2];
            edgeT = -edgeID;

            do {
                Edge backupEdgeET = null;
                eT = getEdge(edgeT);
                if ((edgeT > 0 && eT.boundedFaceL != e.boundedFaceR)
                        || (edgeT < 0 && eT.boundedFaceR != e.boundedFaceR)) {
                    if (edgeT > 0) {
                        eT.boundedFaceL = e.boundedFaceR;
                    } else {
                        eT.boundedFaceR = e.boundedFaceR;
                    }
                    affectedList = 0;
                    if (!edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT)) {
                        affectedList = 2;
                    }
                }
                if (rightOutside) {
                    eT.computeMBR(mbrE);
                    CompGeom.augmentMBR(mbrE, mbrA);
                }

                edgeT = (edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR);
            } while (edgeT != -edgeID);

            if (rightOutside) {
                if (areFacesIndexed) {
                    mbrD[0][0] = fR.mbr[0].x;
                    mbrD[0][1] = fR.mbr[1].x;
                    mbrD[1][0] = fR.mbr[0].y;
                    mbrD[1][1] = fR.mbr[1].y;
                    faceRTree.removeEntry(mbrD, fR);
                }
                Face backupFR = null;
                fR.mbr = mbrA;
                if (areFacesIndexed) {
                    mbrD[0][0] = fR.mbr[0].x;
                    mbrD[0][1] = fR.mbr[1].x;
                    mbrD[1][0] = fR.mbr[0].y;
                    mbrD[1][1] = fR.mbr[1].y;
                    faceRTree.addEntry(mbrD, fR);
                }
            }
            return;
        } catch (Exception se) {
            throw se;
        }
    }

    public int addEdge(int node1, int node2, Point2DD[] coords)
            throws InvalidTopoOperationException, TopoEntityNotFoundException {

        // Delegates with true as the fourth argument.
        return addEdge(node1, node2, coords, true);

    }

}
