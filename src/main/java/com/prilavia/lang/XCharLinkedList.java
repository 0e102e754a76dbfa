/*
 * Keeps char values in a doubly linked chain of CharNode objects. The chain is framed by a head
 * sentinel and a tail node, and unused nodes wait on a spare chain that hangs off the tail's next
 * link. Insertions take a node from that spare chain, growing it four nodes at a time when it runs
 * out. Deletions zero a node and push it back onto the spare chain, so nodes are reused rather
 * than discarded. Positional calls share nodeAt to find the node at an index. SubList and the list
 * iterator change the same nodes through addBefore and delete, and keep their own sizes in step
 * through SubList.resize.
 */
package com.prilavia.lang;

import java.util.NoSuchElementException;

/**
 * A doubly-linked {@link XCharList} implementation 
 */
public class XCharLinkedList extends XCharCollectionBase implements XCharList {
    /**
     * Sentinel that never holds a list value; its _next is the first element, or _tail when the
     * list is empty, and its _previous stays null.
     */
    private transient CharNode _head;
    /**
     * Node one past the last element, whose value is not part of the list; following its _next
     * leads through the spare nodes to a null link.
     */
    private transient CharNode _tail;
    /**
     * Count of element nodes strictly between _head and _tail; nodeAt and the bounds checks rely
     * on it.
     */
    private transient int _size;
    
    /**
     * Creates a new instance.
     */
    public XCharLinkedList() {
        // Starts with four spare nodes after the tail.
        this(4);
    }
    
    /**
     * Creates a new instance.
     */
    public XCharLinkedList(int capacity) {
        // Links the two boundary nodes first, so an empty list is _head followed directly by
        // _tail.
        _head = newNode();
        _tail = newNode();
        _head._next = _tail;
        _tail._previous = _head;
        
        // The loop runs exactly capacity times, each pass chaining one spare after the previous
        // node; capacity 2 gives head, tail, spare, spare, null, and zero or a negative value adds
        // none, leaving the first insertion to grow the chain.
        CharNode previous = _tail;
        int i = 0;
        while (i++ < capacity) {
            CharNode newNode = newNode();
            newNode._previous = previous;
            previous._next = newNode;
            previous = newNode;
        }
    }

    /**
     * Creates a new instance.
     */
    public XCharLinkedList(XCharCollection values) {
        // Reserves one spare node per source value before addAll copies the values in.
        this(values.size());
        addAll(values);
    }
    
