package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * Allows for a sequence of integer values to be stored in an optimized, reuseable, and potentially sharable 
 * binary format held in native memory.
 *
 */
public final class XIntSequence implements XIntIterator {
	//==============================================================================
	// STATICS
	private static final byte FLG_INITIALIZED = 0x01;
	private static final byte FLG_OWNED = 0x02;

	//==============================================================================
	// MEMBERS
	private byte _flags;
	
	/**
	 * Native base address. Elements start at byte _offset from it and are 4 bytes each.
	 */
	private long _addr;
	private int _offset;
	
	private int _nelem;
	private int _index;
	
	//==============================================================================
    // CONST
	private XIntSequence() {
		
	}
	
	//==============================================================================
	/**
	 * @return a new XIntSequence instance
	 */
	public final static XIntSequence create() {
		return new XIntSequence();
	}
	
	//==============================================================================
	/**
	 * @param val
	 * @return this sequence instance
	 */
	private final XIntSequence setInitialized(final boolean val) {
		if(val) {
			_flags |= FLG_INITIALIZED;
		}
		else {
			_flags &= ~FLG_INITIALIZED;
		}
		return this;
	}
	
	//==============================================================================
	/**
	 * @return true if and only if this sequence has been initialized.
	 */
	public final boolean isInitialized() {
		return (_flags & FLG_INITIALIZED)!=0;
	}

	//==============================================================================
	/**
	 * @param val
	 * @return this sequence instance
	 */
	private final XIntSequence setOwned(final boolean val) {
		if(val) {
			_flags |= FLG_OWNED;
		}
		else {
			_flags &= ~FLG_OWNED;
		}
		return this;
	}
	
	//==============================================================================
	/**
	 * @return true if and only if this owns its own memory.
	 */
	public final boolean isOwned() {
		return (_flags & FLG_OWNED)!=0;
	}
	
