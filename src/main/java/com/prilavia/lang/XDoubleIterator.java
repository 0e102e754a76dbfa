package com.prilavia.lang;

/**
 * A lighter-weight, double specialized version of {@link java.util.Iterator}.
 */
public interface XDoubleIterator 
{
	/**
	 * Whether there are more elements in this iterator.
	 * 
	 * @return True if there is one or more elements remaining, false otherwise.
	 */
	public boolean hasNext();

	/**
	 * Get the next value in the iterator. 
	 * 
	 * @throws NoSuchElementException if {@link #hasNext()} is false.
	 */
	public double next();

	/**
	 * Remove the most recently fetched element from this iterator.
	 * 
	 * @throws UnsupportedOperationException if iteration operations are not supported. 
	 * @throws IllegalStateException if a call has not been made to next since a call to toFirst or since a prior element was last removed. 
	 */
	public void remove();

	/**
	 * Reset iteration to before the first element.
	 * 
	 * @return This iterator positioned to before the first element.
	 */
	public XDoubleIterator toFirst();
}
