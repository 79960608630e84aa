package oracle.mapviewer.share.stylex;

import java.awt.Color;
import java.util.ArrayList;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * Model of a heat map style: the color stops of the gradient with its number of steps and
 * alpha, the spot light radius with its unit, the grid sample factor, the theme holding the
 * points, the method (1 density, 2 sum, 3 average of the cell values), and whether a global
 * cell value range with a maximum number of points in a spot light is used.
 * <p>
 * The definition is an AdvancedStyle element holding a HeatMapStyle element with color_stops
 * (num_steps and alpha attributes; the colors separated by commas), spot_light_radius,
 * grid_sample_factor, container_theme, method, and optionally enforce_global_range with
 * max_records_in_raidus.
 */
public class HeatMapStyleModel extends StyleModel
{
    private static final String[] METHOD_NAMES = { null, "DENSITY", "SUM", "AVERAGE" };

    private Color[] colorStops = null;
    private int numSteps = 256;
    private int alpha = 128;
    private double spotLightRadius = 50;
    private String spotLightRadiusUnit = null;
    private double gridSampleFactor = 2.5;
    private String containerThemeName = null;
    private int method = 1;
    private boolean globalCellValueRangeEnforced = false;
    private double maxPointsInSpotlight = 0;

    public int getType()
    {
        return 9;
    }

    /**
     * Name of a method in the definition; null for an unknown method.
     */
    public static String getMethodName(int method)
    {
        return (method < 1 || method >= METHOD_NAMES.length) ? null : METHOD_NAMES[method];
    }

    /**
     * The colors of a comma-separated list (an rgb(...) entry may hold commas itself); an entry
     * that is not a color gives null.
     */
    public static Color[] stringToColorStops(String s)
    {
        ArrayList<Color> colors = new ArrayList<Color>();
        if (s == null)
            return new Color[0];
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++)
        {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0)
            {
                String t = s.substring(start, i).trim();
                if (t.length() > 0)
                    colors.add(StyleUtils.getColor(t));
                start = i + 1;
            }
        }
        return colors.toArray(new Color[colors.size()]);
    }

    public Color[] getColorStops()
    {
        return colorStops;
    }

    public void setColorStops(Color[] stops)
    {
        colorStops = stops;
    }

    public int getNumSteps()
    {
        return numSteps;
    }

    public void setNumSteps(int n)
    {
        numSteps = n;
    }

    public int getAlpha()
    {
        return alpha;
    }

    public void setAlpha(int a)
    {
        alpha = a;
    }

    public double getSpotLightRadius()
    {
        return spotLightRadius;
    }

    public String getSpotLightRadiusUnit()
    {
        return spotLightRadiusUnit;
    }

    public void setSpotLightRadiusSize(SizeDefinition size)
    {
        spotLightRadius = size.getValue();
        spotLightRadiusUnit = size.getUnit();
    }

    public void setGridSampleFactor(double f)
    {
        gridSampleFactor = f;
    }

    public void setContainerThemeName(String name)
    {
        containerThemeName = name;
    }

    public void setMethod(int m)
    {
        method = m;
    }

    public void setGlobalCellValueRangeEnforced(boolean b)
    {
        globalCellValueRangeEnforced = b;
    }

    public void setMaxPointsInSpotlight(double n)
    {
        maxPointsInSpotlight = n;
    }

    public Object clone()
    {
        HeatMapStyleModel m = (HeatMapStyleModel) super.clone();
        if (colorStops != null)
            m.colorStops = colorStops.clone();
        return m;
    }

    public String toXMLString()
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n<HeatMapStyle>\n");
        sb.append("<color_stops num_steps=\"").append(numSteps).append("\" alpha=\"").append(alpha).append("\">");
        if (colorStops != null)
            for (int i = 0; i < colorStops.length; i++)
            {
                if (i > 0)
                    sb.append(',');
                sb.append(StyleUtils.getHexidecimalString(colorStops[i]));
            }
        sb.append("</color_stops>\n");
        sb.append("<spot_light_radius>").append(size(spotLightRadius, spotLightRadiusUnit)).append("</spot_light_radius>\n");
        sb.append("<grid_sample_factor>").append(num(gridSampleFactor)).append("</grid_sample_factor>\n");
        if (containerThemeName != null)
            sb.append("<container_theme>").append(escape(containerThemeName)).append("</container_theme>\n");
        if (getMethodName(method) != null)
            sb.append("<method>").append(getMethodName(method)).append("</method>\n");
        if (globalCellValueRangeEnforced)
        {
            sb.append("<enforce_global_range>true</enforce_global_range>\n");
            sb.append("<max_records_in_raidus>").append(num(maxPointsInSpotlight)).append("</max_records_in_raidus>\n");
        }
        sb.append("</HeatMapStyle>\n</AdvancedStyle>");
        return sb.toString();
    }
}
