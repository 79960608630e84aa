/*
 * Answers coordinate system lookups from a fixed in-memory table of three SRIDs, with no
 * dictionary query. getSRSRowData fills a row from a table entry, and loadGeodeticSrids marks
 * which entries are geographic.
 */
package oracle.sdovis;

import java.util.HashMap;
import java.util.Map;

import oracle.sdovis.util.IntHashtable;

/**
 * The coordinate systems of a catalog (file based) data source, which has no database
 * dictionary: longitude/latitude on WGS 84 (8307, 4326) and web mercator (3857).
 */
public class CatalogSRSStore implements SRSStore {

    private static final String WGS84_GEOG =
        "GEOGCS[\"Longitude / Latitude (WGS 84)\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137.0,298.257223563]],"
        + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Decimal Degree\",0.0174532925199433]]";

    /**
     * Maps an SRID to its name and its WKT text.
     */
    private static final Map<Integer, String[]> KNOWN = new HashMap<Integer, String[]>();
    static {
        KNOWN.put(8307, new String[] { "Longitude / Latitude (WGS 84)", WGS84_GEOG });
        KNOWN.put(4326, new String[] { "WGS 84", WGS84_GEOG });
        KNOWN.put(3857, new String[] { "WGS 84 / Pseudo-Mercator",
            "PROJCS[\"WGS 84 / Pseudo-Mercator\",GEOGCS[\"WGS 84\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137.0,0]],"
            + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Decimal Degree\",0.0174532925199433]],PROJECTION[\"Mercator_1SP\"],"
            + "PARAMETER[\"central_meridian\",0],PARAMETER[\"scale_factor\",1],PARAMETER[\"false_easting\",0],"
            + "PARAMETER[\"false_northing\",0],UNIT[\"metre\",1.0]]" });
    }

    protected String dataSource;

    public CatalogSRSStore(String dataSource) {
        this.dataSource = dataSource;
    }

    public SRSRowData getSRSRowData(int srid) {
        String[] cs = KNOWN.get(srid);
        // An SRID outside the table gives null.
        if (cs == null)
            return null;
        SRSRowData row = new SRSRowData();
        row.csName = cs[0];
        row.srid = srid;
        // 8307 is reported under EPSG code 4326; the others keep their own number.
        row.authSrid = srid == 8307 ? 4326 : srid;
        row.authName = "EPSG";
        row.wktext = cs[1];
        return row;
    }

    public int loadGeodeticSrids(IntHashtable geodeticSrids) {
        geodeticSrids.clear();
        int count = 0;
        for (Map.Entry<Integer, String[]> e : KNOWN.entrySet()) {
            // Only WKT starting with GEOGCS counts, so 8307 and 4326 are put and 3857 (PROJCS) is
            // not, giving a count of 2; the table was cleared first, so earlier contents are lost.
            if (e.getValue()[1].startsWith("GEOGCS")) {
                geodeticSrids.put(e.getKey(), "");
                count++;
            }
        }
        return count;
    }
}
