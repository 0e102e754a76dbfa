package com.prilavia.lang;

/**
 * Class XByteListIterator is an iterator over list data. 
 * It provides a similar api to the Java collection
 * api but is implemented without object auto-boxing.
 * 
 */
public interface XByteListIterator extends XByteIterator {
    /**
     * Returns <code>true</code> if more elements exist in the
     * forwards direction.
     *
     * @return <code>true</code> if the iterator has more elements when
     * 	       traversing the list in the forward direction 
     */
    @Override
    boolean hasNext();

    /**
     * Returns the next value in the list
     * @return the next value in the list
     * @throws NoSuchElementException thrown when <code>hasNext()</code> returns false
     */
    @Override
    byte next();

    /**
     * Returns <code>true</code> if more elements exist in the
     * reverse direction.
     *
     * @return <code>true</code> if the iterator has more elements when
     * 		   traversing the list in the reverse direction
     */
    boolean hasPrevious();

    /**
     * Returns the previous value in the list
     * @return the previous value in the list
     * @throws NoSuchElementException thrown when <code>hasPrevious()</code> returns false
     */
	byte previous();

	/**
	 * Return the index of the next value to be returned by <code>next</code>.
	 */
	int nextIndex();
	
	/**
	 * Return the index of the next value to be returned by <code>previous</code>.
	 */
	int previousIndex();
	
    /**
     * Removes the value from the list that was last returned by the
     * last invocation of <code>next()</code> or <code>previous()</code>. 
     * Optional operation.
     */    
	@Override
	void remove();
	
	/**
	 * Set the value of the last item that was returned by
	 * <code>next</code> or <code>previous</code>. Optional operation.
	 * @param val value to set.
	 */
	void set(byte val);
	
	/**
	 * Insert the value at the current iterator position.
	 * @param val the value to insert
	 */
	void add(byte val);
}
