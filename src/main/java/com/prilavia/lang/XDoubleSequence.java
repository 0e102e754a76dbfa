package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * Sequence implementation for List like containers holding double
 * values.
 */
public final class XDoubleSequence implements XDoubleIterator {

	/**
	 * Independent bits in _flags. Initialized means the fields describe a readable region; owned
	 * means this instance allocated that region and reset must free it.
	 */
	private final static byte FLG_INITIALIZED = 0x01;
	private final static byte FLG_OWNED = 0x02;
	
	private byte _flags;
	private long _addr;
	private int _offset;
	private int _nelem;
	private int _index;
	
	/** Constructor */
	private XDoubleSequence() {}	
	
	/**
	 * Creates an uninitialized instance of this class. 
	 * 
	 * @return An instance of this sequence.
	 */
	public static final XDoubleSequence create() {
		return new XDoubleSequence();
	}

	/**
	 * Returns this so flag setters chain, as in wrap and setFrom.
	 */
	private final XDoubleSequence setInitialized(boolean val) {
		if(val) {
			_flags |= FLG_INITIALIZED;			
		} else {
			_flags &= (~FLG_INITIALIZED);
		}
		return this;
	}	
	
	/**
	 * Returns true if instance is initialized.
	 * 
	 * @return True if initialized, false otherwise.
	 */
	public final boolean isInitialized() {
		return (_flags & FLG_INITIALIZED) != 0;
	}
	
	private final XDoubleSequence setOwned(boolean val) {
		if(val) {
			_flags |= FLG_OWNED;			
		} else {
			_flags &= (~FLG_OWNED);
		}
		return this;
	}	

	/**
	 * Returns true if instance is owned.
	 * 
	 * @return True if owned, false otherwise.
	 */
	public final boolean isOwned() {
		return (_flags & FLG_OWNED) != 0;
	}	
	
