/*
 * Stores an ordered list of ints in doubly linked nodes between a fixed head node and a moving
 * tail node, with spare nodes chained after the tail as a reserve so inserts reuse them instead of
 * allocating. Inserts take a reserve node and splice it before a given node, and deletes unlink a
 * node and push it back just after the tail. addLast, removeLast and clear only move the tail.
 * Index lookups walk from the head, and index size maps to the tail. Sub-list views and iterators
 * share these nodes, change them through the list's addBefore and delete, and pass size changes up
 * a chain of parent views.
 */
package com.prilavia.lang;

import java.util.NoSuchElementException;

public class XIntLinkedList extends XIntCollectionBase implements XIntList {
	//==============================================================================
	// NODE
	public static class IntNode implements XCollection.Record {
		//==============================================================================
		// MEMBERS
		private IntNode _next;
		/**
		 * Both links serve two chains: live nodes run from the head to the tail, and reserve nodes
		 * continue past the tail until a null _next.
		 */
		private IntNode _previous;

		/**
		 * Holds the element of a live node; delete and removeLast write -1 into the nodes they
		 * retire, and the tail node's value is not part of the list.
		 */
		private int _value;

		/**
		 * Nodes come from the list's newNode, so a subclass of the list can supply its own node
		 * type.
		 */
		protected IntNode() {
		}

		public final int getValue() {
			return _value;
		}

		@Override
		public final IntNode getNext() {
			return _next;
		}

		@Override
		public final IntNode getPrevious() {
			return _previous;
		}

	}

	//==============================================================================
	// MEMBERS
	private transient IntNode _head = newNode();
	/**
	 * The head never holds an element. The tail marks the end and moves: addLast writes into it
	 * and advances to the next reserve node, while removeLast and clear move it back toward the
	 * head. Nodes after the tail are the reserve pool.
	 */
	private transient IntNode _tail = newNode();

	/**
	 * Counts live nodes between head and tail; views and iterators keep their own counts.
	 */
	private transient int _size;

	//==============================================================================
	// CONST
	public XIntLinkedList() {
		// Starts with four reserve nodes.
		this(4);
	}

	//==============================================================================
	public XIntLinkedList(int capacity) {
		// Linking head straight to tail makes the list empty, so forward scans stop at once.
		_head._next = _tail;
		_tail._previous = _head;
		// Create specified number of nodes
		IntNode previous = _tail;
		int i = 0;
		// The post-increment runs the body exactly capacity times; a zero or negative capacity
		// leaves no reserve, and the first insert then calls increaseCapacity.
		while (i++ < capacity) {
			IntNode newNode = newNode();
			newNode._previous = previous;
			previous._next = newNode;
			previous = newNode;
		}
	}

	//==============================================================================
	public XIntLinkedList(XIntCollection values) {
		// Sizes the reserve to values.size() before addAll(values) appends them.
		this(values.size());
		addAll(values);
	}

	//==============================================================================
	public static XIntLinkedList newInstance() {
		return new XIntLinkedList();
	}

	//==============================================================================
	@Override
	public final boolean add(int value) {
		addLast(value);
		return true;
	}

	//==============================================================================
	@Override
	public final int get(int index) {
		if (index < 0 || index >= _size) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		// After the range check, nodeAt lands on a live node and never on the head or tail.
		return nodeAt(index)._value;
	}

	//==============================================================================
	@Override
	public final int set(int index, int value) {
		if (index < 0 || index >= _size) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		IntNode node = nodeAt(index);
		int previousValue = node._value;
		node._value = value;
		return previousValue;
	}

	//==============================================================================
	@Override
	public final void add(int index, int value) {
		// index == size is allowed: nodeAt(size) returns the tail, so addBefore appends.
		if (index < 0 || index > _size) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		addBefore(nodeAt(index), value);
	}

	//==============================================================================
	@Override
	public final boolean addAll(int index, XIntCollection values) {
		// Check arg
		if (index < 0 || index > _size) {
			throw new IndexOutOfBoundsException("index: " + index);
		}

		// Locate index node
		IntNode indexNode = nodeAt(index);
		// Add items;
		XIntIterator i = values.iterator();
		// Every value goes before the same node, so iteration order is kept: inserting 7 and 8 at
		// index 1 of [1,2] gives [1,7,2] and then [1,7,8,2].
		while (i.hasNext()) {
			addBefore(indexNode, i.next());
		}
		// Returns false only for an empty source.
		return values.size() != 0;
	}

