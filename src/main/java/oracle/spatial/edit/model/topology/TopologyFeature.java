/*
 * A map feature whose spatial attribute is a TopologyGeometry, which holds topology primitives or
 * child features rather than coordinates. Extent, dimension and drawing all resolve those
 * references through the attached TopologyModel, so setTopologyModel comes first. Without a model,
 * getSpatialDimension returns -1, and getMBR and getDrawable return null unless the
 * TopologyGeometry already cached a result.
 */
package oracle.spatial.edit.model.topology;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.spatial.geometry.JGeometry;

public class TopologyFeature extends AbstractFeature {

	private TopologyModel topoModel=null;
	
	public TopologyFeature() {
		super();
	}
	
	@Override
	public boolean isSubElementOf(GeoObject obj) {
		return false;
	}

	@Override
	public List<GeoObject> substract(List<? extends GeoObject> obj) {
		throw new UnsupportedOperationException();
	}

	public TopologyModel getTopologyModel() {
		return topoModel;
	}

	public void setTopologyModel(TopologyModel model) {
		topoModel=model;
	}

	public Rectangle2D getMBR() {
		if (spatialAttr==null) return null;
		// The extent is computed once and cached inside the TopologyGeometry; clearMBR there makes
		// the next call recompute it.
		if (getSpatialAttribute().getMBR()==null){
			getSpatialAttribute().updateMBR(topoModel);
		}
		return getSpatialAttribute().getMBR();
	}

	@Override
	public int getSpatialDimension() {
		if (spatialAttr==null || topoModel==null)return -1;
		JGeometry[] geoms=getSpatialAttribute().getGeometries(topoModel);
		if(geoms==null || geoms.length==0)return -1;
		// Only the first resolved geometry counts; since faces are built first, a feature with
		// faces reports a face's dimension.
		return geoms[0].getDimensions();
	}

	public TopologyGeometry getSpatialAttribute() {
		return (TopologyGeometry) spatialAttr;
	}

	public void setSpatialAttribute(Object spatialAttr) {
		this.spatialAttr = (TopologyGeometry)spatialAttr;
	}

	@Override
	public TopologyGeometry getSpatialAttributeClone() {
		if (spatialAttr==null) return null;
		return (TopologyGeometry) this.getSpatialAttribute().clone();
	}
	
	public int getNumberOfTopoPrimitives(){
		TopologyGeometry tpgeom=getSpatialAttribute();
		if(tpgeom==null)return 0;
		else return tpgeom.getNumberOfTopoPrimitives();
	}

	public int getNumberOfChildFeatures(){
		TopologyGeometry tpgeom=getSpatialAttribute();
		if(tpgeom==null)return 0;
		else return tpgeom.getNumberOfChildFeatures();
	}
	
	public Point2D[] getSpatialJavaPoints() {
		if(spatialAttr!=null && topoModel!=null)return null;
		return null;
	}

	public Drawable getDrawable(AffineTransform viewportTransform) {
		if (spatialAttr==null)return null;
		JGeometry[] geoms=getSpatialAttribute().getGeometries(topoModel);
		if(geoms==null || geoms.length==0)return null;
		// Geometries come from the TopologyGeometry's cache when present, so model changes show
		// only after clearGeometries or buildGeometries.
		return Drawable.createDrawable(geoms, viewportTransform);
	}
	
}
