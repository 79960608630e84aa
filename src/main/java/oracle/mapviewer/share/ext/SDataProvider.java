package oracle.mapviewer.share.ext;

import java.awt.geom.Rectangle2D;

import java.util.Properties;

import oracle.mapviewer.share.Field;

/**
 * A provider of spatial data from a source other than the database (shapefiles, OGR sources,
 * other databases, a cache) for custom geometry themes. The provider manager creates it, hands
 * it its init parameters and destroys it; themes ask it for the features of a window.
 */
public interface SDataProvider
{
    public boolean init(Properties initParameters);

    public boolean destroy();

    public String[] getInitParameterNames();

    public String[] getRuntimeParameterNames();

    public String getRuntimeParameterHintValue(String parameterName);

    /**
     * The features inside the query window, with the given attributes, filtered by the
     * condition and its binding values.
     */
    public SDataSet buildDataSet(Rectangle2D queryWindow, String[] attributes, String condition,
                                 Object[] bindingValues, Properties runtimeParameters);

    public Field[] getAttributeList(Properties parameters);

    public Rectangle2D getDataExtents(Properties parameters);

    public void clearCache();

    public String[] getParametersToQuerySpatialMetadata();

    public String[][] getSpatialTables(Properties parameters);

    public String getGlobalDataDirectory();

    public void setGlobalDataDirectory(String directory);

    /** Builds the provider's spatial index of the data the parameters name. */
    public boolean buildSpatialIndex(Properties parameters);

    public boolean canBuildSpatialIndex();
}
