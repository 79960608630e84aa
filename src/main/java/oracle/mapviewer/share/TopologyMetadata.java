/*
 * Holds the values that describe a topology, and optionally one feature table's topology geometry
 * layer, as plain mutable properties. Each getter returns exactly what its setter last stored,
 * with no checks and no derived values. Fields never set keep Java defaults: null for the names, 0
 * for the ids, level, tolerance, srid and digit count. A stored zero therefore cannot be told
 * apart from an unset one. Callers fill the object through the setters and read it back; the class
 * adds no behaviour of its own.
 */
package oracle.mapviewer.share;

/**
 * The metadata of a topology, and when it is read for a feature table also of that table's
 * topology geometry layer (table, column, layer id, type, level and child layer).
 */
public class TopologyMetadata extends SpatialModelMetadata
{
    /**
     * Topology-wide values; these are meaningful even when no feature table is involved.
     */
    private String topology;
    private String topologyOwner;
    private int topologyId;
    private double tolerance;
    /**
     * Kept as a long rather than an int, so getSrid and setSrid pass the full 64-bit value through
     * unchanged.
     */
    private long srid;
    /**
     * The four sequence fields only store names as strings; nothing in this class reads or checks
     * them.
     */
    private String nodeSequence;
    private String edgeSequence;
    private String faceSequence;
    private String topoGeometrySequence;
    /**
     * Stored as given; no range is enforced, so a negative count passes through unchanged.
     */
    private int digitsRightOfDecimal;
    /**
     * The feature-table and layer fields below stay null or 0 unless a caller sets them, so a
     * reader must not take a 0 layer id or level as real data.
     */
    private String featureTable;
    private String featureTableOwner;
    private String topoColumn;
    private int topoLayerId;
    private String topoLayerType;
    private int topoLayerLevel;
    /**
     * Default 0, like the other ints, when no value is set.
     */
    private int childLayerId;

    public String getTopology() {
        return topology;
    }

    public void setTopology(String topology) {
        this.topology = topology;
    }

    public String getTopologyOwner() {
        return topologyOwner;
    }

    public void setTopologyOwner(String topologyOwner) {
        this.topologyOwner = topologyOwner;
    }

    public int getTopologyId() {
        return topologyId;
    }

    public void setTopologyId(int topologyId) {
        this.topologyId = topologyId;
    }

    public double getTolerance() {
        return tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public long getSrid() {
        return srid;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public String getNodeSequence() {
        return nodeSequence;
    }

    public void setNodeSequence(String nodeSequence) {
        this.nodeSequence = nodeSequence;
    }

    public String getEdgeSequence() {
        return edgeSequence;
    }

    public void setEdgeSequence(String edgeSequence) {
        this.edgeSequence = edgeSequence;
    }

    public String getFaceSequence() {
        return faceSequence;
    }

    public void setFaceSequence(String faceSequence) {
        this.faceSequence = faceSequence;
    }

    public String getTopoGeometrySequence() {
        return topoGeometrySequence;
    }

    public void setTopoGeometrySequence(String topoGeometrySequence) {
        this.topoGeometrySequence = topoGeometrySequence;
    }

    public int getDigitsRightOfDecimal() {
        return digitsRightOfDecimal;
    }

    public void setDigitsRightOfDecimal(int digitsRightOfDecimal) {
        this.digitsRightOfDecimal = digitsRightOfDecimal;
    }

    public String getFeatureTable() {
        return featureTable;
    }

    public void setFeatureTable(String featureTable) {
        this.featureTable = featureTable;
    }

    public String getFeatureTableOwner() {
        return featureTableOwner;
    }

    public void setFeatureTableOwner(String featureTableOwner) {
        this.featureTableOwner = featureTableOwner;
    }

    public String getTopoColumn() {
        return topoColumn;
    }

    public void setTopoColumn(String topoColumn) {
        this.topoColumn = topoColumn;
    }

    public int getTopoLayerId() {
        return topoLayerId;
    }

    public void setTopoLayerId(int topoLayerId) {
        this.topoLayerId = topoLayerId;
    }

    public String getTopoLayerType() {
        return topoLayerType;
    }

    public void setTopoLayerType(String topoLayerType) {
        this.topoLayerType = topoLayerType;
    }

    public int getTopoLayerLevel() {
        return topoLayerLevel;
    }

    public void setTopoLayerLevel(int topoLayerLevel) {
        this.topoLayerLevel = topoLayerLevel;
    }

    public int getChildLayerId() {
        return childLayerId;
    }

    public void setChildLayerId(int childLayerId) {
        this.childLayerId = childLayerId;
    }
}
