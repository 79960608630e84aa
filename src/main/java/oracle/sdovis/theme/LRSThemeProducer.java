/*
 * Loads the features of a map theme from a database for one map window and holds them for
 * rendering. prepareData turns the window into bounds and calls loadFeaturesInWindow, which gets a
 * pooled connection, splits and converts the query box, checks scale limits, enters any workspace
 * and passes on to loadFeaturesInAdjustedMBR. That method runs the query helper's SQL, turns each
 * row into a styled feature with readCurrentRow, shifts and projects each geometry and grows
 * mDataExtent. The result is wrapped in a LocalThemeDataProducer that backs every accessor.
 * abort() may run on another thread: it sets the volatile flag and cancels the statement kept in
 * stmt. fetchFeatures and _loadAllFeatures reuse readCurrentRow for spatial-operation queries and
 * for the definition's R-tree, and fetchFromInMemoryCache filters features the definition already
 * holds.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.instrument.PhaseEvent;
import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SensorCreator;
import oracle.mapviewer.utils.MapCSBean;
import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.DataException;
import oracle.sdovis.Graticule;
import oracle.sdovis.HMPointFeature;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ppp.CSTransformP3;
import oracle.sdovis.ppp.PPPInterface;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * State kept between calls: the loaded features, their data extent, the running statement for
 * abort(), the request boxes and the post-processors; prepareData and the load methods overwrite
 * these on each run.
 */
public class LRSThemeProducer implements ThemeDataProducer {
    
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    
    /**
     * Phase sensor started and stopped around each prepareData call to time data preparation.
     */
    private static final PhaseEvent LRSSensor = SensorCreator.createPhaseEvent (
            SensorCreator.NounsEnum.THEMEPRODUCER, "PredLRS", "Producer", "Time spent preparing data");

    protected Theme owner;            // the theme
    protected LRSThemeDefinition def; // the theme definition

    /**
     * Wrapper around the last loaded feature list; null until setStyledFeatures or prepareData
     * runs and again after destroy(), and every accessor returns 0 or null while it is null.
     */
    LocalThemeDataProducer features; // features for this theme
    /**
     * Union of the MBRs of the features kept by the last query; reset to null before each result
     * set is read and grown by extendMbr.
     */
    Rectangle2D mDataExtent; // the data extent rectangle

    /**
     * Bind values handed to the query helper's prepare call by every query this producer runs.
     */
    private Object[] mBindingParameters = null; 
    /**
     * Statement currently executing, kept in a field so abort() can cancel it from another thread.
     */
    private PreparedStatement stmt = null;
    /**
     * Volatile so that a flag set by abort() on another thread is seen by the fetch loop in
     * loadFeaturesInAdjustedMBR and by the error handling in prepareData.
     */
    private volatile boolean aborted = false;  // reset when a theme prep starts
    /**
     * Request boxes in the master SRID stored by loadFeaturesInWindow; they stay NaN until a query
     * sets them, and queryMBR2 is set only when the box was split.
     */
    private double [] queryMBR = new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    private double [] queryMBR2 = new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

    /**
     * Cap on the number of features read per query; zero or negative, as by default, means no cap.
     */
    private long mMaxFeaturesToBePrepared = -1;
    
    private LRSThemeProducer() { // not allowing people to create empty this way.
    }
    
    /**
     * Name of the resource bundle used to translate labels; labels are translated only when this
     * and the user's language are both set.
     */
    private String resourceClass = null;
    /**
     * Post-processors run by postPreparation; kept null rather than empty, so that method can skip
     * them.
     */
    private List<PPPInterface> p3List=null;    

    /**
     * Number of features between Thread.yield calls in the load loops; also the initial capacity
     * of the list in loadFeaturesInAdjustedMBR.
     */
    private static final int YIELD_COUNT = 1000;
    
    /**
     *  Constructor.
     */
    public LRSThemeProducer(Theme t, Object[] bindingParms) {
        // The theme's definition must be an LRSThemeDefinition, or the cast below throws
        // ClassCastException.
        owner = t;
        def = (LRSThemeDefinition) t.getDefinition();
        // The query helper is stored on the definition, so it is created once and later producers
        // for the same definition reuse it.
        if (def.getQueryHelper() == null) {
            LRSThemeQueryHelper queryHelper = new LRSThemeQueryHelper(def);
            def.setQueryHelper(queryHelper);
        }

        mBindingParameters = bindingParms;
        resourceClass = def.getResourceClassName();
    }

    /**
     *  Get the theme that this producer is producing data for.
     */
    @Override
    public Theme getTheme() {
        return owner;
    }

    /**
     *  Get the size of the theme (number of features).
     */
    @Override
    public int size() {
        // Counts features only after a load; zero before one and after destroy().
        if (features != null)
            return features.size();
        return 0;
    }

    @Override
    public void setStyledFeatures(StyledFeatureI[] input ) {
        // Replaces any earlier features with the given array; unlike the List overload below, it
        // returns no count.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(input);
    }

    /**
     *  Prepare the theme for data access.
     *  If the window is special, then use an unbounded window.
     *  @param window  the window that data needs will need to be delivered to.
     *  @param context the VisContext in which the data is being prepared for.
     *  @return the number of data item prepared
     */
    @Override
    public int prepareData(Rectangle2D window, VisContext context) throws DataException {

     // The sensor is stopped in the finally block, so timing is recorded even when loading fails
     // or is aborted.
     long fs = 0;
      try {
        fs = LRSSensor.start();

        // Cleared at the start so an abort from an earlier preparation does not stop this one.
        aborted = false;
        double minx;
        double miny;
        double maxx;
        double maxy;
        // A special window means no spatial bound, so infinite corners are passed down; the box
        // that reaches loadFeaturesInAdjustedMBR is tested again with MapMaker.isSpecial to choose
        // the unbounded query.
        if (MapMaker.isSpecial(window)) {
            minx = Double.NEGATIVE_INFINITY;
            miny = Double.NEGATIVE_INFINITY;
            maxx = Double.POSITIVE_INFINITY;
            maxy = Double.POSITIVE_INFINITY;
        } else {
            minx = window.getMinX();
            miny = window.getMinY();
            maxx = window.getMaxX();
            maxy = window.getMaxY();
        }

        // This local list shadows the features field; the field is set afterwards by
        // setStyledFeatures(List).
        List<StyledFeatureI> features = null;

        // Must be set before loading, because getNewStyledFeatureInstance reads it to choose
        // HMPointFeature or StyledFeature for each row.
        def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(def, context);

        try {
              features =
                    loadFeaturesInWindow(minx, miny, maxx, maxy, context);
        } catch (Exception e) {
            String message = e.getMessage();
            // ORA-01013 is Oracle's error for a cancelled call, which abort() triggers through
            // stmt.cancel(). That error, or any error after abort(), is reported as a user abort
            // and is not logged as severe.
            if((message==null || message.indexOf("ORA-01013")<0) && !aborted) {
                log.log(Level.SEVERE, "*** Exception while querying theme: " +
                        def.getName(), e);
                // Any other failure is logged and wrapped in a DataException carrying the theme
                // name and the cause.
                throw new DataException("Exception while querying theme: " +
                                        def.getName(), e);
            } else
                throw new DataException("Aborted by user.", e);
        }
        
        // A null list, returned when no connection was obtained or the box conversion or scale
        // check failed, gives an empty producer and a count of 0.
        return setStyledFeatures(features);                        
      } finally {
         LRSSensor.stop(fs);
      }
    }
    
    /**
    * In-memory query of the styled features held by the theme definition
    * within the given window.
    */
    
