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
        return m1 == null ? m2 == null : m1.equals(m2);
    }
}
