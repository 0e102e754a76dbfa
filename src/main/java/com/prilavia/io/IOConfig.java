package com.prilavia.io;

import com.prilavia.root.RootConfig;

/**
 * Abstract holder of the static accessors for configuration under the "nv.io" namespace.
 */
public abstract class IOConfig extends RootConfig {
	/**
	 * The name of the package for which configuration values can be specified.
	 */
	public static final String PACKAGE_NAME = "nv.io";

	/**
	 * Returns the configuration namespace for the {@link IOConfig} class.
	 * 
	 * @return the configuration namespace for the {@link IOConfig} class.
	 */
	public static ObjectConfig getConfig() {
		// Every caller gets the object config keyed by PACKAGE_NAME, so all IO settings share one
		// namespace.
		return getObjectConfig(PACKAGE_NAME);
	}

	/**
	 * Clears the configuration values defined for this class.
	 */
	public static void flushConfig() {
		// Drops the values held for the "nv.io" namespace; later getConfig calls see the state
		// after the flush.
		RootConfig.flushObjectConfig(PACKAGE_NAME);
	}
}
