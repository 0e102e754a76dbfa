package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * A specialized LinkedList implementation for <code>long</code> entries.
 */
public class XLongLinkedList extends XLongCollectionBase implements XLongList {

	/** the head node */
	private transient LongNode _head;

	/** the tail node */
	private transient LongNode _tail;

	/** the size */
	private transient int _size;

	/**
	 * Creates a new instance with a default capacity
	 */
	public XLongLinkedList() { this(4); }

	/**
	 * Creates a new instance with the specified capacity
	 * 
	 * @param capacity
	 *            The capacity of the list
	 */
	public XLongLinkedList(final int capacity) {
		// Two sentinel nodes bracket the live elements; the live values sit strictly between _head
		// and _tail, so an empty list is _head._next == _tail.
		_head = newNode();
		_tail = newNode();
		_head._next = _tail;
		_tail._previous = _head;
		// Spare nodes are pre-linked after _tail as a free list; addLast and addBefore take from
		// it and only allocate when _tail._next is null.
		LongNode previous = _tail;
		int i = 0;
		while (i++ < capacity) {
			final LongNode newNode = newNode();
			newNode._previous = previous;
			previous._next = newNode;
			previous = newNode;
		}
	}

	/**
	 * Creates a new instance populated from a source
	 * 
	 * @param source
	 *            The source to populate from
	 */
	public XLongLinkedList(final XLongCollection source) {
		// Pre-sizes the free list to the source size so populating it allocates no further nodes.
		this(source.size());
		addAll(source);
	}

	public static XLongLinkedList newInstance() { return new XLongLinkedList(); }

	@Override
	public final boolean add(final long value) {
		addLast(value);
		return true;
	}

	@Override
	public final long get(final int index) {
		// nodeAt walks from the head only, so lookup is linear in index.
		if (index >= 0 && index < _size) return nodeAt(index)._value;
		else throw new IndexOutOfBoundsException("index: " + index);
	}

	@Override
	public final long set(final int index, final long value) {
		if (index >= 0 && index < _size) {
			final LongNode node = nodeAt(index);
			final long previousValue = node._value;
			node._value = value;
			return previousValue;
		} else throw new IndexOutOfBoundsException("index: " + index);
	}

	@Override
	public final void add(final int index, final long value) {
		// index == _size resolves to the _tail sentinel, so inserting before it appends.
		if (index >= 0 && index <= _size) addBefore(nodeAt(index), value);
		else throw new IndexOutOfBoundsException("index: " + index);
	}

	@Override
	public final boolean addAll(final int index, final XLongCollection values) {
		if (index >= 0 && index <= _size) {
			// indexNode stays fixed while inserting before it, so the values land in iteration
			// order ahead of the original element.
			final LongNode indexNode = nodeAt(index);
			for (final XLongIterator i = values.iterator(); i.hasNext();)
				addBefore(indexNode, i.next());
			return values.size() == 0 ? false : true;
		} else throw new IndexOutOfBoundsException("index: " + index);
	}

	@Override
	public final long remove(final int index) {
		if (index >= 0 && index < _size) {
			final LongNode node = nodeAt(index);
			final long previousValue = node._value;
			delete(node);
			return previousValue;
		} else throw new IndexOutOfBoundsException("index: " + index);
	}

	@Override
	public final int indexOf(final long value) {
		int index = 0;
		LongNode n = _head;
		final LongNode end = _tail;
		while ((n = n._next) != end) {
			if (value == n._value) return index;
			index++;
		}
		return -1;
	}

	@Override
	public final int lastIndexOf(final long value) {
		// Walks backwards from _tail, so index starts at the last position and counts down.
		int index = size() - 1;
		LongNode n = _tail;
		final LongNode end = _head;
		while ((n = n._previous) != end) {
			if (value == n._value) return index;
			index--;
		}
		return -1;
	}

	@Override
	public XLongIterator iterator() { return listIterator(); }

	@Override
	public XLongListIterator listIterator() {
		// The iterator is bounded by the size captured here, not by reaching _tail.
		return XLongLinkedListIterator.valueOf(this, _head._next, 0, _size);
	}

	@Override
	public XLongListIterator listIterator(final int index) {
		if (index >= 0 && index <= _size) return XLongLinkedListIterator.valueOf(this, nodeAt(index), index, _size);
		else throw new IndexOutOfBoundsException("index: " + index);
	}

	@Override
	public final XLongList subList(final int fromIndex, final int toIndex) {
		// The sublist bounds are exclusive sentinels: the node before fromIndex and the node at
		// toIndex. For fromIndex 1 and toIndex 3, the bounds are the nodes at 0 and 3, and the
		// size is 2.
		if (fromIndex >= 0 && toIndex <= _size && fromIndex <= toIndex) return SubList.valueOf(this, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
		else throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + " for list of size: " + _size);
	}

