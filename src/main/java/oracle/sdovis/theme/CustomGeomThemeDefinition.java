/*
 * Describes a theme fed by a custom data provider. The constructors take the provider id, the init
 * properties and the SRID, and can also copy the feature style, condition, attribute columns and
 * label settings from the first styling rule. getProvider looks the provider up by id on every
 * call. getXMLDefinition serializes the fields back into a styling_rules string, escaping every
 * string value. It writes the runtime properties as parameter elements and passes the values of
 * those named in the encrypted-parameter list through ChecksumHelper.encAsc. The style and
 * label-column getters wrap the single stored value in a one-element array or return null.
 */
package oracle.sdovis.theme;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.sdovis.SDataProviderMgr;
import oracle.sdovis.style.StylingRule;
import oracle.spatial.security.ChecksumHelper;

/**
 * A geometry theme whose features come from a registered custom spatial data provider
 * (SDataProvider), given its id, init and runtime properties.
 */
public class CustomGeomThemeDefinition extends VectorThemeDefinition {

    public static final String THEME_TYPE = "GEOM_CUSTOM";

    protected String providerID = null;
    protected Properties initProperties = null;
    protected Properties runtimeProperties = null;
    /**
     * Names compared against runtime property names in getXMLDefinition; null means no parameter
     * is encrypted.
     */
    protected ArrayList<String> encryptedParameters = null;
    protected String spatialColumn = null;
    protected String keyColumn = null;
    protected String featureStyleName = null;
    protected String labelColumn = null;
    protected String labelStyleName = null;
    protected String queryCondition = null;
    /**
     * Joined with commas into the rule's column attribute when the XML is written.
     */
    protected String[] nonSpatialColumns = null;
    /**
     * Has a getter but no setter in this class, so it stays false unless a subclass changes it.
     */
    protected boolean ignoreSpatialFilter = false;

    public CustomGeomThemeDefinition() {
    }

    /**
     * name and srid are inherited fields. The runtime properties, key column and style fields stay
     * null.
     */
    public CustomGeomThemeDefinition(String name, String providerID, Properties initProperties, int srid) {
        this.name = name;
        this.providerID = providerID;
        this.initProperties = initProperties;
        this.srid = srid;
    }

    /**
     * The first styling rule gives the feature style, its condition (the provider's query
     * condition), its attribute columns (non-spatial columns) and the label column and style.
     */
    public CustomGeomThemeDefinition(String name, String providerID, Properties initProperties, int srid,
                                     StylingRule[] rules, String keyColumn) {
        this(name, providerID, initProperties, srid);
        this.keyColumn = keyColumn;
        // Only the first rule is read and further rules are ignored. A null or empty array leaves
        // the style and label fields null.
        if (rules != null && rules.length > 0) {
            StylingRule r = rules[0];
            featureStyleName = r.getFeatureStyleName();
            queryCondition = r.getFeatureCond();
            nonSpatialColumns = r.getAttributeColumnsAsArray();
            labelColumn = r.getLabelColumn();
            labelStyleName = r.getLabelStyleName();
        }
    }

    public String getThemeType() {
        return THEME_TYPE;
    }

    /**
     * The registered provider instance; null when no provider has the id.
     */
    public SDataProvider getProvider() {
        // Looked up on every call; nothing is cached in this definition.
        return SDataProviderMgr.getProviderInstance(providerID);
    }

    public String getProviderID() {
        return providerID;
    }

    public void setProviderID(String providerID) {
        this.providerID = providerID;
    }

    public Properties getRuntimeProperties() {
        return runtimeProperties;
    }

    public void setRuntimeProperties(Properties p) {
        this.runtimeProperties = p;
    }

    /**
     * Names of the runtime parameters stored encrypted.
     */
    public void setEncryptedParameters(ArrayList<String> names) {
        this.encryptedParameters = names;
    }

    public void setSpatialColumn(String spatialColumn) {
        this.spatialColumn = spatialColumn;
    }

