package oracle.spatial.edit.index;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.Field;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.EditChangeEvent;

/**
 * Class keeps together an AbstractDataSet and an AbstractSpatialIndex and a set
 * of spatial methods used by Edit and Map Viewer.
 */
public abstract class AbstractIndexedDataSet
{

    protected AbstractDataSetLayer dataSetLayer = null;
    /**
     * Nothing in this class assigns dataSet, so a subclass must set it. Most methods throw or fail
     * while it is null.
     */
    protected AbstractDataSet dataSet = null;
    protected AbstractSpatialIndex sptIndex = null;

    public AbstractIndexedDataSet()
    {
    }

    public AbstractDataSet getDataSet()
    {
        return this.dataSet;
    }

    public AbstractSpatialIndex getSpatialindex()
    {
        return sptIndex;
    }

    public void setSpatialIndex( AbstractSpatialIndex index )
    {
        this.sptIndex = index;
    }

    /**
     * Method adds feature to dataset and spatial index. Feature should be
     * already specified.
     *
     * @param feature
     * @return true if feature was successfully inserted into dataset and
     * spatial index.
     * @exception Exception not null containing details about source of error.
     */
    public boolean addFeature( AbstractFeature feature )
            throws Exception
    {
        if ( dataSet == null )
        {
            throw new Exception( "dataset is null" );
        }
        if ( sptIndex == null )
        {
            throw new Exception( "spatial index is null" );
        }
        // The dataset is written before the index. If addEntry throws, the exception propagates
        // while the dataset already holds the feature.
        dataSet.addFeature( feature );
        try
        {
            return sptIndex.addEntry( feature );
        } catch ( Exception ex )
        {
            throw ex;
        }
    }

    /**
     * Method appends the feature to the dataset and spatial index. Feature key
     * may not be unique.
     *
     * @param feature
     * @return true if feature was successfully inserted into dataset and
     * spatial index.
     * @exception Exception not null containing details about source of error.
     */
    public boolean appendFeature( AbstractFeature feature )
            throws Exception
    {
        // Unlike addFeature, a null feature is rejected here, and the feature's key may repeat one
        // already present.
        if ( ( feature == null ) || ( dataSet == null ) )
        {
            throw new Exception( "feature or dataset is null" );
        }
        if ( sptIndex == null )
        {
            throw new Exception( "spatial index is null" );
        }
        dataSet.appendFeature( feature );
        return sptIndex.addEntry( feature );
    }

    /**
     * Method removes feature from dataset and spatial index. Feature key will
     * be taken from it's key attribute.
     *
     * @param feature
     * @return true if feature was successfully removed from dataset and
     * spatial index.
     * @exception Exception not null containing details about source of error.
     */
    public boolean removeFeature( AbstractFeature feature )
            throws Exception
    {
        if ( ( feature == null ) || ( dataSet == null ) )
        {
            throw new Exception( "feature or dataset null" );
        }
        if ( sptIndex == null )
        {
            throw new Exception( "spatial index is null" );
        }
        // will remove feature from dataset row... with internal feature key.
        String keyColumn = this.dataSet.getKeyColumn();
        // remove the feature

        Field f = feature.getAttribute( keyColumn );
        // The key attribute's value, turned into a string, is the dataset key. A feature without
        // it cannot be removed.
        if ( ( f == null ) || ( f.getValue() == null ) )
        {
            throw new Exception( "undefined key for this feature" );
        }
        this.dataSet.removeFeature( f.getValue().toString() );

        try
        {
            // The index entry is removed with the feature object itself, so the feature must still
            // carry the geometry it was indexed under.
            return this.sptIndex.removeEntry( feature );
        } catch ( Exception ex )
        {
            throw ex;
        }
    }

    /**
     * The index entry is taken out while the feature still matches its indexed bounds. It is put
     * back in the finally block, so the index gets the feature back even when the geometry update
     * throws. key must be non-null and sptIndex must be set.
     */
    public boolean updateSpatialAttribute( Object key,
                                           Object spatialChange )
            throws Exception
    {
        boolean result = false;
        // get the feature from dataset
        AbstractFeature feat = this.getDataSet().getFeature( key.toString() );
        // remove feature
        sptIndex.removeEntry( feat );
        try
        {
            result = this.getDataSet().updateFeatureGeometry( key.toString(), spatialChange );
        } catch ( Exception ex )
        {
            throw ex;
        } finally
        {
            // add
            sptIndex.addEntry( feat );
        }
        return result;

    }

