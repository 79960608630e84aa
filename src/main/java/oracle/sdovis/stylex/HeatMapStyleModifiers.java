/*
 * Carries a heat map's spot light radius in pixels for one request; it starts at -1 until set, and
 * the type name is ADVANCED.
 */
package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleModifiers;

/**
 * Heat map spot light radius in pixels.
 */
public class HeatMapStyleModifiers extends StyleModifiers
{
    private int spotLightRadius = -1;

    public HeatMapStyleModifiers()
    {
        super();
        styleType = "ADVANCED";
    }

    public int getSpotLightRadius()
    {
        return spotLightRadius;
    }

    public void setSpotLightRadius(int r)
    {
        spotLightRadius = r;
    }
}
