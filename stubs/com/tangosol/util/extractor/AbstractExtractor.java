// Stand-in for the outside cache grid API's base extractor (replacement, see README): the base of
// extractors that work on cache entries. Nothing in this tree runs extractors over a cache.
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

public abstract class AbstractExtractor implements ValueExtractor {
}