    /**
     * Method retrieves all geo objects that have spatial attribute
     * within given window from dataset layer and spatial index.
     *
     * @param point point around which we search geo objects
     * @param toleranceMC double value containing tolerance for searching same
     * as radius for of circle
     * @return list of founded geo objects.
     */
    public java.util.List<GeoObject> getFeatures( Point2D point,
                                                  double toleranceMC )
    {
        Rectangle2D mbr = null;
        // A null point, or a tolerance of zero or less, passes a null rectangle on to the index.
        // Example: point (10,20) with tolerance 5 searches x 5..15, y 15..25.
        if ( ( point != null ) && ( toleranceMC > 0.0 ) )
        {
            mbr = new Rectangle2D.Double(
                    point.getX() - toleranceMC, point.getY() - toleranceMC,
                    toleranceMC * 2.0, toleranceMC * 2.0 );
        }
        return getFeatures( mbr );
    }

    public java.util.List<GeoObject> getFeatures( Rectangle2D mbr )
    {
        // sptIndex must be set. A null result from the index is turned into an empty list, so this
        // never returns null.
        List<GeoObject> res = this.sptIndex.searchEntries( mbr );
        if ( res == null )
        {
            return new Vector<GeoObject>();
        } else
        {
            return res;
        }
    }

    /**
     * Method retrieves all geo objects that have spatial attribute
     * within given area from dataset layer and spatial index.
     *
     * @param area area in wmcs coords to search for geo objects
     * @return list of founded geo objects.
     */
    public Set<GeoObject> getFeatures( Area area )
    {
        HashSet<GeoObject> result = new HashSet<GeoObject>();
        // The area is split into rectangles. The set drops objects found in more than one
        // rectangle, and no order is kept.
        List<Rectangle2D> rectangles = TransformUtils.areaToRectangles( area );
        for ( Rectangle2D rec : rectangles )
        {
            // search for entries
            List<GeoObject> srch = sptIndex.searchEntries( rec );
            // add to cumulative result
            if ( srch != null )
            {
                result.addAll( srch );
            }
        }
        return result;
    }

    /**
     * Method retrieves the feature with the key from the dataset. Very rarely
     * the actual dataset implements cache, generally it goes to source.
     *
     * @param featKey string PK for feature
     * @return AbstractFeature implementation
     */
    public AbstractFeature getAbstractFeature( String featKey )
    {
        AbstractFeature fet = null;
        if ( ( featKey != null ) && ( dataSet != null ) )
        {
            fet = dataSet.getFeature( featKey );
        }
        return fet;
    }

    /**
     * Method 'undoes' a change in the dataset layer and makes a
     * corresponding change in index entites in order to keep the system
     * consistent.
     *
     * @param change
     * @throws Exception
     */
    public void undo( EditChangeEvent change )
            throws Exception
    {

        // The dataset is undone first, then the index is changed to match. Only new, removed and
        // spatially updated features touch the index. Other updates leave it as it is.
        this.dataSet.undo( change );
        if ( change.getEventType() == EditChangeEvent.NEW_EVENT )
        {
            AbstractFeature gf = ( AbstractFeature ) change.getCurrentObject();
            if ( this.sptIndex != null )
            {
                boolean ok = this.sptIndex.removeEntry( gf );
                if ( !ok )
                {
                    throw new Exception( "Unable to remove feature from index tree." );
                }
            }
        } else if ( change.getEventType() == EditChangeEvent.REMOVE_EVENT )
        {
            AbstractFeature gf = ( AbstractFeature ) change.getOldObject();
            if ( this.sptIndex != null )
            {
                boolean ok = this.sptIndex.addEntry( gf );
                if ( !ok )
                {
                    throw new Exception( "Unable to insert tree entry." );
                }
            }
        } else if ( ( change.getEventType() == EditChangeEvent.UPDATE_EVENT ) && ( change.getUpdateType() == EditChangeEvent.SPATIAL_UPDATE ) )
        {
            Object old = change.getOldObject();
            Object current = change.getCurrentObject();
            String key = change.getKey();
            AbstractFeature gf = this.dataSet.getFeature( key );
            if ( this.sptIndex != null )
            {
                // remove new
                gf.setSpatialAttribute( current );
                boolean ok = this.sptIndex.removeEntry( gf );
                if ( !ok )
                {
                    // restore
                    gf.setSpatialAttribute( old );
                    throw new Exception( "Unable to remove tree entry." );
                }
                // insert old
                gf.setSpatialAttribute( old );
                ok = this.sptIndex.addEntry( gf );
                if ( !ok )
                {
                    throw new Exception( "Unable to insert tree entry." );
                }
            }
        }
    }