    public String getSpatialColumn() {
        return spatialColumn;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public String getFeatureStyleName() {
        return featureStyleName;
    }

    public void setFeatureStyleName(String s) {
        this.featureStyleName = s;
    }

    public String getLabelColumn() {
        return labelColumn;
    }

    public void setLabelColumn(String s) {
        this.labelColumn = s;
    }

    public String getLabelStyleName() {
        return labelStyleName;
    }

    public void setLabelStyleName(String s) {
        this.labelStyleName = s;
    }

    public String getQueryCondition() {
        return queryCondition;
    }

    public String[] getNonSpatialColumns() {
        return nonSpatialColumns;
    }

    public void setNonSpatialColumns(String[] cols) {
        this.nonSpatialColumns = cols;
    }

    /**
     * When true the provider is asked for all its features, with no search window.
     */
    public boolean getIgnoreSpatialFilter() {
        return ignoreSpatialFilter;
    }

    public String[] getRenderingStyles() {
        return featureStyleName == null ? null : new String[] { featureStyleName };
    }

    public String[] getLabelingStyles() {
        return labelStyleName == null ? null : new String[] { labelStyleName };
    }

    public String[] getLabelColumns() {
        return labelColumn == null ? null : new String[] { labelColumn };
    }

    /**
     * Only the name, type, key column, SRID and spatial column are copied; the provider id and
     * properties are left out.
     */
    public BasicThemeInfo getBasicThemeInfo() {
        BasicThemeInfo ti = new BasicThemeInfo();
        ti.setName(getName());
        ti.setType(THEME_TYPE);
        ti.setKeyColumn(keyColumn);
        ti.setSrid(getSrid());
        ti.setSpatialColumn(spatialColumn);
        return ti;
    }

    /**
     * The styling rules XML the theme table stores for this definition.
     */
    public String getXMLDefinition() {
        StringBuilder sb = new StringBuilder();
        // For example, provider id p1, SRID 5, key column ID, columns A and B, style S, and no
        // condition, label or parameters give <styling_rules theme_type="GEOM_CUSTOM"
        // provider_id="p1" srid="5" key_column="ID">, <rule column="A,B">, <features
        // style="S"></features>, </rule> and </styling_rules>, each on its own line.
        sb.append("<styling_rules theme_type=\"").append(THEME_TYPE).append('"');
        if (providerID != null)
            sb.append(" provider_id=\"").append(XMLUtil.doXMLescape(providerID)).append('"');
        // An SRID of 0 or below is left out of the XML.
        if (srid > 0)
            sb.append(" srid=\"").append(srid).append('"');
        if (keyColumn != null)
            sb.append(" key_column=\"").append(XMLUtil.doXMLescape(keyColumn)).append('"');
        sb.append(">\n<rule");
        if (nonSpatialColumns != null && nonSpatialColumns.length > 0)
            sb.append(" column=\"").append(XMLUtil.doXMLescape(String.join(",", nonSpatialColumns))).append('"');
        // The features element is always written, with an empty style attribute when no style is
        // set; the query condition becomes its text content.
        sb.append(">\n<features style=\"").append(featureStyleName == null ? "" : XMLUtil.doXMLescape(featureStyleName)).append("\">");
        if (queryCondition != null)
            sb.append(XMLUtil.doXMLescape(queryCondition));
        sb.append("</features>\n");
        // The label is written only when both its column and its style are known, and the element
        // text is a fixed 1.
        if (labelColumn != null && labelStyleName != null)
            sb.append("<label column=\"").append(XMLUtil.doXMLescape(labelColumn)).append("\" style=\"")
              .append(XMLUtil.doXMLescape(labelStyleName)).append("\">1</label>\n");
        sb.append("</rule>\n");
        if (runtimeProperties != null && runtimeProperties.size() > 0) {
            sb.append("<parameters>\n");
            // Names come in Properties enumeration order, which is not insertion order, and
            // include any names from the defaults table.
            for (Enumeration e = runtimeProperties.propertyNames(); e.hasMoreElements();) {
                String pname = (String) e.nextElement();
                String value = runtimeProperties.getProperty(pname);
                // Encryption is chosen per parameter by exact name match. Such a value is passed
                // through ChecksumHelper.encAsc before escaping and flagged encrypted="true"; all
                // other values are written as given.
                boolean enc = encryptedParameters != null && encryptedParameters.contains(pname);
                sb.append("<parameter name=\"").append(XMLUtil.doXMLescape(pname)).append("\" value=\"")
                  .append(XMLUtil.doXMLescape(enc ? ChecksumHelper.encAsc(value) : value)).append('"');
                if (enc)
                    sb.append(" encrypted=\"true\"");
                sb.append("/>\n");
            }
            sb.append("</parameters>\n");
        }
        sb.append("</styling_rules>");
        return sb.toString();
    }
}
