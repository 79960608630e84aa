package oracle.sdovis.theme;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.GeoRasterBitmapMask;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.GeoRasterCacheMgr;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.SRS;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.VirtualMosaicParameters;

/**
 * The geoRaster theme definition.
 */
public class GeoRasterThemeDefinition extends ThemeDefinition {
	/** Logger */
	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	/** query to the georaster column (only one row) */
	String query = null;
	/** should this image be viewed in its original pixel resolution? */
	boolean preserveScale = true;
	/** should this theme be served pass-through */
	boolean passThrough = true;

	/** the georaster column name */
	String mGeoRasterColumn = null;
	/** raster data table name */
	String mRasterTable = null;
	/** raster id */
	String mRasterId = null;
	/** band num */
	String mBands = null;
	/** raster pyramid */
	String mRasterPyramid = null;
	/** pyramid level */
	int pyramidLevel = 0;
	/** whether this theme is a predefined one */
	boolean predefined = false;
	/** base table from which to extract the georaster column */
	String mBaseTable = null;
	/** the key column */
	String mKeyColumn = null;

	StylingRule mSRule = null;

	/** description of the caching group to which this theme belongs to */
	protected String cacheGroupName = null;
	/** description of the caching sub-region to which this theme belongs to */
	String cacheSubRegionName = null;
	/** unit name (e.g. "meters") */
	String unit = null;
	/** resolution in unit */
	double resolution = -1;
	/** alpha */
	float alpha = 1.0f;
	/** spatial resolution: res[0]=> pixelsize for X, res[1]=> pixelsize for Y */
	double[] sptResolution = null;
	/** last raster id used to calculate the spatial resolution */
	double lastRasterId = -1.0;
	/** last raster data table used to calculate the spatial resolution */
	String lastRdtTable = null;

	/**
	 * (optional) the mask expressed in polygon IF mask table not provided
	 */
	JSDOGeometry polygonMask = null;
	/** (optional) the polygon mask table name. */
	String pmaskTable = null;
	/** (optional) the polygon mask geometry column name. */
	String pmaskGeomColumn = null;
	/** (optional) polygon mask query condition. */
	String pmaskQCondition = null;
	/** (optional) polygon mask table key column for join with georaster table. */
	String pmaskJoinColumn = null;
	/** (optional) georaster column's key string column for join with mask table. */
	String pmaskJoinGeorColumn = null;

	// IMAGE PROCESS OPERATIONS: START
	/** image processing operation name for linear */
	public final static String LINEARSTRETCH_OPERATION = "LINEARSTRETCH";
	/** image processing operation name for normalize */
	public final static String NORMALIZE_OPERATION = "NORMALIZE";
	/** image processing operation name for equalize */
	public final static String EQUALIZE_OPERATION = "EQUALIZE";
	/** image processing operation name for piecewise linear stretch */
	public final static String PIECEWISE_OPERATION = "PIECEWISELINEARSTRETCH";
	/** image processing operation name for brightness */
	public final static String BRIGHTNESS_OPERATION = "BRIGHTNESS";
	/** image processing operation name for contrast */
	public final static String CONTRAST_OPERATION = "CONTRAST";
	/** image processing operation name for change threshold */
	public final static String THRESHOLD_OPERATION = "CHANGETHRESHOLD";
	/** image processing operation names */
	String[] imageProcessNames = null;
	/**
	 * image processing parameters for operations to be applied on image. key:op name -> value:HashTable param name -> param
	 * value
	 */
	Hashtable imageProcess = null;
	// IMAGE PROCESS OPERATIONS: END

	// BITMAPMASKS START
	/**
	 * GeoRasterBitmapMask for various raster rdt table index: key: <rid>:<rdtname>
	 */
	Hashtable bitmapMasks = null;
	// BITMAPMASKS END

	/** indication whether should the NODATA pixels be transparent */
	private boolean transpNoData = false;
	/** indication of the band to be used as alpha channel */
	private int alphaBand = -1;

	/**
	 * Re-projection mode indicator: BILINEAR: use bilinear interpolation for reprojection (default and usual case) CUBIC: use
	 * cubic interpolation for reprojection NN: use nearest neighbour interpolation for reprojection AVERAGE4: use average
	 * interpolation using 4 pixels for reprojection AVERAGE16: use average interpolation using 16 pixels for reprojection
	 */
	private String reprojMode = "BILINEAR";

	private boolean filterReprojResult = false;
	
	// Interpolation methods for image rendering
	public static String RENDER_INTERPOLATE_NEAREST_NEIGHBOR = "NEAREST_NEIGHBOR";
	public static String RENDER_INTERPOLATE_BILINEAR = "BILINEAR";
	public static String RENDER_INTERPOLATE_BICUBIC = "BICUBIC";
	public static String RENDER_INTERPOLATE_BICUBIC2 = "BICUBIC2";
	
	/**
	 * The interpolation hint used during image rendering in map
	 * (Default: NEAREST_NEIGHBOR).
	 */
	private String renderInterpolationHint = RENDER_INTERPOLATE_NEAREST_NEIGHBOR;

	/** Flag to indicate whether this is a virtual mosaic theme */
	private boolean isVirtualMosaic = false;
	/** Parameters for virtual mosaic */
	private VirtualMosaicParameters vmParams = null;