	/**
	 * Return the first element.
	 * 
	 * @return the first element
	 * @throws NoSuchElementException
	 *             if this list is empty
	 */
	public final long getFirst() {
		final LongNode node = _head._next;
		if (node == _tail) throw new NoSuchElementException();
		else return node._value;
	}

	/**
	 * Return the last element.
	 * 
	 * @return the last element
	 * @throws NoSuchElementException
	 *             if this list is empty
	 */
	public final long getLast() {
		final LongNode node = _tail._previous;
		if (node == _head) throw new NoSuchElementException();
		else return node._value;
	}

	/**
	 * Inserts the specified element at the beginning of this list.
	 * 
	 * @param value
	 *            the element to add
	 */
	public final void addFirst(final long value) {
		addBefore(_head._next, value);
	}

	/**
	 * Appends the specified element to the end of this list.
	 * 
	 * @param value
	 *            the element to add
	 */
	public void addLast(final long value) {
		// Writing into the current _tail turns it into a live node and makes the first free node
		// the new tail sentinel. This keeps append free of relinking, but a free node must exist
		// first.
		if (_tail._next == null) increaseCapacity();
		_tail._value = value;
		_tail = _tail._next;
		_size++;
	}

	/**
	 * Removes and returns the first element.
	 * 
	 * @return the first element
	 * @throws NoSuchElementException
	 *             if this list is empty
	 */
	public final long removeFirst() {
		final LongNode first = _head._next;
		if (first == _tail) throw new NoSuchElementException();
		else {
			final long previousValue = first._value;
			delete(first);
			return previousValue;
		}
	}

	/**
	 * Removes and returns the last element.
	 * 
	 * @return the last element
	 * @throws NoSuchElementException
	 *             if this list is empty
	 */
	public final long removeLast() {
		// The last live node becomes the tail sentinel again; the former tail stays at the front
		// of the free list.
		if (_size == 0) throw new NoSuchElementException();
		else {
			_size--;
			final LongNode last = _tail._previous;
			final long previousValue = last._value;
			_tail = last;
			// Cleared values are set to -1 so a recycled node does not carry a stale value.
			last._value = -1L;
			return previousValue;
		}
	}

	public final void addBefore(final LongNode next, final long value) {
		// Unlike addLast, this unlinks a free node and splices it in before next, leaving _tail
		// where it is.
		if (_tail._next == null) increaseCapacity();
		// get the new node
		final LongNode newNode = _tail._next;

		// Remove the node from the available node list
		final LongNode tailNext = _tail._next = newNode._next;
		// The free list must stay doubly linked back to _tail after its first node is taken.
		if (tailNext != null) tailNext._previous = _tail;

		// We are inserting before this node
		final LongNode previous = next._previous;
		previous._next = newNode;
		next._previous = newNode;
		// Keep the pointers in order
		newNode._next = next;
		newNode._previous = previous;

		newNode._value = value;
		_size++;
	}

	private final LongNode nodeAt(int index) {
		LongNode node = _head;
		// Steps index + 1 times from the sentinel, so index 0 yields the first element and index
		// _size yields _tail.
		while (index-- >= 0)
			node = node._next;
		return node;
	}

	@Override
	public final LongNode head() { return _head; }

	@Override
	public final LongNode tail() { return _tail; }

	@Override
	public final long valueOf(final XCollection.Record record) { return ((LongNode)record)._value; }

	@Override
	public final void delete(final XCollection.Record r) {
		final LongNode node = (LongNode)r;
		_size--;
		// The node is unlinked from the live chain before it is pushed onto the front of the free
		// list after _tail, so its links can be reused.
		node._value = -1L;
		// Just take it out of the chain
		node._previous._next = node._next;
		node._next._previous = node._previous;

		// put the node in the beginning of the available nodes list
		final LongNode next = _tail._next;
		node._previous = _tail;
		node._next = next;
		_tail._next = node;
		if (next != null) next._previous = node; 
	}

	@Override
	public final boolean contains(final long value) { return indexOf(value) >= 0; }

	@Override
	public final int size() { return _size; }

	@Override
	public final void clear() {
		_size = 0;
		// Live nodes are not unlinked; moving _tail back to the first node after _head turns them
		// all into free nodes at once. Old values remain until they are overwritten.
		_tail = _head._next;
	}

	@Override
	public XLongList unmodifiable() { return (XLongList)super.unmodifiable(); }

