package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * Class XByteLinkedList provides a linked list implementation of the
 * XByteList interface. It imposes no limits on the size or capacity
 * of the list. Unlike the Java collections framework, this implementation
 * uses maintains it's own internal set of nodes. In high capacity situations
 * this is far more efficient than allocating new nodes from the heap dynamically 
 */
public class XByteLinkedList extends XByteCollectionBase implements XByteList {
	/**
	 * _head is a sentinel that never holds a value; the values run from _head._next up to, but not
	 * including, _tail.
	 */
	private transient ByteNode _head;
    /**
     * _tail is the first unused node, not the last value. Nodes past it form the free list that
     * addLast and addBefore draw from.
     */
    private transient ByteNode _tail;
    private transient int _size;

    /**
     * Construct a linked list with an initial capacity of 4
     */
    public XByteLinkedList() {
    	this(4);
    }
    
    /**
     * Construct a linked list with the specified initial capacity
     * @param capacity the initial capacity of the linked list
     */
    public XByteLinkedList(int capacity) {
    	// Two sentinels are allocated before the capacity nodes, so a list of capacity 4 holds 6
    	// nodes.
    	_head = newNode();
        _tail = newNode();

    	// Set up the linked list:
        _head._next = _tail; 
        _tail._previous = _head;
        // The capacity nodes are chained after _tail and make up the initial free list. A capacity
        // of zero or less leaves that list empty.
        ByteNode previous = _tail;
        int i = 0;
        while(i++ < capacity) {
        	ByteNode newNode = newNode();
        	newNode._previous = previous;
        	previous._next = newNode;
        	previous = newNode;
        }
    }
    
    /**
     * Construct a list from the specified collection 
     * of values.
     * @param values the collection of values from which to create the 
     * list
     */
    public XByteLinkedList(XByteCollection values) {
    	// The list is presized to the source size, so addAll draws every node from the free list
    	// and never calls increaseCapacity.
    	this(values.size());
        addAll(values);
    }
     
    /**
     * Create a new XByteLinkedList instance
     * @return a new XByteLinkedList instance
     */
    public static XByteLinkedList newInstance() {
    	return new XByteLinkedList();
    }
 
    /**
     * Appends the specified element to the end of the collection (optional operation).
     *
     * @param value element to be appended to this collection.
     * @return true if the value was added to the collection. 
     */
    @Override
    final public boolean add(byte value) {
        addLast(value);
        return true;
    }

    /**
     * Returns the value at the specified position of the list.
     *
     * @param index the position where the value is to be fetched.
     * @return the value at the specified position in this list.
     * @throws IndexOutOfBoundsException If the index is out of range (<code> (index < 0 || index >= size())</code>).
     */
    @Override
    final public byte get(int index) {
        if (index >= 0  && index < _size) {
            return nodeAt(index)._value;
        } else throw new IndexOutOfBoundsException("index: " + index);
    }

    /**
     * Replaces the value at the specified position of the list.
     *
     * @param index the position where the value is to be replaced.
     * @param value the value to be set.
     * @return the value previously at the specified position of the list.
     * @throws IndexOutOfBoundsException If the index is out of range (<code> (index < 0 || index >= size())</code> ).     
     */
    @Override
    final public byte set(int index, byte value) {
        if (index >= 0  && index < _size) {
            ByteNode node = nodeAt(index);
            byte previousValue = node._value;
            node._value = value;
            return previousValue;
        } else throw new IndexOutOfBoundsException("index: " + index);
    }

    /**
     * Inserts the specified value at the specified position in the list (optional operation).
     *
     * @param index index the position where the value is to be inserted.
     * @param value the value to be inserted.
     * @throws IndexOutOfBoundsException If the index is out of range (<code>(index < 0 || index > size())</code>).
     * @throws UnsupportedOperationException if the <code>add</code> method is not supported by this XByteList.
     */
    @Override
    final public void add(int index, byte value) {
        // When index equals _size, nodeAt returns _tail and the value goes before it. This is the
        // same as appending, because addBefore first detaches a free node from after _tail.
        if (index >= 0 && index <= _size) addBefore(nodeAt(index), value);
        else throw new IndexOutOfBoundsException("index: " + index);
    }

