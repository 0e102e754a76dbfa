package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

/**
 * Class XByteMap extends upon the Java collections map construct to provide
 * a map with byte keys. It also provides reusable versions of the 
 * iterators and other enhancements such as {@link Entry} re-use
 */
public interface XByteMap<V> {
	// Query Operations
	
    /**
     * Returns the number of key-value mappings in this map.  If the
     * map contains more than <tt>Integer.MAX_VALUE</tt> elements, returns
     * <tt>Integer.MAX_VALUE</tt>.
     *
     * @return the number of key-value mappings in this map.
     */
    int size();
    
    /**
     * Returns <tt>true</tt> if this map contains no key-value mappings.
     *
     * @return <tt>true</tt> if this map contains no key-value mappings.
     */
    boolean isEmpty();  
    
    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified
     * key.
     *
     * @param key key whose presence in this map is to be tested.
     * @return <tt>true</tt> if this map contains a mapping for the specified
     * key.
     */
    boolean containsKey(byte key);

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to the
     * specified value.
     *
     * @param value value whose presence in this map is to be tested.
     * @return <tt>true</tt> if this map maps one or more keys to the
     * specified value.
     */
    boolean containsValue(Object value);

    /**
     * Returns the value to which this map maps the specified key.  Returns
     * <tt>null</tt> if the map contains no mapping for this key.  A return
     * value of <tt>null</tt> does not <i>necessarily</i> indicate that the
     * map contains no mapping for the key; it's also possible that the map
     * explicitly maps the key to <tt>null</tt>.  The <tt>containsKey</tt>
     * operation may be used to distinguish these two cases.
     *
     * @param key key whose associated value is to be returned.
     * @return the value to which this map maps the specified key.
     */
    V get(byte key);

    
    // Modification Operations
    
    /**
     * Associates the specified value with the specified key in this map
     * (optional operation).  If the map previously contained a mapping for
     * this key, the old value is replaced by the specified value.
     *
     * @param key key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     * @return previous value associated with specified key, or <tt>null</tt>
     * if there was no mapping for key.  A <tt>null</tt> return can
     * also indicate that the XByteMap previously associated <tt>null</tt>
     * with the specified key, if the implementation supports
     * <tt>null</tt> values. 
     */
    V put(byte key, V value);

    /**
     * Removes the mapping for this key from this map if it is present
     * (optional operation).
     *
     * <p>Returns the value to which this map previously associated the key,
     * or <tt>null</tt> if the map contained no mapping for this key.  (A
     * <tt>null</tt> return can also indicate that the map previously
     * associated <tt>null</tt> with the specified key if the implementation
     * supports <tt>null</tt> values.)  The map will not contain a mapping for
     * the specified key once the call returns.
     *
     * @param key key whose mapping is to be removed from the map.
     * @return previous value associated with specified key, or <tt>null</tt>
     * if there was no mapping for key.
     * @throws UnsupportedOperationException if the <tt>remove</tt> operation
     * 		  is not supported by this map.
     */
    V remove(byte key);

    /**
     * Copies all of the mappings from the specified map to this map
     * (optional operation).  The effect of this call is equivalent to that
     * of calling {@link #put(byte, Object)} for each mapping in the
     * specified map.
     *
     * @param t mappings to be stored in this map.
     */
    void putAll(XByteMap<? extends V> t);        

    /**
     * Removes all mappings from this map (optional operation).
     *
     * @throws UnsupportedOperationException clear is not supported by this map.
     */
    void clear();
    
    
    // Views
    
    /**
     * Returns an set of the keys in this map.
     *
     * @return an set of the keys in this map.
     */
    XByteSet keySet();
    
    /**
     * Returns an iterator of the keys in this map
     * The iterator returned will be reused and reset
     * so there may be only one valid iterator instance at
     * any one time and its validity will be invalidated
     * (eg hasNext() will always return false)
     *
     * @return an iterator of the keys in this map
     */
    XByteIterator reuseableKeyIterator();
    
    /**
     * Returns an iterator of the values in this map
     * The iterator returned will be reused and reset
     * so there may be only one valid iterator instance at
     * any one time and its validity will be invalidated
     * (eg hasNext() will always return false)   
     * 
     * @return an iterator of the values in this map
     */
    XIterator<V> reuseableValueIterator();
    
    
    /**
     * Returns an iterator of the entries in this map
     * The iterator returned will be reused and reset
     * so there may be only one valid iterator instance at
     * any one time and its validity will be invalidated
     * (eg hasNext() will always return false)  
     * 
     * @return an iterator of the entries in this map
     */
    XIterator<Entry<V>> reuseableEntryIterator();

