package oracle.sdovis.util.wfs110;

/**
 * One operation of the operations metadata (GetCapabilities, DescribeFeatureType,
 * GetFeature ...) with the HTTP addresses it is reached at.
 */
public class Operation
{
    private String name = null;
    /** Created once and never replaced, so getDCP never returns null. */
    private Dcp dcp = new Dcp();

    public Operation()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Dcp getDCP()
    {
        return dcp;
    }
}
