/*
 * Holds a static two-level map from data source name to mosaic key to JGeoRasterVM, with every
 * access synchronized on the class. Keys come from buildVMKeyFromSQL or buildVMKeyFromTables, so
 * the same SQL or table list with the same options finds the same cached object.
 */
package oracle.sdovis;

import java.util.HashMap;
import java.util.Map;

import oracle.sdovis.util.VirtualMosaicParameters;
import oracle.spatial.georaster.JGeoRasterVM;

/**
 * Keeps the virtual mosaic objects of GeoRaster themes per data source, keyed by a text built
 * from the mosaic's SQL or tables and its mosaic options.
 */
public class GeoRasterCacheMgr {

    private static final Map<String, Map<String, JGeoRasterVM>> mosaics =
        new HashMap<String, Map<String, JGeoRasterVM>>();

    private GeoRasterCacheMgr() {
    }

    public static synchronized JGeoRasterVM getVMObject(String dataSource, String key) {
        // Data source names are upper-cased, so lookups ignore case, while the mosaic key must
        // match exactly; a null data source throws NullPointerException.
        Map<String, JGeoRasterVM> m = mosaics.get(dataSource.toUpperCase());
        return m == null ? null : m.get(key);
    }

    public static synchronized void addVMObject(String dataSource, String key, JGeoRasterVM vm) {
        String ds = dataSource.toUpperCase();
        Map<String, JGeoRasterVM> m = mosaics.get(ds);
        if (m == null) {
            m = new HashMap<String, JGeoRasterVM>();
            mosaics.put(ds, m);
        }
        m.put(key, vm);
    }

    public static synchronized void removeVMObject(String dataSource, String key) {
        Map<String, JGeoRasterVM> m = mosaics.get(dataSource.toUpperCase());
        if (m != null)
            m.remove(key);
    }

    /**
     * Drops every mosaic of the data source.
     */
    public static synchronized void removeDataSource(String dataSource) {
        // Unlike the other calls, this one ignores a null data source.
        if (dataSource != null)
            mosaics.remove(dataSource.toUpperCase());
    }

    public static String buildVMKeyFromSQL(VirtualMosaicParameters p) {
        return "SQL:" + p.getSQL() + options(p);
    }

    public static String buildVMKeyFromTables(VirtualMosaicParameters p) {
        StringBuilder sb = new StringBuilder("TABLES:");
        // Each table adds "table.column[condition];", so a different condition or table order
        // gives a different key.
        for (int i = 0; i < p.getNumberOfTables(); i++)
            sb.append(p.getTable(i)).append('.').append(p.getTableColumn(i)).append('[')
              .append(p.getTableCondition(i)).append("];");
        return sb.append(options(p)).toString();
    }

    private static String options(VirtualMosaicParameters p) {
        // Every mosaic option is part of the key, so changing any of them makes a new cache entry
        // instead of reusing the old one.
        return "|srid=" + p.getSrid() + "|colorbalance=" + p.getColorBalance() + "|fillgap=" + p.getFillGap()
               + "|nodata=" + p.getIncludeNODATA() + "|resampling=" + p.getResamplingMode()
               + "|tol=" + p.getResamplingTolerance() + "|resfilter=" + p.getApplyResolutionFilter();
    }
}
