package com.prilavia.lang;

import com.prilavia.lang.XCollection.Record;

/**
 * An XBooleanCollection is a collection of unboxed boolean values.
 *
 */
public interface XBooleanCollection {
    /**
     * Returns the number of elements in this collection.
     *
     * @return  the number of elements in this collection.
     */
    int size();

    /**
     * Returns the head (sentinel record) of this collection, which precedes
     * the first element.
     *
     * @return  the head record of this collection.
     */
    public Record head();

    /**
     * Returns the "end" of this collection (null record).
     *
     * @return  the end (null record) of this collection.
     */
    public Record tail();

    /**
     * Returns the boolean value stored into the specified record.
     *
     * @param   record a record of this collection.
     * @return  the boolean value stored into the record.
     * @throws  NoSuchElementException if this collection does not contain the
     *          specified record.
     */
    public boolean valueOf(Record record);

    /**
     * Removes the element at the specified record of this collection.
     *
     * @param   record a record of this collection.
     * @throws  IndexOutOfBoundsException if this collection does not contain
     *          the specified record.
     */
    public void delete(Record record);

    /**
     * Returns an unmodifiable view of this collection. An attempt to modify
     * the collection returned by this method would result in an {@code
     * UnsupportedOperationException} being thrown.
     *
     * @return  an unmodifiable view of this collection.
     * @see com.prilavia.lang.XCollection#shared()
     */
    public XBooleanCollection unmodifiable();

    /**
     * Returns a thread-safe (shared) view of this collection.
     *
     * @return  a thread-safe view of this collection.
     * @see com.prilavia.lang.XCollection#unmodifiable()
     */
    public XBooleanCollection shared();

    /**
     * Returns an iterator over the elements in this collection.
     *
     * @return An iterator over the elements in this collection.
     */
    XBooleanIterator iterator();

    /**
     * Returns a reusable iterator over the elements in this collection.
     *
     * @return the reusable iterator for this collection
     */
    XBooleanIterator reusableIterator();

    /**
     * Returns <code>true</code> if iterators over this collection are
     * weakly consistent; <code>false</code> if iterators over this collection
     * will throw concurrent modification exception when this collection
     * is structurally modified.
     *
     * @return <code>true</code> if iterators over this collection
     *         are weakly consistent;
     *         <code>false</code> otherwise.
     */
    boolean supportsIteratorModifications();

    /**
     * Adds a value to this collection.
     *
     * @param   value   value to be added to this collection.
     * @return  {@code true}.
     * @throws  UnsupportedOperationException if the {@code add} operation
     *          is not supported by this collection.
     */
    boolean add(boolean value);

    /**
     * Removes a single instance of a value from this collection, if it is
     * present (optional operation).
     *
     * @param value   value to be removed from this list, if present.
     * @return <code>true</code> if a value was removed as a result of this call.
     * @exception UnsupportedOperationException if the remove method is
     *            not supported by this collection.
     */
    boolean remove(boolean value);

    /**
     * Removes all elements from this collection.
     *
     * @exception UnsupportedOperationException clear operation is not
     *           supported by this collection.
     */
    void clear();

    /**
     * Indicates if this collection is empty.
     *
     * @return <code>true</code> if this collection contains no element;
     *         <code>false</code> otherwise.
     */
    boolean isEmpty();

    /**
     * Indicates if this collection contains the specified value.
     *
     * @param primitiveValue value to search for.
     * @return <code>true</code> if the collection contains the specified
     *         value; <code>false</code> otherwise.
     */
    boolean contains(boolean primitiveValue);

    /**
     * Adds all of the elements of the specified collection to this collection.
     *
     * @param c collection to be added.
     * @return <code>true</code> if this collection changed.
     * @exception UnsupportedOperationException if the addAll method
     *         is not supported by this collection.
     */
    boolean addAll(XBooleanCollection c);

    /**
     * Indicates if this collection contains all of the elements of the
     * specified collection.
     *
     * @param c The collection to be checked for containment.
     * @return <code>true</code> if this collection contains all of the
     *         elements of the specified collection;
     *         <code>false</code> otherwise.
     */
    boolean containsAll(XBooleanCollection c);

    /**
     * Removes all this collection's elements that are also
     * contained in the specified collection.
     *
     * @param c The collection that defines which elements will be
     *          removed from this collection.
     * @return <code>true</code> if this collection changed.
     * @exception UnsupportedOperationException if the removeAll operation
     *           is not supported by this collection.
     */
    boolean removeAll(XBooleanCollection c);

    /**
     * Retains only the elements in this collection that are contained
     * in the specified collection. Stated another way, removes from
     * this collection all of its elements that are not contained in
     * the specified collection.
     *
     * @param c a collection of boolean values.
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call.
     * @throws    UnsupportedOperationException if the <tt>retainAll</tt> method
     *            is not supported by this Collection.
     * @see #remove(boolean)
     * @see #contains(boolean)
     */
    boolean retainAll(XBooleanCollection c);

    /**
     * Returns an array of booleans representing the elements of this collection,
     * iterating over the elements of this collection in proper sequence.
     * The length of the array is the length of this collection.
     *
     * @return an array of booleans representing the elements of this collection.
     */
    boolean[] toArray();

    /**
     * Returns an array containing all of the elements in this collection,
     * iterating over the elements in this collection in proper sequence
     * (from first to last element).
     *
     * @param array the array into which the elements of this collection are
     *        to be stored (if it is big enough); otherwise, a new array
     *        is allocated for this purpose.
     * @return an array containing the elements of this collection.
     */
    boolean[] toArray(boolean[] array);

    /**
     * Compares the specified object with this collection for equality. Returns
     * {@code true} if both (this and the specified object are referencing the
     * exact same collection or if both collections contain the same elements
     * (in the same order for lists).
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if the specified object is considered equals to this
     *         collection; {@code false} otherwise.
     */
    @Override
    boolean equals(Object obj);

    /**
     * Returns the hash code value for this collection.
     *
     * @return this collection hash code value.
     */
    int hashCode();
}
