/*
 * Walks a window of a boolean array, given by offset and length, and returns unboxed values
 * without copying the array. toFirst rewinds the position so the iterator can be reused, and
 * remove always throws.
 */
package com.prilavia.lang;

import java.util.NoSuchElementException;

public class XBooleanArrayIterator implements XBooleanIterator {
    private final boolean[] array;
    private final int offset;
    private final int length;
    /**
     * Counts the values already returned; the index read is offset + current.
     */
    private int current = 0;

    /**
     * A null array gives length 0, so iteration ends at once.
     */
    public XBooleanArrayIterator(boolean[] array) {
        this.array = array;
        this.offset = 0;
        this.length = array == null ? 0 : array.length;
    }

    public XBooleanArrayIterator(boolean[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;

        if (length < 0 || (array == null && length > 0) || length > array.length) {
            throw new IllegalArgumentException("length cannot be less than 0");
        }
        // An offset equal to array.length is accepted only when length is 0.
        if (offset < 0 || (array == null && offset > 0) || offset > array.length || (offset == array.length && length > 0)) {
            throw new IndexOutOfBoundsException("length cannot be less than 0");
        }
    }

    public final boolean[] array() {
        return array;
    }

    public final int offset() {
        return offset;
    }

    public final int length() {
        return length;
    }

    @Override
    public final boolean hasNext() {
        return current < length;
    }

    @Override
    public final boolean next() {
        // current is incremented after the index is computed, so the first call reads
        // array[offset]. For example, offset 2 and length 3 read indices 2, 3 and 4, and then the
        // next call throws.
        if (current < length) {
            return array[offset + current++];
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }

    @Override
    public final XBooleanIterator toFirst() {
        current = 0;
        return this;
    }

}
