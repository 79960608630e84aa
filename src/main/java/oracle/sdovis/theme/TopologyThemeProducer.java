/*
 * Builds the styled features of one topology theme for a query window. prepareData opens a
 * connection, optionally enters a workspace, converts the window to the theme's SRID and checks
 * scale limits. It stores the search window, rotation and view size in fields that the query
 * builders and geometry loaders read later. It then runs either a user query joined to the
 * topology's edge, node, face and relation tables (cached per key for predefined themes) or plain
 * face, edge and node queries for debug themes. Rows are grouped per feature and face, and edges
 * are chained into rings or lines. Each geometry becomes a StyledFeature held by a
 * LocalThemeDataProducer.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.DataException;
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
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * prepareData fills several fields: visSRID, dbVersion, the view size, the search window, the
 * rotation and the feature cap. getFilter, the geometry loaders and the counting loops read these
 * fields, so those helpers give meaningful results only after prepareData has filled them for the
 * current request. The features field then holds the result of the last preparation that produced
 * any features.
 */
public class TopologyThemeProducer implements ThemeDataProducer {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Each time the running feature count reaches a multiple of 20, the building loops call
     * Thread.yield so that a long load lets other threads run in between.
     */
    private static final int YIELD_COUNT = 20;
    /**
     * The theme that created this producer. Its decorator supplies the workspace settings, fetch
     * size, minimum feature size, reorientation flag and feature cap used throughout the load.
     */
    protected Theme owner;
    /**
     * The theme definition, cast to TopologyThemeDefinition in the constructor. The constructor
     * therefore throws ClassCastException when the theme carries any other definition type.
     */
    protected TopologyThemeDefinition def;
    /**
     * Null until a preparation finds at least one feature. Every delegating accessor at the end of
     * the class returns null or 0 while it is still null.
     */
    LocalThemeDataProducer features;
    // visualization SRID
    int visSRID = 0;
    /**
     * Database version text from Util.getDBVersion, set in prepareData before any query is built.
     * getFilter searches it with indexOf to decide whether to add a min_resolution parameter, so
     * it must be set before getFilter runs.
     */
    String dbVersion = null;
    // view res
    double viewResX = Double.MIN_VALUE;
    /**
     * Device window height in pixels, set in prepareData together with the width; getFilter
     * divides the window size by both. Double.MIN_VALUE is the smallest positive double, not a
     * negative sentinel.
     */
    double viewResY = Double.MIN_VALUE;
    /**
     * The four search-window bounds start as an open window and are overwritten on each
     * prepareData. loadGeometry and loadPredefinedGeometry rotate geometries about the midpoint of
     * these bounds.
     */
    double swxl = Double.MIN_VALUE; // search window xl
    double swxh = Double.MAX_VALUE; // search window xh
    double swyl = Double.MIN_VALUE; // search window yl
    double swyh = Double.MAX_VALUE; // search window yh
    /**
     * Both are reset to false and 0.0 at the start of the rotation step in prepareData, so a
     * rotation from an earlier request never carries into the next one.
     */
    boolean applyRotation = false; // rotation flag
    double mapRotation = 0.0; // rotation value
    /**
     * Absolute coordinate tolerance used to decide that a ring's first and last points coincide
     * when closing face and feature polygons.
     */
    double tolerance = 1e-14;
    /**
     * Feature cap taken from the theme decorator. Zero or negative means no cap; otherwise the
     * loops stop once the running count reaches it.
     */
    private long maxFeaturesToBePrepared = -1; // Max features prepared per theme

    /**
     * Keeps the theme and its definition; no database work happens until prepareData runs.
     */
    public TopologyThemeProducer(Theme t) {
        owner = t;
        def = (TopologyThemeDefinition)t.getDefinition();
    }

    public Theme getTheme() {
        return owner;
    }

    /**
     * Nothing to release here: the connection is obtained and closed inside prepareData itself.
     */
    public void destroy() { 
    }

    public void abort() {
        // can not abort
    }

    /**
     * Replaces any earlier result with a new LocalThemeDataProducer built from the given array.
     */
    public void setStyledFeatures(StyledFeatureI[] sfs) {
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(sfs);
    }

