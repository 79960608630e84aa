package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Holds the edges and nodes of a topology in hash maps keyed by ID, optionally indexes the edges
 * in an R-tree, and records which primitives were changed, added or deleted. Edge references are
 * signed: a negative ID means the edge is traversed in reverse. The methods here keep a primitive
 * out of a changed list while it is in the matching added list. Deleting a primitive that is still
 * in an added list drops it without recording a deletion.
 */
public class TopoPrimitivesMap {
    // used by various routines for searching HashMaps.
    // note: be aware of consequences of re-using with code using recursion
    // (eg, that assumes the object hasn't changed)
    Int reuseInt = new Int();
    private HashMap edgeHashMap;
    private HashMap nodeHashMap;

    // these lists track which primitives have been changed, added or deleted
    private HashSet edgeChangedList;
    private HashSet edgeAddedList;
    private HashSet edgeDeletedList;
    private HashSet nodeChangedList;
    private HashSet nodeAddedList;
    private HashSet nodeDeletedList;
    private HashSet faceChangedList;
    private HashSet faceAddedList;

    private boolean areEdgesIndexed = false;  // whether the edges are indexed in edgeRTree
    private RTree edgeRTree;

    /**
     * Adds a new node to an existing edge.
     *
     * @param edOld ID of the edge to be divided
     * @param coordIndex the index in the coordinate array of the edge where the
     * break occurs. (Index counts from zero). If no new vertex is created, the
     * node is placed on the vertex at this index; otherwise the new vertex is
     * inserted after it.
     * @param p position of the new node
     * @param isCreateVertex if true a NEW shape vertex is created at new node
     * @param calledByUser if true (and a new vertex is created) the resulting
     *        geometries are checked for intersections
     * @return the ID of the new node
     */
    private int addNode(int edOld, Point2DD p, int coordIndex,
        boolean isCreateVertex, boolean calledByUser)
        throws TopoEntityNotFoundException, InvalidTopoOperationException {
        Edge eOld;  // the original edge where the node is to be inserted
        try {
            try {
                eOld = getEdge(edOld);
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("addNode called with an edge ID that does not exist");
            }
            if (!isCreateVertex) {
                // Without a new vertex, the node sits on an existing interior vertex. Index 0 and
                // the last index, which are the edge's own nodes, are rejected. For 5 vertices
                // only 1..3 are allowed.
                if ((coordIndex <=0) || (coordIndex >=eOld.coords.length-1)) {
                    System.out.println("offending node at: " + p);
                    throw new InvalidTopoOperationException("Attempted to add a node at an edge terminus or outside the range of the vertex array");
                }
                // when node installed, need perfectly equivalent point to be in shape
                p = new Point2DD(eOld.coords[coordIndex].x, eOld.coords[coordIndex].y);
            }
            // check no island nodes at spot
            if (isCreateVertex) {
                // The faces on both sides are searched, only once when left and right are the same
                // face. Island node IDs that no longer resolve are skipped.
                for (int i = 0; i < (eOld.boundedFaceL == eOld.boundedFaceR ? 1 : 2); i++) {
                    int face;
                    Face f = getFace(face = (i == 0 ? eOld.boundedFaceL : eOld.boundedFaceR));
                    for (int j = 0; j < f.islandNodes.length; j++) {
                        Node n;
                        try {
                            n = getNode(f.islandNodes[j]);
                        } catch (TopoEntityNotFoundException it) {
                            continue;
                        }
                        if (p.equals(n.coord)) {
                            throw new InvalidTopoOperationException(
                                "addNode coordinate coincides with an existing isolated node");
                        }
                    }
                }
            }
            // divide up the edge coords. eOld keeps the start of the edge; the
            // new edge eNew takes the rest. The point of the new node ends
            // eOld's coordinates and starts eNew's
            int cCount = coordIndex + 1 + (isCreateVertex?1:0);
            // e.g. 5 vertices split at coordIndex 2 without a new vertex: eOld keeps c0,c1,c2 and
            // eNew gets p,c3,c4. With a new vertex, eOld gets c0,c1,c2,p and eNew gets p,c3,c4, so
            // p is inserted between c2 and c3.
            int oldCount = eOld.coords.length;
            Point2DD cOld[] = eOld.coords;
            Point2DD eOldCoords[] = new Point2DD[cCount];
            for(int i=0; i<=coordIndex; i++){
                eOldCoords[i] = cOld[i];
            }
            if (isCreateVertex) {
                eOldCoords[coordIndex+1] = new Point2DD(p.x, p.y);  // always create NEW point object
            }
            cCount = oldCount - coordIndex;  // note this double counts p, which is the same for both edges
            Point2DD eNewCoords[] = new Point2DD[cCount];
            eNewCoords[0] = new Point2DD(p.x, p.y); // always create NEW point object
            for(int i=1; i< cCount; i++){
                eNewCoords[i] = cOld[coordIndex+i];
            }

            // check validity of the updated geometries
            // the mbrs are also used for the edge mbr updates
            Point2DD mbr[] = new Point2DD[2];
            mbr[0] = new Point2DD();
            mbr[1] = new Point2DD();
            // mbrD holds the x range in mbrD[0] and the y range in mbrD[1], taken from the two
            // corner points in mbr.
            double mbrD[][] = new double[2][2];

            // The geometric checks run only for a new vertex requested by a caller. With an
            // existing vertex the two pieces reuse eOld's points unchanged.
            if (isCreateVertex){
                if (calledByUser) {
                    if (CompGeom.lineStringSelfIntersects(eOldCoords, false)) {
                        throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
                    }
                    if (CompGeom.lineStringSelfIntersects(eNewCoords, false)) {
                        throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
                    }
                    if (CompGeom.lineStringsIntersect(eOldCoords, eNewCoords, true)) {
                        throw new InvalidTopoOperationException("Add node results in two pieces of split edge intersecting each other");
                    }
                    if (areEdgesIndexed) {
                        CompGeom.computeMBR(eOldCoords, mbr);
                        mbrD[0][0] = mbr[0].x;
                        mbrD[0][1] = mbr[1].x;
                        mbrD[1][0] = mbr[0].y;
                        mbrD[1][1] = mbr[1].y;

                        ArrayList aL = new ArrayList(6);
                        if (edgeRTree.search(mbrD, aL)) {
                            for (int i = 0; i < aL.size(); i++) {
                                Edge eR = (Edge) aL.get(i);
                                // using eR != eOld without id explicitly as reference compare
                                if ((eR != eOld) && eR.intersects(eOldCoords, true)) {
                                    throw new InvalidTopoOperationException
                                        ("add node results in an intersection with another edge");
                                }
                            }
                        }
                        CompGeom.computeMBR(eNewCoords, mbr);
                        mbrD[0][0] = mbr[0].x;
                        mbrD[0][1] = mbr[1].x;
                        mbrD[1][0] = mbr[0].y;
                        mbrD[1][1] = mbr[1].y;

                        if (edgeRTree.search(mbrD, aL)) {
                            for (int i = 0; i < aL.size(); i++) {
                                Edge eR = (Edge) aL.get(i);
                                // using eR != eOld without id explicitly as reference compare
                                if ((eR != eOld) && eR.intersects(eNewCoords, true)) {
                                    throw new InvalidTopoOperationException
                                        ("add node results in an intersection with another edge");
                                }
                            }
                        }
                    }
                }
            }

            // update rtree for edgeOld if necessary BEFORE we update coords
            Edge backupEOLD = null;
            if (areEdgesIndexed) {
                eOld.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;

                // The entry must be removed under the box it was indexed with, which is computed
                // from eOld's old coordinates. The shortened eOld is re-added once its links are
                // updated.
                edgeRTree.removeEntry(mbrD, eOld);
            }
            eOld.coords = eOldCoords;
            int eID;
            int nID = newNodeID();
            Node n = getNode(nID);

            eID = newEdgeID();
            Edge eNew = getEdge(eID);

            eNew.coords = eNewCoords;

            int oldEndNode = eOld.endNode;
            Node backupNN = null;
            Node nn = getNode(oldEndNode);
            // list management - possible state changes in order are
            // A --> AC in this case node is added, do NOT add to changed list
            // C --> CC in this case node is changed, add to changed list
            nn.startEdge = -eID;
            int affectedListNN = 0;
            if (!nodeAddedList.contains(nn)) {
                // if not already in changed list, add
                if (listAdd(nodeChangedList, nn)) {
                    affectedListNN = 2;
                }
            }

            eOld.endNode = nID;

            // if eOld is part of a self-cycle, the update is identical, except
            // that eNew becomes its own prev. and next edge (see below)
            int oldNextEdgeL = eOld.nextEdgeL;
            // eOld now ends at the new node, where eNew is its only neighbour. The left side
            // continues forward onto eNew, and the right side is preceded by eNew traversed
            // backwards.
            eOld.nextEdgeL = eID;
            int oldPrevEdgeR = eOld.prevEdgeR;
            eOld.prevEdgeR = -eID;

            // re-index eOld with its shortened geometry
            if (areEdgesIndexed) {
                eOld.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.addEntry(mbrD, eOld);
            }

            // eNew starts at the new node, ends at eOld's former end node and keeps eOld's faces
            // on both sides.
            eNew.originNode = nID;
            eNew.endNode = oldEndNode;
            eNew.boundedFaceL = eOld.boundedFaceL;
            eNew.boundedFaceR = eOld.boundedFaceR;
            eNew.prevEdgeL = edOld;
            eNew.nextEdgeR = -edOld;

            // When eOld's next left edge is its own reverse, no other edge meets eOld at its end
            // node. eNew then turns back on itself there, and no neighbouring edge needs
            // relinking.
            if (oldNextEdgeL == -eOld.id) {
                eNew.nextEdgeL = -eID;
                eNew.prevEdgeR = eID;
            } else {
                eNew.nextEdgeL = oldNextEdgeL;
                eNew.prevEdgeR = oldPrevEdgeR;
                // eNew takes over the next and prev edges of eOld at the old end node;
                // point them at eNew instead of eOld
                Edge eNEL = null;
                Edge ePER = null;
                Edge backupENEL = null;
                Edge backupEPER = null;
                try {
                    eNEL = getEdge(oldNextEdgeL);
                } catch (TopoEntityNotFoundException tn) {
                }
                // When the same edge lies on both sides at the old end node, it is fetched once.
                // Both link updates then hit the same object, and it is listed only once below.
                if (oldNextEdgeL == -oldPrevEdgeR) {
                    ePER = eNEL;
                } else {
                    try {
                        ePER = getEdge(oldPrevEdgeR);
                    } catch (TopoEntityNotFoundException tn) {
                    }
                }
                // Which of the neighbour's links pointed back at eOld depends on the sign by which
                // it is reached from eOld.
                if (oldNextEdgeL > 0) {
                    eNEL.prevEdgeL = eID;
                } else {
                    eNEL.prevEdgeR = eID;
                }

                if (oldPrevEdgeR > 0) {
                    ePER.nextEdgeL = -eID;
                } else {
                    ePER.nextEdgeR = -eID;
                }

                // list management - edges not in the added list are recorded as changed
                int affectedListENEL = 0;
                if (!edgeAddedList.contains(eNEL)) {
                    // if not already in changed list, add
                    if (listAdd(edgeChangedList, eNEL)) {
                        affectedListENEL = 2;
                    }
                }
                int affectedListEPER = 0;
                // ePER may be the same edge as eNEL
                if (ePER.id != eNEL.id) {
                    if (!edgeAddedList.contains(ePER)) {
                        if (listAdd(edgeChangedList, ePER)) {
                            affectedListEPER = 2;
                        }
                    }
                }
            }

            // index the new edge, then set up the new node
            if (areEdgesIndexed) {
                eNew.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.addEntry(mbrD, eNew);
            }

            n.startEdge = eID;
            n.coord = new Point2DD(p.x, p.y);

            // eNew and n are new, so they go only to the added lists, and eOld is recorded as
            // changed.
            listAdd(edgeAddedList, eNew);
            int affectListEOLD = 0;
            if (!edgeAddedList.contains(eOld)) {
                if (listAdd(edgeChangedList, eOld)) {
                    affectListEOLD = 2;
                }
            }
            listAdd(nodeAddedList, n);
            return(nID);
        } catch (TopoEntityNotFoundException se) {
           throw(se);
        }
    }

