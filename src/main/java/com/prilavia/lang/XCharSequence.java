package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * An {@link XIterator} capable of encoding an existing array of 
 * 16-bit char values into the serializable format. 
 */
public final class XCharSequence implements XCharIterator {
    private static final byte FLG_INITIALIZED = 1;
    private static final byte FLG_OWNED = 1 << 1;
    /**
     * Holds the FLG_INITIALIZED and FLG_OWNED bits. The other fields mean nothing unless
     * FLG_INITIALIZED is set.
     */
    private byte _flags;
    /**
     * Start of native memory. The values begin at _addr + _offset, two bytes per char.
     */
    private long _addr;
    private int _offset;
    private int _nelem;
    private int _index;
    
    /*
     * Private; use create() instead.
     */
    private XCharSequence() {
        super();
    }

    /**
     * Creates a new instance of this class.
     * 
     * @return a new instance of this class.
     */
    public final static XCharSequence create() {
        return new XCharSequence();
    }
    
    private final XCharSequence setInitialized(boolean val) {
        if (val) _flags |= FLG_INITIALIZED;
        else _flags &= ~FLG_INITIALIZED;
        return this;
    }
    
    /**
     * Returns <code>true</code> if this object has been initialized.
     * 
     * @return <code>true</code> if this object has been initialized.
     * @see #wrap(long, int, int)
     * @see #setFrom(long, int, int)
     */
    public final boolean isInitialized() {
        return (_flags & FLG_INITIALIZED) != 0;
    }
    
    private final XCharSequence setOwned(boolean val) {
        if (val) _flags |= FLG_OWNED;
        else _flags &= ~FLG_OWNED;
        return this;
    }
    
