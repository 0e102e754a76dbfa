package com.prilavia.lang;

/**
 * An ordered collection of booleans.
 */
public interface XBooleanList extends XBooleanCollection 
{
    /**
	 * @see Collection#size()
	 */
	public int size();

    /**
	 * @see Collection#isEmpty()
	 */
	public boolean isEmpty();

    /**
	 * @see Collection#contains(Object)
	 */
	public boolean contains(boolean v);

    /**
	 * @see Collection#iterator()
	 */
	public XBooleanIterator iterator();

    /**
	 * @see Collection#toArray()
	 */
	public boolean [] toArray();

	/**
	 * @see Collection#toArray(boolean[] a)
	 */
	public boolean [] toArray(final boolean [] a);

    /**
	 * @see Collection#add(Object)
	 */
	public boolean add(boolean v);

    /**
	 * @see Collection#remove(Object)
	 */
	public boolean remove(boolean v);

    /**
	 * @see Collection#containsAll (Collection)
	 */
	public boolean containsAll(XBooleanCollection c);

    /**
	 * @see Collection#addAll(Collection)
	 */
	public boolean addAll(XBooleanCollection c);

	/**
	 * @see Collection#addAll(int, Collection)
	 */
	public boolean addAll(int index, XBooleanCollection c);

    /**
	 * @see Collection#removeAll(Collection)
	 */
	public boolean removeAll(XBooleanCollection c);

    /**
	 * @see Collection#retainAll(Collection)
	 */
	public boolean retainAll(XBooleanCollection c);

    /**
	 * @see Collection#clear()
	 */
	public void clear();

    /**
	 * @see Collection#equals(Object)
	 */
	public boolean equals(Object o);

    /**
	 * @see Collection#hashCode()
	 */
	public int hashCode();

	/**
	 * @see List#get(int)
	 */
	public boolean get(int index);

	/**
	 * @see List#set(int, Object)
	 */
	public boolean set(int index, boolean v);

	/**
	 * @see List#add(int, Object)
	 */
	public void add(int index, boolean v);

	/**
	 * @see List#remove(int)
	 */
	public boolean remove(int index);

	/**
	 * @see List#indexOf(Object)
	 */
	public int indexOf(boolean v);

	/**
	 * @see List#lastIndexOf(Object)
	 */
	public int lastIndexOf(boolean v);

	/**
	 * @see List#listIterator()
	 */
	public XBooleanListIterator listIterator();

	/**
	 * @see List#listIterator(int)
	 */
	public XBooleanListIterator listIterator(int index);

    /**
	 * @see List#subList(int, int)
	 */
	public XBooleanList subList(int fromIndex, int toIndex);

}
