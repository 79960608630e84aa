/*
 * Loads image blobs and their bounding boxes for an image theme. prepareData resets its state and
 * skips all work outside the scale limits. Otherwise it builds a SELECT over the base table or the
 * wrapped image query, adds a window filter unless the window is null or special, and copies the
 * rows into the index-aligned images and mbrs arrays. abort sets a volatile flag that is read
 * between rows, so another thread can stop loading early; rows already read are kept. The
 * feature-oriented methods return null or do nothing, and destroy drops both arrays.
 */
package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * Prepares an image theme: reads the images (and their MBR geometries) of the base table, or of
 * the theme's image query, that interact with the query window.
 */
public class ImageThemeProducer implements ThemeDataProducer {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    protected Theme theme;
    /**
     * Entry i of images pairs with row i of mbrs. Both are null before prepareData succeeds, after
     * a failed load and after destroy.
     */
    protected byte[][] images = null;
    protected double[][] mbrs = null;
    protected volatile boolean aborted = false;

    public ImageThemeProducer(Theme theme) {
        this.theme = theme;
    }

    public Theme getTheme() {
        return theme;
    }

    public byte[][] getImages() {
        return images;
    }

    /**
     * MBR of each image as minX, minY, maxX, maxY.
     */
    public double[][] getMBRs() {
        return mbrs;
    }

    public int size() {
        return images == null ? 0 : images.length;
    }

    public int prepareData(Rectangle2D window, VisContext vc) throws DataException {
        // Cleared first so that a failed or scale-skipped call leaves no data from an earlier
        // window.
        aborted = false;
        images = null;
        mbrs = null;
        ImageThemeDefinition def = (ImageThemeDefinition) theme.getDefinition();
        // Outside the scale limits nothing is queried, and size() reports 0.
        if (!theme.withinRenderScaleLimits(vc.getCurrentScale()))
            return 0;
        boolean full = window == null || MapMaker.isSpecial(window);
        // A non-blank image query is used as an inline view in parentheses; otherwise the base
        // table name is used. Column and table names are spliced in as given, while the window
        // coordinates go in as bind parameters.
        String source = def.getImageQuery() != null && def.getImageQuery().trim().length() > 0
            ? "(" + def.getImageQuery() + ")" : def.getBaseTableName();
        String mbrCol = def.getMBRColumn();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(def.getImageColumnName()).append(", ").append(mbrCol)
           .append(" FROM ").append(source);
        if (!full) {
            // The four placeholders take minX, minY, maxX and maxY, in that order, from the
            // binding below. An SRID of 0 is written as NULL.
            sql.append(" WHERE MDSYS.SDO_FILTER(").append(mbrCol).append(", MDSYS.SDO_GEOMETRY(2003, ")
               .append(def.getSrid() == 0 ? "NULL" : String.valueOf(def.getSrid()))
               .append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(?, ?, ?, ?)),")
               .append(" 'querytype=WINDOW') = 'TRUE'");
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<byte[]> imgs = new ArrayList<byte[]>();
        List<double[]> boxes = new ArrayList<double[]>();
        try {
            conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
            if (conn == null)
                throw new DataException("No connection for data source " + def.getDataSourceName());
            ps = conn.prepareStatement(sql.toString());
            if (!full) {
                ps.setDouble(1, window.getMinX());
                ps.setDouble(2, window.getMinY());
                ps.setDouble(3, window.getMaxX());
                ps.setDouble(4, window.getMaxY());
            }
            rs = ps.executeQuery();
            // rs.next() runs before the abort flag is tested, so after an abort one more row may
            // be fetched but is not stored.
            while (rs.next() && !aborted) {
                byte[] img = rs.getBytes(1);
                JGeometry g = JDBCUtil.loadGeometry(rs, 2, false);
                // Rows missing either the image or the geometry are skipped, so the result can be
                // smaller than the number of rows returned.
                if (img == null || g == null)
                    continue;
                double[] m = g.getMBR();
                // The MBR array is split in half, with the minimum ordinates first and the
                // maximums second. With 3 dimensions, d is 3 and m[3], m[4] give the maximum x and
                // y; only x and y are kept.
                int d = m.length / 2;
                imgs.add(img);
                boxes.add(new double[] { m[0], m[1], m[d], m[d + 1] });
            }
        } catch (DataException e) {
            throw e;
        } catch (Exception e) {
            log.log(Level.SEVERE, "cannot load the images of theme " + theme.getName(), e);
            throw new DataException(e.getMessage(), e);
        } finally {
            // Close failures are only logged, so they do not replace the query's own result or
            // exception. The connection is released separately, so a failing statement close still
            // lets it go back through DSUtil.
            try {
                if (rs != null)
                    rs.close();
                if (ps != null)
                    ps.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            if (conn != null)
                try {
                    DSUtil.closeDBConnection(conn, def.getDataSourceName());
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
        }
        // The arrays are built only after a load without exceptions, so size() reports the number
        // of rows kept.
        images = imgs.toArray(new byte[imgs.size()][]);
        mbrs = boxes.toArray(new double[boxes.size()][]);
        return images.length;
    }

    public void postPreparation(VisContext vc) {
    }

    public StyledFeatureI getStyledFeature(int i) {
        return null;
    }

    /**
     * The union of the image MBRs; null when no image is prepared.
     */
    public double[] getDataMBR() {
        if (mbrs == null || mbrs.length == 0)
            return null;
        // Starts from a copy of the first box so the stored MBR is not changed. For example, boxes
        // [0,0,2,2] and [1,-1,3,1] give [0,-1,3,2].
        double[] r = mbrs[0].clone();
        for (double[] m : mbrs) {
            r[0] = Math.min(r[0], m[0]);
            r[1] = Math.min(r[1], m[1]);
            r[2] = Math.max(r[2], m[2]);
            r[3] = Math.max(r[3], m[3]);
        }
        return r;
    }

    public StyledFeatureI[] getStyledFeatures() {
        return null;
    }

    public void setStyledFeatures(StyledFeatureI[] styledFeatures) {
    }

    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name) {
        return null;
    }

    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
        return null;
    }

    public void destroy() {
        images = null;
        mbrs = null;
    }

    public void abort() {
        aborted = true;
    }

    public StyledFeatureI getNewStyledFeatureInstance() {
        return new StyledFeature();
    }
}
