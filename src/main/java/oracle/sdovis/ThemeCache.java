package oracle.sdovis;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.ThemeDefinition;

/**
 * Caches the predefined theme definitions of one data source, loaded from its theme store.
 * Names are upper-cased on every access.
 */
public class ThemeCache {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    protected String dsName;
    protected int maxSize;
    protected ThemeStore themeStore;
    protected Hashtable<String, ThemeDefinition> themes = new Hashtable<String, ThemeDefinition>(17);

    public ThemeCache(String dsName, int maxSize, ThemeStore themeStore) {
        this.dsName = dsName;
        this.maxSize = maxSize;
        this.themeStore = themeStore;
    }

    /**
     * The cached definition, or the one loaded from the store (then cached); null when the
     * store has none or fails.
     */
    public synchronized ThemeDefinition getOrLoadThemeDefinition(String name) {
        name = name.toUpperCase();
        ThemeDefinition td = themes.get(name);
        if (td != null)
            return td;
        try {
            td = themeStore.getThemeDefinition(name);
        } catch (Exception e) {
            log.log(Level.SEVERE, "[datasource:" + dsName + "] cannot load theme " + name, e);
            return null;
        }
        if (td != null) {
            if (themes.size() >= maxSize)
                themes.clear();
            themes.put(name, td);
        }
        return td;
    }

    /**
     * The cached definition only; never loads.
     */
    public ThemeDefinition getThemeDefinition(String name) {
        return themes.get(name.toUpperCase());
    }

    public String[] getCachedThemeNames() {
        return themes.keySet().toArray(new String[0]);
    }

    public void remove(String name) {
        themes.remove(name.toUpperCase());
    }

    public void removeAll() {
        themes.clear();
    }
}
