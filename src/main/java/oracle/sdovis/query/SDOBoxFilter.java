/*
 * Builds an SDO_FILTER window predicate over a rectangle and binds its four corners by name. A
 * caller sets the box with setFilterBox or setOperationGeometry, reads the SQL text from
 * getSpatialPredicate, then passes the prepared statement to prepare, which fills :mvqboxxl,
 * :mvqboxyl, :mvqboxxh and :mvqboxyh from the same corner fields. When MapMaker.isSpecial reports
 * the box as special, the predicate becomes TRUE4EVER, prepare binds nothing and
 * getNumBindingVariables returns 0, so these three methods must stay in step. Resolution bounds,
 * when set, are written into the query parameter string as literals.
 */
package oracle.sdovis.query;

import java.awt.geom.Rectangle2D;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sdovis.MapMaker;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * Defines the prepared spatial operation with a query rectangle. Query 
 * rectangle can be expressed as a JGeometry or a 4 doubles describing 
 * minx, miny and maxx, maxy.
 * 
 */
public class SDOBoxFilter implements SpatialOp
{
    // always-true predicate
    public static String TRUE4EVER = "'s'='s'";
    protected String dataSource;
    protected String targetGeometryColumn;
    /**
     * -9999 marks the srid as unset; getSpatialPredicate throws while it holds this value, and
     * setFilterBox or setOperationGeometry replace it.
     */
    protected int srid = -9999;
    /**
     * The corners stay NaN until a box is set; they serve both as the bind values in prepare and
     * as the rectangle that getOperationGeometry returns.
     */
    protected double minx = Double.NaN;
    protected double miny = Double.NaN;
    protected double maxx = Double.NaN;
    protected double maxy = Double.NaN;
    /**
     * NaN means the bound is left out of the parameter string; any other value is written into it.
     */
    protected double minResolution = Double.NaN;
    protected double maxResolution = Double.NaN;

    /**
     * The data source name is the key that DSManager uses later to find both the data source and
     * its SRS cache; the box itself starts unset.
     */
    public SDOBoxFilter(String dsrc, String targetGeomColumn)
    {
        dataSource = dsrc;
        targetGeometryColumn = targetGeomColumn;       
    }
    
    public double getMinX()
    {
        return minx;
    }
    
    public double getMaxX()
    {
        return maxx;
    }

    public double getMinY()
    {
        return miny;
    }

    public double getMaxY()
    {
        return maxy;
    }

    /**
     * The param argument must already be a quoted SQL literal and is inserted verbatim; null
     * becomes 'querytype=WINDOW'. The window is an optimized rectangle (element info 1, 1003, 3)
     * whose ordinates are the four named binds. For example, column g with srid 0, not 9i, yields
     * MDSYS.SDO_FILTER(g, MDSYS.SDO_GEOMETRY(2003, NULL, NULL, ...(:mvqboxxl, :mvqboxyl,
     * :mvqboxxh, :mvqboxyh)), 'querytype=WINDOW') = 'TRUE'.
     */
    public static String getGenericFilterPredicate(String geomCol, int
            srid, boolean is9i,  String param)
    {
        StringBuffer sb = new StringBuffer(256);
        boolean geodetic =  Util.isGeodetic(srid);
        if(param == null)
          param = "'querytype=WINDOW'";

        // For 9i geodetic data, the query box is passed through
        // VIEWPORT_TRANSFORM with the target srid
        if(is9i && geodetic)
        {
            // In this branch the rectangle itself is built with srid 0, and the target srid is
            // passed only to VIEWPORT_TRANSFORM.
            sb.append("MDSYS.SDO_FILTER(" + geomCol + ", ");
            sb.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
            sb.append(
                    "MDSYS.SDO_GEOMETRY( 2003, 0, NULL, " +
                    "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                    "MDSYS.SDO_ORDINATE_ARRAY(:mvqboxxl, :mvqboxyl, :mvqboxxh, :mvqboxyh)), " +
                    srid + " ), " + param + ") = 'TRUE'");
             return sb.toString();
        }
        
