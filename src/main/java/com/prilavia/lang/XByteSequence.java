package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * Class XByteSequence represents a sequence of byte values. Instances of this class can be wrapped around
 * a native memory region (in {@link IOBuffer}) or can be populated with a copy of such a region.
 * 
 */
public final class XByteSequence implements XByteIterator {
	
	// Flags
	private static final byte FLG_INITIALIZED = 1;
	/**
	 * The owned flag means the sequence allocated _addr itself, and reset() must free it. Wrapped
	 * memory is never freed here.
	 */
	private static final byte FLG_OWNED = 1<<1;

	// Fields
	private byte _flags;
	/**
	 * _addr is a raw native address. Values are read at _addr + _offset + i, one byte each.
	 */
	private long _addr;
	private int _offset;
	private int _nelem;

	// Iteration Locals
	private int _index;

	/*
	 * ctor
	 */
	private XByteSequence() { }

	/**
	 * Create an instance
	 * 
	 * @return a new, uninitialized XByteSequence
	 */
	public final static XByteSequence create() {
		return new XByteSequence();
	}

	/*
	 * Mark intialized
	 */
	final private XByteSequence setInitialized(boolean val) {
		if(val) _flags |= FLG_INITIALIZED;
		else _flags &= ~FLG_INITIALIZED;
		return this;
	}

	/*
	 * Get initialization status
	 */
	final public boolean isInitialized() {
		return (_flags & FLG_INITIALIZED) != 0;
	}

	/*
	 * Mark ownership
	 */
	final private XByteSequence setOwned(boolean val) {
		if(val) _flags |= FLG_OWNED;
		else _flags &= ~FLG_OWNED;
		return this;
	}

	/*
	 * Get ownership
	 */
	final public boolean isOwned() {
		return (_flags & FLG_OWNED) != 0;
	}

