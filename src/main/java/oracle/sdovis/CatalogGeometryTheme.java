/*
 * Wraps a catalog geometry theme definition in a Theme. The constructors store the definition,
 * take its name and attach a producer built from this theme and the binding parameters, and the
 * named constructor can override the name.
 */
package oracle.sdovis;

import oracle.sdovis.theme.CatalogGeomThemeDefinition;
import oracle.sdovis.theme.CatalogGeomThemeProducer;

/**
 * A geometry theme whose features come from a catalog data source (GeoJSON data).
 */
public class CatalogGeometryTheme extends Theme {

    protected String themeName = null;

    public CatalogGeometryTheme(CatalogGeomThemeDefinition def) {
        this(def, null);
    }

    public CatalogGeometryTheme(CatalogGeomThemeDefinition def, Object[] bindingParameters) {
        setDefinition(def);
        themeName = def.getName();
        setProducer(new CatalogGeomThemeProducer(this, bindingParameters));
    }

    public CatalogGeometryTheme(String name, CatalogGeomThemeDefinition def, Object[] bindingParameters) {
        this(def, bindingParameters);
        // A null name keeps the definition's name.
        if (name != null)
            themeName = name;
    }

    public String getName() {
        return themeName;
    }

    public boolean isTextLabelPresent() {
        // Relies on the definition set in the constructor, cast back to
        // CatalogGeomThemeDefinition.
        return ((CatalogGeomThemeDefinition) definition).hasTextLabel();
    }
}
