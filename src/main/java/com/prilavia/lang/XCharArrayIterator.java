package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * XCharIterator implementation that iterates over a char array. 
 */
public class XCharArrayIterator implements XCharIterator {

	private final char[] array;	
	private final int offset;
	private final int length;
	/**
	 * Counts elements already returned, relative to offset, so it stays between 0 and length.
	 */
	private int current = 0; 
	
	/**
	 * Constructs an iterator that iterates over every element in the specified array.
	 * 
	 * @param array The underlying array to iterate over
	 *
	 * @see #XCharArrayIterator(char[], int, int)
	 */			
	public XCharArrayIterator(final char[] array) {		
		this.array = array;
		this.offset = 0;
		// A null array gives an empty iterator: hasNext() is false at once and next() throws
		// NoSuchElementException.
		this.length = array == null ? 0 : array.length;
	}
	/**
	 * Constructs an iterator that iterates over the contents or a sub-list of the specified foreign array specified by the
	 * <tt>offset</tt> and <tt>length</tt> parameters.
	 * 
	 * @param array  	The underlying array to iterate over
	 * @param offset    The starting index of the array to begin iterating over
	 * @param length    The number of elements to iterate over beyond the specified offset
	 *
	 * @throws IllegalArgumentException	Thrown in array is null and length is non-zero or length greater than array size
	 * @throws IndexOutOfBoundsException Throw if offset less than zero or offset greater than array size, or equal to it with a non-zero length
	 */		
	public XCharArrayIterator(final char[] array, final int offset, final int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
		
		// A null array is accepted only with length 0.
		if (length < 0 || (array == null && length > 0) || (array != null && length > array.length)) {
			throw new IllegalArgumentException("length cannot be less than 0");
		}
		// With a non-null array the offset must index an existing element, unless the range is
		// empty, where it may equal the array length.
		if (offset < 0 || (array == null && offset > 0) || (array != null && (offset > array.length || (offset == array.length && length > 0)))) {
			throw new IndexOutOfBoundsException("length cannot be less than 0");
		}		
	}
	
	/**
	 * Returns the iterator's underlying array
	 * 
	 * @return The array
	 */	

	public final char[] array() {
		return array;
	}
	
	/**
	 * Returns the offset into the array from which this iterator will begin iterating.
	 * 
	 * @return The offset
	 */	
	public final int offset() {
		return offset;
	}
	
	/**
	 * Returns the number of elements in the array this iterator will iterate over, starting from the offset returned by offset().
	 * 
	 * @return The number of elements to iterate over
	 */
	public final int length() {
		return length;
	}	
	/**
	 * @see com.prilavia.lang.XCharIterator#hasNext()
	 */
	@Override
	public final boolean hasNext() {
		return current < length;
	}
	
	/**
	 * @see com.prilavia.lang.XCharIterator#next()
	 */
	@Override
	public final char next() {
		if (current < length) {
			// The read is relative to offset. For example, offset 2 and length 3 return array[2],
			// array[3] and array[4].
			return array[offset + current++];
		}
		
		throw new NoSuchElementException();
	}	
	/**
	 * @see com.prilavia.lang.XCharIterator#remove()
	 */
	@Override
	public final void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}

	/**
	 * @see com.prilavia.lang.XCharIterator#toFirst()
	 */
	@Override
	public final XCharIterator toFirst() {		
		// Rewinds to the first element at offset without allocating, so one instance can be walked
		// again.
		current = 0;
		return this;
	}
}
