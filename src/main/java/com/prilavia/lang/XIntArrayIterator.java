package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * Provides an implementation of XIntIterator that iterates over the specified array.
 */
public class XIntArrayIterator implements XIntIterator {
    private final int[] array;
    private final int offset;
    private final int length;
    /**
     * Position relative to offset. It runs from 0 up to length.
     */
    private int current = 0;

    /**
     * Creates a new instance with the specified array.
     * 
     * @param array
     *            The array to iterate over.
     */
    public XIntArrayIterator(final int[] array) {
        this.array = array;
        this.offset = 0;
        // A null array gives an empty iterator, so hasNext() is false from the start.
        this.length = (array == null ? 0 : array.length);
    }

    /**
     * Creates a new instance with the specified array.
     * 
     * @param array
     *            The array to iterate over.
     * @param offset
     *            The offset in the array where collection begins
     * @param length
     *            The number of values in the array to include in collection
     */
    public XIntArrayIterator(final int[] array, final int offset, final int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
        // Length is checked against the whole array length only. The offset is checked on its own
        // below.
        if (length < 0 || (array == null && length > 0) || (array != null && length > array.length)) {
            throw new IllegalArgumentException("length cannot be less than 0");
        }
        if (offset < 0 || (array == null && offset > 0) || (array != null && (offset > array.length || (offset == array.length && length > 0)))) {
            throw new IndexOutOfBoundsException("length cannot be less than 0");
        }
    }

    /**
     * @return The array.
     */
    public final int[] array() {
        return this.array;
    }

    /**
     * @return The offset of the array.
     */
    public final int offset() {
        return this.offset;
    }

    /**
     * @return The length of the array.
     */
    public final int length() {
        return this.length;
    }

    /* (non-Javadoc)
     * @see com.prilavia.lang.XIntIterator#hasNext()
     */
    @Override
    public final boolean hasNext() {
        // current never passes length, because next() only increments it while it is below length.
        return this.current < this.length;
    }

    /* (non-Javadoc)
     * @see com.prilavia.lang.XIntIterator#next()
     */
    @Override
    public final int next() {
        if (this.current < this.length) {
            // Reads at offset plus current, then advances current. For example, with offset 2 and
            // current 1 this reads array[3] and leaves current at 2.
            return this.array[this.offset + (this.current++)];
        }
        else {
            throw new NoSuchElementException();
        }
    }

    /* (non-Javadoc)
     * @see com.prilavia.lang.XIntIterator#remove()
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }

    /* (non-Javadoc)
     * @see com.prilavia.lang.XIntIterator#toFirst()
     */
    @Override
    public final XIntIterator toFirst() {
        // Rewinds to the first value of the window so this instance can be iterated again. Offset
        // and length stay unchanged.
        this.current = 0;
        return this;
    }
}
