package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

/**
 * A map interface backed by long primitives. This interface is similar
 * to the standard Collections api but is backed by primitives.
 */
public interface XLongMap<V> {

    /**
     * Describes a map entry.
     */
    public static interface Entry<V> {       

        /**
         * Returns the key represented by this entry.
         */
        long getKey();

        /**
         * Returns the value associated with this entry.
         */
        V getValue();

        /**
         * Sets a new value associated with this entry.
         */
        V setValue(V value);
        
        @Override
        boolean equals(Object other);

        @Override
        int hashCode();
    }
    
    /**
     * Returns the size of the map.
     */
    int size();


    /**
     * Returns true if this is empty.
     */
    boolean isEmpty();

    /**
     * Returns true if the specified key is contained within this map.
     */
    boolean containsKey(long key);

    /**
     * Returns true if the specified value is contained within this map.
     */
    boolean containsValue(Object value);

    /**
     * Returns the value for the specified key.
     */
    V get(long key);

    /**
     * Puts the value in this map against the key. If an entry with the given key exists it will
     * be replaced and the old value will be returned.
     */
    V put(long key, V value);

    /**
     * Removes the entry with the given key. If found, it will be removed and returned, else it will return
     * null.
     */
    V remove(long key);

    /**
     * Puts all of the entries from the source map into this map.
     */
    void putAll(XLongMap<? extends V> sourceMap);

    /**
     * Clears all the values in the map
     */
    void clear();

    /**
     * Returns the set of keys in the map.
     */
    XLongSet keySet();

    /**
     * Returns the collection of values in the map.
     */
    Collection<V> values();

    /**
     * Returns the set of entries in the map.
     */
    Set<Entry<V>> entrySet();

    /**
     * Returns a key iterator that can be reused in succession. While an iterator is being
     * used, the implementation guarantees that it always returns the same instance
     * of it from calls to {@link #reuseableKeyIterator()}. However, concurrent invocations of
     * this method will return unique iterators so that concurrent access to the
     * map can be supported without synchronization.
     */
    XLongIterator reuseableKeyIterator();

    /**
     * Returns a value iterator that can be reused in succession. While an iterator is being
     * used, the implementation guarantees that it always returns the same instance
     * of it from calls to {@link #reuseableValueIterator()}. However, concurrent invocations of
     * this method will return unique iterators so that concurrent access to the
     * map can be supported without synchronization.
     */
    XIterator<V> reuseableValueIterator();

    /**
     * Returns an entry iterator that can be reused in succession. While an iterator is being
     * used, the implementation guarantees that it always returns the same instance
     * of it from calls to {@link #reuseableEntryIterator()}. However, concurrent invocations of
     * this method will return unique iterators so that concurrent access to the
     * map can be supported without synchronization.
     */
    XIterator<Entry<V>> reuseableEntryIterator();

    /**
     * Compares the specified object with this map for equality.
     *
     * @param o object to be compared for equality with this map
     * @return <tt>true</tt> if the specified object is equal to this map
     */
    @Override
    boolean equals(Object o);

    /**
     * Returns the hash code value for this map.
     *
     * @return the hash code value for this map
     */
    @Override
    int hashCode();
}
