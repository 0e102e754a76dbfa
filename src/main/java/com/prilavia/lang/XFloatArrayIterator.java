package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * An simple minimal iterator for float collections
 *
 */
public class XFloatArrayIterator implements XFloatIterator {

    private final float[] array;
    private final int offset;
    private final int length;
    /**
     * Counts the elements already returned, relative to offset, and stays within 0..length.
     */
    private int current = 0;

    /**
     * Constructor over the entirety of the specified array
     *
     * @param array
     *            The array to iterate over
     */
    public XFloatArrayIterator(float[] array) {
        this.array = array;
        this.offset = 0;
        this.length = array==null ? 0 : array.length;
    }

    /**
     * Constructor over specified subset of an array
     *
     * @param array
     *            The array to iterate over
     * @param offset
     *            The offset to start at
     * @param length
     *            The number of elements to iterate
     */
    public XFloatArrayIterator(float[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
        // A null array is accepted only with length 0 and offset 0. For a non-null array, an empty
        // one fails the offset check below even when length is 0, because offset must be below
        // array.length.
        if (length < 0 || (array == null && length > 0) || (array != null && length > array.length))
            throw new IllegalArgumentException("length cannot be less than 0");
        if (offset < 0 || (array == null && offset > 0) || (array != null && (offset > array.length || (offset == array.length && length > 0))))
            throw new IndexOutOfBoundsException("length cannot be less than 0");
    }

    /**
     * @return the array
     */
    public final float[] array() {
        return array;
    }

    /**
     * @return the offset
     */
    public final int offset() {
        return offset;
    }

    /**
     * @return the length
     */
    public final int length() {
        return length;
    }

    @Override
    public final boolean hasNext() {
        return current < length;
    }

    @Override
    public final float next() {
        if (current < length)
            return array[offset + current++];
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }

    @Override
    public final XFloatIterator toFirst() {
        // Only the position is reset. Array, offset and length stay fixed, so the same elements
        // come back again.
        this.current = 0;
        return this;
    }
}
