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
        edgeHashMap = new HashMap((int) (numberOfEdges * 4 / 3));
        nodeHashMap = new HashMap((int) (numberOfNodes * 4 / 3));
        faceHashMap = new HashMap((int) (numberOfFaces * 4 / 3));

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
        // Scales to grid units, adds 0.5 and truncates to long. Example with pGrid 1000: x =
        // 1.2345 becomes 1234.5 + 0.5 = 1235, so x = 1.235.
        long grid = (long)(p.x*pGrid+0.5);
        p.x = grid*sGrid;
        grid = (long)(p.y*pGrid+0.5);
        p.y = grid*sGrid;
    }
    public double snapToGrid(double d)
    {
        long grid = (long)(d*pGrid+0.5);
        return grid*sGrid;
    }

    public void snapToGrid(Point2DD[] p)
    {
        // snap each point, counting consecutive duplicates
        int dupCount=0;
        for (int i=0;i<p.length;i++)
        {
            long grid = (long)(p[i].x*pGrid+0.5);
            p[i].x = grid*sGrid;
            grid = (long)(p[i].y*pGrid+0.5);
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

  }
