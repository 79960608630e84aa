/*
 * A thread-safe map from int keys to object values: each method locks the instance and forwards to
 * a private HashMap whose keys are the int keys autoboxed to Integer.
 */
package oracle.sdovis.util;

import java.util.HashMap;

/**
 * A synchronized table from int keys to values.
 */
public class IntHashtable
{
    private final HashMap<Integer, Object> map;

    public IntHashtable(int capacity)
    {
        map = new HashMap<Integer, Object>(capacity);
    }

    public synchronized Object put(int key, Object value)
    {
        return map.put(key, value);
    }

    public synchronized Object get(int key)
    {
        return map.get(key);
    }

    public synchronized int size()
    {
        return map.size();
    }

    public synchronized void clear()
    {
        map.clear();
    }
}
