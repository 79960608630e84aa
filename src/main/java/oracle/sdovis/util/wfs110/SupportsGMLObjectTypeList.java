/*
 * Holds no state; its reset method has an empty body.
 */
package oracle.sdovis.util.wfs110;

public class SupportsGMLObjectTypeList 
{
    public void reset()
    {
    }
}
