/*
 * Loads the styled features of a predefined geometry theme for one map request and keeps them in a
 * LocalThemeDataProducer that the renderer reads by index. prepareData picks one of two paths. One
 * is a JDBC query over the request window: loadFeaturesInWindow may split the window at the
 * wrap-around line and runs loadFeaturesInAdjustedMBR once per part. The other is a search of the
 * definition's in-memory R-tree, which pinAll fills once per definition. Rows become features
 * through readCurrentRow, which reads a fixed column layout, and through loadGeom, which consults
 * a shared geometry cache group; geometries are then rotated, shifted across the wrap area and
 * projected. Calls share the abort flag, the current statement, the feature-cap counters, the
 * request MBRs and the list of post-processors that postPreparation runs.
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

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.utils.MapCSBean;
import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.CacheMgr2;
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
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ppp.CSTransformP3;
import oracle.sdovis.ppp.PPPInterface;
import oracle.sdovis.query.SDOBoxFilter;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * Data producer for predefined geometry themes.
 */
public class PredGeomThemeProducer implements ThemeDataProducer {
    private static final Logger log = LogFactory.
        getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * The theme being served; its decorator supplies fetch size, feature limits, workspace
     * settings and the scale-limit checks.
     */
    protected Theme owner;
    /**
     * Definition shared by every producer of the same theme; it holds the caching mode, the R-tree
     * and the query helper, and pinAll synchronizes on it.
     */
    protected PredGeomThemeDefinition def;
    /**
     * Result of the last prepareData or setStyledFeatures; null before the first call and after
     * destroy, so the delegating getters return 0 or null then.
     */
    LocalThemeDataProducer features;
    /**
     * Extent of the loaded and transformed geometries; reset to null before each query and grown
     * by extendMbr one feature at a time.
     */
    Rectangle2D mDataExtent;
    /**
     * Bind values passed to the query helper's prepare for every statement this producer builds;
     * may be null.
     */
    private Object[] bindingParameters = null;
    /**
     * Statement that abort() cancels. Only fetchFeatures stores its statement here;
     * loadFeaturesInAdjustedMBR and _loadAllFeatures use local statements and rely on the aborted
     * flag instead.
     */
    private PreparedStatement stmt = null;

    /**
     * flag used to signal cancelation
     */
    private volatile boolean aborted = false;


    /**
     * Request window in the master SRID after wrap-around splitting, copied in by setRequestMBR;
     * all NaN until a window query runs.
     */
    private double[] queryMBR = new double[] { Double.NaN, Double.NaN,
                                               Double.NaN, Double.NaN };
    /**
     * Second part of a split request window; stays all NaN when the window was not split.
     */
    private double[] queryMBR2 = new double[] { Double.NaN, Double.NaN,
                                                Double.NaN, Double.NaN };
    /**
     * Cap on prepared features taken from the decorator; zero or negative means no cap.
     */
    private long maxFeaturesToBePrepared = -1;
    /**
     * Features loaded so far for the current window query, shared by both
     * loadFeaturesInAdjustedMBR calls so a split window stays within one cap. With a cap of 100
     * and 70 rows in the first part, the second part stops after 30.
     */
    private long loadedFeaturesInAdjustedMBR = 0;

    /**
     * Not callable from outside, so every instance is bound to a theme through the public
     * constructor.
     */
    private PredGeomThemeProducer()
    {
    }

    /**
     * Resource bundle class for label translation; labels are translated only when this and the
     * user language are both set.
     */
    private String resourceClass = null;
    /**
     * Null when empty: removeP3 and removeAllP3s reset it to null, and getOrCreateCacheGroup
     * treats null as no mid-tier transform.
     */
    private List<PPPInterface> p3List = null; //post preparation processing list
    //number of loaded rows after which the loading thread yields
    private static final int YIELD_COUNT = 1000;

    /**
     * The theme's definition must be a PredGeomThemeDefinition, or the cast below throws.
     */
    public PredGeomThemeProducer(Theme t, Object[] bindingVariables) {
        owner = t;
        def = (PredGeomThemeDefinition)t.getDefinition();

        PredGeomThemeQueryHelper queryHelper = def.getQueryHelper();
        // The query helper is created once per definition and stored there, so every later
        // def.getQueryHelper() call in the query methods finds one.
        if (queryHelper==null)
        {
            queryHelper = new PredGeomThemeQueryHelper(def);
            def.setQueryHelper(queryHelper);
        }
        bindingParameters = bindingVariables;
        resourceClass = def.getResourceClassName();
    }

    /**
     * returns the theme object this data producer belongs to
     * @return the theme object this data producer belongs to
     */
    public Theme getTheme() {
        return owner;
    }

    /**
     * returns the number of features is in this producer's feature set
     * @return the number of features is in this producer's feature set
     */
    public int size() {
        if (features != null) {
            return features.size();
        } else {
            return 0;
        }
    }

    /**
     * set the feature set for this producer
     * @param sfs the styled features
     */
    public void setStyledFeatures(StyledFeatureI[] sfs) {
        // Replaces any earlier feature set; the old LocalThemeDataProducer is dropped without
        // calling destroy() on it.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(sfs);
    }

    /**
     * prepare the data to be retrieved by later calls
     * @param queryWin the query window
     */
    public int prepareData(Rectangle2D queryWin,
                           VisContext vc) throws DataException {
        // Cleared at the start so an abort of an earlier request does not stop this one; abort()
        // may set it again while loading runs.
        aborted = false; //reset this flag
        double xl = 0;
        double yl = 0;
        double xh = 0;
        double yh = 0;

        // A special query window means full extent, and infinite bounds are passed on instead of
        // the window's coordinates.
        boolean fullextent = MapMaker.isSpecial(queryWin);
        if (fullextent) {
            xl = Double.NEGATIVE_INFINITY;
            yl = Double.NEGATIVE_INFINITY;
            xh = Double.POSITIVE_INFINITY;
            yh = Double.POSITIVE_INFINITY;
        } else {
            xl = queryWin.getMinX();
            yl = queryWin.getMinY();
            xh = queryWin.getMaxX();
            yh = queryWin.getMaxY();
        }

        List styledFeaturesVec = null;
        // Recomputed for each request; getNewStyledFeatureInstance reads it to choose heat-map
        // point features.
        def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(def, vc);

        // The database path is taken whenever the theme SRID differs from a non-zero master SRID
        // or the theme is not pinned in memory. The in-memory R-tree is used only when no
        // coordinate transform is needed and caching is IN_MEMORY_CACHING.
        if ((def.getSrid()!=vc.getMasterSRID() && vc.getMasterSRID()!=0) ||
            def.getCachingMode()!=PredGeomThemeDefinition.IN_MEMORY_CACHING) {
            try {
                    styledFeaturesVec = loadFeaturesInWindow(xl, yl, xh, yh,
                        vc);

            } catch (Exception e) {
                String emsg = e.getMessage();
                // ORA-01013 or a prior abort() makes the failure an abort rather than an error.
                if ((emsg == null ||
                    emsg.indexOf(
                            "ORA-01013") < 0) && //ORA-01013: user requested cancel of current operation
                    !aborted) { //the flag set due aborting call
                    log.log(Level.SEVERE, "*** Exception while querying theme: " +
                            def.getName(), e);
                    throw new DataException("Exception while querying theme: " +
                                            def.getName(), e);
                }
                throw new DataException("Aborted by user.", e);
            }
        } else if (pinAllFeatures()){
            // pinAllFeatures also returns true when the tree already exists, so only the first
            // request pays for the full load.
            styledFeaturesVec = fetchFromInMemoryCache(queryWin, vc);
        } else {
            //loadAll failed, somehow change cache mode to LAZY_CACHING
            def.setCachingMode(PredGeomThemeDefinition.LAZY_CACHING);
            // The mode change makes the first condition true on the recursive call, so that call
            // takes the database path and does not recurse again.
            return prepareData(queryWin, vc);
        }

        // A null list from loadFeaturesInWindow yields an empty producer and a count of zero.
        return setStyledFeatures(styledFeaturesVec);
    }

