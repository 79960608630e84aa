/*
 * Converts between metadata type keywords and integer codes, and renders one metadata record,
 * given as a map from column name to value, as a mapviewer-meta-data XML fragment. getMDType and
 * getMDTypeName are inverses for codes 1 through 6, while anything unrecognized becomes 0 and maps
 * back to unknown. toXML uses getMDTypeName for the type attribute and picks each column's
 * encoding by the column name.
 */
package oracle.sdovis.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML2;

public class MetaDataUtil {

    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Trims the text and compares it ignoring case; for example, " Tile-Layer " yields 4. Null,
     * empty or unrecognized text yields 0.
     */
    public static int getMDType(String typestr) {

        if (typestr == null || typestr.length() == 0) {
            return 0;
        }

        typestr = typestr.trim();

        if (typestr.equalsIgnoreCase("style")) {
            return 1;
        } else if (typestr.equalsIgnoreCase("theme")) {
            return 2;
        } else if (typestr.equalsIgnoreCase("basemap")) {
            return 3;
        } else if (typestr.equalsIgnoreCase("tile-layer")) {
            return 4;
        } else if (typestr.equalsIgnoreCase("tile-task")) {
            return 5;
        } else if (typestr.equalsIgnoreCase("edit-session")) {
            return 6;
        } else {
            return 0;
        }
    }

    /**
     * Any code outside 1 to 6 yields unknown.
     */
    public static String getMDTypeName(int metatype) {
        switch (metatype) {
            case 1:
                return "style";
            case 2:
                return "theme";
            case 3:
                return "basemap";
            case 4:
                return "tile-layer";
            case 5:
                return "tile-task";
            case 6:
                return "edit-session";
            default:
                return "unknown";
        }
    }

    @SuppressWarnings("unchecked")
    public static String toXML(HashMap props, int metatype) {
        String tname = getMDTypeName(metatype);
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<mapviewer-meta-data type=\"" + tname + "\">\n");
        Iterator it = props.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            sb.append("  <col name=\"" + name + "\">\n");
            Object value = e.getValue();
            // A null value produces an empty col element.
            if (value == null) {
                sb.append("  </col>\n");
                continue;
            }

            if (name.equalsIgnoreCase("name") || name.equalsIgnoreCase("description") || name.equalsIgnoreCase("type")) {
                sb.append((String) value);
            } else if (name.equalsIgnoreCase("definition") || name.equalsIgnoreCase("styling_rules")) {
                sb.append("<![CDATA[\n");
                sb.append(MMExport.escapeCEND((String) value) + "\n");
                sb.append("\n]]>\n");
            } else if (name.equalsIgnoreCase("image") || name.equalsIgnoreCase("map_adapter")) {
                byte bd[] = (byte[]) value;
                // An empty byte array leaves the col element empty rather than writing empty
                // Base64.
                if (bd != null && bd.length > 0) {
                    String base64 = Util.base64Encode(bd);
                    sb.append(base64);
                }
            } else if (name.equalsIgnoreCase("geometry") || name.equalsIgnoreCase("area") || name.equalsIgnoreCase("bound")) {
                JGeometry geom = (JGeometry) value;
                String gml = "";
                try {
                    gml = GML2.to_GMLGeometry(geom);
                    sb.append("<![CDATA[\n");
                    sb.append(gml);
                    sb.append("\n]]>\n");
                } catch (Exception e1) {
                    // If the GML conversion fails, only a warning is logged and the col element is
                    // closed empty.
                    log.warning("Error while converting geometry to GML." + e1.getMessage());
                }
            } else {
                sb.append(value);
            }
            sb.append("  </col>\n");
        }
        sb.append("</mapviewer-meta-data>\n");
        return sb.toString();
    }
}