	/**
	 * Creates a new node; may be overridden by subclasses.
	 * 
	 * @return A new empty node instance
	 * 
	 */
	protected LongNode newNode() {
		return new LongNode();
	}

	/**
	 * Increases the capacity by 4
	 */
	private void increaseCapacity() {
		// Appends four linked spare nodes after _tail; the last node's _next stays null, marking
		// the end of the free list.
		final LongNode  newNode0 = newNode();
		_tail._next = newNode0;
		newNode0._previous = _tail;
		final LongNode newNode1 = newNode();
		newNode0._next = newNode1;
		newNode1._previous = newNode0;
		final LongNode newNode2 = newNode();
		newNode1._next = newNode2;
		newNode2._previous = newNode1;
		final LongNode newNode3 = newNode();
		newNode2._next = newNode3;
		newNode3._previous = newNode2;
	}

	public void reset() { clear(); }

	public static class LongNode implements XCollection.Record {
		/** The next node */
		private LongNode _next;

		/** The previous node */
		private LongNode _previous;

		/** The value */
		private long _value;

		/** ctor */
		protected LongNode() {
		}

		public final long getValue() { return _value; }

		@Override
		public final LongNode getNext() { return _next; }

		@Override
		public final LongNode getPrevious() { return _previous; }
	}

	/**
	 * A view over a span of the parent list, bounded by exclusive sentinel nodes that belong to
	 * the parent. All edits go through the parent, and the view adjusts its bounds and size to
	 * match.
	 */
	private final static class SubList extends XLongCollectionBase implements XLongList {

		private XLongLinkedList _list;
		/** The view this one was taken from, or null when taken from the list itself. */
		private SubList _parent;
		private LongNode _head;
		private LongNode _tail;
		private int _size;

		public static SubList valueOf(final XLongLinkedList list, final LongNode head, final LongNode tail, final int size) {
			final SubList subList = new SubList();
			subList._list = list;
			subList._head = head;
			subList._tail = tail;
			subList._size = size;
			return subList;
		}

		private static void resize(SubList subList, final int delta) {
			// A change made through a view changes the size of every view it was taken from.
			for (; subList != null; subList = subList._parent) subList._size += delta;
		}

		@Override
		public int size() {
			return _size;
		}

		@Override
		public XCollection.Record head() {
			return _head;
		}

		@Override
		public XCollection.Record tail() {
			return _tail;
		}

		@Override
		public long valueOf(final XCollection.Record record) {
			return _list.valueOf(record);
		}

		@Override
		public void delete(final XCollection.Record record) {
			_list.delete(record);
			// Changes that do not go through this view are not seen by its bounds or size.
			if (record == _head) _head = _head.getNext();
			else if (record == _tail) _tail = _tail.getPrevious();
			resize(this, -1);
		}

		@Override
		public boolean addAll(final XLongCollection values) {
			return addAll(_size, values); 
		}

