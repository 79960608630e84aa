// Stand-in for the outside geometry library's raster MosaicParameters: settings of a virtual
// mosaic (replacement, see README).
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
    public String getColorBalance() { return colorBalance; }
    public void setCommonPointRule(String v) { commonPointRule = v; }
    public String getCommonPointRule() { return commonPointRule; }
    public void setFillGap(boolean v) { fillGap = v; }
    public boolean getFillGap() { return fillGap; }
    public void setIncludeNODATA(boolean v) { includeNODATA = v; }
    public boolean getIncludeNODATA() { return includeNODATA; }
    public void setResFilter(boolean v) { resFilter = v; }
    public boolean getResFilter() { return resFilter; }
    public void setResamplingMode(String v) { resamplingMode = v; }
    public String getResamplingMode() { return resamplingMode; }
    public void setResamplingTolerance(double v) { resamplingTolerance = v; }
    public double getResamplingTolerance() { return resamplingTolerance; }
    public void setMinStretchValue(int v) { minStretchValue = v; }
    public int getMinStretchValue() { return minStretchValue; }
    public void setMaxStretchValue(int v) { maxStretchValue = v; }
    public int getMaxStretchValue() { return maxStretchValue; }
    public void setMean(double v) { mean = v; }
    public double getMean() { return mean; }
    public void setStandardDeviation(double v) { standardDeviation = v; }
    public double getStandardDeviation() { return standardDeviation; }
}
