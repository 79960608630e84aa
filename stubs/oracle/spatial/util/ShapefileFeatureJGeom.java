// Stand-in for the outside geometry library's shapefile feature reader: one record of a
// shapefile as attribute values and a JGeometry (replacement, see README).
package oracle.spatial.util;

import java.util.Hashtable;

public class ShapefileFeatureJGeom {

    public ShapefileFeatureJGeom() {
    }

    /** The DBF names of the chosen fields (upper case). */
    public static String[] getOraFieldNames(DBFReaderJGeom dbf, byte[] fieldTypes, int[] fieldIndexes) {
        String[] r = new String[fieldIndexes.length];
        for (int i = 0; i < r.length; i++) r[i] = dbf.getFieldName(fieldIndexes[i]).toUpperCase();
        return r;
    }

    /**
     * Record (0-based) as a table: each chosen field under its column name (String, Integer or
     * Double; empty numbers are left out) and the shape under "geometry" (left out for a null
     * shape).
     */
    public static Hashtable<String, Object> fromRecordToFeature(DBFReaderJGeom dbf, ShapefileReaderJGeom shp,
                                                                String[] colNames, int[] fieldIndexes,
                                                                byte[] fieldTypes, int record, int srid)
        throws Exception {
        Hashtable<String, Object> ht = new Hashtable<>();
        if (colNames != null && colNames.length > 0) {
            byte[] rec = dbf.getRecord(record);
            for (int i = 0; i < colNames.length; i++) {
                Object v = dbf.getFieldValue(rec, fieldIndexes[i]);
                if (v != null) ht.put(colNames[i], v);
            }
        }
        oracle.spatial.geometry.JGeometry g = ShapefileReaderJGeom.getGeometry(shp.getGeometryBytes(record), srid);
        if (g != null) ht.put("geometry", g);
        return ht;
    }
}
