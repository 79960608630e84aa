package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The bitmap mask of a GeoRaster theme: the raster (data table and id), its layers and
 * the pixel values that mask bits 0 and 1 map to.
 */
public class GeoRasterBitmapMask implements Serializable
{
    private String rasterDataTableName;
    private int rasterId;
    private int[] layers;
    private int zeroMapping;
    private int oneMapping;

    public String getRasterDataTableName() {
        return rasterDataTableName;
    }

    public void setRasterDataTableName(String rasterDataTableName) {
        this.rasterDataTableName = rasterDataTableName;
    }

    public int getRasterId() {
        return rasterId;
    }

    public void setRasterId(int rasterId) {
        this.rasterId = rasterId;
    }

    public int[] getLayers() {
        return layers;
    }

    public void setLayers(int[] layers) {
        this.layers = layers;
    }

    public int getZeroMapping() {
        return zeroMapping;
    }

    public void setZeroMapping(int zeroMapping) {
        this.zeroMapping = zeroMapping;
    }

    public int getOneMapping() {
        return oneMapping;
    }

    public void setOneMapping(int oneMapping) {
        this.oneMapping = oneMapping;
    }
}
