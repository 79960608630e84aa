package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import java.util.Arrays;
import java.util.Comparator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Topology cache with low-level editing primitives for nodes, edges and faces.
 */
public class TopoPrimitives {

    /**
     * IDs equal to NOID mean "no entity". getEdge and getNode return null for NOID instead of
     * throwing.
     */
    public static final int NOID = 0;
    public static final int UNIVERSE_FACE = -1;

    private static final int MAX_EDGES_AT_NODE = 200;

    private UndoManager um = null;

    private int srid=-1;

    // used internally by the hash tables for ease of toggling between int arrays and int references
    class Int {

        int i;

        Int(int i) {
            this.i = i;
        }

        Int(){
            this.i=0;
        }

        /**
         * Hashing and equality use only i. A reused Int holding the same ID therefore finds the
         * stored entry.
         */
        public int hashCode() {
            return i;
        }

        public boolean equals(Object o) {
            if (((Int) o).i == i) {
                return true;
            }
            return false;
        }
    }
    //reuseInt frequently used for hashcode function to prevent memory pollution
    Int reuseInt = new Int();
    Point2DD reusePoint = new Point2DD();

    // grid factors used by snapToGrid
    double pGrid, sGrid;
    /**
     * Snapping is on only when the constructor ends with shiftRight below 12. pGrid and sGrid are
     * set only in that case.
     */
    boolean snapGrid = false;
    int shiftRight = 16;

    //hashSets used to store modification lists, only valid for their respective table (e.g., no faces in
    //edgeChangedList)
    private HashSet edgeChangedList, edgeAddedList, edgeDeletedList;
    private HashSet nodeChangedList, nodeAddedList, nodeDeletedList;
    private HashSet faceChangedList, faceAddedList, faceDeletedList;

    private boolean isValid0 = false, isValid1 = false;
    private boolean areEdgesIndexed = false, areFacesIndexed = false;

    // master class hashmaps
    private HashMap edgeHashMap, nodeHashMap, faceHashMap;
    private RTree edgeRTree, faceRTree;

    // ID counters
    private int nextNodeID=1, nextEdgeID=1, nextFaceID=1;

    private TopologyModel topoModel=null;

    private ArrayList<TopoFaceSplitInfo> faceSplitInfo = new ArrayList<TopoFaceSplitInfo>();

    /**
     * Constructor for topology cache;
     *
     * @param numberOfEdges          initial hint about number of edges to be inserted into hashmap, 0=ok
     * @param numberOfNodes          initial hint about number of nodes to be inserted into hashmap, 0=ok
     * @param numberOfFaces          initial hint about number of faces to be inserted into hashmap, 0=ok
     * @param decimalDigitsPrecision number of decimal digits used for grid snapping, ignored if not positive
     * @param um                     undo manager receiving edits, may be null
     * @throws Exception if the indexes cannot be created.
     */
    public TopoPrimitives(int numberOfEdges, int numberOfNodes, int numberOfFaces, int decimalDigitsPrecision, UndoManager um) throws Exception {
        //set the hashtables
        this.um = um;
        // The capacity is 4/3 of the hint, so at the default load factor of 0.75 the map holds the
        // hinted count without rehashing. For example, 300 edges give a capacity of 400. A hint of
        // 0 gives capacity 0.
        edgeHashMap = new HashMap(numberOfEdges * 4 / 3);
        nodeHashMap = new HashMap(numberOfNodes * 4 / 3);
        faceHashMap = new HashMap(numberOfFaces * 4 / 3);

        edgeChangedList = new HashSet(50000);
        edgeAddedList = new HashSet(50000);
        edgeDeletedList = new HashSet(100);

        nodeChangedList = new HashSet(100);
        nodeAddedList = new HashSet(25000);
        nodeDeletedList = new HashSet(100);

        faceChangedList = new HashSet(100);
        faceAddedList = new HashSet(25000);
        faceDeletedList = new HashSet(100);

        //Put the (-1) face in the hashMap
        this.createEdgeIndex();
        this.createFaceIndex();
        // The universe face must always be present. getFaceBoundary and the island walks depend on
        // it.
        Face f = new Face(UNIVERSE_FACE);
        faceHashMap.put(new Int(UNIVERSE_FACE),f);

        // Example: a precision of 3 gives shiftRight 3, then pGrid 1000 and sGrid 0.001. A
        // precision of 0 or less keeps the default of 16, which leaves snapping off.
        if (decimalDigitsPrecision>0)
            shiftRight=decimalDigitsPrecision;
        if (shiftRight<12)
        {
            snapGrid=true;
            sGrid=1d;pGrid=1d;
            for (int i=0;i<shiftRight;i++)
            {
                pGrid*=10d;
                sGrid/=10d;
            }
        }
    }

    public ArrayList<TopoFaceSplitInfo> getFaceSplitInfo() {
       return faceSplitInfo;
    }

    public void setTopologyModel(TopologyModel model) {
        this.topoModel = model;
    }

    /**
     * Keeps the modification lists and srid. Only the caches, indexes, ID counters and face split
     * info start over.
     */
    public void reset() throws Exception {
        this.edgeRTree = null;
        this.faceRTree = null;

        this.areEdgesIndexed = false;
        this.areFacesIndexed = false;

        this.nextNodeID = 1;
        this.nextEdgeID = 1;
        this.nextFaceID = 1;

        this.edgeHashMap.clear();
        this.nodeHashMap.clear();
        this.faceHashMap.clear();
        this.createEdgeIndex();
        this.createFaceIndex();

        Face f = new Face(UNIVERSE_FACE);
        this.faceHashMap.put(new Int(UNIVERSE_FACE),f);

        this.faceSplitInfo.clear();
    }


    /**
     * The cache is reset first, so it holds only these geometries. srid is taken from the first
     * curve or polygon, and only while it is still -1.
     */
    public void build(Vector<JGeometry> geometries) throws Exception {
        this.reset();
        if (geometries==null || geometries.size()==0)
            return;

        for (int i=0;i<geometries.size(); i++) {
            JGeometry geom = geometries.get(i);
            int gtype = geom.getType();
            if (gtype==JGeometry.GTYPE_POINT || gtype==JGeometry.GTYPE_MULTIPOINT) {
                System.out.println("Point or multi point geometry ["+i+"] is ignored.");
            } else if (gtype==JGeometry.GTYPE_CURVE || gtype==JGeometry.GTYPE_MULTICURVE) {
                if (srid==-1)
                    srid = geom.getSRID();
                this.addLinearGeometry(geom);
            } else if (gtype==JGeometry.GTYPE_POLYGON || gtype==JGeometry.GTYPE_MULTIPOLYGON) {
                if (srid==-1)
                    srid = geom.getSRID();
                this.addPolygonGeometry(geom);
            } else {
               System.out.println("Geometry type ["+gtype+"] is not supported.");
            }
        }

    }

    public void snapToGrid(Point2DD p)
    {
        // Scales to grid units and rounds to the nearest long, negative values alike. Example with
        // pGrid 1000: x = 1.2346 becomes 1234.6, rounded 1235, so x = 1.235; -1.2346 gives -1.235.
        long grid = Math.round(p.x*pGrid);
        p.x = grid*sGrid;
        grid = Math.round(p.y*pGrid);
        p.y = grid*sGrid;
    }
    public double snapToGrid(double d)
    {
        long grid = Math.round(d*pGrid);
        return grid*sGrid;
    }

    public Point2DD[] snapToGrid(Point2DD[] p)
    {
        // snap each point, counting consecutive duplicates
        int dupCount=0;
        for (int i=0;i<p.length;i++)
        {
            long grid = Math.round(p[i].x*pGrid);
            p[i].x = grid*sGrid;
            grid = Math.round(p[i].y*pGrid);
            p[i].y = grid*sGrid;
            // Duplicates are compared after snapping, so points that were distinct before can
            // collapse into one.
            if (i>0 && p[i].equals(p[i-1]))
                dupCount++;
        }
        if (dupCount>0)
        {
            Point2DD[] pp = new Point2DD[p.length-dupCount];
            int j=0;
            // The first point is always kept. Each later point is kept only if it differs from the
            // one before it.
            for (int i=0;i<p.length;i++)
                if (i<=0 || !p[i].equals(p[i-1]))
                    pp[j++] = new Point2DD(p[i]);
            p = pp;
        }
        return p;
    }

    public int getCacheEdgeCount() {
        return this.edgeHashMap.size();
    }

    public int getCacheNodeCount() {
        return this.nodeHashMap.size();
    }

    public int getCacheFaceCount() {
        return (this.faceHashMap.size());
    }

    /**
     * Creates the edge RTree index.
     * @throws Exception Presents low-level RTree problem.
     */
    public void createEdgeIndex() throws Exception {
        // The index is rebuilt from scratch on every call by bulk packing every edge now in the
        // map.
        this.edgeRTree = new RTree(2, 8, 1);

        int numEntries = this.edgeHashMap.size();
        if (numEntries == 0) {
            this.areEdgesIndexed = true;
            return;
        }
        Point2DD[] mbr = new Point2DD[2];
        mbr[0] = new Point2DD();
        mbr[1] = new Point2DD();
        // Layout is [entry][dimension][min, max]. mbr[0] is the minimum corner and mbr[1] the
        // maximum.
        double[][][] mbhList = new double[numEntries][2][2];
        Object[] edgeList = new Object[numEntries];
        Iterator it = this.getEdgeIterator();
        int i = 0;
        while (it.hasNext()) // for each edge
        {
            Edge e = (Edge) it.next();
            e.computeMBR(mbr);
            mbhList[i][0][0] = mbr[0].x;
            mbhList[i][0][1] = mbr[1].x;
            mbhList[i][1][0] = mbr[0].y;
            mbhList[i][1][1] = mbr[1].y;
            edgeList[i] = e;
            i++;

        }
        this.edgeRTree.packTree(mbhList, edgeList);
        this.areEdgesIndexed = true;
    }

    /**
     * Creates the face RTree index.
     * @throws Exception Presents low-level RTree problem.
     */
    public void createFaceIndex() throws Exception {
        this.faceRTree = new RTree(2, 8, 1);
        int numEntries = this.faceHashMap.size();
        // The universe face is skipped in the loop below. The count must drop by one to match, or
        // the arrays passed to packTree would end with an empty slot.
        if (this.faceHashMap.containsKey(new Int(UNIVERSE_FACE)))
            numEntries--;
        if (numEntries == 0) {
            this.areFacesIndexed = true;
            return;
        }

        double[][][] mbhList = new double[numEntries][2][2];
        Object[] faceList = new Object[numEntries];
        Iterator it = this.getFaceIterator();
        int i = 0;
        while (it.hasNext()) // for each face
        {
            Face f = (Face) it.next();
            if (f.id== UNIVERSE_FACE)
                continue;
            mbhList[i][0][0] = f.mbr[0].x;
            mbhList[i][0][1] = f.mbr[1].x;
            mbhList[i][1][0] = f.mbr[0].y;
            mbhList[i][1][1] = f.mbr[1].y;
            faceList[i] = f;
            i++;
        }
        this.faceRTree.packTree(mbhList, faceList);
        this.areFacesIndexed = true;
    }

    /**
     * Unlike reset, this also clears the modification lists and removes the universe face.
     * Afterwards getFace(UNIVERSE_FACE) throws, and both RTree searches return false until the
     * indexes are created again.
     */
    public void clearCache() {

        this.edgeHashMap.clear();
        this.nodeHashMap.clear();
        this.faceHashMap.clear();

        this.edgeChangedList.clear();
        this.edgeAddedList.clear();
        this.edgeDeletedList.clear();
        this.nodeChangedList.clear();
        this.nodeAddedList.clear();
        this.nodeDeletedList.clear();
        this.faceChangedList.clear();
        this.faceAddedList.clear();
        this.faceDeletedList.clear();

        this.edgeRTree = null;
        this.faceRTree = null;
        this.areEdgesIndexed = false;
        this.areFacesIndexed = false;
    }

    /**
     * Gets cache bounds, or MBR of all cache edges
     *
     * @return Point2DD[2] of min, max X,Y values.
     * @throws InvalidTopoOperationException if edges not indexed
     */
    public Point2DD[] getCacheBounds() throws InvalidTopoOperationException {
        // The bounds come from the RTree root, so they reflect the edges as of the last
        // createEdgeIndex call.
        if (this.areEdgesIndexed == false) {
            throw new InvalidTopoOperationException("Cannot determine cache bounds without an edge RTree index");
        }
        double[][] b = this.edgeRTree.getMBH();
        Point2DD[] p = {new Point2DD(b[0][0], b[1][0]), new Point2DD(b[0][1], b[1][1])};
        return p;
    }

    /**
     * Gets topology bounds.
     *
     * @return Point2DD[2] of min, max X,Y values, in the format [min, max].
     * @throws InvalidTopoOperationException if no bounds can be determined.
     */
    public Point2DD[] getTopologyBounds() throws InvalidTopoOperationException {
        Point2DD[] mbr = new Point2DD[2];
        Point2DD[] mbrC = new Point2DD[2];
        if (mbr[0] == null) {
            throw new InvalidTopoOperationException("Node and edge tables contain no data to determine bounds");
        }
        return mbr;
    }

    public boolean searchEdgeRTree(double[][] h, ArrayList a) {
        // When the edge index has not been built, this returns false without searching.
        if (this.areEdgesIndexed) {
            return this.edgeRTree.search(h, a);
        }
        return false;
    }

    public boolean searchFaceRTree(double[][] h, ArrayList a) {
        if (this.areFacesIndexed) {
            return this.faceRTree.search(h, a);
        }
        return false;
    }

    /**
     * Gets edge from cache based on edge ID. The sign of the ID is ignored.
     *
     * @param id edge ID, signed or unsigned
     * @return Edge object, or null for NOID
     * @throws TopoEntityNotFoundException if the edge is not in the cache.
     */
    public Edge getEdge(int id) throws TopoEntityNotFoundException {
        if (id==NOID)
            return null;

        // Edge IDs are signed, with the sign giving direction, but the map key is always the
        // positive ID. So -7 and 7 return the same Edge. The lookup reuses the shared reuseInt,
        // while stored keys are always separate Int objects.
        id = Math.abs(id);
        this.reuseInt.i=id;
        Edge e = (Edge) this.edgeHashMap.get(this.reuseInt);
        if (e == null) {
            throw new TopoEntityNotFoundException("Edge ID " + id + " not found in cache");
        } else {
            return e;
        }
    }

    /**
     * Gets node from cache with an ID specified.
     *
     * @param id node ID
     * @return Node, or null for NOID
     * @throws TopoEntityNotFoundException if the node is not in the cache.
     */
    public Node getNode(int id) throws TopoEntityNotFoundException {
        if (id==NOID)
            return null;
        this.reuseInt.i=id;
        Node n = (Node) this.nodeHashMap.get(this.reuseInt);
        if (n == null) {
            throw new TopoEntityNotFoundException("Node ID " + id + " not found in cache");
        } else {
            return n;
        }
    }

    /**
     * Gets face from cache with an ID specified.
     *
     * @param id face ID
     * @return Face, or null for 0
     * @throws TopoEntityNotFoundException if the face is not in the cache.
     */
    public Face getFace(int id) throws TopoEntityNotFoundException {
        // Only 0 means "no face" here. UNIVERSE_FACE (-1) is a real entry.
        if (id==0)
            return null;
        this.reuseInt.i=id;
        Face f = (Face) this.faceHashMap.get(this.reuseInt);
       if (f==null) {
            throw new TopoEntityNotFoundException("Face ID "+id+" not found in cache");
        }
        else {
            return f;
        }
    }

    /**
     * Gets the face boundary or interior rings
     *
     * @param faceID face ID to extract
     * @param option face boundary type (0 ext, 1 int, 2 both)
     * @return       array of edge IDs
     * @throws TopoEntityNotFoundException if the face or one of its edges is not in the cache
     * @throws TopoDataException if the option is invalid or the universe's external boundary is requested
     */
    public int[] getFaceBoundary(int faceID, int option) throws TopoEntityNotFoundException, TopoDataException {
        if (option < 0 || option > 2) {
            throw new TopoDataException("Invalid option "+option+". Only 0, 1, or 2 allowed");
        }

        if (faceID == UNIVERSE_FACE && option == 0) {
            throw new TopoDataException("Universe has no external boundary as requested");
        }

        Face f = this.getFace(faceID);
        ArrayList edgeList = new ArrayList(20);
        // Index -1 stands for the outer ring, using boundaryEdge. Indexes 0 and up are the island
        // rings.
        for (int i = -1; i < f.islandEdges.length; i++) { // cycle thru all rings of this face, -1 for the outer ring
            // The universe face has no outer ring, so for it only the islands are walked.
            if (faceID == UNIVERSE_FACE && i == -1) {
                continue; //universe has no outer ring, only islands
            }

            if (i > -1 && option == 0) {
                break; //options = 0 and we've already cycled thru -1 outer ring
            }

            int edge = i == -1 ? f.boundaryEdge : f.islandEdges[i];
            int edgeT = edge;
            do // for each edge on this loop
            {
                Edge eT = this.getEdge(edgeT);
                // Option 2 keeps every edge met on the rings. Options 0 and 1 drop edges that have
                // the same face on both sides. The contains check stops an edge that is met twice
                // in a walk from being listed twice.
                if ((option == 2 || eT.boundedFaceL != eT.boundedFaceR) && !edgeList.contains(eT)) {
                    edgeList.add(eT);
                }
                // Walking a ring: a positive ID continues with nextEdgeL and a negative one with
                // nextEdgeR. The loop stops only when the signed start ID comes back, so -5 and 5
                // count as different steps.
                edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
            } while (edgeT != edge);
        }
        int[] boundaryArray = new int[edgeList.size()];
        for (int i = 0; i < edgeList.size(); i++) {
            boundaryArray[i] = ((Edge) edgeList.get(i)).id;
        }
        return boundaryArray;
    }

    /**
     * Gets the ID of the nearest edge in the cache
     *
     * @param point the location point
     * @return edge ID of nearest edge in cache, or NOID if the cache has none
     */
    public int getNearestEdgeInCache(Point2DD point) {
        Edge e = null;
        Edge eBest = null;
        // Start value larger than any real distance. eBest stays null only when no edge has at
        // least two coordinates.
        double dist = 1.0e100;
        double distComp;
        Iterator it = this.getEdgeIterator();
        while (it.hasNext()) {
            e = (Edge) it.next();
            for (int i = 0; i < e.coords.length - 1; i++) {
                distComp = CompGeom.distToLine(point, e.coords[i], e.coords[i + 1]);
                // A zero distance returns at once. Otherwise strict < keeps the first of equal
                // candidates, and which one is first depends on HashMap iteration order.
                if (distComp == 0.0) {
                    return e.id;
                } else if (distComp < dist) {
                    dist = distComp;
                    eBest = e;
                }
            }
        }
        if (eBest == null) {
            return NOID;
        } else {
            return eBest.id;
        }
    }

    /**
     * Gets the ID of the nearest node in the cache.
     *
     * @param p the location point
     * @return ID of nearest node in cache, or NOID if the cache has none
     */
    public int getNearestNodeInCache(Point2DD p) {
        Node n = null;
        Node nBest = null;
        double dist = 1.0e100;
        double distComp;
        Iterator it = this.getNodeIterator();
        while (it.hasNext()) {
            n = (Node) it.next();
            // The squared distance is enough for comparing and avoids sqrt.
            distComp = (p.x - n.coord.x) * (p.x - n.coord.x) + (p.y - n.coord.y) * (p.y - n.coord.y);
            if (distComp == 0.0) {
                return n.id;
            } else if (distComp < dist) {
                dist = distComp;
                nBest = n;
            }
        }
        if (nBest == null) {
            return NOID;
        } else {
            return nBest.id;
        }
    }

    /**
     * Gets the edge iterator
     *
     * @return Iterator
     * @see Iterator
     */
    public Iterator getEdgeIterator() {
        // These are live views of the map. Adding or removing entries while iterating fails fast
        // with ConcurrentModificationException.
        return this.edgeHashMap.values().iterator();
    }

    /**
     * Gets the node iterator
     *
     * @return Iterator
     * @see Iterator
     */
    public Iterator getNodeIterator() {
        return this.nodeHashMap.values().iterator();
    }

    /**
     * Gets the face iterator
     *
     * @return Iterator
     * @see Iterator
     */
    public Iterator getFaceIterator() {
        return this.faceHashMap.values().iterator();
    }

    /**
     * Returns IDs rather than the objects, in the set's unspecified order.
     */
    private ArrayList getEdgeModList(HashSet h) {
        ArrayList l = new ArrayList(h.size());
        Iterator it = h.iterator();
        while (it.hasNext()) {
            l.add(new Integer(((Edge) it.next()).id));
        }
        return l;
    }

    private ArrayList getNodeModList(HashSet h) {
        ArrayList l = new ArrayList(h.size());
        Iterator it = h.iterator();
        while (it.hasNext()) {
            l.add(new Integer(((Node) it.next()).id));
        }
        return l;
    }

    private ArrayList getFaceModList(HashSet h) {
        ArrayList l = new ArrayList(h.size());
        Iterator it = h.iterator();
        while (it.hasNext()) {
            l.add(new Integer(((Face) it.next()).id));
        }
        return l;
    }

    public ArrayList getEdgeChanges() {
        return this.getEdgeModList(this.edgeChangedList);
    }

    public ArrayList getNodeChanges() {
        return this.getNodeModList(this.nodeChangedList);
    }

    public ArrayList getFaceChanges() {
        return this.getFaceModList(this.faceChangedList);
    }

    public ArrayList getEdgeAdditions() {
        return this.getEdgeModList(this.edgeAddedList);
    }

    public ArrayList getNodeAdditions() {
        return this.getNodeModList(this.nodeAddedList);
    }

    public ArrayList getFaceAdditions() {
        return this.getFaceModList(this.faceAddedList);
    }

    public ArrayList getEdgeDeletions() {
        return this.getEdgeModList(this.edgeDeletedList);
    }

    public ArrayList getNodeDeletions() {
        return this.getNodeModList(this.nodeDeletedList);
    }

    public ArrayList getFaceDeletions() {
        return this.getFaceModList(this.faceDeletedList);
    }

