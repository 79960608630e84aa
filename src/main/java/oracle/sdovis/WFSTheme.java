package oracle.sdovis;

import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WFSThemeProducer;

/**
 * A theme over the features of a WFS feature type.
 */
public class WFSTheme extends Theme {

    public WFSTheme(WFSThemeDefinition def) {
        setDefinition(def);
        setProducer(new WFSThemeProducer(this));
    }

    public boolean isTextLabelPresent() {
        String[] cols = definition.getLabelColumns();
        return cols != null && cols.length > 0;
    }
}