    /**
     * Creates a new instance of this class
     * 
     * @return a new instance of this class
     */
    public static XCharLinkedList newInstance() {
        return new XCharLinkedList();
    }
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#add(char)
     */
    public final boolean add(char value) {
        // Appending cannot be refused, so the result is always true.
        addLast(value);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#get(int)
     */
    public final char get(int index) {
        // Valid indexes run from 0 to _size - 1; nodeAt is reached only after this check.
        if (index >= 0 && index < _size) {
            return nodeAt(index)._value;
        }
        throw new IndexOutOfBoundsException("index: " + index);
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#set(int, char)
     */
    public final char set(int index, char value) {
        if (index >= 0 && index < _size) {
            CharNode node = nodeAt(index);
            char previousValue = node._value;
            node._value = value;
            return previousValue;
        }
        throw new IndexOutOfBoundsException("index: " + index);
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#add(int, char)
     */
    public final void add(int index, char value) {
        // Unlike get, index may equal _size: nodeAt(_size) returns _tail, so inserting there
        // appends.
        if (index >= 0 && index <= _size) {
            addBefore(nodeAt(index), value);
        } else {
            throw new IndexOutOfBoundsException("index: " + index);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#addAll(int, com.prilavia.lang.XCharCollection)
     */
    public final boolean addAll(int index, XCharCollection values) {
        if (index >= 0 && index <= _size) {
            // Each value goes just before the same indexNode, which keeps source order: inserting
            // a then b before X gives a, b, X.
            CharNode indexNode = nodeAt(index);
            XCharIterator i = values.iterator();
            while (i.hasNext()) {
                addBefore(indexNode, i.next());
            }
            // Reports a change only for a non-empty source; the count is read after the values are
            // inserted.
            return values.size() != 0;
        } else {
            throw new IndexOutOfBoundsException("index: " + index);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#remove(int)
     */
    public final char remove(int index) {
        if (index >= 0 && index < _size) {
            CharNode node = nodeAt(index);
            char previousValue = node._value;
            // The value is read before delete because delete zeroes the node and moves it to the
            // spare chain.
            delete(node);
            return previousValue;
        }
        throw new IndexOutOfBoundsException("index: " + index);
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#indexOf(char)
     */
    public final int indexOf(char value) {
        // Walks forward from the first element and stops on reaching _tail, counting positions;
        // returns -1 when nothing matches, including on an empty list.
        int index = 0;
        CharNode n = _head;
        CharNode end = _tail;
        while ((n = n._next) != end) {
            if (value == n._value) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#lastIndexOf(char)
     */
    public final int lastIndexOf(char value) {
        // Counts down from size() - 1 while walking back from the last element; on an empty list
        // the first step reaches _head and -1 is returned.
        int index = size() - 1;
        CharNode n = _tail;
        CharNode end = _head;
        while ((n = n._previous) != end) {
            if (value == n._value) {
                return index;
            }
            --index;
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#iterator()
     */
    public XCharIterator iterator() {
        // Plain iteration is the list iterator positioned at index 0.
        return listIterator();
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#listIterator()
     */
    public XCharListIterator listIterator() {
        // The iterator takes the current size as its length and counts against it rather than
        // checking for _tail.
        return XCharLinkedListIterator.valueOf(this, _head._next, 0, _size);
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#listIterator(int)
     */
    public XCharListIterator listIterator(int index) {
        if (index >= 0 && index <= _size) {
            // At index == _size the start node is _tail and the iterator has no next value.
            return XCharLinkedListIterator.valueOf(this, nodeAt(index), index, _size);
        } else {
            throw new IndexOutOfBoundsException("index: " + index);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharList#subList(int, int)
     */
    public final XCharList subList(int fromIndex, int toIndex) {
        if (fromIndex >= 0 && toIndex <= _size && fromIndex <= toIndex) {
            // A view is bounded by two nodes it excludes: the one before fromIndex (the head
            // sentinel when fromIndex is 0) and the one at toIndex (_tail when toIndex equals
            // size). For size 5, subList(1, 3) spans the nodes at 1 and 2, between the nodes at 0
            // and 3.
            return SubList.valueOf(this, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
        } else {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex
                    + " for list of size: " + _size);
        }
    }

    /**
     * Returns the first value in this list.
     * 
     * @return the first value.
     * @throws NoSuchElementException if this list is empty.
     */
    public final char getFirst() {
        // On an empty list _head._next is _tail, which carries no list value.
        CharNode node = _head._next;
        if (node == _tail) {
            throw new NoSuchElementException();
        }
        return node._value;
    }

    /**
     * Returns the last value in this list.
     * 
     * @return the last value.
     * @throws NoSuchElementException if this list is empty.
     */
    public final char getLast() {
        // On an empty list _tail._previous is _head.
        CharNode node = _tail._previous;
        if (node == _head) {
            throw new NoSuchElementException();
        }
        return node._value;
    }

    /**
     * Inserts the specified value at the head of this list.
     * 
     * @param value the value to be inserted at the head of this list.
     */
    public final void addFirst(char value) {
        // On an empty list the node after _head is _tail, so this appends.
        addBefore(_head._next, value);
    }

    /**
     * Inserts the specified value at the tail of this list.
     * 
     * @param value the value to be appended to this list.
     * @see #add(char)
     */
    public void addLast(char value) {
        // Appends without splicing: the value is written into the current tail node, and the first
        // spare becomes the new tail. Its _previous already points back at the old tail, because
        // every way a spare is chained sets that link. With no spare left, four are added first.
        if (_tail._next == null) {
            increaseCapacity();
        }
        _tail._value = value;
        _tail = _tail._next;
        ++_size;
    }

    /**
     * Removes the first value of this list.    
     * 
     * @return the removed value.
     * @throws NoSuchElementException if this list is empty.
     */
    public final char removeFirst() {
        CharNode first = _head._next;
        if (first == _tail) {
            throw new NoSuchElementException();
        }
        char previousValue = first._value;
        delete(first);
        return previousValue;
    }

    /**
     * Removes the last value of this list.    
     * 
     * @return the removed value.
     * @throws NoSuchElementException if this list is empty.
     */
    public final char removeLast() {
        // Shrinks by moving _tail one node back; the old tail stays linked after the new one as
        // the first spare, so no links change.
        if (_size == 0) {
            throw new NoSuchElementException();
        }
        --_size; 
        CharNode last = _tail._previous;
        char previousValue = last._value;
        _tail = last;
        // Zeroes the node that held the removed value, which is now the tail.
        _tail._value = 0;
        return previousValue;
    }

    /**
     * Inserts the specified value before the specified node in this list.
     * 
     * @param next the node before which to insert.
     * @param value the value to be inserted in this list.
     */
    public final void addBefore(CharNode next, char value) {
        // A spare node must exist before one can be taken, so the chain grows by four when
        // _tail._next is null.
        if (_tail._next == null) {
            increaseCapacity();
        }
        // Detaches the first spare and links the rest of the spare chain back to _tail.
        CharNode newNode = _tail._next;
        CharNode tailNext = _tail._next = newNode._next;
        if (tailNext != null) tailNext._previous = _tail;
        
        // Splices the node between next._previous and next. next may be _tail, which appends, but
        // not _head, whose _previous is null.
        CharNode previous = next._previous;
        previous._next = newNode;
        next._previous = newNode;
        newNode._next = next;
        newNode._previous = previous;
        newNode._value = value;
        ++_size;
    }

    /**
     * Walks index + 1 steps forward from _head, so index 0 gives the first element and index _size
     * gives _tail. Callers check bounds first, and the cost grows linearly with index.
     */
    private final CharNode nodeAt(int index) {
        CharNode node = _head;
        int i = index;
        while (i-- >= 0) {
            node = node._next;
        }
        return node;
    }

    public final CharNode head() {
        return _head;
    }
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XLinkedCollection#tail()
     */
    public final CharNode tail() {
        // Following _next from this node leads into the spare nodes, not into list values.
        return _tail;
    }
    
    public final char valueOf(XCollection.Record record) {
        // Records from other sources throw ClassCastException at the cast.
        return ((CharNode)record)._value;
    }
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XLinkedCollection#delete(com.prilavia.lang.XCollection.Record)
     */
    public final void delete(XCollection.Record record) {
        // The record must be an element node of this list, not _head or _tail. The node is
        // unlinked from its neighbours, zeroed, and pushed onto the front of the spare chain, and
        // the size drops by one.
        CharNode node = (CharNode) record;
        --_size;
        node._value = 0;
        node._previous._next = node._next;
        node._next._previous = node._previous;
        // Places the freed node right after _tail, ahead of older spares, and fixes the back link
        // of the spare it now precedes.
        CharNode next = _tail._next;
        node._previous = _tail;
        node._next = next;
        _tail._next = node;
        if (next != null) next._previous = node;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#contains(char)
     */
    public final boolean contains(char value) {
        // Linear search through indexOf.
        return indexOf(value) >= 0;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#size()
     */
    public final int size() {
        return _size;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#clear()
     */
    public final void clear() {
        // Moves _tail back to the first node after _head, so every former element node becomes a
        // spare in place; nothing is relinked, which keeps clear constant time.
        _size = 0;
        _tail = _head._next;
    }
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCollectionBase#unmodifiable()
     */
    public XCharList unmodifiable() {
        return (XCharList) super.unmodifiable();
    }

    /**
     * Creates a new CharNode for this list.
     * 
     * @return a new list node.
     */
    protected CharNode newNode() {
        // Every node, including both boundary nodes and all spares, is created here, so a subclass
        // can supply CharNode subclasses.
        return new CharNode();
    }

    // appends four spare nodes after the tail
    private void increaseCapacity() {
        // Called only when _tail._next is null, so these four nodes form the whole spare chain;
        // the fourth node's null _next marks its end.
        CharNode first = newNode();
        _tail._next = first;
        first._previous = _tail;
        CharNode second = newNode();
        first._next = second;
        second._previous = first;
        CharNode third = newNode();
        second._next = third;
        third._previous = second;
        CharNode fourth = newNode();
        third._next = fourth;
        fourth._previous = third;
    }

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#reset()
     */
    public void reset() {
        clear();
    }

    /**
     * Nodes for {@link XCharLinkedList}
     */
    public static class CharNode implements XCollection.Record {
        /**
         * Links are read and rewritten directly by the enclosing list, its view and its iterator.
         */
        private CharNode _next;
        private CharNode _previous;
        private char _value;

        protected CharNode() {
            // empty
        }
        
        /**
         * Returns the value at this node   
         * 
         * @return the value at this node
         */
        public final char getValue() {
            return _value;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCollection.Record#getNext()
         */
        public final CharNode getNext() {
            return _next;
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCollection.Record#getPrevious()
         */
        public final CharNode getPrevious() {
            return _previous;
        }

    }
    
    /**
     * {@link XCharList} implementation as a view to a given {@link XCharLinkedList}.
     */
    private final static class SubList extends XCharCollectionBase implements XCharList {
        /**
         * Backing list that every change goes through, so the list's own size and spare chain stay
         * correct.
         */
        private XCharLinkedList _list;
        /** The view this one was taken from, or null when taken from the list itself. */
        private SubList _parent;
        /**
         * Exclusive boundary nodes: the view's values are the nodes strictly between _head and
         * _tail.
         */
        private CharNode _head;
        private CharNode _tail;
        /**
         * Kept in step by resize rather than by walking the nodes.
         */
        private int _size;
        
        /**
         * Leaves _parent null; a view taken from another view sets it after this call.
         */
        public static SubList valueOf(XCharLinkedList list, CharNode head, CharNode tail, int size) {
            SubList subList = new SubList();
            subList._list = list;
            subList._head = head;
            subList._tail = tail;
            subList._size = size;
            return subList;
        }

        private static void resize(SubList subList, int delta) {
            // A change made through a view changes the size of every view it was taken from.
            for (; subList != null; subList = subList._parent) {
                subList._size += delta;
            }
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCollection#size()
         */
        public int size() {
            return _size;
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XLinkedCollection#head()
         */
        public XCollection.Record head() {
            return _head;
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XLinkedCollection#tail()
         */
        public XCollection.Record tail() {
            return _tail;
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XLinkedCollection#valueOf(com.prilavia.lang.XCollection.Record)
         */
        public char valueOf(XCollection.Record record) {
            return _list.valueOf(record);
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XLinkedCollection#delete(com.prilavia.lang.XCollection.Record)
         */
        public void delete(XCollection.Record record) {
            // The list recycles the node and updates its own size. The view then compares the
            // record with its boundary nodes and reduces its own size and that of every ancestor
            // view.
            _list.delete(record);
            if (record == _head) {
                _head = _head.getNext();
            } else if (record == _tail) {
                _tail = _tail.getPrevious(); 
            }
            resize(this, -1);
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharCollection#addAll(com.prilavia.lang.XCharCollection)
         */
        public boolean addAll(XCharCollection values) {
            // Index _size maps to the _tail boundary, so the values are appended to the end of the
            // view.
            return addAll(_size, values);
        }
            
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#addAll(int, com.prilavia.lang.XCharCollection)
         */
        public boolean addAll(int index, XCharCollection values) {
            if (index >= 0 && index <= _size) {
                // Values land in order before indexNode, and the list's size rises through
                // addBefore. resize then adds values.size() to this view and every view it came
                // from.
                CharNode indexNode = nodeAt(index);
                XCharIterator i = values.iterator();
                while (i.hasNext()) {
                    _list.addBefore(indexNode, i.next());
                }
                resize(this, values.size());
                return values.size() != 0;
            } else {
                throw new IndexOutOfBoundsException("index: " + index);
            }
        }
        
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#get(int)
         */
        public char get(int index) {
            if (index >= 0 && index < _size) {
                return nodeAt(index)._value;
            }
            throw new IndexOutOfBoundsException("index: " + index);
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#set(int, char)
         */
        public char set(int index, char value) {
            if (index >= 0 && index < _size) {
                CharNode node = nodeAt(index);
                char previousValue = node._value;
                node._value = value;
                return previousValue;
            }
            throw new IndexOutOfBoundsException("index: " + index);
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharCollection#add(char)
         */
        public boolean add(char element) {
            add(_size, element);
            return true;
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#add(int, char)
         */
        public void add(int index, char element) {
            if (index >= 0 && index <= _size) {
                // The list counts the new node itself; resize updates this view and its ancestors.
                _list.addBefore(nodeAt(index), element);
                resize(this, 1);
            } else {
                throw new IndexOutOfBoundsException("index: " + index);
            }
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#remove(int)
         */
        public char remove(int index) {
            if (index >= 0 && index < _size) {
                CharNode node = nodeAt(index);
                char previousValue = node._value;
                // Reads the value before delete zeroes the node, then shrinks this view and its
                // ancestors by one.
                _list.delete(node);
                resize(this, -1);
                return previousValue;
            }
            throw new IndexOutOfBoundsException("index: " + index);
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#indexOf(char)
         */
        public int indexOf(char value) {
            // Positions are counted from the view's first value, not the list's.
            int index = 0;
            CharNode n = _head;
            CharNode end = _tail;
            while ((n = n._next) != end) {
                if (value == n._value) {
                    return index;
                }
                ++index;
            }
            return -1;
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#lastIndexOf(char)
         */
        public int lastIndexOf(char value) {
            // Starts from the view's last value at size() - 1 and stops at the _head boundary.
            int index = size() - 1;
            CharNode n = _tail;
            CharNode end = _head;
            while ((n = n._previous) != end) {
                if (value == n._value) {
                    return index;
                }
                --index;
            }
            return -1;
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#listIterator()
         */
        public XCharListIterator listIterator() {
            return listIterator(0);
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#listIterator(int)
         */
        public XCharListIterator listIterator(int index) {
            if (index >= 0 && index <= _size) {
                // The iterator walks the list's nodes, but its length is the view size, so it
                // stops after that many values. Setting _subList lets its add and remove update
                // view sizes and lets toFirst restart at the view's start.
                XCharLinkedListIterator itr = XCharLinkedListIterator.valueOf(_list, nodeAt(index), index, _size);
                itr._subList = this;
                return itr;
            }
            throw new IndexOutOfBoundsException("index: " + index + " for list of size: " + _size);
        }
    
        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharList#subList(int, int)
         */
        public XCharList subList(int fromIndex, int toIndex) {
            if (fromIndex >= 0 && toIndex <= size() && fromIndex <= toIndex) {
                // The nested view records this one as its parent, so size changes made through it
                // reach this view too.
                SubList subList = SubList.valueOf(_list, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex
                        - fromIndex);
                subList._parent = this;
                return subList;
            } else {
                throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex
                        + " for list of size: " + size());
            }
        }
    
        // walks from whichever end of the view is closer to the index
        private final CharNode nodeAt(int index) {
            CharNode node;
            // Walks from whichever end is closer. For size 5, index 2 takes 3 steps forward from
            // _head and index 3 takes 2 steps back from _tail. Index equal to size takes no steps
            // and returns the _tail boundary.
            if (index <= size() >> 1) {
                node = _head;
                int i = index;
                while (i-- >= 0) {
                    node = node._next;
                }
            } else {
                node = _tail;
                int i = size() - index;
                while (i-- > 0) {
                    node = node._previous;
                }
            }
            return node;
        }

        public void clear() {
            // Each removal goes through _list.delete and resize, so the list and every ancestor
            // view shrink too; cost is linear in the view size.
            while (_size > 0) {
                remove(0);
            }
        }
    }

    /**
     * Iterator for a {@link XCharLinkedList} 
     */
    private final static class XCharLinkedListIterator implements XCharListIterator {
        private XCharLinkedList _list;
        /** The view this iterator runs over, or null when it runs over the list itself. */
        private SubList _subList;
        /**
         * _nextNode is the node next() returns; _currentNode is the node last returned by next or
         * previous, and null after add or remove until the cursor moves again.
         */
        private CharNode _nextNode, _currentNode;
        /**
         * _length is the number of values covered, fixed at creation and adjusted by add and
         * remove; _nextIndex is the position of _nextNode.
         */
        private int _length, _nextIndex;

        public static XCharLinkedListIterator valueOf(XCharLinkedList list, CharNode nextNode, int nextIndex, int size) {
            XCharLinkedListIterator itr = new XCharLinkedListIterator();
            itr._list = list;
            itr._nextNode = nextNode;
            itr._nextIndex = nextIndex;
            itr._length = size;
            return itr;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#hasNext()
         */
        public boolean hasNext() {
            // The end is found by count rather than by reaching _tail, which lets a view's
            // iterator stop inside the list.
            return _nextIndex != _length;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#next()
         */
        public char next() {
            if (_nextIndex == _length) {
                throw new NoSuchElementException();
            }
            // Advances the cursor and remembers the returned node so set and remove can act on it.
            ++_nextIndex;
            _currentNode = _nextNode;
            _nextNode = _nextNode._next;
            return _currentNode._value;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#nextIndex()
         */
        public int nextIndex() {
            return _nextIndex;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#hasPrevious()
         */
        public boolean hasPrevious() {
            return _nextIndex != 0;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#previous()
         */
        public char previous() {
            if (_nextIndex == 0) {
                throw new NoSuchElementException();
            }
            --_nextIndex;
            // _nextNode steps back and becomes _currentNode, so a following next() returns the
            // same value again.
            _currentNode = _nextNode = _nextNode._previous;
            return _currentNode._value;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#previousIndex()
         */
        public int previousIndex() {
            return _nextIndex - 1;
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#add(char)
         */
        public void add(char value) {
            if (_list.supportsIteratorModifications()) {
                // Inserts before _nextNode, behind the cursor, so next() still returns the value
                // it would have; _nextIndex and _length grow to match. resize does nothing when
                // _subList is null.
                _list.addBefore(_nextNode, value);
                SubList.resize(_subList, 1);
                _currentNode = null;
                ++_length;
                ++_nextIndex;
            } else {
                throw new UnsupportedOperationException("not supported");
            }
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#set(char)
         */
        public void set(char value) {
            if (_list.supportsIteratorModifications()) {
                // Only the last value returned by next or previous can be replaced.
                if (_currentNode == null) {
                    throw new IllegalStateException();
                }
                _currentNode._value = value;
            } else {
                throw new UnsupportedOperationException("not supported");
            }
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharListIterator#remove()
         */
        public void remove() {
            if (_list.supportsIteratorModifications()) {
                if (_currentNode == null) {
                    throw new IllegalStateException();
                }
                // After previous(), _nextNode is the removed node, so the cursor moves to its
                // successor before delete relinks the node into the spare chain. After next(), the
                // removed node lies behind the cursor, so only _nextIndex drops.
                if (_nextNode == _currentNode) {
                    _nextNode = _nextNode._next;
                } else {
                    --_nextIndex;
                }
                _list.delete(_currentNode);
                SubList.resize(_subList, -1);
                _currentNode = null;
                --_length;
            } else {
                throw new UnsupportedOperationException("not supported");
            }
        }

        /*
         * (non-Javadoc)
         * @see com.prilavia.lang.XCharIterator#toFirst()
         */
        public final XCharLinkedListIterator toFirst() {
            // Restarts at the first value of the list or view and rereads its current size, so
            // changes made since the iterator was created are picked up.
            _nextNode = (_subList == null ? _list._head : _subList._head)._next;
            _nextIndex = 0;
            _length = _subList == null ? _list._size : _subList._size;
            return this;
        }
    }
}
