/*
 * Collects features in insertion order in one list and keeps group-level metadata beside it. Only
 * addFeature derives the SRID: while the SRID is 0, each added feature with a geometry supplies
 * it, so setSrid overrides it and setting 0 lets the next feature supply it again. getMbr walks
 * the same list and merges per-geometry bounds, falling back to ordinatesMbr when a geometry
 * reports none. The editing fields are plain holders that nothing here reads.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.List;

/**
 * A named collection of features streamed together (one theme or layer), with the descriptor
 * of their attributes, their SRID and whether it is geodetic, and for editing the key
 * attribute, base table, spatial attribute and type, and workspace they come from. The SRID
 * is taken from the first feature's geometry unless set.
 */
public class FeatureGroup implements Serializable
{
    private String name;
    private FeatureDescriptor type = null;
    /**
     * addFeature accepts null entries and keeps them, so readers of getFeatures or get must expect
     * them; getMbr skips them.
     */
    private ArrayList<SimpleFeatureI> features;
    /**
     * 0 means unknown. While it is 0, each added geometry's SRID is copied in, so a geometry whose
     * own SRID is 0 leaves it open for the next feature.
     */
    private int srid = 0;
    /**
     * Set only through setIsGeodeticSrid; it is not derived from the SRID or the features.
     */
    private boolean geodeticSrid = false;
    private String idAttribute = null;
    private String baseTable = null;
    private String spatialAttribute = null;
    private String spatialType = null;
    private String workspace = null;

    public FeatureGroup(String name) {
        // Initial list capacity of 10; the list still grows past it.
        this(10, name);
    }

    public FeatureGroup(int capacity, String name) {
        this.name = name;
        this.features = new ArrayList<SimpleFeatureI>(capacity);
    }

    public String getName() {
        return name;
    }

    public FeatureDescriptor getType() {
        return type;
    }

    public void setType(FeatureDescriptor type) {
        this.type = type;
    }

    public void addFeature(SimpleFeatureI feature) {
        // The feature is stored even when it is null or has no geometry; only the SRID step below
        // is skipped for it.
        features.add(feature);
        if (srid == 0 && feature != null && feature.getGeometry() != null) {
            srid = feature.getGeometry().getSrid();
        }
    }

    /**
     * Returns the backing list itself, so changes made through it affect size, get and getMbr, and
     * bypass the SRID derivation in addFeature.
     */
    public List<SimpleFeatureI> getFeatures() {
        return features;
    }

    public SimpleFeatureI get(int index) {
        return features.get(index);
    }

    public int size() {
        return features.size();
    }

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public boolean isGeodeticSrid() {
        return geodeticSrid;
    }

    public void setIsGeodeticSrid(boolean geodeticSrid) {
        this.geodeticSrid = geodeticSrid;
    }

    /**
     * The MBR {minx, miny, maxx, maxy} of all feature geometries, null when there is none.
     */
    public double[] getMbr() {
        double[] mbr = null;
        for (SimpleFeatureI f : features) {
            SimpleGeometry g = (f == null) ? null : f.getGeometry();
            if (g == null) {
                continue;
            }
            double[] gm = g.getMbr();
            if (gm == null) {
                gm = ordinatesMbr(g);
            }
            if (gm == null) {
                continue;
            }
            // The code takes a geometry MBR to hold all minimums and then all maximums, so half
            // its length is the offset of maxx. For a 3D {0,0,0,9,8,7}, d is 3 and maxx, maxy are
            // 9 and 8.
            int d = gm.length / 2;
            if (mbr == null) {
                // The first usable geometry seeds a new 2D box; later ones can only widen it.
                mbr = new double[] {gm[0], gm[1], gm[d], gm[d + 1]};
            } else {
                mbr[0] = Math.min(mbr[0], gm[0]);
                mbr[1] = Math.min(mbr[1], gm[1]);
                mbr[2] = Math.max(mbr[2], gm[d]);
                mbr[3] = Math.max(mbr[3], gm[d + 1]);
            }
        }
        return mbr;
    }

    public static double[] ordinatesMbr(SimpleGeometry g) {
        double[] ords = g.getOrdinates();
        if (ords == null || ords.length < 2) {
            // With fewer than two ordinates the geometry is read as a point. A NaN X gives null,
            // which getMbr skips.
            return Double.isNaN(g.getX()) ? null : new double[] {g.getX(), g.getY(), g.getX(), g.getY()};
        }
        // A reported dimension below 2 is raised to 2, so the stride always covers at least x and
        // y.
        int dim = Math.max(g.getDim(), 2);
        double[] m = {ords[0], ords[1], ords[0], ords[1]};
        // Starts at the second vertex, since the first one seeded m, and steps one vertex at a
        // time until no y ordinate follows. For {1,5, 3,2, 0,4} with dim 2 the result is
        // {0,2,3,5}.
        for (int i = dim; i + 1 < ords.length; i += dim) {
            m[0] = Math.min(m[0], ords[i]);
            m[1] = Math.min(m[1], ords[i + 1]);
            m[2] = Math.max(m[2], ords[i]);
            m[3] = Math.max(m[3], ords[i + 1]);
        }
        return m;
    }

    public String getIdAttribute() {
        return idAttribute;
    }

    public void setIdAttribute(String idAttribute) {
        this.idAttribute = idAttribute;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(String baseTable) {
        this.baseTable = baseTable;
    }

    public String getSpatialAttribute() {
        return spatialAttribute;
    }

    public void setSpatialAttribute(String spatialAttribute) {
        this.spatialAttribute = spatialAttribute;
    }

    public String getSpatialType() {
        return spatialType;
    }

    public void setSpatialType(String spatialType) {
        this.spatialType = spatialType;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }
}
