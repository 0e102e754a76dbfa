package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * Reusable sequence that allows single forward iteration for a native array of  boolean.
 * <p> As the name suggests, sequences are forward only ordered read-only. It allows
 * one to traverse through an ordered sequence of booleans where each forward iteration results in reading of the 
 * next boolean in the sequence. 
 * <p> Because sequences are backed by, and only serialize to, native memory, it allows 
 * for efficient transmission of sequence or part of a sequence. To support reuse, sequences can {@link #reset()} and
 * their iteration reset to the beginning. 
 * <p> In order to minimize dependencies on memory management, normally sequences {@link #wrap(long, int, int)} a native 
 * address directly. The wrapped address is owned outside of the sequence and is never disposed or freed by it. 
 * <p> Optionally, with some added cost, a sequence can be {@link #setFrom(IOBuffer,  int, int)} initialized from another buffer.
 * The buffer is created in memory managed by the sequence and is owned by the sequence.
 */
@SuppressWarnings("serial")
public final class XBooleanSequence implements XBooleanIterator
{
	/**
	 * Bit flags packed into _flags; FLG_INITIALIZED gates every read, and FLG_OWNED decides
	 * whether reset() frees _addr.
	 */
	private final static byte FLG_INITIALIZED = 0x01;
	private final static byte FLG_OWNED = 0x02;
	
    private byte _flags;
	private long _addr;
	private int _offset;
	private int _nelem;
	private int _index;
	
	private XBooleanSequence ()
	{ }

	/**
	 * Create a new boolean sequence
	 * @return the created sequence
	 */
	public final static XBooleanSequence create ()
	{
		return new XBooleanSequence ();
	}
	
	/**
	 * Sets or clears only the initialized bit, leaving the owned bit untouched; returns this so it
	 * can chain with setOwned.
	 */
	private final XBooleanSequence setInitialized (final boolean val)
	{
		if (val) {	
			_flags |= FLG_INITIALIZED;
		} else {
			_flags &= ~FLG_INITIALIZED;
		}
		return this;
	}
	
	/**
	 * @return true if the sequence has been initialized
	 */
	public final boolean isInitialized ()
	{
		return (_flags & FLG_INITIALIZED) != 0;
	}
	
	private final XBooleanSequence setOwned (final boolean val)
	{
		if (val) {	
			_flags |= FLG_OWNED;
		} else {
			_flags &= ~FLG_OWNED;
		}
		return this;
	}
	
	/**
	 * @return true if the underlying memory is owned by the sequence
	 */
	public final boolean isOwned ()
	{
		return (_flags & FLG_OWNED) != 0;
	}
	
	/**
     * @see XBooleanIterator#toFirst()
     */
    @Override
    public XBooleanIterator toFirst ()
    {
    	if (! isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
        _index = 0;
        return this;
    }

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public final boolean hasNext ()
	{
    	if (! isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
		return _index < _nelem;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public final boolean next ()
	{
    	if (!isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
    	// _index == _nelem means the sequence is exhausted; a negative len passed to wrap would
    	// never match here, so len must be zero or more.
    	if (_index == _nelem) {
    		throw new NoSuchElementException ("no more elements");
    	}
        // each boolean occupies a single byte
        return IOBuffer.getByte(_addr, _offset + (_index++ * 1)) == 1;
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public final void remove ()
	{
		throw new UnsupportedOperationException ();
	}

	/**
	 * @param addr The address to wrap
     * @param offset The offset into address to start deserialization at.
     * @param len The number of elements to iterate
     * @return this iterator
     */
	public final XBooleanSequence wrap (final long addr, final int offset, final int len)
	{
		// Releases any block this sequence allocated earlier before _addr is overwritten,
		// otherwise that block would be lost.
		reset ();
		_addr = addr;
		_offset = offset;
		_nelem = len;
		_index = 0;
		// A wrapped address belongs to the caller, so owned is cleared and reset() will not free
		// it.
		setInitialized(true).setOwned(false);
		return this;
	}
	
	/**
	 * @param buffer The buffer to wrap
     * @param offset The offset into address to start deserialization at.
     * @param len The number of elements to iterate
     * @return this iterator
     */
	public final XBooleanSequence wrap (final IOBuffer buffer, final int offset, final int len)
	{
		return wrap (buffer.getNativeAddress(), offset, len);
	}

	/**
     * Copies binary version of contents from the buffer so that resulting sequence is independent of the buffer contents 
	 * @param addr The addr to copy from
     * @param offset The offset into address to start deserialization at.
     * @param len The number of elements to iterate
     * @return this iterator
     */
	public final XBooleanSequence setFrom (final long addr, final int offset, final int len)
	{
		// Frees any previously owned block first, because _addr is reassigned by the allocation
		// below.
		reset ();
		// The copy lands at offset 0 of a new block of len bytes (one byte per boolean), so
		// _offset is reset to 0 below.
		IOBuffer.copy (addr, offset, (_addr = IOBuffer.allocateMemoryBlock (len, false)), 0, len);
		_nelem = len;
        _offset = 0;
        _index = 0;
		// The new block belongs to this sequence and is freed by a later reset(), wrap() or
		// setFrom().
		setInitialized(true).setOwned(true);
		return this;
	}
	
	/**
     * Copies binary contents from the buffer so that resulting sequence is independent of the buffer contents 
	 * @param buffer The buffer to copy from
     * @param offset The offset into address to start deserialization at.
     * @param len The number of elements to iterate
     * @return this iterator
     */
	public final XBooleanSequence setFrom (final IOBuffer buffer, final int offset, final int len)
	{
		reset ();
		IOBuffer.copy (buffer.getNativeAddress(), offset, (_addr = IOBuffer.allocateMemoryBlock (len, false)), 0, len);
		_nelem = len;
        _offset = 0;
        _index = 0;
		setInitialized(true).setOwned(true);
		return this;
	}
	
	/**
     * Treat the @sequence as a list of elements and create a iterator. 
     * <p> Underlying memory is copied to allow iterator to be independent of
     * underlying addr's changes.
     * @param sequence The sequence to iterator over
     * @return this iterator
     */
	public final XBooleanSequence setFrom (final XBooleanSequence sequence)
	{	
		// Resets first: if the source is not initialized, this sequence is left uninitialized
		// rather than keeping its old contents.
		reset ();
		if (sequence.isInitialized()) {
			final int serializedLength = sequence.serializedLength();
    		// Copies from the source's own offset, so only its window of serializedLength bytes is
    		// taken; for 5 elements that is 5 bytes.
    		IOBuffer.copy (sequence._addr, sequence._offset, (_addr = IOBuffer.allocateMemoryBlock (serializedLength, false)), 0, serializedLength);
    		// The element count comes from the source, not from the copied length; the two are
    		// equal since each element is one byte.
    		_nelem = sequence.numElements();
            _offset = 0;
            _index = 0;
    		setInitialized(true).setOwned(true);
		}
		return this;
	}
    
	/**
     * Treat the @iterator as a list of elements and create a iterator. 
     * <p> This method can only be used with initialized {@link XBooleanSequence} 
     * iterators. Underlying memory is copied to allow iterator to be independent of
     * underlying addr's changes.
     * @param iterator The iterator to iterate over
     * @return this iterator
     */
	public final XBooleanSequence setFrom (final XBooleanIterator iterator)
	{
		// Frees owned memory even when the argument is rejected below, so a failed call still
		// leaves this sequence uninitialized.
		reset ();
		if (iterator instanceof XBooleanSequence) {
			return setFrom (((XBooleanSequence)iterator));
		}
		throw new IllegalArgumentException ("iterator implementations other than XBooleanSequence are not currently supported");
	}

	/**
	 * @return The number of elements in the boolean sequence
	 */
	public final int numElements ()
	{
		if (! isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
		return _nelem;
	}
	
	/**
	 * @return number of bytes that this sequence requires when marshalled
	 */
	public final int serializedLength ()
	{
		if (!isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
        // One byte per boolean, so for 8 elements 8 bytes are marshalled.
        return _nelem * 1;
	}
	
	/**
	 * Copies the elements of this sequence to a boolean array
	 * @param val The array to store result into
	 * @param offset The offset into the array to copy to
	 * @return the serialized length of this sequence
	 */
	public final int getTo (final boolean[] val, final int offset) 
	{		
		if (!isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
		// iterator() returns this sequence rewound by toFirst(), so the copy always starts at
		// element 0 and moves this sequence's own position to the end. The target array needs room
		// for numElements() entries from offset.
		final XBooleanIterator iterator = iterator();
		int i = 0;
		while (iterator.hasNext()) {
			val[offset + i] = iterator.next();
			i++;
		}
		// Returns the byte length, which equals the count of booleans copied because each takes
		// one byte.
		return serializedLength();
	}

	/**
	 * Copies binary counterpart of this buffer to a byte array
	 * @param val The native data array to store result into
	 * @param offset The offset into the buffer to copy to
	 * @return the number of bytes copied
	 */
	public final int getTo (final byte[] val, final int offset) 
	{
		if (!isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
		final int serializedLength = serializedLength();
		// Raw bytes are copied as stored, so each byte reaches the caller unchanged; next() reads
		// only a byte equal to 1 as true.
		IOBuffer.getTo (_addr, _offset, val, offset, serializedLength);
		return serializedLength; 
	}

	/**
	 * Copies binary counterpart of this buffer to a native memory address
	 * @param addr The addr to copy the content to
	 * @param offset The offset into the buffer to copy to
	 * @return the number of bytes copied
	 */
	public final int getTo (final long addr, final int offset) 
	{
		if (!isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
		final int serializedLength = serializedLength();
		IOBuffer.copy (_addr, _offset, addr, offset, serializedLength);
		return serializedLength; 
	}

    /**
	 * @see XSerializable#getTo(IOBuffer, int)
	 */
	public final int getTo (final IOBuffer val, final int offset)
	{
		if (!isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
		final int serializedLength = serializedLength();
		val.putFrom (offset, _addr, _offset, serializedLength);
		return serializedLength; 
	} 
	
	/**
     * @see XBooleanIterable#iterator()
     */
    public final XBooleanIterator iterator () 
    {
    	if (!isInitialized()) {
    		throw new IllegalStateException ("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	}
    	// Rewinds this sequence itself rather than creating a separate iterator, so any iteration
    	// already in progress restarts at element 0.
    	return toFirst ();
    }
    
    /**
	 * Disposes of the memory if owned
	 */
	public final XBooleanSequence reset ()
	{
		if (isInitialized()) {
			// Only memory this sequence allocated is freed; serializedLength() is still valid here
			// because the initialized bit has not yet been cleared.
			if (isOwned() && _addr != 0) {
				IOBuffer.freeMemoryBlock (_addr, serializedLength());
			}
			// Leaves the owned bit and _addr stale, but nothing reads them while the sequence is
			// uninitialized, and wrap() or setFrom() set both again.
			setInitialized(false);
		}
		return this;
	}    
}
