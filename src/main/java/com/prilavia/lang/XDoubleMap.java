/*
 * Declares a map from primitive double keys to object values, with java.util views of its values
 * and entries and reusable iterators over keys, values and entries.
 */
package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

public interface XDoubleMap<V> {
	
	int size();
	boolean isEmpty();
	boolean containsKey(double key);
	boolean containsValue(java.lang.Object value);
	V get(double key);
	V put(double key, V value);
	V remove(double key);	
	void putAll(XDoubleMap<? extends V> t);
	void clear();			
	XDoubleSet keySet();
	XDoubleIterator reuseableKeyIterator();
	XIterator<V> reuseableValueIterator();
	XIterator<Entry<V>> reuseableEntryIterator();
	Collection<V> values();				
	Set<Entry<V>> entrySet();						
	@Override boolean equals(java.lang.Object o);
	@Override int hashCode();	
		
	/**
	 * A single key-value pair whose key is a primitive double; only the value has a setter.
	 */
	public static interface Entry<V> {		
		double getKey();
		V getValue();
		V setValue(V value);		
		@Override boolean equals(java.lang.Object o);
		@Override int hashCode();	
	}	
}