    /**
     * Adds an isolated node, computing the face that contains the point.
     *
     * @param p position of isolated node to be added
     * @return the node ID of the new node
     */
    public int addIsolatedNode(Point2DD p)
        throws TopoEntityNotFoundException, InvalidTopoOperationException, Exception {
        // A result of 0 is treated as a point lying on an existing edge or node.
        int contFaceID = getContainingFace(p);
        if(contFaceID==0){
            throw new InvalidTopoOperationException
                ("Attempted to add an iso node that lies on an existing edge or node");
        }
        return(addIsolatedNode(contFaceID, p));
    }

    /**
     * Adds an isolated node (i.e., a lone point) into an existing face.
     *
     * @param faceID ID of the face where the point goes
     * @param p position of isolated node to be added
     * @return the node ID of the new node
     */
    public int addIsolatedNode(int faceID, Point2DD p) throws TopoEntityNotFoundException,
                                                              InvalidTopoOperationException {
        Face f;
        try {
           try {
              f = getFace(faceID);
           } catch (TopoEntityNotFoundException tnf) {
              throw new InvalidTopoOperationException("addIsolatedNode called with a face ID that does not exist");
           }
           // check no other isolated nodes at spot
           for (int i = 0; i < f.islandNodes.length; i++) {
               Node n;
               try {
                   n = getNode(f.islandNodes[i]);
               } catch (TopoEntityNotFoundException it) {
                   continue;
               }
               if (p.equals(n.coord)) {
                   throw new InvalidTopoOperationException
                       ("Attempted to add an iso node on top of an existing one");
               }
           }
           // not checked against edges here

           Face backupFace = null;
           int affectedList = 0;
           // The face is recorded as changed unless it is already new or already recorded. Its
           // island node list grows below.
           if (!faceChangedList.contains(f) && !faceAddedList.contains(f)) {
               // if not already in list, add
               listAdd(faceChangedList, f);
               affectedList = 2;
           }
           int nID = newNodeID();
           Node n = getNode(nID);
           f.extendIslandNodes(nID);
           n.containFace = faceID;
           n.coord = new Point2DD(p.x, p.y);
           listAdd(nodeAddedList, n);
           return(nID);
       } catch (TopoEntityNotFoundException se) {
           throw(se);
       }
    }

