/*
 * Describes a topology geometry by reference: either a list of topology primitives (id plus node,
 * edge or face type) or, failing that, a list of child features that a TopologyModel expands into
 * primitives. updateMBR and buildGeometries resolve the references through a model and keep the
 * results in tgMbr and geometries. getMBR and getGeometries return those results until clearMBR or
 * clearGeometries drops them. Direct primitives take precedence over child features when both
 * lists are non-empty. The add methods skip duplicates, and the getters return null rather than
 * empty arrays.
 */
package oracle.spatial.edit.model.topology;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.spatial.geometry.JGeometry;

public class TopologyGeometry implements Cloneable{

	private int tgId = 0;
	/**
	 * Layer id passed to the model when child features are expanded to primitives.
	 */
	private int tgLayerId = 0;
	private String tgType = null;
	private ArrayList<TopoPrimitiveDescriptor> topoPrimitives = null;
	private ArrayList<TopoChildFeatureDescriptor> topoChildFeatures = null;
	/**
	 * Cached extent and geometry list; the add and remove methods leave them as they are, so after
	 * an edit they describe the old contents until cleared.
	 */
	private Rectangle2D tgMbr=null;
	private JGeometry[] geometries=null;
	
	public TopologyGeometry() {
	}
	
	/**
	 * The shallow copy shares tgMbr and the geometries array with the original. Both descriptor
	 * lists are rebuilt with new descriptors, so adding to or removing from the clone leaves the
	 * original's lists alone.
	 */
	public Object clone(){
		try{
			TopologyGeometry obj = (TopologyGeometry)super.clone();
			//topoPrimitives is a array of TopoPrimitiveDescriptor, need to clone these too
			if (topoPrimitives != null){
				obj.topoPrimitives = new ArrayList<TopoPrimitiveDescriptor>();
				for(int i=0;i<topoPrimitives.size();i++){
					TopoPrimitiveDescriptor todef = new TopoPrimitiveDescriptor();
					todef.setTopoId(topoPrimitives.get(i).getTopoId());
					todef.setTopoType(topoPrimitives.get(i).getTopoType());
					obj.topoPrimitives.add(todef);
				}
			}
			//topoChildFeatures is a array of TopoChildFeatureDescriptor, need to clone these too
			if (topoChildFeatures != null){
				obj.topoChildFeatures = new ArrayList<TopoChildFeatureDescriptor>();
				for(int i=0;i<topoChildFeatures.size();i++){
					TopoChildFeatureDescriptor todef = new TopoChildFeatureDescriptor();
					todef.setLayerId(topoChildFeatures.get(i).getLayerId());
					todef.setFeatureId(topoChildFeatures.get(i).getFeatureId());
					obj.topoChildFeatures.add(todef);
				}
			}
			return obj;
		}catch(CloneNotSupportedException e){
			// super.clone cannot fail here because the class implements Cloneable, so this only
			// wraps an impossible checked exception.
			throw new InternalError(e.toString());
		}
	}
		
	public int getId() {
		return tgId;
	}

	public void setId(int id) {
		this.tgId = id;
	}

	public int getLayerId() {
		return tgLayerId;
	}

	public void setLayerId(int layerId) {
		this.tgLayerId = layerId;
	}

	public boolean addTopoPrimitive(int topoId, int topoType){
		 //TODO: should we allow same topo_id with different topo_type 
		 //to be added to topo primitive list ?
		
		if(topoPrimitives == null) 
			topoPrimitives = new ArrayList<TopoPrimitiveDescriptor>();
		
		// A pair already present is not added again, yet the call still returns true, so the
		// result never tells a caller whether the list grew.
		for (int i = 0; i < topoPrimitives.size(); i++) {
			TopoPrimitiveDescriptor obj = topoPrimitives.get(i);
			if(obj.getTopoId() == topoId && obj.getTopoType() == topoType) return true;
		}
		TopoPrimitiveDescriptor obj = new TopoPrimitiveDescriptor();
		obj.setTopoId(topoId);
		obj.setTopoType(topoType);
		topoPrimitives.add(obj);
		return true;
	}
	
	/**
	 * The long parameters are compared with the descriptor's int values by widening, so callers
	 * can pass either; only the first matching entry is removed.
	 */
	public boolean removeTopoPrimitive(long topoId, long topoType){
		if(topoPrimitives == null || topoPrimitives.size() == 0) return false;
		for (int i = 0; i < topoPrimitives.size(); i++) {
			TopoPrimitiveDescriptor obj = topoPrimitives.get(i);
			if(obj.getTopoId() == topoId && obj.getTopoType() == topoType) {
				TopoPrimitiveDescriptor tp = topoPrimitives.remove(i);
	            if (tp != null)
	               return true;
	            else
	               return false;
			}
		}
		return false;
	}
	
