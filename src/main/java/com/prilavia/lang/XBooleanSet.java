package com.prilavia.lang;

/**
 * A set of booleans.
 */
public interface XBooleanSet extends XBooleanCollection
{
	/**
	 * @see XBooleanCollection#size()
	 */
	public int size();
	
	/**
	 * @see XBooleanCollection#isEmpty()
	 */
	public boolean isEmpty();
	
	/**
	 * @see XBooleanCollection#contains(boolean)
	 */
	public boolean contains(boolean v);
	
	/**
	 * @see XBooleanCollection#iterator()
	 */
	public XBooleanIterator iterator();
	
	/**
	 * @see XBooleanCollection#toArray()
	 */
	public boolean [] toArray();
	
	/**
	 * @see XBooleanCollection#toArray(boolean[])
	 */
	public boolean [] toArray(final boolean [] a);
	
	/**
	 * @see XBooleanCollection#add(boolean)
	 */
	public boolean add(boolean v);
	
	/**
	 * @see XBooleanCollection#remove(boolean)
	 */
	public boolean remove(boolean v);
	
	/**
	 * @see XBooleanCollection#containsAll(XBooleanCollection)
	 */
	public boolean containsAll(XBooleanCollection c);
	
	/**
	 * @see XBooleanCollection#addAll(XBooleanCollection)
	 */
	public boolean addAll(XBooleanCollection c);
	
	/**
	 * @see XBooleanCollection#retainAll(XBooleanCollection)
	 */
	public boolean retainAll(XBooleanCollection c);
	
	/**
	 * @see XBooleanCollection#removeAll(XBooleanCollection)
	 */
	public boolean removeAll(XBooleanCollection c);
	
	/**
	 * @see XBooleanCollection#clear()
	 */
	public void clear();
	
	/**
	 * @see XBooleanCollection#equals(Object)
	 */
	public boolean equals(Object o);
	
	/**
	 * @see XBooleanCollection#hashCode()
	 */
	public int hashCode();
}