    /**
     * Returns the number of features now held. It returns 0 when the scale is out of range, when
     * the SRID conversion or ratio scale cannot be computed, or when no rows produce a geometry.
     * Failures to connect, to enter the workspace or to run the queries become DataException. Each
     * early return and each rethrown query failure closes the connection first.
     */
    public int prepareData(Rectangle2D queryWin, VisContext vc) throws DataException {
        Connection conn = null;
        try {
            // A failure to obtain the connection is wrapped together with its cause; there is
            // nothing to close yet.
            conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
        } catch (Exception e) {
            throw new DataException("Cannot obtain a connection to database.", e);
        }

        // When the decorator names a workspace, the connection is moved there before any query
        // runs. It goes to a point in time when a date is set, else to a saved point when one is
        // set, else to the workspace itself.
        if (getTheme().getDecorator().getWorkspaceName() != null) {
            try {
                if (getTheme().getDecorator().getWorkspaceName() != null) {
                    if (getTheme().getDecorator().getWorkspaceDate() != null) {
                        Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceDate(), getTheme().getDecorator().getWorkspaceDateFormat(), getTheme().getDecorator().getWorkspaceDateNlsParam(), getTheme().getDecorator().isWorkspaceDateTsWtz());
                    } else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null) {
                        Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceSavedPoint());
                    } else {
                        Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
                    }
                }
            } catch (Exception e) {
                // The message names the workspace plus whichever of date or saved point was used.
                // The thrown DataException carries only this text, while the cause goes to the
                // SEVERE log.
                String err = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
                if (getTheme().getDecorator().getWorkspaceDate() != null)
                    err = err + ", Date " + getTheme().getDecorator().getWorkspaceDate();
                else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
                    err = err + ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
                log.log(Level.SEVERE, err, e);
                try {
                    if (conn != null) {
                        DSUtil.closeDBConnection(conn, def.getDataSourceName());
                    }
                } catch (Exception ex) {
                    log.warning(ex.getMessage());
                }
                throw new DataException(err);
            }
        }

        // visSRID is the master SRID; the query builders put it into sdo_cs.transform when the
        // theme's SRID differs from it.
        visSRID = vc.getMasterSRID();
        // Running feature count threaded through every process method; each of them returns the
        // updated value.
        int cnt = 0;
        // Collects every StyledFeature built in this call before the list is handed to
        // setStyledFeatures.
        ArrayList featureSet = new ArrayList(128);
        ArrayList buffer4SdoRowid = new ArrayList(128);
        SRS srs;
        // SRS objects come from the data source's SRS cache. A theme SRID with no entry leaves srs
        // null, isGeodetic false and unit null. That only logs a warning here, but it stops a
        // RATIO scale check below when the SRIDs match.
        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        srs = sc.get(def.getSrid());
        // isGeodetic later changes the spatial filter, the min_resolution units and the west-bound
        // adjustment.
        boolean isGeodetic = false;
        String unit = null;

        if (srs != null) {
            isGeodetic = srs.isGeodetic();
            unit = srs.getUnit();
        } else if (def.getSrid() > 0) {
            // def.srid not in pre-loaded srses nor in any loaded SRS collections 
            log.warning("cannot locate an SRS object for srid: " + def.getSrid());
        }
        // The window bounds start in the master SRID and are replaced by the converted window when
        // the SRIDs differ.
        double xl = queryWin.getMinX(), yl = queryWin.getMinY(), xh = queryWin.getMaxX(), yh = queryWin.getMaxY();

        boolean transformSRid = false;
        // xi, xf, yi and yf keep the untouched master-SRID window. They give the scale factor, the
        // RATIO scale centre and the final search window when the theme is transformed.
        double xi = xl, xf = xh, yi = yl, yf = yh, masterScale =
            vc.getCurrentScale();
        // Labels are switched on by default for each request; the label scale check below may turn
        // them off again.
        this.getTheme().setShowLabels(true);
        // Transformation is needed only when both SRIDs are positive and differ. An SRID of 0 on
        // either side keeps the window and the geometries as they are.
        if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
            def.getSrid() != vc.getMasterSRID()) {
            // Predefined themes get cache groups for the master SRID up front, so the predefined
            // readers can later ask for the group named for visSRID.
            if (def.isPredefined()) {
                // pre-create cache groups for the master SRID
                def.createCacheGeomGroup(vc.getMasterSRID());
                def.createCacheEdgeGroup(vc.getMasterSRID());
                def.createCacheNodeGroup(vc.getMasterSRID());
            }
            // With a finite scale the window is converted to the theme SRID by Util.convertMBR.
            // With an infinite scale it is left as it is, but geometries are still transformed in
            // SQL.
            if (masterScale != Double.POSITIVE_INFINITY && masterScale !=
                Double.NEGATIVE_INFINITY) {
                double[] inmbr = new double[4], outmbr;
                inmbr[0] = xl;
                inmbr[1] = yl;
                inmbr[2] = xh;
                inmbr[3] = yh;
                // Util.convertMBR takes the window as an xl, yl, xh, yh array and returns the
                // converted one in the same order, or null.
                outmbr =
                        Util.convertMBR(inmbr, vc.getMasterSRID(), def.getSrid(), conn);
                // Without a converted window the theme cannot be queried. The connection is
                // closed, the error is reported through the view context, and the theme
                // contributes nothing.
                if (outmbr == null) {
                    try {
                        if (conn != null) {
                            DSUtil.closeDBConnection(conn, def.getDataSourceName());
                        }
                    } catch (Exception e) {
                        log.warning(e.getMessage());
                    }
                    vc.processDataError(null, log,
                                        RSBundle.getMsg("MAPVIEWER-01024"));
                    return 0;
                }
                // From here xl to yh are in the theme SRID, which is what the spatial filter
                // compares against the stored geometries.
                xl = outmbr[0];
                yl = outmbr[1];
                xh = outmbr[2];
                yh = outmbr[3];
                transformSRid = true;
            } else
                transformSRid = true;
        }
        if (masterScale != Double.POSITIVE_INFINITY && masterScale !=
            Double.NEGATIVE_INFINITY) {
            // The factor rescales the master scale by the ratio of the converted window height to
            // the original one. Example: a master window 10 units tall that converts to 0.5 units
            // tall gives factor 0.05, so a master scale of 2000 becomes 100. With equal SRIDs the
            // two heights match and the factor is 1.
            double factor = Math.abs(yh - yl) / Math.abs(yf - yi);
            log.finer("[Master scale] " + masterScale +
                      " [Scale factor for theme " + getTheme().getName() +
                      "] " + factor);
            // For scale types other than RATIO this product is what the theme's render and label
            // limits are checked against.
            double scale = masterScale * factor;
            // For RATIO scales, a transformed theme is measured in the master SRS around the
            // original window centre with factor 1, because the master scale refers to that
            // window. Otherwise the theme's own SRS is used around the centre of the theme window.
            if ("RATIO".equals(getTheme().getScaleType())) {
                // when converting SRID, use the original query window for the ratio scale

                double centerx, centery;
                if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                    def.getSrid() != vc.getMasterSRID()) {
                    // srs now refers to the master SRID's SRS, which the geodetic test and
                    // getRatioScale below use.
                    srs = sc.get(vc.getMasterSRID());
                    centerx = (xi + xf) / 2;
                    centery = (yi + yf) / 2;
                    factor = 1;
                } else {
                    centerx = (xl + xh) / 2;
                    centery = (yl + yh) / 2;
                }
                // Geodetic tile requests measure the ratio at (0,0) instead of the window centre,
                // so tiles with the same master scale get the same ratio scale.
                if (vc.isTileRequest() && srs != null && srs.isGeodetic()) { // ratio scale based on (0,0) for geodetic tiles
                    centerx = 0;
                    centery = 0;
                }
                // Without an SRS no ratio scale can be computed. The workspace is reset, the
                // connection closed and the error reported, and nothing is drawn.
                if (srs == null) {
                    if (getTheme().getDecorator().getWorkspaceName() !=
                        null) {
                        try {
                            Util.gotoWorkspace(conn, "LIVE");
                        } catch (Exception ex) {
                        }
                    }
                    try {
                        if (conn != null) {
                            DSUtil.closeDBConnection(conn,
                                                     def.getDataSourceName());
                        }
                    } catch (Exception e) {
                        log.warning(e.getMessage());
                    }
                    vc.processDataError(null, log,
                                        RSBundle.getMsg("MAPVIEWER-01025"));
                    return 0;
                }
                // The ratio scale is rounded to a whole number before the theme's scale limits are
                // compared.
                scale =
                        Math.round(srs.getRatioScale(masterScale * factor, new Point2D.Double(centerx,
                                                                                              centery)));
                log.finer("Ratio scale to compare: " + scale);
            }
            // Out of render range: the theme is skipped with 0 features, after resetting the
            // workspace and closing the connection.
            if (!getTheme().withinRenderScaleLimits(scale)) {
                log.warning("Scale definition for theme " +
                            getTheme().getName() + " is out of range.");
                if (getTheme().getDecorator().getWorkspaceName() != null) {
                    try {
                        Util.gotoWorkspace(conn, "LIVE");
                    } catch (Exception ex) {
                    }
                }
                try {
                    if (conn != null) {
                        DSUtil.closeDBConnection(conn, def.getDataSourceName());
                    }
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
                return 0;
            }
            // Outside the label range the features are still loaded; only label rendering is
            // switched off on the theme.
            if (!getTheme().withinLabelScaleLimits(scale)) {
                log.info("Label Scale definition for theme " +
                         getTheme().getName() +
                         " is out of range. Labels will not be rendered.");
                this.getTheme().setShowLabels(false);
            }
        }

        boolean workaround = false;
        // For geodetic windows between 2 and 120 units wide, the west bound is floored to a whole
        // unit, for example -73.4 becomes -74, which widens the filter slightly. Other windows are
        // left alone.
        workaround =
                isGeodetic && xh - xl >= 2 && xh - xl < 120;
        if (workaround) {
            xl = Math.floor(xl);
            log.finest("ptvpxfmfxed: xl=" + xl);
        }
        log.finest("[ " + def.getName() + " ]:  " + xl + "," + yl + "," +
                   xh + "," + yh);
        // The search window first records the filter window, before any rotation enlargement.
        swxl = xl;
        swxh = xh;
        swyl = yl;
        swyh = yh;

        applyRotation = false;
        mapRotation = 0.0;
        // MapMaker.isSpecial decides whether the window counts as the full extent; in that case
        // rotation is ignored with a warning.
        if (MapMaker.isSpecial(xl, yl, xh, yh) && vc.getRotation() != 0) {
            log.warning("Rotation is currently ignored for full extent.");
        } else if ((vc.getRotation() != 0) &&
                   (!MapMaker.isSpecial(xl, yl, xh, yh))) {
            // Only angles within [-360, 360] are applied. Any other angle is ignored with a
            // warning and the map is left unrotated.
            if (vc.getRotation() < -360 || vc.getRotation() > 360) {
                log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
            } else {
                double[] rmbr;
                // The filter window becomes the union of the original and the rotated MBR, so
                // features that rotate into view are still fetched. The loaders then rotate every
                // geometry by mapRotation around the centre of this window.
                rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());

                if (rmbr != null) {
                    // build enlarged MBR

                    xl = Math.min(rmbr[0], xl);
                    yl = Math.min(rmbr[1], yl);
                    xh = Math.max(rmbr[2], xh);
                    yh = Math.max(rmbr[3], yh);

                    log.finest("Rotation angle: " + vc.getRotation());
                    log.finest("Search window for rotation: " + xl + "," +
                               yl + "," + xh + "," + yh);
                    applyRotation = true;
                    mapRotation = vc.getRotation();
                    swxl = xl;
                    swxh = xh;
                    swyl = yl;
                    swyh = yh;
                } else
                    log.info("Rotated MBR is null. Rotation ignored.");
            }
        }
        // When transforming, the search window is reset to the master-SRID window, which overrides
        // the rotation enlargement. Geometries arrive already transformed to visSRID before they
        // are rotated, so the rotation centre must be in master coordinates.
        if (transformSRid) {
            swxl = xi;
            swxh = xf;
            swyl = yi;
            swyh = yf;
        }

        // A null projection makes both geometry loaders skip the projection step entirely.
        Proj proj = vc.getProjection();

        // Device window size in pixels, used by getFilter to turn a minimum feature size in pixels
        // into map units.
        viewResX = vc.getDeviceWindow().getWidth();
        viewResY = vc.getDeviceWindow().getHeight();

        // Read before any query is built, because getFilter reads dbVersion.
        dbVersion = Util.getDBVersion(conn);
        // Cap from the decorator, checked by every building loop and before each later layer of a
        // collection.
        maxFeaturesToBePrepared =
                getTheme().getDecorator().getMaxFeaturesToBePrepared();
        log.finest("Max features to be prepared: " +
                   maxFeaturesToBePrepared);
        long t1 = 0;
        long t2 = 0;
        // A theme with a query runs the topology-joined queries, either as JDBC or as predefined
        // SQL. A theme without one runs the debug face, edge and node queries only when it is
        // flagged as a debug theme, and otherwise loads nothing.
        if (def.getQuery() != null) {

            try {
                t1 = System.currentTimeMillis();
                if (!def.isPredefined())
                    cnt =
                            processJDBCQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                             proj, isGeodetic, cnt, vc);
                else
                    cnt =
                            processPredefinedQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                                   proj, isGeodetic, cnt, vc);
                t2 = System.currentTimeMillis();
                log.info("Processing time [" + def.name + "]: " + (t2 - t1) +
                         " ms" + " for " + featureSet.size() + " features");
            } catch (Exception e) {
                // Any failure in the query phase resets the workspace, closes the connection and
                // is rethrown as DataException with the original cause.
                if (getTheme().getDecorator().getWorkspaceName() != null) {
                    try {
                        Util.gotoWorkspace(conn, "LIVE");
                    } catch (Exception ex) {
                    }
                }
                try {
                    if (conn != null) {
                        DSUtil.closeDBConnection(conn, def.getDataSourceName());
                    }
                } catch (Exception ex) {
                    log.warning(ex.getMessage());
                }
                throw new DataException(e);
            }

        } else if (def.getDebugTheme()) {
            // debug options, override real data
            t1 = System.currentTimeMillis();
            try {
                // Debug layers load in face, edge, node order. Each later one runs only when its
                // style is set and the cap has not yet been reached.
                if (def.getFaceStyle() != null)
                    cnt =
                            processFaceQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                             cnt, vc);
                if (def.getEdgeStyle() != null &&
                    (maxFeaturesToBePrepared <= 0 ||
                     cnt < maxFeaturesToBePrepared))
                    cnt =
                            processEdgeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                             cnt, vc);
                if (def.getNodeStyle() != null &&
                    (maxFeaturesToBePrepared <= 0 ||
                     cnt < maxFeaturesToBePrepared))
                    cnt =
                            processNodeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                             cnt, vc);
                t2 = System.currentTimeMillis();
                log.info("Processing time (querying and loading) [" +
                         def.name + "]: " + (t2 - t1) + " ms" + " for " +
                         featureSet.size() + " features");
            } catch (Exception e) {
                if (getTheme().getDecorator().getWorkspaceName() != null) {
                    try {
                        Util.gotoWorkspace(conn, "LIVE");
                    } catch (Exception ex) {
                    }
                }
                try {
                    if (conn != null) {
                        DSUtil.closeDBConnection(conn, def.getDataSourceName());
                    }
                } catch (Exception ex) {
                    log.warning(ex.getMessage());
                }
                throw new DataException(e);
            }
        }

        // Normal path: the connection goes back to LIVE if a workspace was used and is then
        // closed; a failed switch back is ignored.
        if (getTheme().getDecorator().getWorkspaceName() != null) {
            try {
                Util.gotoWorkspace(conn, "LIVE");
            } catch (Exception ex) {
            }
        }
        try {
            if (conn != null) {
                DSUtil.closeDBConnection(conn, def.getDataSourceName());
            }
        } catch (Exception ex) {
            log.warning(ex.getMessage());
        }

        // When no rows produced features, the method returns 0 without building a new producer.
        if (featureSet.size() <= 0)
            return 0;
        // The list is wrapped in a new LocalThemeDataProducer; the local reference is then dropped
        // so only the producer holds the features.
        setStyledFeatures(featureSet);
        // clear featureSet to recycle memory
        featureSet = null;
        // The returned count comes from the producer rather than from cnt.
        return features.size();
    }

    /**
     * Builds the SQL for a LINE layer. An inner select joins the topology's edge$ table, one
     * relation$ alias per hierarchy level and the topo geometry index table. It keeps relation
     * rows with topo_type 2 for the layer. An outer select joins that to the user query on
     * sdo_rowid = rowid and sorts by the feature's tg_id, so all edges of one feature arrive
     * together. Returns null when the theme has no query.
     */
    private String rewriteTopologyEdgeQuery(Connection conn,
                                            boolean transformSRID, double xl,
                                            double yl, double xh, double yh,
                                            boolean isGeodetic,
                                            String indexTable) {
        String mQuery = def.getQuery();
        if (mQuery == null)
            return null;

        String topologyName = def.getTopologyName();
        String featureTable = def.getFeatureTable();
        String topoColumn = def.getTopoGeometryColumn();
        String tbSchema = "";
        // Topology tables are qualified with the owner schema only when the owner differs,
        // ignoring case, from the connection user.
        if (!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser()))
            tbSchema = def.getTopologyOwner() + ".";
        String topoName = tbSchema + topologyName;
        // A topo view with its column replaces the feature table's TopoGeometry column in the
        // select list and in the sort.
        if (def.getTopoView() != null && def.getTopoViewColumn() != null) {
            featureTable = def.getTopoView();
            topoColumn = def.getTopoViewColumn();
        }
        String edgeKeyColumn = "";
        // Predefined themes put the edge key first as mv_key, which shifts every later column one
        // place right; the predefined readers rely on that layout.
        if (def.isPredefined())
            edgeKeyColumn = tbSchema + topologyName + "_edge$." + def.getKeyColumn() + " mv_key,\n";
        String geomAttr = "geometry";

        // With a transform the geometry is returned in visSRID but keeps the alias geometry, so
        // column positions and names stay the same.
        if (transformSRID)
            geomAttr = "sdo_cs.transform(geometry," + visSRID + ") geometry";
        String filter = null;
        // The spatial filter is left out for pass-through (ASIS) themes and for windows with an
        // infinite or NaN bound.
        if (!isFullExtent(def.getASIS(), xl, yl, xh, yh))
            filter =
                    getFilter("geometry", def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);

        String relation_exp =
            "            " + topoName + "_relation$ tpf_rel,\n";
        String nltpfrel =
            "                 use_nl (tpf_rel,topo_idx)\n";
        String tpftgid = "tpf_rel.tg_id\n";
        String andtpfhier = "";
        String indexStr = "index(tpf_rel " + topoName + "_rel_idx$)";
        int layerId = def.getTopoLayerID();
        // For a hierarchical layer of level N, hierLayers[0] goes into the tpf_rel condition and
        // hierLayers[1..N] into tpf_rel1 to tpf_relN, so the array needs N+1 entries. Each
        // tpf_relI links to the alias before it by topo_id = tg_layer_id and topo_type = tg_id,
        // and the index table is matched on tpf_relN. Example for N = 2: hints use_nl
        // (tpf_rel,tpf_rel1), (tpf_rel1,tpf_rel2), (tpf_rel2,topo_idx) and sdo_tg_id =
        // tpf_rel2.tg_id.
        if (def.getTopoLayerLevel() > 0) {
            int[] hierLayers = def.getLayersHierarchy();
            layerId = hierLayers[0];
            nltpfrel =
                    "                 use_nl (tpf_rel,tpf_rel1)\n";
            for (int i = 1; i < def.getTopoLayerLevel(); i++)
                nltpfrel +=
                        "                 use_nl (tpf_rel" + (i) + ",tpf_rel" +
                        (i + 1) + ")\n";
            nltpfrel +=
                    "                 use_nl (tpf_rel" + def.getTopoLayerLevel() +
                    ",topo_idx)\n";
            andtpfhier =
                    "             and tpf_rel1.topo_id = tpf_rel.tg_layer_id\n" +
                    "             and tpf_rel1.topo_type = tpf_rel.tg_id\n" +
                    "             and tpf_rel1.tg_layer_id = " +
                    hierLayers[1] + "\n";
            for (int i = 2; i <= def.getTopoLayerLevel(); i++)
                andtpfhier +=
                        "             and tpf_rel" + i + ".topo_id = tpf_rel" +
                        (i - 1) + ".tg_layer_id\n" +
                        "             and tpf_rel" + i + ".topo_type = tpf_rel" +
                        (i - 1) + ".tg_id\n" +
                        "             and tpf_rel" + i + ".tg_layer_id = " +
                        hierLayers[i] + "\n";

            // Each level adds one relation$ alias to the FROM list and an index hint for that
            // alias.
            for (int i = 1; i <= def.getTopoLayerLevel(); i++) {
                relation_exp +=
                        "            " + topoName + "_relation$ tpf_rel" + i +
                        ",\n";
                indexStr +=
                        " index(tpf_rel" + i + " " + topoName + "_rel_idx$)";
            }
            indexStr += "\n";
            tpftgid = "tpf_rel" + def.getTopoLayerLevel() + ".tg_id\n";
        } else
            indexStr += "\n";
        // Result layout without a key column: 1 geometry, 2 edge_id, 3 start_node_id, 4
        // end_node_id, 5 sdo_rowid, 6 the feature's tg_id, then every column of the user query.
        // processTopologyEdgeQuery reads these positions directly.
        String finalQuery =
            "select /*+ ordered use_nl (tpf_feat, other_query) */\n" +
            "        other_query.*," + "tpf_feat." + topoColumn +
            ".tg_id,tpf_feat.*\n" + "from (\n" +

            "      select /*+ ordered " + indexStr +
            "              use_nl (" + topoName + "_edge$,tpf_rel)\n" +
            nltpfrel +
            " */\n" +
            "        " + edgeKeyColumn +
            "        " + geomAttr + ",\n" +
            "         edge_id,\n" +
            "         start_node_id,\n" +
            "         end_node_id,\n" +
            "         topo_idx.sdo_rowid\n" +

            "       from " + topoName + "_edge$,\n" +
            relation_exp +
            "            " + indexTable + " topo_idx\n" +
            "       where\n" + "             topo_idx.sdo_tg_id = " +
            tpftgid +
            "             and tpf_rel.topo_type = 2\n" +
            "             and tpf_rel.topo_id = edge_id\n" +
            "             and tpf_rel.tg_layer_id = " + layerId +
            "\n" +
            andtpfhier;

        // The filter is appended to the inner WHERE clause, so it narrows edges before they are
        // joined to the user query.
        if (filter != null)
            finalQuery += "             and " + filter + "\n";

        // The sort by tg_id is required, because the edge readers close a feature when the id in a
        // row differs from the previous row's.
        finalQuery +=
                "       ) other_query,\n" + "       (" + mQuery +
                ") tpf_feat\n" + "where other_query.sdo_rowid = tpf_feat.rowid\n" +
                "      order by tpf_feat." + topoColumn + ".tg_id";

        return finalQuery;
    }

    /**
     * Builds the SQL for a POINT layer with the same structure as the edge query, using node$ and
     * relation rows with topo_type 1. The constant columns mv_void1 and mv_void2 fill the
     * positions where the edge query has its start and end nodes. As a result, the feature id and
     * the user columns sit at the same positions for both layers.
     */
    private String rewriteTopologyPointQuery(Connection conn,
                                             boolean transformSRID,
                                             double xl, double yl, double xh,
                                             double yh, boolean isGeodetic,
                                             String indexTable) {

        String mQuery = def.getQuery();
        if (mQuery == null)
            return null;

        String topologyName = def.getTopologyName();
        String featureTable = def.getFeatureTable();
        String topoColumn = def.getTopoGeometryColumn();
        String tbSchema = "";
        if (!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser()))
            tbSchema = def.getTopologyOwner() + ".";
        String topoName = tbSchema + topologyName;
        if (def.getTopoView() != null && def.getTopoViewColumn() != null) {
            featureTable = def.getTopoView();
            topoColumn = def.getTopoViewColumn();
        }
        String nodeKeyColumn = "";
        // Predefined themes prepend the node key as mv_key, shifting every later column right by
        // one.
        if (def.isPredefined())
            nodeKeyColumn = tbSchema + topologyName + "_node$." + def.getKeyColumn() + " mv_key,\n";
        String geomAttr = "geometry";
        if (transformSRID)
            geomAttr = "sdo_cs.transform(geometry," + visSRID + ") geometry";

        String filter = null;
        if (!isFullExtent(def.getASIS(), xl, yl, xh, yh))
            filter =
                    getFilter("geometry", def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);

        String relation_exp =
            "            " + topoName + "_relation$ tpf_rel,\n";
        String nltpfrel =
            "                 use_nl (tpf_rel,topo_idx)\n";
        String tpftgid = "tpf_rel.tg_id\n";
        String andtpfhier = "";
        String indexStr = "index(tpf_rel " + topoName + "_rel_idx$)";
        int layerId = def.getTopoLayerID();
        if (def.getTopoLayerLevel() > 0) {
            int[] hierLayers = def.getLayersHierarchy();
            layerId = hierLayers[0];
            nltpfrel =
                    "                 use_nl (tpf_rel,tpf_rel1)\n";
            for (int i = 1; i < def.getTopoLayerLevel(); i++)
                nltpfrel +=
                        "                 use_nl (tpf_rel" + (i) + ",tpf_rel" +
                        (i + 1) + ")\n";
            nltpfrel +=
                    "                 use_nl (tpf_rel" + def.getTopoLayerLevel() +
                    ",topo_idx)\n";
            andtpfhier =
                    "             and tpf_rel1.topo_id = tpf_rel.tg_layer_id\n" +
                    "             and tpf_rel1.topo_type = tpf_rel.tg_id\n" +
                    "             and tpf_rel1.tg_layer_id = " +
                    hierLayers[1] + "\n";
            for (int i = 2; i <= def.getTopoLayerLevel(); i++)
                andtpfhier +=
                        "             and tpf_rel" + i + ".topo_id = tpf_rel" +
                        (i - 1) + ".tg_layer_id\n" +
                        "             and tpf_rel" + i + ".topo_type = tpf_rel" +
                        (i - 1) + ".tg_id\n" +
                        "             and tpf_rel" + i + ".tg_layer_id = " +
                        hierLayers[i] + "\n";

            for (int i = 1; i <= def.getTopoLayerLevel(); i++) {
                relation_exp +=
                        "            " + topoName + "_relation$ tpf_rel" + i +
                        ",\n";
                indexStr +=
                        " index(tpf_rel" + i + " " + topoName + "_rel_idx$)";
            }
            indexStr += "\n";
            tpftgid = "tpf_rel" + def.getTopoLayerLevel() + ".tg_id\n";
        } else
            indexStr += "\n";
        // Layout without a key column: 1 geometry, 2 node_id, 3 and 4 zeros, 5 sdo_rowid, 6 tg_id,
        // then the user columns. With a key column everything moves right by one. That puts the
        // predefined style, label, label style and label flag at positions 9 to 12, the same as
        // for edges.
        String finalQuery =
            "select /*+ ordered use_nl (tpf_feat, other_query) */\n" +
            "        other_query.*," + "tpf_feat." + topoColumn +
            ".tg_id,tpf_feat.*\n" + "from (\n" +

            "      select /*+ ordered " + indexStr +
            "              use_nl (" + topoName + "_node$,tpf_rel)\n" +
            nltpfrel +
            " */\n" +
            "        " + nodeKeyColumn +
            "        " + geomAttr + ",\n" +
            "         node_id,\n" +
            "         0 mv_void1,\n" +
            "         0 mv_void2,\n" +
            "         topo_idx.sdo_rowid\n" +

            "       from " + topoName + "_node$,\n" +
            relation_exp +
            "            " + indexTable + " topo_idx\n" +
            "       where\n" + "             topo_idx.sdo_tg_id = " +
            tpftgid +
            "             and tpf_rel.topo_type = 1\n" +
            "             and tpf_rel.topo_id = node_id\n" +
            "             and tpf_rel.tg_layer_id = " + layerId + "\n" +
            andtpfhier;

        if (filter != null)
            finalQuery += "             and " + filter + "\n";

        finalQuery +=
                "       ) other_query,\n" + "       (" + mQuery +
                ") tpf_feat\n" + "where other_query.sdo_rowid = tpf_feat.rowid\n" +
                "      order by tpf_feat." + topoColumn + ".tg_id";

        return finalQuery;
    }

    /**
     * Builds the SQL for a POLYGON layer. Two branches joined by UNION ALL list every edge with
     * the face on its left, using the next and previous left edge ids, and every edge with the
     * face on its right, using the right ones. Both keep relation rows with topo_type 3 for the
     * layer and faces passing the filter on the face MBR. Edges with the same face on both sides
     * are dropped, as are edges whose next edge is themselves unless start and end node coincide.
     */
    private String rewriteTopologyFaceQuery(boolean transformSRID, double xl,
                                            double yl, double xh, double yh,
                                            boolean isGeodetic,
                                            String indexTable) {

        String mQuery = def.getQuery();
        if (mQuery == null)
            return null;

        String topologyName = def.getTopologyName();
        String featureTable = def.getFeatureTable();
        String topoColumn = def.getTopoGeometryColumn();
        // The spatial filter runs on the face MBR column, not on the edge geometry, so a selected
        // face brings all of its listed edges even where they lie outside the window.
        String faceColumn = "mbr_geometry";
        String edgeSpatialColumn = "geometry";

        String filter = null;
        String tbSchema = "";
        if (!def.getTopologyOwner().equalsIgnoreCase(def.getConnectionUser()))
            tbSchema = def.getTopologyOwner() + ".";
        String topoName = tbSchema + topologyName;
        if (def.getTopoView() != null && def.getTopoViewColumn() != null) {
            featureTable = def.getTopoView();
            topoColumn = def.getTopoViewColumn();
        }
        if (!isFullExtent(def.getASIS(), xl, yl, xh, yh))
            filter =
                    getFilter(faceColumn, def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);

        String keyColumn = "";
        // Predefined themes add the edge key as mv_rowid in first place, shifting every later
        // column by one.
        if (def.isPredefined())
            keyColumn = topoName + "_edge$." + def.getKeyColumn() + " mv_rowid,\n";

        String geocolumn = edgeSpatialColumn;
        if (transformSRID)
            geocolumn =
                    "sdo_cs.transform(" + edgeSpatialColumn + "," + visSRID +
                    ") " + edgeSpatialColumn;


        String relation_exp =
            "            " + topoName + "_relation$ tpf_rel,\n";
        String nltpfrel =
            "                 use_nl (tpf_rel,topo_idx)\n";
        String tpftgid = "tpf_rel.tg_id\n";
        String andtpfhier = "";
        String indexStr = "index(tpf_rel " + topoName + "_rel_idx$)";
        int layerId = def.getTopoLayerID();
        if (def.getTopoLayerLevel() > 0) {
            int[] hierLayers = def.getLayersHierarchy();
            layerId = hierLayers[0];
            nltpfrel =
                    "                 use_nl (tpf_rel,tpf_rel1)\n";
            for (int i = 1; i < def.getTopoLayerLevel(); i++)
                nltpfrel +=
                        "                 use_nl (tpf_rel" + (i) + ",tpf_rel" +
                        (i + 1) + ")\n";
            nltpfrel +=
                    "                 use_nl (tpf_rel" + def.getTopoLayerLevel() +
                    ",topo_idx)\n";
            andtpfhier =
                    "             and tpf_rel1.topo_id = tpf_rel.tg_layer_id\n" +
                    "             and tpf_rel1.topo_type = tpf_rel.tg_id\n" +
                    "             and tpf_rel1.tg_layer_id = " +
                    hierLayers[1] + "\n";
            for (int i = 2; i <= def.getTopoLayerLevel(); i++)
                andtpfhier +=
                        "             and tpf_rel" + i + ".topo_id = tpf_rel" +
                        (i - 1) + ".tg_layer_id\n" +
                        "             and tpf_rel" + i + ".topo_type = tpf_rel" +
                        (i - 1) + ".tg_id\n" +
                        "             and tpf_rel" + i + ".tg_layer_id = " +
                        hierLayers[i] + "\n";

            for (int i = 1; i <= def.getTopoLayerLevel(); i++) {
                relation_exp +=
                        "            " + topoName + "_relation$ tpf_rel" + i +
                        ",\n";
                indexStr +=
                        " index(tpf_rel" + i + " " + topoName + "_rel_idx$)";
            }
            indexStr += "\n";
            tpftgid = "tpf_rel" + def.getTopoLayerLevel() + ".tg_id\n";
        } else
            indexStr += "\n";
        // Layout without a key column: 1 geometry, 2 edge_id, 3 start, 4 end, 5 next edge, 6
        // previous edge, 7 left face, 8 right face, 9 edge rowid, 10 face rowid, 11 face_id, 12
        // sdo_rowid, 13 face_id again as topo_id, 14 tg_id, then the user columns. With a key
        // column each position shifts by one, so the predefined reader finds face_id at 12, tg_id
        // at 15 and the user columns from 16.
        String finalQuery =

            "select /*+ ordered use_nl (tpf_feat, other_query) */\n" +
            "      other_query.*," + "tpf_feat." + topoColumn +
            ".tg_id,tpf_feat.* \n" +
            "from (select /*+ ordered " + indexStr +
            "                 use_nl (" + topoName + "_face$,tpf_rel)\n" +
            nltpfrel +
            "                 use_nl (" + topoName + "_face$," +
            topoName + "_edge$) */\n" +
            "        " + keyColumn +
            "        " + geocolumn + ",\n" +
            "        " + topoName + "_edge$.edge_id,\n" +
            "        " + topoName + "_edge$.start_node_id,\n" +
            "        " + topoName + "_edge$.end_node_id,\n" +
            "        " + topoName + "_edge$.next_left_edge_id tpl_nextedge,\n" +
            "        " + topoName + "_edge$.prev_left_edge_id tpl_prevedge,\n" +
            "        " + topoName + "_edge$.left_face_id tpl_leftface,\n" +
            "        " + topoName + "_edge$.right_face_id tpl_rightface,\n" +
            "        " + topoName + "_edge$.rowid tpl_edge_rowid,\n" +
            "        " + topoName + "_face$.rowid tpf_face_rowid,\n" +
            "        " + topoName + "_face$.face_id,\n" +
            "         topo_idx.sdo_rowid,\n" +
            "        " + topoName + "_face$.face_id topo_id\n" +
            "       from " + topoName + "_face$,\n" +
            "            " + topoName + "_edge$,\n" + relation_exp +
            "            " + indexTable + " topo_idx\n" +
            "       where left_face_id = face_id\n" +
            "             and (abs(next_left_edge_id) != edge_id OR start_node_id = end_node_id)\n" +
            "             and (left_face_id != right_face_id)\n";

        if (filter != null)
            finalQuery += "             and " + filter + "\n";

        finalQuery +=
                "             and topo_idx.sdo_tg_id = " + tpftgid +
                "             and tpf_rel.topo_type = 3\n" +
                "             and tpf_rel.topo_id = face_id\n" +
                "             and tpf_rel.tg_layer_id = " + layerId + "\n" +
                andtpfhier +
                "        union all\n" + "        select /*+ ordered " +
                indexStr + "                 use_nl (" + topoName +
                "_face$,tpf_rel)\n" + nltpfrel +
                "                 use_nl (" + topoName + "_face$," +
                topoName + "_edge$) */\n" + "        " +
                keyColumn + "        " + geocolumn + ",\n" +
                "        " + topoName + "_edge$.edge_id,\n" +
                "        " + topoName + "_edge$.start_node_id,\n" +
                "        " + topoName + "_edge$.end_node_id,\n" +
                "        " + topoName + "_edge$.next_right_edge_id tpl_nextedge,\n" +
                "        " + topoName + "_edge$.prev_right_edge_id tpl_prevedge,\n" +
                "        " + topoName + "_edge$.left_face_id tpl_leftface,\n" +
                "        " + topoName + "_edge$.right_face_id tpl_rightface,\n" +
                "        " + topoName + "_edge$.rowid tpl_edge_rowid,\n" +
                "        " + topoName + "_face$.rowid tpf_face_rowid,\n" +
                "        " + topoName + "_face$.face_id,\n" +
                "         topo_idx.sdo_rowid,\n" +
                "        " + topoName + "_face$.face_id topo_id\n" +
                "       from " + topoName + "_face$,\n" +
                "            " + topoName + "_edge$,\n" + relation_exp +
                "            " + indexTable + " topo_idx\n" +
                "       where right_face_id = face_id\n" +
                "             and (abs(next_right_edge_id) != edge_id OR start_node_id = end_node_id)\n" +
                "             and (left_face_id != right_face_id)\n";

        if (filter != null)
            finalQuery += "             and " + filter + "\n";

        // The final sort by tg_id then face_id groups rows per feature and, inside each feature,
        // per face; the face readers rely on this to close faces and features.
        finalQuery +=
                "             and topo_idx.sdo_tg_id = " + tpftgid +
                "             and tpf_rel.topo_type = 3\n" +
                "             and tpf_rel.topo_id = face_id\n" +
                "             and tpf_rel.tg_layer_id = " + layerId + "\n" +
                andtpfhier +
                "       ) other_query, \n" + "       (" + mQuery +
                ") tpf_feat\n" + "where other_query.sdo_rowid = tpf_feat.rowid\n" +

                "      order by tpf_feat." + topoColumn +
                ".tg_id, other_query.face_id";

        return finalQuery;

    }

    /**
     * Builds the debug face query. It uses the same left/right UNION ALL as the topology face
     * query, but over face$ and edge$ alone, without relation or index tables and without schema
     * qualification. It keeps faces with face_id > 0 and sorts by face_id. Layout: 1 geometry, 2
     * edge_id, 3 start, 4 end, 5 next edge, 6 previous edge, 7 left face, 8 right face, 9 face_id.
     */
    private String rewriteFaceQuery(boolean transformSRID, double xl,
                                    double yl, double xh, double yh,
                                    boolean isGeodetic) {


        String edgeSpatialColumn = "geometry";
        String faceSpatialColumn = "mbr_geometry";

        String topologyName = def.getTopologyName();
        String filter = null;

        if (!isFullExtent(def.getASIS(), xl, yl, xh, yh))
            filter =
                    getFilter(faceSpatialColumn, def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);
       // Only the edge geometry is transformed; the filter still compares the untransformed face
       // MBR with the window in the theme SRID.
       if (transformSRID) {
                edgeSpatialColumn = "sdo_cs.transform(" + edgeSpatialColumn +
                        "," + visSRID + ") " + edgeSpatialColumn;

        }
        String finalQuery =
            "select /*+ ordered \n" + "        use_nl (" + topologyName +
            "_face$," + topologyName + "_edge$)" + "*/\n" + "   " +
            edgeSpatialColumn + ",\n" +
            "   edge_id, start_node_id, end_node_id,\n" +
            "   next_left_edge_id nextedge, prev_left_edge_id prevedge,\n" +
            "   left_face_id left_face, right_face_id right_face, face_id\n" +
            "from " + topologyName + "_face$," + topologyName +
            "_edge$\n" + "where\n" +
            "   left_face_id = face_id\n" +
            "   and (abs(next_left_edge_id) != edge_id or start_node_id = end_node_id)\n" +
            "   and face_id > 0\n" +
            "   and (left_face_id != right_face_id)\n";
        if (filter != null)
            finalQuery += "   and " + filter + "\n";
        finalQuery +=

            "union all\n" + "select /*+ ordered \n" + "        use_nl (" +
            topologyName + "_face$," + topologyName + "_edge$)" + "*/\n" +
            "   " + edgeSpatialColumn + ",\n" +
            "   edge_id, start_node_id, end_node_id,\n" +
            "   next_right_edge_id nextedge, prev_right_edge_id prevedge,\n" +
            "   left_face_id left_face, right_face_id right_face, face_id\n" +
            "from " + topologyName + "_face$," + topologyName + "_edge$\n" +
            "where\n" +
            "    right_face_id = face_id\n" +
            "    and (abs(next_right_edge_id) != edge_id or start_node_id = end_node_id)\n" +
            "    and face_id > 0\n" +
            "    and (left_face_id != right_face_id)\n";
        if (filter != null)
            finalQuery += "   and " + filter + "\n";
        finalQuery +=
                "order by face_id";
        return finalQuery;
    }

    /**
     * Builds the debug edge query, which selects the edge geometry column and edge_id from edge$.
     * An SDO_FILTER on the same column is added unless the window is the full extent. Returns null
     * when the definition names no edge geometry column.
     */
    private String rewriteEdgeQuery(boolean transformSRID, double xl,
                                    double yl, double xh, double yh,
                                    boolean isGeodetic) {

        String edgeSpatialColumn = def.getEdgeGeometryColumn();
        String topologyName = def.getTopologyName();
        if (edgeSpatialColumn == null)
            return null;

        String edgeQuery =
            "select " + edgeSpatialColumn + ", edge_id from " + topologyName +
            "_edge$";
        String querystr = edgeQuery;

        if (transformSRID) {
            String tochange = edgeSpatialColumn;
            String changeto =
                "sdo_cs.transform(" + edgeSpatialColumn + "," + visSRID +
                ") " + edgeSpatialColumn;
            // replaceFirst treats the column name as a regular expression and rewrites its first
            // match, the one right after select. Example: column geometry and visSRID 100 give
            // select sdo_cs.transform(geometry,100) geometry, edge_id from T_edge$.
            querystr = edgeQuery.replaceFirst(tochange, changeto);

        }
        if (isFullExtent(def.getASIS(), xl, yl, xh, yh))
            return querystr;

        // The WHERE clause filters on the raw column, so the alias added by the transform plays no
        // part here.
        String filter =
            getFilter(edgeSpatialColumn, def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);
        return querystr + " WHERE " + filter;

    }

    /**
     * Node counterpart of rewriteEdgeQuery. It selects the node geometry column and node_id from
     * node$, or returns null when no node geometry column is defined.
     */
    private String rewriteNodeQuery(boolean transformSRID, double xl,
                                    double yl, double xh, double yh,
                                    boolean isGeodetic) {

        String nodeSpatialColumn = def.getNodeGeometryColumn();
        String topologyName = def.getTopologyName();
        if (nodeSpatialColumn == null)
            return null;

        String nodeQuery =
            "select " + nodeSpatialColumn + ", node_id from " + topologyName +
            "_node$";
        String querystr = nodeQuery;

        if (transformSRID) {
            String tochange = nodeSpatialColumn;
            String changeto =
                "sdo_cs.transform(" + nodeSpatialColumn + "," + visSRID +
                ") " + nodeSpatialColumn;
            querystr = nodeQuery.replaceFirst(tochange, changeto);

        } else
            querystr = nodeQuery;
        if (isFullExtent(def.getASIS(), xl, yl, xh, yh))
            return querystr;

        String filter =
            getFilter(nodeSpatialColumn, def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);
        return querystr + " WHERE " + filter;
    }

    /**
     * Returns an SDO_FILTER(...) = 'TRUE' predicate for a rectangle given by its low and high
     * corners. For 9i geodetic data the rectangle is built with SRID 0 and passed through
     * SDO_CS.VIEWPORT_TRANSFORM to srid. Otherwise it is an optimized rectangle (element type
     * 1003, interpretation 3) carrying srid, or NULL when srid is 0.
     */
    final String getFilter(String spatialColumn, int srid, double xl,
                           double yl, double xh, double yh, boolean is9i,
                           boolean geodetic) {
        StringBuffer sb = new StringBuffer(256);
        // we must check > "10.1.0.3" for 11g
        String params = "";
        // A min_resolution parameter is added only when the decorator asks for a minimum feature
        // size. The version string must also contain one of the listed release numbers or be
        // accepted by Util.is11gOrAfter.
        if (getTheme().getDecorator().getMinimumFeatureSizePx() > 0) {
            if (dbVersion.indexOf(" 10.2") > 0 ||
                dbVersion.indexOf(" 10.1.0.3") > 0 ||
                dbVersion.indexOf(" 10.1.0.4") > 0 ||
                Util.is11gOrAfter(dbVersion)) {
                // Map units per pixel, taking the smaller of the two axes, times the minimum size
                // in pixels. Example: a 1000 by 800 window over 500 by 400 pixels gives 2 units
                // per pixel, so a 3 pixel minimum gives res = 6.
                double res =
                    Math.min((xh - xl) / viewResX, (yh - yl) / viewResY) *
                    getTheme().getDecorator().getMinimumFeatureSizePx();
                // Degrees are turned into metres at the equator: res times pi times 6378137 / 180,
                // about 111319.5 metres per degree. So 0.01 degrees becomes about 1113 metres.
                if (geodetic) { // convert to meters in a crude way, based on latitude=0.
                    double earthRadius = 6378137;
                    res *= Math.PI * earthRadius / 180.0;
                }
                params = ",'min_resolution=" + res + "'";
            }
        }
        String topoColumn = def.getTopoGeometryColumn();
        // The viewport branch is taken only when the data is both 9i and geodetic; it returns
        // early with its own closing text.
        if (!is9i || !geodetic)
            sb.append(("SDO_FILTER(" + spatialColumn + ", ") + "MDSYS.SDO_GEOMETRY(2003, ");
        else {
            sb.append("SDO_FILTER(" + spatialColumn + ", ");
            sb.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
            sb.append(("MDSYS.SDO_GEOMETRY( 2003, 0, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(") +
                      xl + "," + yl + "," + xh + "," + yh + "))" + ", " +
                      srid + " ) " + params + ") = 'TRUE'");
            return sb.toString();
        }
        // An SRID of 0 is written as SQL NULL, so the rectangle carries no coordinate system.
        if (srid == 0)
            sb.append("NULL");
        else
            sb.append(srid);
        sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(" +
                  xl + "," + yl + "," + xh + "," + yh + ")) " + params +
                  ") = 'TRUE'");

        return sb.toString();
    }

    /**
     * Builds one Field per attribute column of the current row, named after the column. Every
     * column at or before geomCol is skipped, as is labelCol. Example: the predefined face reader
     * passes 19 and 20 and gets columns 21 onward. The topology readers pass the TopoGeometry
     * column's position and get the columns after it.
     */
    private Vector getAttributes(ResultSetMetaData meta, ResultSet rs,
                                 int geomCol, int labelCol, int totalCol) throws SQLException,
                                                                                 IOException {
        int nAttrs = labelCol <= 0 ? totalCol - 1 : totalCol - 2;
        Vector v = new Vector(nAttrs);
        int j = 0;
        for (int i = 1; i < totalCol + 1; i++) {
            if (i <= geomCol || i == labelCol)
                continue;
            Field a = null;
            String name = meta.getColumnName(i);
            int sqlType = meta.getColumnType(i);
            // Util.getFieldFromResultSet reads the value according to its SQL type from the
            // metadata.
            a = Util.getFieldFromResultSet(sqlType, rs, i);
            a.setName(name);
            v.add(a);
        }
        return v;
    }

    /**
     * Splits attributes into identifiable and renderable sets on the feature. With no identifiable
     * columns defined, all go to the renderable set. Otherwise each identifiable name takes its
     * first case-insensitive match, which is removed from v and kept at the same index as in the
     * definition; a name with no match leaves a null slot. What remains becomes renderable only if
     * anything is left. v is changed, so callers that reuse a vector pass a copy.
     */
    private void fillAttributes(StyledFeatureI sf,
                                Vector v) throws SQLException {
        Field[] iAttrs = def.getIdentifiableColumns();
        if (iAttrs == null)
            sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));
        else {
            Field[] myIAttrs = new Field[iAttrs.length];
            for (int i = 0; i < iAttrs.length; i++) {
                Field a = iAttrs[i];
                String name = a.getName();
                for (int c = 0; c < v.size(); c++) {
                    Field ca = (Field)v.get(c);
                    if (name.equalsIgnoreCase(ca.getName())) {
                        myIAttrs[i] = ca;
                        v.remove(c);
                        break;
                    }
                }
            }
            sf.setIdentifiableAttributes(myIAttrs);

            if (v.size() > 0)
                sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));

        }
    }

    /**
     * Same split as fillAttributes, but it reads the current row's columns offset+1 through
     * totalCol itself. The predefined node reader passes 12, so columns 13 onward become
     * attributes.
     */
    private void loadAttributeData(ResultSet rs, StyledFeatureI sf,
                                   int totalCol,
                                   ResultSetMetaData meta,
                                   int offset) throws SQLException,
                                                      IOException {
        Vector v = new Vector(totalCol - offset);
        for (int i = offset + 1; i < totalCol + 1; i++) {
            Field a = null;
            String name = meta.getColumnName(i);
            int sqlType = meta.getColumnType(i);
            a = Util.getFieldFromResultSet(sqlType, rs, i);
            a.setName(name);
            v.add(a);
        }
        Field[] iAttrs = def.getIdentifiableColumns();

        if (iAttrs == null)
            sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));
        else {

            Field[] myIAttrs = new Field[iAttrs.length];
            for (int i = 0; i < iAttrs.length; i++) {
                Field a = iAttrs[i];
                String name = a.getName();
                for (int c = 0; c < v.size(); c++) {
                    Field ca = (Field)v.get(c);
                    if (name.equalsIgnoreCase(ca.getName())) {
                        myIAttrs[i] = ca;
                        v.remove(c);
                        break;
                    }
                }
            }
            sf.setIdentifiableAttributes(myIAttrs);

            if (v.size() > 0)
                sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));

        }
    }

    /**
     * Runs the non-predefined topology queries for the layer type: faces for POLYGON, edges for
     * LINE, nodes for POINT, and all three in that order for COLLECTION. Type names are compared
     * case-sensitively; any other type is logged and numfeat is returned unchanged.
     */
    private int processJDBCQuery(Connection conn, boolean transformSRid,
                                 double xl, double yl, double xh, double yh,
                                 ArrayList featureSet, Proj proj,
                                 boolean isGeodetic, int numfeat,
                                 VisContext vc) throws DataException {

        int cnt = numfeat;

        if (def.getTopoLayerType().equals("POLYGON"))
            cnt =
                    processTopologyFaceQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                             numfeat, vc);
        else if (def.getTopoLayerType().equals("LINE")) {
            cnt =
                    processTopologyEdgeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                             numfeat, vc);
        } else if (def.getTopoLayerType().equals("POINT"))
            cnt =
                    processTopologyNodeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                             numfeat, vc);
        else if (def.getTopoLayerType().equals("COLLECTION")) {
            cnt =
                    processTopologyFaceQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                             numfeat, vc);
            // COLLECTION steps continue from the running count, so a single cap covers faces,
            // edges and nodes together.
            if (maxFeaturesToBePrepared <= 0 ||
                cnt < maxFeaturesToBePrepared)
                cnt =
                        processTopologyEdgeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                                 cnt, vc);
            if (maxFeaturesToBePrepared <= 0 ||
                cnt < maxFeaturesToBePrepared)
                cnt =
                        processTopologyNodeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet, proj, isGeodetic,
                                                 cnt, vc);
        } else
            log.warning("Topology type " + def.getTopoLayerType() +
                        " is not supported.");
        return cnt;
    }

    /**
     * Predefined counterpart of processJDBCQuery with the same type dispatch and cap checks,
     * calling the readers that go through the geometry cache.
     */
    public int processPredefinedQuery(Connection conn, boolean transformSRid,
                                      double xl, double yl, double xh,
                                      double yh, ArrayList featureSet,
                                      Proj proj, boolean isGeodetic,
                                      int numfeat,
                                      VisContext vc) throws DataException {

        int cnt = numfeat;

        if (def.getTopoLayerType().equals("POLYGON"))
            cnt =
                    processPredefinedTopologyFaceQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                                       proj, isGeodetic, numfeat, vc);
        else if (def.getTopoLayerType().equals("LINE")) {
            cnt =
                    processPredefinedTopologyEdgeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                                       proj, isGeodetic, numfeat, vc);
        } else if (def.getTopoLayerType().equals("POINT"))
            cnt =
                    processPredefinedTopologyNodeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                                       proj, isGeodetic, numfeat, vc);
        else if (def.getTopoLayerType().equals("COLLECTION")) {
            cnt =
                    processPredefinedTopologyFaceQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                                       proj, isGeodetic, numfeat, vc);
            // As for JDBC themes, edges and nodes of a collection load only while the cap is not
            // yet reached.
            if (maxFeaturesToBePrepared <= 0 ||
                cnt < maxFeaturesToBePrepared)
                cnt =
                        processPredefinedTopologyEdgeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                                           proj, isGeodetic, cnt,
                                                           vc);
            if (maxFeaturesToBePrepared <= 0 ||
                cnt < maxFeaturesToBePrepared)
                cnt =
                        processPredefinedTopologyNodeQuery(conn, transformSRid, xl, yl, xh, yh, featureSet,
                                                           proj, isGeodetic, cnt,
                                                           vc);

        } else
            log.warning("Topology type " + def.getTopoLayerType() +
                        " is not supported.");
        return cnt;
    }

    /**
     * Loads debug faces. Rows arrive sorted by face_id, and the edges of the current face are
     * collected. When face_id changes, the previous face is turned into rings and then into one
     * styled feature whose id is the face id. The last face is built after the loop unless the cap
     * was reached. Returns the new running count.
     */
    private int processFaceQuery(Connection conn, boolean transformSRid,
                                 double xl, double yl, double xh, double yh,
                                 ArrayList featureSet, Proj proj,
                                 boolean isGeodetic, int numfeat,
                                 VisContext vc) throws DataException {

        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String faceq =
            rewriteFaceQuery(transformSRid, xl, yl, xh, yh, isGeodetic);

        log.finest("Face query [" + def.name + "]:\n" + faceq);

        try {

            stmt = conn.prepareStatement(faceq);
            // Rows are fetched in batches of the theme's fetch size.
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Face query executed [" + def.name + "]: " + (t2 - t1) +
                     " ms");
            // 0 marks that no face has been read yet, so the first row does not trigger a flush;
            // the query's face_id > 0 condition keeps real face ids away from 0.
            int last_face_id = 0;
            Vector face_polys = new Vector(10);
            // Per-face scratch tables keyed by id strings: the edges, the signed next edge of each
            // edge, and the nodes with their edge lists. They are cleared after each flushed face.
            Hashtable topo_edges = new Hashtable();
            Hashtable edge_nextedge = new Hashtable();
            Hashtable topo_nodes = new Hashtable();

            while (true) {
                JSDOGeometry geom;
                int face_id;
                if (!rs.next())
                    break;

                // face_id is column 9 of the debug face query.
                face_id = rs.getInt(9);
                if (face_id != last_face_id && last_face_id != 0) {
                    // The previous face is complete at this point, because the rows are ordered by
                    // face_id.
                    generateFacePolygonsFromEdges(last_face_id, face_polys,
                                                  topo_edges, topo_nodes,
                                                  edge_nextedge);

                    StyledFeatureI sf =
                        createStyledFeatureFromFace(face_polys, last_face_id);
                    if (sf != null) {
                        sf.setID(String.valueOf(last_face_id));
                        featureSet.add(sf);
                        cnt++;
                        if ((cnt % YIELD_COUNT) == 0)
                            Thread.currentThread().yield();
                    }
                    face_polys.clear();
                    edge_nextedge.clear();
                    topo_nodes.clear();
                    topo_edges.clear();

                    // The cap is checked after the finished face, so the feature just added still
                    // counts.
                    if (maxFeaturesToBePrepared > 0 &&
                        cnt >= maxFeaturesToBePrepared)
                        break;
                }

                // Reorientation is allowed here, so the ring builder later checks
                // LoadedAndReoriented to orient each edge.
                geom = loadGeometry(rs, proj, true, vc, false);
                if (geom == null) {
                    continue;
                }

                int edge_id, start_node_id, end_node_id, next_edge_id,
                    prev_edge_id, left_face_id, right_face_id;
                edge_id = rs.getInt(2);
                start_node_id = rs.getInt(3);
                end_node_id = rs.getInt(4);
                next_edge_id = rs.getInt(5);
                prev_edge_id = rs.getInt(6);
                left_face_id = rs.getInt(7);
                right_face_id = rs.getInt(8);

                // A loop edge whose neighbours are itself or each other is a complete ring and
                // becomes a polygon directly. Example: edge 5 with start and end node 7 and next
                // edge -5 gives abs(-5) = 5, so its coordinates form one ring.
                if (start_node_id == end_node_id &&
                    (edge_id == Math.abs(next_edge_id) ||
                     edge_id == Math.abs(prev_edge_id) ||
                     Math.abs(next_edge_id) == Math.abs(prev_edge_id))) {
                    double[] coords = geom.getOrdinatesArray();
                    geom =
                            JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(coords, 2,
                                                                                 def.getSrid()));
                    face_polys.add(geom);
                } else {
                    // Other edges are recorded for chaining: the signed next edge and both end
                    // nodes. generateFacePolygonsFromEdges can then follow next links, or fall
                    // back to node adjacency.
                    edge_nextedge.put(String.valueOf(edge_id),
                                      new Integer(next_edge_id));

                    TopoEdge tp_edge = new TopoEdge(edge_id, face_id);
                    tp_edge.setNodes(start_node_id, end_node_id);
                    tp_edge.setFaces(left_face_id, right_face_id);
                    tp_edge.setGeometry(geom);
                    topo_edges.put(String.valueOf(edge_id), tp_edge);
                    TopoNode nd_start;
                    nd_start =
                            (TopoNode)topo_nodes.get(String.valueOf(start_node_id));
                    if (nd_start == null) {
                        nd_start = new TopoNode(start_node_id);
                        topo_nodes.put(String.valueOf(start_node_id),
                                       nd_start);
                    }
                    nd_start.addEdge(edge_id);
                    TopoNode nd_end;
                    nd_end = (TopoNode)topo_nodes.get(String.valueOf(end_node_id));
                    if (nd_end == null) {
                        nd_end = new TopoNode(end_node_id);
                        topo_nodes.put(String.valueOf(end_node_id), nd_end);
                    }
                    nd_end.addEdge(edge_id);
                }
                last_face_id = face_id;

            }

            // Flushes the last face still held in the scratch tables. When no row was read, the
            // tables are empty and no feature results.
            if (maxFeaturesToBePrepared <= 0 ||
                cnt < maxFeaturesToBePrepared) {
                generateFacePolygonsFromEdges(last_face_id, face_polys,
                                              topo_edges, topo_nodes,
                                              edge_nextedge);

                StyledFeatureI sf =
                    createStyledFeatureFromFace(face_polys, last_face_id);
                if (sf != null) {
                    sf.setID(String.valueOf(last_face_id));
                    featureSet.add(sf);
                    cnt++;
                    if ((cnt % YIELD_COUNT) == 0)
                        Thread.currentThread().yield();
                }
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        // t2 - t1 is the SQL execution time and t3 - t2 the loading time. TopThemeQueries records
        // the whole span with the query text and the number of features this call added.
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), faceq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;
    }

    /**
     * Loads debug edges: one feature per row, styled with the edge style and labelled with the
     * edge id when an edge label style is set. When an edge marker style is set, a second point
     * feature is added at the point Util.getLinePoint gives for 0.5. It is oriented along the
     * segment Util.getLineSegment gives for the same value.
     */
    private int processEdgeQuery(Connection conn, boolean transformSRid,
                                 double xl, double yl, double xh, double yh,
                                 ArrayList featureSet, Proj proj,
                                 boolean isGeodetic, int numfeat,
                                 VisContext vc) throws DataException {

        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        String edgeq =
            rewriteEdgeQuery(transformSRid, xl, yl, xh, yh, isGeodetic);
        log.finest("Edge query [" + def.name + "]:\n" + edgeq);

        try {

            stmt = conn.prepareStatement(edgeq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Edge query executed [" + def.name + "]: " + (t2 - t1) +
                     " ms");

            // rs.next() runs before the cap test, and one row can add two features, so the count
            // is only compared with the cap between rows.
            while (rs.next() &&
                   (maxFeaturesToBePrepared <= 0 ||
                    cnt < maxFeaturesToBePrepared)) {
                StyledFeatureI sf;
                JSDOGeometry geom = loadGeometry(rs, proj, true, vc, false);
                if (geom == null) {
                    continue;
                }

                // The edge id in column 2 becomes the feature id and, when labels are styled, its
                // label text.
                int geom_id = rs.getInt(2);
                sf = getNewStyledFeatureInstance();
                sf.setID(String.valueOf(geom_id));
                sf.setGeometry(geom);
                sf.setFeatureStyleName(def.getEdgeStyle());
                sf.setDataSource(def.getDataSourceName());
                if (def.getEdgeLabelStyle() != null) {
                    sf.setLabel(String.valueOf(geom_id));
                    sf.setLabelStyleName(def.getEdgeLabelStyle());
                }
                featureSet.add(sf);
                cnt++;

                if ((cnt % YIELD_COUNT) == 0)
                    Thread.currentThread().yield();

                if (def.getEdgeMarkerStyle() != null) {
                    double[] coords = geom.getOrdinatesArray();
                    Point2D pt = Util.getLinePoint(coords, 0.5);
                    if (pt != null) {
                        double[] newPt = new double[2];
                        newPt[0] = pt.getX();
                        newPt[1] = pt.getY();

                        double[] segpoints = Util.getLineSegment(coords, 0.5);
                        double dx = 0, dy = 0;
                        // dx and dy are the segment's end minus its start. Example: a segment from
                        // (0,0) to (3,4) gives the orientation vector (3,4,0).
                        dx = segpoints[2] - segpoints[0];
                        dy = segpoints[3] - segpoints[1];
                        JSDOGeometry ptgeom =
                            JSDOGeometry.recast(JSDOGeometry.createPoint(newPt, 2,
                                                                         def.getSrid()));
                        StyledFeatureI sfpt =
                            getNewStyledFeatureInstance();
                        sfpt.setGeometry(ptgeom);
                        sfpt.setDataSource(def.getDataSourceName());
                        sfpt.setFeatureStyleName(def.getEdgeMarkerStyle());
                        sfpt.setMarkerStyleSize(def.getEdgeMarkerSize());
                        sfpt.setMarkerStyleOrientation(dx, dy, 0.0);
                        featureSet.add(sfpt);
                        cnt++;
                        if ((cnt % YIELD_COUNT) == 0)
                            Thread.currentThread().yield();
                    }
                }
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), edgeq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;

    }

    /**
     * Loads debug nodes: one point feature per row, styled with the node style and labelled with
     * the node id when a node label style is set. Reorientation is not requested, since points
     * have no direction.
     */
    private int processNodeQuery(Connection conn, boolean transformSRid,
                                 double xl, double yl, double xh, double yh,
                                 ArrayList featureSet, Proj proj,
                                 boolean isGeodetic, int numfeat,
                                 VisContext vc) throws DataException {
        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        String nodeq =
            rewriteNodeQuery(transformSRid, xl, yl, xh, yh, isGeodetic);

        log.finest("Node query [" + def.name + "]:\n" + nodeq);

        try {
            stmt = conn.prepareStatement(nodeq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Face query executed [" + def.name + "]: " + (t2 - t1) +
                     " ms");

            while (rs.next() &&
                   (maxFeaturesToBePrepared <= 0 ||
                    cnt < maxFeaturesToBePrepared)) {
                StyledFeatureI sf;
                JSDOGeometry geom = loadGeometry(rs, proj, false, vc, false);
                if (geom == null) {
                    continue;
                }

                // The node id in column 2 becomes the feature id and, optionally, its label.
                int geom_id = rs.getInt(2);
                sf = getNewStyledFeatureInstance();
                sf.setID(String.valueOf(geom_id));
                sf.setGeometry(geom);
                sf.setFeatureStyleName(def.getNodeStyle());
                sf.setDataSource(def.getDataSourceName());
                if (def.getNodeLabelStyle() != null) {
                    sf.setLabel(String.valueOf(geom_id));
                    sf.setLabelStyleName(def.getNodeLabelStyle());
                }
                featureSet.add(sf);
                cnt++;

                if ((cnt % YIELD_COUNT) == 0)
                    Thread.currentThread().yield();
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), nodeq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;

    }

    /**
     * Loads a POLYGON topology layer from the joined face query. Rows arrive sorted by feature id
     * and face id. Each face collects its chainable edges, single-edge rings and offset rings in a
     * TopoFace, and finished faces are added to the current TopoFeature. When the feature id
     * changes, the feature's polygons become styled features with the theme's render and label
     * styles. Returns the updated count, unchanged when the result lacks the TopoGeometry column.
     */
    private int processTopologyFaceQuery(Connection conn,
                                         boolean transformSRid, double xl,
                                         double yl, double xh, double yh,
                                         ArrayList featureSet, Proj proj,
                                         boolean isGeodetic, int numfeat,
                                         VisContext vc) throws DataException {
        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        String topoColumn = def.getTopoGeometryColumn();
        // When a topo view column is defined, that is the column the result must contain.
        if (def.getTopoView() != null && def.getTopoViewColumn() != null)
            topoColumn = def.getTopoViewColumn();
        String labelColumn = def.getLabelColumn();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        // The index table name is looked up through the connection before the SQL is built.
        String indexTable = def.getIndexTableName(conn);
        String faceq =
            rewriteTopologyFaceQuery(transformSRid, xl, yl, xh, yh, isGeodetic, indexTable);
        if (faceq == null) {
            log.warning("Topology face query is null.");
            return cnt;
        }

        log.finest("Topology Face query [" + def.name + "]:\n" + faceq);

        try {
            stmt = conn.prepareStatement(faceq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Topology Face query executed [" + def.name + "]: " +
                     (t2 - t1) + " ms");

            ResultSetMetaData meta = rs.getMetaData();
            boolean hasAttributes = false;
            int geomCol = 0, labelCol = 0;
            int totalColCount = meta.getColumnCount();
            int[] colIdx = null;
            Field[] infoColumns = null;
            infoColumns = def.getIdentifiableColumns();
            if (infoColumns != null)
                colIdx = new int[infoColumns.length];
            int k = 0;
            // Finds, by case-insensitive column name, the TopoGeometry column and the label
            // column; their 1-based positions drive label reading and attribute extraction.
            for (int i = 0; i < totalColCount; i++) {
                // check info columns
                if (infoColumns != null)
                    for (int c = 0; c < infoColumns.length; c++)
                        if (meta.getColumnName(i + 1).equalsIgnoreCase(infoColumns[c].getName())) {
                            colIdx[c] = i + 1;
                            break;
                        }
                if (topoColumn != null && topoColumn.length() > 0 &&
                    !topoColumn.equals("null") &&
                    (meta.getColumnName(i + 1)).equalsIgnoreCase(topoColumn)) {
                    geomCol = i + 1;
                    log.finest("Found  Topo Column=" + topoColumn +
                               " at column " + geomCol);
                }
                if (def.getLabelColumn() != null &&
                    meta.getColumnName(i + 1).equalsIgnoreCase(def.getLabelColumn())) {
                    labelCol = i + 1;
                    log.finest("Found Label Column=" +
                               def.getLabelColumn() + " at column " +
                               labelCol);
                }
            }

            // verify if renderable colIdx have been defined
            if (colIdx != null) {
                for (int c = 0; c < colIdx.length; c++)
                    if (colIdx[c] > 0) {
                        if (labelCol == colIdx[c])
                            colIdx[c] = -1; // skip it
                        else {
                            if (geomCol > 0 && colIdx[c] > geomCol)
                                colIdx[c]--;
                            if (labelCol > 0 && colIdx[c] > labelCol)
                                colIdx[c]--;
                            colIdx[c]--;
                        }
                    }
            }
            // Without the TopoGeometry column the rows cannot be tied to features. The method logs
            // and returns, and the finally block still closes the result set and statement.
            if (geomCol == 0) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01045") + " [" +
                           def.getName() + "].");
                return cnt;
            }

            // Attributes are gathered only when the row is wider than 16 columns, or wider than 15
            // when no label column was found.
            if (totalColCount > 16 ||
                (labelCol == 0 && totalColCount > 15))
                hasAttributes = true;

            int last_face_id = 0, face_id = 0;
            long feat_id = 0, last_feat_id = 0;
            String feat_label = null;
            Vector attrs = null;
            TopoFace face = null;
            TopoFeature topofeat = null;

            while (true) {
                if (!rs.next())
                    break;

                int edge_id;
                int start_node_id, end_node_id;
                int next_edge_id, prev_edge_id;
                int left_face_id, right_face_id;

                // face_id is column 11 and the feature's tg_id is column 14 in the non-predefined
                // face layout.
                face_id = rs.getInt(11);
                feat_id = rs.getLong(14);

                // A new face id closes the previous face. It is added to the current feature
                // before the feature check below, so a face that ends together with its feature is
                // still counted in that feature.
                if (face_id != last_face_id && last_face_id != 0) {
                    topofeat.addFace(face);
                    // The new face starts with the current row's face id.
                    face = new TopoFace(face_id);
                } else {
                    if (face == null)
                        face = new TopoFace(face_id);
                }

                // A new feature id closes the previous feature: its polygons become styled
                // features, the cap is checked, and fresh state starts for the new id.
                if (feat_id != last_feat_id && last_feat_id != 0) {
                    // create Styled Feature objects for the current feature
                    Vector geometries = topofeat.getFeaturePolygons();
                    cnt =
                            createStyledFeatures(geometries, def.getRenderStyle(), feat_label,
                                                 def.getLabelStyle(), attrs,
                                                 featureSet, cnt);

                    if (maxFeaturesToBePrepared > 0 &&
                        cnt >= maxFeaturesToBePrepared) {
                        // Clearing topofeat stops the flush after the loop from emitting this
                        // feature a second time.
                        topofeat = null;
                        break;
                    }
                    // The next feature is created at once with the current row's id, as type 3 for
                    // polygons.
                    topofeat = new TopoFeature(feat_id, 3);
                    attrs = null;
                    feat_label = null;
                } else {
                    if ((topofeat == null))
                        topofeat = new TopoFeature(feat_id, 3);
                }

                JSDOGeometry geom =
                    loadGeometry(rs, proj, true, vc, false);
                if (geom == null) {
                    continue;
                }

                edge_id = rs.getInt(2);
                start_node_id = rs.getInt(3);
                end_node_id = rs.getInt(4);
                next_edge_id = rs.getInt(5);
                prev_edge_id = rs.getInt(6);
                left_face_id = rs.getInt(7);
                right_face_id = rs.getInt(8);
                // Label and attributes come from the first row of the feature that has a geometry;
                // later rows do not change them.
                if (labelCol > 0 && feat_label == null)
                    feat_label = rs.getString(labelCol);
                if (hasAttributes && attrs == null)
                    attrs =
                            getAttributes(meta, rs, geomCol, labelCol, totalColCount);

                // Three cases. A loop edge whose neighbours are itself or each other is a whole
                // ring (face polygon). A loop edge whose id, next and previous ids are all
                // distinct is kept as an offset ring. Any other edge is stored with its next edge
                // for chaining.
                if (start_node_id == end_node_id &&
                    (edge_id == Math.abs(next_edge_id) ||
                     edge_id == Math.abs(prev_edge_id) ||
                     Math.abs(next_edge_id) == Math.abs(prev_edge_id))) {

                    double[] coords = geom.getOrdinatesArray();
                    geom =
                            JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(coords, 2,
                                                                                 def.getSrid()));
                    face.addFacePolygon(edge_id, prev_edge_id, next_edge_id,
                                        geom);

                } else if (start_node_id == end_node_id &&
                           (edge_id != Math.abs(next_edge_id) &&
                            edge_id != Math.abs(prev_edge_id) &&
                            Math.abs(next_edge_id) != Math.abs(prev_edge_id))) {

                    double[] coords = geom.getOrdinatesArray();
                    geom =
                            JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(coords, 2,
                                                                                 def.getSrid()));
                    face.addFaceOffsetPolygon(edge_id, prev_edge_id,
                                              next_edge_id, geom);

                } else {
                    face.addEdge(edge_id, start_node_id, end_node_id,
                                 left_face_id, right_face_id, geom);
                    face.addNextEdge(edge_id, next_edge_id);

                }
                last_face_id = face_id;
                last_feat_id = feat_id;
            }

            // The last feature is flushed here, unless the cap already ended the loop.
            if (topofeat != null) {
                topofeat.addFace(face);
                Vector geometries = topofeat.getFeaturePolygons();
                cnt =
                        createStyledFeatures(geometries, def.getRenderStyle(), feat_label,
                                             def.getLabelStyle(), attrs,
                                             featureSet, cnt);

            }

        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), faceq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;
    }

    /**
     * Loads a LINE topology layer. Rows arrive sorted by feature id, and each feature's edges and
     * their end nodes go into a TopoFeature of type 2. When the id changes, getFeatureLines merges
     * connected edges into lines that become styled features.
     */
    private int processTopologyEdgeQuery(Connection conn,
                                         boolean transformSRid, double xl,
                                         double yl, double xh, double yh,
                                         ArrayList featureSet, Proj proj,
                                         boolean isGeodetic, int numfeat,
                                         VisContext vc) throws DataException {
        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String topoColumn = def.getTopoGeometryColumn();
        if (def.getTopoView() != null && def.getTopoViewColumn() != null)
            topoColumn = def.getTopoViewColumn();
        String labelColumn = def.getLabelColumn();
        String topoq = null;

        String indexTable = def.getIndexTableName(conn);
        topoq =
                rewriteTopologyEdgeQuery(conn, transformSRid, xl, yl, xh, yh, isGeodetic,
                                         indexTable);
        if (topoq == null) {
            log.warning("Topology Edge query is null.");
            return cnt;
        }

        log.finest("Topology Edge query [" + def.name + "]:\n" + topoq);

        try {
            stmt = conn.prepareStatement(topoq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Topology Edge query executed [" + def.name + "]: " +
                     (t2 - t1) + " ms");

            ResultSetMetaData meta = rs.getMetaData();
            boolean hasAttributes = false;
            int geomCol = 0, labelCol = 0;
            int totalColCount = meta.getColumnCount();
            int[] colIdx = null;
            Field[] infoColumns = null;
            infoColumns = def.getIdentifiableColumns();
            if (infoColumns != null)
                colIdx = new int[infoColumns.length];
            int k = 0;
            for (int i = 0; i < totalColCount; i++) {
                // check info columns
                if (infoColumns != null)
                    for (int c = 0; c < infoColumns.length; c++)
                        if (meta.getColumnName(i + 1).equalsIgnoreCase(infoColumns[c].getName())) {
                            colIdx[c] = i + 1;
                            break;
                        }
                if (topoColumn != null && topoColumn.length() > 0 && !topoColumn.equals("null") &&
                    (meta.getColumnName(i + 1)).equalsIgnoreCase(topoColumn)) {
                    geomCol = i + 1;
                    log.finest("Found  Topo Column=" + topoColumn);
                }
                if (def.getLabelColumn() != null &&
                    meta.getColumnName(i + 1).equalsIgnoreCase(def.getLabelColumn()))
                    labelCol = i + 1;

            }

            // verify if renderable colIdx have been defined
            if (colIdx != null) {
                for (int c = 0; c < colIdx.length; c++)
                    if (colIdx[c] > 0) {
                        if (labelCol == colIdx[c])
                            colIdx[c] = -1; // skip it
                        else {

                            if (geomCol > 0 && colIdx[c] > geomCol)
                                colIdx[c]--;
                            if (labelCol > 0 && colIdx[c] > labelCol)
                                colIdx[c]--;
                            colIdx[c]--;

                        }
                    }
            }
            if (geomCol == 0) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01045") + " [" +
                           def.getName() + "].");
                return cnt;
            }

            // Attributes are gathered when the row is wider than 8 columns, or wider than 7 when
            // no label column was found.
            if (totalColCount > 8 || (labelCol == 0 && totalColCount > 7))
                hasAttributes = true;

            long last_feat_id = 0;
            String feat_label = null;
            Vector attrs = null;
            TopoFeature topofeat = null;

            while (rs.next()) {
                int edge_id;
                // take start and end of node if isn't in node_hashtable then do a new node
                int start_node, end_node;
                long feat_id;
                edge_id = rs.getInt(2);
                start_node = rs.getInt(3);
                end_node = rs.getInt(4);
                // The feature's tg_id is column 6 of the non-predefined edge layout.
                feat_id = rs.getLong(6);

                // The flush needs a feature built so far; a feature whose rows all had null
                // geometry never creates one and yields nothing.
                if (last_feat_id != 0 && feat_id != last_feat_id && topofeat != null) {
                    // create Styled Feature objects for the current feature
                    Vector geometries = topofeat.getFeatureLines();
                    cnt =
                            createStyledFeatures(geometries, def.getRenderStyle(), feat_label,
                                                 def.getLabelStyle(), attrs,
                                                 featureSet, cnt);
                    if (maxFeaturesToBePrepared > 0 &&
                        cnt >= maxFeaturesToBePrepared) {
                        topofeat = null;
                        break;
                    }
                    // topofeat is recreated lazily below, with the id of the first row of the next
                    // feature that has a geometry.
                    topofeat = null;
                    feat_label = null;
                    attrs = null;
                }

                JSDOGeometry geom =
                    loadGeometry(rs, proj, true, vc, false);
                if (geom == null)
                    continue;

                if (labelCol > 0 && feat_label == null)
                    feat_label = rs.getString(labelCol);
                if (hasAttributes && attrs == null)
                    attrs =
                            getAttributes(meta, rs, geomCol, labelCol, totalColCount);

                // The feature object is created on the first row with a geometry.
                if (topofeat == null)
                    topofeat = new TopoFeature(feat_id, 2);
                TopoEdge edge = new TopoEdge(edge_id);
                edge.setNodes(start_node, end_node);
                edge.setGeometry(geom);
                topofeat.addEdge(edge);
                TopoNode nd_start;
                // Nodes are looked up within the feature, so edges of one feature that meet at a
                // node share a single TopoNode.
                nd_start = topofeat.getNode(start_node);
                if (nd_start == null) {
                    nd_start = new TopoNode(start_node);
                    topofeat.addNode(nd_start);
                }
                nd_start.addEdge(edge_id);
                TopoNode nd_end;
                nd_end = topofeat.getNode(end_node);
                if (nd_end == null) {
                    nd_end = new TopoNode(end_node);
                    topofeat.addNode(nd_end);
                }
                // A loop edge is entered only once on its single node.
                if (start_node != end_node)
                    nd_end.addEdge(edge_id);
                last_feat_id = feat_id;
            }
            if (topofeat != null) {
                Vector geometries = topofeat.getFeatureLines();
                cnt =
                        createStyledFeatures(geometries, def.getRenderStyle(), feat_label,
                                             def.getLabelStyle(), attrs,
                                             featureSet, cnt);
            }

        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), topoq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;
    }


    /**
     * Loads a POINT topology layer: one styled feature per row. The style is the first rendering
     * rule's when rules exist, else the render style. The label comes from the label column, and
     * the attributes are split by fillAttributes. Column scanning matches the edge reader.
     */
    private int processTopologyNodeQuery(Connection conn,
                                         boolean transformSRid, double xl,
                                         double yl, double xh, double yh,
                                         ArrayList featureSet, Proj proj,
                                         boolean isGeodetic, int numfeat,
                                         VisContext vc) throws DataException {
        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String topoColumn = def.getTopoGeometryColumn();
        if (def.getTopoView() != null && def.getTopoViewColumn() != null)
            topoColumn = def.getTopoViewColumn();
        String labelColumn = def.getLabelColumn();
        String topoq = null;
        String indexTable = def.getIndexTableName(conn);
        topoq =
                rewriteTopologyPointQuery(conn, transformSRid, xl, yl, xh, yh, isGeodetic,
                                          indexTable);
        if (topoq == null) {
            log.warning("Topology point query is null.");
            return cnt;
        }

        log.finest("Topology point query [" + def.name + "]:\n" + topoq);

        try {
            stmt = conn.prepareStatement(topoq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Topology point query executed [" + def.name + "]: " +
                     (t2 - t1) + " ms");

            ResultSetMetaData meta = rs.getMetaData();
            boolean hasAttributes = false;
            int geomCol = 0, labelCol = 0;
            int totalColCount = meta.getColumnCount();
            int[] colIdx = null;
            Field[] infoColumns = null;
            infoColumns = def.getIdentifiableColumns();
            if (infoColumns != null)
                colIdx = new int[infoColumns.length];
            int k = 0;
            for (int i = 0; i < totalColCount; i++) {
                // check info columns
                if (infoColumns != null)
                    for (int c = 0; c < infoColumns.length; c++)
                        if (meta.getColumnName(i + 1).equalsIgnoreCase(infoColumns[c].getName())) {
                            colIdx[c] = i + 1;
                            break;
                        }
                if (topoColumn != null && topoColumn.length() > 0 &&
                    !topoColumn.equals("null") &&
                    (meta.getColumnName(i + 1)).equalsIgnoreCase(topoColumn)) {
                    geomCol = i + 1;
                    log.finest("Found  Topo Column=" + topoColumn);
                }
                if (def.getLabelColumn() != null &&
                    meta.getColumnName(i + 1).equalsIgnoreCase(def.getLabelColumn()))
                    labelCol = i + 1;
            }

            // verify if renderable colIdx have been defined
            if (colIdx != null) {
                for (int c = 0; c < colIdx.length; c++)
                    if (colIdx[c] > 0) {
                        if (labelCol == colIdx[c])
                            colIdx[c] = -1; // skip it
                        else {

                            if (geomCol > 0 && colIdx[c] > geomCol)
                                colIdx[c]--;
                            if (labelCol > 0 && colIdx[c] > labelCol)
                                colIdx[c]--;
                            colIdx[c]--;

                        }
                    }
            }
            if (geomCol == 0) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01045") + " [" +
                           def.getName() + "].");
                return cnt;
            }

            // Same width thresholds as the edge reader, since the point layout keeps the same
            // leading columns.
            if (totalColCount > 8 || (labelCol == 0 && totalColCount > 7))
                hasAttributes = true;

            // Each row adds one feature and is read only while the count is below the cap.
            while (rs.next() &&
                   (maxFeaturesToBePrepared <= 0 ||
                    cnt < maxFeaturesToBePrepared)) {
                StyledFeatureI sf;
                JSDOGeometry geom = loadGeometry(rs, proj, true, vc, false);
                if (geom == null) {
                    continue;
                }

                sf = getNewStyledFeatureInstance();
                sf.setGeometry(geom);
                // All rendering rules are attached to each feature; the first rule's style only
                // sets the default feature style.
                if (def.getRenderingRules() != null &&
                    def.getRenderingRules().length > 0)
                    sf.setFeatureStyleName(def.getRenderingRules()[0].getStyleName());
                else
                    sf.setFeatureStyleName(def.getRenderStyle());
                if (labelCol > 0)
                    sf.setLabel(rs.getString(labelCol));
                // The label style is set even when no label column exists.
                sf.setLabelStyleName(def.getLabelStyle());
                if (hasAttributes) {
                    Vector v =
                        getAttributes(meta, rs, geomCol, labelCol, totalColCount);
                    fillAttributes(sf, v);
                }
                sf.setDataSource(def.getDataSourceName());
                sf.setRenderingRules(def.getRenderingRules());
                featureSet.add(sf);
                cnt++;
                if ((cnt % YIELD_COUNT) == 0)
                    Thread.currentThread().yield();
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), topoq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;
    }

    /**
     * Predefined POLYGON reader. It uses the same grouping as processTopologyFaceQuery, but every
     * column sits one place right because of the key column. Geometries come through the cache,
     * and style, label and label style come from the user query's columns rather than from the
     * definition.
     */
    private int processPredefinedTopologyFaceQuery(Connection conn,
                                                   boolean transformSRid,
                                                   double xl, double yl,
                                                   double xh, double yh,
                                                   ArrayList featureSet,
                                                   Proj proj,
                                                   boolean isGeodetic,
                                                   int numfeat,
                                                   VisContext vc) throws DataException {

        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        String topoColumn = def.getTopoGeometryColumn();
        String labelColumn = def.getLabelColumn();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        String indexTable = def.getIndexTableName(conn);
        String faceq =
            rewriteTopologyFaceQuery(transformSRid, xl, yl, xh, yh, isGeodetic, indexTable);
        if (faceq == null) {
            log.warning("Predefined Topology face query is null.");
            return cnt;
        }
        log.finest("Predefined Topology Face query [" + def.name +
                   "]: \n" + faceq);
        try {
            String key = null;
            String cacheKey = null;
            String cacheGroupName = null;
            
            // Edge geometries for faces are cached in the edge cache group, or in the group named
            // for visSRID when transforming.
            cacheGroupName = def.getCacheEdgeGroup();
            if (transformSRid)
                cacheGroupName = def.getCacheEdgeGroupName(visSRID);
            stmt = conn.prepareStatement(faceq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Predefined Topology Face query executed [" +
                     def.name + "]: " + (t2 - t1) + " ms");

            ResultSetMetaData meta = rs.getMetaData();
            int colCnt = meta.getColumnCount();

            int last_face_id = 0, face_id = 0;
            long last_feat_id = 0, feat_id = 0;
            String feat_label = null, feat_label_style = null;
            String feat_style = null;
            Vector attrs = null;
            TopoFace face = null;
            TopoFeature topofeat = null;
            while (rs.next()) {
                JSDOGeometry geom = null;
                int edge_id;
                int start_node_id, end_node_id;
                int next_edge_id, prev_edge_id;
                int left_face_id, right_face_id;

                // face_id is column 12 and tg_id is column 15 in the keyed face layout.
                face_id = rs.getInt(12);
                feat_id = rs.getLong(15);

                if (face_id != last_face_id && last_face_id != 0) {
                    // add previous face processed 
                    topofeat.addFace(face);
                    // create new face
                    face = new TopoFace(face_id);
                } else {
                    if (face == null)
                        face = new TopoFace(face_id);
                }

                if (feat_id != last_feat_id && last_feat_id != 0) {
                    // create Styled Feature objects for the current feature
                    Vector geometries = topofeat.getFeaturePolygons();
                    cnt =
                            createStyledFeatures(geometries, feat_style, feat_label,
                                                 feat_label_style, attrs,
                                                 featureSet, cnt);

                    if (maxFeaturesToBePrepared > 0 &&
                        cnt >= maxFeaturesToBePrepared) {
                        topofeat = null;
                        break;
                    }

                    topofeat = new TopoFeature(feat_id, 3);
                    attrs = null;
                    feat_label = null;
                    feat_label_style = null;
                    feat_style = null;
                } else {
                    if ((topofeat == null))
                        topofeat = new TopoFeature(feat_id, 3);
                }

                // The key from column 1 is the cache key; with a transform, visSRID is appended so
                // transformed copies get their own entries. Example: key 42 and visSRID 100 give
                // the cache key 42100.
                key = rs.getString(1);
                cacheKey = key;
                if (transformSRid)
                    cacheKey += visSRID;
                geom =
                        loadPredefinedGeometry(rs, proj, cacheKey, cacheGroupName,
                                               true, vc, false);
                
                if (geom == null)
                    continue;

                edge_id = rs.getInt(3);
                start_node_id = rs.getInt(4);
                end_node_id = rs.getInt(5);
                next_edge_id = rs.getInt(6);
                prev_edge_id = rs.getInt(7);
                left_face_id = rs.getInt(8);
                right_face_id = rs.getInt(9);
                // The style comes from column 17 of the first row with a geometry. The label and
                // its style come from columns 18 and 19, taken only when column 20 is positive.
                if (feat_style == null)
                    feat_style = rs.getString(17);
                if (rs.getFloat(20) > 0 && feat_label == null) {
                    feat_label = rs.getString(18);
                    feat_label_style = rs.getString(19);

                }
                // Columns after 20 become attributes; getAttributes skips 1 to 19 and the column
                // 20 flag.
                if (colCnt > 20 && attrs == null)
                    attrs =
                            getAttributes(meta, rs, 19, 20, colCnt);

                if (start_node_id == end_node_id &&
                    (edge_id == Math.abs(next_edge_id) ||
                     edge_id == Math.abs(prev_edge_id) ||
                     Math.abs(next_edge_id) == Math.abs(prev_edge_id))) {
                    double[] coords = geom.getOrdinatesArray();
                    geom =
                            JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(coords, 2,
                                                                                 def.getSrid()));
                    face.addFacePolygon(edge_id, prev_edge_id, next_edge_id,
                                        geom);

                } else if (start_node_id == end_node_id &&
                           (edge_id != Math.abs(next_edge_id) &&
                            edge_id != Math.abs(prev_edge_id) &&
                            Math.abs(next_edge_id) != Math.abs(prev_edge_id))) {
                    double[] coords = geom.getOrdinatesArray();
                    geom =
                            JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(coords, 2,
                                                                                 def.getSrid()));
                    face.addFaceOffsetPolygon(edge_id, prev_edge_id,
                                              next_edge_id, geom);
                } else {
                    face.addEdge(edge_id, start_node_id, end_node_id,
                                 left_face_id, right_face_id, geom);
                    face.addNextEdge(edge_id, next_edge_id);

                }
                last_face_id = face_id;
                last_feat_id = feat_id;
            }
            // verify get last feature
            if (topofeat != null) {
                // Flushes the last feature, adding its still-open face first.
                topofeat.addFace(face);

                Vector geometries = topofeat.getFeaturePolygons();
                cnt =
                        createStyledFeatures(geometries, feat_style, feat_label,
                                             feat_label_style, attrs,
                                             featureSet, cnt);
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), faceq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;
    }

    private void printResultsetColumns(ResultSet rs) {
        if (rs == null)
            return;
        try {
            System.out.println("Result set columns:");
            ResultSetMetaData rsmeta = rs.getMetaData();
            int colCnt = rsmeta.getColumnCount();
            for (int i = 1; i <= colCnt; i++) {
                String colname = rsmeta.getColumnName(i);
                System.out.println("" + i + " : " + colname);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Predefined LINE reader. It chains edges like processTopologyEdgeQuery, using the keyed edge
     * layout and cached geometries. Style, label and label style are taken from the user columns.
     */
    private int processPredefinedTopologyEdgeQuery(Connection conn,
                                                   boolean transformSRid,
                                                   double xl, double yl,
                                                   double xh, double yh,
                                                   ArrayList featureSet,
                                                   Proj proj,
                                                   boolean isGeodetic,
                                                   int numfeat,
                                                   VisContext vc) throws DataException {
        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String topoColumn = def.getTopoGeometryColumn();
        String labelColumn = def.getLabelColumn();
        String topoq = null;
        String indexTable = def.getIndexTableName(conn);
        topoq =
                rewriteTopologyEdgeQuery(conn, transformSRid, xl, yl, xh, yh, isGeodetic,
                                         indexTable);
        if (topoq == null) {
            log.warning("Predefine Topology Edge query is null.");
            return cnt;
        }

        log.finest("Predefined Topology Edge query [" + def.name +
                   "]:\n" + topoq);

        try {
            String key = null;
            String cacheKey = null;
            String cacheGroupName = null;
            cacheGroupName = def.getCacheEdgeGroup();
            if (transformSRid)
                cacheGroupName = def.getCacheEdgeGroupName(visSRID);
            stmt = conn.prepareStatement(topoq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Predefined Topology Edge query executed [" +
                     def.name + "]: " + (t2 - t1) + " ms");
            ResultSetMetaData meta = rs.getMetaData();
            int colCnt = meta.getColumnCount();

            long last_feat_id = 0, feat_id = 0;
            String feat_label = null, feat_label_style = null;
            String feat_style = null;
            Vector attrs = null;

            TopoFeature topofeat = null;
            while (rs.next()) {
                JSDOGeometry geom = null;
                int edge_id;
                // take start and end of node if isn't in node_hashtable then do a new node
                int start_node, end_node;

                // tg_id is column 7 in the keyed edge layout.
                feat_id = rs.getLong(7);

                if (feat_id != last_feat_id && last_feat_id != 0 && topofeat != null) {
                    // create Styled Feature objects for the current feature
                    Vector geometries = topofeat.getFeatureLines();
                    cnt =
                            createStyledFeatures(geometries, feat_style, feat_label,
                                                 feat_label_style, attrs,
                                                 featureSet, cnt);

                    if (maxFeaturesToBePrepared > 0 &&
                        cnt >= maxFeaturesToBePrepared) {
                        topofeat = null;
                        break;
                    }

                    topofeat = null;
                    attrs = null;
                    feat_label = null;
                    feat_label_style = null;
                    feat_style = null;
                }

                // Cache key from the mv_key column, suffixed with visSRID when transforming.
                key = rs.getString(1);
                cacheKey = key;
                if (transformSRid)
                    cacheKey += visSRID;
                geom =
                        loadPredefinedGeometry(rs, proj, cacheKey, cacheGroupName,
                                               true, vc, false);
                if (geom == null)
                    continue;
                // The style is column 9; the label and label style are columns 10 and 11, used
                // only when the column 12 value is positive.
                if (feat_style == null)
                    feat_style = rs.getString(9);
                if (rs.getFloat(12) > 0 && feat_label == null) {
                    feat_label = rs.getString(10);
                    feat_label_style = rs.getString(11);

                }
                // Columns 13 onward become attributes, read once per feature.
                if (colCnt > 12 && attrs == null)
                    attrs =
                            getAttributes(meta, rs, 11, 12, colCnt);

                // The edge id and nodes are read after the geometry, so a row without geometry
                // contributes nothing.
                edge_id = rs.getInt(3);
                start_node = rs.getInt(4);
                end_node = rs.getInt(5);

                if (topofeat == null)
                    topofeat = new TopoFeature(feat_id, 2);
                TopoEdge edge = new TopoEdge(edge_id);
                edge.setNodes(start_node, end_node);
                edge.setGeometry(geom);
                topofeat.addEdge(edge);
                TopoNode nd_start;
                // As in the non-predefined reader, shared nodes are found in the feature so
                // connected edges can later be joined.
                nd_start = topofeat.getNode(start_node);
                if (nd_start == null) {
                    nd_start = new TopoNode(start_node);
                    topofeat.addNode(nd_start);
                }
                nd_start.addEdge(edge_id);
                TopoNode nd_end;
                nd_end = topofeat.getNode(end_node);
                if (nd_end == null) {
                    nd_end = new TopoNode(end_node);
                    topofeat.addNode(nd_end);
                }
                if (start_node != end_node)
                    nd_end.addEdge(edge_id);
                last_feat_id = feat_id;
            }
            if (topofeat != null) {
                Vector geometries = topofeat.getFeatureLines();
                cnt =
                        createStyledFeatures(geometries, feat_style, feat_label,
                                             feat_label_style, attrs,
                                             featureSet, cnt);
            }

        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), topoq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;
    }

    /**
     * Predefined POINT reader: one feature per row with cached geometry. The style comes from the
     * first rendering rule or from column 9, and the label from columns 10 and 11 when column 12
     * is positive. Columns 13 onward are split into attributes.
     */
    private int processPredefinedTopologyNodeQuery(Connection conn,
                                                   boolean transformSRid,
                                                   double xl, double yl,
                                                   double xh, double yh,
                                                   ArrayList featureSet,
                                                   Proj proj,
                                                   boolean isGeodetic,
                                                   int numfeat,
                                                   VisContext vc) throws DataException {
        int cnt = numfeat;
        long t1 = 0, t2 = 0;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String topoColumn = def.getTopoGeometryColumn();
        String labelColumn = def.getLabelColumn();
        String topoq = null;
        String indexTable = def.getIndexTableName(conn);
        topoq =
                rewriteTopologyPointQuery(conn, transformSRid, xl, yl, xh, yh, isGeodetic,
                                          indexTable);
        if (topoq == null) {
            log.warning("Predefined Topology Point query is null.");
            return cnt;
        }
        log.finest("Predefined Topology Point query [" + def.name +
                   "]:\n" + topoq);

        try {
            String key = null;
            String cacheKey = null;
            String cacheGroupName = null;
            // Points use the node cache group, or the one named for visSRID when transforming.
            cacheGroupName = def.getCacheNodeGroup();
            if (transformSRid)
                cacheGroupName = def.getCacheNodeGroupName(visSRID);
            stmt = conn.prepareStatement(topoq);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t1 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t2 = System.currentTimeMillis();
            log.info("Predefined Topology Point query executed [" +
                     def.name + "]: " + (t2 - t1) + " ms");

            ResultSetMetaData meta = rs.getMetaData();
            int colCnt = meta.getColumnCount();

            while (rs.next() &&
                   (maxFeaturesToBePrepared <= 0 ||
                    cnt < maxFeaturesToBePrepared)) {
                StyledFeatureI sf;
                JSDOGeometry geom = null;
                key = rs.getString(1);
                cacheKey = key;
                if (transformSRid)
                    cacheKey += visSRID;
                geom =
                        loadPredefinedGeometry(rs, proj, cacheKey, cacheGroupName,
                                               true, vc, false);
                if (geom == null)
                    continue;

                sf = getNewStyledFeatureInstance();
                sf.setGeometry(geom);
                if (def.getRenderingRules() != null &&
                    def.getRenderingRules().length > 0)
                    sf.setFeatureStyleName(def.getRenderingRules()[0].getStyleName());
                else
                    sf.setFeatureStyleName(rs.getString(9));

                // Label text and label style are applied only when the column 12 value is
                // positive.
                if (rs.getFloat(12) > 0) {
                    sf.setLabel(rs.getString(10));
                    sf.setLabelStyleName(rs.getString(11));
                }

                // loadAttributeData reads columns 13 onward straight from the row for this one
                // feature.
                if (colCnt > 12)
                    loadAttributeData(rs, sf, colCnt, meta, 12);

                sf.setDataSource(def.getDataSourceName());
                sf.setRenderingRules(def.getRenderingRules());
                featureSet.add(sf);
                cnt++;
                if ((cnt % YIELD_COUNT) == 0)
                    Thread.currentThread().yield();
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
            throw new DataException(e);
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
        long t3 = System.currentTimeMillis();
        log.info("[ " + def.name + " ] sql exec time: " + (t2 - t1) +
                 "ms, loading time for " + (cnt - numfeat) + " features: " +
                 (t3 - t2) + "ms.");
        TopThemeQueries.add(t3 - t1, getTheme().getName(),
                            getTheme().getDataSourceName(), topoq,
                            "features loaded = " + (cnt - numfeat));
        return cnt;
    }


    /**
     * Makes one styled feature per geometry of a topology feature; they all share the same style,
     * label, label style, rendering rules and attribute values. Returns the count increased by the
     * number of geometries, or unchanged for null or empty input.
     */
    private int createStyledFeatures(Vector geometries, String feat_style,
                                     String feat_label,
                                     String feat_label_style, Vector attrs,
                                     ArrayList featureSet,
                                     int numfeat) throws Exception {
        int cnt = numfeat;

        if (geometries == null || geometries.size() <= 0)
            return cnt;
        for (int m = 0; m < geometries.size(); m++) {
            JSDOGeometry geo = (JSDOGeometry)geometries.get(m);
            StyledFeatureI sf = getNewStyledFeatureInstance();
            sf.setGeometry(geo);
            if (feat_label != null) {
                sf.setLabel(feat_label);
                sf.setLabelStyleName(feat_label_style);
            }
            // Store Queried Columns as Attributes
            if (attrs != null){
                try{
                    // A copy of attrs is passed because fillAttributes removes matched fields, and
                    // the same list serves every geometry.
                    fillAttributes(sf, new Vector(attrs));
                }catch(Exception e){
                    // Any failure is rethrown with only its message; the process methods then wrap
                    // it into DataException.
                    throw new Exception(e.getMessage());
                }
                   }
            sf.setFeatureStyleName(feat_style);
            sf.setDataSource(def.getDataSourceName());
            sf.setRenderingRules(def.getRenderingRules());
            featureSet.add(sf);
            cnt++;
            if ((cnt % YIELD_COUNT) == 0)
                Thread.currentThread().yield();
        }
        return cnt;
    }

    /**
     * Builds the debug face feature from its rings, styled with the face style and labelled with
     * the face id when a face label style is set. Returns null when the rings give no geometry.
     */
    private StyledFeatureI createStyledFeatureFromFace(Vector face_polys,
                                                  int face_id) {
        StyledFeatureI sf = null;
        JSDOGeometry geom = getFaceGeometry(face_polys);
        if (geom != null) {
            sf = getNewStyledFeatureInstance();
            sf.setGeometry(geom);
            sf.setFeatureStyleName(def.getFaceStyle());
            sf.setDataSource(def.getDataSourceName());
            if (def.getFaceLabelStyle() != null) {
                sf.setLabel(String.valueOf(face_id));
                sf.setLabelStyleName(def.getFaceLabelStyle());
            }
        }
        return sf;
    }

    /**
     * Combines face rings into one polygon; a single ring is used as it is. With several, the ring
     * with the largest MBR area becomes the exterior and is made counter-clockwise. Every other
     * ring becomes an interior ring and is made clockwise. Returns null when there are no rings.
     */
    private JSDOGeometry getFaceGeometry(Vector face_polys) {
        JSDOGeometry geo;
        JSDOGeometry geom = null;
        // Null or empty input gives null, which createStyledFeatureFromFace turns into no feature.
        if (face_polys == null || face_polys.size() <= 0)
            return geom;
        double[][] facecoords = new double[face_polys.size()][];

        if (face_polys.size() == 1) {
            geo = (JSDOGeometry)face_polys.get(0);
            facecoords[0] = geo.getOrdinatesArray();

        } else {
            // get the exterior
            double maxarea = 0, area = 0;
            int exterior = -1;
            for (int k = 0; k < face_polys.size(); k++) {
                geo = (JSDOGeometry)face_polys.get(k);
                double[] mbr = geo.getMBR();
                // Rings are compared by MBR area, (maxx - minx) * (maxy - miny), not by their true
                // area.
                area = (mbr[2] - mbr[0]) * (mbr[3] - mbr[1]);
                if (area > maxarea) {
                    exterior = k;
                    maxarea = area;
                }
            }
            // simple polygon with inner rings
            geo = (JSDOGeometry)face_polys.get(exterior);
            facecoords[0] = geo.getOrdinatesArray();
            // The reversal swaps each point with its mirror from the end, stepping one point at a
            // time. Example: 5 points in 10 ordinates gives (10 - 2) / 2 = 4, so i = 0 and 2 swap
            // points 0 and 4 and points 1 and 3, leaving point 2 in the middle.
            if (isClockwise(facecoords[0])) {
                int size = facecoords[0].length;
                for (int i = 0; i < (size - 2) / 2; i += 2) {
                    double temp_x = facecoords[0][i];
                    double temp_y = facecoords[0][i + 1];
                    facecoords[0][i] = facecoords[0][size - 2 - i];
                    facecoords[0][i + 1] = facecoords[0][size - 1 - i];
                    facecoords[0][size - 2 - i] = temp_x;
                    facecoords[0][size - 1 - i] = temp_y;
                }
            }
            int pos = 1;
            for (int k = 0; k < face_polys.size(); k++)
                if (k != exterior) {
                    geo = (JSDOGeometry)face_polys.get(k);
                    facecoords[pos] = geo.getOrdinatesArray();
                    // Interior rings get the opposite orientation to the exterior.
                    if (!isClockwise(facecoords[pos])) {

                        int size = facecoords[pos].length;
                        for (int i = 0; i < (size - 2) / 2; i += 2) {
                            double temp_x = facecoords[pos][i];
                            double temp_y = facecoords[pos][i + 1];
                            facecoords[pos][i] = facecoords[pos][size - 2 - i];
                            facecoords[pos][i + 1] = facecoords[pos][size - 1 - i];
                            facecoords[pos][size - 2 - i] = temp_x;
                            facecoords[pos][size - 1 - i] = temp_y;
                        }
                    }
                    pos++;
                }

        }
        // The rings are passed exterior first, with 2 ordinates per point, in the theme SRID.
        if (facecoords != null)
            geom =
                    JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(facecoords, 2,
                                                                         def.getSrid()));
        return geom;
    }

    /**
     * Returns the only ring, or the ring with the largest MBR area unchanged, or null when there
     * are none. The feature builder uses this for hierarchical layers, where only that ring of
     * each group is drawn.
     */
    private JSDOGeometry getFaceExteriorGeometry(Vector face_polys) {
        JSDOGeometry geo;
        JSDOGeometry geom = null;
        int exterior = -1;
        if (face_polys == null || face_polys.size() <= 0)
            return geom;
        else if (face_polys.size() == 1)
            exterior = 0;
        else {
            // get the exterior
            double maxarea = 0, area = 0;
            for (int k = 0; k < face_polys.size(); k++) {
                geo = (JSDOGeometry)face_polys.get(k);
                double[] mbr = geo.getMBR();
                area = (mbr[2] - mbr[0]) * (mbr[3] - mbr[1]);
                if (area > maxarea) {
                    exterior = k;
                    maxarea = area;
                }
            }
        }
        if (exterior > -1 && exterior < face_polys.size())
            geom = (JSDOGeometry)face_polys.get(exterior);
        return geom;
    }

    /**
     * Chains the collected edges of one face into closed rings and appends each valid ring to
     * face_polys. Each edge not yet used starts a ring. The signed next edge from edge_nextedge
     * picks the following edge: positive means its stored direction, negative the reverse. Its
     * points after the first are appended. When the next edge is not in this face's table, the
     * ring closes if its ends meet; otherwise another edge at the last node is tried.
     */
    private void generateFacePolygonsFromEdges(int face_id,
                                               Vector face_polys,
                                               Hashtable topo_edges,
                                               Hashtable topo_nodes,
                                               Hashtable edge_nextedge) {

        int tot_edges = topo_edges.size();
        // With no chainable edges, as when a face consists only of loop rings, face_polys is left
        // untouched.
        if (tot_edges <= 0)
            return;

        Vector used_edges = new Vector(10);
        Object[] values = topo_edges.values().toArray();
        for (int v = 0; v < values.length; v++) {
            TopoEdge tp_edge = (TopoEdge)values[v];
            String edgeid = String.valueOf(tp_edge.getID());
            if (used_edges.contains(edgeid))
                continue;
            // find all edges and close  
            int start_node = tp_edge.getStartNodeID();
            int end_node = tp_edge.getEndNodeID();
            int last_ref_node = 0;
            // last_ref_node records which end of the current edge the walk left from: 2 for the
            // end node when the face is on the edge's left, 1 for the start node otherwise.
            if (tp_edge.getLeftFaceID() == face_id)
                last_ref_node = 2; // last reference is end_node
            else
                last_ref_node = 1; // last reference is start node

            int nextedge = (Integer.parseInt((edge_nextedge.get(edgeid)).toString()));
            String lastEdgeId = edgeid;
            JSDOGeometry geom = tp_edge.getGeometry();

            used_edges.add(edgeid);
            int startedge = Integer.parseInt(edgeid);

            double[] coords = null;
            coords = geom.getOrdinatesArray();
            double[] finalcoords = new double[coords.length];
            // The first edge keeps its stored order when the face is on its left and it was not
            // reoriented on load, or on its right and it was. Otherwise it is reversed, so the
            // ring runs in the face's direction.
            if ((tp_edge.getLeftFaceID() == face_id &&
                 !geom.LoadedAndReoriented()) ||
                (tp_edge.getRightFaceID() == face_id &&
                 geom.LoadedAndReoriented())) {
                for (int k = 0; k < coords.length; k++)
                    finalcoords[k] = coords[k];
            } else {
                // add points in reverse order
                for (int k = 0; k < coords.length; k += 2) {
                    // Reversal copies points from the end. Example with 6 ordinates: k = 0 takes
                    // ordinates 4 and 5, k = 2 takes 2 and 3, k = 4 takes 0 and 1.
                    finalcoords[k] = coords[coords.length - 1 - k - 1];
                    finalcoords[k + 1] = coords[coords.length - 1 - k];
                }
            }

            boolean close_polygon = true;
            boolean valid_polygon = false;
            int loop = 0;
            while (close_polygon) {
                // Guards against cycles that never reach the start edge: after more steps than the
                // face has edges, the ring is abandoned.
                if (loop > tot_edges) { // if exceed the maximum number of edges 
                    log.warning("Unable to close polygon for face " +
                                face_id);
                    break;
                }
                loop++;
                String nextedgeStr = String.valueOf(Math.abs(nextedge));
                TopoEdge tp_next_edge =
                    (TopoEdge)topo_edges.get(nextedgeStr);
                JSDOGeometry nextgeom = null;
                // The next edge is not among this face's rows; a ring whose ends already meet is
                // closed here as valid.
                if (tp_next_edge == null) {
                    int geomsize = finalcoords.length;
                    if (Math.abs(finalcoords[0] -
                                 finalcoords[geomsize - 2]) <= tolerance &&
                        Math.abs(finalcoords[1] -
                                 finalcoords[geomsize - 1]) <= tolerance) {
                        valid_polygon = true;
                        close_polygon = false;
                        continue;
                    }
                    // find other node,  
                    if (last_ref_node == 1) {
                        // last used node is start node
                        TopoNode nd =
                            (TopoNode)topo_nodes.get(String.valueOf(start_node));
                        // Otherwise the first other edge at the node the walk last reached is
                        // taken. It is negated when it does not start at that node, so that it is
                        // appended reversed.
                        Vector nd_edges = nd.getEdges();
                        for (int j = 0; j < nd_edges.size(); j++) {
                            String edid = (String)nd_edges.get(j);
                            if (!edid.equals(lastEdgeId)) {
                                // found a different edge id
                                tp_next_edge =
                                        (TopoEdge)topo_edges.get(edid);
                                nextedgeStr = edid;
                                nextedge = tp_next_edge.getID();
                                if (tp_next_edge.getStartNodeID() !=
                                    start_node) {
                                    // reorient next_edge
                                    nextedge = tp_next_edge.getID() * -1;
                                }
                                break;
                            }
                        }
                    } else {
                        // last used node is end node
                        TopoNode nd =
                            (TopoNode)topo_nodes.get(String.valueOf(end_node));
                        Vector nd_edges = nd.getEdges();
                        for (int j = 0; j < nd_edges.size(); j++) {
                            String edid = (String)nd_edges.get(j);
                            if (!edid.equals(lastEdgeId)) {
                                // found a different edge id
                                tp_next_edge =
                                        (TopoEdge)topo_edges.get(edid);
                                nextedgeStr = edid;
                                nextedge = tp_next_edge.getID();
                                if (tp_next_edge.getStartNodeID() !=
                                    end_node) {
                                    // reorient next_edge
                                    nextedge = tp_next_edge.getID() * -1;
                                }
                                break;
                            }
                        }
                    }
                    // No other edge at that node: the ring cannot be closed and is dropped with a
                    // warning.
                    if (tp_next_edge == null) {
                        // exit due to failed found of more edges 
                        valid_polygon = false;
                        log.warning("Next edge (" + nextedgeStr +
                                    ") is null. Face (" + face_id +
                                    ") polygon discarded.");
                        break;
                    }

                }
                // can close ?
                int size = finalcoords.length;
                // Returning to the start edge ends the walk; the ring is valid only when its first
                // and last points agree within tolerance.
                if (startedge == Math.abs(nextedge)) {
                    //close polygon with startedge
                    if (Math.abs(finalcoords[0] -
                                 finalcoords[size - 2]) <= tolerance &&
                        Math.abs(finalcoords[1] -
                                 finalcoords[size - 1]) <= tolerance) {
                        valid_polygon = true;
                    } else {
                        log.warning("Polygon start and end points are not the same for face " +
                                    face_id + " : face discarded.");

                    }
                    close_polygon = false;
                    continue;
                }
                nextgeom = tp_next_edge.getGeometry();

                double[] nextcoords = nextgeom.getOrdinatesArray();

                int nextsize = nextcoords.length;
                double[] temp = new double[finalcoords.length];
                System.arraycopy(finalcoords, 0, temp, 0,
                                 finalcoords.length);
                finalcoords = null;
                // The buffer grows by the next edge's ordinates minus its first point, which
                // equals the current last point. Example: a 10-ordinate ring plus a 6-ordinate
                // edge gives 14 ordinates.
                finalcoords =
                        new double[temp.length + nextcoords.length - 2];
                System.arraycopy(temp, 0, finalcoords, 0, temp.length);

                // A positive next edge is appended forward unless it was reoriented on load; a
                // negative one is appended backward unless it was reoriented. In both cases the
                // shared first point is skipped by starting at k = 2.
                if (nextedge > 0) {
                    // next is left 
                    if (!nextgeom.LoadedAndReoriented())
                        for (int k = 2; k < nextcoords.length; k++)
                            finalcoords[temp.length + k - 2] =
                                    nextcoords[k];
                    else {
                        // add points in reverse order
                        for (int k = 2; k < nextcoords.length; k += 2) {
                            finalcoords[temp.length + k - 2] =
                                    nextcoords[nextcoords.length - 1 - k - 1];
                            finalcoords[temp.length + k - 1] =
                                    nextcoords[nextcoords.length - 1 - k];
                        }
                    }
                    last_ref_node = 2; // last reference is end_node
                } else {
                    if (nextgeom.LoadedAndReoriented())
                        for (int k = 2; k < nextcoords.length; k++)
                            finalcoords[temp.length + k - 2] =
                                    nextcoords[k];
                    else {
                        // add points in reverse order
                        for (int k = 2; k < nextcoords.length; k += 2) {
                            finalcoords[temp.length + k - 2] =
                                    nextcoords[nextcoords.length - 1 - k - 1];
                            finalcoords[temp.length + k - 1] =
                                    nextcoords[nextcoords.length - 1 - k];
                        }
                    }
                    last_ref_node = 1; // last reference is start node
                }
                // Moves on: the appended edge becomes the current one, its nodes become the new
                // references, and its own next edge is looked up.
                used_edges.add(nextedgeStr);
                tp_edge = tp_next_edge;
                start_node = tp_edge.getStartNodeID();
                end_node = tp_edge.getEndNodeID();
                lastEdgeId = nextedgeStr;
                nextedge =
                        (Integer.parseInt(edge_nextedge.get(nextedgeStr).toString()));
            }
            // Valid rings become polygons in the theme SRID; rejected rings leave nothing behind.
            if (valid_polygon) {
                JSDOGeometry newpoly =
                    JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(finalcoords, 2,
                                                                         def.getSrid()));
                face_polys.add(newpoly);
            }
        }
    }



    /**
     * Reads the geometry in column 1 of the current row and prepares it for drawing: optional
     * rotation about the search window centre, optional shift, then projection. Returns null when
     * the value is null, when rotation or projection yields nothing, when the projection's
     * opposite point lies inside the geometry, or when anything throws. Callers then skip the row.
     */
    private JSDOGeometry loadGeometry(ResultSet rs, Proj proj,
                                      boolean checkReorient,
                                      VisContext vc,
                                      boolean checkShift) {
        JSDOGeometry geom = null;
        try {
            // With fast unpickling the raw bytes are read through the Oracle JDBC result set.
            // loadAndReorient is used only when the caller allows it and the decorator asks for
            // reoriented lines.
            if (getTheme().getDecorator().isFastUnpickle()) {
                byte[] bytes = null;
                bytes = ((OracleResultSet)rs).getBytes(1);
                if (checkReorient &&
                    getTheme().getDecorator().isReorientLines())
                    geom = JSDOGeometry.loadAndReorient(bytes);
                else
                    geom = JSDOGeometry.loadFromDB(bytes);
            } else
                geom = JDBCUtil.loadGeometry(rs, 1, false);
            if (geom == null)
                return null;

            // Rotation uses the fields set in prepareData, so it must run after prepareData has
            // filled them.
            if (applyRotation) { // enable rotation

                JGeometry geomRot =
                    Util.rotateGeometry(geom, (swxl + swxh) / 2,
                                        (swyl + swyh) / 2, mapRotation);
                if (geomRot == null)
                    return null;
                else {
                    // this replace geom
                    geom = JSDOGeometry.recast(geomRot);
                    if (geom == null)
                        return null;
                }
            }
            // Every caller in this class passes false, so the shift step is not taken here.
            if (checkShift) {
                geom = vc.getSrs().shift(geom, vc.getQueryWindow());
                if (geom == null) {
                    log.finer("SRS.shif method returned null geometry.");
                    return null;
                }
            }
            if (proj == null)
                return geom;
            // A geometry containing the projection's opposite point is dropped before SRS.proj is
            // applied.
            Proj.P2 p = proj.getOpposite();
            if (geom.pointInPolygon(p.x, p.y))
                return null;
            geom = SRS.proj(geom, proj, 0);
            if (geom != null) {
                return geom;
            }

            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same preparation as loadGeometry, but the geometry is read from column 2, after the key, and
     * may come from a cache group. Exceptions are logged and give null.
     */
    private JSDOGeometry loadPredefinedGeometry(ResultSet rs, Proj proj,
                                                String cacheKey,
                                                String cacheGroupName,
                                                boolean checkReorient,
                                                VisContext vc,
                                                boolean checkShift) {
        JSDOGeometry geom = null;
        try {

            CacheGroup cg;
            // The cache is bypassed, and the row's geometry used, when the caching mode is 3 or a
            // workspace is named.
            if (def.getCachingMode() == 3 ||
                getTheme().getDecorator().getWorkspaceName() != null)
                geom = JDBCUtil.loadGeometry(rs, 2, false);
            else {
                // On a cache miss the row's geometry is stored under cacheKey with its size; when
                // no group exists, nothing is cached.
                cg =
                        CacheMgr2.getGroup(def.cacheSubRegionName, cacheGroupName);
                if (cg != null) {
                    geom = (JSDOGeometry)cg.get(cacheKey);
                    if (geom == null) {
                        geom = JDBCUtil.loadGeometry(rs, 2, false);
                        if (geom != null)
                            cg.put(cacheKey, geom, geom.getSize());
                    }
                } else
                    geom = JDBCUtil.loadGeometry(rs, 2, false);
            }

            if (geom == null) {
                return null;
            }

            // Rotation, shift and projection follow the same rules as in loadGeometry.
            if (applyRotation) { // enable rotation

                JGeometry geomRot =
                    Util.rotateGeometry(geom, (swxl + swxh) / 2,
                                        (swyl + swyh) / 2, mapRotation);
                if (geomRot == null) {
                    return null;
                } else {
                    // this replace geom
                    geom = JSDOGeometry.recast(geomRot);
                    if (geom == null)
                        return null;
                }
            }
            if (checkShift) {
                geom = vc.getSrs().shift(geom, vc.getQueryWindow());
                if (geom == null) {
                    log.finer("SRS.shif method returned null geometry.");
                    return null;
                }
            }
            if (proj == null)
                return geom;
            Proj.P2 p = proj.getOpposite();
            if (geom.pointInPolygon(p.x, p.y))
                return null;
            geom = SRS.proj(geom, proj, 0);
            if (geom != null) {
                return geom;
            }
        } catch (Exception e) {
            log.warning(e.getMessage());
            return null;
        }
        return null;
    }


    /**
     * Replaces any earlier result with a new LocalThemeDataProducer over the given list.
     */
    public void setStyledFeatures(ArrayList sfs) {
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(sfs);
    }

    /**
     * This and the accessors below delegate to the producer built by the last preparation that
     * found features. They return null or 0 before one exists.
     */
    public StyledFeatureI[] getStyledFeatures() {
        if (features != null)
            return features.getStyledFeatures();
        return null;
    }

    @Override
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
        if (features == null)
            return null;
        return features.getSelectedFeatures(window);
    }

    public StyledFeatureI getStyledFeature(int idx) {
        if (features == null)
            return null;
        return features.getStyledFeature(idx);
    }

    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window,
                                                 String name) {
        if (features == null)
            return null;
        return features.getSelectedFeaturesAsTheme(window, name);
    }

    public double[] getDataMBR() {
        if (features == null)
            return null;
        return features.getDataMBR();
    }

    /**
     * Forwards post-preparation to the producer; does nothing when no features were prepared.
     */
    public void postPreparation(VisContext vc) {
        if (features != null)
            features.postPreparation(vc);
    }

    public int size() {
        if (features != null)
            return features.size();
        return 0;
    }

    /**
     * True for pass-through themes, or for a window with any infinite or NaN bound; the query
     * builders then leave out the spatial filter.
     */
    private boolean isFullExtent(boolean passThrough, double xl, double yl,
                                 double xh, double yh) {
        return passThrough || Double.isInfinite(xl) || Double.isNaN(xl) ||
            Double.isInfinite(yl) || Double.isNaN(yl) ||
            Double.isInfinite(xh) || Double.isNaN(xh) ||
            Double.isInfinite(yh) || Double.isNaN(yh);
    }

    /**
     * True for a non-negative signed area. Under the sign convention of getPolygonArea this means
     * clockwise, and a zero-area ring also counts as clockwise.
     */
    private boolean isClockwise(double[] coords) {
        double area = getPolygonArea(coords);
        if (area < 0)
            return false;
        return true;
    }

    /**
     * Returns half of the sum of y_i * x_(i+1) minus the sum of x_i * y_(i+1) over consecutive
     * points, which is positive for clockwise rings, or 0 for null input. The ring must repeat its
     * first point at the end, because the last pair is not wrapped. Example: the counter-clockwise
     * square (0,0),(1,0),(1,1),(0,1),(0,0) gives r1 = 2, r2 = 0 and area -1.
     */
    private double getPolygonArea(double[] coords) {
        if (coords == null)
            return 0;

        double r1 = 0, r2 = 0, area = 0;
        double prev_x = coords[0], prev_y = coords[1];

        for (int k = 2; k < coords.length - 1; k += 2) {
            double next_x = coords[k];
            double next_y = coords[k + 1];

            r1 += (prev_x * next_y);
            r2 += (prev_y * next_x);

            prev_x = next_x;
            prev_y = next_y;
        }

        area = (r2 - r1) / 2;
        return area;
    }

    /**
     * Groups the polygons of one feature that share faces: a ring joins a group when any face it
     * passed through is already in the group, and the group's face set grows with it. getGeometry
     * returns a polygon with holes, getExternalGeometry only the largest ring.
     */
    private class TopoFeatureGeometry {
        Vector faceIds = new Vector(10);
        Vector polygons = new Vector(10);
        public TopoFeatureGeometry() {
            super();
        }

        /**
         * Rejects a null geometry or an empty face list. Face ids are the id strings gathered
         * while walking the ring, added without duplicates.
         */
        public boolean addPolygon(JSDOGeometry geom, Vector face_ids) {
            if (geom == null || face_ids.size() == 0)
                return false;
            for (int i = 0; i < face_ids.size(); i++)
                if (!faceIds.contains(face_ids.get(i)))
                    faceIds.add(face_ids.get(i));
            polygons.add(geom);
            return true;
        }

        public Vector getPolygons() {
            return polygons;
        }

        public boolean faceIn(String face_id) {
            return faceIds.contains(face_id);
        }

        /**
         * Both geometry getters return null for a group without polygons before delegating to the
         * outer class.
         */
        public JSDOGeometry getGeometry() {
            if (polygons.size() == 0)
                return null;
            return TopologyThemeProducer.this.getFaceGeometry(polygons);
        }

        public JSDOGeometry getExternalGeometry() {
            if (polygons.size() == 0)
                return null;
            return TopologyThemeProducer.this.getFaceExteriorGeometry(polygons);
        }
    }


    /**
     * One topology edge as seen from a face. faceID is the face it was read under, and the left
     * and right faces and nodes come from the row. prevEdgeId and nextEdgeId are set only for ring
     * edges, through setSequenceEdges.
     */
    private class TopoEdge {
        int edgeID = 0;
        int faceID = 0; // owner
        int leftFaceID = 0, rightFaceID = 0;
        int startNodeID = 0, endNodeID = 0;
        int nextEdgeId = 0, prevEdgeId = 0;

        JSDOGeometry geom = null;

        public TopoEdge() {
            super();
        }

        public TopoEdge(int id) {
            super();
            edgeID = id;
        }

        public TopoEdge(int id, int faceId) {
            super();
            edgeID = id;
            faceID = faceId;
        }

        public void setFaceId(int faceId) {
            faceID = faceId;
        }


        public int getFaceId() {
            return faceID;
        }

        public void setNodes(int startNode, int endNode) {
            startNodeID = startNode;
            endNodeID = endNode;
        }

        public void setFaces(int leftFace, int rigthFace) {
            leftFaceID = leftFace;
            rightFaceID = rigthFace;
        }

        public void setSequenceEdges(int prevedge, int nextedge) {
            prevEdgeId = prevedge;
            nextEdgeId = nextedge;
        }

        public int getPreviousEdge() {
            return prevEdgeId;
        }

        public int getNextEdge() {
            return nextEdgeId;
        }

        public int getID() {
            return edgeID;
        }

        public int getLeftFaceID() {
            return leftFaceID;
        }

        public int getRightFaceID() {
            return rightFaceID;
        }

        public void setLeftFaceID(int id) {
            leftFaceID = id;
        }

        public void setRightFaceID(int id) {
            rightFaceID = id;
        }

        public int getStartNodeID() {
            return startNodeID;
        }

        public int getEndNodeID() {
            return endNodeID;
        }

        public void setGeometry(JSDOGeometry geo) {
            geom = geo;
        }

        public JSDOGeometry getGeometry() {
            return geom;
        }

    }

    /**
     * An edge shared by two faces of the same feature. firstFaceID is the face that brought it
     * first and scndFaceID the face that brought it again. getFeaturePolygons crosses it from one
     * face to the other instead of drawing it.
     */
    private class TopoCommonEdge extends TopoEdge {
        int firstFaceID = 0;
        int scndFaceID = 0;

        public TopoCommonEdge(int id) {
            super();
            edgeID = id;
        }

        public int getFirstFaceID() {
            return firstFaceID;
        }

        public int getSecondFaceID() {
            return scndFaceID;
        }

        public void setFirstFaceID(int id) {
            firstFaceID = id;
        }

        public void setSecondFaceID(int id) {
            scndFaceID = id;
        }
    }

    /**
     * A node with the id strings of the edges recorded at it. An edge can be listed twice when it
     * starts and ends here and both ends were added.
     */
    private class TopoNode {
        int nodeID = 0;
        Vector edgesID = new Vector(3);
        JSDOGeometry geom = null;

        public TopoNode(int id) {
            super();
            nodeID = id;
        }

        public int getID() {
            return nodeID;
        }

        public Vector getEdges() {
            return edgesID;
        }

        /**
         * Ids are stored as strings to match the keys of the edge tables.
         */
        public void addEdge(int id) {
            edgesID.add(String.valueOf(id));
        }

        public int getNumberOfEdges() {
            return edgesID.size();
        }

        public void setGeometry(JSDOGeometry geo) {
            geom = geo;
        }

        public JSDOGeometry getGeometry() {
            return geom;
        }
    }


    /**
     * All rows of one face within one feature: whole rings with their edge sequences, offset rings
     * with theirs, and chainable edges with their nodes and signed next edges, all keyed by id
     * strings.
     */
    private class TopoFace {
        int faceID = 0;
        Vector facePolygons = new Vector(10);
        Vector facePolygonsEdges = new Vector(10); //edge, previous edge, next edge
        Vector faceoffsetPolygons = new Vector(10);
        Vector faceoffsetPolygonsEdges = new Vector(10); // edge, previous edge, next edge
        Hashtable edgeNextEdge = new Hashtable();
        Hashtable topoEdges = new Hashtable();
        Hashtable topoNodes = new Hashtable();

        public TopoFace(int id) {
            super();
            faceID = id;
        }

        public int getID() {
            return faceID;
        }

        /**
         * Records a whole ring and the edge forming it. The previous and next ids are kept so
         * TopoFeature.addFace can spot rings shared between faces.
         */
        public void addFacePolygon(int edgeId, int prevEdge, int nextEdge,
                                   JSDOGeometry geom) {
            TopoEdge tp_edge = new TopoEdge(edgeId, faceID);
            tp_edge.setSequenceEdges(prevEdge, nextEdge);
            facePolygonsEdges.add(tp_edge);
            facePolygons.add(geom);
        }

        /**
         * Records an offset ring with its edge; rings of later faces are matched against these by
         * edge id.
         */
        public void addFaceOffsetPolygon(int edgeId, int prevEdge,
                                         int nextEdge, JSDOGeometry geom) {
            TopoEdge tp_edge = new TopoEdge(edgeId, faceID);
            tp_edge.setSequenceEdges(prevEdge, nextEdge);
            faceoffsetPolygonsEdges.add(tp_edge);
            faceoffsetPolygons.add(geom);
        }

        /**
         * Indexes out of range are ignored. The ring and its edge record are removed together, so
         * the two lists stay aligned.
         */
        public void removeFacePolygon(int index) {
            if (index < 0 || index > facePolygons.size() - 1)
                return;
            facePolygonsEdges.remove(index);
            facePolygons.remove(index);
        }

        public Vector getFacePolygonsEdges() {
            return facePolygonsEdges;
        }

        public Vector getFaceOffsetPolygonsEdges() {
            return faceoffsetPolygonsEdges;
        }

        public int getNumberOfFacePolygons() {
            return facePolygons.size();
        }

        public int getNumberOfFaceOffsetPolygons() {
            return faceoffsetPolygons.size();
        }

        /**
         * Stores a chainable edge and registers it at both end nodes, creating nodes on first use;
         * it always returns true.
         */
        public boolean addEdge(int edgeid, int startNode, int endNode,
                               int leftFace, int rightFace,
                               JSDOGeometry geom) {
            TopoEdge tp_edge = new TopoEdge(edgeid, faceID);
            tp_edge.setNodes(startNode, endNode);
            tp_edge.setFaces(leftFace, rightFace);
            tp_edge.setGeometry(geom);
            topoEdges.put(String.valueOf(edgeid), tp_edge);

            TopoNode nd_start;
            nd_start = (TopoNode)topoNodes.get(String.valueOf(startNode));
            if (nd_start == null) {
                nd_start = new TopoNode(startNode);
                topoNodes.put(String.valueOf(startNode), nd_start);
            }
            nd_start.addEdge(edgeid);
            TopoNode nd_end;
            nd_end = (TopoNode)topoNodes.get(String.valueOf(endNode));
            if (nd_end == null) {
                nd_end = new TopoNode(endNode);
                topoNodes.put(String.valueOf(endNode), nd_end);
            }
            nd_end.addEdge(edgeid);
            return true;
        }

        public void addNextEdge(int edgeid, int nextedgeid) {
            edgeNextEdge.put(String.valueOf(edgeid), new Integer(nextedgeid));
        }

        public Hashtable getEdges() {
            return topoEdges;
        }

        public Hashtable getNodes() {
            return topoNodes;
        }

        public Vector getPolygons() {
            return facePolygons;
        }

        public Vector getOffsetPolygons() {
            return faceoffsetPolygons;
        }

        public int getNumberOfEdges() {
            return topoEdges.size();
        }

        public JSDOGeometry getEdgeGeometry(int edgeid) {
            TopoEdge edge = (TopoEdge)topoEdges.get(String.valueOf(edgeid));
            if (edge == null)
                return null;
            return edge.getGeometry();
        }

        /**
         * Returns the signed next edge. An edge never passed to addNextEdge makes the unboxing
         * throw NullPointerException.
         */
        public int getNextEdgeID(int edgeid) {
            return (Integer)edgeNextEdge.get(String.valueOf(edgeid));
        }

    }

    /**
     * Collects the faces (type 3) or edges (type 2) of one feature and turns them into drawable
     * geometries. For faces, edges shared by two faces of the feature move to commonEdges so the
     * interior boundary disappears. Faces whose edges are all shared go to containedFaces.
     * edgeFaces holds faces with remaining boundary edges, and polyFaces holds faces with
     * surviving whole rings.
     */
    private class TopoFeature {
        long featID = 0;
        int featType = 0; // 2-Line, 3-polygon
        Hashtable edgeFaces = new Hashtable(10);
        Hashtable commonEdges = new Hashtable(); // removed common edges
        Hashtable edges = new Hashtable(); //final edges;
        Hashtable polyFaces = new Hashtable();
        Vector edgeIDs = new Vector(10);
        Hashtable nodes = new Hashtable(10); // final nodes
        Hashtable containedFaces = new Hashtable(10);

        public TopoFeature(long id, int type) {
            super();
            featID = id;
            featType = type;
        }

        /**
         * Storing an edge as common also removes it from the boundary edges.
         */
        public void addCommonEdge(TopoEdge edge) {
            commonEdges.put(String.valueOf(edge.getID()), edge);
            edges.remove(String.valueOf(edge.getID()));
        }

        /**
         * Line features store their edges with geometry here; face features store geometry-less
         * copies through addFace.
         */
        public void addEdge(TopoEdge edge) {
            edges.put(String.valueOf(edge.getID()), edge);
        }

        public void addNode(TopoNode node) {
            nodes.put(String.valueOf(node.getID()), node);
        }

        public TopoNode getNode(int nodeid) {
            return (TopoNode)nodes.get(String.valueOf(nodeid));
        }

        /**
         * A face already stored in edgeFaces or polyFaces is ignored. Whole rings are checked
         * first, then chainable edges. Example: face 1 adds edges 5, 6 and 7, and face 2 adds 7, 8
         * and 9. That leaves boundary edges 5, 6, 8 and 9 and one common edge 7, with first face 1
         * and second face 2.
         */
        public void addFace(TopoFace face) {
            if (edgeFaces.get(String.valueOf(face.getID())) != null)
                return;
            if (polyFaces.get(String.valueOf(face.getID())) != null)
                return;
            //first verify faces and remove duplicates.
            int polysize = face.getPolygons().size();
            if (polysize > 0) {
                int removed = 0;
                Vector polyedges = face.getFacePolygonsEdges();
                for (int i = 0; i < face.getPolygons().size(); i++) {
                    TopoEdge tpe = (TopoEdge)polyedges.get(i);
                    Enumeration e = polyFaces.elements();
                    while (e.hasMoreElements()) {
                        TopoFace fc = (TopoFace)e.nextElement();
                        if (fc.getPolygons().size() == 0)
                            continue;
                        boolean polyremoved = false;
                        Vector fcedges = fc.getFacePolygonsEdges();
                        for (int j = 0; j < fc.getPolygons().size(); j++) {
                            TopoEdge fctpe = (TopoEdge)fcedges.get(j);
                            // A single-edge ring that appears in two faces of the feature, both
                            // with equal previous and next ids, lies between them and is removed
                            // from both. i steps back so the next ring is not skipped.
                            if (tpe.getID() == fctpe.getID() &&
                                Math.abs(tpe.getPreviousEdge()) ==
                                Math.abs(tpe.getNextEdge()) &&
                                Math.abs(fctpe.getPreviousEdge()) ==
                                Math.abs(fctpe.getNextEdge())) {
                                face.removeFacePolygon(i);
                                i--;
                                fc.removeFacePolygon(j);
                                removed++;
                                polyremoved = true;
                                break;
                            }
                        }
                        if (polyremoved)
                            break;
                        fcedges = fc.getFaceOffsetPolygonsEdges();
                        for (int j = 0; j < fc.getOffsetPolygons().size();
                             j++) {
                            TopoEdge fctpe = (TopoEdge)fcedges.get(j);
                            // A ring matching an earlier face's offset ring by edge id is removed
                            // from this face only.
                            if (tpe.getID() == fctpe.getID()) {
                                face.removeFacePolygon(i);
                                i--;
                                removed++;
                                polyremoved = true;
                                break;
                            }
                        }
                        if (polyremoved)
                            break;
                    }
                }
                // The face is kept for its rings only if at least one ring survived.
                if (polysize != removed) {
                    polyFaces.put(String.valueOf(face.getID()), face);
                }
            }
            if (face.getNumberOfEdges() > 0) {
                int size = face.getNumberOfEdges();
                int remedges = 0;
                Object[] values = face.getEdges().values().toArray();
                for (int i = 0; i < size; i++) {
                    int edge_id = ((TopoEdge)values[i]).getID();
                    TopoEdge edge =
                        (TopoEdge)edges.get(String.valueOf(edge_id));

                    // An edge already contributed by an earlier face is shared: it becomes a
                    // common edge recording both faces and leaves the boundary list.
                    if (edge != null) {
                        TopoCommonEdge deledge =
                            new TopoCommonEdge(edge_id);
                        deledge.setFaceId(edge.getFaceId());
                        deledge.setNodes(0, 0);
                        deledge.setFaces(edge.getLeftFaceID(),
                                         edge.getRightFaceID());
                        deledge.setFirstFaceID(edge.getFaceId());
                        deledge.setSecondFaceID(face.getID());
                        addCommonEdge(deledge);
                        edges.remove(String.valueOf(edge_id));
                        edgeIDs.remove(String.valueOf(edge_id));
                        remedges++;
                    } else {
                        // add the edge to featureEdges
                        edge = (TopoEdge)values[i];
                        int start_node = edge.getStartNodeID();
                        int end_node = edge.getEndNodeID();
                        int left_face = edge.getLeftFaceID();
                        int right_face = edge.getRightFaceID();
                        // Otherwise a copy without geometry is stored, owned by this face; the
                        // geometry is later read from the face through getEdgeGeometry.
                        edge = new TopoEdge(edge_id, face.getID());
                        edge.setNodes(start_node, end_node);
                        edge.setFaces(left_face, right_face);
                        edges.put(String.valueOf(edge_id), edge);
                        edgeIDs.add(String.valueOf(edge_id));
                    }
                }
                // Faces with at least one boundary edge left join edgeFaces. Faces whose edges
                // were all shared are contained and are only passed through during the walk.
                if (size > 0 && remedges != size) {
                    edgeFaces.put(String.valueOf(face.getID()), face);
                } else if (size > 0 && remedges == size) {
                    containedFaces.put(String.valueOf(face.getID()), face);
                }
            }
        }

        /**
         * get geoms from processed faces list to be rendered per each feature
         */
        public Vector getFeaturePolygons() {
            // Returns null when the feature has neither boundary edges nor ring faces. Otherwise
            // each boundary edge not yet used starts a walk along next-edge links inside its face.
            // Shared edges are crossed into the neighbouring face, so the walk follows the outer
            // boundary of the merged faces. Valid rings and surviving whole rings are grouped by
            // shared faces, and each group becomes one geometry.
            if (edges.size() == 0 && polyFaces.size() == 0)
                return null;
            Vector result = new Vector(10);
            Vector result_final;
            int tot_edges = edgeIDs.size();
            if (tot_edges > 0) {
            Vector used_edges = new Vector(10);
            Vector used_faces = new Vector(10);

            for (int el = 0; el < tot_edges; el++) {
                String edgeid = (String)edgeIDs.get(el);
                // find all edges and close  
                if (used_edges.contains(edgeid))
                    continue;

                TopoEdge topoedge =
                    (TopoEdge)edges.get(edgeid);
                String faceid = String.valueOf(topoedge.getFaceId());
                TopoFace topoface =
                    (TopoFace)edgeFaces.get(faceid); // get the face and get all the nods and edges
                int start_node = topoedge.getStartNodeID();
                int end_node = topoedge.getEndNodeID();
                int last_ref_node = 0;
                // Same side rule as in generateFacePolygonsFromEdges: a face on the edge's left
                // means the walk leaves from the end node.
                if (topoedge.getLeftFaceID() ==
                    Integer.parseInt(faceid))
                    last_ref_node = 2; // last reference is end_node
                else
                    last_ref_node = 1; // last reference is start node

                // The next edge is taken from the face that owns the starting edge.
                int nextedge =
                    topoface.getNextEdgeID(Integer.parseInt(edgeid));

                String lastEdgeId = edgeid;
                // The geometry comes from the face, since the feature's edge copies carry none.
                JSDOGeometry geom =
                    topoface.getEdgeGeometry(Integer.parseInt(edgeid));
                used_edges.add(edgeid);
                int startedge = Integer.parseInt(edgeid);

                double[] coords = null;
                coords = geom.getOrdinatesArray();
                double[] finalcoords = new double[coords.length];
                // The first edge is copied as stored; its direction is checked once the second
                // edge is known.
                for (int k = 0; k < coords.length; k++)
                    finalcoords[k] = coords[k];
                boolean close_polygon = true;
                boolean valid_polygon = false;
                boolean first_nextedge = true;
                // Faces reached by this ring are tracked so the ring can later be grouped with
                // rings touching the same faces.
                used_faces.add(faceid);
                int last_face_id = topoface.getID();
                int current_face_id = topoface.getID();


                while (close_polygon) {
                    TopoCommonEdge commonEdge =
                        (TopoCommonEdge)commonEdges.get(String.valueOf(Math.abs(nextedge)));
                    boolean maybeinloop = false;
                    int tries = 0;
                    while (commonEdge != null) {
                        // Crossing shared edges is limited to twice the number of common edges;
                        // beyond that the walk is treated as a loop and the ring is dropped.
                        if (tries > 2 * commonEdges.size()) {
                            maybeinloop = true;
                            break;
                        }

                        // Crossing a shared edge switches to the face on its other side and
                        // continues with that face's next edge after the shared one.
                        int facetouse = 0;
                        if (commonEdge.getFirstFaceID() ==
                            topoface.getID())
                            facetouse = commonEdge.getSecondFaceID();
                        else
                            facetouse = commonEdge.getFirstFaceID();
                        topoface =
                                (TopoFace)edgeFaces.get(String.valueOf(facetouse));
                        // When the other face is contained, the walk passes through it: its next
                        // edge after the shared one must itself be shared, and the face beyond
                        // that is used.
                        if (topoface == null) {
                            topoface =
                                    (TopoFace)containedFaces.get(String.valueOf(facetouse));
                            int nxedge =
                                topoface.getNextEdgeID(commonEdge.getID());
                            commonEdge =
                                    (TopoCommonEdge)commonEdges.get(String.valueOf(Math.abs(nxedge)));
                            if (commonEdge.getFirstFaceID() ==
                                topoface.getID())
                                facetouse =
                                        commonEdge.getSecondFaceID();
                            else
                                facetouse =
                                        commonEdge.getFirstFaceID();
                            topoface =
                                    (TopoFace)edgeFaces.get(String.valueOf(facetouse));
                        }
                        current_face_id = facetouse;
                        nextedge =
                                topoface.getNextEdgeID(commonEdge.getID());
                        lastEdgeId = String.valueOf(commonEdge.getID());
                        commonEdge =
                                (TopoCommonEdge)commonEdges.get(String.valueOf(Math.abs(nextedge)));
                        tries++;
                    }
                    if (maybeinloop) {
                        log.warning("Unable to close polygon for feature " +
                                    featID + " starting with edge " +
                                    startedge);
                        close_polygon = false;
                        continue;
                    }
                    String nextedgeStr = String.valueOf(Math.abs(nextedge));
                    TopoEdge tp_next_edge =
                        (TopoEdge)topoface.getEdges().get(nextedgeStr);
                    // No next edge in the current face: the ring closes if its ends meet;
                    // otherwise the other edges at the node last reached are examined.
                    if (tp_next_edge == null) {
                        int geomsize = finalcoords.length;

                        if (Math.abs(finalcoords[0] -
                                     finalcoords[geomsize - 2]) <=
                            tolerance &&
                            Math.abs(finalcoords[1] -
                                     finalcoords[geomsize - 1]) <=
                            tolerance) {
                            valid_polygon = true;
                            close_polygon = false;
                            continue;
                        } // find other node,  
                        int node_to_use = start_node;
                        if (last_ref_node != 1)
                            node_to_use = end_node; // last reference is end_node
                        TopoNode nd =
                            (TopoNode)topoface.getNodes().get(String.valueOf(node_to_use));
                        Vector nd_edges = nd.getEdges();
                        for (int j = 0; j < nd_edges.size(); j++) {
                            String edid = (String)nd_edges.get(j);
                            if (edid.equals(lastEdgeId))
                                continue;
                            TopoCommonEdge comEdge =
                                (TopoCommonEdge)commonEdges.get(edid);
                            // A plain edge at that node is taken, negated when the current face is
                            // not on its left. A shared edge is crossed into the other face, and
                            // that face's next edge is used.
                            if (comEdge == null) {
                                // found a different edge id
                                tp_next_edge =
                                        (TopoEdge)topoface.getEdges().get(edid);
                                nextedgeStr = edid;
                                nextedge = tp_next_edge.getID();
                                if (tp_next_edge.getLeftFaceID() !=
                                    topoface.getID())
                                    // reorient next_edge
                                    nextedge =
                                            -1 * tp_next_edge.getID();
                            } else {
                                int fctouse = 0;
                                if (comEdge.getFirstFaceID() ==
                                    topoface.getID())
                                    fctouse = comEdge.getSecondFaceID();
                                else
                                    fctouse = comEdge.getFirstFaceID();

                                topoface =
                                        (TopoFace)edgeFaces.get(String.valueOf(fctouse));
                                current_face_id = fctouse;
                                nextedge =
                                        topoface.getNextEdgeID(comEdge.getID());
                                nextedgeStr =
                                        String.valueOf(Math.abs(nextedge));

                                tp_next_edge =
                                        (TopoEdge)topoface.getEdges().get(String.valueOf(Math.abs(nextedge)));


                            }
                            break;
                        }
                        if (tp_next_edge == null) {
                            log.warning("Unable to close polygon for feature " +
                                        featID + " starting with edge " +
                                        startedge);
                            close_polygon = false;
                            continue;
                        }
                    }
                    // can close ?
                    int size = finalcoords.length;
                    // Back at the start edge: the ring is valid only when its ends meet within
                    // tolerance.
                    if (startedge == Math.abs(nextedge)) { // need to verify if its valid
                        if (Math.abs(finalcoords[0] -
                                     finalcoords[size - 2]) <= tolerance &&
                            Math.abs(finalcoords[1] -
                                     finalcoords[size - 1]) <= tolerance) {
                            valid_polygon = true;
                        } else {
                            log.warning("Unable to close polygon for feature " +
                                        featID + " starting with edge " +
                                        startedge +
                                        " : feature polygon discarded."
                                        );
                        }
                        close_polygon = false;
                        continue;
                    }

                    // Faces entered during the walk are added to used_faces for grouping.
                    if (current_face_id != last_face_id) {
                        if (!used_faces.contains(String.valueOf(topoface.getID())))
                            used_faces.add(String.valueOf(topoface.getID()));
                        last_face_id = current_face_id;
                    }

                    JSDOGeometry nextgeom = tp_next_edge.getGeometry();
                    // An edge without geometry ends the walk and drops the ring.
                    if (nextgeom == null) {
                        log.warning("Next edge (" + nextedge +
                                    ") is not on face edge list. Face polygon discarded.");
                        valid_polygon = false;
                        break;
                    }
                    double[] nextcoords = nextgeom.getOrdinatesArray();
                    int nextsize = nextcoords.length;
                    // verify geometry start point to verify      
                    if (first_nextedge) {
                        // On the first append the direction of the first edge is settled. If the
                        // next edge's joining end matches the ring's first point rather than its
                        // last, the first edge is reversed. The four cases pair the sign of
                        // nextedge with the reorientation flag.
                        if ((nextedge > 0 && !nextgeom.LoadedAndReoriented() &&
                             Math.abs(finalcoords[0] - nextcoords[0]) <=
                             tolerance &&
                             Math.abs(finalcoords[1] - nextcoords[1]) <=
                             tolerance) ||
                            (nextedge > 0 && nextgeom.LoadedAndReoriented()
                             &&
                             Math.abs(finalcoords[0] -
                                      nextcoords[nextsize - 2]) <=
                             tolerance &&
                             Math.abs(finalcoords[1] -
                                      nextcoords[nextsize - 1]) <=
                             tolerance) ||
                            (nextedge < 0 && !nextgeom.LoadedAndReoriented() &&
                             Math.abs(finalcoords[0] -
                                      nextcoords[nextsize - 2]) <=
                             tolerance &&
                             Math.abs(finalcoords[1] -
                                      nextcoords[nextsize - 1]) <=
                             tolerance) ||
                            (nextedge < 0 && nextgeom.LoadedAndReoriented() &&
                             Math.abs(finalcoords[0] -
                                      nextcoords[0]) <= tolerance &&
                             Math.abs(finalcoords[1] - nextcoords[1]) <=
                             tolerance)) {
                            // reorient the first segment      
                            int finalsize = finalcoords.length;
                            for (int i = 0; i < (finalsize - 2) / 2;
                                 i += 2) {
                                double temp_x = finalcoords[i];
                                double temp_y = finalcoords[i + 1];
                                finalcoords[i] = finalcoords[finalsize - 2 - i];
                                finalcoords[i + 1] =
                                        finalcoords[finalsize - 1 - i];
                                finalcoords[finalsize - 2 - i] = temp_x;
                                finalcoords[finalsize - 1 - i] = temp_y;
                            }
                        }
                        first_nextedge = false;
                    }
                    double[] temp = new double[finalcoords.length];
                    System.arraycopy(finalcoords, 0, temp, 0,
                                     finalcoords.length);
                    finalcoords = null;
                    // Same growth as in the face ring builder: the next edge's ordinates minus its
                    // shared first point.
                    finalcoords =
                            new double[temp.length + nextcoords.length - 2];
                    System.arraycopy(temp, 0, finalcoords, 0, temp.length);

                    // Append rule: forward for a positive id not reoriented on load or a negative
                    // id that was, backward otherwise.
                    if (nextedge > 0) {
                        if (!nextgeom.LoadedAndReoriented()) {
                            for (int k = 2; k < nextcoords.length; k++)
                                finalcoords[temp.length + k - 2] =
                                        nextcoords[k];
                        } else {
                            // add points in reverse order
                            for (int k = 2; k < nextcoords.length; k += 2) {
                                finalcoords[temp.length + k - 2] =
                                        nextcoords[nextcoords.length - 1 -
                                                   k - 1];
                                finalcoords[temp.length + k - 1] =
                                        nextcoords[nextcoords.length - 1 - k];
                            }
                        }
                        last_ref_node = 2; // last reference is end_node
                    } else {
                        if (nextgeom.LoadedAndReoriented())
                            for (int k = 2; k < nextcoords.length; k++)
                                finalcoords[temp.length + k - 2] =
                                        nextcoords[k];
                        else {
                            // add points in reverse order
                            for (int k = 2; k < nextcoords.length; k += 2) {
                                finalcoords[temp.length + k - 2] =
                                        nextcoords[nextcoords.length - 1 -
                                                   k - 1];
                                finalcoords[temp.length + k - 1] =
                                        nextcoords[nextcoords.length - 1 - k];
                            }
                        }
                        last_ref_node = 1; // last reference is start node
                    }
                    used_edges.add(nextedgeStr);
                    start_node = tp_next_edge.getStartNodeID();
                    end_node = tp_next_edge.getEndNodeID();
                    lastEdgeId = nextedgeStr;
                    nextedge =
                            topoface.getNextEdgeID(Integer.parseInt(nextedgeStr));
                }
                if (valid_polygon) {
                    JSDOGeometry newpoly =
                        JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(finalcoords,
                                                                             2, def.getSrid()));

                    // A valid ring joins each existing group that already contains one of the
                    // faces it passed, or else starts a new group.
                    boolean exist = false;
                    TopoFeatureGeometry tpgeom = null;
                    for (int m = 0; m < result.size(); m++) {
                        tpgeom = (TopoFeatureGeometry)result.get(m);
                        for (int n = 0; n < used_faces.size(); n++)
                            if (tpgeom.faceIn((String)used_faces.get(n))) {
                                tpgeom.addPolygon(newpoly, used_faces);
                                exist = true;
                                break;
                            }
                    }
                    if (!exist) {
                        tpgeom = new TopoFeatureGeometry();
                        tpgeom.addPolygon(newpoly, used_faces);
                        result.add(tpgeom);
                    }
                }
                // used_faces is cleared so the next ring collects its own faces.
                used_faces.clear();
            }
            }

            // Whole rings of ring faces go to the group already holding that face, or to a new
            // group.
            Enumeration e = polyFaces.elements();
            while (e.hasMoreElements()) {
                TopoFace face = (TopoFace)e.nextElement();

                Vector fpolys = face.getPolygons();
                if (fpolys == null || fpolys.size() == 0)
                    continue;

                Vector faces = new Vector();
                faces.add(String.valueOf(face.getID()));
                boolean exist = false;
                TopoFeatureGeometry tpgeom = null;
                for (int m = 0; m < result.size(); m++) {
                    tpgeom = (TopoFeatureGeometry)result.get(m);
                    if (tpgeom.faceIn(String.valueOf(face.getID()))) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    tpgeom = new TopoFeatureGeometry();
                    result.add(tpgeom);
                }
                for (int i = 0; i < fpolys.size(); i++) {
                    JSDOGeometry geo = (JSDOGeometry)fpolys.get(i);
                    tpgeom.addPolygon(geo, faces);
                }
            }

            result_final = new Vector(10);
            for (int i = 0; i < result.size(); i++) {
                TopoFeatureGeometry tpgeom =
                    (TopoFeatureGeometry)result.get(i);
                JSDOGeometry geo = null;
                // Hierarchical layers keep only each group's largest ring; other layers get the
                // full polygon with interior rings.
                if (def.getTopoLayerLevel() > 0) {
                    geo = tpgeom.getExternalGeometry();
                } else
                    geo = tpgeom.getGeometry();
                if (geo != null)
                    result_final.add(geo);
            }
            return result_final;
        }

        /**
         * get geoms from processed edges list to be rendered per each feature
         */
        public Vector getFeatureLines() {
            // Builds the lines of a type 2 feature by joining edges end to end through nodes that
            // have several edges. Pass 0 starts only at edges with an end of degree 1, so open
            // chains are walked from an end. Pass 1 runs only while edges remain and starts
            // anywhere, which picks up closed loops. Returns null for non-line features and for a
            // feature without edges or nodes.
            if (featType != 2)
                return null;
            Vector result = new Vector(10);
            Vector usededges = new Vector(10);

            // A feature with no edges or no nodes yields null rather than an empty list.
            if (edges.size() == 0 || nodes.size() == 0)
                return null;
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1 && edges.size() == usededges.size())
                    break;

                Enumeration e = edges.elements();
                while (e.hasMoreElements()) {
                    TopoEdge edge = (TopoEdge)e.nextElement();
                    int edgeid = edge.getID();
                    // Edges without geometry are marked used and skipped with a warning.
                    if (edge.getGeometry() == null) {
                        log.warning("Feature edge with null geometry.");
                        usededges.add(String.valueOf(edgeid));
                        continue;
                    }

                    if (usededges.contains(String.valueOf(edgeid)))
                        continue;

                    int startnode = edge.getStartNodeID();
                    int endnode = edge.getEndNodeID();
                    TopoNode start = getNode(startnode);
                    TopoNode end = getNode(endnode);

                    // In pass 0 an edge joined at both ends is left for a walk that starts
                    // elsewhere or for pass 1.
                    if (pass == 0 && start.getNumberOfEdges() > 1 &&
                        end.getNumberOfEdges() > 1)
                        continue;

                    // An edge whose ends both have degree 1, or that has a node id of 0, is
                    // emitted unchanged.
                    if (startnode != 0 && endnode != 0 &&
                        (start.getNumberOfEdges() != 1 ||
                         end.getNumberOfEdges() != 1)) {
                        usededges.add(String.valueOf(edgeid));

                        int currentedge = edgeid;
                        int currentnode = 0;
                        int nextnode = 0;
                        // Pass 0 starts from the degree-1 end; pass 1 starts from the start node.
                        if (pass == 0) {
                            if (start.getNumberOfEdges() == 1) {
                                currentnode = startnode;
                                nextnode = endnode;
                            } else {
                                currentnode = endnode;
                                nextnode = startnode;
                            }
                        } else {
                            currentnode = startnode;
                            nextnode = endnode;
                        }
                        JSDOGeometry geom = edge.getGeometry();
                        double[] coords = geom.getOrdinatesArray();
                        double[] finalcoords = new double[coords.length];
                        // The first edge is oriented to leave currentnode, taking the load-time
                        // reorientation into account.
                        if ((!geom.LoadedAndReoriented() &&
                             currentnode == startnode) ||
                            (geom.LoadedAndReoriented() &&
                             currentnode == endnode))
                            for (int k = 0; k < coords.length; k++)
                                finalcoords[k] = coords[k];

                        else {
                            // add points in reverse order
                            for (int k = 0; k < coords.length; k += 2) {
                                finalcoords[k] =
                                        coords[coords.length - 1 - k - 1];
                                finalcoords[k + 1] =
                                        coords[coords.length - 1 - k];
                            }
                        }

                        // usednodes stops the walk when it returns to a node already passed, as
                        // around a loop.
                        Vector usednodes = new Vector(10);
                        usednodes.add(String.valueOf(currentnode));

                        TopoNode nextnd =
                            (TopoNode)nodes.get(String.valueOf(nextnode));
                        while (nextnd.getNumberOfEdges() > 1 && edge != null &&
                               !usednodes.contains(String.valueOf(nextnode))) {

                            Vector ndedges = nextnd.getEdges();
                            int nextedgeid = 0;
                            edge = null;
                            for (int j = 0; j < ndedges.size(); j++) {
                                int id =
                                    Integer.parseInt(ndedges.get(j).toString());
                                // The first edge not yet used, other than the current one, is
                                // taken; if none exists, edge stays null and the walk ends.
                                if (id != currentedge &&
                                    !usededges.contains(String.valueOf(id))) {
                                    edge =
                                            (TopoEdge)edges.get(String.valueOf(id));
                                    nextedgeid = edge.getID();
                                    startnode = edge.getStartNodeID();
                                    endnode = edge.getEndNodeID();
                                    JSDOGeometry nextgeom =
                                        edge.getGeometry();
                                    double[] nextcoords =
                                        nextgeom.getOrdinatesArray();

                                    double[] temp =
                                        new double[finalcoords.length];
                                    System.arraycopy(finalcoords, 0, temp,
                                                     0,
                                                     finalcoords.length);
                                    finalcoords = null;
                                    finalcoords =
                                            new double[temp.length +
                                                             nextcoords.length -
                                                             2];
                                    System.arraycopy(temp, 0,
                                                     finalcoords, 0,
                                                     temp.length);
                                    // The next edge is appended forward when it starts at the
                                    // joining node and was not reoriented, or ends there and was;
                                    // otherwise it is appended backward. Its shared first point is
                                    // skipped.
                                    if ((!nextgeom.LoadedAndReoriented() &&
                                         nextnode == startnode) ||
                                        (nextgeom.LoadedAndReoriented() &&
                                         nextnode == endnode)) {
                                        for (int k = 2;
                                             k < nextcoords.length;
                                             k++)
                                            finalcoords[temp.length +
                                                        k - 2] =
                                                    nextcoords[k];
                                    } else {
                                        // add points in reverse order
                                        for (int k = 2;
                                             k < nextcoords.length;
                                             k += 2) {
                                            finalcoords[temp.length +
                                                        k - 2] =
                                                    nextcoords[nextcoords.length -
                                                               1 - k - 1];
                                            finalcoords[temp.length +
                                                        k - 1] =
                                                    nextcoords[nextcoords.length -
                                                               1 - k];
                                        }
                                    }
                                    usededges.add(String.valueOf(nextedgeid));
                                    usednodes.add(String.valueOf(nextnode));
                                    // The walk moves to the far node of the appended edge.
                                    if (nextnode == startnode)
                                        nextnode = endnode;
                                    else
                                        nextnode = startnode;
                                    nextnd =
                                            (TopoNode)nodes.get(String.valueOf(nextnode));
                                    currentedge = nextedgeid;
                                    break;
                                }
                            }
                        }
                        if (finalcoords != null) {
                            // With reoriented lines enabled, a merged line whose first x exceeds
                            // its last x is reversed, so it runs from smaller to larger x.
                            // Example: a line from x = 5 to x = 2 becomes one from 2 to 5.
                            if (getTheme().getDecorator().isReorientLines()) {
                                if (finalcoords[0] >
                                    finalcoords[finalcoords.length - 2]) {
                                    int size = finalcoords.length;
                                    for (int i = 0; i < (size - 2) / 2;
                                         i += 2) {
                                        double temp_x = finalcoords[i];
                                        double temp_y =
                                            finalcoords[i + 1];
                                        finalcoords[i] =
                                                finalcoords[size -
                                                            2 - i];
                                        finalcoords[i + 1] =
                                                finalcoords[size -
                                                            1 - i];
                                        finalcoords[size - 2 -
                                                    i] = temp_x;
                                        finalcoords[size - 1 -
                                                    i] = temp_y;
                                    }
                                }
                            }
                            // The merged coordinates become one line string in the theme SRID.
                            JSDOGeometry newline =
                                JSDOGeometry.recast(JSDOGeometry.createLinearLineString(finalcoords,
                                                                                        2,
                                                                                        def.getSrid()));
                            result.add(newline);
                        }
                    } else {
                        // Edges not chained are added with their geometry as loaded.
                        result.add(edge.getGeometry());
                        usededges.add(String.valueOf(edgeid));
                    }
                }
            }

            return result;
        }
    }

    /**
     * Factory for every feature built in this class; a subclass can override it to supply another
     * StyledFeatureI.
     */
    @Override
    public  StyledFeatureI getNewStyledFeatureInstance() {
        return (StyledFeatureI) new StyledFeature();
    }

}