    /**
     * fetch features from global theme cache.
     * @param queryWin the search window
     * @param vc the viewing context
     * @return the features
     * @throws DataException
     */
    Vector fetchFromInMemoryCache(Rectangle2D queryWin,
                                  VisContext vc)  throws DataException {
        // Searches the pinned R-tree and returns per-request copies of the hits. Scale limits are
        // checked first. On a rotated map the search box is widened to the rotated MBR and each
        // geometry is rotated about the box center. Each hit is then shifted and projected like a
        // database row and copied into a new feature, so the cached feature keeps its geometry.
        boolean applyRotation = false;
        Rectangle2D qwindow = queryWin;
        double xl = queryWin.getMinX();
        double xh = queryWin.getMaxX();
        double yl = queryWin.getMinY();
        double yh = queryWin.getMaxY();
        log.finest("Search window: " + xl + "," + yl + "," + xh + "," + yh);

        Vector styledFeaturesVec = new Vector(128, 128);
        // An infinite scale marks a full-extent request; the scale checks and the rotation below
        // are then skipped.
        double masterScale = vc.getCurrentScale();

        getTheme().setShowLabels(true);

        // masterScale will be +-infinity for full extent request
        if (masterScale ==
            Double.POSITIVE_INFINITY ||
            masterScale ==
            Double.NEGATIVE_INFINITY) {
         // master scale is infinity for full theme or data extent,
            // or if the map is not in an existing map view.
        } else {
            // need to compare the scale
            double scale = masterScale;
            // For the RATIO scale type the scale is turned into a ratio at the window center using
            // the theme SRS. A missing SRS reports an error and returns no features.
            if ("RATIO".equals(getTheme().getScaleType())) {
                SRSCache sc =
                    DSManager.getSRSCache(def.getDataSourceName());
                SRS srs = sc.get(def.getSrid());
                if (srs == null) {
                    vc.processDataError(null, log,
                                        RSBundle.
                                        getMsg("MAPVIEWER-01025"));
                    return styledFeaturesVec;
                }
                if (queryWin != null)
                    scale = srs.getRatioScale(masterScale,
                          new Point2D.Double(queryWin.getCenterX(),
                                             queryWin.getCenterY()));
                else

                    scale = srs.getRatioScale(masterScale, null);
                log.finer("Ratio scale to compare: " + scale);
            }

            // Out of render range returns an empty result; out of label range only turns labels
            // off, after they were turned on above.
            if (!getTheme().withinRenderScaleLimits(scale)) {
                log.finer(
                        "Scale definition for theme " + getTheme().getName() +
                        " is out of range.");
                return styledFeaturesVec;
            } else if (!getTheme().withinLabelScaleLimits(scale)) {
                log.finer(
                        "Label Scale definition for theme " + getTheme().getName() +
                        " is out of range. Labels will not be rendered.");
                getTheme().setShowLabels(false);
            }

            double[] rmbr;
            // The widened box is the union of the original box and its rotated MBR, so the R-tree
            // search covers anything that may rotate into view.
            if (vc.getRotation() != 0) {

                rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
                if (rmbr != null) {
                    xl = Math.min(rmbr[0], xl);
                    yl = Math.min(rmbr[1], yl);
                    xh = Math.max(rmbr[2], xh);
                    yh = Math.max(rmbr[3], yh);

                    log.finest("Rotation angle: " + vc.getRotation());
                    log.finest("Search window for rotation: " +
                               xl + "," + yl + "," + xh + "," + yh);

                    applyRotation = true;
                    qwindow = new Rectangle2D.Double(xl, yl, xh-xl, yh-yl);
                } else {
                    log.info("Rotated MBR is null. Rotation ignored.");
                }
            }

        }

        ResourceBundle resourceBundle = null;
        if (resourceClass != null && vc.getUserLanguage()!=null) {
            resourceBundle = I18nUtil.getRB(resourceClass, vc.getUserLanguage());
        }

        // Read from the decorator on every call; zero or negative leaves the loop below unlimited.
        maxFeaturesToBePrepared =
                getTheme().getDecorator().getMaxFeaturesToBePrepared();
        log.finest("Max features to be prepared: " +
                   maxFeaturesToBePrepared);

        Vector FeaturesVec = getStyledFeatures(qwindow);
        if (FeaturesVec != null) {

            Rectangle2D qwin;
            // Tile requests shift geometries against their own tile window; other requests use the
            // whole map's query window.
            if (vc.isTileRequest())
                qwin = queryWin;
            else
                qwin = vc.getQueryWindow();
            Proj proj = vc.getProjection();

            // Stops once the cap is reached. Only added copies count toward it, so features
            // skipped below do not use it up.
            for (int i = 0;
                 i < FeaturesVec.size() &&
                       (maxFeaturesToBePrepared <= 0 ||
                        styledFeaturesVec.size() < maxFeaturesToBePrepared);
                 i++) {
                StyledFeatureI sf = (StyledFeatureI)FeaturesVec.get(i);
                JSDOGeometry geom = sf.getGeometry();

                //check for rotation
                if (applyRotation) {
                    // Rotation is about the center of the widened search box.
                    JGeometry geomRot =
                            Util.rotateGeometry(geom, (xl+xh)/2, (yl+yh)/2,
                                                vc.getRotation());
                    if (geomRot==null) {
                        continue;
                    }
                    geom = JSDOGeometry.recast(geomRot);
                    if (geom==null) {
                        continue;
                    }
                }

                // Only geometries already in the map's SRID are shifted; a null result drops the
                // feature.
                if (geom.getSRID() == vc.getSrs().getSRID()) {
                    //Shift the geometry if it is touches the wrap area.
                    geom = vc.getSrs().shift(geom, qwin);
                    if (geom==null) {
                        continue;
                    }
                }

                if (proj != null) {
                    Proj.P2 p = proj.getOpposite();
                    if (geom.pointInPolygon(
                            p.x, p.y)) { //skip any geom on the opposite side of the globe
                        continue; //just skip it
                    }
                    // Projection returns null for geometries it cannot handle, and those features
                    // are dropped.
                    geom = SRS.proj(geom, proj, 0);
                    if (geom==null) {
                        continue;
                    }
                }

                // A fresh feature takes the cached attributes plus the per-request geometry; the
                // cached feature itself is never modified here.
                StyledFeatureI sfnew =  getNewStyledFeatureInstance();
                sfnew.setShapeSimplified(sf.isShapeSimplified());
                sfnew.setID(sf.getID());
                sfnew.setFeatureStyleName(sf.getFeatureStyleName());
                sfnew.setDataSource(sf.getDataSource());
                sfnew.setThemeName(def.getName());
                // The translation is redone for each request from the stored label, using this
                // request's user language.
                String label = sf.getLabel();
                sfnew.setLabel(sf.getLabel());
                if (label != null && resourceBundle!=null) {
                    sfnew.setTranslatedLabel(I18nUtil.getTranslation(label,resourceBundle));
                }

                sfnew.setLabelStyleName(sf.getLabelStyleName());
                sfnew.setRenderableAttributes(sf.getRenderableAttributes());
                sfnew.setIdentifiableAttributes(sf.getIdentifiableAttributes());
                sfnew.setRenderingRules(sf.getRenderingRules());
                sfnew.setGeometry(geom);

                styledFeaturesVec.addElement(sfnew);
            }
        }
        return styledFeaturesVec;
    }

    /**
     * check and do the postPredparation processing
     * @param vc the viewing context
     */
    public void postPreparation(VisContext vc) {
        // Post-processors run in the order they were added, each on the owning theme; none run
        // while the list is null.
        if (p3List != null) {//perform post processing here
            for (int i = 0; i < p3List.size(); i++) {
                PPPInterface ppp = p3List.get(i);
                ppp.process(this.owner, vc, null);
            }
        }
    }


    /**
     * returns the feature at the specified index position. called by the
     * renderer after the .getNextStyledFeature() call on ThemeDataProducer
     * @param idx the index
     * @return the feature at the specified index position.
     */
    public StyledFeatureI getStyledFeature(int idx) {
        if (features != null) {
            return features.getStyledFeature(idx);
        } else {
            return null;
        }
    }

    /**
     * gets the data's spatial extent
     * @return the data's spatial extent
     */
    public double[] getDataMBR() {
        if (features == null) {
            return null;
        } else {
            return features.getDataMBR();
        }
    }

