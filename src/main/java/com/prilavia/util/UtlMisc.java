/*
 * Returns a value, or a fallback when that value is null.
 */
package com.prilavia.util;

public final class UtlMisc {
	public static final Object coalesce(Object value, Object defaultValue) {
		Object retVal = value;
		// A null fallback still yields null.
		if (value == null) retVal = defaultValue;
		return retVal;
	}
}
