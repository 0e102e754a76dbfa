/*
 * Exception that reports a statistics object is already registered; its message is fixed and it
 * takes no arguments.
 */
package com.prilavia.stats;

import com.prilavia.root.ERootException;

public class EStatsAlreadyPresentException extends ERootException {
    private static final long serialVersionUID = 1L;

    public EStatsAlreadyPresentException() {
        super("statistics object already in registry");
    }
}
