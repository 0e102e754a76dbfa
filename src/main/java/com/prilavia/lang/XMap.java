package com.prilavia.lang;

import java.util.Map;

/**
 * Extends {@link Map} to provide reuseable iterator methods.
 * 
 * @param <K>
 *            The key type
 * @param <V>
 *            The value type
 */
public interface XMap<K, V> extends Map<K, V> {

	/**
	 * @return An {@link XIterator} over the keyset of this map that can be reused repeatedly.
	 */
	XIterator<K> reuseableKeyIterator();

	/**
	 * @return An {@link XIterator} over the values of this map that can be reused repeatedly.
	 */
	XIterator<V> reuseableValueIterator();
	
	/**
	 * @return An {@link XIterator} over the entry set of this map that can be reused repeatedly.
	 */
	XIterator<Entry<K, V>> reuseableEntryIterator();

}
