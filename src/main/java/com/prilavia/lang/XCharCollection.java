package com.prilavia.lang;

import com.prilavia.lang.XCollection.Record;

/**
 * Collection of primitive chars, held without boxing. Elements sit in records linked between a
 * head and a tail record.
 */
public interface XCharCollection {

	int size();

	/**
	 * Head and tail hold no value. Traversal starts at head().getNext() and stops on reaching
	 * tail(), and the collection is empty when that first step lands on tail().
	 */
	XCollection.Record head();
	XCollection.Record tail();
	
	/**
	 * Only meaningful for records strictly between head() and tail().
	 */
	char valueOf(Record record);
	
	/**
	 * Unlinks the record.
	 */
	void delete(Record record);
	
	/**
	 * Returns an unmodifiable view of this collection (any methods that attempt to modify the returned collection will result in an UnsupportedOperationException.)
	 *
	 * @return	The immutable collection
	 */
	XCharCollection unmodifiable();

	/**
	 * Returns a thread safe view of this collection where all inspection and modification operations will synchronize.
	 * 
	 * @return A thread safe view of this collection
	 */
	XCharCollection shared();
	
	/**
	 * Returns an iterator this collection, supporting remove operation to the extent supported by the underlying collection 
	 * implementation (and optional in the interface).
	 * 
	 * @return An iterator over this collection
	 */	
	XCharIterator iterator();

	/**
	 * Returns a resuable iterator for this collection. The returned instance is reusable across reuseableIterator() calls
	 * within this instance.
	 * 
	 * @return A resuable iterator for this collection.
	 */
	XCharIterator reusableIterator();
	
	/**
	 * Tells callers whether remove() on iterator() may be used. It is true in XCharCollectionBase,
	 * whose add() nonetheless throws unless overridden.
	 */
	boolean supportsIteratorModifications();
	
	/**
	 * Adds the specified element to the calling object.
	 *
	 * @param   element value to be appended to this collection.
	 *
	 * @return <tt>true</tt> if the collection changed as a result of the call
	 *
	 * @throws UnsupportedOperationException if this method is not supported by this collection.
	 */
	boolean add(final char element);

	/**
	 * Removes the specified element from the calling collection (if it is present). If the collection contains more than one such
	 * element, removes only the first one encountered.
	 *
	 * @param element to be removed from this collection, if present.
	 *
	 * @return <code>true</code> if this collection was modified as a result of this call; <code>false</code> otherwise
	 *
	 * @throws UnsupportedOperationException if this collection implementation does not support the <tt>remove</tt> method
	 */
	boolean remove(final char element);

	/**
	 * Removes all of the elements from this collection. This collection will be empty after this method returns.
	 * 
	 * @throws UnsupportedOperationException if this collection implementation does not support the <tt>clear</tt> method
	 * @exclude
	 */
	void clear();

	/**
	 * Returns true if this collection contains no elements
	 * 
	 * @return true if this collection contains no elements
	 * @exclude
	 */
	boolean isEmpty();

	/**
	 * Returns true if this collection contains the specified primitive <tt>char</tt> value as an element. The containment semantics
	 * with respect to resident collection elements varies depending on the type of underlying implementation. Please consult the
	 * documentation of the specific collection implementation for details.
	 * 
	 * @param element an element to be stored in the calling object
	 * 
	 * @return true if the specified element is present in this collection; <code>false</code> otherwise
	 * @exclude
	 */
	boolean contains(final char element);

	/**
	 * Adds the contents of the specified collection to the calling object.
	 * 
	 * @param that Collection to be added to this collection
	 * 
	 * @return <code>true</code> if this collection changed as a result of the call
	 * 
	 * @throws UnsupportedOperationException if this collection implementation does not support the <tt>addAll</tt> method
	 * @exclude
	 */
	boolean addAll(final XCharCollection that);

	/**
	 * Returns <code>true</code> if this collection contains all of the elements specified in the given collection.
	 * 
	 * @param that the collection containing the elements to be tested for contained-ness in this collection.
	 * 
	 * @return <code>true</code> if this collection contains all of the specified elements; <code>false</code> otherwise.
	 * @exclude
	 */
	boolean containsAll(final XCharCollection that);

	/**
	 * Removes all the elements from this collection that are contained in the specified collection.
	 * 
	 * @param that the collection containing elements to be removed from this collection
	 * 
	 * @return <code>true<code> if this collection was modified as a result of the call; <code>false</code> otherwise
	 * 
	 * @throws UnsupportedOperationException if this collection implementation does not support the <tt>removeAll</tt> method
	 * @exclude
	 */
	boolean removeAll(final XCharCollection that);

	/**
	 * Retains only the elements from this collection that are contained in the specified collection.
	 * 
	 * @param that the collection containing elements to be retained in this collection.
	 * 
	 * @return <code>true</code> if this collection was modified as a result of the call; <code>false</code> otherwise.
	 * 
	 * @throws UnsupportedOperationException if this collection implementation does not support the <tt>retainAll</tt> method
	 * @exclude
	 */
	boolean retainAll(final XCharCollection that);

	/**
	 * Returns the contents of this collection as an array of primitives.
	 * 
	 * @return An array whose contents match those of this collection.
	 */
	char[] toArray();

	/**
	 * Returns the contents of this collection as an array of primitives. If the collection fits in the supplied array it is placed in
	 * the array, otherwise a reasonably sized array is allocated and used to copy the collection contents. If this collection fits in
	 * this array with room to spare (i.e., the array has more elements than this collection), the element in the array immediately
	 * following the end of the collection is zeroed.
	 * 
	 * @param a The array in which the contents of this collection should be stored (if possible)
	 * 
	 * @return An array containing collection contents.
	 */
	char[] toArray(char[] a);

	/**
	 * XCharCollectionBase makes a list equal only to another list with the same elements in the
	 * same order. A non-list is equal to a non-list of the same size that holds each element as
	 * often.
	 */
	@Override
	boolean equals(final Object that);

	/**
	 * Must agree with equals: collections that compare equal need equal hash codes.
	 */
	@Override
	int hashCode();
}
