/*
 * Writes map metadata (styles, themes, base maps and tile layers) from one registered data source
 * into text files, either as a delimited format or as XML. main and the exportMetadata overloads
 * pick the data source, open the output, and call the per-kind exporters. Each exporter queries
 * the whole metadata table and skips rows whose upper-cased name is missing from an optional
 * filter table. When dependencies are wanted, the exporters run in the order tile layers, maps,
 * themes, styles, and each one adds the names it refers to into the filter table of the next. The
 * data source name and table names are static fields that every exporter reads.
 */
package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JavaDBStyleStore;
import oracle.sdovis.MapTable;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.AllStyleTable;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleTable;

import org.w3c.dom.Node;

public class MMExport {
    static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Written after every value in the delimited format, so each value sits on its own line ending
     * in this character.
     */
    static String delim = "|";

    /**
     * escape() puts this text in place of every delimiter character inside free text, so a value's
     * own delimiter characters are not read as field ends.
     */
    static String ESC = "&#124;";

    /**
     * The style table name also picks the reader in the Oracle branch of the style exporters:
     * ALL_SDO_STYLES is read through AllStyleTable, any other name through StyleTable.
     */
    static String styleTable = "USER_SDO_STYLES";

    static String themeTable = "USER_SDO_THEMES";

    static String mapTable = "USER_SDO_MAPS";

    static String tileTable = "USER_SDO_CACHED_MAPS";

    /**
     * Name of the data source that every exporter looks up through DSManager; main registers it
     * under this name, while setDataSource and the exportMetadata methods overwrite it with the
     * caller's name.
     */
    static String DS_NAME = "MMExport_temp_ds";

    /**
     * Set only by main when a maps= argument is given; when non-null, export() writes just those
     * base maps and what they depend on instead of all metadata.
     */
    static String[] baseMapList = null;

    /**
     * Accepts 5 arguments (connection only), 9 (connection plus the four table names) or 6
     * (connection plus a maps= list), registers a temporary JDBC data source, writes mapmeta.dat,
     * then removes the data source.
     */
    public static void main(String[] args) throws Exception {
        // Any other argument count prints the usage text and exits with status 1 before anything
        // connects.
        if (args.length != 5 && args.length != 9 && (args.length != 6)) {
            System.out
                    .println("Usage: java MMExport <host> <sid> <port> <user> <password>\n Or \n       java MMExport <host> <sid> <port> <user> <password> <style_table> <theme_table> <map_table> <tilelayer_table>\n Or \n       java MMExport <host> <sid> <port> <user> <password> maps=basemap1,basemap2");
            System.exit(1);
        }

        // Table names are replaced before they are printed, so the printed line shows the tables
        // that will really be queried.
        if (args.length == 9) {
            styleTable = args[5];
            themeTable = args[6];
            mapTable = args[7];
            tileTable = args[8];
        }

        System.out.println("metadata tables: " + styleTable + "," + themeTable
                + "," + mapTable + "," + tileTable);

        // The first five characters of the sixth argument are dropped before splitting, so
        // "maps=WORLD,USA" gives the list ["WORLD", "USA"].
        if (args.length == 6) {
            String mapsList = args[5].substring(5);
            baseMapList = mapsList.split(",");
        }

        System.out.println("connecting to " + args[0] + "...");

        // Arguments are given on the command line as host, sid, port, but are passed here in the
        // order host, port, sid.
        DSManager.registerOracleJdbcDS(DS_NAME, args[0], args[2], args[1],
                args[3], args[4], "thin", 3);

        System.out.println("connected.");

        export(args);

        // Only reached if export returns normally; an exception from export leaves the data source
        // registered.
        DSManager.remove(DS_NAME);
    }

    /**
     * sets the data source name used for export
     * @param ds data source name
     */
    public static void setDataSource(String ds) {
        DS_NAME = ds;
    }

    /**
     * this function is called by MMExport.main(). It exports mapviewer metadata
     * (basic format) to the mapmeta.dat file.
     */
    public static void export(String[] args) throws IOException, SQLException {
        // The output name is fixed and the file is created in the working directory, replacing any
        // earlier file of that name.
        FileOutputStream fos = new FileOutputStream("mapmeta.dat");
        PrintStream os = new PrintStream(fos);

        try {
            // is it exporting a specific base map?
            if (baseMapList == null) {
                // With no base map list, every row of all four tables is exported, because each
                // filter table is null.
                exportStyles(os, null, false);
                exportThemes(os, null, null);
                exportMaps(os, null, null);
                exportTileLayers(os, null, null);
            } else {
                // A base map list sends the work through exportBaseMaps, which also collects the
                // themes and styles those maps use.
                exportBaseMaps(baseMapList, os);
            }
        } catch (SQLException ex) {
            // SQL failures are printed to stderr and then rethrown, so the completion message below
            // is not printed. The file is closed in either case.
            ex.printStackTrace(System.err);
            throw ex;
        } finally {
            os.close();
        }

        System.out.println("export of map metadata done. output is mapmeta.dat");
    }

