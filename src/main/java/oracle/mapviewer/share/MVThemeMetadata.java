/*
 * Holds one theme's metadata as a plain bean: setters store values unchecked and getters return
 * them as stored. The type is free text that callers match against the constants below. Table,
 * column and extent start with defaults chosen so that an entry with only a name and type still
 * reads sensibly: an empty table name rather than null, and bounds wide enough to contain any
 * point.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A predefined theme of the map server: name, type (one of the *_TYPE values, compared
 * ignoring case), base table, spatial column, SRID and the extent and tolerance of each axis.
 * Themes listed by type only keep the defaults: no table (empty names) and an unbounded extent.
 */
public class MVThemeMetadata implements Serializable
{
    public static final String GEOMETRY_TYPE   = "geometry";
    public static final String GEORASTER_TYPE  = "georaster";
    public static final String NETWORK_TYPE    = "network";
    public static final String TOPOLOGY_TYPE   = "topology";
    public static final String IMAGE_TYPE      = "image";
    public static final String WFS_TYPE        = "wfs";
    public static final String WMS_TYPE        = "wms";
    public static final String WMTS_TYPE       = "wmts";
    public static final String ANNOTATION_TYPE = "annotation";
    public static final String CUSTOMGEOM_TYPE = "geom_custom";

    private String name;
    private String description;
    private String type;
    /**
     * Empty rather than null by default, so a theme without a table reads as an empty string and
     * its length can be tested without a null check. A setter can still store null.
     */
    private String baseTable = "";
    private String spatialColumn = "";
    private String stylingRules;
    /**
     * Stays 0 until setSRID runs; nothing here tells 0 apart from a real SRID.
     */
    private int srid;
    /**
     * Infinite defaults leave an unset axis unbounded: any finite x lies within [xMin, xMax] until
     * the setters narrow it, and each bound changes only through its own setter.
     */
    private double xMin = Double.NEGATIVE_INFINITY;
    private double xMax = Double.POSITIVE_INFINITY;
    /**
     * Defaults to 0 and is kept separately for each axis; setting the bounds never changes it.
     */
    private double xTolerance;
    /**
     * The y axis follows the same rules as x: infinite bounds until set, and a tolerance of 0.
     */
    private double yMin = Double.NEGATIVE_INFINITY;
    private double yMax = Double.POSITIVE_INFINITY;
    private double yTolerance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(String baseTable) {
        this.baseTable = baseTable;
    }

    public String getSpatialColumn() {
        return spatialColumn;
    }

    public void setSpatialColumn(String spatialColumn) {
        this.spatialColumn = spatialColumn;
    }

    public void setStylingRules(String stylingRules) {
        this.stylingRules = stylingRules;
    }

    public int getSRID() {
        return srid;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    public double getXMin() {
        return xMin;
    }

    public void setXMin(double xMin) {
        this.xMin = xMin;
    }

    public double getXMax() {
        return xMax;
    }

    public void setXMax(double xMax) {
        this.xMax = xMax;
    }

    public double getXTolerance() {
        return xTolerance;
    }

    public void setXTolerance(double xTolerance) {
        this.xTolerance = xTolerance;
    }

    public double getYMin() {
        return yMin;
    }

    public void setYMin(double yMin) {
        this.yMin = yMin;
    }

    public double getYMax() {
        return yMax;
    }

    public void setYMax(double yMax) {
        this.yMax = yMax;
    }

    public double getYTolerance() {
        return yTolerance;
    }

    public void setYTolerance(double yTolerance) {
        this.yTolerance = yTolerance;
    }
}
