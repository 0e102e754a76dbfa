/*
 * A map from primitive short keys to object values of type V, with a nested Entry type that pairs
 * a short key with its value. Besides the keySet, values and entrySet views, it offers separate
 * iterators over keys, values and entries.
 */
package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

@SuppressWarnings("boxing")
public interface XShortMap<V> {
    int size();

    boolean isEmpty();

    boolean containsKey(final short key);

    boolean containsValue(final Object value);

    V get(final short key);

    V put(final short key, final V value);

    V remove(final short key);

    void putAll(final XShortMap<? extends V> values);

    void clear();

    XShortSet keySet();

    XShortIterator reuseableKeyIterator();

    XIterator<V> reuseableValueIterator();

    XIterator<Entry<V>> reuseableEntryIterator();

    Collection<V> values();

    Set<Entry<V>> entrySet();

    boolean equals(Object obj);

    int hashCode();

    interface Entry<V> {
        short getKey();

        V getValue();

        V setValue(final V value);

        boolean equals(Object obj);

        int hashCode();
    }
}
