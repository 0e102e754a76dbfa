package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * IOBuffer based (native memory) mutable string sequence class. The sequence region holds
 * consecutive strings, each serialized as a 2 byte length attribute followed by its single byte
 * characters. A sequence either wraps existing memory or owns a copy of it.
 * 
 */
public final class XStringSequence implements XStringIterator {

    /** Flag to indicate whether or not the XSequence is initialized */
    private static final byte FLG_INITIALIZED = 1;

    /**
     * Flag to indicate whether or not the XSequence is not just a wrapper but rather owns the
     * region.
     */
    private static final byte FLG_OWNED = 2;

    /** Flags for XSequence */
    private byte _flags;

    /** Sequence native address */
    private long _addr;

    /** Sequence offset */
    private int _offset;

    /** Sequence serialized length */
    private int _len;

    /** Current read index */
    private int _index;

    /**
     * Creates an XSequence used for wrapping existing (memory accessible) elements
     * primarily for iteration
     * 
     * @return The newly created XSequence used primarily for iteration
     */
    public final static XStringSequence create() {
        return new XStringSequence();
    }

    /**
     * Private constructor
     */
    private XStringSequence() {}

    /**
     * Sets the initialized flag
     * 
     * @param val - The initialized flag
     * 
     * @return This sequence (for chaining)
     */
    private final XStringSequence setInitialized(final boolean val) {
        if (val) {
            _flags |= FLG_INITIALIZED;
        } else {
            _flags &= ~FLG_INITIALIZED;
        }
        return this;
    }

    /**
     * Indicates whether or not the array is initialized
     * 
     * @return True if initialized and false otherwise
     */
    public final boolean isInitialized() {
        return (_flags & FLG_INITIALIZED) != 0;
    }

    /**
     * Sets as owned flag
     * 
     * @param val - The owned flag
     * 
     * @return This sequence (for chaining)
     */
    private final XStringSequence setOwned(final boolean val) {
        if (val) {
            _flags |= FLG_OWNED;
        } else {
            _flags &= ~FLG_OWNED;
        }
        return this;
    }

