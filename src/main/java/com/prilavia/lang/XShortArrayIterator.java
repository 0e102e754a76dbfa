package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * Iterator implementation over primitive shorts
 */
public class XShortArrayIterator implements XShortIterator {
    private final short[] array;
    private final int offset;
    private final int length;
    private int current = 0;

    /**
     * Constructs an iterator over an array of primitives shorts
     * 
     * @param array
     */
    public XShortArrayIterator(short[] array) {
        this.array = array;
        this.offset = 0;
        // A null array is treated as empty, so hasNext is false at once.
        this.length = array == null ? 0 : array.length;
    }

    /**
     * Constructs an iterator over an array of primitives shorts
     * 
     * @param array
     * @param offset
     * @param length
     */
    public XShortArrayIterator(short[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
        // With a null array only a length of 0 is accepted.
        if (length < 0 || (array == null ? length > 0 : length > array.length))
            throw new IllegalArgumentException("length cannot be less than 0");
        // The offset must index into the array, except that an empty range may start at its end.
        if (offset < 0 || (array == null ? offset > 0 : offset > array.length || (offset == array.length && length > 0)))
            throw new IndexOutOfBoundsException("length cannot be less than 0");
    }

    /**
     * @return the array
     */
    public final short[] array() {
        return this.array;
    }

    /**
     * @return the offset
     */
    public final int offset() {
        return this.offset;
    }

    /**
     * @return the length
     */
    public final int length() {
        return this.length;
    }

    @Override
    public final boolean hasNext() {
        // The cursor is relative to offset and runs from 0 to length.
        return this.current < this.length;
    }

    @Override
    public final short next() {
        // Reads offset + cursor, so with offset 2 and length 3 the elements at 2, 3 and 4 are
        // returned.
        if (this.current < this.length)
            return this.array[offset + this.current++];
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.prilavia.lang.XShortIterator#toFirst()
     */
    @Override
    public final XShortIterator toFirst() {
        // Rewinding lets the same iterator be reused without allocating a new one.
        this.current = 0;
        return this;
    }
}