    /**
     * Returns a collection view of the values contained in this map.  The
     * collection is backed by the map, so changes to the map are reflected in
     * the collection, and vice-versa.  If the map is modified while an
     * iteration over the collection is in progress (except through the
     * iterator's own <tt>remove</tt> operation), the result of the iteration
     * is undefined.  The collection supports element removal, which removes
     * the corresponding mapping from the map, via the <tt>Iterator.remove</tt>,
     * <tt>XCollection.remove</tt>, <tt>removeAll</tt>,
     * <tt>retainAll</tt>, and <tt>clear</tt> operations.  It does not support
     * the <tt>add</tt> or <tt>addAll</tt> operations.
     *
     * @return a collection view of the values contained in this map.
     */
    Collection<V> values();
    
    /**
     * Returns a set view of the mappings contained in this map.  Each element
     * in the returned set is a {@link Entry}.  The set is backed by the
     * map, so changes to the map are reflected in the set, and vice-versa.  If
     * the map is modified while an iteration over the set is in progress
     * (except through the iterator's own <tt>remove</tt> operation, or through
     * the <tt>setValue</tt> operation on a map entry returned by the
     * iterator) the results of the iteration are undefined.  The set supports
     * element removal, which removes the corresponding mapping from the map,
     * via the <tt>Iterator.remove</tt>, <tt>Set.remove</tt>,
     * <tt>removeAll</tt>, <tt>retainAll</tt> and <tt>clear</tt> operations.
     * It does not support the <tt>add</tt> or <tt>addAll</tt> operations.
     *
     * @return a set view of the mappings contained in this map.
     */
    Set<Entry<V>> entrySet();
	
    // Comparison and hashing
    
    /**
     * Compares the specified object with this map for equality.  Returns
     * <tt>true</tt> if the given object is also a map and the two Maps
     * represent the same mappings.  More formally, two maps <code>t1</code> and
     * <code>t2</code> represent the same mappings if
     * <code>t1.entrySet().equals(t2.entrySet())</code>.  This ensures that the
     * <tt>equals</tt> method works properly across different implementations
     * of the <tt>XByteMap</tt> interface.
     *
     * @param o object to be compared for equality with this map.
     * @return <tt>true</tt> if the specified object is equal to this map.
     */
    @Override
    boolean equals(Object o);

    /**
     * Returns the hash code value for this map.  The hash code of a map is
     * defined to be the sum of the hash codes of each entry in the map's
     * entrySet view.  This ensures that <code>t1.equals(t2)</code> implies
     * that <code>t1.hashCode()==t2.hashCode()</code> for any two maps
     * <code>t1</code> and <code>t2</code>, as required by the general
     * contract of {@link Object#hashCode}.
     *
     * @return the hash code value for this map.
     */
    @Override
    int hashCode();
    
	/**
	 * An entry in the map. Reusable instances exist for this
	 * interface so it does not extend from <code>Map.Entry&lt;K,V&gt;</code>
	 */
    interface Entry<V> {
    	/**
    	 * Return the key of this entry
    	 * @return this entry's key
    	 */
    	byte getKey();
    	
    	/**
    	 * Return the value of this entry
    	 * @return this entry's key's value
    	 */
    	V getValue();
    	
        /**
         * Replaces the value corresponding to this entry with the specified
         * value (optional operation).  (Writes through to the map.)  The
         * behavior of this call is undefined if the mapping has already been
         * removed from the map (by the iterator's <tt>remove</tt> operation).
         *
         * @param value new value to be stored in this entry.
         * @return old value corresponding to the entry.
         * @throws UnsupportedOperationException if the <tt>put</tt> operation
         * 		  is not supported by the backing map.
         */
        V setValue(V value);
        
        /**
         * Compares the specified object with this entry for equality.
         * Returns <tt>true</tt> if the given object is also a map entry and
         * the two entries represent the same mapping.  More formally, two
         * entries <tt>e1</tt> and <tt>e2</tt> represent the same mapping
         * if<pre>
         *     e1.getKey() == e2.getKey()  &&
         *     (e1.getValue()==null ?
         *      e2.getValue()==null : e1.getValue().equals(e2.getValue()))
         * </pre>
         * This ensures that the <code>equals</code> method works properly across
         * different implementations of the <code>Entry</code> interface.
         *
         * @param o object to be compared for equality with this map entry.
         * @return <code>true</code> if the specified object is equal to this map
         *         entry.
         */
        @Override
        boolean equals(Object o);


        /**
         * Returns the hash code value for this map entry.
         * This ensures that <code>e1.equals(e2)</code> implies that
         * <code>e1.hashCode()==e2.hashCode()</code> for any two Entries
         * <code>e1</code> and <code>e2</code>, as required by the general
         * contract of {@link Object#hashCode}.
         *
         * @return the hash code value for this map entry.
         */
        @Override
        int hashCode();
    }    
}
