package com.prilavia.lang;

/**
 * A list of objects backed by a doubly linked list that keeps insertion order and reuses its
 * nodes: the nodes after the tail are spares taken by the next add.
 * 
 * @param <E> the element type
 */
@SuppressWarnings("unchecked")
public class XLinkedList<E> extends XCollection<E> {

    /**
     * Link node
     */
    public static class Node<E> implements XCollection.Record {

        private Node<E> _next;
        private Node<E> _previous;
        private E _value;

        protected Node() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Node<E> getNext() {
            return this._next;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Node<E> getPrevious() {
            return this._previous;
        }
    }

    /**
     * The head is never filled. The tail is the node the next add fills, and the nodes after it
     * are spares.
     */
    private transient Node<E> _head = new Node<E>();
    private transient Node<E> _tail = new Node<E>();
    private transient int _size;

    /**
     * Creates an empty list
     */
    public XLinkedList() {
        this._head._next = this._tail;
        this._tail._previous = this._head;
    }

    /**
     * Appends the given value to the end of the list
     * 
     * @param value
     *            The value to be appended to the end of the list.
     * 
     * @return True indicating the value was appended to the list.
     */
    @Override
    public final boolean add(final E value) {
        // A spare must exist here, because the tail moves on to its next node below.
        if (this._tail._next == null) {
            increaseCapacity();
        }
        // The value goes into the current tail node and the next spare node becomes the tail.
        this._tail._value = value;
        // The filled node now sits just before the new tail, which keeps insertion order.
        this._tail = this._tail._next;
        this._size++;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Node<E> head() {
        return this._head;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Node<E> tail() {
        return this._tail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final E valueOf(final Record record) {
        return ((Node<E>) record)._value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void delete(final Record record) {
        // Unlinks the node and puts it back at the front of the spare nodes just after the tail.
        final Node<E> node = (Node<E>) record;
        this._size--;
        node._value = null;
        node._previous._next = node._next;
        node._next._previous = node._previous;
        final Node<E> next = this._tail._next;
        node._previous = this._tail;
        node._next = next;
        this._tail._next = node;
        if (next != null) {
            next._previous = node;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int size() {
        return this._size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clear() {
        // Every live node becomes spare again by moving the tail back to the first node after the
        // head; the values are dropped so they can be collected.
        for (Node<E> n = this._head; (n = n._next) != this._tail;) {
            // Nodes stay linked and none are freed, so the list keeps as many nodes as it ever
            // held.
            n._value = null;
        }
        this._size = 0;
        // On an empty list head._next already is the tail, so this changes nothing.
        this._tail = this._head._next;
    }

    /**
     * Adds four spare nodes after the tail, which is where add takes its next node from.
     */
    private void increaseCapacity() {
        // This is called only when the tail has no next node; otherwise that link would be
        // overwritten and those spares lost.
        Node<E> previous = this._tail;
        for (int i = 0; i < 4; i++) {
            final Node<E> newNode = new Node<E>();
            newNode._previous = previous;
            previous._next = newNode;
            previous = newNode;
        }
    }
}
