/*
 * Loads map metadata from an exported text file into a database data source. The file is split
 * into style, theme, base map and tile layer sections using fixed begin and end marker lines, and
 * each section goes to its own import method in that order. Each import method splits its section
 * on "|", fills one reused record object per fixed-size group of fields, and inserts it. When
 * overwriting is allowed, it first deletes an existing row with the same name. The target data
 * source name DS_NAME and the optional text report outputReport are static fields shared by every
 * method, so a call to importMetadata changes the data source used by all later import calls.
 */
package oracle.sdovis.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JavaDBStyleStore;
import oracle.sdovis.MapTable;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StyleTable;

public class MMImport {

    static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Field separator of the exported records, and also the character that descape turns an
     * escaped separator back into.
     */
    static String delim = "|";
    /**
     * Escaped form of delim inside field text; only description, definition and styling_rules
     * fields are passed through descape, never names.
     */
    static String ESC = "&#124;";
    /**
     * Data source that every import reads and writes; main registers one under this default name,
     * while importMetadata replaces it with the caller's name.
     */
    static String DS_NAME = "MMImport_temp_ds";
    /**
     * Null disables report collection; when non-null, each import method appends a line per record
     * plus the section totals.
     */
    static String outputReport = null;

    public static void main(String args[]) throws Exception {

        log.setLevel(Level.FINEST);

        // Six or seven arguments are accepted; the seventh turns overwriting on only when it
        // equals true, ignoring case.
        if (args.length != 6 && args.length != 7) {
            System.out.println("Usage: java MMImport <metadata> <host> <sid> <port> <user> <password>\n       or\n       java MMImport <metadata> <host> <sid> <port> <user> <password> <overwrite>\n\n       <metadata>: metadata file name\n       <host>: host name\n       <sid>: database SID name\n       <port>: listener port number\n       <user>: user name\n       <password>: password\n       <overwrite>: replace existing metadata (true or false)");
            System.exit(1);
        }

        System.out.println("connecting to " + args[1] + "...");
        // Passes host, port, SID, user and password in that order, which differs from the command
        // line, where SID comes before port.
        DSManager.registerOracleJdbcDS(DS_NAME, args[1], args[3], args[2], args[4], args[5], "thin", 3);
        System.out.println("connected.");

        // importAll reads args[0] and args[6] itself and works on the data source registered just
        // above through DS_NAME.
        importAll(args);

        // Removes the temporary data source after all sections are imported; an exception
        // propagating out of importAll means this line is not reached.
        DSManager.remove(DS_NAME);
    }

    public static void importAll(String args[]) throws IOException {

        // read metadata from file
        byte b[] = Util.readFile(args[0]);
        // Decodes the file bytes with the platform default charset.
        String s = new String(b);
        int idx = s.indexOf("--------STYLES BEGIN--------");
        int idx2 = s.indexOf("--------STYLES END--------");
        // The section starts right after its begin marker: "--------STYLES BEGIN--------" is 8
        // dashes, 12 characters and 8 dashes, so idx + 28 skips it. The section is null when the
        // begin marker is missing or the end marker is missing or sits at position 0.
        String styles = ((idx < 0) || (idx2 <= 0)) ? null : s.substring(idx + 28, idx2);

        idx = s.indexOf("--------THEMES BEGIN--------");
        idx2 = s.indexOf("--------THEMES END--------");
        String themes = ((idx < 0) || (idx2 <= 0)) ? null : s.substring(idx + 28, idx2);

        idx = s.indexOf("--------MAPS BEGIN--------");
        idx2 = s.indexOf("--------MAPS END--------");
        // The MAPS marker is two characters shorter than STYLES or THEMES, hence 26; likewise,
        // TILELAYERS BEGIN makes the offset 32.
        String maps = ((idx < 0) || (idx2 <= 0)) ? null : s.substring(idx + 26, idx2);

        idx = s.indexOf("--------TILELAYERS BEGIN--------");
        idx2 = s.indexOf("--------TILELAYERS END--------");
        String tilelayers = ((idx < 0) || (idx2 <= 0)) ? null : s.substring(idx + 32, idx2);

        boolean overwrite = false;
        if ((args.length == 7) && args[6].equalsIgnoreCase("true")) {
            overwrite = true;
        }

        // importing styles
        if (styles != null) {
            // Sections are imported in the fixed order styles, themes, base maps, tile layers, and
            // a missing section is simply skipped.
            importStyles(styles, overwrite);
        }

        // importing themes
        if (themes != null) {
            importThemes(themes, overwrite);
        }

        // importing base maps
        if (maps != null) {
            importMaps(maps, overwrite);
        }

        // importing tile layers
        if (tilelayers != null) {
            importTileLayers(tilelayers, overwrite);
        }

        log.info("import of map metadata done. ");
    }