    /**
     * Invoked by the Undo manager, this method makes the opposite change to an
     * undo in the underlying dataset.
     *
     * @param change
     * @throws Exception
     */
    public void redo( EditChangeEvent change )
            throws Exception
    {
        // Mirror of undo(): the dataset is redone first, then the index. Each branch does the
        // opposite index step of the matching undo branch.
        this.dataSet.redo( change );

        if ( change.getEventType() == EditChangeEvent.NEW_EVENT )
        {
            AbstractFeature gf = ( AbstractFeature ) change.getCurrentObject();
            if ( this.sptIndex != null )
            {
                boolean ok = this.sptIndex.addEntry( gf );
                if ( !ok )
                {
                    throw new Exception( "Unable to remove feature from index tree." );
                }
            }
        } else if ( change.getEventType() == EditChangeEvent.REMOVE_EVENT )
        {
            AbstractFeature gf = ( AbstractFeature ) change.getOldObject();
            if ( this.sptIndex != null )
            {
                boolean ok = this.sptIndex.removeEntry( gf );
                if ( !ok )
                {
                    throw new Exception( "Unable to remove tree entry." );
                }
            }
        } else if ( ( change.getEventType() == EditChangeEvent.UPDATE_EVENT ) && ( change.getUpdateType() == EditChangeEvent.SPATIAL_UPDATE ) )
        {
            Object old = change.getOldObject();
            Object current = change.getCurrentObject();
            String key = change.getKey();
            AbstractFeature gf = this.dataSet.getFeature( key );
            if ( this.sptIndex != null )
            {
                // remove old
                gf.setSpatialAttribute( old );
                boolean ok = this.sptIndex.removeEntry( gf );
                if ( !ok )
                {
                    // restore
                    gf.setSpatialAttribute( current );
                    throw new Exception( "Unable to remove tree entry." );
                }
                // insert new
                gf.setSpatialAttribute( current );
                ok = this.sptIndex.addEntry( gf );
                if ( !ok )
                {
                    throw new Exception( "Unable to insert tree entry." );
                }
            }
        }
    }

    public abstract AbstractFeature identify( Point2D point, double tolerance, int maxFeaturesPerLayer );

    /**
     * @param dataSetLayer the dataSetLayer to set
     */
    public void setDataSetLayer( AbstractDataSetLayer dataSetLayer )
    {
        this.dataSetLayer = dataSetLayer;
    }

    /**
     * @return the dataSetLayer
     */
    public AbstractDataSetLayer getDataSetLayer()
    {
        return dataSetLayer;
    }

    public List<GeoObject> getFeaturesByAttribute( Rectangle2D mbr,
                                                   Field attribute )
    {
        List<GeoObject> output = new Vector<GeoObject>();
        // Returns an empty list unless the attribute has both a name and a value. Every index hit
        // must be an AbstractFeature, and hits without the attribute are skipped.
        if ( attribute != null && attribute.getName() != null && attribute.getValue() != null )
        {
            List<GeoObject> res = sptIndex.searchEntries( mbr );
            if ( res == null )
            {
                return output;
            }
            String attrName = attribute.getName();
            for ( int i = 0; i < res.size(); i++ )
            {
                AbstractFeature abs = ( AbstractFeature ) res.get( i );
                Field f = abs.getAttribute( attrName );

                if ( f != null )
                {
                    // Matching uses Field.compareTo, not equals.
                    if ( f.compareTo( attribute ) == 0 )
                    {
                        output.add( res.get( i ) );
                    }
                }
            }
        }
        return output;
    }
}
