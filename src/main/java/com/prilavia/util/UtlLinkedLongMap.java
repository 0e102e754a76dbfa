package com.prilavia.util;

import cern.colt.map.OpenLongObjectHashMap;

/**
 * {@link UtlLinkedLongMap} maps long keys to values without boxing the keys. Not thread-safe.
 */
public final class UtlLinkedLongMap<V> {
	/**
	 * Untyped map of Object values, hence the unchecked cast in get.
	 */
	private final OpenLongObjectHashMap map;

	public UtlLinkedLongMap(final int initialCapacity) {
		map = new OpenLongObjectHashMap(initialCapacity);
	}

	/**
	 * @return the value of key, or null when there is none
	 */
	@SuppressWarnings("unchecked")
	public V get(final long key) {
		// The cast is unchecked; put only accepts V, so it holds.
		return (V) map.get(key);
	}

	public void put(final long key, final V value) {
		map.put(key, value);
	}

	public void remove(final long key) {
		// Removing a missing key does nothing.
		map.removeKey(key);
	}

	public boolean containsKey(final long key) {
		return map.containsKey(key);
	}

	public int size() {
		return map.size();
	}
}
