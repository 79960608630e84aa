/*
 * Builds an SDO_RELATE predicate that tests the target column against a bound geometry :svqfilterg
 * under a topological mask taken from MASKS. The bind names, the older-source check and the
 * handling of optional resolutions mirror SDOFilter, and the bind count comes from SDOFilter's
 * static helper, so both classes must bind the same variables. Unlike the filter, the mask is
 * written into the parameter string in every form. The mask is checked against MASKS and
 * lowercased on the way in, both by the constructor and by setMask.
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

public class SDORelate implements SpatialOp
{
    protected String dataSource;
    protected String targetGeometryColumn;
    protected JGeometry filterGeometry;
    /**
     * NaN means unset; these fields have package access, unlike the others.
     */
    double minResolution = Double.NaN;
    double maxResolution = Double.NaN;

    /**
     * After construction this always holds one of the lowercase MASKS entries.
     */
    protected String mask;

    /**
     * The entries are all lowercase, so setMask can match its lowercased input with an exact
     * equals.
     */
    protected static String[] MASKS = { "anyinteract", "touch", "overlapbdyintersect",
            "equal", "inside", "coveredby", "contains", "covers", "on",
            "overlapbdydisjoint" };

    /**
     * A null mask defaults to anyinteract, while any other value goes through setMask and throws
     * if it is unknown.
     */
    public SDORelate(String dsrc, String targetGeomColumn, String mask)
    {
        dataSource = dsrc;
        targetGeometryColumn = targetGeomColumn;
        if (mask == null)
            this.mask = "anyinteract";
        else
            setMask(mask);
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
     * Binds in the same order and under the same conditions as SDOFilter.prepare; the geometry
     * bind comes before the data source check.
     */
    public void prepare(PreparedStatement stmt) throws SQLException
    {
        STRUCT st = null;

        Connection conn = stmt.getConnection();
        Object[] descs = Util.createDBGeomDescriptors(conn);
        st = JGeometry.store(filterGeometry, conn, descs);
        OraclePreparedStatement ops = (OraclePreparedStatement) stmt;
        ops.setObjectAtName("svqfilterg", st);

        AbstractDBDataSource ads = (AbstractDBDataSource) DSManager
                .get(dataSource);
        if (ads == null)
            throw new IllegalArgumentException("invalid data source.");

        if (ads.is9i() || ads.isPre9i())
            return;

        if (!Double.isNaN(minResolution))
            ops.setDoubleAtName("svqminres", minResolution);
        if (!Double.isNaN(maxResolution))
            ops.setDoubleAtName("svqmaxres", maxResolution);
    }

    public String getSpatialPredicate()
    {
        AbstractDBDataSource ads = (AbstractDBDataSource) DSManager
                .get(dataSource);
        if (ads == null)
            throw new IllegalArgumentException("invalid data source.");        
        
        StringBuffer sb = new StringBuffer(512);
        // Older sources get only the mask: resolution placeholders are never written, and prepare
        // does not bind them.
        if (ads.is9i() || ads.isPre9i())
        {
            sb.append(("MDSYS.SDO_RELATE(" + targetGeometryColumn + ", "));
            sb.append(":svqfilterg" + ", ");
            sb.append("'mask=" + mask + "'");
            sb.append(") = 'TRUE'");
            return sb.toString();
        }

        else
        {
            if (Double.isNaN(minResolution) && Double.isNaN(maxResolution))
            {
                sb.append(("MDSYS.SDO_RELATE(" + targetGeometryColumn + ", "));
                sb.append(":svqfilterg" + ", " + "'mask=" + mask + "'");
                sb.append(") = 'TRUE'");
            }
            else
            {
                // Each fragment starts with a space because the mask always comes before it; mask
                // touch with only min set gives 'mask=touch min_resolution=:svqminres'.
                String p1 = Double.isNaN(minResolution) ? ("")
                        : (" min_resolution=:svqminres");
                String p2 = Double.isNaN(maxResolution) ? ("") :
                    (" max_resolution=:svqmaxres"); 

                String p = "'mask=" + mask + p1 + p2 + "'";
                sb.append(("MDSYS.SDO_RELATE(" + targetGeometryColumn + ", "));
                sb.append(":svqfilterg, ");
                sb.append(p);
                sb.append(") = 'TRUE'");
            }
        }

        return sb.toString();
    }

    /**
     * Matching ignores case, so "TOUCH" is stored as "touch". A null or unknown mask throws and
     * leaves the current mask unchanged.
     */
    public void setMask(String mask)
    {
        boolean found = false;
        if (mask != null)
        {
            mask = mask.toLowerCase();
            for (int i = 0; i < MASKS.length; i++)
            {
                if (MASKS[i].equals(mask))
                {
                    found = true;
                    break;
                }
            }
        }
        if (mask == null || !found)
            throw new IllegalArgumentException(
                    "Invalid mask for sdo_relate:" + mask + ".");

        this.mask = mask;
    }

    public String getMask()
    {
        return mask;
    }

    public void setDataSource(String dsrc)
    {
        dataSource = dsrc;
    }

    public String getDataSource()
    {
        return dataSource;
    }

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
     * Sharing SDOFilter's count keeps the number in step with the binds made in prepare.
     */
    public int getNumBindingVariables()
    {
        return SDOFilter.getNumBindingVariables(dataSource, minResolution, maxResolution);
    }
}
