package com.prilavia.lang;

/**
 * Type safe iterator interface for int values. Unlike regular iterators, those returned by this API can be reset for reuse.
 */
public interface XIntListIterator extends XIntIterator {

    /**
     * {@inheritDoc}
     * 
     */
    boolean hasNext();

    /**
     * {@inheritDoc}
     * 
     */
    int next();

    /**
     * Returns true if this list iterator has more elements when traversing the list in the reverse direction. (In other words,
     * returns true if previous() would return an element rather than throwing an exception.)
     * 
     * @return true if the list iterator has more elements when traversing the list in the reverse direction
     */
    boolean hasPrevious();

    /**
     * Returns the previous element in the list. This method may be called repeatedly to iterate through the list backwards, or
     * intermixed with calls to next to go back and forth. (Note that alternating calls to next and previous will return the same
     * element repeatedly.)
     * 
     * @return the previous element in the list
     * 
     * @throws NoSuchElementException
     *             if the iteration has no previous element
     */
    int previous();

    /**
     * Returns the index of the element that would be returned by a subsequent call to next. (Returns list size if the list
     * iterator is at the end of the list.)
     * 
     * @return the index of the element that would be returned by a subsequent call to next, or list size if list iterator is at
     *         end of list
     */
    int nextIndex();

    /**
     * Returns the index of the element that would be returned by a subsequent call to previous. (Returns -1 if the list iterator
     * is at the beginning of the list.)
     * 
     * @return the index of the element that would be returned by a subsequent call to previous, or -1 if list iterator is at
     *         beginning of list
     */
    int previousIndex();

    /**
     * {@inheritDoc}
     * 
     */
    void remove();

    /**
     * Replaces the last element returned by next or previous with the specified element (optional operation). This call can be
     * made only if neither remove nor add have been called after the last call to next or previous.
     * 
     * @param value
     *            The value to replace the last-returned element.
     */
    void set(final int value);

    /**
     * Inserts the specified value into the list (optional operation). The value is inserted immediately before the value that
     * would be returned by next, if any, and after the value that would be returned by previous, if any. (If the list contains no
     * values, the new value becomes the sole value on the list.) The new value is inserted before the implicit cursor: a
     * subsequent call to next would be unaffected, and a subsequent call to previous would return the new value. (This call
     * increases by one the value that would be returned by a call to nextIndex or previousIndex.)
     * 
     * @param value
     *            The value to be added before the value that would be returned by next, if any, and after the value that would be
     *            returned by previous, if any.
     */
    void add(final int value);
}
