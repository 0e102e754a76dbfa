package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * Iterator, which can be used to iterate over a binary sequence of short values
 */
public final class XShortSequence implements XShortIterator {
    private final static byte FLG_INITIALIZED = 1;
    private final static byte FLG_OWNED = 2;

    private byte _flags;
    private long _addr;
    private int _offset;
    private int _nelem;
    private int _index;

    private XShortSequence() {

    }

    /**
     * Creates an empty sequence.
     * 
     * @return A newly created sequence.
     */
    public static final XShortSequence create() {
        return new XShortSequence();
    }

    private final XShortSequence setInitialized(boolean val) {
        if (val) {
            _flags |= FLG_INITIALIZED;
        }
        else {
            _flags &= ~FLG_INITIALIZED;
        }
        return this;
    }

    /**
     * Gets whether or not the sequence is initialized.
     * 
     * @return True if the sequence is initialized, false otherwise.
     */
    public final boolean isInitialized() {
        return (_flags & FLG_INITIALIZED) != 0;
    }

    private final XShortSequence setOwned(boolean val) {
        if (val) {
            _flags |= FLG_OWNED;
        }
        else {
            _flags &= ~FLG_OWNED;
        }
        return this;
    }

    /**
     * Gets whether or not the sequence is owned by this sequence, i.e., whether or not the sequence's data is dynamically
     * allocated and managed by this sequence.
     * 
     * @return True if the sequence is owned by this sequence, false otherwise
     */
    public final boolean isOwned() {
        return (_flags & FLG_OWNED) != 0;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public XShortIterator toFirst() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        this._index = 0;
        return this;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final boolean hasNext() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        return this._index < this._nelem;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final short next() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        if (this._index == this._nelem)
            throw new NoSuchElementException("no more elements");

        // Elements are 2 bytes each, so element i is read at offset + i*2; for example, index 3
        // with offset 8 reads byte 14.
        return IOBuffer.getShort(this._addr, this._offset + this._index++ * 2);
    }

    /**
     * This method is not supported by the sequence.
     * 
     * @exception UnsupportedOperationException
     *                If an attempt is made to call this method
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps the sequence over the given address and offset.
     * 
     * @param addr
     *            The address of the data
     * @param offset
     *            The offset to the data
     * @param len
     *            The number of bytes to wrap
     * 
     * @return This sequence
     */
    public final XShortSequence wrap(final long addr, final int offset, final int len) {
        reset();
        this._addr = addr;
        this._offset = offset;
        // The byte length is halved and rounded down, so an odd trailing byte is never read; for
        // example, 7 bytes gives 3 elements.
        this._nelem = len / 2;
        this._index = 0;
        // A wrapped sequence does not own the memory, so reset leaves the memory alone.
        setInitialized(true).setOwned(false);
        return this;
    }

    /**
     * Wraps the sequence over the given buffer, and offset.
     * 
     * @param buffer
     *            The buffer containing the data.
     * @param offset
     *            The offset from which the data starts in the buffer.
     * @param len
     *            The number of bytes to wrap.
     * 
     * @return This sequence.
     */
    public final XShortSequence wrap(final IOBuffer buffer, final int offset, final int len) {
        return wrap(buffer.getNativeAddress(), offset, len);
    }