		@Override
		public boolean addAll(final int index, final XLongCollection values) {
			if (index >= 0 && index <= _size) {
				final LongNode indexNode = nodeAt(index);
				for (final XLongIterator i = values.iterator(); i.hasNext();)
					_list.addBefore(indexNode, i.next());
				resize(this, values.size());
				return values.size() == 0 ? false : true;
			} else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public long get(final int index) {
			if (index >= 0 && index < _size) return nodeAt(index)._value;
			else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public long set(final int index, final long value) {
			if (index >= 0 && index < _size) {
				final LongNode node = nodeAt(index);
				final long previousValue = node._value;
				node._value = value;
				return previousValue;
			} else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public boolean add(final long element) {
			add(_size, element);
			return true;
		}

		@Override
		public void add(final int index, final long element) {
			if (index >= 0 && index <= _size) {
				_list.addBefore(nodeAt(index), element);
				resize(this, 1);
			} else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public long remove(final int index) {
			if (index >= 0 && index < _size) {
				final LongNode node = nodeAt(index);
				final long previousValue = node._value;
				_list.delete(node);
				resize(this, -1);
				return previousValue;
			} else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public int indexOf(final long value) {
			int index = 0;
			LongNode n = _head;
			final LongNode end = _tail;
			while ((n = n._next) != end) {
				if (value == n._value) return index;
				index++;
			}
			return -1;
		}

		@Override
		public int lastIndexOf(final long value) {
			int index = size() - 1;
			LongNode n = _tail;
			final LongNode end = _head;
			while ((n = n._previous) != end) {
				if (value == n._value) return index;
				index--;
			}
			return -1;
		}

		@Override
		public XLongListIterator listIterator() { return listIterator(0);}

		@Override
		public XLongListIterator listIterator(final int index) {
			if (index >= 0 && index <= _size) {
				final XLongLinkedListIterator itr = XLongLinkedListIterator.valueOf(_list, nodeAt(index), index, _size);
				itr._subList = this;
				return itr;
			} else throw new IndexOutOfBoundsException("index: " + index + " for list of size: " + _size);
		}

		@Override
		public XLongList subList(final int fromIndex, final int toIndex) {
			if (fromIndex >= 0 && toIndex <= _size && fromIndex <= toIndex) {
				final SubList subList = SubList.valueOf(_list, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
				subList._parent = this;
				return subList;
			}
			throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + " for list of size: " + _size);
		}

		private final LongNode nodeAt(int index) {
			// Walks from whichever bound is nearer. Index _size gives the tail bound, since the
			// backward walk takes zero steps.
			if (index <= (_size >> 1)) {
				LongNode node = _head;
				while (index-- >= 0)
					node = node._next;
				return node;
			} else {
				LongNode node = _tail;
				index = _size - index;
				while (index-- > 0)
					node = node._previous;
				return node;
			}
		}

		@Override
		public void clear() {
			while (_size > 0) remove(0);
		}
	}

	private final static class XLongLinkedListIterator implements XLongListIterator {
		/** The list we're iterating over */
		private XLongLinkedList _list;

		/** The view we're iterating over, or null when it is the list itself */
		private SubList _subList;

		/** The next node to be processed */
		private LongNode _nextNode;

		/** The current node being iterated over or null if methods are not allowed to be called on it */
		private LongNode _currentNode;

		/** The iterator length */
		private int _length;

		/** the index of the next element */
		private int _nextIndex;

		/**
		 * Returns a new iterator instance
		 * 
		 * @param nextNode
		 *            the next node to be iterated over
		 * @return The instance
		 */
		public static XLongLinkedListIterator valueOf(final XLongLinkedList list, final LongNode nextNode, final int nextIndex, final int size) {
			final XLongLinkedListIterator itr = new XLongLinkedListIterator();
			itr._list = list;
			itr._nextNode = nextNode;
			itr._nextIndex = nextIndex; 
			itr._length = size;
			return itr;
		}

		@Override
		public boolean hasNext() { return _nextIndex != _length; }

		@Override
		public long next() {
			// Termination relies on the captured length, which add and remove keep in step with
			// the list.
			if (_nextIndex == _length) throw new NoSuchElementException();
			_nextIndex++; 
			_currentNode = _nextNode;
			_nextNode = _nextNode._next;
			return _currentNode.getValue();
		}

		@Override
		public int nextIndex() { return _nextIndex; }

		@Override
		public boolean hasPrevious() { return _nextIndex != 0; }

		@Override
		public long previous() {
			if (_nextIndex == 0) throw new NoSuchElementException();
			_nextIndex--;
			// After previous, the returned node is also the next node, so remove must tell which
			// direction it was reached from.
			_currentNode = _nextNode = _nextNode._previous;
			return _currentNode.getValue();
		}

		@Override
		public int previousIndex() { return _nextIndex - 1; }

		@Override
		public void add(final long value) { 
			if (_list.supportsIteratorModifications()) {
				_list.addBefore(_nextNode, value);
				SubList.resize(_subList, 1);
				// A null current node forbids set or remove until next or previous is called
				// again.
				_currentNode = null;
				_length++;
				_nextIndex++;
			} else throw new UnsupportedOperationException("not supported");
		}

		@Override
		public void set(final long value) { 
			if (_list.supportsIteratorModifications()) {
				if (_currentNode == null) throw new IllegalStateException();
				_currentNode._value = value;
			} else throw new UnsupportedOperationException("not supported");
		}

		@Override
		public void remove() {
			if (_list.supportsIteratorModifications()) {
				if (_currentNode == null) throw new IllegalStateException();
				// If the node was reached by previous, the cursor moves forward past it. If it was
				// reached by next, the next index moves back one.
				if (_nextNode == _currentNode) _nextNode = _nextNode._next;
				else _nextIndex--;
				_list.delete(_currentNode);
				SubList.resize(_subList, -1);
				_currentNode = null;
				_length--;
			} else throw new UnsupportedOperationException("not supported");
		}

		@Override
		public final XLongLinkedListIterator toFirst() {
			// Rewinds against the present head and size of the list or view, so a reused iterator
			// sees later changes.
			_nextNode = (_subList == null ? _list._head : _subList._head)._next;
			_nextIndex = 0;
			_length = _subList == null ? _list._size : _subList._size;
			return this;
		}
	}
}
