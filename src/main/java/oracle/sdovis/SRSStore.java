package oracle.sdovis;

import oracle.sdovis.util.IntHashtable;

/**
 * The definition for SDO_CS_SRS table accessor.
 */
public interface SRSStore
{
    public SRSRowData getSRSRowData(int srid);
    /**
     * Fills the caller's table in place instead of returning a new one.
     */
    public int loadGeodeticSrids(IntHashtable geodeticSrids);
}
