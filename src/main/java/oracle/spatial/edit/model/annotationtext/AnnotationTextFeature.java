/*
 * Wraps an AnnotationText as a map feature. One instance can stand for the whole feature, one
 * element of it, or one component (location or leader line) of one element, as chosen by
 * setSubElementInfo. That choice decides what getDrawable draws and what part of a clone
 * createTransformedSpatialAttribute moves. equals and isSubElementOf compare the choice, so
 * selected parts of one feature are distinct objects.
 */
package oracle.spatial.edit.model.annotationtext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.spatial.geometry.JGeometry;

public class AnnotationTextFeature extends AbstractFeature {
	/**
	 * Selection depth from whole feature down to vertex; a larger value means a finer part, which
	 * getElement, getComponent and isSubElementOf rely on.
	 */
	public static int LVL_FEATURE=0;
	public static int LVL_ELEMENT=1;
	public static int LVL_COMPONENT=2;
	public static int LVL_VERTEX=3;
	
	public static int COMP_LOCATION=0;
	public static int COMP_LEADERLINE=1;
	
	/**
	 * The default selection is the whole feature with no element, component or vertex chosen;
	 * setSubElementInfo replaces all four values together.
	 */
	private int level=LVL_FEATURE;
	private int element=-1;
	private int component=-1;
	private int vertex_offset=-1;
	
	
	public AnnotationText getSpatialAttribute() {
		return (AnnotationText) spatialAttr;
	}
	
	@Override
	public void setSpatialAttribute(Object sptAttr) {
		this.spatialAttr = (AnnotationText) sptAttr;
	}
	
	public boolean equals(Object obj) {
		// All four selection fields must also match, so the same feature selected at two depths is
		// unequal.
		if (!super.equals(obj))return false;
		AnnotationTextFeature other=(AnnotationTextFeature) obj;
		if(level==other.level &&
				element==other.element &&
				this.component==other.component &&
				this.vertex_offset==other.vertex_offset) return true;
		else return false;
	}
	
	public Rectangle2D getMBR() {
		if (spatialAttr==null) return null;
		return getSpatialAttribute().getMBR();
	}

	@Override
	public int getSpatialDimension() {
		if (spatialAttr==null) return -1;
		JGeometry env=getSpatialAttribute().getEnvelope();
		if (env==null) return -1;
		return env.getDimensions();
	}

	public AnnotationText getSpatialAttributeClone() {
		if (spatialAttr==null) return null;
		return (AnnotationText) getSpatialAttribute().clone();
	}

	public Point2D[] getSpatialJavaPoints() {
		if (spatialAttr==null) return null;
		AnnotationTextElement[] elems = getSpatialAttribute().getElements();
		if (elems==null || elems.length==0)return null;
		// Points are gathered element by element, location first and then leader line, followed by
		// the MBR corners (minX,minY), (minX,maxY), (maxX,minY), (maxX,maxY); null comes back only
		// when nothing was collected.
		ArrayList<Point2D> ptlist = new ArrayList<Point2D>();
		for (int i = 0; i < elems.length; i++) {
			JGeometry location=elems[i].getLocation();
			Point2D[] loc=JGeometryUtil.getJavaPoints(location);
			if(loc!=null){
				for (int j = 0; j < loc.length; j++)ptlist.add(loc[j]);
			}
			JGeometry leaderline=elems[i].getLeaderLine();
			Point2D[] llloc=JGeometryUtil.getJavaPoints(leaderline);
			if(llloc!=null){
				for (int j = 0; j < llloc.length; j++)ptlist.add(llloc[j]);
			}
		}
		
		Rectangle2D mbr=getMBR();
		if(mbr!=null){
			ptlist.add(new Point2D.Double(mbr.getMinX(),mbr.getMinY()));
			ptlist.add(new Point2D.Double(mbr.getMinX(),mbr.getMaxY()));
			ptlist.add(new Point2D.Double(mbr.getMaxX(),mbr.getMinY()));
			ptlist.add(new Point2D.Double(mbr.getMaxX(),mbr.getMaxY()));
		}
		
		if(ptlist.size()==0)return null;
		else return ptlist.toArray(new Point2D[ptlist.size()]);
	}