    Vector fetchFromInMemoryCache(Rectangle2D window, VisContext context) throws DataException {
        double minx;
        double miny;
        double maxx;
        double maxy;
        // Set when a rotated search box is in use, so each feature's geometry is rotated before it
        // is filtered.
        boolean checkRotation = false;

        Rectangle2D searchWindow = window;
        minx = window.getMinX();
        maxx = window.getMaxX();
        miny = window.getMinY();
        maxy = window.getMaxY();

        log.finest("Search window: " + minx + "," + miny + "," + maxx + "," + maxy);
        Vector features = new Vector(128, 128);
        // Scale checks and rotation are skipped entirely when the current scale is infinite.
        double sd = context.getCurrentScale();
        getTheme().setShowLabels(true);
        if (sd != Double.POSITIVE_INFINITY && sd != Double.NEGATIVE_INFINITY) {
            double currentScale = sd;
            // For RATIO scale types the context scale is converted with the theme SRS at the
            // window centre before it is compared with the theme limits; without an SRS an error
            // is reported and an empty vector returned.
            if ("RATIO".equals(getTheme().getScaleType())) {
                SRSCache srsCache = DSManager.getSRSCache(def.getDataSourceName());
                SRS srs = srsCache.get(def.getSrid());
                if (srs == null) {
                    context.processDataError(null, log,
                                             RSBundle.getMsg("MAPVIEWER-01025"));
                    return features;
                }
                if (window != null) {
                    currentScale =
                        srs.getRatioScale(sd, new Point2D.Double(window.getCenterX(), window.getCenterY()));
                } else {
                    currentScale = srs.getRatioScale(sd, null);
                }

                log.finer("Ratio scale to compare: " + currentScale);
            }

            // Out of the render range an empty vector is returned; out of only the label range the
            // features are still returned, with labels switched off on the theme.
            if (!getTheme().withinRenderScaleLimits(currentScale)) {
                log.finer("Scale definition for theme " + getTheme().getName() +
                          " is out of range.");
                return features;
            } else if (!getTheme().withinLabelScaleLimits(currentScale)) {
                log.finer("Label Scale definition for theme " +
                          getTheme().getName() +
                          " is out of range. Labels will not be rendered.");
                getTheme().setShowLabels(false);
            }
            // The search box grows to cover both the original box and the MBR returned by
            // Util.rotateMBR, so features that rotate into view are found; a null result leaves
            // rotation off.
            if (context.getRotation() != 0) {
                double[] rotatedMbr =
                    Util.rotateMBR(minx, miny, maxx, maxy, context.getRotation());
                if (rotatedMbr != null) {
                    minx = Math.min(rotatedMbr[0], minx);
                    miny = Math.min(rotatedMbr[1], miny);
                    maxx = Math.max(rotatedMbr[2], maxx);
                    maxy = Math.max(rotatedMbr[3], maxy);
                    log.finest("Rotation angle: " + context.getRotation());
                    log.finest("Search window for rotation: " + minx + "," + miny + "," +
                               maxx + "," + maxy);
                    checkRotation = true;

                    searchWindow =
                            new Rectangle2D.Double(minx, miny, maxx - minx, maxy -
                                                   miny);
                } else {
                    log.info("Rotated MBR is null. Rotation ignored.");
                }
            }
        }
        // check for internationalization
        ResourceBundle rb = null; // resource bundle to use for translation
        if (resourceClass != null && context.getUserLanguage() != null) {
            rb = I18nUtil.getRB(resourceClass, context.getUserLanguage());
        }

        // The definition's in-memory search supplies the candidates; a null result leaves the
        // returned vector empty.
        final Vector v = getStyledFeatures(searchWindow);
        if (v != null) {
            Rectangle2D queryWindow;
            // Tile requests shift against the tile window itself; other requests shift against the
            // context's query window.
            if (context.isTileRequest()) {
                queryWindow =
                        window; // avoid the second filtering against query window for map tiling
            } else {
                queryWindow = context.getQueryWindow();
            }
            Proj projection = context.getProjection();
            for (int i = 0; i < v.size(); i++) {
                StyledFeatureI f = (StyledFeatureI)v.get(i);
                JSDOGeometry g = f.getGeometry();
                // Each geometry is rotated about the centre of the enlarged search box; a feature
                // whose rotation or recast returns null is skipped.
                if (checkRotation) {
                    JGeometry rotated =
                        Util.rotateGeometry(g, (minx + maxx) / 2.0, (miny + maxy) / 2.0,
                                            context.getRotation());
                    if (rotated != null) {
                        g = JSDOGeometry.recast(rotated);
                        if (g == null) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                boolean insideIt = false;

                // shift may return null, which drops the feature.
                g = context.getSrs().shift(g, queryWindow);

                if (g != null) {
                    // With a projection, a geometry that contains the projection's opposite point
                    // is dropped; any other is projected and dropped if projection returns null.
                    if (projection != null) {
                        Proj.P2 p2 = projection.getOpposite();
                        insideIt = g.pointInPolygon(p2.x, p2.y);
                        if (!insideIt) {
                            g = SRS.proj(g, projection, 0);
                            if (g == null) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }

                    // A new feature instance is filled from the cached one, so no setter is ever
                    // called on the cached feature f; only the copy receives the shifted, rotated
                    // or projected geometry and the translated label.
                    StyledFeatureI renderableF = getNewStyledFeatureInstance();

                    renderableF.setShapeSimplified(f.isShapeSimplified());

                    renderableF.setID(f.getID());
                    renderableF.setFeatureStyleName(f.getFeatureStyleName()); 
                    renderableF.setDataSource(f.getDataSource());
                    renderableF.setThemeName(def.getName());
                    String label = f.getLabel();
                    renderableF.setLabel(f.getLabel());
                    if (label != null && rb != null) {
                        renderableF.setTranslatedLabel(I18nUtil.getTranslation(label,
                                                                               rb));
                    }
                    renderableF.setLabelStyleName(f.getLabelStyleName());
                    renderableF.setRenderableAttributes(f.getRenderableAttributes());
                    renderableF.setIdentifiableAttributes(f.getIdentifiableAttributes());
                    renderableF.setRenderingRules(f.getRenderingRules());
                    renderableF.setGeometry(g);
                    features.addElement(renderableF);
                }
            }
         
        }

        return features;       
    }

    /**
     *  Post prepare data.
     */
    @Override
    public void postPreparation(VisContext context) {
        // Runs each post-processor in insertion order over the owner theme; loadFeaturesInWindow
        // installs a coordinate transform here when the mid-tier can convert between the theme and
        // master SRIDs.
        if (p3List != null) {
            for (int i = 0; i < p3List.size(); i++) {
                p3List.get(i).process(owner, context, null);
            }
        }
    }

    /**
     *  Get a styled feature.
     */
    @Override
    public StyledFeatureI getStyledFeature(int i) {
        if (features != null)
            return features.getStyledFeature(i);
        return null;
    }

    /**
     *  Get the theme mbr.
     */
    @Override
    public double[] getDataMBR() {
        // Returns the wrapped producer's MBR, not mDataExtent.
        if (features == null) {
            return null;
        } else {
            return features.getDataMBR();
        }
    }

    /**
     *  Get all the styled features.
     */
    @Override
    public StyledFeatureI[] getStyledFeatures() {
        if (features != null)
            return features.getStyledFeatures();
        return null;
    }

    /**
     *  Get all the selected features as a Theme.
     */
    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window,
                                                 String name) {
        if (features != null)
            return features.getSelectedFeaturesAsTheme(window, name);
        return null;
    }

    /**
     *  Get all the selected features.
     */
    @Override
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
        if (features != null)
            return features.getSelectedFeatures(window);
        return null;
    }

    /**
     * Gets a database connection.
     */
    public Connection getDBConnection(VisContext context)
            throws DataException {
        // Both a null connection and an exception are handed to context.processDataError, after
        // which null is returned; loadFeaturesInWindow then returns null with no features.
        Connection conn = null;

        try {
            if ((conn =
                 DSUtil.getDBConnection(def.getDataSourceName(), context)) !=
                null)
                return conn;

            context.processDataError(null, log,
                                     "Cannot obtain connection for data source: " +
                                     def.getDataSourceName() +
                                     ". Max connection limit reached?");
            return null;
        } catch (Exception e) {
            context.processDataError(e, log,
                                     "Exception when obtaining connection for data source: " +
                                     def.getDataSourceName());
            return null;
        }
    }

    /**
     *  Transform the query mbr from the master to the background srid
     *  @param qmbr1        the query box 1 in master srid
     *  @param qmbr2        the query box 2 in master srid
   *  @param qmbrn1    output that receives the transformed mbr in native srid
     *  @param qmbrn2    output that receives the transformed mbr in native srid
     *  @param conn         the database connection
     *  @param context      the context in which this data is being prepared
     */
    private boolean transformQueryMBRFromMasterToNative(double[] qmbr1,
                                                        double[] qmbr2,
                                                        double[] qmbrn1,
                                                        double[] qmbrn2,
                                                        Connection conn,
                                                        VisContext context) throws DataException {

        // Only qmbr1 is converted, into qmbrn1, and only for a finite scale; with an infinite
        // scale the output arrays keep their NaN values and true is returned. qmbr2 and qmbrn2 are
        // not read or written here.
        double sd = context.getCurrentScale();
        if (sd != Double.POSITIVE_INFINITY &&
            sd != Double.NEGATIVE_INFINITY) {
            double[] transqmbr =
                Util.convertMBR(qmbr1, context.getMasterSRID(),
                                def.getSrid(), conn);
            // A failed conversion reports MAPVIEWER-01024 and returns false, which makes
            // loadFeaturesInWindow stop with no features.
            if (transqmbr != null) {
                for (int i = 0; i < 4; i++) {
                    qmbrn1[i] = transqmbr[i];
                }
                log.finest("Transformed query box:[" + qmbrn1[0] + "," +
                           qmbrn1[1] + " " + qmbrn1[2] + "," + qmbrn1[3] +
                           "]");
            }
            else {
                context.processDataError(null, log,
                                         RSBundle.getMsg("MAPVIEWER-01024"));
                return false;
            }
        }
        return true;
    }
    
    /**
     *  Merges the two query boxes. The two boxes must not overlap in x.
     *  @param qmbr1        the query box 1 in master srid
     *  @param qmbr2        the query box 2 in master srid
   *  @param qmbrm        output that receives the merged mbr
     */
    private void mergeReqMBRs(double qmbr1[],
                              double qmbr2[],
                              double[] qmbrm) {
        // Without a valid first box the output array is left as it was.
        if (qmbr1 ==null || Double.isNaN(qmbr1[0])) {
            log.finest("Error in qmbr1: request window not properly specified. ");
            return;
        }

        // first copy the y values
        qmbrm[1] = qmbr1[1];
        qmbrm[3] = qmbr1[3];

        // then remove the seam when abut by modifying the x values.
        if (qmbr2==null || Double.isNaN(qmbr2[0])) {
            qmbrm[0] = qmbr1[0];
            qmbrm[2] = qmbr1[2];            
            return;
        }
        // The second box's width is added on the far side so the merged box is continuous.
        // Example: qmbr1 = [170,0,180,10] and qmbr2 = [-180,0,-175,10]; 170 > -175, so the merge
        // is [170,0,185,10]. If qmbr1 lies left of qmbr2, its minx moves left by that width
        // instead.
        if (qmbr1[0] > qmbr2[2]) {
            qmbrm[0] = qmbr1[0];
            qmbrm[2] = qmbr1[2]+(qmbr2[2]-qmbr2[0]);
        } else {
            qmbrm[0] = qmbr1[0]-(qmbr2[2]-qmbr2[0]);
            qmbrm[2] = qmbr1[2];
        }
    }
    
    /**
     * Checks the theme's scale limits against the current scale. Returns false
     * if the theme is out of its render scale range; turns labels off if it is
     * out of its label scale range.
     */
    private boolean checkThemeScale(double minx, double miny, double maxx, double maxy, double[] transqmbr, double[] transqmbr2, Connection conn, VisContext context)
            throws DataException {
        
        // transqmbr is the query box in the theme's native SRID, while minx..maxy are the same box
        // in the master SRID.
        double qxmin = transqmbr[0];
        double qymin = transqmbr[1];
        double qxmax = transqmbr[2];
        double qymax = transqmbr[3];
        
        SRSCache cache = DSManager.getSRSCache(def.getDataSourceName());
        SRS srs = cache.get(def.getSrid());
        
        // The ratio of native to master box height converts the master scale into theme units.
        // Example: a master box 2 units high that is 200000 units high natively gives a ratio of
        // 100000. A master box of zero height makes this ratio infinite or NaN.
        double themeDegreeRatio =
            Math.abs(qymax - qymin) / Math.abs(maxy - miny);
        
        double currentScale = context.getCurrentScale();
        log.finer("[Master scale] " + currentScale +
                       " [Theme scale factor] " +
                       themeDegreeRatio);
        
        double sd = currentScale * themeDegreeRatio;
        if ("RATIO".equals(getTheme().getScaleType())) {
            double rx , ry; 
            // When both SRIDs are positive and differ, the ratio scale is taken in the master SRS
            // at the master box centre and the height ratio is reset to 1, so currentScale is used
            // unchanged.
            if (context.getMasterSRID() > 0 && def.getSrid() > 0 && 
                def.getSrid() != context.getMasterSRID()) {
                srs = cache.get(context.getMasterSRID());
                rx = (minx + maxx) / 2.0;
                ry = (miny + maxy) / 2.0;
                themeDegreeRatio = 1.0;   
                
            } else {
                rx = (qxmin + qxmax) / 2.0;
                ry = (qymin + qymax) / 2.0;
            }


            if (context.isTileRequest() && srs != null && srs.isGeodetic()) {
                // for geodetic tile requests the ratio scale is taken at the
                // origin so it does not depend on the tile's position.
                rx = 0.0;
                ry = 0.0;
            }
            // A missing SRS, theme or master, reports MAPVIEWER-01025 and returns false, so no
            // features are loaded.
            if (srs == null) {
                context.processDataError(null, log,
                                         RSBundle.getMsg("MAPVIEWER-01025"));
                return false;
            }
            

            // The ratio scale is rounded to a whole number before the limit checks.
            sd =
                    Math.round(srs.getRatioScale(currentScale * themeDegreeRatio,
                                                 new Point2D.Double(rx, ry)));
            log.finer("Ratio scale to compare: " + sd);
        }

        // check scale limit of this theme
        if (!getTheme().withinRenderScaleLimits(sd)) {
            log.finer("Scale definition for theme " +
                           getTheme().getName() + " is out of range.");
            return false;
        } else if (!getTheme().withinLabelScaleLimits(sd)) {
            // set label appropriately
            log.finer("Label Scale definition for theme " +
                           getTheme().getName() +
                           " is out of range. Labels will not be rendered.");
            getTheme().setShowLabels(false);
        }
        return true;
    }

    /**
     *  Load in memory features within the window given
     *  @return the list of features retrieved
     */
    private List loadFeaturesInAdjustedMBR(double[] qmbr, 
                                           double minx, double miny,
                                           double maxx, double maxy, 
                                           boolean geodetic,
                                           Connection conn, VisContext context,
                                           boolean isDBOracle, boolean transformed) throws Exception {

        // Used for the total load time that the finally block logs and records in TopThemeQueries.
        long start = System.currentTimeMillis();
        
        List editList = new ArrayList(YIELD_COUNT);
        int count = 0;  // total features loaded
        double xMin = qmbr[0];
        double yMin = qmbr[1];
        double xMax = qmbr[2];
        double yMax = qmbr[3];
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // for debugging: 
        long stmt_open_time = 0;
        long selectStart = 0;
        long selectStop = 0;
        String logStmt = null;

        try {            
            stmt_open_time = System.currentTimeMillis();    
            // An unbounded box selects the helper's unbounded query and, later, the
            // loadNewFeatures callback instead of loadEditFeatures.
            boolean isSpecial =
                MapMaker.isSpecial(xMin, yMin, xMax, yMax);
            String clientOP = ((AbstractDBDataSource) DSManager.get(
                  def.getDataSourceName())).getDbProductVersion();
          // For Oracle databases whose version string matches below and a positive minimum feature
          // size, the size of that many pixels is computed in query units. Example: a box 1000
          // wide on 500 pixels and 800 high on 400 pixels gives min(2, 2) = 2 units per pixel, so
          // 3 pixels give 6.
          if (isDBOracle && getTheme().getDecorator().getMinimumFeatureSizePx() > 0 &&
                (clientOP.indexOf(" 10.2") > 0 || 
                clientOP.indexOf(" 10.1.0.3") > 0 || 
                clientOP.indexOf(" 10.1.0.4") > 0 || 
                Util.is11gOrAfter(clientOP))) {
                int pixelEdges =
                    getTheme().getDecorator().getMinimumFeatureSizePx(); //edge pixel x,y
              
                double geoMBRwidth =
                    Math.min(((xMax - xMin) / context.getDeviceWindow().getWidth()),
                             ((yMax - yMin) / context.getDeviceWindow().getHeight())) *
                    pixelEdges;
                if (geodetic) {
                   geoMBRwidth = geoMBRwidth * (Math.PI * 6378137.0 / 180.0);
                }
            }
 
            // The helper both builds and prepares the SQL; the binding parameters are bound inside
            // prepare.
            String querySQL =
                this.def.getQueryHelper().buildQueryString(isSpecial, context, isDBOracle);
            logStmt = querySQL;
            log.finest("Theme query [ " + def.name + " ]: " + querySQL);
            pstmt =
                    this.def.getQueryHelper().prepare(conn, querySQL, mBindingParameters,
                                   context);
            // Stored in the shared field before executing, so abort() can cancel the running
            // query.
            stmt = pstmt;
            pstmt.setFetchSize(owner.getFetchSize());
            log.finer("[ " + def.getName() + " ] Fetch size: " +
                             pstmt.getFetchSize());
            
            Proj projection = null;
            ResultSetMetaData metaData = null;

            selectStart = System.currentTimeMillis();
            rs = pstmt.executeQuery();
            
            selectStop = System.currentTimeMillis();
            // A null result set returns null at once; the finally block still closes the statement
            // and logs timings.
            if (rs == null)
                return null;                     
            metaData = rs.getMetaData();
            // The extent is rebuilt from the rows of this query only.
            mDataExtent = null;
            projection = context.getProjection();

        

        // Built once per query and passed to readCurrentRow for every row.
        Hashtable ht = buildRenderingRuleHash();

        // check for internationalization
        ResourceBundle rb = null; // resource bundle to use for translation
        if (resourceClass != null && context.getUserLanguage() != null) {
            rb = I18nUtil.getRB(resourceClass, context.getUserLanguage());
        }

            final Rectangle2D queryWindow2;
        // Tile requests shift geometries against the native query box; other requests use the
        // context's query window.
        if (context.isTileRequest()) {
            queryWindow2 =
                    new Rectangle2D.Double(xMin, yMin, xMax - xMin, yMax - yMin);
        } else {
            queryWindow2 = context.getQueryWindow();
        }
        // The loop stops at the end of the rows, on abort, or when the cap is reached. Example:
        // with mMaxFeaturesToBePrepared = 500 the loop ends once 500 features are listed; with 0
        // or -1 there is no cap. Rows dropped by readCurrentRow, shift or projection do not count.
        for (; !aborted && rs.next() && (mMaxFeaturesToBePrepared<=0 || editList.size()<mMaxFeaturesToBePrepared);) {
            StyledFeatureI newStyledFeature = readCurrentRow(rs, metaData, context, isDBOracle, transformed, ht, rb);
            if (newStyledFeature != null) {
                
                JSDOGeometry g = newStyledFeature.getGeometry();

                // Same filtering as fetchFromInMemoryCache: a null shift, a geometry holding the
                // projection's opposite point or a failed projection drops the row.
                g = context.getSrs().shift(g, queryWindow2);
                if (g != null) {
                    if (projection != null) {
                        Proj.P2 p2 = projection.getOpposite();
                        boolean insideIt =
                            g.pointInPolygon(p2.x, p2.y);
                        if (!insideIt) {
                            g = SRS.proj(g, projection, 0);
                            if (g == null) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }

                    // The extent and the count cover only features that pass the filtering.
                    double mbr[] = g.getMBR();
                    extendMbr(mbr);
                    newStyledFeature.setGeometry(g);
                    count++;                    
                    editList.add(newStyledFeature);
                    // Yielding at every YIELD_COUNT features (1000, 2000, and so on) lets other
                    // threads run during long loads; progress is logged every 5000.
                    if (count%YIELD_COUNT == 0) { 
                        Thread.currentThread().yield(); // yield periodically
                    }
                    if (count%5000 == 0)
                        log.finest("# of features loaded so far: " + count);                   
                }
            }
        }
        // Subclass hooks: unbounded queries call loadNewFeatures, bounded ones loadEditFeatures
        // with the native query box; both may add to editList.
        if (isSpecial) {
            loadNewFeatures(editList);
        } else {
            loadEditFeatures(new Rectangle2D.Double(xMin, yMin, xMax - xMin,
                                                    yMax - yMin), editList);            
        }

        // When projected and the query box is more than 45 units high, graticule lines built
        // around the projection centre are appended with the graticule style; they are added after
        // the cap, so the list can hold more than mMaxFeaturesToBePrepared entries.
        if (projection != null && (yMax - yMin) > 45.0) {
            final Proj.P2 projectionCenter = projection.getCenter();
            Graticule g = new Graticule(projection,
                                        projectionCenter.x,
                                        projectionCenter.y,
                                        15.0, 3.0, 0);
            JSDOGeometry[] lines = g.get();
            Style gstyle = Graticule.getStyle();
            for (int i = 0; i < lines.length; i++) {
                StyledFeatureI styledFeature =  getNewStyledFeatureInstance();
                styledFeature.setGeometry(lines[i]);
                styledFeature.setFeatureStyle(gstyle);
                editList.add(styledFeature);                
            }
        }
        } catch (Exception exp) {
            throw exp;
        } finally {
            // Cleanup returns to the LIVE workspace if one was entered, then closes the result set
            // and statement, logging each failure only; the connection itself is closed by the
            // caller, loadFeaturesInWindow.
            if (getTheme().getDecorator().getWorkspaceName() != null && isDBOracle) {
                try {
                    Util.gotoWorkspace(conn, "LIVE"); // go to live version
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
            }
            // runtime performance data only:
            long end_query = System.currentTimeMillis();
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            // After an abort the partial list is emptied, so the caller gets an empty list rather
            // than partial results.
            if (aborted)
                editList.clear();

            log.info("[ " + def.name + " ] sql exec time: " + (selectStop - selectStart) +
                             "ms, total time loading " + count +
                             " features: " + (end_query - start) +"ms.");
            
            // Each load is recorded with its time, theme, data source, SQL and feature count.
            TopThemeQueries.add(end_query - start, getTheme().getName(), 
                                getTheme().getDataSourceName(), logStmt, 
                                "features loaded = " + count);
         }
        return editList;
    }

    /*
     * Loads the features of this theme within the given window, which is
     * given in the master SRID.
     */
    public List loadFeaturesInWindow(double minx, double miny, double maxx,
                                     double maxy,
                                     VisContext context) throws Exception {
        // query in native coordinate system will be performed.
        List editList = null;

        // The theme SRS decides whether the data is geodetic; a missing SRS with a positive SRID
        // is only warned about and treated as not geodetic.
        SRS srs = DSManager.getSRSCache(def.getDataSourceName()).get(def.getSrid());
        log.finest("Srid is " + def.getSrid());

        boolean isGeodetic = false;
        if (srs != null) {
            isGeodetic = srs.isGeodetic();
        } else if (def.getSrid() > 0) {
            log.warning("cannot locate an SRS object for srid: " +
                             def.getSrid());
        }
        // Copies of the master-SRID window, used for the scale check and passed down unchanged.
        final double bxMinx = minx, bxMiny = miny, bxMaxx = maxx, bxMaxy = maxy;
        
        boolean transformed = false;

        // With no connection, the error has already been reported through the context and null is
        // returned. Exceptions raised further down are logged and rethrown; the early returns
        // below give whatever editList holds, possibly null.
        Connection conn = getDBConnection(context);
        if (conn == null)
            return null;

        try {
            boolean isDBOracle = true;
            // A product name not containing ORACLE, in any case, switches to the non-Oracle paths
            // for SQL, geometry reading and workspaces.
            if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") <
                0) {
                isDBOracle = false;
            }
            // Master srid version of the query box:
            // qmbrm1: the query box, split at longitude 180 if needed.
            // qmbrm2: the portion of the query box beyond the split, if any.
            //
            // Database srid version of the query box:
            // qmbrn1: for qmbrm1
            // qmbrn2: for qmbrm2

    
            double[] qmbrn1 =
                new double [] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            double[] qmbrn2 =
                new double [] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            double rffe[] =
                new double[] {minx, miny, maxx, maxy};
            double [] qmbrm1 =
                new double [] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            double [] qmbrm2 =
                new double [] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            // splitQueryMBR fills qmbrm1 and, when the box crosses, qmbrm2, and returns whether it
            // crossed.
            boolean cross =
                SRS.splitQueryMBR(rffe, qmbrm1, qmbrm2, context.getMasterSRID());
            // Wrap-around is turned off on the context when the master SRID does not support it.
            if (context.getWrapAround() && !SRS.isWrapAroundSupported(context.getMasterSRID()))
                context.setWrapAround(false);
            
            double qmbrx[] = qmbrm1;
            log.finest("Original query box is ajusted to: (" +
                            qmbrx[0] + "," + qmbrx[1] + " " + qmbrx[2] + "," +
                            qmbrx[3] + ")");

            // store the request box in case we need it later
            setRequestMBR(qmbrx);
            // a second box if the query box was split
            if (cross) {
                qmbrx = qmbrm2;
                setRequestMBR2(qmbrx);
                log.finest("Query box2 is st to: (" + qmbrx[0] + "," +
                                qmbrx[1] + " " + qmbrx[2] + "," + qmbrx[3] +
                                ")");
            }
            // continue processing           
            if (context.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != context.getMasterSRID() && isDBOracle) {
                // Conversion to the native SRID happens only for Oracle with two positive,
                // differing SRIDs; on failure the error is already reported and the still-null
                // list is returned. Otherwise the master boxes are copied, so the query runs in
                // master coordinates.
                if (!transformQueryMBRFromMasterToNative(qmbrm1, qmbrm2, qmbrn1,
                                                         qmbrn2, conn, context)) {
                    return editList;
                }
                // Tells readCurrentRow to add the master SRID to each geometry key.
                transformed = true;
            } else {
                for (int i = 0; i < 4; i++) {
                    qmbrn1[i] = qmbrm1[i];
                    qmbrn2[i] = qmbrm2[i];
                }
            }
            // add a post-processor for the mid-tier coordinate system transform
            if (context.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != context.getMasterSRID() &&
                MapCSBean.supported(def.getSrid(),
                                      context.getMasterSRID())) {
                // When the mid-tier can convert between the SRIDs, any earlier post-processors are
                // replaced by a single transform from the theme SRID to the master SRID, run later
                // by postPreparation.
                HashMap parms = new HashMap(7);
                parms.put("from_srid",
                          "" + def.getSrid());
                parms.put("to_srid",
                          "" + context.getMasterSRID());
                CSTransformP3 cstp3 = new CSTransformP3(parms);
                removeAllP3s();
                addP3(cstp3);
                log.finest("Added a PPP for mid-tier CS transform: " +
                                def.getSrid() + " to " +
                                context.getMasterSRID() + ".");
            }

            // Labels are switched back on each run; checkThemeScale may switch them off again.
            getTheme().setShowLabels(true); // assume label will be displayed
            double sd = context.getCurrentScale();

            // Make a pre-check of the theme's scale limits.
            if (sd != Double.POSITIVE_INFINITY &&
                sd != Double.NEGATIVE_INFINITY) {
                // Scale limits are checked only for a finite scale; out of range returns the
                // still-null list, so prepareData reports 0 features.
                if (!checkThemeScale(bxMinx, bxMiny, bxMaxx,
                                    bxMaxy,
                                    qmbrn1,
                                    qmbrn2,
                                    conn, context)
                    ) return editList; // false = ANYTHING but success
            }
            boolean isXRangeLessThanGrid =
                (isGeodetic && (bxMaxx - bxMinx >= 1.8) && (bxMaxx - bxMinx < 120));

            if (isXRangeLessThanGrid) {
               double xl = Math.floor(bxMinx);
               log.finest("ptvpxfmfxed: xl=" + xl);
            }
            
            // The workspace is entered on the same connection as the query, and
            // loadFeaturesInAdjustedMBR returns to LIVE when done.
            if (getTheme().getDecorator().getWorkspaceName() != null &&
                isDBOracle) {
                gotoWorkspace(conn);
            }
            
            // Only the first native box, qmbrn1, is passed to the query.
            editList = loadFeaturesInAdjustedMBR(qmbrn1, bxMinx,
                                                 bxMiny, bxMaxx,
                                                 bxMaxy,
                                                 isGeodetic,
                                                 conn,
                                                 context, isDBOracle, transformed);
        } catch (Exception e1) {
            log.warning(e1.getMessage());
            throw e1;
        } finally {
            try {
                // The connection goes back to its data source after success, early return or
                // failure alike.
                if (conn != null)
                    DSUtil.closeDBConnection(conn, def.getDataSourceName());
            } catch (Exception e2) {
                log.warning(e2.getMessage());
            }
        }
        return editList;
    }

    /**
     * Enters the theme's workspace on conn, chosen by what the decorator sets: a date first, else
     * a saved point, else the workspace alone. Any failure is logged with the workspace details
     * and rethrown as a DataException carrying that message.
     */
    void gotoWorkspace(Connection conn) throws DataException {
        String errmsg;
        try {
            if (getTheme().getDecorator().getWorkspaceName() != null) {
                if (getTheme().getDecorator().getWorkspaceDate() != null) {
                    Util.gotoWorkspaceDate(conn,
                                           getTheme().getDecorator().getWorkspaceName(),
                                           getTheme().getDecorator().getWorkspaceDate(),
                                           getTheme().getDecorator().getWorkspaceDateFormat(),
                                           getTheme().getDecorator().getWorkspaceDateNlsParam(),
                                           getTheme().getDecorator().isWorkspaceDateTsWtz());
                } else if (getTheme().getDecorator().getWorkspaceSavedPoint() !=
                           null) {
                    Util.gotoWorkspaceSavedPoint(conn,
                                                 getTheme().getDecorator().getWorkspaceName(),
                                                 getTheme().getDecorator().getWorkspaceSavedPoint());
                } else {
                    Util.gotoWorkspace(conn,
                                       getTheme().getDecorator().getWorkspaceName());
                }
            }
        } catch (Exception e) {
            errmsg = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
            if (getTheme().getDecorator().getWorkspaceDate() != null) {
                errmsg += ", Date " + getTheme().getDecorator().getWorkspaceDate();
            } else if (getTheme().getDecorator().getWorkspaceSavedPoint() !=
                       null) {
                errmsg += ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
            }            
            log.log(Level.SEVERE, errmsg, e);
            throw new DataException(errmsg);
        }
    }

    /**
     * Releases the prepared features.
     */
    @Override
    public void destroy() {
        // After destroy every accessor returns 0 or null until features are loaded again.
        if (features != null) {
            features.destroy();
        }
        features = null;
    }

    /**
     * Halts any query in progress.
     */
    @Override
    public void abort() {
        // The flag is set before cancelling, so the error raised by the cancelled statement is
        // treated as an abort in prepareData, and the fetch loop stops even if cancel fails.
        aborted = true;
        try {
            if (stmt != null)
                stmt.cancel();
        } catch (Exception e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * Fetches the features of this theme for a spatial operation. When
     * highlight is set, the features get the highlight style.
     */
    public List fetchFeatures(SpatialOp spatialOperation, VisContext context,
                              boolean highlight) throws Exception {

        // Unlike loadFeaturesInWindow, this query has no box split, scale check, feature cap or
        // abort check in its loop, and it opens and closes its own connection.
        long start = System.currentTimeMillis(); // for TopTheme queries

        List results = new ArrayList();
        Connection conn = null;
        try {
            // Connection failures are logged and give null rather than an exception.
            conn =
                    DSUtil.getDBConnection(def.getDataSourceName(), context);
        } catch (Exception e1) {
            log.log(Level.SEVERE,
                         "Cannot obtain connection for data source: " +
                         def.getDataSourceName(), e1);
            return null;
        }
        if (conn == null) {
            log.severe("Cannot obtain connection for data source: " +
                       def.getDataSourceName());
            return null;
        }
        boolean isDBOracle = true;
        try {
            if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") <
                0) {
                isDBOracle = false;
            }
            
            if (getTheme().getDecorator().getWorkspaceName() != null &&
                isDBOracle) {
                gotoWorkspace(conn);
            }
        } catch (Exception e) {
            // If the product check or the workspace switch fails, the connection is closed before
            // rethrowing.
            try {
                DSUtil.closeDBConnection(conn, def.getDataSourceName());
            } catch (Exception e2) {
                log.warning(e2.getMessage());
            }
            throw e;
        }
                
        // Cleared so abort() cannot cancel a statement from an earlier query before this one is
        // prepared.
        stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // for debugging: 
        long stmt_open_time = 0;
        long selectStart = 0;
        long selectStop = 0;
        
        int count = 0;
        try {
            stmt_open_time = System.currentTimeMillis();
            boolean transformed = false;
            // Follows the same rule as the box conversion in loadFeaturesInWindow; here it only
            // changes the geometry key in readCurrentRow.
            if (((context.getMasterSRID() > 0) && 
                 ((def.getSrid() > 0) && (def.getSrid() != context.getMasterSRID())) && isDBOracle)) {
                transformed = true;
            }
   
            // false asks the helper for its bounded query.
            String querySQL =
                def.getQueryHelper().buildQueryString(false, context, isDBOracle);
            log.finest("Theme SpatialOp query [ " + def.name + " ]: " +
                            querySQL);

            pstmt =
                    def.getQueryHelper().prepare(conn, querySQL, mBindingParameters, context);

            stmt = pstmt;
            pstmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + pstmt.getFetchSize());            
            
            Proj projection = null;
            ResultSetMetaData metaData = null;            
            projection = context.getProjection();

            selectStart = System.currentTimeMillis();
            rs = pstmt.executeQuery();
            selectStop = System.currentTimeMillis();
            if (rs == null)
                return null;

            metaData = rs.getMetaData();
            mDataExtent = null;

            // check for internationalization
            ResourceBundle rb = null; // resource bundle to use for translation
            if (resourceClass != null && context.getUserLanguage() != null) {
                rb = I18nUtil.getRB(resourceClass, context.getUserLanguage());
            }
            Hashtable ht = buildRenderingRuleHash();

            while (rs.next()) {
                StyledFeatureI newStyledFeature =
                    readCurrentRow(rs, metaData, context, isDBOracle, transformed, ht, rb);
                if (newStyledFeature != null) {
                    JSDOGeometry g = newStyledFeature.getGeometry();
                    if (g == null)
                        continue;

                    g = context.getSrs().shift(g, context.getQueryWindow());
                    if (g != null) {
                        if (projection != null) {
                            // get the opposite point
                            Proj.P2 p2 = projection.getOpposite();
                            boolean insideIt =
                                g.pointInPolygon(p2.x, p2.y);
                            if (!insideIt) {
                                g = SRS.proj(g, projection, 0);
                                if (g == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }

                        double mbr[] = g.getMBR();
                        extendMbr(mbr);
                        newStyledFeature.setGeometry(g);
 
                        // Highlighting replaces each row's style with the definition's highlight
                        // style, or the built-in highlight colour style when none is set.
                        if (highlight) {
                            String style = def.getHighlightStyleName();
                            if (style == null) {
                                style = BuiltinStyles.highlightColorStyleName;
                            }
                            newStyledFeature.setFeatureStyleName(style);
                        }
                        count++;                        
                        results.add(newStyledFeature);                        
                        if (count%YIELD_COUNT == 0) {
                            Thread.currentThread().yield(); // yield periodically
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Returns to LIVE whenever the decorator names a workspace, then closes the result
            // set, statement and connection, logging each failure.
            if (getTheme().getDecorator().getWorkspaceName() != null) {
                try {
                    Util.gotoWorkspace(conn, "LIVE"); // go to live version
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
            }

            // runtime performance data only: 
            long end_query = System.currentTimeMillis();
            
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            try {
                if (conn != null)
                    DSUtil.closeDBConnection(conn,
                                             def.getDataSourceName());
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            log.info("[ " + def.name + " ] SpatialOp sql exec time: " + (selectStop - selectStart) +
                             "ms, total time loading " + count +
                             " features: " + (end_query - start) +"ms.");
        }
        return results;
    }

    /**
     * Oracle geometries are read with JDBCUtil.loadGeometry, honouring fastUnpickle; other
     * databases use the Java DB reader.
     */
    protected JSDOGeometry loadGeom(ResultSet rs, boolean fastUnpickle,
                                    boolean isDBOracle, int col) throws Exception {
        JSDOGeometry g = null;            
        if (isDBOracle) {
            g = JDBCUtil.loadGeometry(rs, col, fastUnpickle);
        } else {        
            g = JDBCUtil.loadGeometryFromJavaDB(rs, col);
        }            
        return g;
    }

    /**
     * The key-taking overload ignores the key here; readCurrentRow calls this one, so a subclass
     * override receives the key for each row.
     */
    protected JSDOGeometry loadGeom(ResultSet rs, String fid, boolean fastUnpickle,
                                    boolean isDBOracle, int col) throws Exception {
        return loadGeom(rs, fastUnpickle, isDBOracle, col);
    }
    
    /**
     * Loads all features of the theme and builds the R-Tree.
     */
    private void _loadAllFeatures(Connection conn, String query) throws Exception {
        // Runs the given query with no window or context and builds the definition's R-tree from
        // every row that has a geometry.
        log.finest("[" + def.name + " loadAll Query] " + query );
        
        PreparedStatement pstmt = null;
        OracleResultSet rs = null;
                
        int count = 0;  // total features loaded

        // for debugging: 
        long start = 0;
        long selectStart = 0;
        long selectStop = 0;
        List theme = new ArrayList(1024);
                
        try {                  
            start = System.currentTimeMillis();
            pstmt =
                    def.getQueryHelper().prepare(conn, query, mBindingParameters, null);
            pstmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + pstmt.getFetchSize());            
            selectStart = System.currentTimeMillis();
            // The cast requires the driver's result set to be an OracleResultSet, or it throws
            // ClassCastException.
            rs = (OracleResultSet) pstmt.executeQuery();            
            ResultSetMetaData metaData = rs.getMetaData();            
            selectStop = System.currentTimeMillis();

                Hashtable ht = buildRenderingRuleHash();

                ResourceBundle rb = null; // no translation when loading all
                // readCurrentRow gets a null context and transformed false, so geometry keys are
                // the plain feature ids.
                boolean isDBOracle = true;
                if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") <
                    0) {
                    isDBOracle = false;
                }
                                
                
                while (rs.next()) {
                    StyledFeatureI newStyledFeature =
                        readCurrentRow(rs, metaData, null, isDBOracle, false, ht, rb);
                    if (newStyledFeature == null || newStyledFeature.getGeometry() == null) {
                        continue;
                    }
                                        
                    String fid = newStyledFeature.getID();
                    theme.add(newStyledFeature);
                    count++;
                    if (count%YIELD_COUNT == 0) { 
                        Thread.currentThread().yield(); // yield periodically
                    }
                }
            } catch (SQLException sqle) {
                throw sqle;
            } finally {
            long end= System.currentTimeMillis();
            try {
                if (rs != null) rs.close();                
            } catch (Exception e) {
                    log.warning(e.getMessage());
            }
            try {
                if (pstmt != null) pstmt.close();                
            } catch (Exception e) {
                    log.warning(e.getMessage());
            }

            log.info("[ " + def.name + ".loadAll ] sql exec time: " + (selectStop - selectStart)+"ms, total time loading " + count + " features: " + (end - start) +"ms." );
            TopThemeQueries.add(end - start, getTheme().getName()+"#loadAll", 
                                getTheme().getDataSourceName(), query, 
                                "features loaded = " + count);                
            }

        // The R-tree is built only when at least one feature was read; an empty result leaves the
        // definition as it was.
        if (theme.size() > 0) {
            def.buildRTree(theme);     
        }
    }
    
    /**
     * Read the attributes of the current query resultset row and extract the 
     * features out of it.
     */
    private StyledFeatureI readCurrentRow(final ResultSet rs,
                                           final ResultSetMetaData metaData, final VisContext context,
                                           boolean isDBOracle, boolean transformed, Hashtable ht, ResourceBundle rb) throws Exception {                        
            
            boolean fastUnpickle = owner.getDecorator().isFastUnpickle();
            boolean simplifyGeom = owner.getDecorator().isSimplifiedShapes();
            boolean allowNakedPoints = owner.getDecorator().allowNakedPoints;
            // Column layout, with k key columns: 1..k key values, k+1 geometry, k+2 feature style,
            // k+3 label, k+4 label style, k+5 label flag, k+6 rule index, k+7 onward attributes.
            // Example with k = 1: key 1, geometry 2, style 3, label 4, label style 5, flag 6, rule
            // 7, attributes from 8.
            int keyColumns = def.getNumKeyColumns();
            int columnCount = metaData.getColumnCount();            

        
            StyledFeatureI newStyledFeature =  getNewStyledFeatureInstance();
            newStyledFeature.setShapeSimplified(simplifyGeom);
            

            int j = 1;
            // Several key values are joined with ThemeUtils.KEY_VALUE_DELIMITER into one feature
            // id.
            String fid = rs.getString(j);
            for (int i = 1; i < keyColumns; i++) {
                j++;
                fid += ThemeUtils.KEY_VALUE_DELIMITER + rs.getString(j);
            }
            newStyledFeature.setID(fid);
            
            String pk = fid;
            if (transformed && context!=null) {
                // geometry object cannot be approached in terms of PK alone, 
                // since the srid has something to do with the given JSDOGeom
                pk = fid+context.getMasterSRID();
            }
            if (!isDBOracle && def.getKeyColumn().equalsIgnoreCase("rowid")) {
                pk = null;   // do not retrieve ROWID as is if not is oracle.
            }
            // ++j moves to column k+1, the geometry; a null geometry drops the whole row.
            JSDOGeometry g = loadGeom(rs, pk, fastUnpickle, isDBOracle, ++j);       
            if (g == null) {
                return null;
            }   
            
            newStyledFeature.setGeometry(g);
            newStyledFeature.setDataSource(def.getDataSourceName());
            newStyledFeature.setThemeName(def.getName());

            j++;
            newStyledFeature.setFeatureStyleName(rs.getString(j));
            
            // The label columns are read only when column k+5 holds a positive number; either way
            // the rule index and attributes are read at fixed positions.
            if (rs.getFloat(keyColumns+5) > 0f) {
        
                j++;
                loadLabel(rs, newStyledFeature, metaData, rb, j);
            }
                    
            newStyledFeature.setAllowNakedPoints(allowNakedPoints);
        
            // Attribute columns exist only when there are more than k+6 columns.
            if (columnCount > keyColumns + 6) {
                loadAttributeData(rs, newStyledFeature, columnCount, metaData, keyColumns+6+1);
            }
        
            // the hashtable may be null (no styling rules); only look up
            // rendering rules when it is present.
            if (ht != null) {
                // The rule-index value has its first five characters dropped and the rest parsed
                // as an integer, which must match the position used in the keys of
                // buildRenderingRuleHash; a value that does not parse throws
                // NumberFormatException, and a key with no entry gives null rendering rules.
                int ridx = Integer.parseInt(rs.getString(keyColumns+6).substring(5));
                newStyledFeature.setRenderingRules((RenderingRule[])ht.get(newStyledFeature.getFeatureStyleName().toUpperCase() + "#" + ridx));
            }                               
        return newStyledFeature;                    
    }
    
    /**
     * Without identifiable columns on the definition, every attribute column becomes renderable.
     * Otherwise each identifiable column is matched to a field by name, ignoring case, or ignoring
     * case after removing spaces, '|' and apostrophes; a match takes the display name, becomes an
     * identifiable attribute and leaves the renderable list unless a styling rule uses the column.
     */
    public void loadAttributeData(ResultSet rs, StyledFeatureI newStyledFeature,
                                  int columnCount,ResultSetMetaData metaData, int startColumn) throws SQLException, IOException {

        // Initial capacity equals the number of attribute columns, columnCount minus 6 minus the
        // key columns.
        Vector data = new Vector(columnCount-6-def.getNumKeyColumns());
        for (int j = startColumn; j < columnCount+1; j++) {
            Field field = null;
 
            String colName = metaData.getColumnName(j);
            int colType = metaData.getColumnType(j);
                        
            field = Util.getFieldFromResultSet(colType, rs, j);
            field.setName(colName);
            data.add(field);
        }

        Field[] colFields = def.getIdentifiableColumns();
        if (colFields == null) {
            Field[] fields = (Field[])data.toArray(new Field[data.size()]);
            newStyledFeature.setRenderableAttributes(fields);
        } else {
            // An identifiable column with no matching field leaves a null slot at its position.
            Field[] queryFields = new Field[colFields.length];
            for (int k=0;k<colFields.length;k++) {
                Field colField = colFields[k];
                // locate query field
                String colId = colField.getName();          
                for (int l=0;l<data.size();l++) {
                    Field qField = (Field)data.get(l);
                    String qName = qField.getName();
            
                    if (colId.equalsIgnoreCase(qName) ||
                        colId.replaceAll("[ |']",
                                            "").equalsIgnoreCase(qName.replaceAll("[ |']",
                                                                                  ""))) {
                        queryFields[k] = qField;
                        qField.setDisplayName(colField.getDisplayName());
                    
                        // check if this queried field is used in any of the
                        // styled rules. if not used the identifiable attributes, 
                        // remove it from the list of renderable attributes.
                        if (!columnDefinedInStylingRules(colField.getName())) {        
                            // The break right after means the shifted indexes are never revisited.
                            data.remove(l); // reduce the renderable attributes size.
                        }
                        break;
                    }
                }
            }
        
            newStyledFeature.setIdentifiableAttributes(queryFields);
        
            // If every field moved to the identifiable list, renderable attributes are left unset.
            if (data.size() > 0) {
            Field [] fields = (Field[])data.toArray(new Field[data.size()]);
            newStyledFeature.setRenderableAttributes(fields);
        }
        }
    }
    
    /**
     * Reads the label at index and its style name at index+1; an empty label is stored as null, so
     * it is neither shown nor translated.
     */
    protected void loadLabel(ResultSet rs, StyledFeatureI feature,
                             ResultSetMetaData metaData, ResourceBundle rb, int index) throws SQLException {
        String label = rs.getString(index);
        if (label != null && label.length() == 0) {
            label = null;
        }
        feature.setLabel(label);                    
        feature.setLabelStyleName(rs.getString(index+1));
                
        if (label != null && rb != null) {
            feature.setTranslatedLabel(I18nUtil.getTranslation(label, rb));
                } 
    }
    
    /*
     *  Set all the features.
     *  @param features the features to work on.
     */
    public int setStyledFeatures(List features) {
        // Replaces any earlier features with a new wrapper; a null list gives a count of 0.
        this.features = new LocalThemeDataProducer(owner);
        this.features.setStyledFeatures(features);
        return features != null ? features.size() : 0;
    }
    
    /**
     * Case-insensitive search of every rule's attribute columns; no rules gives false.
     */
    protected boolean columnDefinedInStylingRules(String colName) {
        StylingRule[] rules = def.getStylingRules();
        if (rules == null)  return false;
        for (int i=0;i<rules.length;i++) {
            String[] clist = rules[i].getAttributeColumnsAsArray();
            if (clist != null) {
                for (int j=0;j<clist.length;j++) {
                    if (colName.equalsIgnoreCase(clist[j])) return true;
                }
            }
        }
        return false;
    }
    
    public void setBindingParameters(Object[] parms) {
        mBindingParameters = parms;
    }
    
    /**
     * Get the parameters used by this theme. 
     */
    public Object[] getBindingParameters() {
        return mBindingParameters;
    }
   
    @Override
    public StyledFeatureI getNewStyledFeatureInstance(){
        // Heat-map themes get HMPointFeature instances; the flag is set in prepareData, so other
        // entry points see the value from the last preparation.
        if (def.isHeatMapTheme) {
            return new HMPointFeature();
        }
        else 
            return new StyledFeature();
    }
    
    /**
     * Grows mDataExtent over the lower corner mbr[0], mbr[1] and an upper corner: mbr[2], mbr[3]
     * for a four-value MBR, otherwise mbr[3], mbr[4]. The first call starts a zero-size rectangle.
     * Example: [0,0,5,5] then [3,-2,8,4] gives the extent 0,-2 to 8,5.
     */
    private void extendMbr(double[] mbr) {
        if (mDataExtent == null) {
            mDataExtent = new Rectangle2D.Double(mbr[0], mbr[1], 0, 0);
        } else {
            mDataExtent.add(mbr[0], mbr[1]);
        }
        if (mbr.length == 4) {
            mDataExtent.add(mbr[2], mbr[3]);
        } else {
            mDataExtent.add(mbr[3], mbr[4]);
        }
    }
    

/**
 * Maps the upper-cased feature style name, '#' and the rule's position to its rendering rules;
 * e.g. rule 2 with style roads gives ROADS#2. Returns null when there are no rules or none has
 * both a style name and rendering rules, which makes readCurrentRow skip the lookup.
 */
private Hashtable buildRenderingRuleHash() {

        if (def.getStylingRules() == null) {
            return null;
        }

        StylingRule[] rules = def.getStylingRules();

        if (rules.length == 0) return null;

        Hashtable returnHash = new Hashtable();
        for (int i=0;i<rules.length;i++){

            String styleName = rules[i].getFeatureStyleName();
            RenderingRule[] rrules = rules[i].getRenderingRules();
            if (styleName != null && rrules != null) {
                returnHash.put(styleName.toUpperCase() + "#" + i, rrules);                    
            }
        }

        if (returnHash.size() == 0) {
            return null;
        }                
        return returnHash;
}

    /**
     * A call back to enable callers to load additional new features.    
     * @param loadedFeatures the already loaded  features. This collection
     *        can be modified to add more features.
     */

    protected void loadNewFeatures(List loadedFeatures) {
    }
    
    /**
     * A call back to enable callers to load additional edit features.
     * @param extent the query box of the features being loaded.
     * @param loadedFeatures the already loaded  features. This collection
     *        can be modified to add more features.
     */
    protected void loadEditFeatures(Rectangle2D extent, List loadedFeatures) {
      
    }

    /**
     * The list is created on the first add with capacity 5; adding the same processor twice keeps
     * both entries.
     */
    public void addP3(PPPInterface ppp){
        if (p3List==null) {
            p3List = new ArrayList<PPPInterface>(5);
        }
        p3List.add(ppp);
    }
    
    public List<PPPInterface> getP3List(){
        return p3List;
    }
    
    /**
     * Removes every entry that is the same object (==), stepping i back after a removal so the
     * entry shifted into that slot is checked; an emptied list becomes null.
     */
    public void removeP3(PPPInterface ppp){
        if (p3List!=null){
            for (int i=0;i<p3List.size();i++) {
                if (p3List.get(i)==ppp) {
                    p3List.remove(i);
                    i--;
                }
            }
            if (p3List.size()==0) {
                p3List = null;
            }
        }
    }
    
    /**
     * Leaves p3List null, which postPreparation treats as nothing to run.
     */
    public void removeAllP3s(){
        if (p3List!=null){
            p3List.clear();
            p3List=null;
        }
    }

    /* ask the definition for the styled features within the window
     */
    protected Vector getStyledFeatures(Rectangle2D window) {
        // Subclasses can override this to change where fetchFromInMemoryCache gets its candidates.
        return def.searchStyledFeatures(window);
    }
    
    
    /** 
     * Store the requested query box in case we need it later.
     * @param qmbr1 the query box buffer
     */
    public void setRequestMBR(double[] qmbr1) {
        // Copies the first four values into the existing array, so a caller holding the array from
        // getRequestMBR sees the new box.
        for (int i=0; i<4; i++) {
            queryMBR[i] = qmbr1[i];
        }
    }

    /** 
     * Store the second requested query box in case we need it later.
     * @param qmbr2 the query box buffer
     */
    public void setRequestMBR2(double[] qmbr2) {
        for (int i=0; i<4; i++) {
            queryMBR2[i] = qmbr2[i];
        }
    }

    /** 
     * Get the requested query box for this theme.
     * @return the query box in an array of double. 
     */
    public double[] getRequestMBR() {
        // Returns the internal array itself; NaN values mean no box has been set yet.
        return queryMBR;
    }

    /** 
     * Get the second requested query box for this theme.
     * @return the query box in an array of double. 
     */
    public double[] getRequestMBR2() {
        return queryMBR2;
    }

    @Override
    public long getMaxFeaturesToBePrepared() {
        return mMaxFeaturesToBePrepared;
    }

    @Override
    public void setMaxFeaturesToBePrepared(long _mMaxFeaturesToBePrepared) {
        // Takes effect on the next load; 0 or negative removes the cap.
        this.mMaxFeaturesToBePrepared = _mMaxFeaturesToBePrepared;
    }
}
