/*
 * Reads a themes XML file once, at construction, into a map of raw string entries. Each lookup
 * then turns an entry into a new catalog geometry theme definition. Loading keeps the styling
 * rules as XML text. getThemeDefinition parses that text again, reads the common theme attributes
 * from it and combines them with the stored table, column, srid and description. Nothing is cached
 * here, so each call builds a fresh definition.
 */
package oracle.sdovis;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.CatalogGeomThemeDefinition;
import oracle.sdovis.theme.CommonThemeAttrs;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The themes of a catalog data source, read from its themes file:
 * <pre>
 * &lt;themes&gt;
 *   &lt;theme name="..." base_table="..." geometry_column="..." srid="8307" description="..."&gt;
 *     &lt;styling_rules ...&gt;...&lt;/styling_rules&gt;
 *   &lt;/theme&gt;
 * &lt;/themes&gt;
 * </pre>
 * Each theme becomes a catalog geometry theme; its features come from the data source's GeoJSON
 * file of the base table.
 */
public class ThemeCatalog implements ThemeStore {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    protected String dataSource;
    protected String fileName;
    /**
     * Theme entries by upper-cased name: base table, geometry column, srid, description, rules.
     */
    protected Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

    /**
     * Loading runs here, so the entries reflect the file as it was when the catalog was built;
     * later changes to the file are not seen.
     */
    public ThemeCatalog(String dataSource, String fileName) {
        this.dataSource = dataSource;
        this.fileName = fileName;
        load();
    }

    private void load() {
        // A null or missing file leaves the catalog empty, so every later lookup returns null.
        if (fileName == null || !new File(fileName).isFile()) {
            log.warning("theme catalog file not found: " + fileName);
            return;
        }
        try {
            XMLDOMParser parser = new XMLDOMParser();
            try (FileInputStream in = new FileInputStream(fileName)) {
                if (!parser.parse(in)) {
                    log.severe("cannot parse the theme catalog " + fileName);
                    return;
                }
            }
            NodeList themes = parser.getElementNodes("theme");
            for (int i = 0; i < themes.getLength(); i++) {
                Node t = themes.item(i);
                String name = XMLDOMParser.getAttribute(t, "name");
                Node rules = XMLDOMParser.getSubElement(t, "styling_rules");
                // A theme without a name attribute or a styling_rules child is skipped without a
                // log message.
                if (name == null || rules == null)
                    continue;
                // getThemeDefinition reads the array in this order: base table, geometry column,
                // srid, description, rules XML, then the name in its file case. A repeated name,
                // compared upper-cased, replaces the earlier entry's values.
                entries.put(name.toUpperCase(), new String[] {
                    XMLDOMParser.getAttribute(t, "base_table"),
                    XMLDOMParser.getAttribute(t, "geometry_column"),
                    XMLDOMParser.getAttribute(t, "srid"),
                    XMLDOMParser.getAttribute(t, "description"),
                    XMLDOMParser.nodeToString(rules), name });
            }
        } catch (Exception e) {
            // Entries stored before the failure are kept.
            log.log(Level.SEVERE, "cannot read the theme catalog " + fileName, e);
        }
    }

    public ThemeDefinition getThemeDefinition(String name) {
        String[] e = entries.get(name.toUpperCase());
        if (e == null) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01015") + " [" + name + "]");
            return null;
        }
        XMLDOMParser parser = new XMLDOMParser();
        // The rules are parsed from the stored text on every call, so each lookup yields a
        // separate definition object.
        if (!parser.parse(e[4])) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01014") + " [" + name + "]");
            return null;
        }
        Node root = parser.getElementNode("styling_rules");
        CommonThemeAttrs attrs = new CommonThemeAttrs();
        attrs.getAttributes(e[5], parser, root, e[0], e[1]);
        // A missing or non-numeric srid becomes 0; for example " 8307 " is trimmed to 8307, while
        // "abc" gives 0.
        int srid = 0;
        try {
            srid = e[2] == null ? 0 : Integer.parseInt(e[2].trim());
        } catch (NumberFormatException ex) {
            srid = 0;
        }
        CatalogGeomThemeDefinition td = new CatalogGeomThemeDefinition(e[5], dataSource, e[0], e[1],
                                                                       attrs.keyColumn, attrs.styleRules, srid);
        td.setDescription(e[3]);
        td.setFetchSize(attrs.fetchSize);
        td.setScaleType(attrs.scaleType);
        td.setMinRenderScale(attrs.minRenderScale);
        td.setMaxRenderScale(attrs.maxRenderScale);
        td.setMinLabelScale(attrs.minLabelScale);
        td.setMaxLabelScale(attrs.maxLabelScale);
        if (attrs.identifiableColumns != null) {
            // Each identifiable column gets the display name at the same index, so
            // identifiableNames must be at least as long as identifiableColumns.
            Field[] cols = new Field[attrs.identifiableColumns.length];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = new Field("").setName(attrs.identifiableColumns[i]);
                cols[i].setDisplayName(attrs.identifiableNames[i]);
            }
            td.setIdentifiableColumns(cols);
        }
        td.setMetadataRegistered(true);
        return td;
    }
}