	/**
	 * Constructor.
	 */
	public GeoRasterThemeDefinition() {
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            theme name
	 * @param dataSource
	 *            datasource name
	 * @param geoRasterTable
	 *            the table that contains GeoRaster column
	 * @param geoRasterColumn
	 *            the GeoRaster column
	 * @param rasterID
	 *            raster ID
	 * @param rasterTable
	 *            raster data table
	 * @param rasterPyramid
	 *            raster pyramid
	 * @param query
	 *            query to the georaster column
	 */
	public GeoRasterThemeDefinition(String name, String dataSource, String geoRasterTable, String geoRasterColumn,
			String rasterID, String rasterTable, String rasterPyramid, String query) {
		this.name = name;
		this.dataSource = dataSource;
		this.mBaseTable = geoRasterTable;
		this.mGeoRasterColumn = geoRasterColumn;
		this.mRasterPyramid = rasterPyramid;
		this.mRasterId = rasterID;
		mRasterTable = rasterTable;
		// if an image query is given, the raster id is not used;
		// otherwise the query is built from the table and raster id
		setImageQuery(query);
		DBDataSource ds = (DBDataSource) DSManager.get(dataSource);
		this.is9i = ds.is9i();
		predefined = false;

		if (rasterPyramid != null) {
			try {
				pyramidLevel = Integer.parseInt(rasterPyramid);
			} catch (Exception ex) {
				log.warning("Invalid pyramid value: 0 will be assumed");
				pyramidLevel = 0;
			}
		} else {
			pyramidLevel = 0;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            theme name
	 * @param dataSource
	 *            datasource name
	 * @param geoRasterTable
	 *            the table that contains GeoRaster column
	 * @param geoRasterColumn
	 *            the GeoRaster column
	 * @param keyColumn
	 *            used to identify an image with in a list of images
	 * @param rasterTable
	 *            raster data table
	 * @param rasterId
	 *            raster id
	 * @param rasterPyramid
	 *            raster pyramid
	 * @param rasterBands
	 *            raster bands
	 * @param styleRules
	 *            styling rules
	 * @param srid
	 *            spatial reference system id
	 */
	public GeoRasterThemeDefinition(String name, String dataSource, String geoRasterTable, String geoRasterColumn,
			String keyColumn, String rasterTable, String rasterId, String rasterPyramid, String rasterBands,
			StylingRule styleRules[], int srid) {
		String pdquery = null;

		try {
			DBDataSource ds = (DBDataSource) DSManager.get(dataSource);
			this.is9i = ds.is9i();
			predefined = true;
			this.name = name;
			this.dataSource = dataSource;
			this.mBaseTable = geoRasterTable;
			this.mKeyColumn = keyColumn;
			this.mGeoRasterColumn = geoRasterColumn;
			this.passThrough = false;
			this.srid = srid;
			if (styleRules != null) {
				mSRule = styleRules[0];
				this.passThrough = styleRules[0].isQueryPassThrough();
			}
			mBands = rasterBands;
			mRasterTable = rasterTable;
			mRasterId = rasterId;
			mRasterPyramid = rasterPyramid;
			setImageQuery(pdquery);
		} catch (Exception ex) {
			log.severe(ex.getMessage());
			throw new IllegalArgumentException(ex.getMessage());
		}

		if (rasterPyramid != null) {
			try {
				pyramidLevel = Integer.parseInt(rasterPyramid);
			} catch (Exception ex) {
				log.warning("Invalid pyramid value: 0 will be assumed");
				pyramidLevel = 0;
			}
		} else {
			pyramidLevel = 0;
		}
	}

	/**
	 * Constructor of virtual mosaic theme.
	 * 
	 * @param name
	 *            theme name
	 * @param dataSource
	 *            datasource name
	 * @param baseTable
	 *            the table that contains GeoRaster column
	 * @param geoRasterColumn
	 *            the GeoRaster column of the base table
	 * @param vmParameters
	 *            parameters that define the virtual mosaic
	 */
	public GeoRasterThemeDefinition(String name, String dataSource, String baseTable, String geoRasterColumn,
			VirtualMosaicParameters vmParameters) {
		this.name = name;
		this.dataSource = dataSource;
		this.mBaseTable = baseTable;
		this.mGeoRasterColumn = geoRasterColumn;
		if (vmParameters == null) {
			vmParams = new VirtualMosaicParameters();
		} else {
			vmParams = vmParameters;
		}
		isVirtualMosaic = true;
		// set the SRID
		setSrid(vmParams.getSrid());
		if (srid <= 0) {
			setSrid(DSUtil.getTableSrid(dataSource, baseTable, geoRasterColumn + ".SPATIALEXTENT"));
		}
	}

	/**
	 * Determine whether this theme is part of a virtual mosaic theme.
	 * 
	 * @return True if it is else false.
	 */
	public boolean isVirtualMosaicTheme() {
		return isVirtualMosaic;
	}

	/**
	 * Return the parameters that define the virtual mosaic of this theme. If this theme is not part of a virtual mosaic,
	 * return null.
	 * 
	 * @return The parameters that define the virtual mosaic.
	 */
	public VirtualMosaicParameters getVirtualMosaicParams() {
		if (!isVirtualMosaic) {
			return null;
		}

		return vmParams;
	}

	/**
	 * Return the base-table from where the GeoRaster column is extracted.
	 */
	public String getBaseTable() {
		return mBaseTable;
	}

	/**
	 * Sets the base-table from where the GeoRaster column is extracted.
	 * 
	 * @param table
	 *            the base table
	 */

	public void setBaseTable(String table) {
		this.mBaseTable = table;
	}

	/**
	 * Sets the GeoRaster column.
	 * 
	 * @param georCol
	 *            the GeoRaster column
	 */

	public void setGeoRasterColumn(String georCol) {
		this.mGeoRasterColumn = georCol;
	}

	/**
	 * Sets the raster data table name.
	 * 
	 * @param rastertable
	 *            raster data table name.
	 */

	public void setRasterTable(String rastertable) {
		this.mRasterTable = rastertable;
	}

	/**
	 * Sets the raster id.
	 * 
	 * @param rasterid
	 *            raster id.
	 */

	public void setRasterId(String rasterid) {
		this.mRasterId = rasterid;
	}

	/**
	 * Sets the pyramid level.
	 * 
	 * @param level
	 *            pyramid level.
	 */
	public void setPyramidLevel(String level) {
		try {
			pyramidLevel = Integer.parseInt(level);
		} catch (Exception ex) {
			pyramidLevel = 0;
		}
	}

	/**
	 * Gets the pyramid level.
	 * 
	 * @return the pyramid.
	 */
	public int getPyramidLevel() {
		return pyramidLevel;
	}

	/**
	 * Sets the bands.
	 * 
	 * @param bands
	 *            bands.
	 */
	public void setBands(String bands) {
		this.mBands = bands;
	}

	/**
	 * 'Get' the bands.
	 * 
	 * @return bands the raster bands.
	 */
	public String getBands() {
		return this.mBands;
	}

	/**
	 * Sets the theme as pass-through.
	 * 
	 * @param v
	 *            should this theme be served pass-through
	 */
	public void setASIS(boolean v) {
		this.passThrough = v;
	}

	/**
	 * Sets image resolution with unit.
	 * 
	 * @param unit
	 *            distance unit
	 * @param res
	 *            resolution
	 */
	public void setImageResolution(String unit, double res) {
		if ((unit == null) || ((SRS.distUnitList.get(unit.toUpperCase()) == null))) {
			throw new IllegalArgumentException("Invalid image resolution unit given.");
		}

		this.unit = unit.toUpperCase();
		resolution = res;

		log.finest("image resolution: " + res + ", unit: " + unit);
	}

	/**
	 * Returns image resolution unit. return null if no resolution is set before
	 */
	public String getImageResolutionUnit() {
		return unit;
	}

	/**
	 * Returns image resolution. return -1 if no resolution is set before
	 */
	public double getImageResolution() {
		return this.resolution;
	}

	/**
	 * Sets the image query. Either imageQuery or the (table, geor_col, pyramid, rasterId(optional) can be set.
	 * 
	 * @param _query
	 *            the query that access the georaster column named as grt.
	 */
	public void setImageQuery(String _query) {
		if (_query == null) {
			query = "select grt." + mGeoRasterColumn + " from " + mBaseTable + " grt where grt." + mGeoRasterColumn
					+ ".rasterid = ?";
			if (mRasterTable != null) {
				query += " and grt." + mGeoRasterColumn + ".rasterdatatable = ?";
			}
		} else {
			query = _query;
			// the raster id is not used with a user query
			mRasterId = null;
		}
	}

	/**
	 * Gets the image query.
	 * 
	 * @return the image query.
	 */
	public String getImageQuery() {
		return query;
	}

	/**
	 * Sets the alpha for this image theme.
	 * 
	 * @param a
	 *            the alpha
	 */
	public void setAlpha(float a) {
		this.alpha = a;
	}

	/**
	 * Returns the alpha of this image theme.
	 */
	public float getAlpha() {
		return alpha;
	}

	@Override
	public String getThemeType() {
		return "GEORASTER";
	}

	/**
	 * Returns the spatial resolution of the raster data. return null if failed in getting spatial resolution.
	 */
	public double[] getSpatialResolution(int pyramid, double rasterId, String rasterTable, Connection conn) {
		double[] res = null;

		if ((sptResolution != null) && (lastRasterId != -1) && (lastRdtTable != null) && (rasterId == lastRasterId)
				&& (lastRdtTable.equalsIgnoreCase(rasterTable))) {
			res = new double[2];
			res[0] = sptResolution[0] * Math.pow(2, pyramid);
			res[1] = sptResolution[1] * Math.pow(2, pyramid);
			log.finest("Res X: " + res[0] + "   Res Y: " + res[1] + "  Pyramidlevel: " + pyramid);
			return res;

		}

		String rdtcompl = "";
		if (rasterTable != null) {
			rdtcompl = " and a." + mGeoRasterColumn + ".rasterdatatable = ?";
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ptstmt = "SELECT sdo_geor.getmodelcoordinate(a." + mGeoRasterColumn + ",0,sdo_number_array(?,?)) pt_geom "
				+ "FROM " + mBaseTable + " a WHERE a." + mGeoRasterColumn + ".rasterid = ?" + rdtcompl;

		try {
			// calculate coordinate of (0,0)
			stmt = conn.prepareStatement(ptstmt);
			stmt.setInt(1, 0);
			stmt.setInt(2, 0);
			stmt.setDouble(3, rasterId);
			if (rasterTable != null) {
				stmt.setString(4, rasterTable.toUpperCase());
			}

			rs = stmt.executeQuery();
			double[] pt00_coord = null;

			if (rs != null && rs.next()) {
				JSDOGeometry geom = JDBCUtil.loadGeometry(rs, 1, false);
				pt00_coord = geom.getPoint();
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
			// calculate coordinate of (0,1)
			stmt = conn.prepareStatement(ptstmt);
			stmt.setInt(1, 0);
			stmt.setInt(2, 1);
			stmt.setDouble(3, rasterId);
			if (rasterTable != null) {
				stmt.setString(4, rasterTable.toUpperCase());
			}

			rs = stmt.executeQuery();
			double[] pt01_coord = null;

			if (rs != null && rs.next()) {
				JSDOGeometry geom = JDBCUtil.loadGeometry(rs, 1, false);
				pt01_coord = geom.getPoint();
			}
			if (rs != null) {
				try {
					rs.close();

				} catch (Exception re) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception re) {
				}
			}
			// calculate coordinate of (1,0)
			stmt = conn.prepareStatement(ptstmt);
			stmt.setInt(1, 1);
			stmt.setInt(2, 0);
			stmt.setDouble(3, rasterId);
			if (rasterTable != null) {
				stmt.setString(4, rasterTable.toUpperCase());
			}

			rs = stmt.executeQuery();
			double[] pt10_coord = null;

			if (rs != null && rs.next()) {
				JSDOGeometry geom = JDBCUtil.loadGeometry(rs, 1, false);
				pt10_coord = geom.getPoint();
			}

			if (pt00_coord == null || pt01_coord == null || pt10_coord == null) {
				log.severe("Unable to calculate spatial resolution.");
				return null;
			}

			res = new double[2];
			// resX
			sptResolution = new double[2];
			lastRasterId = rasterId;
			lastRdtTable = rasterTable;

			double d1 = pt01_coord[0] - pt00_coord[0];
			double d2 = pt01_coord[1] - pt00_coord[1];
			res[0] = Math.sqrt(d1 * d1 + d2 * d2);
			sptResolution[0] = res[0];
			res[0] = res[0] * Math.pow(2, pyramid);
			// resY
			d1 = pt10_coord[0] - pt00_coord[0];
			d2 = pt10_coord[1] - pt00_coord[1];
			res[1] = Math.sqrt(d1 * d1 + d2 * d2);
			sptResolution[1] = res[1];
			res[1] = res[1] * Math.pow(2, pyramid);

			log.finest("Res X: " + res[0] + "   Res Y: " + res[1] + "  Pyramidlevel: " + pyramid);
			return res;
		} catch (Exception ex) {
			log.severe("Unable to calculate spatial resolution: " + ex.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
		}
		sptResolution = null;
		lastRasterId = -1;
		lastRdtTable = null;
		return null;

	}

	public String getOriginalPyramidLevel() {
		return mRasterPyramid;
	}

	public void setOriginalPyramidLevel(String level) {
		this.mRasterPyramid = level;
	}

	/**
	 * Returns the Cell Coordinate of the raster. the coordinate is calculated from (x,y) of a point on map.
	 */
	public int[] getCellCoordinate(double x, double y, double rasterId, String rasterTable, int ptSRID, int pyrLevel,
			Connection conn) {

		int[] cellvalue = null;
		String SRid = "null";
		if (ptSRID > 0) {
			SRid = String.valueOf(ptSRID);
		}

		String cellquery = "SELECT sdo_geor.getCellCoordinate(grt." + mGeoRasterColumn + ",?,"
				+ "sdo_geometry(2001,"
				+ SRid
				+ ","
				+ "sdo_point_type(?,?,null), null,null)) coord "
				+ "FROM " + mBaseTable + " grt WHERE grt." + mGeoRasterColumn + ".rasterid = ?";

		if (rasterTable != null) {
			cellquery += " and grt." + mGeoRasterColumn + ".rasterdatatable = ?";
		}
		log.finest("getCellCoordinate query: " + cellquery);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(cellquery);
			stmt.setInt(1, pyrLevel);
			stmt.setDouble(2, x);
			stmt.setDouble(3, y);
			stmt.setDouble(4, rasterId);
			if (rasterTable != null) {
				stmt.setString(5, rasterTable.toUpperCase());
			}

			rs = stmt.executeQuery();

			if (rs != null && rs.next()) {
				Array ar = rs.getArray(1);
				cellvalue = new int[2];
				BigDecimal[] values = (BigDecimal[]) ar.getArray();
				cellvalue[0] = values[0].intValue();// row
				cellvalue[1] = values[1].intValue();// column
				log.finest("Row:" + cellvalue[0] + " Column: " + cellvalue[1]);
				return cellvalue;
			} else {
				return null;
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Exception in getCellCoordinate.", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Returns the model coordinate of the raster, calculated from the (row, column) of a cell.
	 */
	public double[] getModelCoordinate(int row, int column, double rasterId, String rasterTable, int pyrLevel,
			Connection conn) {

		double[] modelvalue = null;

		String modelquery = "SELECT sdo_geor.getModelCoordinate(grt." + mGeoRasterColumn + ",?,sdo_number_array(?,?)) coord "
				+ "FROM " + mBaseTable + " grt WHERE grt." + mGeoRasterColumn + ".rasterid = ?";

		if (rasterTable != null) {
			modelquery += " and grt." + mGeoRasterColumn + ".rasterdatatable = ?";
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(modelquery);
			stmt.setInt(1, pyrLevel);
			stmt.setInt(2, row);
			stmt.setInt(3, column);
			stmt.setDouble(4, rasterId);

			if (rasterTable != null) {
				stmt.setString(5, rasterTable.toUpperCase());
			}

			rs = stmt.executeQuery();

			if (rs != null && rs.next()) {
				JSDOGeometry geom = JDBCUtil.loadGeometry(rs, 1, false);
				modelvalue = new double[2];
				modelvalue = geom.getPoint();
				return modelvalue;
			} else {
				return null;
			}
		} catch (Exception ex) {
			log.log(Level.WARNING, "Exception in getModelCoordinate.", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception re) {
					log.warning(re.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Get the raster id.
	 * 
	 * @return the raster id.
	 */
	public String getRasterId() {
		return mRasterId;
	}

	/**
	 * Get Raster table name.
	 * 
	 * @return the raster table name.
	 */
	public String getRasterTable() {
		return mRasterTable;
	}

	/**
	 * Get georaster column name.
	 * 
	 * @return the georaster column name.
	 */
	public String getGeoRasterColumn() {
		return mGeoRasterColumn;
	}

	/**
	 * Returns the polygon geometric mask.
	 * 
	 * @return The mask polygon or null.
	 */
	public JSDOGeometry getPolygonMask() {
		return polygonMask;
	}

	/**
	 * Sets the polygon geometric mask from coordinates, resetting any mask table settings.
	 * 
	 * @param coords
	 *            Coordinates of mask to set (null means no mask).
	 * @param maskSrid
	 *            The SRS of mask.
	 */
	public void setPolygonMask(double[] coords, int maskSrid) {
		polygonMask = null;
		pmaskTable = null;
		pmaskGeomColumn = null;
		pmaskQCondition = null;
		pmaskJoinColumn = null;
		pmaskJoinGeorColumn = null;

		polygonMaskChanged();

		if (coords == null) {
			return;
		}

		polygonMask = JSDOGeometry.recast(JSDOGeometry.createLinearPolygon(coords, 2, maskSrid));
	}

	/**
	 * Sets the polygon geometric mask, resetting any mask table settings.
	 * 
	 * @param geom
	 *            Geom of mask to set (null means no mask).
	 */
	public void setPolygonMask(JSDOGeometry geom) {

		polygonMask = geom;
		pmaskTable = null;
		pmaskGeomColumn = null;
		pmaskQCondition = null;
		pmaskJoinColumn = null;
		pmaskJoinGeorColumn = null;

		polygonMaskChanged();
	}

	/**
	 * @return The xml definition for georaster theme.
	 */
	@Override
	public String getXMLDefinition() {
		StringBuffer xmlDef = new StringBuffer(2048);
		xmlDef.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules");
		getCommonAttributes(xmlDef);
		xmlDef.append(getAttributes());
		xmlDef.append(">\n");

		if (isVirtualMosaic) {
			xmlDef.append(vmParams.getParametersAsXML());
		}

		if ((mSRule != null) && (mSRule.getFeatureCond() != null)) {
			xmlDef.append("  <rule" + PredGeomThemeDefinition.getRuleAttributes(mSRule) + ">\n");
			xmlDef.append(PredGeomThemeDefinition.getRuleFeatures(mSRule));
			xmlDef.append(PredGeomThemeDefinition.getRuleLabel(mSRule));
			xmlDef.append("  </rule>\n");
		}
		xmlDef.append("</styling_rules>");

		return xmlDef.toString();
	}

	/**
	 * The attributes for image theme definition.
	 * 
	 * @return String Representation of the attributes.
	 */
	public String getAttributes() {
		String imgAttr = "";
		if (isVirtualMosaic) {
			imgAttr += " virtual_mosaic=\"true\"";
		}

		// include the raster id and raster table attributes only when there is
		// no rule with a feature condition. the raster id is not set if a
		// GeoRaster query has been provided before, so it is checked too.
		if ((mSRule == null) || ((mSRule != null) && (mSRule.getFeatureCond() == null))) {
			if (mRasterId != null) {
				imgAttr += " raster_id=\"" + mRasterId + "\"";
			}
			if (mRasterTable != null) {
				imgAttr += " raster_table=\"" + mRasterTable + "\"";
			}
		}
		if (mRasterPyramid != null) {
			imgAttr += " raster_pyramid=\"" + mRasterPyramid + "\"";
		}
		if (mBands != null) {
			imgAttr += " raster_bands=\"" + mBands + "\"";
		}

		if (polygonMask != null) {
			imgAttr += " polygon_mask=\"" + polygonMask + "\"";
		}

		return imgAttr;
	}

	/**
	 * The common (for all theme types) attributes to include in the XML object tag.
	 * 
	 * @param xmlAttr
	 *            The XML attribute string
	 */
	void getCommonAttributes(StringBuffer xmlAttr) {
		String themeType = getThemeType();
		if (themeType != null && themeType.trim().length() > 0) {
			xmlAttr.append(" theme_type=\"" + themeType + "\"");
		}

		String key = mKeyColumn;
		if (key != null && key.trim().length() > 0) {
			xmlAttr.append(" key_column=\"" + key + "\"");
		}

		String caching = "normal";
		if (caching != null && caching.trim().length() > 0) {
			xmlAttr.append(" caching=\"" + caching + "\"");
		}
	}

	// IMAGE PROCESS START
	/**
	 * Sets image processing operations to be applied on this image. Existing operations and all of their parameters will be
	 * replaced if any by the new ones.
	 * 
	 * @param names
	 *            list of operation names.
	 * @param parameters
	 *            Hashtable of parameter string of pairs "key, value" for corresponding operation names. null if no
	 *            parameters for any operations.
	 */
	public void setImageProcess(String[] names, Hashtable parameters) {
		imageProcessNames = names;
		imageProcess = parameters;
	}

	/**
	 * Sets image processing operation names to be applied on this image.
	 * 
	 * @param names
	 *            list of operation names.
	 */
	public void setImageProcessNames(String[] names) {
		imageProcessNames = names;
	}

	/**
	 * Get Image processing operation names.
	 * 
	 * @return array of String names.
	 */
	public String[] getImageProcessNames() {
		return imageProcessNames;
	}

	/**
	 * Sets image processing parameters to be applied on this image.
	 * 
	 * @param parameters
	 *            Hashtable of parameter string of pairs "key, value" for corresponding operation names.
	 */
	public void setImageProcessParameters(Hashtable parameters) {
		imageProcess = parameters;
	}

	/**
	 * Get Image processing parameters for any operations.
	 * 
	 * @return Hashtable of parameter string of pairs "key, value" for corresponding operation names.
	 */
	public Hashtable getImageProcessParameters() {
		return imageProcess;
	}

	/**
	 * Add an image processing operation name to be applied to this image.
	 * 
	 * @param opName
	 *            operation name to add.
	 * @return True if add ok, false if error occurs.
	 */
	public boolean addImageProcessOperation(String opName) {
		if (opName == null) {
			return false;
		}

		if (imageProcessNames == null) {
			imageProcessNames = new String[1];
			imageProcessNames[0] = opName;
		} else {
			int size = imageProcessNames.length;
			Vector names = new Vector();

			for (int i = 0; i < size; i++) {
				names.add(imageProcessNames[i]);
			}

			if (names.contains(opName)) {
				return true;
			} else {
				names.add(opName);
			}

			imageProcessNames = (String[]) names.toArray(new String[names.size()]);
		}

		return true;
	}

	/**
	 * Add an image processing operation parameter to be applied to this image.
	 * 
	 * @param opName
	 *            operation name only to be set with that parameter.
	 * @param param
	 *            parameter name to set, the old one will be replaced by this new one if exists already.
	 * @param value
	 *            parameter value to set.
	 * @return True if add ok, false if error occurs.
	 */
	public boolean addImageProcessParameter(String opName, String param, String value) {
		if (opName == null || param == null || value == null) {
			return false;
		}

		Hashtable params = null;

		if (imageProcess == null) {
			imageProcess = new Hashtable();
		}

		params = (Hashtable) imageProcess.get(opName);

		if (params == null) {
			params = new Hashtable();
			imageProcess.put(opName, params);
		}

		params.put(param, value);

		addImageProcessOperation(opName);

		return true;
	}

	/**
	 * Get Image processing parameters for the operation name.
	 * 
	 * @param opName
	 *            operation name to look up.
	 * @return parameter Hashtable for the operation if exists, otherwise return null.
	 */
	public Hashtable getImageProcessParameters(String opName) {
		if (opName == null) {
			return null;
		}

		if (imageProcess != null) {
			return (Hashtable) imageProcess.get(opName);
		}

		return null;
	}

	/**
	 * Clear all image processing operation names and parameter pairs to be applied to this image.
	 */
	public void deleteAllImageProcessOperations() {
		imageProcessNames = null;
		imageProcess = null;
	}

	/**
	 * Remove an image processing operation name.
	 * 
	 * @param opName
	 *            operation name to remove.
	 * @return True if remove ok, false if error occurs.
	 */
	public boolean removeImageProcessOperation(String opName) {
		if (opName == null) {
			return false;
		}

		if (imageProcess != null) {
			imageProcess.remove(opName);

			if (imageProcess.size() == 0) {
				imageProcess = null;
			}
		}

		if (imageProcessNames != null) {
			int size = imageProcessNames.length;
			Vector names = new Vector();

			for (int i = 0; i < size; i++) {
				names.add(imageProcessNames[i]);
			}

			if (!names.contains(opName)) {
				return true;
			} else {
				names.remove(opName);
			}

			if (names.size() > 0) {
				imageProcessNames = (String[]) names.toArray(new String[names.size()]);
			} else {
				imageProcessNames = null;
			}
		}

		return true;
	}

	// IMAGE PROCESS END

	/**
	 * Get the styling rule for this image.
	 * 
	 * @return the style rule.
	 */
	public StylingRule getStylingRule() {
		return mSRule;
	}

	/**
	 * Set the styling rule for this image.
	 * 
	 * @param rule
	 *            the style rule.
	 */
	public void setStylingRule(StylingRule rule) {
		mSRule = rule;
	}

	// BITMAPMASKS START
	/**
	 * Get GeoRasterBitmapMask container, referenced by <rid>:<rdtname>.
	 * 
	 * @return GeoRasterBitmapMask Hashtable
	 */
	public Hashtable getBitmapMasks() {
		return bitmapMasks;
	}

	/**
	 * Set GeoRasterBitmapMasks for raster/rdt combinations.
	 * 
	 * @param masks
	 *            the bitmap masks (null or empty means no masks)
	 */
	public void setBitmapMasks(GeoRasterBitmapMask[] masks) {
		if (masks == null || masks.length == 0) {
			bitmapMasks = null;
		} else {
			bitmapMasks = new Hashtable();
			for (int i = 0; i < masks.length; i++) {
				int rid = masks[i].getRasterId();
				String rdtname = masks[i].getRasterDataTableName();
				bitmapMasks.put("" + rid + ":" + rdtname.toUpperCase(), masks[i]);
			}
		}
	}

	/**
	 * Returns GeoRasterBitmapMask found in container Hashtable, referenced by <rid>:<rdtname>.
	 * 
	 * @param key
	 *            rid:rdt_name
	 * @return GeoRasterBitmapMask
	 */
	public GeoRasterBitmapMask getBitmapMask(String key) {
		if (bitmapMasks == null || key == null) {
			return null;
		}
		return (GeoRasterBitmapMask) bitmapMasks.get(key.toUpperCase());
	}

	// BITMAPMASKS END

	@Override
	public BasicThemeInfo getBasicThemeInfo() {
		BasicThemeInfo ti = new BasicThemeInfo();
		ti.setName(getName());
		ti.setBaseTable(getBaseTable());
		ti.setType("GEORASTER");
		ti.setKeyColumn(mKeyColumn);
		ti.setSrid(getSrid());
		ti.setSpatialColumn(getGeoRasterColumn());

		return ti;
	}

	@Override
	public String[] getRenderingStyles() {
		return null;
	}

	@Override
	public String[] getLabelingStyles() {
		return null;
	}

	/**
	 * Indicate whether or not NODATA pixel is transparent in this image theme.
	 * 
	 * @return True if is, else False.
	 */
	public boolean isNODATATransparent() {
		return transpNoData;
	}

	/**
	 * Set whether or not NODATA pixel will be transparent in this image.
	 * 
	 * @param transp
	 *            Is transparent or not.
	 */
	public void setNODATATransparent(boolean transp) {
		transpNoData = transp;
	}

	/**
	 * Get the band used as the alpha channel in this theme IMAGE. -1 if not used.
	 * 
	 * @return The band used as the alpha channel in this theme IMAGE
	 */
	public int getAlphaBand() {
		return alphaBand;
	}

	/**
	 * Set the band used as the alpha channel in this theme IMAGE.
	 * 
	 * @param band
	 *            The band to set
	 */
	public void setAlphaBand(int band) {
		if (band < 0) {
			alphaBand = -1;
		} else {
			alphaBand = band;
		}
	}

	/**
	 * Indicate details of the polygon geometric mask: mask table and join columns to be used while request images, rather than
	 * using the in-memory coordinates-based polygon mask method.<br>
	 * Note: if this method is used, any in-memory polygon mask will be reset.
	 * 
	 * @param maskTable
	 *            The mask table name.
	 * @param maskGeomColumn
	 *            The mask geometry column name.
	 * @param maskQCondition
	 *            The query condition (null means all mask rows are included).
	 * @param maskJoinColumn
	 *            The mask table's column used to join with the georaster column in the target table.
	 * @param maskJoinGeorColumn
	 *            The georaster table's 'string' column used to join with the mask table, and the column's value should be
	 *            unique.
	 */
	public void setPolygonMaskFromTable(String maskTable, String maskGeomColumn, String maskQCondition,
			String maskJoinColumn, String maskJoinGeorColumn) {

		if (maskTable == null || maskGeomColumn == null)
			return;

		pmaskTable = maskTable;
		pmaskGeomColumn = maskGeomColumn;
		pmaskQCondition = maskQCondition;
		if (maskQCondition != null && maskQCondition.trim().length() == 0) {
			pmaskQCondition = null;
		}
		pmaskJoinColumn = maskJoinColumn;
		pmaskJoinGeorColumn = maskJoinGeorColumn;
		if (maskJoinColumn == null || maskJoinGeorColumn == null) {
			pmaskJoinColumn = null;
			pmaskJoinGeorColumn = null;
		}

		polygonMask = null;

		polygonMaskChanged();
	}

	private void polygonMaskChanged() {
		if (mRasterId != null) { // previous query must be re-built
			query = "select grt." + mGeoRasterColumn;

			if (pmaskJoinGeorColumn != null)
				query += (", grt." + pmaskJoinGeorColumn);

			query += (" from " + mBaseTable + " grt where grt." + mGeoRasterColumn + ".rasterid = ?");

			if (mRasterTable != null)
				query += (" and grt." + mGeoRasterColumn + ".rasterdatatable = ?");
		}
	}

	/**
	 * Get the mask table name.
	 * 
	 * @return The mask table name.
	 */
	public String getPolygonMaskTable() {
		return pmaskTable;
	}

	/**
	 * Set the mask table name.
	 * 
	 * @param table
	 *            The mask table name, null means not set.
	 */
	public void setPolygonMaskTable(String table) {
		pmaskTable = table;
	}

	/**
	 * Get the mask table's geometry column name.
	 * 
	 * @return The mask table's geometry column name.
	 */
	public String getPolygonMaskGeometryColumn() {
		return pmaskGeomColumn;
	}

	/**
	 * Set the mask table's geometry column name.
	 * 
	 * @param column
	 *            The mask table's geometry column name, null means not set.
	 */
	public void setPolygonMaskGeometryColumn(String column) {
		pmaskGeomColumn = column;
	}

	/**
	 * Get the mask query condition (only used to query mask table).
	 * 
	 * @return The mask query condition, null means no such condition.
	 */
	public String getPolygonMaskQueryCondition() {
		return pmaskQCondition;
	}

	/**
	 * Set the mask query condition (only used to query mask table).
	 * 
	 * @param cond
	 *            The mask query condition, null means no such condition.
	 */
	public void setPolygonMaskQueryCondition(String cond) {
		pmaskQCondition = cond;
	}

	/**
	 * Get the mask table's column used to join georaster table.
	 * 
	 * @return The mask table's join column, null means not used.
	 */
	public String getPolygonMaskGeometryJoinColumn() {
		return pmaskJoinColumn;
	}

	/**
	 * Set the mask table's column used to join georaster table.
	 * 
	 * @param column
	 *            The mask table's join column, null means not used.
	 */
	public void setPolygonMaskGeometryJoinColumn(String column) {
		pmaskJoinColumn = column;
	}

	/**
	 * Get the georaster table's column used to join with mask table.
	 * 
	 * @return The georaster column's join column, which should be unique, null means not used.
	 */
	public String getPolygonMaskGeoRasterJoinColumn() {
		return pmaskJoinGeorColumn;
	}

	/**
	 * Set the georaster table's column used to join with mask table.
	 * 
	 * @param column
	 *            The georaster column's join column, which should be unique, null means not used.
	 */
	public void setPolygonMaskGeoRasterJoinColumn(String column) {
		pmaskJoinGeorColumn = column;
	}

	/**
	 * Indicates if the theme uses polygon mask join columns.
	 * 
	 * @return True if theme uses join columns between mask polygon table and geor table.
	 */
	public boolean hasPolygonMaskJoinColumns() {
		if (pmaskJoinColumn != null && pmaskJoinGeorColumn != null) {
			return true;
		}

		return false;
	}

	@Override
	public String[] getHighlightStyles() {
		return null;
	}

	@Override
	public String[] getLabelColumns() {
		return null;
	}

	@Override
	public Field[] getDistinctAttrColumns() {
		return null;
	}

	/**
	 * Get re-projection mode indicator while serving images: BILINEAR: (Default) bilinear interpolation NN:
	 * nearest-neighbour interpolation CUBIC: cubic interpolation AVERAGE4: average of 4 pixels AVERAGE16: average of 16
	 * pixels
	 * 
	 * @return The mode.
	 */
	public String getReprojectionMode() {
		return reprojMode;
	}

	/**
	 * Set re-projection mode indicator while serving images: BILINEAR: (Default) bilinear interpolation NN:
	 * nearest-neighbour interpolation CUBIC: cubic interpolation AVERAGE4: average of 4 pixels AVERAGE16: average of 16
	 * pixels
	 * 
	 * @param mode
	 *            The mode to set: BILINEAR/NN//CUBIC/AVERAGE4/AVERAGE16
	 */
	public void setReprojectionMode(String mode) {

		if (mode == null || mode.equalsIgnoreCase("BILINEAR")) {
			reprojMode = "BILINEAR";
		} else if (mode.equalsIgnoreCase("NN")) {
			reprojMode = "NN";
		} else if (mode.equalsIgnoreCase("CUBIC")) {
			reprojMode = "CUBIC";
		} else if (mode.equalsIgnoreCase("AVERAGE4")) {
			reprojMode = "AVERAGE4";
		} else if (mode.equalsIgnoreCase("AVERAGE16")) {
			reprojMode = "AVERAGE16";
		} else {// someone else
			reprojMode = "BILINEAR";
		}

	}

	/**
	 * Get indicator whether to enable the filtering of re-projection results. Default is false.
	 * 
	 * @return The status.
	 */
	public boolean getFilterReprojectionResult() {
		return filterReprojResult;
	}

	/**
	 * Set indicator whether to enable the filtering of re-projection results. Default is false.
	 * 
	 * @param filter
	 *            The status to set
	 */
	public void setFilterReprojectionResult(boolean filter) {
		filterReprojResult = filter;
	}

	/**
	 * Get the interpolation hint used during image rendering in map
	 * (Default: NEAREST_NEIGHBOR).
	 * 
	 * @return The interpolation hint.
	 */
	public String getRenderInterpolationHint() {
		return renderInterpolationHint;
	}

	/**
	 * Set the interpolation hint used during image rendering in map.
	 * 
	 * @param hint
	 *            Hint to use, NEAREST_NEIGHBOR/BILINEAR/BICUBIC/BICUBIC2
	 */
	public void setRenderInterpolationHint(String hint) {
		if (hint == null || hint.toUpperCase().equals(RENDER_INTERPOLATE_NEAREST_NEIGHBOR)) {
			renderInterpolationHint = RENDER_INTERPOLATE_NEAREST_NEIGHBOR;
		} else if (hint.toUpperCase().equals(RENDER_INTERPOLATE_BILINEAR)) {
			renderInterpolationHint = RENDER_INTERPOLATE_BILINEAR;
		} else if (hint.toUpperCase().equals(RENDER_INTERPOLATE_BICUBIC)) {
			renderInterpolationHint = RENDER_INTERPOLATE_BICUBIC;
		} else if (hint.toUpperCase().equals(RENDER_INTERPOLATE_BICUBIC2)) {
			renderInterpolationHint = RENDER_INTERPOLATE_BICUBIC2;
		}

		else {// someone else
			renderInterpolationHint = RENDER_INTERPOLATE_NEAREST_NEIGHBOR;
		}
	}

	public void clearObjectCache() {

		// If it is a virtual mosaic theme...
		if ((isVirtualMosaicTheme()) && vmParams != null) {
			String key = null;
			if (vmParams.getSQL() != null) {
				key = GeoRasterCacheMgr.buildVMKeyFromSQL(vmParams);
			} else {
				key = GeoRasterCacheMgr.buildVMKeyFromTables(vmParams);
			}

			GeoRasterCacheMgr.removeVMObject(dataSource, key);
		}
	}
}
