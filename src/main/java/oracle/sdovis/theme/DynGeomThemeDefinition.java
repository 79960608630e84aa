package oracle.sdovis.theme;

import java.util.Map;

import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.Util;

/**
 * This class defines a dynamic geometry theme. This theme is a special type of
 * geometry theme.
 * 
 * 
 */
public class DynGeomThemeDefinition extends VectorThemeDefinition {
	protected String mQuery = null;

	protected String mBaseTable = null;

	protected String mSpatialColumn = null;

	protected String mLabelColumn = null;

	protected String mFeatureStyleName = null;

	protected String mLabelStyleName = null;

	protected String mKeyColumn = null;

	private int mBindingVaraiblesNum = 0;

	protected boolean mPassThrough = false;// whether in pass through mode.

	protected String mXcolumn = null;

	protected String mYcolumn = null;

	boolean isHeatMapTheme = false;

	protected String labelAtextTable = null;
	protected String labelLeaderlineStyleName = null;

	/**
	 * Constructor. The query is checked and kept as given; a missing spatial
	 * column or SRID is looked up from the query.
	 * 
	 * @param name the theme name
	 * @param dataSrc the data source name
	 * @param completeQuery the complete query
	 * @param spatialCol the spatial column
	 * @param srid the SRID
	 */
	public DynGeomThemeDefinition(String name, String dataSrc, String completeQuery, String spatialCol, int srid) {
		this.name = name;
		this.dataSource = dataSrc;

		// The allow-check runs on the query as given, which is what is stored.
		if ((completeQuery == null) || (completeQuery.length() == 0) || (!Util.isQueryAllowed(completeQuery)))
			throw new IllegalArgumentException("Illegal or null query string specified.");
		mQuery = completeQuery;
		mSpatialColumn = spatialCol;
		this.srid = srid;

		// The lookup runs only when no spatial column is given or srid is zero or negative. Values
		// it finds replace the given ones, even a non-null spatialCol. A non-numeric "srid" throws
		// NumberFormatException.
		if (spatialCol == null || srid <= 0) {
			Map m = Util.peekDynamicQuery(completeQuery, dataSrc, spatialCol);
			if (m != null) {
				if (m.get("gc") != null)
					mSpatialColumn = (String) m.get("gc");
				if (m.get("srid") != null)
					this.srid = Integer.parseInt((String) m.get("srid"));
				// Pass-through is set only when the caller passed exactly 0, the lookup gave no
				// SRID, and it reports "hasrecord" as false. A negative srid never enables it.
				if (srid == 0 && this.srid == 0) {
					String hasRecord = (String) m.get("hasrecord");
					if ((hasRecord != null) && hasRecord.equalsIgnoreCase("false")) {
						mPassThrough = true;
					}
				}
			}
		}
		// dataSrc must name a registered AbstractDBDataSource; any other kind fails the cast.
		AbstractDBDataSource ds = (AbstractDBDataSource) DSManager.get(dataSrc);
		is9i = ds.is9i();
		// The count is taken from the query at construction; setQuery takes it again.
		mBindingVaraiblesNum = SharedUtils.countBindingVariables(mQuery);
	}

	/**
	 * Leaves the query null and the binding-variable count at 0.
	 */
	public DynGeomThemeDefinition() {

	}

	/**
	 * Get the query
	 * 
	 * @return the mQuery
	 */
	public String getQuery() {
		return mQuery;
	}

	/**
	 * Get the base table
	 * 
	 * @return the mBaseTable
	 */
	public String getBaseTable() {
		return mBaseTable;
	}

	/**
	 * Get the spatial column
	 * 
	 * @return the mSpatialColumn
	 */
	public String getSpatialColumn() {
		return mSpatialColumn;
	}

	/**
	 * Get the column for label value generation
	 * 
	 * @return the mLabelColumn
	 */
	public String getLabelColumn() {
		return mLabelColumn;
	}

	/**
	 * Get the style name for rendering the theme
	 * 
	 * @return the mFeatureStyleName
	 */
	public String getFeatureStyleName() {
		return mFeatureStyleName;
	}

	/**
	 * Get the style name for labeling
	 * 
	 * @return the mLabelStyleName
	 */
	public String getLabelStyleName() {
		return mLabelStyleName;
	}

	/**
	 * Get the passthrough flag
	 * 
	 * @return the mPassThrough
	 */
	public boolean isPassthrough() {
		return mPassThrough;
	}

