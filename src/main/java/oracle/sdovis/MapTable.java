/*
 * Stores basemap definitions as table rows of name, description and XML definition text, and turns
 * a stored definition into a BaseMap or BaseMap2. The instance fields hold one basemap at a time:
 * the setters or updateLocalData fill them, insert and delete write from them, and
 * loadBasemapDefinition parses them after querying a row. insert runs the removal of the replaced
 * row and the new row in one transaction on a fresh connection with auto-commit off, restoring the
 * old auto-commit mode afterwards. The static helpers turn parsed XML elements into zoom levels,
 * theme decorators and a custom-tag table, using defaults for missing or malformed attributes.
 * Names are upper-cased on insert, delete and load, so lookups ignore case.
 */
package oracle.sdovis;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the map table which is used
 * to access stored basemap definitions in the database.
 */
public class MapTable extends DBTable implements BasemapStore {

    /**
     * Receives the warning when the locked re-select in insert finds no row, the parse failure in
     * loadBasemapDefinition, and the errors caught in getBasemapNames.
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * getBasemapNames always lists from this fixed table, whatever table name was passed to the
     * constructor.
     */
    public static final String DEF_TABLE_NAME = "USER_SDO_MAPS";

    /**
     * Current basemap's name, description and definition text; insert and delete read them, and
     * loadBasemapDefinition builds its result from them after the query.
     */
    String mName;
    String mDescription;
    StringBuffer mDefinition;

    /**
     * Creates the MapTable instance for the given data source and table name.
     */
    public MapTable(String dataSrc, String tableName) {
        // The table name is concatenated into the SQL text of every statement this class prepares;
        // it is never bound as a parameter.
        super(dataSrc, tableName);
    }

    /**
     * Returns the name of this basemap.
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name of this basemap.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Sets the desription of this basemap.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns the desription of this basemap.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the definition of this basemap.
     */
    public String getMapDefinition() {
        // Null until a definition is set or read, and again after delete.
        return mDefinition == null ? null : mDefinition.toString();
    }

    /**
     * Sets the definition of this basemap.
     */
    public void setMapDefinition(String definition) {
        // The definition must not be null, since the StringBuffer constructor throws
        // NullPointerException on a null String.
        mDefinition = new StringBuffer(definition);
    }

    /**
     * Updates the definition of current basemap in database.
     *
     * @exception SQLException if an error occured.
     */
    @Override
    public int update() throws SQLException {
        // insert() deletes the old row in the transaction that writes the new one, so a failed
        // insert leaves the old row in place. The fields are kept.
        return replace();
    }