    /**
     * Indicates whether or not the array is owner rather than a wrapper
     * 
     * @return True if owner and false otherwise
     */
    public final boolean isOwned() {
        return (_flags & FLG_OWNED) != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XStringIterator toFirst() {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        _index = 0;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean hasNext() {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        return _index < _len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String next() {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }

        final StringBuilder sb = new StringBuilder();
        final short len = readElementLength();
        final int strSerializedLength = 2 + len;
        for (int i = 0; i < len; i++) {
            // Characters start 2 bytes past the current index, skipping the length attribute. Each
            // byte becomes one char.
            sb.append((char)(IOBuffer.getByte(_addr, _offset + _index + 2 + i) & 0xFF));
        }
        // The index skips the length field plus the characters, for example an element of length 3
        // advances it by 5.
        _index += strSerializedLength;
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the length attribute of the element at the current read index, verifying that the
     * element lies within the sequence region
     * 
     * @return The length of the element at the current read index
     */
    private final short readElementLength() {
        // Fewer than 2 remaining bytes cannot hold a length attribute, so a trailing odd byte is
        // reported as truncation rather than read past the region.
        if (_len - _index < 2) {
            throw new IllegalStateException("truncated element length in sequence");
        }
        final short len = IOBuffer.getShort(_addr, _offset + _index);
        // Negative lengths and lengths reaching beyond _len are rejected, so the index never moves
        // past the end of the region.
        if (len < 0 || len > _len - _index - 2) {
            throw new IllegalStateException("element length " + len + " exceeds sequence length");
        }
        return len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int nextLength(boolean advance) {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        final short len = readElementLength();
        // With advance false, the length is returned without moving, so the same element can still
        // be read afterwards.
        if (advance) {
            final int strSerializedLength = 2 + len;
            _index += strSerializedLength;
        }
        return len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int nextLength() {
        return nextLength(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final short nextInto(final XString to) {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        final short len = readElementLength();
        final int strSerializedLength = 2 + len;
        // The element bytes are copied without their length prefix. The index advances only after
        // the copy returns.
        to.setFrom(_addr, _offset + _index + 2, len);
        _index += strSerializedLength;
        return len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final short nextInto(final long to, final int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        final short len = readElementLength();
        final int strSerializedLength = 2 + len;
        IOBuffer.copy(_addr, _offset + _index + 2, to, offset, len);
        _index += strSerializedLength;
        return len;
    }

    /**
     * Wraps existing native memory for reading
     * 
     * @param addr - The native memory address to wrap
     * @param offset - The offset into the memory
     * @param len - The serialized length of the sequence
     * 
     * @return This sequence (for chaining)
     */
    public final XStringSequence wrap(final long addr,
                                      final int offset,
                                      final int len)
    {
        // Calling reset first frees any region this sequence owned before it switches to borrowed
        // memory. Wrapped memory is never freed here.
        reset();

        _addr = addr;
        _offset = offset;
        _len = len;
        _index = 0;

        setInitialized(true).setOwned(false);
        return this;
    }

    /**
     * Wraps existing memory (in an IOBuffer in this case) for reading
     * 
     * @param buffer - The IOBuffer to wrap
     * @param offset - The offset into the buffer
     * @param len - The serialized length of the sequence
     * 
     * @return This sequence (for chaining)
     */
    public final XStringSequence wrap(final IOBuffer buffer,
                                      final int offset,
                                      final int len)
    {
        return wrap(buffer.getNativeAddress(), offset, len);
    }

    /**
     * Initializes the sequence from a copy of the given native memory region
     * 
     * @param addr - The memory address
     * @param offset - The memory offset
     * @param len - The serialized length of the sequence
     * 
     * @return This sequence (for chaining)
     */
    public final XStringSequence setFrom(final long addr,
                                         final int offset,
                                         final int len)
    {
        reset();

        IOBuffer.copy(
                      addr,
                      offset,
                      _addr = IOBuffer.allocateMemoryBlock(len, false),
                      0,
                      len);
        _len = len;
        _offset = 0;
        _index = 0;

        setInitialized(true).setOwned(true);
        return this;
    }

    /**
     * Initializes the sequence from a copy of the given IOBuffer region
     * 
     * @param buffer - The IOBuffer
     * @param offset - The offset into the buffer
     * @param len - The serialized length of the sequence
     * 
     * @return This sequence (for chaining)
     */
    public final XStringSequence setFrom(final IOBuffer buffer,
                                         final int offset,
                                         final int len)
    {
        reset();

        IOBuffer.copy(
                      buffer.getNativeAddress(),
                      offset,
                      _addr = IOBuffer.allocateMemoryBlock(len, false),
                      0,
                      len);
        _len = len;
        _offset = 0;
        _index = 0;

        setInitialized(true).setOwned(true);
        return this;
    }

    /**
     * Initialized this primitive sequence from the provided sequence
     * 
     * @param sequence - The XStringSequence
     * 
     * @return The XStringSequence being initialized (for chaining)
     */
    public final XStringSequence setFrom(final XStringSequence sequence) {
        // If the source is uninitialized, this sequence stays reset and uninitialized rather than
        // throwing.
        reset();

        if (sequence.isInitialized()) {
            // The source's serialized length is measured before this sequence's fields are
            // rewritten, so copying a sequence into itself after reset() has marked it
            // uninitialized would throw from serializedLength().
            final int serializedLength = sequence.serializedLength();
            IOBuffer.copy(
                          sequence._addr,
                          sequence._offset,
                          _addr = IOBuffer.allocateMemoryBlock(serializedLength, false),
                          0,
                          serializedLength);
            _len = sequence.serializedLength();
            _offset = 0;
            _index = 0;
            setInitialized(true).setOwned(true);
        }

        return this;
    }

    /**
     * Sets the value from an iterator
     * 
     * @param iterator - The iterator to set the value from
     * 
     * @return This sequence itself (to allow chaining)
     */
    public final XStringSequence setFrom(final XStringIterator iterator) {
        // reset runs before the type check, so an unsupported iterator still leaves this sequence
        // cleared.
        reset();
        if (iterator instanceof XStringSequence) {
            return setFrom((XStringSequence)iterator);
        } else {
            throw new IllegalArgumentException(
                                               "iterator implementations other than XStringSequence are not currently supported");
        }
    }

    /**
     * Returns the serialized length of the sequence
     * 
     * @return The serialized length of the sequence
     */
    public final int serializedLength() {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        return _len;
    }

    /**
     * Copies the serialized sequence into a byte array
     * 
     * @param val - The byte array to copy the data into
     * @param offset - The offset into the byte array
     * 
     * @return The serialized length of the sequence
     */
    public final int getTo(final byte[] val, final int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        IOBuffer.getTo(_addr, _offset, val, offset, _len);
        return _len;
    }

    /**
     * Copy the serialized sequence into a block of native memory
     * 
     * @param addr - The destination native memory address
     * @param offset - The offset of the memory
     * 
     * @return The serialized length
     */
    public final int getTo(final long addr, final int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        IOBuffer.copy(_addr, _offset, addr, offset, _len);
        return _len;
    }

    /**
     * Copies the serialized sequence into an IOBuffer
     * 
     * @param val - The IOBuffer to copy the serialized data into
     * @param offset - The offset into the IOBuffer
     * 
     * @return The serialized length of the sequence
     */
    public final int getTo(final IOBuffer val, final int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        val.putFrom(offset, _addr, _offset, _len);
        return _len;
    }

    /**
     * Returns an iterator with which to iterate over the elements in this XStringSequence instance
     * 
     * @return this sequence, positioned at its first element
     */
    public final XStringIterator iterator() {
        if (!isInitialized()) {
            throw new IllegalStateException(
                                            "sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        return toFirst();
    }

    /**
     * Resets the primitive sequence, freeing the region if it is owned
     * 
     * @return The sequence being reset (for chaining)
     */
    public final XStringSequence reset() {
        if (isInitialized()) {
            // Only owned memory is freed, using the length it was allocated with. Wrapped memory
            // stays with its owner.
            if (isOwned() && (_addr != 0)) {
                IOBuffer.freeMemoryBlock(_addr, serializedLength());
            }
            // The address and length are left as they were, but every accessor checks the flag, so
            // stale values are never read.
            setInitialized(false);
        }
        return this;
    }

}
