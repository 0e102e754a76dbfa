package com.prilavia.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link UtlLinkedHashMap} is a {@link LinkedHashMap} (insertion order) with one reusable
 * {@link FastIterator} over its entries. Not thread-safe.
 */
public class UtlLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	/**
	 * Iterates the entries in insertion order; {@link #toFirst()} starts it again.
	 */
	public final class FastIterator {
		/**
		 * Null until toFirst, so hasNext or nextEntry fail before it.
		 */
		private Iterator<Map.Entry<K, V>> entries;

		/**
		 * Positions the iterator before the first entry.
		 * 
		 * @return this iterator
		 */
		public FastIterator toFirst() {
			// A new entry iterator each time. Changing the map during a walk makes nextEntry throw
			// ConcurrentModificationException.
			entries = entrySet().iterator();
			return this;
		}

		public boolean hasNext() {
			return entries.hasNext();
		}

		public Map.Entry<K, V> nextEntry() {
			return entries.next();
		}
	}

	/**
	 * Not serialized; fastIterator creates it again on first use.
	 */
	private transient FastIterator fastIterator;

	public UtlLinkedHashMap() {
		super();
	}

	/**
	 * @return the map's reusable iterator; call {@link FastIterator#toFirst()} before walking it
	 */
	public FastIterator fastIterator() {
		// One shared instance: nested or concurrent walks move the same position.
		if (fastIterator == null) {
			fastIterator = new FastIterator();
		}
		return fastIterator;
	}
}
