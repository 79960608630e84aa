package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.dms.instrument.PhaseEvent;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.NSDataSet;
import oracle.mapviewer.share.ext.NSRow;
import oracle.mapviewer.share.ext.NsDpInfo;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SensorCreator;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.NsDpHandler;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.ShapefileDataProvider;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * <p>
 * Theme data producer for custom geometry themes that load their features from a spatial data provider.
 * This class manages an internal <code>LocalThemeDataProducer</code> to store the core data.
 */
public class CustomGeomThemeProducer implements ThemeDataProducer
{
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /** DMS Instrument */
    private static PhaseEvent customSensor = SensorCreator.createPhaseEvent(SensorCreator.NounsEnum.THEMEPRODUCER, "CustomGeom", "Producer", "Time spent preparing data");

    /** owner theme */
    protected Theme owner = null;

    private CustomGeomThemeDefinition def = null;

    private LocalThemeDataProducer features = null;

    // standard spatial or custom provider
    private SDataProvider dataProvider = null;

    private Properties runtimeProperties = null;

    private String nsdpKeyColumn = null;
    private String[] nsdpKeyValues = null;
    private Object[] bindingParameters = null;

    /**
     * Zero or negative means every feature is prepared.
     */
    private long maxFeaturesToBePrepared = -1;

    /**
     * Constructor
     * 
     * @param owner
     *            owner theme
     */
    public CustomGeomThemeProducer(Theme owner)
    {
        this.owner = owner;
        def = (CustomGeomThemeDefinition) owner.getDefinition();
        this.dataProvider = def.getProvider();
    }

    /**
     * The binding parameters are passed unchanged to the provider's buildDataSet.
     */
    public CustomGeomThemeProducer(Theme owner, Object[] bindingParams)
    {
        this.owner = owner;
        def = (CustomGeomThemeDefinition) owner.getDefinition();
        this.dataProvider = def.getProvider();
        this.bindingParameters = bindingParams;
    }

    public SDataProvider getProvider()
    {
        return dataProvider;
    }

    @Override
    public Theme getTheme()
    {
        return this.owner;
    }

    /**
     * Returns the current number of features stored
     * 
     * @return feature count
     */
    @Override
    public int size()
    {
        // Features stay null until prepareData stores results or setStyledFeatures is called; the
        // getters then return null or 0.
        return (features != null) ? features.size() : 0;
    }

    /**
     * Retrieves one item from the collection of styledFeatures
     * 
     * @param index
     *            index of item to retrieve
     * @return styledFeature object
     */
    @Override
    public StyledFeatureI getStyledFeature(int index)
    {
        if (features == null)
        {
            return null;
        }
        return features.getStyledFeature(index);
    }

    /**
     * Returns the area covered by the stored features.
     * 
     * @return theme MBR
     */
    @Override
    public double[] getDataMBR()
    {
        if (features == null)
        {
            return null;
        }
        return features.getDataMBR();
    }

    /**
     * Returns an array object with the set of styledFeatures.
     * 
     * @return styledFeatures array
     */
    @Override
    public StyledFeatureI[] getStyledFeatures()
    {
        if (features == null)
        {
            return null;
        }
        return features.getStyledFeatures();
    }

