// Stand-in for the outside geometry library's raster image reader: reads the cell blocks of a
// raster (8-bit band sequential blocks, or blocks holding an encoded image) from its raster data
// table and builds a Java2D image of a cell window; a mosaic is drawn from its rasters
// (replacement, see README). Reprojection to another SRID is not done (null is returned).
package oracle.spatial.georaster.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JGeoRasterVM;
import oracle.spatial.georaster.util.MosaicParameters;

/**
 * Reads the cell blocks of one raster (8-bit band-sequential blocks or encoded image blocks) into
 * an ARGB image, or draws each overlapping raster of a mosaic, scaled into its place, onto one
 * image. Unlike the library, addNodataMapping ignores its colour and transparent arguments, so
 * matching cells always become fully transparent. The NODATA test looks only at the value shown as
 * red.
 */
public class GeoRasterImage {

    private final JGeoRaster raster;
    private final JGeoRasterVM mosaic;
    private int red = 1, green = 2, blue = 3, alpha = 0;
    private boolean bandsSet;
    private final List<double[]> nodata = new ArrayList<>();
    private JGeometry outArea;

    public GeoRasterImage(JGeoRaster raster) {
        this.raster = raster;
        this.mosaic = null;
    }

    public GeoRasterImage(JGeoRasterVM mosaic, MosaicParameters params) {
        this.raster = null;
        this.mosaic = mosaic;
    }

    public void setRed(int band) { red = band; bandsSet = true; }
    public void setGreen(int band) { green = band; bandsSet = true; }
    public void setBlue(int band) { blue = band; bandsSet = true; }
    public void setAlpha(int band) { alpha = band; }

    /** Cells of the value become transparent. */
    public void addNodataMapping(double value, Object unused, boolean transparent) {
        nodata.add(new double[] {value, value});
    }

    /** Cells in [min, max] become transparent. */
    public void addNodataMapping(double min, double max, Object unused, boolean transparent) {
        nodata.add(new double[] {min, max});
    }

    public JGeometry getOutArea() {
        return outArea;
    }

    private JGeoRasterMeta meta() {
        return raster != null ? raster.getMetadataObject() : mosaic.getMetadataObject();
    }

