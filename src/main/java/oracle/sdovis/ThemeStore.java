package oracle.sdovis;

import oracle.sdovis.theme.ThemeDefinition;

/**
 * Where the predefined themes of a data source are stored (a theme table or a catalog file).
 */
public interface ThemeStore {
    ThemeDefinition getThemeDefinition(String name);
}