    /**
     * Inserts the basemap definition into database.
     *
     * @exception SQLException if an error occured.
     */
    @Override
    public int insert() throws SQLException {
        //open a connection
        mConnection = DSUtil.getDBConnection(mDataSource, null);
        // The caller's auto-commit mode is saved here so that every finally block below can put it
        // back before closing.
        boolean autoCommit = mConnection.getAutoCommit();
        mConnection.setAutoCommit(false);

        // The prepared statement's SQL depends on mDBtypename, so its parameter count differs
        // between the two branches below.
        initInsertStatement();

        // Parameters are positional, so the table's columns must be in the order name,
        // description, definition; storing the name upper case lets delete and load, which also
        // upper-case, find it.
        mInsertStatement.setString(1, mName.toUpperCase());
        mInsertStatement.setString(2, mDescription);

        try {
            // The replaced row is removed inside the same uncommitted transaction; if that fails,
            // nothing has been inserted yet, so the connection is rolled back, closed and the
            // error rethrown.
            deleteReplacedRow(mName);
        } catch (SQLException e) {
            rollbackAndClose(autoCommit);
            throw e;
        }

        int res;

        // Only a non-null type name other than ORACLE (compared ignoring case) takes this branch;
        // a null type name falls through to the empty_clob path.
        if (mDBtypename != null && (!mDBtypename.equalsIgnoreCase("ORACLE"))) {
            //use JDBC 4 method
            String definition = null;
            if (mDefinition != null)
                definition = mDefinition.toString();

            if (definition == null) {
                // The cast picks the setClob(int, Clob) overload, so a missing definition is
                // stored as SQL NULL.
                mInsertStatement.setClob(3, (Clob) null);
            } else {
                //convert string to character stream; its length is the character count
                mInsertStatement.setCharacterStream(3, new StringReader(definition), definition.length());
            }

            //execute the statement
            try {
                // Commit runs only after executeUpdate succeeds, so a failed insert is rolled back
                // together with the earlier removal.
                res = mInsertStatement.executeUpdate();
                mConnection.commit();
            } catch (SQLException e) {
                mConnection.rollback();
                throw e;
            } finally {
                //close all
                mConnection.setAutoCommit(autoCommit);
                // close runs in the finally block, so the connection is released whether the
                // commit or the rollback happened.
                close();
            }
        } else {
            PreparedStatement stmt = null;
            try {
                //execute the statement; the row keeps its empty CLOB until the definition is
                //written below, and both are committed together
                res = mInsertStatement.executeUpdate();

                //get the CLOB so we can write on it
                stmt =
                        mConnection.prepareStatement("SELECT * FROM " + mTableName +
                                " WHERE name=? FOR UPDATE");
                // Binding the same upper-cased name makes the locked re-select target the row just
                // inserted with its empty CLOB.
                stmt.setString(1, mName.toUpperCase());
                mResultSet = stmt.executeQuery();
                if (!mResultSet.next()) {
                    log.warning("Unable to select " + mName.toUpperCase() +
                            " from table " + mTableName +
                            " for update definition.");
                }
                // This locator comes from the row locked by FOR UPDATE, and the definition text is
                // written into it before the commit.
                Clob mCLOBDef = mResultSet.getClob("DEFINITION");
                try {
                    //put contents to the lob column in the table
                    if (mDefinition != null)
                        Util.putClobContents(mCLOBDef,
                                mDefinition.toString());
                    // This commit makes the row and its CLOB contents permanent. On IOException the
                    // error is thrown and the row is rolled back.
                    mConnection.commit();
                } catch (IOException e) {
                    // Wrapping the IOException as a SQLException sends it to the outer catch,
                    // which rolls back the row.
                    throw new SQLException(e.getMessage(), e);
                }
            } catch (SQLException e) {
                // Rolls back all work done on this connection since auto-commit was turned off,
                // including the insert and the earlier removal.
                mConnection.rollback();
                throw e;
            } finally {
                try {
                    // Errors while closing the re-select are ignored so they neither replace the
                    // original exception nor change the returned count.
                    if (stmt != null)
                        stmt.close();
                } catch (Exception ex) {
                }
                //close all
                mConnection.setAutoCommit(autoCommit);
                close();
            }
        }
        // The row count comes from the insert statement alone, not from the removal or the CLOB
        // write.
        return res;
    }

    /**
     * Removes the basemap definition from database.
     *
     * @exception SQLException if an error occured.
     */
    @Override
    public int delete() throws SQLException {
        //raise the connection
        mConnection = DSUtil.getDBConnection(mDataSource, null);
        // As in insert, the old auto-commit mode is restored in the finally block after the
        // commit.
        boolean autoCommit = mConnection.getAutoCommit();
        mConnection.setAutoCommit(false);

        int res;
        try {
            initDeleteStatement();

            // Upper-casing matches the form in which insert stores names.
            mDeleteStatement.
                    setString(1, mName.toUpperCase());
            res = mDeleteStatement.executeUpdate();

            mConnection.commit();
        } finally {
            mConnection.setAutoCommit(autoCommit);

            close();
        }
        // The deleted row's name and definition are cleared.
        mName = null;
        mDefinition = null;
        return res;
    }

