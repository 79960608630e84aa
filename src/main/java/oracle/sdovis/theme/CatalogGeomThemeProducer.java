/*
 * Loads every feature of a GeoJSON catalog theme once into an indexed feature set kept on the
 * theme definition, then answers each map request by selecting the features that meet the query
 * window. prepareData calls pinAll lazily, splits the window with validateQueryWindow when it
 * crosses the ±180 line, queries one or both halves, shifts and transforms the hits to the master
 * SRID, and wraps them in a LocalThemeDataProducer held in the features field. Every accessor
 * delegates to that producer and returns null or 0 until prepareData or setStyledFeatures has run,
 * and again after destroy. The features field, the two request windows and the definition's
 * feature set are state shared between calls, so a producer serves one request at a time.
 * Registered post-processors run in postPreparation after the data is ready.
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
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BufferedFeatureSet;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.DataException;
import oracle.sdovis.FeatureSet;
import oracle.sdovis.GeoRectangle;
import oracle.sdovis.HMPointFeature;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.ds.CatalogDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ppp.PPPInterface;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.stream.GeoJson2GeometryUtils;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;

/**
 * Prepares the features of a catalog (GeoJSON) data source theme for a query window.
 */
public class CatalogGeomThemeProducer implements ThemeDataProducer {
	private final static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * Theme whose definition drives loading; it is also handed to every LocalThemeDataProducer
	 * built here.
	 */
	protected Theme owner;

	protected CatalogGeomThemeDefinition def;
	/**
	 * Result of the last preparation; null before the first call and after destroy, which is why
	 * every accessor checks it.
	 */
	LocalThemeDataProducer features;

	Rectangle2D mDataExtent;

	private Object[] bindingParameters = null;
	private PreparedStatement stmt = null;

	/**
	 * Set by abort and cleared at the start of each prepareData, so an earlier abort does not
	 * carry into the next request.
	 */
	private boolean aborted = false;
	// Query windows used to select features
	private double[] queryMBR = { Double.NaN, Double.NaN, Double.NaN,
			Double.NaN };
	/**
	 * Second half of a split window; prepareData reads it only when validateQueryWindow reports a
	 * split.
	 */
	private double[] queryMBR2 = { Double.NaN, Double.NaN, Double.NaN,
			Double.NaN };

	/**
	 * Not callable from outside the class; instances come from the public constructor, which
	 * requires a theme.
	 */
	private CatalogGeomThemeProducer() {

	}

	private String resourceClass = null;
	private List<PPPInterface> p3List = null;

	private static final int YIELD_COUNT = 1000;

	/**
	 * The theme's definition is cast to CatalogGeomThemeDefinition here, so a theme with any other
	 * definition type fails with ClassCastException at construction.
	 */
	public CatalogGeomThemeProducer(Theme t, Object[] bindingVariables) {
		owner = t;
		def = (CatalogGeomThemeDefinition) t.getDefinition();
		bindingParameters = bindingVariables;

		resourceClass = def.getResourceClassName();
	}

	@Override
	public Theme getTheme() {
		return owner;
	}

	/**
	 * Number of features from the last preparation, or 0 if none has run.
	 */
	@Override
	public int size() {
		if (features != null)
			return features.size();
		return 0;
	}
	
	/**
	 * Set Styled Feature 
	 * @param sfs StyledFeature array 
	 */
	@Override
	public void setStyledFeatures(StyledFeatureI[] sfs) {
		// Replaces any earlier result, so features from a previous request are dropped.
		features = new LocalThemeDataProducer(getTheme());
		features.setBackupNeeded(false);
		features.setStyledFeatures(sfs);
	}
	
	/**
	 * Rewrites each selected feature in place. When the geometry's SRID matches the context SRS,
	 * the SRS shifts it relative to the query window; if the SRIDs differ or the shift yields
	 * null, the original geometry is set back unchanged.
	 */
	private void shiftGeomToQueryWindowDataRange(FeatureSet resultSet, VisContext vc) {
		List<StyledFeatureI> tmpsf = resultSet.getAllFeatures();
		for (int k = 0; k < tmpsf.size(); k++) {
			StyledFeature sf = (StyledFeature) tmpsf.get(k);
			JSDOGeometry jGeom = sf.getGeometry();
			JSDOGeometry jGeomShifted = null;
			if (jGeom.getSRID() == vc.getSrs().getSRID()) {
				Rectangle2D qwin = vc.getQueryWindow();
				jGeomShifted = vc.getSrs().shift(jGeom, qwin);
			}
			if (jGeomShifted != null) {
				sf.setGeometry(jGeomShifted);
			} else {
				sf.setGeometry(jGeom);
			}
		}	
	}