    /**
     * Get a local theme object created with set of zero or more features that intersect given rectangle.
     * 
     * @param extentRect
     * @param visibleScaleRange
     * @return local theme with selected styled features
     */
    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D extentRect, String visibleScaleRange)
    {
        if (features == null)
        {
            return null;
        }
        return features.getSelectedFeaturesAsTheme(extentRect, visibleScaleRange);
    }

    /**
     * Returns the list of features that intersect given rectangle.
     * 
     * @param extentRect
     * @return selected styled features
     */
    @Override
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D extentRect)
    {
        if (features == null)
        {
            return null;
        }
        return features.getSelectedFeatures(extentRect);
    }

    /**
     * Sets the list of features to work with. It can be used as an alternative to address a more advanced type of
     * requirement. Instead of forcing the theme to fetch the data set from the underlying data provider, this mechanism
     * allows you to do any more sophisticated retrieval yourself so that you can provide a StyledFeature object with
     * more things defined such as geometry or attribute values or other core fields set.
     * 
     * @param styledFeatures
     *            list of features to work with.
     */
    @Override
    public void setStyledFeatures(StyledFeatureI[] styledFeatures)
    {
        // Always builds a new producer, so an empty producer left by clearFeatures is replaced.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(styledFeatures);
    }

    /**
     * Sets the list of features to work with. A similar function like the above which takes a list as the parameter.
     * It can be used as an alternative to address a more advanced type of requirement. Instead of forcing the theme to
     * fetch the data set from the underlying data provider, this mechanism allows you to do any more sophisticated
     * retrieval yourself so that you can provide a StyledFeature object with more things defined such as geometry or
     * attribute values or other core fields set.
     * 
     * @param vect
     *            list of features to work with.
     */
    public void setStyledFeatures(ArrayList vect)
    {
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(vect);
    }

    /**
     * Loads the features within the given extent from the data provider and stores them as styled features.
     * 
     * @param extentRect0
     *            required MBR for data
     * @param ctx
     *            visualization context
     * @return count of retrieved features
     * @exception DataException
     *                data error
     */
    @Override
    public int prepareData(Rectangle2D extentRect0, VisContext ctx) throws DataException
    {
        long sensorStart = 0L;
        try
        {
            sensorStart = customSensor.start();
            // Empty the stored features first, so every early return below leaves the producer
            // with zero features rather than the previous result.
            clearFeatures();
            if (dataProvider == null)
            {
                ctx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01028"));
                return (0);
            }
            // Decided from the original extent, before any SRS conversion or rotation changes it.
            boolean full = MapMaker.isSpecial(extentRect0);
            double xl = extentRect0.getMinX();
            double yb = extentRect0.getMinY();
            double xr = extentRect0.getMaxX();
            double yt = extentRect0.getMaxY();
            // Use the theme's own data source if it has one, else the master data source
            String dataSourceName = ctx.getMasterDataSourceName();
            if (def.getDataSourceName() != null)
            {
                dataSourceName = def.getDataSourceName();
            }
            if (dataSourceName == null)
            {
                log.warning("Theme does not have a datasource. Theme preparation aborted.");
                return 0;
            }
            DSManager.get(dataSourceName);
            Connection conn = null;
            boolean oracle = true;
            try
            {
                conn = DSUtil.getDBConnection(dataSourceName, ctx);
            } catch (Exception e)
            {
                // no connection, just return with no data loaded
                log.warning("Unable to get connection for data source " + dataSourceName);
                return 0;
            }
            try
            {
                // If the metadata lookup fails, oracle stays true. Extent conversion to the theme
                // SRS is done only for Oracle databases.
                String dbVendor = conn.getMetaData().getDatabaseProductName();
                if (dbVendor.toUpperCase().indexOf("ORACLE") < 0)
                {
                    oracle = false;
                }
            } catch (Exception e)
            {// intentionally ignored
            }
            boolean srsConversion = false;
            int srid = def.getSrid();
            boolean geodetic = false;
            SRS srs = null;
            SRSCache srsCache = DSManager.getSRSCache(dataSourceName);
            srs = srsCache.get(srid);
            if (srs != null)
            {
                geodetic = srs.isGeodetic();
                srs.getUnit();
            } else if (def.getSrid() > 0)
            {
                log.warning("cannot locate an SRS object for srid: " + def.getSrid());
            }
            // Keep the unconverted extent (in the master SRID)
            double ooxl = xl;
            double ooxr = xr;
            double ooyb = yb;
            double ooyt = yt;
            double scale = ctx.getCurrentScale();
            // convert the extent to theme spatial reference system
            if ((ctx.getMasterSRID() > 0) && (srid > 0) && (srid != ctx.getMasterSRID()) && oracle)
            {
                // An infinite scale means a full-extent request. The window is left as is, but
                // srsConversion is still set so each geometry is converted back to the master
                // SRID.
                if ((scale == java.lang.Double.POSITIVE_INFINITY) || (scale == Double.NEGATIVE_INFINITY))
                {
                    // if this is full extent, extentRect0 will become full extent after
                    // converting the SRS.
                    // No need to do anything here.
                    srsConversion = true;
                } else
                {
                    double[] masterMBR = new double[4];
                    masterMBR[0] = xl;
                    masterMBR[1] = yb;
                    masterMBR[2] = xr;
                    masterMBR[3] = yt;
                    // Conversion uses the open connection. A null result ends preparation with an
                    // error and no data.
                    double[] myMBR = Util.convertMBR(masterMBR, ctx.getMasterSRID(), srid, conn);
                    if (myMBR != null)
                    {
                        xl = myMBR[0];
                        yb = myMBR[1];
                        xr = myMBR[2];
                        yt = myMBR[3];
                        srsConversion = true;
                    } else
                    {
                        if (conn != null)
                            DSUtil.closeDBConnection(conn, dataSourceName);
                        ctx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
                        return (0);
                    }
                }
            }

            // At full extent the scale-range check is skipped, so the theme always loads.
            if ((scale == java.lang.Double.POSITIVE_INFINITY) || (scale == Double.NEGATIVE_INFINITY))
            {
                // don't do anything is it is full extent
            } else
            {
                double extentHeight = yt - yb;
                double oExtentHeight = ooyt - ooyb;
                // Ratio of the theme-SRS extent height to the master extent height, so that a
                // scale in master units can be compared in theme units. For example, a 2-unit
                // master height converted to a 200000-unit theme height gives a factor of 100000.
                // Without conversion the factor is 1. A zero master height gives NaN or infinity.
                double scaleFactor = Math.abs(extentHeight) / Math.abs(oExtentHeight);
                log.finer("[Master scale] " + scale + " [Theme scale factor] " + scaleFactor);
                double scaleToCompare = scale * scaleFactor;
                if ("RATIO".equals(getTheme().getScaleType()))
                { // convert scale to current extent
                    // ratio scale depends on the coordinate system; compute it at the center of the extent
                    double centerx = 0.0;
                    double centery = 0.0;
                    // When the SRIDs differ, the ratio scale is computed in the master SRS at the
                    // centre of the unconverted extent. The factor is reset to 1 because the scale
                    // is already in master units. Unlike the extent conversion, this test does not
                    // require an Oracle database.
                    if ((ctx.getMasterSRID() > 0) && (srid > 0) && (srid != ctx.getMasterSRID()))
                    {
                        srs = srsCache.get(ctx.getMasterSRID());
                        centerx = (ooxl + ooxr) / 2;
                        centery = (ooyb + ooyt) / 2;
                        scaleFactor = 1.0;
                    } else
                    {
                        centerx = (xl + xr) / 2;
                        centery = (yb + yt) / 2;
                    }
                    if (ctx.isTileRequest())
                    {
                        // For geodetic SRSs on tile requests, the ratio scale is always taken at
                        // (0,0) rather than at the extent centre.
                        if (srs != null && srs.isGeodetic())
                        {
                            // Don't use the center in lat/long: the center would make a nonlinear
                            // transformation during the tile request.
                            centerx = 0.0;
                            centery = 0.0;
                        }
                    }
                    // With no SRS available, a ratio scale cannot be computed, so the theme
                    // reports an error and loads nothing.
                    if (srs == null)
                    {
                        if (conn != null)
                            DSUtil.closeDBConnection(conn, dataSourceName);
                        ctx.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                        return (0);
                    } else
                    {
                        scaleToCompare = srs.getRatioScale(scale * scaleFactor, new java.awt.geom.Point2D.Double(centerx, centery));
                        // Rounded to a whole ratio before the range check. For example, 24999.6
                        // compares as 25000.
                        scaleToCompare = Math.round(scaleToCompare);
                        log.finer("Ratio scale to compare: " + scaleToCompare);
                    }
                }
                // Out-of-range themes return before the provider is queried, so no features are
                // loaded.
                if (getTheme().withinRenderScaleLimits(scaleToCompare) == false)
                {
                    // skip loading data for a theme outside its scale range
                    log.warning("Scale definition for theme " + getTheme().getName() + " is out of range.");
                    if (conn != null)
                        DSUtil.closeDBConnection(conn, dataSourceName);
                    return (0);
                }
            }
            // The connection is released here. Later per-geometry SRID conversion is given only
            // the data source name, not this connection. The early returns above release it before
            // returning.
            if (conn != null)
                DSUtil.closeDBConnection(conn, dataSourceName);
            boolean nearPole = false;
            // Only for geodetic windows wider than 2 and narrower than 120 units. The left edge is
            // floored, so -73.6 becomes -74. This only widens the window westward.
            if (geodetic && (((xr - xl) > 2 && (xr - xl) < 120)))
                nearPole = true;
            if (nearPole)
            {
                xl = Math.floor(xl);
                log.finest("jtvpxfmfxed: xl=" + xl);
            }

            log.finest("[ " + def.getName() + " ]:  " + xl + "," + yb + "," + xr + "," + yt);

            // Collect the styled features for the extent
            ArrayList<StyledFeatureI> vect = new ArrayList<StyledFeatureI>(128);

            // Create a list of attributes to select. Use the select attributes to generate this list
            String[] attributes = null;
            ArrayList attrs = new ArrayList();
            // Column names are upper-cased and added once each. The key column is skipped when it
            // is "N/A". If no column is listed, attributes stays null.
            if (def.getLabelColumn() != null)
                attrs.add(def.getLabelColumn().toUpperCase());
            if (def.getKeyColumn() != null && !def.getKeyColumn().equals("N/A") &&
                !attrs.contains(def.getKeyColumn().toUpperCase()))
                attrs.add(def.getKeyColumn().toUpperCase());
            if (def.getNonSpatialColumns() != null)
            {
                String[] nsspatials = def.getNonSpatialColumns();
                for (int i = 0; i < nsspatials.length; i++)
                {
                    if (!attrs.contains(nsspatials[i].toUpperCase()))
                        attrs.add(nsspatials[i].toUpperCase());
                }
            }
            if (def.getIdentifiableColumns() != null)
            {
                Field[] identcolumns = def.getIdentifiableColumns();
                for (int i = 0; i < identcolumns.length; i++)
                {
                    if (!attrs.contains(identcolumns[i].getName().toUpperCase()))
                        attrs.add(identcolumns[i].getName().toUpperCase());
                }
            }
            if (attrs.size() > 0)
                attributes = (String[]) attrs.toArray(new String[attrs.size()]);
            Rectangle2D.Double extent = new Rectangle2D.Double(xl, yb, xr - xl, yt - yb);
            boolean rotatedGeom = false;
            if (full == true && ctx.getRotation() != 0)
            {
                log.warning("Rotation is currently ignored for full extent.");
            } else if (ctx.getRotation() != 0 && full != true)
            {
                // Rotations outside -360..360 are logged and the unrotated window is used.
                if (ctx.getRotation() < -360 || ctx.getRotation() > 360)
                {
                    log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
                } else
                {
                    double[] rotatedMBR = Util.rotateMBR(xl, yb, xr, yt, ctx.getRotation());
                    if (rotatedMBR != null)
                    {
                        // replace the current extent with the rotated MBR. we don't want to clip any of the
                        // rotated shapes
                        rotatedGeom = true;
                        // The search window becomes the union of the original window and the
                        // rotated MBR, so rotated shapes at the edges are not clipped.
                        xl = Math.min(rotatedMBR[0], xl);
                        yb = Math.min(rotatedMBR[1], yb);
                        xr = Math.max(rotatedMBR[2], xr);
                        yt = Math.max(rotatedMBR[3], yt);
                        log.finest("Rotation angle: " + ctx.getRotation());
                        log.finest("Search window for rotation: " + xl + "," + yb + "," + xr + "," + yt);
                        extent = new Rectangle2D.Double(xl, yb, xr - xl, yt - yb);
                    } else
                    {
                        log.info("Rotated MBR is null. Rotation ignored.");
                    }
                }
            }
            // Set the filter resolution
            Point2D filterResolution = null;
            if (dataProvider instanceof ShapefileDataProvider)
            {
                if (getTheme().getDecorator().getMinimumFeatureSizePx() > 0)
                {
                    double width = ctx.getDeviceWindow().getWidth();
                    double height = ctx.getDeviceWindow().getHeight();
                    double wsizeUOM = (xr - xl);
                    double hsizeUOM = (yt - yb);
                    // Map units per device pixel times the minimum feature size in pixels. For
                    // example, a 1000-unit-wide window on 500 pixels is 2 units per pixel; with a
                    // 3-pixel minimum the filter is 6. Only ShapefileDataProvider receives it. A
                    // zero device size gives infinity.
                    double wpixUOM = wsizeUOM / width;
                    double hpixUOM = hsizeUOM / height;
                    double filterRX = wpixUOM * getTheme().getDecorator().getMinimumFeatureSizePx();
                    double filterRY = hpixUOM * getTheme().getDecorator().getMinimumFeatureSizePx();
                    filterResolution = new Point2D.Double();
                    filterResolution.setLocation(filterRX, filterRY);
                    // Set the filter resolution so that the rest of the shapefile data provider can handle the
                    // setting of values.
                    ((ShapefileDataProvider) dataProvider).setFilterResolution(filterResolution);
                }
            }

            SDataSet dataSet = null;
            long start = System.currentTimeMillis();

            // Definition properties are used only when nothing non-empty was set through
            // setRuntimeProperties. The nsdp keys below are written into a copy of whichever object
            // this field then holds.
            if (runtimeProperties == null || runtimeProperties.size() == 0)
            {
                runtimeProperties = def.getRuntimeProperties();
            }

            // Recomputes the nsdp key column and values on every call, so values from an earlier
            // call are not reused.
            checkNsdpHandler(ctx);

            Properties queryProperties = runtimeProperties;
            if (nsdpKeyColumn != null && nsdpKeyValues != null && nsdpKeyValues.length > 0)
            {
                queryProperties = new Properties();
                if (runtimeProperties != null)
                    queryProperties.putAll(runtimeProperties);
                queryProperties.setProperty("nsdpkeycolumn", nsdpKeyColumn);
                // Values are single-quoted with embedded quotes doubled. For example, O'Brien and
                // X become 'O''Brien','X'. A null value becomes the text 'null'.
                String kvs = "'" + quoteLiteral(nsdpKeyValues[0]) + "'";
                for (int i = 1; i < nsdpKeyValues.length; i++)
                {
                    kvs = kvs + ",'" + quoteLiteral(nsdpKeyValues[i]) + "'";
                }
                queryProperties.setProperty("nsdpkeyvalues", kvs);
            }

            // check the ignore spatial filter flag for this theme. if it is
            // set, do not use the search window.
            if (def.getIgnoreSpatialFilter() == true)
            {
                // With the flag set, the provider receives a null extent instead of a search
                // window.
                extent = null;
            }
            log.finest("Calling data provider buildDataSet method.");
            dataSet = dataProvider.buildDataSet(extent, attributes, def.getQueryCondition(), bindingParameters, queryProperties);
            // A null data set loads nothing; features were already cleared above.
            if (dataSet == null)
            {
                log.info("Spatial provider returned a null data set.");
                return 0;
            }
            long buildEnd = System.currentTimeMillis();
            log.info("Time to build data set from provider: " + (buildEnd - start) + " ms.");
            // Restore the master-SRID extent after the query, because converted geometries come
            // back in the master SRID. The rotation centre below must be in those same
            // coordinates.
            if ((ctx.getMasterSRID() > 0) && srsConversion)
            {
                log.info("Feature geometries will have SRID conversion.");
                xl = ooxl;
                xr = ooxr;
                yb = ooyb;
                yt = ooyt;
            }
            if (rotatedGeom)
            {
                log.info("Feature geometries will be rotated by " + ctx.getRotation() + " degrees.");
            }
            // iterate through the data set objects.
            JSDOGeometry geom;
            for (int i = 0; i < dataSet.getSize(); i++)
            {
                // A positive maximum caps the number of features added. Rows skipped for null
                // objects or geometries do not count. Zero or negative means no cap.
                if (maxFeaturesToBePrepared > 0 && vect.size() >= maxFeaturesToBePrepared)
                {
                    break;
                }

                SObject sobject = dataSet.getObject(i);
                if (sobject == null)
                {
                    // this element will be null -skip over it
                    continue;
                }
                Object spatialObject = sobject.getObject();
                if (spatialObject == null)
                {
                    log.warning("Object geometry is null for element " + i + ". Object ignored.");
                } else
                {
                    geom = null;
                    // check if this geometry is JGeometry or JSDOGeometry
                    // and recast it to JSDOGeometry if it is not
                    if (spatialObject instanceof JGeometry)
                    {
                        geom = JSDOGeometry.recast((JGeometry) spatialObject);
                    } else
                    {
                        // Any object that is neither JGeometry nor JSDOGeometry throws
                        // ClassCastException here.
                        geom = (JSDOGeometry) sobject.getObject();
                    }
                    if (geom != null)
                    {
                        StyledFeatureI sf = getNewStyledFeatureInstance();
                        sf.setRenderingRules(def.getRenderingRules());
                        // Tag the geometry with the theme SRID before conversion, because
                        // conversion reads its source SRID from the geometry.
                        geom.setSRID(def.getSrid());
                        // if srid conversion is needed, convert the geometry.
                        if ((ctx.getMasterSRID() > 0) && srsConversion)
                        {
                            JGeometry jgNew = null;
                            if (i % 50 == 0)
                            {
                                log.finer("Transforming geometry " + i);
                            }
                            try
                            {
                                jgNew = Util.processSRIDConversion(dataSourceName, geom, ctx.getMasterSRID());
                            } catch (Exception e)
                            {
                                // A failed or null conversion keeps the geometry in the theme
                                // SRID, with no error reported.
                                jgNew = null;
                            }
                            if (jgNew != null)
                            {
                                geom = JSDOGeometry.recast(jgNew);
                            }
                        }
                        // if the rotate geometry is needed, rotate the geomtry
                        if (rotatedGeom)
                        {
                            // Rotates about the centre of the current window. This is the master
                            // extent if it was restored above, otherwise the search window
                            // enlarged by the rotated MBR.
                            JGeometry jgNew = Util.rotateGeometry(geom, ((xl + xr) / 2), ((yb + yt) / 2), ctx.getRotation());
                            if (jgNew != null)
                            {
                                geom = JSDOGeometry.recast(jgNew);
                            }
                        }
                        sf.setGeometry(geom);
                        sf.setDataSource(dataSourceName);
                        // The first rendering rule's style takes precedence over the definition's
                        // feature style name.
                        if (def.getRenderingRules() != null && def.getRenderingRules().length > 0)
                        {
                            sf.setFeatureStyleName(def.getRenderingRules()[0].getStyleName());
                        } else
                        {
                            sf.setFeatureStyleName(def.getFeatureStyleName());
                        }
                        Field[] fields = sobject.getAtttributes();
                        ArrayList tempnonspatials = new ArrayList();
                        ArrayList tempidents = new ArrayList();
                        if (fields != null)
                        {
                            for (int j = 0; j < fields.length; j++)
                            {
                                String fieldName = fields[j].getName();
                                // set the label here
                                if (def.getLabelColumn() != null && fieldName.equalsIgnoreCase(def.getLabelColumn()))
                                {
                                    // A null label value sets a null label; the key column below
                                    // behaves the same.
                                    sf.setLabel(fields[j].getValue() == null ? null : fields[j].getValue().toString());
                                    sf.setLabelStyleName(def.getLabelStyleName());
                                }
                                if (def.getKeyColumn() != null && fieldName.equalsIgnoreCase(def.getKeyColumn()))
                                {
                                    sf.setID(fields[j].getValue() == null ? null : fields[j].getValue().toString());
                                }
                                if (def.getNonSpatialColumns() != null)
                                {
                                    String[] nonspatiallabels = def.getNonSpatialColumns();
                                    for (int k = 0; k < nonspatiallabels.length; k++)
                                    {
                                        if (fieldName.equalsIgnoreCase(nonspatiallabels[k]))
                                        {
                                            // get a copy of the original field
                                            Field afield = (Field) fields[j].clone();
                                            tempnonspatials.add(afield);
                                        }
                                    }
                                }
                                if (def.getIdentifiableColumns() != null)
                                {
                                    Field[] identifiables = def.getIdentifiableColumns();
                                    for (int k = 0; k < identifiables.length; k++)
                                    {
                                        if (fieldName.equalsIgnoreCase(identifiables[k].getName()))
                                        {
                                            // get a copy of the original field and set the display name
                                            Field afield = (Field) fields[j].clone();
                                            // The copy carries the display name configured for the
                                            // identifiable column, not the provider's.
                                            afield.setDisplayName(identifiables[k].getDisplayName());
                                            tempidents.add(afield);
                                        }
                                    }
                                }
                            }
                            if (tempnonspatials.size() > 0)
                                sf.setRenderableAttributes((Field[]) tempnonspatials.toArray(new Field[tempnonspatials.size()]));
                            if (tempidents.size() > 0)
                                sf.setIdentifiableAttributes((Field[]) tempidents.toArray(new Field[tempidents.size()]));
                        }
                        vect.add(sf);
                    }
                }
            }
            long end = System.currentTimeMillis();
            log.info("[ " + def.name + " ] total time loading " + vect.size() + " features: " + (end - start) + "ms.");
            TopThemeQueries.add(end - start, getTheme().getName(), getTheme().getDataSourceName(),
                    "Custom theme spatial provider [" + def.getProviderID() + "]", "features loaded = " + vect.size());
            // No features: the producer stays empty rather than holding an empty list.
            if (vect.size() <= 0)
            {
                return (0);
            }
            // set my styledFeatures member to this new vector
            setStyledFeatures(vect);
            return features.size();
        } finally
        {
            customSensor.stop(sensorStart);
        }
    }

    @Override
    public StyledFeatureI getNewStyledFeatureInstance()
    {
        return (new StyledFeature());
    }

    /** Release theme's resources (notably, spatial index) */
    @Override
    public void destroy()
    {
        // After destroy, the getters return null and size() returns 0 until data is set again.
        if (features != null)
            features.destroy();
        features = null;
    }

    @Override
    public void abort()
    {
    }

    private static String quoteLiteral(String value)
    {
        return (value == null) ? null : value.replace("'", "''");
    }

    /**
     * Keeps the current LocalThemeDataProducer but empties it, so size() reports 0 while getters
     * still return its values.
     */
    private void clearFeatures()
    {
        if (features != null)
        {
            features.setStyledFeatures((ArrayList) null);
        }
    }

    /**
     * This method will handle post preparation phase before rendering.
     * 
     * @param ctx
     *            visualization context
     */
    @Override
    public void postPreparation(VisContext ctx)
    {
        if (features != null)
        {
            features.postPreparation(ctx);
        }
    }

    public void setRuntimeProperties(Properties p)
    {
        runtimeProperties = p;
    }

    public Properties getRuntimeProperties()
    {
        return runtimeProperties;
    }

    /**
     * Sets the key column from the handler's spatial join column and one key value per row, in row
     * order. With no handler, definition or rows, both stay null and no key filter is added.
     */
    private void checkNsdpHandler(VisContext ctx)
    {
        nsdpKeyColumn = null;
        nsdpKeyValues = null;

        if (ctx == null || def == null)
            return;

        NsDpHandler hndlr = Theme.getNsdpHandler(ctx, def.getName());

        if (hndlr == null)
            return;

        NsDpInfo info = hndlr.getDef();

        if (info == null)
            return;

        NSDataSet ds = hndlr.getData();

        boolean good = (ds != null && ds.size() > 0);

        if (!good)
        {
            log.warning("Your NSDP data set contains no data yet; no DB filtering will be done!");
            return;
        }

        NSRow[] nsRows = ds.getRows();
        NSRow row0 = nsRows[0];

        int i = 0;
        for (i = 0; i < nsRows.length && nsRows[i].getKeyAttribute().getType() == 0; i++)
        {
        }

        nsdpKeyColumn = info.getJoinColumnSpatial();
        nsdpKeyValues = new String[nsRows.length];

        for (i = 0; i < nsRows.length; i++)
            nsdpKeyValues[i] = nsRows[i].getKeyAttribute().getString();
    }

    public void setBindingParameters(Object[] bps)
    {
        bindingParameters = bps;
    }

    public Object[] getBindingParameters()
    {
        return bindingParameters;
    }
    
    @Override
    public long getMaxFeaturesToBePrepared()
    {
        return maxFeaturesToBePrepared;
    }
    
    @Override
    public void setMaxFeaturesToBePrepared(long max)
    {
        maxFeaturesToBePrepared = max;
    }
}
