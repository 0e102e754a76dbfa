/*
 * Reads typed settings from a Properties or any Map: lookup fetches the raw value and turns a
 * blank string into null, then toBoolean or toInt converts it, so each public getValue overload is
 * one lookup followed by one conversion that falls back to the caller's default on null.
 */
package com.prilavia.util;

import java.util.Map;
import java.util.Properties;

/**
 * {@link UtlProps} reads typed values from a {@link Properties} or a {@link Map}. A missing, null or
 * blank value, or a null source, gives the default.
 */
public final class UtlProps {
	private UtlProps() {
	}

	private static Object lookup(final Map<?, ?> props, final String key) {
		if (props == null) {
			return null;
		}
		// Properties goes through getProperty, which returns only String values and so sees its
		// defaults; a plain Map uses get, so a Boolean or Number stored there passes through
		// unconverted.
		Object value = props instanceof Properties ? ((Properties) props).getProperty(key) : props.get(key);
		if (value instanceof String) {
			// For example "  " trims to "" and gives null, so the default applies, while " 8 "
			// becomes "8".
			value = ((String) value).trim();
			return ((String) value).isEmpty() ? null : value;
		}
		return value;
	}

	private static boolean toBoolean(final Object value, final boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// parseBoolean is true only for "true" in any case, so "yes" reads as false rather than as
		// the default.
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
	}

	private static int toInt(final String key, final Object value, final int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// intValue truncates, so a Double 2.9 reads as 2.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(value.toString());
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("property '" + key + "' is not an integer: '" + value + "'", e);
		}
	}

	public static String getValue(final Properties props, final String key, final String defaultValue) {
		final Object value = lookup(props, key);
		return value != null ? value.toString() : defaultValue;
	}

	public static boolean getValue(final Properties props, final String key, final boolean defaultValue) {
		return toBoolean(lookup(props, key), defaultValue);
	}

	public static int getValue(final Properties props, final String key, final int defaultValue) {
		return toInt(key, lookup(props, key), defaultValue);
	}

	public static boolean getValue(final Map<String, ?> props, final String key, final boolean defaultValue) {
		return toBoolean(lookup(props, key), defaultValue);
	}

	public static int getValue(final Map<String, ?> props, final String key, final int defaultValue) {
		return toInt(key, lookup(props, key), defaultValue);
	}
}