    /**
     * Removes a node which is used solely to separate two edges
     * that touch at that node, or an isolated node. For a node between
     * two edges, the edges are merged into the node's start edge and the
     * other edge is removed.
     *
     * @param nodeID ID of node to be removed
     */
    public void removeNode(int nodeID)
        throws InvalidTopoOperationException, TopoEntityNotFoundException {
        Node n;
        try {
            n = getNode(nodeID);
        } catch (TopoEntityNotFoundException tnf) {
            throw new InvalidTopoOperationException("removeNode called with a node ID that does not exist");
        }
        try {
            // A start edge of 0 marks an isolated node. Removing it only touches its containing
            // face's island list.
            if (n.startEdge == 0) {
                // iso node
                Face backupF = null;
                Face ff = getFace(n.containFace);
                int affectedList = 0;
                if (!faceChangedList.contains(ff) && !faceAddedList.contains(ff)) {
                    // if not already in list, add
                    listAdd(faceChangedList, ff);
                    affectedList = 2;
                }
                ff.trimIslandNodes(nodeID);
            } else {
                Edge e = getEdge(n.startEdge);
                // nextEdge is the edge after e around n, and the sign of startEdge tells which end
                // of e touches n.
                int nextEdge = n.startEdge > 0 ? e.nextEdgeR : e.nextEdgeL;
                if (nextEdge == n.startEdge) {
                    throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID +
                        " which bounds a single edge");
                } else if (nextEdge == -n.startEdge) {
                    throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID +
                        " which is in a loop");
                } else {
                    Edge eN = getEdge(nextEdge);
                    int nextnextEdge = nextEdge > 0 ? eN.nextEdgeR : eN.nextEdgeL;
                    // Removal is allowed only when exactly two edge ends meet at n, that is, when
                    // the edge after nextEdge is e again.
                    if (nextnextEdge == n.startEdge) {
                        int face = eN.boundedFaceR;
                        // The merged e runs in eN's direction exactly when startEdge and nextEdge
                        // have opposite signs, that is, when one of them enters n and the other
                        // leaves it. Otherwise eN's left face lies on e's right. So the left face
                        // gets -startEdge when nextEdge > 0, and the right face gets the opposite
                        // sign.
                        Face f = getFace(eN.boundedFaceL);
                        Face backupF = null;

                        // handle boundary edits to left and right faces;
                        // eN may be the face's boundary edge or one of its island edges
                        if(Math.abs(f.boundaryEdge) != Math.abs(nextEdge)) {
                            for (int i = 0; i < f.islandEdges.length; i++) {
                                if (Math.abs(f.islandEdges[i]) == Math.abs(nextEdge)) {
                                    int affectedList = 0;
                                    if (!faceAddedList.contains(f)) {
                                        // if not already in list, add
                                        if(listAdd(faceChangedList, f)){
                                            affectedList = 2;
                                        }
                                    }
                                    f.islandEdges[i] = nextEdge > 0 ? -n.startEdge : n.startEdge;
                                    break;
                                }
                            }
                        } else {
                            int affectedList = 0;
                            if (!faceAddedList.contains(f)) {
                                // if not already in list, add
                                if(listAdd(faceChangedList, f)){
                                    affectedList = 2;
                                }
                            }
                            f.boundaryEdge = nextEdge > 0 ? -n.startEdge : n.startEdge;
                        }
                        if (eN.boundedFaceR != eN.boundedFaceL) {
                            f = getFace(eN.boundedFaceR);
                            if(Math.abs(f.boundaryEdge) != Math.abs(nextEdge)) {
                                for (int i = 0; i < f.islandEdges.length; i++) {
                                    if (Math.abs(f.islandEdges[i]) == Math.abs(nextEdge)) {
                                        int affectedList = 0;
                                        if (!faceAddedList.contains(f)) {
                                            // if not already in list, add
                                            if(listAdd(faceChangedList, f)){
                                                affectedList = 2;
                                            }
                                        }
                                        f.islandEdges[i] =  nextEdge > 0 ? n.startEdge : -n.startEdge;
                                        break;
                                    }
                                }
                            } else {
                                int affectedList = 0;
                                if (!faceAddedList.contains(f)) {
                                    // if not already in list, add
                                    if(listAdd(faceChangedList, f)){
                                        affectedList = 2;
                                    }
                                }
                                f.boundaryEdge = nextEdge > 0 ? n.startEdge : -n.startEdge;
                            }
                        }

                        Point2DD mbr[] = new Point2DD[2];
                        mbr[0] = new Point2DD();
                        mbr[1] = new Point2DD();
                        double mbrD[][] = new double[2][2];
                        // Both entries are removed under their current boxes before e's
                        // coordinates change. Only e is re-added afterwards, and eN leaves the
                        // index.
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

                        // now attach the far node of eN (n1) to e and relink the
                        // edges around n1 (e1, e2) to e
                        Node n1 = null;
                        Edge e1 = null;
                        Edge e2 = null;
                        Node backupN1 = null;
                        Edge backupEdge = null;
                        Edge backupE1 = null;
                        Edge backupE2 = null;
                        // haveEndEdges becomes false when eN's link at n1 is its own reverse.
                        // Nothing else meets n1 then, so e turns back on itself there, and there
                        // are no e1 or e2 to relink or record.
                        boolean haveEndEdges = true;
                        if (n.startEdge > 0) {
                            if (nextEdge > 0) {
                                e.originNode = eN.endNode;
                                n1 = getNode(eN.endNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeL == -nextEdge){
                                    haveEndEdges = false;
                                    e.prevEdgeL = -n.startEdge;
                                    e.nextEdgeR = n.startEdge;
                                }else{
                                    e.nextEdgeR = eN.nextEdgeL;
                                    e1 = getEdge(eN.nextEdgeL);
                                    if (eN.nextEdgeL > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else {
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeL = eN.prevEdgeR;
                                    e2 = getEdge( eN.prevEdgeR);
                                    if (eN.prevEdgeR > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else {
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            } else {
                                e.originNode = eN.originNode;
                                n1 = getNode(eN.originNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeR == -nextEdge){
                                    haveEndEdges = false;
                                    e.prevEdgeL = -n.startEdge;
                                    e.nextEdgeR = n.startEdge;
                                }else{
                                    e.nextEdgeR = eN.nextEdgeR;
                                    e1 = getEdge(eN.nextEdgeR);
                                    if (eN.nextEdgeR > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else {
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeL = eN.prevEdgeL;
                                    e2 = getEdge(eN.prevEdgeL);
                                    if (eN.prevEdgeL > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else {
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            }
                        } else {
                            if (nextEdge > 0) {
                                e.endNode = eN.endNode;
                                n1 = getNode(eN.endNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeL == -nextEdge){
                                    haveEndEdges = false;
                                    e.nextEdgeL = n.startEdge;
                                    e.prevEdgeR = -n.startEdge;
                                }else{
                                    e.nextEdgeL = eN.nextEdgeL;
                                    e1 = getEdge(eN.nextEdgeL);
                                    if (eN.nextEdgeL > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else {
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeR = eN.prevEdgeR;
                                    e2 = getEdge(eN.prevEdgeR);
                                    if (eN.prevEdgeR > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else {
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            } else {
                                e.endNode = eN.originNode;
                                n1 = getNode(eN.originNode);
                                n1.startEdge = n.startEdge;
                                if(eN.nextEdgeR == -nextEdge){
                                    haveEndEdges = false;
                                    e.nextEdgeL = n.startEdge;
                                    e.prevEdgeR = -n.startEdge;
                                }else{
                                    e.nextEdgeL = eN.nextEdgeR;
                                    e1 = getEdge(eN.nextEdgeR);
                                    if (eN.nextEdgeR > 0) {
                                        e1.prevEdgeL = -n.startEdge;
                                    } else{
                                        e1.prevEdgeR = -n.startEdge;
                                    }
                                    e.prevEdgeR = eN.prevEdgeL;
                                    e2 = getEdge(eN.prevEdgeL);

                                    if (eN.prevEdgeL > 0) {
                                        e2.nextEdgeL = n.startEdge;
                                    } else{
                                        e2.nextEdgeR = n.startEdge;
                                    }
                                }
                            }
                        }

                        // list management for n1, e1 and e2: record them as changed
                        // unless they are in the added list
                        int affectedListN1 = 0;
                        if (!nodeAddedList.contains(n1)) {
                            // if not already in changed list, add
                            if (listAdd(nodeChangedList, n1)) {
                                affectedListN1 = 2;
                            }
                        }
                        int affectedListE1 = 0;
                        int affectedListE2 = 0;
                        if(haveEndEdges){
                            if (!edgeAddedList.contains(e1)) {
                                // if not already in changed list, add
                                if (listAdd(edgeChangedList, e1)) {
                                    affectedListE1 = 2;
                                }
                            }
                            if (!edgeAddedList.contains(e2)) {
                                // if not already in changed list, add
                                if (listAdd(edgeChangedList, e2)) {
                                    affectedListE2 = 2;
                                }
                            }
                        }

                        // merge eN's coordinates into e; the vertex at the removed
                        // node is shared and kept only once
                        Point2DD oldCoords[] = e.coords;
                        // e.g. e with 3 vertices and eN with 4 gives 3 + 4 - 1 = 6. With startEdge
                        // > 0, eN fills slots 0..3 and e[1..2] fills 4..5. With startEdge < 0,
                        // e[0..1] fills 0..1 and eN fills 2..5.
                        e.coords = new Point2DD[oldCoords.length + eN.coords.length - 1];
                        if (n.startEdge > 0) {
                            // e starts at the removed node, so eN's vertices go first,
                            // reversed if eN is oriented away from the removed node
                            int i = 1;
                            // e starts at n, so eN's vertices take the first eN.coords.length
                            // slots. They are reversed when eN leaves n, so that its far vertex
                            // becomes e's new start. e's vertices after its first, shared one
                            // follow.
                            for (int k = eN.coords.length; i < oldCoords.length; i++, k++) {
                                e.coords[k] = oldCoords[i];
                            }
                            if (nextEdge > 0) {
                                for (int i1 = eN.coords.length-1, i2 = 0; i1 >= 0; i1--, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            } else {
                                for (int i1 = 0, i2 = 0; i1 < eN.coords.length; i1++, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            }
                        } else {
                            // e ends at the removed node, so eN's vertices go last,
                            // reversed if eN is oriented towards the removed node
                            int i = 0;
                            // e ends at n, so e's vertices except its last, shared one come first.
                            // eN follows, reversed when eN enters n.
                            for (int k = 0; i < oldCoords.length - 1; i++, k++) {
                                e.coords[k] = oldCoords[i];
                            }
                            if (nextEdge > 0) {
                                for (int i1 = 0, i2 = oldCoords.length - 1; i1 < eN.coords.length; i1++, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            } else {
                                for (int i1 = eN.coords.length - 1, i2 = oldCoords.length - 1; i1 >= 0; i1--, i2++) {
                                    e.coords[i2] = eN.coords[i1];
                                }
                            }
                        }

                        if (areEdgesIndexed) {
                            e.computeMBR(mbr);
                            mbrD[0][0] = mbr[0].x;
                            mbrD[0][1] = mbr[1].x;
                            mbrD[1][0] = mbr[0].y;
                            mbrD[1][1] = mbr[1].y;

                            edgeRTree.addEntry( mbrD, e);
                        }

                        // list management - record e as changed unless it is in the added list
                        int affectedListE = 0;
                        if (!edgeAddedList.contains(e)) {
                            // if not already in changed list, add
                            if (listAdd(edgeChangedList, e)) {
                                affectedListE = 2;
                            }
                        }

                        // include dumping from edge changed list
                        int removedFromList = 0;
                        // An eN still in the added list is simply dropped. Otherwise any pending
                        // change is discarded and the deletion is recorded.
                        if (edgeAddedList.remove(eN)) {
                            removedFromList = 1;
                        } else {
                            if (edgeChangedList.remove(eN)) {
                                removedFromList = 2;
                            }
                            listAdd(edgeDeletedList, eN);
                        }
                        reuseInt.i = Math.abs(nextEdge);
                        // eN is removed by its unsigned ID, with reuseInt as the lookup key, so
                        // reuseInt's value is overwritten here.
                        edgeHashMap.remove(reuseInt);
                    } else {
                        throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID +
                            " which bounds 3 or more edges");
                    }
                }
            }
            int removedFromList = 0;
            // The same rule applies to n, in both the isolated and the two-edge case.
            if (nodeAddedList.contains(n)) {
                nodeAddedList.remove(n);
                removedFromList = 1;
            } else {
                if (nodeChangedList.remove(n)) {
                    removedFromList = 2;
                }
                listAdd(nodeDeletedList, n);
            }
            reuseInt.i = nodeID;
            nodeHashMap.remove(reuseInt);
        } catch (TopoEntityNotFoundException se) {
            throw(se);
        }
    }
}
