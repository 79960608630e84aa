package oracle.sdovis.util.wfs110;

/**
 * The postal and e-mail address of a service contact. The capabilities reader does not read
 * its parts yet, so it only takes part in resets.
 */
public class Address
{
    public Address()
    {
    }

    public void reset()
    {
    }
}
