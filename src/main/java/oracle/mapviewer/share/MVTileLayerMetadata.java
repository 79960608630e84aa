/*
 * Holds one tile layer's metadata as plain values: setters store them unchecked and getters return
 * them as stored.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A tile layer of the map server: name, type, SRID, number of zoom levels and extent
 * (unbounded where the server gives none).
 */
public class MVTileLayerMetadata implements Serializable
{
    private String name;
    private int type;
    /**
     * Stays 0 until setSRID runs.
     */
    private int srid;
    private int numberOfZoomLevels;
    /**
     * Each bound starts infinite and changes only through its own setter, so setting minX alone
     * leaves the other three unbounded, and a finite point always lies inside an extent that was
     * never set.
     */
    private double minX = Double.NEGATIVE_INFINITY;
    private double minY = Double.NEGATIVE_INFINITY;
    private double maxX = Double.POSITIVE_INFINITY;
    private double maxY = Double.POSITIVE_INFINITY;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public int getSRID() {
        return srid;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    public int getNumberOfZoomLevels() {
        return numberOfZoomLevels;
    }

    public double getMinX() {
        return minX;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }
}