    /**
     * Inserts all of the values in the specified collection into this list at
     * the specified position (optional operation). Returns true if 
     * this list has changed as a result of the call.
     *
     * @param index the position where the values are to be inserted.
     * @param values the collection of values to be added.
     * @return <code>true</code> if this list changed as a result of the call. 
     * @throws IndexOutOfBoundsException If the index is out of range (<code>(index < 0 || index > size())</code>).
     * @throws UnsupportedOperationException <code>add</code> method is not supported by this list.
     * @throws NullPointerException the specified collection is null.
     */
    @Override
    final public boolean addAll(int index, XByteCollection values) {
        if (index >= 0 && index <= _size) {
            // The insertion point is fixed once, so each value goes before the same node. That
            // keeps the values in iteration order.
            ByteNode indexNode = nodeAt(index);
            XByteIterator i = values.iterator();
            while(i.hasNext()) addBefore(indexNode, i.next());
            // A true result depends on the size reported by values, not on how many values the
            // iterator actually yielded.
            return values.size() != 0;
        } else throw new IndexOutOfBoundsException("index: " + index);
    }

    /**
     * Removes the value at the specified position in this list (optional operation).
     *
     * @param index the position of the value to remove.
     * @return the previous value at the position.
     * @throws IndexOutOfBoundsException If the index is out of range (<code>(index < 0 || index >= size())</code>).
     * @throws UnsupportedOperationException if the <code>remove</code> method is not supported by this XByteList.
     */
    @Override
    final public byte remove(int index) {
        if (index >= 0  && index < _size) {
            ByteNode node = nodeAt(index);
            byte previousValue = node._value;
            delete(node);
            return previousValue;
        } else throw new IndexOutOfBoundsException("index: " + index);
    }

    /**
     * Returns the index in this list of the first occurrence, or -1
     * of the specified value.
     *
     * @param value the value to search for.
     * @return the index in this list of the first occurrence; or -1 
     * if it was not found.
     */
    @Override
    final public int indexOf(byte value) {
        int index = 0;
        ByteNode n = _head;
        ByteNode end = _tail;
        while((n = n._next) != end) {
            if (value == n._value) return index;
            index++;
        }
        return -1;
    }

    /**
     * Returns the index of the last occurrence, or -1,
     * of the specified value.
     *
     * @param value the value to search for.
     * @return the index in the list of the last occurrence; or -1
     * if it was not found.
     */

    @Override
    final public int lastIndexOf(byte value) {
    	// This walks back from _tail, the first free node, so the first value checked is at index
    	// size() - 1.
    	int index = size() - 1;
        ByteNode n = _tail;
        ByteNode end = _head;
        while((n = n._previous) != end) {
            if (value == n._value) return index;
            index--;
        }
        return -1;
    }

    /**
     * Return an iterator over the values in this collection
     * @return an iterator over the values in this collection
     */
    @Override
    public XByteIterator iterator() {
    	return listIterator();
    }

    /**
     * Returns an iterator of the values in this list.
     *
     * @return an iterator of the values in this list, in proper sequence.
     */
    @Override
    public XByteListIterator listIterator() {
    	return XByteLinkedListIterator.valueOf(this, _head._next, 0, _size);
    }

    /**
     * Returns a {@link XByteListIterator} that allows traversal in both
     * forward and reverse direction. 
     *
     * @param index the index of the first value as positioned by the iterator.
     * @return an iterator of the values in the list
     * (in proper sequence), starting at the specified position in the list.
     * @throws IndexOutOfBoundsException 
     * If index is outside interval [0; size()]inclusive.
     */    
    @Override
    public XByteListIterator listIterator(int index) {
        if (index >= 0 && index <= _size) return XByteLinkedListIterator.valueOf(this, nodeAt(index), index, _size);
        else throw new IndexOutOfBoundsException("index: " + index);
    }

