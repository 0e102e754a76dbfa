/*
 * Walks an XShortCollection's record chain from the record after its head up to its tail record,
 * reading each short through the collection. remove deletes the last returned record and continues
 * from whatever then follows its predecessor, and toFirst rewinds.
 */
package com.prilavia.lang;

import java.util.NoSuchElementException;

final class XShortIteratorImpl implements XShortIterator {
	
	public static XShortIteratorImpl valueOf(XShortCollection collection) {
		XShortIteratorImpl iterator = new XShortIteratorImpl();
		iterator._collection = collection;
		iterator._next = collection.head().getNext();
		iterator._tail = collection.tail();
		return iterator;
	}

	private XShortIteratorImpl() {
	}	

	public XShortIteratorImpl toFirst() {
		_current = null;
		_next = _collection.head().getNext();
		_tail = _collection.tail();
		return this;
	}	

	public boolean hasNext() {
		return (_next != _tail);
	}

	public short next() {
		if (_next == _tail) {
			throw new NoSuchElementException();
		}
		
		_current = _next;
		_next = _next.getNext();
		return _collection.valueOf(_current);
	}

	public void remove() {
		if (!_collection.supportsIteratorModifications())
			throw new UnsupportedOperationException("remove not supported");
		// _current is null before the first next and right after a remove, so two removes in a row
		// throw.
		if (_current != null) {
			XCollection.Record previous = _current.getPrevious();
			_collection.delete(_current);
			_current = null;
			// The successor is read after the delete, so it reflects the relinked chain.
			_next = previous.getNext();
		} else {
			throw new IllegalStateException();
		}
	}

	private XShortCollection _collection;
	private XCollection.Record _current;
	private XCollection.Record _next;
	private XCollection.Record _tail;
}
