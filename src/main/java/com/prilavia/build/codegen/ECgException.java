/*
 * Checked exception for code generation failures that can carry either one source location or a
 * whole aggregator of collected diagnostics. Each constructor sets at most one of the two and
 * leaves the other null. toMap exposes whichever one is present for structured reporting.
 */
package com.prilavia.build.codegen;

import java.util.Map;
import java.util.TreeMap;

public class ECgException extends
        Exception implements
        CgMappable {

    private static final long serialVersionUID = 7358747378142389575L;

    /**
     * Null unless a constructor taking a CgCodeSource was used.
     */
    private final CgCodeSource codeSource;
    /**
     * Null unless one of the two aggregator constructors was used; the aggregator is held by
     * reference, so messages added to it after construction also show up here.
     */
    private final CgSourceCodeErrorAggregator aggregatedErrors;

    public ECgException(
            Throwable cause
    ) {
        super(cause);
        this.codeSource = null;
        this.aggregatedErrors = null;
    }

    public ECgException(
        String message
    ) {
        super(message);
        this.codeSource = null;
        this.aggregatedErrors = null;
    }

    public ECgException(
            String message,
            CgCodeSource codeSource
    ) {
        super(message);
        this.codeSource = codeSource;
        this.aggregatedErrors = null;
    }

    public ECgException(
            String message,
            Throwable cause
    ) {
        super(message, cause);
        this.codeSource = null;
        this.aggregatedErrors = null;
    }        

    public ECgException(
            String message,
            Throwable cause,
            CgCodeSource codeSource
    ) {
        super(message, cause);
        this.codeSource = codeSource;
        this.aggregatedErrors = null;
    }

    public ECgException(
            String message,
            CgSourceCodeErrorAggregator aggregatedErrors
    ) {
        super(message);
        this.aggregatedErrors = aggregatedErrors;
        this.codeSource = null;
    }

    public ECgException(
            String message,
            Throwable cause,
            CgSourceCodeErrorAggregator aggregatedErrors
    ) {
        super(message, cause);
        this.aggregatedErrors = aggregatedErrors;
        this.codeSource = null;
    }

    public CgCodeSource getCodeSource() {
        return this.codeSource;
    }

    public CgSourceCodeErrorAggregator getAggregatedErrors() {
        return this.aggregatedErrors;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> toMap() {
        // Only the location and the aggregated diagnostics go into the map; the message and cause
        // are left out, and with neither set the result is an empty map.
        Map<String,Object> retVal = new TreeMap<>();
        if (this.codeSource != null) {
            retVal.put("codeSource", this.codeSource.toMap());
        }
        if (this.aggregatedErrors != null) {
            retVal.put("aggregatedErrors", this.aggregatedErrors.toMap());
        }
        return retVal;
    }
}
