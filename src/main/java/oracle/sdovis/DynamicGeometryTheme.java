package oracle.sdovis;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeProducer;
import oracle.sdovis.util.Util;

/**
 * Represents a <tt>Dynamic Geometry theme</tt> that contains geometries
 * from a database table or view.
 * This class represents a data model for the dynamic geometry theme.
 * It is backed by a {@link oracle.sdovis.theme.DynGeomThemeProducer producer}
 * and a {@link oracle.sdovis.theme.DynGeomThemeDefinition definition} object.
 * 
 */
public class DynamicGeometryTheme extends Theme
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Constructor.
   * @param name Name of the theme.
   * @param dataSourceName Name of the data source where the dynamic geometry table
   * or view is stored.
   * @param query Initial query to execute to get the spatial objects.
   * Usual format is "select * from <i>tableName</i>".
   * @param spatialColumn Name of the spatial column from which geometries are taken.
   * @param sridText SRID of the spatial column. If it cannot be parsed, 0 is used.
   * @param featureStyleName Name of the feature style which is used for rendering
   * geometries.
   * @param labelColumn Name of the dynamic geometry table column which values are
   * used to draw labels. A schema prefix is stripped.
   * @param labelStyleName Name of the text feature style which is used for rendering
   * labels.
   * @param passthrough The passthrough flag of the theme.
   */
  public DynamicGeometryTheme(String name,String dataSourceName, String query,
           String spatialColumn,String sridText, String featureStyleName,
           String labelColumn, String labelStyleName,boolean passthrough)
  {
    // The query is rejected before any definition or producer is attached to this theme.
    if (!Util.isQueryAllowed(query))
      throw new IllegalArgumentException("Invalid query type!.");

    // Keep this order: the producer is built from this theme after the definition is already
    // attached.
    DynGeomThemeDefinition def = new DynGeomThemeDefinition();
    setDefinition(def);
    setProducer(new DynGeomThemeProducer(this));
    def.setName(name);
    def.setDataSourceName(dataSourceName);
    def.setQuery(query);
    def.setSpatialColumn(spatialColumn);
    def.setLabelColumn(labelColumn);
    def.setFeatureStyleName(featureStyleName);
    def.setLabelStyleName(labelStyleName);
    def.setPassthrough(passthrough);

    // Only text after the first dot is kept, so "S.COL" becomes "COL" and "A.B.C" becomes "B.C".
    // This overwrites the label column set above.
    if(labelColumn != null && labelColumn.indexOf('.')>=0)
    {
      labelColumn = labelColumn.substring(labelColumn.indexOf('.')+1, labelColumn.length());
      def.setLabelColumn(labelColumn);
      log.finer("label column cannot have schema name in it; changing to: " + labelColumn);
    }

    // Null or unparsable SRID text leaves 0 and logs a warning instead of failing construction.
    int sridInt = 0;
    try
    {
      sridInt = Integer.parseInt(sridText);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING,e.getMessage(),e);
    }

    def.setSrid(sridInt);
    // The data source registered under dataSourceName must be a DBDataSource, or the cast fails
    // after the definition is already filled in.
    def.set9i(((DBDataSource)DSManager.get(dataSourceName)).is9i());

    // Logs the label column after any schema prefix was stripped.
    log.finest("new DynGeomTheme [name=" + name +
    ",query=" + query + 
    ",spatialCol=" + spatialColumn + 
    ", srid=" + sridText + 
    ", featureStyleName=" + featureStyleName + 
    ", labelCol=" + labelColumn + 
    ", labelStyleName=" + labelStyleName + 
    ", passthrough=" + passthrough);
  }

  /**
   * Constructor
   * Creates a dynamic geometry theme with binding variables.
   * @param def The theme definition object.
   * @param params binding variables for theme data query
   */
  public DynamicGeometryTheme(DynGeomThemeDefinition def,Object[] params)
  {
    // Each parameter is validated before the count check; null params counts as zero bindings.
    if(params!=null)
    {
      for(int i=0;i<params.length;i++)
      {
        if(!Util.isBindingParameterAllowed(params[i]))
          throw new IllegalArgumentException(params[i]+":Invalid binding variable!.");
      }
    }

    int nbind = params==null?0:params.length;
    // Extra parameters beyond the definition's binding count are accepted; fewer are rejected.
    if(def.getBindingVariablesNumber()>nbind)
      throw new IllegalArgumentException("Not enough binding variables!.");
    setDefinition(def);
    DynGeomThemeProducer producer = new DynGeomThemeProducer(this,params);
    setProducer(producer);
  }

  /**
   * Constructor.
   * @param def The theme def object.
   */
  public DynamicGeometryTheme(DynGeomThemeDefinition def)
  {
    // No query or binding checks are made here; def is used as given.
    setDefinition(def);
    setProducer(new DynGeomThemeProducer(this));
  }

  /**
   * destroy this theme.
   */
  public void destroy()
  {
    // Afterwards definition is null, so the style getters below must not be called on a destroyed
    // theme.
    decorator = null;
    producer.destroy();
    definition = null;
  }

  /**
   * Check if theme has label features.
   *
   * @return boolean <code>true</code> if theme has text label
   * <code>false</code> otherwise.
   */
  public boolean isTextLabelPresent()
  {
    boolean value = false;
    DynGeomThemeDefinition def = (DynGeomThemeDefinition)definition;
    // Labels need both a label column and a label style; either one alone gives false.
    if (def.getLabelColumn() != null && def.getLabelStyleName() != null)
    {
      value = true;
    }
    return value;
  }

  /**
   * Retrieve the name of the feature style.
   * @return The feature style name.
   */
  public String getFeatureStyleName()
  {
    return ((DynGeomThemeDefinition)definition).getFeatureStyleName();
  }

  /**
   * Retrieve the name of the label style.
   * @return the label style name.
   */
  public String getLabelStyleName()
  {
    return ((DynGeomThemeDefinition)definition).getLabelStyleName();
  }
}