	//==============================================================================
	@Override
	public final int removeIndex(int index) {
		if (index < 0 || index >= _size) {
			throw new IndexOutOfBoundsException("index: " + index);
		}

		IntNode node = nodeAt(index);
		// The value is read before delete, because delete overwrites it with -1.
		int previousValue = node._value;
		delete(node);

		return previousValue;
	}

	//==============================================================================
	@Override
	public final int indexOf(int value) {
		int index = 0;
		// The loop advances before each comparison, so the head is never compared and reaching the
		// tail ends the scan.
		for (IntNode n = _head, end = _tail; (n = n._next) != end; index++)
			if (value == n._value)
				return index;
		return -1;
	}

	//==============================================================================
	@Override
	public final int lastIndexOf(int value) {
		// Counts down from size-1 while walking back from the tail, so the first match found is
		// the last occurrence.
		int index = size() - 1;
		for (IntNode n = _tail, end = _head; (n = n._previous) != end; index--)
			if (value == n._value)
				return index;
		return -1;
	}

	//==============================================================================
	@Override
	public XIntIterator iterator() {
		return listIterator();
	}

	//==============================================================================
	@Override
	public XIntListIterator listIterator() {
		// The iterator captures _size now, and its hasNext compares against that count rather than
		// looking for the tail.
		return XIntLinkedListIterator.valueOf(this, _head._next, 0, _size);
	}

	//==============================================================================
	@Override
	public XIntListIterator listIterator(int index) {
		if (index < 0 || index > _size) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		// nodeAt(index) is the node next() will return; for index == size it is the tail, so only
		// previous() can move.
		return XIntLinkedListIterator.valueOf(this, nodeAt(index), index, _size);
	}

	//==============================================================================
	@Override
	public final XIntList subList(int fromIndex, int toIndex) {
		if (fromIndex < 0 || toIndex > _size || fromIndex > toIndex) {
			throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex
					+ " for list of size: " + _size);
		}
		// The view is bounded by two nodes it never exposes: the node before fromIndex and the
		// node at toIndex. For [a,b,c,d] and subList(1,3) these are a and d, which leaves b and c.
		// With fromIndex 0, the lower bound is the list's head.
		return SubList.valueOf(this, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
	}

	//==============================================================================
	public final int getFirst() {
		IntNode node = _head._next;
		// In an empty list the tail follows the head directly.
		if (node == _tail) {
			throw new NoSuchElementException();
		}

		return node._value;
	}

	//==============================================================================
	public final int getLast() {
		IntNode node = _tail._previous;
		if (node == _head) {
			throw new NoSuchElementException();
		}

		return node._value;
	}

	//==============================================================================
	public final void addFirst(int value) {
		addBefore(_head._next, value);
	}

	//==============================================================================
	public void addLast(int value) {
		// addLast turns the tail node itself into the new last element and makes the next reserve
		// node the tail, so a reserve node must exist first.
		if (_tail._next == null) {
			increaseCapacity();
		}

		_tail._value = value;
		_tail = _tail._next;
		_size++;
	}

	//==============================================================================
	public final int removeFirst() {
		IntNode first = _head._next;
		if (first == _tail) {
			throw new NoSuchElementException();
		}

		int previousValue = first._value;
		delete(first);
		return previousValue;
	}

	//==============================================================================
	public final int removeLast() {
		if (_size == 0) {
			throw new NoSuchElementException();
		}
		// Nothing is unlinked: the last element's node becomes the tail, and the old tail stays
		// right after it as the first reserve node. For [5,9], the node holding 9 becomes the tail
		// and 9 is returned.
		_size--;

		IntNode last = _tail._previous;

		int previousValue = last._value;

		_tail = last;
		last._value = -1;

		return previousValue;
	}

