/*
 * Collects distinct output format strings in insertion order; addFormat filters out nulls and
 * repeats, so removeFormat, which deletes the first equal entry, removes the only copy.
 */
package oracle.sdovis.util.wfs110;

import java.util.ArrayList;

public class OutputFormats 
{
    private ArrayList<String> formats;
    
    public OutputFormats()
    {
        formats = new ArrayList<String>();
    }
    
    public void reset()
    {
        formats.clear();
    }
    
    /**
     * Null when empty, not a zero-length array; otherwise a new array whose edits do not touch the
     * list.
     */
    public String[] getFormats()
    {
        if (formats.size() == 0)
            return null;
        else
            return formats.toArray(new String[formats.size()]);
    }
    
    public void addFormat(String format)
    {
        if (format == null)
            return;
            
        // Adding "text/xml" twice leaves one entry.
        if (!formats.contains(format))
            formats.add(format);
    }
    
    public void removeFormat(String format)
    {
        int ind = -1;
        
        if (format == null)
            return;
         
        if (formats.size() <= 0)
            return;
            
        for (int i = 0; i < formats.size(); i++)
        {
            if (formats.get(i).equals(format))
            {
                ind = i;
                break;
            }
        }       
        
        if (ind > -1)
            formats.remove(ind);
    }
}
