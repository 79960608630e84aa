/*
 * Holds a named basemap definition: an initial center point, a description, an ordered list of
 * predefined theme descriptors with per-theme scale overrides, and a table of custom tags.
 * addMapToMapMaker walks the descriptor array in order and asks DBMapMaker to add each predefined
 * theme against the context's master data source, optionally limited to a comma-separated name
 * list. The nested PredefinedThemeDesc exposes its decorator's scale limits both as doubles and as
 * locale-formatted strings, with infinities meaning no limit.
 */
package oracle.sdovis;

import java.text.NumberFormat;
import java.util.Hashtable;

import oracle.mapviewer.share.theme.ThemeDecorator;

public class BaseMap {
  protected String name;
  protected double initX;
  protected double initY;
  protected String description;
  /**
   * When true, adding this map turns on theme-order keeping in the map maker's VisContext; false
   * leaves that setting untouched.
   */
  protected boolean keepThemesOrder = false;

  /**
   * Array order is the order themes are added; a null array makes addMapToMapMaker add nothing.
   */
  protected PredefinedThemeDesc themes[]; // themes to be pre-loaded
  protected Hashtable  customTags = new Hashtable();

public BaseMap()
{
  // empty
}

public void setName(String name)
{
  this.name = name;
}

public String getName()
{
  return name;
}

public void setInitX(double initX)
{
  this.initX = initX;
}

public double getInitX()
{
  return initX;
}

public void setInitY(double initY)
{
  this.initY = initY;
}

public double getInitY()
{
  return initY;
}

public void setDescription(String description)
{
  this.description = description;
}

public String getDescription()
{
  return description;
}

public void setThemes(PredefinedThemeDesc themes[])
{
  this.themes = themes;
}

public PredefinedThemeDesc[] getThemes()
{
  return themes;
}
  /**
   * Returns a name array defined by PredefinedThemeDesc name.
   * @return String[]
   */
  public String[] getThemeNames() {
    // Null is returned for both a missing and an empty theme list, not a zero-length array; an
    // entry is null where a descriptor has no name.
    String[] names = null;
    if (themes == null || themes.length == 0)
      return null;

    names = new String[themes.length];

    for (int i=0; i<themes.length; i++)
      names[i] = themes[i].name;

    return names;
  }

/**
 * Theme numbers come from the count of themes added so far, not the array index, so they stay
 * consecutive: for descriptors A, B, C where B yields null, A gets 0 and both B and C are tried
 * with 1.
 */
public int addMapToMapMaker(DBMapMaker mapMaker)
{
  if (themes == null)
    return 0;

  int themeCount = 0;

  for (int i=0; i<themes.length; i++)
  {
    try
    {
      Theme th = BaseMap.addPredefinedTheme(mapMaker, themes[i], themeCount);
      if (th!=null) themeCount++;
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
  }

  if (keepThemesOrder)
  {
    mapMaker.getVisContext().setKeepThemesOrder(true);
  }
  return themeCount;
}

    /**
     * When subthemes is a non-empty comma-separated list, only descriptors whose names match an
     * entry (trimmed, ignoring case) are added, still in themes-array order, so "roads, Parks"
     * with themes PARKS, ROADS, RIVERS adds PARKS as 0 and ROADS as 1.
     */
    public int addMapToMapMaker(DBMapMaker mapMaker, String subthemes) {
        if (themes == null)
            return 0;

        int themeCount = 0;

        String[] s = null;
        // Null or empty subthemes leaves s null, and a string such as "," splits to an empty
        // array; both fall through to adding every theme.
        if (subthemes != null && subthemes.length() > 0)
            s = subthemes.split(",");

        // Add specific themes in the list
        for (int i = 0; i < themes.length; i++) {
            if (s != null && s.length > 0) {
                for (int j = 0; j < s.length; j++) {
                    if (s[j].trim().equalsIgnoreCase(themes[i].getName())) {
                        try {
                            Theme th =
                                BaseMap.addPredefinedTheme(mapMaker, themes[i],
                                                           themeCount);
                            if (th != null)
                                themeCount++;
                        } catch (Exception e) {
                            e.printStackTrace(System.err);
                        }
                        // Stops at the first matching entry so a name listed twice adds the theme
                        // once.
                        break;
                    }
                }
            } else {
                try {
                    Theme th =
                        BaseMap.addPredefinedTheme(mapMaker, themes[i],
                                                   themeCount);
                    if (th != null)
                        themeCount++;
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        }

        if (keepThemesOrder) {
            mapMaker.getVisContext().setKeepThemesOrder(true);
        }
        return themeCount;
    }

/**
 * Hands the map maker mods.clone() instead of mods, with null for the last two arguments;
 * exceptions propagate to the callers, which catch them per theme.
 */
private static Theme addPredefinedTheme(DBMapMaker mapMaker, PredefinedThemeDesc th,
                                        int themeNumber)
  throws Exception
{
  return mapMaker.addPredefinedTheme(th.name,
                                     mapMaker.getVisContext().getMasterDataSourceName(),
                                     themeNumber,
                                     th.mods.clone(), null, null);
}

/**
 * Describes one theme to preload: a name plus a ThemeDecorator holding scale limits and scale
 * type; each accessor tolerates a null mods by returning a default or doing nothing.
 */
public static final class PredefinedThemeDesc {
  public String name = null;
  public ThemeDecorator mods = new ThemeDecorator();
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  public double getMinRenderScale()
  {
    // Without a decorator the minimum is positive infinity and the maximum negative infinity, the
    // same values the string setters store on unparsable input.
    return mods == null ?
      Double.POSITIVE_INFINITY :
      mods.getMinScale();
  }

  public void setMinRenderScale(double minRenderScale)
  {
    if (mods != null) mods.setMinScale(minRenderScale);
  }

  public String getMinRenderScaleAsString()
  {
    // An empty string stands for no decorator or an infinite limit; otherwise the default locale
    // formats the value with at most six fraction digits, so 25000.1234567 becomes "25,000.123457"
    // in an English locale.
    if (mods == null)
    {
      return "";
    }
    else if (Double.isInfinite(mods.getMinScale()))
    {
      return "";
    }
    else
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(6);
      return nf.format(mods.getMinScale());
    }
  }

  public void setMinRenderScaleAsString(String minRenderScaleAsString)
  {
    if (mods != null)
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(6);
      // Parsing uses the same default-locale format, so "25,000" reads as 25000; any failure,
      // including null or empty input, resets the limit to positive infinity, which the getter
      // again shows as an empty string.
      try
      {
        mods.setMinScale((nf.parse(minRenderScaleAsString)).doubleValue());
      }
      catch (Exception e)
      {
        mods.setMinScale(Double.POSITIVE_INFINITY);
      }
    }
  }

  public double getMaxRenderScale()
  {
    return mods == null ?
      Double.NEGATIVE_INFINITY :
      mods.getMaxScale();
  }

  public void setMaxRenderScale(double maxRenderScale)
  {
    if (mods != null) mods.setMaxScale(maxRenderScale);
  }

  public String getMaxRenderScaleAsString()
  {
    if (mods == null)
    {
      return "";
    }
    else if (Double.isInfinite(mods.getMaxScale()))
    {
      return "";
    }
    else
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(6);
      return nf.format(mods.getMaxScale());
    }
  }

  public void setMaxRenderScaleAsString(String maxRenderScaleAsString)
  {
    if (mods != null)
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(6);
      try
      {
        mods.setMaxScale((nf.parse(maxRenderScaleAsString)).doubleValue());
      }
      catch (Exception e)
      {
        mods.setMaxScale(Double.NEGATIVE_INFINITY);
      }
    }
  }