	//==============================================================================
	public final void addBefore(IntNode next, int item) {
		// Grows only when the reserve is empty, because increaseCapacity overwrites the tail's
		// next link.
		if (_tail._next == null) {
			increaseCapacity();
		}

		// Extract from reserve nodes
		IntNode newNode = _tail._next;
		// Unhooks the first reserve node and relinks the rest of the reserve to the tail.
		IntNode tailNext = _tail._next = newNode._next;
		if (tailNext != null) {
			tailNext._previous = _tail;
		}

		// Add to this list just before next node
		IntNode previous = next._previous;
		// Splices the node between next and its old predecessor; when next is the tail, the value
		// is appended.
		newNode._value = item;
		previous._next = newNode;
		next._previous = newNode;
		newNode._next = next;
		newNode._previous = previous;
		_size++;
	}

	//==============================================================================
	private final IntNode nodeAt(int index) {
		IntNode node = _head;
		// Takes index+1 steps from the head: nodeAt(0) is the first element and nodeAt(size) is
		// the tail. Callers check the range first.
		for (int i = index; i-- >= 0;) {
			node = node._next;
		}
		return node;
	}

	//==============================================================================
	@Override
	public final IntNode head() {
		// Exposes the exclusive boundary node; the first element is head().getNext().
		return _head;
	}

	//==============================================================================
	@Override
	public final IntNode tail() {
		return _tail;
	}

	//==============================================================================
	@Override
	public final int valueOf(XCollection.Record record) {
		// The record must be an IntNode, or the cast throws ClassCastException.
		return ((IntNode) record)._value;
	}

	//==============================================================================
	@Override
	public final void delete(XCollection.Record record) {
		// Accepts any live node, including one reached through a view or an iterator. The unlinked
		// node goes in just after the tail, so addBefore reuses it first.
		IntNode node = ((IntNode) record);
		_size--;
		node._value = -1;
		node._previous._next = node._next;
		node._next._previous = node._previous;

		// This is the former first reserve node, or null when the pool was empty.
		IntNode next = _tail._next;
		node._previous = _tail;
		node._next = next;
		_tail._next = node;

		if (next != null) {
			next._previous = node;
		}
	}

	//==============================================================================
	@Override
	public final boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	//==============================================================================
	@Override
	public final int size() {
		return _size;
	}

	//==============================================================================
	@Override
	public final void clear() {
		// Only the tail moves, back to the first node after the head. The old elements, the old
		// tail and the reserve stay chained after it as reserve, so no node is freed or
		// overwritten.
		_size = 0;
		_tail = _head._next;
	}

	//==============================================================================
	@Override
	public XIntList unmodifiable() {
		return (XIntList) super.unmodifiable();
	}

	//==============================================================================
	protected IntNode newNode() {
		// The head and tail field initializers call this before any constructor body runs, so an
		// override runs before the subclass's own fields are set.
		return new IntNode();
	}

	//==============================================================================
	private void increaseCapacity() {
		// Appends four new nodes after the tail. It replaces the tail's next link, so it is called
		// only when that link is null; otherwise existing reserve nodes would be detached.
		IntNode first = newNode();
		_tail._next = first;
		first._previous = _tail;
		IntNode second = newNode();
		first._next = second;
		second._previous = first;
		IntNode third = newNode();
		second._next = third;
		third._previous = second;
		IntNode fourth = newNode();
		third._next = fourth;
		fourth._previous = third;
	}

	//==============================================================================
	public void reset() {
		// Has the same effect as clear.
		clear();
	}

	//==============================================================================
	private static final class SubList extends XIntCollectionBase implements XIntList {
		private XIntLinkedList _list;
		/** The view this one was taken from, or null when taken from the list itself. */
		private SubList _parent;
		/**
		 * Exclusive bounds: _head is the node before the first element and _tail the node after
		 * the last.
		 */
		private IntNode _head;
		private IntNode _tail;
		/**
		 * Kept by hand: only changes made through this view, its child views or their iterators
		 * update it.
		 */
		private int _size;

		//==============================================================================
		public static SubList valueOf(XIntLinkedList list, IntNode head, IntNode tail, int size) {
			SubList subList = new SubList();
			subList._list = list;
			subList._head = head;
			subList._tail = tail;
			subList._size = size;
			return subList;
		}

		//==============================================================================
		private static void resize(SubList subList, int delta) {
			// A change made through a view changes the size of every view it was taken from.
			for (; subList != null; subList = subList._parent) {
				// For a view of a view, removing one element through the child lowers both counts
				// by one. A null start, as a plain list iterator passes, does nothing.
				subList._size += delta;
			}
		}

		//==============================================================================
		@Override
		public int size() {
			return _size;
		}

