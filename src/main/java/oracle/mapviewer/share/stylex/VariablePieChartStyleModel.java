package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.SizeDefinition2D;

/**
 * Model of a variable pie chart style: pie charts with the same slices whose radius grows by
 * an increment from bucket to bucket (the buckets are taken by the sum of the slice values).
 * The VariablePieChartStyle element has startradius and increment attributes and holds the
 * PieSlice elements and the Buckets element.
 */
public class VariablePieChartStyleModel extends AbstractBucketStyleModel
{
    private BarInfo[] slices = new BarInfo[0];
    private double startRadius = 5;
    private double increment = 3;
    private String radiusUnit = null;

    public VariablePieChartStyleModel()
    {
        super();
    }

    public int getNumSlices()
    {
        return slices.length;
    }

    public BarInfo[] getSlices()
    {
        return slices;
    }

    public void setSlices(BarInfo[] slices)
    {
        this.slices = slices != null ? slices : new BarInfo[0];
    }

    public double getStartRadius()
    {
        return startRadius;
    }

    public double getIncrement()
    {
        return increment;
    }

    public String getRadiusUnit()
    {
        return radiusUnit;
    }

    /**
     * Start radius (width), increment (height) and their unit.
     */
    public void setRadii(SizeDefinition2D sizes)
    {
        startRadius = sizes.getWidth();
        increment = sizes.getHeight();
        radiusUnit = sizes.getUnit();
    }

    public String toXMLString()
    {
        String a = " startradius=\"" + size(startRadius, radiusUnit) + "\" increment=\"" +
                   size(increment, radiusUnit) + "\"";
        return toXMLString("VariablePieChartStyle", a, PieChartStyleModel.slicesXML(slices));
    }

    public Object clone()
    {
        VariablePieChartStyleModel m = (VariablePieChartStyleModel) super.clone();
        m.slices = slices.clone();
        return m;
    }
}
