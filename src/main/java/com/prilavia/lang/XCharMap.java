package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

/**
 * Interface for primitive Char keyed maps.
 * @param <V> the type of mapped values.
 */
public interface XCharMap<V> {

    /**
     * Returns the number of key-value mappings in this map.
     * 
     * @return the number of key-value mappings in this map.
     */
    int size();

    /**
     * Returns <code>true</code> if this map contains no key-value mappings.
     * 
     * @return <code>true</code> if this map contains no key-value mappings; <code>false</code>
     *         otherwise.
     */
    boolean isEmpty();

    /**
     * Returns <code>true</code> if this map contains a mapping for the specified key.
     * 
     * @param key the key whose presence in this map is to be tested.
     * @return <code>true</code> if this map contains a mapping for the specified key.
     */
    boolean containsKey(char key);

    /**
     * Returns <code>true</code> if this map contains value.
     * 
     * @param value the value whose presence in this map is to be tested.
     * @return <code>true</code> if this map contains value.
     */
    boolean containsValue(Object value);

    /**
     * Returns the value to which this map maps the specified key.  
     * 
     * @param key the key whose associated value is to be returned.
     * @return the value to which this map maps the specified key.   
     */
    V get(char key);

    /**
     * Associates the specified value with the specified key in this map.
     * 
     * @param key the key with which the specified value is to be associated.
     * @param value the value to be associated with the specified key.
     * @return the previous value associated with the specified key, or null if there was 
     *         no mapping for the key.
     */
    V put(char key, V value);

    /**
     * Removes the mapping for this key from this map if present.
     * 
     * @param key the key whose mapping is to be removed from the map.
     * @return the previous value associated with the specified key, or null if there was 
     *         no mapping for the key.
     */
    V remove(char key);

    /**
     * Copies all the mappings from the specified map to this map.  
     * 
     * @param map the map from which mappings are to be copied 
     */
    void putAll(XCharMap<? extends V> map);

    /**
     * Removes all mappings from this map.
     */
    void clear();

    /**
     * Returns a set view of the keys contained in this map. 
     * 
     * @return a set view of the keys contained in this map.
     */
    XCharSet keySet();
    
    /**
     * Returns an iterator of the keys contained in this map.
     * The returned iterator is not thread safe and can only be used by a 
     * single thread at any point in time.
     * <p><blockquote><pre>
     * for (XCharIterator keys = map.reuseableKeyIterator(); keys.hasNext(); ) {
     *      char key = keys.next();
     *      // ...
     * }
     * </pre></blockquote>
     * <p>
     * @see #reuseableEntryIterator() 
     * 
     * @return an iterator of the keys contained in this map.
     */
    XCharIterator reuseableKeyIterator();
    
    /**
     * Returns an iterator of the values contained in this map.
     * The returned iterator is not thread safe and can only be used by a 
     * single thread at any point in time.
     * <p><blockquote><pre>
     * for (XIterator&lt;String&gt; values = map.reuseableValueIterator(); values.hasNext(); ) {
     *      String value = values.next();
     *      // ...
     * }
     * </pre></blockquote>
     * <p>
     * @see #reuseableEntryIterator() 
     * 
     * @return an iterator of the values contained in this map.
     */
    XIterator<V> reuseableValueIterator();
    
    /**
     * Returns an iterator of the entries contained in this map.
     * The returned iterator is not thread safe and can only be used by a 
     * single thread at any point in time.
     * <p><blockquote><pre>
     * for (XIterator&lt;XCharMap.Entry&lt;String&gt;&gt; itr = map.reuseableEntryIterator(); itr.hasNext(); ) {
     *      XCharMap.Entry&lt;String&gt; entry = itr.next();
     *      // ...
     * }
     * </pre></blockquote>
     * 
     * @return an iterator of the entries contained in this map.
     */
    XIterator<Entry<V>> reuseableEntryIterator();

    /**
     * Returns a collection view of the values contained in this map.  
     * 
     * @return a collection view of the values contained in this map.
     */
    Collection<V> values();

    /**
     * Returns a set view of the mappings contained in this map.
     *  
     * @return a set view of the mappings contained in this map.
     */
    Set<Entry<V>> entrySet();

    /*
     * (non-Javadoc)
     * @see java.util.Map#equals(java.lang.Object)
     */
    boolean equals(final Object obj);

    /*
     * (non-Javadoc)
     * @see java.util.Map#hashCode()
     */
    int hashCode();
    
    /**
     * Interface for Char map entries.
     * @param <V> the value type of the map.
     */
    public interface Entry<V> {
        /**
         * Returns the key corresponding to this entry.
         *
         * @return the key corresponding to this entry.
         */
        char getKey();
    
        /**
         * Returns the value corresponding to this entry.
         *
         * @return the value corresponding to this entry.
         */
        V getValue();
    
        /**
         * Replaces the value corresponding to this entry with the specified
         * value (optional operation).
         *
         * @param value new value to be stored in this entry.
         * @return old value corresponding to the entry.
         * @throws UnsupportedOperationException if the <tt>put</tt> operation is
         *                                       not supported by the backing map.
         * @throws ClassCastException            if the class of the specified value
         *                                       prevents it from being stored in the backing map.
         * @throws NullPointerException          if the backing map does not permit
         *                                       null values, and the specified value is null.
         * @throws IllegalArgumentException      if some property of this value
         *                                       prevents it from being stored in the backing map.
         * @throws IllegalStateException         implementations may, but are not
         *                                       required to, throw this exception if the entry has been
         *                                       removed from the backing map.
         */
        V setValue(V value);
    
        /**
         * Compares the specified object with this entry for equality.
         * Returns <tt>true</tt> if the given object is also a map entry and
         * the two entries represent the same mapping.  More formally, two
         * entries <tt>e1</tt> and <tt>e2</tt> represent the same mapping
         * if<pre>
         *     e1.getKey() == e2.getKey()  &amp;&amp;
         *     (e1.getValue()==null ?
         *      e2.getValue()==null :
         *      e1.getValue().equals(e2.getValue()))</pre>
         *
         * @param o object to be compared for equality with this map entry.
         * @return <tt>true</tt> if the specified object is equal to this map entry.
         * @see #hashCode
         */
        boolean equals(Object o);
    
        /*
         * (non-Javadoc)
         * @see java.util.Map.Entry#hashCode()
         */
        int hashCode();
    }
}
