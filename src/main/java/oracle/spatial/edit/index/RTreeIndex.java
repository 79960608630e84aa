/*
 * Keeps GeoObjects in an RTree keyed by their 2D bounding rectangles, each written as a span array
 * whose row 0 holds the x min and max and row 1 the y min and max; packing, insertion, removal and
 * search all use this layout. One of the create methods must run first: until a tree exists,
 * addEntry and removeEntry throw and searchEntries returns null. removeEntry builds its span from
 * the feature's MBR at the moment of the call.
 */
package oracle.spatial.edit.index;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.maps.core.GeoObject;
import oracle.spatial.util.RTree;

/**
 * Implementation of the AbstractSpatialIndex class that uses RTree class as the
 * underlying spatial index.
 */
public class RTreeIndex extends AbstractSpatialIndex
        implements Serializable
//------------------------------------------------------------------------------
{

    static final long serialVersionUID = 65468421L;
    //
    // default index objects
    private RTree tree = null;

    //------------------------Methods-----------------------------------
    /**
     * Constructor; the tree itself is built by create().
     *
     */
    public RTreeIndex()
    {
    }

    public RTree getTree()
    {
        return this.tree;
    }

    /**
     * Optional nodeSize and minimuFill properties override the defaults of 8 and 1; text that is
     * not an integer, or a value below 1, falls back to the default, so "0" or "abc" for nodeSize
     * both give 8. A null props uses all defaults.
     */
    public boolean create( Properties props )
    {
        // Fixed at 2 because every span built in this class has exactly two rows, x and y.
        int dimension = 2;
        int nodeSize = 8;
        int minimumFill = 1;
        if ( props != null )
        {
            String ns = props.getProperty( "nodeSize" );
            if ( ns != null )
            {
                try
                {
                    // Integer.valueOf throws NumberFormatException for non-integer text, which the
                    // catch below turns into the default.
                    nodeSize = Integer.valueOf( ns );
                    if ( nodeSize < 1 )
                    {
                        nodeSize = 8;
                    }
                } catch ( Exception e )
                {
                    nodeSize = 8;
                }

            }
            String mf = props.getProperty( "minimuFill" );
            if ( mf != null )
            {
                try
                {
                    minimumFill = Integer.valueOf( mf );
                    if ( minimumFill < 1 )
                    {
                        minimumFill = 1;
                    }
                } catch ( Exception e )
                {
                    minimumFill = 1;
                }
            }
        }
        // Rebuilt on each call so getProperties reports the effective values after defaults were
        // applied, not the raw input.
        properties = new Properties();
        properties.put( "dimension", String.valueOf( dimension ) );
        properties.put( "nodeSize", String.valueOf( nodeSize ) );
        properties.put( "minimumFill", String.valueOf( minimumFill ) );
        // Replaces any earlier tree, so entries added before a second create call are no longer
        // indexed.
        this.tree = new RTree( dimension, nodeSize, minimumFill );
        return true;
    }

    /**
     * Method creates needed structures from properties and fills with given
     * Features..
     *
     * @param props
     * @param features List<GeoObject> not null
     * @return true for success.
     */
    public boolean create( Properties props, List<GeoObject> features )
    {
        // If the props-only create fails this returns false without loading anything; an empty or
        // null feature list leaves an empty but usable tree.
        if ( false == this.create( props ) )
        {
            return false;
        }
        if ( ( features == null ) || ( features.size() == 0 ) )
        {
            return true;
        }
        // First pass counts features with a null MBR so both arrays can be sized exactly; for
        // example 10 features with 2 null MBRs give arrays of length 8.
        int count = 0;
        for ( int i = 0; i < features.size(); i++ )
        {
            GeoObject edfeat = features.get( i );
            Rectangle2D mbr = edfeat.getMBR();
            if ( mbr == null )
            {
                count++;
            }
        }
        if ( count > 0 )
        {
            System.out.println( "RTreeIndex.create: " + count + " features with null MBR." );
        }
        // create arrays with result size
        Object[] objs = new Object[features.size() - count];
        // for each object there is separate mbhl
        double[][][] mbhlList = new double[features.size() - count][2][2];
        // fill arrays
        count = 0;

        // Second pass reuses count as the write index and skips null-MBR features, keeping objs[i]
        // and mbhlList[i] describing the same feature.
        for ( int i = 0; i < features.size(); i++ )
        {
            GeoObject edfeat = features.get( i );
            Rectangle2D mbr = edfeat.getMBR();
            if ( mbr != null )
            {
                objs[count] = edfeat;
                // fill mbhl

                mbhlList[count][0][0] = mbr.getMinX();
                mbhlList[count][0][1] = mbr.getMaxX();
                mbhlList[count][1][0] = mbr.getMinY();
                mbhlList[count][1][1] = mbr.getMaxY();
                count++;

            }
        }
        // When packing fails the tree is set to null, so later addEntry and removeEntry calls
        // throw and searches return null until create is called again.
        try
        {
            // create tree
            this.tree.packTree( mbhlList, objs );
        } catch ( Exception e )
        {
            // catch the exception reported by the RTree.packTree
            // when the input object is not valid.
            tree = null;
            return false;
        }
        return true;
    } // create

//------------------------------------------------------------------------------
    /**
     * Add a feature to index. Feature mbr is computed by feature
     * implementation.
     *
     * @param feature
     * @return true for success
     * @throws Exception if feature is null.
     */
    public boolean addEntry( GeoObject feature )
            throws Exception
    {
        // Throws rather than returning false for a missing tree, a null feature or a null MBR, so
        // a normal return is always true.
        if ( this.tree == null )
        {
            throw new Exception( "Create tree first." );
        }

        if ( feature == null )
        {
            throw new Exception( "Feature is null" );
        }

        Rectangle2D mbr = feature.getMBR();
        if ( mbr == null )
        {
            throw new Exception( "Feature spatial representation has null mbr." );
        }

        // Same [axis][min,max] layout as the bulk-load arrays; a rectangle from (1,2) to (5,7)
        // becomes {{1,5},{2,7}}.
        double[][] span = new double[2][];
        span[0] = new double[2];
        span[1] = new double[2];
        span[0][0] = mbr.getMinX();
        span[0][1] = mbr.getMaxX();
        span[1][0] = mbr.getMinY();
        span[1][1] = mbr.getMaxY();

        this.tree.addEntry( span, feature );
        return true;
    }

//------------------------------------------------------------------------------
    /**
     * Remove feature entry.
     *
     * @param feature
     * @return
     * @throws Exception
     */
    public boolean removeEntry( GeoObject feature )
            throws Exception
    {
        if ( this.tree == null )
        {
            throw new Exception( "Create tree first" );
        }
        if ( feature == null )
        {
            throw new Exception( "Feature is null" );
        }
        Rectangle2D mbr = feature.getMBR();
        if ( mbr == null )
        {
            throw new Exception( "Feature spatial representation has null mbr." );
        }
        // remove
        double[][] span = new double[2][];
        span[0] = new double[2];
        span[1] = new double[2];
        span[0][0] = mbr.getMinX();
        span[0][1] = mbr.getMaxX();
        span[1][0] = mbr.getMinY();
        span[1][1] = mbr.getMaxY();

        // A false result from the tree is turned into an exception, so this method either returns
        // true or throws.
        boolean removed = this.tree.removeEntry( span, feature );
        if ( removed == false )
        {
            throw new Exception( "Unable ro remove feature from tree." );
        }
        return true;
    }//removeEntry(

    /**
     * Returns null, not an empty list, for a null rectangle, a missing tree, no hits, or any
     * exception during the search, so callers must test for null.
     */
    public List<GeoObject> searchEntries( Rectangle2D mbr )
    {
        if ( ( mbr == null ) || ( tree == null ) )
        {
            return null;
        }

        Vector<GeoObject> feats = new Vector<GeoObject>();
        // The rectangle's origin plus its size give the max corner; x=10, y=20, width 4, height 6
        // becomes {{10,14},{20,26}}.
        double xl = mbr.getX();
        double yl = mbr.getY();
        double dx = mbr.getWidth();
        double dy = mbr.getHeight();
        try
        {
            boolean gotSome = false;
            //
            //build search MBR from the rectangle
            //
            double[][] searchMBR;
            searchMBR = new double[2][];
            searchMBR[0] = new double[2];
            searchMBR[1] = new double[2];
            searchMBR[0][0] = xl;
            searchMBR[0][1] = xl + dx;
            searchMBR[1][0] = yl;
            searchMBR[1][1] = yl + dy;

            //create output array to hold info
            ArrayList found = new ArrayList( 500 );
            found.clear();
            // search
            gotSome = tree.search( searchMBR, found );
            if ( gotSome == false )
            {
                return null;
            }

            // fill list with initial values
            for ( int i = 0; i < found.size(); i++ )
            {
                // The cast holds for entries added through this class, since both create and
                // addEntry store GeoObjects.
                feats.add( ( GeoObject ) found.get( i ) );
            }
            return feats;

        } catch ( Exception e )
        {
            return null;
        }
    }// searchEntries

//------------------------------------------------------------------------------
}
