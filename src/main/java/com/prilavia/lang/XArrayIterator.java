/*
 * Iterates over length elements of an array, starting at offset, without copying the array.
 * toFirst rewinds so the same iterator can be reused, and remove is unsupported. The protected
 * next(boolean) lets subclasses read the current element without advancing.
 */
package com.prilavia.lang;

import java.util.NoSuchElementException;

public class XArrayIterator<T> implements XIterator<T> {
    private final T[] array;
    private final int offset;
    private final int length;
    /**
     * Counts the elements already returned, relative to offset; the array index read is offset +
     * current.
     */
    private int current = 0;

    /**
     * A null array gives length 0, so hasNext is false from the start.
     */
    public XArrayIterator(T[] array) {
        this.array = array;
        this.offset = 0;
        this.length = array == null ? 0 : array.length;
    }

    public XArrayIterator(T[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;

        if (length < 0 || (array == null && length > 0) || length > array.length) {
            throw new IllegalArgumentException("length cannot be less than 0");
        }
        // offset must be below array.length, except that it may equal array.length when
        // length is 0.
        if (offset < 0 || (array == null && offset > 0) || offset > array.length
                || (length > 0 && offset == array.length)) {
            throw new IndexOutOfBoundsException("length cannot be less than 0");
        }
    }

    /**
     * With advance false the element is returned but current is unchanged, so repeated calls
     * return the same element.
     */
    protected final T next(boolean advance) {
        if (hasNext()) {
            final T val = this.array[this.offset + this.current];
            if (advance) {
                this.current++;
            }
            return val;
        }
        throw new NoSuchElementException();
    }

    public final T[] array() {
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
    public final T next() {
        return next(true);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }

    @Override
    public final XArrayIterator<T> toFirst() {
        current = 0;
        return this;
    }
}
