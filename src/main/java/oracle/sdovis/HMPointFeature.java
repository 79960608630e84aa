package oracle.sdovis;

/**
 * A point feature of a heat map theme: the heat map style draws the density of such points
 * rather than each point.
 */
public class HMPointFeature extends StyledFeature {

    public HMPointFeature() {
        super();
    }
}
