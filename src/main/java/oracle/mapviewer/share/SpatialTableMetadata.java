package oracle.mapviewer.share;

import java.io.Serializable;

import java.util.Vector;

/**
 * A spatial table as the data source lists it: owner, name, kind of spatial column (one of the
 * *_TYPE values), the column and its SRID, and for new tables the dimensions of the column.
 */
public class SpatialTableMetadata implements Serializable
{
    public static final String GEOMETRY_TYPE    = "geometry";
    public static final String ANNOTATION_TYPE  = "annotation";
    public static final String TOPOFEATURE_TYPE = "topofeature";
    public static final String GEORASTER_TYPE   = "georaster";

    private String owner = null;
    private String name = null;
    private String type = null;
    private String spatialColumn = null;
    private int srid = 0;
    private Vector<DimensionInfo> dimensionInfo = new Vector<DimensionInfo>();

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSpatialColumn() {
        return spatialColumn;
    }

    public void setSpatialColumn(String spatialColumn) {
        this.spatialColumn = spatialColumn;
    }

    public int getSRID() {
        return srid;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    public Vector<DimensionInfo> getDimensionInfo() {
        return dimensionInfo;
    }

    public void addDimensionInfo(DimensionInfo info) {
        dimensionInfo.add(info);
    }
}
