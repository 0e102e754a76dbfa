/*
 * Declares a list of primitive long values: index-based get, set, insert and removal, forward and
 * backward search, list iterators and sub-list views, next to the collection operations.
 * XLongLinkedList implements it with a node chain, and its sub-lists write through to the backing
 * list.
 */
package com.prilavia.lang;

public interface XLongList extends XLongCollection {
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
	boolean addAll(int index, XLongCollection values);
	boolean removeAll(XLongCollection values);
	boolean retainAll(XLongCollection values);
	void clear();
	boolean equals(Object values);
	int hashCode();
	long get(int index);
	long set(int index, long value);
	void add(int index, long value);
	long remove(int index);
	int indexOf(long value);
	int lastIndexOf(long value);
	XLongListIterator listIterator();
	XLongListIterator listIterator(int index);
	XLongList subList(int fromIndex, int toIndex);
}
