package com.prilavia.trace;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link Tracer} is a named logger. Messages at or below its level are written as plain lines to
 * System.out, so they keep their order with the rest of a tool's output.
 */
public final class Tracer {
	/**
	 * Trace levels in order of increasing verbosity. Nothing is logged at OFF.
	 */
	public enum Level {
		/**
		 * Order matters: log compares ordinals, so new levels must be placed by verbosity.
		 */
		OFF, SEVERE, WARNING, INFO, VERBOSE
	}

	private static final ConcurrentHashMap<String, Tracer> tracers = new ConcurrentHashMap<String, Tracer>();

	/**
	 * INFO by default, so VERBOSE messages are dropped until setLevel.
	 */
	private volatile Level level = Level.INFO;

	private Tracer() {
	}

	/**
	 * Returns the tracer of the given name; one instance is shared per name.
	 */
	public static Tracer get(final String name) {
		// Tracers are never removed; each name's instance lives as long as the class.
		return tracers.computeIfAbsent(name, n -> new Tracer());
	}

	/**
	 * Returns the level of the given name, in any case; "warn" names WARNING.
	 * 
	 * @throws IllegalArgumentException
	 *             if no level has that name
	 */
	public static Level getLevel(final String levelName) {
		if (levelName == null) {
			throw new IllegalArgumentException("no trace level given");
		}
		// Locale.ROOT keeps the case mapping the same on every default locale.
		final String name = levelName.trim().toUpperCase(Locale.ROOT);
		if (name.equals("WARN")) {
			return Level.WARNING;
		}
		try {
			return Level.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			// The message quotes the input as given, untrimmed.
			throw new IllegalArgumentException("invalid trace level '" + levelName + "'");
		}
	}

	/**
	 * Sets the level; null keeps the current level.
	 */
	public void setLevel(final Level level) {
		if (level != null) {
			this.level = level;
		}
	}

	/**
	 * Writes the message to System.out when the given level is enabled.
	 */
	public void log(final String message, final Level level) {
		// An OFF message is never printed. A tracer at WARNING prints SEVERE and WARNING and drops
		// INFO.
		if (level != Level.OFF && level.compareTo(this.level) <= 0) {
			System.out.println(message);
		}
	}
}
