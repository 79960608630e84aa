/*
 * Carries a feature's key, geometry and attribute values, served through the SimpleFeatureI
 * getters, and also holds the FeatureDescriptor given to setFeatureType.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A feature with its key, geometry, attribute values and the descriptor of its attributes.
 */
public class SimpleFeature implements SimpleFeatureI, Serializable
{
    private String key = null;
    private SimpleGeometry geometry = null;
    /**
     * Starts as an empty array, so getAttributes gives a zero-length array rather than null unless
     * null is passed in.
     */
    private Field[] attributes = new Field[0];
    private FeatureDescriptor featureType = null;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public SimpleGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(SimpleGeometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Returns the held array itself, so changes made by a caller show up in the feature.
     */
    public Field[] getAttributes() {
        return attributes;
    }

    public void setAttributes(Field[] attributes) {
        this.attributes = attributes;
    }

    public void setFeatureType(FeatureDescriptor featureType) {
        this.featureType = featureType;
    }
}