    /**
     * Sets the sequence from the given address and offset.
     * 
     * @param addr
     *            The address of the sequence data to copy in to the sequence
     * @param offset
     *            The offset to the sequence data to copy in to the sequence
     * @param len
     *            The number of bytes to set from
     * 
     * @return This sequence
     */
    public final XShortSequence setFrom(final long addr, final int offset, final int len) {
        reset();
        // Copies len bytes into a newly allocated block that this sequence owns. reset() frees it
        // using the size nelem*2, which is smaller than len when len is odd.
        IOBuffer.copy(addr, offset, this._addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
        this._nelem = len / 2;
        this._offset = 0;
        this._index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }

    /**
     * Sets the sequence using the given buffer and offset.
     * 
     * @param buffer
     *            The buffer containing the sequence data
     * @param offset
     *            The offset to the sequence data
     * @param len
     *            The number of bytes to set from
     * 
     * @return This sequence
     */
    public final XShortSequence setFrom(final IOBuffer buffer, final int offset, final int len) {
        reset();
        IOBuffer.copy(buffer.getNativeAddress(), offset, this._addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
        this._nelem = len / 2;
        this._offset = 0;
        this._index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }

    /**
     * Sets the sequence from another sequence
     * 
     * @param sequence
     *            The sequence to initialize from
     * 
     * @return This sequence
     */
    public final XShortSequence setFrom(final XShortSequence sequence) {
        reset();
        if (sequence.isInitialized()) {
            final int serializedLength = sequence.serializedLength();
            // Copies only the source's current elements and not its read position; the new
            // sequence starts at index 0.
            IOBuffer.copy(sequence._addr, sequence._offset, this._addr = IOBuffer.allocateMemoryBlock(serializedLength, false), 0,
                    serializedLength);
            this._nelem = sequence.numElements();
            this._offset = 0;
            this._index = 0;
            setInitialized(true).setOwned(true);
        }
        return this;
    }

    /**
     * Set the sequence from a similar XShortIterator
     * 
     * @param iterator
     *            Iterator of the same type.
     * 
     * @return This sequence
     */
    public final XShortSequence setFrom(final XShortIterator iterator) {
        reset();
        // The reset has already happened, so this sequence is left uninitialized when an
        // IllegalArgumentException is thrown.
        if (iterator instanceof XShortSequence) {
            return setFrom((XShortSequence) iterator);
        }
        else {
            throw new IllegalArgumentException("iterator implementations other than XShortSequence are not currently supported");
        }
    }

    /**
     * Number of elements in the sequence
     * 
     * @return Number of elements in the sequence
     */
    public final int numElements() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        return this._nelem;
    }

    /**
     * Serialized length of the sequence (in bytes)
     * 
     * @return the length of the sequence from a serialization perspective
     */
    public final int serializedLength() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        return this._nelem * 2;
    }

    /**
     * Retrieve the sequence to an array
     * 
     * @param val
     *            The array to get the sequence data into
     * @param offset
     *            The offset in the array to retrieve the sequence data into
     */
    public final int getTo(short[] val, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        // Copies nelem short elements, while the return value is the number of bytes, nelem*2.
        IOBuffer.getTo(this._addr, this._offset, val, offset, this._nelem);
        return serializedLength();
    }

    /**
     * Retrieve the sequence to an array
     * 
     * @param val
     *            The array to get the sequence data into
     * @param offset
     *            The offset in the array to retrieve the sequence data into
     */
    public final int getTo(final byte[] val, final int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        final int serializedLength = serializedLength();
        IOBuffer.getTo(this._addr, this._offset, val, offset, serializedLength);
        return serializedLength;
    }

    /**
     * Retrieve the sequence to an address
     * 
     * @param addr
     *            The address to get the sequence data into
     * @param offset
     *            The offset at the address to retrieve the sequence data into
     */
    public final int getTo(final long addr, final int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        final int serializedLength = serializedLength();
        IOBuffer.copy(this._addr, this._offset, addr, offset, serializedLength);
        return serializedLength;
    }

    /**
     * Retrieve the sequence to an IOBuffer
     * 
     * @param val
     *            The IOBuffer to get the sequence data into
     * @param offset
     *            The offset in the buffer to retrieve the sequence data into
     */
    public final int getTo(IOBuffer val, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        final int serializedLength = serializedLength();
        val.putFrom(offset, this._addr, this._offset, serializedLength);
        return serializedLength;
    }

    /**
     * Returns an iterator at the start of the sequence.
     * 
     * @return An iterator at the start of the sequence
     */
    public final XShortIterator iterator() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");

        return toFirst();
    }

    /**
     * Resets the sequence, freeing up any dynamically allocated memory held by the sequence if it is an 'owner' of it.
     */
    public final XShortSequence reset() {
        // Frees only memory this sequence allocated in setFrom. Wrapped memory and an
        // uninitialized sequence are left alone, so calling this twice frees nothing twice.
        if (isInitialized()) {
            if (isOwned() && this._addr != 0) {
                IOBuffer.freeMemoryBlock(this._addr, serializedLength());
            }
            setInitialized(false);
        }
        return this;
    }
}