	/**
	 * @param v
	 *            the mQuery to set
	 */
	public void setQuery(String v) {
		// Validates and recounts binding variables, as the constructor does.
		if ((v == null) || (v.length() == 0) || (!Util.isQueryAllowed(v)))
			throw new IllegalArgumentException("Illegal or null query string specified.");
		this.mQuery = v;
		mBindingVaraiblesNum = SharedUtils.countBindingVariables(mQuery);
	}

	/**
	 * @param v
	 *            the mBaseTable to set
	 */
	public void setBaseTable(String v) {
		this.mBaseTable = v;
	}

	/**
	 * @param v
	 *            the mSpatialColumn to set
	 */
	public void setSpatialColumn(String v) {
		this.mSpatialColumn = v;
	}

	/**
	 * @param v
	 *            the mLabelColumn to set
	 */
	public void setLabelColumn(String v) {
		this.mLabelColumn = v;
	}

	/**
	 * @param v
	 *            the mFeatureStyleName to set
	 */
	public void setFeatureStyleName(String v) {
		this.mFeatureStyleName = v;
	}

	/**
	 * @param v
	 *            the mLabelStyleName to set
	 */
	public void setLabelStyleName(String v) {
		this.mLabelStyleName = v;
	}

	/**
	 * Set the passthrough indicator
	 * 
	 * @param v
	 *            the mPassThrough to set
	 */
	public void setPassthrough(boolean v) {
		this.mPassThrough = v;
	}

	/**
	 * @return "GEOM_DYNAMIC"
	 */
	public java.lang.String getThemeType() {
		return "GEOM_DYNAMIC";
	}

	public void setKeyColumn(String keyCol) {
		mKeyColumn = keyCol;
	}

	public String getKeyColumn() {
		return (mKeyColumn);
	}

	public String getXMLDefinition() {
		return "";
	}

	/**
	 * @return the mBindingVaraiblesNum
	 */
	public int getBindingVariablesNumber() {
		return mBindingVaraiblesNum;
	}

	/**
	 * Get the basic theme info. for metadata
	 * 
	 * @return BasicThemeInfo
	 */
	public BasicThemeInfo getBasicThemeInfo() {
		BasicThemeInfo ti = new BasicThemeInfo();
		ti.setName(getName());
		ti.setBaseTable(getBaseTable());
		ti.setType("GEOM_DYNAMIC");
		ti.setKeyColumn(getKeyColumn());
		ti.setSrid(getSrid());
		ti.setSpatialColumn(getSpatialColumn());
		return ti;
	}

	/**
	 * Returns one upper-cased name, or null rather than an empty array when the name is null or
	 * blank.
	 */
	public String[] getRenderingStyles() {
		if ((mFeatureStyleName != null) && (mFeatureStyleName.trim().length() != 0)) {
			String[] styleNames = new String[1];
			styleNames[0] = mFeatureStyleName.toUpperCase();
			return (styleNames);
		}
		return null;
	}

	public String[] getLabelingStyles() {
		if ((mLabelStyleName != null) && (mLabelStyleName.trim().length() != 0)) {
			String[] styleNames = new String[1];
			styleNames[0] = mLabelStyleName.toUpperCase();
			return (styleNames);
		}
		return null;
	}

	/**
	 * Set the columns holding the x and y coordinates of points.
	 * 
	 * @param xcolumn the x column
	 * @param ycolumn the y column
	 */
	public void setPointColumns(String xcolumn, String ycolumn) {
		this.mXcolumn = xcolumn;
		this.mYcolumn = ycolumn;
	}

	public String getPointXColumn() {
		return this.mXcolumn;
	}

	public String getPointYColumn() {
		return this.mYcolumn;
	}

	public String[] getHighlightStyles() {
		return null;
	}

	/**
	 * The label column is not trimmed, so a blank column still yields a one-element array, unlike
	 * the style getters.
	 */
	public String[] getLabelColumns() {
		String[] columns = null;
		if (mLabelColumn != null) {
			columns = new String[1];
			columns[0] = mLabelColumn;
		}
		return columns;
	}

	public String getLabelAnnoTextTable() {
		return labelAtextTable;
	}

	public void setLabelAnnoTextTable(String table) {
		labelAtextTable = table;
	}

	public String getLabelLeaderLineStyleName() {
		return labelLeaderlineStyleName;
	}

	public void setLabelLeaderLineStyleName(String style) {
		labelLeaderlineStyleName = style;
	}
}