    /**
     * Returns a view of the portion of this list between the specified
     * <tt>fromIndex</tt>, inclusive, and <tt>toIndex</tt>, exclusive.  (If
     * <tt>fromIndex</tt> and <tt>toIndex</tt> are equal, the returned
     * list is empty.)  The returned list is backed by this list, and any
     * changes in the returned list are reflected in this list.
     * 
     *
     * @param fromIndex low end point (inclusive) of the subList.
     * @param toIndex high end point (exclusive) of the subList.
     * @return a view of the specified range within this list.
     * @throws IndexOutOfBoundsException for an illegal endpoint index value 
     *         (<tt>fromIndex &lt; 0 || toIndex &gt; size || fromIndex &gt; toIndex</tt>).
     */    
    @Override
    final public XByteList subList(int fromIndex, int toIndex) {
        if (fromIndex >= 0 && toIndex <= _size && fromIndex <= toIndex) {
            // The view is bounded on both sides: the node before fromIndex (possibly _head) and
            // the node at toIndex (possibly _tail). Both bounds are excluded from the view.
            return SubList.valueOf(this, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
        } else throw new IndexOutOfBoundsException("fromIndex: " + fromIndex +
                                                   ", toIndex: " + toIndex +
                                                   " for list of size: " + _size);
    }

    /**
     * Get the first value in the list
     * @return the first value in the list
     */
    final public byte getFirst() {
        ByteNode node = _head._next;
        if (node == _tail) throw new NoSuchElementException();
        return node._value;
    }

    /**
     * Get the last value in the list
     * @return the last value in the list
     */
    final public byte getLast() {
        ByteNode node = _tail._previous;
        if (node == _head) throw new NoSuchElementException();
        return node._value;
    }

    /**
     * Add a value to the beginning of the list
     * @param value the value to add
     */
    final public void addFirst(byte value) {
        addBefore(_head._next, value);
    }

    /**
     * Add a value to the end of the list
     * @param value the value to add
     */
    public void addLast(byte value) {
        // With no free node left, the list grows by four before the write, because _tail must move
        // to _tail._next.
        if (_tail._next == null) increaseCapacity();
        // Appending stores the value in the current _tail and makes the next free node the new
        // _tail. No links change, so this costs O(1).
        _tail._value = value;
        _tail = _tail._next; 
        _size++;
    }

    /**
     * Remove the first value 
     * @return the first value
     */
    final public byte removeFirst() {
        ByteNode first = _head._next;
        if (first == _tail) throw new NoSuchElementException();
        byte previousValue = first._value;
        delete(first);
        return previousValue;
    }

    /**
     * Remove the last value in the list
     * @return the last value in the list
     */
    final public byte removeLast() {
        // Stepping _tail back one node moves the last value onto the free list without relinking
        // anything.
        if (_size == 0) throw new NoSuchElementException();
        _size--;
        ByteNode last = _tail._previous;
        byte previousValue = last._value;
        _tail = last;
        // -1 marks a released slot. The nodes beyond _tail are never read as values.
        last._value = -1;
        return previousValue;
    }

    /**
     * Insert a value before the specified node
     * @param next the node to insert before
     * @param value the value to add
     */
    final public void addBefore(ByteNode next, byte value) {
        // A node is taken from the free list just after _tail. _tail._next is relinked to the
        // following free node so the free chain stays intact.
        if (_tail._next == null) increaseCapacity();
        ByteNode newNode = _tail._next;        
        ByteNode tailNext = _tail._next = newNode._next;
        // The backward link of the next free node must point at _tail, because delete and
        // increaseCapacity rely on it.
        if (tailNext != null) tailNext._previous = _tail;

        // The order below matters: the neighbours must point to newNode before newNode's own links
        // are set.
        ByteNode previous = next._previous;
        previous._next = newNode;
        next._previous = newNode;

        newNode._next = next;
        newNode._previous = previous;

        newNode._value = value;

        _size++;
    }

    /**
     * This always walks forward from _head, taking index + 1 steps. An index equal to _size lands
     * on _tail.
     */
    final private ByteNode nodeAt(int index) {
    	ByteNode node = _head;
    	int i = index;
    	while(i-- >= 0) node = node._next;
    	return node;
    }

    @Override
    final public ByteNode head() { return _head; }

    @Override
    final public ByteNode tail() { return _tail; }

    @Override
    final public byte valueOf(XCollection.Record record) {
        return ((ByteNode)record)._value;
    }

    @Override
    final public void delete(XCollection.Record r) {
        ByteNode p = (ByteNode)r;
            
        // The node is unlinked and then spliced in directly after _tail, where it becomes the next
        // free node that addBefore or addLast reuses.
        _size--;

        // Reset the value
        p._value = -1;

        // Unlink from the list
        p._previous._next = p._next;
        // The node to delete is always a value node strictly between the sentinels, so both
        // neighbours exist here.
        p._next._previous = p._previous;

        // Return to the internal free list
        ByteNode next = _tail._next;
        p._previous = _tail;
        p._next = next;
        _tail._next = p;
        if (next != null) next._previous = p;
    }

    @Override
    final public boolean contains(byte value) {
        return indexOf(value) >= 0;
    }

    @Override
    final public int size() {
        return _size;
    }
    
    @Override
    final public void clear() {
    	// Every value node beyond this point becomes free, because free nodes are identified only
    	// by their position past _tail.
    	_size = 0;
    	// Note: we can simply shift the tail pointer forward 
    	// because the nodes after the tail form the internal free list
        _tail = _head._next;
    }
   
	@Override
	public XByteList unmodifiable() { return (XByteList)super.unmodifiable(); }

	/**
	 * A factory method that can be replaced by subclasses to control 
	 * the initial allocation of Node instances
	 * 
	 * @return a new node instance to be used for a new list
	 */
	protected ByteNode newNode() {
		return new ByteNode();
	}
	
	/*
	 * Increase the list capacity by 4 elements
	 */
	private void increaseCapacity() {
		// Four nodes are chained after the current _tail. This is called only when _tail._next is
		// null, so nothing is overwritten.
		ByteNode first = newNode();
		_tail._next = first;
		first._previous = _tail;
		
		ByteNode second = newNode();
		first._next = second;
		second._previous = first;

		ByteNode third = newNode();
		second._next = third;
		third._previous = second;

		ByteNode fourth = newNode();
		third._next = fourth;
		fourth._previous = third;
	}

	/**
	 * Resets this XByteLinkedList instance
	 */
	public void reset() {
		clear();
	}
	
	/**
	 * Class ByteNode represents a node in the linked list
	 * and is exposed to support subclassing for performance 
	 * optimizations only.
	 *
	 */
	static public class ByteNode implements XCollection.Record {
		private ByteNode _next;
		private ByteNode _previous;
		private byte _value;

		protected ByteNode() {}
		
	    final public byte getValue() { return _value; }

		@Override
		final public ByteNode getNext() { return _next; }

	    @Override
		final public ByteNode getPrevious() { return _previous; }
	}
	
	/**
	 * A view into the parent list, bounded by two nodes that stay outside it. _head sits before
	 * the first value and _tail sits after the last value.
	 */
	private final static class SubList extends XByteCollectionBase implements XByteList {
		private XByteLinkedList _list;
		/** The view this one was taken from, or null when taken from the list itself. */
		private SubList _parent;
		private ByteNode _head;
		private ByteNode _tail;
		private int _size;

		public static SubList valueOf(XByteLinkedList list, ByteNode head, ByteNode tail, int size) {
			SubList subList = new SubList();
			subList._list = list;
			subList._head = head;
			subList._tail = tail;
			subList._size = size;
			return subList;
		}

		private static void resize(SubList subList, int delta) {
			// A change made through a view changes the size of every view it was taken from.
			for(; subList != null; subList = subList._parent) subList._size += delta;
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
		public byte valueOf(XCollection.Record record) {
			return _list.valueOf(record);
		}

		@Override
		public void delete(XCollection.Record record) {
			_list.delete(record);
			// Removing a node that is one of the view's bounds shifts that bound to a neighbour.
			if(record == _head) _head = _head.getNext();
			else if(record == _tail) _tail = _tail.getPrevious();
			resize(this, -1);
		}

		@Override
		public boolean addAll(XByteCollection values) {
			return addAll(_size, values);
		}
		
		@Override
		public boolean addAll(int index, XByteCollection values) {
	        if (index >= 0 && index <= _size) {
	        	ByteNode indexNode = nodeAt(index);
	            XByteIterator i = values.iterator();
	            while(i.hasNext()) _list.addBefore(indexNode, i.next());
	            resize(this, values.size());
	            return values.size() != 0;
	        } else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public byte get(int index) {
	        if (index >= 0  && index < _size) {
	            return nodeAt(index)._value;
	        } else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public byte set(int index, byte value) {
	        if (index >= 0  && index < _size) {
	            ByteNode node = nodeAt(index);
	            byte previousValue = node._value;
	            node._value = value;
	            return previousValue;
	        } else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public boolean add(byte element) {
			add(_size, element);
			return true;
		}

		@Override
		public void add(int index, byte element) {
	        // When index equals _size, nodeAt returns the _tail bound, so the new value is placed
	        // just before it.
	        if (index >= 0 && index <= _size) {
	        	_list.addBefore(nodeAt(index), element);
	        	resize(this, 1);
	        } else throw new IndexOutOfBoundsException("index: " + index);
	        
		}

		@Override
		public byte remove(int index) {
	        if (index >= 0  && index < _size) {
	            ByteNode n = nodeAt(index);
	            byte previousValue = n._value;
	            _list.delete(n);
	            resize(this, -1);
	            return previousValue;
	        } else throw new IndexOutOfBoundsException("index: " + index);
		}

		@Override
		public int indexOf(byte value) {
	        int index = 0;
            ByteNode n = _head;
	        ByteNode end = _tail;
	        while((n = n._next) != end) {
	            if (value == n._value) return index;
	            index++;
	        }
	        return -1;
		}

		@Override
		public int lastIndexOf(byte value) {
	        int index = size() - 1;
            ByteNode n = _tail;
	        ByteNode end = _head;
	        while((n = n._previous) != end) {
	            if (value == n._value) return index;
	            index--;
	        }
	        return -1;		}

		@Override
		public XByteListIterator listIterator() {
			return listIterator(0);
		}

		@Override
		public XByteListIterator listIterator(int index) {
	        if (index >= 0 && index <= _size) {
	        	// The iterator's length is the view's size, so hasNext stops at the end of the view.
	        	XByteLinkedListIterator itr = XByteLinkedListIterator.valueOf(_list, nodeAt(index), index, _size);
	        	itr._subList = this;
	        	return itr;
	        } else throw new IndexOutOfBoundsException("index: " + index +
	                " for list of size: " + _size);
		}

		@Override
		public XByteList subList(int fromIndex, int toIndex) {
	        if (fromIndex >= 0 && toIndex <= _size && fromIndex <= toIndex) {
	            SubList subList = SubList.valueOf(_list, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
	            subList._parent = this;
	            return subList;
	        } else throw new IndexOutOfBoundsException("fromIndex: " + fromIndex +
	                                                   ", toIndex: " + toIndex +
	                                                   " for list of size: " + _size);
		}

	    final private ByteNode nodeAt(int index) {
	        // The walk starts from whichever bound is closer. Index 0 takes one step forward from
	        // _head, and index _size takes zero steps back from _tail.
	        if (index <= (_size >> 1)) {
	            ByteNode node = _head;
	            int i = index;
	            while(i-- >= 0) node = node._next;
	            return node;
	        } else {
	            ByteNode node = _tail;
	            int i = _size - index;
	            while(i-- > 0) node = node._previous;
	            return node;
	        }
	    }
		
		@Override
		public void clear() {
			while(_size > 0) remove(0);
		}
	}
	
	/**
	 * The iterator counts its position by index and _length instead of comparing nodes. The count
	 * is taken when the iterator is created, so changes made through other paths are not seen.
	 */
	private final static class XByteLinkedListIterator implements XByteListIterator {
		private XByteLinkedList _list;
		/** The view this iterator runs over, or null when it runs over the list itself. */
		private SubList _subList;
		private ByteNode _nextNode;
		private ByteNode _currentNode;
		private int _length;
		private int _nextIndex;
		
		private XByteLinkedListIterator() { }
		
		public static XByteLinkedListIterator valueOf(XByteLinkedList list, ByteNode nextNode, int nextIndex, int size) {
			XByteLinkedListIterator itr = new XByteLinkedListIterator();
			itr._list = list;
			itr._nextNode = nextNode;
			itr._nextIndex = nextIndex;
			itr._length = size;
			return itr;
		}
		
		@Override
		public boolean hasNext(){
		    return _nextIndex != _length;
		}
			
		@Override
		public byte next(){
		    if (_nextIndex == _length)
		        throw new NoSuchElementException();
		    _nextIndex++;
		    _currentNode= _nextNode;
		    _nextNode = _nextNode._next;
		    return _currentNode._value;
		}

		@Override
		public int nextIndex() { 
			return _nextIndex; 
		}
		
		@Override
		public boolean hasPrevious() { 
			return _nextIndex != 0;
		}
		
		@Override
		public byte previous(){
		    if (_nextIndex == 0) throw new NoSuchElementException();
		    _nextIndex--;
		    // Stepping back makes the returned node both current and next. remove() uses this
		    // equality to tell which direction the last step went.
		    _nextNode = _nextNode._previous;
		    _currentNode = _nextNode;
		    return _currentNode._value;
		}
		
		@Override
		public int previousIndex() { 
			return _nextIndex-1; 
		}
		
		@Override
		public void add(byte value) {
		    if (_list.supportsIteratorModifications()) {
		        _list.addBefore(_nextNode, value);
		        SubList.resize(_subList, 1);
		        _currentNode = null;
		        _length++;
		        _nextIndex++;
		    } else throw new UnsupportedOperationException("add not supported");
		}
		
		@Override
		public void set(byte value) { 
		    if (_list.supportsIteratorModifications()) {
		        if(_currentNode == null) throw new IllegalStateException();
		        _currentNode._value = value;
		    } else throw new UnsupportedOperationException("set not supported");
		}
		
		@Override
		public void remove() {
		    if (_list.supportsIteratorModifications()) {
		        if(_currentNode == null) throw new IllegalStateException();
		        // After previous(), the removed node is _nextNode, so the cursor moves forward and
		        // the index stays the same. After next(), only the index drops.
		        if(_nextNode ==  _currentNode) _nextNode = _nextNode._next;
		        else _nextIndex--;
		        _list.delete(_currentNode);
		        SubList.resize(_subList, -1);
		        _currentNode = null;
		        _length--;
		    } else throw new UnsupportedOperationException("remove not supported");
		}
	
		@Override
		public final XByteLinkedListIterator toFirst() {
			_nextNode = (_subList == null ? _list._head : _subList._head)._next;
			_nextIndex = 0;
			_length = _subList == null ? _list._size : _subList._size;
			return this;
		}
	}
}
