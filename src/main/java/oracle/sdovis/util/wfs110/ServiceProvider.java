/*
 * Holds the provider name, site link and site type, plus one ServiceContact created in the
 * constructor.
 */
package oracle.sdovis.util.wfs110;

public class ServiceProvider 
{
    private String name = null;
    private String siteHref = null;
    private String siteType = null;
    private ServiceContact contact;
    
    public ServiceProvider()
    {
        contact = new ServiceContact();
    }
    
    public void reset()
    {
        name = null;
        siteHref = null;
        siteType = null;
        // The contact is reset in place, not replaced, so a reference obtained earlier from
        // getServiceContact stays valid and sees the cleared state.
        contact.reset();
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getSiteHref()
    {
        return siteHref;
    }
    
    public void setSiteHref(String siteHref)
    {
        this.siteHref = siteHref;
    }
    
    public String getSiteType()
    {
        return siteType;
    }
    
    public void setSiteType(String siteType)
    {
        this.siteType = siteType;
    }
    
    /**
     * There is no setter; contact details are changed through the returned object.
     */
    public ServiceContact getServiceContact()
    {
        return contact;
    }
}