        sb.append(("MDSYS.SDO_FILTER(" + geomCol + ", "));
        sb.append("MDSYS.SDO_GEOMETRY(2003, ");
        // Srid 0 is written as SQL NULL, so the window has no coordinate system; any other srid is
        // written as a number.
        if(srid == 0)
            sb.append("NULL");
        else
            sb.append(srid);
        sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                  "MDSYS.SDO_ORDINATE_ARRAY(:mvqboxxl, :mvqboxyl, :mvqboxxh, :mvqboxyh)), " +
                   param + ") = 'TRUE'");
        return sb.toString();
    }

    /**
     * Builds the parameter literal from the resolution fields. The opening quote sits in the
     * starting string, and every branch appends the closing one. With min 0.5 and max unset on a
     * non-geodetic source, the text is 'querytype=WINDOW min_resolution=0.5'.
     */
    public String getFilterPredicate(String geomCol, int srid, boolean is9i)
    {
        StringBuffer sb = new StringBuffer(256);
        boolean geodetic =  Util.isGeodetic(srid);
        String param  = "'querytype=WINDOW";
        // No resolution options for 9i geodetic queries
        if(is9i && geodetic)
            param += "'";            
        else
        {
             // Resolutions are written as literals rather than binds, so the bind count stays at
             // four whether or not they are set.
             if(Double.isNaN(minResolution) && Double.isNaN(maxResolution))
                 param += "'";
             else
             {
                 if(!Double.isNaN(minResolution))
                     param += (" min_resolution=" + minResolution);
                 if(!Double.isNaN(maxResolution))
                     param += (" max_resolution=" + maxResolution);                 
                 param += "'";
             }
        }
        
        return getGenericFilterPredicate(geomCol, srid, is9i, param);
    }

    /**
     * The checks run in this order: an unset srid throws even for a special box, while a special
     * box returns TRUE4EVER before the data source is looked up, so an unknown source goes
     * unnoticed in that case.
     */
    public String getSpatialPredicate()
    {

        if (srid == -9999)
            throw new IllegalArgumentException(
                "Box srid must be set before calling getSpatialPredicate.");

        if (MapMaker.isSpecial(minx, miny, maxx, maxy))
            return TRUE4EVER;

        // Check the db support 
        AbstractDBDataSource ads = (AbstractDBDataSource)DSManager.get(dataSource);
        if (ads == null)
            throw new IllegalArgumentException("invalid data source.");
        // Together with the srid, this flag decides whether the VIEWPORT_TRANSFORM form is used.
        boolean is9i = ads.is9i();
        

        return getFilterPredicate(targetGeometryColumn, srid, is9i);        
    }

    /**
     * Named binding needs an OraclePreparedStatement; any other statement type fails at the cast
     * with ClassCastException.
     */
    public void prepare(PreparedStatement ps) throws SQLException
    {
        if (MapMaker.isSpecial(minx, miny, maxx, maxy))
            return;

        OraclePreparedStatement ops = (OraclePreparedStatement) ps;
        ops.setDoubleAtName("mvqboxxl", minx);
        ops.setDoubleAtName("mvqboxyl", miny);
        ops.setDoubleAtName("mvqboxxh", maxx);
        ops.setDoubleAtName("mvqboxyh", maxy);
    }    

    public void setDataSource(String dsrc)
    {
        dataSource = dsrc;
    }

    public String getDataSource()
    {
        return dataSource;
    }

    public void setTargetGeometryColumn(String geomCol)
    {
        this.targetGeometryColumn = geomCol;
    }

    public String getTargetGeometryColumn()
    {
        return targetGeometryColumn;
    }

    /**
     * Pass NaN to clear the bound; the new value takes effect on the next getSpatialPredicate
     * call.
     */
    public void setMinResoultion(double min)
    {
        minResolution = min;
    }

    public double getMinResoultion()
    {
        return minResolution;
    }

    public void setMaxResoultion(double max)
    {
        maxResolution = max;
    }

    public double getMaxResoultion()
    {
        return maxResolution;
    }
    
    /**
     * The corners and srid are stored first. When the SRS found in the data source's cache is
     * geodetic, they are then replaced by the window from Util.getOptimalFilterQueryWindow, so the
     * getters and prepare return the adjusted values. The raw corners are kept when the box is
     * special, dataSource is null, there is no SRS cache, or the srid is not in the cache.
     */
    public void setFilterBox(double minx, double miny, double maxx, double maxy, int srid)
    {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
        this.srid = srid;
        
        if (MapMaker.isSpecial(minx, miny, maxx, maxy))
             return;
        
        if(dataSource != null)
        {
            SRS srs = null;
            boolean isGeodetic = false;
            String unit = null;
        
            SRSCache sc = DSManager.getSRSCache(dataSource);
            if(sc != null)
                srs = sc.get(srid);
            if(srs != null)
            {
                isGeodetic = srs.isGeodetic();
                unit = srs.getUnit();
                if(isGeodetic)
                {
                    Rectangle2D out  = 
                        Util.getOptimalFilterQueryWindow(minx, miny, maxx, maxy, 
                                                    isGeodetic, unit);
                    this.minx = out.getMinX();
                    this.miny = out.getMinY();
                    this.maxx = out.getMaxX();
                    this.maxy = out.getMaxY();
                }
            }
        }    
    }
    
   

    /**
     * Only the four corners are ever bound here; resolutions never add binds.
     */
    public int getNumBindingVariables()
    {
        if (MapMaker.isSpecial(minx, miny, maxx, maxy))
            return 0;

        return 4;
    }

    /**
     * For a rectangle, ords[0] and ords[1] are the lower corner and ords[dim] and ords[dim+1] the
     * upper one. In 3D, {1,2,0,5,6,0} gives dim 3, maxx 5 and maxy 6. Any other shape takes the
     * lower and upper x and y from its MBR. No geodetic adjustment is made here.
     */
    public void setOperationGeometry(JGeometry geom)
    {
        if (geom == null)
            throw new IllegalArgumentException("null geometry argument.");
        if (geom.isRectangle())
        {
            double[] ords= geom.getOrdinatesArray();
            int dim = geom.getDimensions();
            minx = ords[0];
            miny = ords[1];
            maxx = ords[dim];
            maxy = ords[dim + 1];
            srid = geom.getSRID();
        }
        else
        {
            // The MBR holds the minimums followed by the maximums, so half its length is the
            // dimension; a 2D {0,0,10,20} gives dim 2, maxx 10 and maxy 20.
            double[] mbr = geom.getMBR();
            int dim = mbr.length / 2;
            minx = mbr[0];
            miny = mbr[1];
            maxx = mbr[dim];
            maxy = mbr[dim + 1];
            srid = geom.getSRID();
        }
    }

    /**
     * Always builds a new 2D optimized rectangle from the current corners and srid, even if they
     * are still unset.
     */
    public JGeometry getOperationGeometry()
    {
        return new JGeometry(2003, srid, new int[] { 1, 1003, 3 }, new double[] {
                minx, miny, maxx, maxy });
    }

    public int getSrid()
    {
        return srid;
    }

}
