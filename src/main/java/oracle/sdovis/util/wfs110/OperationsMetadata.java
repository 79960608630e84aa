/*
 * Keeps an ordered list of Operation entries that are looked up and removed by name. addOperation
 * is the only way in, while getOperation and removeOperation scan from the start and act on the
 * first entry whose name matches.
 */
package oracle.sdovis.util.wfs110;

import java.util.ArrayList;

public class OperationsMetadata 
{
    private ArrayList<Operation> operations;
    
    public OperationsMetadata()
    {
        operations = new ArrayList<Operation>();
    }
    
    public void reset()
    {
        operations.clear();
    }
    
    /**
     * Returns null rather than an empty array when nothing is stored, so callers must check for
     * null; otherwise it returns a new array in insertion order.
     */
    public Operation[] getOperations()
    {
        if (operations.size() == 0)
            return null;
        else
            return operations.toArray(new Operation[operations.size()]);
    }
    
    public void addOperation(Operation opert)
    {
        if (opert == null)
            return;
            
        // Entries without a name are dropped because the lookup loops call getName().equals on
        // every entry. Duplicate names are still accepted, and only the first of them can be found
        // or removed.
        if (opert.getName() == null)
            return;
        
        operations.add(opert);
    }
    
    public void removeOperation(String opertName)
    {
        int ind = -1;
        
        if (opertName == null)
            return;
            
        if (operations.size() <= 0)
            return;
        
        for (int i = 0; i < operations.size(); i++)
        {
            Operation opert = operations.get(i);
            if (opert.getName().equals(opertName))
            {
                ind = i;
                break;
            }
        }
        
        if (ind > -1)
            operations.remove(ind);
    }
    
    public Operation getOperation(String opertName)
    {
        if (opertName == null)
            return null;
            
        if (operations.size() <= 0)
            return null;
        
        for (int i = 0; i < operations.size(); i++)
        {
            Operation opert = operations.get(i);
            if (opert.getName().equals(opertName))
                return opert;
        }
        
        return null;
    }
}