    /**
     * Exports the selected kinds of metadata of a data source to a file.
     * 
     * @param dataSource
     *            data source name
     * @param fileName
     *            name of file for the metadata
     * @param styles
     *            flag to show the export of styles
     * @param themes
     *            flag to show the export of themes
     * @param basemaps
     *            flag to show the export of basemaps
     * @param tilelayers
     *            flag to show the export of tilelayers
     */
    public static boolean exportMetadata(String dataSource, String fileName,
            boolean styles, boolean themes, boolean basemaps,
            boolean tilelayers) throws IOException, SQLException {

        // Returns false without creating a file when either name is null or the data source is not
        // registered; an IOException from opening the file is thrown to the caller rather than
        // turned into false.
        if (dataSource == null || fileName == null) {
            return false;
        }

        if (DSManager.get(dataSource) == null) {
            return false;
        }

        // Every exporter reads DS_NAME, so the data source must be stored here before any of them
        // runs.
        DS_NAME = dataSource;

        // The sections are written in the order styles, themes, maps, tile layers, and only the
        // flagged kinds appear; a SQLException after some sections are written still leaves those
        // sections in the file but returns false.
        FileOutputStream fos = new FileOutputStream(fileName);
        PrintStream os = new PrintStream(fos);

        try {
            if (styles) {
                exportStyles(os, null, false);
            }

            if (themes) {
                exportThemes(os, null, null);
            }

            if (basemaps) {
                exportMaps(os, null, null);
            }

            if (tilelayers) {
                exportTileLayers(os, null, null);
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
            return false;
        } finally {
            os.close();
        }

        log.info("export of map metadata done. output is " + fileName);

        return true;
    }

    /**
     * Exports the named metadata objects of a data source to a file.
     * 
     * @param dataSource
     *            data source name
     * @param fileName
     *            name of file for the metadata
     * @param tilelayers
     *            array of tilelayer names to be exported
     * @param basemaps
     *            array of basemap names to be exported
     * @param themes
     *            array of theme names to be exported
     * @param styles
     *            array of style names to be exported
     * @param inclDependencies
     *            include dependent objects while exporting
     */
    public static boolean exportMetadata(String dataSource, String fileName,
            String[] tilelayers, String[] basemaps, String[] themes,
            String[] styles, boolean inclDependencies) throws IOException,
            SQLException {

        // At least one of the four name arrays must be non-null; empty arrays pass this check and
        // simply yield empty filter tables.
        if (dataSource == null
                || fileName == null
                || (styles == null && themes == null && basemaps == null && tilelayers == null)) {
            return false;
        }

        if (DSManager.get(dataSource) == null) {
            return false;
        }

        DS_NAME = dataSource;

        // Names are stored upper-cased as both key and value, because the exporters compare
        // against the upper-cased table row names; duplicate names in an array collapse into one
        // entry.
        Hashtable tiles = new Hashtable();
        if (tilelayers != null) {
            for (int i = 0; i < tilelayers.length; i++) {
                tiles.put(tilelayers[i].toUpperCase(), tilelayers[i]
                        .toUpperCase());
            }
        }

        Hashtable maps = new Hashtable();
        if (basemaps != null) {
            for (int i = 0; i < basemaps.length; i++) {
                maps.put(basemaps[i].toUpperCase(), basemaps[i].toUpperCase());
            }
        }

        Hashtable ths = new Hashtable();
        if (themes != null) {
            for (int i = 0; i < themes.length; i++) {
                ths.put(themes[i].toUpperCase(), themes[i].toUpperCase());
            }
        }

        Hashtable stys = new Hashtable();
        if (styles != null) {
            for (int i = 0; i < styles.length; i++) {
                stys.put(styles[i].toUpperCase(), styles[i].toUpperCase());
            }
        }

        FileOutputStream fos = new FileOutputStream(fileName);
        PrintStream os = new PrintStream(fos);

        try {
            // Without dependencies each exporter gets null as its second table, so it filters rows
            // but adds nothing to any other list, and an empty filter table means that kind is
            // skipped entirely.
            if (!inclDependencies) {
                if (tiles.size() > 0) {
                    exportTileLayers(os, tiles, null);
                }

                if (maps.size() > 0) {
                    exportMaps(os, maps, null);
                }

                if (ths.size() > 0) {
                    exportThemes(os, ths, null);
                }

                if (stys.size() > 0) {
                    exportStyles(os, stys, false);
                }
            } else {
                // With dependencies the order matters: tile layers add their base maps to maps,
                // maps add their themes to ths, themes add the styles in their rules to stys, and
                // styles add the styles they depend on. The size checks run after the earlier
                // steps, so naming only a tile layer can still bring in its base map, that map's
                // themes and their styles.
                if (tiles.size() > 0) {
                    exportTileLayers(os, tiles, maps);
                }

                // Base map names added by the tile layer step are now in maps, so this block runs
                // even when the caller passed no base map names.
                if (maps.size() > 0) {
                    exportMaps(os, maps, ths);
                }

                if (ths.size() > 0) {
                    exportThemes(os, ths, stys);
                }

                if (stys.size() > 0) {
                    exportStyles(os, stys, true);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
            return false;
        } finally {
            os.close();
        }

        log.info("export of map metadata done. output is " + fileName);

        return true;
    }

    /**
     * Exports the named metadata objects of a data source to XML files.
     * 
     * @param dataSource
     *            data source name
     * @param prefixName
     *            prefix of output file names
     * @param tilelayers
     *            array of tilelayer names to be exported
     * @param themes
     *            array of theme names to be exported
     * @param styles
     *            array of style names to be exported
     */
    public static boolean exportMetadataToXML(String dataSource,
            String prefixName, String[] tilelayers, String[] themes,
            String[] styles) throws IOException, SQLException {
        // Base maps are not part of the XML export; only tile layers, themes and styles can be
        // named.
        if (dataSource == null
                || prefixName == null
                || (styles == null && themes == null && tilelayers == null)) {
            return false;
        }

        if (DSManager.get(dataSource) == null) {
            return false;
        }

        DS_NAME = dataSource;

        Hashtable tiles = new Hashtable();
        if (tilelayers != null) {
            for (int i = 0; i < tilelayers.length; i++) {
                tiles.put(tilelayers[i].toUpperCase(), tilelayers[i]
                        .toUpperCase());
            }
        }

        Hashtable ths = new Hashtable();
        if (themes != null) {
            for (int i = 0; i < themes.length; i++) {
                ths.put(themes[i].toUpperCase(), themes[i].toUpperCase());
            }
        }

        Hashtable stys = new Hashtable();
        if (styles != null) {
            for (int i = 0; i < styles.length; i++) {
                stys.put(styles[i].toUpperCase(), styles[i].toUpperCase());
            }
        }

        FileOutputStream fos = null;
        PrintStream os = null;
        String fn1 = null;
        String fn2 = null;
        String fn3 = null;
        // Each kind with at least one name gets its own file named prefix plus CACHED_MAPS.xml,
        // THEMES.xml or STYLES.xml; a SQLException returns false at once, so later files are not
        // written.
        if (tiles.size() > 0) {
            try {
                fn1 = prefixName + "CACHED_MAPS.xml";
                fos = new FileOutputStream(fn1);
                os = new PrintStream(fos);
                exportTileLayersToXML(os, tiles);
            } catch (SQLException ex) {
                ex.printStackTrace(System.err);
                return false;
            } finally {
                if (fos != null) {
                    fos.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }

        if (ths.size() > 0) {
            try {
                fn2 = prefixName + "THEMES.xml";
                fos = new FileOutputStream(fn2);
                os = new PrintStream(fos);
                exportThemesToXML(os, ths);
            } catch (SQLException ex) {
                ex.printStackTrace(System.err);
                return false;
            } finally {
                if (fos != null) {
                    fos.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }

        if (stys.size() > 0) {
            try {
                fn3 = prefixName + "STYLES.xml";
                fos = new FileOutputStream(fn3);
                os = new PrintStream(fos);
                exportStylesToXML(os, stys);
            } catch (SQLException ex) {
                ex.printStackTrace(System.err);
                return false;
            } finally {
                if (fos != null) {
                    fos.close();
                }

                if (os != null) {
                    os.close();
                }
            }
        }

        // File names for kinds that had no names stay null and are logged as "null".
        log
                .info("Export of map metadata in XML format is done. Output files are : "
                        + fn1 + ", " + fn2 + ", " + fn3);

        return true;
    }

    /**
     * export styles to PrintStream, write delim ("|") after each token
     */
    public static void exportStyles(PrintStream os, Hashtable styleList,
            boolean inclStyleDependency) throws SQLException, IOException {
        log.info("exporting styles...");

        // Names of styles that the requested styles depend on; a row is exported if it is in
        // either styleList or this table.
        Hashtable styleDependencyList = new Hashtable();

        StyleCache sc = null;

        // Dependencies are only resolved when a filter list is given and inclStyleDependency is
        // true; a null list already means every style is exported.
        if (styleList != null && inclStyleDependency) {
            DataSourceI ds = DSManager.get(DS_NAME);
            if (ds != null) {
                sc = ds.getStyleCache();
                if (sc != null) {
                    Enumeration e = styleList.keys();
                    while (e.hasMoreElements()) {
                        String name = (String) e.nextElement();
                        // Each style is looked up through the data source's style cache and its
                        // model asked for the names of the styles it uses; any exception for one
                        // style is ignored so the remaining names are still resolved. Only one
                        // level is followed, since the added names are not looked up in turn.
                        try {
                            Style style = sc.getStyleStore().getStyleObject(
                                    name);
                            if (style != null) {
                                String[] depStyles = style.getModel()
                                        .getStyleDependency();
                                if (depStyles != null && depStyles.length > 0) {
                                    for (int i = 0; i < depStyles.length; i++) {
                                        styleDependencyList.put(depStyles[i]
                                                .toUpperCase(), depStyles[i]
                                                .toUpperCase());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        os.println("--------STYLES BEGIN--------");
        int n = 0;
        // Oracle data sources read styles through StyleTable or AllStyleTable; every other data
        // source type goes through JavaDBStyleStore, with the same record layout written in both
        // branches.
        if (DSManager.getDataSourceType(DS_NAME).equalsIgnoreCase("ORACLE")) {
            StyleTable st = null;
            if (styleTable.equalsIgnoreCase("ALL_SDO_STYLES")) {
                st = new AllStyleTable(DS_NAME, styleTable);
            } else {
                st = new StyleTable(DS_NAME, styleTable);
            }

            // The whole table is read and filtered in Java, so filter names must match stored
            // names ignoring case.
            st.query("select * from " + styleTable);

            try {
            while (st.next()) {
                String name = st.getName().toUpperCase();
                // Example: with styleList {C.RED} and dependency list {M.STAR}, a row named
                // "c.red" is written, a row named "L.ROAD" is skipped.
                if (styleList != null && styleList.get(name) == null
                        && styleDependencyList.get(name) == null)
                    continue;
                os.println(st.getName() + delim);
                os.println(StyleUtils.getTypeNameFromCode(st.getType()) + delim);
                os.println(escape(st.getDescription()) + delim);
                os.println(escape(st.getDefinition().toString()) + delim);

                // Each style record is five lines: name, type name, escaped description, escaped
                // definition, and the image as Base64 text or the word null.
                byte[] img = st.getImageData();

                if (img == null) {
                    os.println("null" + delim);
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    Base64OutputStream bo = new Base64OutputStream(bytes, false);

                    bo.write(img);
                    bo.flush();

                    os.println(bytes.toString() + delim);
                    bo.close();
                }

                n++;
            }
            } finally {
                st.closeQuery();
            }
        } else {
            // Same record loop as the Oracle branch, reading from the JavaDB style store instead.
            JavaDBStyleStore st = new JavaDBStyleStore(DS_NAME);

            st.query("select * from " + styleTable);

            try {
            while (st.next()) {
                String name = st.getName().toUpperCase();
                if (styleList != null && styleList.get(name) == null
                        && styleDependencyList.get(name) == null)
                    continue;
                os.println(st.getName() + delim);
                os.println(StyleUtils.getTypeNameFromCode(st.getType()) + delim);
                os.println(escape(st.getDescription()) + delim);
                os.println(escape(st.getDefinition().toString()) + delim);

                byte[] img = st.getImageData();

                if (img == null) {
                    os.println("null" + delim);
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    Base64OutputStream bo = new Base64OutputStream(bytes, false);

                    bo.write(img);
                    bo.flush();

                    os.println(bytes.toString() + delim);
                    bo.close();
                }

                n++;
            }
            } finally {
                st.closeQuery();
            }
        }

        os.println("--------STYLES END--------");
        log.info("# of Styles exported: " + n);
    }

    /**
     * Writes matching styles as one <styles> element with a <style> child per row, resolving one
     * level of style dependencies whenever a filter list is given; the XML is only written for
     * Oracle data sources, so other types produce no output and a count of 0.
     */
    public static void exportStylesToXML(PrintStream os, Hashtable styleList)
            throws SQLException, IOException {
        log.info("Exporting styles in xml format...");

        Hashtable styleDependencyList = new Hashtable();

        StyleCache sc = null;

        // Unlike exportStyles there is no flag here: a non-null styleList always pulls in the
        // styles each named style depends on, with lookup failures ignored per style.
        if (styleList != null) {
            DataSourceI ds = DSManager.get(DS_NAME);
            if (ds != null) {
                sc = ds.getStyleCache();
                if (sc != null) {
                    Enumeration e = styleList.keys();
                    while (e.hasMoreElements()) {
                        String name = (String) e.nextElement();
                        try {
                            Style style = sc.getStyleStore().getStyleObject(
                                    name);
                            if (style != null) {
                                String[] depStyles = style.getModel()
                                        .getStyleDependency();
                                if (depStyles != null && depStyles.length > 0) {
                                    for (int i = 0; i < depStyles.length; i++) {
                                        styleDependencyList.put(depStyles[i]
                                                .toUpperCase(), depStyles[i]
                                                .toUpperCase());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        int n = 0;
        // The table reader is chosen the same way as in exportStyles, by whether the configured
        // table is ALL_SDO_STYLES.
        if (DSManager.getDataSourceType(DS_NAME).equalsIgnoreCase("ORACLE")) {
            StyleTable st = null;
            if (styleTable.equalsIgnoreCase("ALL_SDO_STYLES")) {
                st = new AllStyleTable(DS_NAME, styleTable);
            } else {
                st = new StyleTable(DS_NAME, styleTable);
            }

            st.query("select * from " + styleTable);

            String tmp = null;

            os.println("<styles>");

            try {
            while (st.next()) {
                String name = st.getName().toUpperCase();
                if (styleList != null && styleList.get(name) == null
                        && styleDependencyList.get(name) == null)
                    continue;

                os.println("  <style>");

                tmp = "    <name>" + st.getName() + "</name>";
                os.println(tmp);

                tmp = "    <type>" + StyleUtils.getTypeNameFromCode(st.getType())
                        + "</type>";
                os.println(tmp);

                // Free text goes inside CDATA sections, and escapeCEND splits any "]]>" in the
                // text so it cannot end the section early; a null description becomes an empty
                // section.
                tmp = "    <description><![CDATA["
                        + escapeCEND(st.getDescription())
                        + "]]></description>";
                os.println(tmp);

                tmp = "    <definition><![CDATA["
                        + escapeCEND(st.getDefinition().toString())
                        + "]]></definition>";
                os.println(tmp);

                // The image is Base64 text inside CDATA; a style without image data still gets an
                // <image> element with an empty section.
                tmp = "    <image><![CDATA[";
                byte[] img = st.getImageData();
                if (img != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    Base64OutputStream bo = new Base64OutputStream(bytes, false);

                    bo.write(img);
                    bo.flush();

                    bo.close();

                    bytes.size();
                    String strImg = escapeCEND(bytes.toString());

                    tmp += strImg;
                }
                tmp += "]]></image>";
                os.println(tmp);

                tmp = "    <geometry></geometry>";
                os.println(tmp);

                tmp = "  </style>";
                os.println(tmp);

                n++;
            }
            } finally {
                st.closeQuery();
            }

            tmp = "</styles>";
            os.println(tmp);
        }

        log.info("# of Styles exported: " + n);
    }

    /**
     * export themes to PrintStream, write delim ("|") after each token
     */
    public static void exportThemes(PrintStream os, Hashtable themeList,
            Hashtable styleList) throws SQLException {
        log.info("exporting themes...\n");
        os.println("--------THEMES BEGIN--------");

        // Each theme record is five lines: name, escaped description, base table, spatial column,
        // and escaped styling rules.
        ThemeTable tt = new ThemeTable(DS_NAME, themeTable);

        tt.query("select * from " + themeTable);

        int n = 0;
        try {
        while (tt.next()) {
            String name = tt.getName().toUpperCase();
            // A null themeList exports every theme; otherwise only themes whose upper-cased name
            // is in the list.
            if (themeList != null && themeList.get(name) == null)
                continue;

            os.println(tt.getName() + delim);
            os.println(escape(tt.getDescription()) + delim);
            os.println(tt.getBaseTable() + delim);
            os.println(tt.getSpatialColumn() + delim);
            os.println(escape(tt.getStylingRules()) + delim);

            // Style names are only collected when both a theme filter and a style list are given,
            // so a full export never gathers style names.
            if (themeList != null && styleList != null)
                populateStyleList(tt.getStylingRules(), styleList);

            n++;
        }
        } finally {
            tt.closeQuery();
        }

        os.println("--------THEMES END--------");
        log.info("# of Themes exported: " + n);
    }

    /**
     * Writes the matching themes as a <themes> element with one <theme> child each; a null
     * themeList writes every theme.
     */
    public static void exportThemesToXML(PrintStream os, Hashtable themeList)
            throws SQLException {
        log.info("Exporting themes in xml format...\n");

        os.println("<themes>");

        ThemeTable tt = new ThemeTable(DS_NAME, themeTable);

        tt.query("select * from " + themeTable);

        int n = 0;

        String tmp = null;
        try {
        while (tt.next()) {
            String name = tt.getName().toUpperCase();
            if (themeList != null && themeList.get(name) == null)
                continue;

            os.println("  <theme>");

            tmp = "    <name>" + tt.getName() + "</name>";
            os.println(tmp);

            tmp = "    <description><![CDATA["
                    + escapeCEND(tt.getDescription()) + "]]></description>";
            os.println(tmp);

            tmp = "    <base_table>" + tt.getBaseTable() + "</base_table>";
            os.println(tmp);

            tmp = "    <geometry_column>" + tt.getSpatialColumn()
                    + "</geometry_column>";
            os.println(tmp);

            tmp = "    <styling_rules><![CDATA["
                    + escapeCEND(tt.getStylingRules()) + "]]></styling_rules>";
            os.println(tmp);

            n++;
            tmp = "  </theme>";
            os.println(tmp);

        }
        } finally {
            tt.closeQuery();
        }

        tmp = "</themes>";
        os.println(tmp);

        log.info("# of Themes exported: " + n);
    }

    /**
     * export base maps to PrintStream, write delim ("|") after each token
     */
    public static void exportMaps(PrintStream os, Hashtable mapList,
            Hashtable themeList) throws SQLException {
        log.info("exporting base maps...");

        os.println("--------MAPS BEGIN--------");
        MapTable mt = new MapTable(DS_NAME, mapTable);

        mt.query("select * from " + mapTable);

        int n = 0;

        try {
        while (mt.next()) {
            String name = mt.getName().toUpperCase();
            if (mapList != null && mapList.get(name) == null)
                continue;

            os.println(mt.getName() + delim);
            // Map records are three lines: name, description and map definition, and unlike the
            // other sections these values are written without escape().
            os.println(mt.getDescription() + delim);
            os.println(mt.getMapDefinition() + delim);

            // The theme names inside the map definition are added to themeList only for a filtered
            // export that also asked for dependencies.
            if (mapList != null && themeList != null)
                populateThemeList(mt.getMapDefinition(), themeList);

            n++;
        }
        } finally {
            mt.closeQuery();
        }
        os.println("--------MAPS END--------");

        log.info("# of Base maps exported: " + n);
    }

    /**
     * export tile layers to PrintStream, write delim ("|") after each token
     */
    public static void exportTileLayers(PrintStream os, Hashtable tilelayerList,
            Hashtable mapList) throws SQLException, IOException {
        log.info("exporting tile layers...");
        os.println("--------TILELAYERS BEGIN--------");
        TileLayerTable st = new TileLayerTable(DS_NAME, tileTable);

        st.query("select * from " + tileTable);

        int n = 0;

        try {
        while (st.next()) {
            String name = st.getName().toUpperCase();
            if (tilelayerList != null && tilelayerList.get(name) == null)
                continue;

            os.println(st.getName() + delim);
            os.println(escape(st.getDescription()) + delim);
            os.println(st.getTilesTable() + delim);
            // Each tile layer record is eight lines: name, escaped description, tiles table,
            // online flag, internal flag, escaped definition, base map name, and map adapter as
            // Base64 text or the word null.
            os.println(st.isOnline() + delim);
            os.println(st.isInternal() + delim);
            os.println(escape(st.getDefinition().toString()) + delim);
            os.println(st.getBaseMap() + delim);

            // The map adapter bytes are Base64-encoded so they fit on one delimited line.
            byte[] madpt = st.getMapAdapter();

            if (madpt == null) {
                os.println("null" + delim);
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                Base64OutputStream bo = new Base64OutputStream(bytes, false);

                bo.write(madpt);
                bo.flush();

                os.println(bytes.toString() + delim);
                bo.close();
            }

            // For a filtered export with a map list, the tile layer's base map name is added so
            // exportMaps writes that map too; layers with a null base map add nothing.
            if (tilelayerList != null && mapList != null
                    && st.getBaseMap() != null)
                mapList.put(st.getBaseMap().toUpperCase(), st.getBaseMap()
                        .toUpperCase());

            n++;
        }
        } finally {
            st.closeQuery();
        }

        os.println("--------TILELAYERS END--------");
        log.info("# of tile layers exported: " + n);
    }

    /**
     * Writes the matching tile layers as a <tilelayer> element each inside <tilelayers>, with free
     * text and the Base64 map adapter in CDATA sections.
     */
    public static void exportTileLayersToXML(PrintStream os,
            Hashtable tilelayerList) throws SQLException, IOException {
        log.info("Exporting tile layers in xml format...");
        os.println("<tilelayers>");
        TileLayerTable st = new TileLayerTable(DS_NAME, tileTable);

        st.query("select * from " + tileTable);

        int n = 0;

        try {
        while (st.next()) {
            String name = st.getName().toUpperCase();
            if (tilelayerList != null && tilelayerList.get(name) == null)
                continue;

            os.println("  <tilelayer>");

            String tmp = null;

            tmp = "    <name>" + st.getName() + "</name>";
            os.println(tmp);

            tmp = "    <description><![CDATA["
                    + escapeCEND(st.getDescription()) + "]]></description>";
            os.println(tmp);

            tmp = "    <tiles_table>" + escapeCEND(st.getTilesTable())
                    + "</tiles_table>";
            os.println(tmp);

            tmp = "    <is_online>" + st.isOnline() + "</is_online>";
            os.println(tmp);

            tmp = "    <is_internal>" + st.isInternal() + "</is_internal>";
            os.println(tmp);

            tmp = "    <definition><![CDATA["
                    + escapeCEND(st.getDefinition().toString()) + "]]></definition>";
            os.println(tmp);

            tmp = "    <base_map>" + st.getBaseMap() + "</base_map>";
            os.println(tmp);

            tmp = "    <map_adapter><![CDATA[";
            byte[] madpt = st.getMapAdapter();

            if (madpt != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                Base64OutputStream bo = new Base64OutputStream(bytes, false);

                bo.write(madpt);
                bo.flush();

                tmp += escapeCEND(bytes.toString());

                bo.close();
            }

            tmp += "]]></map_adapter>";
            os.println(tmp);

            tmp = "  </tilelayer>";
            os.println(tmp);

            n++;
        }
        } finally {
            st.closeQuery();
        }
        os.println("</tilelayers>");

        log.info("# of tile layers exported: " + n);
    }

    /**
     * Null stays null, so a missing value is written as the text null. Example: "roads|rivers"
     * becomes "roads" + ESC + "rivers".
     */
    public static String escape(String str) {
        if (str == null)
            return null;

        return (str.replaceAll("\\|", ESC));
    }

    /**
     * Splits each "]]>" across two CDATA sections so the text can be placed inside one; null
     * becomes the empty string. Example: "a]]>b" becomes "a]]]]><![CDATA[>b".
     */
    public static String escapeCEND(String str) {
        if (str == null)
            return "";
        return (str.replaceAll("]]>", "]]]]><![CDATA[>"));
    }

    /** * start of code for export specific maps ** */

    /**
     * Exports the selected base maps together with their dependent themes and
     * styles to the given PrintStream.
     */
    public static void exportBaseMaps(String[] baseMapNames, PrintStream myOs)
            throws SQLException, IOException {
        // Maps, themes and styles are written into separate in-memory buffers first, so the final
        // output can put styles before themes before maps even though maps must be read first to
        // learn which themes and styles are needed.
        ByteArrayOutputStream baosStyles = new ByteArrayOutputStream(16000);
        ByteArrayOutputStream baosThemes = new ByteArrayOutputStream(16000);
        ByteArrayOutputStream baosMaps = new ByteArrayOutputStream(4000);
        PrintStream mapOs = new PrintStream(baosMaps);
        PrintStream styleOs = new PrintStream(baosStyles);
        PrintStream themeOs = new PrintStream(baosThemes);

        log.info("Exporting selected base maps: " + baseMapNames.length);

        mapOs.println("--------MAPS BEGIN--------");
        MapTable mt = new MapTable(DS_NAME, mapTable);

        mt.query("select * from " + mapTable);

        int n = 0;

        // Filled from the selected maps' definitions and then from those themes' styling rules, in
        // that order.
        Hashtable themeList = new Hashtable(37);
        Hashtable styleList = new Hashtable(37);

        try {
        while (mt.next()) {
            String name = mt.getName();

            boolean matched = false;
            // A map is selected when its name equals any requested name ignoring case; names that
            // match no row are silently ignored.
            for (int i = 0; i < baseMapNames.length; i++) {
                if (baseMapNames[i].equalsIgnoreCase(name)) {
                    matched = true;
                    break;
                }
            }

            if (!matched)
                continue;

            log.info("exporting base map '" + name + "' ...");

            mapOs.println(mt.getName() + delim);
            mapOs.println(mt.getDescription() + delim);
            mapOs.println(mt.getMapDefinition() + delim);

            populateThemeList(mt.getMapDefinition(), themeList);

            n++;
        }
        } finally {
            mt.closeQuery();
        }

        mapOs.println("--------MAPS END--------");

        // Because both lists are non-null, exportThemes writes only the collected themes and adds
        // the styles their rules name to styleList.
        exportThemes(themeOs, themeList, styleList);

        // Runs after the theme step so styleList is complete; true makes it also export the styles
        // those styles depend on.
        exportStyles(styleOs, styleList, true);

        mapOs.flush();
        themeOs.flush();
        styleOs.flush();

        baosMaps.close();
        baosThemes.close();
        baosStyles.close();

        // Each buffer already holds its own BEGIN and END lines, and is copied out in the order
        // styles, themes, maps.
        myOs.println(baosStyles.toString());
        myOs.println(baosThemes.toString());
        myOs.println(baosMaps.toString());
    }

    /**
     * populate theme list per given base map definition
     * 
     * assumes map def is non-null
     */
    protected static void populateThemeList(String mapDef, Hashtable themeList) {
        log.info("Map definition is:\n" + mapDef);

        // The definition is parsed as XML; if parsing fails an error is printed and themeList is
        // left unchanged.
        XMLDOMParser parser = new XMLDOMParser();

        boolean res = parser.parse(mapDef);

        if (!res) {
            System.err
                    .println("Error: cannot parse base map definition!");
            return;
        }

        parser.getDocument();

        // Every <theme> child of the map_definition element contributes its name attribute,
        // upper-cased, as both key and value; repeated themes collapse into one entry.
        Node root = parser.getElementNode("map_definition");

        ArrayList themes = XMLDOMParser.getSubElements(root, "theme");

        if (themes == null || themes.size() == 0)
            return;

        int i = 0;
        Node theme;
        for (i = 0; i < themes.size(); i++) {
            theme = (Node) themes.get(i);
            // Assumes every <theme> element carries a name attribute; the name is read as given
            // and then upper-cased.
            String tName = XMLDOMParser.getAttribute(theme, "name");
            themeList.put(tName.toUpperCase(), tName.toUpperCase());
        }

        log.info("" + i + " themes added to list for export.");
    }

    /**
     * populate style list per given theme definition
     * 
     * assumes theme def is non-null
     */
    protected static void populateStyleList(String themeDef, Hashtable styleList) {
        log.info("Theme definition is:\n" + themeDef);

        int idx = 0;
        int idx2 = 0;

        int i = 0;

        // The whole definition is upper-cased first, so attribute and tag searches and the
        // collected names are all case-insensitive.
        themeDef = themeDef.toUpperCase();

        // in case of composite/binding style, these must be exported
        for (idx = themeDef.indexOf("STYLE=\""); idx > 0; idx = themeDef
                .indexOf("STYLE=\"")) {
            // Each pass finds the next text ending in STYLE=" and reads up to the following quote,
            // so it matches any attribute whose name ends in STYLE. The text is then cut after
            // that quote so the next search moves forward.
            idx2 = themeDef.indexOf("\"", idx + 8);

            // "STYLE=\"" is seven characters, so the name starts at idx + 7. Example: in <FEATURES
            // STYLE="C.RED"> the name read is C.RED.
            String style = themeDef.substring(idx + 7, idx2);

            // Names containing a colon are not added, so only plain style names end up in the
            // export list.
            if (style != null && style.length() > 0 && style.indexOf(":") < 0) {
                styleList.put(style.toUpperCase(), style.toUpperCase());
                i++;
            }

            // trim to start from the position beyond the parsed element
            themeDef = themeDef.substring(idx2 + 1);
        }

        // check hierarchical styles
        idx = themeDef.indexOf("<RENDERING");
        // Rendering rules may name styles in <STYLE NAME="..."> and <SUBSTYLE NAME="...">
        // elements, which the attribute search above does not catch.
        if (idx > 0) {
            // Saved so the substyle search can start again from the same text after the style
            // search has cut it down.
            String renderDef = themeDef;
            // BEGIN <STYLE >
            for (idx = themeDef.indexOf("<STYLE NAME=\""); idx > 0; idx = themeDef
                    .indexOf("<STYLE NAME=\"")) {
                // "<STYLE NAME=\"" is thirteen characters, so the name starts at idx + 13, and the
                // closing quote is searched from the character after that.
                idx2 = themeDef.indexOf("\"", idx + 14);

                String style = themeDef.substring(idx + 13, idx2);

                if (style != null && style.length() > 0
                        && style.indexOf(":") < 0) {
                    styleList.put(style.toUpperCase(), style.toUpperCase());
                    i++;
                }

                // trim to start from the position beyond the parsed element
                themeDef = themeDef.substring(idx2 + 1);
            }
            // END <STYLE >

            // BEGIN <SUBSTYLE >
            themeDef = renderDef;
            for (idx = themeDef.indexOf("<SUBSTYLE NAME=\""); idx > 0; idx = themeDef
                    .indexOf("<SUBSTYLE NAME=\"")) {
                // "<SUBSTYLE NAME=\"" is sixteen characters long, so the name starts at idx + 16.
                // The closing quote is searched for from idx + 17. This loop sees the same text
                // that the <STYLE NAME= loop above started from.
                idx2 = themeDef.indexOf("\"", idx + 17);

                String style = themeDef.substring(idx + 16, idx2);

                if (style != null && style.length() > 0
                        && style.indexOf(":") < 0) {
                    styleList.put(style.toUpperCase(), style.toUpperCase());
                    i++;
                }

                // trim to start from the position beyond the parsed element
                themeDef = themeDef.substring(idx2 + 1);
            }
            // END <SUBSTYLE >
        }

        // The count includes names that were already in styleList, so it can exceed the number of
        // new entries.
        log.info("" + i + " styles added to list for export.");
    }
}
