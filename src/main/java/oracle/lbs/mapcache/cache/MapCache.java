package oracle.lbs.mapcache.cache;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapclient.MapViewer;
import oracle.mapviewer.share.util.LogFactory;

/**
 * A map cache: the images of a base map cut into tiles on fixed zoom levels. The tiles are laid
 * out from the top left corner of the cache extent; at level 0 one tile spans the width of the
 * extent and each further level halves the span. A tile is read from memory, then from the tile
 * files below the storage folder (level/column/row.png), and otherwise rendered by the map
 * server and kept. Maps of any window are put together from the tiles of the best zoom level.
 */
public class MapCache {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private static final int MEMORY_TILES = 256;

    private CacheInstanceConfig config;
    private double minX, minY, maxX, maxY;
    private int levels;
    private int tileWidth, tileHeight;

    private final Map<String, BufferedImage> tiles =
        new LinkedHashMap<String, BufferedImage>(MEMORY_TILES, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                return size() > MEMORY_TILES;
            }
        };

    /**
     * The zoom level of a map request and the size of one pixel on it in map units.
     */
    public static class ZoomLevel {
        public int level;
        public double unitsPerPixel;

        ZoomLevel(int level, double unitsPerPixel) {
            this.level = level;
            this.unitsPerPixel = unitsPerPixel;
        }
    }

    public MapCache(CacheInstanceConfig config) {
        this.config = config;
        String srid = config.getProperty("srid");
        boolean geodetic = "8307".equals(srid) || "4326".equals(srid);
        double world = 20037508.342789244;
        minX = number("min_x", geodetic ? -180 : -world);
        minY = number("min_y", geodetic ? -90 : -world);
        maxX = number("max_x", geodetic ? 180 : world);
        maxY = number("max_y", geodetic ? 90 : world);
        levels = (int)number("zoom_levels", 19);
        tileWidth = (int)number("tile_width", 256);
        tileHeight = (int)number("tile_height", 256);
    }

    public CacheInstanceConfig getConfig() {
        return config;
    }

    /**
     * The level whose scale suits a map of the window drawn at width x height pixels. Between
     * two levels the resizing option decides: "unbiased" takes the nearer, "expand_biased"
     * prefers the coarser level (tiles drawn enlarged), "contract_biased" the finer one.
     * exactScale does not change the level.
     */
    public ZoomLevel getZoomLevel(Rectangle2D window, int width, int height, boolean exactScale,
                                  String resizingOption) {
        double upp = Math.max(window.getWidth() / width, window.getHeight() / height);
        double ratio = 1.0;
        if ("expand_biased".equalsIgnoreCase(resizingOption))
            ratio = 4.0;
        else if ("contract_biased".equalsIgnoreCase(resizingOption))
            ratio = 0.25;
        double exact = Math.log((maxX - minX) / (tileWidth * upp)) / Math.log(2);
        int coarser = (int)Math.floor(exact);
        int level = coarser;
        if (!Double.isInfinite(exact) && !Double.isNaN(exact)
            && unitsPerPixel(coarser) / upp > ratio * (upp / unitsPerPixel(coarser + 1)))
            level = coarser + 1;
        level = Math.max(0, Math.min(levels - 1, level));
        return new ZoomLevel(level, unitsPerPixel(level));
    }

    /**
     * The window of the cached map for the requested window: with exactScale the window itself,
     * otherwise a window of the same center at the scale of the chosen zoom level. Null when
     * the window lies outside the cache extent.
     */
    public Rectangle2D getMapBoundingBox(Rectangle2D window, int width, int height,
                                         boolean exactScale, String resizingOption) {
        if (window == null || window.isEmpty() || width <= 0 || height <= 0
            || !window.intersects(minX, minY, maxX - minX, maxY - minY))
            return null;
        if (exactScale)
            return window;
        double upp = getZoomLevel(window, width, height, false, resizingOption).unitsPerPixel;
        double w = width * upp, h = height * upp;
        return new Rectangle2D.Double(window.getCenterX() - w / 2, window.getCenterY() - h / 2, w, h);
    }

    public Image getMap(Rectangle2D window, int width, int height, String resizingOption)
        throws Exception {
        return getMap(window, width, height, null, resizingOption);
    }

    /**
     * The map of the window drawn from the tiles at width x height pixels. With the property
     * "wraparound" = "true" columns left or right of the extent repeat the tiles of the other
     * side.
     */
    public Image getMap(Rectangle2D window, int width, int height, Properties props,
                        String resizingOption) throws Exception {
        boolean wrap = props != null && "true".equalsIgnoreCase(props.getProperty("wraparound"));
        ZoomLevel zl = getZoomLevel(window, width, height, false, resizingOption);
        double spanX = tileWidth * zl.unitsPerPixel, spanY = tileHeight * zl.unitsPerPixel;
        long cols = Math.round((maxX - minX) / spanX);
        long rows = (long)Math.ceil((maxY - minY) / spanY - 1e-9);
        double sx = width / window.getWidth(), sy = height / window.getHeight();

        BufferedImage map = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = map.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        long c0 = (long)Math.floor((window.getMinX() - minX) / spanX);
        long c1 = (long)Math.floor((window.getMaxX() - minX) / spanX);
        long r0 = Math.max(0, (long)Math.floor((maxY - window.getMaxY()) / spanY));
        long r1 = Math.min(rows - 1, (long)Math.floor((maxY - window.getMinY()) / spanY));
        for (long c = c0; c <= c1; c++) {
            long col = wrap ? Math.floorMod(c, cols) : c;
            if (col < 0 || col >= cols)
                continue;
            int x0 = (int)Math.round((minX + c * spanX - window.getMinX()) * sx);
            int x1 = (int)Math.round((minX + (c + 1) * spanX - window.getMinX()) * sx);
            for (long r = r0; r <= r1; r++) {
                BufferedImage tile = getTile(zl.level, col, r);
                if (tile == null)
                    continue;
                int y0 = (int)Math.round((window.getMaxY() - (maxY - r * spanY)) * sy);
                int y1 = (int)Math.round((window.getMaxY() - (maxY - (r + 1) * spanY)) * sy);
                g.drawImage(tile, x0, y0, x1, y1, 0, 0, tile.getWidth(), tile.getHeight(), null);
            }
        }
        g.dispose();
        return map;
    }

    private double unitsPerPixel(int level) {
        return (maxX - minX) / (tileWidth * Math.pow(2, level));
    }

    private double number(String name, double dflt) {
        String v = config.getProperty(name);
        return (v == null) ? dflt : Double.parseDouble(v.trim());
    }

    /**
     * One tile from memory, the tile files or the map server; null when it cannot be had.
     */
    private BufferedImage getTile(int level, long col, long row) {
        String key = level + "/" + col + "/" + row;
        synchronized (tiles) {
            BufferedImage tile = tiles.get(key);
            if (tile != null)
                return tile;
        }
        BufferedImage tile = null;
        String storage = config.getProperty("storage_path");
        File file = (storage == null) ? null : new File(storage, key + ".png");
        try {
            if (file != null && file.isFile())
                tile = ImageIO.read(file);
            if (tile == null && config.getProperty("map_service_url") != null) {
                tile = renderTile(level, col, row);
                if (tile != null && file != null) {
                    file.getParentFile().mkdirs();
                    ImageIO.write(tile, "png", file);
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Cannot get map cache tile " + key, e);
        }
        if (tile != null) {
            synchronized (tiles) {
                tiles.put(key, tile);
            }
        }
        return tile;
    }

    private BufferedImage renderTile(int level, long col, long row) throws Exception {
        double upp = unitsPerPixel(level);
        double x = minX + col * tileWidth * upp, y = maxY - (row + 1) * tileHeight * upp;
        MapViewer mv = new MapViewer(config.getProperty("map_service_url"));
        mv.setDataSourceName(config.getProperty("data_source"));
        mv.setBaseMapName(config.getProperty("base_map"));
        if (config.getProperty("srid") != null)
            mv.setMapRequestSRID(Integer.parseInt(config.getProperty("srid").trim()));
        mv.setDeviceSize(new Dimension(tileWidth, tileHeight));
        mv.setImageFormat(9);
        mv.setBackgroundTransparent(true);
        mv.setIsTileRequest(true);
        mv.setBox(x, y, x + tileWidth * upp, y + tileHeight * upp, 0, false);
        mv.run();
        Image img = mv.getGeneratedMapImage();
        if (img == null || img instanceof BufferedImage)
            return (BufferedImage)img;
        BufferedImage bi = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }
}
