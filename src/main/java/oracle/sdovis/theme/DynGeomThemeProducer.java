/*
 * Loads a dynamic theme's features by running its SQL query against the theme's data source and
 * turning each row into a styled feature with geometry, label, key and attributes. prepareData
 * opens a connection, may switch to a version workspace, and splits the request window into one or
 * two boxes. It calls loadFeaturesInAdjustedMBR once per box. That method gets its SQL from
 * rewriteQuery, which uses getFilter and the pass-through placeholder helpers, then fetches and
 * converts the rows. The combined list goes to a LocalThemeDataProducer, and the read accessors
 * delegate to it. abort may run during loading: it sets a volatile flag that the fetch loop checks
 * and cancels the statement held in the shared stmt field.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.HMPointFeature;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Fetch feature geometries from database using a SQL query, and unpickle the
 * results to styled features.
 */
public class DynGeomThemeProducer implements ThemeDataProducer {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Theme this producer feeds. Its decorator supplies workspace settings, fetch size, feature
     * cap and shape flags, and its scale limits decide in rewriteQuery whether the query runs at
     * all.
     */
    protected Theme owner;

    /**
     * Definition cast from the owner's definition in each constructor. It holds the query, SRID,
     * spatial, label, key and X/Y column names, and the rendering rules read throughout.
     */
    private DynGeomThemeDefinition def;

    /**
     * Holds the loaded features once setStyledFeatures has run. It is null until then and after
     * destroy, which makes every delegating accessor return null, or 0 for size.
     */
    LocalThemeDataProducer features;

    /**
     * Database version string read in rewriteQuery just before getFilter runs. getFilter searches
     * it to decide whether a min_resolution parameter may be added.
     */
    String dbVersion = null;

    // default invalid resolution value
    double viewResX = Double.MIN_VALUE;

    // default invalid resolution value
    double viewResY = Double.MIN_VALUE;

    /**
     * Values bound in array order to placeholders 1..n, both in the main query and in
     * rewriteQuery's column-probe query. Null means nothing is bound.
     */
    private Object[] bindingParameters = null;

    /**
     * Statement currently run by loadFeaturesInAdjustedMBR, kept as a field so abort can cancel
     * it. That method closes it in its finally block, and abort checks isClosed before cancelling.
     */
    private PreparedStatement stmt = null;

    /**
     * Volatile so that a value set by abort from another thread is seen by the fetch loop and by
     * prepareData without extra locking.
     */
    private volatile boolean aborted = false;

    /**
     * Request boxes as xl, yl, xh, yh. They stay NaN until prepareData copies in the split boxes
     * through setRequestMBR and, for a second box, setRequestMBR2.
     */
    private double[] queryMBR = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
    private double[] queryMBR2 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
    /**
     * Feature cap read from the decorator in prepareData, where zero or negative means no cap. The
     * fetch loop compares it with loadedFeaturesInAdjustedMBR, which keeps counting across both
     * boxes.
     */
    private long maxFeaturesToBePrepared = -1;
    /**
     * Running count of features accepted for the current prepareData call. prepareData resets it
     * to 0 before the first box and sets it to the first box's size before the second.
     */
    private long loadedFeaturesInAdjustedMBR = 0;
    /**
     * The fetch loop yields the thread each time its row counter is a multiple of this value, for
     * example after the 20th, 40th and 60th accepted feature.
     */
    private static final int YIELD_COUNT = 20;

    /**
     * Private, so every instance is built with a theme and has owner and def set.
     */
    private DynGeomThemeProducer() {
    }

    /**
     * @param t: Theme
     **/
    public DynGeomThemeProducer(Theme t) {
        owner = t;
        // The cast throws ClassCastException if the theme's definition is not a
        // DynGeomThemeDefinition, so only such themes can use this producer.
        def = (DynGeomThemeDefinition) t.getDefinition();
    }

    /**
     * @param t:             Theme
     * @param bindingParams: binding variables
     */
    public DynGeomThemeProducer(Theme t, Object[] bindingParams) {
        owner = t;
        def = (DynGeomThemeDefinition) t.getDefinition();
        // The array reference is stored as given, not copied. Its element order is the placeholder
        // order, starting at JDBC index 1.
        bindingParameters = bindingParams;
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#getTheme()
     */
    @Override
    public Theme getTheme() {
        return owner;
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#size()
     */
    @Override
    public int size() {
        // Reports 0 rather than failing while nothing has been loaded.
        return (features != null ? features.size() : 0);
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#getStyledFeature(int)
     */
    @Override
    public StyledFeatureI getStyledFeature(int idx) {
        // features is null until setStyledFeatures has run and after destroy, so null is returned
        // instead of delegating.
        if (features == null)
            return null;
        return features.getStyledFeature(idx);
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#getDataMBR()
     */
    @Override
    public double[] getDataMBR() {
        if (features == null)
            return null;
        // The MBR comes from the delegate and covers the features loaded by the last successful
        // prepareData.
        return features.getDataMBR();
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#getStyledFeatures()
     */
    @Override
    public StyledFeatureI[] getStyledFeatures() {
        if (features == null)
            return null;
        return features.getStyledFeatures();
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#getSelectedFeaturesAsTheme(java.awt.
     * geom.Rectangle2D, java.lang.String)
     */
    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name) {
        if (features == null)
            return null;
        // Window selection is done by the delegate over the features already in memory; no new
        // query is issued.
        return features.getSelectedFeaturesAsTheme(window, name);
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#getSelectedFeatures(java.awt.geom.
     * Rectangle2D)
     */
    @Override
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
        if (features == null)
            return null;
        return features.getSelectedFeatures(window);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * oracle.sdovis.ThemeDataProducer#setStyledFeatures(oracle.sdovis.StyledFeatureI
     * [])
     */
    @Override
    public void setStyledFeatures(StyledFeatureI[] sfs) {
        // Each call replaces the delegate rather than adding to it, so a later successful
        // prepareData drops the earlier features.
        features = new LocalThemeDataProducer(this.getTheme());
        features.setStyledFeatures(sfs);
    }

    /**
     * @param sfs: styled features to be set
     */
    public void setStyledFeatures(java.util.ArrayList sfs) {
        // Same as the array overload, for the raw ArrayList that prepareData builds.
        features = new LocalThemeDataProducer(this.getTheme());
        features.setStyledFeatures(sfs);
    }

    /**
     * Borrows a connection for the definition's data source. prepareData returns it through
     * DSUtil.closeDBConnection in its finally block.
     */
    public Connection getDBConnection(VisContext vc) throws DataException {
        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
            if (conn != null) {
                return conn;
            }
            // A null connection and an exception are both reported through vc.processDataError. If
            // that call returns, the caller gets null and prepareData returns 0.
            vc.processDataError(null, log, "Cannot obtain connection for data source: " + def.getDataSourceName()
                    + ". Max connection limit reached?");
            return null;
        } catch (Exception ex) {
            vc.processDataError(ex, log,
                    "Exception when obtaining connection for data source: " + def.getDataSourceName());
            return null;
        }
    }

    void gotoWorkspace(Connection conn) throws DataException {
        try {
            // Nothing happens without a workspace name. With one, a workspace date takes
            // precedence over a saved point, and the plain workspace switch is used only when
            // neither is set.
            if (getTheme().getDecorator().getWorkspaceName() != null) {
                if (getTheme().getDecorator().getWorkspaceDate() != null)
                    Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(),
                            getTheme().getDecorator().getWorkspaceDate(),
                            getTheme().getDecorator().getWorkspaceDateFormat(),
                            getTheme().getDecorator().getWorkspaceDateNlsParam(),
                            getTheme().getDecorator().isWorkspaceDateTsWtz());
                else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
                    Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(),
                            getTheme().getDecorator().getWorkspaceSavedPoint());
                else
                    Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
            }
        } catch (Exception e) {
            // The message names the workspace and whichever of date or saved point was requested,
            // for example "Cannot go to workspace W1, Saved Point SP1".
            String err = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
            if (getTheme().getDecorator().getWorkspaceDate() != null)
                err += ", Date " + getTheme().getDecorator().getWorkspaceDate();
            else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
                err += ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
            log.log(Level.SEVERE, err, e);
            // The cause is logged with the message just above; the thrown DataException carries
            // only the message text.
            throw new DataException(err);
        }
    }

