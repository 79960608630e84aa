package oracle.spatial.topo;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.util.RTree;

public class TopoPrimitives
{
  /**
   * Wraps an int id so it can serve as a hash-map key compared by value. A fresh Int(id) built for
   * a lookup finds the entry stored under another Int with the same id.
   */
  class Int{ // Needed so that the Hash collection returns proper hashcode
               // and is compared for unique objects. Int is a wrapper for
               // integer
    int i;
    Int(int i){
      this.i = i;
    }
    Int(){
      i=0;
    }
    /**
     * Equal ids give equal hash codes, which the map lookup relies on.
     */
    public int hashCode(){
      return i;
    }
    public boolean equals(Object o){
      if(((Int)o).i == i)
        return true;
      return false;
    }
  }

  // Hashmap allows us to retrieve the Node,Edge,Face given the ID
  private HashMap edgeHashMap; // We use this hashMap to store the Edge
  private HashMap nodeHashMap; // We use this hashMap to store the Node
  private HashMap faceHashMap;  // We use this hashMap to store the Face
  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet edgeDeletedList;
  private HashSet nodeChangedList;
  private HashSet nodeAddedList;
  private HashSet nodeDeletedList;
  private HashSet faceChangedList;
  private HashSet faceAddedList;
  private HashSet faceDeletedList;
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree;
  private RTree faceRTree;
  private TopologyModel topoModel=null; // Needed to get the edgeSegment Trees
  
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