    /**
     * Reads the row whose name matches mapName ignoring case and parses its definition into a
     * basemap. Returns null when no row matches, on a SQLException, when the definition is null or
     * fails to parse, or when there is no map_definition element. A type 2 definition without zoom
     * levels throws the RuntimeException from parseType2 to the caller.
     */
    @Override
    public BaseMap loadBasemapDefinition(String mapName) {
        PreparedStatement pmst = null;
        try {
            DBDataSource ds =
                    (DBDataSource) DSManager.get(mDataSource);
            // Unlike insert and delete, the connection comes from the data source object
            // registered in DSManager, not from DSUtil.
            mConnection = ds.getConnection();

            String query = "select * from " + mTableName + " where name=?";

            pmst = mConnection.prepareStatement(query);
            pmst.setString(1, mapName.toUpperCase());
            // The name is upper-cased to match stored names, so "world" finds the row stored as
            // "WORLD".
            query(pmst);

            // No matching row returns null; the finally block still closes the statement and the
            // query.
            if (!next()) {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (pmst != null) {
                try {
                    pmst.close();
                } catch (Exception ee1) {
                }
            }
            try {
                // After closeQuery the result set is no longer used; everything below works from
                // mName, mDescription and mDefinition.
                closeQuery();
            } catch (SQLException ee2) {
            }
        }


        BaseMap map = null;
        XMLDOMParser parser = new XMLDOMParser();
        // A row whose DEFINITION column is null, or whose CLOB could not be read in
        // updateLocalData, yields no basemap.
        if (mDefinition == null) {
            return null;
        }
        if (!parser.parse(mDefinition.toString())) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01013"));
            return null;
        }
        Document doc = parser.getDocument();
        if (doc == null) {
            return null;
        }

        // The root element must be map_definition; its attributes supply the type, theme order
        // flag and initial center.
        Node root = parser.getElementNode("map_definition");
        if (root == null) {
            return null;
        }

        String type = XMLDOMParser.getAttribute(root, "type");

        // Only the exact string "2" selects the zoom-level form; a missing or other type value
        // yields a plain BaseMap with one theme list.
        if (type != null && "2".equals(type)) {
            map = new BaseMap2();
            parseType2(parser, (BaseMap2) map);
        } else {
            map = new BaseMap();

            //keepthemeorder
            String order =
                    XMLDOMParser.getAttribute(root, "keepthemesorder");
            // Surrounding spaces and case are ignored, so " TRUE " turns the flag on; any other
            // value leaves it unset.
            if (order != null && order.trim().equalsIgnoreCase("true")) {
                map.setKeepThemesOrder(true);
            }
            //theme_names
            NodeList nl = parser.getElementNodes("theme");
            // One descriptor per theme element, in document order, each with its name and
            // decorator attributes.
            BaseMap.PredefinedThemeDesc defs[] =
                    new BaseMap.PredefinedThemeDesc[nl.getLength()];
            for (int i = 0; i < nl.getLength(); i++) {
                Node theme = nl.item(i);
                BaseMap.PredefinedThemeDesc td = new BaseMap.PredefinedThemeDesc();
                td.name = XMLDOMParser.getAttribute(theme, "name");
                td.mods = extractThemeModifiers(parser, theme);
                defs[i] = td;
            }
            map.setThemes(defs);
        }

        // Custom tags are read for both basemap types, after the type-specific parsing.
        map.setCustomTags(parseCustomTags(parser));

        //map name
        map.setName(mName);

        //map description
        map.setDescription(mDescription);

        //initx
        try {
            // A missing initx makes getAttribute return null and parseDouble throw, which is
            // caught, as is text like "abc"; both give 0.0.
            map.setInitX(Double.parseDouble(XMLDOMParser.getAttribute(root,
                    "initx")));
        } catch (Exception e) {
            map.setInitX(0.0);
        }

        //inity
        try {
            map.setInitY(Double.parseDouble(XMLDOMParser.getAttribute(root,
                    "inity")));
        } catch (Exception e) {
            map.setInitY(0.0);
        }

        // The parser is closed only on this path; the early returns above leave it as is.
        parser.close();

        return map;
    }


