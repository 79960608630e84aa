/*
 * A data set of annotation-text features that also holds the AnnotationTextMetadata read for its
 * baseTable and geometryColumn; each load or refresh re-reads that metadata through the given data
 * access object.
 */
package oracle.spatial.edit.model.annotationtext;

import java.awt.geom.Rectangle2D;

import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.MDSException;

public class AnnotationTextSet extends AbstractDataSet {

	/**
	 * Null until a load or refresh method runs or setMetadata is called.
	 */
	AnnotationTextMetadata metadata=null;
	
	public AnnotationTextSet(){
		super();
		this.type=AbstractDataSet.ANNOTATION_TEXT_SET;
	}
	
	public AnnotationText getFeatureAnnotationText(String key){
		return (AnnotationText)super.getFeatureSpatialAttribute(key);
	}

	public AnnotationTextMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(AnnotationTextMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public boolean loadMetaData(AbstractDataAccessObject da)
			throws Exception, MDSException {
		boolean res=super.loadMetaData(da);
		metadata=da.loadAnnotationTextMetadata(baseTable, geometryColumn);
		// Success needs both the base metadata load and non-null annotation metadata; the
		// annotation metadata is fetched even when the base load failed.
		return res && metadata!=null;
	}

	public boolean loadData(AbstractDataAccessObject da, Rectangle2D mbr,
			String workspace, int mode) throws Exception, MDSException {
		super.loadData(da, mbr, new WorkSpace(workspace), mode);
		metadata=da.loadAnnotationTextMetadata(baseTable, geometryColumn);
		// Returns true regardless of what the base load reports; failures surface only as
		// exceptions.
		return true;
	}
	
	public boolean refreshMetadata(AbstractDataAccessObject da) throws Exception, MDSException{
		if (da==null)throw new Exception("Data access object is null. Load data set first.");
		metadata=da.loadAnnotationTextMetadata(baseTable, geometryColumn);
		return true;
	}
	
}