    /** The image of cells rows r0..r1, columns c0..c1 (inclusive) at a pyramid level. */
    public RenderedImage getRasterImage(int level, long r0, long c0, long r1, long c1, long[] outWindow) throws Exception {
        int w = (int) (c1 - c0 + 1), h = (int) (r1 - r0 + 1);
        if (w <= 0 || h <= 0) return null;
        JGeoRasterMeta.SpatialReferenceInfo sr = meta().getSpatialReferenceInfo();
        boolean center = "CENTER".equalsIgnoreCase(sr.getModelCoordinateLocation());
        double[] ul = sr.getModelCoordinate(r0, c0, level), lr = sr.getModelCoordinate(r1 + 1, c1 + 1, level);
        if (center) {
            double[] o = sr.getModelCoordinate(0, 0, level), o1 = sr.getModelCoordinate(1, 1, level);
            double hx = (o1[0] - o[0]) / 2, hy = (o1[1] - o[1]) / 2;
            ul = new double[] {ul[0] - hx, ul[1] - hy};
            lr = new double[] {lr[0] - hx, lr[1] - hy};
        }
        outArea = new JGeometry(Math.min(ul[0], lr[0]), Math.min(ul[1], lr[1]), Math.max(ul[0], lr[0]),
            Math.max(ul[1], lr[1]), sr.getModelSRID());
        if (mosaic != null) mosaic.setOutArea(outArea);
        if (outWindow != null && outWindow.length >= 4) {
            outWindow[0] = r0;
            outWindow[1] = c0;
            outWindow[2] = r1;
            outWindow[3] = c1;
        }
        if (raster != null) return readCells(raster, level, r0, c0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        double sx = w / (lr[0] - ul[0]), sy = h / (ul[1] - lr[1]);
        for (JGeoRaster r : mosaic.getRasters()) {
            if (r.getSpatialExtent() == null) continue;
            double[] m = r.getSpatialExtent().getMBR();
            if (m[2] < ul[0] || m[0] > lr[0] || m[3] < lr[1] || m[1] > ul[1]) continue;
            JGeoRasterMeta rm = r.getMetadataObject();
            long rows = rm.getRasterInfo().getDimensionSize(0), cols = rm.getRasterInfo().getDimensionSize(1);
            int rl = (int) Math.min(level, rm.getRasterInfo().getPyramidMaxLevel() == null ? 0 : rm.getRasterInfo().getPyramidMaxLevel());
            long lrows = (long) Math.ceil(rows / Math.pow(2, rl)), lcols = (long) Math.ceil(cols / Math.pow(2, rl));
            GeoRasterImage gi = r.getGeoRasterImageObject();
            gi.red = red;
            gi.green = green;
            gi.blue = blue;
            gi.bandsSet = bandsSet;
            BufferedImage part = gi.readCells(r, rl, 0, 0, (int) lcols, (int) lrows);
            if (part == null) continue;
            int dx = (int) Math.round((m[0] - ul[0]) * sx), dy = (int) Math.round((ul[1] - m[3]) * sy);
            int dw = (int) Math.round((m[2] - m[0]) * sx), dh = (int) Math.round((m[3] - m[1]) * sy);
            g.drawImage(part, dx, dy, dw, dh, null);
        }
        g.dispose();
        return img;
    }

    /** As getRasterImage when the SRID is the raster's own (or none); null otherwise. */
    public RenderedImage getReprojectedRasterImage(int level, long r0, long c0, long r1, long c1, String mode,
                                                   int srid, long[] outWindow, double[] bgValues) throws Exception {
        int own = meta().getSpatialReferenceInfo().getModelSRID();
        if (srid > 0 && own > 0 && srid != own) return null;
        return getRasterImage(level, r0, c0, r1, c1, outWindow);
    }

    /** As getRasterImage; bitmap mask layers are not held by this model, so no mask is applied. */
    public RenderedImage getRasterImageWithMask(int level, long r0, long c0, long r1, long c1, Vector layers,
                                                int zeroMapping, int oneMapping, long[] outWindow) throws Exception {
        return getRasterImage(level, r0, c0, r1, c1, outWindow);
    }

    /** Cells of one raster at a level into an ARGB image; null without a connection or blocks. */
    private BufferedImage readCells(JGeoRaster r, int level, long r0, long c0, int w, int h) throws Exception {
        Connection conn = r.getConnection();
        if (conn == null || r.getRasterDataTable() == null || r.getRasterID() == null) return null;
        JGeoRasterMeta.RasterInfo ri = r.getMetadataObject().getRasterInfo();
        int bands = ri.getDimensionSize(2) == null ? 1 : ri.getDimensionSize(2).intValue();
        int rb = (int) ri.getRowBlockSize(), cb = (int) ri.getColumnBlockSize();
        int[][] cells = new int[bands][w * h];
        boolean[] have = new boolean[w * h];
        boolean any = false;
        String sql = "SELECT ROWBLOCKNUMBER, COLUMNBLOCKNUMBER, BANDBLOCKNUMBER, RASTERBLOCK FROM "
            + r.getRasterDataTable() + " WHERE RASTERID = ? AND PYRAMIDLEVEL = ?";
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            st.setBigDecimal(1, r.getRasterID().bigDecimalValue());
            st.setInt(2, level);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    long br = rs.getLong(1), bc = rs.getLong(2);
                    int bb = rs.getInt(3);
                    long top = br * rb, left = bc * cb;
                    if (top > r0 + h - 1 || top + rb - 1 < r0 || left > c0 + w - 1 || left + cb - 1 < c0) continue;
                    Object o = rs.getObject(4);
                    byte[] data = o instanceof Blob ? ((Blob) o).getBytes(1, (int) ((Blob) o).length()) : (byte[]) o;
                    if (data == null) continue;
                    int blockBands = data.length >= rb * cb * bands ? bands : Math.max(1, data.length / Math.max(1, rb * cb));
                    BufferedImage enc = data.length < rb * cb ? ImageIO.read(new ByteArrayInputStream(data)) : null;
                    for (int y = 0; y < rb; y++) {
                        long row = top + y - r0;
                        if (row < 0 || row >= h) continue;
                        for (int x = 0; x < cb; x++) {
                            long col = left + x - c0;
                            if (col < 0 || col >= w) continue;
                            int idx = (int) (row * w + col);
                            if (enc != null) {
                                if (x >= enc.getWidth() || y >= enc.getHeight()) continue;
                                int rgb = enc.getRGB(x, y);
                                int[] v = {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
                                for (int b = 0; b < bands; b++) cells[b][idx] = v[Math.min(b, 2)];
                            } else {
                                for (int b = 0; b < blockBands && bb * blockBands + b < bands; b++) {
                                    cells[bb * blockBands + b][idx] = data[(b * rb + y) * cb + x] & 0xff;
                                }
                            }
                            have[idx] = true;
                            any = true;
                        }
                    }
                }
            }
        }
        if (!any) return null;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        boolean rgb = bands >= 3 || bandsSet;
        for (int i = 0; i < w * h; i++) {
            if (!have[i]) continue;
            int rv = cells[band(red, bands)][i];
            int gv = rgb ? cells[band(green, bands)][i] : rv, bv = rgb ? cells[band(blue, bands)][i] : rv;
            int av = alpha > 0 && alpha <= bands ? cells[alpha - 1][i] : 255;
            if (isNodata(rv)) av = 0;
            img.setRGB(i % w, i / w, av << 24 | rv << 16 | gv << 8 | bv);
        }
        return img;
    }

    private static int band(int b, int bands) {
        return Math.max(0, Math.min(bands - 1, b - 1));
    }

    private boolean isNodata(double v) {
        for (double[] nd : nodata) if (v >= nd[0] && v <= nd[1]) return true;
        return false;
    }
}
