package com.prilavia.lang;

/**
 * 
 * <p>Title: XFloatIterator</p>
 *
 * <p>Description: A float Iterator interface for iterating over
 * elements of an {@link XFloatCollection}<br>
 */
public interface XFloatIterator {
  
	/**
	 * Resets the iterator back to the first element in the collection
	 * @see XIteratorModifications
	 * @return this iterator instance
	 */
	public XFloatIterator toFirst();
	
    /**
     * Returns true if the iteration has more elements.
     * (In other words, returns true if next() would return an element
     * rather than throwing an exception.)
     *
     * @return true if the iterator has more elements.
     */
    boolean hasNext();
    
    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration.
     * @exception NoSuchElementException iteration has no more elements.
     */
    float next();

    /**
     * Removes from the underlying collection the last element returned by the
     * iterator (optional operation).  This method can be called only once per
     * call to <tt>next</tt>.  The behavior of an iterator is unspecified if
     * the underlying collection is modified while the iteration is in
     * progress in any way other than by calling this method.
     * 
     * @see XIteratorModifications
     *
     * @exception UnsupportedOperationException if the <tt>remove</tt>
     *		  operation is not supported by this Iterator.
     *
     * @throws IllegalStateException if the <tt>next</tt> method has not
     *                yet been called, or the <tt>remove</tt> method has already
     *                been called after the last call to the <tt>next</tt>
     *                method.
     */
    void remove();
}
