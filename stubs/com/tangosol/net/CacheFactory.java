// Stand-in for the outside cache grid API's cache factory (replacement, see README): the "cluster"
// is this JVM, and each named cache is an in-memory map kept for the life of the process.
package com.tangosol.net;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static Map<String, Map<Object, Object>> s_caches;

    private CacheFactory() {
    }

    /**
     * Makes the cache storage of this process ready.
     */
    public static synchronized void ensureCluster() {
        if (s_caches == null)
            s_caches = new HashMap<String, Map<Object, Object>>();
    }

    /**
     * @return a handle on the cache of that name, created empty on first use
     */
    public static synchronized NamedCache getCache(String name) {
        ensureCluster();
        Map<Object, Object> storage = s_caches.get(name);
        if (storage == null) {
            storage = new ConcurrentHashMap<Object, Object>();
            s_caches.put(name, storage);
        }
        return new LocalCache(name, storage);
    }

    private static class LocalCache extends AbstractMap implements NamedCache {

        private final String name;
        private Map<Object, Object> storage;

        LocalCache(String name, Map<Object, Object> storage) {
            this.name = name;
            this.storage = storage;
        }

        private Map<Object, Object> storage() {
            if (storage == null)
                throw new IllegalStateException("cache " + name + " was released");
            return storage;
        }

        @Override
        public Set entrySet() {
            return storage().entrySet();
        }

        @Override
        public Object get(Object key) {
            return storage().get(key);
        }

        @Override
        public Object put(Object key, Object value) {
            return storage().put(key, value);
        }

        @Override
        public int size() {
            return storage().size();
        }

        @Override
        public void clear() {
            storage().clear();
        }

        public Map getAll(Collection keys) {
            Map<Object, Object> result = new HashMap<Object, Object>();
            for (Object key : keys) {
                Object value = storage().get(key);
                if (value != null)
                    result.put(key, value);
            }
            return result;
        }

        public void release() {
            storage = null;
        }
    }
}
