/*
 * Holds the GET and POST endpoint strings and their type strings for one HTTP binding as plain
 * fields with paired accessors; nothing is validated, so any value, null included, is stored as
 * given.
 */
package oracle.sdovis.util.wfs110;

public class Http 
{
    private String getURL = null;
    private String getURLtype = null;
    private String postURL = null;
    private String postURLtype = null;
    
    public Http()
    {
    }
    
    /**
     * Sets both URLs back to null, the value a new instance starts with.
     */
    public void reset()
    {
        getURL = null;
        postURL = null;
    }
    
    public String getGetURL()
    {
        return getURL;
    }
    
    public void setGetURL(String theURL)
    {
        getURL = theURL;
    }
    
    public String getGetURLtype()
    {
        return getURLtype;
    }
    
    public void setGetURLtype(String theURLtype)
    {
        getURLtype = theURLtype;
    }
    
    public String getPostURL()
    {
        return postURL;
    }
    
    public void setPostURL(String theURL)
    {
        postURL = theURL;
    }
    
    public String getPostURLtype()
    {
        return postURLtype;
    }
    
    public void setPostURLtype(String theURLtype)
    {
        postURLtype = theURLtype;
    }
}
