/*
 * A data set tagged GEOMETRY_SET whose features' spatial attributes are returned as JGeometry when
 * looked up by key.
 */
package oracle.spatial.edit.model.geometry;

import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.geometry.JGeometry;

public class GeometrySet extends AbstractDataSet {

	public GeometrySet(){
		super();
		this.type=AbstractDataSet.GEOMETRY_SET;
	}
	
	public JGeometry getFeatureGeometry(String key){
		return (JGeometry) super.getFeatureSpatialAttribute(key);
	}
	
}
