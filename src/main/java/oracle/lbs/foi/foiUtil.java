package oracle.lbs.foi;

import oracle.mapviewer.share.Field;
import oracle.sdovis.util.Util;

/**
 * Helpers of the feature of interest (FOI) requests: feature attributes as JSON arrays.
 */
public class foiUtil {

    private foiUtil() {
    }

    /**
     * The attribute names as a JSON array of strings, e.g. ["NAME","POP"].
     */
    public static String getJSONAttrNamesString(Field[] attrs) {
        return Util.getJSONAttrNamesString(attrs);
    }

    /**
     * The attribute values as a JSON array of strings, e.g. ["A","5"].
     */
    public static String getJSONAttrString(Field[] attrs) {
        return Util.getJSONAttrString(attrs);
    }
}
