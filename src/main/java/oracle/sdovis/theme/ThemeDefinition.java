/*
 * Base for theme definitions: holds the name, data source, SRID, fetch size, scale type, render
 * and label scale bounds, and a table of custom string tags, and defines the theme type codes.
 * Subclasses supply the rendering, highlight and label style-name lists. getStyleList turns those
 * names into ThemeStyleInfo entries, looking each one up first in the request context's dynamic
 * styles and then in the data source's style cache. Setters replace bad input with defaults
 * instead of rejecting it.
 */
package oracle.sdovis.theme;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisConstants;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;

public abstract class ThemeDefinition implements Serializable, VisConstants {
    /**
     * Static, so it is not part of the serialized state.
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    public static final String THEME_TYPE_LOCAL = "LOCAL";
    public static final String THEME_TYPE_GEOMETRY = "GEOMETRY";
    /**
     * The default type is the same string as GEOMETRY.
     */
    public static final String THEME_TYPE_DEFAULT = "GEOMETRY";
    public static final String THEME_TYPE_IMAGE = "IMAGE";
    public static final String THEME_TYPE_GEORASTER = "GEORASTER";
    public static final String THEME_TYPE_SHADED_RELIEF = "SHADED_RELIEF";
    public static final String THEME_TYPE_NETWORK = "NETWORK";
    public static final String THEME_TYPE_TOPOLOGY = "TOPOLOGY";
    public static final String THEME_TYPE_GEOM_PREDEFINED = "GEOM_PREDEFINED";
    public static final String THEME_TYPE_GEOM_DYNAMIC = "GEOM_DYNAMIC";
    public static final String THEME_TYPE_WMS = "WMS";
    public static final String THEME_TYPE_WMTS = "WMTS";
    public static final String THEME_TYPE_LRS = "LRS";
    public static final String THEME_TYPE_WFS = "WFS";
    public static final String THEME_TYPE_GEOM_CUSTOM = "GEOM_CUSTOM";
    /**
     * Its value is "ANNOTATION", which is the string isValidPredefinedThemeType checks for.
     */
    public static final String THEME_TYPE_ANNOTATION_TEXT = "ANNOTATION";
    public static final String THEME_TYPE_GEOM_FILE = "GEOM_FILE";
    protected String name = null;
    protected String description = null;
    protected String dataSource = null;
    protected int srid = 0;
    protected boolean is9i = false;
    /**
     * Hashtable rejects null keys and values, which is why the tag methods screen out nulls.
     */
    protected Hashtable customTags = new Hashtable();
    /**
     * Default of 100; setFetchSize restores it for any value below 1.
     */
    protected int fetchSize = 100;
    protected String resourceClassName;
    protected String scaleType;
    protected double maxRenderScale;
    protected double minRenderScale;
    protected double minLabelScale;
    protected double maxLabelScale;
    protected boolean metadataRegistered;

    public abstract BasicThemeInfo getBasicThemeInfo();

    /**
     * The three style-name lists are read by getStyleList; a null list is skipped there.
     */
    public abstract String[] getHighlightStyles();

    public abstract String[] getLabelingStyles();

    public abstract String[] getRenderingStyles();

    public abstract String getXMLDefinition();

    public abstract String[] getLabelColumns();

    public abstract Field[] getDistinctAttrColumns();

