// Stand-in for the outside cache grid API's base extractor (replacement, see README): extracts
// from a cache entry, by default from its value.
package com.tangosol.util.extractor;

import java.util.Map;

import com.tangosol.util.ValueExtractor;

public abstract class AbstractExtractor implements ValueExtractor {

    public Object extract(Object target) {
        throw new UnsupportedOperationException(getClass().getName() + " extracts from entries only");
    }

    public Object extractFromEntry(Map.Entry entry) {
        return extract(entry.getValue());
    }
}