    /**
     * 
     * @param datasourceName the name of the target mapViewer data source
     * @param metadataFileName an input file name containing exported metadata
     * @param styles set to true to import styles
     * @param themes set to true to import themes
     * @param basemaps set to true to import base maps
     * @param tilelayers set to true to import tile layers
     * @param overwrite set to true to allow overwriting the existing metadata
     * @return false if an argument is null or the data source doesn't exist. Otherwise, return true
     */
    public static boolean importMetadata(String datasourceName, String metadataFileName,
            boolean styles, boolean themes, boolean basemaps, boolean tilelayers, boolean overwrite) throws IOException {
        // Null arguments are rejected before the data source registry is touched; an unregistered
        // data source name also returns false without reading the file.
        if ((datasourceName == null) || (metadataFileName == null)) {
            return false;
        }
        if (DSManager.get(datasourceName) == null) {
            return false;
        }
        // Changes the shared DS_NAME, so this import and every later one, including main's, target
        // this data source.
        DS_NAME = datasourceName;

        // read metadata from file
        byte b[] = Util.readFile(metadataFileName);
        String s = new String(b);
        int idx = s.indexOf("--------STYLES BEGIN--------");
        int idx2 = s.indexOf("--------STYLES END--------");
        // Uses the same marker offsets as importAll, and a section whose flag is false stays null
        // even if it is present in the file.
        String style = (styles && (idx >= 0) && (idx2 > 0)) ? s.substring(idx + 28, idx2) : null;

        idx = s.indexOf("--------THEMES BEGIN--------");
        idx2 = s.indexOf("--------THEMES END--------");
        String theme = (themes && (idx >= 0) && (idx2 > 0)) ? s.substring(idx + 28, idx2) : null;

        idx = s.indexOf("--------MAPS BEGIN--------");
        idx2 = s.indexOf("--------MAPS END--------");
        String map = (basemaps && (idx >= 0) && (idx2 > 0)) ? s.substring(idx + 26, idx2) : null;

        idx = s.indexOf("--------TILELAYERS BEGIN--------");
        idx2 = s.indexOf("--------TILELAYERS END--------");
        String tilelayer = (tilelayers && (idx >= 0) && (idx2 > 0)) ? s.substring(idx + 32, idx2) : null;

        // importing styles
        if (style != null) {
            importStyles(style, overwrite);
        }

        // importing themes
        if (theme != null) {
            importThemes(theme, overwrite);
        }

        // importing base maps
        if (map != null) {
            importMaps(map, overwrite);
        }

        // importing tile layers
        if (tilelayer != null) {
            importTileLayers(tilelayer, overwrite);
        }

        log.info("import of map metadata done. ");
        return true;
    }

