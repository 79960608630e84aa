package oracle.sdovis.util.wfs110;

/**
 * The contact person of a service provider. The contact info part is created once and only
 * reset in place.
 */
public class ServiceContact
{
    private String individualName = null;
    private String position = null;
    private String role = null;
    private ContactInfo contactInfo;

    public ServiceContact()
    {
        contactInfo = new ContactInfo();
    }

    public void reset()
    {
        individualName = null;
        position = null;
        role = null;
        contactInfo.reset();
    }

    public void setIndividualName(String individualName)
    {
        this.individualName = individualName;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public ContactInfo getContactInfo()
    {
        return contactInfo;
    }
}