	@Override
	public int prepareData(Rectangle2D rect, VisContext vc)
			throws DataException {
		// An abort from an earlier request must not affect this one.
		aborted = false;

		// A special rectangle stands for the full extent, so the window becomes unbounded on all
		// four sides.
		boolean fullextent = MapMaker.isSpecial(rect);

		double xl, yl, xh, yh;
		if (fullextent) {
			xl = Double.NEGATIVE_INFINITY;
			yl = Double.NEGATIVE_INFINITY;
			xh = Double.POSITIVE_INFINITY;
			yh = Double.POSITIVE_INFINITY;
		} else {
			xl = rect.getMinX();
			yl = rect.getMinY();
			xh = rect.getMaxX();
			yh = rect.getMaxY();
		}

		List styledFeaturesVec = null;;
		List styledFeaturesVec2 = null;

		// If the input window is not in the native coordinates, then 
		// first convert it to master srid.
		int qboxSrid = vc.getQueryWindowSrid();
		// A query window SRID of 0 means the window is already in the master SRID.
		if (qboxSrid == 0)
			qboxSrid = vc.getMasterSRID();

		// geoQueryWin is reused below: setRect replaces its bounds with each request window,
		// expressed in the master SRID.
		GeoRectangle geoQueryWin = new GeoRectangle(xl, yl, xh, yh, qboxSrid);
		geoQueryWin.transformTo(def.getSrid());
			

		if (geoQueryWin == null) {
			// Empty bounding box.
			return setStyledFeatures(styledFeaturesVec);
		}

		// Must be set before pinAll runs, because getNewStyledFeatureInstance reads this flag to
		// choose HMPointFeature or StyledFeature for every loaded feature.
		def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(def, vc);
		
		// The features are loaded only once and cached on the shared definition; the first request
		// triggers pinAll.
		FeatureSet featureSet = def.getFeatureSet(); 
		if (featureSet == null) {
			pinAll(vc);
			featureSet = def.getFeatureSet();
		}

		// pinAll logs and swallows its failures, so a failed load shows up here as a null set and
		// yields an empty result; the next request tries to load again.
		if(featureSet == null) {
			return setStyledFeatures(styledFeaturesVec);
		}

		// Splits the original rect, not the transformed window, and fills queryMBR (and queryMBR2
		// on a split) as a side effect that the next lines read.
		boolean hasQueryWin2 = validateQueryWindow(rect, vc);
		
		geoQueryWin.setRect(queryMBR[0], queryMBR[1], queryMBR[2], queryMBR[3], vc.getMasterSRID());
		// anyInteract is expected to return a BufferedFeatureSet; any other type would fail the
		// cast.
		BufferedFeatureSet resultSet = (BufferedFeatureSet)featureSet.anyInteract(geoQueryWin);
		if (resultSet != null) {
			shiftGeomToQueryWindowDataRange(resultSet, vc);
		}
		FeatureSet resultSet2 = null;

		if (hasQueryWin2) {
			// Only the second half of a window that crosses the dateline is queried here.
			geoQueryWin.setRect(queryMBR2[0], queryMBR2[1], queryMBR2[2], queryMBR2[3], vc.getMasterSRID());
			resultSet2 = featureSet.anyInteract(geoQueryWin);
			if (resultSet2 != null)
				shiftGeomToQueryWindowDataRange(resultSet2, vc);
		}

		// Transformation happens after the shift, so shifting is done in the theme's own
		// coordinates.
		if (resultSet != null)
			resultSet.transformTo(vc.getMasterSRID());

		if (hasQueryWin2 && resultSet2 != null)
			resultSet2.transformTo(vc.getMasterSRID());
		
		if (resultSet != null)
			styledFeaturesVec = resultSet.getAllFeatures();

		if (hasQueryWin2 && resultSet2 != null)
			styledFeaturesVec2 = resultSet2.getAllFeatures();

		// Merges the two halves. For example, 3 hits in the first window and 2 in the second give
		// one list of 5. If only the second window has hits, its list is used alone. The first
		// list is extended in place.
		if (styledFeaturesVec == null) {
			if (styledFeaturesVec2 != null)
				styledFeaturesVec = styledFeaturesVec2;
		} else {
			if (styledFeaturesVec2 != null)
				styledFeaturesVec.addAll(styledFeaturesVec2);
		}

		// Returns the merged count, or 0 when neither window returned a set.
		return setStyledFeatures(styledFeaturesVec);
	}