    /**
     * Each style record has five fields: name, type, description, definition and a Base64 image,
     * each trimmed; the literal text null marks an absent description, type or image.
     */
    public static void importStyles(String styles, boolean overwrite) throws IOException {

        log.info("importing styles...");
        if (outputReport != null) {
            outputReport += "\n\nImporting styles...";
        }
        String dbType = DSManager.getDataSourceType(DS_NAME);

        DBTable st = null;
        // A data source whose type is unknown (null) is treated as Oracle; any other type stores
        // styles through JavaDBStyleStore.
        if (dbType == null || dbType.equalsIgnoreCase("ORACLE")) {
            st = new StyleTable(DS_NAME, "USER_SDO_STYLES");
        } else {
            st = new JavaDBStyleStore(DS_NAME);
        }

        ArrayList<String> styleNames = null;
        // Existing names are read once before the loop, so they reflect the table before this
        // import; a null list, from a failed query or an empty table, makes every record look new.
        styleNames = getMetadataNames("USER_SDO_STYLES");

        int n = 0;
        int count = 0;
        // StringTokenizer drops empty tokens between adjacent separators, so every field must hold
        // some text for records to stay aligned. The loop ends when nextToken throws
        // NoSuchElementException, which also discards an incomplete trailing record.
        StringTokenizer stk = new StringTokenizer(styles, delim);
        while (true) {
            try {
                String name = stk.nextToken().trim();
                String style_type = stk.nextToken().trim();
                String description = descape(stk.nextToken().trim());
                if (description.equals("null")) {
                    description = null;
                }

                String definition = descape(stk.nextToken().trim());
                String imageb64 = stk.nextToken().trim();

                // A style whose type is null is skipped before its image is decoded; continue
                // bypasses the count++ at the end of the loop, so it is not counted as processed.
                if ((style_type == null) || style_type.equalsIgnoreCase("null")) {
                    log.info("Null type for style " + name + ". Style ignored");
                    if (outputReport != null) {
                        outputReport += "\nNull type for style " + name + ". Style ignored";
                    }
                    continue;
                }
                byte img[] = null;
                if (!imageb64.equals("null")) {
                    byte img64[] = imageb64.getBytes();

                    Base64InputStream in = new Base64InputStream(new ByteArrayInputStream(img64));

                    // Decoded Base64 is shorter than its text, for example 8 characters decode to
                    // 6 bytes, so a buffer as long as the encoded bytes is large enough; the bytes
                    // read are then copied into an array of exactly that size.
                    byte big[] = new byte[img64.length];
                    int size = in.read(big);
                    if (size > 0) {
                        img = new byte[size];
                        System.arraycopy(big, 0, img, 0, size);
                    } else {
                        // A record whose image decodes to no bytes is neither inserted nor
                        // counted.
                        continue;
                    }
                }

                log.finest("Importing style " + name + " of type " + style_type + " ...");
                // The same store object is reused for every record, so all five fields are set
                // each time to replace the previous record's values.
                if (st instanceof StyleTable) {
                    ((StyleTable) st).setName(name);
                    ((StyleTable) st).setType(style_type);
                    ((StyleTable) st).setDescription(description);
                    ((StyleTable) st).setDefinition(new StringBuffer(definition));
                    ((StyleTable) st).setImage(img);
                } else {
                    ((JavaDBStyleStore) st).setName(name);
                    ((JavaDBStyleStore) st).setType(style_type);
                    ((JavaDBStyleStore) st).setDescription(description);
                    ((JavaDBStyleStore) st).setDefinition(new StringBuffer(definition));
                    ((JavaDBStyleStore) st).setImage(img);
                }

                try {
                    // a style already exists if its name is among the existing style names
                    if (overwrite && (styleNames != null) && styleNames.contains(name)) {
                        st.delete();
                        if (st instanceof StyleTable) {
                            ((StyleTable) st).setName(name);
                            ((StyleTable) st).setType(style_type);
                            ((StyleTable) st).setDescription(description);
                            ((StyleTable) st).setDefinition(new StringBuffer(definition));
                            ((StyleTable) st).setImage(img);
                        } else {
                            ((JavaDBStyleStore) st).setName(name);
                            ((JavaDBStyleStore) st).setType(style_type);
                            ((JavaDBStyleStore) st).setDescription(description);
                            ((JavaDBStyleStore) st).setDefinition(new StringBuffer(definition));
                            ((JavaDBStyleStore) st).setImage(img);
                        }
                    } else if (!overwrite && (styleNames != null) && styleNames.contains(name)) {
                        log.finest("Style " + name + " already exists. Ignored.");
                        if (outputReport != null) {
                            outputReport += "\nStyle " + name + " already exists. Ignored.";
                        }
                        // A style skipped because it already exists is counted here, because
                        // continue bypasses the count++ at the end of the loop.
                        count++;
                        continue;
                    }
                    // Reached for both new and overwritten names. n counts only successful
                    // inserts, while an SQLException from delete or insert is only reported, and
                    // the record still counts as processed.
                    st.insert();
                    n++;
                    log.finest("Style " + name + ": success.");
                    if (outputReport != null) {
                        outputReport += "\nStyle " + name + ": success.";
                    }
                } catch (SQLException ex) {

                    log.finest("Style " + name + ": failed - " + ex.getMessage());
                    if (outputReport != null) {
                        outputReport += "\nStyle " + name + ": failed - " + ex.getMessage();
                    }
                }
            } catch (NoSuchElementException ex) {
                break;
            }
            count++;
        }

        // The processed count covers imported, already-existing and failed records, but not those
        // skipped for a null type or an empty image.
        log.info("# Styles processed: " + count);
        log.info("# Styles imported: " + n);
        if (outputReport != null) {
            outputReport += "\n# Styles processed: " + count;
            outputReport += "\n# Styles imported: " + n;
        }
    }

