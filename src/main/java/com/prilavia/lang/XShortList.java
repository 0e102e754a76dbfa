package com.prilavia.lang;

/**
 * Type safe interface for an ordered collection of short values.
 */
@SuppressWarnings("boxing")
public interface XShortList extends XShortCollection {

    /**
     * {@inheritDoc}
     * 
     */
    int size();

    /**
     * {@inheritDoc}
     * 
     */
    boolean isEmpty();

    /**
     * {@inheritDoc}
     * 
     */
    boolean contains(final short value);

    /**
     * {@inheritDoc}
     * 
     */
    XShortIterator iterator();

    /**
     * {@inheritDoc}
     * 
     */
    short[] toArray();

    /**
     * {@inheritDoc}
     * 
     */
    short[] toArray(short[] values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean add(short value);

    /**
     * {@inheritDoc}
     * 
     */
    boolean remove(final short value);

    /**
     * {@inheritDoc}
     * 
     */
    boolean containsAll(final XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean addAll(final XShortCollection values);

    /**
     * Inserts all of the elements in the specified collection into this list, starting at the specified position. Shifts the
     * element currently at that position (if any) and any subsequent elements to the right (increases their indices). The new
     * elements will appear in this list in the order that they are returned by the specified collection's iterator.
     * 
     * @param index
     *            The index at which to insert the first element from the specified collection
     * @param values
     *            The collection containing elements to be added to this list
     * @return true if this list changed as a result of the call
     */
    boolean addAll(final int index, XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean removeAll(final XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean retainAll(final XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    void clear();

    /**
     * {@inheritDoc}
     * 
     */
    boolean equals(Object obj);

    /**
     * {@inheritDoc}
     * 
     */
    int hashCode();

    /**
     * Returns a value that is stored at the specified index in this list
     * 
     * @param index
     *            The index of the value to return.
     * 
     * @return the value
     * 
     * @exception IndexOutOfBoundsException
     *                if {@code index < 0 || index >= size()}
     */
    short get(final int index);

    /**
     * Replaces the element at the specified position in this list with the specified value.
     * 
     * @param index
     *            The index of the value to replace.
     * @param value
     *            The value to be stored at the specified position.
     * 
     * @return the value previously at the specified position.
     * 
     * @throws IndexOutOfBoundsException
     *             if {@code index < 0 || index >= size()}
     */
    short set(final int index, final short value);

    /**
     * Inserts the specified value at the specified position into this list. Shifts the value currently at that position (if any)
     * and any subsequent elements to the right (adds one to their indices).
     * 
     * @param index
     *            The index to where the value is to be added
     * @param value
     *            The value to be added at the specified position.
     * 
     * @throws IndexOutOfBoundsException
     *             if {@code index < 0 || index > size()}
     */
    void add(final int index, final short value);

    /**
     * Removes the value at the specified position in this list and returns it. Shifts any subsequent values to the left (subtracts
     * one from their indices).
     * 
     * @param index
     *            The index of the value that is to be removed.
     * 
     * @return the value previously at the specified position
     * 
     * @throws IndexOutOfBoundsException
     *             if {@code index < 0 || index >= size()}
     */
    short remove(final int index);

    /**
     * Returns the index of the first occurrence of the specified value in this list, or {@code -1} if this list does not contain
     * the value.
     * 
     * @param value
     *            The value to be looked for.
     * 
     * @return the index of the first occurrence of the specified value in this list, or {@code -1} if this list does not contain
     *         the value
     */
    int indexOf(final short value);

    /**
     * Returns the index of the last occurrence of the specified value in this list, or {@code -1} if this list does not contain
     * the value.
     * 
     * @param value
     *            The value to be looked for.
     * 
     * @return the index of the last occurrence of the specified value in this list, or {@code -1} if this list does not contain
     *         the value.
     */
    int lastIndexOf(final short value);

    /**
     * Returns a list iterator of the values in this list (in proper sequence).
     * 
     * @return a list iterator of the values in this list (in proper sequence).
     */
    XShortListIterator listIterator();

    /**
     * Returns a list iterator of the values in this list (in proper sequence), starting at the specified position in this list.
     * The specified index indicates the first element that would be returned by an initial call to next(). An initial call to
     * previous would return the element with the specified index minus one.
     * 
     * @param index
     *            The index of the first value that would be returned from a call to next()
     * 
     * @return a list iterator of the values in this list (in proper sequence), starting at the specified position in this list.
     */
    XShortListIterator listIterator(final int index);

    /**
     * Returns a list that is a view of the portion of this list between the specified {@code fromIndex}, inclusive, and
     * {@code toIndex}, exclusive.
     * 
     * @param fromIndex
     *            The index of the first value for the sublist
     * @param toIndex
     *            The index after the last value for the sublist
     * 
     * @return A list that is a view of portion of this list between the specified {@code fromIndex}, inclusive, and
     *         {@code toIndex}, exclusive.
     */
    XShortList subList(final int fromIndex, final int toIndex);
}
