package oracle.maps.geoobject;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.mapviewer.share.Field;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.model.AbstractDataSet;

/**
 * The class <code>AbstractFeature</code>  implements the methods for the
 * attribute manipulation and to determine the mbr of the object.
 * <code>GeometryFeature</code> is derived from this base class.
 * Non-spatial attributes are held as <code>Field</code> values; the spatial
 * attribute is handled by a subclass of <code>AbstractFeature</code>.
 */
public abstract class AbstractFeature implements GeoObject {

    protected HashMap<String, Field> attributes = new HashMap<String, Field>();
    protected Layer layer;
    protected Object spatialAttr;

    /**
     * Create a shallow copy of the object.
     *
     * @return     a clone of this instance, or <code>null</code> if cloning fails.
     */
    @Override
    public AbstractFeature clone() {
        try {
            return (AbstractFeature) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Create copy of the object, including a copy of the spatial and non-spatial attributes.
     * It's also a deep copy.
     *
     * @return     a clone of this instance.
     */
    public AbstractFeature deepClone() {
        AbstractFeature obj = clone();
        if (obj != null) {
            obj.spatialAttr = getSpatialAttributeClone();
            obj.attributes = new HashMap<String, Field>();
            for (Map.Entry<String, Field> entry : attributes.entrySet()) {
                obj.attributes.put(entry.getKey() + "", (Field) entry.getValue().clone());
            }
        }
        return obj;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        AbstractFeature other = (AbstractFeature) obj;
        if (!Objects.equals(layer, other.layer)) {
            return false;
        }
        if (!attributes.equals(other.attributes)) {
            return false;
        }
        if (!Objects.equals(spatialAttr, other.spatialAttr)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(layer, attributes, spatialAttr);
    }

    /**
     * Returns the attribute value.
     *
     * @param attrName    the name of the attribute.
     * @return            the <code>Field</code> value or <code>null</code>
     *                    if the attribute name is unknown or the attribute
     *                    value is <code>null</code>
     */
    public Field getAttribute(String attrName) {
        if (attrName == null) {
            return null;
        }
        return attributes.get(attrName.toUpperCase());
    }

    /**
     * Returns the attribute names
     *
     * @return            the set of attribute names.
     */
    public Set<String> getAttributeNames() {
        return attributes.keySet();
    }

    /**
     * Sets an attribute value.
     *
     * @param attrName  the name of the attribute.
     * @param value     the <code>Field</code> value of the attribute.
     * @return          <code>true</code> if the attribute value has been
     *                  set.
     */
    public boolean setAttribute(String attrName, Field value) {
        if (attrName == null) {
            return false;
        }
        if (value == null) {
            return removeAttribute(attrName);
        }
        value.setName(attrName);
        attributes.put(attrName.toUpperCase(), value);
        return true;
    }

    /**
     * Removes an attribute value.
     *
     * @param attrName     the name of the attribute to be removed
     * @return          <code>true</code> if the attribute value has been
     *                  removed.
     */
    public boolean removeAttribute(String attrName) {
        if (attrName == null) {
            return false;
        }
        attrName = attrName.toUpperCase();
        attributes.remove(attrName);
        return true;
    }

    /**
     * Obtains object key that is used as an identifier for this object.
     * The object key is obtained from the attribute named by the layer's
     * key column property, or from the primitive id for topology layers.
     *
     * @return            the object key represented as <code>Object</code> or
     * <code>null</code> when no key is available.
     */
    @Override
    public Object getKey() {
        if (layer == null) {
            return null;
        }
        if (layer instanceof TopologyPrimitiveLayer) {
            int type = ((TopologyPrimitiveLayer) layer).getPrimitiveType();
            if (type == 0) {
                return null;
            }
            Field keyField = null;
            if (type == TopologyPrimitiveLayer.NODE_TYPE) {
                keyField = getAttribute("NODE_ID");
            } else if (type == TopologyPrimitiveLayer.EDGE_TYPE) {
                keyField = getAttribute("EDGE_ID");
            } else if (type == TopologyPrimitiveLayer.FACE_TYPE) {
                keyField = getAttribute("FACE_ID");
            }
            if (keyField != null) {
                return keyField.getValue();
            }
        } else {
            String keyColumn = layer.getProperty(
                    "oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
            Field keyField = getAttribute(keyColumn);
            if (keyField != null) {
                return keyField.getValue();
            }
        }
        return null;
    }

    /**
     * Changes object key that is used as an identifier for this object.
     * The key is stored in the attribute named by the layer's key column
     * property.
     *
     * @param key  the new key, or <code>null</code> to remove it.
     * @return     The previous key value or <code>null</code> if not available.
     */
    @Override
    public Object setKey(Object key) {
        Object old = getKey();
        if (layer instanceof AbstractDataSetLayer) {
            String keyColumn = layer.getProperty(
                    "oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
            if (key == null) {
                removeAttribute(keyColumn);
            } else {
                AbstractDataSet dset = ((AbstractDataSetLayer) layer).getDataSet();
                String keyType = dset.getAttributeJavaType(keyColumn);
                setAttribute(keyColumn, Field.createField(key.toString(), keyType));
            }
        }
        return old;
    }

    /**
     * Returns the attribute values
     *
     * @return            array of <code>Field</code> value or <code>null</code>
     *                    if there is no attribute.
     */
    public Field[] getAttributes() {
        if (attributes.isEmpty()) {
            return null;
        }
        return attributes.values().toArray(new Field[attributes.size()]);
    }

    /**
     * Returns the specific attribute values
     *
     * @param names    array of attribute names
     * @return         array of <code>Field</code> value or <code>null</code>
     *                 if there are no attributes.
     */
    public Field[] getAttributes(String[] names) {
        if (names == null || names.length == 0) {
            return null;
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = getAttribute(names[i]);
        }
        return fields;
    }

    /**
     * Sets the attribute values
     *
     * @param fields       array of <code>Field</code> value.
     */
    public void setAttributes(Field[] fields) {
        if (fields == null || fields.length == 0) {
            return;
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                attributes.put(fields[i].getName().toUpperCase(), fields[i]);
            }
        }
    }

    /**
     * Returns the layer to which the feature belongs to. It can be a <code>Layer</code> or any
     * of the subclasses of <code>Layer</code>
     *
     *  @return   the <code>Layer</code> of the feature. It can be <code>ImageLayer</code>,
     *            <code>AbstractDataSetLayer</code> and <code>TopologyPrimitiveLayer</code>
     */
    @Override
    public Layer getLayer() {
        return layer;
    }

    /**
     * Sets the layer
     *
     */
    @Override
    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    /**
     * Returns the spatial attribute.
     *
     *  @return   the spatial attribute.
     */
    public Object getSpatialAttribute() {
        return spatialAttr;
    }

    /**
     * Sets the spatial attribute.
     */
    public void setSpatialAttribute(Object spatialAttr) {
        this.spatialAttr = spatialAttr;
    }

    /**
     * Returns the minimum bounding rect present in the object.
     *
     * @return            the <code>Rectangle2D</code> of the object's bounding area
     */
    @Override
    public abstract Rectangle2D getMBR();

    /**
     * Returns the dimension of the spatial attribute of the object.
     *
     * @return            the dimension of the spatial attribute.
     *                    if the object has no spatial attribute then returns
     *                    <code>-1</code>.
     */
    public abstract int getSpatialDimension();

    /**
     * Returns a clone of the spatial attribute.
     *
     */
    public abstract Object getSpatialAttributeClone();

    /**
     * Returns the java points present in the spatial attribute of the object.
     *
     * @return            the array of <code>Point2D</code> of the object.
     */
    public abstract Point2D[] getSpatialJavaPoints();
}