    /**
     * Each theme record has five fields: name, description, base table, geometry column and
     * styling rules. Only description and styling rules are unescaped, and only the description is
     * checked for the literal null.
     */
    public static void importThemes(String themes, boolean overwrite) {

        log.info("importing themes...");
        if (outputReport != null) {
            outputReport += "\n\nImporting themes...";
        }
        int n = 0;
        int count = 0;
        StringTokenizer stk = new StringTokenizer(themes, delim);

        // One ThemeTable is reused for every record, and its fields are replaced for each record.
        ThemeTable tt = new ThemeTable(DS_NAME, "user_sdo_themes");

        ArrayList<String> themeNames = null;
        // Names are loaded once before the loop; a null result means no record is treated as
        // already existing.
        themeNames = getMetadataNames("user_sdo_themes");

        while (true) {
            try {
                String name = stk.nextToken().trim();
                String description = descape(stk.nextToken().trim());
                if (description.equals("null")) {
                    description = null;
                }

                String base_table = stk.nextToken().trim();
                String geom_column = stk.nextToken().trim();
                String styling_rules = descape(stk.nextToken().trim());

                tt.setName(name);
                tt.setDescription(description);
                tt.setBaseTable(base_table);
                tt.setSpatialColumn(geom_column);
                tt.setStylingRules(styling_rules);

                log.finest("Importing theme: " + name + " ...");

                try {
                    // a theme already exists if its name is among the existing theme names
                    if (overwrite && (themeNames != null) && themeNames.contains(name)) {
                        // The fields are set again after delete() so that insert() below writes
                        // this record's values.
                        tt.delete();
                        tt.setName(name);
                        tt.setDescription(description);
                        tt.setBaseTable(base_table);
                        tt.setSpatialColumn(geom_column);
                        tt.setStylingRules(styling_rules);
                    } else if (!overwrite && (themeNames != null) && themeNames.contains(name)) {
                        log.finest("Theme " + name + " already exists. Ignored.");
                        if (outputReport != null) {
                            outputReport += "\nTheme " + name + " already exists. Ignored.";
                        }
                        count++;
                        // An existing theme skipped without overwrite was counted on the line
                        // above, since continue bypasses the final count++.
                        continue;
                    }
                    tt.insert();

                    n++;
                    log.finest("Theme " + name + ": success.");
                    if (outputReport != null) {
                        outputReport += "\nTheme " + name + ": success.";
                    }
                } catch (SQLException ex) {
                    log.finest("Theme " + name + ": failed - " + ex.getMessage());
                    if (outputReport != null) {
                        outputReport += "\nTheme " + name + ": failed - " + ex.getMessage();
                    }
                }
            } catch (NoSuchElementException ex) {
                break;
            }
            count++;
        }

        log.info("# Themes processed: " + count);
        log.info("# of Themes imported: " + n);
        if (outputReport != null) {
            outputReport += "\n# Themes processed: " + count;
            outputReport += "\n# Themes imported: " + n;
        }
    }

