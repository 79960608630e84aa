/*
 * Keeps an ordered list of GMLObjectType entries keyed by name: addGMLObjectType accepts only
 * non-null entries that have a name, and removeGMLObjectType deletes the first entry whose name
 * matches.
 */
package oracle.sdovis.util.wfs110;

import java.util.ArrayList;

public class ServesGMLObjectList 
{
    /**
     * Public, so code outside the class can change the list directly; the null and name checks
     * apply only to entries added through addGMLObjectType.
     */
    public ArrayList<GMLObjectType> gmlObjects;
    
    public ServesGMLObjectList()
    {
        super();
        gmlObjects = new ArrayList<GMLObjectType>();
    }
    
    public void reset()
    {
        gmlObjects.clear();
    }
    
    /**
     * Null when empty, otherwise a new array in insertion order.
     */
    public GMLObjectType[] getGMLObjectTypes()
    {
        if (gmlObjects.size() == 0)
            return null;
        else
            return gmlObjects.toArray(new GMLObjectType[gmlObjects.size()]);
    }
    
    public void addGMLObjectType(GMLObjectType gtype)
    {
        if (gtype == null)
            return;
            
        if (gtype.getName() == null)
            return;
        
        gmlObjects.add(gtype);
    }
    
    public void removeGMLObjectType(String gtypeName)
    {
        int ind = -1;
        
        if (gtypeName == null)
            return;
            
        if (gmlObjects.size() <= 0)
            return;
        
        for (int i = 0; i < gmlObjects.size(); i++)
        {
            GMLObjectType gtype = gmlObjects.get(i);
            if (gtype.getName().equals(gtypeName))
            {
                ind = i;
                break;
            }
        }
        
        if (ind > -1)
            gmlObjects.remove(ind);
    }
}
