// Stand-in for the outside cache grid API's value extractor (replacement, see README): the type of
// what derives a value from a cached value. Nothing in this tree runs extractors over a cache.
package com.tangosol.util;

public interface ValueExtractor {
}
