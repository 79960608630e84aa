package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKB;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

/*
 * OGRDataProvider
 * This class allows users to inject their own spatial data into MapViewer.
 *
 */
public class OGRDataProvider implements SDataProvider {
    /*
     * logging variable
     */
    private static final Logger log;

    /*
     * provider custom properties
     */
    private String dataDirectory = null;
    private String globalDataDirectory = null;

    /*
     * provider status
     */
    private static boolean libsRegistered = false;

    /*
     * cache
     */
    private Hashtable<String, DataSource> dataSources = new Hashtable<String, DataSource>();

    static {
        log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    }

    public OGRDataProvider() {
    }

    /*
     * destroy data provider
     */
    public synchronized boolean destroy() {
        clearCache();
        return true;
    }

    /*
     * return required initialization parameters for any data provider
     */
    public synchronized String[] getInitParameterNames() {
        return new String[] { "datadir" };
    }

    /*
     * return runtime data provider parameters (defined by data provider) for Metadata
     * services to obtain
     */
    public synchronized String[] getRuntimeParameterNames() {
        return new String[] { "datasource" };
    }

    /*
     * return the default value or hint for a parameter (if any)
     */
    public synchronized String getRuntimeParameterHintValue(String paramName) {
        return null;
    }

    /*
     * initialize data provider
     */
    public synchronized boolean init(Properties initParams) {
        // initialize provider parameters
        dataDirectory = null;

        if (initParams == null)
            return true; // it does not require any specific parameters

        // get data directory (check lower and upper case versions)
        dataDirectory = initParams.getProperty("datadir");
        if (dataDirectory == null || dataDirectory.trim().length() == 0) {
            dataDirectory = initParams.getProperty("DATADIR");
            if (dataDirectory == null || dataDirectory.trim().length() == 0) {
                log.fine("Init properties does not define \"datadir\" parameter.");
            }
        }

        return true;
    }