    /**
     * Builds the zoom levels of a type 2 basemap from its zoom_level elements, each with its own
     * theme list, and sets the basemap's overall theme list to every distinct theme name in
     * first-seen order. Throws a RuntimeException when there is no zoom_level element.
     */
    public static void parseType2(XMLDOMParser parser, BaseMap2 map) {
        //zoom levels
        NodeList nl = parser.getElementNodes("zoom_level");
        if (nl == null || nl.getLength() == 0) {
            // This exception is unchecked and is not caught by loadBasemapDefinition.
            throw new RuntimeException("invalid type 2 basemap definition.");
        }
        Vector levels = new Vector();
        Vector allThemes = new Vector();
        // Used only as a set of upper-cased theme names; the stored value "v" is never read.
        Hashtable themeNames = new Hashtable(57);

        for (int i = 0; i < nl.getLength(); i++) {
            Node level = nl.item(i);
            BaseMap2.ZoomLevel zLevel = new BaseMap2.ZoomLevel();
            try {
                // A missing or non-integer id falls back to the element's position, so the third
                // zoom_level without an id gets id 2.
                zLevel.id = Integer.parseInt(XMLDOMParser.getAttribute(level, "id"));
            } catch (Exception e) {
                zLevel.id = i;
            }

            try {
                zLevel.srid = Integer.parseInt(XMLDOMParser.getAttribute(level, "srid"));
            } catch (Exception e) {
                zLevel.srid = 0;
            }

            try {
                zLevel.scale = Double.parseDouble(XMLDOMParser.getAttribute(level, "scale"));
            } catch (Exception e) {
                zLevel.scale = 0;
            }

            // Only the theme sub-elements of this zoom level are used, so each level keeps its own
            // list.
            ArrayList themes = XMLDOMParser.getSubElements(level, "theme");
            BaseMap.PredefinedThemeDesc defs[] =
                    new BaseMap.PredefinedThemeDesc[themes.size()];

            for (int k = 0; k < themes.size(); k++) {
                Node theme = (Node) themes.get(k);
                BaseMap.PredefinedThemeDesc td = new BaseMap.PredefinedThemeDesc();
                td.name = XMLDOMParser.getAttribute(theme, "name");
                td.mods = extractThemeModifiers(parser, theme);
                //reset the scale ranges of the theme modifiers
                td.mods.minScale = Double.POSITIVE_INFINITY;
                td.mods.maxScale = Double.NEGATIVE_INFINITY;
                td.mods.minLabelScale = Double.POSITIVE_INFINITY;
                td.mods.maxLabelScale = Double.NEGATIVE_INFINITY;
                defs[k] = td;
                // put returns null only for a name not seen before, ignoring case; levels with
                // themes A,B and b,C give the overall list A,B,C, keeping the first descriptor for
                // B.
                Object o = themeNames.put(td.name.toUpperCase(), "v");
                if (o == null) {
                    allThemes.add(td);
                }
            }
            zLevel.themes = defs;
            levels.add(zLevel);
        }
        // The array sized by the element count matches the vector exactly, because each loop pass
        // adds one level.
        map.setZoomLevels((BaseMap2.ZoomLevel[])
                levels.toArray(new BaseMap2.ZoomLevel[nl.getLength()]));
        map.setThemes((BaseMap.PredefinedThemeDesc[])
                allThemes.toArray(new BaseMap.PredefinedThemeDesc[allThemes.size()]));
    }

