package oracle.sdovis;

import oracle.sdovis.theme.TopologyThemeDefinition;
import oracle.sdovis.theme.TopologyThemeProducer;

/**
 * A theme over the features (or primitives) of a topology.
 */
public class TopologyTheme extends Theme {

    public TopologyTheme(TopologyThemeDefinition def) {
        setDefinition(def);
        setProducer(new TopologyThemeProducer(this));
    }

    public boolean isTextLabelPresent() {
        String[] cols = definition.getLabelColumns();
        return cols != null && cols.length > 0;
    }
}
