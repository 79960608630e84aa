// Stand-in for the outside cache grid API's base aggregator (replacement, see README): the base of
// aggregators built on an extractor or a method name, which fold values in init, process and
// finalizeResult. Nothing in this tree runs aggregators over a cache.
package com.tangosol.util.aggregator;

import java.io.Serializable;

import com.tangosol.util.ValueExtractor;

public abstract class AbstractAggregator implements Serializable {

    public AbstractAggregator(ValueExtractor extractor) {
    }

    public AbstractAggregator(String method) {
    }

    protected abstract void init(boolean isFinal);

    protected abstract void process(Object value, boolean isFinal);

    protected abstract Object finalizeResult(boolean isFinal);
}
