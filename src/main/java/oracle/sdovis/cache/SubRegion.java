package oracle.sdovis.cache;

import java.util.Hashtable;
import java.util.Map;

/**
 * A region of the in-memory cache (one per database schema or catalog data source), holding
 * named cache groups.
 */
public class SubRegion {

    protected final String name;
    protected final Hashtable<String, CacheGroup> groups = new Hashtable<String, CacheGroup>();

    public SubRegion(String name) {
        this.name = name;
    }

    /**
     * Creates the group, replacing (and clearing) one of the same name.
     */
    public synchronized CacheGroup createNewGroup(String group, int initialCapacity, boolean pinned) {
        removeGroup(group);
        CacheGroup cg = new CacheGroup(group, initialCapacity, pinned);
        groups.put(group, cg);
        return cg;
    }

    public CacheGroup getGroup(String group) {
        return groups.get(group);
    }

    public boolean groupExists(String group) {
        return groups.containsKey(group);
    }

    public synchronized void removeGroup(String group) {
        CacheGroup cg = groups.remove(group);
        if (cg != null)
            cg.clear();
    }

    /**
     * Empties every group; the groups stay.
     */
    public synchronized void clear() {
        for (CacheGroup cg : groups.values())
            cg.clear();
    }

    /**
     * Drops every group.
     */
    public synchronized void invalidate() {
        clear();
        groups.clear();
    }

    /**
     * A text report of the groups (count and size), indented by level tabs.
     */
    public synchronized String report(int level) {
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < level; i++)
            tabs.append('\t');
        StringBuilder sb = new StringBuilder();
        sb.append(tabs).append("Sub region ").append(name).append(":\n");
        for (Map.Entry<String, CacheGroup> e : groups.entrySet()) {
            CacheGroup cg = e.getValue();
            sb.append(tabs).append('\t').append(e.getKey()).append(": ").append(cg.getCount())
              .append(" objects, ").append(cg.getSize() / 1024).append(" kb")
              .append(cg.isPinned() ? " (pinned)" : "").append('\n');
        }
        return sb.toString();
    }
}
