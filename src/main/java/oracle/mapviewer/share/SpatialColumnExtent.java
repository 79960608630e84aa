package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The extent of a table's spatial column: {xmin, ymin, xmax, ymax} in the column's SRID.
 */
public class SpatialColumnExtent implements Serializable
{
    private String tableName;
    private String columnName;
    private int srid;
    private double[] extent;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    public double[] getExtent() {
        return extent;
    }

    public void setExtent(double[] extent) {
        this.extent = extent;
    }
}
