/*
 * Iterates floats stored 4 bytes apiece in a native memory region. The region is either borrowed
 * from the caller through wrap or copied into a block this object allocates through setFrom. Both
 * paths first call reset, which frees the old block only if it is owned, then set address, offset,
 * element count and cursor and mark the sequence initialized. Every read (hasNext, next,
 * numElements, the getTo copies) requires that state and otherwise throws IllegalStateException.
 * There is one cursor, so iterator() and toFirst rewind this same object instead of making a new
 * one.
 */
package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * A sequence of floats backed by a native memory region
 */
public final class XFloatSequence implements XFloatIterator {

    /**
     * Bits in _flags: INITIALIZED means the address fields are valid, and OWNED means reset must
     * free the block.
     */
    private static final byte FLG_INITIALIZED = 0x01;
    private static final byte FLG_OWNED = 0x02;
    private byte _flags;
    private long _addr;
    private int _offset;
    /**
     * Element count, derived as byte length / 4, so trailing bytes are dropped: len 10 gives 2
     * elements.
     */
    private int _nelem;
    /**
     * Cursor shared by every caller of this object, ranging from 0 to _nelem; only next advances
     * it.
     */
    private int _index;

    /**
     * Default ctor
     */
    private XFloatSequence() {}

    /**
     * Creates a new uninitialized sequence
     */
    public static final XFloatSequence create() {
        return new XFloatSequence();
    }

    /**
     * Sets initialized
     */
    private final XFloatSequence setInitialized(boolean val) {
        if (val) {
            _flags |= FLG_INITIALIZED;
        } else {
            _flags &= ~FLG_INITIALIZED;
        }
        return this;
    }

    /**
     * Returns true if this sequence has been 
     * initialized
     */
    public final boolean isInitialized() {
        return (_flags & FLG_INITIALIZED) != 0;
    }

    /**
     * Sets owned
     */
    private final XFloatSequence setOwned(boolean val) {
        if (val) {
            _flags |= FLG_OWNED;
        } else {
            _flags &= ~FLG_OWNED;
        }
        return this;
    }

    /**
     * Returns true if this object owns the data region
     */
    public final boolean isOwned() {
        return (_flags & FLG_OWNED) != 0;
    }

    /**
     * Resets this iterator back to the first element
     */
    public XFloatIterator toFirst() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        _index = 0;
        return this;
    }

    /**
     * Returns true if this iterator has more elements
     */
    public final boolean hasNext() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return _index < _nelem;
    }

    /**
     * Returns the next element.
     */
    public final float next() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        if (_index == _nelem) throw new NoSuchElementException("no more elements");
        // Element i sits at byte _offset + 4*i; with offset 8 and _index 2 this reads byte 16, and
        // the post-increment moves the cursor past it.
        return IOBuffer.getFloat(_addr, _offset + 4 * _index++);
    }

    /**
     * @exception UnsupportedOperationException always
     */
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Borrows the caller's memory without copying, and OWNED is cleared so reset never frees it;
     * the region must stay valid while this sequence reads it.
     */
    public final XFloatSequence wrap(long addr, int offset, int len) {
        reset();
        _addr = addr;
        _offset = offset;
        _nelem = len / 4;
        _index = 0;
        setInitialized(true).setOwned(false);
        return this;
    }
    
    public final XFloatSequence wrap(IOBuffer buffer, int offset, int len) {
        return wrap(buffer.getNativeAddress(), offset, len);
    }

    public final XFloatSequence setFrom(long addr, int offset, int len) {
        reset();
        // Copies into a freshly allocated block, which is why _offset becomes 0: the data now
        // starts at the block's beginning.
        IOBuffer.copy(addr, offset, _addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
        _nelem = len / 4;
        _offset = 0;
        _index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }
    
    public final XFloatSequence setFrom(IOBuffer buffer, int offset, int len) {
        reset();
        IOBuffer.copy(buffer.getNativeAddress(), offset, _addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
        _nelem = len / 4;
        _offset = 0;
        _index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }
    
    /**
     * Copies only serializedLength bytes starting at the source's offset. If the source is
     * uninitialized, this sequence is left uninitialized after the reset.
     */
    public final XFloatSequence setFrom(XFloatSequence sequence) {
        reset();
        if (sequence.isInitialized()) {
            final int len = sequence.serializedLength();
            IOBuffer.copy(sequence._addr, sequence._offset, _addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
            _nelem = sequence.numElements();
            _offset = 0;
            _index = 0;
            setInitialized(true).setOwned(true);
        }
        return this;
    }
    
    /**
     * Any iterator that is not an XFloatSequence throws after the reset, leaving this sequence
     * uninitialized.
     */
    public final XFloatSequence setFrom(XFloatIterator iterator) {
        reset();
        if (iterator instanceof XFloatSequence) {
            return this.setFrom((XFloatSequence) iterator);
        } else {
            // Only XFloatSequence sources are supported
            throw new IllegalArgumentException("iterator implementations other than XFloatSequence are not currently supported");
        }
    }

    public final int numElements() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return _nelem;
    }

    public final int serializedLength() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return _nelem * 4;
    }

    /**
     * Copies _nelem floats into the array but returns the byte count, as the other getTo overloads
     * do: 3 elements return 12.
     */
    public final int getTo(float[] val, int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
        return serializedLength();
    }

    public final int getTo(byte[] val, int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        int len = serializedLength();
        IOBuffer.getTo(_addr, _offset, val, offset, len);
        return len;
    }

    public final int getTo(long addr, int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        int len = serializedLength();
        IOBuffer.copy(_addr, _offset, addr, offset, len);
        return len;
    }

    public final int getTo(IOBuffer val, int offset) {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        int len = serializedLength();
        val.putFrom(offset, _addr, _offset, len);
        return len;
    }

    /**
     * Returns this object rewound rather than a separate iterator, so two callers advancing it
     * move the same cursor.
     */
    public final XFloatIterator iterator() {
        if (!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        return this.toFirst();
    }

    /**
     * Frees an owned block using the current byte length and then clears only INITIALIZED. The
     * stale address and the OWNED bit stay until the next wrap or setFrom overwrites them, and a
     * second reset does nothing because INITIALIZED is already clear.
     */
    public final XFloatSequence reset() {
        if (isInitialized()) {
            if (isOwned() && _addr != 0) {
                IOBuffer.freeMemoryBlock(_addr, this.serializedLength());
            }
            setInitialized(false);
        }
        return this;
    }
}
