package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

/**                                                                                        
 * A Float map
 */
public interface XFloatMap<V> {

    /**
     * Returns the number of key-value mappings in this map.
     */
    int size();

    /**
     * Returns <tt>true</tt> if this map contains no key-value mappings.
     */
    boolean isEmpty();

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified
     * key.
     */
    boolean containsKey(float key);

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to the
     * specified value.
     */
    boolean containsValue(Object value);

    /**
     * Returns the value to which the specified key is mapped,
     */
    V get(float key);

    /**
     * Associates the specified value with the specified key in this map
     */
    V put(float key, V value);

    /**
     * Removes the mapping for a key from this map if it is present
     */
    V remove(float key);

    /**
     * Copies all of the mappings from the specified map to this map.
     */
    void putAll(XFloatMap<? extends V> m);

    /**
     * Removes all of the mappings from this map.
     */
    void clear();

    /**
     * Returns a set view of the keys contained in this map.
     */
    XFloatSet keySet();

    /**
     * Returns a re-useable iterator on the keys in this mapped by this map
     */
    XFloatIterator reuseableKeyIterator();
    
    /**
     * Returns a re-useable iterator on the values mapped by this map
     */
    XIterator<V> reuseableValueIterator();
    
    /**
     * Returns a re-useable iterator on the entries mapped by this map
     */
    XIterator<Entry<V>> reuseableEntryIterator();
    
    /**
     * Returns a collection view of the values contained in this map
     */
    Collection<V> values();

    /**
     * Returns a set view of the mappings contained in this map
     */
    Set<Entry<V>> entrySet();

    /**
     * Compares the specified object with this map for equality.
     */
    boolean equals(Object o);

    /**
     * Returns the hash code value
     */
    int hashCode();

    /**
     * Entry
     */
    public interface Entry<V> {
    
        /**
         * Returns the key 
         */
        float getKey();
    
        /**
         * Returns the value 
         */
        V getValue();
    
        /**
         * Replaces the value 
         */
        V setValue(V value);
    
        /**                                                                                    
         * Two entries are equal if both the keys and values are equal. 
         */
        boolean equals(Object o);
    
        /**
         * Returns the hash code value for this map entry
         */
        int hashCode();
    }
}