	public boolean hasTopoPrimitive(int topoId, int topoType){
		if(topoPrimitives == null) return false;
		for (int i = 0; i < topoPrimitives.size(); i++) {
			TopoPrimitiveDescriptor obj = topoPrimitives.get(i);
			if(obj.getTopoId() == topoId && obj.getTopoType() == topoType) return true;
		}
		return false;
	}
	
	public TopoPrimitiveDescriptor[] getTopoPrimitives(){
		// A new array is returned, so resizing it leaves the list alone; null rather than an empty
		// array when there are none.
		if(this.topoPrimitives==null || topoPrimitives.size()==0)return null;
		else return topoPrimitives.toArray(new TopoPrimitiveDescriptor[topoPrimitives.size()]);
	}
	
	/**
	 * Filters by primitive type code, e.g. type 3 keeps only faces; null when the list is empty or
	 * nothing matches.
	 */
	public TopoPrimitiveDescriptor[] getTopoPrimitives(int type){
		if(this.topoPrimitives==null || topoPrimitives.size()==0)return null;
		ArrayList<TopoPrimitiveDescriptor> primitives = new ArrayList<TopoPrimitiveDescriptor>();
		for (int i = 0; i < topoPrimitives.size(); i++) {
			TopoPrimitiveDescriptor obj = topoPrimitives.get(i);
			if(obj.getTopoType() == type) primitives.add(obj);
		}
		if(primitives.size() == 0) return null;
		else return primitives.toArray(new TopoPrimitiveDescriptor[primitives.size()]);
	}
	
	public int getNumberOfTopoPrimitives(){
		if(this.topoPrimitives==null || topoPrimitives.size()==0)return 0;
		else return topoPrimitives.size();
	}
	
	public void setTopoType(String tgtype){
		// Only the four names are accepted, case-insensitively and stored as given; null or any
		// other string leaves the current type. E.g. setTopoType("line") stores "line", which
		// getTopoTypeIntValue maps to GTYPE_CURVE.
		if(tgtype==null)return;
		if(tgtype.equalsIgnoreCase("POINT")
				|| tgtype.equalsIgnoreCase("LINE")
				|| tgtype.equalsIgnoreCase("POLYGON")
				|| tgtype.equalsIgnoreCase("COLLECTION")
				) tgType=tgtype;
	}

	public String getTopoType() {
		return tgType;
	}
	
	public int getTopoTypeIntValue() {
		// Maps the stored name to JGeometry's GTYPE constants, with 0 when no type is set.
		if (tgType==null)return 0;
		if(tgType.equalsIgnoreCase("POINT"))return JGeometry.GTYPE_POINT;	
		else if (tgType.equalsIgnoreCase("LINE"))return JGeometry.GTYPE_CURVE;
		else if (tgType.equalsIgnoreCase("POLYGON"))return JGeometry.GTYPE_POLYGON;
		else if (tgType.equalsIgnoreCase("COLLECTION"))return JGeometry.GTYPE_COLLECTION;
		return 0;
	}

	
	public Rectangle2D getMBR() {
		return tgMbr;
	}
	
	public void clearMBR() {
		tgMbr=null;
	}
	
	public Rectangle2D updateMBR(TopologyModel topoModel){		
		// Cleared first, so a null model or no primitives leaves the extent null rather than
		// stale.
		tgMbr=null;
		if(topoModel==null) return tgMbr;		
		ArrayList<TopoPrimitiveDescriptor>  primitives=null;
		if(topoPrimitives!=null && topoPrimitives.size()>0){
			primitives=topoPrimitives;
		}else if(topoChildFeatures!=null && topoChildFeatures.size()>0){
			// Child features are consulted only when there are no direct primitives, and the model
			// decides which primitives they expand to.
			primitives=topoModel.getTopoPrimitives(tgLayerId, getChildFeatures());
		}
		if (primitives!=null){
			for (int i = 0; i < primitives.size(); i++) {
				int topoId=primitives.get(i).getTopoId();
				int topoType=primitives.get(i).getTopoType();
				Rectangle2D mbr=null;
				// topo types: 1 = node, 2 = edge, 3 = face
				if(topoType==1){
					mbr=topoModel.getNodeMBR(topoId);
				}else if(topoType==2){
					mbr=topoModel.getEdgeMBR(topoId);
				}else if(topoType==3){
					mbr=topoModel.getFaceMBR(topoId);
				}
				if (mbr!=null){
					// The first non-null rectangle becomes tgMbr itself and later ones are merged
					// into it with Rectangle2D.add; e.g. (0,0,1,1) and (2,2,1,1) as x,y,w,h give
					// (0,0,3,3). Types other than 1 to 3 add nothing.
					if (tgMbr==null)tgMbr=mbr;
					else tgMbr.add(mbr);
				}
			}
		}
		return tgMbr;
	}
	