    /**
     * Moves an isolated node to a new position within its containing face.
     *
     * @param nodeID integer ID of isolated node
     * @param point  the new position
     * @throws InvalidTopoOperationException
     *                     raised when move is invalid for node
     * @throws TopoEntityNotFoundException if the containing face is not in the cache.
     */
    public void moveIsolatedNode(int nodeID, Point2DD point) throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
        try {
            Node n = null;
            try {
                n = this.getNode(nodeID);
            } catch (TopoEntityNotFoundException tnf) {
                throw new InvalidTopoOperationException("Node ID passed to moveIsolatedNode does not exist in cache");
            }
            // A move to the same coordinates is rejected, not treated as a no-op.
            if (n.coord.equals(point)) {
                throw new InvalidTopoOperationException("Moved Iso Node without a coordinate move");
            }
            // containFace 0 marks a node that is attached to edges.
            if (n.containFace == 0) {
                throw new InvalidTopoOperationException("Attempt to move an isolated node which is not isolated");
            }

            Face f = this.getFace(n.containFace);
            if (!this.pointInFace(point, this.getFace(n.containFace),false)) {
                throw new InvalidTopoOperationException("Attempt to move iso node outside its face or onto an existing node or edge");
            }
            // In the same face, do the nodes overlap?
            for (int j = 0; j < f.islandNodes.length; j++) {
                Node nj;
                try {
                    // Island nodes missing from the cache are skipped rather than failing the
                    // move.
                    nj = this.getNode(f.islandNodes[j]);
                } catch (TopoEntityNotFoundException it) {
                    continue;
                }
                if (nj.id != nodeID && point.equals(nj.coord)) {
                    throw new InvalidTopoOperationException("Attempt to move an isolated node on top of another isolated node");
                }
            }

            Node backupNode=null;
            // The backup must be taken before coord is changed below, so that undo can restore the
            // old position. It is taken only when an undo manager is present.
            if (um!=null)
                backupNode = cloneNode(n);

            n.coord.x = point.x;
            n.coord.y = point.y;
            int affectedList=0;

            // A node in the additions list is not also marked changed. affectedList becomes 2 only
            // when listAdd returns true, so undo can tell that this edit is what added the node to
            // the changed list.
            if (this.nodeAddedList.contains(n)) {
               // do nothing, it's in the additions list and we've modified the node
            } else if (this.listAdd(this.nodeChangedList,n))
                affectedList = 2;

            // edit type 3 records a node move
            if (um!=null)
                um.undoableEditHappened(new UndoableEditEvent(this, (new TopoUndoableEdit(3,n,backupNode,affectedList)) ));

        } catch (InvalidTopoOperationException se) {
            throw se;
        }
    }

    /**
     * Moves a node, updating center lines in all edges.
     *
     * @param nodeID          node id
     * @param edgesCoords     new coordinates of the edges at the node
     * @throws InvalidTopoOperationException if failure modifying edge
     * @throws TopoEntityNotFoundException              if the node cannot be found in the cache
     */
    public void moveNode(int nodeID, Point2DD[][] edgesCoords) throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
        this.moveNode(nodeID, edgesCoords,new ArrayList(),new ArrayList(),true);
    }

  /**
   * Move a Node and related edges
   *
   * @param iNode ID of the moved Node
   * @param iEdgesCoords Coords of edges that surround the moved Node
   * @param iMovedIsoNodes OUT
   * @param iMovedIsoEdges OUT
   * @param iMoveIsoTopo whether the move may proceed when iso nodes or edges change face
   */
  public void moveNode(int iNode, Point2DD[][] iEdgesCoords,
                       ArrayList iMovedIsoNodes, ArrayList iMovedIsoEdges,
                       boolean iMoveIsoTopo)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    try {
    // Sign rule for the node star: a positive edge ID starts at iNode, so its coords begin there;
    // a negative ID ends at iNode, so its coords end there.
    int[] nodeStar = getNodeStar(iNode);
    // An isolated node has an empty star.
    if (nodeStar.length == 0)
      throw new InvalidTopoOperationException(
        "Cannot move an isolated node with this method; use moveIsolatedNode()");
    // iEdgesCoords must hold one coordinate string per star entry, in star order, so an edge
    // listed twice needs two strings.
    if (iEdgesCoords.length != nodeStar.length)
      throw new InvalidTopoOperationException("Coordinate array and node star have a different length");

    // Verify that the moved node and its edges will 1) entirely reside w/i an existing face and
    //   2) the incoming edge coords do not self-intersect or intersect any other input edge coords
    // Iterate over the new edges and verify the logical ordering of the node star at iNode does
    //   not change with the new coordinates.  Check for new intersections of input coords with edges in
    //   the RTree
    // Determine whether iso nodes or iso edges are to be moved

    Edge e = null;
    Face f = null;

    Node n0 = null;
    try { n0 = getNode( iNode); }
    catch( TopoEntityNotFoundException tnf) {
      throw new InvalidTopoOperationException("moveNode called with a node ID that does not exist");
    }
    // The new node position is read from the moved end of the first star edge; every other edge is
    // checked against it below.
    Point2DD p0 = new Point2DD( nodeStar[0]>0 ? iEdgesCoords[0][0]
                                              : iEdgesCoords[0][iEdgesCoords[0].length-1]);

    // see that the new node position does not match the old
    if( p0.equals( n0.coord))
      throw new InvalidTopoOperationException("Moved node has not moved");

    // The face star may list the same face more than once, so each loop over it skips repeats.
    int[] faceStar = getNodeFaceStar( iNode);
    boolean found = false;
    boolean isoOnEdge = false;
    for( int i=0, j; i<faceStar.length; i++) {
      // make sure face ID i does not duplicate previous face ID
      boolean dupe = false;
      for( j=0; j<i; j++)
        if( faceStar[j]==faceStar[i]) { dupe = true; break; }
      if( dupe) continue;

      // The new position must lie in at least one of the distinct faces that adjoin the node.
      f = getFace( faceStar[i]);
      if( !found && pointInFace( p0, f, false))
        found = true;

      // verify new move does not over-write an iso node
      for( int l=0, k2; l<f.islandNodes.length; l++) {
        Node n = null;
        try { n= getNode( f.islandNodes[l]); }
        catch( TopoEntityNotFoundException it) { continue; }
        for( j=0; j<nodeStar.length; j++) {
          for( k2=0; k2<iEdgesCoords[j].length-1; k2++)
            if( n.coord.equals( iEdgesCoords[j][k2]) ||
                CompGeom.onLine( n.coord, iEdgesCoords[j][k2], iEdgesCoords[j][k2+1])) {
              isoOnEdge = true; break;
            }
          // A hit on any segment, or on the far end coordinate, rejects the move.
          if( isoOnEdge || n.coord.equals(iEdgesCoords[j][iEdgesCoords[j].length-1]))
            throw new InvalidTopoOperationException(
              "Moved node or adjoining edges would overlap iso node ID "+n.id);
        }
      }
    } // for( i)

    if( !found)
      throw new InvalidTopoOperationException(
        "Node is not moved to a position inside one of the original adjoining faces");

    for( int iEdge=0; iEdge<nodeStar.length; iEdge++) {
      e = getEdge( nodeStar[iEdge]);
      // A loop edge must stay a closed ring, which needs at least 4 coordinates, first equal to
      // last; any other edge needs at least 2.
      if( iEdgesCoords[iEdge].length < ( (e.originNode==e.endNode) ? 4 : 2))
        throw new InvalidTopoOperationException(
          "At least one of the changed edges in the argument array has insufficient coordinates");

      // verify the endnodes of the changed edges are updated
      Point2DD p = nodeStar[iEdge]>0 ? iEdgesCoords[iEdge][0]
                                     : iEdgesCoords[iEdge][iEdgesCoords[iEdge].length-1];
      if( !p.equals(p0))
        throw new InvalidTopoOperationException("Coordinate mismatch at moved end of edges");

      if( e.originNode != e.endNode) {
        // The end away from the moved node must keep its old coordinate.
        if( (nodeStar[iEdge]>0 && ( !e.coords[e.coords.length - 1].equals(
                                          iEdgesCoords[iEdge][iEdgesCoords[iEdge].length-1])))
         || (nodeStar[iEdge]<0 && ( !e.coords[0].equals(iEdgesCoords[iEdge][0]))) )
         throw new InvalidTopoOperationException(
                     "An edge does not maintain the position of the opposite end node");
      } else { // loop edge
        if( !iEdgesCoords[iEdge][iEdgesCoords[iEdge].length - 1]
                                   .equals( iEdgesCoords[iEdge][0]))
           throw new InvalidTopoOperationException(
                     "Attempted move node with attached loop while opening loop");
      }
    }

    // check for intersections of new edge coordinates
    Point2DD[] mbr= { new Point2DD(), new Point2DD()};
    double[][] mbrD = new double[2][2];
    ArrayList aL = new ArrayList(6);
    for( int iEdge=0, k; iEdge<nodeStar.length; iEdge++) {
      e = getEdge( nodeStar[iEdge]);

      // check for self-intersection; a loop edge may close on itself
      if( CompGeom.lineStringSelfIntersects( iEdgesCoords[iEdge],
                                             e.originNode==e.endNode)) {
        throw new InvalidTopoOperationException("Coordinate string self-intersects");
      }

      // check intrsctn of edge i with other node star edges
      for( k=iEdge+1; k<nodeStar.length; k++)
        if( (nodeStar[iEdge] != -( nodeStar[k])) &&
            CompGeom.lineStringsIntersect( iEdgesCoords[iEdge], iEdgesCoords[k], true))
          throw new InvalidTopoOperationException(
                      "Coordinate strings intersect each other");

      // check intrsctn of redefined edge iEdge with other "untouched" edges identified in an
      //   rTree search using the MBR of edge iEdge's coords
      if( areEdgesIndexed) {
        CompGeom.computeMBR( iEdgesCoords[iEdge], mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        edgeRTree.search( mbrD, aL);
        // Star edges still have their old coords in the R-tree, so they are dropped from the hits
        // and tested against the new strings only.
        for( k=0; k<nodeStar.length; k++) {
          Edge eK = getEdge( nodeStar[k]);
          // remove edge objs that are changed due to this pending node move
          int m = aL.indexOf( eK);
          if( m>=0) aL.remove( m);
        }
        for( int i=0; i<aL.size(); i++) {
          Edge eR = (Edge) aL.get( i);
          if( eR.intersects( iEdgesCoords[iEdge], true))
            throw new InvalidTopoOperationException(
              "An edge coordinate string has an intersection with another edge");
        }
      }
    } // for( iEdge)

    Point2DD[] sPts = new Point2DD[3];
    for( int i=0; i<3; i++) sPts[i] = new Point2DD();
    // verify the ordering of the node star at the moved node
    if( nodeStar.length > 2) {
      sPts[1].x = p0.x; sPts[1].y = p0.y;
      for( int i=0, ip1, ip2; i<nodeStar.length; i++) {
        // Cyclic neighbours of entry i; with 3 entries, i=0 gives ip1=2 and ip2=1.
        ip1 = i-1; if( ip1<0) ip1 = nodeStar.length-1;
        ip2 = (i+1) % nodeStar.length;
        if( nodeStar[ip1] > 0) {
          // Index 1, or length-2 for a negative ID, is the vertex next to the node and so gives
          // the edge's direction leaving it.
          sPts[0].x = iEdgesCoords[ip1][1].x; sPts[0].y = iEdgesCoords[ip1][1].y; }
        else {
          sPts[0].x = iEdgesCoords[ip1][iEdgesCoords[ip1].length-2].x;
          sPts[0].y = iEdgesCoords[ip1][iEdgesCoords[ip1].length-2].y;
        }
        if( nodeStar[ip2] > 0) {
          sPts[2].x = iEdgesCoords[ip2][1].x; sPts[2].y = iEdgesCoords[ip2][1].y; }
        else {
          sPts[2].x = iEdgesCoords[ip2][iEdgesCoords[ip2].length-2].x;
          sPts[2].y = iEdgesCoords[ip2][iEdgesCoords[ip2].length-2].y;
        }
        // sPts specify the sector between the neighboring star edges inside which
        //   edge nodeStar[i] must lie
        if( !CompGeom.inSector( (nodeStar[i]>0) ? iEdgesCoords[i][1]
                                        : iEdgesCoords[i][iEdgesCoords[i].length-2], sPts))
          throw new InvalidTopoOperationException(
            "Logical ordering of node star at moved node "+iNode+" does not"+
            " match input geometric ordering");
      } // for( i)
    }

    // verify the node stars at the opposite end nodes are not reordered
    for( int k=0; k<nodeStar.length; k++) {
      e = getEdge( nodeStar[k]);
      Node n = getNode( nodeStar[k]>0 ? e.endNode : e.originNode);
      // The test runs only when the opposite node has other edges, meaning nextEdge is not the
      // reverse of prevEdge at that end.
      if( (nodeStar[k]>0 && (e.nextEdgeL != -e.prevEdgeR)) ||
          (nodeStar[k]<0 && (e.nextEdgeR != -e.prevEdgeL))) {
        sPts[1].x = n.coord.x; sPts[1].y = n.coord.y;
        // The neighbours of edge k at the opposite node bound the sector that the edge's new last
        // segment must stay in.
        int edge1 = nodeStar[k] > 0 ? -e.prevEdgeR : -e.prevEdgeL;
        int edge2 = nodeStar[k] > 0 ?  e.nextEdgeL :  e.nextEdgeR;
        Edge e1 = getEdge( edge1);
        Edge e2 = getEdge( edge2);
        if( edge1 > 0) {
          sPts[0].x = e1.coords[1].x; sPts[0].y = e1.coords[1].y; }
        else {
          sPts[0].x = e1.coords[e1.coords.length-2].x;
          sPts[0].y = e1.coords[e1.coords.length-2].y;
        }
        if( edge2 > 0) {
          sPts[2].x = e2.coords[1].x; sPts[2].y = e2.coords[1].y; }
        else {
          sPts[2].x = e2.coords[e2.coords.length-2].x;
          sPts[2].y = e2.coords[e2.coords.length-2].y;
        }
        if( !CompGeom.inSector( (nodeStar[k]<0) ? iEdgesCoords[k][1]
                                        : iEdgesCoords[k][iEdgesCoords[k].length-2], sPts))
          throw new InvalidTopoOperationException(
                "Move node attempts to reorder node star at node "+n.id);
      }
    }

    // for a 2-node star check that area subtended by curve formed by this edge ring
    //   is like the condition before the move.
    if( (nodeStar.length == 2) && (faceStar[0] != faceStar[1])) {
      double area1 = 0.0, area2 = 0.0;
      int    edge = nodeStar[0];
      try {
        do {
          e = getEdge( edge);
          double incArea1 = e.subtendedArea();
          // Only the two star edges get new coords; every other ring edge keeps its old area in
          // both sums.
          double incArea2 = ( Math.abs(edge) == Math.abs(nodeStar[0])) ?
                   CompGeom.subtendedArea( iEdgesCoords[0]) : incArea1;
          if( Math.abs(edge) != Math.abs(nodeStar[0]) && Math.abs(edge) == Math.abs(nodeStar[1]))
                   incArea2 = CompGeom.subtendedArea( iEdgesCoords[1]);
          // Walking an edge backwards reverses the sign of its area.
          if( edge<0) { incArea1 = -incArea1; incArea2 = -incArea2; }
          area1 += incArea1; area2 += incArea2;
          edge = (edge>0) ? e.nextEdgeL : e.nextEdgeR;
        } while( edge != nodeStar[0]);
        // A negative product means the signs differ, for example 5 * -3 = -15, so the ring would
        // turn inside out.
        if( area1*area2 < 0.0) // mirror image of original
          throw new InvalidTopoOperationException(
            "Move node produces a disallowed mirror image");
      } catch( TopoEntityNotFoundException tenf) {}
    } // 2-node star


    // iMoveIsoTopo is TRUE; topo operatn will proceed even if some iso obj faces move;
    //                       identify incident iso objs for which topology changes with this move
    //   and identify a new containing face for those iso objs
    // iMoveIsoTopo is FALSE; topo operatn will not proceed when some iso obj faces do move;
    //                        return without moving the node
    // Within the iteration over faces adjacent to the moved node, check each of the
    //   iso nodes and iso edges of the face; an iso obj whose inclusion count in the rings
    //   of the changed edges changes parity is moved to the adjoining face that now contains
    //   it, or to the universe face if none does.
    boolean didIsoMove = false;
    boolean universeTouchesNode = false;
    // Counts distinct adjoining faces. An iso object can only change face when at least two
    // distinct faces meet at the node.
    int count = 0;
    for( int k=0; k<faceStar.length; k++) {
      if( faceStar[k]==UNIVERSE_FACE) universeTouchesNode = true;

      // make sure face ID k has not already been checked
      boolean dupe = false;
      for( int j=0; j<k; j++)
        if( faceStar[j]==faceStar[k]) { dupe = true; break; }
      if( dupe) continue;
      else count++;
    }
    // check for iso objs moving only if more than one distinct face adjoins the moved node
    if( count > 1) {
    for( int k=0, j, i, m; k<faceStar.length; k++) {
      // make sure face ID k has not already been checked
      boolean dupe = false;
      for( j=0; j<k; j++)
        if( faceStar[j]==faceStar[k]) { dupe = true; break; }
      if( dupe) continue;

      f = getFace( faceStar[k]);

      // check inclusion of iso node, from original coords, in the original rings, and from
      //   the new coords, in the new rings.
      for( i=0; i<f.islandNodes.length; i++) {
        // Count how many changed rings held the iso node before the move and how many hold it
        // after.
        int countNew = 0, countOld = 0;
        Node n = null;
        try { n= getNode( f.islandNodes[i]); }
        catch( TopoEntityNotFoundException it) { continue ; }
        // for all node star edges, check if edge has face f on one side and if so check whether
        //   iso node is within the old or new ring of coords
        for( j=0; j<nodeStar.length; j++) {
          // skip an edge that occurs twice in the node star
          dupe = false;
          for( m=0; m<j; m++)
            if( Math.abs(nodeStar[m])==Math.abs(nodeStar[j])) { dupe = true; break; }
          if( dupe) continue;

          e = getEdge( nodeStar[j]);
          // Skip edges that have the same face on both sides and edges that do not border face k.
          if( (e.boundedFaceL == e.boundedFaceR) ||
              ((e.boundedFaceL != faceStar[k]) && (e.boundedFaceR != faceStar[k])))
            continue;

          if( CompGeom.incPointInPolygon( n.coord, e.coords, false)) countOld++;
          if( CompGeom.incPointInPolygon( n.coord, iEdgesCoords[j], false)) countNew++;
        }

        // compare old and new inclusion counts; if faces don't match then an iso node topo
        //   has been changed
        int odd1 = Math.abs( countOld-countNew);
        // Parity test: odd1=1 gives odd2=0, so the node changed face; odd1=2 gives odd2=2, so it
        // did not.
        int odd2 = odd1/2;
        odd2 = 2*odd2;
        if( odd1 != odd2) {
          try {
            didIsoMove = true;
            // didIsoMove is set before the add. A null out-list fails only when an iso object
            // would actually move.
            iMovedIsoNodes.add( new Integer( f.islandNodes[i]));
          }
          catch( NullPointerException npe) {
            throw new InvalidTopoOperationException(
              "iso node will move and movedIsoNodes passed null");
          }
        }
      } // for( iso nodes)

      // island cycles that contain one of the changed edges are skipped
      for( i=0; i<f.islandEdges.length; i++) {
        int countNew = 0, countOld = 0;
        Edge eI = null;
        int edgeT = -1;
        try { eI = getEdge( f.islandEdges[i]); }
        catch( TopoEntityNotFoundException tn) { continue; }
        edgeT = f.islandEdges[i];
        // if edgeT is changing edge skip it and get next island edge
        boolean skip = false;
        // Walk the island ring; if it contains any star edge it is skipped, because its own
        // geometry is being reshaped.
        do {
          Edge eT = getEdge( edgeT);
          for( j=0; j<nodeStar.length; j++) {
            if( Math.abs(edgeT) == Math.abs(nodeStar[j])) {
              skip = true;
              break;
            }
          }
          edgeT = edgeT>0 ? eT.nextEdgeL : eT.nextEdgeR;
        } while( (edgeT != f.islandEdges[i]) && !skip );
        if( skip) continue;
        for( j=0; j<nodeStar.length; j++) {
          // skip an edge that occurs twice in the node star
          dupe = false;
          for( m=0; m<j; m++)
            if( Math.abs(nodeStar[m])==Math.abs(nodeStar[j])) { dupe = true; break; }
          if( dupe) continue;

          e = getEdge( nodeStar[j]);
          if( (e.boundedFaceL == e.boundedFaceR) ||
              ((e.boundedFaceL != faceStar[k]) && (e.boundedFaceR != faceStar[k])))
            continue;

          // The first coordinate of the island edge stands for the whole island.
          if( CompGeom.incPointInPolygon( eI.coords[0], e.coords, false)) countOld++;
          if( CompGeom.incPointInPolygon( eI.coords[0], iEdgesCoords[j], false)) countNew++;
        }
        // compare old and new inclusion counts; if faces don't match then an iso edge topo
        //   has been changed
        int odd1 = Math.abs( countOld-countNew);
        int odd2 = odd1/2;
        odd2 = 2*odd2;
        if( odd1 != odd2) {
          try {
            didIsoMove = true;
            iMovedIsoEdges.add( new Integer( f.islandEdges[i]));
          }
          catch( NullPointerException npe) {
            throw new InvalidTopoOperationException(
              "iso edge will move and movedIsoEdges passed null");
          }
        }
      } // for( isoedges)
    } // for( k)
    } // count > 1

    // none of the db state has been changed at this point
    if( didIsoMove && !iMoveIsoTopo) {
      // Only validation has run so far, so returning here leaves the topology unchanged. The
      // out-lists still name the iso objects that would have moved.
      return;
    }

    // The universe face is skipped when MBRs are recomputed, but it may receive iso objects, so it
    // is marked changed here.
    if( didIsoMove && universeTouchesNode) listAdd( faceChangedList, getFace( UNIVERSE_FACE));

    Node backupNode = null;
    // The clone must be taken before any mutation so that the undo edit holds the prior state.
    if( um != null) backupNode = cloneNode( n0);

    // From here on the topology is modified.
    n0.coord = p0;

    // affectedList is 2 only when this call newly put the entity into a changed set, and 0
    // otherwise.
    int affectedList = 0;
    if( !nodeAddedList.contains( n0))
      if( listAdd( nodeChangedList, n0)) affectedList = 2;
    if( um!=null )
      um.undoableEditHappened( new UndoableEditEvent(
         this, new TopoUndoableEdit( 3,
         n0, backupNode, affectedList)));

    for( int i=0, j; i<nodeStar.length; i++) {
      // exclude double-visiting of a pendant edge
      boolean dupe = false;
      // Each physical edge is updated once, even if it appears twice in the star.
      for( j=0; j<i; j++)
        if( Math.abs( nodeStar[i]) == Math.abs(nodeStar[j])) { dupe = true; break; }
      if( dupe) continue;

      e = getEdge( nodeStar[i]);

      Edge backupEdge = null;
      if( um != null) backupEdge = cloneEdge( e);

      // update all edge coordinates; be sure to update edge coords on R-Tree entry
      if( areEdgesIndexed) {
        e.computeMBR( mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        // The R-tree entry is removed under its old MBR before the coords change, then added again
        // under the new MBR.
        edgeRTree.removeEntry( mbrD, e);
      }
      e.coords = new Point2DD[iEdgesCoords[i].length];
      for( j=0; j<iEdgesCoords[i].length; j++) {
        // Points are copied, so later changes to the caller's array do not reach the edge.
        e.coords[j] = new Point2DD( iEdgesCoords[i][j]);
      }
      if( areEdgesIndexed) {
        e.computeMBR( mbr);
        mbrD[0][0] = mbr[0].x; mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y; mbrD[1][1] = mbr[1].y;
        edgeRTree.addEntry( mbrD, e);
      }
      affectedList = 0;
      if( !edgeAddedList.contains( e))
        if( listAdd( edgeChangedList, e)) affectedList = 2;
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          e, backupEdge, affectedList)));
    } // for( i on node star)

    for( int i=0; i<faceStar.length; i++) {
      Face backupFace = null;

      // make sure face ID i has not already been checked
      boolean dupe = false;
      for( int j=0; j<i; j++)
        if( faceStar[j]==faceStar[i]) { dupe = true; break; }
      if( !dupe) {
        // The universe face (-1) has no boundary MBR to recompute.
        if( faceStar[i] == UNIVERSE_FACE) continue;
        f = getFace( faceStar[i]);

        if( um != null) backupFace = cloneFace( f);

        if( areFacesIndexed) {
          mbrD[0][0]= f.mbr[0].x; mbrD[0][1]= f.mbr[1].x;
          mbrD[1][0]= f.mbr[0].y; mbrD[1][1]= f.mbr[1].y;
          faceRTree.removeEntry( mbrD, f);
        }

        // calculate the face MBR based on the new edges
        int edge = f.boundaryEdge;
        e = getEdge( edge);
        // The MBR starts from one boundary point and grows to cover every edge on the boundary
        // walk.
        f.mbr = new Point2DD[] { new Point2DD(e.coords[0]), new Point2DD(e.coords[0])};
        do {
          e = getEdge( edge);
          e.computeMBR( mbr);
          CompGeom.augmentMBR( mbr, f.mbr);
          edge = edge > 0 ? e.nextEdgeL : e.nextEdgeR;
        } while( edge != f.boundaryEdge);

        if( areFacesIndexed) {
          mbrD[0][0]= f.mbr[0].x; mbrD[0][1]= f.mbr[1].x;
          mbrD[1][0]= f.mbr[0].y; mbrD[1][1]= f.mbr[1].y;
          faceRTree.addEntry( mbrD, f);
        }
      }

      affectedList = 0;
      if( !faceAddedList.contains( f))
        if( listAdd( faceChangedList, f)) affectedList = 2;
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          f, backupFace, affectedList)));
    }

    // With no iso moves only the node relation is reported.
    if( !didIsoMove) {
      if( topoModel != null)
        topoModel.updateTopoRelation( iNode, 1, "C",
                                      iNode);
      return;
    }

    ///////////////////////////////////////////////////////////////////////////
    // reassign the moved iso nodes to their new containing faces
    for( int i=0, node, j, k; i<iMovedIsoNodes.size(); i++) {
      Node n = null;
      Face backupFace = null;
      Node currNode = null;
      n = getNode( (node= ((Integer) (iMovedIsoNodes.get(i))).intValue()));

      // retrieve old containing face and remove the node ID from the iso node list
      f = getFace( n.containFace);

      if( um != null) {
        backupFace = cloneFace( f);
        currNode = cloneNode( n);
      }

      // The iso node is first removed from its old face. It then goes to the first distinct,
      // non-universe adjoining face that holds it, or else to the universe face.
      f.trimIslandNodes( node);
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          f, backupFace, 0)));

      // check for the point being inside one of the adjoining faces
      found = false;
      for( j=0; j<faceStar.length; j++) {
        // skip a face that occurs twice in the face star
        boolean dupe = false;
        for( k=0; k<j; k++)
          if( faceStar[k] == faceStar[j]) { dupe = true; break; }
        if( dupe) continue;
        if( faceStar[j]==UNIVERSE_FACE) continue;
        f = getFace( faceStar[j]);

        if( pointInFace( n.coord, f, true)) {
          found = true;
          break;
        }
      }

      // if the iso node is now "in" another face add it to the list of the face
      //   in which it resides
      if( found) {
        if( um != null) backupFace = cloneFace( f);
        n.containFace = f.id;
        f.extendIslandNodes( node);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }
      else { // insert node ID into universe face's iso node list
        n.containFace = UNIVERSE_FACE;
        f = getFace( UNIVERSE_FACE);
        if( um != null) backupFace = cloneFace( f);
        f.extendIslandNodes( node);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }

      affectedList = 0;
      if( !nodeAddedList.contains( n))
        if( listAdd( nodeChangedList, n)) affectedList = 2;
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          n, currNode, affectedList)));

    } // for( movedIsoNodes)

    for( int i=0, edge; i<iMovedIsoEdges.size(); i++) {
      Face backupFace = null;
      Edge backupEdge = null;
      e = getEdge( (edge= ((Integer) (iMovedIsoEdges.get(i))).intValue()));
      // A positive ID takes the face on the left, a negative ID the face on the right.
      f = getFace( edge>0 ? e.boundedFaceL : e.boundedFaceR);
      if( um != null) backupFace = cloneFace( f);

      f.trimIslandEdges( edge);
      if( um!=null )
        um.undoableEditHappened( new UndoableEditEvent(
          this, new TopoUndoableEdit( 3,
          f, backupFace, 0)));

      // check the new iso edge coord for inclusion in one of the surrounding faces
      found = false;
      for( int j=0, k; j<faceStar.length; j++) {
        // skip a face that occurs twice in the face star
        boolean dupe = false;
        for( k=0; k<j; k++)
          if( faceStar[k] == faceStar[j]) { dupe = true; break; }
        if( dupe) continue;
        if( faceStar[j]==UNIVERSE_FACE) continue;
        f = getFace( faceStar[j]);
        if( pointInFace( e.coords[0], f, true)) {
          found = true;
          break;
        }
      }

      // if the iso edge is now "in" another face add it to the list of the face
      //   to which it now belongs
      if( found) {
        if( um != null) backupFace = cloneFace( f);
        f.extendIslandEdges( edge);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }
      else { // insert edge ID into universe face's iso edge list
        f = getFace( UNIVERSE_FACE);
        if( um != null) backupFace = cloneFace( f);
        f.extendIslandEdges( edge);
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            f, backupFace, 0)));
      }

      // set ptrs of all edges around the edge ring to new face
      for( int edgeT = edge;;) {
        e = getEdge( edgeT);
        if( um != null) backupEdge = cloneEdge( e);
        if( edgeT>0) e.boundedFaceL = f.id;
        else e.boundedFaceR = f.id;
        affectedList = 0;
        if( !edgeAddedList.contains( e))
          if( listAdd( edgeChangedList, e)) affectedList = 2;
        if( um!=null )
          um.undoableEditHappened( new UndoableEditEvent(
            this, new TopoUndoableEdit( 3,
            e, backupEdge, 2)));
        edgeT = edgeT > 0 ? e.nextEdgeL : e.nextEdgeR;
        if( edgeT == edge) break;
      }
    } // for( iMovedIsoEdges)
    ///////////////////////////////////////////////////////////////////////////

    if( topoModel != null)
      topoModel.updateTopoRelation( iNode, 1, "C",
                                    iNode);
    }
    catch( InvalidTopoOperationException se) { throw se; }
  }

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
              if ((face == UNIVERSE_FACE) || (oFace == UNIVERSE_FACE))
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
              if ((face == UNIVERSE_FACE) || (oFace == UNIVERSE_FACE))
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
          if ((j<0) && (face==UNIVERSE_FACE))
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
  if (face != UNIVERSE_FACE)  // Check for doubling up with the new edge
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
  if (areFacesIndexed && f.id != UNIVERSE_FACE)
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
        continue;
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
        continue;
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

  if (face != UNIVERSE_FACE)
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
    if (f.id != UNIVERSE_FACE)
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

  public int addLoop(int nodeID, Point2DD coords[])
    throws TopoEntityNotFoundException, InvalidTopoOperationException {
    // Public callers always get the self-intersection and edge-intersection checks.
    return addLoop(nodeID, coords, true);
  }

  private int addLoop(int nodeID, Point2DD coords[], boolean doIntersections)
    throws TopoEntityNotFoundException, InvalidTopoOperationException {
    try {

      // check validity of coordinate array
      if (coords.length < 4) {
          // A closed loop repeats its first point as its last, so 4 coordinates give at least
          // three distinct points.
          throw new InvalidTopoOperationException("Added loop must have at " +
                                                  "least 4 coordinates");
      }
      Node n;
      // if node passed is not existent at all
      // subsequent calls will throw TopoEntityNotFoundException
      try {
        n = getNode(nodeID);
      } catch (TopoEntityNotFoundException tnf) {
        // A missing node is reported as an invalid operation rather than as not found.
        throw new InvalidTopoOperationException("addLoop called with a node " +
                                                "ID that does not exist");
      }
      // must be same nodeID at start and end of coordinate array
      if (!n.coord.equals(coords[0]) ||
          !n.coord.equals(coords[coords.length - 1])) {
          throw new InvalidTopoOperationException("Coordinates passed to " +
                                                  "addLoop do not match " +
                                                  "node " + nodeID + " at " +
                                                  "endpoints");
      }

      // mbrD holds one row per axis, x then y, each with the values from the two corners. The same
      // box goes to the R-tree search and to addEntry.
      Point2DD[] mbr = new Point2DD[2]; // mbr
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();
      CompGeom.computeMBR(coords, mbr);
      double[][] mbrD = new double[2][2];
      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;

      if (doIntersections) {
// check self-intersection
        // must do this before addEntry of new loop
        // to AVOID comparing with self
        if (CompGeom.lineStringSelfIntersects(coords, true)) {
            throw new InvalidTopoOperationException(" Added loop has a " +
                                                    "self-intersection");
        }

      // check intersection with existing edges
      // but only if there are edges in the system!

        ArrayList aL = new ArrayList(6); // doubt there will be many intersections
        //if there are intersections, search returns list of them
        // otherwise the list is unchanged
        if (areEdgesIndexed && edgeRTree.search(mbrD, aL)) {
          for (int i = 0; i < aL.size(); i++) {
            Edge eR = (Edge)aL.get(i);
            if (eR.intersects(coords, true)) { // lines have intersections
              throw new InvalidTopoOperationException("add loop coordinate " +
                                                      "string has an " +
                                                      "intersection with " +
                                                      "another edge");
            }
          }
        }
      }


      boolean innerContext = false;
      boolean outerContext = false;
      int newFace = newFaceID();
      Face newF = getFace(newFace);
      newF.mbr = mbr;

      int edgeSeqS[] = new int[2],
          edgeSeqE[] = new int[2];
      int face;

      // faceInto reports the face entered by the loop's first segment and fills edgeSeqS with the
      // two edges at the node on either side of that direction. The last segment must enter the
      // same face, or the loop would span two faces.
      face = faceInto(n, coords[1], edgeSeqS);
      if (face != faceInto(n, coords[coords.length - 2], edgeSeqE)) {
        throw new InvalidTopoOperationException("addLoop terminates in " +
                                                "different faces");
      }

      Face f = getFace(face);
      // check that there are not isolated nodes in the same island
      // does not check for islands within
      for (int i = 0; i < f.islandNodes.length; i++) {
        // The loop's own node is allowed on the loop; any other isolated node on a vertex or
        // segment is rejected.
        if (f.islandNodes[i] == nodeID)
          continue;
        Node nI;
        try {
          nI = getNode(f.islandNodes[i]);
        } catch (TopoEntityNotFoundException it) {
            continue;
        }
        for (int j = 0; j < coords.length - 1; j++) {
          if (nI.coord.equals(coords[j]) ||
              CompGeom.onLine(nI.coord, coords[j], coords[j + 1]))
          {
              throw new InvalidTopoOperationException("Add loop coordinates would overlap isolated node ID " + nI.id);
          }
        }
      }

      Node nT = null;
      Edge eT = null;

      // Orientation decides which side faces the new face. For a clockwise loop the interior is on
      // the right (newF uses -edge) and f is on the left; counter-clockwise is the mirror image.
      boolean isClockwise = CompGeom.isClockwise(coords);

      // modify old data structures.
      int edge;
      IntArrayList islNodeMovedList, islEdgeMovedList, islDummyList;
      boolean islandsChanged = false;

      // Index entries are added only after the intersection checks, so the search never sees the
      // new loop.
      if (areFacesIndexed) faceRTree.addEntry(mbrD, newF);

      // This either changes the current face or adds an island

      edge = newEdgeID();
      Edge e = getEdge(edge);

      if (areEdgesIndexed) edgeRTree.addEntry(mbrD, e);

      // A non-zero containFace marks an isolated node. The loop becomes a new island ring of that
      // face, linked only to itself on both sides.
      if (n.containFace != 0) {
          // Isolated node, i.e. not connected to anything so just extend the
          // face's island edges
          Node backupN = null;
          Face backupF = null;
          // for update record
          int affectedList;
          face = n.containFace;

          // 2 only when this call newly put n into nodeChangedList. A node already in
          // nodeAddedList is not tracked as changed.
          affectedList = 0;
          if(! nodeAddedList.contains(n) && listAdd(nodeChangedList, n)) {
            affectedList = 2;
          }
          f = getFace(face);
          if (um != null) {
            backupN = cloneNode(n);
            backupF = cloneFace(f);
          }
          // Once an edge is attached the node is no longer isolated, so it leaves the face's
          // island nodes.
          n.containFace = 0; // no longer contain faces
          // Set starting edge - just pick up first
          n.startEdge = edge;
          f.trimIslandNodes(nodeID);
          f.extendIslandEdges(isClockwise ? edge : -edge);

          if (um != null) {
              um.undoableEditHappened(new UndoableEditEvent(this,
                                   new TopoUndoableEdit(3,
                                                        n, backupN, affectedList)));
              um.undoableEditHappened(new UndoableEditEvent(this,
                                   new TopoUndoableEdit(3,
                                                        f, backupF, 0)));
          }

          e.nextEdgeL = edge;
          e.prevEdgeL = edge;
          e.nextEdgeR = -edge;
          e.prevEdgeR = -edge;

      }
      else {
        // this is a complicated block of code
        // that involves the original nodes incident edges neigbouring the loop
        // and then possibly having to modify all other edges incident to the node

        // find the face boundary or island that passes through the node
        Face backupFace = null;
        outer:
        for ( int i = -1; i < f.islandEdges.length; i++) {

            // Face -1 has no boundary ring, so for it only the island rings are searched (i starts
            // at -1 for the boundary).
            if (face == UNIVERSE_FACE && i == -1)
              continue;

            int edgeS;
            // Walk each ring by signed edge ID. A positive ID follows the left side (nextEdgeL)
            // and a negative one the right side (nextEdgeR), until it returns to the starting
            // edge.
            int edgeT = edgeS = i < 0 ? f.boundaryEdge : f.islandEdges[i];
            do {
              try {
                eT = getEdge(edgeT);
              } catch (TopoEntityNotFoundException tn) {
              }
              // This is the node the directed edge arrives at. A match means this ring passes
              // through the loop's node, so the loop is spliced into this ring below.
              int nodeT = edgeT > 0 ? eT.endNode : eT.originNode;
              if (nodeT == nodeID) {
                  // only need to clone if making a change
                  if(um != null) backupFace = cloneFace(f);
                  if (i < 0) {
                    // The ring's reference edge becomes the new loop, signed so that the side
                    // facing f is traversed. The spliced loop is then part of the same ring.
                    f.boundaryEdge = isClockwise ? edge : -edge;
                  } else {
                    f.islandEdges[i] = isClockwise ? edge : -edge;
                  }
                  if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3,
                                                            f, backupFace, 0)));
                  break outer;
              }
              edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
            }
            while (edgeT != edgeS);
        }
        // Signed star of the node: a positive entry starts at the node, so its second coordinate
        // is next to it. Otherwise the second-to-last coordinate is.
        int[] nodeStar = getNodeStar(nodeID);
        // are any points of interest?
        for (int i = 0; i < nodeStar.length; i++) {
            eT = getEdge(nodeStar[i]);
            Point2DD p = nodeStar[i] > 0 ? eT.coords[1] : eT.coords[eT.coords.length-2];
            // Tests the first point of each incident edge against the loop. It records whether any
            // edge leaves outside (outerContext) or inside (innerContext), and stops once both are
            // seen.
            boolean inside = CompGeom.incPointInPolygon(p, coords, false);

            if (!outerContext) {
                if (!inside) {
                  outerContext = true;
                  if (innerContext) {
                    break;
                  }
                }
            }

            if (!innerContext) {
                if (inside) {
                  innerContext = true;
                  if (outerContext) {
                    break;
                  }
                }
            }
        }
        // assumption is that old and new edge arrays are same
        Edge eS0 = getEdge(edgeSeqS[0]);
        Edge eS1 = getEdge(edgeSeqS[1]);
        Edge eE0 = getEdge(edgeSeqE[0]);
        Edge eE1 = getEdge(edgeSeqE[1]);

        Edge backupES0=null, backupES1=null, backupEE0=null, backupEE1=null;
        // On the outward side the loop is spliced between edgeSeqS[0] and edgeSeqE[1], and on the
        // inward side between edgeSeqS[1] and edgeSeqE[0]. A side with no incident edge closes on
        // the loop itself.
        if (isClockwise) {
            // With no incident edge outside, the outer ring of the loop is just the loop.
            if (!outerContext) {
                e.nextEdgeL = edge;
                e.prevEdgeL = edge;
            }
            else {
                if(um != null) {
                  backupES0 = cloneEdge(eS0);
                  backupEE1 = cloneEdge(eE1);
                }
                e.nextEdgeL = edgeSeqE[1];
                e.prevEdgeL = -edgeSeqS[0];

                if (edgeSeqS[0] > 0) eS0.nextEdgeR = edge;
                else eS0.nextEdgeL = edge;

                if (edgeSeqE[1] > 0) eE1.prevEdgeL = edge;
                else eE1.prevEdgeR = edge;

                if (um != null) {
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eS0, backupES0, 0)));
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eE1, backupEE1, 0)));
                }
          }

          // With no incident edge inside, the inner ring of the loop is just the loop.
          if (!innerContext) {
              e.nextEdgeR = -edge;
              e.prevEdgeR = -edge;
          }
          else {
              if(um != null) {
                backupES1 = cloneEdge(eS1);
                backupEE0 = cloneEdge(eE0);
              }

              // previous is negative old as its on the other side
              e.nextEdgeR = edgeSeqS[1];
              e.prevEdgeR = -edgeSeqE[0];
              // Need to Set - endpoints are nodes
              if (edgeSeqS[1] > 0) eS1.prevEdgeL = -edge;
              else eS1.prevEdgeR = -edge;

              if (edgeSeqE[0] > 0) eE0.nextEdgeR = -edge;
              else eE0.nextEdgeL = -edge;

              if (um != null) {
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eS1, backupES1, 0)));
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eE0, backupEE0, 0)));
              }
          }
        }
        else {
            // Same as the clockwise case with left and right swapped, since the interior is now on
            // the left.
            if (!outerContext) {
                e.nextEdgeR = -edge;
                e.prevEdgeR = -edge;
            }
            else {
                if(um != null) {
                  backupES1 = cloneEdge(eS1);
                  backupEE0 = cloneEdge(eE0);
                }

                e.nextEdgeR = edgeSeqS[1];
                e.prevEdgeR = -edgeSeqE[0];

                if (edgeSeqE[0] > 0) eE0.nextEdgeR = -edge;
                else eE0.nextEdgeL = -edge;

                if (edgeSeqS[1] > 0) eS1.prevEdgeL = -edge;
                else eS1.prevEdgeR = -edge;

                if (um != null) {
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eS1, backupES1, 0)));
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eE0, backupEE0, 0)));
                }
            }

            if (!innerContext) {
                e.nextEdgeL = edge;
                e.prevEdgeL = edge;
            } else {
                if(um != null) {
                  backupES0 = cloneEdge(eS0);
                  backupEE1 = cloneEdge(eE1);
                }

                e.nextEdgeL = edgeSeqE[1];
                e.prevEdgeL = -edgeSeqS[0];

                if (edgeSeqS[0] > 0) eS0.nextEdgeR = edge;
                else eS0.nextEdgeL = edge;

                if (edgeSeqE[1] > 0) eE1.prevEdgeL = edge;
                else eE1.prevEdgeR = edge;

                if (um != null) {
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eS0, backupES0, 0)));
                  um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3, eE1, backupEE1, 0)));
                }
            }
        }

        // Only with an edge outside were neighbour edges relinked on f's side, so only then are
        // they recorded as changed.
        if (outerContext) {
              Edge eS = isClockwise ? eS0 : eS1;
              Edge eE = isClockwise ? eE1 : eE0;
              Edge backupES=null, backupEE=null;
              if (um != null) {
                backupES = cloneEdge(eS);
                backupEE = cloneEdge(eE);
              }

              int affectedListES = 0;
              if(! edgeAddedList.contains(eE) && listAdd(edgeChangedList, eE))
                affectedListES = 2;

              int affectedListEE = 0;
              if(! edgeAddedList.contains(eS) && listAdd(edgeChangedList, eS))
                affectedListEE = 2;

              if (um != null) {
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eS, backupES, affectedListES)));
                um.undoableEditHappened(new UndoableEditEvent(this,
                                     new TopoUndoableEdit(3, eE, backupEE, affectedListEE)));
              }
        }
      }

      // Set origin and end nodes
      e.originNode = nodeID;
      // Must be set before the island-edge pass below. That pass skips rings whose reference edge
      // ends at nodeID, which includes the entry now pointing at the new loop.
      e.endNode = nodeID;

      // Set face node of edge is in
      if (isClockwise) {
          // The outer face goes on the outward side; the new face is reached through the inward
          // signed ID.
          e.boundedFaceL = face;
          newF.boundaryEdge = -edge;
      }
      else {
          e.boundedFaceR = face;
          newF.boundaryEdge = edge;
      }

      e.fillCoords(coords);

      islNodeMovedList = new IntArrayList(f.islandNodes.length);
      islEdgeMovedList = new IntArrayList(f.islandEdges.length);
      islDummyList = new IntArrayList(0);

      Node backupN;
      for (int i = 0; i < f.islandNodes.length; i++) {
        backupN = null;
        int nodeT;
        try {
          nT = getNode(nodeT = f.islandNodes[i]);
        } catch (TopoEntityNotFoundException it) {
            continue;
        }
        // Isolated nodes of f lying inside the loop move to the new face.
        if (CompGeom.incPointInPolygon(nT.coord, coords, false)) {
            if(um != null) backupN = cloneNode(nT);
            islandsChanged = true;
            islNodeMovedList.add(nodeT);
            nT.containFace = newFace;
            int affectedListNT = 0;
            if(! nodeAddedList.contains(nT) && listAdd(nodeChangedList, nT))
                affectedListNT = 2;
            if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                                   new TopoUndoableEdit(3,
                                                        nT, backupN, affectedListNT)));
        }
      }
      // Fix up edges
      // Could be a very long edge loop
      for (int i = 0; i < f.islandEdges.length; i++) {
          Edge backupE;
          int edgeT = f.islandEdges[i];
          try {
            eT = getEdge(edgeT);
          } catch (TopoEntityNotFoundException tn) {
          }
          if (eT.endNode != nodeID) {
              // One point decides the whole ring because a ring cannot cross the loop. When
              // intersection checks run, any crossing has already been rejected.
              if (CompGeom.incPointInPolygon(eT.coords[eT.coords.length - 1],
                                             coords, false)) {
                islandsChanged = true;
                islEdgeMovedList.add(edgeT);
                // lift islandEdge and go round.
                do {
                  backupE =null;
                  if(um != null) backupE = cloneEdge(eT);
                  // Each edge of the ring has the side facing f re-assigned to the new face.
                  if (edgeT > 0)  eT.boundedFaceL = newFace;
                  else eT.boundedFaceR = newFace;
                  int affectedListET = 0;
                  if(! edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT))
                    affectedListET = 2;
                  if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                                       new TopoUndoableEdit(3,
                                                            eT, backupE, affectedListET)));

                  edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
                  eT = getEdge(edgeT);
                }
                while (edgeT != f.islandEdges[i]);
              }
          }
      }
      Face backupF = null;
      if (um != null) backupF = cloneFace(f);
      // Moved IDs leave f and join newF; the empty list fills the other slot of each call.
      if (islandsChanged) {
        f.adjustIslandNodes(islNodeMovedList, islDummyList);
        f.adjustIslandEdges(islEdgeMovedList, islDummyList);
        newF.adjustIslandNodes(islDummyList, islNodeMovedList);
        newF.adjustIslandEdges(islDummyList, islEdgeMovedList);
      }

      listAdd(edgeAddedList, e); // enforces uniqueness
      listAdd(faceAddedList, newF);

      int affectedListF = 0;
      if (! faceAddedList.contains(f) &&  listAdd(faceChangedList, f))
        affectedListF = 2;

      if (um != null) {
        um.undoableEditHappened(new UndoableEditEvent(this,
                                                      new TopoUndoableEdit(1, e, null, 0)));
        um.undoableEditHappened(new UndoableEditEvent(this,
                                                      new TopoUndoableEdit(1, newF, null, 0)));
        um.undoableEditHappened(new UndoableEditEvent(this,
                                                      new TopoUndoableEdit(3, f, backupF, affectedListF)));
      }

      // reuses eT
      int edgeT;
      // Starting from the loop's inward side, this walk covers the loop and every edge spliced
      // into the inner ring, giving all of them the new face.
      int edgeS = edgeT = isClockwise ? -edge : edge;
      do {
          Edge backupE = null;
          eT = getEdge(edgeT);
          if(um != null) backupE = cloneEdge(eT);
          if (edgeT > 0) eT.boundedFaceL = newFace;
          else eT.boundedFaceR = newFace;
          int affectedListET = 0;
          if(! edgeAddedList.contains(eT) && listAdd(edgeChangedList, eT))
            affectedListET = 2;
          if (um != null) um.undoableEditHappened(new UndoableEditEvent(this,
                               new TopoUndoableEdit(3,
                                                    eT, backupE, affectedListET)));

          edgeT = edgeT > 0 ? eT.nextEdgeL : eT.nextEdgeR;
      }
      while (edgeT != edgeS);

      if (topoModel != null)
        topoModel.updateTopoRelation(newFace, 3, "I", face);

      // current face id is always "face" as -ve edges are on the other side
      TopoFaceSplitInfo splitInfo = new TopoFaceSplitInfo(newFace, face);
      faceSplitInfo.add(splitInfo);

      return edge;
    }
    catch(TopoEntityNotFoundException se) {
        throw se;
    }
  }
  /**
   * Adds edge(s) for the line string(s) of a geometry
   * @param geom a JGeometry of type SDO_GTYPE="2002" (linestring) or "2006"
   * (multi-linestring)
   * @return int []
   * @throws InvalidTopoOperationException
   * @throws TopoEntityNotFoundException
   * @throws Exception
   */
  public int[] addLinearGeometry(JGeometry geom)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    int gtype = geom.getType();
    if (gtype != JGeometry.GTYPE_CURVE && gtype != JGeometry.GTYPE_MULTICURVE) {
        throw new InvalidTopoOperationException("addLinearGeometry called " +
                                                "with a geometry that is " +
                                                "not a line string or " +
                                                "multi-linestring");
    }
    if (geom.getSRID() != srid) {
        throw new InvalidTopoOperationException("addLinearGeometry called " +
                                                "with a geometry whose SRID " +
                                                "does not match the " +
                                                "topology");
    }
    int elemInfo[] = geom.getElemInfo();

    // Each element occupies a triplet in elemInfo, so one line string per triplet.
    int numLines = elemInfo.length / 3;

    if (geom.hasCircularArcs()) {
        throw new InvalidTopoOperationException("addLinearGeometry called " +
                                                "with a line string(s) that " +
                                                "contains circular arcs");
    }

    double ordinates[] = geom.getOrdinatesArray();

    int edgeResults[][] = new int[numLines][], edges[];
    Point2DD line[] = null;
    int numEdges = 0;

    for (int i = 0; i < numLines; i++) {
        // elemInfo offsets are 1-based, so subtract 1 to index ordinates.
        int oStartIndex = elemInfo[3 * i] - 1;
        // Two ordinates per point. A line ends two places before the next line's 0-based start.
        // For example, elemInfo {1,2,1, 9,2,1} with 16 ordinates gives line 0 as ordinates 0..6
        // (start 9 - 3 = 6) and line 1 as 8..14.
        int oLastIndex = i == numLines - 1 ? ordinates.length - 2 :
                         elemInfo[3 * (i + 1)] - 3;
        // For (0, 6) this is (6 - 0) / 2 + 1 = 4 points.
        int numCoords = (oLastIndex - oStartIndex) / 2 + 1;
        // Copy coords from ordinate array to coordinate string.
        line = new Point2DD[numCoords];
        for (int j = oStartIndex, jj = 0; j <= oLastIndex; j += 2) {
            line[jj++] = new Point2DD(ordinates[j], ordinates[j + 1]);
        }
        // a closed line string with fewer than 4 points makes no edges
        if (line[0].equals(line[line.length-1]) && line.length < 4) {
          // indicate make no edges
          edgeResults[i] = new int[0];
        }
        else {
          // Edge IDs are kept per line and then flattened in element order.
          edgeResults[i] = addLinearGeometry(line);
        }

        numEdges += edgeResults[i].length;
    }

    edges = new int[numEdges];
    int index = 0;
    for (int i = 0; i < numLines; i++)
      for( int j = 0; j < edgeResults[i].length; j++)
        edges[index++] = edgeResults[i][j];

    return edges;
  }
  public int[] addLinearGeometry(Point2DD[] coords)
      throws InvalidTopoOperationException, TopoEntityNotFoundException,
             Exception {
    return addLinearGeometry(coords, JGeometry.GTYPE_CURVE);
  } // PointStackEntry


  /** orders smart points by their distance from a fixed point */
  class AlongSegmentComparator implements Comparator
  {
    Point2DD p;


    AlongSegmentComparator(Point2DD p)
    {
      // The point is copied, so later changes to the caller's object do not alter the ordering.
      this.p = new Point2DD(p);
    }


    public int compare(Object o1, Object o2)
    {
      // Squared distances keep the same order as true distances without a square root. Equal
      // distances compare as 0.
      double distSquared1 = (((SmartPoint) o1).coord.x - p.x) * (((SmartPoint) o1).coord.x - p.x) +
                            (((SmartPoint) o1).coord.y - p.y) * (((SmartPoint) o1).coord.y - p.y);

      double distSquared2 = (((SmartPoint) o2).coord.x - p.x) * (((SmartPoint) o2).coord.x - p.x) +
                            (((SmartPoint) o2).coord.y - p.y) * (((SmartPoint) o2).coord.y - p.y);

      if(distSquared1 > distSquared2)
        return 1;
      else if(distSquared1 == distSquared2)
        return 0;
      else
        return -1;
    }
  }


  // ************************* SUB-CLASSES ********************************************************


  /** internal representation of a point with bookkeeping data */
  class SmartPoint
  {
    /** the serial number that represents this point among points of the same edge */
    int index;

    /** the coordinate of the point */
    Point2DD coord = new Point2DD();

    /** the next smart point along the edge */
    SmartPoint next = null;

    /** the previous smart point along the edge */
    SmartPoint prev = null;

    /** temporary array of connected items */
    ArrayList aL = null;

    /** list of nodes located at this point */
    IntArrayList nodeList = null;

    /** if this point is a vertex, this is the node id */
    int nodeID;


    /** constructor, given a coordinate */
    SmartPoint(Point2DD point)
    {
      // Coordinates are copied into this point's own object rather than sharing the argument.
      this.coord.x = point.x;
      this.coord.y = point.y;
    }


    /** constructor, given an index (for points along an edge) */
    SmartPoint(int i, Point2DD point)
    {
      this.index = i;
      this.coord.x = point.x;
      this.coord.y = point.y;
    }


    /** empty constructor */
    SmartPoint()
    {
    }
  } // SmartPoint


  /** class that represents a point where the edge is split into two edges. */
  class EdgeSplit
  {
    /** the split point */
    Point2DD coord = new Point2DD();

    /** the smart point which contains this as a vertex */
    SmartPoint sp;

    /** the index of the vertex that has this coordinate */
    int vertex;

    /** is this point on the interior side (plus side) of an edge */
    boolean openSet;


    /** Creates a new instance of EdgeSplit */
    EdgeSplit(Point2DD point, SmartPoint sp, int vertex, boolean openSet)
    {
      this.coord.x = point.x;
      this.coord.y = point.y;
      this.sp = sp;
      this.vertex = vertex;
      this.openSet = openSet;
    }


    /** empty constructor */
    EdgeSplit()
    {
    }
  }

  /**
   * Adds a line (type 2) or closed ring (type 3). The input is snapped, split at
   * self-intersections and at existing nodes and edges, and existing edges are reused where they
   * coincide. Returns signed edge ids in order along the line.
   */
  private int[] addLinearGeometry(Point2DD[] coords, int type) 
  throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    if (snapGrid)
      coords = snapToGrid(coords);

    if(type == 2 && coords.length < 2)
      throw new InvalidTopoOperationException("Line geometry passed to " +
                                              "addLinearGeometry must have " + 
                                              "at least 2 vertices");

    if(type == 3 && coords.length < 4)
      throw new InvalidTopoOperationException("Polygon geometry passed to " +
                                              "addLinearGeometry must have " + 
                                              "at least 4 vertices");

    // Both indexes are searched below, so neither may be missing.
    if(!(areEdgesIndexed && areFacesIndexed))
      throw new InvalidTopoOperationException("addLinearGeometry cannot be " +
                                              "processed without both edge " +
                                              "and face indexes");

    Face f = null;
    Edge e = null;
    Node n = null;
    int nodeCount = 0;
    Point2DD p = new Point2DD();

    boolean rollback = true;

    try
    {
      boolean anyInsertions = false;
      // Connect to existing edges first
      double[][] mbrD = new double[2][2];
      
      ArrayList edgeL = new ArrayList();
      double snapTol;
      // With grid snapping, the tolerance is one grid cell; for example, pGrid 1000 gives 0.001.
      snapTol = snapGrid ? 1 / pGrid : 1e-09;

      for(int i = 0; i < coords.length; i++)
      {
        edgeL.clear();
        mbrD[0][0] = coords[i].x - snapTol;
        mbrD[0][1] = coords[i].x + snapTol;
        mbrD[1][0] = coords[i].y - snapTol;
        mbrD[1][1] = coords[i].y + snapTol;
        if(edgeRTree.search(mbrD, edgeL))
          // Found possible matching edges
          l1:
          for(int j = 0; j < edgeL.size(); j++)
          {
            e = (Edge)edgeL.get(j);
            for(int k = 0; k < e.coords.length; k++)
              if (Math.abs(coords[i].x - e.coords[k].x) < snapTol && 
                  Math.abs(coords[i].y - e.coords[k].y) < snapTol)
              {
                // The caller's points are moved onto the first existing edge vertex closer than
                // snapTol on both axes. Later matches use exact equality against these snapped
                // values.
                coords[i].x = e.coords[k].x;
                coords[i].y = e.coords[k].y;
                break l1;
              }
          }
      }

      SmartPoint firstPoint = null;
      SmartPoint currPoint = null;
      SmartPoint prevPoint = null;
      // Holds one entry per segment of the new line, keyed by the SmartPoint at the segment's
      // start.
      RTree rtS = new RTree(2, 5, 1);
      double[][][] mbhs = new double[coords.length][2][2];
      Object[] o = new Object[coords.length];

      for(int i = 0; i < coords.length; i++)
      {
        currPoint = new SmartPoint(i, coords[i]);
        if(i == 0)
        {
          firstPoint = currPoint;
          currPoint.prev = null;
        }
        else
        {
          currPoint.prev = prevPoint;
          prevPoint.next = currPoint;
        }
        // The last point has no outgoing segment. It gets a box of its own coordinate only, so
        // point searches can still find it, and later code guards currPoint.next with currPoint !=
        // lastPoint.
        mbhs[i][0][0] = (i == coords.length - 1) ? coords[i].x : 
                         Math.min(coords[i].x, coords[i + 1].x);
        mbhs[i][0][1] = (i == coords.length - 1) ? coords[i].x : 
                         Math.max(coords[i].x, coords[i + 1].x);
        mbhs[i][1][0] = (i == coords.length - 1) ? coords[i].y :
                         Math.min(coords[i].y, coords[i + 1].y);
        mbhs[i][1][1] = (i == coords.length - 1) ? coords[i].y : 
                         Math.max(coords[i].y, coords[i + 1].y);
        o[i] = currPoint;
        prevPoint = currPoint;
      }
      currPoint.next = null;
      SmartPoint lastPoint = currPoint;

      rtS.packTree(mbhs, o);
      
      currPoint = firstPoint;
      
      ArrayList aL = new ArrayList(6);
      ArrayList segList = new ArrayList(10);
      // Check for self-intersections
      for(currPoint = firstPoint; currPoint.next.next != null; 
          currPoint = currPoint.next)
      {
        mbrD[0][0] = Math.min(currPoint.coord.x, currPoint.next.coord.x);
        mbrD[0][1] = Math.max(currPoint.coord.x, currPoint.next.coord.x);
        mbrD[1][0] = Math.min(currPoint.coord.y, currPoint.next.coord.y);
        mbrD[1][1] = Math.max(currPoint.coord.y, currPoint.next.coord.y);
        segList.clear();
        rtS.search(mbrD, segList);
        for(int ii = 0; ii < segList.size(); ii++ )
        {
          SmartPoint compPoint = (SmartPoint)segList.get(ii);
          boolean foundIntersection = false;
          // Only scan ahead
          if(compPoint != currPoint.next && compPoint != currPoint.prev 
             && currPoint.index < compPoint.index)
          {
            if(currPoint.coord.equals(compPoint.coord))
            {
              foundIntersection = true;
              p.x = currPoint.coord.x;
              p.y = currPoint.coord.y;
            }
            else
            if(CompGeom.onLine(compPoint.coord, currPoint.coord, 
                               currPoint.next.coord))
            {
              foundIntersection = true;
              p.x = compPoint.coord.x;
              p.y = compPoint.coord.y;
              SmartPoint sp = new SmartPoint(p);
              if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
              currPoint.aL.add(sp);
              anyInsertions = true;
            }
            else
            {
              if(compPoint.next != null)
              {
                if(CompGeom.onLine(currPoint.coord, compPoint.coord, 
                                   compPoint.next.coord))
                {
                  foundIntersection = true;
                  p.x = currPoint.coord.x;
                  p.y = currPoint.coord.y;
                  SmartPoint sp = new SmartPoint(p);
                  if(compPoint.aL == null) compPoint.aL = new ArrayList(3);
                  compPoint.aL.add(sp);
                  anyInsertions = true;
                }
                else
                if(CompGeom.lineLineIntersect(currPoint.coord, 
                                              currPoint.next.coord,
                                              compPoint.coord, 
                                              compPoint.next.coord, p))
                {
                  foundIntersection = true;
                  SmartPoint sp = new SmartPoint(p);
                  if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                  currPoint.aL.add(sp);
                  sp = new SmartPoint(p);
                  if(compPoint.aL == null) compPoint.aL = new ArrayList(3);
                  compPoint.aL.add(sp);
                  anyInsertions = true;
                }
              }
            }
            if(foundIntersection)
            {
              // A polygon may touch itself only where its first segment meets the closing last
              // point, which is found through that point's single-point box. Any other contact is
              // an error.
              if(type == 3 &&
                 (currPoint != firstPoint || compPoint != lastPoint))
              {
                rollback = false;
                throw new InvalidTopoOperationException("Polygon geometry " +
                                                        "self-intersects");
              }
              // Identify containing faces from this point onwards
              int face = getContainingFace(p);
              // When no containing face is reported, p must already be an island node or lie on an
              // existing edge. Otherwise the insert fails.
              if(face == 0) 
              {
                // Check if it's a valid node from either faces or edges
                boolean gotIt = false;
                aL.clear();
                mbrD[0][0] = mbrD[0][1] = p.x;
                mbrD[1][0] = mbrD[1][1] = p.y;
                faceRTree.search(mbrD, aL);
                // Face -1 is always checked here, whereas later it is checked only if it is
                // present in faceHashMap.
                aL.add(getFace(UNIVERSE_FACE));
                l3:
                  for (int i = 0; i < aL.size(); i++)
                  {
                    f = (Face)aL.get(i);
                    for (int j = 0; j < f.islandNodes.length; j++)
                    {
                      Node nn;
                      try
                      {
                        nn = getNode(f.islandNodes[j]);
                      }
                      catch(TopoEntityNotFoundException it) { continue; }
                      if (p.equals(nn.coord))
                      { gotIt = true;  break l3; }
                    }
                  }
                if (!gotIt)
                {
                  aL.clear();
                  if(edgeRTree.search(mbrD, aL))
                  {
                    l5:
                    for (int i = 0; i < aL.size(); i++)
                    {
                      e = (Edge)aL.get(i);
                      // Unlike the island-node loops, a missing end node is not skipped here; the
                      // exception propagates.
                      if (p.equals(getNode(e.originNode).coord) ||
                          p.equals(getNode(e.endNode).coord))
                      { gotIt = true;  break; }
                      for (int j = 0; j < e.coords.length - 1; j++)
                      {
                        // The flag is false when p coincides with vertex j and true when p lies
                        // inside segment j. EdgeSplit.openSet follows the same convention.
                        if (p.equals(e.coords[j]))
                        { gotIt = true; addNode(e.id, p, j, false, false);  
                          break l5; }
                        if (CompGeom.onLine(p, e.coords[j], e.coords[j+1]))
                        { gotIt = true; addNode(e.id, p, j, true, false);  
                          break l5; }
                      }
                    }
                  }
                }
                if (!gotIt)
                  throw new Exception("Cannot locate a point in the topology context");
              }
              else
                addIsolatedNode(face, p);
            }
          }
        }
      }

      if(anyInsertions)
        // Since processing to this point was successful, update R-Tree and list
        for(currPoint = firstPoint; currPoint != lastPoint; 
            currPoint = currPoint.next)
          if(currPoint.aL != null)
          {
            if(currPoint.coord.x < currPoint.next.coord.x)
            {
              mbrD[0][0] = currPoint.coord.x;
              mbrD[0][1] = currPoint.next.coord.x;
            }
            else
            {
              mbrD[0][1] = currPoint.coord.x;
              mbrD[0][0] = currPoint.next.coord.x;
            }           
            if(currPoint.coord.y < currPoint.next.coord.y)
            {
              mbrD[1][0] = currPoint.coord.y;
              mbrD[1][1] = currPoint.next.coord.y;
            }
            else
            {
              mbrD[1][1] = currPoint.coord.y;
              mbrD[1][0] = currPoint.next.coord.y;
            }
            // The stored box is recomputed from the segment's unchanged endpoints so removeEntry
            // matches the entry built by packTree.
            rtS.removeEntry(mbrD, currPoint);

            Object[] sortArray = currPoint.aL.toArray();
            Comparator comp = new AlongSegmentComparator(currPoint.coord);
            Arrays.sort(sortArray, 0, sortArray.length, comp);
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for(int i = 0; i < sortArray.length; i++)
            {
              sp.next = (SmartPoint)sortArray[i];
              mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : 
                                                          sp.next.coord.x;
              mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : 
                                                          sp.next.coord.x;
              mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : 
                                                          sp.next.coord.y;
              mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : 
                                                          sp.next.coord.y;
              rtS.addEntry(mbrD, sp);
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : 
                                                        sp.next.coord.x;
            mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : 
                                                        sp.next.coord.x;
            mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : 
                                                        sp.next.coord.y;
            mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : 
                                                        sp.next.coord.y;
            rtS.addEntry(mbrD, sp);
            spE.prev = sp;
            currPoint.aL = null;
            // Resume from the last inserted point. Its next is the old successor, so the new
            // points are not revisited.
            currPoint = sp;
          }
      anyInsertions = false;
      // Check for matching nodes in existing edges
      aL.clear();
      ArrayList aLE = new ArrayList(10);
      EdgeSplit es = null;
      // The extent of the whole new line limits which edges and faces are examined.
      double[][] mbrG = rtS.getMBH();
      edgeRTree.search(mbrG, aL);
      // Search for matching nodes in the r tree
      for(int i = 0; i < aL.size(); i++)
      {
        e = (Edge)aL.get(i);
        for(int j = 0; j < 2; j++)
        {
          // Identify matching nodes
          int node = j == 0 ? e.originNode : e.endNode;
          n = getNode(node);
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          segList.clear();
          rtS.search(mbrD, segList);
          for(int k = 0; k < segList.size(); k++)
          {
            currPoint = (SmartPoint)segList.get(k);
            if(currPoint.nodeList == null) currPoint.nodeList = new IntArrayList(3);
            // nodeList keeps a node that is shared by several candidate edges from being counted
            // or inserted twice for the same segment. nodeCount must match the real number of node
            // points.
            if(!currPoint.nodeList.contains(node))
            {
              currPoint.nodeList.add(node);
              if(currPoint.coord.equals(n.coord))
              {
                nodeCount++;
                currPoint.nodeID = n.id;
              }
              else
              if(currPoint != lastPoint && CompGeom.onLine(n.coord, 
                                                           currPoint.coord, 
                                                           currPoint.next.coord))
              {
                SmartPoint sp = new SmartPoint(n.coord);
                nodeCount++;
                sp.nodeID = n.id;
                if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                currPoint.aL.add(sp);
                anyInsertions = true;
              }
            }
          }
        }
        // Get all edge-split node intersections
        aLE.clear();
        for(int j = 0; j < e.coords.length - 1; j++)
        {
          if(e.coords[j].x < e.coords[j + 1].x)
          {
            mbrD[0][0] = e.coords[j].x;
            mbrD[0][1] = e.coords[j + 1].x;
          }
          else
          {
            mbrD[0][1] = e.coords[j].x;
            mbrD[0][0] = e.coords[j + 1].x;
          }          
          if(e.coords[j].y < e.coords[j + 1].y)
          {
            mbrD[1][0] = e.coords[j].y;
            mbrD[1][1] = e.coords[j + 1].y;
          }
          else
          {
            mbrD[1][1] = e.coords[j].y;
            mbrD[1][0] = e.coords[j + 1].y;
          }
          segList.clear();
          // Search for the segment in the r tree
          rtS.search(mbrD, segList);
          for(int k = 0; k < segList.size(); k++)
          {
            currPoint = (SmartPoint)segList.get(k);
            // Process start-node only if it's not the first segment
            if(j > 0)
            {
              if(e.coords[j].equals(currPoint.coord))
              {
                // Is this point coming from an overlapping segment ?      
                if(  !(currPoint == firstPoint || currPoint == lastPoint) &&
                     ((
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.next.coord,
                                                  e.coords[j], e.coords[j + 1], 
                                                  true) && 
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.prev.coord,
                                                  e.coords[j], e.coords[j - 1], 
                                                  true)
                     ) ||
                     (
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.next.coord,
                                                  e.coords[j], e.coords[j - 1], 
                                                  true) && 
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.prev.coord,
                                                  e.coords[j], e.coords[j + 1], 
                                                  true)
                      ))
                   ) 
                  continue ;
                nodeCount++;
                es = new EdgeSplit(currPoint.coord, currPoint, j, false);
                aLE.add(es);
                continue;
              }
              else
              if (currPoint != lastPoint && 
                  CompGeom.onLine(e.coords[j], currPoint.coord, 
                                  currPoint.next.coord))
              {
                SmartPoint sp = new SmartPoint(e.coords[j]);
                if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                currPoint.aL.add(sp);
                anyInsertions = true;
                // Is this point coming from an overlapping segment ?
                if(!(CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.next.coord,
                                                  e.coords[j - 1], e.coords[j + 1], false) && 
                    CompGeom.areSegmentsParallel(e.coords[j], 
                                                  e.coords[j - 1],
                                                  e.coords[j], e.coords[j + 1], false)))
                {
                  nodeCount++;
                  es = new EdgeSplit(e.coords[j], sp, j, false);
                  aLE.add(es);
                }
                continue;
              }
            }
            // Here the line's point lies on edge segment j itself, so openSet is true.
            if(CompGeom.onLine(currPoint.coord, e.coords[j], e.coords[j + 1]))
            {
              // Is this point coming from an overlapping segment ?
              if(currPoint == firstPoint || currPoint == lastPoint ||
                 !(CompGeom.areSegmentsParallel(currPoint.prev.coord, 
                                                currPoint.next.coord,
                                                e.coords[j],
                                                e.coords[j + 1], 
                                                false) &&
                  CompGeom.areSegmentsParallel(currPoint.prev.coord, 
                                               currPoint.coord,
                                               currPoint.next.coord, 
                                               currPoint.coord, false)))
              {
                nodeCount++;
                es = new EdgeSplit(currPoint.coord, currPoint, j, true);
                aLE.add(es);
              }
            }
            else 
            {            
              // This is a proper crossing. The same point becomes a line vertex and an edge split.
              if(currPoint != lastPoint && 
                 CompGeom.lineLineIntersect(currPoint.coord, 
                                            currPoint.next.coord, 
                                            e.coords[j], e.coords[j + 1], 
                                            p))
              {
                SmartPoint sp = new SmartPoint(p);
                nodeCount++;
                if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                currPoint.aL.add(sp);
                anyInsertions = true;
                es = new EdgeSplit(p, sp, j, true);
                aLE.add(es);
              }
            }
          }
        } 
        // Split the edge
        if (aLE.size() > 0)
        {
          Object[] sortArray = aLE.toArray();
          Comparator comp = new AlongEdgeComparator(e);
          Arrays.sort(sortArray, 0, sortArray.length, comp);
          int vertexLast = 0;
          for(int m = 0; m < sortArray.length; m++)
          {
            es = (EdgeSplit)sortArray[m];
            // Each split leaves the rest of the edge in e.nextEdgeL with its vertices renumbered
            // from the split, so the vertex is given relative to the previous split. For example,
            // splits at vertices 2 and 5 pass 2 and then 3.
            es.sp.nodeID = addNode(e.id, es.coord, es.vertex - vertexLast, 
                                   es.openSet, false);
            e = getEdge(e.nextEdgeL);
            vertexLast = es.vertex;
          }
        }
      }
      aL.clear();
      faceRTree.search(mbrG, aL);
      // Also check face -1 if it exists
      reuseInt.i = UNIVERSE_FACE;
      // reuseInt serves as the lookup key, so no new key object is made for each lookup.
      if(faceHashMap.containsKey(reuseInt))
        aL.add(getFace(UNIVERSE_FACE));
      for(int i = 0; i < aL.size(); i++)
      {
        f = (Face)aL.get(i);
        for(int j = 0; j < f.islandNodes.length; j++)
        {
          // Identify matching nodes
          try
          {
            n = getNode(f.islandNodes[j]);
          }
          catch(TopoEntityNotFoundException it) { continue; }
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          segList.clear();
          rtS.search(mbrD, segList);
          for(int k = 0; k < segList.size(); k++)
          {
            currPoint = (SmartPoint)segList.get(k);
            if(n.coord.equals(currPoint.coord))
            {
              nodeCount++;
              currPoint.nodeID = n.id;
            }
            else
            if(currPoint != lastPoint && 
               CompGeom.onLine(n.coord, currPoint.coord, currPoint.next.coord))
            {
              SmartPoint sp = new SmartPoint(n.coord);
              nodeCount++;
              sp.nodeID = n.id;
              if(currPoint.aL == null) currPoint.aL= new ArrayList(3);
              currPoint.aL.add(sp);   
              anyInsertions = true;                 
            }
          }
        } 
      }
      // rtS is not searched after this point, so only the list is spliced and the R-tree is left
      // as it is.
      if(anyInsertions)
        for(currPoint = firstPoint; currPoint != lastPoint; 
            currPoint = currPoint.next)
          if(currPoint.aL != null)
          {
            Object[] sortArray = currPoint.aL.toArray();
            Comparator comp = new AlongSegmentComparator(currPoint.coord);
            Arrays.sort(sortArray, 0, sortArray.length, comp);
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for(int i = 0; i < sortArray.length; i++)
            {
              sp.next = (SmartPoint)sortArray[i];
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            spE.prev = sp;
            currPoint = sp;
            currPoint.aL = null;
          }

      // End points that are not nodes yet become isolated nodes
      if(firstPoint.nodeID == 0) { 
        // A node id of 0 means the point is not yet a node. Unmatched end points get their own
        // isolated nodes so every chain starts and ends at a node.
        firstPoint.nodeID = addIsolatedNode(firstPoint.coord); nodeCount++;}
      if(lastPoint.nodeID == 0) { 
        lastPoint.nodeID = addIsolatedNode(lastPoint.coord); nodeCount++;}
      // Connect all nodes together if there are any
      int[] edges = new int[nodeCount - 1];
      int edgeIndex = -1;
      SmartPoint sp = firstPoint;
      int node2 = firstPoint.nodeID;
      l8:
        while(sp.next != null)
        {
          aL.clear();
          edgeIndex++;
          SmartPoint spE = sp;
          int node1 = node2;
          // The do-while always takes at least one step, so every piece has at least two
          // coordinates. It stops at the next point that has a node id.
          do { aL.add(spE.coord); spE = spE.next; } while (spE.nodeID == 0);
          sp = spE;
          aL.add(spE.coord);
          node2 = spE.nodeID;
          
          // See if we can avoid creating a new edge
          int[] star1 = getNodeStar(node1);
          int[] star2 = getNodeStar(node2);
          Point2DD[] insertCoords = new Point2DD[aL.size()];
          for(int i = 0; i < insertCoords.length; i++)
            insertCoords[i] = new Point2DD((Point2DD)aL.get(i));
          for(int i = 0; i < star1.length; i++)
            for(int j = 0; j < star2.length; j++)
              if(star2[j] == -star1[i])
              {
                e = getEdge(star1[i]);
                if(star1[i] > 0 && CompGeom.areSegmentsParallel(e.coords[0], 
                                                           e.coords[1], 
                                                           insertCoords[0],
                                                           insertCoords[1], true) ||
                  star1[i] < 0 && CompGeom.areSegmentsParallel(e.coords[e.coords.length - 1],
                                                             e.coords[e.coords.length - 2],
                                                             insertCoords[0],
                                                             insertCoords[1], true))
                {
                  edges[edgeIndex] = star1[i];
                  continue l8;
                }
              }
          edges[edgeIndex] = addEdge(node1, node2, insertCoords, false);
        } 
      // If shell polygon, get rid of connector edge start node and edge
      if(type == 3)
        try{
          e = getEdge(edges[0]);
          // For a polygon, the node at the start of the first edge is removed. If the last edge id
          // is gone from edgeHashMap after the removal, the last entry is dropped; otherwise the
          // first one is.
          removeNode(edges[0] > 0 ? e.originNode : e.endNode);
          int[] edgesP = new int[edges.length - 1];
          reuseInt.i = Math.abs(edges[edges.length - 1]);
          if(!edgeHashMap.containsKey(reuseInt))
            for(int i = 0; i < edges.length - 1; i++) edgesP[i] = edges[i];
          else
            for(int i = 1; i < edges.length; i++) edgesP[i - 1] = edges[i];
          edges = edgesP;
        }
        catch(InvalidTopoOperationException itoe) {}
      return edges;
    }
    catch(Exception se)
    { throw se; }    
  } // EdgeSplit


  /** An entry in the point stack */
  class PointStackEntry
  {
    /** a representative smart point for this set of points */
    SmartPoint sp;

    /** do the points come exclusively from the tree of an edge */
    boolean fromTree;


    /** Constructor */
    PointStackEntry(SmartPoint sp, boolean fromTree)
    {
      this.sp = sp;
      this.fromTree = fromTree;
    }


    /** empty constructor */
    PointStackEntry()
    {
    }
  } // AlongSegmentComparator


  /** orders edge splits by vertex index, side, and distance from that vertex */
  class AlongEdgeComparator implements Comparator
  {
    Edge e;

    AlongEdgeComparator(Edge e)
    {
      this.e = e;
    }


    public int compare(Object ob1, Object ob2)
    {
      EdgeSplit o1 = (EdgeSplit) ob1;
      EdgeSplit o2 = (EdgeSplit) ob2;

      // Splits sort first by vertex index. At the same vertex a split with openSet false comes
      // before one with openSet true. Only then does distance from the vertex decide.
      if(o1.vertex > o2.vertex)
        return 1;
      else if(o1.vertex < o2.vertex)
        return -1;

      if(o1.openSet && !o2.openSet)
        return 1;
      else if(o2.openSet && !o1.openSet)
        return -1;

      // Both splits share the same vertex here, so their distances are measured from that one
      // vertex.
      Point2DD p = e.coords[o1.vertex];
      double distSquared1 = (o1.coord.x - p.x) * (o1.coord.x - p.x) + (o1.coord.y - p.y) * (o1.coord.y - p.y);
      double distSquared2 = (o2.coord.x - p.x) * (o2.coord.x - p.x) + (o2.coord.y - p.y) * (o2.coord.y - p.y);

      if(distSquared1 > distSquared2)
        return 1;
      else if(distSquared1 == distSquared2)
        return 0;
      else
        return -1;
    }
  } // AlongEdgeComparator




  // ***************************** POLYGON OPERATIONS **********************************************

  /**
   * Add a polygon of any type to the topology.
   * Returns all the faces whose area now intersects the polygon.
   * @param geom the input geometry.<br>
   *   Must be of type 3 or 7 and have the SRID of the topology. All edges must be straight line
   *   segments, not circular arcs.<br>
   *   Faces found inside holes are removed from the result.
   */
  public int[] addPolygonGeometry(JGeometry geom) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    int gtype = geom.getType();
    if(gtype != JGeometry.GTYPE_POLYGON && gtype != JGeometry.GTYPE_MULTIPOLYGON)
      throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that is " +
                                              "not a polygon or multi-polygon");
    if(geom.getSRID() != srid)
      throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry " +
                                              "whose SRID does not match the topology");
    int[] elemInfo = geom.getElemInfo();
    double[] ordinates = geom.getOrdinatesArray();

    // elemInfo holds one triplet per ring, so 6 entries mean 2 rings.
    int numRings = elemInfo.length / 3;

    // check for circular arcs
    for(int i = 0; i < numRings; i++)
    {
      // Every ring is checked before any edge is added, so a geometry containing arcs is rejected
      // without changing the topology.
      int elemEtype = elemInfo[3*i + 1];
  		if(elemEtype == 5 || elemEtype == 1005 || elemEtype == 2005) // circular arc
      {
        throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry " +
                                                "that contains circular arcs");
      }
    }

    try
    {
      IntArrayList outerList = new IntArrayList(40);
      IntArrayList innerList = new IntArrayList(20);

      for(int i = numRings - 1; i >= 0; i--) // inner rings are going to be processed first
      {
        int elemEtype = elemInfo[3*i + 1];
        int oStartIndex = elemInfo[3*i] - 1;  // -1 makes the array indexing start at 0
        // Each ring ends two ordinates before the next ring's start offset, and the last ring ends
        // at the last x of the array. For example, rings starting at offsets 1 and 11 give the
        // first ring indexes 0 to 8, which is 5 coordinates.
        int oLastIndex = (i == numRings - 1) ? ordinates.length - 2 : elemInfo[3*(i+1)] - 3;
        int numCoords = (oLastIndex - oStartIndex) / 2 + 1;
        Point2DD[] ring = new Point2DD[numCoords];

        if(elemEtype == 2003) // hole,
        {
          // hole, read in reverse order so the ring becomes counterclockwise
          for(int j = oLastIndex, jj = 0; j >= oStartIndex; j -= 2, jj++)
            ring[jj] = new Point2DD(ordinates[j], ordinates[j + 1]);

          // addPolygon returns the list of faces that fall inside of the ring
          int[] faces = addPolygonGeometry(ring);

          for(int j = 0; j < faces.length; j++)
            innerList.add(faces[j]);
        }
        else // assume solid ring
        {

          for(int j = oStartIndex, jj = 0; j <= oLastIndex; j += 2, jj++)
            ring[jj] = new Point2DD(ordinates[j], ordinates[j + 1]);

          int[] faces = addPolygonGeometry(ring);

          for(int j = 0; j < faces.length; j++)
            outerList.add(faces[j]);
        }
      } // for i

      // Each face reported inside a hole is removed once from the outer list, so only faces
      // covered by solid area remain.
      for(int i = 0; i < innerList.size(); i++)
        outerList.remove(outerList.indexOf(innerList.get(i)));

      int[] faces = new int[outerList.size()];

      for(int i = 0; i < faces.length; i++)
        faces[i] = outerList.getInt(i);

      return faces;
    }
    catch(Exception ex)
    {
      throw ex;
    }
  } // addPolygonGeometry


  /**
   * Add a polygon given as an array of coordinates.
   * @param coords the coordinates of the new Polygon.
   *   The coordinates of the polygon need to be given counterclockwise, and the first
   *   vertex must coincide with the last vertex.
   * @return the ids of the faces that lie inside of the polygon.
   *   The inner faces are detected using a point in polygon test on one boundary edge of each
   *   face.
   */
  public int[] addPolygonGeometry(Point2DD[] coords) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    if(!coords[0].equals(coords[coords.length - 1]))
      throw new InvalidTopoOperationException("First and last vertex of polygon input do not coincide");
    if(CompGeom.isClockwise(coords))
      throw new InvalidTopoOperationException("Input polygon is clockwise");

    try
    {
      // first, add the edges
      int[] edges = addLinearGeometry(coords, 3);

      // create a list of all faces on the left, and a list for the faces on the right
      IntArrayList aL = new IntArrayList(20), aR = new IntArrayList(20);

      // look at all the faces of all edges, store them in a vector
      for(int i = 0; i < edges.length; i++)
      {
        Edge e = getEdge(edges[i]);
        // A positive id means the edge runs the same way as the counterclockwise input, so its
        // left face lies inside the polygon. A negative id means the edge is reversed, so the
        // sides swap.
        int face = edges[i] > 0 ? e.boundedFaceL : e.boundedFaceR;

        if(!aL.contains(face))
          aL.add(face);

        face = edges[i] > 0 ? e.boundedFaceR : e.boundedFaceL;

        if(!aR.contains(face))
          aR.add(face);
      }

      // find all the faces whose minimum bounding rectangle overlaps the new polygon
      double[][] mbrD = new double[2][2];
      // mbr[0] holds the minimum corner and mbr[1] the maximum. mbrD is laid out as
      // [dimension][min, max].
      Point2DD[] mbr = {new Point2DD(), new Point2DD()};
      ArrayList faces = new ArrayList(40);

      CompGeom.computeMBR(coords, mbr);

      mbrD[0][0] = mbr[0].x;
      mbrD[0][1] = mbr[1].x;
      mbrD[1][0] = mbr[0].y;
      mbrD[1][1] = mbr[1].y;

      Point2DD p = new Point2DD();
      faceRTree.search(mbrD, faces);

      for(int i = 0; i < faces.size(); i++)
      {
        Face f = (Face) faces.get(i);

        // Faces bounded by a new edge are already classified. Any other face is decided by one
        // test point, the midpoint of the first segment of its boundary edge.
        if(!aL.contains(f.id) && !aR.contains(f.id))
        {
          // does the face lie inside of the new polygon?
          Edge e = getEdge(f.boundaryEdge);
          p.x = (e.coords[0].x + e.coords[1].x) / 2.0;
          p.y = (e.coords[0].y + e.coords[1].y) / 2.0;

          if(CompGeom.incPointInPolygon(p, coords, false))
            aL.add(f.id);
        }
      }

      int[] returnFaces = new int[aL.size()];

      for(int i = 0; i < aL.size(); i++)
        returnFaces[i] = aL.getInt(i);

      return returnFaces;
    }
    catch(Exception se)
    {
      throw se;
    }
  } // addPolygonGeometry




  // ***************************** GIVE TO A GEOMETRY ************************************



  /** remove all the nodes that do not have a face containment label. May fail. Returns true if it got some */
  public boolean removeObsoleteNodes() throws TopoEntityNotFoundException
  {
    boolean gotSome = false;
    Iterator it = getNodeIterator();
    // The nodes are copied into an array first, so removeNode runs only after iteration over the
    // node map has finished.
    Node[] nodes = new Node[nodeHashMap.size()];

    for(int i = 0; i < nodes.length; i++)
      nodes[i] = (Node) it.next();

    for(int i = 0; i < nodes.length; i++)
    {
      // Only nodes with no face containment label are candidates for removal.
      if(nodes[i].containFace == 0)
      {
        try
        {
          removeNode(nodes[i].id);
          gotSome = true;
        }
        catch(InvalidTopoOperationException itoe)
        {
          // do nothing, we can't do anything about this failure anyway.
        }
      }
    }

    return gotSome;
  } // removeObsoleteNodes


  /**
   * Add an isolated node to the topology, given a point geometry.
   * Input must be a point geometry (GTYPE 1)
   * @return node ID of the point, whether new or existing, or 0 if none was found.
   *   The method verifies that the node in fact is not coincident with an existing edge vertex,
   *   so it may not return a new node.
   */
  public int addPointGeometry(JGeometry geom) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    if(geom.getType() != JGeometry.GTYPE_POINT) // not a point
      throw new InvalidTopoOperationException("addPointGeometry called with a geometry that is not a point");

    Point2D coord = geom.getJavaPoint();
    // The cast requires getJavaPoint to return a Point2D.Double. Any other Point2D type throws
    // ClassCastException.
    return addPointGeometry(new Point2DD(((Point2D.Double) coord).x,
                                         ((Point2D.Double) coord).y));
  } // addPointGeometry


  /** Add an isolated node using its x, y. */
  public int addPointGeometry(Point2DD coord) throws InvalidTopoOperationException,
         TopoEntityNotFoundException, Exception
  {
    // Snapping happens before every lookup, so all equality tests below compare against the
    // snapped coordinate.
    if(snapGrid)
      snapToGrid(coord);

    try
    {
      int face = getContainingFace(coord);
      // A face id of 0 means the point is not strictly inside any face. It may then sit on a node
      // or an edge.
      if(face != 0) // it's in a face, so just add it
      {
        return addIsolatedNode(face, coord);
      }
      else // it's not inside any face, so it will touch a node, an edge, or a face MBR
      {
        if(areEdgesIndexed && areFacesIndexed)
        {
          // search box degenerated to the point itself
          double[][] mbrD = new double[2][2];
          // The search box collapses to the point itself, so only edges whose boxes contain the
          // point are returned.
          mbrD[0][0] = mbrD[0][1] = coord.x;
          mbrD[1][0] = mbrD[1][1] = coord.y;
          ArrayList aL = new ArrayList(5);

          edgeRTree.search(mbrD, aL);

          for(int i = 0; i < aL.size(); i++)
          {
            Edge e = (Edge) aL.get(i);
            Node n = getNode(e.originNode);

            // Matches are exact equality tests. End nodes are checked before shape points, so an
            // existing node id is returned without adding anything.
            if(coord.equals(n.coord))
              return e.originNode;

            n = getNode(e.endNode);
            if(coord.equals(n.coord))
              return e.endNode;

            // check other the intermediate shape points
            for(int j = 0; j < e.coords.length - 1; j++)
            {
              // Vertex j is tested before segment j, so a point on a shape point is added as a
              // vertex (false) and not as an interior segment point (true). The last vertex is the
              // end node, which was already checked.
              if(coord.equals(e.coords[j]))
                return addNode(e.id, coord, j, false, false);

              if(CompGeom.onLine(coord, e.coords[j], e.coords[j + 1]))
                return addNode(e.id, coord, j, true, false);
            }
          }

          aL.clear();

          // see if the points are equal to any of the island nodes (SLOW!)
          faceRTree.search(mbrD, aL);

          // now check the universal face
          reuseInt.i = UNIVERSE_FACE; // universal face id
          if(faceHashMap.containsKey(reuseInt))
            aL.add(getFace(UNIVERSE_FACE));

          for(int i = 0; i < aL.size(); i++)
          {
            Face f = (Face) aL.get(i);

            for(int j = 0; j < f.islandNodes.length; j++)
            {
              Node n;
              try
              {
                n = getNode(f.islandNodes[j]);
              }
              catch(TopoEntityNotFoundException it)
              {
                // Island node ids that no longer resolve are skipped rather than aborting the
                // search.
                continue;
              }
              if(coord.equals(n.coord))
                return n.id;
            }
          }

          // the point coincides with no node and lies on no edge.
          return 0;
        }
        else
        {
          // Without both indexes no edge or face can be searched, so the point cannot be placed.
          throw new InvalidTopoOperationException("Attempted to add a point geometry without " +
                                                  "edge and face indexes");
        }
      }
    }
    catch(Exception se)
    {
      throw se;
    }
  } // addPointGeometry(Point2DD)


  // ***************************** CHANGE GEOMETRY ************************************

  /**
   * Modifies the linear representation of an edge, allowing isolated nodes and isolated edges
   * to move.
   */
  public void changeEdgeCoords(int edge, Point2DD[] coords)throws InvalidTopoOperationException,
  TopoEntityNotFoundException
  {
    // The edge is changed with two new empty lists and a flag of true.
    changeEdgeCoords(edge, coords, new ArrayList(), new ArrayList(), true);
  } // changeEdgeCoords





            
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
                if ( (fL.id == UNIVERSE_FACE || fR.id == UNIVERSE_FACE)
                        && (! movedNodeListL.isEmpty() || ! movedNodeListR.isEmpty() || ! movedEdgeListL.isEmpty() || ! movedEdgeListR.isEmpty())
                        && ! faceChangedList.contains( getFace(UNIVERSE_FACE) )
                ) {
                    // Face -1 is marked changed here because the lists it is skipped from below
                    // never include it.
                    listAdd( faceChangedList, getFace(UNIVERSE_FACE) );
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
            if (    ! faceAddedList.contains( fL ) && e.boundedFaceL != UNIVERSE_FACE && listAdd( faceChangedList, fL ) ) affectedListFL = 2;
            int affectedListFR = 0;
            if (    ! faceAddedList.contains( fR ) && e.boundedFaceR != UNIVERSE_FACE && listAdd( faceChangedList, fR ) ) affectedListFR = 2;
    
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
                if (face != UNIVERSE_FACE) {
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

  /**
   * Removes a node that is isolated or joins exactly two distinct edges, merging those edges into
   * the start edge. A dangling node, a node on a self-loop, or a node with three or more edges is
   * rejected. Every change is recorded in the changed, added and deleted lists and, when an undo
   * manager is set, as an undoable edit.
   */
  public void removeNode(int nodeID) throws InvalidTopoOperationException, TopoEntityNotFoundException {
    Node n;

    try {
      n = getNode(nodeID);
    } catch (TopoEntityNotFoundException tnf) {
      // Only a missing node becomes an invalid operation; a missing edge, face or node found later
      // still propagates as TopoEntityNotFoundException.
      throw new InvalidTopoOperationException("removeNode called with a node ID that does not exist");
    }
    try {
      // first disallow removing a Node that has a relation to a feature
      if (topoModel != null) {
        try {
          boolean hasFeatures = topoModel.hasRelationsForTopologyPrimitive(nodeID, 1);
          if (hasFeatures) {
            throw new InvalidTopoOperationException("Node ID " + nodeID +  " has assigned feature(s) and cannot be removed");
          }
        } catch (Exception ex) { // in case select fails
          // This catch also rewraps the InvalidTopoOperationException thrown just above, so only
          // its message survives.
          throw new InvalidTopoOperationException(ex.getMessage());
        }
      }

      if (n.startEdge == 0) {  // isolated node
        Face backupF = null;   // need clone for undo of membership change
        Face ff;
        ff = getFace(n.containFace);
        if (um != null) backupF = cloneFace(ff);
        int  affectedList = 0;
        if (!faceChangedList.contains(ff) && !faceAddedList.contains(ff)) {
          listAdd(faceChangedList, ff);
          affectedList = 2;
        }
        ff.trimIslandNodes(nodeID); // consume this isolated node
        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   ff, backupF, affectedList)));
        }
      } else {
        Edge e = getEdge(n.startEdge);
        // The sign of startEdge selects which next pointer walks around this node. Node degree
        // follows from the walk: back to startEdge means one edge, -startEdge means a loop, and
        // two steps back to startEdge means exactly two edges.
        int nextEdge = (n.startEdge > 0) ? e.nextEdgeR : e.nextEdgeL;

        if (nextEdge == n.startEdge) {
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID + " which bounds a single edge");
        }
        if (nextEdge == -n.startEdge) {
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID + " which is in a loop");
        }
        Edge eN = getEdge(nextEdge);
        int nextnextEdge = (nextEdge > 0) ? eN.nextEdgeR : eN.nextEdgeL;
        if (nextnextEdge !=  n.startEdge) {
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeID + " which bounds 3 or more edges");
        }

        // now disallow removing Node that would merge 2 edges with mismatched features
        if (topoModel != null) {
          try {
            boolean hasMismatch = topoModel.edgesHaveMismatchOfFeatures(e.id, eN.id);
            if (hasMismatch) {
              throw new InvalidTopoOperationException("Node ID " + nodeID +  " has mismatched lineal features " +
                                                      "on each side and can't be removed");
            }
          } catch (Exception ex) { // in case select fails
            throw new InvalidTopoOperationException(ex.getMessage());
          }
        }

      int  face = eN.boundedFaceR;
      Face f = getFace(eN.boundedFaceL);
      Face backupF = null;
      if (um != null) backupF = cloneFace(f);
      // eN is about to disappear, so whichever face names it, as boundary edge or island edge,
      // must be repointed to the kept edge with the sign matched to eN's direction.
      if (java.lang.Math.abs(f.boundaryEdge) !=
          java.lang.Math.abs(nextEdge)) {

        for (int i = 0; i < f.islandEdges.length; i++) {
          if (java.lang.Math.abs(f.islandEdges[i]) == java.lang.Math.abs(nextEdge)) {
            int affectedList = 0;
            if (!faceAddedList.contains(f)) {
              if (listAdd(faceChangedList, f)) affectedList = 2;
            }
            f.islandEdges[i] = (nextEdge > 0) ? -n.startEdge : n.startEdge;

            if (um != null) {
              um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                       f, backupF, affectedList)));
            }
            break;
          }
        }
      } else { // removed edge is the boundary edge of f
        int  affectedList = 0;
        if (!faceAddedList.contains(f)) {
          if (listAdd(faceChangedList, f)) affectedList = 2;
        }

        f.boundaryEdge = (nextEdge > 0) ? -n.startEdge : n.startEdge;

        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   f, backupF, affectedList)));
        }
      }

      // The face on the other side gets the opposite sign, since it sees the kept edge reversed.
      if (eN.boundedFaceR != eN.boundedFaceL) { // also update the face on the other side
        f = getFace(eN.boundedFaceR);
        if (um != null) backupF = cloneFace(f);

        if (java.lang.Math.abs(f.boundaryEdge) !=
            java.lang.Math.abs(nextEdge)) {

          for (int i = 0; i < f.islandEdges.length; i++) {
            if (java.lang.Math.abs(f.islandEdges[i]) == java.lang.Math.abs(nextEdge)) {
              int  affectedList = 0;
              if (!faceAddedList.contains(f)) {
                if (listAdd(faceChangedList, f)) affectedList = 2;
              }
              f.islandEdges[i] = (nextEdge > 0) ? n.startEdge : -n.startEdge;

              if (um != null) {
                um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                         f, backupF, affectedList)));
              }
              break;
            }
          }
        } else { // removed edge is the boundary edge of f
          int  affectedList = 0;
          if (!faceAddedList.contains(f)) {
            if (listAdd(faceChangedList, f)) affectedList = 2;
          }

          f.boundaryEdge = (nextEdge > 0) ? n.startEdge : -n.startEdge;

          if (um != null) {
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                     f, backupF, affectedList)));
          }
        }
      }

      // in RTree index, delete 2 edges being merged, later add back the merged one
      Point2DD[] mbr = new Point2DD[2];
      mbr[0] = new Point2DD();
      mbr[1] = new Point2DD();
      double[][] mbrD = new double[2][2];
      // Entries must be removed with the MBR they were stored under, so this runs before e's
      // coordinates and nodes change. Row 0 of mbrD holds the two x values, row 1 the two y
      // values.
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

        // manage start/end nodes: the far node of eN gets the kept edge as startEdge
        Node n1 = null;
        Edge e1 = null, e2 = null;
        Node backupN1 = null;
        Edge backupEdge = null, backupE1 = null, backupE2 = null;
        boolean haveEndEdges = true;
        // Each backup is cloned before its object is mutated so that undo restores the prior
        // state.
        if (um != null) backupEdge = cloneEdge(e);
        if (n.startEdge > 0) { // originNode will be removed
          if (nextEdge > 0) {
            e.originNode = eN.endNode;
            n1 = getNode(eN.endNode);
            if (um != null) backupN1 = cloneNode(n1);
            // The far node of eN now starts at the kept edge, because eN will no longer exist.
            n1.startEdge = n.startEdge;
            // If eN's next edge at its far end is eN itself reversed, no other edge meets there,
            // and the kept edge closes onto itself instead of splicing into e1 and e2.
            if (eN.nextEdgeL == -nextEdge) {
              haveEndEdges = false;
              e.prevEdgeL = -n.startEdge;
              e.nextEdgeR = n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              // Splice the kept edge into the far node's edge ring: e1 takes eN's place after e,
              // and e2 takes eN's place before e.
              e.nextEdgeR = eN.nextEdgeL;
              e1 = getEdge(eN.nextEdgeL);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeL > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeL = eN.prevEdgeR;
              e2 = getEdge(eN.prevEdgeR);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeR > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          } else {
            e.originNode = eN.originNode;
            n1 = getNode(eN.originNode);
            if (um != null) backupN1 = cloneNode(n1);
            n1.startEdge = n.startEdge;
            if (eN.nextEdgeR == -nextEdge) {
              haveEndEdges = false;
              e.prevEdgeL = -n.startEdge;
              e.nextEdgeR = n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              e.nextEdgeR = eN.nextEdgeR;
              e1 = getEdge(eN.nextEdgeR);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeR > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeL = eN.prevEdgeL;
              e2 = getEdge(eN.prevEdgeL);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeL > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          }
        } else {    // endNode is to be removed
          if (nextEdge > 0) {
            e.endNode = eN.endNode;
            n1 = getNode(eN.endNode);
            if (um != null) backupN1 = cloneNode(n1);
            n1.startEdge = n.startEdge;
            if (eN.nextEdgeL == -nextEdge) {
              haveEndEdges = false;
              e.nextEdgeL = n.startEdge;
              e.prevEdgeR = -n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              e.nextEdgeL = eN.nextEdgeL;
              e1 = getEdge(eN.nextEdgeL);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeL > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeR = eN.prevEdgeR;
              e2 = getEdge(eN.prevEdgeR);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeR > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          } else {
            e.endNode = eN.originNode;
            n1 = getNode(eN.originNode);
            if (um != null) backupN1 = cloneNode(n1);
            n1.startEdge = n.startEdge;
            if (eN.nextEdgeR == -nextEdge) {
              haveEndEdges = false;
              e.nextEdgeL = n.startEdge;
              e.prevEdgeR = -n.startEdge;
            } else {    // have 2 e1,e2 to tweak
              e.nextEdgeL = eN.nextEdgeR;
              e1 = getEdge(eN.nextEdgeR);
              if (um != null) backupE1 = cloneEdge(e1);
              if (eN.nextEdgeR > 0) e1.prevEdgeL = -n.startEdge;
              else               e1.prevEdgeR = -n.startEdge;
              e.prevEdgeR = eN.prevEdgeL;
              e2 = getEdge(eN.prevEdgeL);
              if (um != null) backupE2 = cloneEdge(e2);
              if (eN.prevEdgeL > 0) e2.nextEdgeL = n.startEdge;
              else                 e2.nextEdgeR = n.startEdge;
            }
          }
        }

        int  affectedListN1 = 0;
        // An entity created in this session stays only in the added list; otherwise it is marked
        // changed. 2 tells undo that this call put it in the changed list, and 0 that it was
        // already listed.
        if (!nodeAddedList.contains(n1)) {
          if (listAdd(nodeChangedList, n1)) affectedListN1 = 2;
        }
        if (um != null && backupN1 != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   n1, backupN1, affectedListN1)));
        }

        int  affectedListE1 = 0, affectedListE2 = 0;
        if (haveEndEdges) {
          if (!edgeAddedList.contains(e1)) {
            if (listAdd(edgeChangedList, e1)) affectedListE1 = 2;
          }
          if (!edgeAddedList.contains(e2)) {
            if (listAdd(edgeChangedList, e2)) affectedListE2 = 2;
          }
        }
        if (um != null) {
          if (backupE1 != null) {
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                     e1, backupE1, affectedListE1)));
          }
          if (backupE2 != null) {
            um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                     e2, backupE2, affectedListE2)));
          }
        }


        // merge the coordinates of eN into e, sharing the removed node's point once
        Point2DD[] oldCoords = e.coords;
        // The removed node's point is shared by both edges, so it is kept once. For example, e
        // with 3 points and eN with 4 gives 6 points.
        e.coords = new Point2DD[oldCoords.length + eN.coords.length -1];
        // The removed node is at e's start, so eN's points come first, reversed when eN is
        // traversed from the node outward. e's own first point, the shared one, is skipped.
        if (n.startEdge > 0) {   // eN coords come first
          for (int i=1, k=eN.coords.length; i< oldCoords.length; i++,k++)  // keep the rest of e
            e.coords[k] = oldCoords[i];
          if (nextEdge > 0) {
            for (int j = eN.coords.length - 1, k = 0; j >= 0; j--,k++)
              e.coords[k] = eN.coords[j];
          } else {
            for (int j = 0, k = 0; j < eN.coords.length; j++,k++)
              e.coords[k] = eN.coords[j];
          }
        } else {    // eN coords come after the old coords
          // The removed node is at e's end, so e's last point is dropped and eN's points follow,
          // each reversed as needed so that the shared point leads.
          for (int i=0,k=0; i< oldCoords.length-1; i++,k++)
            e.coords[k] = oldCoords[i];
          if (nextEdge > 0) {
            for (int j = 0, k = oldCoords.length-1; j < eN.coords.length; j++,k++)
              e.coords[k] = eN.coords[j];
          } else {
            for (int j = eN.coords.length-1, k = oldCoords.length-1; j >= 0; j--,k++)
              e.coords[k] = eN.coords[j];
          }
        }

        // put back new kept arc
        if (areEdgesIndexed) {
          e.computeMBR(mbr);
          mbrD[0][0] = mbr[0].x;
          mbrD[0][1] = mbr[1].x;
          mbrD[1][0] = mbr[0].y;
          mbrD[1][1] = mbr[1].y;
          edgeRTree.addEntry(mbrD, e);
        }

        int  affectedListE = 0;
        if (!edgeAddedList.contains(e)) {
          if (listAdd(edgeChangedList, e)) affectedListE = 2;
        }
        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(3,
                                                                                   e, backupEdge, affectedListE)));
        }


        // remove arc
        int  removedFromList = 0;
        // An edge added in this session is just forgotten; otherwise it moves to the deleted list.
        // removedFromList records 1 for the added list and 2 for the changed list so undo can
        // restore it to the same list.
        if (edgeAddedList.remove(eN)) removedFromList = 1;
        else {
          if (edgeChangedList.remove(eN)) removedFromList = 2;
          listAdd(edgeDeletedList, eN);
        }
        // The maps are keyed by Int; one reused instance serves as the lookup key.
        reuseInt.i = java.lang.Math.abs(nextEdge);
        edgeHashMap.remove(reuseInt);

        if (um != null) {
          um.undoableEditHappened(new UndoableEditEvent(this, new TopoUndoableEdit(2,
                                                                                   null, eN, removedFromList)));
        }

        if (topoModel != null) {
          // Runs only after eN is out of the edge map and e holds the merged geometry.
          topoModel.updateTopoRelation(eN.id, 2, "D", e.id);
        }
      }

      // now remove node
      int  removedFromList = 0;
      // As with edges, a node added in this session is only dropped from the added list and is
      // never recorded as deleted.
      if (nodeAddedList.contains(n)) {
        nodeAddedList.remove(n);
        removedFromList = 1;
      } else {
        if (nodeChangedList.remove(n)) removedFromList = 2;
        listAdd(nodeDeletedList, n);
      }
      // The node is removed from the map last, after every edge and face that pointed at it has
      // been repointed.
      reuseInt.i = nodeID;
      nodeHashMap.remove(reuseInt);

      if (um != null) {
        um.undoableEditHappened(new UndoableEditEvent(this,
                                new TopoUndoableEdit(2, null, n, removedFromList)));
      }
    } catch (TopoEntityNotFoundException se) {
      throw se;
    }
  }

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
          for (int i = -1; i < fK.islandEdges.length; i++)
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

  /**
    * validate current topology cache
    *
    */
  public boolean validateCache()
    throws TopoValidationException, TopoEntityNotFoundException, Exception
  {
    return validateCache(1);
  }

  public boolean validateCache(int level)
    throws TopoValidationException, TopoEntityNotFoundException, Exception
  {
    //  check all edges, nodes, faces, for proper linkage

    if (level < 0 || level > 1)
      throw new TopoValidationException("Validation called with unsupported level param");
    int i, f;
    // Each edge can be walked at most twice over all face traces, once per side, so a single trace
    // longer than twice the edge count can only be a pointer loop.
    int maxEdges = 2*getCacheEdgeCount();
    Edge e;
    Node n;
    Face face;

    double[][] mbrD = new double[2][2];

    //  universe face (-1) is not traced

    isValid0 = false;
    try
    {
      Face fe = getFace(UNIVERSE_FACE);
      if (!this.edgeHashMap.values().isEmpty() && fe.islandEdges.length == 0)
        throw new TopoValidationException(" Topology contains edges and external face island edge list is empty");
    }
    catch (TopoEntityNotFoundException tenfe)
    {
      throw new TopoValidationException
        ("Whole topology in cache contains no universe face");
    }
    Iterator it = getEdgeIterator();
    while (it.hasNext())
    {
      e = (Edge) it.next();
      e.traceCount = 0;
    }
    it = getFaceIterator();
    ArrayList aL = new ArrayList(20);
    ArrayList aL2 = new ArrayList(20);
    ArrayList sameFaceEdgeL = new ArrayList(10);
    double area = 0.0;
    double edgeArea = 0.0;
    Point2DD offset = new Point2DD();
    while (it.hasNext())
    {
      face = (Face) it.next();
      n = null;
      f = face.id;
      aL2.clear();
      sameFaceEdgeL.clear();
      area = 0.0;
      if (f == -1)
        continue;

      //  cycle through all boundary edges to validate traces
      //  test for island edge inside outer boundary
      //  test for island node inside outer boundary

      for (i = -1; i < face.islandEdges.length; i++)
      {
        int edge, edgeS;
        // Index -1 stands for the outer boundary and indexes from 0 for the island lists, so the
        // outer ring is always traced first and its start edge anchors the area sum.
        edge = edgeS = (i < 0 ? face.boundaryEdge : face.islandEdges[i]);
        e = getEdge(edge);
        if (level != 0)
        {
          if ( i >= 0)
          {
            n = getNode(e.originNode);
            if (!pointInFace(n.coord, face, true))
              throw new TopoValidationException
                ("Island edge " + edge + " of face " + f +
                 " is not inside face outer polygon");
          }

        }
        // An id of 0 means there is no boundary to trace.
        if (edgeS == 0)
        {
          continue;
        }
        int edgeCount = 0;
        do
        {
          if ( (f != -1) && (i >= 0) && (Math.abs(edge) == Math.abs(face.boundaryEdge)))
            throw new TopoValidationException
              ("An island of face "+f+" has an edge coincident with outer boundary");

          // Counts how many times each edge is walked over all face traces; this is checked after
          // the loop over faces.
          e.traceCount++;
          aL2.add(e);
          // An edge with this face on both sides should be walked twice in the same trace, once in
          // each direction. Toggling its membership leaves it in the list only if it was walked an
          // odd number of times, which is reported after all traces.
          if (e.boundedFaceL == e.boundedFaceR)
          {
            if (sameFaceEdgeL.contains(e))
              sameFaceEdgeL.remove(e);
            else
              sameFaceEdgeL.add(e);
          }
          // A closed edge, with the same node at both ends, needs at least 4 coordinates to
          // enclose anything; an open edge needs at least its two end points.
          if (e.coords.length < (e.originNode == e.endNode ? 4 : 2))
            throw new TopoValidationException
              ("Edge " + edge + " has less than the required number of coordinates");
          // A positive id means the edge is walked along its left side, and a negative id along
          // its right side, so the face being traced must be the face on that side.
          if (f != (edge > 0 ? e.boundedFaceL : e.boundedFaceR))
            throw new TopoValidationException
              ("Boundary edge " + edge + " of face " + f + " does not point to face");
          int edgeN = (edge > 0 ? e.nextEdgeL : e.nextEdgeR);
          Edge eN = getEdge(edgeN);
          int nodeT = (edge > 0 ? e.endNode : e.originNode);
          // The node where this edge ends in the walking direction must be where the next edge
          // starts in its own walking direction.
          if (nodeT != (edgeN > 0 ? eN.originNode : eN.endNode))
            throw new TopoValidationException
              ("Consecutive boundary edges " + edge + " and " + edgeN +
               " of face " + f + " don't meet at common node");
          if (edge != (edgeN > 0 ? eN.prevEdgeL : eN.prevEdgeR))
            throw new TopoValidationException
              ("Boundary edge " + edgeN + " of face " + f + " doesn't point back to predecessor");
          // Signed area is summed only for the outer boundary, relative to the first coordinate of
          // the start edge. The sign is flipped for edges walked backwards, and a negative total
          // means the ring runs in the wrong sense.
          if (i < 0)
          {
            if (edge == edgeS)
            {
              offset.x = e.coords[0].x;
              offset.y = e.coords[0].y;
            }
            edgeArea = e.subtendedArea(offset);
            area += (edge > 0 ? edgeArea : -edgeArea);
          }
          edge = edgeN;
          e = eN;
          edgeCount++;
          if (edgeCount > maxEdges)
          {
            throw new TopoValidationException
              ("The boundary trace of face " + f + " is in an endless loop");
          }
        }
        while (edge != edgeS);
        if (i < 0 && area < 0.0)
        {
          throw new TopoValidationException
            ("External boundary of face " + f + " is traced in wrong sense");
        }
      }

      if (!sameFaceEdgeL.isEmpty())
        throw new TopoValidationException
          ("An edge on the non-doubly traced outer/inner boundary of face " + face.id +
           " points to the face on both sides");
      for (i = 0; i < face.islandNodes.length; i++)
      {
        n = getNode(face.islandNodes[i]);
        if (n.containFace != f)
          throw new TopoValidationException
            ("Island node " + face.islandNodes[i] + " does not point to face " + f +
             " that supposedly contains it");
        if (level != 0)
        {
          if (f != -1)
          {
            if (!pointInFace(n.coord, face, false))
              throw new TopoValidationException
                ("Island node " + face.islandNodes[i] + " is not inside face " + f +
                 " that supposedly contains it");
          }
        }
      }
      // Any edge inside the face MBR that names this face on either side must have been reached by
      // the traces above, otherwise part of the boundary is cut off from the face's lists.
      if (f != -1)
      {
        mbrD[0][0] = face.mbr[0].x;
        mbrD[0][1] = face.mbr[1].x;
        mbrD[1][0] = face.mbr[0].y;
        mbrD[1][1] = face.mbr[1].y;
        aL.clear();
        edgeRTree.search(mbrD, aL);
        Iterator itER = aL.iterator();
        while (itER.hasNext())
        {                                //  every edge in mbr of face
          e = (Edge) itER.next();
          if ( (e.boundedFaceL == f) || (e.boundedFaceR == f))
          {                          //  linked to face
            boolean match = false;
            match = aL2.contains(e);
            if (!match)
              throw new TopoValidationException
                ("A portion of the boundary of face ID " + f +
                 " is unreachable" + " from the face boundary edge or island list");
          }
        }
      }
    }

    //  Multiple boundary validation

    it = getEdgeIterator();
    Point2DD[] eMBR = {new Point2DD(), new Point2DD()};
    while (it.hasNext())
    {
      e = (Edge) it.next();
      // An edge with the universe face on both sides lies on no traced ring.
      if (e.boundedFaceL == UNIVERSE_FACE && e.boundedFaceR == UNIVERSE_FACE)
        continue;
      if (e.traceCount < 1)
      {
        throw new TopoValidationException
          ("Edge " + e.id + " is not on the boundary of one or two of the faces it links");
      }
      if (e.boundedFaceL == UNIVERSE_FACE || e.boundedFaceR == UNIVERSE_FACE)
      {
        if (e.traceCount != 1)
        {
          throw new TopoValidationException
            ("Edge " + e.id + " links a face but is not on its boundary");
        }
        else
          continue;
      }
      if (e.traceCount < 2)
      {
        throw new TopoValidationException
          ("Edge " + e.id + " is not on the boundary of one or two of the faces it links");
      }
    }
    // The level-0 flag is set only after every linkage check has passed; it is cleared at the
    // start so a throw leaves it false.
    isValid0 = true;

    //  shell validation

    if (level != 0)
    {
      isValid1 = false;
      it = getEdgeIterator();
      while (it.hasNext())
      {
        Point2DD[] mbr = new Point2DD[2];
        mbr[0] = new Point2DD();
        mbr[1] = new Point2DD();
        RTree rtS = null;
        e = (Edge) it.next();
        int edge = e.id;
        n = getNode(e.originNode);
        if (n.coord.x != e.coords[0].x || n.coord.y != e.coords[0].y)
          throw new TopoValidationException
            ("Edge " + edge + " first coordinate does not match coord. of origin node");
        n = getNode(e.endNode);
        if ( (n.coord.x != e.coords[e.coords.length-1].x) ||
             (n.coord.y != e.coords[e.coords.length-1].y) )
          throw new TopoValidationException
            ("Edge " + edge + " last coordinate does not match coord. of end node");
        boolean haveSegRTree = false;
        // A segment R-tree is built only when the edge has more than one segment, to speed up the
        // self-intersection and edge-intersection tests.
        if (e.coords.length > 2)
        {
          haveSegRTree = true;
          rtS = new RTree(2, 4, 1);
          double mbhs[][][] = new double[e.coords.length-1][2][2];
          Object[] o = new Object[e.coords.length-1];
          for (i = 0; i < e.coords.length-1; i++)
          {
            mbhs[i][0][0] = Math.min(e.coords[i].x, e.coords[i+1].x);
            mbhs[i][0][1] = Math.max(e.coords[i].x, e.coords[i+1].x);
            mbhs[i][1][0] = Math.min(e.coords[i].y, e.coords[i+1].y);
            mbhs[i][1][1] = Math.max(e.coords[i].y, e.coords[i+1].y);
            // The payload of each R-tree entry is the segment index within the edge.
            o[i] = new Integer(i);
          }
          rtS.packTree(mbhs, o);
        }
        //  Check for coordinate string self-intersection
        if (haveSegRTree)
        {
          if (CompGeom.lineStringSelfIntersects(e.coords,
              e.originNode == e.endNode, rtS))
          {
            throw new TopoValidationException
              ("Edge " + edge + " self-intersects");
          }
        }
        else if (CompGeom.lineStringSelfIntersects(e.coords,
                 e.originNode == e.endNode))
        {
          throw new TopoValidationException
            ("Edge " + edge + " self-intersects");
        }
        e.computeMBR(mbr);
        mbrD[0][0] = mbr[0].x;
        mbrD[0][1] = mbr[1].x;
        mbrD[1][0] = mbr[0].y;
        mbrD[1][1] = mbr[1].y;
        if (!areEdgesIndexed)
          throw new TopoValidationException
            ("Level 1 validation cannot be performed without edge RTree");
        aL.clear();
        //  check for intersection against edges whose MBR overlaps
        if (edgeRTree.search(mbrD, aL))
        {
          for (i = -1; ++i < aL.size(); )
          {
            Edge eR = (Edge) aL.get(i);
            // Each edge is tested only against candidates with no more coordinates, so the longer
            // edge of a pair drives the test with its own segment tree.
            if (eR == e || eR.coords.length > e.coords.length)
              continue;
            String chkNodes = e.checkNodes(eR);
            if (chkNodes != null)
              throw new TopoValidationException
                ("Edge " + edge + " Nodes conflict with another Node " + chkNodes);
            // For edges of equal length only the pair with the lower candidate id is tested, so
            // each pair is checked once.
            if ( (eR.coords.length == e.coords.length &&
                  eR.id > e.id) )
              continue;

            if (haveSegRTree)
            {
              if (e.intersects(eR, true, rtS))
              {
                throw new TopoValidationException
                  ("Edge " + edge + " coordinate string has an intersection with another edge");
              }
            }
            else if (e.intersects(eR, true))
            {
              throw new TopoValidationException
                ("Edge " + edge + " coordinate string has an intersection with another edge");
            }
          }
        }
      }
      it = getNodeIterator();
      Point2DD[] sPts = new Point2DD[3];
      for (i = 0; i < 3; i++)
        sPts[i] = new Point2DD();
      boolean isIsoOverlap = false;
      while (it.hasNext())
      {
        n = (Node) it.next();
        int[] star;
        // A nonzero containing face marks an isolated node, which must not touch any edge and must
        // appear in that face's isolated node list.
        if (n.containFace != 0)
        {
          mbrD[0][0] = n.coord.x;
          mbrD[0][1] = n.coord.x;
          mbrD[1][0] = n.coord.y;
          mbrD[1][1] = n.coord.y;
          aL.clear();
          if (edgeRTree.search(mbrD, aL))
          {                   //  search for node coord intersection with edge coords
            for (i = -1; ++i < aL.size(); )
            {
              e = (Edge) aL.get(i);
              for (int j = -1; ++j < e.coords.length-1; )
              {
                if(n.coord.equals(e.coords[j]) || CompGeom.onLine(n.coord,e.coords[j],e.coords[j+1]))
                {
                  isIsoOverlap = true;
                  break;
                }
              }
              // The segment loop above stops before the last coordinate, so the end point is
              // tested separately.
              if(isIsoOverlap || n.coord.equals(e.coords[e.coords.length-1]))
                throw new TopoValidationException
                ("Isolated node ID " + n.id +
                 " lies on edge ID " + e.id);
            }
          }
          f = n.containFace;
          Face tmpFace = getFace(n.containFace);
          boolean linked = false;
          // Coordinates are compared only with list entries before this node, since the loop stops
          // on its own entry. Each pair is still checked once, when the later node is processed.
          for(int j = 0;j<tmpFace.islandNodes.length;j++)
          {
            if ( n.id != tmpFace.islandNodes[j])
            {
              Node tmp = getNode(tmpFace.islandNodes[j]);
              if ( n.getCoord().equals(tmp.getCoord()))
                throw new TopoValidationException
                ("Duplicate Isolated nodes " + n.id +
                 " and  " + tmp.id);
            }
            if (n.id == tmpFace.islandNodes[j])
            {
              linked = true;
              break;
            }
          }
          if (!linked)
            throw new TopoValidationException
              ("Isolated node ID " + n.id +
               " is not on iso node list of face " + tmpFace.id);
          continue;
        }
        if (n.startEdge == 0)
        {
          throw new TopoValidationException
            ("Node ID " + n.id +
             " does not point to a containing face or an edge");
        }
        e = getEdge(n.startEdge);
        // A positive start edge must leave from this node as its origin, and a negative one must
        // arrive here as its end node.
        if (n.startEdge > 0 && e.originNode != n.id ||
            n.startEdge < 0 && e.endNode != n.id)
        {
          throw new TopoValidationException
            ("Start edge ID " + n.startEdge + " of node ID " + n.id + " has wrong sense");
        }
        star = getNodeStar(n.id);
        if (star == null)
        {
          throw new TopoValidationException
            ("There is corruption of next edge L/R pointers at node " +
             n.id);
        }
        // With two or fewer edges at a node any cyclic order is geometrically possible, so the
        // sector test needs at least three.
        if (star.length > 2)
        {
          sPts[1].x = n.coord.x;
          sPts[1].y = n.coord.y;
          for (i = -1; ++i < star.length; )
          {
            // Previous index wraps to the end; for a star of 4 edges, i = 0 gives 3.
            int ip1 = i-1;
            ip1 = (ip1 < 0 ? star.length-1 : ip1);
            Edge e1 = getEdge(star[ip1]);
            int ip2 = (i+1)%star.length;
            Edge e2 = getEdge(star[ip2]);
            e = getEdge(star[i]);
            // The neighbour point along an edge is coords[1] when the edge leaves the node, and
            // the second-to-last coordinate when it arrives.
            if ( (star[ip1] > 0) )
            {
              sPts[0].x = e1.coords[1].x;
              sPts[0].y = e1.coords[1].y;
            }
            else
            {
              sPts[0].x = e1.coords[e1.coords.length-2].x;
              sPts[0].y = e1.coords[e1.coords.length-2].y;
            }
            if ( (star[ip2] > 0) )
            {
              sPts[2].x = e2.coords[1].x;
              sPts[2].y = e2.coords[1].y;
            }
            else
            {
              sPts[2].x = e2.coords[e2.coords.length-2].x;
              sPts[2].y = e2.coords[e2.coords.length-2].y;
            }

            // The middle edge's first segment must lie in the sector between its two neighbours,
            // so that the pointer order matches the angular order around the node.
            if (!CompGeom.inSector( star[i] > 0 ? e.coords[1] : e.coords[e.coords.length-2],
                sPts))
            {
              throw new TopoValidationException
                ("Logical ordering of node star at node " + n.id + " does not" +
                 " match geometric ordering");
            }
          }
        }
      }
      isValid1 = true;
    }
    return true;

  }

  /**
   * returns the id of the face containing the input point (0 for isolated node and -1 universe)
   * @param p this parameter gives the point
   */

  public int getContainingFace(Point2DD p)
    throws TopoEntityNotFoundException, Exception
  {
    return getContainingFace(p,false);
  }

  /**
   * returns the id of the face containing the input point (0 for isolated node and -1 universe)
   * @param p this parameter gives the point
   * @param allow_iso_coincidence if true returns the ID of the isolated node / face
   * in preference to the raw outer and inner boundaries
   */

  public int getContainingFace(Point2DD p,
                               boolean allow_iso_coincidence)
    throws TopoEntityNotFoundException, Exception
  {
    boolean srch_RT = (areEdgesIndexed || areFacesIndexed);

    //  return 0 for lying on boundary
    //  return -1 for not in any face

    Face face=null;
    Edge e=null;
    Node n=null;

    int i, j;
    Iterator it=null;
    double[][] srchMBR=null;
    ArrayList list = null;
    if (srch_RT)
    {
      srchMBR = new double[][]{{p.x, p.x}, {p.y, p.y}};
      list = new ArrayList(8);
    }
    // Edges are tested before faces, so a point on any edge or node returns 0 before a face
    // containment test is tried.
    if (areEdgesIndexed)
    {
      edgeRTree.search(srchMBR, list);
      it = list.iterator();
    }
    else
      it = getEdgeIterator();
    while (it.hasNext())
    {
      e = (Edge) it.next();
      for (i = 0; i < e.coords.length-1; i++)
        if (p.equals(e.coords[i]) || CompGeom.onLine(p,e.coords[i],e.coords[i+1]))
        {
          if (allow_iso_coincidence)
          {
            // An edge with the same face on both sides lies inside that face, so with coincidence
            // allowed the face itself is returned instead of 0.
            if (e.boundedFaceL == e.boundedFaceR)
            {
              return(e.boundedFaceL);
            }
          }
          return (0);
        }
      if (p.equals(e.coords[e.coords.length-1]))
      {
        if (allow_iso_coincidence)
        {
          if (e.boundedFaceL == e.boundedFaceR)
          {
            return(e.boundedFaceL);
          }
        }
        return (0);
      }
    }

    if (areFacesIndexed)
    {
      list.clear();
      faceRTree.search(srchMBR, list);
      // The universe face is added to the candidates whenever it is cached, so its isolated nodes
      // are still compared. reuseInt serves as the lookup key without a new allocation.
      reuseInt.i = UNIVERSE_FACE;  //  universe face is still present in cache
      if (faceHashMap.containsKey(reuseInt))
      {
        list.add(getFace(UNIVERSE_FACE));
      }
      it = list.iterator();
    }
    else
      it = getFaceIterator();
    while (it.hasNext())
    {
      face = (Face) it.next();
      for (j = 0; j < face.islandNodes.length; j++)
      {
        try
        {
          n = getNode(face.islandNodes[j]);
        } catch (TopoEntityNotFoundException tn) {
          continue;
        }
        if (p.equals(n.coord))
        {
          if (!allow_iso_coincidence)
          {
            return (0);
          }
          return(n.containFace);
        }
      }
      // The universe face is never tested geometrically; -1 is the fallback when no bounded face
      // contains the point.
      if (face.id != UNIVERSE_FACE && pointInFace(p,face,false))
        return(face.id);
    }
    return (-1);
  }

  /**
    *  get the degree of the node (counting boundary twice for islands
    */
  public int getNodeStarCount(int nodeID)
    throws TopoEntityNotFoundException
  {
    int count = 0;
    Node n = getNode(nodeID);
    count = 0;
    int edge = n.startEdge;
    if (edge == 0)
    {
      return(0);
    }
    do
    {
      count++;
      Edge e = getEdge(edge);
      // Around a node, a positive (outgoing) edge continues via its right-next pointer and a
      // negative one via its left-next. An edge with both ends at this node is counted twice.
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
    } while (edge != n.startEdge);
    return(count);
  }

  /**
    *  get the signed edge ids around the node (null if the edge pointers loop)
    */
  public int[] getNodeStar(int nodeID)
    throws TopoEntityNotFoundException
  {
    int count = 0;
    Node n = getNode(nodeID);
    count = 0;
    int edge = n.startEdge;
    if (edge == 0)
    {
      return(new int[0]);
    }
    while (true)
    {
      // More than 200 steps is treated as looping pointers, and null is returned; validateCache
      // reports this as corruption.
      if (++count > 200)
        return (null);
      Edge e = getEdge(edge);
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
      if (edge == n.startEdge)
        break;
    };
    // The first pass ends back at the start edge, so the second pass fills the array in the same
    // order from there.
    int[] star = new int[count];
    count = 0;
    do
    {
      Edge e = getEdge(edge);
      star[count++] = edge;
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
    } while (edge != n.startEdge);
    return(star);
  }
  /**
    *  get the face ids around the node (null if the edge pointers loop)
    */
  public int[] getNodeFaceStar(int nodeID)
    throws TopoEntityNotFoundException
  {
    int count = 0;
    Node n = getNode(nodeID);
    count = 0;
    int edge = n.startEdge;
    if (edge == 0)
    {
      // An isolated node has no edges; its only face is the one containing it.
      int[] ii = {n.containFace};
      return(ii);
    }
    while (true)
    {
      if (++count > 200)
        return (null);
      Edge e = getEdge(edge);
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
      if (edge == n.startEdge)
        break;
    };
    int[] star = new int[count];
    count = 0;
    do
    {
      Edge e = getEdge(edge);

      // The face after an outgoing edge in this rotation is on its right side, and after an
      // incoming edge on its left side.
      star[count++] = (edge > 0 ? e.boundedFaceR : e.boundedFaceL);
      edge = (edge > 0 ? e.nextEdgeR : e.nextEdgeL);
    } while (edge != n.startEdge);
    return(star);
  }

  private boolean listAdd(HashSet iL, Object o)
  {
    // Any addition makes both validation flags false, so a new validation is required.
    isValid0 = isValid1 = false;
    return(iL.add(o));
  }

  /**
   *  finds face a point lies inside at a node, plus sequence of edges
   *  from edge[0] incident to node to point
   *
   */
  private int faceInto(Node n, Point2DD p, int[] edgeSeq)
    throws TopoEntityNotFoundException
  {
      //edgeSeq is an int[2]

      Point2DD[] sectorPoints = new Point2DD[3];

      //  assumes p is legitimate point
      if (n.startEdge == 0)
      {
        // An isolated node has no incident edges, so both sequence entries are 0 and its
        // containing face is returned.
        edgeSeq[0] = edgeSeq[1] = 0;
        return(n.containFace);
      }
      edgeSeq[0] = n.startEdge;
      Edge e0 = getEdge(edgeSeq[0]);
      edgeSeq[1] = ( edgeSeq[0] > 0  ? e0.nextEdgeR : e0.nextEdgeL);

      // A single edge that is its own successor at the node has the same face on both sides.
      if (edgeSeq[0] == edgeSeq[1]) return(e0.boundedFaceL);
      Edge e1 = getEdge(edgeSeq[1]);

      sectorPoints[1] = n.coord;
      while (true)
      {
        sectorPoints[0] = (edgeSeq[0] < 0 ?
                         e0.coords[e0.coords.length-2] : e0.coords[1]);
        sectorPoints[2] = (edgeSeq[1] < 0 ?
                         e1.coords[e1.coords.length-2] : e1.coords[1]);
        if (CompGeom.inSector(p, sectorPoints))
          break;
        edgeSeq[0] = edgeSeq[1];
        e0 = e1;
        edgeSeq[1] = ( edgeSeq[0] > 0 ? e0.nextEdgeR : e0.nextEdgeL);

        e1 = getEdge(edgeSeq[1]);

        // The loop stops after a full rotation even if no sector matched, and then returns the
        // face of the last sector tried.
        if (edgeSeq[0] == n.startEdge) break;
      };
      // The face between edgeSeq[0] and the next edge is on the left of an incoming edge and on
      // the right of an outgoing one.
      return(edgeSeq[0] < 0 ? e0.boundedFaceL : e0.boundedFaceR);
  }

    // True if the point lies inside the face; with outerOnly the islands are ignored.
    // Face -1 is the unbounded face.
    private boolean pointInFace(Point2DD p, Face f, boolean outerOnly) throws TopoEntityNotFoundException, Exception{
        // Face -1 is the unbounded face. With outerOnly it contains every point; otherwise a point
        // is in it only when getContainingFace finds no other face for it.
        if(f.id==UNIVERSE_FACE) {
            if(outerOnly) {
                return true;
            } else {
                if(getContainingFace(p)==UNIVERSE_FACE) {
                    return true;
                } else {
                    return false;
                }
            }
        }
 
        else
        {    
            // A cheap MBR test first rejects most points before any ring is walked.
            if(!CompGeom.pointInMBR(p,f.mbr))
                return false;

            boolean in=false;

            // Index -1 stands for the outer boundary ring, and 0..n-1 for the island rings. An
            // upperLimit of 0 walks the outer ring only.
            final int upperLimit=outerOnly?0:f.islandEdges.length;

            for(int i=-1; i<upperLimit; i++)
            {
               Edge e;

               // The inside flag is carried through every edge of every ring, so the island rings
               // can flip the result the outer ring produced.
               final int edge=i<0?f.boundaryEdge:f.islandEdges[i];

               int edgeT=edge;
               do
               {
                   e=getEdge(edgeT);
                   in=CompGeom.incPointInPolygon(p,e.coords,in);

                   // The sign of an edge id gives the walk direction: a positive id follows
                   // nextEdgeL and a negative one follows nextEdgeR. The walk stops only on
                   // getting back to the starting signed id.
                   edgeT=edgeT>0?e.nextEdgeL:e.nextEdgeR;

               } while(edgeT!=edge);
            }
            return in;
        }
    }

    public int getSrid(){ return srid; }
    public void setSrid(int id){ srid = id; }
    
    /**
     * With a topology model, the model supplies the id and the local counter is not advanced.
     * Without one, the current value is returned and then bumped, e.g. 5 is returned and the
     * counter becomes 6. Either way, an empty Edge is registered under the id before it is
     * returned.
     */
    private int newEdgeID() throws TopoEntityNotFoundException
    {
        if(topoModel!=null){
            try {
                nextEdgeID = topoModel.getNextEdgeID();
            } catch(Exception ex){
                throw new TopoEntityNotFoundException("Unable to get next edge ID from topology model. "+ex.getMessage());
            }
        }
        Edge e=new Edge(nextEdgeID);     
        edgeHashMap.put(new Int(nextEdgeID), e);
      
        if(topoModel==null)
            return nextEdgeID++;
        else
            return nextEdgeID;
    }
    
    /**
     * Same id rules as newEdgeID, applied to faces.
     */
    private int newFaceID() throws TopoEntityNotFoundException
    {
        if(topoModel!=null){
            try {
                nextFaceID = topoModel.getNextFaceID();
            } catch(Exception ex){
                throw new TopoEntityNotFoundException("Unable to get next face ID from topology model. "+ex.getMessage());
            }
        }
        Face f=new Face(nextFaceID);
        faceHashMap.put(new Int(nextFaceID), f);
        
        if(topoModel==null)
            return nextFaceID++;
        else
            return nextFaceID;
    }

    /**
     * Same id rules as newEdgeID, applied to nodes.
     */
    private int newNodeID() throws TopoEntityNotFoundException
    {
        if(topoModel!=null){
            try {
                nextNodeID = topoModel.getNextNodeID();
            } catch(Exception ex){
                throw new TopoEntityNotFoundException("Unable to get next node ID from topology model. "+ex.getMessage());
            }
        }
        Node n=new Node(nextNodeID);
        nodeHashMap.put(new Int(nextNodeID), n);
        
        if(topoModel==null)
            return nextNodeID++;
        else
            return nextNodeID;
    }

    /************** Support for data structure initialisation **********************/

    public void insertNode(int id, int startEdge, int containFace, Point2DD coord) throws Exception {
        try{
            if(getNode(id)!=null)
                throw new Exception("Node ["+id+"] already exists.");
        }catch(TopoEntityNotFoundException ex){
        }
        if(coord == null){
            throw new Exception("Unable to insert node with null coordinate.");
        }
        Node n=new Node(id);
        n.startEdge=startEdge;
        n.containFace=containFace;
        n.coord=coord;
        nodeHashMap.put(new Int(id), n);
    }

    public void insertEdge(int id, int originNode, int endNode, int boundedFaceL, int boundedFaceR, int nextEdgeL, int prevEdgeL, int nextEdgeR, int prevEdgeR, Point2DD[] coords, boolean updateIndexTree) throws Exception {
        try{
            if(getEdge(id)!=null)
                throw new Exception("Edge ["+id+"] already exists.");
        }catch(TopoEntityNotFoundException ex){
        }
        if(coords == null || coords.length<1){
            throw new Exception("Invalid edge coordinates.");
        }
        Edge e=new Edge(id);
        e.originNode=originNode;
        e.endNode=endNode;
        e.boundedFaceL=boundedFaceL;
        e.boundedFaceR=boundedFaceR;
        e.nextEdgeL=nextEdgeL;
        e.prevEdgeL=prevEdgeL;
        e.nextEdgeR=nextEdgeR;
        e.prevEdgeR=prevEdgeR;
        e.coords=coords;

        // The edge goes into the R-tree only when edge indexing is on and the caller asks for it.
        // Otherwise only the hash map sees it.
        if(areEdgesIndexed && updateIndexTree) {
            Point2DD[] mbr = new Point2DD[]{new Point2DD(),new Point2DD()};
            double[][] mbrD = new double[2][2];
            e.computeMBR(mbr);

            // The R-tree box has one row per axis (x, then y), and its columns are corners mbr[0]
            // and mbr[1]. For example, corners (1,2) and (4,6) give {{1,4},{2,6}}.
            mbrD[0][0] = mbr[0].x;
            mbrD[0][1] = mbr[1].x;
            mbrD[1][0] = mbr[0].y;
            mbrD[1][1] = mbr[1].y;

            edgeRTree.addEntry(mbrD, e);
        }
        edgeHashMap.put(new Int(id), e);
    }

    public void insertFace(int id, int boundaryEdge, int[] islandEdges, int[] islandNodes, Point2DD[] mbr, boolean updateIndexTree) throws Exception {
        try{
            if(getFace(id)!=null)
                throw new Exception("Face ["+id+"] already exists.");
        }catch(Exception ex){
        }
        Face f=new Face(id);
        f.boundaryEdge=boundaryEdge;   
        // Null island arrays leave the Face defaults untouched.
        if(islandEdges != null)
            f.islandEdges=islandEdges;
        if(islandNodes != null)
            f.islandNodes=islandNodes;

        // The array is kept by reference, not copied. When indexing, it must hold two corners.
        f.mbr=mbr;

        if(areFacesIndexed && updateIndexTree) {
            // Register the new face in the R-Tree
            double[][] mbrD = new double[2][2];

            mbrD[0][0] = f.mbr[0].x;
            mbrD[0][1] = f.mbr[1].x;
            mbrD[1][0] = f.mbr[0].y;
            mbrD[1][1] = f.mbr[1].y;

            faceRTree.addEntry(mbrD, f);
        }
        faceHashMap.put(new Int(id), f);
    }
     

    /**
     * Matters only while no topology model is set, because the model overwrites the counter on
     * each new id. The same holds for the edge and face setters.
     */
    public void setNextNodeID(int id)
    {
        nextNodeID=id;
    }


    public void setNextEdgeID(int id)
    {
        nextEdgeID=id;
    }


    public void setNextFaceID(int id)
    {
        nextFaceID=id;
    }

    /**
     * Only the change-tracking sets are emptied. Primitives and id counters are unchanged. Each
     * set is null-checked because it may never have been created.
     */
    public void clearChanges()
    {
        if(edgeChangedList!=null)
            edgeChangedList.clear();
        if(edgeAddedList!=null)
            edgeAddedList.clear();
        if(edgeDeletedList!=null)
            edgeDeletedList.clear();
        if(nodeChangedList!=null)
            nodeChangedList.clear();
        if(nodeAddedList!=null)
            nodeAddedList.clear();
        if(nodeDeletedList!=null)
            nodeDeletedList.clear();
        if(faceChangedList!=null)
            faceChangedList.clear();
        if(faceAddedList!=null)
            faceAddedList.clear();
        if(faceDeletedList!=null)
            faceDeletedList.clear();
    }

    private Node cloneNode(Node node){
        if(node==null)
            return null;
        // The coordinate is copied, so edits to the clone do not reach the source node.
        Node n = new Node(node.getId());
        n.startEdge = node.startEdge;
        n.containFace = node.containFace;
        if(node.coord!=null){
            n.coord=new Point2DD(node.coord);            
        }
        return n;
    }
    
     private Edge cloneEdge(Edge edge){
        if(edge==null)
            return null;
        Edge e = new Edge(edge.getId());
        e.originNode = edge.originNode;
        e.endNode = edge.endNode;
        e.boundedFaceL = edge.boundedFaceL;
        e.boundedFaceR = edge.boundedFaceR;
        e.nextEdgeL = edge.nextEdgeL;
        e.prevEdgeL = edge.prevEdgeL;
        e.nextEdgeR = edge.nextEdgeR;
        e.prevEdgeR = edge.prevEdgeR;
        if(edge.coords!=null && edge.coords.length>0){
            e.fillCoords(edge.coords);
        }
        return e;
    }
     
     private Face cloneFace(Face face){
         if(face==null)
            return null;
         Face f = new Face(face.getID());
         f.boundaryEdge = face.boundaryEdge;
         // Empty or null island arrays leave the clone with Face defaults. copyFaceAttributes
         // differs here: it writes empty arrays.
         if(face.islandEdges !=null && face.islandEdges.length>0){
             f.islandEdges = new int[face.islandEdges.length];
             for(int i=0; i<face.islandEdges.length; i++ ){
                 f.islandEdges[i] = face.islandEdges[i];
             }             
         }
         if(face.islandNodes !=null && face.islandNodes.length>0){
             f.islandNodes = new int[face.islandNodes.length];
             for(int i=0; i<face.islandNodes.length; i++ ){
                 f.islandNodes[i] = face.islandNodes[i];
             }
         }

         if(face.mbr!=null ){
             f.mbr = new Point2DD[face.mbr.length];
             for(int i=0; i<face.mbr.length; i++ ){
                 f.mbr[i] = new Point2DD(face.mbr[i]);
             }
         }
         
         return f;
     }
     
    /**
     * The destination keeps its own id; only the attributes are overwritten.
     */
    private void copyNodeAttributes(Node srcNode, Node destNode){
        if (srcNode == null || destNode == null)
            return;
        destNode.startEdge = srcNode.startEdge;
        destNode.containFace = srcNode.containFace;
        if (srcNode.coord != null) {
            destNode.coord = new Point2DD(srcNode.coord);
        } else {
            destNode.coord = null;
        }
    }
    
    private void copyEdgeAttributes(Edge srcEdge, Edge destEdge){
        if (srcEdge == null || destEdge == null)
            return;
        destEdge.originNode = srcEdge.originNode;
        destEdge.endNode = srcEdge.endNode;
        destEdge.boundedFaceL = srcEdge.boundedFaceL;
        destEdge.boundedFaceR = srcEdge.boundedFaceR;
        destEdge.nextEdgeL = srcEdge.nextEdgeL;
        destEdge.prevEdgeL = srcEdge.prevEdgeL;
        destEdge.nextEdgeR = srcEdge.nextEdgeR;
        destEdge.prevEdgeR = srcEdge.prevEdgeR;
        if (srcEdge.coords != null && srcEdge.coords.length > 0) {
            destEdge.fillCoords(srcEdge.coords);
        } else {
            // An empty or null source yields an empty coordinate array, never null.
            destEdge.coords = new Point2DD[0];
        }
    }
    
    private void copyFaceAttributes(Face srcFace, Face destFace){
        if (srcFace == null || destFace == null)
            return;
        destFace.boundaryEdge = srcFace.boundaryEdge;
        if (srcFace.islandEdges != null && srcFace.islandEdges.length > 0) {
            destFace.islandEdges = new int[srcFace.islandEdges.length];
            for (int i = 0; i < srcFace.islandEdges.length; i++) {
                destFace.islandEdges[i] = srcFace.islandEdges[i];
            }
        } else {
            destFace.islandEdges = new int[0];
        }
        if (srcFace.islandNodes != null && srcFace.islandNodes.length > 0) {
            destFace.islandNodes = new int[srcFace.islandNodes.length];
            for (int i = 0; i < srcFace.islandNodes.length; i++) {
                destFace.islandNodes[i] = srcFace.islandNodes[i];
            }
        } else {
            destFace.islandNodes = new int[0];
        }
        if (srcFace.mbr != null) {
            destFace.mbr = new Point2DD[srcFace.mbr.length];
            for (int i = 0; i < srcFace.mbr.length; i++) {
                destFace.mbr[i] = new Point2DD(srcFace.mbr[i]);
            }
        } else {
            destFace.mbr = null;
        }
    }

    public Rectangle2D getNodeMBR(int node) {
        Node nd = null;
        try {
            nd = getNode(node);
        } catch (TopoEntityNotFoundException ex) {
            return null;
        }
        if (nd == null)
            return null;
        Point2DD coord = nd.getCoord();
        if (coord == null)
            return null;
        return new Rectangle2D.Double(coord.getX(), coord.getY(), 0, 0);
    }

    public Rectangle2D getEdgeMBR(int edge){
        Edge ed = null;
        try {
            ed = getEdge(edge);
        } catch (TopoEntityNotFoundException ex) {
            return null;
        }
        if (ed == null)
            return null;
        Point2DD[] coords = ed.getCoords();
        if (coords == null || coords.length == 0)
            return null;
        Rectangle2D mbr = new Rectangle2D.Double(coords[0].getX(), coords[0].getY(), 0, 0);
        // The box is the union of all vertices of the edge.
        for (int i = 0; i < coords.length; i++)
            mbr.add(coords[i].getX(), coords[i].getY());
        return mbr;
    }

    public Rectangle2D getFaceMBR(int face){
        Face fc = null;
        try {
            fc = getFace(face);
        } catch (TopoEntityNotFoundException ex) {
            return null;
        }
        if (fc == null)
            return null;
        Point2DD[] faceMbr = fc.getMbr();
        if (faceMbr == null || faceMbr.length == 0)
            return null;
        // mbr[0] is used as the min corner and mbr[1] as the max. For example, (1,2) and (4,6)
        // give x=1, y=2, width 3, height 4.
        Rectangle2D mbr = new Rectangle2D.Double(faceMbr[0].getX(), faceMbr[0].getY(),
                faceMbr[1].getX()-faceMbr[0].getX(), faceMbr[1].getY()-faceMbr[0].getY());
        return mbr;
    } // Needed to get the edgeSegment Trees
  
  private class TopoUndoableEdit extends AbstractUndoableEdit
  {
    public static final int ADDED = 1;
    public static final int REMOVED = 2;
    public static final int MODIFIED = 3;

    private int type = 0;
    private Object oldValue = null;
    private Object newValue = null;
    /**
     * 1 means the entity belongs in the added set and 2 in the changed set. Undo and redo move it
     * in or out of that set only; 0 touches neither.
     */
    private int affectedList = 0; // 0 - NONE ,1 - Added,2 - Changed
    
    /**
     * New values are always stored as clones, so later edits to the live entity do not alter this
     * snapshot.
     */
    public TopoUndoableEdit(int type, Object newValue, Object oldValue, int affectedList)
    {
      this.type = type;
      this.affectedList = affectedList;
      if( newValue != null){
        this.newValue = getClone(newValue);
      }
      if( oldValue != null){
        // For REMOVED the removed instance itself is kept rather than a clone, so undo puts back
        // into the map and sets the same object that redo later takes out again.
        if(type != REMOVED)
          this.oldValue = getClone(oldValue);
        else
          this.oldValue = oldValue;
      }
    }
    

    public String toString(){
      Object val = null;
      StringBuilder sb = new StringBuilder();
      switch(type){
        case ADDED: 
          sb.append("ADD");
          val = newValue;
          break;
        case REMOVED: 
          sb.append("REMOVE");
          val = oldValue;
          break;
        case MODIFIED: 
          sb.append("MODIFY");
          val = newValue;
          break;
      }
      sb.append( " of " );
      if( val != null ){
        if( val instanceof Node  )
          sb.append("Node " + ((Node)val).getId( ));
        else
          if( val instanceof Edge  )
            sb.append("Edge" + ((Edge)val).getId( ));
          else
          if( val instanceof Face )
            sb.append("Face " + ((Face)val).getID( ));
      }
      return sb.toString( );
    }
    /**
     * Returns null for any object that is not a Node, Edge or Face, so the edit then holds no
     * value.
     */
    private Object getClone(Object o){
       Object r = null;
       if(o == null) return null;
       if(o instanceof Node){
         r = cloneNode((Node)o);
       }
       else if(o instanceof Edge){
         r = cloneEdge((Edge)o);
       }
       else if(o instanceof Face){
         r = cloneFace((Face)o);
       }
       return r; 
    }

    /**
     * Reverses the recorded change against the live model. Every lookup is by id because the
     * stored values are clones, not the objects in the maps. If the entity is no longer found, the
     * exception is swallowed and undo does nothing for it.
     */
    public void undo() throws CannotUndoException
    {
      int id = -1;
      switch (type)
      {
        case ADDED:
             // Undoing an add drops the entity from the added set and the id map.
             if(newValue instanceof Node){
                id = ((Node)newValue).getId();
                Node nd = null;
                try{
                  nd = getNode(id);
                  nodeAddedList.remove(nd);
                  nodeHashMap.remove(new Int(id));
                }
                catch(TopoEntityNotFoundException tnf){}
             }
             else if(newValue instanceof Edge){
                id = ((Edge)newValue).getId();
                Edge ed = null;
                try{
                  ed = getEdge(id);
                  edgeAddedList.remove(ed);
                  edgeHashMap.remove(new Int(id));
                  // The R-tree entry is found by its bounding box. The box is computed from the
                  // live edge before anything else changes it. Row 0 holds the two x values and
                  // row 1 the two y values; corners (1,2) and (5,7) give {{1,5},{2,7}}.
                  if(areEdgesIndexed ){
                    Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                    double[][] mbrD = new double[2][2];
                    ed.computeMBR(mbr);
                    mbrD[0][0] = mbr[0].x;
                    mbrD[0][1] = mbr[1].x;
                    mbrD[1][0] = mbr[0].y;
                    mbrD[1][1] = mbr[1].y;
                    edgeRTree.removeEntry(mbrD,ed);
                  }
                  // The cached segment tree for this edge id is discarded so it is not used after
                  // the edge is gone.
                  if(topoModel != null && topoModel.getIndexedModel() != null)
                    topoModel.getIndexedModel().removeEdgeSegmentTree(id);
                }
                catch(TopoEntityNotFoundException tnf){}
             }
             else if(newValue instanceof Face){
                id = ((Face)newValue).getID();
                Face fc = null;
                try{
                  fc = getFace(id);
                  faceAddedList.remove(fc);
                  faceHashMap.remove(new Int(id));
                  // Faces with id -1 are never put in the face R-tree, so they are never removed
                  // from it either.
                  if(id != -1 && areFacesIndexed){
                    double[][] mbrD = new double[2][2];
                    mbrD[0][0] = fc.mbr[0].x;
                    mbrD[0][1] = fc.mbr[1].x;
                    mbrD[1][0] = fc.mbr[0].y;
                    mbrD[1][1] = fc.mbr[1].y;
                    faceRTree.removeEntry(mbrD,fc);
                  }
                }
                catch(TopoEntityNotFoundException tnf){}
             }
             break;

        // Undoing a remove restores the kept instance to the id map and to whichever set
        // affectedList names. It also takes the instance out of the deleted set and re-indexes it
        // when indexing is on.
        case REMOVED:
             if(oldValue instanceof Node){
                Node nd = (Node)oldValue;
                id = nd.getId();
                if(affectedList == 1)
                  nodeAddedList.add(nd);
                else if(affectedList == 2)
                  nodeChangedList.add(nd);
                nodeDeletedList.remove(nd);
                nodeHashMap.put(new Int(id),nd);
             }
             else if(oldValue instanceof Edge){
                Edge ed = (Edge)oldValue;
                id = ed.getId();
                if(affectedList == 1)
                  edgeAddedList.add(ed);
                else if(affectedList == 2)
                  edgeChangedList.add(ed);

                edgeDeletedList.remove(ed);
                edgeHashMap.put(new Int(id),ed);
                if(areEdgesIndexed ){
                  Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                  double[][] mbrD = new double[2][2];
                  ed.computeMBR(mbr);
                  mbrD[0][0] = mbr[0].x;
                  mbrD[0][1] = mbr[1].x;
                  mbrD[1][0] = mbr[0].y;
                  mbrD[1][1] = mbr[1].y;
                  edgeRTree.addEntry(mbrD,ed);
                }
             }
             else if(oldValue instanceof Face){
                Face fc = (Face)oldValue;
                id = fc.getID();
                if(affectedList == 1)
                  faceAddedList.add(fc);
                else if(affectedList == 2)
                  faceChangedList.add(fc);

                faceDeletedList.remove(fc);
                faceHashMap.put(new Int(id),fc);
                if( id != -1 && areFacesIndexed){
                  double[][] mbrD = new double[2][2];
                  mbrD[0][0] = fc.mbr[0].x;
                  mbrD[0][1] = fc.mbr[1].x;
                  mbrD[1][0] = fc.mbr[0].y;
                  mbrD[1][1] = fc.mbr[1].y;
                  faceRTree.addEntry(mbrD,fc);
                }
             }

             break;

        // Copies the old snapshot back into the live entity rather than replacing it, so other
        // references to that object stay valid.
        case MODIFIED:
             if(newValue instanceof Node){
                id = ((Node)newValue).getId();
                Node nd = null;
                try{
                  nd = getNode(id);
                  copyNodeAttributes((Node)oldValue,nd);
                  if(affectedList == 2)
                    nodeChangedList.remove(nd);
                }
                catch(TopoEntityNotFoundException tnf){
                }
             }
             else if(newValue instanceof Edge){
                id = ((Edge)newValue).getId();
                Edge ed = null;
                try{
                  ed = getEdge(id);
                  // Remove from the R-tree before copying attributes, while the box still matches
                  // the stored entry. The entry is re-added below with the box of the restored
                  // geometry. Reversing this order would leave a stale entry.
                  if(areEdgesIndexed ){
                    Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                    double[][] mbrD = new double[2][2];
                    ed.computeMBR(mbr);
                    mbrD[0][0] = mbr[0].x;
                    mbrD[0][1] = mbr[1].x;
                    mbrD[1][0] = mbr[0].y;
                    mbrD[1][1] = mbr[1].y;
                    edgeRTree.removeEntry(mbrD,ed);
                  }
                  copyEdgeAttributes((Edge)oldValue,ed);
                  if(areEdgesIndexed ){
                    Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                    double[][] mbrD = new double[2][2];
                    ed.computeMBR(mbr);
                    mbrD[0][0] = mbr[0].x;
                    mbrD[0][1] = mbr[1].x;
                    mbrD[1][0] = mbr[0].y;
                    mbrD[1][1] = mbr[1].y;
                    edgeRTree.addEntry(mbrD,ed);
                  }
                  if(affectedList == 2)
                    edgeChangedList.remove(ed);
                  // The geometry may have changed, so the edge's cached segment tree is dropped.
                  if(topoModel != null && topoModel.getIndexedModel() != null)
                    topoModel.getIndexedModel().removeEdgeSegmentTree(id);
                }
                catch(TopoEntityNotFoundException tnf){}
             }
             else if(newValue instanceof Face){
                id = ((Face)newValue).getID();
                Face fc = null;
                try{
                  fc = getFace(id);
                  if(id != -1 && areFacesIndexed ){
                    double[][] mbrD = new double[2][2];
                    mbrD[0][0] = fc.mbr[0].x;
                    mbrD[0][1] = fc.mbr[1].x;
                    mbrD[1][0] = fc.mbr[0].y;
                    mbrD[1][1] = fc.mbr[1].y;
                    faceRTree.removeEntry(mbrD,fc);
                  }
                  copyFaceAttributes((Face)oldValue,fc);
                  if(id != -1 && areFacesIndexed ){
                    double[][] mbrD = new double[2][2];
                    mbrD[0][0] = fc.mbr[0].x;
                    mbrD[0][1] = fc.mbr[1].x;
                    mbrD[1][0] = fc.mbr[0].y;
                    mbrD[1][1] = fc.mbr[1].y;
                    faceRTree.addEntry(mbrD,fc);
                  }
                  if(affectedList == 2)
                    faceChangedList.remove(fc);
                }
                catch(TopoEntityNotFoundException tnf){}
             }
             break;

        default:
            break;
      }
    }

    /**
     * Re-applies the recorded change. For MODIFIED this mirrors undo, copying newValue in and
     * adding rather than removing from the changed set.
     */
    public void redo() throws CannotRedoException
    {
      int id = -1;
      switch (type)
      {
        case ADDED:
             if(newValue instanceof Node){
                id = ((Node)newValue).getId();
                // A fresh clone goes into the model, so the stored snapshot is never shared with
                // the live entity and can be redone again unchanged.
                Node nd = cloneNode((Node)newValue);
                nodeHashMap.put(new Int(id),nd);
                nodeAddedList.add(nd);
             }
             else if(newValue instanceof Edge){
                id = ((Edge)newValue).getId();
                Edge ed = cloneEdge((Edge)newValue);
                edgeHashMap.put(new Int(id),ed);
                edgeAddedList.add(ed);
                if(areEdgesIndexed ){
                  Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                  double[][] mbrD = new double[2][2];
                  ed.computeMBR(mbr);
                  mbrD[0][0] = mbr[0].x;
                  mbrD[0][1] = mbr[1].x;
                  mbrD[1][0] = mbr[0].y;
                  mbrD[1][1] = mbr[1].y;
                  edgeRTree.addEntry(mbrD,ed);
                }
             }
             else if(newValue instanceof Face){
                id = ((Face)newValue).getID();
                Face fc = cloneFace((Face) newValue);
                faceHashMap.put(new Int(id),fc);
                faceAddedList.add(fc);
                if(id != -1 && areFacesIndexed ){
                  double[][] mbrD = new double[2][2];
                  mbrD[0][0] = fc.mbr[0].x;
                  mbrD[0][1] = fc.mbr[1].x;
                  mbrD[1][0] = fc.mbr[0].y;
                  mbrD[1][1] = fc.mbr[1].y;
                  faceRTree.addEntry(mbrD,fc);
                }
             }
             break;
        // Redoing a remove takes out the same instance that undo put back, so set and map removal
        // match the object actually stored.
        case REMOVED:
             if(oldValue instanceof Node){
               Node nd = (Node)oldValue;
               id = nd.getId();
               if(affectedList == 1)
                 nodeAddedList.remove(nd);
               else if(affectedList == 2)
                 nodeChangedList.remove(nd);
               nodeDeletedList.add(nd);
               nodeHashMap.remove(new Int(id));
             }
             else if(oldValue instanceof Edge){
               Edge ed = (Edge)oldValue;
               id = ed.getId();
               if(affectedList == 1)
                 edgeAddedList.remove(ed);
               else if(affectedList == 2)
                 edgeChangedList.remove(ed);

               edgeDeletedList.add(ed);
               edgeHashMap.remove(new Int(id));
               if(areEdgesIndexed ){
                 Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                 double[][] mbrD = new double[2][2];
                 ed.computeMBR(mbr);
                 mbrD[0][0] = mbr[0].x;
                 mbrD[0][1] = mbr[1].x;
                 mbrD[1][0] = mbr[0].y;
                 mbrD[1][1] = mbr[1].y;
                 edgeRTree.removeEntry(mbrD,ed);
               }
               // The removed edge's segment tree is dropped along with its map and R-tree entries.
               if(topoModel != null && topoModel.getIndexedModel() != null)
                 topoModel.getIndexedModel().removeEdgeSegmentTree(id);
             }
             else if(oldValue instanceof Face){
                Face fc = (Face)oldValue;
                id = fc.getID();
                if(affectedList == 1)
                  faceAddedList.remove(fc);
                else if(affectedList == 2)
                  faceChangedList.remove(fc);

                faceDeletedList.add(fc);
                faceHashMap.remove(new Int(id));
                if(id != -1 && areFacesIndexed ){
                  double[][] mbrD = new double[2][2];
                  mbrD[0][0] = fc.mbr[0].x;
                  mbrD[0][1] = fc.mbr[1].x;
                  mbrD[1][0] = fc.mbr[0].y;
                  mbrD[1][1] = fc.mbr[1].y;
                  faceRTree.removeEntry(mbrD,fc);
                }
             }
             break;
        case MODIFIED:
             if(newValue instanceof Node){
                id = ((Node)newValue).getId();
                Node nd = null;
                try{
                  nd = getNode(id);
                  copyNodeAttributes((Node)newValue,nd);
                  if(affectedList == 2)
                    nodeChangedList.add(nd);
                }
                catch(TopoEntityNotFoundException tnf){
                }
             }
             else if(newValue instanceof Edge){
                id = ((Edge)newValue).getId();
                Edge ed = null;
                try{
                  ed = getEdge(id);
                  if(areEdgesIndexed ){
                    Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                    double[][] mbrD = new double[2][2];
                    ed.computeMBR(mbr);
                    mbrD[0][0] = mbr[0].x;
                    mbrD[0][1] = mbr[1].x;
                    mbrD[1][0] = mbr[0].y;
                    mbrD[1][1] = mbr[1].y;
                    edgeRTree.removeEntry(mbrD,ed);
                  }
                  copyEdgeAttributes((Edge)newValue,ed);
                  if(areEdgesIndexed ){
                    Point2DD[] mbr = {new Point2DD(),new Point2DD()};
                    double[][] mbrD = new double[2][2];
                    ed.computeMBR(mbr);
                    mbrD[0][0] = mbr[0].x;
                    mbrD[0][1] = mbr[1].x;
                    mbrD[1][0] = mbr[0].y;
                    mbrD[1][1] = mbr[1].y;
                    edgeRTree.addEntry(mbrD,ed);
                  }
                  if(affectedList == 2)
                    edgeChangedList.add(ed);
                  if(topoModel != null && topoModel.getIndexedModel() != null)
                    topoModel.getIndexedModel().removeEdgeSegmentTree(id);
                }
                catch(TopoEntityNotFoundException tnf){}
             }
             else if(newValue instanceof Face){
                id = ((Face)newValue).getID();
                Face fc = null;
                try{
                  fc = getFace(id);
                  if(id != -1 && areFacesIndexed ){
                    double[][] mbrD = new double[2][2];
                    mbrD[0][0] = fc.mbr[0].x;
                    mbrD[0][1] = fc.mbr[1].x;
                    mbrD[1][0] = fc.mbr[0].y;
                    mbrD[1][1] = fc.mbr[1].y;
                    faceRTree.removeEntry(mbrD,fc);
                  }
                  copyFaceAttributes((Face)newValue,fc);
                  if(id != -1 && areFacesIndexed ){
                    double[][] mbrD = new double[2][2];
                    mbrD[0][0] = fc.mbr[0].x;
                    mbrD[0][1] = fc.mbr[1].x;
                    mbrD[1][0] = fc.mbr[0].y;
                    mbrD[1][1] = fc.mbr[1].y;
                    faceRTree.addEntry(mbrD,fc);
                  }
                  if(affectedList == 2)
                    faceChangedList.add(fc);
                }
                catch(TopoEntityNotFoundException tnf){}
             }
             break;
        default:
            break;
      }
    }
    /**
     * Returning false makes the Swing undo manager treat this edit as insignificant. It is undone
     * and redone together with the next significant edit rather than as a step of its own.
     */
    public boolean isSignificant(){
      return false;
    }
    


      /**
       * Looks up bounding boxes by id in the current model, not from the stored snapshots. An
       * entity that is not present contributes nothing. Returns null when neither value yields a
       * box; otherwise it returns the union of the new and old boxes.
       */
      public Rectangle2D getAffectedSpatialArea(){
       Rectangle2D mbr = null;
       Rectangle2D newVmbr = null;
       if(newValue != null){
        if(newValue instanceof Node)
          newVmbr = getNodeMBR(((Node)newValue).getId());
        else if(newValue instanceof Edge)
          newVmbr = getEdgeMBR(((Edge)newValue).getId());
        else if(newValue instanceof Face)
          newVmbr = getFaceMBR(((Face)newValue).getID());
       }
       if(newVmbr != null){
          // mbr is still null here, so the new value's box is always taken as is.
          if(mbr == null)
            mbr = newVmbr;
          else
            mbr.add(newVmbr);
       }
       Rectangle2D oldVmbr = null;
       if(oldValue != null){
        if(oldValue instanceof Node)
          oldVmbr = getNodeMBR(((Node)oldValue).getId());
        else if(oldValue instanceof Edge)
          oldVmbr = getEdgeMBR(((Edge)oldValue).getId());
        else if(oldValue instanceof Face)
          oldVmbr = getFaceMBR(((Face)oldValue).getID());
       }
       if(oldVmbr != null){
          if(mbr == null)
            mbr = oldVmbr;
          else
            mbr.add(oldVmbr);
       }
       return mbr;
   }
  }
}