	//==============================================================================
	/**
	 * @see XIntIterator#toFirst()
	 */
	@Override
	public XIntIterator toFirst() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		_index=0;
		return this;
	}
	
	//==============================================================================
	/**
	 * @see XIntIterator#hasNext()
	 */
	@Override
	public final boolean hasNext() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		return _index<_nelem;
	}

	//==============================================================================
	/**
	 * @see XIntIterator#next()
	 */
	@Override
	public final int next() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		if(_index==_nelem) {
			throw new NoSuchElementException("no more elements");
		}
		// Element i is read at byte _offset + 4 * i. The post-increment advances the cursor after
		// the read.
		return IOBuffer.getInt(_addr, _offset + 4 * _index++);
	}

	//==============================================================================
	/**
	 * @see XIntIterator#remove()
	 */
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
	
	//==============================================================================
	/**
	 * Wraps an unowned (and thus unfreeable memory) address
	 * @param addr
	 * @param offset
	 * @param len
	 * @return this sequence instance
	 */
	public final XIntSequence wrap(long addr, int offset, int len) {
		// Frees any block this sequence owned before it points at memory it does not own.
		reset();
		
		// Nothing is copied, so the wrapped memory must stay valid for as long as this sequence
		// reads it.
		_addr = addr;
		_offset = offset;
		// len is in bytes and the division truncates. For example, len 10 gives 2 elements, and
		// the trailing 2 bytes are ignored.
		_nelem = len / 4;
		_index=0;
		
		setInitialized(true).setOwned(false);
		
		return this;
	}
    
    //==============================================================================
	/**
	 * Wraps an unowned (and thus unfreeable memory) buffer's address
	 * @param buffer
	 * @param offset
	 * @param len
	 * @return this sequence instance
	 */
	public final XIntSequence wrap(IOBuffer buffer, int offset, int len) {
		return wrap(buffer.getNativeAddress(),offset,len);
	}

	//==============================================================================
	/**
	 * Copies all elements from the region addressed by the specified address to an internal 
	 * memory buffer owned by this sequence.
	 * @param addr
	 * @param offset
	 * @param len
	 * @return this sequence instance
	 */
	public final XIntSequence setFrom(long addr, int offset, int len) {
		reset();
		
		// The copy goes into a newly allocated block that this sequence owns, starting at offset
		// 0.
		IOBuffer.copy(addr, offset, (_addr = IOBuffer.allocateMemoryBlock(len, false)), 0, len);
		
		_nelem = len / 4;
		_offset = 0;
		_index=0;
		
		setInitialized(true).setOwned(true);
		return this;
	}

	//==============================================================================
	/**
	 * Copies all elements from the region addressed by the specified buffer to an internal 
	 * memory buffer owned by this sequence.
	 * @param buffer
	 * @param offset
	 * @param len
	 * @return this sequence instance
	 */
	public final XIntSequence setFrom(IOBuffer buffer, int offset, int len) {
		reset();
		
		IOBuffer.copy(buffer.getNativeAddress(), offset, (_addr = IOBuffer.allocateMemoryBlock(len, false)), 0, len);
		
		_nelem = len / 4;
		_offset = 0;
		_index=0;
		
		setInitialized(true).setOwned(true);
		return this;
	}

	//==============================================================================
	/**
	 * Copies all elements from the specified sequence to this sequence's internal memory buffer.
	 * @param sequence
	 * @return this sequence instance
	 */
	public final XIntSequence setFrom(final XIntSequence sequence) {
		// If the source is not initialized, this sequence is left reset and not initialized.
		reset();
		if(sequence.isInitialized()) {
			// Only the whole elements are copied (numElements * 4 bytes), starting at the source's
			// own offset.
			final int serializedLength = sequence.serializedLength();
			IOBuffer.copy(sequence._addr, sequence._offset, (_addr = IOBuffer.allocateMemoryBlock(serializedLength, false)), 0, serializedLength);
			_nelem = sequence.numElements();
			_offset = 0;
			_index=0;
			
			setInitialized(true).setOwned(true);
		}
		return this;
	}

	//==============================================================================
	/**
	 * Copies all elements from the specified iterator into memory.
	 * NOTE: only iterators that are sequences are supported; they are copied directly.
	 * All other iterator types will result in an exception being thrown.
	 * 
	 * @param iterator
	 * @return this sequence instance
	 */
	public final XIntSequence setFrom(XIntIterator iterator) {
		reset();
		// The instanceof check lets a sequence be copied directly. Any other iterator type is
		// rejected.
		if(iterator instanceof XIntSequence) {
			return setFrom((XIntSequence)iterator);
		}
		else 
			throw new IllegalArgumentException("iterator implementations other than XIntSequence are not currently supported");
	}
	
	//==============================================================================
	/**
	 * @return the number of elements in the sequence
	 */
	public final int numElements() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		return _nelem;
	}
	
	//==============================================================================
	/**
	 * @return this sequence's serialized length.
	 */
	public final int serializedLength() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		return _nelem * 4;
	}
	
	//==============================================================================
	/**
	 * Copies all elements to the specified array at the specified offset 
	 * 
	 * @param val
	 * @param offset
	 * @return this sequence's serialized length.
	 */
	public final int getTo(int[] val, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		// The count passed to IOBuffer.getTo is in elements here, but the byte[] overload passes a
		// byte count.
		IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
		return serializedLength();
	}

	/**
	 * Copies all elements to the specified array at the specified offset 
	 * 
	 * @param val
	 * @param offset
	 * @return this sequence's serialized length.
	 */
	public final int getTo(byte[] val, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		int serializedLength = serializedLength();
		IOBuffer.getTo(_addr, _offset, val, offset, serializedLength);
		return serializedLength;
	}
	
	//==============================================================================
	public final int getTo(long addr, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		int serializedLength = serializedLength();
		IOBuffer.copy(_addr, _offset, addr, offset, serializedLength);
		return serializedLength;
	}
	
	//==============================================================================
	/**
	 * Copies all elements to the specified buffer at the specified offset 
	 * 
	 * @param val
	 * @param offset
	 * @return this sequence's serialized length.
	 */
	public final int getTo(IOBuffer val, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		int serializedLength = serializedLength();
		val.putFrom(offset, _addr, _offset, serializedLength);
		return serializedLength;
	}
	
	//==============================================================================
	/**
	 * @return this sequence instance as an iterator
	 */
	public final XIntIterator iterator() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		return toFirst();
	}
	
	//==============================================================================
	/**
	 * Resets this sequence freeing any previously allocated memory owned by this sequence.
	 */
	public final XIntSequence reset() {
		if(isInitialized()) {
			if(isOwned() && _addr!=0) {
				// The free length is taken from serializedLength(), so _nelem must still be set
				// when this runs.
				IOBuffer.freeMemoryBlock(_addr, serializedLength());
			}
			setInitialized(false);
		}
		return this;
	}
}