    /**
     * Returns <code>true</code> if this object owns its underlying buffer.
     * 
     * @return <code>true</code> if this object owns its underlying buffer.
     */
    public final boolean isOwned() {
        return (_flags & FLG_OWNED) != 0;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XIterator#toFirst()
     */
    public XCharIterator toFirst() {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        _index = 0;
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XIterator#hasNext()
     */
    public final boolean hasNext() {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        return _index < _nelem; 
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XIterator#next()
     */
    public final char next() {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        if (_index == _nelem) throw new NoSuchElementException("no more elements");
        // Each char takes two bytes, so element 3 is read at _offset + 6.
        return IOBuffer.getChar(_addr, _offset + (_index++ * 2));
    }
    
    /**
     * Unsupported.
     */
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes this sequence from a native memory buffer.
     * <p>
     * Note, the sequence does NOT own the underlying buffer.
     * 
     * @param addr a native memory address.
     * @param offset an offset for the address.
     * @param len length of the serialized sequence
     * @return this object for chaining.
     */
    public final XCharSequence wrap(long addr, int offset, int len) {
    	// Releases any block this sequence owns before it points at memory it does not own.
    	reset();
        _addr = addr;
        _offset = offset;
        // An odd byte is dropped: len 7 gives 3 elements and a serialized length of 6.
        _nelem = len / 2;
        _index = 0;
        // Not owned, so reset() never frees the wrapped memory. The caller keeps that memory valid
        // while the sequence is in use.
        setInitialized(true).setOwned(false);
        return this;
    }
    
    /**
     * Initializes this sequence from a native buffer.
     * <p>
     * Note, the sequence does NOT own the underlying buffer.
     * 
     * @param buffer the buffer to wrap.
     * @param offset an offset into the buffer.
     * @param len length of the serialized sequence.
     * @return this object for chaining.
     */
    public final XCharSequence wrap(IOBuffer buffer, int offset, int len) {
        return wrap(buffer.getNativeAddress(), offset, len);
    }
    
    /**
     * Initializes this sequence from a native memory buffer - copying
     * the buffer into this object.
     * 
     * @param addr a native memory address.
     * @param offset an offset for the address.
     * @param len length of the serialized sequence
     * @return this object for chaining.
     */
    public final XCharSequence setFrom(long addr, int offset, int len) {
    	reset();
        // Copies into a newly allocated block that this sequence owns and reset() frees; the
        // offset into that block is therefore 0.
        IOBuffer.copy(addr, offset, _addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
        _nelem = len / 2;
        _offset = 0;
        _index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }
    
    /**
     * Initializes this sequence from a native buffer - copying
     * the buffer into this object.
     * 
     * @param buffer the buffer to copy from.
     * @param offset an offset into the buffer.
     * @param len length of the serialized sequence.
     * @return this object for chaining.
     */
    public final XCharSequence setFrom(IOBuffer buffer, int offset, int len) {
    	reset();
        IOBuffer.copy(buffer.getNativeAddress(), offset, _addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
        _nelem = len / 2;
        _offset = 0;
        _index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }
    
    /**
     * Initializes this sequence from another sequence by copying the underlying
     * memory buffer.
     * 
     * @param sequence the sequence to copy from
     * @return this object for chaining.
     */
    public final XCharSequence setFrom(XCharSequence sequence) {
    	reset();
    	// An uninitialized source leaves this sequence uninitialized, since reset() has already
    	// run.
    	if (sequence.isInitialized()) {
            final int serializedLength = sequence.serializedLength();
            // Copies only the serialized length of the source, its element count times two.
            IOBuffer.copy(sequence._addr, sequence._offset, _addr = IOBuffer.allocateMemoryBlock(serializedLength, false), 0, serializedLength);
            _nelem = sequence.numElements();
            _offset = 0;
            _index = 0;
            setInitialized(true).setOwned(true);
    	}
        return this;
    }

    /**
     * Initializes this sequence from an iterator by copying the underlying
     * memory buffer. Only {@link XCharSequence} iterators are supported.
     * 
     * @param iterator the iterator to read from
     * @return this object for chaining.
     */
    public final XCharSequence setFrom(XCharIterator iterator) {
    	reset();
        // The reset here only releases memory; the XCharSequence overload resets again and copies.
        if (iterator instanceof XCharSequence) {
            return setFrom((XCharSequence) iterator);
        } else {
            throw new IllegalArgumentException("iterator implementations other than XCharSequence are not currently supported");
        }
    }
    
    /**
     * @return the number of elements
     */
    public final int numElements() {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
    	return _nelem;
    }

    /**
     * @return the serialized length of the sequence.
     */
    public final int serializedLength() {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        return _nelem * 2;
    }
    
    /**
     * Copies the values into the provided char array. 
     * <p>
     *  The minimum length of the target needs to be: offset + numElements
     *  
     * @param val a char array.
     * @param offset an offset
     * @return the serialized length of the copied values in bytes.
     */
    public final int getTo(char[] val, int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        // Copies _nelem chars, so val must have room from offset for numElements() values.
        IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
        return serializedLength();
    }
    
    /**
     * Copies the values into the provided buffer. 
     * 
     * @param val a buffer.
     * @param offset an offset for the buffer.
     * @return number of bytes copied into buffer
     */
    public final int getTo(byte[] val, int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        final int serializedLength = serializedLength();
        // Copies bytes, so the target needs serializedLength() bytes from offset.
        IOBuffer.getTo(_addr, _offset, val, offset, serializedLength);
        return serializedLength;
    }
    
    /**
     * Copies the values into the provided buffer. 
     * 
     * @param addr a native buffer address.
     * @param offset an offset for the buffer.
     * @return number of bytes copied into buffer
     */
    public final int getTo(long addr, int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        final int serializedLength = serializedLength();
        IOBuffer.copy(_addr, _offset, addr, offset, serializedLength);
        return serializedLength;
    }
    
    /**
     * Copies the values into the provided buffer. 
     * 
     * @param val a buffer.
     * @param offset an offset for the buffer.
     * @return number of bytes copied into buffer
     */
    public final int getTo(IOBuffer val, int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        final int serializedLength = serializedLength();
        val.putFrom(offset, _addr, _offset, serializedLength);
        return serializedLength;
    }

    /**
     * Rewinds this sequence and returns it as an iterator.
     * 
     * @return this object, positioned at the first element.
     */
    public final XCharIterator iterator() {
        if (!isInitialized()) {
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        }
        return toFirst();
    }

    /**
     * Releases resources held by this object. This method must be explicitly 
     * invoked to release resources held by this object.
     * 
     * @return this object for chaining.
     */
    public final XCharSequence reset() {
        if (isInitialized()) {
            // Frees only memory this sequence allocated; wrapped memory and a zero address are
            // left alone.
            if (isOwned() && _addr != 0) {
                IOBuffer.freeMemoryBlock(_addr, serializedLength());
            }
            // Clearing the flag makes every accessor throw until wrap() or setFrom() runs again,
            // and a second reset() is a no-op.
            setInitialized(false);
        }
        return this;
    }
}