	/**
	 * Rewinds the iterator.
	 * 
	 * @return The rewound iterator.
	 * 
	 * @throws IllegalStateException if not initialized.
	 */
	@Override
	public XDoubleIterator toFirst() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		// Rewinds only; the region and element count are unchanged.
		_index = 0;
		return this;
	}

	/**
	 * Checks if there are more entries in the sequence.
	 * 
	 * @return True if there are more entries, false otherwise.
	 * 
	 * @throws IllegalStateException if not initialized.
	 */
	@Override
	public final boolean hasNext() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		return _index < _nelem;
	}

	/**
	 * Returns the next double in the sequence. 
	 * 
	 * @throws NoSuchElementException if no more elements remain.
	 * @throws IllegalStateException if not initialized.
	 */
	@Override
	public final double next() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		if(_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		// Each double takes 8 bytes after _offset. With _offset 16 and _index 2 the read starts at
		// byte 32.
		return IOBuffer.getDouble(_addr, _offset+(_index++)*8);
	}

	/**
	 * Remove is not supported for this iterator.
	 * 
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();//not-supported.
	}
	
	/**
	 * Sets this instance such that it wraps an existing sequence
	 * of doubles in native memory.
	 * 
	 * @param addr The native address from which to wrap the buffer.
	 * @param offset The offset of the sequence.
	 * @param len The length of the sequence.
	 * 
	 * @return The recycled instance of this class. Note the same
	 *  instance is returned always.
	 */
	public final XDoubleSequence wrap(long addr,  int offset, int len) {
		// Reset first so that a block owned from an earlier setFrom is freed before its address is
		// overwritten.
		reset();
		_addr = addr;
		_offset = offset;
		// len is in bytes and any remainder is dropped, so len 20 gives 2 elements.
		_nelem = len/8;
		_index = 0;
		
		// Not owned: the memory stays the caller's, reset does not free it, and it must outlive
		// this sequence.
		setInitialized(true).setOwned(false);
		
		return this;
	}	
	
	/**
	 * Sets this instance such that it wraps an existing sequence
	 * of doubles on the buffer.
	 * 
	 * @param buffer The buffer from which to wrap the buffer.
	 * @param offset The offset of the sequence in the buffer.
	 * @param len The length of the sequence.
	 * 
	 * @return The recycled instance of this class. Note the same
	 *  instance is returned always.
	 */
	public final XDoubleSequence wrap(IOBuffer buffer, int offset, int len) {
		return wrap(buffer.getNativeAddress(), offset, len);
	}
			
	/**
	 * Sets this instance from the sequence data specified at the specified
	 * region.
	 * 
	 * @param addr The address of the sequence.
	 * @param offset The offset of the sequence.
	 * @param len The length of the sequence.
	 * 
	 * @return The recycled instance of this class. Note the same
	 *  instance is returned always.
	 */	
	public final XDoubleSequence setFrom(long addr, int offset, int len) {
		reset();
		// Copies len bytes into a newly allocated block read from offset 0, so the sequence no
		// longer depends on the source region.
		IOBuffer.copy(addr, offset, (_addr = IOBuffer.allocateMemoryBlock(len, false)), 0, len);	 
		
		_nelem = len/8;
		_offset = 0;
		_index = 0;
		
		// Owned, so reset frees the block.
		setInitialized(true).setOwned(true);
		return this;
	}
	
	/**
	 * Sets this instance from the sequence data specified at the specified
	 * region.
	 * 
	 * @param buffer The buffer to load the sequence from.
	 * @param offset The offset of the sequence.
	 * @param len The length of the sequence.
	 * 
	 * @return The recycled instance of this class. Note the same
	 *  instance is returned always.
	 */	
	public final XDoubleSequence setFrom(IOBuffer buffer, int offset, int len) {
		reset();
		IOBuffer.copy(buffer.getNativeAddress(), offset, (_addr = IOBuffer.allocateMemoryBlock(len, false)), 0, len);	 
		
		_nelem = len/8;
		_offset = 0;
		_index = 0;
		
		setInitialized(true).setOwned(true);
		return this;		
	}
	
	/**
	 * Sets this instance from the sequence specified.
	 *
	 * @param sequence The sequence from which to populate this instance.
	 * 
	 * @return The recycled instance of this class. Note the same
	 *  instance is returned always.
	 */
	public final XDoubleSequence setFrom(XDoubleSequence sequence) {
		reset();
		// An uninitialized source leaves this instance uninitialized, after reset has released any
		// old block.
		if(sequence.isInitialized()) {
			int serializedLength = sequence.serializedLength();
			// Copies only the source's element bytes, starting at the source's own offset.
			IOBuffer.copy(sequence._addr, sequence._offset, (_addr = IOBuffer.allocateMemoryBlock(serializedLength, false)), 0, serializedLength);	 
			
			_nelem = sequence.numElements();
			_offset = 0;
			_index = 0;
			
			setInitialized(true).setOwned(true);
		}
		return this;
	}
	
	/**
	 * Populates this instance from the specified iterator. Only
	 * XDoubleSequence iterators are supported.
	 * 
	 * @param iterator The iterator whose entries are to be copied to this instance.
	 * 
	 * @return The recycled instance of this class. Note the same
	 *  instance is returned always.
	 * 
	 * @throws IllegalArgumentException if the iterator is not an XDoubleSequence.
	 */
	public final XDoubleSequence setFrom(XDoubleIterator iterator) {
		reset();
		if(iterator instanceof XDoubleSequence) {
			return setFrom((XDoubleSequence) iterator);
		} else {
			// Any other iterator type throws after reset, leaving this instance uninitialized.
			throw new IllegalArgumentException("iterator implementations other than XDoubleSequence are not currently supported");
		}
	}	
	
	/**
	 * Returns the number of elements in this instance.
	 * 
	 * @return The number of elements in this instance.
	 * 
	 * @throws IllegalStateException if not initialized.
	 */
	public final int numElements() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		return _nelem;
	}

	/**
	 * Returns the number of bytes required to serialize this sequence.
	 *  
	 * @return The number of bytes required to serialize this sequence.
	 * 
	 * @throws IllegalStateException if not initialized.
	 */
	public final int serializedLength() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		// Eight bytes per double: 3 elements serialize to 24 bytes.
		return _nelem*8;
	}

	/**
	 * Copies the sequence contained in this instance into the array
	 * specified starting at the offset specified. 
	 * 
	 * @param val The array into which the sequence data is to be copied.
	 * @param offset The array offset at which sequence data copying is to commence. 
	 * 
	 * @return The length of the sequence copied.
	 * 
	 * @throws IllegalStateException if not initialized.
	 */
	public final int getTo(double[] val, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		// Copies _nelem doubles but returns the byte length, so 3 elements return 24, not 3.
		IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
		return serializedLength();
	}

	/**
	 * Copies the sequence contained in this instance into the array
	 * specified starting at the offset specified. 
	 * 
	 * @param val The array into which the sequence data is to be copied.
	 * @param offset The array offset at which sequence data copying is to commence. 
	 * 
	 * @return The length of the sequence copied.
	 * 
	 * @throws IllegalStateException if not initialized.
	 */
	public final int getTo(byte[] val, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		int serializedLength = serializedLength();
		IOBuffer.getTo(_addr, _offset, val, offset, serializedLength);
		return serializedLength;		
	}

	/**
	 * Copies the sequence contained in this instance into region specified. 
	 * 
	 * @param addr The address at which the sequence data is to be copied.
	 * @param offset The region offset at which sequence data copying is to commence. 
	 * 
	 * @throws IllegalStateException if not initialized.
	 * 
	 * @return The length of the sequence copied.
	 */
	public final int getTo(long addr, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		int serializedLength = serializedLength();	
		IOBuffer.copy(_addr, _offset, addr, offset, serializedLength);
		return serializedLength;		
	}
	
	/**
	 * Copies the sequence contained in this instance into the buffer specified. 
	 * 
	 * @param val The buffer into which the sequence data is to be copied.
	 * @param offset The buffer offset at which sequence data copying is to commence. 
	 * 
	 * @throws IllegalStateException if not initialized.
	 * 
	 * @return The length of the sequence copied.
	 */
	public final int getTo(IOBuffer val, int offset) {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		int serializedLength = serializedLength();
		val.putFrom(offset, _addr, _offset, serializedLength);
		return serializedLength;
	}		

	/**
	 * Rewinds this sequence and returns it as an iterator.
	 * 
	 * @return This sequence, rewound.
	 * 
	 * @throws IllegalStateException if not initialized.
	 */
	public final XDoubleIterator iterator() {
		if(!isInitialized()) {
			throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		}
		// Returns this same instance, so every iterator obtained from one sequence shares one
		// position.
		return toFirst();
	}
	
	/**
	 * Resets the instance. 
	 * 
	 * @return An un-initialized instance of this sequence.
	 */
	public final XDoubleSequence reset() {
		if(isInitialized()) {
			// Only owned blocks are freed; wrapped memory stays with its owner. serializedLength()
			// runs before the initialized flag is cleared, because it throws once the flag is off.
			if(isOwned() && (_addr != 0l)) {
				IOBuffer.freeMemoryBlock(_addr, serializedLength());
			}	
			setInitialized(false);
		}
		return this;
	}
}