    /*
     * build data set based on base query
     */
    public synchronized SDataSet buildDataSet(Rectangle2D selectQuery, String[] tagAttrs,
                                              String query, Object[] arguments,
                                              Properties runtimeParams)
    {
        // register OGR if needed
        if (!registerOGR())
            return null;

        // get data source to be loaded
        String dsName = getDataSource(runtimeParams);
        if (dsName == null) {
            log.warning("Unable to get data source");
            return null;
        }

        // check if data source is already being cached
        DataSource ds = dataSources.get(dsName);
        if (ds == null) {
            // open the Data Source for the first time
            ds = ogr.Open(dsName, false);
            if (ds != null)
                // cache data source
                dataSources.put(dsName, ds);
        }
        if (ds == null) {
            log.severe("Unable to get OGR datasource for: " + dsName);
            return null;
        }

        // get full extent
        boolean fullExtent = isFullExtent(selectQuery);

        // start to build data set
        SDataSet dataSet = new SDataSet();
        SObject obj = null;

        // open first layer
        if (ds.GetLayerCount() == 0)
            return null;
        Layer layer = ds.GetLayer(0);
        if (layer == null) {
            log.severe("Unable to get OGR layer for data source: " + dsName);
            return null;
        }

        // set spatial filter
        if (fullExtent) {
            double[] extent = layer.GetExtent();
            if (extent != null)
                layer.SetSpatialFilterRect(extent[0], extent[2], extent[1], extent[3]);
            else
                layer.SetSpatialFilter(null);
        } else
            layer.SetSpatialFilterRect(selectQuery.getMinX(), selectQuery.getMinY(),
                                       selectQuery.getMaxX(), selectQuery.getMaxY());

        // evaluate bindings
        String queryWithBindings = query;
        if (queryWithBindings != null && arguments != null && arguments.length > 0) {
            String[] argsNames = SharedUtils.getBindingVariablesNames(queryWithBindings);
            if (argsNames != null && argsNames.length > 0) {
                if (arguments.length != argsNames.length) {
                    log.warning("Number of binding parameters not equal to binding parameters in query condition.");
                    return null;
                }
                String argVal = "";
                for (int k = 0; k < argsNames.length; k++) {
                    // values are quoted, embedded quotes are doubled
                    if (arguments[k] instanceof ArrayParameter) {
                        Object[] val = (Object[])((ArrayParameter)arguments[k]).getValue();
                        argVal = "";
                        for (int i = 0; i < val.length; i++) {
                            if (i > 0)
                                argVal += ",";
                            argVal += "'" + val[i].toString().replace("'", "''") + "'";
                        }
                    } else
                        argVal = "'" + arguments[k].toString().replace("'", "''") + "'";
                    queryWithBindings =
                            queryWithBindings.replaceFirst(":" + argsNames[k], Matcher.quoteReplacement(argVal));
                }
            }
        }

        // check if there is need to filter using NSDP
        String keyColumn = runtimeParams.getProperty("nsdpkeycolumn");
        String gidValues = runtimeParams.getProperty("nsdpkeyvalues");
        if (keyColumn != null && gidValues != null) {
            if (queryWithBindings != null)
                queryWithBindings =
                        "(" + queryWithBindings + ") and (" + keyColumn + " in (" + gidValues +
                        "))";
            else
                queryWithBindings = keyColumn + " in (" + gidValues + ")";
            log.finest("NSDP filter added to base query: " + keyColumn + " in (?)");
            log.finest("NSDP key values: " + gidValues);
        }

        // set attributes filter
        if (queryWithBindings != null && queryWithBindings.trim().length() > 0)
            layer.SetAttributeFilter(queryWithBindings);
        else
            layer.SetAttributeFilter(null);

        // get feature definition
        FeatureDefn featureDef = layer.GetLayerDefn();

        // add layer features
        Feature feature = null;
        Field[] attrs = null;
        WKB wkb = new WKB();

        while ((feature = layer.GetNextFeature()) != null) {
            // get geometry
            Geometry g = feature.GetGeometryRef();
            if (g == null)
                continue;

            // get geometry bytes
            byte[] gData = g.ExportToWkb();
            if (gData == null)
                continue;

            // transform to JGeometry
            JGeometry geom = null;
            try {
                geom = wkb.toJGeometry(gData);
            } catch (Exception e) {
                geom = null;
            }
            if (geom == null)
                continue;

            // put values in object
            ArrayList<Field> list = new ArrayList<Field>();
            if (tagAttrs != null && tagAttrs.length > 0) {
                for (int i = 0; i < tagAttrs.length; i++) {
                    Field attr = null;

                    // handle each attribute
                    String attrName = tagAttrs[i];
                    int fid = featureDef.GetFieldIndex(attrName);
                    if (fid < 0)
                        continue;
                    FieldDefn field = featureDef.GetFieldDefn(fid);

                    // depending on the field type, read data
                    if (field.GetFieldType() == ogr.OFTInteger) {
                        attr = new Field(feature.GetFieldAsInteger(fid));
                        attr.setName(attrName);
                    } else if (field.GetFieldType() == ogr.OFTReal) {
                        attr = new Field(feature.GetFieldAsDouble(fid));
                        attr.setName(attrName);
                    } else if (field.GetFieldType() == ogr.OFTString) {
                        attr =
                                Field.createField(feature.GetFieldAsString(fid), "string");
                        attr.setName(attrName);
                    } else {
                        attr =
                                Field.createField(feature.GetFieldAsString(fid), "string");
                        attr.setName(attrName);
                    }
                    // add an attribute
                    if(attr != null)
                        list.add(attr);
                }
            }

            if(list.size() > 0)
                attrs = list.toArray(new Field[list.size()]);
            else
                attrs = null;
            obj = new SObject(geom, attrs);

            // add object into data set
            dataSet.addObject(obj);
        }

        // add layer data into result
        if (dataSet.getSize() == 0)
            return null;

        return dataSet;
    }