    /**
     * Each base map record is three fields: name, description, definition. No field here is
     * unescaped, so an escaped separator stays as "&#124;".
     */
    public static void importMaps(String maps, boolean overwrite) {

        log.info("importing base maps...");
        if (outputReport != null) {
            outputReport += "\n\nImporting base maps...";
        }
        int n = 0;
        int count = 0;
        // One MapTable is reused for every record; a failed insert is only reported, and the loop
        // moves on to the next three tokens.
        MapTable mt = new MapTable(DS_NAME, "user_sdo_maps");

        ArrayList<String> mapNames = null;
        mapNames = getMetadataNames("user_sdo_maps");

        StringTokenizer stk = new StringTokenizer(maps, delim);
        while (true) {
            try {
                String name = stk.nextToken().trim();

                String description = stk.nextToken().trim();
                if (description.equals("null")) {
                    description = null;
                }

                String def = stk.nextToken().trim();
                log.finest("Importing base map: " + name + " ...");

                mt.setName(name);
                mt.setDescription(description);
                mt.setMapDefinition(def);

                try {
                    // a base map already exists if its name is among the existing map names
                    if (overwrite && (mapNames != null) && mapNames.contains(name)) {
                        // The record's three fields are set again after delete() so that insert()
                        // writes them.
                        mt.delete();
                        mt.setName(name);
                        mt.setDescription(description);
                        mt.setMapDefinition(def);
                    } else if (!overwrite && (mapNames != null) && mapNames.contains(name)) {
                        log.finest("Base map " + name + " already exists. Ignored.");
                        if (outputReport != null) {
                            outputReport += "\nBase map " + name + " already exists. Ignored.";
                        }
                        count++;
                        continue;
                    }

                    mt.insert();
                    n++;
                    log.finest("Base map " + name + ": success.");
                    if (outputReport != null) {
                        outputReport += "\nBase map " + name + ": success.";
                    }
                } catch (SQLException ex) {
                    log.finest("Base map " + name + ": failed - " + ex.getMessage());
                    if (outputReport != null) {
                        outputReport += "\nBase map " + name + ": failed - " + ex.getMessage();
                    }
                }
            } catch (NoSuchElementException ex) {
                break;
            }
            count++;
        }

        log.info("# Base maps processed: " + count);
        log.info("# of Base maps imported: " + n);
        if (outputReport != null) {
            outputReport += "\n# Base maps processed: " + count;
            outputReport += "\n# Base maps imported: " + n;
        }
    }

    /**
     * Each tile layer record has eight fields: name, description, tiles table, online flag,
     * internal flag, definition, base map and a Base64 map adapter. Description, tiles table and
     * map adapter accept the literal null as absent.
     */
    public static void importTileLayers(String tilelayers, boolean overwrite) throws IOException {

        log.info("importing tile layers...");
        if (outputReport != null) {
            outputReport += "\n\nImporting tile layers...";
        }
        TileLayerTable st = null;
        st = new TileLayerTable(DS_NAME, "USER_SDO_CACHED_MAPS");

        ArrayList<String> lyr_names = null;
        lyr_names = getMetadataNames("USER_SDO_CACHED_MAPS");
        
        int n = 0;
        int count = 0;
        StringTokenizer stk = new StringTokenizer(tilelayers, delim);
        while (true) {
            try {
                String name = stk.nextToken().trim();
                String description = descape(stk.nextToken().trim());
                if (description.equals("null")) {
                    description = null;
                }

                String tiles_table = stk.nextToken().trim();
                if (tiles_table.equals("null")) {
                    tiles_table = null;
                }

                // The online and internal flags stay as text and are passed to their setters
                // unchanged.
                String online = stk.nextToken().trim();
                String internal = stk.nextToken().trim();
                String definition = descape(stk.nextToken().trim());
                // The base map name is neither unescaped nor checked for the literal null.
                String basemap = stk.nextToken().trim();
                String imageb64 = stk.nextToken().trim();

                byte img[] = null;
                if (!imageb64.equals("null")) {
                    byte img64[] = imageb64.getBytes();

                    Base64InputStream in = new Base64InputStream(new ByteArrayInputStream(img64));

                    // Decoded the same way as style images; an image that decodes to no bytes
                    // skips the whole record without counting it.
                    byte big[] = new byte[img64.length];
                    int size = in.read(big);
                    if (size > 0) {
                        img = new byte[size];
                        System.arraycopy(big, 0, img, 0, size);
                    } else {
                        continue;
                    }
                }

                log.finest("Importing tile layer " + name + " ...");

                st.setName(name);
                st.setDescription(description);
                st.setTilesTable(tiles_table);
                st.setIsOnline(online);
                st.setIsInternal(internal);
                st.setDefinition(new StringBuffer(definition));
                st.setBaseMap(basemap);
                // The decoded image bytes become the layer's map adapter, or null when the field
                // was the literal null.
                st.setMapAdapter(img);

                try {
                    // a tile layer already exists if its name is among the existing tile layer names
                    if (overwrite && (lyr_names != null) && lyr_names.contains(name)) {
                        // After delete(), all eight fields are set again so that insert() writes
                        // this record.
                        st.delete();
                        st.setName(name);
                        st.setDescription(description);
                        st.setTilesTable(tiles_table);
                        st.setIsOnline(online);
                        st.setIsInternal(internal);
                        st.setDefinition(new StringBuffer(definition));
                        st.setBaseMap(basemap);
                        st.setMapAdapter(img);
                    } else if (!overwrite && (lyr_names != null) && lyr_names.contains(name)) {
                        log.finest("Tile layer " + name + " already exists. Ignored.");
                        if (outputReport != null) {
                            outputReport += "\nTile layer " + name + " already exists. Ignored.";
                        }
                        count++;
                        continue;
                    }
                    st.insert();
                    n++;
                    log.finest("Tile layer " + name + ": success.");
                    if (outputReport != null) {
                        outputReport += "\nTile layer " + name + ": success.";
                    }
                } catch (SQLException ex) {
                    log.finest("Tile layer " + name + ": failed - " + ex.getMessage());
                    if (outputReport != null) {
                        outputReport += "\nTile layer " + name + ": failed - " + ex.getMessage();
                    }
                }
            } catch (NoSuchElementException ex) {
                break;
            }
            count++;
        }

        log.info("# Tile layers processed: " + count);
        log.info("# Tile layers imported: " + n);
        if (outputReport != null) {
            outputReport += "\n# Tile layers processed: " + count;
            outputReport += "\n# Tile layers imported: " + n;
        }
    }

