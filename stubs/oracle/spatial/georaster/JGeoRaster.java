// Stand-in for the outside geometry library's JGeoRaster: a raster object read from its
// MDSYS.SDO_GEORASTER value (raster type, spatial extent, raster data table, raster id,
// metadata XML) (replacement, see README).
package oracle.spatial.georaster;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLXML;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

public class JGeoRaster {

    private final JGeometry spatialExtent;
    private final String rasterDataTable;
    private final BigDecimal rasterID;
    private final JGeoRasterMeta meta;
    private Connection conn;
    private GeoRasterImage image;

    public JGeoRaster(STRUCT geor) throws Exception {
        Object[] a = geor.getAttributes();
        spatialExtent = a.length > 1 && a[1] instanceof STRUCT ? JGeometry.load((STRUCT) a[1]) : null;
        rasterDataTable = a.length > 2 && a[2] != null ? text(a[2]) : null;
        rasterID = a.length > 3 && a[3] != null ? new BigDecimal(text(a[3])) : null;
        meta = JGeoRasterMeta.parse(a.length > 4 && a[4] != null ? text(a[4]) : null);
        if (spatialExtent != null && spatialExtent.getMBR() != null) meta.setExtent(spatialExtent.getMBR());
    }

    private static String text(Object o) throws Exception {
        if (o instanceof String) return (String) o;
        if (o instanceof Clob) return ((Clob) o).getSubString(1, (int) ((Clob) o).length());
        if (o instanceof SQLXML) return ((SQLXML) o).getString();
        if (o instanceof Datum) return ((Datum) o).stringValue();
        return o.toString();
    }

    public JGeometry getSpatialExtent() {
        return spatialExtent;
    }

    public String getRasterDataTable() {
        return rasterDataTable;
    }

    public NUMBER getRasterID() {
        return rasterID == null ? null : new NUMBER(rasterID);
    }

    public JGeoRasterMeta getMetadataObject() {
        return meta;
    }

    /** The connection the raster blocks are read through. */
    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    public Connection getConnection() {
        return conn;
    }

    /** The image reader of this raster (one per raster, keeping its band and NODATA settings). */
    public GeoRasterImage getGeoRasterImageObject() {
        if (image == null) image = new GeoRasterImage(this);
        return image;
    }
}
