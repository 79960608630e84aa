package oracle.sdovis;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.CustomGeomThemeProducer;

/**
 * This class provides support to define a theme over
 * spatial data in a SpatialViewer allowing for custom
 * data providers to be used in rendering.
 */
public class CustomGeomTheme extends Theme
{
  // logger
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Creates a new instance of a spatial theme
   *
   * @param themeName theme name
   * @param providerName data provider identifier
   * @param runtimeProperties features data provider properties
   * @param spatialColumn name of a spatial column in the source of data
   *        if a tabular data is used as a source of data; this
   *        parameter is not used in a case of Java objects as a data
   *        source.
   * @param sridText geometries will be transformed to this spatial
   *        reference identifier, if this parameter is present
   * @param featureStyleName rendering style that will be used to
   *        render spatial features
   * @param labelColumn column name of the source (table data) that
   *        will be used as a feature label source
   * @param labelStyleName label rendering style
   */
  public CustomGeomTheme(String themeName, String providerName, java.util.Properties runtimeProperties,
                         String spatialColumn, String sridText,
                         String featureStyleName,
                         String labelColumn, String labelStyleName)
  {
    CustomGeomThemeDefinition thd = new CustomGeomThemeDefinition();
    this.setDefinition(thd);
    this.setProducer(new CustomGeomThemeProducer(this));
    // fill definition from parameters
    thd.setName(themeName);
    thd.setProviderID(providerName);
    thd.setRuntimeProperties(runtimeProperties);
    thd.setSpatialColumn(spatialColumn);
    thd.setLabelColumn(labelColumn);
    thd.setFeatureStyleName(featureStyleName);
    thd.setLabelStyleName(labelStyleName);
    // The SRID stays 0 when sridText is null or not an integer, and a warning is logged. For
    // example, "8307" gives 8307 and "abc" gives 0.
    int srid = 0;
    try
    {
      srid = Integer.parseInt(sridText);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, ex.getMessage(), ex);
    }
    thd.setSrid(srid);
  }

  /**
   * Creates a new instance of a spatial theme from the definition
   * object given.
   */
  public CustomGeomTheme(CustomGeomThemeDefinition thDef)
  {
    this.setDefinition(thDef);
    this.setProducer(new CustomGeomThemeProducer(this));
  }

  /**
   * Creates a new instance of a spatial theme from the SDataSet
   * already queried.
   */
  public CustomGeomTheme(CustomGeomThemeDefinition thDef, Object[] sds)
  {
    this.setDefinition(thDef);
    this.setProducer(new CustomGeomThemeProducer(this,sds));
  }

  /**
   * Clean up function for the spatial theme 
   */
  public void destroy()
  {
    // The producer is destroyed before the definition is dropped, and the theme cannot be used
    // afterwards.
    this.decorator = null;

    producer.destroy();
    definition = null;
  }

  public boolean isTextLabelPresent()
  {
    // Labels are drawn only when both the label column and the label style are set.
    CustomGeomThemeDefinition ccd = (CustomGeomThemeDefinition)definition;
    return (ccd.getLabelColumn() != null && ccd.getLabelStyleName() != null);
  }

}
