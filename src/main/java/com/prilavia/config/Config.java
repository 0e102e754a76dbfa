package com.prilavia.config;

import com.prilavia.env.Env;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * {@link Config} gives the runtime configuration: a snapshot of the JVM's system properties, taken
 * anew by {@link #resetEnvironment()}.
 */
public final class Config {
	/**
	 * Volatile because resetEnvironment swaps in a whole new map that other threads read without a
	 * lock.
	 */
	private static volatile Map<String, String> values = snapshot();

	private Config() {
	}

	private static Map<String, String> snapshot() {
		final Properties props = System.getProperties();
		final Map<String, String> map = new HashMap<String, String>();
		for (String name : props.stringPropertyNames()) {
			// Values are trimmed, so " true " reads as true, and a value of only spaces turns
			// empty and gives the default in the typed getters.
			map.put(name, props.getProperty(name).trim());
		}
		return map;
	}

	/**
	 * Takes a new snapshot of the system properties, so later lookups see their changes, and tells
	 * {@link Env}'s callbacks of the changed properties.
	 */
	public static void resetEnvironment() {
		values = snapshot();
		// The snapshot is swapped first, so Env's callbacks see the new values.
		Env.environmentChanged();
	}

	/**
	 * Returns the names of all properties.
	 */
	public static Set<String> getPropertyNames() {
		// This is the key set of the current snapshot; a later reset does not change it.
		return values.keySet();
	}

	/**
	 * Returns the value of the named property, or null when it is not set.
	 */
	public static String getValue(final String name) {
		return values.get(name);
	}

	public static String getValue(final String name, final String defaultValue) {
		final String value = values.get(name);
		return value != null ? value : defaultValue;
	}

	public static boolean getValue(final String name, final boolean defaultValue) {
		final String value = values.get(name);
		// Missing or empty gives the default; any other text but "true", in any case, gives false.
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	public static int getValue(final String name, final int defaultValue) {
		final String value = values.get(name);
		// Text that is not an int throws NumberFormatException rather than giving the default.
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	public static boolean conserveMemory() {
		return getValue("nv.conservememory", false);
	}

	public static boolean conserveCPU() {
		return getValue("nv.conservecpu", false);
	}

	public static boolean tuneForLatency() {
		return "latency".equalsIgnoreCase(getValue("nv.optimizefor", ""));
	}

	public static boolean tuneForThroughput() {
		return "throughput".equalsIgnoreCase(getValue("nv.optimizefor", ""));
	}

	public static boolean disableDisruptorWaitStrategyOptimizations() {
		return getValue("nv.disruptor.disablewaitstrategyoptimizations", false);
	}
}
