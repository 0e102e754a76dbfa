package com.prilavia.lang;

/**
 * A double collection built on linked records. The base class walks from head().getNext() until it
 * reaches tail(), so head and tail mark the ends and are not element records themselves. valueOf
 * and delete take records reached from this collection's own head and tail. iterator() returns a
 * fresh iterator on each call. reusableIterator() hands back one shared instance that is rewound
 * on each call, so two loops using it at the same time interfere. Optional operations throw
 * UnsupportedOperationException where a view does not allow them, as in the unmodifiable views.
 */
public interface XDoubleCollection {
	/**
	 * Returns the current size of this collection.
	 *
	 * @return this collection's size.
	 */
	int size();

	/**
	 * Returns the head entry.
	 */
	XCollection.Record head();

	/**
	 * Returns the tail entry.
	 */
	XCollection.Record tail();

	/**
	 * Returns the element value mapped by this record.
	 */
	double valueOf(XCollection.Record record);

	/**
	 * Deletes the specified element from this collection.
	 *
	 */
	void delete(XCollection.Record record);

	/**
	 * Returns an unmodifiable view of this collection.
	 *
	 * @return an unmodifiable instance of this collection.
	 */
	XDoubleCollection unmodifiable();

	/**
	 * Returns a thread-safe view of this collection.
	 *
	 * @return a thread-safe instance.
	 */
	XDoubleCollection shared();

	/**
	 * Returns an iterator over the elements in this collection.
	 *
	 * @return an iterator over this collection's elements.
	 */
	XDoubleIterator iterator();

	/**
	 * A reusable iterator that can be toggled to the first element.
	 * The behavior is unspecified if the collection's structure changes while
	 * iterating with this iterator.
	 *
	 * @return an iterator over this collection's elements.
	 * @see #iterator
	 */
	XDoubleIterator reusableIterator();

	/**
	 * Indicates if this collection iterator supports modifications such as
	 * iterator removal. Default is <code>true</code>.
	 *
	 * @return <code>true</code> if modifications can be done concurrently
	 *         while iterating this collection; <code>false</code> otherwise.
	 */
	boolean supportsIteratorModifications();

	/**
	 * Adds the specified element to this collection.
	 * Optional operation.
	 *
	 * @param  value element to add.
	 * @return <code>true</code> if this collection is modified as a result of
	 *         this operation; <code>false</code> otherwise.
	 * @throws UnsupportedOperationException if this method is not supported
	 *         (e.g. unmodifiable collection view).
	 */
	boolean add(double value);

	/**
	 * Removes the first occurrence of the specified element from this
	 * collection, if it is present. If this collection contains more than
	 * one such element, only one will be removed.  Optional operation.
	 *
	 * @param  value the value to remove.
	 * @return <code>true</code> if an element was removed
	 *         <code>false</code> if the element is not found
	 * @throws UnsupportedOperationException if this method is not supported
	 *         (e.g. unmodifiable collection view).
	 */
	boolean remove(double value);

	/**
	 * Removes all of the elements from this collection (optional operation).
	 *
	 * @throws UnsupportedOperationException - if the <code>clear</code> method
	 *         is not supported by this collection.
	 */
	void clear();

	/**
	 * Indicates if this collection is empty ({@code size() == 0}).
	 *
	 * @return <code>{@code size() == 0}</code>
	 */
	boolean isEmpty();

	/**
	 * Indicates if this collection contains the specified element.
	 *
	 * @param  value to check for presence into the collection.
	 */
	boolean contains(double value);

	/**
	 * Returns <code>true</code> if this collection contains all of the
	 * elements in the specified collection.
	 *
	 * @param  c collection to be checked for containment in this collection.
	 * @return <code>true</code> if this collection contains all of the elements
	 *         in the specified collection.
	 * @throws NullPointerException if the specified collection is
	 *         <code>null</code>.
	 */
	boolean containsAll(XDoubleCollection c);

	/**
	 * Adds all of the elements in the specified collection to this
	 * collection (optional operation).
	 *
	 * @param  c Collection containing elements to be added to this collection.
	 * @return <code>true</code> if this collection changed as a result of the
	 *         call.
	 * @throws UnsupportedOperationException if the <code>addAll</code> method
	 *         is not supported by this collection.
	 * @throws NullPointerException if the specified collection is
	 *         <code>null</code>.
	 * @see #add
	 */
	boolean addAll(XDoubleCollection c);

	/**
	 * Removes all this collection's elements that are also contained in the
	 * specified collection (optional operation).
	 *
	 * @param  c Collection containing elements to be removed from this
	 *         collection.
	 * @throws UnsupportedOperationException if the <code>removeAll</code>
	 *         method is not supported by this collection.
	 * @throws NullPointerException if the specified collection is
	 *         <code>null</code>.
	 * @see #remove
	 */
	boolean removeAll(XDoubleCollection c);

	/**
	 * Retains only the elements in this collection that are contained in
	 * the specified collection (optional operation). In other words, removes
	 * from this collection all of its elements that are not contained in
	 * the specified collection.
	 *
	 * @param  c Collection containing elements to be retained in this
	 *         collection.
	 * @throws UnsupportedOperationException if the <code>retainAll</code>
	 *         operation is not supported by this collection.
	 * @throws NullPointerException if the specified collection is
	 *         <code>null</code>.
	 * @see #remove
	 */
	boolean retainAll(XDoubleCollection c);

	/**
	 * Returns an array containing all of the elements in this collection.
	 *
	 * @return an array of all of the elements in this collection.
	 */
	double[] toArray();

	/**
	 * Returns an array containing all of the elements in this collection.
	 *
	 * @param  a The array into which the elements of the collection are to be
	 *        stored. It is populated with the collection's elements if it is
	 *        big enough; otherwise a new array is allocated and returned.
	 * @return an array containing the elements of the collection.
	 * @throws NullPointerException if the array is <code>null</code>.
	 */
	double[] toArray(double[] a);

	/**
	 * Compares the specified object with this collection
	 * for equality.
	 *
	 * @param  obj the object to be compared for equality with this collection.
	 * @return <code>true</code> if the specified object is equal to this
	 *         collection; <code>false</code> otherwise.
	 */
	boolean equals(Object obj);

	/**
	 * Returns the hash code for this collection.
	 */
	int hashCode();
}
