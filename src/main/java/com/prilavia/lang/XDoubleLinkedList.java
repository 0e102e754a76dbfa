package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * A doubly linked list of primitive doubles that reuses freed nodes. Nodes run from the _head
 * sentinel through the elements to _tail, which is always a free node acting as the end marker.
 * Spare nodes follow _tail until a null _next. Removed nodes go back into that spare run rather
 * than being dropped.
 */
public class XDoubleLinkedList extends XDoubleCollectionBase implements XDoubleList {

	/**
	 * A node in a double linked list.
	 */
	public static class DoubleNode implements XCollection.Record {

		private DoubleNode _next;
		private DoubleNode _previous;
		private double _value;
				
		/**
		 * Default constructor.
		 */
		protected DoubleNode() {}
		
		/**
		 * Returns the value in the node.
		 * 
		 * @return The stored value.
		 */
		public final double getValue() { return _value; }
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XCollection.Record#getNext()
		 */
		@Override
		public final DoubleNode getNext() { return _next; }
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XCollection.Record#getPrevious()
		 */
		@Override
		public final DoubleNode getPrevious() { return _previous; }							
	}
			
	/**
	 * These initializers call newNode() before any subclass constructor runs, so an override must
	 * not rely on subclass fields.
	 */
	private transient DoubleNode _head = newNode();
	private transient DoubleNode _tail = newNode();
	/**
	 * Counts only the nodes strictly between _head and _tail.
	 */
	private transient int _size;
								
	/**
	 * Constructor that creates a double linked list.
	 */
	public XDoubleLinkedList() {
		// Four spare nodes besides _tail, the same step increaseCapacity grows by.
		this(4);
	}
		
	/**
	 * Constructor that creates a double linked list of the required capacity.
	 * 
	 * @param capacity The required capacity.
	 */
	public XDoubleLinkedList(int capacity) {
		// An empty list has _head linked straight to _tail. The loop then chains capacity spare
		// nodes after _tail; zero or a negative capacity adds none.
		_head._next = _tail;
		_tail._previous = _head;
		DoubleNode previous = _tail, newNode;
		int i = 0;
		while(i++ < capacity) {					
			newNode = newNode();
			newNode._previous = previous;
			previous._next = newNode;					
			previous = newNode;
		}		
	}
			
	/**
	 * Constructor that creates a linked list and initializes it with the contents
	 * of the collection specified.
	 * 
	 * @param values The values to populate the list with.
	 */	
	public XDoubleLinkedList(XDoubleCollection values) {
		// One spare per value lets n appends run without growing; after them _tail sits on the
		// last spare.
		this(values.size());
		addAll(values);
	}	
	
