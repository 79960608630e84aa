/*
 * Describes a service by title, abstract, keyword set, fees and access constraints, with the
 * service type fixed at "WFS" and version "1.1.0" by field initializers. addKeyword keeps keywords
 * distinct and in insertion order, and reset puts every settable field back to the value a new
 * instance has.
 */
package oracle.sdovis.util.wfs110;

import java.util.ArrayList;

public class ServiceIdentification 
{
    private String title = null;
    private String siAbstract = null;
    private ArrayList<String> keywords;
    private String serviceType = "WFS";
    private String serviceTypeVersion = "1.1.0";
    /**
     * reset writes these same "None" strings back; change both places together to keep a reset
     * object equal to a new one.
     */
    private String fees = "None";
    private String accessConstraints = "None";
    
    public ServiceIdentification()
    {
        keywords = new ArrayList<String>();
    }
    
    public void reset()
    {
        title = null;
        siAbstract = null;
        keywords.clear();
        fees = "None";
        accessConstraints = "None";
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public String getAbstract()
    {
        return siAbstract;
    }
    
    public void setAbstract(String siAbstract)
    {
        this.siAbstract = siAbstract;
    }
    
    /**
     * Null when no keywords are held, so callers must check before iterating.
     */
    public String[] getKeywords()
    {
        if (keywords.size() == 0)
            return null;
        else
            return keywords.toArray(new String[keywords.size()]);
    }
    
    public void addKeyword(String keyword)
    {
        if (keyword == null)
            return;
            
        // contains compares with equals, so the check is case-sensitive: "Roads" and "roads" are
        // both kept.
        if (!keywords.contains(keyword))
            keywords.add(keyword);
    }
    
    public void removeKeyword(String keyword)
    {
        int ind = -1;
        
        if (keyword == null)
            return;
            
        if (keywords.size() <= 0)
            return;
        
        for (int i = 0; i < keywords.size(); i++)
        {
            if (keywords.get(i).equals(keyword))
            {
                ind = i;
                break;
            }
        }
        
        if (ind > -1)
            keywords.remove(ind);
    }
    
    public String getFees()
    {
        return fees;
    }
     
    
    public void setFees(String fees)
    {
        this.fees = fees;
    }
    
    public String getAccessConstraints()
    {
        return accessConstraints;
    }
     
    
    public void setAccessConstraints(String accessConstraints)
    {
        this.accessConstraints = accessConstraints;
    }
}
