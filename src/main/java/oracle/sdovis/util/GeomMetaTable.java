/*
 * Looks up one spatial column's DIMINFO and keeps the bounds of its first two dimensions in four
 * fields, which the getters read after query. The connection is opened lazily by the first query
 * and reused by later ones until closeQuery returns it. Bounds are overwritten only when a row
 * with at least two dimensions is found, so a failed lookup keeps the previous values, or 0 before
 * any successful lookup.
 */
package oracle.sdovis.util;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.sdovis.ds.DSUtil;

/**
 * Reads the extent of a spatial column from the geometry metadata (USER_SDO_GEOM_METADATA, or
 * ALL_SDO_GEOM_METADATA for a table given as OWNER.TABLE): the bounds of its first two
 * dimensions.
 */
public class GeomMetaTable
{
    private String dataSource;
    private Connection conn = null;
    private double xMin = 0, yMin = 0, xMax = 0, yMax = 0;

    public GeomMetaTable(String dataSource)
    {
        this.dataSource = dataSource;
    }

    /** Reads the metadata row of table and column; the bounds stay 0 when there is none. */
    public void query(String table, String column) throws SQLException
    {
        // A null connection means none is open yet, or closeQuery gave it back, so one is taken
        // from the data source here.
        if (conn == null)
            conn = DSUtil.getDBConnection(dataSource, null);
        String owner = null;
        String tab = table;
        int dot = table.indexOf('.');
        // For example, "SCOTT.ROADS" gives owner "SCOTT" (through dictName) and table "ROADS". A
        // name that starts with a dot has dot 0 and is used whole.
        if (dot > 0)
        {
            owner = JDBCUtil.dictName(table.substring(0, dot));
            tab = table.substring(dot + 1);
        }
        String sql = (owner == null)
            ? "SELECT DIMINFO FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ?"
            : "SELECT DIMINFO FROM ALL_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ? AND OWNER = ?";
        PreparedStatement stmt = conn.prepareStatement(sql);
        try
        {
            stmt.setString(1, JDBCUtil.dictName(tab));
            stmt.setString(2, JDBCUtil.dictName(column));
            if (owner != null)
                stmt.setString(3, owner);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is read.
            if (rs.next())
            {
                Object o = rs.getObject(1);
                if (o instanceof Array)
                {
                    Object[] dims = (Object[]) ((Array) o).getArray();
                    if (dims.length >= 2)
                    {
                        double[] x = bounds(dims[0]);
                        double[] y = bounds(dims[1]);
                        xMin = x[0];
                        xMax = x[1];
                        yMin = y[0];
                        yMax = y[1];
                    }
                }
            }
            // If anything above throws, this line is skipped, but closing the statement in the
            // finally block also closes its result set under JDBC.
            rs.close();
        }
        finally
        {
            stmt.close();
        }
    }

    /** {lower bound, upper bound} of an SDO_DIM_ELEMENT (name, lb, ub, tolerance). */
    private static double[] bounds(Object dim) throws SQLException
    {
        // Attribute 0 is the dimension name, so indexes 1 and 2 are the lower and upper bound.
        Object[] attrs = ((Struct) dim).getAttributes();
        return new double[] { ((Number) attrs[1]).doubleValue(), ((Number) attrs[2]).doubleValue() };
    }

    /** Gives the connection back. */
    public void closeQuery()
    {
        if (conn != null)
        {
            DSUtil.closeDBConnection(conn, dataSource);
            // Cleared so the next query opens a fresh connection.
            conn = null;
        }
    }

    public double getXMin()
    {
        return xMin;
    }

    public double getYMin()
    {
        return yMin;
    }

    public double getXMax()
    {
        return xMax;
    }

    public double getYMax()
    {
        return yMax;
    }
}
