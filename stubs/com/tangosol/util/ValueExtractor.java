// Stand-in for the outside cache grid API's value extractor (replacement, see README): derives a
// value from a cached value.
package com.tangosol.util;

public interface ValueExtractor {

    Object extract(Object target);
}