    /**
     * These getters delegate to the prepared feature set and return null before prepareData or
     * after destroy.
     */
    public StyledFeatureI[] getStyledFeatures() {
        if (features != null) {
            return features.getStyledFeatures();
        } else {
            return null;
        }
    }

    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window,
                                                 String name) {
        if (features != null) {
            return features.getSelectedFeaturesAsTheme(window, name);
        } else {
            return null;
        }
    }


    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
        if (features != null) {
            return features.getSelectedFeatures(window);
        } else {
            return null;
        }
    }

    /**
     * returns a JDBC connection, generally from the pool
     * @return a JDBC conn object
     */
    public Connection getDBConnection(VisContext vc) throws DataException {
        // Connection problems are never thrown from here: a null connection or an exception is
        // reported through vc.processDataError and null is returned, so callers must check for
        // null.
        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
            if (conn != null) {
                return conn;
            } else {
                vc.processDataError(null, log,
                                    "Cannot obtain connection for data source: " +
                                    def.getDataSourceName() +
                                    ". Max connection limit reached?");
                return null;
            }
        } catch (Exception ex) {
            vc.processDataError(ex, log,
                                "Exception when obtaining connection for data source: " +
                                def.getDataSourceName());
            return null;
        }
    }

    /**
     * Converts the split request boxes from the master SRID to the theme SRID with Util.convertMBR
     * on the given connection, writing the results into qmbr and qmbr2. Returns false only when
     * the first box cannot be converted; a failed second box just logs a warning and leaves qmbr2
     * as it was.
     */
    private boolean transformQueryMBRFromMasterToNative(double[] inmbrValid,
                                                    double[] inmbrValid2,
                                                    double[] qmbr,
                                                    double[] qmbr2,
                                                    Connection conn,
                                                    VisContext vc,
                                                    boolean hasQueryWin2) throws
            DataException {
        double masterScale = vc.getCurrentScale();
        // Full extent needs both an infinite scale and an unbounded first box (NaN or infinite min
        // x). Nothing is converted then, qmbr stays as the caller created it, and true is
        // returned.
        boolean isFullExt =
                ((masterScale ==
              Double.POSITIVE_INFINITY ||
              masterScale ==
              Double.NEGATIVE_INFINITY) &&
             (Double.isNaN(inmbrValid[0]) || inmbrValid[0] ==
              Double.NEGATIVE_INFINITY ||
              inmbrValid[0] ==
              Double.POSITIVE_INFINITY));
        if (isFullExt) //pass around the full-extent valid mbr
            return true;
        double[] outmbr =
                Util.convertMBR(inmbrValid, vc.getMasterSRID(),
                                def.getSrid(),
                                conn);
        if (outmbr != null) {
            for (int k = 0; k < 4; k++)
                qmbr[k] = outmbr[k];
            log.finest("Transformed query box:[" + qmbr[0] + "," +
                       qmbr[1] + " " + qmbr[2] + "," + qmbr[3] +
                       "]");
            double[] outmbr2 = null;

            if (hasQueryWin2) {
                outmbr2 =
                        Util.convertMBR(inmbrValid2, vc.getMasterSRID(),
                                        def.getSrid(), conn);
                if (outmbr2 != null) {
                    for (int k = 0; k < 4; k++)
                        qmbr2[k] = outmbr2[k];
                    log.finest("Transformed query box2:[" + qmbr2[0] + "," +
                               qmbr2[1] + " " + qmbr2[2] + "," + qmbr2[3] +
                               "]");
                } else {
                    log.warning("Error in converting query MBR2");
                }
            }
        } else {
            vc.processDataError(null, log,
                                RSBundle.
                                getMsg("MAPVIEWER-01024"));

            return false;
        }
        return true;
    }

    /**
     * Joins the two parts of a split window into one box with a continuous x range, for the scale
     * check; the part widths add. For qmbr1 = [170,-10,180,10] and qmbr2 = [-180,-10,-170,10], 170
     * > -170, so mbr = [170,-10,190,10]. For qmbr1 = [-180,-10,-170,10] and qmbr2 =
     * [170,-10,180,10], -180 is not above 180, so mbr = [-190,-10,-170,10]. The y range comes from
     * qmbr1 only, and mbr is left unchanged when qmbr1 is missing.
     */
    private void mergeReqMBRs(double[] qmbr1, double[] qmbr2, double[] mbr) {

        if (qmbr1 != null && !Double.isNaN(qmbr1[0])) {
            mbr[1] = qmbr1[1];
            mbr[3] = qmbr1[3];
            if (qmbr2 != null && !Double.isNaN(qmbr2[0])) {

                if (qmbr1[0] > qmbr2[2]) { //+ve x direction
                    mbr[0]= qmbr1[0];
                    mbr[2] = qmbr1[2] + ( qmbr2[2] - qmbr2[0] );

                } else { //-ve x direction
                    mbr[0] = qmbr1[0] - ( qmbr2[2] - qmbr2[0] );
                    mbr[2] = qmbr1[2];
                }
            } else {
                mbr[0] = qmbr1[0];
                mbr[2] = qmbr1[2];
            }
        } else {
            log.finest(
                    "Error in qmbr1: request window not properly specified. ");
        }
    }


    /**
     * Decides whether the theme is drawn at the current scale by comparing the native query box
     * with the original request window (xi..yf, master SRID). The scale factor is the ratio of
     * their heights: a box 1000 units tall for a request 10 units tall multiplies the scale by
     * 100. Returns false when out of render range or, for the RATIO scale type, when no SRS is
     * found; an out-of-label-range scale only turns labels off.
     */
    private boolean checkThemeScale(double xi, double yi, double xf, double yf,
                                  double[] qmbr1,
                                  double[] qmbr2, Connection conn,
                                  VisContext vc, boolean hasQueryWin2) throws
    DataException {
        double masterScale = vc.getCurrentScale();
        double xl = 0; double yl = 0; double xh = 0; double yh = 0;
        if (hasQueryWin2) {
            double tmpmbr[] = new double[4];
            mergeReqMBRs(qmbr1, qmbr2, tmpmbr);
            xl = tmpmbr[0]; yl = tmpmbr[1]; xh = tmpmbr[2]; yh = tmpmbr[3];
        } else {
            xl = qmbr1[0]; yl = qmbr1[1]; xh = qmbr1[2]; yh = qmbr1[3];
        }
        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        SRS srs = sc.get(def.getSrid());

        // A zero-height request window makes this factor infinite, or NaN when the box height is
        // zero too.
        double factor = Math.abs(yh - yl) / Math.abs(yf - yi);
        log.finer("[Master scale] " + masterScale + " [Theme scale factor] " + factor );
        double scale = masterScale * factor;

        if ("RATIO".equals(getTheme().getScaleType())) {
            double centerx; double centery;
            // When the SRIDs differ, the ratio is taken in the master SRS at the request window's
            // center with factor 1.
            if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != vc.getMasterSRID()) {
                srs = sc.get(vc.getMasterSRID());
                centerx = (xi + xf) / 2;
                centery = (yi + yf) / 2;
                factor = 1.0;
            } else {
                centerx = (xl + xh) / 2;
                centery = (yl + yh) / 2;
            }
            // Geodetic tile and feature-info requests take the ratio at point (0,0), so every tile
            // at the same master scale gets the same ratio scale wherever it lies.
            if ((vc.isTileRequest() || vc.isGetFeatureInfoRequest()) &&
                srs != null && srs.isGeodetic()) {
                centerx = 0.0;
                centery = 0.0;
            }


            if (srs == null) {
                vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                return false;
            }
            // The ratio scale is rounded to a whole number before the limit checks.
            scale = Math.round(srs.getRatioScale(masterScale * factor,
                                      new Point2D.Double(centerx,
                    centery)));

            log.finer("Ratio scale to compare: " + scale);
       }

       if (!getTheme().withinRenderScaleLimits(scale)) {
           log.finer(
                   "Scale definition for theme " +
                   getTheme().getName() +
                   " is out of range.");
           return false;
       } else if (!getTheme().withinLabelScaleLimits(scale)) {
           log.finer(
                   "Label Scale definition for theme " +
                   getTheme().getName() +
                   " is out of range. Labels will not be rendered.");
           getTheme().setShowLabels(false);
       }
       return true;
    }

    /**
     * Runs one spatial query for one part of the request window and builds its feature list. qmbr
     * is the box in the theme SRID; xi..yf is the original request window, used as the rotation
     * center when csTransform is set. The query, its filter box and an optional minimum resolution
     * are set up through the query helper. Rows become features through readCurrentRow and are
     * rotated, shifted and projected before being added. Returns null when executeQuery gives no
     * result set, and an empty list when aborted.
     */
    private List loadFeaturesInAdjustedMBR(double[] qmbr, double xi, double yi,
                                           double xf, double yf,
                                           boolean isGeodetic,
                                           Connection conn,
                                           VisContext vc, boolean isOracleDB,
                                           boolean csTransform) throws
            Exception {
        long t0 = System.currentTimeMillis();
        StyledFeatureI sf = null;
        List styledFeatureList =
                new ArrayList(YIELD_COUNT);
        double  xl = qmbr[0]; double yl = qmbr[1]; double xh = qmbr[2];
        double yh = qmbr[3];
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int cnt = 0;
        long t1 = 0;
        long t2 = 0;
        long t3 = 0;
        String _query = null;
        try {
            t1 = System.currentTimeMillis();
            // May return null, in which case loadGeom reads geometries without caching.
            CacheGroup cg = getOrCreateCacheGroup(csTransform, vc);

            // A special box means full extent: rotation is skipped and isFullExtent is passed to
            // the query helper.
            boolean isFullExtent = MapMaker.isSpecial(xl, yl, xh, yh);

            SDOBoxFilter filterOp = new SDOBoxFilter(def.getDataSourceName(),
                                                     def.getQueryHelper().
                                                     getGeomColumn());

            log.finest("[ " + def.getName() + " ]:  " +
                        xl + "," + yl + "," + xh + "," + yh);
            //apply the rotation if rotation is set
            boolean applyRotation = false;
            if (isFullExtent && vc.getRotation() != 0) {
                log.warning("Rotation is currently ignored for full extent.");
            } else if (vc.getRotation() != 0 && !isFullExtent) {
                // Angles outside [-360, 360] only log a warning, and no rotation is applied.
                if (vc.getRotation() < -360 || vc.getRotation() > 360)
                    log.warning(
                            "Rotation value must be in between -360 to 360 degrees. ignored");
                else {
                    // The filter box becomes the union of the box and its rotated MBR, so rows
                    // that rotate into view are fetched.
                    double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
                    if (rmbr != null) {
                        xl = Math.min(rmbr[0], xl);
                        yl = Math.min(rmbr[1], yl);
                        xh = Math.max(rmbr[2], xh);
                        yh = Math.max(rmbr[3], yh);

                        log.finest("Rotation angle: " + vc.getRotation());
                        log.finest("Search window for rotation: " +
                                   xl + "," + yl + "," + xh + "," + yh);

                        applyRotation = true;
                    } else {
                        log.info("Rotated MBR is null. Rotation ignored.");
                    }
                }
            }

            filterOp.setFilterBox(xl, yl, xh, yh, def.getSrid());
            AbstractDBDataSource ads =
                    (AbstractDBDataSource)DSManager.get(def.getDataSourceName());
            String dbVersion = ads.getDbProductVersion();
            // Minimum feature size filtering applies only on Oracle, when the decorator sets a
            // positive pixel size and the version checks pass; res is that many pixels in data
            // units. Example: a box 10 units wide and 5 tall on a 1000 by 500 pixel device gives
            // 0.01 per pixel, so a 2 px minimum makes res 0.02.
            if (isOracleDB && getTheme().getDecorator().getMinimumFeatureSizePx() > 0 && (
                    dbVersion.indexOf(" 10.2") > 0 ||
                    dbVersion.indexOf(" 10.1.0.3") > 0 ||
                    dbVersion.indexOf(" 10.1.0.4") > 0 || Util.is11gOrAfter(dbVersion)) ) {
                double viewResX = vc.getDeviceWindow().getWidth();
                double viewResY = vc.getDeviceWindow().getHeight();
                double resx = (xh - xl) / viewResX;
                double resy = (yh - yl) / viewResY;
                double res = Math.min(resx, resy) * getTheme().getDecorator().getMinimumFeatureSizePx();

                // Geodetic boxes are in degrees, so res is turned into meters at pi times 6378137
                // divided by 180, about 111319.5 meters per degree; 0.02 degrees becomes about
                // 2226 meters.
                if (isGeodetic) {
                    double earthRadius = 6378137; //in meters
                    res *= (Math.PI * earthRadius) / 180.0;
                }
                filterOp.setMinResoultion(res);
            }

            String themequery = def.getQueryHelper().
                                buildQueryString(isFullExtent, filterOp, vc, isOracleDB);
            _query = themequery;
            log.finest("Theme query [ " + def.name + " ]: " +
                                          themequery);
            stmt =
                                    def.getQueryHelper().prepare(conn, themequery, filterOp,
                        bindingParameters, vc);

            // The theme's fetch size sets how many rows each round trip to the database returns.
            stmt.setFetchSize(owner.getFetchSize()); //set fetchsize
            log.finer(
                    "[ " + def.getName() +
                    " ] Fetch size: " + stmt.getFetchSize());

            // Checked before executing, so an abort that arrives during preparation skips the
            // query.
            if (aborted) {
                log.warning(
                        "Feature loading has been aborted for predefined theme " +
                        def.getName());
                return styledFeatureList;
            }

            t2 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t3 = System.currentTimeMillis();

            // A null result set returns null, not an empty list.
            if (rs == null) {
                return null;
            }

            ResultSetMetaData rsmeta = rs.getMetaData();

            mDataExtent = null; //reset
            Proj proj = vc.getProjection();

            // Built once per query; it is null when the definition has no usable styling rules,
            // and readCurrentRow then skips the rule lookup.
            Hashtable rrulehash = buildRenderingRuleHash();
            ResourceBundle resourceBundle = null;
            if (resourceClass != null && vc.getUserLanguage()!=null) {
                resourceBundle = I18nUtil.getRB(resourceClass, vc.getUserLanguage());
            }

            Rectangle2D qwin = null;
            // Tile requests shift geometries against the widened filter box; other requests use
            // the whole map query window.
            if (vc.isTileRequest() || vc.isClientTileRequest())
                qwin = new Rectangle2D.Double(xl, yl, xh-xl, yh-yl);
            else
                qwin = vc.getQueryWindow();

            // The loop ends on abort, at the last row, or when the shared counter reaches a
            // positive cap; the counter spans both parts of a split window.
            while (!aborted && rs.next() &&
                   (maxFeaturesToBePrepared <= 0 || loadedFeaturesInAdjustedMBR < maxFeaturesToBePrepared)) {

                sf = readCurrentRow(rs, rsmeta, vc, isOracleDB, csTransform,
                                    cg, rrulehash, resourceBundle);
                // readCurrentRow returns null for a row without geometry unless the context allows
                // null geometry; such rows are skipped.
                if (sf == null)
                    continue;

                JSDOGeometry geom = sf.getGeometry();
                // A feature with a null geometry that the context allows skips rotation, shift,
                // projection and the extent, but is still added.
                if (geom != null) {
                    if (applyRotation) {
                        //recalculate the center
                        double centerX = (xl + xh) / 2;
                        double centerY = (yl + yh) / 2;
                        // With csTransform the rotation center comes from the original request
                        // window xi..yf instead of the filter box.
                        if (csTransform) {
                            centerX = (xi+xf)/2;
                            centerY = (yi+yf)/2;
                        }
                        JGeometry geomRot = Util.rotateGeometry(geom,
                                centerX, centerY,
                                        vc.getRotation());
                        if (geomRot==null) {
                            log.finer("Unable to rotate geometry. Key: "+sf.getID());
                            continue;
                        }
                        geom = JSDOGeometry.recast(geomRot);
                        if (geom==null) {
                         continue; //just skip it
                        }
                    }

                    if (geom.getSRID() == vc.getSrs().getSRID()) {
                        //Shift the geometry if it is touches the wrap area.
                        geom = vc.getSrs().shift(geom, qwin);
                        if (geom==null)  continue;       //shift returns null for errors.
                    }

                    if (proj != null) {
                        Proj.P2 p = proj.getOpposite();
                        if (geom.pointInPolygon(
                                p.x, p.y)) { //skip any geom on the opposite side of the globe
                            continue; //just skip it.
                        }
                        geom = SRS.proj(geom, proj, 0);
                        if (geom==null)  continue;
                    }

                    // The extent grows only from features that passed every geometry step.
                    double[] mbr = geom.getMBR();

                    extendMbr(mbr);
                }

                sf.setGeometry(geom);
                cnt++;
                styledFeatureList.add(sf);
                loadedFeaturesInAdjustedMBR++;
                // Yields every YIELD_COUNT rows so other threads get a turn during a long load.
                if ((cnt % YIELD_COUNT) == 0) {
                    Thread.currentThread();
                    Thread.yield();
                }

                if ((cnt % 5000) == 0)
                    log.finest("# of features loaded so far: " + cnt);
            }

            // Hooks for subclasses that receive the full list; they run before any graticule
            // features are appended.
            if(isFullExtent) loadNewFeatures(styledFeatureList); //do nothing now
            else
            {
                Rectangle2D rc = new Rectangle2D.Double(xl, yl, xh - xl, yh - yl);
                loadEditFeatures(rc, styledFeatureList); //do nothing now
            }

            // With a projection and a filter box taller than 45 units, graticule line features are
            // appended; only their geometry and the graticule style are set.
            if (proj != null && (yh - yl) > 45) { //draw graticule
                Proj.P2 c = proj.getCenter();
                Graticule gr = new Graticule(proj, c.x, c.y, 15d, 3d, 0);

                JSDOGeometry[] grs = gr.get();
                Style sty = Graticule.getStyle();

                for (int i = 0; i < grs.length; i++) {
                    sf = getNewStyledFeatureInstance();
                    sf.setGeometry(grs[i]);
                    sf.setFeatureStyle(sty);
                    styledFeatureList.add(sf);
                }
            }
        } catch (Exception se) {
            throw se;
        } finally {
            // In every case the result set and statement are closed, the list is emptied if
            // aborted so partial results are discarded, and the timing is recorded in
            // TopThemeQueries.
            long t4 = System.currentTimeMillis();
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }

            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            if (aborted) {
                styledFeatureList.clear();
            }
            log.info(
                    "[ " + def.name + " ] sql exec time: " +
                    (t3 - t2) + "ms, total time loading " + cnt + " features: " +
                    (t4 - t0) +
                    "ms.");
            TopThemeQueries.add(t4-t0, getTheme().getName(), getTheme().getDataSourceName(),
                _query, "features loaded = " + cnt);
        }
        return styledFeatureList;
    }

    /**
     * loads the styles features in the specified window
     * @param xi the lower left X coordinate
     * @param yi the lower left Y coordinate
     * @param xf the upper right X coordinate
     * @param yf the upper right Y coordinate
     * @return the loaded features
     */
    public List loadFeaturesInWindow(double xi, double yi, double xf,
                                     double yf, VisContext vc) throws
            Exception {
        // Opens a connection, works out the native query boxes and runs the query for each box. In
        // order, it detects a non-Oracle database, splits the window at the wrap-around line and
        // records the request MBRs. When SRIDs differ on Oracle it converts the boxes to the theme
        // SRID, and it adds a mid-tier transform post-processor when MapCSBean supports the pair.
        // It then checks scale limits, switches workspace and loads. Any exception inside is
        // logged as a warning and the current list, possibly null, is returned; the workspace is
        // reset and the connection closed in every case.
        List styledFeaturesList = null;
        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        SRS srs = sc.get(def.getSrid());
        log.finest("Srid is " + def.getSrid());
        boolean isGeodetic = false;

        // Without an SRS the data are treated as non-geodetic; a warning is logged only for a
        // positive SRID.
        if (srs != null)
            isGeodetic = srs.isGeodetic();
        else if (def.getSrid() > 0)
            log.warning("cannot locate an SRS object for srid: " +
                        def.getSrid());

        double xl = xi;
        double yl = yi;
        double xh = xf;
        double yh = yf;
        boolean csTransform = false;

        Connection conn = getDBConnection(vc);
        // getDBConnection has already reported the failure.
        if (conn == null) {
            return null;
        }
        boolean isOracleDB = true;
        String wkspName = null;
        try {
            // A product name without ORACLE selects the non-Oracle query form and geometry reader.
            if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf(
                    "ORACLE") < 0) {
                isOracleDB = false;
            }

            double qmbr[] =
                    new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
            double qmbr2[] =
                    new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
            double inmbr[] = { xl, yl, xh, yh };
            double inmbrValid[] =
                    new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
            double inmbrValid2[] =
                    new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

            boolean hasQueryWin2;
            // Returns true when the window crosses the wrap-around line and was split into
            // inmbrValid and inmbrValid2.
            hasQueryWin2 = SRS.splitQueryMBR(inmbr, inmbrValid, inmbrValid2,
                                             vc.getMasterSRID());
            if (vc.getWrapAround() && !SRS.isWrapAroundSupported(vc.getMasterSRID())) {
                vc.setWrapAround(false); //we can't allow MBR split if SRID does not support wrap around
            }
            log.finest("Original query window is adjusted to: (" +
                       inmbrValid[0] + "," + inmbrValid[1] +
                       " " + inmbrValid[2] + "," + inmbrValid[3] + ")");

            // Stored before any conversion, so getRequestMBR gives the box in the master SRID.
            setRequestMBR(inmbrValid);
            if (hasQueryWin2) {
                setRequestMBR2(inmbrValid2);
                log.finest("Query box2 is st to: (" +
                           inmbrValid2[0] + "," + inmbrValid2[1] +
                           " " + inmbrValid2[2] + "," + inmbrValid2[3] + ")");
            }

            // On Oracle with two different positive SRIDs the boxes are converted in the database
            // and csTransform is set. Otherwise they are used as they are, including an all-NaN
            // second box when there was no split.
            if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != vc.getMasterSRID()  && isOracleDB) {
                if (!transformQueryMBRFromMasterToNative(inmbrValid, inmbrValid2,
                                        qmbr, qmbr2, conn, vc, hasQueryWin2)) {
                    return styledFeaturesList;
                }
                csTransform = true;
            } else {
                for (int k = 0; k < 4; k++) {
                    qmbr[k] = inmbrValid[k];
                    qmbr2[k] = inmbrValid2[k];
                }
            }

            // Independent of the Oracle check above: when MapCSBean supports the pair, earlier
            // post-processors are dropped and one CSTransformP3 is added. This must happen before
            // loading, because getOrCreateCacheGroup checks for post-processors to pick the cache
            // group.
            if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != vc.getMasterSRID() &&
                MapCSBean.supported(def.getSrid(),
                                      vc.getMasterSRID())) {
                //need to have a mid-tier CS transform.
                HashMap<String, String> params = new HashMap<String, String>(7);
                params.put("from_srid", "" + def.getSrid()); //source layer
                params.put("to_srid", "" + vc.getMasterSRID());
                CSTransformP3 csTransformP3 = new CSTransformP3(params);
                removeAllP3s();
                addP3(csTransformP3);
                log.finest("Added a PPP for mid-tier CS transform: " +
                           def.getSrid() + " to " + vc.getMasterSRID() + ".");
            }

            // Labels start on for each request; checkThemeScale may turn them off.
            getTheme().setShowLabels(true);

            double masterScale = vc.getCurrentScale();

            // An infinite master scale means full extent and skips the scale check; a failed check
            // returns null without loading anything.
            if (masterScale !=
                Double.POSITIVE_INFINITY &&
                masterScale !=
                Double.NEGATIVE_INFINITY &&
                !( checkThemeScale(xi, yi, xf, yf, qmbr, qmbr2, conn, vc, hasQueryWin2) )) {
                return styledFeaturesList;
            } else { // master scale is infinity for full theme or data extent, or
                // if the map is not in an existing map view.
            }
            // snap the lower longitude down for mid-sized geodetic windows
            boolean workaround = isGeodetic && xh -
                                 xl >= 1.8 && xh - xl < 120d;
            if (workaround) {
                xl = Math.floor(xl);
                log.finest("ptvpxfmfxed: xl=" + xl);
            }
            // Saved here so the finally block knows to switch back to LIVE.
            wkspName = getTheme().getDecorator().getWorkspaceName();
            //go to workspace
            if (getTheme().getDecorator().getWorkspaceName() != null &&
                isOracleDB) {
                gotoWorkspace(conn);
            }

            maxFeaturesToBePrepared =
                    getTheme().getDecorator().getMaxFeaturesToBePrepared();
            log.finest("Max features to be prepared: " +
                       maxFeaturesToBePrepared);
            // Reset before the first part and set to that part's size after it, so the second part
            // gets only what is left of the cap.
            loadedFeaturesInAdjustedMBR = 0;

            styledFeaturesList = loadFeaturesInAdjustedMBR(qmbr, xi, yi, xf, yf,
                    isGeodetic, conn, vc, isOracleDB, csTransform);
            loadedFeaturesInAdjustedMBR = styledFeaturesList.size();

            // Features from the second part are appended after those of the first part.
            if (hasQueryWin2) {
                List styledFeaturesVec2 = null;
                styledFeaturesVec2 =
                                        loadFeaturesInAdjustedMBR(qmbr2, xi, yi, xf, yf, isGeodetic, conn, vc,
                        isOracleDB, csTransform);
                for (int k = 0; k < styledFeaturesVec2.size(); k++) {
                    styledFeaturesList.add(styledFeaturesVec2.get(k));
                }
                styledFeaturesVec2 = null;
            }
        } catch (Exception e) {
            log.warning("[ " + def.getName() + " ]:  " + e.getMessage());
        } finally {
            if (wkspName != null && isOracleDB) {
                try {
                    Util.gotoWorkspace(conn, "LIVE");
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
            }
            try {
                if (conn != null)

                    DSUtil.closeDBConnection(conn, def.getDataSourceName());
            } catch (Exception e) {
                log.warning(e.getMessage());
            }

        }

        return styledFeaturesList;
    }

    /**
     * Switches the connection to the decorator's workspace. A workspace date takes precedence,
     * then a saved point, then the plain workspace. Any failure is logged and rethrown as a
     * DataException whose message names the workspace and the date or saved point.
     */
    void gotoWorkspace(Connection conn) throws DataException {
        String err = null;
        try {
            if (getTheme().getDecorator().getWorkspaceName() != null) {
                if (getTheme().getDecorator().getWorkspaceDate() != null) {
                    //go to workspace date
                    Util.gotoWorkspaceDate(conn,
                                           getTheme().getDecorator().
                                           getWorkspaceName(),
                                           getTheme().getDecorator().
                                           getWorkspaceDate(),
                                           getTheme().getDecorator().
                                           getWorkspaceDateFormat(),
                                           getTheme().getDecorator().
                                           getWorkspaceDateNlsParam(),
                                           getTheme().getDecorator().
                                           isWorkspaceDateTsWtz());
                } else if (getTheme().getDecorator().getWorkspaceSavedPoint() !=
                           null) {
                    //go to saved point
                    Util.gotoWorkspaceSavedPoint(conn,
                                                 getTheme().getDecorator().
                                                 getWorkspaceName(),
                                                 getTheme().getDecorator().
                                                 getWorkspaceSavedPoint());
                } else {
                    //go to the workspace
                    Util.gotoWorkspace(conn,
                                       getTheme().getDecorator().
                                       getWorkspaceName());
                }
            }
        } catch (Exception e) {
            err = "Cannot go to workspace " + getTheme().getDecorator().
                  getWorkspaceName();

            if (getTheme().getDecorator().getWorkspaceDate() != null) { //time-based
                err += ", Date " +
                        getTheme().getDecorator().getWorkspaceDate();
            } else if (getTheme().getDecorator().getWorkspaceSavedPoint() !=
                       null) {
                err += ", Saved Point " +
                        getTheme().getDecorator().getWorkspaceSavedPoint();
            }
            log.log(Level.SEVERE, err, e);
            throw new DataException(err);
        }
    }

    //helper
    CacheGroup getOrCreateCacheGroup(boolean transformSRid, VisContext vc) {
        // Picks the geometry cache group for this query. When the database transforms to the
        // master SRID and no mid-tier post-processor is set, a per-SRID group kept apart from the
        // native group is used, and it is created through the definition if missing. The group is
        // then looked up and, outside DIRECT_QUERY mode, created unpinned when absent. Returns
        // null in DIRECT_QUERY mode when no group exists, or when the per-SRID group cannot be
        // created.
        String cacheGroupName = def.getCacheGroupName();
        boolean midTierTransform = false;
        if (p3List != null && p3List.size() > 0)
            midTierTransform = true;
        if (transformSRid && !midTierTransform) {
            cacheGroupName = def.getCacheGroupName(vc.getMasterSRID());
            if (cacheGroupName == null &&
                 def.cachingMode != PredGeomThemeDefinition.DIRECT_QUERY) {
                    if (!def.createCacheGroup(vc.getMasterSRID())) {
                        log.severe("Could not create Cache group for SRid = "+vc.getMasterSRID());
                        return null;
                    }
                    cacheGroupName = def.getCacheGroupName(vc.getMasterSRID());
            }
        }

        CacheGroup cg = CacheMgr2.getGroup(def.getCacheSubRegionName(), cacheGroupName);
        if (cg == null &&
            def.getCachingMode() != PredGeomThemeDefinition.DIRECT_QUERY) {
            CacheMgr2.createGeomGroup(def.getCacheSubRegionName(), cacheGroupName, 0,
                                      false);
            cg = CacheMgr2.getGroup(def.getCacheSubRegionName(), cacheGroupName);
        }
        return cg;
    }

    /**
     * preload all features into cache
     * @throws DataException
     */
    public void pinAll(VisContext vc) throws DataException, SQLException {
        //DirectQuery if Cache not available - cache proxy.
        if (!CacheMgr2.isReady()) {
            // Without a ready cache the theme falls back to direct queries and the call fails.
            def.setCachingMode(PredGeomThemeDefinition.DIRECT_QUERY);
            throw new DataException("Cache not available.");
        }

        // Only one thread loads a given definition; a thread that waited finds the tree built and
        // returns. The mode is LAZY_CACHING during the load, so prepareData calls in the meantime
        // take the database path. It becomes IN_MEMORY_CACHING only after the tree is built.
        synchronized (def) { //synchronized for idx control
            //double-check it is already cashed
            if (def.getTree() != null) {
                return;
            }
            Connection conn = null;
            try {
                conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
            } catch (Exception ex) {
                log.severe("Cannot obtain connection for data source: " +
                           def.getDataSourceName());
                throw new DataException(ex);
            }
            def.setCachingMode(PredGeomThemeDefinition.LAZY_CACHING);

            try {
            boolean isOracleDB = true;
            if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0) {
                isOracleDB = false;
            }

            // Built as a full-extent query with no filter, so every row of the theme is loaded.
            String themeQuery = def.getQueryHelper().
                                buildQueryString(true, null, vc, isOracleDB); //query without any selection criteria for full extent

            log.finest("loading all: " + def.getName() + "...");
                _loadAllFeatures(conn, themeQuery);
                def.setCachingMode(PredGeomThemeDefinition.IN_MEMORY_CACHING);
            } catch (Exception e) { //fatal error if cannot preload
                // On any failure the theme reverts to lazy caching and its cache group is removed
                // before the error is rethrown; running out of memory also requests garbage
                // collection.
                log.
                        log(Level.SEVERE,
                            "*** Exception while pinning theme: " +
                            def.getName(), e);
                log.warning("*** Will use normal caching scheme for theme: " +
                            def.getName());
                def.setCachingMode(PredGeomThemeDefinition.LAZY_CACHING);
                CacheMgr2.removeGroup(def.getCacheSubRegionName(), def.getCacheGroupName());
                throw new DataException("Exception while pinning theme: " +
                                        def.getName(), e);
            } catch (OutOfMemoryError e) {
                log.log(Level.SEVERE,
                        "*** Reached cache memory limit while pinning theme: " +
                        def.getName(), e);
                log.warning("*** Will use normal caching scheme for theme: " +
                            def.getName());
                def.setCachingMode(PredGeomThemeDefinition.LAZY_CACHING);
                CacheMgr2.removeGroup(def.getCacheSubRegionName(), def.getCacheGroupName());
                System.gc();
                throw new DataException("Exception while pinning theme: " +
                                        def.getName(), e);
            } finally {
                try {
                    if (conn != null)
                        DSUtil.closeDBConnection(conn, def.getDataSourceName());
                } catch (Exception ex) {
                    log.warning(ex.getMessage());
                }
            }
        }
    }

    /**
     * tell this producer to purge data and free any unused resource associated
     * with it
     */
    public void destroy() {
        // Releases the feature set; the getters return 0 or null afterwards until the next
        // prepare.
        if (features != null) {
            features.destroy();
        }
        features = null;
    }

    /**
     * instructs this producer that any data set up the should be aborted.
     */
    public void abort() {
        // The flag stops the row loops. Cancelling the statement stops a query already running in
        // the database, whose ORA-01013 error prepareData reports as an abort.
        aborted = true;
        //cancel the on-going statement as well

        try {
            if (stmt != null && !stmt.isClosed()) {
                stmt.cancel();
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
        }

    }


    /**
     * Fetchs features subject to the specified spatial query operator
     *
     * @param op     - spatial query operator applied on predefined
     * geometry column
     * @param vc     - viewing context
     * @param highlight - true if to set highlight style, false otherwise
     * @return "vector" containing StyledFeatureI objects
     * @throws Exception
     */
    public List fetchFeatures(SpatialOp op, VisContext vc, boolean highlight) throws Exception
    {
         // Runs a query for an arbitrary spatial operator and returns all matching features, set
         // to the highlight style when requested. Unlike the window loader, it applies no
         // rotation, no feature cap and no abort check in its loop, and it reads geometries
         // without a cache group. Returns null when no connection can be obtained or no result set
         // is returned.
         long t0 = System.currentTimeMillis();

        List styledFeaturesVec = new ArrayList();
        StyledFeatureI sf = null;

        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
        } catch (Exception ex) {
            log.log(Level.SEVERE,
                    "Cannot obtain connection for data source: " + def.getDataSourceName(), ex);
            return null;
        }

        boolean isOracleDB = true;
        String wkspName = getTheme().getDecorator().getWorkspaceName();
        try {
            if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                isOracleDB = false;

            //go to workspace
            if (getTheme().getDecorator().getWorkspaceName() != null &&
                isOracleDB) {
                gotoWorkspace(conn);
            }
        } catch (Exception e) {
            // If the database check or the workspace switch fails, the connection is closed here
            // before rethrowing, because the finally block below does not cover this step.
            try {
                DSUtil.closeDBConnection(conn, def.getDataSourceName());
            } catch (Exception ex) {
                log.warning(ex.getMessage());
            }
            throw e;
        }
        // Stored in the field so abort() can cancel this query.
        stmt = null;
        ResultSet rs = null;
        int cnt = 0;
        long t1 = 0;
        long t2 = 0;
        long t3 = 0;

        try
        {
            t1 = System.currentTimeMillis();
            // Only used to suffix cache keys in readCurrentRow; with no cache group the geometry
            // is not cached either way.
            boolean csTransform = isOracleDB && vc.getMasterSRID() > 0 && def.getSrid() > 0 && (def.getSrid() != vc.getMasterSRID());

            //prepare a query statement
            String themequery = def.getQueryHelper().buildQueryString(false, op, vc, isOracleDB);
            log.finest("Theme SpatialOp query [ " + def.name + " ]: " + themequery);
            stmt = def.getQueryHelper().prepare(conn, themequery, op, bindingParameters, vc);
            stmt.setFetchSize(owner.getFetchSize()); //set fetchsize

            log.finer("Fetch size: " + stmt.getFetchSize());

            t2 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t3 = System.currentTimeMillis();
            if (rs==null) return null;

            ResultSetMetaData rsmeta = rs.getMetaData();

            mDataExtent = null; //reset
            Proj proj = vc.getProjection();

            ResourceBundle resourceBundle = null;
            if (resourceClass != null && vc.getUserLanguage()!=null) {
                resourceBundle = I18nUtil.getRB(resourceClass, vc.getUserLanguage());
            }
            Hashtable rrulehash = buildRenderingRuleHash();

            while (rs.next())
            {
                sf = readCurrentRow(rs, rsmeta, vc, isOracleDB,csTransform,
                                    null,rrulehash, resourceBundle);

                if (sf == null)
                    continue;
                JSDOGeometry geom = sf.getGeometry();
                if (geom == null) continue;
                if (geom.getSRID() == vc.getSrs().getSRID()) {
                    //Shift the geometry if it is touches the wrap area.
                    geom = vc.getSrs().shift(geom, vc.getQueryWindow());
                    if (geom==null)  continue;       //shift returns null for errors.
                }


                if (proj != null) {
                    Proj.P2 p = proj.getOpposite();
                    if (geom.pointInPolygon(p.x, p.y)) { //skip any geom on the opposite side of the globe
                        continue; //just skip it
                    }
                    geom = SRS.proj(geom, proj, 0);
                    if (geom==null)  continue;
                }

                double mbr[] = geom.getMBR();

                extendMbr(mbr);


                sf.setGeometry(geom);
                if (highlight) { //set highlight style
                    String hiliSty = def.getHighlightStyleName();
                    // A theme without its own highlight style uses the built-in highlight color
                    // style.
                    if (hiliSty==null) hiliSty = BuiltinStyles.highlightColorStyleName;
                    sf.setFeatureStyleName(hiliSty);
                }
                cnt++;
                styledFeaturesVec.add(sf);

                if ((cnt % YIELD_COUNT) == 0) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
            return styledFeaturesVec;
        }
        catch (Exception se)
        {
             throw se;
        }
        finally
        {
           // Switches back to LIVE whenever a workspace name is set.
           if (wkspName != null)
           {
               try {
                   Util.gotoWorkspace(conn, "LIVE");
               }
               catch (Exception e)
               {
                  log.warning(e.getMessage());
               }
           }
            long t4 = System.currentTimeMillis();
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            try {
                if (conn != null)
                    DSUtil.closeDBConnection(conn, def.getDataSourceName());
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
            log.info("[ " + def.name + " ] SpatialOp sql exec time: " +
                     (t3 - t2) + "ms, total time loading " + cnt + " features: " +
                     (t4 -
                      t0) + "ms.");

        }
    }



    /**
     * loads a geometry
     * @param rs     - resultset to read from
     * @param unpickler - state of unpickler
     * @param isOracleDB - true if the database is Oracle
     * @param nextColumnToRead - index of the geometry column
     * @return        - geometry object
     * @throws Exception
     */
    protected JSDOGeometry loadGeom(ResultSet rs, boolean unpickler, boolean isOracleDB, int nextColumnToRead)
                     throws Exception
    {
        // Oracle rows are read by the loader that takes the fast-unpickle flag; other databases
        // use the JavaDB reader, which does not take it.
        if (isOracleDB)
             return JDBCUtil.loadGeometry(rs,nextColumnToRead, unpickler);
        return JDBCUtil.loadGeometryFromJavaDB(rs, nextColumnToRead);
    }

    /**
     * Returns the cached geometry for cacheKey when caching applies; otherwise it reads the column
     * and caches the result under that key with its size. Caching applies only outside
     * DIRECT_QUERY mode, with a group, and when no workspace is set, so workspace geometries never
     * enter or come from the shared cache. A null key reads without caching.
     */
    protected JSDOGeometry loadGeom(CacheGroup cg, ResultSet rs, String cacheKey, boolean unpickler, boolean isOracleDB, int nextColumnToRead)
                throws Exception {
       JSDOGeometry geom = null;

       if (def.getCachingMode() != PredGeomThemeDefinition.DIRECT_QUERY &&
           cg != null && getTheme().getDecorator().getWorkspaceName() == null) {
           if (cacheKey != null)
            geom = (JSDOGeometry)cg.get(cacheKey);

          if (geom == null) {
               geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
               if (geom != null && cacheKey != null) cg.put(cacheKey, geom, geom.getSize());
          }
       } else {
           geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
       }
       return geom;
   }

    /**
     * Reads every row of the full-extent query, stores each geometry in a pinned cache group under
     * the feature ID, and builds the definition's R-tree from the features. Rows are read without
     * a context, so rows without geometry are dropped and labels are not translated. The tree is
     * built only when at least one feature was read.
     */
    private void _loadAllFeatures(Connection conn, String query) throws Exception {
        log.finest("[" + def.name + " loadAll Query] " + query);
        PreparedStatement stmt = null;
        ResultSet rs     = null;
        int   cnt    = 0;
        long  t1     = 0;
        long  t2     = 0;
        long  t3     = 0;

        List styledFeaturesVec = new ArrayList(1024);

        try {
            t1 = System.currentTimeMillis();
            stmt = def.getQueryHelper().prepare(conn, query, null, bindingParameters, null);
            stmt.setFetchSize(owner.getFetchSize()); //set fetchsize

            log.finer("Fetch size: " + stmt.getFetchSize());
            t2 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            ResultSetMetaData rsmeta = rs.getMetaData();
            t3 = System.currentTimeMillis();

            // Created pinned, unlike the group that getOrCreateCacheGroup creates.
            CacheGroup cg = CacheMgr2.getGroup(def.cacheSubRegionName, def.getCacheGroupName());
            if (cg == null) { //create group
                CacheMgr2.createGeomGroup(def.cacheSubRegionName, def.getCacheGroupName(), 0, true);
                cg = CacheMgr2.getGroup(def.cacheSubRegionName, def.getCacheGroupName());
            }

            Hashtable rrulehash = buildRenderingRuleHash();

            boolean isOracleDB = true;
            if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                isOracleDB = false;

            while (rs.next()) {
                StyledFeatureI sf2 = readCurrentRow(rs, rsmeta, null, isOracleDB, false, null, rrulehash,null);
                if (sf2 == null) continue;
                JSDOGeometry geom = sf2.getGeometry();
                if (geom == null) continue;
                String key = sf2.getID();
                cg.put(key, geom, geom.getSize());
                styledFeaturesVec.add(sf2);
                cnt++;
                if ((cnt % YIELD_COUNT) == 0) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
        } catch (SQLException se) {
            throw se;
        } finally {
           long t4 = System.currentTimeMillis();
           try {
                   if (rs != null)
                           rs.close();
              } catch (Exception e) {
            log.warning(e.getMessage());
           }

           try {
                   if (stmt != null)
                           stmt.close();
           } catch (Exception e) {
            log.warning(e.getMessage());
           }
            log.info("[ " + def.name + ".loadAll ] sql exec time: " + (t3 - t2) +
                     "ms, total time loading " + cnt + " features: " +(t4 - t1) + "ms.");
           TopThemeQueries.add(t4 - t1, getTheme().getName() + "#loadAll", getTheme().getDataSourceName(),
               query, "features loaded = " + cnt);
        }

        //build the RTree index
        if (styledFeaturesVec.size() > 0) {
            def.buildRTree(styledFeaturesVec);
        }
    }

    /**
     * Read the current row and construct a featre from that row data.
     * @param rs the ResultSet
     * @param rsmeta the ResultSetMetaData
     * @param vc the VisContext
     * @param isOracleDB a flag indicating if Oracle DB is used
     * @param csTransform a flag indicating if midtier CS transformation is
     *     done
     * @param cg the CacheGroup
     * @param rrulehash the rendering rule hash
     * @param resourceBundle the ResourceBundle
     * @return the StyledFeatureI
     * @throws Exception
     */
    private StyledFeatureI readCurrentRow(ResultSet rs,
                                          ResultSetMetaData rsmeta,
                                          VisContext vc,
                                          boolean isOracleDB, boolean csTransform,
                                          CacheGroup cg,
                                          Hashtable rrulehash,
                                          ResourceBundle resourceBundle) throws Exception {

        // Reads one row laid out as key columns, then geometry, style, label, label style, label
        // flag, rule column and attributes. With one key column: key 1, geometry 2, style 3, label
        // 4, label style 5, label flag 6, rule 7, attributes from 8.
        boolean unpickler = owner.getDecorator().isFastUnpickle();
        boolean simpleShapes = owner.getDecorator().isSimplifiedShapes();
        boolean allowNakedPoints = owner.getDecorator().allowNakedPoints;

        int numKeyCols = def.getNumKeyColumns();
        int colCnt = rsmeta.getColumnCount();

        StyledFeatureI sf = getNewStyledFeatureInstance();
        sf.setShapeSimplified(simpleShapes);

        int nextCol = 1;
        String key    = null; //unique key
        JSDOGeometry geom = null;

        //ID
        key = rs.getString(nextCol);
        // A multi-column key joins its values with KEY_VALUE_DELIMITER, in column order.
        for (int i=1; i < numKeyCols; i++)
        {
           //use a delimiter between the values of a multi-column key
           nextCol++;
           key = key + ThemeUtils.KEY_VALUE_DELIMITER + rs.getString(nextCol);
        }

        sf.setID(key);
        String cacheKey = key;
        // With a database transform the master SRID is appended to the key, so the same feature
        // has one cache entry per target SRID: key 42 with SRID 3857 gives 423857.
        if (csTransform && vc !=null) cacheKey = key + vc.getMasterSRID();
        // Non-Oracle rowid keys get no cache key, so their geometries are never cached.
        if (!isOracleDB && def.getKeyColumn().equalsIgnoreCase("rowid"))
            cacheKey = null;



        nextCol++;
        //geometry loading
        geom = loadGeom(cg, rs, cacheKey, unpickler, isOracleDB, nextCol);
        // A null geometry drops the row unless a context is given and allows null geometry.
        if (geom == null) {
            if (vc == null || !vc.getAllowNullGeometry()) {
                return null;
            }
        }
        sf.setGeometry(geom);

        sf.setDataSource(def.getDataSourceName());
        sf.setThemeName(def.getName());

        nextCol++;
        //style
        sf.setFeatureStyleName(rs.getString(nextCol));
        //label
        if (rs.getFloat(numKeyCols + 5)>0)
        {
            //load label
            nextCol++;
            // Label and label style are read only when the label flag column is positive;
            // otherwise they stay unset.
            loadLabel(rs, sf, rsmeta, resourceBundle, nextCol);
        }


        sf.setAllowNakedPoints(allowNakedPoints);

        // Columns after the rule column are attributes.
        if (colCnt > (numKeyCols + 6))
        {
            //read the remaining column data
            loadAttributeData(rs, sf, colCnt, rsmeta,numKeyCols+6+1);
        }

        //Set RenderingRule
        if (rrulehash != null) {
            // The rule column's text after its first five characters is parsed as the index used
            // in buildRenderingRuleHash keys. The lookup key is the upper-cased style name, '#'
            // and that index; a style with no entry gets null rules.
            int ruleIndex = Integer.parseInt(rs.getString(numKeyCols+6).substring(5));
            sf.setRenderingRules( (RenderingRule[]) rrulehash.get(sf.getFeatureStyleName().toUpperCase() + "#" + ruleIndex));
        }
        return sf;
    }

    /**
     * Load the theme attribute data
     * @param rs ResultSet to read from
     * @param sf The StyledFeatureI to be filled up
     * @param totalCol The total columns returned from the query
     * @param meta The ResultSetMetaData
     * @param nextCol The start index of the column in rs
     * @throws SQLException
     * @throws IOException
     */
    public void loadAttributeData(ResultSet rs, StyledFeatureI sf,
                                  int totalCol,
                                  ResultSetMetaData meta,
                                  int nextCol) throws SQLException, IOException {
        // The capacity is the number of attribute columns: with one key column and 10 columns it
        // is 3, for columns 8 to 10.
        Vector v = new Vector(totalCol - 6 - def.getNumKeyColumns());
        //read and extract the extraneous column data
        for (int i = nextCol; i < totalCol + 1; i++) {
            Field a = null;
            String name = meta.getColumnName(i);
            int sqlType = meta.getColumnType(i);
            // Each column becomes a Field named after its result-set column.
            a = Util.getFieldFromResultSet(sqlType,rs, i);
            a.setName(name);
            v.add(a);

        }

        //check if there are identifiable attributes.
        Field[] iAttrs = def.getIdentifiableColumns();
        // Each identifiable column is matched to the first attribute with the same name ignoring
        // case, or the same name after spaces, vertical bars and apostrophes are removed. A match
        // fills slot i, takes its display name, and leaves the renderable list unless a styling
        // rule uses the column. Unmatched slots stay null.
        if (iAttrs != null) {
            Field[] myIAttrs = new Field[iAttrs.length];
            for (int i = 0; i < iAttrs.length; i++) {
                Field a = iAttrs[i];
                String name = a.getName();
                int c = 0;
                for (; c < v.size(); c++) {
                    Field ca = (Field)v.get(c);
                    String tn = ca.getName();

                    if (name.equalsIgnoreCase(tn) ||
                        name.replaceAll("[ |']",
                                        "").equalsIgnoreCase(tn.replaceAll("[ |']",
                            ""))) {
                        myIAttrs[i] = ca;
                        ca.setDisplayName(a.getDisplayName());
                        if (!columnDefinedInStylingRules(a.getName())) {
                            v.remove(c);
                        }
                        break;
                    }

                }
            }

            sf.setIdentifiableAttributes(myIAttrs);
            // With identifiable columns the renderable set is left unset when nothing remains;
            // without them it is always set, possibly to an empty array.
            if (v.size() > 0) {
                sf.setRenderableAttributes( (Field[])v.toArray(new Field[v.size()]));
            }
        } else { //no identifiable attributes
            sf.setRenderableAttributes( (Field[])v.toArray(new Field[v.size()]));
        }
    }

    /**
     * Load the text label.
     * This method is a helper to readCurrentRow().
     * It is only loaded when it finds that textLabelSize (numKeyCols + 5) positive.
     * @param rs
     * @param sf
     * @param meta
     * @param resourceBundle
     * @param nextCol
     * @throws SQLException
     */
    protected void loadLabel(ResultSet rs,
                             StyledFeatureI sf,
                             ResultSetMetaData meta,
                             ResourceBundle resourceBundle,
                             int nextCol) throws SQLException {
        // An empty label is stored as null and so is not translated.
        String label = rs.getString(nextCol);
        if (label !=null && label.length()==0) label = null;
        sf.setLabel(label);

        sf.setLabelStyleName(rs.getString(nextCol + 1));
               if (label != null && resourceBundle != null) {
                   sf.setTranslatedLabel(I18nUtil.getTranslation(label,resourceBundle));
        }
    }

    /**
     * Create a cache group for the specified SRid
     * @param SRid the SRid of the geometry column to be cached
     */
    public void createCacheGroup(int SRid) {
        // Registers a geometry cache group for one SRID unless the definition already has one for
        // it. The name joins base table, geometry column, SRID and data source, and the group is
        // pinned only for IN_MEMORY_CACHING. The name is recorded even when creation throws, so a
        // later call returns early.
        Integer id = new Integer(SRid);

        if (def.getSRidCache().get(id) != null) {
            log.info("Cache group for SRid " + SRid + " already exists.");
            return; //cache group already exists;
        }
        log.finer("Creating a cache group for SRID: "+SRid);

        int maxLife = 0;
        String cacheGroupName = def.getBaseTable() + "_" + def.getGeomColumn() +
                                "_" + SRid + "_PDT_GEOM#" +
                                def.getDataSourceName();
        log.finer("Cache group: "+cacheGroupName);
        //create geom group
        boolean pinned =
                (def.getCachingMode() ==
                 PredGeomThemeDefinition.IN_MEMORY_CACHING) ? true : false;
        try {
            CacheMgr2.createGeomGroup(def.getCacheSubRegionName(), cacheGroupName, maxLife, pinned);
        } catch (Exception e) {
           log.log(Level.SEVERE, "error creating geom cache group." ,e);
        }


        def.getSRidCache().put(id, cacheGroupName);
    }

    /**
     * set the StyledFeature array as this producer's feature set
     * @param styledFeaturesVec the StyledFeature array
     */
    public int setStyledFeatures(List styledFeaturesVec) {
        // Replaces the current feature set; a null list gives a count of zero.
        features = new LocalThemeDataProducer(owner);
        features.setStyledFeatures(styledFeaturesVec);
        return styledFeaturesVec != null ? styledFeaturesVec.size() : 0;
    }

    /**
     * check if an attribute column is defined in any styling rule.
     * @param col the column name
     * @return true if defined in styling rules, false otherwise.
     */
    protected boolean columnDefinedInStylingRules(String col) {
        // Column names match ignoring case; no rules means false.
        StylingRule[] rules = def.getStylingRules();
        if (rules == null)
            return false;
        for (int i = 0; i < rules.length; i++) {
            String[] columns = rules[i].getAttributeColumnsAsArray();
            if (columns != null) {
                for (int j = 0; j < columns.length; j++) {
                    if (col.equalsIgnoreCase(columns[j]))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by every statement prepared after this call.
     */
    public void setBindingParameters(Object[] bindingParams)
    {
        bindingParameters = bindingParams;
    }

    /**
     * Get binding parameters
     * @return - can be null
     */
    public Object[] getBindingParameters()
    {
        return bindingParameters;
    }

    /**
     * Return a new instance of StyledFEatureI
     * @return an instance of StyledFeatureI
     */
    public StyledFeatureI getNewStyledFeatureInstance() {
            // The choice follows the heat-map flag that prepareData sets.
            if (def.isHeatMapTheme) return new HMPointFeature();
            return new StyledFeature();
    }


    /**
     * To calculate the extent of data
     * @param mbr
     */
    private void extendMbr(double[] mbr) {
        // The first MBR seeds a zero-size rectangle at its lower corner; each call then adds the
        // lower and upper corners. A 4-element MBR has its upper corner at indexes 2 and 3; longer
        // ones take indexes 3 and 4.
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
     * For creating the RenderingRule hash
     * @return
     */
    private Hashtable buildRenderingRuleHash() {
        // Maps the upper-cased style name, '#' and the rule's array index to its rendering rules.
        // A rule without a style or rules gets no entry but still uses up its index; rules for
        // styles red and blue give keys RED#0 and BLUE#1. Returns null when no entry results.
        if (def.getStylingRules() == null) {
            return null;
        }
        StylingRule [] srules = def.getStylingRules();
        if (srules.length == 0) return null;

        Hashtable rhash = new Hashtable();
        for (int i = 0;i < srules.length; i++) {
            String style = srules[i].getFeatureStyleName();
            RenderingRule[] rrule = srules[i].getRenderingRules();
            if (style!=null && rrule!=null)
               rhash.put(style.toUpperCase()+"#"+i, rrule);
        }

        if (rhash.size() == 0) return null;
        return rhash;
    }


    //placeholder for adding new features in incremental mode
    protected void loadNewFeatures(List featVector) {
    }

    //placeholder
    protected void loadEditFeatures(Rectangle2D mbr, List featVector) {
    }

    /**
     * Add a post-processor to be activated after loading the features for a
     * theme
     * @param p3 the process object.
     */
    public void addP3(PPPInterface p3) {
        // The list is created on the first add.
        if (p3List == null) {
            p3List = new ArrayList<PPPInterface>(5);
        }
        p3List.add(p3);
    }

    /**
     * Get the post processors for this theme.
     * @return null if none set before
     */
    public List<PPPInterface> getP3List() {
        return p3List;

    }

    /**
     * Remove a specified post-processor
     * @param p3 the process object
     */
    public void removeP3(PPPInterface p3) {
        // Removes every entry identical to p3 by reference; the index steps back after each
        // removal so the next entry is not skipped. An emptied list becomes null.
        if (p3List != null) {
            for (int i = 0; i < p3List.size(); i++) {
                PPPInterface pi = p3List.get(i);
                if (pi == p3) {
                    p3List.remove(i);
                    i--;
                }
            }
            if (p3List.size() == 0) {
                p3List = null;
            }
        }
    }

    /**
     * Remove all post-processors for this theme.
     */
    public void removeAllP3s() {
        // Leaves the list null, which getOrCreateCacheGroup treats as no mid-tier transform.
        if (p3List != null) {
            p3List.clear();
            p3List = null;
        }
    }

    /**
     * Cache all features for this theme.
     * @return true for cached successfully, false for falure.
     */
    protected boolean pinAllFeatures() {
        // Loads the whole theme once under a new context whose master SRID is the theme's own. Any
        // Throwable is logged and false is returned, so prepareData can fall back to lazy caching.
        if (def.getTree() == null) { //not cached all yet
            try {
                VisContext vc = new VisContext();
                vc.setMasterSRID(def.getSrid());
                pinAll(vc);
            } catch (Throwable e) {
                 log.severe(e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Get the styled features in a query window.
     * @param qwindow the query window
     * @return a vector of StyledFeatureI objects in the area of the query
     *    window
     */
    protected Vector getStyledFeatures(Rectangle2D qwindow) {
        // Searches the definition's pinned R-tree; subclasses may override this lookup.
        return def.searchStyledFeatures(qwindow);
    }

    /**
     * Set the requested MBR.
     * @param mbr the 4-element array for the requested MBR
     */
    public void setRequestMBR (double[] mbr) {
        // Copies the four values into the field, so the caller's array can be reused.
        for (int k = 0; k < 4; k++) {
            queryMBR[k] = mbr[k];
        }
    }

    /**
     * Set the split requested MBR.
     * @param mbr2 the 4-element array for the requested MBR.
     */
    public void setRequestMBR2 (double[] mbr2) {
        for (int k = 0; k < 4; k++) {
            queryMBR2[k] = mbr2[k];
        }
    }

    /**
     * Get the query MBR for this request.
     * @return the MBR
     */
    public double[] getRequestMBR() {
        // Returns the field array itself, so changes by the caller affect later reads.
        return queryMBR;
    }

    /**
     * Get the split queryMBR, if any.
     * @return the split queryMBR; all NaN if the window was not split
     */
    public double[] getRequestMBR2() {
        return queryMBR2;
    }
}