    /*
     * return the list of attributes for a geometry table/view (if applicable)
     */
    public synchronized Field[] getAttributeList(Properties params) {
        // register OGR if needed
        if (!registerOGR())
            return null;

        // get data source to be loaded
        String dsName = getDataSource(params);
        if (dsName == null) {
            log.warning("Unable to get data source.");
            return null;
        }

        // check if data source is already being cached
        DataSource ds = dataSources.get(dsName);
        if (ds == null) {
            // open the Data Source for the first time
            ds = ogr.Open(dsName, false);
            if (ds != null)
                // cache data source
                dataSources.put(dsName, ds);
        }
        if (ds == null) {
            log.severe("Unable to get OGR datasource for: " + dsName);
            return null;
        }

        // open first layer
        if (ds.GetLayerCount() == 0)
            return null;
        Layer layer = ds.GetLayer(0);
        if (layer == null)
            return null;

        // get layer definition
        FeatureDefn layerDefn = layer.GetLayerDefn();

        // add each field into a field map
        Vector fields = new Vector();
        for (int i = 0; i < layerDefn.GetFieldCount(); i++) {
            FieldDefn fieldDefn = null;
            int type = 0;

            // get field definition
            fieldDefn = layerDefn.GetFieldDefn(i);

            // get attribute type
            if (fieldDefn.GetFieldType() == ogr.OFTInteger) {
                type = 3;
            } else if (fieldDefn.GetFieldType() == ogr.OFTReal) {
                type = 6;
            } else if (fieldDefn.GetFieldType() == ogr.OFTString) {
                type = 8;
            } else {
                type = 8;
            }

            // check if type is valid
            if (type == 0)
                continue;

            // add field into list
            Field f = new Field();
            f.setName(fieldDefn.GetName());
            f.setType(type);

            fields.add(f);
        }
        if (fields.size() == 0)
            return null;
        return (Field[])fields.toArray(new Field[fields.size()]);
    }

    /*
     * return the extents (MBR) for a Table or Spatial View
     */
    public synchronized Rectangle2D getDataExtents(Properties params) {
        return null;
    }

    /*
     * rebuild spatial index for a geometry table (if applicable)
     */
    public synchronized boolean buildSpatialIndex(Properties params) {
        return true;
    }

    /*
     * check if the data set should be fully retrieved
     */
    private synchronized boolean isFullExtent(Rectangle2D rect) {
        if (rect == null)
            return true;

        // in case of infinite or undefined extent values, we need to perform full-rendering
        double minX = rect.getMinX(), minY = rect.getMinY(), maxX = rect.getMaxX(), maxY =
                rect.getMaxY();
        if (Double.isInfinite(minX) || Double.isNaN(minX) || Double.isInfinite(minY) ||
            Double.isNaN(minY) || Double.isInfinite(maxX) || Double.isNaN(maxX) ||
            Double.isInfinite(maxY) || Double.isNaN(maxY))
            return true;

        return false;
    }

