package oracle.spatial.topo;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

/**
 * Holds the topology primitives (nodes, edges and faces). Helpers here create
 * and insert primitives, copy and clone their attributes, clear pending changes,
 * and compute bounding rectangles.
 */
public class TopoPrimitives {
        
    /**
     * Wraps an int for use as a HashMap key. Equality and hash depend only on i, so a fresh Int(5)
     * finds the entry stored under another Int(5).
     */
    class Int {        
        int i;
        Int(int i) {
            this.i=i;
        }
        
        Int() {
            i=0;
        }
        
        @Override
        public int hashCode() {
            return i;
        }
        
        @Override
        public boolean equals(Object o) {
            if(((Int)o).i==i)
                return true;
            else
                return false;
        }
    }

    // True if the point lies inside the face; with outerOnly the islands are ignored.
    // Face -1 is the unbounded face.
    private boolean pointInFace(Point2DD p, Face f, boolean outerOnly) throws TopoEntityNotFoundException, Exception{
        // Face -1 is the unbounded face. With outerOnly it contains every point; otherwise a point
        // is in it only when getContainingFace finds no other face for it.
        if(f.id==-1) {
            if(outerOnly) {
                return true;
            } else {
                if(getContainingFace(p)==-1) {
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

    /**
     * -1 means no SRID has been set.
     */
    private int srid=-1;

    public int getSrid(){ return srid; }
    public void setSrid(int id){ srid = id; }

    /******************************* Data Structures **********************************/
    private HashMap edgeHashMap, nodeHashMap, faceHashMap;
    private HashSet edgeChangedList, edgeAddedList, edgeDeletedList;
    private HashSet nodeChangedList, nodeAddedList, nodeDeletedList;
    private HashSet faceChangedList,faceAddedList, faceDeletedList;
    
    private boolean areEdgesIndexed=false, areFacesIndexed=false;
    
    private RTree edgeRTree;
    private RTree faceRTree;
    private int nextNodeID=1, nextEdgeID=1, nextFaceID=1;
    
    private TopologyModel topoModel=null;
    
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
        }catch(Exception ex){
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
        }catch(Exception ex){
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
        // HashMap.put replaces any edge already stored under this id.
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
        Rectangle2D mbr = new Rectangle2D.Double();
        mbr.add(coord.getX(), coord.getY());
        return mbr;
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
        Rectangle2D mbr = new Rectangle2D.Double();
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
    }
}
