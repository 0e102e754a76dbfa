package com.prilavia.lang;

import java.util.NoSuchElementException;

import com.prilavia.lang.XCollection.Record;

/**
 * An implementation of the List interface that is backed by a doubly linked List.
 */
@SuppressWarnings("boxing")
public class XShortLinkedList extends XShortCollectionBase implements XShortList {

    /**
     * Link node
     */
    public static class ShortNode implements Record {

        private ShortNode _next;
        private ShortNode _previous;
        private short _value;

        protected ShortNode() {
        }

        /**
         * Gets the node's value
         * 
         * @return The node's value
         */
        public final short getValue() {
            return this._value;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public final ShortNode getNext() {
            return this._next;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public final ShortNode getPrevious() {
            return this._previous;
        }
    }

    private transient ShortNode _head = newNode();
    private transient ShortNode _tail = newNode();
    private transient int _size;

    /* Static ctor */

    /**
     * Ctor
     * 
     */
    public XShortLinkedList() {
        this(4);
    }

    /**
     * Creates a new linked list with the given initial capcity.
     * 
     * @param capacity
     *            The initial capacity of the list
     */
    public XShortLinkedList(final int capacity) {
        // The list is a chain head, live nodes, tail, spare nodes. The tail is itself an unused
        // node that marks the end, and the nodes after it form a free pool for later inserts.
        this._head._next = this._tail;
        this._tail._previous = this._head;
        ShortNode previous = this._tail;
        // Pre-links capacity spare nodes after the tail; for example, capacity 4 gives head, tail
        // and then four spare nodes.
        for (int i = 0; i++ < capacity;) {
            ShortNode newNode = newNode();
            newNode._previous = previous;
            previous._next = newNode;
            previous = newNode;
        }
    }

    /**
     * Creates a new linked list that contains the given collection of values.
     * 
     * @param values
     *            The values to be added to the list
     */
    public XShortLinkedList(final XShortCollection values) {
        this(values.size());
        addAll(values);
    }

    /**
     * Creates and returns a new instance of a linked list
     * 
     * @return A new instance of a linked list
     */
    public static XShortLinkedList newInstance() {
        return new XShortLinkedList();
    }

    /* XShortList impl */

    /**
     * Appends the given value to the end of the list
     * 
     * @param value
     *            The value to be appended to the end of the list.
     * 
     * @return True indicating the value was appended to the list.
     */
    @Override
    public final boolean add(final short value) {
        addLast(value);
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final short get(final int index) {
        if (index < 0 || index >= this._size)
            throw new IndexOutOfBoundsException("index: " + index);

        return nodeAt(index)._value;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final short set(final int index, final short value) {
        if (index < 0 || index >= this._size)
            throw new IndexOutOfBoundsException("index: " + index);

        final ShortNode node = nodeAt(index);
        final short previousValue = node._value;
        node._value = value;
        return previousValue;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final void add(final int index, final short value) {
        if (index < 0 || index > this._size)
            throw new IndexOutOfBoundsException("index: " + index);

        addBefore(nodeAt(index), value);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final boolean addAll(final int index, final XShortCollection values) {
        if (index < 0 || index > this._size)
            throw new IndexOutOfBoundsException("index: " + index);

        final ShortNode indexNode = nodeAt(index);
        final XShortIterator i = values.iterator();
        while (i.hasNext()) {
            addBefore(indexNode, i.next());
        }

        // Returns true exactly when the source collection had elements, whatever its iterator
        // yielded.
        return values.size() != 0;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final short remove(final int index) {
        if (index < 0 || index >= this._size)
            throw new IndexOutOfBoundsException("index: " + index);

        final ShortNode node = nodeAt(index);
        final short previousValue = node._value;
        delete(node);
        return previousValue;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final int indexOf(final short value) {
        int index = 0;
        ShortNode n = this._head;
        final ShortNode end = this._tail;
        while ((n = n._next) != end) {
            if (value == n._value)
                return index;
            index++;
        }

        return -1;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final int lastIndexOf(final short value) {
        int index = size() - 1;
        ShortNode n = this._tail;
        final ShortNode end = this._head;
        while ((n = n._previous) != end) {
            if (value == n._value)
                return index;
            index--;
        }

        return -1;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public XShortIterator iterator() {
        return listIterator();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public XShortListIterator listIterator() {
        return XShortLinkedListIterator.valueOf(this, this._head._next, 0, this._size);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public XShortListIterator listIterator(final int index) {
        if (index < 0 || index > this._size)
            throw new IndexOutOfBoundsException("index: " + index);

        return XShortLinkedListIterator.valueOf(this, nodeAt(index), index, this._size);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final XShortList subList(final int fromIndex, final int toIndex) {
        if (fromIndex < 0 || toIndex > this._size || fromIndex > toIndex)
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + " for list of size: "
                    + this._size);

        // The sublist is bounded by exclusive sentinels: the node just before fromIndex and the
        // node at toIndex.
        return SubList.valueOf(this, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
    }

    /* Extensions */

    /**
     * Gets the first value in the list
     * 
     * @return The first value in the list
     * 
     * @throws NoSuchElementException
     *             if the list is empty
     */
    public final short getFirst() {
        ShortNode node = this._head._next;
        if (node == this._tail)
            throw new NoSuchElementException();

        return node._value;
    }

    /**
     * Gets the last value in the list
     * 
     * @return The last value in the list
     * 
     * @throws NoSuchElementException
     *             If the list is empty
     */
    public final short getLast() {
        final ShortNode node = this._tail._previous;
        if (node == this._head)
            throw new NoSuchElementException();

        return node._value;
    }

    /**
     * Prepends the given value to the front of the list
     * 
     * @param value
     *            The value to be prepended to the list.
     */
    public final void addFirst(final short value) {
        addBefore(this._head._next, value);
    }

    /**
     * Appends the given value to the end of the list
     * 
     * @param value
     *            The value to be appended to the end of the list.
     */
    public void addLast(final short value) {
        // When no spare node follows the tail, four more are linked on before the tail can
        // advance.
        if (this._tail._next == null) {
            increaseCapacity();
        }
        // Appending writes the value into the current tail node and makes the next spare node the
        // new tail, so nothing is spliced and no node is allocated while the pool lasts.
        this._tail._value = value;
        this._tail = this._tail._next;
        this._size++;
    }

    /**
     * Removes and returns the first element in the list
     * 
     * @return The first element in the list
     * 
     * @throws NoSuchElementException
     *             If the list is empty.
     */
    public final short removeFirst() {
        final ShortNode first = this._head._next;
        if (first == this._tail)
            throw new NoSuchElementException();

        final short previousValue = first._value;
        delete(first);
        return previousValue;
    }

    /**
     * Removes and returns the last element in the list
     * 
     * @return The last element in the list
     * 
     * @throws NoSuchElementException
     *             If the list is empty.
     */
    public final short removeLast() {
        if (this._size == 0)
            throw new NoSuchElementException();

        // The last live node becomes the new tail, which returns it to the front of the spare
        // pool. Its value is overwritten with -1.
        this._size--;
        final ShortNode last = this._tail._previous;
        final short previousValue = last._value;
        this._tail = last;
        last._value = -1;
        return previousValue;
    }

    /**
     * Inserts the given value as a node in the linked list before the specified node.
     * 
     * @param next
     *            The node before which the value is to be inserted.
     * @param value
     *            The value to be inserted.
     */
    public final void addBefore(final ShortNode next, final short value) {
        // Takes the first spare node after the tail, unlinks it from the pool, then splices it in
        // before next. The pool must have a node before this is read.
        if (this._tail._next == null) {
            increaseCapacity();
        }
        ShortNode newNode = this._tail._next;
        // The tail's forward link skips the taken node; a following spare node is pointed back at
        // the tail so the pool stays doubly linked.
        final ShortNode tailNext = this._tail._next = newNode._next;
        if (tailNext != null) {
            tailNext._previous = this._tail;
        }
        // The caller must pass a node in the live chain or the tail; passing the tail inserts at
        // the end.
        final ShortNode previous = next._previous;
        previous._next = newNode;
        next._previous = newNode;
        newNode._next = next;
        newNode._previous = previous;
        newNode._value = value;
        this._size++;
    }

    /* Internals */

    private final ShortNode nodeAt(final int index) {
        ShortNode node = this._head;
        for (int i = index; i-- >= 0;) {
            node = node._next;
        }

        return node;
    }

    /* XShortCollection impl */

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final ShortNode head() {
        return this._head;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final ShortNode tail() {
        return this._tail;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final short valueOf(Record record) {
        return ((ShortNode) record)._value;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final void delete(final Record record) {
        // Unlinks the node from the live chain and puts it back at the front of the spare pool
        // just after the tail, so it is reused by the next insert. The record must be a live node
        // of this list.
        final ShortNode node = (ShortNode) record;
        this._size--;
        // The value is overwritten with -1 before the node is unlinked.
        node._value = -1;
        node._previous._next = node._next;
        node._next._previous = node._previous;
        final ShortNode next = this._tail._next;
        node._previous = this._tail;
        node._next = next;
        this._tail._next = node;
        if (next != null) {
            next._previous = node;
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @SuppressWarnings("boxing")
    @Override
    public final boolean contains(final short value) {
        return indexOf(value) >= 0;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final int size() {
        return this._size;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final void clear() {
        // Every live node becomes spare again by moving the tail back to the first node after the
        // head; the values are left in place and no node is freed.
        this._size = 0;
        this._tail = this._head._next;
    }

    @Override
    public XShortList unmodifiable() {
        return (XShortList) super.unmodifiable();
    }

    protected ShortNode newNode() {
        return new ShortNode();
    }

    /**
     * Adds four spare nodes after the tail, which is where addLast and addBefore take their next
     * node from.
     */
    private void increaseCapacity() {
        ShortNode newNode0 = newNode();
        this._tail._next = newNode0;
        newNode0._previous = this._tail;
        ShortNode newNode1 = newNode();
        newNode0._next = newNode1;
        newNode1._previous = newNode0;
        ShortNode newNode2 = newNode();
        newNode1._next = newNode2;
        newNode2._previous = newNode1;
        ShortNode newNode3 = newNode();
        newNode2._next = newNode3;
        newNode3._previous = newNode2;
    }

    public void reset() {
        clear();
    }

    /*
     * Iterator impl.
     */
    private final static class XShortLinkedListIterator implements XShortListIterator {

        private XShortLinkedList _list;
        /** The view this iterator runs over, or null when it runs over the list itself. */
        private SubList _subList;
        private ShortNode _nextNode;
        private ShortNode _currentNode;

        private int _length;
        private int _nextIndex;

        /**
         * Creates and returns a new instance of an iterator backed by the given linked list. The iterator will point at the given
         * next node
         * 
         * @param list
         *            The list backing this iterator.
         * @param nextNode
         *            The node the iterator will start at.
         * @param nextIndex
         *            The next index.
         * @param size
         *            The size of the list.
         * 
         * @return A new instance of an iterator.
         */
        public static XShortLinkedListIterator valueOf(final XShortLinkedList list, final ShortNode nextNode, final int nextIndex, final int size) {
            XShortLinkedListIterator itr = new XShortLinkedListIterator();
            itr._list = list;
            itr._nextNode = nextNode;
            itr._nextIndex = nextIndex;
            itr._length = size;
            
            return itr;
        }

        /* XIterator impl */

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public boolean hasNext() {
            // The length is captured when the iterator is made, and only this iterator's add and
            // remove keep it in step. Changes made to the list by other means are not seen.
            return this._nextIndex != this._length;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public short next() {
            if (this._nextIndex == this._length)
                throw new NoSuchElementException();

            this._nextIndex++;
            this._currentNode = this._nextNode;
            this._nextNode = this._nextNode._next;
            return this._currentNode._value;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public int nextIndex() {
            return this._nextIndex;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public boolean hasPrevious() {
            return this._nextIndex != 0;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public short previous() {
            if (this._nextIndex == 0)
                throw new NoSuchElementException();

            this._nextIndex--;
            // After previous(), next node and current node are the same node; remove() uses this
            // to tell which direction was last moved.
            this._currentNode = this._nextNode = this._nextNode._previous;
            return this._currentNode._value;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public int previousIndex() {
            return this._nextIndex - 1;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public void add(short value) {
            if (!this._list.supportsIteratorModifications())
                throw new UnsupportedOperationException("not supported");

            this._list.addBefore(this._nextNode, value);
            SubList.resize(this._subList, 1);
            // Clearing the current node makes a following set or remove throw
            // IllegalStateException until next or previous is called again.
            this._currentNode = null;
            this._length++;
            this._nextIndex++;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public void set(short value) {
            if (!this._list.supportsIteratorModifications())
                throw new UnsupportedOperationException("not supported");

            if (this._currentNode == null)
                throw new IllegalStateException();

            this._currentNode._value = value;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public void remove() {
            if (!this._list.supportsIteratorModifications())
                throw new UnsupportedOperationException("not supported");

            if (this._currentNode == null)
                throw new IllegalStateException();

            // If the last move was previous(), the cursor steps past the removed node. After
            // next() the node was already behind the cursor, so only the index drops.
            if (this._nextNode == this._currentNode) {
                this._nextNode = this._nextNode._next;
            }
            else {
                this._nextIndex--;
            }

            this._list.delete(this._currentNode);
            SubList.resize(this._subList, -1);
            this._currentNode = null;
            this._length--;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public final XShortLinkedListIterator toFirst() {
            this._nextNode = (this._subList == null ? this._list._head : this._subList._head)._next;
            this._nextIndex = 0;
            // Resets the cursor to the start of the list or view and takes its current size, so
            // the iterator can be reused.
            this._length = this._subList == null ? this._list._size : this._subList._size;
            return this;
        }
    }

    /*
     * Used for lists returned from subList().
     */
    private final static class SubList extends XShortCollectionBase implements XShortList {

        private XShortLinkedList _list;
        /** The view this one was taken from, or null when taken from the list itself. */
        private SubList _parent;
        private ShortNode _head;
        private ShortNode _tail;
        private int _size;

        public static SubList valueOf(final XShortLinkedList list, final ShortNode head, final ShortNode tail, final int size) {
            SubList subList = new SubList();
            subList._list = list;
            subList._head = head;
            subList._tail = tail;
            subList._size = size;
            
            return subList;
        }

        private static void resize(SubList subList, final int delta) {
            // A change made through a view changes the size of every view it was taken from.
            for (; subList != null; subList = subList._parent) {
                subList._size += delta;
            }
        }

        /* XCollection impl */

        @Override
        public int size() {
            return this._size;
        }

        @Override
        public Record head() {
            return this._head;
        }

        @Override
        public Record tail() {
            return this._tail;
        }

        @Override
        public short valueOf(Record record) {
            return this._list.valueOf(record);
        }

        /**
         * Each boundary is exclusive, so deleting it moves it one node outward; deleting an inner
         * node only shrinks the count.
         */
        @Override
        public void delete(Record record) {
            this._list.delete(record);
            if (record == this._head) {
                this._head = this._head.getNext();
            }
            else if (record == this._tail) {
                this._tail = this._tail.getPrevious();
            }

            resize(this, -1);
        }

        /* XShortList impl */

        @Override
        public boolean addAll(final XShortCollection values) {
            return addAll(this._size, values);
        }

        @Override
        public boolean addAll(int index, final XShortCollection values) {
            if (index < 0 || index > this._size)
                throw new IndexOutOfBoundsException("index: " + index);

            final ShortNode indexNode = nodeAt(index);
            final XShortIterator i = values.iterator();
            while (i.hasNext()) {
                this._list.addBefore(indexNode, i.next());
            }

            resize(this, values.size());
            return values.size() != 0;
        }

        @Override
        public short get(int index) {
            if (index < 0 || index >= this._size)
                throw new IndexOutOfBoundsException("index: " + index);

            return this.nodeAt(index)._value;
        }

        @Override
        public short set(int index, short value) {
            if (index < 0 || index >= this._size)
                throw new IndexOutOfBoundsException("index: " + index);

            final ShortNode node = nodeAt(index);
            final short previousValue = node._value;
            node._value = value;
            return previousValue;
        }

        @Override
        public boolean add(final short element) {
            add(this._size, element);
            return true;
        }

        @Override
        public void add(int index, short element) {
            if (index < 0 || index > this._size)
                throw new IndexOutOfBoundsException("index: " + index);

            this._list.addBefore(nodeAt(index), element);

            resize(this, 1);
        }

        @Override
        public short remove(int index) {
            if (index < 0 || index >= this._size)
                throw new IndexOutOfBoundsException("index: " + index);

            final ShortNode node = nodeAt(index);
            final short previousValue = node._value;
            this._list.delete(node);

            resize(this, -1);
            return previousValue;
        }

        @Override
        public int indexOf(final short value) {
            int index = 0;
            ShortNode n = this._head;
            final ShortNode end = this._tail;
            while ((n = n._next) != end) {
                if (value == n._value)
                    return index;
                index++;
            }

            return -1;
        }

        @Override
        public int lastIndexOf(final short value) {
            int index = size() - 1;
            ShortNode n = this._tail;
            final ShortNode end = this._head;
            while ((n = n._previous) != end) {
                if (value == n._value)
                    return index;
                index--;
            }

            return -1;
        }

        @Override
        public XShortListIterator listIterator() {
            return listIterator(0);
        }

        @Override
        public XShortListIterator listIterator(final int index) {
            if (index < 0 || index > this._size)
                throw new IndexOutOfBoundsException("index: " + index + " for list of size: " + this._size);

            final XShortLinkedListIterator itr = XShortLinkedListIterator.valueOf(this._list, nodeAt(index), index, this._size);
            itr._subList = this;
            return itr;
        }

        @Override
        public XShortList subList(final int fromIndex, final int toIndex) {
            if (fromIndex < 0 || toIndex > this._size || fromIndex > toIndex)
                throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + " for list of size: "
                        + this._size);

            final SubList subList = SubList.valueOf(this._list, nodeAt(fromIndex)._previous, nodeAt(toIndex), toIndex - fromIndex);
            subList._parent = this;
            return subList;
        }

        /**
         * Gets a node at the given index
         * 
         * @param index
         *            The index of the node to be fetched
         * 
         * @return The node at the given index
         */
        private final ShortNode nodeAt(final int index) {
            // Walks from whichever boundary is nearer. For example, with size 10, index 3 steps
            // forward from the head and index 8 steps back two nodes from the tail.
            if (index <= (this._size >> 1)) {
                ShortNode node = this._head;
                for (int i = index; i-- >= 0;) {
                    node = node._next;
                }

                return node;
            }
            else {
                ShortNode node = this._tail;
                for (int i = this._size - index; i-- > 0;) {
                    node = node._previous;
                }

                return node;
            }
        }

        @Override
        public void clear() {
            // Removes one element at a time through the parent list so that the boundaries and the
            // size stay in step.
            while (this._size > 0) {
                remove(0);
            }
        }
    }
}
