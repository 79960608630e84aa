/*
 * Holds process-wide static map settings: screen DPI, a default logo, named custom image
 * renderers, several flags, and the title and footnote text, font, position and style. A second
 * layer keeps logo, title and footnote values per data source in a table keyed by the upper-cased
 * source name. The per-source setters create an entry on first use. The per-source getters return
 * null for a null name or an unknown source, and never fall back to the global values.
 */
package oracle.sdovis;

import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;

public class GlobalVisContext
{
  private final static Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Starts at 96 and is replaced by the toolkit's screen resolution. If that call throws anything,
   * such as HeadlessException in a headless JVM, 96 stays and a warning is logged.
   */
  static int dpi;
  static
  {
    dpi = 96;
    try
    {
      dpi = Toolkit.getDefaultToolkit().getScreenResolution();
    }catch(Throwable t)
    {
      log.warning("will use 96 as default dpi.");
    }

  }

  static CustomLogo logo;
  /**
   * Keys are stored exactly as given, while lookup ignores case. Names that differ only by case
   * can both be stored, and findCustomImageRenderer returns whichever one the key enumeration
   * reaches first.
   */
  static Hashtable customImageRenderers = new Hashtable(5);

  static boolean showQueryWindow = false;

  static boolean reorientOrdinates = true;
  static boolean fastUnpickle = false;

  static boolean ugp = false;

  /**
   * The global title and footnote fonts and positions have defaults, but their text and style stay
   * null until they are set.
   */
  static String footnoteFont = "Sans Serif";
  static String footnoteText = null;
  static String footnotePosition = "SOUTH_EAST";
  static Style footnoteStyle = null;

  static String titleFont = "Dialog";
  static String titleText = null;
  static String titlePosition = "NORTH";
  static Style titleStyle = null;

  /**
   * Maps the upper-cased data source name to its DatasourceGlobalParams. Setters and getters both
   * upper-case the name, so "roads" and "ROADS" share one entry.
   */
  static Hashtable dsrcGlobalParams = new Hashtable();

  public static int getDPI()
  {
    return GlobalVisContext.dpi;
  }

  public static boolean getUgp()
  {
    return GlobalVisContext.ugp;
  }

  public static void setUgp(boolean bugp)
  {
    GlobalVisContext.ugp = bugp;
  }

  /**
   * The defaults match the global fields, so a new entry reports "Sans Serif", "SOUTH_EAST",
   * "Dialog" and "NORTH" until these are set. Unlike the global layer, it has no title or footnote
   * style.
   */
  private static class DatasourceGlobalParams
  {
    public CustomLogo logo = null;
    public String footnoteFont = "Sans Serif";
    public String footnoteText = null;
    public String footnotePosition = "SOUTH_EAST";
    public String titleFont = "Dialog";
    public String titleText = null;
    public String titlePosition = "NORTH";
  }
  
  public static CustomLogo getLogo()
  {
    return logo;
  }
  
