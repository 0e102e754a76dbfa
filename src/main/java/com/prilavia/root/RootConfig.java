package com.prilavia.root;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of the static holders of a configuration namespace ("nv.io", "nv.codegen"). Each
 * namespace has one {@link ObjectConfig} until it is flushed.
 */
public abstract class RootConfig {
	/**
	 * The configuration of one namespace.
	 */
	public static class ObjectConfig {
		protected ObjectConfig() {
		}
	}

	private static final ConcurrentHashMap<String, ObjectConfig> configs = new ConcurrentHashMap<String, ObjectConfig>();

	/**
	 * Returns the configuration of the namespace, the same one until it is flushed.
	 */
	protected static ObjectConfig getObjectConfig(final String namespace) {
		// computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first callers get the same
		// instance.
		return configs.computeIfAbsent(namespace, n -> new ObjectConfig());
	}

	/**
	 * Drops the configuration held for the namespace.
	 */
	protected static void flushObjectConfig(final String namespace) {
		// Objects already holding the old config keep it. The next getObjectConfig creates a new
		// one.
		configs.remove(namespace);
	}
}
