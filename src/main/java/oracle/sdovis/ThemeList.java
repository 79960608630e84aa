package oracle.sdovis;

import java.util.Collection;
import java.util.Vector;

/**
 * The themes of a map in drawing order: index 0 is drawn first (at the bottom).
 */
public class ThemeList {

    protected Vector themes = new Vector();

    public ThemeList() {
    }

    /**
     * Appends the theme; returns its index.
     */
    public synchronized int addTheme(Theme t) {
        themes.add(t);
        return themes.size() - 1;
    }

    /**
     * Inserts the theme at pos; a position past the end appends.
     */
    public synchronized void addTheme(Theme t, int pos) {
        if (pos < 0 || pos >= themes.size())
            themes.add(t);
        else
            themes.add(pos, t);
    }

    public synchronized Theme getTheme(int pos) {
        if (pos < 0 || pos >= themes.size())
            return null;
        return (Theme) themes.get(pos);
    }

    /**
     * The first theme of the name (case ignored), or null.
     */
    public synchronized Theme getTheme(String name) {
        for (int i = 0; i < themes.size(); i++) {
            Theme t = (Theme) themes.get(i);
            if (t.getName() != null && t.getName().equalsIgnoreCase(name))
                return t;
        }
        return null;
    }

    /**
     * The last theme of the name (case ignored), or null.
     */
    public synchronized Theme getLastMatchingTheme(String name) {
        for (int i = themes.size() - 1; i >= 0; i--) {
            Theme t = (Theme) themes.get(i);
            if (t.getName() != null && t.getName().equalsIgnoreCase(name))
                return t;
        }
        return null;
    }

    public synchronized Vector getThemes() {
        return themes;
    }

    public synchronized void setThemes(Collection c) {
        themes = new Vector(c);
    }

    public synchronized void removeTheme(int pos) {
        if (pos >= 0 && pos < themes.size())
            themes.remove(pos);
    }

    /**
     * Removes every theme of the name (case ignored).
     */
    public synchronized void removeTheme(String name) {
        for (int i = themes.size() - 1; i >= 0; i--) {
            Theme t = (Theme) themes.get(i);
            if (t.getName() != null && t.getName().equalsIgnoreCase(name))
                themes.remove(i);
        }
    }

    /**
     * Moves the theme one place later in the drawing order (on top of the next one).
     */
    public synchronized void moveThemeUp(int pos) {
        if (pos >= 0 && pos < themes.size() - 1) {
            Object t = themes.get(pos);
            themes.set(pos, themes.get(pos + 1));
            themes.set(pos + 1, t);
        }
    }

    /**
     * Moves the theme one place earlier in the drawing order.
     */
    public synchronized void moveThemeDown(int pos) {
        if (pos > 0 && pos < themes.size()) {
            Object t = themes.get(pos);
            themes.set(pos, themes.get(pos - 1));
            themes.set(pos - 1, t);
        }
    }

    public synchronized void clear() {
        themes.clear();
    }

    public synchronized int size() {
        return themes.size();
    }

    /**
     * Whether an image, GeoRaster, WMS or map cache theme is in the list.
     */
    public synchronized boolean hasRasterThemes() {
        for (int i = 0; i < themes.size(); i++) {
            Object t = themes.get(i);
            if (t instanceof ImageTheme || t instanceof GeoRasterTheme || t instanceof WMSMapTheme
                || t instanceof MapCacheTheme)
                return true;
        }
        return false;
    }
}
