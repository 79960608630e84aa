/*
 * Builds an SDO_FILTER predicate whose window is any geometry, bound as :svqfilterg, with optional
 * minimum and maximum resolution bound as :svqminres and :svqmaxres. The data source named by
 * dataSource decides the form: for is9i or isPre9i sources the parameter is fixed at
 * 'querytype=WINDOW', and resolutions are neither written nor bound. getSpatialPredicate, prepare
 * and the static getNumBindingVariables each repeat this same check, so a change to one must be
 * made in all three. The geometry becomes a database object only at prepare time, through the
 * statement's own connection.
 */
package oracle.sdovis.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

public class SDOFilter implements SpatialOp
{
    protected String dataSource;
    protected String targetGeometryColumn;
    /**
     * Null until set; getSrid then reports 0.
     */
    protected JGeometry filterGeometry;

    /**
     * NaN means unset; a set value becomes both a placeholder in the predicate and a bind in
     * prepare.
     */
    protected double minResolution = Double.NaN;
    protected double maxResolution = Double.NaN;

    public SDOFilter(String dataSrc, String targetGeomColumn)
    {
        dataSource = dataSrc;
        targetGeometryColumn = targetGeomColumn;
    }

    public void setOperationGeometry(JGeometry geom)
    {
        filterGeometry = geom;
    }

    public JGeometry getOperationGeometry()
    {
        return filterGeometry;
    }

    public int getSrid()
    {
        return filterGeometry != null ? filterGeometry.getSRID() : 0;
    }

    /**
     * The geometry is stored and bound before the data source is checked, so an unknown source
     * throws only after that bind has been made.
     */
    public void prepare(PreparedStatement stmt) throws SQLException
    {
        STRUCT st = null;
        
        Connection conn = stmt.getConnection();
        Object[] descs =  Util.createDBGeomDescriptors(conn);
        st = JGeometry.store(filterGeometry, conn, descs);
        OraclePreparedStatement ops = (OraclePreparedStatement) stmt;
        ops.setObjectAtName("svqfilterg", st);
        
        AbstractDBDataSource ads = (AbstractDBDataSource)DSManager.get(dataSource);
        if(ads == null)
            throw new IllegalArgumentException("invalid data source.");
        
        if(ads.is9i() || ads.isPre9i())
           return;

        // Each resolution is bound only when its placeholder was written, under the same NaN test
        // that getSpatialPredicate uses.
        if(!Double.isNaN(minResolution))
            ops.setDoubleAtName("svqminres", minResolution);
        if(!Double.isNaN(maxResolution))
            ops.setDoubleAtName("svqmaxres", maxResolution);
    }

    public String getSpatialPredicate()
    {
        
        AbstractDBDataSource ads = (AbstractDBDataSource)DSManager.get(dataSource);
        if(ads == null)
            throw new IllegalArgumentException("invalid data source.");        
        StringBuffer sb = new StringBuffer(512);

        // Older sources always get 'querytype=WINDOW' and no resolution placeholders, whatever the
        // fields hold.
        if(ads.is9i() || ads.isPre9i())
        {
            sb.append(
                    ("MDSYS.SDO_FILTER(" + targetGeometryColumn + ", "));
            sb.append( ":svqfilterg" + ", ");
            sb.append("'querytype=WINDOW'");
            sb.append(") = 'TRUE'");
            return sb.toString();
        }
        
        // With neither bound set, no parameter string is passed at all.
        if(Double.isNaN(minResolution) && Double.isNaN(maxResolution))
        {
            sb.append(("MDSYS.SDO_FILTER(" + targetGeometryColumn + ", "));
            sb.append(":svqfilterg");
            sb.append(") = 'TRUE'");
        }
        else
        {
            // With both set, the text is 'min_resolution=:svqminres max_resolution=:svqmaxres';
            // with only max set it is 'max_resolution=:svqmaxres', with no leading space.
            String p1 = Double.isNaN(minResolution) ? ("") :
                ("min_resolution=:svqminres");
            String p2 = Double.isNaN(maxResolution) ? ("") :
                (p1.equals("")? ("max_resolution=:svqmaxres") :
                    (" max_resolution=:svqmaxres")); 
            
            String p = "'" + p1 +  p2 + "'";
            
            sb.append(("MDSYS.SDO_FILTER(" + targetGeometryColumn + ", "));
            sb.append( ":svqfilterg, " );
            sb.append(p);
            sb.append(") = 'TRUE'");
        }
        
        return sb.toString();
    }

    public void setDataSource(String dataSrc)
    {
        dataSource = dataSrc;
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
     * Pass NaN to clear the bound; this changes the predicate text, the binds and the bind count
     * together.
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
    public int getNumBindingVariables()
    {
        return getNumBindingVariables(dataSource, minResolution, maxResolution);
    }
    
    /**
     * This is static so SDORelate shares it. It returns 1 for 9i and earlier or when neither
     * resolution is set, and otherwise one for the geometry plus the count of set resolutions. It
     * throws for an unknown data
     * source.
     */
    public static int getNumBindingVariables(String ds, double minResolution, 
                                             double maxResolution) 
    {
        AbstractDBDataSource ads = (AbstractDBDataSource)DSManager.get(ds);
        if(ads == null)
            throw new IllegalArgumentException("invalid data source.");
        
        if(ads.is9i() || ads.isPre9i())
            return 1;
        if(Double.isNaN(minResolution) && Double.isNaN(maxResolution))
            return 1;
        // Counts the set resolutions and then adds one for the geometry; for example, min set and
        // max NaN gives cnt 1, which is returned as 2.
        int cnt = 0;
        if(!Double.isNaN(minResolution))
            cnt++;
        if(!Double.isNaN(maxResolution))
            cnt++;
        
        return ++cnt;    
    }
}
