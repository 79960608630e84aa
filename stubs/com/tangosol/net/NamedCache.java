// Stand-in for the outside cache grid API's named cache (replacement, see README): a map shared
// by all holders of the same cache name.
package com.tangosol.net;

import java.util.Collection;
import java.util.Map;

public interface NamedCache extends Map {

    /**
     * @return the entries of the given keys that are in the cache
     */
    Map getAll(Collection keys);

    /**
     * Gives up this handle; the cache content stays for later getCache calls of the same name.
     */
    void release();
}
