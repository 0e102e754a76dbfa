package com.prilavia.root;

/**
 * The base of objects bound to the configuration of their namespace.
 */
public class RootObject {
	/**
	 * Bound at construction; a later flush of the namespace doesn't replace it.
	 */
	protected final RootConfig.ObjectConfig config;

	protected RootObject(final RootConfig.ObjectConfig config) {
		this.config = config;
	}
}