	public JGeometry[] getGeometries(TopologyModel model){
		// A cached non-null array is returned without looking at the model; only an empty cache
		// triggers a build.
		if (geometries!=null) return geometries;
		return buildGeometries(model);
	}
	
	public void clearGeometries() {
		geometries=null;
	}
	
	public JGeometry[] buildGeometries(TopologyModel model){
		
		// Resetting first means a null model or nothing to resolve clears any earlier cache.
		geometries=null;
		if(model==null) return null;
		
		ArrayList<TopoPrimitiveDescriptor>  primitives=null;
		if(topoPrimitives!=null && topoPrimitives.size()>0){
			primitives=topoPrimitives;
		}else if(topoChildFeatures!=null && topoChildFeatures.size()>0){
			primitives=model.getTopoPrimitives(tgLayerId, getChildFeatures());
		}
		if(primitives==null) return null;
		
		// faces first, then edges, then nodes
		ArrayList<JGeometry> geoms=new ArrayList<JGeometry>();
		for (int i = 0; i < primitives.size(); i++) {
			int topoType=primitives.get(i).getTopoType();
			if (topoType==3){
				int topoId=primitives.get(i).getTopoId();	
				JGeometry geom=model.getFaceGeometry(topoId);
				if (geom!=null)geoms.add(geom);
			}
		}
		for (int i = 0; i < primitives.size(); i++) {
			int topoType=primitives.get(i).getTopoType();
			if (topoType==2){
				int topoId=primitives.get(i).getTopoId();	
				JGeometry geom=model.getEdgeGeometry(topoId);
				if (geom!=null)geoms.add(geom);
			}
		}
		for (int i = 0; i < primitives.size(); i++) {
			int topoType=primitives.get(i).getTopoType();
			if (topoType==1){
				int topoId=primitives.get(i).getTopoId();	
				JGeometry geom=model.getNodeGeometry(topoId);
				if (geom!=null)geoms.add(geom);				
			}
		}
		// An empty result is cached as null, so each later getGeometries call builds again.
		if (geoms.size()==0)geometries=null;
		else geometries=geoms.toArray(new JGeometry[geoms.size()]);
		return geometries;
	}
	
	public boolean addChildFeature(int layerId, int featureId){
		if (topoChildFeatures == null)
			topoChildFeatures = new ArrayList<TopoChildFeatureDescriptor>();

		// Dedupes on the layer and feature pair; like addTopoPrimitive, it reports true whether or
		// not anything was added.
		for (int i = 0; i < topoChildFeatures.size(); i++) {
			TopoChildFeatureDescriptor obj = topoChildFeatures.get(i);
			if (obj.getLayerId() == layerId && obj.getFeatureId() == featureId) {
				return true;
			}
		}
		TopoChildFeatureDescriptor obj = new TopoChildFeatureDescriptor();
		obj.setLayerId(layerId);
		obj.setFeatureId(featureId);
		topoChildFeatures.add(obj);
		return true;
	}
	
	public boolean removeChildFeature(int layerId, int featureId){
		if(topoChildFeatures == null || topoChildFeatures.size() == 0) return false;
		// Removes only the first entry matching both ids; false when the list is empty or has no
		// match.
		for (int i = 0; i < topoChildFeatures.size(); i++) {
			TopoChildFeatureDescriptor obj = topoChildFeatures.get(i);
			if (obj.getLayerId() == layerId && obj.getFeatureId() == featureId) {
				TopoChildFeatureDescriptor tp = topoChildFeatures.remove(i);
	            if (tp != null)
	               return true;
	            else
	               return false;
			}
		}
		return false;
	}
	
	public TopoChildFeatureDescriptor[] getChildFeatures(){
		if(this.topoChildFeatures==null || topoChildFeatures.size()==0)return null;
		else return topoChildFeatures.toArray(new TopoChildFeatureDescriptor[topoChildFeatures.size()]);
	}

	public int getNumberOfChildFeatures(){
		if(this.topoChildFeatures==null || topoChildFeatures.size()==0)return 0;
		else return topoChildFeatures.size();
	}
	
	public boolean hasChildFeature(int layerId, int featureId){
		if (topoChildFeatures == null)			
			return false;
		
		for (int i = 0; i < topoChildFeatures.size(); i++) {
			TopoChildFeatureDescriptor obj = topoChildFeatures.get(i);
			if (obj.getLayerId() == layerId && obj.getFeatureId() == featureId) {
				return true;
			}
		}	
		return false;
	}

	
}
