/*
 * Carries no state; the constructor and reset both do nothing.
 */
package oracle.sdovis.util.wfs110;

public class FilterCapabilities {

    public FilterCapabilities () { }

    public void reset () { }
}
