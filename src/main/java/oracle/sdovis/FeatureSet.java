package oracle.sdovis;

import java.util.List;

/**
 * A set of styled features held in memory, searchable by window.
 */
public abstract class FeatureSet {

    public abstract void add(StyledFeatureI feature);

    /**
     * Rebuilds the spatial index after features were added.
     */
    public abstract void updateIndex();

    /**
     * A new set with copies of the features whose MBR interacts with the window (converted to
     * the features' SRID first).
     */
    public abstract FeatureSet anyInteract(GeoRectangle window);

    public abstract List<StyledFeatureI> getAllFeatures();

    /**
     * Converts the geometries of the features to the given SRID.
     */
    public abstract void transformTo(int srid);
}
