/*
 * Wraps an LRS theme definition as a Theme whose display name can differ from the definition's own
 * name. Each constructor attaches an LRSThemeProducer built with the given parameters, and feature
 * fetching and cleanup are handed to that producer. When a theme is built under a different name,
 * the definition's name is kept as its template theme.
 */
package oracle.sdovis;

import java.util.List;

import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.theme.LRSThemeDefinition;
import oracle.sdovis.theme.LRSThemeProducer;

public class LRSTheme extends Theme
{
  protected String themeName = null;
  protected String templateTheme = null;

  public LRSTheme(LRSThemeDefinition theme) {
    this(theme, null);
    themeName = theme.getName();
  }

  public LRSTheme(LRSThemeDefinition theme, Object[] params) {
    setDefinition(theme);
    themeName = theme.getName();
    setProducer(new LRSThemeProducer(this, params));
  }

  public LRSTheme(String name, LRSThemeDefinition theme, Object[] params) {
    setDefinition(theme);
    themeName = theme.getName();
    // A name "A" over a definition named "B" gives themeName "A" and templateTheme "B". A null
    // name, or one equal to the definition's, leaves templateTheme null.
    if ((name != null) && (!name.equals(theme.getName())))
    {
      themeName = name;
      templateTheme = theme.getName();
    }
    setProducer(new LRSThemeProducer(this, params));
  }

  @Override
  public boolean isTextLabelPresent()
  {
    return (((LRSThemeDefinition)definition).hasTextLabel());
  }

  
  @Override
  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }

  
  @Override
  public String getName()
  {
    return themeName;
  }

  
  @Override
  public void setName(String theme)
  {
    themeName = theme;
  }

  
  public String getTemplateTheme()
  {
    return templateTheme;
  }

  
  public void setTemplateTheme(String theme)
  {
    templateTheme = theme;
  }

  public List fetchStyledFeatures(SpatialOp spatialOp, VisContext vcontext, boolean usingLRS) throws Exception
  {
    LRSThemeProducer p = (LRSThemeProducer)getProducer();
    // With no producer attached, null is returned rather than an empty list.
    if (p == null)
      return null;

    return p.fetchFeatures(spatialOp, vcontext, usingLRS);
  }
}
