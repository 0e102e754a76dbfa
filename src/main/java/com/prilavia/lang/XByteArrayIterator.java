package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * An iterator that iterates over an array of type byte
 */
public class XByteArrayIterator implements XByteIterator
{
    /**
     * Fields are fixed at construction; only the cursor changes, so toFirst can replay the same
     * range.
     */
    private final byte [] array;
    private final int offset;
    private final int length;
    private int current = 0;

    /**
     * Constructor
     * 
     * @param array
     *            The array to iterate over
     */
    public XByteArrayIterator(final byte [] array) {
        this.array = array;
        this.offset = 0;
        // A null array is treated as empty, so hasNext is false from the start.
        this.length = (array == null) ? 0 : array.length;
    }

    /**
     * Constructor
     * 
     * @param array
     *            The array to iterate over
     * 
     * @param offset
     *            The offset within the array at which to start iterating
     * 
     * @param length
     *            The number of elements that can be iterated
     */
    public XByteArrayIterator(final byte [] array, int offset, final int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;

        // A null array is accepted only with length 0 and offset 0.
        if (length < 0 || (array == null && length > 0) || (array != null && length > array.length))
            throw new IllegalArgumentException("length cannot be less than 0");
        if (offset < 0 || (array == null && offset > 0) || (array != null && (offset > array.length || (offset == array.length && length > 0))))
            throw new IndexOutOfBoundsException("length cannot be less than 0");
    }

    /**
     * @return The array being iterated over
     */
    final public byte [] array() {
        return this.array;
    }

    /**
     * @return The offset being used
     */
    final public int offset() {
        return this.offset;
    }

    /**
     * @return The number of elements iterated over
     */
    final public int length() {
        return this.length;
    }

    @Override
    final public boolean hasNext() {
        return current < length;
    }

    @Override
    final public byte next() {
        if (current < length)
            return array[offset + current++];
        else
            throw new NoSuchElementException();
    }

    @Override
    final public void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }

    @Override
    final public XByteIterator toFirst() {
        // Rewinding makes the iterator reusable over the same range.
        this.current = 0;
        return this;
    }
}
