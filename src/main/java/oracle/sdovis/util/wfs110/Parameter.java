/*
 * Pairs a name with a set of distinct string values kept in insertion order; addValue skips nulls
 * and repeats, removeValue deletes the matching entry, and reset clears both name and values.
 */
package oracle.sdovis.util.wfs110;

import java.util.ArrayList;

public class Parameter 
{    
    private String name = null;
    /**
     * Package-private, so classes in this package can change the list directly without the checks
     * in addValue.
     */
    ArrayList<String> values;
    
    public Parameter()
    {
        values = new ArrayList<String>();
    }
    
    public void reset()
    {
        name = null;
        values.clear();
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Returns null, not an empty array, when no values are held.
     */
    public String[] getValues()
    {
        if (values.size() == 0)
            return null;
        else
            return values.toArray(new String[values.size()]);
    }
    
    public void addValue(String value)
    {
        if (value == null)
            return;
            
        if (!values.contains(value))
            values.add(value);
    }
    
    public void removeValue(String value)
    {
        int ind = -1;
        
        if (value == null)
            return;
         
        if (values.size() <= 0)
            return;
            
        for (int i = 0; i < values.size(); i++)
        {
            if (values.get(i).equals(value))
            {
                ind = i;
                break;
            }
        }       
        
        if (ind > -1)
            values.remove(ind);
    }
}
