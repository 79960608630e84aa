/*
 * Serves a file-based data source: it derives file paths from the styles folder and the tables
 * metadata file, and holds the style, theme, tile layer and SRS caches that callers set on it. It
 * also reads a theme's features from a GeoJSON file. getGeoJsonData relies on the theme cache to
 * find the theme's base table, so that cache must be set first. Database-only operations answer
 * with null, false or nothing.
 */
package oracle.sdovis.ds;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;
import oracle.sdovis.theme.CatalogGeomThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;

/**
 * A data source held in files instead of a database: the styles file (styles.xml) in the
 * styles folder, the themes file (the tables metadata file), the tile layers file
 * (tile_layers.xml beside it) and, for each theme's base table, a GeoJSON file
 * (BASE_TABLE.json or .geojson, same folder) holding its features.
 */
public class CatalogDataSource implements DataSourceI {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    protected String name;
    protected String stylesFolder;
    protected String tablesMetadataFile;
    protected boolean isEditable = false;
    protected String temporaryDirectory = null;
    protected StyleCache styleCache;
    protected ThemeCache themeCache;
    protected TileLayerCache tileLayerCache;
    protected SRSCache srsCache;

    public CatalogDataSource(String name, String stylesFolder, String tablesMetadataFile) {
        // The name is upper-cased once here, so getName never returns mixed case; a null name
        // throws.
        this.name = name.toUpperCase();
        this.stylesFolder = stylesFolder;
        this.tablesMetadataFile = tablesMetadataFile;
    }

    public String getName() {
        return name;
    }

    public String getStylesFileName() {
        return new File(stylesFolder, "styles.xml").getPath();
    }

    public String getThemesFileName() {
        return tablesMetadataFile;
    }

    public String getTileLayersFileName() {
        // The metadata file path is made absolute before taking its parent, so a bare name like
        // "themes.xml" still resolves to the working directory, and tile_layers.xml is looked for
        // there.
        File parent = new File(tablesMetadataFile).getAbsoluteFile().getParentFile();
        return new File(parent, "tile_layers.xml").getPath();
    }

    /**
     * The GeoJSON feature collection of the theme's base table as maps and lists, with its
     * SRID under "srs" (from the collection's crs name, EPSG:4326 read as 8307; 8307 when none).
     * Null when the theme or its file is unknown. The properties are not used.
     */
    public Map<String, Object> getGeoJsonData(String themeName, Properties props) {
        // A missing theme cache, an unknown theme or a theme of another kind all end in null.
        ThemeDefinition td = themeCache == null ? null : themeCache.getOrLoadThemeDefinition(themeName);
        if (!(td instanceof CatalogGeomThemeDefinition))
            return null;
        String table = ((CatalogGeomThemeDefinition) td).getBaseTable();
        File dir = new File(tablesMetadataFile).getAbsoluteFile().getParentFile();
        // The .json file is preferred; .geojson is tried only when no .json file exists for the
        // table.
        File f = new File(dir, table + ".json");
        if (!f.isFile())
            f = new File(dir, table + ".geojson");
        if (!f.isFile()) {
            log.warning("no GeoJSON file for table " + table + " of data source " + name);
            return null;
        }
        try {
            // Jackson parses the file into plain maps and lists; any read or parse error is logged
            // and gives null.
            Map<String, Object> data = new ObjectMapper().readValue(f, HashMap.class);
            // The computed SRID overwrites any "srs" key already in the file.
            data.put("srs", Integer.valueOf(sridOf(data, td.getSrid())));
            return data;
        } catch (Exception e) {
            log.log(Level.SEVERE, "cannot read " + f, e);
            return null;
        }
    }

    /**
     * Takes the text after the last ':' or '/' of crs.properties.name.
     * "urn:ogc:def:crs:EPSG::4326" gives 4326, returned as 8307, and "EPSG:3857" gives 3857.
     * "urn:ogc:def:crs:OGC:1.3:CRS84" does not parse but ends with CRS84, so it gives 8307. Any
     * other unparsable name, or no crs, falls back to the theme's srid when positive, else 8307.
     */
    private static int sridOf(Map<String, Object> data, int dflt) {
        Object crs = data.get("crs");
        if (crs instanceof Map) {
            Object props = ((Map) crs).get("properties");
            if (props instanceof Map && ((Map) props).get("name") != null) {
                String n = ((Map) props).get("name").toString();
                String code = n.substring(Math.max(n.lastIndexOf(':'), n.lastIndexOf('/')) + 1);
                try {
                    int srid = Integer.parseInt(code.trim());
                    return srid == 4326 ? 8307 : srid;
                } catch (NumberFormatException e) {
                    if (n.toUpperCase().endsWith("CRS84"))
                        return 8307;
                }
            }
        }
        return dflt > 0 ? dflt : 8307;
    }

    /**
     * Nothing is held open, so close does nothing and the source never reports itself closed.
     */
    public void close() {
    }

    public boolean isClosed() {
        return false;
    }

    /**
     * The metadata operations are not supported here and return null.
     */
    public HashMap getMetaDataDefinition(String mdName, int type) {
        return null;
    }

    public HashMap storeMetaDataDefinition(String mdName, int type, HashMap mdsDef) {
        return null;
    }

    public HashMap deleteMetaData(String mdName, int type) {
        return null;
    }

    public StyleCache getStyleCache() {
        return styleCache;
    }

    public void setStyleCache(StyleCache c) {
        styleCache = c;
    }

    public ThemeCache getThemeCache() {
        return themeCache;
    }

    public void setThemeCache(ThemeCache c) {
        themeCache = c;
    }

    /**
     * A catalog source has no basemap or edit session cache, so these return null.
     */
    public BasemapCache getBasemapCache() {
        return null;
    }

    public TileLayerCache getTileLayerCache() {
        return tileLayerCache;
    }

    public void setTileLayerCache(TileLayerCache c) {
        tileLayerCache = c;
    }

    public EditSessionCache getEditSessionCache() {
        return null;
    }

    public SRSCache getSRSCache() {
        return srsCache;
    }

    public void setSRSCache(SRSCache c) {
        srsCache = c;
    }

    public String getTemporaryDirectory() {
        return temporaryDirectory;
    }

    public void setTemporaryDirectory(String dir) {
        temporaryDirectory = dir;
    }

    public String getOwner() {
        return null;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setIsEditable(boolean b) {
        isEditable = b;
    }

    /**
     * JDBC themes are always refused; the setter ignores its argument.
     */
    public boolean isJDBCThemeAllowed() {
        return false;
    }

    public void setJDBCThemeAllowed(boolean b) {
    }
}
