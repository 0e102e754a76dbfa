package com.prilavia.lang;

import java.util.Collection;
import java.util.Set;

/**
 * A collection that maps booleans to objects.
 */
public interface XBooleanMap<V>
{
	/**
	 * Represents a Key-Value pair in the map
	 * @param <V> The type of values in the map
	 */
	public static interface Entry<V> 
	{
		/**
		 * @see java.util.Map.Entry#getKey()
		 */
		public boolean getKey ();

		/**
		 * @see java.util.Map.Entry#getValue()
		 */
		public V getValue ();

		/**
		 * @see java.util.Map.Entry#setValue(Object)
		 */
		public V setValue (final V v);

		/**
		 * @see java.util.Map.Entry#equals(Object)
		 */
		public boolean equals (final Object o);
		
		/**
		 * @see java.util.Map.Entry#hashCode()
		 */
		public int hashCode ();
	}

	/**
	 * @see java.util.Map#size()
	 */
	public int size ();

	/**
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty ();

	/**
	 * @see java.util.Map#containsKey(Object)
	 */
	public boolean containsKey (final boolean key);

	/**
	 * @see java.util.Map#containsValue(Object)
	 */
	public boolean containsValue (final Object v);

	/**
	 * @see java.util.Map#get(Object)
	 */
	public V get (final boolean key);

	/**
	 * @see java.util.Map#put(Object, Object)
	 */
	public V put (final boolean key, final V v);

	/**
	 * @see java.util.Map#remove(Object)
	 */
	public V remove (final boolean key);

	/**
	 * @see java.util.Map#putAll(Map)
	 */
	public void putAll (final XBooleanMap<? extends V> m);

	/**
	 * @see java.util.Map#clear()
	 */
	public void clear ();

	/**
	 * @see java.util.Map#keySet()
	 */
	public XBooleanSet keySet ();

	/**
	 * @see java.util.Map#keySet()
	 */
	public XBooleanIterator reuseableKeyIterator ();

	/**
	 * @see java.util.Map#values()
	 */
	public XIterator<V> reuseableValueIterator ();

	/**
	 * @see java.util.Map#entrySet()
	 */
	public XIterator<Entry<V>> reuseableEntryIterator();

	/**
	 * @see java.util.Map#values()
	 */
	public Collection<V> values ();

	/**
	 * @see java.util.Map#entrySet()
	 */
	public Set<Entry<V>> entrySet ();

	/**
	 * @see java.util.Map#equals(Object)
	 */
	public boolean equals (final Object o);

	/**
	 * @see java.util.Map#hashCode()
	 */
	public int hashCode ();
}