	 // To check if Query crosses with -180 and +180
    private boolean validateQueryWindow(Rectangle2D rect, VisContext vc) {

    	boolean modifiedRect = false;

		double xl = rect.getMinX();
		double xh = rect.getMaxX();
		double yl = rect.getMinY();
		double yh = rect.getMaxY();

		double[] inmbr = { xl, yl, xh, yh };
		double[] inmbrValid = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		double[] inmbrValid2 = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

		// splitQueryMBR always fills inmbrValid and fills inmbrValid2 only when it returns true,
		// meaning the window was split.
		modifiedRect = SRS.splitQueryMBR(inmbr, inmbrValid, inmbrValid2, vc.getMasterSRID());
		
		log.finest("Original query window (" + inmbr[0] + "," + inmbr[1] + ","
					+ inmbr[2] + "," + inmbr[3] + ") is adjusted to"
					+ " (" + inmbrValid[0] + "," + inmbrValid[1] + " "
					+ inmbrValid[2] + "," + inmbrValid[3] + ")");
		
		// queryMBR is overwritten on every call. queryMBR2 is written only on a split and
		// otherwise keeps older values, which is harmless because prepareData reads it only when
		// this method returns true.
		this.setRequestMBR(inmbrValid);
		if (modifiedRect) {
			this.setRequestMBR2(inmbrValid2);
			log.finest("Query box2 is set to: (" + inmbrValid2[0] + ","
					+ inmbrValid2[1] + " " + inmbrValid2[2] + ","
					+ inmbrValid2[3] + ")");
		}

		return modifiedRect;
    }
	
	@Override
	public void postPreparation(VisContext vc) {
		//post Processing
		if(p3List != null) {
			for(int i=0; i<p3List.size(); i++) {
				PPPInterface ppp = p3List.get(i);
				ppp.process(owner, vc, null);
			}
		}
	}

	@Override
	public StyledFeatureI getStyledFeature(int idx) {
		// Index lookup is delegated; before preparation the result is null instead of an
		// exception.
		if (features != null) {
			return features.getStyledFeature(idx);
		}
		return null;
	}

	@Override
	public double[] getDataMBR() {
		if (features == null) {
			return null;
		}
		return features.getDataMBR();
	}

	@Override
	public StyledFeatureI[] getStyledFeatures() {
		if (features != null) {
			return features.getStyledFeatures();
		}
		return null;
	}