    /*
     * return data source to be processed, by evaluating properties
     */
    private synchronized String getDataSource(Properties runtimeParams) {
        String file = null;
        String dataDir = null;
        
        if (runtimeParams == null)
            return null;
        
        // get data source name (check lower and upper case versions)
        String dsName = runtimeParams.getProperty("datasource");
        if (dsName == null || dsName.trim().length() == 0) {
            dsName = runtimeParams.getProperty("DATASOURCE");
            if (dsName == null || dsName.trim().length() == 0) {
                log.severe("Input properties must define \"datasource\" parameter.");
                return null;
            }
        }

        // check if dataSource is file and if it can be served from custom data dir
        File f = null;
        if (isFileDataSource(dsName)) {
            // check if the data source exists in file system
            f = new File(dsName);
            if (!f.exists()) {
                log.warning("Can not access file from original path: " + dsName);

                // check if data directory is defined (and access provider local)
                if (dataDirectory == null && globalDataDirectory == null)
                    return null;
                else if (dataDirectory != null) {
                    log.finest("Trying provider local directory: " + dataDirectory);
                    f = null;
                    dataDir = dataDirectory;
                    file = dataDirectory;

                    // get relative file name
                    int idx = dsName.lastIndexOf(File.separator);
                    if (idx == -1)
                        if (file.endsWith(File.separator))
                            file += dsName;
                        else
                            file += File.separator + dsName;
                    else if (file.endsWith(File.separator))
                        file += dsName.substring(idx + 1, dsName.length());
                    else
                        file +=
                                File.separator + dsName.substring(idx + 1, dsName.length());

                    // check if file can be found in dataDirectory
                    f = new File(file);
                    if (f == null || !f.exists()) {
                        file = null;
                        log.warning("File can not be accessed on provider local data directory.");
                    }
                }

                // check if data directory is defined (and access provider global)
                if (file == null && globalDataDirectory != null) {
                    log.finest("Trying provider global directory: " + globalDataDirectory);
                    f = null;
                    dataDir = globalDataDirectory;
                    file = globalDataDirectory;

                    // get relative file name
                    int idx = dsName.lastIndexOf(File.separator);
                    if (idx == -1)
                        if (file.endsWith(File.separator))
                            file += dsName;
                        else
                            file += File.separator + dsName;
                    else if (file.endsWith(File.separator))
                        file += dsName.substring(idx + 1, dsName.length());
                    else
                        file +=
                                File.separator + dsName.substring(idx + 1, dsName.length());

                    // check if file can be found in globalDataDirectory
                    f = new File(file);
                    if (f == null || !f.exists()) {
                        file = null;
                        log.severe("File can not be accessed on providers local or global data directory. Copy files there.");
                        return null;
                    }
                }
                log.info("Provider data directory being used: " + dataDir);
                log.info("File to be processed: " + file);
            } else
                file = dsName;
        } else
            file = dsName;

        return file;
    }

    /*
     * check if data source is file
     */
    private synchronized boolean isFileDataSource(String dataSource) {
        if (dataSource == null)
            return false;
        String s = dataSource.toLowerCase();
        if (!s.endsWith(".shp") && !s.endsWith(".e00") && !s.endsWith(".mdb") &&
            !s.endsWith(".tab") && !s.endsWith(".mif") && !s.endsWith(".dxf") &&
            !s.endsWith(".dgn") && !s.endsWith(".bna") && !s.endsWith(".csv") &&
            !s.endsWith(".dat") && !s.endsWith(".fdd") && !s.endsWith(".txt") &&
            !s.endsWith(".gxt") && !s.endsWith(".gmt") && !s.endsWith(".gml") &&
            !s.endsWith(".gtm") && !s.endsWith(".gtz") && !s.endsWith(".htf") &&
            !s.endsWith(".kml") && !s.endsWith(".kmz") && !s.endsWith(".rec") &&
            !s.endsWith(".ddf") && !s.endsWith(".sua") && !s.endsWith(".ntf") &&
            !s.endsWith(".vkf"))
            return false;
        return true;
    }

    /*
     * clear data provider cache, if any.
     */
    public synchronized void clearCache() {
        for (DataSource cached : dataSources.values())
            cached.delete();
        dataSources.clear();
    }

    /*
     * can-build-spatial-index operation to determine if index needs rebuild or not
     */
    public synchronized boolean canBuildSpatialIndex() {
        return false;
    }

    /*
     * return an array of parameter names used for TABLE metadata queries
     */
    public synchronized String[] getParametersToQuerySpatialMetadata() {
        return null;
    }

    /*
     * return list of (schema/name) pairs in case of multiple geometry layers for one datasource
     */

    public synchronized String[][] getSpatialTables(Properties params) {
        // data provider does not support this functionality
        return null;
    }

    /*
     * register OGR
     */
    private synchronized boolean registerOGR() {
        if (libsRegistered)
            return true;
        try {
            ogr.RegisterAll();
            libsRegistered = true;
        } catch (Exception e) {
            log.severe("Unable to register OGR: " + e.getMessage());
            return false;
        }
        return true;
    }

    public String getGlobalDataDirectory() {
        return globalDataDirectory;
    }

    public void setGlobalDataDirectory(String globalDataDirectory) {
        this.globalDataDirectory = globalDataDirectory;
    }
}