    /**
     * Scale bounds start inverted, with the minimums at positive infinity and the maximums at
     * negative infinity, and keep those values until set; the scale type starts as
     * MAPVIEWER_NATIVE.
     */
    public ThemeDefinition() {
        this.resourceClassName = null;
        this.scaleType = "MAPVIEWER_NATIVE";
        this.maxRenderScale = Double.NEGATIVE_INFINITY;
        this.minRenderScale = Double.POSITIVE_INFINITY;
        this.minLabelScale = Double.POSITIVE_INFINITY;
        this.maxLabelScale = Double.NEGATIVE_INFINITY;
        this.metadataRegistered = false;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public String getDataSourceName() {
        return this.dataSource;
    }

    public void setDataSourceName(String aName) {
        this.dataSource = aName;
    }

    public int getSrid() {
        return this.srid;
    }

    public void setSrid(int aSrid) {
        this.srid = aSrid;
    }

    /**
     * Returns LOCAL unless a subclass overrides it.
     */
    public String getThemeType() {
        return THEME_TYPE_LOCAL;
    }

    public boolean is9i() {
        return this.is9i;
    }

    public void set9i(boolean aIs9i) {
        this.is9i = aIs9i;
    }

    public Hashtable getCustomTags() {
        return this.customTags;
    }

    /**
     * A null table is replaced by an empty one, so customTags stays non-null.
     */
    public void setCustomTags(Hashtable ctags) {
        if (ctags == null) {
            this.customTags = new Hashtable();
        } else {
            this.customTags = ctags;
        }
    }

    public String getCustomTag(String aTagName) {
        // Hashtable.get throws on a null key, so a null name returns null before the lookup.
        if (aTagName == null || this.customTags.size() == 0) {
            return null;
        }
        return (String) this.customTags.get(aTagName);
    }

    public void addCustomTag(String aTagName, String aTagValue) {
        // A null name or value is ignored, because Hashtable.put would throw NullPointerException
        // on it.
        if (aTagName == null || aTagValue == null) {
            return;
        }
        this.customTags.put(aTagName, aTagValue);
    }

    public void removeCustomTag(String aTagName) {
        // Same guard, since Hashtable.remove also throws on a null key.
        if (aTagName == null) {
            return;
        }
        this.customTags.remove(aTagName);
    }

    public int getNumberOfCustomtags() {
        return this.customTags.size();
    }

    public void clearCustomTags() {
        this.customTags.clear();
    }

    /**
     * Returns null when there is no data source, when that source has no style cache, or when no
     * name resolves. Otherwise entries come in rendering, highlighting, labeling order. A name
     * found in two lists yields two entries with different flags, and names that do not resolve
     * are logged and skipped.
     */
    public ThemeStyleInfo[] getStyleList(VisContext aContext) {
        if (this.dataSource == null) {
            return null;
        }
        StyleCache aStyleCache = DSManager.getStyleCache(this.dataSource);
        if (aStyleCache == null) {
            log.warning("cannot locate the style cache for datasource: " + this.dataSource);
            return null;
        }
        Vector aStyleList = new Vector();
        String[] aRenders = getRenderingStyles();
        if (aRenders != null) {
            for (int i = 0; i < aRenders.length; i++) {
                Style aStyle = null;
                // A dynamic style on the request context takes priority over a cached style of the
                // same name; with a null context, only the cache is used.
                if (aContext != null) {
                    aStyle = aContext.getDynamicStyle(aRenders[i]);
                }
                if (aStyle == null) {
                    aStyle = aStyleCache.get(aRenders[i]);
                }
                if (aStyle == null) {
                    log.warning("render style cannot be found [" + aRenders[i] + "].");
                } else {
                    // The type name and description come from the style's model.
                    ThemeStyleInfo aInfo = new ThemeStyleInfo(aRenders[i]);
                    aInfo.setRendering(true);
                    aInfo.setType(aStyle.getModel().getTypeName());
                    aInfo.setDescription(aStyle.getModel().getDescription());
                    aStyleList.add(aInfo);
                }
            }
        }
        String[] aHighlights = getHighlightStyles();
        if (aHighlights != null) {
            for (int i2 = 0; i2 < aHighlights.length; i2++) {
                Style aStyle2 = null;
                if (aContext != null) {
                    aStyle2 = aContext.getDynamicStyle(aHighlights[i2]);
                }
                if (aStyle2 == null) {
                    aStyle2 = aStyleCache.get(aHighlights[i2]);
                }
                if (aStyle2 == null) {
                    log.warning("highlight style cannot be found [" + aHighlights[i2] + "].");
                } else {
                    ThemeStyleInfo aInfo2 = new ThemeStyleInfo(aHighlights[i2]);
                    aInfo2.setHighlighting(true);
                    aInfo2.setType(aStyle2.getModel().getTypeName());
                    aInfo2.setDescription(aStyle2.getModel().getDescription());
                    aStyleList.add(aInfo2);
                }
            }
        }
        String[] aLabels = getLabelingStyles();
        if (aLabels != null) {
            for (int i3 = 0; i3 < aLabels.length; i3++) {
                Style aStyle3 = null;
                if (aContext != null) {
                    aStyle3 = aContext.getDynamicStyle(aLabels[i3]);
                }
                if (aStyle3 == null) {
                    aStyle3 = aStyleCache.get(aLabels[i3]);
                }
                if (aStyle3 == null) {
                    log.warning("label style cannot be found [" + aLabels[i3] + "].");
                } else {
                    ThemeStyleInfo aInfo3 = new ThemeStyleInfo(aLabels[i3]);
                    aInfo3.setLabeling(true);
                    aInfo3.setType(aStyle3.getModel().getTypeName());
                    aInfo3.setDescription(aStyle3.getModel().getDescription());
                    aStyleList.add(aInfo3);
                }
            }
        }
        if (aStyleList.size() == 0) {
            return null;
        }
        // The sized array passed to toArray makes the result a ThemeStyleInfo[] rather than
        // Object[].
        ThemeStyleInfo[] aInfoArray = new ThemeStyleInfo[aStyleList.size()];
        return (ThemeStyleInfo[]) aStyleList.toArray(aInfoArray);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFetchSize() {
        return this.fetchSize;
    }

    public void setFetchSize(int aFetchSize) {
        // Zero or negative sizes fall back to 100: setFetchSize(0) stores 100, while
        // setFetchSize(500) keeps 500.
        if (aFetchSize < 1) {
            this.fetchSize = 100;
        } else {
            this.fetchSize = aFetchSize;
        }
    }

    public void setResourceClassName(String resourceClassname) {
        this.resourceClassName = resourceClassname;
    }

    public String getResourceClassName() {
        return this.resourceClassName;
    }

    public String getScaleType() {
        return this.scaleType;
    }

    public void setScaleType(String scaleType) {
        // Matching ignores case and only RATIO is kept: "ratio" is stored as "RATIO", while null
        // or any other string becomes MAPVIEWER_NATIVE.
        if (scaleType == null) {
            this.scaleType = "MAPVIEWER_NATIVE";
        } else if (scaleType.equalsIgnoreCase("MAPVIEWER_NATIVE")) {
            this.scaleType = "MAPVIEWER_NATIVE";
        } else if (scaleType.equalsIgnoreCase("RATIO")) {
            this.scaleType = "RATIO";
        } else {
            this.scaleType = "MAPVIEWER_NATIVE";
        }
    }

    public double getMinRenderScale() {
        return this.minRenderScale;
    }

    public void setMinRenderScale(double minRenderScale) {
        this.minRenderScale = minRenderScale;
    }

    public double getMaxRenderScale() {
        return this.maxRenderScale;
    }

    public void setMaxRenderScale(double maxRenderScale) {
        this.maxRenderScale = maxRenderScale;
    }

    public double getMinLabelScale() {
        return this.minLabelScale;
    }

    public void setMinLabelScale(double minLabelScale) {
        this.minLabelScale = minLabelScale;
    }

    public double getMaxLabelScale() {
        return this.maxLabelScale;
    }

    public void setMaxLabelScale(double maxLabelScale) {
        this.maxLabelScale = maxLabelScale;
    }

    /**
     * Case-insensitive test against twelve type codes. LOCAL, SHADED_RELIEF, GEOM_PREDEFINED and
     * GEOM_DYNAMIC are not accepted, and null or empty input gives false; for example, "wms"
     * passes and "local" does not.
     */
    public static boolean isValidPredefinedThemeType(String type) {
        if (type != null && type.length() > 0) {
            String uptype = type.toUpperCase();
            return uptype.equals("GEOMETRY") || uptype.equals("ANNOTATION") || uptype.equals("GEOM_CUSTOM") || uptype.equals("GEORASTER") || uptype.equals("IMAGE") || uptype.equals("LRS") || uptype.equals("GEOM_FILE") || uptype.equals("NETWORK") || uptype.equals("TOPOLOGY") || uptype.equals("WFS") || uptype.equals("WMS") || uptype.equals("WMTS");
        }
        return false;
    }

    public void setMetadataRegistered(boolean metadataRegistered) {
        this.metadataRegistered = metadataRegistered;
    }

    public boolean isMetadataRegistered() {
        return this.metadataRegistered;
    }
}
