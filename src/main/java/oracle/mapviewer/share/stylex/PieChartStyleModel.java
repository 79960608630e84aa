package oracle.mapviewer.share.stylex;

import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * Model of a pie chart style: the pie radius with its unit and the slices (name of the
 * attribute a slice shows, and its color). The definition is an AdvancedStyle element holding a
 * PieChartStyle element with a pieradius attribute and one PieSlice element (name, color) per
 * slice.
 */
public class PieChartStyleModel extends StyleModel
{
    private double pieRadius = 10;
    private String pieRadiusUnit = null;
    private BarInfo[] slices = new BarInfo[0];

    public PieChartStyleModel()
    {
    }

    public int getType()
    {
        return 9;
    }

    public int getPieRadius()
    {
        return (int) pieRadius;
    }

    public void setPieRadiusSize(SizeDefinition size)
    {
        pieRadius = size.getValue();
        pieRadiusUnit = size.getUnit();
    }

    public SizeDefinition getPieRadiusSize()
    {
        return new SizeDefinition(pieRadius, pieRadiusUnit);
    }

    public BarInfo[] getSlices()
    {
        return slices;
    }

    public void setSlices(BarInfo[] slices)
    {
        this.slices = slices != null ? slices : new BarInfo[0];
    }

    /**
     * PieSlice elements of the slices.
     */
    static String slicesXML(BarInfo[] slices)
    {
        StringBuilder sb = new StringBuilder();
        for (BarInfo b : slices)
        {
            sb.append("<PieSlice name=\"").append(escape(b.getName())).append("\"");
            Color c = b.getColor();
            if (c != null)
            {
                sb.append(" color=\"").append(StyleUtils.getHexidecimalString(c)).append("\"");
                if (c.getAlpha() != 255)
                    sb.append(" opacity=\"").append(c.getAlpha()).append("\"");
            }
            sb.append("/>\n");
        }
        return sb.toString();
    }

    public String toXMLString()
    {
        return "<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n<PieChartStyle pieradius=\"" +
               size(pieRadius, pieRadiusUnit) + "\">\n" + slicesXML(slices) +
               "</PieChartStyle>\n</AdvancedStyle>";
    }

    public Object clone()
    {
        PieChartStyleModel m = (PieChartStyleModel) super.clone();
        m.slices = slices.clone();
        return m;
    }
}
