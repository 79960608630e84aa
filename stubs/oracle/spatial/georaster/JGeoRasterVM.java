// Stand-in for the outside geometry library's virtual mosaic: the rasters selected by a query or
// by table columns seen as one raster over their joint extent at the finest resolution
// (replacement, see README).
package oracle.spatial.georaster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.util.MosaicParameters;
import oracle.sql.STRUCT;

public class JGeoRasterVM {

    private final List<JGeoRaster> rasters = new ArrayList<>();
    private final JGeoRasterMeta meta = new JGeoRasterMeta();
    private final double[] extent = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    private JGeometry outArea;

    /** The rasters are the first column of the rows the query gives. */
    public JGeoRasterVM(Connection conn, String sql, String srid, MosaicParameters params) throws Exception {
        load(conn, sql);
        init(srid);
        setConnection(conn);
    }

    /** The rasters of the given columns of the tables (each with an optional condition). */
    public JGeoRasterVM(Connection conn, String[] tables, String[] columns, String[] conditions, String srid,
                        MosaicParameters params) throws Exception {
        for (int i = 0; i < tables.length; i++) {
            String cond = conditions == null || conditions[i] == null || conditions[i].trim().isEmpty() ? ""
                : " WHERE " + conditions[i];
            load(conn, "SELECT " + columns[i] + " FROM " + tables[i] + cond);
        }
        init(srid);
        setConnection(conn);
    }

    private void load(Connection conn, String sql) throws Exception {
        try (PreparedStatement st = conn.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                Object o = rs.getObject(1);
                if (o instanceof STRUCT) rasters.add(new JGeoRaster((STRUCT) o));
            }
        }
    }

    private void init(String srid) {
        double resX = Double.MAX_VALUE, resY = Double.MAX_VALUE;
        Long maxLevel = null;
        long bands = 1;
        for (JGeoRaster r : rasters) {
            double[] m = r.getSpatialExtent() == null ? null : r.getSpatialExtent().getMBR();
            if (m == null) continue;
            extent[0] = Math.min(extent[0], m[0]);
            extent[1] = Math.min(extent[1], m[1]);
            extent[2] = Math.max(extent[2], m[2]);
            extent[3] = Math.max(extent[3], m[3]);
            JGeoRasterMeta.SpatialReferenceInfo s = r.getMetadataObject().getSpatialReferenceInfo();
            resX = Math.min(resX, s.resX);
            resY = Math.min(resY, s.resY);
            Long l = r.getMetadataObject().getRasterInfo().getPyramidMaxLevel();
            maxLevel = l == null ? maxLevel : maxLevel == null ? l : Math.min(maxLevel, l);
            Long b = r.getMetadataObject().getRasterInfo().getDimensionSize(2);
            if (b != null) bands = Math.max(bands, b);
        }
        if (rasters.isEmpty() || resX == Double.MAX_VALUE) {
            extent[0] = extent[1] = 0;
            extent[2] = extent[3] = 1;
            resX = resY = 1;
        }
        meta.rasterInfo.rows = Math.max(1, Math.round((extent[3] - extent[1]) / resY));
        meta.rasterInfo.cols = Math.max(1, Math.round((extent[2] - extent[0]) / resX));
        meta.rasterInfo.bands = bands;
        meta.rasterInfo.pyramidMaxLevel = maxLevel;
        meta.srInfo.srid = srid == null || srid.trim().isEmpty() || srid.equals("null") ? 0 : Integer.parseInt(srid.trim());
        meta.srInfo.location = "UPPERLEFT";
        meta.setExtent(extent);
    }

    public void setConnection(Connection conn) {
        for (JGeoRaster r : rasters) r.setConnection(conn);
    }

    public List<JGeoRaster> getRasters() {
        return rasters;
    }

    public JGeoRasterMeta getMetadataObject() {
        return meta;
    }

    /** 0 = min x, 1 = min y, 2 = max x, 3 = max y. */
    public double getExtent(int i) {
        return extent[i];
    }

    /** 0 = x, 1 = y cell size at level 0. */
    public double getResolutions(int i) {
        return i == 0 ? meta.srInfo.resX : meta.srInfo.resY;
    }

    /** The model area of the last image made. */
    public JGeometry getOutArea() {
        return outArea;
    }

    public void setOutArea(JGeometry area) {
        outArea = area;
    }
}