  public String getScaleType()
  {
    // RATIO is the fallback both when there is no decorator and when null is set.
    return mods != null ? mods.getScaleType() : "RATIO";
  }
  public void setScaleType(String scaleType)
  {
    if (mods != null)
    {
      if (scaleType == null) mods.setScaleType("RATIO");
      else mods.setScaleType(scaleType);
    }
  }
}

  /**
   * Get custom defined XML tags in the definition file.
   * @return Hashtable customTags
   */
  public Hashtable getCustomTags() {
    return customTags;
  }

  /**
   * Set custom tags by defined name value pair
   * in the definition.
   * @param customTags Hashtable
   */
  public void setCustomTags(Hashtable customTags) {
    // Replacing null with an empty table keeps customTags non-null for the other tag methods.
    if (customTags == null)
      this.customTags = new Hashtable();
    else
      this.customTags = customTags;
  }

  /**
   * Get custom specified tag's value by its name
   * in the definition file.
   * @param tagName String
   * @return String
   */
  public String getCustomTag(String tagName) {
    // Values are cast to String, so a table passed to setCustomTags holding other value types
    // makes this throw ClassCastException.
    if (tagName == null || customTags.size() == 0)
      return null;

    return (String)customTags.get(tagName);
  }

  /**
   * Add the tag to the custom tag table if it is not
   * in the table. If it is in the table, replace its
   * value.
   * @param name String
   * @param value String
   */
  public void addCustomTag(String name, String value) {
    // Null names or values are ignored rather than passed to Hashtable, which rejects nulls.
    if (name == null || value == null)
      return;
    customTags.put(name, value);
  }

  /**
   * Remove the tag in custom tag table by
   * specifying its name.
   * @param name String
   */
  public void removeCustomTag(String name) {
    if (name == null)
      return;
    customTags.remove(name);
  }

  /**
   * Get the number of custom tags in
   * the custom tag table.
   * @return int
   */
  public int getNumberOfCustomtags() {
    return customTags.size();
  }

  /**
   * Clear all data stored in the
   * custom tag table.
   */
  public void clearCustomTags() {
    customTags.clear();
  }

    public boolean getKeepThemesOrder() {
        return keepThemesOrder;
    }

    public void setKeepThemesOrder(boolean keepThemesOrder) {
        this.keepThemesOrder = keepThemesOrder;
    }

}
