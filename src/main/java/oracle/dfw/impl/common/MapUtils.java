package oracle.dfw.impl.common;

import java.util.Map;

/**
 * Map helpers of the framework.
 */
public class MapUtils {

    private MapUtils() {
    }

    /**
     * @return true when both maps are null, or hold the same keys with equal values
     */
    public static <K, V> boolean compare(Map<K, V> m1, Map<K, V> m2) {
        if (m1 == m2)
            return true;
        if (m1 == null || m2 == null || m1.size() != m2.size())
            return false;
        for (Map.Entry<K, V> e : m1.entrySet()) {
            if (!m2.containsKey(e.getKey()))
                return false;
            V v1 = e.getValue();
            V v2 = m2.get(e.getKey());
            if (v1 == null ? v2 != null : !v1.equals(v2))
                return false;
        }
        return true;
    }
}
