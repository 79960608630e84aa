/*
 * Holds the settings of an image theme and turns them back into a styling_rules XML definition.
 * The full constructor fills a predefined theme from its data source, keeps only the first styling
 * rule and derives a cache group name. Setters adjust the same fields later. getXMLDefinition
 * appends the common attributes, then the image attributes from getAttributes, then the stored
 * rule through the PredGeomThemeDefinition helpers.
 */
package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;
import oracle.sdovis.SRS;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;

/**
 * Defines an image theme.
 * 
 * 
 */
public class ImageThemeDefinition extends ThemeDefinition {
	public ImageThemeDefinition() {
		predefined = false;
	}

	String format = "GIF";

	String query = null;

	int width;

	int height;

	boolean preserveScale = true;

	boolean passThrough = true;

	String imageColumn = null;

	String mbrColumn = null;

	boolean predefined = false;

	String mBaseTable = null;

	String mKeyColumn = null;

	StylingRule mSRule = null;

	protected String cacheGroupName = null;

	String cacheSubRegionName = null;

	String unit = null;

	/**
	 * -1 means no resolution was set; getAttributes then leaves image_resolution out.
	 */
	double resolution = -1;

	/**
	 * An alpha of 1.0 is the default and is likewise left out of the XML.
	 */
	float alpha = 1.0f;

	public ImageThemeDefinition(String name, String dataSource, String mBaseTable, String mSpatialColumn, String keyColumn,
			String imageColumn, String imageFormat, StylingRule[] styleRules, int srid) {
		try {
			// Any exception in this body is rethrown as an IllegalArgumentException with the same
			// message, for example an empty styleRules array or a data source that is not a
			// DBDataSource.
			predefined = true;
			this.name = name;
			this.dataSource = dataSource;
			DBDataSource ds = (DBDataSource) DSManager.get(dataSource);

			this.is9i = ds.is9i();
			this.mBaseTable = mBaseTable;
			this.mKeyColumn = keyColumn;
			// The spatial column is kept as the MBR column.
			this.mbrColumn = mSpatialColumn;
			this.imageColumn = imageColumn;
			this.format = imageFormat;
			this.srid = srid;
			this.mSRule = styleRules[0];
			// For table PARCELS and image column img, the group name is PARCELS_IMG_PDT_IMG; only
			// the column part is upper-cased.
			this.cacheGroupName = mBaseTable + "_" + imageColumn.toUpperCase() + "_PDT_IMG";
		} catch (Exception ex) {
			throw (new IllegalArgumentException(ex.getMessage()));
		}
	}

	/**
	 * The query is stored as given.
	 */
	public void setImageQuery(String _query) {
		this.query = _query;
	}

	public String getImageQuery() {
		return this.query;
	}

	public void setImageFormat(String fmt) {
		this.format = fmt;
	}

	public String getImageFormat() {
		return this.format;
	}

	public void setAlpha(float a) {
		alpha = a;
	}

	public float getAlpha() {
		return alpha;
	}

	public String getBaseTableName() {
		return mBaseTable;
	}

	public void setBaseTableName(String table) {
		mBaseTable = table;
	}

	public String getImageColumnName() {
		return imageColumn;
	}

	public void setImageColumn(String imgCol) {
		imageColumn = imgCol;
	}

	public String getMBRColumn() {
		return mbrColumn;
	}

	public void setMBRColumn(String mbrCol) {
		mbrColumn = mbrCol;
	}

	// get/set the pass-through (as-is) flag.
	public boolean getASIS() {
		return passThrough;
	}

	public void setASIS(boolean v) {
		passThrough = v;
	}

	// set the image resolution; the unit must be a known distance unit.
	public void setImageResolution(String unit, double res) {
		// The unit is checked upper-cased against the known distance units and then stored
		// upper-cased; the single-argument resolution and unit setters below skip this check.
		if (unit == null || SRS.distUnitList.get(unit.toUpperCase()) == null)
			throw new IllegalArgumentException("Invalid image resolution unit given.");
		this.unit = unit.toUpperCase();
		this.resolution = res;
	}