	/**
	 * Creates a new list using the default constructor.
	 * 
	 * @return The newly created list.
	 */
	public static XDoubleLinkedList newInstance() {
		return new XDoubleLinkedList();
	}	
		
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollection#add(double)
	 */
	@Override
	public final boolean add(double value) {
		addLast(value);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#get(int)
	 */
	@Override
	public final double get(int index) {
		// nodeAt walks from _head, so a lookup costs index + 1 steps.
		if ((index < 0) || (index >= _size)) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		return nodeAt(index)._value;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#set(int, double)
	 */
	@Override
	public final double set(int index, double value) {
		if ((index < 0) || (index >= _size)) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		DoubleNode node = nodeAt(index);
		double previousValue = node._value;
		node._value = value;
		return previousValue;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#add(int, double)
	 */
	@Override
	public final void add(int index, double value) {
		// index may equal _size. nodeAt(_size) is _tail, so the value is appended.
		if ((index < 0) || (index > _size)) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		addBefore(nodeAt(index), value);
	}
		
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#addAll(int, com.prilavia.lang.XDoubleCollection)
	 */
	@Override
	public final boolean addAll(int index, XDoubleCollection values) {
		if ((index < 0) || (index > _size)) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		// Every value goes in before the same node, so the values keep their iteration order and
		// land ahead of the element that was at index.
		DoubleNode indexNode = nodeAt(index);
		XDoubleIterator i = values.iterator();
		while(i.hasNext()) {
			addBefore(indexNode, i.next());
		}
		// Reports a change only when values was non-empty.
		return values.size() != 0;
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#remove(int)
	 */
	@Override
	public final double remove(int index) {
		if ((index < 0) || (index >= _size)) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		DoubleNode node = nodeAt(index);
		double previousValue = node._value;
		delete(node);
		return previousValue;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#indexOf(double)
	 */
	@Override
	public final int indexOf(double value) {
		int index = 0;
		// Comparison uses ==, so NaN never matches and -0.0 matches 0.0.
		DoubleNode n = _head, end = _tail;
		while((n = n._next) != end) {
			if(value == n._value) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#lastIndexOf(double)
	 */
	@Override
	public final int lastIndexOf(double value) {
		// Walks back from _tail, with index counting down from size - 1.
		int index = size() - 1;
		DoubleNode n = _tail, end = _head;
		while((n = n._previous) != end) {
			if(value == n._value) {
				return index;
			}
			index--;
		}
		return -1;
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollection#iterator()
	 */
	@Override
	public XDoubleIterator iterator() {
		return listIterator();		
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#listIterator()
	 */
	@Override
	public XDoubleListIterator listIterator() {
		return XDoubleLinkedListIterator.valueOf(this, _head._next, 0, _size);
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#listIterator(int)
	 */
	@Override
	public XDoubleListIterator listIterator(int index) {
		if ((index < 0) || (index > _size)) {
			throw new IndexOutOfBoundsException("index: " + index);
		}
		return XDoubleLinkedListIterator.valueOf(this, nodeAt(index), index, _size);
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleList#subList(int, int)
	 */
	@Override
	public final XDoubleList subList(int fromIndex, int toIndex) {
		if ((fromIndex < 0) || (toIndex > _size) || (fromIndex > toIndex)) {
			throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + " for list of size: " + _size);
		}
		// Sublist bounds are exclusive: the node before fromIndex and the node at toIndex. For
		// fromIndex 1 and toIndex 3 these are elements 0 and 3, enclosing two elements. fromIndex
		// 0 gives _head and toIndex _size gives _tail.
		return SubList.valueOf(this, nodeAt(fromIndex)._previous, nodeAt(toIndex), (toIndex - fromIndex));
	} 

	/**
	 * Returns the first element in this list.
	 *
	 * @return The first element in this list.
	 * @throws java.util.NoSuchElementException If this list is empty.
	 */
	public final double getFirst() {
		DoubleNode node = _head._next;
		// The list is empty when _head links straight to _tail.
		if (node == _tail) {
			throw new NoSuchElementException();
		} else {
			return node._value;
		}
	}

	/**
	 * Returns the last element in this list.
	 *
	 * @return The last element in this list.
	 * @throws java.util.NoSuchElementException If this list is empty.
	 */
	public final double getLast() {
		DoubleNode node = _tail._previous;
		if (node == _head) {
			throw new NoSuchElementException();
		} else {
			return node._value;
		}
	}

	/**
	 * Inserts the specified element at the beginning of this list.
	 *
	 * @param value the element to add.
	 */
	public final void addFirst(double value) {
		addBefore(_head._next, value);
	}

	/**
	 * Appends the specified element to the end of this list.
	 *
	 * <p>This method is equivalent to {@link #add(double)}.</p>
	 *
	 * @param value the element to add.
	 */
	public void addLast(double value) {
		// _tail must have a successor to advance onto, so the list grows first when the spare run
		// is used up.
		if (_tail._next == null) {
			increaseCapacity();
		}						 
		// The value goes into the current end-marker node, and the next spare becomes the new end
		// marker.
		_tail._value = value; 
		_tail = _tail._next;
		_size++;
	}

	/**
	 * Removes and returns the first element from this list.
	 *
	 * @return the first element from this list.
	 * @throws java.util.NoSuchElementException If this list is empty.
	 */
	public final double removeFirst() {
		DoubleNode first = _head._next;
		if (first == _tail) {
			throw new NoSuchElementException();
		}
		double previousValue = first._value;
		delete(first);
		return previousValue;
	}

	/**
	 * Removes and returns the last element from this list.
	 *
	 * @return the last element from this list.
	 * @throws java.util.NoSuchElementException If this list is empty.
	 */
	public final double removeLast() {
		// The last node is not unlinked. _tail steps back onto it, making it the end marker and
		// the old _tail the first spare.
		if(_size == 0) {
			throw new NoSuchElementException();
		}
		_size--;
		DoubleNode last = _tail._previous;
		double previousValue = last._value;
		_tail = last;
		// Zeroed as in delete, so a removed node holds zero.
		last._value = 0;
		return previousValue;
	}

	/**
	 * Adds a value before the node specified.
	 * 
	 * @param next The node before which the value is inserted.
	 * @param value The value to add.
	 */
	public final void addBefore(DoubleNode next, double value) {		
		// The new node is taken from the spare run after _tail, so at least one spare must exist.
		if (_tail._next == null) {
			increaseCapacity();
		}						 
		DoubleNode newNode = _tail._next;
		// Detaches the spare by linking _tail to the spare after it. That spare may be null once
		// the run is exhausted.
		DoubleNode tailNext = _tail._next = newNode._next;
		if (tailNext != null) {
			tailNext._previous = _tail;
		}
		// Splices the node between next and its predecessor. next may be _tail itself, which
		// appends.
		DoubleNode previous = next._previous;
		previous._next = newNode;
		next._previous = newNode;
		newNode._next = next;
		newNode._previous = previous;
		newNode._value = value;
		_size++;
	}		
	
	/**
	 * Takes index + 1 steps from _head: index 0 gives the first element and index _size gives
	 * _tail. There is no bounds check, so callers check first.
	 */
	private final DoubleNode nodeAt(int index) {
		DoubleNode node = _head;
		int i = index;
		while(i-- >= 0) {
			node = node._next;
		}
		return node;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#head()
	 */
	@Override
	public final DoubleNode head() {
		return _head;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#tail()
	 */
	@Override
	public final DoubleNode tail() {
		return _tail;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#valueOf(com.prilavia.lang.XCollection.Record)
	 */
	@Override
	public final double valueOf(XCollection.Record record) {
		return ((DoubleNode) record)._value;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#delete(com.prilavia.lang.XCollection.Record)
	 */
	@Override
	public final void delete(XCollection.Record record) {
		// The cast throws ClassCastException for any Record that is not a DoubleNode.
		final DoubleNode node = (DoubleNode) record;
		_size--;
		node._value = 0;
		
		// Unlink
		node._previous._next = node._next; 
		node._next._previous = node._previous;	 
		
		// Relink
		DoubleNode next = _tail._next;
		node._previous = _tail;
		node._next = next;
		_tail._next = node;
		if(next != null) {
			next._previous = node;
		}
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#contains(double)
	 */
	@Override
	public final boolean contains(double value) {
		return indexOf(value) >= 0;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#size()
	 */
	@Override
	public final int size() {
		return _size;
	}	
	
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#clear()
	 */
	@Override
	public final void clear() {
		// Moving _tail to the first node turns every element node into a spare. Nothing is
		// unlinked or freed.
		_size = 0;
		_tail = _head._next; 
	}	

	/**
	 * Cursor over the parent list, bounded by index rather than by node. hasNext compares
	 * _nextIndex with _length, a size taken at creation or in toFirst.
	 */
	private static final class XDoubleLinkedListIterator implements XDoubleListIterator {
		
		private XDoubleLinkedList _list;
		/** The view this iterator runs over, or null when it runs over the list itself. */
		private SubList _subList;
		private DoubleNode _nextNode;
		private DoubleNode _currentNode;
		private int _length;
		private int _nextIndex;
					
		public static XDoubleLinkedListIterator valueOf(XDoubleLinkedList list, DoubleNode nextNode, int nextIndex, int size) {
			XDoubleLinkedListIterator itr = new XDoubleLinkedListIterator();
			itr._list = list;
			itr._nextNode = nextNode;
			itr._nextIndex = nextIndex;
			itr._length = size;
			return itr;
		}	
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleIterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			// Changes made to the list outside this iterator are not seen, since _length is a
			// snapshot.
			return _nextIndex != _length;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleIterator#next()
		 */
		@Override
		public double next() {
			if (_nextIndex == _length) {
				throw new NoSuchElementException();
			}
			_nextIndex++;
			_currentNode = _nextNode;
			_nextNode = _nextNode._next;
			return _currentNode._value;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleListIterator#hasPrevious()
		 */
		@Override
		public boolean hasPrevious() {
			return _nextIndex != 0;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleListIterator#previous()
		 */
		@Override
		public double previous() {
			if (_nextIndex == 0) {
				throw new NoSuchElementException();
			}
			_nextIndex--;
			// After previous(), _currentNode and _nextNode are the same node. remove() uses this
			// to tell which way the cursor last moved.
			_currentNode = _nextNode = _nextNode._previous;
			return _currentNode._value;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleListIterator#nextIndex()
		 */
		@Override
		public int nextIndex() {
			return _nextIndex;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleListIterator#previousIndex()
		 */
		@Override
		public int previousIndex() {
			return _nextIndex-1;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleIterator#remove()
		 */
		@Override
		public void remove() {
			if(!_list.supportsIteratorModifications()) {
				throw new UnsupportedOperationException("not supported");
			}
			if(_currentNode == null) {
				throw new IllegalStateException();
			}
			// Last move was previous(): _nextNode steps past the removed node, reading _next
			// before delete relinks it into the spare run. Otherwise the last move was next(), so
			// the removed element sat before the cursor and the index drops by one.
			if(_nextNode == _currentNode) {
				_nextNode = _nextNode._next;
			} else {
				_nextIndex--;
			}
			_list.delete(_currentNode);
			SubList.resize(_subList, -1);
			// Cleared so that a second remove, or a set without a new move, throws
			// IllegalStateException.
			_currentNode = null;
			_length--;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleListIterator#set(double)
		 */
		@Override
		public void set(double o) {
			if (!_list.supportsIteratorModifications()) {
				throw new UnsupportedOperationException("not supported");
			}
			if(_currentNode == null) {
				throw new IllegalStateException();
			}
			_currentNode._value = o;			
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleListIterator#add(double)
		 */
		@Override
		public void add(double o) {
			if(!_list.supportsIteratorModifications()) {
				throw new UnsupportedOperationException("not supported");
			}
			// The new element goes before the cursor, so the index advances and a later next()
			// still returns the same element.
			_list.addBefore(_nextNode, o);
			SubList.resize(_subList, 1);
			_currentNode = null;
			_length++;
			_nextIndex++;
		}
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleIterator#toFirst()
		 */
		@Override
		public final XDoubleLinkedListIterator toFirst() {
			// Resyncs _length with the current size of the list or view as well as rewinding.
			_nextNode = (_subList == null ? _list._head : _subList._head)._next;
			_nextIndex = 0;
			_length = _subList == null ? _list._size : _subList._size;
			return this;
		}		
	}	

	/**
	 * View over the parent list between two exclusive boundary nodes. It shares the parent's nodes
	 * and spare run and keeps its own size.
	 */
	private static final class SubList extends XDoubleCollectionBase implements XDoubleList {

		private XDoubleLinkedList _list;
		/** The view this one was taken from, or null when taken from the list itself. */
		private SubList _parent;
		private DoubleNode _head;
		private DoubleNode _tail;
		private int _size;		
						
		public static SubList valueOf(XDoubleLinkedList list, DoubleNode head, DoubleNode tail, int size) {
			SubList subList = new SubList();
			subList._list = list;
			subList._head = head;
			subList._tail = tail;
			subList._size = size;
			return subList;
		}

		private static void resize(SubList subList, int delta) {
			// A change made through a view changes the size of every view it was taken from.
			for(; subList != null; subList = subList._parent) {
				subList._size += delta;
			}
		}
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#size()
		 */
		@Override
		public int size() {
			return _size;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#head()
		 */
		@Override
		public XCollection.Record head() {
			return _head;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#tail()
		 */
		@Override
		public XCollection.Record tail() {
			return _tail;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#valueOf(com.prilavia.lang.XCollection.Record)
		 */
		@Override
		public double valueOf(XCollection.Record record) {
			return _list.valueOf(record);
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#delete(com.prilavia.lang.XCollection.Record)
		 */
		@Override
		public void delete(XCollection.Record record) {
			_list.delete(record);
			if(record == _head) {
				_head = _head.getNext();
			} else if(record == _tail) {
				_tail = _tail.getPrevious();
			}
			resize(this, -1);
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#addAll(com.prilavia.lang.XDoubleCollection)
		 */
		@Override
		public boolean addAll(XDoubleCollection values) {
			// Appends by inserting at index _size.
			return addAll(_size, values);
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#addAll(int, com.prilavia.lang.XDoubleCollection)
		 */
		@Override
		public boolean addAll(int index, XDoubleCollection values) {
			if((index < 0) || (index > _size)) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			DoubleNode indexNode = nodeAt(index);
			XDoubleIterator i = values.iterator();
			while(i.hasNext()) {
				_list.addBefore(indexNode, i.next());
			}
			resize(this, values.size());
			return values.size() != 0;
		}
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#get(int)
		 */
		@Override
		public double get(int index) {
			if ((index < 0) || (index >= _size)) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			return nodeAt(index)._value;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#set(int, double)
		 */
		@Override
		public double set(int index, double value) {
			if ((index < 0) || (index >= _size)) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			DoubleNode node = nodeAt(index);
			double previousValue = node._value;
			node._value = value;
			return previousValue;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#add(double)
		 */
		@Override
		public boolean add(double element) {
			add(_size, element);
			return true;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#add(int, double)
		 */
		@Override
		public void add(int index, double element) {
			if((index < 0) || (index > _size)) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			_list.addBefore(nodeAt(index), element);
			resize(this, 1);
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#remove(int)
		 */
		@Override
		public double remove(int index) {
			if ((index < 0) || (index >= _size)) {
				throw new IndexOutOfBoundsException("index: " + index);
			}
			DoubleNode node = nodeAt(index);
			double previousValue = node._value;
			_list.delete(node);
			resize(this, -1);
			return previousValue;
		}
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#indexOf(double)
		 */
		@Override
		public int indexOf(double value) {
			int index = 0;
			DoubleNode n = _head, end = _tail;
			while((n = n._next) != end) {
				if(value == n._value) {
					return index;
				}
				index++;
			}
			return -1;
		}
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#lastIndexOf(double)
		 */
		@Override
		public int lastIndexOf(double value) {
			int index = size() - 1;
			DoubleNode n = _tail, end = _head;
			while((n = n._previous) != end) {
				if(value == n._value) {
					return index;
				}
				index--;
			}
			return -1;
		}
		
		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#listIterator()
		 */
		@Override
		public XDoubleListIterator listIterator() {
			return listIterator(0);
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#listIterator(int)
		 */
		@Override
		public XDoubleListIterator listIterator(int index) {
			if ((index < 0) || (index > _size)) {
				throw new IndexOutOfBoundsException("index: " + index + " for list of size: " + _size);
			}
			// The iterator runs over the parent's nodes, limited to _size elements counted from
			// index.
			XDoubleLinkedListIterator itr = XDoubleLinkedListIterator.valueOf(_list, nodeAt(index), index, _size);
			itr._subList = this;
			return itr;
		}

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleList#subList(int, int)
		 */
		@Override
		public XDoubleList subList(int fromIndex, int toIndex) {
			if ((fromIndex < 0) || (toIndex > _size) || (fromIndex > toIndex)) {
				throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + " for list of size: " + _size);
			}
			SubList subList = SubList.valueOf(_list, nodeAt(fromIndex)._previous, nodeAt(toIndex), (toIndex - fromIndex));
			subList._parent = this;
			return subList;
		}
		
		/**
		 * Walks from whichever end is nearer. For _size 4, index 1 takes two steps from _head,
		 * index 3 takes one step back from _tail, and index 4 returns _tail.
		 */
		private final DoubleNode nodeAt(int index) {
			DoubleNode node;
			int i;
			if(index <= (_size >> 1)) {
				node = _head;
				i = index;
				while(i-- >= 0) {
					node = node._next;
				}
			} else {
				node = _tail;
				i = _size - index;
				while(i-- > 0) {
					node = node._previous;
				}
			}
			return node;
		}		 

		/* (non-Javadoc)
		 * @see com.prilavia.lang.XDoubleCollectionBase#clear()
		 */
		@Override
		public void clear() {			
			// Removes one at a time so each node returns to the parent's spare run through delete.
			while(_size > 0) {
				remove(0);
			}
		}				
	}
		
	/* (non-Javadoc)
	 * @see com.prilavia.lang.XDoubleCollectionBase#unmodifiable()
	 */
	@Override
	public XDoubleList unmodifiable() {
		return ((XDoubleList) super.unmodifiable());
	}	
	
	/**
	 * Creates a new node.
	 * 
	 * @return The newly created node.
	 */
	protected DoubleNode newNode() {
		return new DoubleNode();
	}
	
	/**
	 * Appends four spares after _tail. It is called only when _tail._next is null, so no existing
	 * spare is cut off.
	 */
	private void increaseCapacity() {
		DoubleNode first = newNode();
		_tail._next = first;
		first._previous = _tail;
		DoubleNode second = newNode();
		first._next = second;
		second._previous = first;
		DoubleNode third = newNode();
		second._next = third;
		third._previous = second;
		DoubleNode fourth = newNode();
		third._next = fourth;
		fourth._previous = third;
	}
	
	/**
	 * Resets the list by clearing it.
	 */
	public void reset() {
		// Same as clear: nodes are kept for reuse.
		clear();
	}			
}
