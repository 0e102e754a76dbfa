package com.prilavia.util;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * {@link UtlThrowable} provides utilities for throwables.
 */
public final class UtlThrowable {
	private UtlThrowable() {
	}

	/**
	 * Returns the full stack trace text of t, with its causes.
	 */
	public static String prepareStackTrace(final Throwable t) {
		// Includes the nested causes, as text rather than printed.
		return ExceptionUtils.getFullStackTrace(t);
	}
}