		//==============================================================================
		@Override
		public XCollection.Record head() {
			return _head;
		}

		//==============================================================================
		@Override
		public XCollection.Record tail() {
			return _tail;
		}

		//==============================================================================
		@Override
		public int valueOf(XCollection.Record record) {
			// The list reads the value from the node.
			return _list.valueOf(record);
		}

		//==============================================================================
		@Override
		public void delete(XCollection.Record record) {
			// Removes through the list, then counts the removal in this view and all of its
			// ancestors.
			_list.delete(record);
			if (record == _head) {
				_head = _head.getNext();
			}
			else
				if (record == _tail) {
					_tail = _tail.getPrevious();
				}
			resize(this, -1);
		}

		//==============================================================================
		@Override
		public boolean addAll(XIntCollection values) {
			return addAll(_size, values);
		}

		//==============================================================================
		@Override
		public boolean addAll(int index, XIntCollection values) {
			// Check arg
			if (index < 0 || index > _size) {
				throw new IndexOutOfBoundsException("index: " + index);
			}

			// Locate index node
			IntNode indexNode = nodeAt(index);
			// Add items;
			XIntIterator iter = values.iterator();
			// Each value goes before the same node, so order is kept, and the view's end boundary
			// stays where it is.
			while (iter.hasNext()) {
				_list.addBefore(indexNode, iter.next());
			}

			// Adds values.size() once, after the loop, to this view and its ancestors.
			resize(this, values.size());

			return values.size() != 0;
		}

		//==============================================================================
		@Override
		public int get(int index) {
			if (index < 0 || index >= _size) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			return nodeAt(index)._value;
		}

		//==============================================================================
		@Override
		public int set(int index, int element) {
			if (index < 0 || index >= _size) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			IntNode node = nodeAt(index);
			int previousValue = node._value;
			node._value = element;
			return previousValue;
		}

		//==============================================================================
		@Override
		public boolean add(int element) {
			add(_size, element);
			return true;
		}

		//==============================================================================
		@Override
		public void add(int index, int element) {
			if (index < 0 || index > _size) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			// nodeAt(_size) is the view's end boundary, so add(_size, x) appends to the view,
			// which inserts into the middle of the list when the view ends early.
			_list.addBefore(nodeAt(index), element);

			resize(this, 1);
		}

		//==============================================================================
		@Override
		public int removeIndex(int index) {
			if (index < 0 || index >= _size) {
				throw new IndexOutOfBoundsException("index: " + index);
			}

			IntNode node = nodeAt(index);
			int previousValue = node._value;
			// The value is read first, because delete writes -1 into the node.
			_list.delete(node);

			resize(this, -1);

			return previousValue;
		}

		//==============================================================================
		@Override
		public int indexOf(int value) {
			int index = 0;
			for (IntNode n = _head, end = _tail; (n = n._next) != end; index++)
				if (value == n._value)
					return index;
			return -1;
		}

		//==============================================================================
		@Override
		public int lastIndexOf(int value) {
			int index = size() - 1;
			for (IntNode n = _tail, end = _head; (n = n._previous) != end; index--)
				if (value == n._value)
					return index;
			return -1;
		}

		@Override
		public XIntListIterator listIterator() {
			return listIterator(0);
		}

		@Override
		public XIntListIterator listIterator(int index) {
			if (index < 0 || index > _size) {
				throw new IndexOutOfBoundsException("index: " + index + " for list of size: " + _size);
			}

			// The iterator works on the list with this view's count as its length, and _subList
			// makes its add and remove update the view sizes.
			XIntLinkedListIterator itr = XIntLinkedListIterator.valueOf(_list, nodeAt(index), index, _size);
			itr._subList = this;
			return itr;
		}

		@Override
		public XIntList subList(int fromIndex, int toIndex) {
			if (fromIndex < 0 || toIndex > _size || fromIndex > toIndex) {
				throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex
						+ " for list of size: " + _size);
			}
			// Takes the bounds from this view's nodes, and _parent links the child so that its
			// changes reach this view's count.
			SubList subList = valueOf(_list, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex
					- fromIndex);
			subList._parent = this;
			return subList;
		}

