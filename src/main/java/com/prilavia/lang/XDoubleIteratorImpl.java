/*
 * Walks an XDoubleCollection's linked records from the record after head() up to tail(), which
 * bound the chain and are never returned as values. valueOf captures head's successor and the tail
 * at creation, and toFirst recaptures them. next advances _current and _next together, and remove
 * deletes _current through the collection.
 */
package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * XDoubleIterator implementation.
 */
final class XDoubleIteratorImpl implements XDoubleIterator
{
	public static XDoubleIteratorImpl valueOf(XDoubleCollection collection)
	{
		XDoubleIteratorImpl retval = new XDoubleIteratorImpl();
		retval._collection = collection;
		retval._next = collection.head().getNext();
		retval._tail = collection.tail();
		return retval;
	}

	private XDoubleIteratorImpl()
	{
	}

	private XCollection.Record _current;
	private XDoubleCollection _collection;
	private XCollection.Record _next;
	private XCollection.Record _tail;

	@Override
	public XDoubleIteratorImpl toFirst()
	{
		_current = null;
		_next = _collection.head().getNext();
		_tail = _collection.tail();
		return this;
	}

	public boolean hasNext()
	{
		return _next != _tail;
	}

	public double next()
	{
		if(_next == _tail) {
			throw new NoSuchElementException();
		}

		_current = _next;
		_next = _next.getNext();
		return _collection.valueOf(_current);
	}

	public void remove()
	{
		if (!_collection.supportsIteratorModifications()) {
			throw new UnsupportedOperationException("remove not supported");
		}

		if(_current != null) {
			// The predecessor is read before delete so _next can be re-derived from it afterwards;
			// clearing _current allows only one remove per next.
			XCollection.Record previous = _current.getPrevious();
			_collection.delete(_current);
			_current = null;
			_next = previous.getNext();
		}
		else {
			throw new IllegalStateException();
		}
	}
}