    /**
     * Returns null for null input; otherwise each escaped separator becomes delim again.
     */
    private static String descape(String s) {
        if (s == null) {
            return null;
        }
        // ESC has no regex metacharacters. In the replacement, "\\|" yields a literal "|".
        // Example: "a&#124;b" becomes "a|b".
        return s.replaceAll(ESC, "\\" + delim);
    }

    /**
     * Lists the name column of the given table in the DS_NAME data source, sorted by name. A
     * failure during the query and an empty result both return null, so callers cannot tell them
     * apart.
     */
    private static ArrayList<String> getMetadataNames(String metadata_table) {
        if (metadata_table == null) {
            return null;
        }
        ArrayList<String> metaNames = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String querystr = null;
        try {
            // A missing data source, or one that is not an AbstractDBDataSource, throws inside
            // this try and ends in the catch block with a null result.
            AbstractDBDataSource adb = (AbstractDBDataSource) DSManager.get(DS_NAME);
            conn = adb.getConnection();
            // The table name is concatenated into the SQL because identifiers cannot be bound as
            // parameters; the import methods pass fixed table names.
            querystr = "select name from " + metadata_table + " order by name";
            st = conn.prepareStatement(querystr);
            rs = st.executeQuery();
            while (rs.next()) {
                metaNames.add(rs.getString(1));
            }
        } catch (Exception ex) {
            metaNames = null;
        } finally {
            // Result set, statement and connection are closed in reverse order of opening, each in
            // its own try, so one failure does not stop the others from closing.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception re) {
                }
            }
        }

        if ((metaNames == null) || (metaNames.size() == 0)) {
            return null;
        } else {
            return metaNames;
        }
    }

    /**
     * Call this method with input parameter true to collect the info of import result.
     * In this case, you can use method getOutputReport()
     * To retrieve the import result.
     */
    public static void setOutputReport(boolean b) {
        if (b) {
            // Enabling starts from an empty report, discarding any earlier content.
            outputReport = "";
        } else {
            outputReport = null;
        }
    }

    /**
     * Call this method before calling importMetadata() when the import result is desired. 
     * This method will clear the old import result.
     */
    public static void resetOutputReport() {
        // Clears the report only while collection is enabled; it never turns collection on.
        if (outputReport != null) {
            outputReport = "";
        }
    }

    /**
     * Call this method after calling importMetadata() to retrieve the import result.
     */
    public static String getOutputReport() {
        return outputReport;
    }
}