		//==============================================================================
		private final IntNode nodeAt(int index) {
			// Walks from whichever bound is closer. With size 4, index 2 takes three steps forward
			// from _head, index 3 takes one step back from _tail, and index 4 takes none and
			// returns _tail.
			if (index <= _size >> 1) {
				IntNode node = _head;
				for (int i = index; i-- >= 0;) {
					node = node._next;
				}
				return node;
			}
			else {
				IntNode node = _tail;
				for (int i = _size - index; i-- > 0;) {
					node = node._previous;
				}
				return node;
			}
		}

		@Override
		public void clear() {
			// Removes the first element until the count reaches zero; each pass unlinks one node
			// and updates every ancestor count.
			while (_size > 0) {
				this.removeIndex(0);
			}
		}
	}

	//==============================================================================
	private static final class XIntLinkedListIterator implements XIntListIterator {
		private XIntLinkedList _list;
		/** The view this iterator runs over, or null when it runs over the list itself. */
		private SubList _subList;
		private IntNode _nextNode;
		/**
		 * Set by next and previous and cleared by add and remove, so set and remove need a fresh
		 * move before them.
		 */
		private IntNode _currentNode;
		private int _length;
		private int _nextIndex;

		public static XIntLinkedListIterator valueOf(XIntLinkedList list, IntNode nextNode, int nextIndex, int size) {
			XIntLinkedListIterator itr = new XIntLinkedListIterator();
			itr._list = list;
			itr._nextNode = nextNode;
			itr._nextIndex = nextIndex;
			itr._length = size;
			return itr;
		}

		//==============================================================================
		@Override
		public boolean hasNext() {
			// Compares against the stored count and does not look at the node chain.
			return _nextIndex != _length;
		}

		//==============================================================================
		@Override
		public int next() {
			if (_nextIndex == _length) {
				throw new NoSuchElementException();
			}

			_nextIndex++;
			_currentNode = _nextNode;
			_nextNode = _nextNode._next;
			return _currentNode._value;
		}

		//==============================================================================
		@Override
		public int nextIndex() {
			return _nextIndex;
		}

		//==============================================================================
		@Override
		public boolean hasPrevious() {
			return _nextIndex != 0;
		}

		//==============================================================================
		@Override
		public int previous() {
			if (_nextIndex == 0) {
				throw new NoSuchElementException();
			}

			_nextIndex--;
			// Moving back makes the returned node the next node as well, so a next() right after
			// it returns the same value again.
			_currentNode = _nextNode = _nextNode._previous;
			return _currentNode._value;
		}

		//==============================================================================
		@Override
		public int previousIndex() {
			return _nextIndex - 1;
		}

		//==============================================================================
		@Override
		public void add(int value) {
			if (!_list.supportsIteratorModifications()) {
				throw new UnsupportedOperationException("not supported");
			}
			// The value goes before the cursor, so next() is unaffected and previous() would
			// return the new value.
			_list.addBefore(_nextNode, value);
			// Does nothing when _subList is null.
			SubList.resize(_subList, 1);
			_currentNode = null;
			_length++;
			_nextIndex++;
		}

		//==============================================================================
		@Override
		public void set(int value) {
			if (!_list.supportsIteratorModifications()) {
				throw new UnsupportedOperationException("not supported");
			}
			if (_currentNode == null) {
				throw new IllegalStateException();
			}
			_currentNode._value = value;
		}

		//==============================================================================
		@Override
		public void remove() {
			if (!_list.supportsIteratorModifications()) {
				throw new UnsupportedOperationException("not supported");
			}
			if (_currentNode == null) {
				throw new IllegalStateException();
			}
			// After previous(), the current and next nodes are the same, so the cursor steps past
			// the node and the index holds. After next(), the removed node sits before the cursor,
			// so the index drops by one. The next link is read here because delete relinks the
			// node into the reserve.
			if (_nextNode == _currentNode) {
				_nextNode = _nextNode._next;
			}
			else {
				_nextIndex--;
			}
			_list.delete(_currentNode);
			SubList.resize(_subList, -1);
			_currentNode = null;
			_length--;
		}

		@Override
		public final XIntLinkedListIterator toFirst() {
			// Restarts at the current first node of the list or view and takes its size again, so
			// it sees changes made since the iterator was created.
			_nextNode = (_subList == null ? _list._head : _subList._head)._next;
			_nextIndex = 0;
			_length = _subList == null ? _list._size : _subList._size;
			return this;
		}
	}
}