    /**
     * Builds a ThemeDecorator from a theme element's attributes, one attribute at a time. Missing,
     * blank or malformed values either leave the decorator's own default or set an explicit
     * fallback, such as fetch size 100, minimum pixels 0, timeout 0, opacity 1.0 and tile resizing
     * option "unbiased".
     */
    public static ThemeDecorator extractThemeModifiers(XMLDOMParser parser, Node theme) {
        ThemeDecorator td = new ThemeDecorator();

        //min_scale, mx_scale, label_min_scale, label_max_scale, scale_mode, info_columns,
        //label_always_on, fast_unpickle
        //min_scale
        String sc = XMLDOMParser.getAttribute(theme, "min_scale");
        // An empty or non-numeric value is skipped, so the decorator keeps whatever minimum scale
        // it starts with.
        if (sc != null && sc.length() > 0) {
            try {
                td.setMinScale(Double.parseDouble(sc));
            } catch (Exception e) {
            }
        }

        //max_scale
        sc = XMLDOMParser.getAttribute(theme, "max_scale");
        if (sc != null && sc.length() > 0) {
            try {
                td.setMaxScale(Double.parseDouble(sc));
            } catch (Exception e) {
            }
        }

        //label_min_scale
        sc = XMLDOMParser.getAttribute(theme, "label_min_scale");
        if (sc != null && sc.length() > 0) {
            try {
                td.setLabelMinScale(Double.parseDouble(sc));
            } catch (Exception e) {
            }
        }

        //label_max_scale
        sc = XMLDOMParser.getAttribute(theme, "label_max_scale");
        if (sc != null && sc.length() > 0) {
            try {
                td.setLabelMaxScale(Double.parseDouble(sc));
            } catch (Exception e) {
            }
        }

        //scale_mode
        sc = XMLDOMParser.getAttribute(theme, "scale_mode");
        // Only RATIO, ignoring case and surrounding spaces, changes the scale type; any other
        // value leaves the default.
        if (sc != null && sc.trim().length() > 0 && sc.trim().equalsIgnoreCase("RATIO")) {
            td.setScaleType("RATIO");
        }

        //info_columns
        sc = XMLDOMParser.getAttribute(theme, "info_columns");
        if (sc != null && sc.length() > 0) {
            // Each piece of the split is trimmed, so "NAME, ID" gives the columns NAME and ID.
            ArrayList al = Util.splitBy(sc, ",\n");
            if (al.size() > 0) {
                String[] infoCols = new String[al.size()];
                for (int ki = 0; ki < al.size(); ki++) {
                    infoCols[ki] = ((String) al.get(ki)).trim();
                }
                td.setInfoColumns(infoCols);
            }
        }

        //label_always_on
        sc = XMLDOMParser.getAttribute(theme, "label_always_on");
        // Only TRUE, ignoring case, sets this; any other value leaves the default untouched.
        if (sc != null && sc.equalsIgnoreCase("TRUE")) {
            td.setLabelAlwaysOn(true);
        }

        //fast_unpickle
        sc = XMLDOMParser.getAttribute(theme, "fast_unpickle");
        // Three cases: TRUE sets true, FALSE sets false, and a missing or other value leaves the
        // decorator's default.
        if (sc != null && sc.equalsIgnoreCase("TRUE")) {
            td.setFastUnpickle(true);
        } else if (sc != null && sc.equalsIgnoreCase("FALSE")) {
            td.setFastUnpickle(false);
        }

        //upside_down_labels
        sc = XMLDOMParser.getAttribute(theme, "upside_down_labels");
        if (sc != null && sc.equalsIgnoreCase("TRUE")) {
            td.upsideDownLabels = true;
        }

        // min_dist
        sc = XMLDOMParser.getAttribute(theme, "min_dist");
        // There is no length check here; an empty value makes parseDouble throw, which is caught
        // and skipped.
        if (sc != null) {
            try {
                td.setMinDistBetweenPoints(Double.parseDouble(sc));
            } catch (Exception e) {
            }
        }

        //workspace name
        sc = XMLDOMParser.getAttribute(theme, "workspace_name");
        if (sc != null && sc.length() > 0)
            td.setWorkspaceName(sc);

        //workspace savepoint
        sc = XMLDOMParser.getAttribute(theme, "workspace_savepoint");
        // The attribute is also accepted under the spelling workspace_savedpoint when
        // workspace_savepoint is missing or empty.
        if (sc == null || sc.length() == 0)
            sc = XMLDOMParser.getAttribute(theme, "workspace_savedpoint");
        if (sc != null && sc.length() > 0)
            td.setWorkspaceSavedPoint(sc);

        //workspace date
        sc = XMLDOMParser.getAttribute(theme, "workspace_date");
        if (sc != null && sc.length() > 0)
            td.setWorkspaceDate(sc);

        //workspace date format
        sc = XMLDOMParser.getAttribute(theme, "workspace_date_format");
        if (sc != null && sc.length() > 0)
            td.setWorkspaceDateFormat(sc);

        //workspace date nls param
        sc = XMLDOMParser.getAttribute(theme, "workspace_date_nlsparam");
        if (sc != null && sc.length() > 0)
            td.setWorkspaceDateNlsParam(sc);

        //workspace date timestamp
        sc = XMLDOMParser.getAttribute(theme, "workspace_date_tswtz");
        // Only the value true, ignoring case, sets the flag; there is no path that sets it false.
        if (sc != null && sc.length() > 0 && sc.equalsIgnoreCase("true"))
            td.setWorkspaceDateTsWtz(true);

        //minimum number of pixels
        sc = XMLDOMParser.getAttribute(theme, "minimum_pixels");
        // A missing, blank or non-integer value gives 0, and the setter is called in every case.
        int numPixels = 0;
        if (sc != null && sc.trim().length() > 0) {
            try {
                numPixels = Integer.parseInt(sc);
            } catch (Exception e) {
                numPixels = 0;
            }
        }
        td.setMinimumFeatureSizePx(numPixels);

        //transparency
        String transparency =
                XMLDOMParser.getAttribute(theme, "transparency");
        // Values outside 0 to 1 and unparsable text both give 1.0, so "0.4" stays 0.4 while "1.5"
        // or "-0.2" become 1.0.
        float alpha = 1.0f;
        if (transparency != null && transparency.trim().length() > 0) {
            try {
                alpha = Float.parseFloat(transparency);
                if (alpha < 0 || alpha > 1.0) {
                    alpha = 1.0f;
                }
            } catch (Exception ex) {
                alpha = 1.0f;
            }
        }
        td.setOpacity(alpha);

        //simplified shapes
        String sShapes =
                XMLDOMParser.getAttribute(theme, "simplify_shapes");
        // Only false turns shape simplification off; any other value leaves the decorator's
        // default.
        if (sShapes != null && sShapes.trim().length() > 0 &&
                "false".equalsIgnoreCase(sShapes)) {
            td.setSimplifiedShapes(false);
        }

        //fetch size
        sc = XMLDOMParser.getAttribute(theme, "fetch_size");
        // A fetch size of 100 is set when the attribute is missing, blank or not an integer, so
        // "abc" gives 100.
        int ftsize = 100;
        if (sc != null && sc.trim().length() > 0) {
            try {
                ftsize = Integer.parseInt(sc);
            } catch (Exception e) {
                ftsize = 100;
            }
        }
        td.setFetchSize(ftsize);

        //intra_request_timeout
        sc = XMLDOMParser.getAttribute(theme, "timeout");
        // A missing, blank or non-numeric timeout is set as 0.
        long timeout = 0;
        if (sc != null && sc.trim().length() > 0) {
            try {
                timeout = Long.parseLong(sc);
            } catch (Exception e) {
                timeout = 0;
            }
        }
        td.setRequestTimeout(timeout);

        //no_repetitive_label
        sc = XMLDOMParser.getAttribute(theme, "no_repetitive_label");
        if (sc != null && sc.trim().length() > 0 && "true".equalsIgnoreCase(sc)) {
            td.noRepetitiveLabel = true;
        }

        sc = XMLDOMParser.getAttribute(theme, "allow_naked_points");
        // Only false clears the flag; any other value leaves it as the decorator set it.
        if ( sc != null && sc.trim().length() > 0 && "false".equalsIgnoreCase(sc) ){
            td.allowNakedPoints = false;
        }

        //snap_to_tile_scale
        String snap_to_tile_scale =
                XMLDOMParser.getAttribute(theme, "snap_to_tile_scale");
        boolean snapToTileScale = false;
        if (snap_to_tile_scale != null && snap_to_tile_scale.trim().length() > 0 &&
                "true".equalsIgnoreCase(snap_to_tile_scale)) {
            snapToTileScale = true;
        }
        td.setSnapToTileScale(snapToTileScale);

        //tile_resizing_option
        String tile_resizing_option =
                XMLDOMParser.getAttribute(theme, "tile_resizing_option");
        // A non-blank value is passed on as written, untrimmed; otherwise "unbiased" is set.
        String tileResizingOption = "unbiased";
        if (tile_resizing_option != null && tile_resizing_option.trim().length() > 0) {
            tileResizingOption = tile_resizing_option;
        }
        td.setTileResizingOption(tileResizingOption);

        //current_threads
        String current_threads =
                XMLDOMParser.getAttribute(theme, "current_threads");
        // Defaults to 8 when missing, blank or not an integer.
        int currentThreads = 8;
        if (current_threads != null && current_threads.trim().length() > 0) {
            try {
                currentThreads = Integer.parseInt(current_threads);
            } catch (Exception e) {
                currentThreads = 8;
            }
        }
        td.setCurrentThreads(currentThreads);

        //max_features
        sc = XMLDOMParser.getAttribute(theme, "max_features");
        // An empty or non-numeric max_features is skipped, leaving the decorator's own value.
        if (sc != null && sc.length() > 0) {
            try {
                td.setMaxFeaturesToBePrepared(Long.parseLong(sc));
            } catch (Exception e) {
            }
        }
        return td;
    }

