package oracle.spatial.edit.index;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Properties;

import oracle.maps.core.GeoObject;

/**
 * Abstract class to hold the common information for all spatial index
 * implementations used with Oracle Spatial Edit and Map Viewer.
 */
public abstract class AbstractSpatialIndex
{

    /**
     * Null until an implementation's create() fills it with the settings it actually used.
     */
    protected Properties properties = null;

    public AbstractSpatialIndex()
    {
    }

    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Method that creates objects and structures needed for index. Common
     * entries such as dimensionality index geometry boundary should be added by
     * implementations in the generic properties. Use of required properties is
     * left to implementations
     * @param props
     * @return true for success
     */
    public abstract boolean create( Properties props );

    /**
     * Method creates needed structures from properties and fills with given
     * Features..
     *
     * @param props
     * @param features List<GeoObject> not null
     * @return true for success.
     */
    public abstract boolean create( Properties props, List<GeoObject> features );

    /**
     * Adds one feature under its current bounding rectangle. AbstractIndexedDataSet treats a false
     * return as a failed update. Removal later needs the same rectangle.
     */
    public abstract boolean addEntry( GeoObject feature )
            throws Exception;

    /**
     * Remove feature entry.
     *
     * @param feature
     * @return
     * @throws Exception
     */
    public abstract boolean removeEntry( GeoObject feature )
            throws Exception;

    /**
     * WindowSearch in Rectangle
     *
     * @param mbr
     * @return List<GeoObject> objects that interract with this rctangle.
     */
    public abstract List<GeoObject> searchEntries( Rectangle2D mbr );
}
