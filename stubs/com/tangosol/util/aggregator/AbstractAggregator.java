// Stand-in for the outside cache grid API's base aggregator (replacement, see README): runs over a
// set of cache entries, extracts a value from each and lets the subclass fold them into a result.
package com.tangosol.util.aggregator;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.AbstractExtractor;

public abstract class AbstractAggregator implements Serializable {

    private final ValueExtractor extractor;
    private final String method;

    public AbstractAggregator(ValueExtractor extractor) {
        this.extractor = extractor;
        this.method = null;
    }

    /**
     * Extracts by calling the public no-argument method of that name on each value.
     */
    public AbstractAggregator(String method) {
        this.extractor = null;
        this.method = method;
    }

    /**
     * @return the result of folding the values extracted from the entries
     */
    public Object aggregate(Set entries) {
        init(true);
        for (Object o : entries) {
            process(extract((Map.Entry) o), true);
        }
        return finalizeResult(true);
    }

    private Object extract(Map.Entry entry) {
        if (extractor instanceof AbstractExtractor)
            return ((AbstractExtractor) extractor).extractFromEntry(entry);
        if (extractor != null)
            return extractor.extract(entry.getValue());
        Object value = entry.getValue();
        if (value == null)
            return null;
        try {
            Method m = value.getClass().getMethod(method);
            return m.invoke(value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot call " + method + " on " + value.getClass().getName(), e);
        }
    }

    protected abstract void init(boolean isFinal);

    protected abstract void process(Object value, boolean isFinal);

    protected abstract Object finalizeResult(boolean isFinal);
}
