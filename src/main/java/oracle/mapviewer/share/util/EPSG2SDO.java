package oracle.mapviewer.share.util;

import java.util.HashMap;

/**
 * The EPSG codes whose coordinate systems the database knows under an SRID of its own (the
 * legacy geodetic SRIDs), in both directions. Codes not listed have no mapping (null); the
 * callers then look the code up in the database.
 */
public class EPSG2SDO
{
    private static final String[][] PAIRS = {
        {"4326", "8307"},   // WGS 84, longitude/latitude
        {"4269", "8265"},   // NAD 83, longitude/latitude
        {"4267", "8260"},   // NAD 27, longitude/latitude
    };

    private static final HashMap<String, String> EPSG_TO_SDO = new HashMap<String, String>();
    private static final HashMap<String, String> SDO_TO_EPSG = new HashMap<String, String>();

    static {
        for (String[] p : PAIRS) {
            EPSG_TO_SDO.put(p[0], p[1]);
            SDO_TO_EPSG.put(p[1], p[0]);
        }
    }

    public static String EPSGtoSDO(String epsg) {
        return (epsg == null) ? null : EPSG_TO_SDO.get(epsg.trim());
    }

    public static String SDOtoEPSG(String sdo) {
        return (sdo == null) ? null : SDO_TO_EPSG.get(sdo.trim());
    }
}
