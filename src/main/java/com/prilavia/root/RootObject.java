package com.prilavia.root;

/**
 * The base of objects bound to the configuration of their namespace.
 */
public class RootObject {
	private final RootConfig.ObjectConfig config;

	protected RootObject(final RootConfig.ObjectConfig config) {
		this.config = config;
	}

	public final RootConfig.ObjectConfig getConfig() {
		return config;
	}
}
