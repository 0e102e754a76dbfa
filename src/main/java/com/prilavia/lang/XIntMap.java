package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

/**
 * The XIntMap interface is a specialized Map interface for integer keys and serves the same
 * purpose as the Java built-in Map except that it uses primitive int keys instead of Object 
 * keys.
 *
 * @see   XIntCollection
 *
 * @param <V> the type of object that the map contains
 */
public interface XIntMap<V> {

    /**
     * @see Map#size()
     */
    public int size();
    
    /**
     * @see Map#isEmpty()
     */
    public boolean isEmpty();

    /**
     * @see Map#containsKey(Object)
     */
    public boolean containsKey(int key);

    /**
     * @see Map#containsValue(Object)
     */
    public boolean containsValue(Object value);

    /**
     * @see Map#get(Object)
     */
    public V get(int key);

    /**
     * @see Map#put(Object, Object)
     */
    public V put(int key, V value);

    /**
     * @see Map#remove(Object)
     */
    public V remove(int key);

    /**
     * @see Map#putAll(Map)
     */
    public void putAll(XIntMap<? extends V> map);

    /**
     * @see Map#clear()
     */
    public void clear();

    /**
     * @see Map#keySet()
     */
    public XIntSet keySet();

    /**
     * Returns a reuseable iterator for the keys in the collection
     * @return an reuseable iterator.
     */
    public XIntIterator reuseableKeyIterator();

    /**
     * Returns a reuseable iterator for the values in the collection
     * @return an reuseable iterator.
     */
    public XIterator<V> reuseableValueIterator();
    
    /**
     * Returns a reuseable iterator for the entries in the collection
     * @return an reuseable iterator.
     */
    public XIterator<Entry<V>> reuseableEntryIterator();
    
    /**
     * @see Map#values()
     */
    public Collection<V> values();

    /**
     * @see Map#entrySet()
     */
    public Set<Entry<V>> entrySet();

    /**
     * @see Map#equals(Object)
     */
    @Override
    public boolean equals(Object obj);

    /**
     * @see Map#hashCode()
     */
    @Override
    public int hashCode();
    
    //==============================================================================
    /**
     * @see Map.Entry
     * @param <V> the type of object that the map contains
     */
    public interface Entry<V> {
        /**
         * @return the key corresponding to this entry.
         */
        public int getKey();
        
        /**
         * @return the value corresponding to this entry.
         */
        public V getValue();
        
        /**
         * Replaces the value corresponding to this entry with the specified
         * value. (Writes through to the map.) The behavior of this call is
         * undefined if the mapping has already been removed from the map (by
         * the map's remove operation).
         *
         * @param value new value to be stored in this entry.
         * @return old value corresponding to the entry.
         * @throws UnsupportedOperationException if the put operation is
         *         not supported by the map.
         */
        public V setValue(V value);
        
        /**
         * @see Map.Entry#equals(Object)
         */
        @Override    
        public boolean equals(Object obj);

        /**
         * @see Map.Entry#hashCode()
         */
        @Override        
        public int hashCode();
    }
}
