package oracle.sdovis.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sdovis.CacheMgr2;

/**
 * A named group of cached objects inside a sub region. Entries are kept in least recently used
 * order; when the process-wide cache has no room for a new entry, the oldest entries of an
 * unpinned group are dropped first. A pinned group never drops entries.
 */
public class CacheGroup {

    private static class Entry {
        Object value;
        long size;

        Entry(Object value, long size) {
            this.value = value;
            this.size = size;
        }
    }

    protected final String name;
    protected final boolean pinned;
    private final LinkedHashMap<Object, Entry> entries;
    private long size = 0;

    public CacheGroup(String name, int initialCapacity, boolean pinned) {
        this.name = name;
        this.pinned = pinned;
        entries = new LinkedHashMap<Object, Entry>(Math.max(16, initialCapacity), 0.75f, true);
    }

    public boolean isPinned() {
        return pinned;
    }

    public synchronized Object get(Object key) {
        Entry e = entries.get(key);
        return e == null ? null : e.value;
    }

    /**
     * Caches the object under the key, counting size bytes against the cache limit. An unpinned
     * group makes room by dropping its oldest entries; when there is still no room the object is
     * not cached.
     */
    public synchronized void put(Object key, Object value, long size) {
        remove(key);
        if (!pinned) {
            Iterator<Map.Entry<Object, Entry>> it = entries.entrySet().iterator();
            while (!CacheMgr2.hasRoom((int) size) && it.hasNext()) {
                Entry old = it.next().getValue();
                it.remove();
                this.size -= old.size;
                CacheMgr2.decreaseSize(old.size);
            }
            if (!CacheMgr2.hasRoom((int) size))
                return;
        }
        entries.put(key, new Entry(value, size));
        this.size += size;
        CacheMgr2.increaseSize(size);
    }

    public synchronized void remove(Object key) {
        Entry e = entries.remove(key);
        if (e != null) {
            size -= e.size;
            CacheMgr2.decreaseSize(e.size);
        }
    }

    public synchronized void clear() {
        CacheMgr2.decreaseSize(size);
        entries.clear();
        size = 0;
    }

    public synchronized int getCount() {
        return entries.size();
    }

    public synchronized long getSize() {
        return size;
    }
}