    /*
     * loads one part of the MBR (not 2) (xl,yl,xh,yh) is an ADJUSTED MBR (in case
     * of geodetics to cover the -180/180 gap).
     */
    private ArrayList loadFeaturesInAdjustedMBR(Rectangle2D queryWin, Connection conn, VisContext vc,
            boolean isOracleDB) throws DataException {
        // Runs the rewritten query for one box and returns its styled features. It returns an
        // empty list when rewriteQuery gives no query or an abort came before execution, and null
        // when required columns or annotation metadata are missing; prepareData turns null into 0.
        ArrayList styledFeatureList = new ArrayList(1000);
        ResultSet rs = null;
        int cnt = 0;

        long startTime = System.currentTimeMillis();

        try {
            Proj proj = vc.getProjection();

            // Among rewriteQuery's null results is a scale outside the theme's render limits, so
            // themes outside their scale range also reach the SEVERE log below with an empty list.
            String query = rewriteQuery(conn, queryWin, vc, isOracleDB);

            if (query == null) {
                log.severe("Null query found for dynamic theme " + def.getName());
                return styledFeatureList;
            }

            log.finer("[" + def.getName() + "] rewritten query:  " + query);

            // Assigned to the field, not a local, so a concurrent abort can cancel it while
            // executeQuery or the fetch is running.
            this.stmt = conn.prepareStatement(query);

            if (bindingParameters != null) {
                for (int i = 0; i < bindingParameters.length; i++) {
                    // JDBC placeholders start at 1, so element 0 binds parameter 1, element 1
                    // binds parameter 2, and so on.
                    this.setBindingVariable(conn, stmt, bindingParameters[i], i + 1);
                }
            }

            // set fetch size

            int fetchsize = owner.getFetchSize();
            // The theme's fetch size sets how many rows the driver pulls per round trip.
            stmt.setFetchSize(fetchsize);

            log.finer("[" + def.getName() + "] Fetch size: " + stmt.getFetchSize());

            // An abort arriving while the statement is prepared skips execution. The finally block
            // still closes the statement.
            if (aborted) {
                log.warning("Feature loading has been aborted for dynamic theme " + def.getName());
                return styledFeatureList;
            }

            // These two timestamps bracket only executeQuery; the total time logged later also
            // covers rewriting and row conversion.
            long sqlStartTime = System.currentTimeMillis();
            rs = stmt.executeQuery();
            long sqlEndTime = System.currentTimeMillis();
            ResultSetMetaData meta = rs.getMetaData();

            boolean hasAttributes = false;
            int geomCol = 0;
            int labelCol = 0;
            int keyCol = 0;
            int totalColCount = meta.getColumnCount();
            int xCol = 0;
            int yCol = 0;
            boolean applyRotation = false;

            boolean isAnnoTextLabel = false;

            def.getIdentifiableColumns();

            // One pass over the result columns records the 1-based index of the geometry, label,
            // key, X and Y columns, where 0 means not found. Column names are matched
            // case-insensitively against the definition.
            for (int i = 0; i < totalColCount; i++) {
                // Locate spatial column
                String spatialCol = def.getSpatialColumn();

                // With no spatial column configured (null, empty or the literal text "null"), the
                // column is chosen by SQL type name: any name containing SDO_GEOMETRY qualifies,
                // and a later match overwrites an earlier one, so the last such column wins. X/Y
                // themes skip this detection.
                if (spatialCol == null || spatialCol.length() <= 0 || spatialCol.equals("null")) {
                    if (!this.isXYjdbc()) {
                        String sqlType = meta.getColumnTypeName(i + 1);
                        log.finest("sqlType=" + sqlType);
                        if (sqlType.indexOf("SDO_GEOMETRY") >= 0) {
                            geomCol = i + 1;
                        }
                    }
                } else if (meta.getColumnName(i + 1).equalsIgnoreCase(spatialCol)) {
                    geomCol = i + 1;
                }
                // Locate label column
                if (def.getLabelColumn() != null && meta.getColumnName(i + 1).equalsIgnoreCase(def.getLabelColumn())) {
                    labelCol = i + 1;

                    String sqlType = meta.getColumnTypeName(i + 1);
                    // A label column whose SQL type contains ST_ANNOTATION_TEXT switches labeling
                    // to annotation text, which needs the metadata loaded further down.
                    if (sqlType.indexOf("ST_ANNOTATION_TEXT") >= 0)
                        isAnnoTextLabel = true;
                }
                // Locate key column
                if (def.getKeyColumn() != null && meta.getColumnName(i + 1).equalsIgnoreCase(def.getKeyColumn())) {
                    keyCol = i + 1;
                }
                // Locate xaxis column
                if (def.getPointXColumn() != null && meta.getColumnName(i + 1).equalsIgnoreCase(def.getPointXColumn())) {
                    xCol = i + 1;
                }
                // Locate yaxis column
                if (def.getPointYColumn() != null && meta.getColumnName(i + 1).equalsIgnoreCase(def.getPointYColumn())) {
                    yCol = i + 1;
                }
            } // for (int i = 0; i < totalColCount; i++)

            // Manage Geometry and x/y cases
            if (geomCol == 0) {
                // Without a geometry column, both X and Y columns must have been found; otherwise
                // the error is reported and null returned.
                if (xCol == 0 || yCol == 0) {
                    vc.processDataError(null, log,
                            RSBundle.getMsg("MAPVIEWER-01029") + " [" + this.getTheme().getName() + "].");

                    return null;
                }
            } else {
                // A geometry column was found but the definition also names X/Y columns; both must
                // then exist in the result, or loading fails the same way.
                if (isXYjdbc()) {
                    if (xCol == 0 || yCol == 0) {
                        vc.processDataError(null, log,
                                RSBundle.getMsg("MAPVIEWER-01049") + " [" + this.getTheme().getName() + "].");

                        return null;
                    }
                }
            }

            // Manage attribute case
            if (xCol != 0 && yCol != 0) {
                // With X and Y present, attributes exist when columns remain after geometry,
                // label, X and Y. Example: geometry, X, Y and label make 4 columns, so a 5th is
                // needed; without a label, a 4th already counts. The key column is not subtracted,
                // so it alone can make this true.
                if (geomCol > 0) {
                    if (totalColCount > 4 || (labelCol == 0 && totalColCount > 3)) {
                        hasAttributes = true;
                    }
                } else {
                    if (totalColCount > 3 || (labelCol == 0 && totalColCount > 2)) {
                        hasAttributes = true;
                    }
                }
            } else {
                // Without X/Y, one geometry column and an optional label are subtracted. Example:
                // geometry plus one other column and no label gives 2 > 1, so attributes are
                // filled.
                if (totalColCount > 2 || (labelCol == 0 && totalColCount > 1)) {
                    hasAttributes = true;
                }
            }

            // Both stay null unless the label column holds annotation text; the per-row annotation
            // code reads them.
            AnnotationTextMetadata atextMetadata = null;
            TextAttributesType txtAttributes = null;

            // default line style
            Style defaultLineStyle = StyleFactory.getDefaultStyle(2);

            // annotation text label
            if (isAnnoTextLabel) {
                // Metadata is looked up by the configured annotation text table and label column.
                // Null aborts this box with a reported error.
                atextMetadata = JDBCUtil.getAnnotationTextMetadata(conn, def.getLabelAnnoTextTable(),
                        def.getLabelColumn());
                if (atextMetadata == null) {
                    vc.processDataError(null, log,
                            "Unable to load annotation text metadata for table [" + def.getLabelAnnoTextTable()
                                    + "] and column [" + def.getLabelColumn() + "].");
                    return null;
                }

                // Parsed once per box and shared by every annotation element that lacks its own
                // attributes. It may be null when the metadata has no attributes or parsing fails.
                txtAttributes = getMetadataTextAttributes(atextMetadata.getTextAtttributes());

                // Check if mapbasescale exists to scale fonts to meters and then back
                // This apply text definition to view window (scale down)
                if (txtAttributes != null
                        && !Util.isFullExtent(queryWin.getMinX(), queryWin.getMinY(), queryWin.getMaxX(), queryWin.getMaxY())
                        && !Double.isNaN(atextMetadata.getMapBaseScale()) && atextMetadata.getMapBaseScale() > 0.0) {
                    // Converts the stored font size to ground meters at the metadata's base scale,
                    // then to pixels at the current view. Example: base scale 10000 at 96 DPI
                    // gives 10000 × 0.0254 / 96 ≈ 2.6458 m per pixel, so a 12 font becomes 31.75 m
                    // before conversion back to pixels.
                    double inmeter = (atextMetadata.getMapBaseScale() * 0.0254) / vc.getDPI();
                    float fsize = txtAttributes.getTextStyle().getFontSize();
                    fsize *= (float) inmeter;
                    SizeDefinition sizeDef = new SizeDefinition(fsize, "m");
                    double pixelSize = Util.convertToPixelSize(sizeDef, vc);
                    if (!Double.isNaN(pixelSize))
                        txtAttributes.getTextStyle().setFontSize((float) pixelSize);
                } // if (!Util.isFullExtent
            } // if (isAnnoTextLabel)

            // Rotation applies only for a nonzero angle within [-360, 360] and a finite query
            // window. Full-extent requests keep their geometry unrotated, and only a log line
            // records this.
            if (vc.getRotation() != 0.0 && !(vc.getRotation() < -360.0) && !(vc.getRotation() > 360.0)) {
                if (queryWin.getWidth() != Double.POSITIVE_INFINITY
                        && queryWin.getHeight() != Double.POSITIVE_INFINITY) {
                    log.info("Map rotation: " + vc.getRotation());
                    applyRotation = true;
                } else
                    log.info("Rotation is currently ignored for full extent.");
            }

            log.finer("Retrieving geometries...");

            // Decorator flags are read once per box, not per row, and are copied onto every
            // feature in the loop.
            boolean simpleShapes = getTheme().getDecorator().isSimplifiedShapes();
            boolean fastUnpickle = getTheme().getDecorator().isFastUnpickle();
            boolean allowNakedPoints = getTheme().getDecorator().allowNakedPoints;

            int rsetPosition = -1;
            // X and Y keep the current row's values for fillAttributes. In the geometry case they
            // stay 0.0 and are passed as such.
            double xValue = 0.0;
            double yValue = 0.0;
            // Tile requests shift geometry against this box itself; other requests use the
            // context's full query window.
            Rectangle2D qWindow = vc.isTileRequest() ? queryWin : vc.getQueryWindow();
            // The loop ends on abort, on the last row, or once the shared counter reaches a
            // positive cap. rs.next() is evaluated before the cap test, so with the cap already
            // reached one row is advanced and ignored.
            while (!aborted && rs.next()
                    && (maxFeaturesToBePrepared <= 0 || loadedFeaturesInAdjustedMBR < maxFeaturesToBePrepared)) {
                JSDOGeometry geom = null;

                if (xCol != 0 && yCol != 0) {
                    xValue = rs.getDouble(xCol);
                    yValue = rs.getDouble(yCol);

                    // The point is built in the theme's SRID from the X and Y values; a SQL NULL
                    // is read as 0.0 by getDouble.
                    JGeometry geo = new JGeometry(xValue, yValue, def.getSrid());
                    // Points are converted to the master SRID only on Oracle, and only when both
                    // SRIDs are positive and differ. Otherwise they are recast unchanged.
                    if (vc.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != vc.getMasterSRID()
                            && isOracleDB) {
                        try {
                            geo = Util.processSRIDConversion(owner.getDataSourceName(), geo, vc.getMasterSRID());
                            geom = JSDOGeometry.recast(geo);
                        } catch (Exception e) {
                            // A failed conversion leaves a null geometry, which the null-geometry
                            // rule below then drops or keeps.
                            geom = null;
                        }
                    } else
                        geom = JSDOGeometry.recast(geo);

                } else {
                    // Oracle rows are unpickled by the Oracle loader, optionally in fast mode;
                    // other products use the Java DB loader.
                    if (isOracleDB == true)
                        geom = JDBCUtil.loadGeometry(rs, geomCol, fastUnpickle);
                    else
                        geom = JDBCUtil.loadGeometryFromJavaDB(rs, geomCol);
                }

                // Rows without geometry are skipped unless the context allows null geometry. Kept
                // rows bypass rotation, shift and projection and become features with no shape.
                if (geom == null && !vc.getAllowNullGeometry())
                    continue;

                if (geom != null) {
                    // Handle rotation
                    if (applyRotation) {
                        double xl = queryWin.getMinX();
                        double yl = queryWin.getMinY();
                        double xh = queryWin.getMaxX();
                        double yh = queryWin.getMaxY();

                        // Rotation turns the geometry about the center of this box. A null result
                        // from rotation or recasting drops the row.
                        JGeometry geomRot = Util.rotateGeometry(geom, (xl + xh) / 2, (yl + yh) / 2, vc.getRotation());
                        if (geomRot == null)
                            continue;

                        geom = JSDOGeometry.recast(geomRot);
                        if (geom == null)
                            continue;
                    }

                    // The SRS shift runs after rotation and before projection. A null result drops
                    // the row.
                    geom = vc.getSrs().shift(geom, qWindow);
                    if (geom == null)
                        continue;
                }

                // The instance is a heat-map point feature when prepareData marked the definition
                // as a heat-map theme.
                StyledFeatureI sf = getNewStyledFeatureInstance();
                sf.setShapeSimplified(simpleShapes);
                sf.setRenderingRules(def.getRenderingRules());

                if (geom != null && proj != null) {
                    // the projection is done last, after the shift
                    Proj.P2 p = proj.getOpposite();
                    // A geometry containing the projection's opposite point is dropped before
                    // projecting; any other geometry that fails projection is dropped too.
                    if (geom.pointInPolygon(p.x, p.y))
                        continue;

                    geom = SRS.proj(geom, proj, 0);
                    if (geom == null)
                        continue;

                }

                sf.setGeometry(geom);
                sf.setDataSource(def.getDataSourceName());
                sf.setThemeName(def.getName());
                // With rendering rules, the first rule's style becomes the feature style;
                // otherwise the definition's feature style is used.
                if (def.getRenderingRules() != null && def.getRenderingRules().length > 0)
                    sf.setFeatureStyleName(def.getRenderingRules()[0].getStyleName());
                else
                    sf.setFeatureStyleName(def.getFeatureStyleName());

                if (labelCol > 0) {
                    // A plain label column is read as a string, so SQL NULL gives a null label.
                    if (isAnnoTextLabel == false)
                        sf.setLabel(rs.getString(labelCol));
                    else {
                        AnnotationText atext = JDBCUtil.loadAnnotationText(rs, def.getLabelColumn());
                        if (atext != null) {

                            // Look if there is default value in table
                            AnnotationTextElement[] elems = atext.getElements();
                            if (elems != null && elems.length > 0) {
                                // Elements with no text take the text of the previous element. The
                                // first falls back to the column named by the metadata text
                                // expression, or to the expression itself when that column is
                                // null. Example: column value "A" and element texts [null, "B",
                                // null] become ["A", "B", "B"].
                                String previousText = rs.getString(atextMetadata.getTextExpression());
                                if (previousText == null)
                                    previousText = atextMetadata.getTextExpression();

                                for (int i = 0; i < elems.length; i++) {
                                    // text override
                                    String textValue = elems[i].getValue();
                                    if (textValue == null)
                                        elems[i].setValue(previousText);
                                    else
                                        previousText = textValue;

                                    // Copy text attributes
                                    if (elems[i].getAttributes() == null)
                                        elems[i].setAttributes(txtAttributes);
                                    else {
                                        // Check if mapbasescale exists to scale fonts to meters and then back
                                        // This apply text definition to view window (scale down)
                                        if (!Util.isFullExtent(queryWin.getMinX(), queryWin.getMinY(),
                                                queryWin.getMaxX(), queryWin.getMaxY())
                                                && !Double.isNaN(atextMetadata.getMapBaseScale())
                                                && atextMetadata.getMapBaseScale() > 0.0) {
                                            // Elements with their own attributes are rescaled with
                                            // the same base-scale formula as the shared
                                            // attributes. Elements without attributes received the
                                            // shared object, which was already scaled once above
                                            // this loop, so they are not scaled again.
                                            double inmeter = (atextMetadata.getMapBaseScale() * 0.0254) / vc.getDPI();
                                            float fsize = elems[i].getAttributes().getTextStyle().getFontSize();
                                            fsize *= (float) inmeter;
                                            SizeDefinition sizeDef = new SizeDefinition(fsize, "m");
                                            double pixelSize = Util.convertToPixelSize(sizeDef, vc);
                                            if (!Double.isNaN(pixelSize))
                                                elems[i].getAttributes().getTextStyle().setFontSize((float) pixelSize);
                                        } // if (!Util.isFullExtent
                                    } // else if ( elems[i].getAttributes() == null )

                                    // Modify locations according to rotation configuration
                                    if (applyRotation) {
                                        // Annotation location and leader line turn about the
                                        // center of the context's query window, which for a split
                                        // request may differ from the center used for the geometry
                                        // above.
                                        elems[i].setLocation(rotateGeometry(elems[i].getLocation(), vc));
                                        elems[i].setLeaderLine(rotateGeometry(elems[i].getLeaderLine(), vc));

                                    } // if (applyRotation)
                                } // for (int i = 0; i < elems.length; i++)
                            } // if (elems != null && elems.length > 0)

                            sf.setAnnotationTextLabel(atext);
                        }
                        // The definition's leader line style name wins. Otherwise the default line
                        // style built before the loop is set on each annotation-labeled feature.
                        if (def.getLabelLeaderLineStyleName() != null)
                            sf.setLabelLeaderLineStyleName(def.getLabelLeaderLineStyleName());
                        else
                            sf.setLabelLeaderLineStyle(defaultLineStyle);
                    }
                }

                sf.setLabelStyleName(def.getLabelStyleName());

                if (keyCol > 0) {
                    // The key is read as a string whatever its SQL type, and stays unset when no
                    // key column was found.
                    sf.setID(rs.getString(keyCol));
                }
                // Attributes are also filled when only identifiable columns are configured, so
                // identify results work even if hasAttributes is false.
                if (hasAttributes || def.identifiableColumns != null) {
                    fillAttributes(sf, meta, rs, geomCol, labelCol, sf.getLabel(), keyCol, sf.getID(), totalColCount,
                            xCol, xValue, yCol, yValue);
                }

                sf.setAllowNakedPoints(allowNakedPoints);
                styledFeatureList.add(sf);
                // maxFeaturesToBePrepared
                ++loadedFeaturesInAdjustedMBR;

                cnt++;
                // Thread.yield is a static method, so this simply yields the calling thread every
                // YIELD_COUNT features.
                if (cnt % YIELD_COUNT == 0)
                    Thread.currentThread().yield();
                if (cnt % 10000 == 0) {
                    log.finest("# of features loaded so far: " + cnt);
                }
            } // while (!aborted && rs.next()

            log.finer("All geometries loaded: " + cnt);

            long endTime = System.currentTimeMillis();
            log.info("[" + def.getName() + "] sql exec time: " + (sqlEndTime - sqlStartTime)
                    + "ms, total time loading " + cnt + " feature:" + (endTime - startTime) + "ms");
            // Each box's load is recorded with its total time, theme, data source, query text and
            // feature count.
            TopThemeQueries.add((endTime - startTime), getTheme().getName(), getTheme().getDataSourceName(), query,
                    "features loaded = " + cnt);

            return styledFeatureList;

        } catch (Exception e) {
            // An exception whose message contains ORA-01013, or any exception after abort was
            // called, becomes a "Aborted by user." DataException. Everything else is logged at
            // SEVERE and wrapped.
            if ((e.getMessage() == null || e.getMessage().indexOf("ORA-01013") < 0) && !aborted) {
                log.log(Level.SEVERE, "Error fetching data for theme " + this.getTheme().getName() + ".", e);
                throw new DataException(e);
            }

            // cancelled or aborted
            throw new DataException("Aborted by user.", e);
        } finally {
            try {
                // The result set and statement are closed independently, so a failure closing one
                // still lets the other close; both failures are only logged.
                if (rs != null)
                    rs.close();
            } catch (Exception ex) {
                log.warning(ex.getMessage());
            }

            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception ex) {
                log.warning(ex.getMessage());
            }
        } // finally
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * oracle.sdovis.ThemeDataProducer#prepareData(java.awt.geom.Rectangle2D,
     * oracle.sdovis.VisContext)
     */
    @Override
    public int prepareData(Rectangle2D queryWin, VisContext vc) throws DataException {
        // The abort flag is cleared first, so an abort from an earlier call does not cancel this
        // one. The heat-map flag decides which feature class getNewStyledFeatureInstance creates.
        this.aborted = false;
        def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(def, vc);
        ArrayList styledFeatureList = null;

        Connection conn = getDBConnection(vc);
        // Without a connection the theme simply has no features; the error was already reported in
        // getDBConnection.
        if (conn == null)
            return 0;

        boolean isOracleDB = true;
        String wkspName = null;
        try {

            try {
                // Any product name without ORACLE, case-insensitively, disables workspaces, the
                // spatial filter, SRID conversion and Oracle unpickling. If the metadata lookup
                // fails, Oracle is assumed.
                if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
                    isOracleDB = false;
            } catch (Exception e) {
                log.warning(e.getMessage());
            }

            wkspName = this.getTheme().getDecorator().getWorkspaceName();

            // Workspace switching happens only on Oracle, and the finally block switches back to
            // LIVE under the same condition.
            if (wkspName != null && isOracleDB == true)
                gotoWorkspace(conn);

            double[] inmbr = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

            // A special window requests the full extent, encoded as an infinite box that later
            // disables the spatial filter and rotation.
            boolean fullext = MapMaker.isSpecial(queryWin);
            if (fullext) {
                inmbr[0] = Double.NEGATIVE_INFINITY;
                inmbr[1] = Double.NEGATIVE_INFINITY;
                inmbr[2] = Double.POSITIVE_INFINITY;
                inmbr[3] = Double.POSITIVE_INFINITY;
            } else {
                inmbr[0] = queryWin.getMinX();
                inmbr[1] = queryWin.getMinY();
                inmbr[2] = queryWin.getMaxX();
                inmbr[3] = queryWin.getMaxY();
            }

            double[] inmbrValid = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
            double[] inmbrValid2 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

            // The split returns true when the box needs a second part in the master SRID, as for a
            // geodetic window crossing the ±180 line. inmbrValid then holds the first part and
            // inmbrValid2 the second.
            boolean hasQueryWin2 = SRS.splitQueryMBR(inmbr, inmbrValid, inmbrValid2, vc.getMasterSRID());
            if (vc.getWrapAround()) {
                // Wrap-around stays on in the context only when the master SRID supports it.
                if (!SRS.isWrapAroundSupported(vc.getMasterSRID()))
                    vc.setWrapAround(false);
            }

            log.finest("Original query box is ajusted to: (" + inmbrValid[0] + "," + inmbrValid[1] + ", "
                    + inmbrValid[2] + "," + inmbrValid[3] + ")");

            // The boxes are copied into fields so callers can read the effective request boxes
            // after loading.
            this.setRequestMBR(inmbrValid);

            if (hasQueryWin2) {
                this.setRequestMBR2(inmbrValid2);
                log.finest("Query box2 is set to: (" + inmbrValid2[0] + "," + inmbrValid2[1] + " " + inmbrValid2[2]
                        + "," + inmbrValid2[3] + ")");
            }

            // The second part of an adjusted MBR is loaded ONLY if maxFeaturesToBePrepared
            // is not set or is greater than the # already loaded.

            Rectangle2D rectTmp = new Rectangle2D.Double(inmbrValid[0], inmbrValid[1], inmbrValid[2] - inmbrValid[0],
                    inmbrValid[3] - inmbrValid[1]);

            // maxFeaturesToBePrepared <= 0 means no limit
            maxFeaturesToBePrepared = this.getTheme().getDecorator().getMaxFeaturesToBePrepared();
            // Read on every call, so a changed decorator cap takes effect on the next prepareData.
            log.finest("Max features to be prepared: " + maxFeaturesToBePrepared);

            // Reset before the first box so the cap counts only this call's features.
            loadedFeaturesInAdjustedMBR = 0;
            styledFeatureList = loadFeaturesInAdjustedMBR(rectTmp, conn, vc, isOracleDB);
            if (styledFeatureList == null)
                return 0;
            // The count carries into the second box, so the cap is shared. Example: cap 100 and 60
            // features in the first box leave room for at most 40 in the second.
            loadedFeaturesInAdjustedMBR = styledFeatureList.size();

            if (hasQueryWin2) {
                ArrayList styledFeatureList2 = null;
                rectTmp = new Rectangle2D.Double(inmbrValid2[0], inmbrValid2[1], inmbrValid2[2] - inmbrValid2[0],
                        inmbrValid2[3] - inmbrValid2[1]);
                styledFeatureList2 = loadFeaturesInAdjustedMBR(rectTmp, conn, vc, isOracleDB);
                // If the second box fails its column validation, the features from the first box
                // are discarded and 0 is returned.
                if (styledFeatureList2 == null)
                    return 0;
                for (int k = 0; k < styledFeatureList2.size(); k++) {
                    // Second-box features are appended after the first box's, keeping each query's
                    // row order.
                    styledFeatureList.add(styledFeatureList2.get(k));
                }
                styledFeatureList2 = null;
            }

        } catch (DataException se) {
            // DataExceptions pass through unchanged after the finally block has restored the
            // workspace and returned the connection.
            throw se;
        } finally {
            if (wkspName != null && isOracleDB == true)
                try {
                    // Switches the pooled connection back to LIVE before it is returned; a failure
                    // is only logged.
                    Util.gotoWorkspace(conn, "LIVE");
                } catch (Exception ex) {
                    log.warning(ex.getMessage());
                }

            try {
                if (conn != null) {
                    // The connection is returned on every exit path, including the early returns
                    // of 0 inside the try block.
                    DSUtil.closeDBConnection(conn, owner.getDataSourceName());
                }
            } catch (Exception ex) {
                log.warning(ex.getMessage());
            }
        }

        // An abort that ended the fetch loop without an exception still discards whatever was
        // read, so the call returns 0.
        if (aborted)
            styledFeatureList.clear();

        if (styledFeatureList.size() <= 0)
            return 0;

        // Only a non-empty result replaces the delegate; a result of 0 leaves any previously
        // loaded features in place.
        this.setStyledFeatures(styledFeatureList);
        return styledFeatureList.size();
    }

    /**
     * Rotates annotation geometry about the center of the context's query window. Null geometry or
     * a null context returns the input as is.
     */
    private JGeometry rotateGeometry(JGeometry geom, VisContext vc) {
        if (geom != null && vc != null) {
            Rectangle2D queryWin = vc.getQueryWindow();
            double xl = queryWin.getMinX();
            double yl = queryWin.getMinY();
            double xh = queryWin.getMaxX();
            double yh = queryWin.getMaxY();

            return Util.rotateGeometry(geom, (xl + xh) / 2, (yl + yh) / 2, vc.getRotation());
        }

        return geom;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * oracle.sdovis.ThemeDataProducer#postPreparation(oracle.sdovis.VisContext)
     */
    @Override
    public void postPreparation(VisContext vc) {
        // Post-processing is left to the delegate and skipped when nothing was loaded.
        if (features != null)
            features.postPreparation(vc);
    }

    String getFeatureStyleName() {
        return def.getFeatureStyleName();
    }

    String getLabelStyleName() {
        return def.getLabelStyleName();
    }

    /**
     * Turns the current row's non-spatial columns into Field objects and sets them on the feature
     * as renderable and, when configured, identifiable attributes. Geometry, key, X and Y columns
     * never become renderable, and the label column does so only when a rendering rule references
     * it.
     */
    protected void fillAttributes(StyledFeatureI sf, ResultSetMetaData meta, ResultSet rs, int geomCol, int labelCol,
            String label, int keyCol, String key, int totalCol, int xCol, double xValue, int yCol, double yValue)
            throws SQLException, IOException {
        int nAttrs = (labelCol <= 0) ? (totalCol - 1) : (totalCol - 2);

        // adjust number of attributes
        if (xCol > 0 && yCol > 0) {
            if (geomCol <= 0)
                nAttrs = (labelCol <= 0) ? (totalCol - 2) : (totalCol - 3);
            else
                nAttrs = (labelCol <= 0) ? (totalCol - 3) : (totalCol - 4);
        }

        // Collects one Field per kept column, named by its result column name, in column order.
        Vector renderable = new Vector();
        for (int i = 1; i < totalCol + 1; i++) {
            // ignore geometry attribute
            if (i == geomCol)
                continue;
            // ignore key attribute
            if (i == keyCol)
                continue;
            // ignore xaxis attribute
            if (i == xCol)
                continue;
            // ignore yaxis attribute
            if (i == yCol)
                continue;

            Field attr = null;

            String name = meta.getColumnName(i);
            int sqlType = meta.getColumnType(i);

            // The label column is kept only when a rendering rule uses it; other non-skipped
            // columns always are.
            if (i != labelCol || columnUsedByRenderStyle(name)) {
                attr = Util.getFieldFromResultSet(sqlType, rs, i);
                attr.setName(name);
                renderable.add(attr);
            }
        }

        Field[] iAttrs = def.getIdentifiableColumns();
        // Without identifiable columns, every kept column is renderable.
        if (iAttrs == null) {

            sf.setRenderableAttributes((Field[]) renderable.toArray(new Field[renderable.size()]));
        } else {
            Field[] myIAttrs = new Field[iAttrs.length];
            // The identifiable array follows the definition's order. Label, key, X and Y get new
            // Fields from the values passed in, because those columns were skipped above. Names
            // matching no kept column leave a null entry.
            NEXT_IATTR: for (int i = 0; i < iAttrs.length; i++) {
                Field identAttr = iAttrs[i];
                String name = identAttr.getName();
                // locate embedded column for Label, Key, xaxis and yaxis
                if (name.equalsIgnoreCase(def.getLabelColumn())) {
                    // The label Field is built from the label already set on the feature, which is
                    // null for annotation text labels.
                    Field ca = new Field(label).setName(name);
                    ca.setDisplayName(identAttr.getDisplayName());
                    myIAttrs[i] = ca;
                } else if (name.equalsIgnoreCase(def.getKeyColumn())) {
                    Field ca = new Field(key).setName(name);
                    ca.setDisplayName(identAttr.getDisplayName());
                    myIAttrs[i] = ca;
                } else if (name.equalsIgnoreCase(def.getPointXColumn())) {
                    Field ca = new Field(xValue).setName(name);
                    ca.setDisplayName(identAttr.getDisplayName());
                    myIAttrs[i] = ca;
                } else if (name.equalsIgnoreCase(def.getPointYColumn())) {
                    Field ca = new Field(yValue).setName(name);
                    ca.setDisplayName(identAttr.getDisplayName());
                    myIAttrs[i] = ca;
                } else {
                    // locate embedded column for regular attributes
                    for (int k = 0; k < renderable.size(); k++) {
                        Field ca = (Field) renderable.get(k);
                        // The renderable Field object itself is reused, so setting its display
                        // name also changes it in the renderable list when it stays there.
                        if (name.equalsIgnoreCase(ca.getName())) {
                            ca.setDisplayName(identAttr.getDisplayName());
                            myIAttrs[i] = ca;

                            // remove the field from renderable if it is not used in a rendering rule
                            if (this.def.getRenderingRules() != null
                                    && !columnDefinedInRenderingRules(identAttr.getName()))
                                renderable.remove(k);

                            // The labeled continue leaves the inner scan right after a match, so
                            // the removal at index k does not disturb further iteration.
                            continue NEXT_IATTR;
                        }
                    }
                }
            }

            sf.setIdentifiableAttributes(myIAttrs);
            // Renderable attributes are set only when some remain after identifiable columns were
            // taken out of the list.
            if (renderable.size() > 0)
                sf.setRenderableAttributes((Field[]) renderable.toArray(new Field[renderable.size()]));
        }
    }

    /**
     * True when any rule names the column, case-insensitively, among its style or sub-style
     * columns. Null rules give false.
     */
    private boolean columnDefinedInRenderingRules(String col) {
        RenderingRule[] rules = def.getRenderingRules();
        if (rules == null)
            return false;

        for (int i = 0; i < rules.length; i++) {
            String[] stycols = rules[i].getStyleColumns();
            if (stycols != null && stycols.length > 0) {
                for (int j = 0; j < stycols.length; j++) {
                    if (col.equalsIgnoreCase(stycols[j]))
                        return true;
                }
            }

            String[] substycols = rules[i].getSubStyleColumns();
            if (substycols != null && substycols.length > 0) {
                for (int j = 0; j < substycols.length; j++) {
                    if (col.equalsIgnoreCase(substycols[j]))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Gathers every style and sub-style column name from all rules, duplicates included, and
     * returns null when there are no rules or no names.
     */
    private String[] getColumnNamesDefinedInRenderingRules() {
        List<String> listColNames = new ArrayList<String>();
        RenderingRule[] rules = this.def.getRenderingRules();
        if (rules == null)
            return null;

        for (int i = 0; i < rules.length; i++) {
            String[] stycols = rules[i].getStyleColumns();
            if (stycols != null && stycols.length > 0) {
                for (int k = 0; k < stycols.length; k++) {
                    listColNames.add(stycols[k]);
                }
            }

            String[] substycols = rules[i].getSubStyleColumns();
            if (substycols != null && substycols.length > 0) {
                for (int k = 0; k < substycols.length; k++) {
                    listColNames.add(substycols[k]);
                }
            }
        }

        if (listColNames.size() > 0) {
            String[] arrColName = new String[listColNames.size()];
            return listColNames.toArray(arrColName);
        } else
            return null;
    }

    /**
     * Rebuilds the name list on each call, and fillAttributes calls it for the label column on
     * every row. The match is case-insensitive.
     */
    private boolean columnUsedByRenderStyle(String colName) {
        String[] strColNames = getColumnNamesDefinedInRenderingRules();
        if (strColNames != null && strColNames.length > 0) {
            for (int i = 0; i < strColNames.length; i++) {
                if (strColNames[i].equalsIgnoreCase(colName))
                    return true;
            }
        }

        return false;
    }

    /*
     * if the passthrough flag is off, create a filter to limit the fetched feature
     * subset (based on the query MBR) and return the rewritten query; otherwise using the
     * original passthrough query straight forward
     *
     * otherwise
     *
     * <passthrough> <query>SELECT * FROM mytab where ...</query>
     */
    protected String rewriteQuery(Connection conn, Rectangle2D queryWin, VisContext vc, boolean isOracleDB) {

        // Builds the SQL for one box, or returns null when the scale is out of range or a
        // conversion fails. On Oracle, for non-pass-through queries over a finite window, it wraps
        // the query with a spatial or X/Y range filter; it may also wrap the geometry column in an
        // SRID transform. It also sets the theme's show-labels flag.
        double xl = queryWin.getMinX();
        double yl = queryWin.getMinY();
        double xh = queryWin.getMaxX();
        double yh = queryWin.getMaxY();
        boolean transformSRid = false;
        int mySrid = def.getSrid();
        SRS srs = null;
        boolean isGeodetic = false;
        String unit = null;

        // The SRS of the theme's SRID decides whether the data is geodetic and is used again for
        // the ratio scale below.
        SRSCache sc = DSManager.getSRSCache(owner.getDataSourceName());
        srs = sc.get(mySrid);

        if (srs != null) {
            isGeodetic = srs.isGeodetic();
            unit = srs.getUnit();
        } else {
            if (def.getSrid() > 0) {
                log.warning("cannot locate an SRS object for srid: " + def.getSrid());
            }
        }
        // The original box is kept because xl..yh may be replaced by a box in the theme's SRID;
        // both are needed for the scale factor and the ratio-scale center.
        double xi = xl;
        double xf = xh;
        double yi = yl;
        double yf = yh;

        double masterScale = vc.getCurrentScale();
        // reset label flag in case it was set to false in a previous run
        this.getTheme().setShowLabels(true);

        if (isOracleDB == true) {
            // A box conversion is needed only on Oracle with two positive, different SRIDs. The
            // box is converted only for a finite scale, but transformSRid is set either way.
            if (vc.getMasterSRID() > 0 && mySrid > 0 && mySrid != vc.getMasterSRID()) {
                // only the query mbr needs transform when the scale is defined
                if (masterScale != Double.POSITIVE_INFINITY && masterScale != Double.NEGATIVE_INFINITY) {
                    double[] inmbr = new double[4];
                    inmbr[0] = xl;
                    inmbr[1] = yl;
                    inmbr[2] = xh;
                    inmbr[3] = yh;
                    // Converts the box from the master SRID to the theme's SRID. A null result
                    // cancels the query for this box.
                    double[] outmbr = Util.convertMBR(inmbr, vc.getMasterSRID(), mySrid, conn);
                    if (outmbr == null) {
                        log.severe("Conversion of SRIDs returned null.");
                        return null;
                    }

                    xl = outmbr[0];
                    yl = outmbr[1];
                    xh = outmbr[2];
                    yh = outmbr[3];
                    transformSRid = true;
                    log.finest("Transform srid set to true after converting mbr.");
                } else {
                    transformSRid = true;
                    log.finest("Transform srid set to true because of finite master scale.");
                }
                log.finest("Visual context master srid: " + vc.getMasterSRID());
            }
        }

        {
            // unit conversion

            do {
                // The do-while(false) block lets an infinite scale break out early, skipping all
                // scale-limit checks.
                if (masterScale == Double.POSITIVE_INFINITY || masterScale == Double.NEGATIVE_INFINITY)
                    break;

                // The factor relates the theme-SRID box height to the request box height. Example:
                // a 10-unit-high request box converted to a 1000-unit-high box gives a factor of
                // 100, so the scale compared is masterScale × 100; without conversion the factor
                // is 1.
                double factor = (Math.abs(yh - yl) / Math.abs(yf - yi));
                log.finer("[Master scale] " + masterScale + " [Theme scale factor] " + factor);
                double scale = (masterScale * factor);
                if ("RATIO".equals(getTheme().getScaleType())) {
                    double centerx = 0, centery = 0; // center of theme used to convert to degrees or metric units
                    // first condition triggers only when mixin SRIDs
                    // second condition triggers always, but if not in mixin, the center
                    // coordinates are the same as the centers in the center if here
                    // (factor is also 1).
                    if (vc.getMasterSRID() > 0 && mySrid > 0 && mySrid != vc.getMasterSRID()) {
                        // With mixed SRIDs the ratio scale is computed in the master SRS at the
                        // original box center, and the factor is reset to 1.
                        srs = sc.get(vc.getMasterSRID());
                        centerx = (xi + xf) / 2;
                        centery = (yi + yf) / 2;
                        factor = 1;
                    } else {
                        centerx = (xl + xh) / 2;
                        centery = (yl + yh) / 2;
                    }

                    // Geodetic tile requests compute the ratio scale at the origin instead of the
                    // box center.
                    if (vc.isTileRequest() && srs != null && srs.isGeodetic()) {
                        centerx = 0;
                        centery = 0;
                    }

                    if (srs == null) {
                        log.severe("Theme must have SRS when using ratio scale mode.");
                        return null;
                    }
                    scale = srs.getRatioScale(masterScale * factor, new Point2D.Double(centerx, centery));
                    // Rounding makes the ratio scale a whole number before it is compared with the
                    // limits.
                    scale = Math.round(scale);
                    log.finer("Ratio scale to compare: " + scale);
                }

                // An out-of-range render scale cancels the query, so the loader returns an empty
                // list for this box.
                if (!getTheme().withinRenderScaleLimits(scale)) {
                    log.finer("Scale definition for theme " + getTheme().getName() + " is out of range.");
                    return null; // scale is out the limits for the theme
                }

                // Being outside the label scale range keeps the query but hides labels for this
                // theme.
                if (!getTheme().withinLabelScaleLimits(scale)) {
                    log.finer("Label Scale definition for theme " + getTheme().getName()
                            + " is out of range. Labels will not be rendered.");
                    getTheme().setShowLabels(false);
                }

            } while (false);
        }

        // For a geodetic box wider than 2 and narrower than 120 units, xl is rounded down.
        // Example: xl = -73.4 becomes -74.0, which widens the box westward by less than one unit.
        boolean workaround = isGeodetic && (xh - xl) > 2 && (xh - xl) < 120;
        if (workaround) {
            xl = Math.floor(xl);
            log.finest("jtvpxfmfxed: xl=" + xl);
        }

        log.finest("[ " + def.getName() + " ]:  " + xl + "," + yl + "," + xh + "," + yh);

        // calculate mbr if itis rotated
        if (vc.getRotation() != 0.0 && !def.isPassthrough() && queryWin.getWidth() != Double.POSITIVE_INFINITY
                && queryWin.getHeight() != Double.POSITIVE_INFINITY) {
            // For a rotated map, the box is widened to also cover the rotated box, so rows at the
            // rotated view's corners are not filtered out.
            double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
            if (rmbr != null) {
                xl = Math.min(rmbr[0], xl);
                yl = Math.min(rmbr[1], yl);
                xh = Math.max(rmbr[2], xh);
                yh = Math.max(rmbr[3], yh);
                log.finest("Rotation angle: " + vc.getRotation());
                log.finest("Search window for rotation: " + xl + "," + yl + "," + xh + "," + yh);
            }
        }

        // need to substitute the four filter params, if passThru
        final String myQuery = def.getQuery();
        // This check runs before the pass-through flag is tested. Any query with four consecutive
        // "?" placeholders and SDO_ORDINATE_ARRAY gets the box values written in directly.
        if (passThruWithFilterParams(myQuery.toUpperCase())) {
            return substituteFilterParams(myQuery, xl, yl, xh, yh);
        }

        // Filtering is added only on Oracle, for non-pass-through queries over a finite window.
        // Other cases return the query with at most an SRID transform.
        if (isOracleDB == true && def.isPassthrough() == false && queryWin.getWidth() != Double.POSITIVE_INFINITY
                && queryWin.getHeight() != Double.POSITIVE_INFINITY) {
            // The device size is kept in fields so getFilter can derive a pixel resolution for
            // min_resolution.
            if (vc.getDeviceWindow() != null) {
                viewResX = vc.getDeviceWindow().getWidth();
                viewResY = vc.getDeviceWindow().getHeight();
                log.finer("View ResX: " + viewResX + " View resY: " + viewResY);
            }

            dbVersion = Util.getDBVersion(conn);
            log.finer("Database Version: " + dbVersion);

            // The filter uses the box in the theme's SRID and applies to the inner query's
            // untransformed column, because the transform alias exists only in the outer select
            // list.
            String filter = getFilter(def.getSpatialColumn(), def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);
            if (transformSRid && !isXYjdbc()) // X/Y case does not have geometry
            {
                String changequery = "select ";
                // The rownum condition returns no rows, so this probe only reads the query's
                // column names.
                String attrquery = "SELECT * FROM ( " + myQuery + " ) WHERE rownum < 1";
                ResultSet rs = null;
                PreparedStatement stmt = null;
                try {
                    stmt = conn.prepareStatement(attrquery);
                    if (bindingParameters != null) {
                        for (int i = 0; i < bindingParameters.length; i++) {
                            this.setBindingVariable(conn, stmt, bindingParameters[i], i + 1);
                        }
                    }

                    rs = stmt.executeQuery();
                    ResultSetMetaData rsmeta = rs.getMetaData();
                    int colCnt = rsmeta.getColumnCount();
                    for (int i = 1; i <= colCnt; i++) {
                        // rsmeta.getColumnName uses index from 1
                        if (i > 1)
                            changequery += ", ";

                        String colname = rsmeta.getColumnName(i);
                        if (colname.equalsIgnoreCase(def.getSpatialColumn())) {
                            // The spatial column is wrapped in sdo_cs.transform to the master SRID
                            // and keeps its own name. Example: columns ID and GEOM with master
                            // SRID 4326 give "select ID, sdo_cs.transform(GEOM,4326) GEOM".
                            changequery = changequery + "sdo_cs.transform(" + def.getSpatialColumn() + ","
                                    + vc.getMasterSRID() + ") " + def.getSpatialColumn();
                        } else
                            changequery += colname;

                    }
                } catch (Exception ex) {
                    log.warning("Exception while retrieving column names:\n" + ex);
                    return null;
                } finally {
                    try {
                        if (rs != null)
                            rs.close();
                    } catch (Exception ex) {
                        log.warning(ex.getMessage());
                    }
                    try {
                        if (stmt != null)
                            stmt.close();
                    } catch (Exception ex) {
                        log.warning(ex.getMessage());
                    }
                }
                // The filtered result is: select list, then FROM ( original query ) WHERE spatial
                // filter.
                changequery = changequery + " FROM ( " + myQuery + " ) WHERE " + filter;
                log.finest("[" + def.getName() + "] Query changed: " + changequery);
                return changequery;
            } else {
                if (!isXYjdbc()) // X/Y case does not have geometry
                    return "SELECT * FROM ( " + myQuery + " ) WHERE " + filter;
                else {
                    // X/Y themes get a numeric range filter instead. Example: X column LON and a
                    // box of -10..10 by 40..50 gives "LON >= -10.0 and LON <= 10.0 and LAT >= 40.0
                    // and LAT <= 50.0" when LAT is the Y column.
                    filter = "" + def.getPointXColumn() + " >= " + xl + " and " + def.getPointXColumn() + " <= " + xh
                            + " and " + def.getPointYColumn() + " >= " + yl + " and " + def.getPointYColumn() + " <= "
                            + yh;

                    return "SELECT * FROM ( " + myQuery + " ) WHERE " + filter;
                }
            }
        } else {
            // Here the query is not filtered, but with mixed SRIDs its geometry is still
            // transformed through the same column-probe steps.
            if (transformSRid && !isXYjdbc()) // X/Y case does not have geometry
            {
                String changequery = "select ";
                String attrquery = "SELECT * FROM ( " + myQuery + " ) WHERE rownum < 1";
                ResultSet rs = null;
                PreparedStatement stmt = null;
                try {
                    stmt = conn.prepareStatement(attrquery);
                    if (bindingParameters != null) {
                        for (int i = 0; i < bindingParameters.length; i++) {
                            this.setBindingVariable(conn, stmt, bindingParameters[i], i + 1);
                        }
                    }

                    rs = stmt.executeQuery();
                    ResultSetMetaData rsmeta = rs.getMetaData();
                    int colCnt = rsmeta.getColumnCount();
                    for (int i = 1; i <= colCnt; i++) {
                        // rsmeta.getColumnName uses index from 1
                        if (i > 1)
                            changequery += ", ";

                        String colname = rsmeta.getColumnName(i);
                        if (colname.equalsIgnoreCase(def.getSpatialColumn())) {
                            changequery = changequery + "sdo_cs.transform(" + def.getSpatialColumn() + ","
                                    + vc.getMasterSRID() + ") " + def.getSpatialColumn();
                        } else
                            changequery += colname;
                    }
                } catch (Exception ex) {
                    log.warning("Exception while retrieving attribute names: " + ex);
                    return null;
                } finally {
                    try {
                        if (rs != null)
                            rs.close();
                    } catch (Exception ex) {
                        log.warning(ex.getMessage());
                    }
                    try {
                        if (stmt != null)
                            stmt.close();
                    } catch (Exception ex) {
                        log.warning(ex.getMessage());
                    }
                }
                // No WHERE clause is added in this branch; the wrapped query returns every row
                // with its geometry transformed.
                changequery = changequery + " FROM ( " + myQuery + " )";

                log.finest("Query changed: " + changequery);
                return changequery;
            } else
                return myQuery;
        }
    }

    /**
     * Generate the SDO_FILTER filter.
     *
     * @param spatialColumn the spatial column name
     * @param srid          the spatial reference id
     * @param xl            x ordinate of lower left MBR point
     * @param yl            y ordinate of lower left MBR point
     * @param xh            x ordinate of upper right MBR point
     * @param yh            y ordinate of upper right MBR point
     * @param _is9i         flag indicating if DB is 9i or not
     * @param geodetic      flag indicating geodetic if true, or untransformed
     *                      planar otherwise
     * @return the filter condition
     */
    final String getFilter(String spatialColumn, int srid, double xl, double yl, double xh, double yh, boolean _is9i,
            boolean geodetic) {
        // Builds an SDO_FILTER predicate against an optimized rectangle (element info 1, 1003, 3)
        // given by its lower-left and upper-right corners.
        StringBuffer sb = new StringBuffer(256);

        String params = "'querytype=WINDOW'";

        // min_resolution is only used with the database versions checked below.

        if (getTheme().getDecorator().getMinimumFeatureSizePx() > 0 && viewResX != Double.MIN_VALUE
                && (dbVersion.indexOf(" 10.2") > 0 || dbVersion.indexOf(" 10.1.0.3") > 0
                        || dbVersion.indexOf(" 10.1.0.4") > 0 || Util.is11gOrAfter(dbVersion))) {
            // Pixel resolution is box size over device size, and the smaller of X and Y is
            // multiplied by the minimum feature size in pixels. Example: 10 units over 1000 pixels
            // gives 0.01 per pixel; with a 2-pixel minimum, res is 0.02.
            double resx = (xh - xl) / viewResX;
            double resy = (yh - yl) / viewResY;

            // use best resolution as min_resolution
            double res = Math.min(resx, resy) * getTheme().getDecorator().getMinimumFeatureSizePx();
            if (geodetic) {
                // geodetic geometry specifies resolution in DEGREES.
                double earthRadius = 6378137.0;
                // For geodetic data, degrees become meters at about 111319.49 m per degree, so
                // 0.02 degrees gives about 2226.39 m.
                res *= Math.PI * earthRadius / 180.0;
            }

            // append min_resolution to param
            params = "'min_resolution=" + res + " querytype=WINDOW'";
        }

        // For 9i geodetic data, the rectangle is built with SRID 0 and passed through
        // VIEWPORT_TRANSFORM to the theme's SRID instead of carrying that SRID directly.
        if (_is9i && geodetic) {
            sb.append("MDSYS.SDO_FILTER(" + spatialColumn + ", ");
            sb.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
            sb.append("MDSYS.SDO_GEOMETRY( 2003, 0, NULL, MDSYS.SDO_ELEM_INFO_ARRAY"
                    + "(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(").append(xl).append(",").append(yl).append(",")
                    .append(xh).append(",").append(yh).append("))");
            sb.append(", ").append(srid).append(" ), ");

            sb.append(params).append(") = 'TRUE'");
        } else {
            sb.append("MDSYS.SDO_FILTER(" + spatialColumn + ", ");
            sb.append("MDSYS.SDO_GEOMETRY(2003, ");
            // SRID 0 is written as NULL, so the rectangle carries no coordinate system.
            if (srid == 0) {
                sb.append("NULL");
            } else {
                sb.append(srid);
            }
            // Example result: MDSYS.SDO_FILTER(GEOM, MDSYS.SDO_GEOMETRY(2003, NULL, NULL,
            // MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(0.0,0.0,10.0,10.0)),
            // 'querytype=WINDOW') = 'TRUE'.
            sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(" + xl + "," + yl + ","
                    + xh + "," + yh + ")), " + params + ") = 'TRUE'");
        }
        return sb.toString();
    }

    /**
     * Expects the upper-cased query text. It is true only when SDO_ORDINATE_ARRAY appears and the
     * first four tokens between the first and last "?" are all "?", split on commas and
     * whitespace.
     */
    final boolean passThruWithFilterParams(String query) {
        if (query.indexOf("SDO_ORDINATE_ARRAY") == -1) {
            return false;
        }

        int p1 = query.indexOf("?");
        if (p1 == -1) {
            return false;
        }

        try {
            // Look for "?, ?, ?, ?" deliminated by ', ' or '\n'
            int p4 = query.lastIndexOf("?");

            String box = query.substring(p1, p4 + 1);

            // Example: "?, ?,\n?, ?" yields four "?" tokens and returns true. "?, ?" runs out of
            // tokens, and the resulting exception is logged and returns false.
            StringTokenizer st = new StringTokenizer(box, ", \n\t\r\f");
            if (!st.nextToken().equals("?")) {
                return false;
            }

            if (!st.nextToken().equals("?")) {
                return false;
            }

            if (!st.nextToken().equals("?")) {
                return false;
            }

            if (st.nextToken().equals("?")) {
                return true;
            }
        } catch (Exception e) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01030"));
            return false;
        }

        return false;
    }

    /**
     * Replaces everything from the first "?" through the last with the four box values. Example:
     * "ARRAY(?, ?, ?, ?)" with box 0,0,10,10 becomes "ARRAY(0.0, 0.0, 10.0, 10.0)".
     */
    final String substituteFilterParams(String query, double xl, double yl, double xh, double yh) {
        StringBuffer sb = new StringBuffer(query.length() + 50);

        int p1 = query.indexOf("?");
        if (p1 == -1) {
            return query; // shouldn't happen
        }
        int p4 = query.lastIndexOf("?");
        if (p4 == -1) {
            return query; // shouldn't happen
        }

        sb.append(query.substring(0, p1));
        sb.append("" + xl + ", " + yl + ", " + xh + ", " + yh);
        sb.append(query.substring(p4 + 1));

        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#destroy()
     */
    @Override
    public void destroy() {
        // Releases the delegate and clears the reference, so size() returns 0 afterwards.
        if (features != null)
            features.destroy();

        features = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.sdovis.ThemeDataProducer#abort()
     */
    @Override
    public void abort() {
        if (def != null)
            log.finest("Going to abort theme " + def.getName());
        // The flag is set before cancelling, so a statement failing from the cancel is reported as
        // "Aborted by user." in the loader.
        this.aborted = true;

        try {
            // Cancellation errors, including a statement already closed by another thread, are
            // only logged.
            if (stmt != null && stmt.isClosed() == false)
                stmt.cancel();
        } catch (Exception e) {
            log.warning(e.getMessage());
        }

    }

    /**
     * Binds one value by its Java type at a 1-based index, choosing the JDBC setter per type.
     * Arrays go through JDBCUtil and geometries are stored as database structures. Unknown types
     * raise IllegalArgumentException.
     */
    public static void setBindingVariable(java.sql.Connection conn, PreparedStatement stmt, Object value, int idx)
            throws SQLException,java.lang.IllegalArgumentException {

        if (value instanceof String) {
            stmt.setString(idx, (String) value);
        } else if (value instanceof Integer) {
            stmt.setInt(idx, ((Integer) value).intValue());
        } else if (value instanceof Double) {
            stmt.setDouble(idx, ((Double) value).doubleValue());
        } else if (value instanceof Float) {
            stmt.setFloat(idx, ((Float) value).floatValue());
        } else if (value instanceof Long) {
            stmt.setLong(idx, ((Long) value).longValue());
        } else if (value instanceof Short) {
            stmt.setShort(idx, ((Short) value).shortValue());
        } else if (value instanceof Byte) {
            stmt.setByte(idx, ((Byte) value).byteValue());
        } else if (value instanceof BigDecimal) {
            stmt.setBigDecimal(idx, (BigDecimal) value);
        } else if (value instanceof byte[]) {
            stmt.setBytes(idx, (byte[]) value);
        } else if (value instanceof Date) {
            stmt.setDate(idx, (Date) value);
        } else if (value instanceof Time) {
            stmt.setTime(idx, (Time) value);
        } else if (value instanceof Timestamp) {
            stmt.setTimestamp(idx, (Timestamp) value);
        } else if (value instanceof ArrayParameter) {
            // ArrayParameter values are turned into a SQL array on the given connection, so the
            // same connection must run the statement.
            stmt.setArray(idx, JDBCUtil.createSQLArray((ArrayParameter) value, conn));
        } else if (value instanceof JGeometry) {
            JGeometry g = (JGeometry) value;
            int srid = g.getSRID();
            // Circles in a geodetic SRID are converted to linear segments before storing.
            if (Util.isGeodetic(srid) && g != null && g.isCircle())
                g = Util.linearizeCircle(g);

            STRUCT geom = null;
            Object[] descs = Util.createDBGeomDescriptors(conn);
            // The geometry is converted to a database STRUCT using descriptors from this
            // connection, then bound as an object.
            geom = JGeometry.store(g, conn, descs);
            stmt.setObject(idx, geom);
        } else
            throw new IllegalArgumentException(
                    "Binding data type not supported:" + value.getClass().toString());
    }

    /**
     * this method can be called to set binding parameters differently from the constructor.
     *
     * @param bindingParams
     */
    public void setBindingParameters(Object[] bindingParams) {
        // Replaces the values used by later prepareData calls; the array is stored by reference.
        bindingParameters = bindingParams;
    }

    /**
     * return binding parameters
     *
     * @return the binding parameters
     */
    public Object[] getBindingParameters() {
        return bindingParameters;
    }

    @Override
    public StyledFeatureI getNewStyledFeatureInstance() {
        // The heat-map flag is set at the start of each prepareData, so the feature class can
        // change between calls.
        if (def.isHeatMapTheme)
            return new HMPointFeature();
        else
            return new StyledFeature();
    }

    /**
     * Is this DynaGeomThemeProducer to manage JDBC X/Y (otherwise SDO_GEOMETRY is
     * managed)
     *
     * @return true if producer is for JDBC x/y theme
     */
    public boolean isXYjdbc() {
        // True only when both X and Y column names are non-blank after trimming; one blank name
        // makes the theme a geometry theme.
        if (def.getPointXColumn() != null && def.getPointXColumn().trim().length() >= 1
                && def.getPointYColumn() != null && def.getPointYColumn().trim().length() >= 1)
            return true;

        return false;
    }

    /**
     * Parses the annotation metadata's XML text attributes into JAXB objects. Null input or any
     * parse failure gives null.
     */
    private TextAttributesType getMetadataTextAttributes(String xmlAttributes) {
        if (xmlAttributes == null)
            return null;

        JAXBContext jc = null;
        Unmarshaller u = null;

        try {
            if (jc == null) {
                jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
                u = jc.createUnmarshaller();
            }

            StringBuffer xmlStr = new StringBuffer(xmlAttributes);
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // External entities are disabled on the StAX factory, so the stored XML is parsed
            // without loading outside resources.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xmlStr.toString()));

            @SuppressWarnings("unchecked")
            JAXBElement<TextAttributesType> jaxbEl = (JAXBElement<TextAttributesType>) u.unmarshal(xsr);

            // The JAXB root element's value is returned.
            TextAttributesType txtattrs = jaxbEl.getValue();

            return txtattrs;

        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to parse annotation text attributes.", e);
            return null;
        }
    }

    public void setRequestMBR(double[] mbr) {

        // Copies exactly the first four values, so the array must have at least four elements.
        for (int k = 0; k < 4; k++) {
            queryMBR[k] = mbr[k];
        }

    }

    public void setRequestMBR2(double[] mbr2) {

        for (int k = 0; k < 4; k++) {
            queryMBR2[k] = mbr2[k];
        }
    }

    /**
     * Returns the field array itself, not a copy; changes made by a caller change the stored box.
     */
    public double[] getRequestMBR() {
        return queryMBR;
    }

    public double[] getRequestMBR2() {
        return queryMBR2;
    }

}
