package oracle.spatial.topo;

import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * In-memory cache of topology edges, nodes and faces keyed by id. Per-kind sets record what was
 * added, changed or deleted, and optional R-trees index edge and face MBRs.
 */
public class TopoPrimitivesMap
{
    Int             reuseInt = new Int();

    private HashMap edgeHashMap;
    private HashMap faceHashMap;
    /**
     * An entity in an added set is never put into the matching changed set here.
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
     * The R-trees are updated only while these flags are set.
     */
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;

    private RTree  edgeRTree;
    private RTree  faceRTree;

    /** Remove edge <CODE>edgeID</CODE> from the cached topology map.
     * @param edgeID - id of the edge to be removed
     * @throws TopoEntityNotFoundException
     * @throws InvalidTopoOperationException
     */
    public void removeEdge (int edgeID) throws TopoEntityNotFoundException, InvalidTopoOperationException
    {
        // Edge ids are signed by direction, and the absolute value names the edge itself.
        edgeID = Math.abs(edgeID);
        Edge e = null;

        try {
            e = getEdge(edgeID);
        } catch (TopoEntityNotFoundException tnf) {
            // A missing edge is reported as an invalid operation, not as not found.
            throw new InvalidTopoOperationException("removeEdge called with an edge ID that does not exist in cache");
        }

        try {
            Face fL = getFace(e.boundedFaceL);
            
            /* determine if we're merging or whacking faces */
            boolean isLoop = e.originNode == e.endNode; 
            boolean isCW = false;
            boolean isIsoLoopInner = false;
            boolean isIsoLoopOuter = false;
            boolean onBdryL = false, onBdryR = false;

            Edge eT = null;

            if (isLoop) {
                isCW = CompGeom.isClockwise(e.coords);
                if (isCW) {
                    // For a clockwise ring the interior lies on the right, so the left side is
                    // outside. A side counts as iso when the loop's next pointer on that side
                    // returns to the loop itself, meaning no other edge meets the node on that
                    // side.
                    isIsoLoopOuter = (e.nextEdgeL == edgeID);
                    isIsoLoopInner = (e.nextEdgeR == -edgeID);
                } else {
                    isIsoLoopOuter = (e.nextEdgeR == -edgeID);
                    isIsoLoopInner = (e.nextEdgeL == edgeID);
                }
            }
            
            /* determine if the removed edge is on the bdry of fL */
            if (isLoop && isCW) {
                onBdryL = true;
            } else  {
                int edgeT = fL.boundaryEdge;
                // A boundaryEdge of 0 means the face has no outer ring, so the walk is skipped and
                // onBdryL stays false.
                if (edgeT != 0) {
                    do {
                        if (Math.abs(edgeT) == edgeID) {
                            onBdryL = true;
                            break;
                        }
                        eT = getEdge(edgeT);
                        // A positive id walks the edge's left side via nextEdgeL and a negative id
                        // walks its right side via nextEdgeR, until the start id comes back. For
                        // example, reaching -7 continues with edge 7's nextEdgeR.
                        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                    } while (edgeT != fL.boundaryEdge);
                }
            }

            // Different faces on the two sides mean removing the edge merges them. The same face
            // on both sides means the edge lies inside one face's rings.
            boolean mergeFaces = (e.boundedFaceL != e.boundedFaceR);
            Node    n;
            double[][] mbrD = new double[2][2];
            Point2DD[] mbr = new Point2DD[2];
                mbr[0] = new Point2DD();
                mbr[1] = new Point2DD();

            if (mergeFaces) {
                Face fKept, fDropped;
                Face fR = getFace(e.boundedFaceR);
                Face backupFKept = null;

                /* figure out which polygon to keep based on whether whether it's an outside or inside boundary */
                if (isLoop) { /* merging by islandizing */
                    // For a loop, the face outside the ring is kept and the enclosed face is
                    // dropped.
                    fKept = (isCW) ? fL : fR;
                    fDropped = (isCW) ? fR : fL;
                } else {
                    int edgeT = fR.boundaryEdge;
                    if (edgeT != 0) {
                        do {
                            if (Math.abs(edgeT) == edgeID) {
                                onBdryR = true;
                                break;
                            }
                            eT = getEdge(edgeT);
                            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != fR.boundaryEdge);
                    }

                    if (onBdryL && onBdryR) { /* the two faces merge along an island edge (the edge IS an island since not a loop) */ 
                        fKept = fL;
                        fDropped = fR;
                        // The old boundaryEdge may be the edge being removed, so it is moved to a
                        // surviving edge of the merged ring.
                        fKept.boundaryEdge = e.nextEdgeL;

                        if (!faceAddedList.contains(fKept))
                            if (listAdd(faceChangedList, fKept)) {
                            }
                    } else {
                        // The edge lies on the outer ring of only one face, so that face is a hole
                        // inside the other, and the enclosing face is kept.
                        fKept = (onBdryL) ? fR : fL;
                        fDropped = (onBdryL) ? fL : fR;

                        /* remove the island edges bounding the fDropped face, if any */
                        if (fKept.trimIslandEdges(edgeID) || fKept.trimIslandEdges(-edgeID)) {

                            fKept.extendIslandEdges((e.boundedFaceL == fKept.id) ? e.nextEdgeL : e.nextEdgeR);
                            if (!faceAddedList.contains(fKept))
                                if (listAdd(faceChangedList, fKept)) {
                                }
                        }    
                    }
                }
                
                /* change dropped face info of edges that bound it */
                int edgeT = fDropped.boundaryEdge;
                Edge backupET = null;
                do {
                    eT = getEdge(edgeT);
                    /* resetting the face id in edge bounding the face to be excised appropriately */
                    if (edgeT > 0) {
                        eT.boundedFaceL = fKept.id;
                    } else {
                        eT.boundedFaceR = fKept.id;
                    }

                    if (!edgeAddedList.contains(eT))
                        if (listAdd(edgeChangedList, eT)) {
                        }

                    edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                } while (edgeT != fDropped.boundaryEdge);                

                /* merge face info in island edges of Fdropped, if any */
                for (int i = 0; i < fDropped.islandEdges.length; i++) {
                    edgeT = fDropped.islandEdges[i];
                    do {
                        eT = getEdge(edgeT);
                        /* make the island edges point to the kept face */
                        if (edgeT > 0 ) {
                            eT.boundedFaceL = fKept.id;
                        } else {
                            eT.boundedFaceR = fKept.id;
                        }
                        if (!edgeAddedList.contains(eT))
                            if (listAdd(edgeChangedList, eT)) {
                            }
                        /* next edge */
                        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                    } while (edgeT != fDropped.islandEdges[i]);
                }

                /* retain the containfaceid of island nodes, if any */
                Node nn;
                Node backupNN = null;
                for (int i = 0; i < fDropped.islandNodes.length; i++) {
                    nn = getNode(fDropped.islandNodes[i]);

                    // Set the containing face to the kept face
                    nn.containFace = fKept.id;

                    if (!nodeAddedList.contains(nn))
                        if (listAdd(nodeChangedList, nn)) {
                        }
                }

                /* now do stuff with the face */
                if (fDropped.islandEdges.length != 0) {
                    fKept.adjustIslandEdges(new int[0], fDropped.islandEdges);

                    if (!faceAddedList.contains(fKept))
                        if (listAdd(faceChangedList, fKept)) {
                        }
                }
                if (fDropped.islandNodes.length != 0) {
                    fKept.adjustIslandNodes(new int[0], fDropped.islandNodes);

                    if (!faceAddedList.contains(fKept))
                        if (listAdd(faceChangedList, fKept)) {
                        }
                }

                /* make the 4 end edges consistent */
                if (isLoop) { /* is an iso and merging face */
                
                    int     edge1 = 0, edge2 = 0, edge3 = 0, edge4 = 0;
                    Edge    e1 = null, e2 = null, e3 = null, e4 = null;

                    if (!isIsoLoopInner) /* retrieve both of the neighbours in the loop on the inner edge/ring */
                    {
                        e1 = (getEdge(edge1 = (isCW) ? (e.nextEdgeR) : (e.nextEdgeL)));
                        e2 = (getEdge(edge2 = ((isCW) ? (-e.prevEdgeR) : (-e.prevEdgeL))));
                    }

                    if (!isIsoLoopOuter) /* retrieve both of the neighbours in the loop on the outer edge/ring */
                    {
                        Edge backupE3 = null;
                        Edge backupE4 = null;

                        e3 = (getEdge(edge3 = ((isCW) ? (e.nextEdgeL) : (e.nextEdgeR))));
                        e4 = (getEdge(edge4 = ((isCW) ? (-e.prevEdgeL) : (-e.prevEdgeR))));

                        /* loop the outer loop */
                        if (edge4 > 0) {
                            // edge2 and edge4 hold the negated prev pointers, so their sign is
                            // flipped from the stored value. A positive edge4 means e4's nextEdgeR
                            // is the pointer to rewrite. When edges meet the node on both sides of
                            // the loop, the outer ring is spliced into the inner one. Otherwise
                            // the outer ring closes over the gap, with e4's next becoming edge3.
                            e4.nextEdgeR = isIsoLoopInner ? edge3 : edge1;
                        } else {
                            e4.nextEdgeL = isIsoLoopInner ? edge3 : edge1;
                        }
                        if (edge3 > 0) {
                            e3.prevEdgeL = isIsoLoopInner ? -edge4 : -edge2;
                        } else {
                            e3.prevEdgeR = isIsoLoopInner ?  -edge4 : -edge2;
                        }
                            
                        if (!edgeAddedList.contains(e3)) {
                            if (listAdd(edgeChangedList, e3)) {
                            }
                        }
                     
                        if (!edgeAddedList.contains(e4)) {
                            if (listAdd(edgeChangedList, e4)) {
                            }
                        }
                    }

                    /* now if there is an inner loop */
                    if (!isIsoLoopInner) {
                        Edge backupE1 = null;
                        Edge backupE2 = null;

                        // This mirrors the outer splice. The inner ring's ends are joined to the
                        // outer ring's ends, or to each other when nothing remains outside, so the
                        // node keeps one cycle of edges around it.
                        if (edge1 > 0) {
                            e1.prevEdgeL = isIsoLoopOuter ? -edge2 : -edge4;
                        } else {
                            e1.prevEdgeR = isIsoLoopOuter ? -edge2 : -edge4;
                        }
                        if (edge2 > 0) {
                            e2.nextEdgeR = isIsoLoopOuter ? edge1 : edge3;
                        } else {
                            e2.nextEdgeL = isIsoLoopOuter ? edge1 : edge3;
                        }
                    }

                    /* do the origin node and set the faces */
                    n = getNode(e.originNode);
                    
                    Node backupN = null;

                    // With no other edges on either side, the origin node is left isolated in the
                    // merged face. Its startEdge becomes 0 and it joins fKept's island nodes.
                    if (isIsoLoopInner && isIsoLoopOuter) { /* the origin node is now an iso in the merged face */
                        n.containFace = fKept.id;
                        n.startEdge = 0;
                        fKept.extendIslandNodes(n.id);

                        if (!faceAddedList.contains(fKept))
                            if (listAdd(faceChangedList, fKept)) {
                            }
                    } else if (!isIsoLoopInner) {
                        // Otherwise startEdge moves to an edge that still meets the node.
                        n.startEdge = edge1;
                    } else {
                        n.startEdge = edge3;
                    }
                    
                    if (!nodeAddedList.contains(n))
                        if (listAdd(nodeChangedList, n)) {
                        }

                    /* adjust boundary edges of the kept face */
                    boolean fKeptModified = false;
                    // i = -1 stands for the outer boundary, and 0 upward index the island rings.
                    for (int i = -1; i < fKept.islandEdges.length; i++) {
                        int edgeB = (i < 0) ? fKept.boundaryEdge : fKept.islandEdges[i];
                        if (Math.abs(edgeB) == e.id)
                        { /* the iso edge was on the island of the merging face */
                            // If the outer ring was entered through the removed loop, edge3 on the
                            // outer side becomes the boundary entry.
                            if (i < 0) /* things could get interesting; alternative bdry of merged face */
                                fKept.boundaryEdge = edge3;
                            else
                            {
                                fKept.trimIslandEdges(fKept.islandEdges[i]);
                                if (!isIsoLoopInner)
                                    fKept.extendIslandEdges(edge1);
                                else if (!isIsoLoopOuter)
                                    fKept.extendIslandEdges(edge3);
                            }
                            if (!faceAddedList.contains(fKept))
                                if (listAdd(faceChangedList, fKept)) {
                            }
                            
                            fKeptModified = true;
                        }
                    }

                } else {
                    /* make iso nodes non-iso and 
                     * fetch other disjoint nodes of the edge */
                    /* first, the origin node */
                    Node backupN = null;
                    n = getNode(e.originNode);
                    // startEdge is signed like the ring ids: edgeID at the origin node and -edgeID
                    // at the end node. Only a node whose start edge was the removed one is
                    // repointed, to the next edge around it.
                    if (n.startEdge == edgeID) {
                        n.startEdge = e.nextEdgeR;

                        if (!nodeAddedList.contains(n))
                            if (listAdd(nodeChangedList, n)) {
                            }
                    }
                    /* then, the end node */
                    n = getNode(e.endNode);

                    if (n.startEdge == -edgeID) {
                        n.startEdge = e.nextEdgeL;

                        if (!nodeAddedList.contains(n))
                            if (listAdd(nodeChangedList, n)) {
                        }
                    }
                    
                    /* do neighbour edges */
                    Edge eNEL = getEdge(e.nextEdgeL);
                    Edge eNER = getEdge(e.nextEdgeR);

                    Edge ePEL = getEdge(e.prevEdgeL);
                    Edge ePER = getEdge(e.prevEdgeR);

                    Edge backupENEL = null;
                    Edge backupENER = null;
                    Edge backupEPEL = null;
                    Edge backupEPER = null;

                    // This splices e out of both face rings. Each neighbour's pointer to e is
                    // aimed at the edge on e's other side, and the neighbour's sign selects its L
                    // or R field.
                    if (e.nextEdgeL > 0) {
                        eNEL.prevEdgeL = e.prevEdgeR;
                    } else {
                        eNEL.prevEdgeR = e.prevEdgeR;
                    }
                    if (!edgeAddedList.contains(eNEL))
                        if (listAdd(edgeChangedList, eNEL)) {
                    }
                    if (e.nextEdgeR > 0) {
                        eNER.prevEdgeL = e.prevEdgeL;
                    } else {
                        eNER.prevEdgeR = e.prevEdgeL;
                    }
                    if (!edgeAddedList.contains(eNER))
                        if (listAdd(edgeChangedList, eNER)) {
                    }
                    if (e.prevEdgeL > 0) {
                        ePEL.nextEdgeL = e.nextEdgeR;
                    } else {
                        ePEL.nextEdgeR = e.nextEdgeR;
                    }
                    if (!edgeAddedList.contains(ePEL))
                        if (listAdd(edgeChangedList, ePEL)) {
                    }
                    if (e.prevEdgeR > 0) {
                        ePER.nextEdgeL = e.nextEdgeL;
                    } else {
                        ePER.nextEdgeR = e.nextEdgeL;
                    }
                    if (!edgeAddedList.contains(ePER))
                        if (listAdd(edgeChangedList, ePER)) {
                    }
                }

                /* change faces in the r-tree, if needed */
                if (areFacesIndexed) {
                    mbrD[0][0] = fDropped.mbr[0].x;
                    mbrD[0][1] = fDropped.mbr[1].x;
                    mbrD[1][0] = fDropped.mbr[0].y;
                    mbrD[1][1] = fDropped.mbr[1].y;
                    // removeEntry is given the extent the face was indexed under, so it must run
                    // before any MBR change. mbrD holds the x range in row 0 and the y range in
                    // row 1. For example, an MBR from (1,2) to (5,8) gives {{1,5},{2,8}}.
                    faceRTree.removeEntry(mbrD, fDropped);
                }
                // fKept is taken out under its old MBR, enlarged by fDropped's MBR, then
                // reinserted, so the index holds the extent the face has now.
                if (onBdryL && onBdryR && !isLoop) /* we've added to fKept, make sure the other polygon overlaps previous mbr */
                {
                    if (areFacesIndexed) {
                        mbrD[0][0] = fKept.mbr[0].x;
                        mbrD[0][1] = fKept.mbr[1].x;
                        mbrD[1][0] = fKept.mbr[0].y;
                        mbrD[1][1] = fKept.mbr[1].y;
                        faceRTree.removeEntry(mbrD, fKept);
                    }
                    CompGeom.augmentMBR(fDropped.mbr, fKept.mbr);
                    if (!faceAddedList.contains(fKept))
                        if (listAdd(faceChangedList, fKept)) {
                    }
                    if (areFacesIndexed) {
                        mbrD[0][0] = fKept.mbr[0].x;
                        mbrD[0][1] = fKept.mbr[1].x;
                        mbrD[1][0] = fKept.mbr[0].y;
                        mbrD[1][1] = fKept.mbr[1].y;
                        faceRTree.addEntry(mbrD, fKept);
                    }
                }
                
                // Drop the removed face from the change lists and the hashmap
                int removedFromList = 0;

                // A face created in this cache only leaves the added list, since it never reached
                // the database. Otherwise it leaves the changed list and is recorded for deletion.
                if (faceAddedList.remove(fDropped)) {
                    removedFromList = 1;
                } else { 
                    if (faceChangedList.remove(fDropped)) {
                        removedFromList = 2;
                   } 
                    // There is no need to add the face to the deleted list
                    // unless it is already in the database
                    listAdd(faceDeletedList, fDropped);
                }

                // reuseInt is a shared key whose i is overwritten before each lookup, so its value
                // holds only until the next map access.
                reuseInt.i = fDropped.id;
                faceHashMap.remove(reuseInt);
            } else {
                /* splitting an existing face into an island */
                Face f = getFace(e.boundedFaceL);
                int    island = 0;

                /* locate the respective island for a non-linear cycle if the shared edge isn't on the boundary of f */
                if (!onBdryL) {
                    // This finds the island whose ring contains the edge. island stays 0 if none
                    // matches.
                    outerLoop:
                    for (int i = 0; i < f.islandEdges.length; i++) {
                        int edgeT = f.islandEdges[i];
                        do { 
                            try {
                                eT = getEdge(edgeT);
                            } catch (TopoEntityNotFoundException tn){
                            }
                            if (Math.abs(edgeT) == edgeID) {
                                island = i;
                                break outerLoop;
                            }
                            edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                        } while (edgeT != f.islandEdges[i]);
                    }
                }

                boolean endNodeIso = false, origNodeIso = false;

                Node nOrigin = getNode(e.originNode);
                Node nEnd = getNode(e.endNode);

                cloneFace(f);

                Node backupNE = null;
                Node backupNO = null;

                /* what do we consider iso nodes */
                if (e.nextEdgeL == -edgeID) {
                    // The left walk turns straight back onto e reversed, so nothing else meets the
                    // end node and it becomes an isolated node of the face.
                    endNodeIso = true;

                    /* register the node as an iso node */
                    f.extendIslandNodes(e.endNode);
                    nEnd.startEdge = 0;
                    nEnd.containFace = e.boundedFaceL;

                    if (!nodeAddedList.contains(nEnd))
                        if (listAdd(nodeChangedList, nEnd)) {
                    }
                }
                if (e.prevEdgeL == -edgeID) { /* made the node an iso node */
                    // The same test at the origin node: the previous edge on the left is e
                    // reversed.
                    origNodeIso = true;

                    /* register the node as an iso node */
                    f.extendIslandNodes(e.originNode);
                    nOrigin.startEdge = 0;

                    nOrigin.containFace = e.boundedFaceL;
                    if (!nodeAddedList.contains(nOrigin))
                        if (listAdd(nodeChangedList, nOrigin)) {
                    }
                }
                // Both ends isolated means e was a lone island ring whose entry may be held with
                // either sign, so both signs are trimmed.
                if (endNodeIso && origNodeIso) {
                    f.trimIslandEdges(edgeID);
                    f.trimIslandEdges(-edgeID);
                } else {
                    /* rewiring not iso end and start nodes */
                    if (!endNodeIso) {
                        Edge eNEL = getEdge(e.nextEdgeL);
                        Edge ePER = getEdge(e.prevEdgeR);

                        Edge backupENEL = null;
                        Edge backupEPER = null;

                        if (e.nextEdgeL > 0) {
                            eNEL.prevEdgeL = e.prevEdgeR;
                        } else {
                            eNEL.prevEdgeR = e.prevEdgeR;
                        }
                        if (e.prevEdgeR > 0) {
                            ePER.nextEdgeL = e.nextEdgeL;
                        } else {
                            ePER.nextEdgeR = e.nextEdgeL;
                        }
                        if (!edgeAddedList.contains(eNEL))
                            if (listAdd(edgeChangedList, eNEL)) {
                        }
                        if (!edgeAddedList.contains(ePER))
                            if (listAdd(edgeChangedList, ePER)) {
                        }
                        /* fetching its neighbours (since not iso node) */
                        if (nEnd.startEdge == -edgeID) {
                            nEnd.startEdge = e.nextEdgeL;

                            if (!nodeAddedList.contains(nEnd))
                                if (listAdd(nodeChangedList, nEnd)) {
                            }
                        }
                    }

                    if (!origNodeIso) {
                        Edge eNER = getEdge(e.nextEdgeR);
                        Edge ePEL = getEdge(e.prevEdgeL);

                        Edge backupENER = null;
                        Edge backupEPEL = null;

                        if (e.nextEdgeR > 0) {
                            eNER.prevEdgeL = e.prevEdgeL;
                        } else {
                            eNER.prevEdgeR = e.prevEdgeL;
                        }
                        if (e.prevEdgeL > 0) {
                            ePEL.nextEdgeL = e.nextEdgeR;
                        } else {
                            ePEL.nextEdgeR = e.nextEdgeR;
                        }
                        if (!edgeAddedList.contains(eNER))
                            if (listAdd(edgeChangedList, eNER)) {
                        }
                        if (!edgeAddedList.contains(ePEL))
                            if (listAdd(edgeChangedList, ePEL)) {
                        }
                        /* fetching its neighbours (since not iso node) */
                        if (nOrigin.startEdge == edgeID) {
                            nOrigin.startEdge = -e.prevEdgeL;                        

                            if (!nodeAddedList.contains(nOrigin))
                            if (listAdd(nodeChangedList, nOrigin)) {
                            }
                        }
                    }
                    if (onBdryL) /* the faces need to be resplit */
                    {
                        if (endNodeIso && !origNodeIso) {
                            f.boundaryEdge = e.prevEdgeL;
                        } else if (!endNodeIso && origNodeIso) {
                            f.boundaryEdge = e.nextEdgeL;
                        } else /* traverse both sides to figure out which belongs to the edges and then redo the map */
                        {
                            // With neither end isolated, removing e splits the outer ring in two.
                            // The origin node's coordinate is tested incrementally against the
                            // ring starting at e.nextEdgeL. If it falls inside, that ring is the
                            // outer boundary and the other ring becomes an island; otherwise the
                            // roles swap.
                            int    edgeT = e.nextEdgeL;
                            boolean pip = false;
                            do {
                                eT = getEdge(edgeT);
                                pip = CompGeom.incPointInPolygon(nOrigin.coord, eT.coords, pip);
                                edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                            } while (edgeT != e.nextEdgeL);
                            if (pip) {
                                f.boundaryEdge = e.nextEdgeL;
                                f.extendIslandEdges(e.prevEdgeL);
                            } else {
                                f.boundaryEdge = e.prevEdgeL;
                                f.extendIslandEdges(e.nextEdgeL);
                            }
                        }
                    } else { /* Modify the island edges only */

                        /* figure out which edge to retain in the island list */
                        if (endNodeIso && !origNodeIso) {
                            f.islandEdges[island] = e.prevEdgeL;

                        } else if (!endNodeIso && origNodeIso) {
                            f.islandEdges[island] = e.nextEdgeL;

                        } else {
                            // The island ring splits in two, so its existing slot takes one part
                            // and the other part is appended.
                            f.islandEdges[island] = e.prevEdgeL;
                            f.extendIslandEdges(e.nextEdgeL);
                        }
                    }
                }
                if (!faceAddedList.contains(getFace(e.boundedFaceL)))
                    if (listAdd(faceChangedList, getFace(e.boundedFaceL))) {
                }
            }

            // Edges follow the same rule: an added edge is simply forgotten, while any other edge
            // leaves the changed list and goes to the deleted list.
            int removedFromList = 0;

            // Drop the removed edge from the change lists
            if (edgeAddedList.remove(e)) {
                removedFromList = 1;
            } else { 
                if (edgeChangedList.remove(e)) {
                    removedFromList = 2;
                } 
                // There is no need to add the edge to the deleted list
                // unless it is already in the database
                listAdd(edgeDeletedList, e);
           }

            /* remove the edge from the r-tree, if indexed */
            if (areEdgesIndexed) {
                // The edge's MBR is recomputed from its coords to locate its R-tree entry.
                e.computeMBR(mbr);
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.removeEntry(mbrD, e);
            }

            reuseInt.i = edgeID;
            edgeHashMap.remove(reuseInt);
        }
        catch (TopoEntityNotFoundException se) {
            throw se;
        }
    }

    /** Checks for correctness of the cache at the default level 1.
     * @return the result of validateCache(1)
     * @throws TopoValidationException
     * @throws TopoEntityNotFoundException
     * @throws Exception
     */
    public boolean validateCache() throws TopoValidationException, TopoEntityNotFoundException, Exception {
    	// Level 1 is the default check.
    	return validateCache(1);
    }
}
