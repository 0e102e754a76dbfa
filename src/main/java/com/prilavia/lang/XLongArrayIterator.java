/*
 * Iterates a window of a long array, length elements starting at offset, as a rewindable primitive
 * iterator. The constructors fix the window; next and hasNext advance and test the position
 * current against length, and toFirst resets it so the same object can be reused.
 */
package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * Implements an XLongIterator for long[]
 */
public class XLongArrayIterator implements XLongIterator {
	/**
	 * Constructor
	 * 
	 * @param array
	 */
	public XLongArrayIterator(final long[] array) {
		this.array = array;
		this.offset = 0;
		// A null array counts as empty, so hasNext is false at once.
		this.length = (array == null) ? 0 : array.length;
	}
	
	/**
	 * Constructor
	 * 
	 * @param array
	 * @param offset
	 * @param length
	 */
	public XLongArrayIterator(final long[] array, final int offset, final int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
		// For example, a 3-element array with length 4 is rejected, as is any positive length with
		// a null array.
		if (length < 0 || (array == null && length > 0) || (array != null && length > array.length)) {
			throw new IllegalArgumentException("length cannot be less than 0");
		}
		// Offset may equal array.length only when length is 0.
		if (offset < 0 || (array == null && offset > 0) || (array != null && (offset > array.length || (offset == array.length && length > 0)))) {
			throw new IndexOutOfBoundsException("length cannot be less than 0");
		}
	}
	
	/**
	 * Returns the iterated array
	 * 
	 * @return array
	 */
	public final long [] array() {
		return array;
	}
	
	/**
	 * Offset
	 * 
	 * @return offset
	 */
	public final int offset() {
		return offset;
	}
	
	/**
	 * Length
	 * 
	 * @return length
	 */
	public final int length() {
		return length;
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public final boolean hasNext() {
		return current < length;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public final long next() {
		if (current < length) {
			// With offset 2, the first call reads array[2] and leaves current at 1.
			return array[offset + current++];
		}
		throw new NoSuchElementException();
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public final void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}

	/**
	 * @see com.prilavia.lang.XLongIterator#toFirst()
	 */
	@Override
	public final XLongIterator toFirst() {
		current = 0;
		return this;
	}
	
	private final long [] array;
	private final int offset;
	private final int length;
	private int current = 0;
}
