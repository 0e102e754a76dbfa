/*
 * Iterates over a run of long values held in native memory, read eight bytes at a time through
 * IOBuffer. wrap points the sequence at memory it does not own, while setFrom copies the bytes
 * into a block it allocates and owns. Either one first calls reset, which frees a previously owned
 * block, and then marks the sequence initialized. Until that happens, every accessor that checks
 * the flag throws IllegalStateException.
 */
package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * A struct like long sequence.
 * 
 */
public final class XLongSequence implements XLongIterator {

    /** Is the sequence initialized. */
    private static final byte FLG_INITIALIZED = 0x01;

    /** Is the sequence owned by us. */
    private static final byte FLG_OWNED = 0x02;

    /** The flags. */
    private byte _flags;
    
    /** The sequence address. */
    private long _addr;

    /** The offset to the sequence. */
    private int _offset;

    /** The sequence length. */
    private int _nelem;

    /** The current index. */
    private int _index;

    /** Constructs a XLongSequence */
    private XLongSequence() { }

    /**
     * The new instance is uninitialized, so wrap or setFrom must be called before it is read.
     */
    public final static XLongSequence create() { return new XLongSequence(); }

    /**
     * Sets or clears only its own bit and leaves the owned bit alone, returning this so calls can
     * be chained as in wrap.
     */
    private final XLongSequence setInitialized(final boolean val) {
        if (val) _flags = (byte)(_flags | FLG_INITIALIZED);
        else _flags = (byte)(_flags & ~FLG_INITIALIZED);
        return this;
    }

    public final boolean isInitialized() { return (_flags & FLG_INITIALIZED) != 0; }

    private final XLongSequence setOwned(final boolean val) {
        if (val) _flags = (byte)(_flags | FLG_OWNED);
        else _flags = (byte)(_flags & ~FLG_OWNED);
        return this;
    }

    public final boolean isOwned() { return (_flags & FLG_OWNED) != 0; }

    @Override
    public XLongIterator toFirst() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        // Rewinding only resets the index, so the same memory can be walked again without wrapping
        // it anew.
        _index = 0;
        return this;
    }

    @Override
    public final boolean hasNext() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return _index < _nelem;
    }

    @Override
    public final long next() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        if (_index == _nelem) throw new NoSuchElementException("no more elements");
        // Element i sits at byte _offset + i * 8; with offset 16 and index 2 the read is at byte
        // 32, and the post-increment then moves the index to 3.
        return IOBuffer.getLong(_addr, _offset + _index++ * 8);
    }

    @Override
    public final void remove() { throw new UnsupportedOperationException(); }

    /**
     * len is in bytes and only whole longs count: len 20 gives 2 elements and the last 4 bytes are
     * never read. Nothing is copied, so the caller's memory must stay valid while the sequence is
     * used.
     */
    public final XLongSequence wrap(long addr, int offset, int len) {
        reset();
        _addr = addr;
        _offset = offset;
        _nelem = len / 8;
        _index = 0;
        setInitialized(true).setOwned(false);
        return this;
    }

    public final XLongSequence wrap(final IOBuffer buffer, final int offset, final int len) {
        return wrap(buffer.getNativeAddress(), offset, len);
    }

    /**
     * Copies len bytes into a fresh block, so the source may be changed or released afterwards;
     * _offset is 0 because the copy starts at the block's start.
     */
    public final XLongSequence setFrom(final long addr, final int offset, final int len) {
        reset();
        _addr = IOBuffer.allocateMemoryBlock(len, false);
        IOBuffer.copy(addr, offset, _addr, 0, len);
        _nelem = len / 8;
        _offset = 0;
        _index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }

    public final XLongSequence setFrom(final IOBuffer buffer, final int offset, final int len) {
        reset();
        _addr = IOBuffer.allocateMemoryBlock(len, false);
        IOBuffer.copy(buffer.getNativeAddress(), offset, _addr, 0, len);
        _nelem = len / 8;
        _offset = 0;
        _index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }

    public final XLongSequence setFrom(final XLongSequence sequence) {
        reset();
        // An uninitialized source leaves this sequence uninitialized after the reset, without
        // throwing.
        if (sequence.isInitialized()) {
            final int serializedLength = sequence.serializedLength();
            _addr = IOBuffer.allocateMemoryBlock(serializedLength, false);
            // Copies only the source's whole elements, starting at its own offset.
            IOBuffer.copy(sequence._addr, sequence._offset, _addr, 0, serializedLength);
            _nelem = sequence.numElements();
            _offset = 0;
            _index = 0;
            setInitialized(true).setOwned(true);
        }
        return this;
    }

    public final XLongSequence setFrom(final XLongIterator iterator) {
        reset();
        if (iterator instanceof XLongSequence) return setFrom((XLongSequence)iterator);
        else throw new IllegalArgumentException("iterator implementations other than XLongSequence are not currently supported");
    }

    public final int numElements() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return _nelem;
    }

    /**
     * Length in bytes, eight per element, unlike numElements, which counts elements.
     */
    public final int serializedLength() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return _nelem * 8;
    }

    public final int getTo(final long[] val, final int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        // The element count is passed here, while the byte[] and address overloads pass the byte
        // length; the return value is still the byte length.
        IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
        return serializedLength();
    }

    public final int getTo(final byte[] val, final int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        final int serializedLength = serializedLength();
        IOBuffer.getTo(_addr, _offset, val, offset, serializedLength);
        return serializedLength;
    }

    public final int getTo(final long addr, final int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        final int serializedLength = serializedLength();
        IOBuffer.copy(_addr, _offset, addr, offset, serializedLength);
        return serializedLength;
    }

    public final int getTo(final IOBuffer val, final int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        final int serializedLength = serializedLength();
        val.putFrom(offset, _addr, _offset, serializedLength);
        return serializedLength;
    }

    /**
     * Returns this sequence rewound, not a separate iterator, so it shares its position with any
     * other use of the same instance.
     */
    public final XLongIterator iterator() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return toFirst();
    }

    public final XLongSequence reset(){
        if (isInitialized()) { 
            if (isOwned()) {
                // serializedLength is called while the sequence is still initialized, since it
                // throws once the flag is cleared; wrapped memory is never freed here.
                if (_addr != 0L) IOBuffer.freeMemoryBlock(_addr, serializedLength());
            }
            setInitialized(false);
        }
        return this;
    }
}
