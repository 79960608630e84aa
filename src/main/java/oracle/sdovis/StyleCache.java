package oracle.sdovis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;

/**
 * Caches the styles of one data source, loaded from its style store on first use. Names are
 * upper-cased on every access. Styles put in by the application are kept beside the loaded
 * ones.
 */
public class StyleCache {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    protected String dsName;
    protected int maxSize;
    protected StyleStore styleStore = null;
    protected HashMap<String, Style> styles = new HashMap<String, Style>();
    protected HashMap<String, TruetypeFont> fonts = new HashMap<String, TruetypeFont>();
    private final HashSet<String> appStyleNames = new HashSet<String>();

    public StyleCache(String dsName, int maxSize) {
        this.dsName = dsName;
        this.maxSize = maxSize;
    }

    public StyleStore getStyleStore() {
        return styleStore;
    }

    public void setStyleStore(StyleStore styleStore) {
        this.styleStore = styleStore;
    }

    /**
     * The cached style, or the one loaded from the store (then cached); null when neither has
     * it.
     */
    public synchronized Style get(String name) {
        if (name == null)
            return null;
        String key = name.toUpperCase();
        Style s = styles.get(key);
        if (s != null || styleStore == null)
            return s;
        try {
            s = styleStore.getStyleObject(key);
        } catch (Exception e) {
            log.log(Level.WARNING, "[datasource:" + dsName + "] cannot load style " + name, e);
            return null;
        }
        if (s != null) {
            evictLoaded();
            styles.put(key, s);
        }
        return s;
    }

    /**
     * The true type font of the name, loaded from the store on first use; null when unknown.
     */
    public synchronized TruetypeFont getFont(String name) {
        if (name == null)
            return null;
        String key = name.toUpperCase();
        TruetypeFont f = fonts.get(key);
        if (f != null || styleStore == null)
            return f;
        try {
            f = styleStore.getTTFont(key);
        } catch (Exception e) {
            log.log(Level.WARNING, "[datasource:" + dsName + "] cannot load font " + name, e);
            return null;
        }
        if (f != null)
            fonts.put(key, f);
        return f;
    }

    public synchronized void put(String name, Style style) {
        evictLoaded();
        String key = name.toUpperCase();
        styles.put(key, style);
        appStyleNames.add(key);
    }

    private void evictLoaded() {
        if (styles.size() >= maxSize)
            styles.keySet().retainAll(appStyleNames);
    }

    public synchronized void remove(String name) {
        String key = name.toUpperCase();
        styles.remove(key);
        appStyleNames.remove(key);
    }

    public synchronized void removeAll() {
        styles.clear();
        appStyleNames.clear();
    }

    public synchronized Map<String, Style> getAllStyles() {
        return styles;
    }
}