  /**
   * Returns null for a null name or a source with no entry. The global logo is not used as a
   * fallback.
   */
  public static CustomLogo getLogo(String dsrcName)
  {
    if(dsrcName == null) return null;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null) return null;
    return gp.logo;
  }

  public static void setLogo(CustomLogo theLogo)
  {
    GlobalVisContext.logo = theLogo;
  }
  
  /**
   * A null name is ignored. Otherwise the entry is fetched or created under the upper-cased name
   * before the logo is stored.
   */
  public static void setLogo(String dsrcName, CustomLogo theLogo)
  {
    if(dsrcName == null) return;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null)
    {
      gp = new DatasourceGlobalParams();
      dsrcGlobalParams.put(dsrcName.toUpperCase(), gp);
    }
    gp.logo = theLogo;
  }

  /**
   * Builds the logo from the URL string and alignment. Any exception from construction is logged
   * as severe without its detail, and any earlier logo for the source is kept.
   */
  public static void setLogo(String dsrcName, String imageURLStr, String alignment)
  {
    if(dsrcName == null) return;
    try
    {
      setLogo(dsrcName, new CustomLogo(imageURLStr, alignment));
    }catch(Exception e)
    {
      log.severe("error setting data source global logo");
    }
  }

  /**
   * registers a custom image renderer under the given name
   */ 
  public static void addCustomImageRenderer(String name, CustomImageRenderer renderer)
  {
    customImageRenderers.put(name, renderer);
  }
  
  /**
   * finds the custom image renderer registered under
   * the given name, ignoring case; returns null if there is none
   */ 
  public static CustomImageRenderer findCustomImageRenderer(String name)
  {
    // Returns null at once for a null or empty name or when no renderers are registered, which
    // avoids walking the keys.
    if(name == null || name.length() == 0 || customImageRenderers == null || 
       customImageRenderers.size() == 0) return null;
    // A linear scan that compares each key ignoring case and then fetches with the exact stored
    // key k.
    Enumeration e = customImageRenderers.keys();
    while(e.hasMoreElements())
    {
      String k = (String)e.nextElement();
      if(name.equalsIgnoreCase(k)) return (CustomImageRenderer)customImageRenderers.get(k);
    }
    return null;
  }

  /**
   * if true, the ordinates of geoms are reoriented.
   */
  public static boolean getReorientGeomOridnates()
  {
    return reorientOrdinates;
  }
  
  public static void setReorientGeomOrdinates(boolean b)
  {
    reorientOrdinates = b;
  }
  
  public static boolean getFastUnpickle()
  {
    return fastUnpickle;
  }
  
  public static void setFastUnpickle(boolean b)
  {
    fastUnpickle = b;
  }
  
  
  public static void setGlobalMapTitle(String theTitle)
  {
    GlobalVisContext.titleText = theTitle;
  }

  public static String getGlobalMapTitle()
  {
    return GlobalVisContext.titleText;
  }

  public static void setGlobalMapTitleFont(String font)
  {
    GlobalVisContext.titleFont = font;
  }

  public static String getGlobalMaptitleFont()
  {
    return GlobalVisContext.titleFont;
  }

  public static void setGlobalMapTitlePos(String pos)
  {
    GlobalVisContext.titlePosition = pos;
  }

  public static String getGlobalMapTitlePos()
  {
    return GlobalVisContext.titlePosition;
  }

  public static Style getGlobalMapTitleStyle()
  {
    return GlobalVisContext.titleStyle;
  }

  public static void setGlobalMapTitleStyle(Style theTitleStyle)
  {
    GlobalVisContext.titleStyle = theTitleStyle;
  }

  public static void setGlobalMapFootnote(String theFootnote)
  {
    GlobalVisContext.footnoteText = theFootnote;
  }

  public static String getGlobalMapFootnote()
  {
    return GlobalVisContext.footnoteText;
  }

  public static void setGlobalMapFootnoteFont(String font)
  {
    GlobalVisContext.footnoteFont = font;
  }

  public static String getGlobalMapFootnoteFont()
  {
    return GlobalVisContext.footnoteFont;
  }

  public static void setGlobalMapFootnotePos(String pos)
  {
    GlobalVisContext.footnotePosition = pos;
  }

  public static String getGlobalMapFootnotePos()
  {
    return GlobalVisContext.footnotePosition;
  }

  public static void setGlobalMapFootnoteStyle(Style style)
  {
    GlobalVisContext.footnoteStyle = style;
  }

  public static Style getGlobalMapFootnoteStyle()
  {
    return GlobalVisContext.footnoteStyle;
  }
  
  public static boolean getShowQueryWindow()
  {
    return GlobalVisContext.showQueryWindow;
  }
  
  public static void setShowQueryWindow(boolean show)
  {
    GlobalVisContext.showQueryWindow = show;
  }
  
  /* Data Source specific params */
  public static void setGlobalMapTitle(String dsrcName, String theTitle)
  {
    // Each per-source setter below follows the same pattern: it ignores a null name, gets or
    // creates the entry under the upper-cased name, and sets a single field.
    if(dsrcName == null) return;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null)
    {
      gp = new DatasourceGlobalParams();
      dsrcGlobalParams.put(dsrcName.toUpperCase(), gp);
    }
    gp.titleText = theTitle;
  }

  public static String getGlobalMapTitle(String dsrcName)
  {
    // Once any setter has created the entry, fields that were never set return the class defaults
    // instead of null. For example, after only setLogo("roads", l), getGlobalMaptitleFont("ROADS")
    // returns "Dialog".
    if(dsrcName == null) return null;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null) return null;
    return gp.titleText;
  }

  public static void setGlobalMapTitleFont(String dsrcName, String font)
  {
    if(dsrcName == null) return;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null)
    {
      gp = new DatasourceGlobalParams();
      dsrcGlobalParams.put(dsrcName.toUpperCase(), gp);
    }
    gp.titleFont = font;

  }

  public static String getGlobalMaptitleFont(String dsrcName)
  {
    if(dsrcName == null) return null;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null) return null;
    return gp.titleFont;
  }

  public static void setGlobalMapTitlePos(String dsrcName, String pos)
  {
    if(dsrcName == null) return;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null)
    {
      gp = new DatasourceGlobalParams();
      dsrcGlobalParams.put(dsrcName.toUpperCase(), gp);
    }
    gp.titlePosition = pos;
  }

  public static String getGlobalMapTitlePos(String dsrcName)
  {
    if(dsrcName == null) return null;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null) return null;
    return gp.titlePosition;
  }

  public static void setGlobalMapFootnote(String dsrcName, String theFootnote)
  {
    if(dsrcName == null) return;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null)
    {
      gp = new DatasourceGlobalParams();
      dsrcGlobalParams.put(dsrcName.toUpperCase(), gp);
    }
    gp.footnoteText = theFootnote;

  }

  public static String getGlobalMapFootnote(String dsrcName)
  {
    if(dsrcName == null) return null;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null) return null;
    return gp.footnoteText;
  }

  public static void setGlobalMapFootnoteFont(String dsrcName, String font)
  {
    if(dsrcName == null) return;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null)
    {
      gp = new DatasourceGlobalParams();
      dsrcGlobalParams.put(dsrcName.toUpperCase(), gp);
    }
    gp.footnoteFont = font;

  }

  public static String getGlobalMapFootnoteFont(String dsrcName)
  {
    if(dsrcName == null) return null;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null) return null;
    return gp.footnoteFont;
  }

  public static void setGlobalMapFootnotePos(String dsrcName, String pos)
  {
    if(dsrcName == null) return;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null)
    {
      gp = new DatasourceGlobalParams();
      dsrcGlobalParams.put(dsrcName.toUpperCase(), gp);
    }
    gp.footnotePosition = pos;

  }

  public static String getGlobalMapFootnotePos(String dsrcName)
  {
    if(dsrcName == null) return null;
    DatasourceGlobalParams gp = 
      (DatasourceGlobalParams)dsrcGlobalParams.get(dsrcName.toUpperCase());
    if(gp == null) return null;
    return gp.footnotePosition;
  }
}