    /**
     * Returns name-to-value pairs from tag elements, each with name and value children. Returns an
     * empty table when the parser is null, there is no custom_tags element, or no tag elements are
     * found.
     */
    public static Hashtable parseCustomTags(XMLDOMParser parser) {
        Hashtable htags = new Hashtable();

        if (parser == null)
            return htags;

        Node tags = parser.getElementNode("custom_tags");
        if (tags == null)
            return htags;

        // A null or empty node list returns the empty table instead of looping.
        NodeList tagList = parser.getElementNodes("tag");
        if (tagList == null || tagList.getLength() <= 0)
            return htags;

        for (int i = 0; i < tagList.getLength(); i++) {
            Node tag = tagList.item(i);
            NodeList tagChildren = tag.getChildNodes();
            if (tagChildren == null)
                continue;
            String tagName = null;
            String tagValue = null;
            for (int j = 0; j < tagChildren.getLength(); j++) {
                Node tgc = tagChildren.item(j);
                // Child names are compared ignoring case; if a tag has several name children, the
                // last one wins, and the same holds for value.
                if (tgc != null && tgc.getNodeName().equalsIgnoreCase("name")) {
                    Node nameText = tgc.getChildNodes().item(0);
                    tagName = nameText == null ? null : nameText.getNodeValue();
                    // A name or value made only of whitespace counts as missing, so that tag is
                    // skipped.
                    if (tagName != null && tagName.trim().length() < 1)
                        tagName = null;
                } else if (tgc != null &&
                        tgc.getNodeName().equalsIgnoreCase("value")) {
                    Node valueText = tgc.getChildNodes().item(0);
                    tagValue = valueText == null ? null : valueText.getNodeValue();
                    if (tagValue != null && tagValue.trim().length() < 1)
                        tagValue = null;
                }
            }
            // Both parts are trimmed before storing, and a later tag with the same trimmed name
            // replaces an earlier one.
            if (tagName != null && tagValue != null)
                htags.put(tagName.trim(), tagValue.trim());
        }

        return htags;
    }

