// Stand-in for the outside geometry library's raster MosaicParameters: settings of a virtual
// mosaic, kept as set; the stand-in's mosaic image does not apply them (replacement, see README).
package oracle.spatial.georaster.util;

public class MosaicParameters {

    private String colorBalance = "NONE";
    private String commonPointRule = "START";
    private boolean fillGap = true;
    private boolean includeNODATA = false;
    private boolean resFilter = true;
    private String resamplingMode = "BILINEAR";
    private double resamplingTolerance = 0.5;
    private int minStretchValue = 0;
    private int maxStretchValue = 255;
    private double mean = 128;
    private double standardDeviation = 64;

    public void setColorBalance(String v) { colorBalance = v; }
    public void setCommonPointRule(String v) { commonPointRule = v; }
    public void setFillGap(boolean v) { fillGap = v; }
    public void setIncludeNODATA(boolean v) { includeNODATA = v; }
    public void setResFilter(boolean v) { resFilter = v; }
    public void setResamplingMode(String v) { resamplingMode = v; }
    public void setResamplingTolerance(double v) { resamplingTolerance = v; }
    public void setMinStretchValue(int v) { minStretchValue = v; }
    public void setMaxStretchValue(int v) { maxStretchValue = v; }
    public void setMean(double v) { mean = v; }
    public void setStandardDeviation(double v) { standardDeviation = v; }
}
