/*
 * Wraps features held in memory as a theme whose definition is created here and carries only the
 * given name. The producer serves the features, and label presence is taken from it.
 */
package oracle.sdovis;

import java.util.List;

import oracle.sdovis.theme.LocalThemeDataProducer;
import oracle.sdovis.theme.LocalThemeDefinition;

/**
 * A theme over features held in memory (LocalThemeDataProducer).
 */
public class LocalTheme extends Theme {

    public LocalTheme(String name, StyledFeatureI[] features) {
        LocalThemeDefinition def = new LocalThemeDefinition();
        def.setName(name);
        setDefinition(def);
        LocalThemeDataProducer prod = new LocalThemeDataProducer(this);
        // The array and List constructors differ only in how the producer receives the features.
        prod.setStyledFeatures(features);
        setProducer(prod);
    }

    public LocalTheme(String name, List features) {
        LocalThemeDefinition def = new LocalThemeDefinition();
        def.setName(name);
        setDefinition(def);
        LocalThemeDataProducer prod = new LocalThemeDataProducer(this);
        prod.setStyledFeatures(features);
        setProducer(prod);
    }

    public void setSRID(int srid) {
        // The SRID is stored on the definition, because this theme has no data source to supply
        // one.
        definition.setSrid(srid);
    }

    public boolean isTextLabelPresent() {
        return ((LocalThemeDataProducer) producer).isTextLabelPresent();
    }
}