	public Drawable getDrawable(AffineTransform viewportTransform) {
		if (spatialAttr==null) return null;
		// Only FEATURE, ELEMENT and COMPONENT produce a drawable; any other level, such as
		// LVL_VERTEX, falls through to null, and a component code other than the two known ones
		// passes a null geometry to createDrawable.
		if(level==LVL_FEATURE)return feature2Drawable(viewportTransform);
		else if (level==LVL_ELEMENT)return element2Drawable(getSpatialAttribute().getElement(element),viewportTransform);
		else if (level==LVL_COMPONENT){
			JGeometry geom=null;
			if(component==COMP_LOCATION)geom=getSpatialAttribute().getElement(element).getLocation();
			else if (component==COMP_LEADERLINE)geom=getSpatialAttribute().getElement(element).getLeaderLine();
			return Drawable.createDrawable(geom, viewportTransform);
		}
		else return null;
	}

	@Override
	public boolean isSubElementOf(GeoObject obj) {
		if (!(obj instanceof AnnotationTextFeature))return false;
		AnnotationTextFeature other=(AnnotationTextFeature) obj;
		if(layer.equals(other.layer) && getKey().equals(other.getKey())){
			// This must be strictly deeper than the other with the same layer and key; e.g. this
			// at COMPONENT with element 2 matches another with element 2 but not element 3, and a
			// VERTEX selection must also share the component code.
			if(this.level<=other.level)return false;
			else if (this.level==LVL_ELEMENT)return true;
			else{
				if(this.element==other.element){
					if (this.level==LVL_COMPONENT)return true;
					else{
						if (this.component==other.component)return true;
						else return false;
					}
				}else return false;
			}
		}else return false;
	}

	@Override
	public List<GeoObject> substract(List<? extends GeoObject> obj) {
		throw new UnsupportedOperationException();
	}
	
	public int getElement() {
		// The index counts only at ELEMENT depth or deeper; shallower selections report -1
		// whatever was stored.
		if(level>=LVL_ELEMENT) return element;
		else return -1;
	}

	public int getComponent() {
		if(level>=LVL_COMPONENT) return component;
		else return -1;
	}

	public void setSubElementInfo(int level, int element, int component,
			int vertex_offset) {
		this.level = level;
		this.element = element;
		this.component = component;
		this.vertex_offset = vertex_offset;
	}
	
	
	public AnnotationText createTransformedSpatialAttribute(AffineTransform at) throws Exception{
		AnnotationText result=getSpatialAttributeClone();
		// Only the selected part of the clone is moved: every element, one element, or one
		// component of one element; at other levels the clone comes back unchanged.
		if(level==LVL_FEATURE){
			for (AnnotationTextElement elem :result.getElements()){
				transformComponents(elem,-1,at);
			}
		}else if (level==LVL_ELEMENT){
			transformComponents(result.getElement(element),-1,at);
		}else if (level==LVL_COMPONENT){
			transformComponents(result.getElement(element),component,at);
		}
		return result;
	}

	private Drawable element2Drawable(AnnotationTextElement element,AffineTransform tfm){
		Drawable dr=Drawable.createDrawable(element.getLocation(), tfm);
		Drawable dr2=Drawable.createDrawable(element.getLeaderLine(), tfm);
		if(dr!=null && dr2!=null)dr.setNext(dr2);
		return dr;
	}
	
	private Drawable feature2Drawable(AffineTransform tfm){
		if (spatialAttr==null) return null;
		AnnotationTextElement[] annotationTextElement = getSpatialAttribute().getElements();
		if (annotationTextElement==null || annotationTextElement.length==0 ) return null;
		Drawable head=null;
		Drawable prev=null;
		for (int i = 0; i < annotationTextElement.length; i++) {
			Drawable dr=element2Drawable(annotationTextElement[i],tfm);
			if(dr!=null){
				if(prev!=null)prev.setNext(dr);
				else head=dr;
				// The next element is linked to the tail of this element's chain, not to dr
				// itself, so a leader line already hung off dr is kept.
				prev=dr.getLast();
			}			
		}

		return head;
	}
	
	private void transformComponents(AnnotationTextElement elem,int comp,AffineTransform tfm) throws Exception{
		// A component code of -1 transforms both geometries; location and leader line go through
		// different transformGeometry overloads, the location call passing two extra true flags.
		if(comp==COMP_LOCATION || comp==-1)elem.setLocation(JGeometryUtil.transformGeometry(elem.getLocation(), tfm, true, true));
		if(comp==COMP_LEADERLINE || comp==-1)elem.setLeaderLine(JGeometryUtil.transformGeometry(elem.getLeaderLine(), tfm));
	}
}