	/**
	 * Selection within a window is delegated to the prepared producer; null before preparation.
	 */
	@Override
	public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window,
			String column2Bsolute) {
		if (features != null) {
			return features
					.getSelectedFeaturesAsTheme(window, column2Bsolute);
		}
		return null;
	}

	@Override
	public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
		if (features != null) {
			return features.getSelectedFeatures(window);
		}
		return null;
	}

	public Connection getDBConnection(VisContext vc) throws DataException {
		Connection conn = null;
		try {
			// Failures go through vc.processDataError; if that reports without throwing, null is
			// returned to the caller.
			conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
			if (conn == null) {
				vc.processDataError(
						null,
						log,
						"Cannot obtain connection for data source: "
								+ def.getDataSourceName()
								+ ". Max connection limit reached?");
			}
		} catch (Exception ex) {
			vc.processDataError(ex, log,
					"Exception when obtaining connection for data source: "
							+ def.getDataSourceName());
		}
		return conn;
	}

	// Converts the request MBRs from the master SRS to the theme's native SRS.
	private boolean transformQueryMBRFromMasterToNative(
			double[] inmbrValid, double[] inmbrValid2,
			double[] qmbr, double[] qmbr2,
			Connection conn, VisContext vc, boolean hasQueryWin2)
			throws DataException {

		double masterScale = vc.getCurrentScale();
		
		// Counts as full extent only when the scale is infinite and the first bound is NaN or
		// infinite. In that case both output arrays stay untouched and the method returns true.
		boolean isFullExt = ((masterScale == Double.POSITIVE_INFINITY) || (masterScale == Double.NEGATIVE_INFINITY)) 
							&& (Double.isNaN(inmbrValid[0]) || (inmbrValid[0] == Double.NEGATIVE_INFINITY) || (inmbrValid[0] == Double.POSITIVE_INFINITY));

		if (!isFullExt) {
			double[] outmbr = null;
			outmbr = Util.convertMBR(inmbrValid, vc.getMasterSRID(), def.getSrid(), conn);
			if (outmbr != null) {
				for (int k = 0; k < 4; k++)
					(qmbr)[k] = outmbr[k];
				log.finest("Transformed query box:" + "[" + qmbr[0] + "," + qmbr[1] + " " + qmbr[2] + "," + qmbr[3] + "]");
				
			} else {
				// Failing to convert the main window is an error and stops the request with false.
				vc.processDataError(null, log,RSBundle.getMsg("MAPVIEWER-01024"));
				return false;
			}
			outmbr = null;

			if (hasQueryWin2) {
				outmbr = Util.convertMBR(inmbrValid2,vc.getMasterSRID(), def.getSrid(), conn);
				if (outmbr != null) {
					for (int k = 0; k < 4; k++)
						(qmbr2)[k] = outmbr[k];
					log.finest("Transformed query box2:" + "[" + (qmbr2)[0] + "," + (qmbr2)[1] + " " + (qmbr2)[2] + "," + (qmbr2)[3] + "]");

				} else {
					// A failed second window only logs a warning: qmbr2 keeps its old values and
					// the method still returns true.
					log.warning("Error in converting query MBR2");
				}
			}
		}
		return true;
	}

	// Merge left and right MBRs into same big MBR
	private void mergeReqMBRs(double[] qmbr1, double[] qmbr2, double[] mbr) {

		// qmbr1 is valid MBR. Always present
		if (qmbr1 == null || (Double.isNaN(qmbr1[0]))) {
			log.finest("Error in qmbr1: request window not properly specified. ");
			return;
		}

		// The y-range always comes from the first window; only the x-range is widened.
		mbr[1] = qmbr1[1];
		mbr[3] = qmbr1[3];

		if (qmbr2 != null && (!Double.isNaN(qmbr2[0]))) {

			// Set x- Range
			if (qmbr1[0] > qmbr2[2]) {
				mbr[0] = qmbr1[0];
				mbr[2] = qmbr1[2] + (qmbr2[2] - qmbr2[0]);
			} else {
				mbr[0] = qmbr1[0] - (qmbr2[2] - qmbr2[0]);
				mbr[2] = qmbr1[2];
			}
		} else {
			// Typical case.
			// Set x- Range
			mbr[0] = qmbr1[0];
			mbr[2] = qmbr1[2];
		}
		return;
	}
	
	/**
	 * Decides whether the theme is drawn at the current scale. The master scale is scaled by the
	 * ratio of the request-window height to the height of the extent given by xi..yf. For example,
	 * a window height of 20 against an extent height of 40 gives a factor of 0.5, so a master
	 * scale of 1000 becomes 500.
	 */
	private boolean checkThemeScale(double xi, double yi, double xf, double yf, 
			double[] qmbr1, double[] qmbr2, 
			Connection conn, VisContext vc, boolean hasQueryWin2)
			throws DataException {

		double xl, yl, xh, yh;

		if (hasQueryWin2) {
			double[] tmpmbr = new double[4];
			// With a split window the merged x-range is used; the scale factor depends only on the
			// y-range, which is the same for both halves.
			mergeReqMBRs(qmbr1, qmbr2, tmpmbr);
			xl = tmpmbr[0];
			yl = tmpmbr[1];
			xh = tmpmbr[2];
			yh = tmpmbr[3];
		} else {
			xl = qmbr1[0];
			yl = qmbr1[1];
			xh = qmbr1[2];
			yh = qmbr1[3];
		}

		SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
		SRS srs = sc.get(def.getSrid());
		
		// Ratio of the request window height to the given extent's height
		double factor = Math.abs(yh - yl) / Math.abs(yf - yi);

		// Compare theme scale range with user scale
		double masterScale = vc.getCurrentScale();
		log.finer("[Master scale] " + masterScale + " [Theme scale factor] " + factor);
		double scale = masterScale * factor;
		
		if("RATIO".equals(getTheme().getScaleType())) {
			double centerx;
			double centery;
			// When the theme and master SRIDs are both set and differ, the ratio scale is computed
			// in the master SRS around the center of the given extent, with factor 1.
			if(vc.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != vc.getMasterSRID()) {		
				srs = sc.get(vc.getMasterSRID());
				centerx = (xi + xf)/2;
				centery = (yi + yf)/2;	
				factor = 1;
			} else {
				centerx = (xl + xh)/2;
				centery = (yl + yh)/2;
			}

			// Tile and feature info requests on geodetic data use the origin as center
			if ((vc.isTileRequest() || vc.isGetFeatureInfoRequest())
					&& srs != null && srs.isGeodetic()) {
				centerx = 0;
				centery = 0;
			}

			// Without an SRS the ratio scale cannot be computed, so the request is reported as an
			// error and the theme is skipped.
			if (srs == null) {
				vc
						.processDataError(
								null,
								log,
								RSBundle
										.getMsg("MAPVIEWER-01025"));
				return false;
			}
			double mapScale = (masterScale * factor);
			// The ratio scale is rounded to a whole number before it is compared with the theme
			// limits.
			scale = Math.round(srs.getRatioScale(mapScale, new Point2D.Double(centerx, centery)));
			log.finer("Ratio scale to compare: " + scale);
		}

		// check min, max Scale definition of the theme
		if (!getTheme().withinRenderScaleLimits(scale)) {
			log.finer("Scale definition for theme " + getTheme().getName()
					+ " is out of range.");
			return false;
		}
		
		// check the label scale definition of the theme, if needed
		if (!getTheme().withinLabelScaleLimits(scale)) {
			log.finer("Label Scale definition for theme " + getTheme().getName()
					+ " is out of range. Labels will not be rendered.");
				getTheme().setShowLabels(false);
		}

		return true;
	}
	
	/**
	 * Returns the geometry cache group, creating it when missing. With transformSRid, a group per
	 * master SRID is used and its creation is attempted first; if that fails, null is returned.
	 * When caching mode is 3, nothing is created and the result may be null.
	 */
	CacheGroup getOrCreateCacheGroup(boolean transformSRid, VisContext vc) {
		String cacheGroupName = def.getCacheGroupName();
		if (transformSRid) {
			cacheGroupName = def.getCacheGroupName(vc.getMasterSRID());
			if (cacheGroupName == null && def.cachingMode != 3) {
				if (!def.createCacheGroup(vc.getMasterSRID())) {
					log.severe("Could not create Cache group for SRid = "
							+ vc.getMasterSRID());
					return null;
				}
				cacheGroupName = def.getCacheGroupName(vc.getMasterSRID());
			}
		}
		CacheGroup cg = CacheMgr2.getGroup(def.getCacheSubRegionName(),
				cacheGroupName);
		if (cg == null && def.getCachingMode() != 3) {
			// Groups created here are not pinned, unlike those from createCacheGroup with caching
			// mode 2.
			CacheMgr2.createGeomGroup(def.getCacheSubRegionName(),
					cacheGroupName, 0, false);
			cg = CacheMgr2.getGroup(def.getCacheSubRegionName(), cacheGroupName);
		}
		return cg;
	}

	// Method for data source which is geoJSON files
	public void pinAll(VisContext vc) {
		try {

			// Features are loaded only once per definition. Later calls return at once, as do
			// calls with a blank data source name or theme name.
			if (def != null && def.getFeatureSet() != null)
				return;

			String dsname = def.getDataSourceName();

			if (dsname == null || dsname.trim().length() == 0)
				return;

			CatalogDataSource cds = (CatalogDataSource) DSManager.get(dsname);

			String themename = def.getName();

			if (themename == null || themename.trim().length() == 0)
				return;

			// The data source must be a CatalogDataSource. The returned map is expected to hold an
			// Integer under "srs" and a list of feature maps under "features"; anything else
			// throws and is logged below.
			Map<String, Object> wholeObjMap = cds.getGeoJsonData(themename,
					null);
			// Timing starts after the GeoJSON has been fetched, so the logged load time covers
			// only building the features.
			long t1 = System.currentTimeMillis();
			if(wholeObjMap == null)
				return;
			
			int srid = (Integer) wholeObjMap.get("srs");

			ArrayList<Object> features = (ArrayList) wholeObjMap.get("features");

			// Capacity is 10% above the feature count, for example 1000 features give 1100.
			FeatureSet featureSet = new oracle.sdovis.BufferedFeatureSet(
					features.size() + (int) (features.size() * 0.1));

			// build rules hash
			buildRenderingRuleHash();
			StylingRule[] sr = def.getStylingRules();

			String styName = null;
			String labelCol = null;
			String labelFunc = null;
			String labelStyleName = null;

			// Only the first styling rule's feature style, label column and label style are
			// applied to every feature.
			if (sr != null && sr.length > 0) {
				styName = sr[0].getFeatureStyleName();
				labelCol = sr[0].getLabelColumn();
				labelFunc = sr[0].getLabelFunction();
				labelStyleName = sr[0].getLabelStyleName();

			}

			Field[] iAttrs = def.getIdentifiableColumns();
			boolean csTransform = false;
			for (int i = 0; i < features.size(); i++) {
				JSDOGeometry jGeom = null;
				Map<String, Object> featureObj = (Map) features.get(i);
				if (featureObj == null)
					continue;

				String strKey = null;
				
				// Try to find primary key
				if (featureObj.get("_id") != null) {
					strKey = featureObj.get("_id").toString();
				}

				// Features without a geometry, or whose geometry converts to null, are skipped and
				// never added.
				Map<String, Object> geomObj = (Map) featureObj.get("geometry");

				if (geomObj == null)
					continue;

				jGeom = GeoJson2GeometryUtils.JsonToSDOGeometry(geomObj, srid);

				if (jGeom != null) {
					Map<String, Object> propertiesObj = (Map) featureObj
							.get("properties");

					String curLabel = null;
					Field[] myIAttrs = null;
					// The identifiable array keeps its length even when a feature has no
					// properties, so those entries stay null.
					if (iAttrs != null && iAttrs.length > 0)
						myIAttrs = new Field[iAttrs.length];

					if (propertiesObj != null) {

						if (labelCol != null) {
							curLabel = Objects.toString(propertiesObj.get(labelCol), null);
						}

						if (iAttrs != null) {
							for (int k = 0; k < iAttrs.length; k++) {
								// A property that is missing gives a Field with a null value
								// rather than an error.
								String strName = Objects.toString(propertiesObj
										.get(iAttrs[k].getName()), null);

								Field myF = new Field(strName);
								myIAttrs[k] = myF;

								myF.setName(iAttrs[k].getName());
								myF.setDisplayName(iAttrs[k].getDisplayName());

							}
						}

					}

					ArrayList<Object> labelBoxList = (ArrayList) featureObj
							.get("label_box");
					StyledFeatureI sf = getNewStyledFeatureInstance();
					boolean simpleShapes = owner.getDecorator().isSimplifiedShapes();
					sf.setShapeSimplified(simpleShapes);
					
					sf.setID(strKey);
					sf.setGeometry(jGeom);
					sf.setDataSource(def.getDataSourceName());
					sf.setThemeName(def.getName());
					
					// Set Feature Style Name
					sf.setFeatureStyleName(styName);
					
					// Blank labels are not set, and the label style is applied only together with
					// a label.
					if (curLabel != null && curLabel.trim().length()>0) {
						sf.setLabel(curLabel);
						sf.setLabelStyleName(labelStyleName);
					}
					
					if (myIAttrs != null) {
						sf.setIdentifiableAttributes(myIAttrs);
					}
					featureSet.add(sf);
				}
			}

			long t2 = System.currentTimeMillis();

			// The index is built before the set is published on the definition, so prepareData
			// never queries an unindexed set.
			featureSet.updateIndex();
			def.setFeatureSet(featureSet);

			long t3 = System.currentTimeMillis();

			log.finest("Loading " + features.size() + " features in "
					+ (t2 - t1) + " milliseconds");
			log.finest("Indexing " + features.size() + " features in "
					+ (t3 - t2) + " milliseconds");
		} catch (Exception e) {
			// Any failure abandons the load and leaves the definition's feature set unset, so the
			// next request retries.
			log.warning(e.getMessage());
		}
	}

	@Override
	public void destroy() {
		// Releases the prepared producer; afterwards accessors return null or 0 until the next
		// preparation.
		if (features != null) {
			features.destroy();
		}
		features = null;
	}

	@Override
	public void abort() {
		aborted = true;
		// Call cancel method on PreparedStatement
		try {
			if (stmt != null && !stmt.isClosed()) {
				stmt.cancel();
			}
		} catch (Exception e) {
			// A failed cancel is only logged, so abort never throws.
			log.warning(e.getMessage());
		}
	}

	public List fetchFeatures(SpatialOp query, VisContext vc, boolean highlight)
			throws Exception {

		long t1 = System.currentTimeMillis();

		List styledFeaturesVec = new ArrayList();

		return styledFeaturesVec;
	}

	protected JSDOGeometry loadGeom(ResultSet rs, boolean unpickler,
			boolean isOracleDB, int nextColumnToRead) throws Exception {
		// Reads the geometry at nextColumnToRead with the Oracle reader, or with the JavaDB reader
		// otherwise.
		if (isOracleDB) {
			return JDBCUtil.loadGeometry(rs, nextColumnToRead, unpickler);
		} else {
			return JDBCUtil.loadGeometryFromJavaDB(rs, nextColumnToRead);
		}
	}

	protected JSDOGeometry loadGeom(CacheGroup cg, ResultSet rs,
			String cacheKey, boolean unpickler, boolean isOracleDB,
			int nextColumnToRead) throws Exception {
		JSDOGeometry geom = null;
		// The cache is bypassed when caching mode is 3, when no group exists or when a workspace
		// is set, and the geometry is then read straight from the row.
		if (def.getCachingMode() == 3 || cg == null
				|| getTheme().getDecorator().getWorkspaceName() != null) {
			geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
			return geom;
		}

		// A null cache key means the geometry is read from the row on every call and is never
		// stored.
		if (cacheKey != null) {
			geom = (JSDOGeometry) cg.get(cacheKey);
		}
		if (geom == null) {
			geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
			if (geom != null) {
				if (cacheKey != null) {
					// The geometry's own size is passed as its cost in the cache.
					cg.put(cacheKey, geom, geom.getSize());
				}
			}
		}
		return geom;
	}

	/*
	 * Load the attribute that should be rendered
	 */
	public void loadAttributeData(ResultSet rs, StyledFeatureI sf, int totalCol,
			ResultSetMetaData meta, int nextCol) throws SQLException, IOException {
		// The capacity hint requires totalCol to be at least 6 plus the number of key columns;
		// otherwise the Vector constructor throws IllegalArgumentException.
		Vector attrs = new Vector(totalCol - 6 - def.getNumKeyColumns());
		// JDBC columns are 1-based, so this reads nextCol through totalCol inclusive.
		for (int i = nextCol; i < totalCol + 1; i++) {
			Field field = null;
			String name = meta.getColumnName(i);
			int sqlType = meta.getColumnType(i);
			field = Util.getFieldFromResultSet(sqlType, rs, i);
			field.setName(name);
			attrs.add(field);
		}

		Field[] iAttrs = def.getIdentifiableColumns();
		if (iAttrs == null) {
			sf.setRenderableAttributes((Field[]) attrs
					.toArray(new Field[attrs.size()]));
		} else {
			Field[] myIAttrs = new Field[iAttrs.length];

			int c;
			for (int i = 0; i < iAttrs.length; i++) {
				Field idAttr = iAttrs[i];
				String name = idAttr.getName();
				c = 0;
				while (c < attrs.size()) {
					Field candidate = (Field) attrs.get(c);
					String candName = candidate.getName();
					// Names match ignoring case, or after removing spaces, '|' and apostrophes, so
					// "Pop Total" matches "POPTOTAL".
					if (name.equalsIgnoreCase(candName)
							|| name.replaceAll("[ |\']", "").equalsIgnoreCase(
									candName.replaceAll("[ |\']", ""))) {
						/** found identifiable attr; store it **/
						myIAttrs[i] = candidate;
						candidate.setDisplayName(idAttr.getDisplayName());
						// A matched column is kept among the renderable attributes only when a
						// styling rule uses it; otherwise it is removed so it is not listed twice.
						// Identifiable columns with no match stay null.
						if (!columnDefinedInStylingRules(idAttr.getName()))
							attrs.remove(c);
						break;
					}
					c++;
				}
			}
			sf.setIdentifiableAttributes(myIAttrs);
			// When every column went to the identifiable set, the renderable attributes are left
			// unset rather than set to an empty array.
			if (attrs.size() > 0)
				sf.setRenderableAttributes((Field[]) attrs
						.toArray(new Field[attrs.size()]));
		}
	}

	protected void loadLabel(ResultSet rs, StyledFeatureI sf,
			ResultSetMetaData meta, ResourceBundle resourceBundle, int nextCol)
			throws SQLException {
		// The label is read at nextCol and its style name at the next column. An empty label is
		// treated as null, and no translation is done.
		String label = rs.getString(nextCol);
		if ((label != null) && (label.length() == 0)) {
			label = null;
		}
		sf.setLabel(label);
		sf.setLabelStyleName(rs.getString(nextCol + 1));
		if (label != null) {
			if (resourceBundle != null) {
				String translateLabel = I18nUtil.getTranslation(label, resourceBundle);
				sf.setTranslatedLabel(translateLabel);
			}
		}
	}

	public void createCacheGroup(int SRid) {
		Integer id = new Integer(SRid);
		// Groups are recorded per SRID in the definition's SRID cache, so a repeated request only
		// logs and returns.
		if (def.getSRidCache().get(id) != null) {
			log.info("Cache group for SRid " + SRid + " already exists.");
			return;
		}

		log.finer("Creating a cache group for SRID: " + SRid);
		String cacheGroupName = def.getBaseTable() + "_" + def.getGeomColumn()
				+ "_" + SRid + "_PDT_GEOM#" + def.getDataSourceName();

		log.finer("Cache group: " + cacheGroupName);
		// The group is pinned only when caching mode is 2.
		boolean pinned = (def.getCachingMode() == 2);
		try {
			CacheMgr2.createGeomGroup(def.getCacheSubRegionName(),
					cacheGroupName, 0, pinned);
		} catch (Exception e) {
			log.log(Level.SEVERE, "error creating geom cache group.", e);
		}
		// The name is recorded even when creation threw, so a later call will not try again.
		def.getSRidCache().put(id, cacheGroupName);
	}

	public int setStyledFeatures(List styledFeaturesVec) {

		features = new LocalThemeDataProducer(owner);
		features.setBackupNeeded(false);
		features.setStyledFeatures(styledFeaturesVec);

		// A null list yields an empty producer and a count of 0.
		return styledFeaturesVec != null ? styledFeaturesVec.size() : 0;
	}

	protected boolean columnDefinedInStylingRules(String col) 
	{
		StylingRule[] rules = def.getStylingRules();
		if (rules == null)
			return false;
		
		// Checks the column name, ignoring case, against the attribute columns of every styling
		// rule; rules without columns are skipped.
		for (int i = 0; i < rules.length; i++) {
			String[] columns = rules[i].getAttributeColumnsAsArray();
			if (columns == null)
				continue;

			for (int j = 0; j < columns.length; j++) {
				if (col.equalsIgnoreCase(columns[j]))
					return true;
			}
		}
		return false;
	}

	public void setBindingParameters(Object[] bindingParams)  {
		bindingParameters = bindingParams;
	}

	public Object[] getBindingParameters() {
		return bindingParameters;
	}
	
	@Override
	public StyledFeatureI getNewStyledFeatureInstance() {
		// Depends on the heat-map flag that prepareData sets before loading.
		if(def.isHeatMapTheme) 
			return new HMPointFeature();
		else 
			return new StyledFeature();
	}
	
	private void extendMbr(double[] mbr) {
		if (mDataExtent == null) {
			mDataExtent = new Rectangle2D.Double(mbr[0], mbr[1], 0, 0);
		} else {
			mDataExtent.add(mbr[0], mbr[1]);
		}
		// Longer MBR arrays keep the upper corner at indexes 3 and 4
		if (mbr.length == 4) {
			mDataExtent.add(mbr[2], mbr[3]);
		} else {
			mDataExtent.add(mbr[3], mbr[4]);
		}

	}

	/**
	 * Maps the upper-cased style name, "#" and the rule index to that rule's rendering rules; for
	 * example style "roads" at index 2 gives "ROADS#2". Returns null when there are no rules or
	 * none has both a style and rendering rules.
	 */
	private Hashtable buildRenderingRuleHash() {

		if (def.getStylingRules() == null)
			return null;

		StylingRule[] srules = def.getStylingRules();

		if (srules.length == 0)
			return null;

		Hashtable rhash = new Hashtable();

		for (int i = 0; i < srules.length; i++) {
			String style = srules[i].getFeatureStyleName();
			RenderingRule[] rrule = srules[i].getRenderingRules();
			if (style != null && rrule != null) {
				rhash.put(style.toUpperCase() + "#" + i, rrule);
			}
		}

		if (rhash.size() == 0)
			return null;

		return rhash;
	}

	protected void loadNewFeatures(List featVector) {

	}

	protected void loadEditFeatures(Rectangle2D mbr, List featVector) {
	}
	
	/**
	 * The list is created on first use; the same processor can be added more than once.
	 */
	public void addP3(PPPInterface p3) {
		if(p3List == null) {
			p3List = new ArrayList<PPPInterface>(5);
		}
		p3List.add(p3);
	}
		
	public List<PPPInterface> getP3List() {
		return p3List;
	}
	
	/**
	 * Removes every entry identical (==) to p3. The i-- re-checks the slot after a removal, so
	 * adjacent duplicates are not skipped. An emptied list is reset to null.
	 */
	public void removeP3(PPPInterface p3) {
		if(p3List != null) {
			for(int i=0; i<p3List.size(); i++) {
				PPPInterface p3Item = p3List.get(i);
				if(p3Item == p3){
					p3List.remove(i);
					i--;
				}
			}
			if(p3List.size() == 0) {
				p3List = null;
			}
		}
	}

	public void removeAllP3s() {
		if(p3List != null) {
			p3List.clear();
			p3List = null;
		}
	}
	
	/**
	 * Loads features only when the definition has no tree, using a fresh context whose master SRID
	 * is the theme's own SRID. Returns false only if a Throwable escapes pinAll.
	 */
	protected boolean pinAllFeatures() {
		
		if (def.getTree() == null)
		{
			try {
				VisContext vc1 = new VisContext();
				vc1.setMasterSRID(def.getSrid());
				pinAll(vc1);				
			} catch (Throwable e) {
				log.severe(e.getMessage());
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * Copies the first four values, so the array must hold at least four elements.
	 */
	public void setRequestMBR(double[] mbr) {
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
	 * Returns the internal array itself, so changes made by the caller affect later requests.
	 */
	public double[] getRequestMBR() {
		return queryMBR;
	}

	public double[] getRequestMBR2() {
		return queryMBR2;
	}
}