	@Override
	public XByteIterator toFirst() {
		if(!this.isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		_index = 0;
		return this;
	}

	@Override
	final public boolean hasNext() {
		if(!this.isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		return _index < _nelem;
	}

	@Override
	final public byte next() {
		if(!this.isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		// Each element is 1 byte wide, so element i is read at offset _offset + i.
		if (_index != _nelem) return IOBuffer.getByte(_addr, _offset + _index++ * 1);
		else throw new NoSuchElementException("no more elements");
	}

	@Override
	final public void remove() {
		throw new UnsupportedOperationException();
	}

	/** 
	 * Wrap the buffer provided.
	 * Note that this treats the contents of the native memory region as a 
	 * readonly variable length record. reusing the same XByteSequence 
	 * instance on this variable record will also not cause a memory allocation. 
	 * 
	 * @param addr a native address
	 * @param offset the offset in the memory addr of the first value
	 * @param len the number of values in the memory addr
	 */
	final public XByteSequence wrap(long addr, int offset, int len) {
		// Any previously owned block is freed before the fields are overwritten, so it is not
		// leaked when the instance is reused.
		reset();
		_addr = addr;
		_offset = offset;
		_nelem = len;
		_index = 0;
		// The wrapped region is not owned. It must stay valid for as long as this sequence reads
		// from it.
		setInitialized(true).setOwned(false);
		return this;
	}

	/** 
	 * Wrap the buffer provided.
	 * Note that this treats the contents of the native memory region as a 
	 * readonly variable length record. reusing the same XByteSequence 
	 * instance on this variable record will also not cause a memory allocation. 
	 * 
	 * @param buffer the buffer to wrap
	 * @param offset the offset in the buffer of the first value
	 * @param len the number of values in the buffer
	 */
	final public XByteSequence wrap(IOBuffer buffer, int offset, int len) {
		return wrap(buffer.getNativeAddress(), offset, len);
	}
	
	/** 
	 * Set this sequence from the data in the addr, offset, length triplet. This
	 * will allocate memory to hold the sequence data that will be wrapped by the buffer.
	 * The memory is owned by this sequence and will be freed during reset() calls.
	 * 
	 * @param addr a native address
	 * @param offset the offset in the memory addr of the first value
	 * @param len the number of values in the memory addr
	 */
	final public XByteSequence setFrom(long addr, int offset, int len) {
		reset();
		// A private block of len bytes is allocated and filled with a copy, so _offset is reset to
		// 0 for the copy.
		IOBuffer.copy(addr, offset, _addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
		_nelem = len;
		_offset = 0;
		_index = 0;
		setInitialized(true).setOwned(true);
		return this;
	}

	/** 
	 * Set this sequence from the data in the buffer, offset, length triplet. This
	 * will allocate memory to hold the sequence data that will be wrapped by the buffer.
	 * The memory is owned by this sequence and will be freed during reset() calls.
	 * 
	 * @param buffer the buffer to copy from
	 * @param offset the offset in the buffer of the first value
	 * @param len the number of values in the buffer
	 */
	final public XByteSequence setFrom(IOBuffer buffer, int offset, int len) {
		reset();
		IOBuffer.copy(buffer.getNativeAddress(), offset, _addr = IOBuffer.allocateMemoryBlock(len, false), 0, len);
		_nelem = len;
		_offset = 0;
		_index = 0;
		setInitialized(true).setOwned(true);
		return this;
	}

	/** 
	 * Set this sequence from the content of another sequence. This method will
	 * allocate buffer memory to be able to store the values from the sequence. 
	 * The memory is owned by this sequence.
	 * 
	 * @param sequence the sequence whose values are copied into this sequence.
	 */
	final public XByteSequence setFrom(XByteSequence sequence) {
		reset();
		if (sequence.isInitialized()) {
			int serializedLength = sequence.serializedLength();
			IOBuffer.copy(sequence._addr, sequence._offset, _addr = IOBuffer.allocateMemoryBlock(serializedLength, false), 0, serializedLength);
			_nelem = sequence.numElements();
			_offset = 0;
			_index = 0;
			setInitialized(true).setOwned(true);
		}
		return this;
	}

	/** 
	 * Set this sequence from the content of another sequence. This method will
	 * allocate buffer memory to be able to store the values from the iterator. 
	 * The memory is owned by this sequence.
	 * 
	 * @param iterator an iterator that describes the values of this sequence.
	 */
	final public XByteSequence setFrom(XByteIterator iterator) {
		// This reset also covers the rejected case, so this sequence is left uninitialized when an
		// IllegalArgumentException is thrown.
		reset();			
		if(iterator instanceof XByteSequence) return setFrom((XByteSequence)iterator);
		else throw new IllegalArgumentException("iterator implementations other than XByteSequence are not currently supported");
	}

	/**
	 * Get the number of values in the sequence.
	 * @return the number of values in the sequence
	 */
	final public int numElements() { 
		if(!this.isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		return _nelem;
	}

	/**
	 * Get the serialized length of this sequence. This is the 
	 * number of bytes needed to persist this sequence.
	 * @return the number of bytes needed to persist this sequence.
	 */
	final public int serializedLength() { 
		if(!this.isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		// The serialized size is the element count times the 1-byte element width. For example, 10
		// elements take 10 bytes.
		return _nelem * 1;
	}
	
	/**
	 * Get the contents of the sequence in to the supplied byte array
	 * @param val a byte array
	 * @param offset an offset in val to which the sequence data is to be copied
	 * @return the number of bytes copied to val
	 */
	final public int getTo(byte[] val, int offset) {
		if (!this.isInitialized())
			throw new IllegalStateException(
					"sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		// The caller must supply at least _nelem bytes of room from offset in val.
		IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
		return serializedLength();
	}

	/**
	 * Copy the sequence data to the supplied native address
	 * @param addr a native address
	 * @param offset an offset in addr to which the sequence data is to be copied
	 * @return the number of bytes copied to addr
	 */
	final public int getTo(long addr, int offset) {
		if (!this.isInitialized())
			throw new IllegalStateException(
					"sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		int serializedLength = serializedLength();
		IOBuffer.copy(_addr, _offset, addr, offset, serializedLength);
		return serializedLength;
	}

	/**
	 * Get the contents of the sequence in to the supplied IOBuffer
	 * @param val the destination buffer
	 * @param offset an offset in val to which the sequence data is to be copied
	 * @return the number of bytes copied to val
	 */
	final public int getTo(IOBuffer val, int offset) {
		if (!this.isInitialized())
			throw new IllegalStateException(
					"sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		int serializedLength = serializedLength();
		val.putFrom(offset, _addr, _offset, serializedLength);
		return serializedLength;
	}

	final public XByteIterator iterator() { 
		if(!this.isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		return toFirst(); 
	}
	
	/** 
	 * Clear this instance and make it re-useable
	 * @return <code>this</code> instance
	 */
	public final XByteSequence reset() {
		if(this.isInitialized()) {
			// The free uses serializedLength(), which must equal the length that was allocated. It
			// does so only because _nelem is set from that same length.
			if(this.isOwned() && _addr != 0) IOBuffer.freeMemoryBlock(_addr, this.serializedLength());
			// Clearing the initialized flag makes later reads throw instead of touching freed
			// memory. A second reset does nothing.
			this.setInitialized(false);
		}
		return this;
	}
}
