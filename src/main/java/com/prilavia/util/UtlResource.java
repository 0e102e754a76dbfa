package com.prilavia.util;

/**
 * {@link UtlResource} holds types for resource lookups.
 */
public final class UtlResource {
	/**
	 * Filters resource URLs.
	 */
	public interface URLFilter {
		/**
		 * @return true to leave the url out
		 */
		boolean filter(java.net.URL url);
	}

	/**
	 * Holds only the nested type; no instances.
	 */
	private UtlResource() {
	}
}
