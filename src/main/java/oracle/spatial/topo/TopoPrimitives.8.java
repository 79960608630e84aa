package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

public class TopoPrimitives
    {
    /**
     * When this is null no entity is cloned and no undo edit is posted; every undo step below is
     * guarded by this check.
     */
    private UndoManager um = null;        // set if undoable

    /**
     * An entity already in its "added" set is never put in the matching "changed" set, so each
     * entity is reported at most once.
     */
    private HashSet edgeChangedList;
    private HashSet edgeAddedList;
    private HashSet nodeChangedList;
    private HashSet nodeAddedList;
    private HashSet faceChangedList;
    private HashSet faceAddedList;
    
    // R tree structures and buffers for intersection searching:
    private boolean areEdgesIndexed = false;
    /**
     * While a flag is false its R-tree is neither searched nor updated, so the intersection check
     * against other edges is skipped.
     */
    private boolean areFacesIndexed = false;
    private RTree edgeRTree;
    private RTree faceRTree;

    // How to access tables through interface
    private TopologyModel topoModel = null;
            
    /**
     * All checks come first and can throw (or return) before anything is written; only after that
     * are the edge, faces, island nodes and edges, and indexes changed. coords needs at least two
     * points, and its first and last points must exactly equal the current ones.
     */
    public void changeEdgeCoords( int edge, Point2DD[] coords, ArrayList movedIsoNodes, ArrayList movedIsoEdges, boolean allowIsoMoves) throws InvalidTopoOperationException, TopoEntityNotFoundException {
        try {
            Edge e;

            // A missing edge is reported as an invalid operation rather than as not-found.
            try {
                e = getEdge( edge );
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("changeEdgeCoords called with an edge ID that does not exist in cache");
            }
            // The clone must be taken before fillCoords overwrites the coordinates, so undo can
            // restore them.
            Edge backupEdge = null;
            if (um != null) {
                backupEdge = cloneEdge(e);
            }

            // Exact double comparison: even a rounding difference in an endpoint is rejected.
            if (   coords[0].x != e.coords[0].x || coords[0].y != e.coords[0].y
                    || coords[coords.length-1].x != e.coords[e.coords.length-1].x
                    || coords[coords.length-1].y != e.coords[e.coords.length-1].y ) {
                throw new InvalidTopoOperationException("Changed-edge coordinates cannot move endpoints");
            }
            // Check for self-intersection directly...
            if (CompGeom.lineStringSelfIntersects(coords, e.originNode == e.endNode)) {
                throw new InvalidTopoOperationException("changed edge coordinate string self-intersects");
            }
            // ...and against all other edges.
            Point2DD[] mbr= new Point2DD[2];
            mbr[0] = new Point2DD();
            mbr[1] = new Point2DD();
            CompGeom.computeMBR( coords, mbr );
            ArrayList aL = new ArrayList(6);    // temporary ArrayList to fill with searched items
            // Layout is [axis][min,max]; an MBR from (1,2) to (5,7) becomes {{1,5},{2,7}}.
            double[][] mbrD = new double[2][2];
            // if not indexed, no check
            if (areEdgesIndexed) {
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                if (edgeRTree.search( mbrD, aL )) {
                    for (int i = 0; i < aL.size(); i++ ) {
                        Edge eR = (Edge)aL.get(i);
                        // The edge's own index entry still holds the old path, so it is excluded
                        // by reference.
                        if (eR != e && eR.intersects( coords, true )) {
                            throw new InvalidTopoOperationException("changed edge coordinate string has an intersection with another edge");
                        }
                    }
                }
            }

            // is star order OK?  Check at each end node between the neighbouring edges
            Point2DD[] sPts = { new Point2DD(), new Point2DD(), new Point2DD() };
            // Pass 0 checks the origin node, pass 1 the end node.
            for (int i=0; i<2; i++) {
                Node n = getNode( (i==0) ? e.originNode : e.endNode );
                // If the next and previous edges at this node are the same signed edge, there is
                // no sector between two distinct neighbours to stay inside, so the check is
                // skipped.
                if (    ((i != 0) && ( (e.nextEdgeL != -e.prevEdgeR) ))
                        || ((i == 0) && (e.nextEdgeR != -e.prevEdgeL) ) ) {
                    // Find out if the sector between the neighbouring edges contains our new coords
                    sPts[1].x = n.coord.x;
                    sPts[1].y = n.coord.y;
                    // At the origin the neighbours are -prevEdgeL and nextEdgeR; at the end node
                    // they are -prevEdgeR and nextEdgeL.
                    int edge1 = ( i != 0 ) ? -e.prevEdgeR : -e.prevEdgeL;
                    int edge2 = ( i != 0 ) ? e.nextEdgeL   : e.nextEdgeR;
                    Edge e1 = getEdge( edge1 );
                    Edge e2 = getEdge( edge2 );
                    // A positive id leaves this node, so its vertex next to the node is coords[1];
                    // a negative id arrives here, so that vertex is the second to last.
                    if (edge1 > 0) {
                        sPts[0].x = e1.coords[1].x;
                        sPts[0].y = e1.coords[1].y;
                    } else {
                        sPts[0].x = e1.coords[e1.coords.length-2].x;
                        sPts[0].y = e1.coords[e1.coords.length-2].y;
                    }
                    if (edge2 > 0) {
                        sPts[2].x = e2.coords[1].x;
                        sPts[2].y = e2.coords[1].y;
                    } else {
                        sPts[2].x = e2.coords[e2.coords.length-2].x;
                        sPts[2].y = e2.coords[e2.coords.length-2].y;
                    }
                    // Only the new segment touching the node is tested: it must still fall between
                    // the same two neighbours, or the star order at the node would change.
                    if ( ! CompGeom.inSector( (i == 0) ? coords[1] : coords[coords.length-2], sPts ) ) {
                        throw new InvalidTopoOperationException("Changing edge coordinates attempts to reorder node star at node " + n.id);
                    }
                }   
            }

            // for self-edges, must not change the sense of loop
            if (e.originNode == e.endNode && e.subtendedArea() * CompGeom.subtendedArea(coords) < 0.0) {
                // A product of zero (a degenerate area) is not rejected.
                throw new InvalidTopoOperationException("Changing a loop's coordinates reverses the sense of the loop");
            }

            // the ring through this edge must keep the sign of its area
            if (   (e.boundedFaceL != e.boundedFaceR)
                    && getNodeStarCount(e.originNode) == 2
                    && getNodeStarCount(e.endNode) == 2) {
                // Only done when both end nodes have exactly two edges. area1 and area2 start from
                // the old and the new path of this edge; the rest of the ring is added to both
                // alike.
                double area1 = e.subtendedArea();
                double area2 = CompGeom.subtendedArea( coords );
                int edgeT = e.nextEdgeL;
                do {
                    Edge eT = getEdge( edgeT );
                    double incArea = eT.subtendedArea();
                    // A negative id walks the edge backwards, so its area counts with the opposite
                    // sign.
                    if (edgeT < 0) {
                        area1 -= incArea;
                        area2 -= incArea;
                    } else {
                        area1 += incArea;
                        area2 += incArea;
                    }
                    // The walk stops on reaching the positive id of this edge again, so its own
                    // area is not added twice.
                    edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                } while (edgeT != edge );
                // Opposite signs mean the ring would turn into its mirror image.
                if (area1*area2 < 0.0) {
                    throw new InvalidTopoOperationException("Change edge coordinates produces a disallowed mirror image");
                }
            }

            IntArrayList movedNodeListL = new IntArrayList();
            IntArrayList movedEdgeListL = new IntArrayList();
            IntArrayList movedNodeListR = new IntArrayList();
            IntArrayList movedEdgeListR = new IntArrayList();

            Face fL = getFace( e.boundedFaceL );
            Face fR = getFace( e.boundedFaceR );

            // Test for isolated nodes that would connect along the new path.
            for (int i=0; i<fL.islandNodes.length; i++) {
            	// This test runs even when both sides bound the same face.
            	Node n;
            	// skip indices of deleted nodes, no longer available.
            	try {
            		n = getNode( fL.islandNodes[i] );
            	} catch (TopoEntityNotFoundException it) {
            		continue;
            	}
                // A node lying on a vertex or segment of the new path would become connected to
                // the edge.
                for (int k=0; k<coords.length-1; k++) {
                    if (n.coord.equals( coords[k] ) || CompGeom.onLine( n.coord, coords[k], coords[k+1] ) ) {
                        throw new InvalidTopoOperationException("Changed edge coordinates would pass through isolated node ID " + n.id );
                    }
                }    
            }
            // find island nodes and edges that change sides between the left and right face
            if (e.boundedFaceL != e.boundedFaceR) {
                // The rest of this block runs only when the edge separates two faces.
                boolean inside = false;
                // Left face
                for (int i=0; i<fL.islandNodes.length; i++) {
                    Node n;
                    try {
                        n = getNode( fL.islandNodes[i] );
                    } catch (TopoEntityNotFoundException it) {
                        continue;       // an index to a deleted object
                    }
                    // The flag is carried through both the new path and the old path, which share
                    // endpoints; it ends true only for points between the two paths, i.e. points
                    // that change sides.
                    inside = CompGeom.incPointInPolygon( n.coord, coords, inside );
                    inside = CompGeom.incPointInPolygon( n.coord, e.coords, inside );
                    if (inside) {
                        movedNodeListL.add( fL.islandNodes[i] );
                    }
                    inside = false;
                }
                inside = false;
                for (int i=0; i<fL.islandEdges.length; i++) {
                    // The edge being changed is never counted as an island of its own face.
                    if (Math.abs(edge) != Math.abs(fL.islandEdges[i])) {
                        Point2DD p;
                        try {
                            // One vertex of an island edge decides for its whole ring, since the
                            // ring cannot cross the edge.
                            p = getEdge( fL.islandEdges[i] ).coords[0];
                        } catch (TopoEntityNotFoundException it) {
                            continue;   // index to a deleted object
                        }
                        inside = CompGeom.incPointInPolygon( p, coords, inside );
                        inside = CompGeom.incPointInPolygon( p, e.coords, inside );
                        if (inside) {
                            movedEdgeListL.add( fL.islandEdges[i] );
                        }
                        inside = false;
                    }
                }

                // Right face
                inside = false;
                for (int i=0; i<fR.islandNodes.length; i++) {
                    Node n;
                    try {
                        n = getNode( fR.islandNodes[i] );
                    } catch (TopoEntityNotFoundException it) {
                        continue;       // an index to a deleted object
                    }
                    // Right-face island nodes are tested for contact only here, inside the
                    // two-face case.
                    for (int k=0; k<coords.length-1; k++) {
                        if (n.coord.equals( coords[k] ) || CompGeom.onLine( n.coord, coords[k], coords[k+1] ) ) {
                            throw new InvalidTopoOperationException("Changed edge coordinates would pass through isolated node ID " + n.id );
                        }
                    }
                    inside = CompGeom.incPointInPolygon( n.coord, coords, inside );
                    inside = CompGeom.incPointInPolygon( n.coord, e.coords, inside );
                    if (inside) {
                        movedNodeListR.add( fR.islandNodes[i] );
                    }
                    inside = false;
                }
                inside = false;
                for (int i=0; i<fR.islandEdges.length; i++) {
                    if (Math.abs(edge) != Math.abs(fR.islandEdges[i])) {
                        Point2DD p;
                        try {
                            p = getEdge( fR.islandEdges[i] ).coords[0];
                        } catch (TopoEntityNotFoundException it) {
                            continue;   // index to a deleted object
                        }
                        inside = CompGeom.incPointInPolygon( p, coords, inside );
                        inside = CompGeom.incPointInPolygon( p, e.coords, inside );
                        if (inside) {
                            movedEdgeListR.add( fR.islandEdges[i] );
                        }
                        inside = false;
                    }
                }
                // report island nodes and edges that would move to the caller
                try {
                    // A null list is accepted only when nothing has to be reported into it;
                    // otherwise the exception below is thrown.
                    if ( ! movedNodeListL.isEmpty() || ! movedNodeListR.isEmpty() ) {
                        movedIsoNodes.addAll( movedNodeListL );
                        movedIsoNodes.addAll( movedNodeListR );
                    }
                } catch (NullPointerException npe) {
                    throw new InvalidTopoOperationException("iso node will move and movedIsoNodes passed null");
                }
                try {
                    if ( ! movedEdgeListL.isEmpty() || ! movedEdgeListR.isEmpty() ) {
                        movedIsoEdges.addAll( movedEdgeListL );
                        movedIsoEdges.addAll( movedEdgeListR );
                    }
                } catch (NullPointerException npe) {
                    throw new InvalidTopoOperationException("iso edge will move and movedIsoEdges passed null");
                }
                // stop here if island moves are not allowed
                if (! allowIsoMoves &&  (! movedIsoNodes.isEmpty() || ! movedIsoEdges.isEmpty()) ) {
                    // The lists are already filled for the caller, but nothing in the topology has
                    // been written yet.
                    return;
                }
                // the universe face (-1) changes as well when islands move in or out of it
                if ( (fL.id == -1 || fR.id == -1)
                        && (! movedNodeListL.isEmpty() || ! movedNodeListR.isEmpty() || ! movedEdgeListL.isEmpty() || ! movedEdgeListR.isEmpty())
                        && ! faceChangedList.contains( getFace(-1) )
                ) {
                    // Face -1 is marked changed here because the lists it is skipped from below
                    // never include it.
                    listAdd( faceChangedList, getFace(-1) );
                }
            }
            // nothing has been changed up to here

            if (areEdgesIndexed) {
                // The old MBR must be removed before fillCoords, or removeEntry would look for an
                // entry that is not there.
                e.computeMBR( mbr );
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.removeEntry(mbrD, e);
            }
            e.fillCoords( coords );
            if (areEdgesIndexed) {
                e.computeMBR( mbr );
                mbrD[0][0] = mbr[0].x;
                mbrD[0][1] = mbr[1].x;
                mbrD[1][0] = mbr[0].y;
                mbrD[1][1] = mbr[1].y;
                edgeRTree.addEntry(mbrD, e);
            }
            int affectedList = 0;
            // affectedList is 2 only when this call put the edge on the changed list; that value
            // goes into the undo edit.
            if ( ! edgeAddedList.contains(e) && listAdd( edgeChangedList, e ) ) affectedList = 2;
            if (um != null) {
                this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, e, backupEdge, affectedList )) );
            }
            // Faces, islands and face MBRs change only when the edge separates two distinct faces.
            if (e.boundedFaceL != e.boundedFaceR) {
    
            Face backupFL = null;       // save for undo
            Face backupFR = null;
            if (um != null) {
                backupFL = cloneFace(fL);
                backupFR = cloneFace(fR);
            }
            // the universe face (-1) is not put on the changed list here
            int affectedListFL = 0;
            // Face -1 is never put on the changed list here.
            if (    ! faceAddedList.contains( fL ) && e.boundedFaceL != -1 && listAdd( faceChangedList, fL ) ) affectedListFL = 2;
            int affectedListFR = 0;
            if (    ! faceAddedList.contains( fR ) && e.boundedFaceR != -1 && listAdd( faceChangedList, fR ) ) affectedListFR = 2;
    
            // move the island nodes and edges between the left and right face
            fL.adjustIslandNodes( movedNodeListL, movedNodeListR );
            // The lists are passed in swapped order for the two faces: each face gets one side's
            // list first and the other side's list second.
            fL.adjustIslandEdges( movedEdgeListL, movedEdgeListR );
    
            fR.adjustIslandNodes( movedNodeListR, movedNodeListL );
            fR.adjustIslandEdges( movedEdgeListR, movedEdgeListL );

            if (um != null) {
                this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fL, backupFL, affectedListFL )) );
                this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, fR, backupFR, affectedListFR )) );
            }
    
            // moved island nodes now lie in the other face
            for (int i=0; i<movedNodeListL.size(); i++) {
                Node backupNode = null;     // save for undo
                // A node found inside from the left face now lies in the right face, and the
                // reverse for the next loop.
                Node nT = getNode( movedNodeListL.getInt(i) );
                if (um != null) {
                    backupNode = cloneNode(nT);
                }
                nT.containFace = fR.id;
                int affectedListNT = 0;
                if ( ! nodeAddedList.contains(nT) && listAdd( nodeChangedList, nT ) ) affectedListNT = 2;
                if (um != null) {
                    this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, nT, backupNode, affectedListNT )) );
                }
            }
            for (int i=0; i<movedNodeListR.size(); i++) {
                Node backupNode = null;     // save for undo
                Node nT = getNode( movedNodeListR.getInt(i) );
                if (um != null) {
                    backupNode = cloneNode(nT);
                }
                nT.containFace = fL.id;
                int affectedListNT = 0;
                if ( ! nodeAddedList.contains(nT) && listAdd( nodeChangedList, nT ) ) affectedListNT = 2;
                if (um != null) {
                    this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, nT, backupNode, affectedListNT )) );
                }
            }
            // walk around containing edges, set bounded face L or R to reflect move.
            for (int i=0; i<movedEdgeListL.size(); i++) {
                // The whole island ring is relabelled, starting from the recorded edge and
                // following nextEdgeL/nextEdgeR until it returns to it.
                int edgeT = movedEdgeListL.getInt(i);
                do {
                    Edge backupET = null;       // save for undo
                    Edge eT = getEdge( edgeT );
                    if (um != null) {
                        backupET = cloneEdge(eT);
                    }
                    // A positive traversal has the face on its left; a negative one has it on its
                    // right.
                    if (edgeT > 0) {
                        eT.boundedFaceL = fR.id;
                    } else {
                        eT.boundedFaceR = fR.id;
                    }
                    int affectedListET = 0;
                    if ( ! edgeAddedList.contains(eT) && listAdd( edgeChangedList, eT ) ) affectedListET = 2;
                    if (um != null) {
                        this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupET, affectedListET )) );
                    }
                    edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                } while (edgeT != movedEdgeListL.getInt(i) );
            }
            for (int i=0; i<movedEdgeListR.size(); i++) {
                int edgeT = movedEdgeListR.getInt(i);
                do {
                    Edge backupET = null;       // save for undo
                    Edge eT = getEdge( edgeT );
                    if (um != null) {
                        backupET = cloneEdge(eT);
                    }
                    if (edgeT > 0) {
                        eT.boundedFaceL = fL.id;
                    } else {
                        eT.boundedFaceR = fL.id;
                    }
                    int affectedListET = 0;
                    if ( ! edgeAddedList.contains(eT) && listAdd( edgeChangedList, eT ) ) affectedListET = 2;
                    if (um != null) {
                        this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, eT, backupET, affectedListET )) );
                    }
                    edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                } while (edgeT != movedEdgeListR.getInt(i) );
            }

            // recompute the MBR of each face bounded by the edge by walking around its ring
            Point2DD[] mbrE = new Point2DD[2];
            mbrE[0] = new Point2DD();
            mbrE[1] = new Point2DD();
            // sign -1 walks the right face from -|edge|; sign +1 walks the left face from +|edge|.
            nextSide:
            for (int sign=-1; sign<2; sign+=2) {
                // A fresh array per side, since it becomes the face's mbr and must not be shared
                // between the two faces.
                Point2DD[] mbrF = new Point2DD[2];
                mbrF[0] = new Point2DD();
                mbrF[1] = new Point2DD();
                int edgeT = sign*Math.abs(edge);
                int face = (sign > 0) ? e.boundedFaceL : e.boundedFaceR;
                // The universe face -1 keeps no MBR here.
                if (face != -1) {
                    Face f = getFace( face );
                    do {
                        Edge eT = getEdge( edgeT );
                        boolean isIsland = false;
                        // If the ring walked belongs to an island of this face, its outer MBR does
                        // not depend on it, so this side is left as it is.
                        for (int k=0; k<f.islandEdges.length; k++) {
                            if (eT.id == Math.abs(f.islandEdges[k])) {
                                isIsland = true;
                                break;
                            }
                        }
                        if (isIsland) continue nextSide;        // an island edge: leave the face MBR as it is
                        // The walk always starts on this edge, so mbrF is set first and every
                        // other ring edge is merged into it.
                        if (Math.abs(edgeT) == Math.abs(edge)) {
                            eT.computeMBR( mbrF );
                        } else {
                            eT.computeMBR( mbrE );
                            CompGeom.augmentMBR( mbrE, mbrF );
                        }
                        edgeT = (edgeT > 0) ? eT.nextEdgeL : eT.nextEdgeR;
                    } while (edgeT != sign*Math.abs(edge) );
                    // Unchanged MBRs produce no index update and no undo edit.
                    if ( f.mbr[0].x == mbrF[0].x && f.mbr[0].y == mbrF[0].y && f.mbr[1].x == mbrF[1].x && f.mbr[1].y == mbrF[1].y) continue;

                    Face backupF = null;       // save for undo
                    if (um != null) {
                        backupF = cloneFace(f);
                    }
                    // The R-tree entry must be removed with the old MBR before f.mbr is replaced.
                    if (areFacesIndexed) {
                        mbrD[0][0] = f.mbr[0].x;
                        mbrD[0][1] = f.mbr[1].x;
                        mbrD[1][0] = f.mbr[0].y;
                        mbrD[1][1] = f.mbr[1].y;
                        faceRTree.removeEntry(mbrD, f);
                    }
                    f.mbr = mbrF;
                    if (areFacesIndexed) {
                        mbrD[0][0] = f.mbr[0].x;
                        mbrD[0][1] = f.mbr[1].x;
                        mbrD[1][0] = f.mbr[0].y;
                        mbrD[1][1] = f.mbr[1].y;
                        faceRTree.addEntry(mbrD, f);
                    }
                    if (um != null) {
                        this.um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3, f, backupF, 0 ) ) );
                    }
                }
            }
            }
            // Called only when every step above has finished without throwing or returning.
            if (topoModel != null) {
                topoModel.updateTopoRelation(edge, 2, "C", edge );
        	}

        } catch (TopoEntityNotFoundException se) {
            // Not-found errors from later lookups reach the caller unchanged; only the first
            // lookup is turned into an invalid operation.
            throw se;
        }
    }

    public int addNode( int edgeID, Point2DD p, int coordIndex, boolean isNewShapePoint )
            throws TopoEntityNotFoundException, InvalidTopoOperationException {
        // coordIndex and isNewShapePoint are passed through unchanged, with true as the final
        // argument.
        return  addNode( edgeID, p, coordIndex, isNewShapePoint, true );
    }

}
