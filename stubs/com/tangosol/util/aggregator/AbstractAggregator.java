// Stand-in for the outside cache grid API's base aggregator (replacement, see README): the base of
// aggregators built on an extractor or a method name. Nothing in this tree runs aggregators over a
// cache.
package com.tangosol.util.aggregator;

import java.io.Serializable;

import com.tangosol.util.ValueExtractor;

public abstract class AbstractAggregator implements Serializable {

    public AbstractAggregator(ValueExtractor extractor) {
    }

    public AbstractAggregator(String method) {
    }
}