	public double getImageResolution() {
		return this.resolution;
	}

	public void setImageResolution(double res) {
		this.resolution = res;
	}

	public String getImageResolutionUnit() {
		return this.unit;
	}

	public void setImageResolutionUnit(String resUnit) {
		this.unit = resUnit;
	}

	public String getKeyColumn() {
		return this.mKeyColumn;
	}

	public void setKeyColumn(String key) {
		this.mKeyColumn = key;
	}

	/**
	 * set to predefined theme
	 * 
	 * @param v boolean
	 */
	public void setPredefined(boolean v) {
		predefined = v;
	}

	/**
	 * check if the theme is a predefined theme
	 * 
	 * @return boolean
	 */
	public boolean getPredefined() {
		return predefined;
	}

	public String getThemeType() {
		return "IMAGE";
	}

	public String getXMLDefinition() {
		StringBuffer xmlDef = new StringBuffer(2048);
		// The opening tag is left open so the attribute helpers can append to it before it is
		// closed with ">".
		xmlDef.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n" + "<styling_rules");
		getCommonAttributes(xmlDef);
		xmlDef.append(getAttributes());
		xmlDef.append(">\n");
		if (mSRule != null) {
			xmlDef.append("  <rule" + PredGeomThemeDefinition.getRuleAttributes(mSRule) + ">\n");
			xmlDef.append(PredGeomThemeDefinition.getRuleFeatures(mSRule));
			xmlDef.append(PredGeomThemeDefinition.getRuleLabel(mSRule));
			xmlDef.append("  </rule>\n");
		}
		xmlDef.append("</styling_rules>");
		return (xmlDef.toString());
	}

	void getCommonAttributes(StringBuffer xmlAttr) {
		String attr = null;
		// theme_type
		attr = getThemeType();
		if (attr != null && (attr.trim().length() > 0)) {
			xmlAttr.append(" theme_type=\"" + attr + "\"");
		}
		// key_column
		attr = mKeyColumn;
		if (attr != null && (attr.trim().length() > 0)) {
			xmlAttr.append(" key_column=\"" + attr + "\"");
		}
		// caching
		attr = "normal";
		// Caching is always written as normal, whatever the theme holds.
		if (attr != null && (attr.trim().length() > 0)) {
			xmlAttr.append(" caching=\"" + attr + "\"");
		}
	}

	public String getAttributes() {
		// image-specific XML attributes
		String imgAttr = "";
		if (imageColumn != null) {
			imgAttr += (" image_column=\"" + imageColumn + "\"");
		}
		if (format != null) {
			imgAttr += (" image_format=\"" + format + "\"");
		}
		if (unit != null) {
			imgAttr += (" image_unit=\"" + unit + "\"");
		}
		if (resolution != -1) {
			imgAttr += (" image_resolution=\"" + resolution + "\"");
		}
		if (alpha != 1.0) {
			imgAttr += (" image_alpha=\"" + alpha + "\"");
		}
		return (imgAttr);
	}

	/**
	 * Get the basic theme info. for metadata
	 * 
	 * @return BasicThemeInfo
	 */
	public BasicThemeInfo getBasicThemeInfo() {
		BasicThemeInfo ti = new BasicThemeInfo();
		ti.setName(this.getName());
		ti.setBaseTable(this.getBaseTableName());
		ti.setType("IMAGE");
		ti.setKeyColumn(this.getKeyColumn());
		ti.setSrid(this.getSrid());
		// The image column is reported as the spatial column.
		ti.setSpatialColumn(this.getImageColumnName());
		return ti;
	}

	/**
	 * Image themes report no rendering, labeling or highlight styles, no label columns and no
	 * distinct attribute columns.
	 */
	public String[] getRenderingStyles() {
		return null;
	}

	public String[] getLabelingStyles() {
		return null;
	}

	public String[] getHighlightStyles() {
		return null;
	}

	public String[] getLabelColumns() {
		return null;
	}

	public Field[] getDistinctAttrColumns() {
		return null;
	}

	public StylingRule getStylingRule() {
		return (mSRule);
	}
}
