package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * Walks the collection's record chain from the record after head() up to, but not including,
 * tail(). Neither head nor tail is ever returned.
 */
final class XFloatIteratorImpl implements XFloatIterator {
    // iterator fields
    private XFloatCollection _collection;
    private XCollection.Record _current;
    private XCollection.Record _next;
    private XCollection.Record _tail;

    /**
     * Creates a new iterator for the specified collection
     */
    public static XFloatIteratorImpl valueOf(final XFloatCollection collection) {
        XFloatIteratorImpl iterator = new XFloatIteratorImpl();
        iterator._collection = collection;
        // The first element is the record after head, so for an empty collection this equals tail
        // and hasNext() is false at once.
        iterator._next = collection.head().getNext();
        iterator._tail = collection.tail();       
        return iterator;
    }

    // Prevent instantiation
    private XFloatIteratorImpl() {}

	/**
	 * Resets the iterator back to the first element in the collection
	 * @see XIteratorModifications
	 * @return this iterator instance
	 */
	@Override
	public XFloatIteratorImpl toFirst() {
		// Clearing _current makes remove() throw IllegalStateException until next() is called
		// again.
		_current = null;
		_next = _collection.head().getNext();
		_tail = _collection.tail();		
		return this;
	}
	
    /**
     * Returns true if the iteration has more elements.
     * (In other words, returns true if next() would return an element
     * rather than throwing an exception.)
     * @return true if the iterator has more elements.
     */
    @Override
    public boolean hasNext() {
        // Compared by identity against the tail record, never by value.
        return _next != _tail;
    }

    /**
     * Returns the next element in the iteration.
     * @return the next element in the iteration.
     * @exception NoSuchElementException iteration has no more elements.
     */
    @Override
    public float next() {
        if (_next == _tail)
            throw new NoSuchElementException();
        _current = _next;
        _next = _next.getNext();
        return _collection.valueOf(_current);
    }

    /**
     * Removes from the underlying collection the last element returned by the
     * iterator (optional operation).  This method can be called only once per
     * call to <tt>next</tt>.  The behavior of an iterator is unspecified if
     * the underlying collection is modified while the iteration is in
     * progress in any way other than by calling this method.
     * @exception UnsupportedOperationException if the <tt>remove</tt>
     *		  operation is not supported by this Iterator.
     * @throws IllegalStateException if the <tt>next</tt> method has not
     *                yet been called, or the <tt>remove</tt> method has already
     *                been called after the last call to the <tt>next</tt>
     *                method.
     */
    @Override
    public void remove() {
        if (!_collection.supportsIteratorModifications())
            throw new UnsupportedOperationException("remove not supported");

        if (_current != null) {
            // The predecessor is read before the delete, so the successor can be taken from a
            // record still in the chain.
            final XCollection.Record previous = _current.getPrevious();
            _collection.delete(_current);
            // Enforces one remove per next(); a second call throws IllegalStateException.
            _current = null;
            // Re-derived from the surviving predecessor so it reflects the chain after the
            // deletion.
            _next = previous.getNext();
            return;
        }
        throw new IllegalStateException();
    }
}
