/*
 * Holds one network's description, filled in through setters only: its identity (owner, name and
 * id), category, geometry type, network type and number of hierarchy levels. For each of the LRS,
 * node, link and path parts it also holds the table and the geometry or cost column. The model
 * kind constants come from SpatialModelMetadata. Each setter stores its value as given, without
 * checks, and a field keeps its default (null, or 0 for the ints) until its setter runs.
 */
package oracle.mapviewer.share;

/**
 * The metadata of a network (as in USER_SDO_NETWORK_METADATA): its tables and columns.
 */
public class NetworkMetadata extends SpatialModelMetadata
{
    private String networkOwner;
    private String networkName;
    /**
     * An int, so an unset id reads as 0 rather than as absent.
     */
    private int networkId;
    private String networkCategory;
    private String geometryType;
    private String networkType;
    /**
     * An int, so 0 until setNumberOfHierarchyLevels is called.
     */
    private int numberOfHierarchyLevels;
    /**
     * The LRS table and its geometry column are set separately from the node, link and path
     * tables, so any one of them may stay null.
     */
    private String lrsTable;
    private String lrsGeometryColumn;
    private String nodeTable;
    private String nodeGeometryColumn;
    private String nodeCostColumn;
    private String linkTable;
    private String linkGeometryColumn;
    /**
     * Kept as the raw text it is given; this class does not interpret the value.
     */
    private String linkDirection;
    /**
     * Names a column holding each link's cost, not a cost value itself; nodeCostColumn works the
     * same way for nodes.
     */
    private String linkCostColumn;
    private String pathTable;
    private String pathGeometryColumn;
    /**
     * The path link table has only a table name, with no geometry or cost column beside it.
     */
    private String pathLinkTable;

    public void setNetworkOwner(String networkOwner) {
        this.networkOwner = networkOwner;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setNetworkCategory(String networkCategory) {
        this.networkCategory = networkCategory;
    }

    public void setGeometryType(String geometryType) {
        this.geometryType = geometryType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setNumberOfHierarchyLevels(int numberOfHierarchyLevels) {
        this.numberOfHierarchyLevels = numberOfHierarchyLevels;
    }

    public void setLRSTable(String lrsTable) {
        this.lrsTable = lrsTable;
    }

    public void setLRSGeometryColumn(String lrsGeometryColumn) {
        this.lrsGeometryColumn = lrsGeometryColumn;
    }

    public void setNodeTable(String nodeTable) {
        this.nodeTable = nodeTable;
    }

    public void setNodeGeometryColumn(String nodeGeometryColumn) {
        this.nodeGeometryColumn = nodeGeometryColumn;
    }

    public void setNodeCostColumn(String nodeCostColumn) {
        this.nodeCostColumn = nodeCostColumn;
    }

    public void setLinkTable(String linkTable) {
        this.linkTable = linkTable;
    }

    public void setLinkGeometryColumn(String linkGeometryColumn) {
        this.linkGeometryColumn = linkGeometryColumn;
    }

    public void setLinkDirection(String linkDirection) {
        this.linkDirection = linkDirection;
    }

    public void setLinkCostColumn(String linkCostColumn) {
        this.linkCostColumn = linkCostColumn;
    }

    public void setPathTable(String pathTable) {
        this.pathTable = pathTable;
    }

    public void setPathGeometryColumn(String pathGeometryColumn) {
        this.pathGeometryColumn = pathGeometryColumn;
    }

    public void setPathLinkTable(String pathLinkTable) {
        this.pathLinkTable = pathLinkTable;
    }
}
