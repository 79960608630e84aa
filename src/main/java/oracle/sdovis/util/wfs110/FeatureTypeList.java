/*
 * Keeps feature types in insertion order and finds them by name. Adding skips null entries and
 * entries whose name is null, which the equals calls in lookup and removal depend on. Names are
 * not checked for uniqueness, so lookup and removal act on the first match.
 */
package oracle.sdovis.util.wfs110;

import java.util.ArrayList;

public class FeatureTypeList {
    /**
     * Public, so code that bypasses addFeatureType can also put entries here.
     */
    public ArrayList<FeatureType> features;

    public FeatureTypeList () {
        features = new ArrayList<FeatureType>();
    }

    public void reset () {
        features.clear();
    }

    public int  getNumberOfFeatures() { return features.size(); }

    public FeatureType[] getFeatureTypes () {
        if ( features.size() == 0 ) return null;
        FeatureType[] fts = new FeatureType[features.size()];
        fts = features.toArray(fts);
        return fts;
    }
    public void addFeatureType ( FeatureType ft ) {
        if ( ft != null && ft.getName() != null ) features.add(ft);
    }
    public void removeFeatureType ( String ftName ) {
        // -1 means no match; removal waits until after the loop so the list is not changed while
        // it is being scanned.
        int index = -1;
        if ( ftName != null && features.size() > 0 ) {
            for (int i=0; i< features.size(); i++) {
                FeatureType ft = features.get(i);
                if ( ft.getName().equals(ftName) ) {
                    index = i;
                    break;
                }
            }
        }
        if ( index > -1 ) features.remove(index);
    }

    /**
     * Returns null for a null name, an empty list or no match.
     */
    public FeatureType getFeatureType ( String ftName ) {
        if ( ftName == null || features.size() == 0 ) return null;
        for (int i=0; i< features.size(); i++) {
            FeatureType ft = features.get(i);
            if ( ft.getName().equals(ftName) ) return ft;
        }
        return null;
    }
}
