package oracle.sdovis.util.wfs110;

/**
 * A GML object type a WFS serves or supports, known by its qualified name.
 */
public class GMLObjectType
{
    private String name = null;

    public GMLObjectType()
    {
    }

    public String getName()
    {
        return name;
    }
}
