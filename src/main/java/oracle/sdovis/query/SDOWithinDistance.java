/*
 * Builds an SDO_WITHIN_DISTANCE predicate that tests the target column against one bound geometry,
 * :svqwdistg, with the distance written into the SQL as a literal in meters. A caller sets the
 * geometry, reads getSpatialPredicate, then calls prepare to bind it. Unlike the other operations,
 * no data source lookup is made here, and dataSource is only stored and returned. Setting
 * primaryFilterOnly adds querytype=FILTER to the parameter string.
 */
package oracle.sdovis.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Defines the prepared SDO_WITHIN_DISTANCE operation with an operation
 * geometry and a distance in meters.
 * 
 */
public class SDOWithinDistance implements SpatialOp
{
    /**
     * Written into the SQL text, not bound, so each distance produces different statement text.
     */
    protected double distance;
    protected String dataSource;
    protected String targetGeometryColumn;
    protected JGeometry opGeometry;
    protected boolean primaryFilterOnly = false;

    /**
     * The distance is taken in meters and stored as given, and the geometry starts unset.
     */
    public SDOWithinDistance(String dsrc, String targetGeomColumn,
                             double	distanceInMeter)   
    {
       dataSource = dsrc;
       targetGeometryColumn = targetGeomColumn;
       distance = distanceInMeter;
    }

    public void setOperationGeometry(JGeometry geom)
    {
        opGeometry = geom;
    }

    public JGeometry getOperationGeometry()
    {
        return opGeometry;
    }

    /**
     * For distance 100 with primaryFilterOnly false, this returns SDO_WITHIN_DISTANCE(g,
     * :svqwdistg, 'distance = 100.0 unit=meter') = 'TRUE'.
     */
    public String getSpatialPredicate()
    {
        if(opGeometry == null)
            throw new IllegalArgumentException(
                        "Operation geometry must be set!");
          
        opGeometry.getSRID();    
        
        // distance is always given in meters
        String dist = "" + distance;
         
        // The leading space separates this option from unit=meter inside the same quoted string.
        String queryType = primaryFilterOnly ? 
                                " querytype=FILTER" :
                                "";         
        return "SDO_WITHIN_DISTANCE(" + targetGeometryColumn +
                            ", " +
                            ":svqwdistg, " + 
                            "'distance = " +  dist + " unit=meter" +
                            queryType +
                            "') = 'TRUE'";
    }
    

    /**
     * Converts the geometry through the statement's connection; this method does not check for a
     * null geometry.
     */
    public void prepare(PreparedStatement stmt) throws SQLException
    {
        STRUCT st = null;

        Connection conn = stmt.getConnection();
        Object[] descs = Util.createDBGeomDescriptors(conn);
        st = JGeometry.store(opGeometry, conn, descs);
        OraclePreparedStatement ops = (OraclePreparedStatement) stmt;
        ops.setObjectAtName("svqwdistg", st);
        
    }
    
    public void setDataSource(String dsrc)
    {
        dataSource = dsrc;
    }

    public String getDataSource()
    {
        return dataSource;
    }
    /**
     * Only the geometry is bound, because the distance and query type are literals.
     */
    public int getNumBindingVariables()
    {       
        return 1;
    }

    public int getSrid()
    {
        return opGeometry  != null ? opGeometry.getSRID() : 0;
    }

    public void setPrimaryFilterOnly(boolean primaryFilterOnly)
    {
        this.primaryFilterOnly = primaryFilterOnly;
    }

    public boolean isPrimaryFilterOnly()
    {
        return primaryFilterOnly;
    }   
}
