/*
 * A theme whose features come from the link and node topology themes of its definition.
 * prepareData runs each part theme's preparation and gathers their features into the local
 * producer. That producer starts empty, so the theme holds no features until prepareData has run.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.theme.LocalThemeDataProducer;
import oracle.sdovis.theme.NetworkThemeDefinition;

/**
 * A network theme: its links and nodes are prepared by the topology themes of its definition,
 * and their features are held together by a local producer.
 */
public class NetworkTheme extends Theme {

    public NetworkTheme(NetworkThemeDefinition def) {
        setDefinition(def);
        setProducer(new LocalThemeDataProducer(this));
    }

    public int prepareData(Rectangle2D window, VisContext vc) throws DataException {
        NetworkThemeDefinition def = (NetworkThemeDefinition) definition;
        List<StyledFeatureI> all = new ArrayList<StyledFeatureI>();
        // Links are gathered before nodes, so the combined list keeps that order; a part that is
        // null is skipped.
        Theme[] parts = { def.getLinkTopologyTheme(), def.getNodeTopologyTheme() };
        for (Theme t : parts) {
            if (t == null)
                continue;
            // Each part uses this theme's decorator, so its features are styled the same way as
            // the network theme.
            t.setDecorator(decorator);
            t.prepareData(window, vc);
            StyledFeatureI[] feats = t.getStyledFeatures();
            if (feats != null)
                for (StyledFeatureI f : feats)
                    all.add(f);
        }
        ((LocalThemeDataProducer) producer).setStyledFeatures(all);
        // The count is the number of features gathered from both parts.
        return all.size();
    }

    public boolean isTextLabelPresent() {
        String[] cols = definition.getLabelColumns();
        // Labels count as present only when the definition names at least one label column.
        return cols != null && cols.length > 0;
    }
}
