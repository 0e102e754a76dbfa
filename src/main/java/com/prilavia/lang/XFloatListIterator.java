package com.prilavia.lang;

/**                                                                                        
 * A list iterator
 */
public interface XFloatListIterator extends XFloatIterator {

    /**
     * Returns <tt>true</tt> if this list iterator has more elements when
     * traversing the list in the forward direction.
     */
    boolean hasNext();

    /**
     * Returns the next element in the list 
     */
    float next();

    /**
     * Returns <tt>true</tt> if this list iterator has more elements when
     * traversing the list in the reverse direction.
     */
    boolean hasPrevious();

    /**
     * Returns the previous element in the list 
     */
    float previous();

    /**
     * Returns the index of the element that would be returned by a subsequent
     * call to {@link #next()}.
     */
    int nextIndex();

    /**
     * Returns the index of the element that would be returned by a subsequent
     * call to {@link #previous()}.
     */
    int previousIndex();

    /**
     * Removes from the underlying collection the last element returned by the iterator
     */
    void remove();

    /**
     * Replaces the last element returned by {@link #next() } or {@link #previous()}
     */
    void set(float e);

    /**
     * Inserts the specified element into the list
     */
    void add(float e);
}
