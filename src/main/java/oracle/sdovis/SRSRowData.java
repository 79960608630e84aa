package oracle.sdovis;

import java.io.Serializable;

/**
 * SRS data holder class, as returned by SRSStore.getSRSRowData.
 */
public class SRSRowData implements Serializable
{
    /**
     * Serializable, so renaming or retyping these public fields breaks stored copies.
     */
    public String csName;
    public int srid;
    public int authSrid;
    public String authName;
    public String wktext;
}
