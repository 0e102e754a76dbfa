/*
 * Declares the operations of a set of primitive long values: membership tests, adding and removing
 * single values or whole collections, array export, plus equals and hashCode.
 */
package com.prilavia.lang;

public interface XLongSet extends XLongCollection {
	int size();
	boolean isEmpty();
	boolean contains(long value);
	XLongIterator iterator();
	long[] toArray();
	long[] toArray(long[] array);
	boolean add(long value);
	boolean remove(long value);
	boolean containsAll(XLongCollection values);
	boolean addAll(XLongCollection values);
	boolean retainAll(XLongCollection values);
	boolean removeAll(XLongCollection values);
	void clear();
	boolean equals(Object values);
	int hashCode();
}
