package oracle.lbs.mapclient;

/**
 * Describes one theme of a map request as the editor layers hand it to the map client.
 * The type tells how MapViewer sends it: 0 base map, 1 predefined theme, 2 JDBC (SQL) theme,
 * 7 topology theme, 9 map tile theme, 12 annotation text theme.
 */
public class ThemeDescriptor {

    public String name = null;
    public int type;
    public int SRID = 0;
    /**
     * A disabled theme is left out of the request.
     */
    public boolean enabled = true;

    // Geometry/JDBC themes: the table, its geometry column and the SQL sent for it.
    public String featureTableName = null;
    public String spatialColumn = null;
    public String query = null;
    public String WFS_queryCondition = null;
    public String renderStyleName = null;
    public String labelColumn = null;
    public String labelStyleName = null;
    public String workspaceName = null;

    // Map tile themes: the tile layer the images come from.
    public String cacheMapSource = null;

    // Topology themes: the topology and the styles of its primitives.
    public String topologyName = null;
    public boolean isDebugTheme = false;
    public String nodeStyle = null;
    public String nodeLabelStyle = null;
    public String linkStyle = null;
    public String edgeLabelStyle = null;
    public String faceStyle = null;
    public String faceLabelStyle = null;

    public ThemeDescriptor() {
    }
}