    @Override
    protected void initDeleteStatement() throws SQLException {
        // The statement is prepared only while the field is null; later calls reuse it.
        if (mDeleteStatement == null) {
            mDeleteStatement =
                    mConnection.prepareStatement("DELETE FROM " + mTableName +
                            " WHERE name = ?");
        }
    }

    @Override
    protected void initInsertStatement() throws SQLException {
        if (mInsertStatement == null) {
            // Uses the same type-name test as insert, so the statement's parameter count always
            // matches the branch that binds it.
            if (mDBtypename != null && (!mDBtypename.equalsIgnoreCase("ORACLE"))) {
                //use JDBC 4.0 method
                mInsertStatement =
                        mConnection.prepareStatement("INSERT INTO " + mTableName +
                                " VALUES(?,  ?, ?)");
            } else {
                // Only two parameters are bound; the definition column starts as an empty CLOB
                // that insert fills after the locked re-select.
                mInsertStatement =
                        mConnection.prepareStatement("INSERT INTO " + mTableName +
                                " VALUES(?,  ?, empty_clob())");
            }
        }
    }

    @Override
    protected void initUpdateStatement() throws SQLException {
    }

    /**
     * Copies the current result set row into the fields. The whole CLOB is read from position 1,
     * so a 5000-character definition becomes getSubString(1, 5000). A SQLException while reading
     * sets the definition to null, which makes loadBasemapDefinition return null.
     */
    @Override
    protected void updateLocalData() throws SQLException {
        String typeName = null;
        mName = mResultSet.getString("NAME");
        mDescription = mResultSet.getString("DESCRIPTION");
        Clob mCLOBDef = mResultSet.getClob("DEFINITION");

        try {
            mDefinition = mCLOBDef == null ? null :
                    new StringBuffer(mCLOBDef.getSubString(
                            (long) 1, (int) mCLOBDef.length()));
        } catch (SQLException e) {
            e.printStackTrace();
            mDefinition = null;
        }
    }

    /**
     * Returns the stored basemap names in ascending name order, or null when no connection is
     * available. If an exception occurs after the list is created, it is logged and the rows read
     * so far are returned.
     */
    @Override
    public List getBasemapNames() {
        List res = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(mDataSource, null);
            // Null here means no connection was obtained; an empty list means the table has no
            // rows.
            if (conn == null)
                return res;
            res = new ArrayList();

            // Names are read as stored, in upper case as insert writes them.
            String query = "SELECT name from " + MapTable.DEF_TABLE_NAME +
                    " order by name";
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                res.add(rs.getString(1));
            }
            // The finally block still runs after this return and closes the result set, statement
            // and connection.
            return res;

        } catch (Exception e) {
            log.severe(e.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    log.severe(se.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException se) {
                    log.severe(se.getMessage());
                }
            }
            // Errors while closing the connection are ignored without logging, unlike those for
            // the result set and statement.
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException se) {
            }
        }
        return res;
    }
}
