/*
 * Implements the byte collection operations on top of five abstract methods that subclasses
 * supply: size, head, tail, valueOf and delete. Every forward scan here starts at head().getNext()
 * and stops on reaching tail(), so head and tail bound the records and are never read as values.
 * Scans that delete walk backwards and read getPrevious() before calling delete. The base add
 * throws, so addAll depends on a subclass overriding it. Two inner views wrap the same records:
 * Unmodifiable forwards reads and rejects writes, and Shared forwards most calls under a lock on
 * itself and iterates over an array snapshot.
 */
package com.prilavia.lang;

import java.util.List;

public abstract class XByteCollectionBase implements XByteCollection
{
    /**
     * Created on the first reusableIterator() call and rewound on later calls, so all callers of
     * reusableIterator() share this one cursor.
     */
    private XByteIteratorImpl reusableIterator;

    /**
     * Constructor
     */
    protected XByteCollectionBase() {
    }

    @Override
    public abstract int size();

    @Override
    public abstract XCollection.Record head();

    @Override
    public abstract XCollection.Record tail();

    @Override
    public abstract byte valueOf(final XCollection.Record record);

    @Override
    public abstract void delete(final XCollection.Record record);

    @Override
    public XByteCollection unmodifiable() {
        return new Unmodifiable();
    }

    @Override
    public XByteCollection shared() {
        return new Shared();
    }

    @Override
    public XByteIterator iterator() {
        return XByteIteratorImpl.valueOf(this);
    }

    /**
     * After the first call this returns the same object each time, rewound with toFirst(), so a
     * second call also moves back any caller still using the earlier result.
     */
    @Override
    public XByteIterator reusableIterator() {
        if (reusableIterator == null)
            reusableIterator = XByteIteratorImpl.valueOf(this);
        else
            reusableIterator.toFirst();
        return reusableIterator;
    }

    @Override
    public boolean supportsIteratorModifications() {
        return true;
    }

    @Override
    public boolean add(byte o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes only the first record from the head whose value equals o; for [3, 5, 3], remove(3)
     * leaves [5, 3] and returns true, and an empty collection returns false without calling
     * valueOf.
     */
    @Override
    public boolean remove(final byte o) {
        XCollection.Record r = head();
        final XCollection.Record end = tail();
        while ((r = r.getNext()) != end) {
            if (o == valueOf(r)) {
                // Returning right after delete(r) means getNext() is never read from the deleted
                // record.
                delete(r);
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        final XCollection.Record head = head();
        // Deletes backwards from the last record. The previous link is read before delete(r), which
        // may relink r.
        XCollection.Record r = tail().getPrevious();
        while (r != head) {
            final XCollection.Record previous = r.getPrevious();
            delete(r);
            r = previous;
        }
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean contains(final byte o) {
        XCollection.Record r = head();
        final XCollection.Record end = tail();
        while ((r = r.getNext()) != end) {
            if (o == valueOf(r))
                return true;
        }
        return false;
    }

    /**
     * Calls add for each value of c in c's iterator order, and the result is true if any call
     * returned true. An empty c returns false without calling add; otherwise the base add throws
     * UnsupportedOperationException unless a subclass overrides it.
     */
    @Override
    public boolean addAll(final XByteCollection c) {
        boolean modified = false;

        final XByteIterator itr = c.iterator();
        while (itr.hasNext()) {
            if (add(itr.next()))
                modified = true;
        }
        return modified;
    }

    /**
     * Stops at the first value of c not found here, and an empty c yields true. Each lookup is a
     * full scan, so the cost grows with the size of c times the size of this collection.
     */
    @Override
    public boolean containsAll(final XByteCollection c) {
        final XByteIterator itr = c.iterator();
        while (itr.hasNext())
            if (!contains(itr.next()))
                return false;
        return true;
    }

    /**
     * Walks backwards from the record before the tail and saves getPrevious() before delete, so
     * removing r does not break the walk. Every record whose value c contains is deleted,
     * duplicates included: [1, 2, 1] with c = [1] leaves [2] and returns true.
     */
    @Override
    public boolean removeAll(final XByteCollection c) {
        boolean modified = false;
        final XCollection.Record head = head();
        XCollection.Record previous;
        for (XCollection.Record r = tail().getPrevious(); r != head; r = previous) {
            previous = r.getPrevious();
            if (c.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Same backward walk as removeAll, but deletes each record whose value c does not contain;
     * with an empty c every record is deleted.
     */
    @Override
    public boolean retainAll(final XByteCollection c) {
        boolean modified = false;
        final XCollection.Record head = head();
        XCollection.Record previous;
        for (XCollection.Record r = tail().getPrevious(); r != head; r = previous) {
            previous = r.getPrevious();
            if (!c.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public byte [] toArray() {
        return toArray(new byte [size()]);
    }

    /**
     * Reuses a when it can hold size() values and otherwise allocates an array of exactly size();
     * values are written in record order from index 0.
     */
    @Override
    public byte [] toArray(byte [] a) {
        final int size = size();
        if (a.length < size) {
            a = new byte [size];
        }

        // When a has spare room, the slot just after the last value is set to -1; for size 3 and
        // a.length 5, a[3] becomes -1 and a[4] keeps its old value.
        if (a.length > size) {
            a[size] = (byte) (-1);
        }

        int i = 0;
        final byte [] aview = a;
        XCollection.Record r = head();
        final XCollection.Record end = tail();
        while ((r = r.getNext()) != end)
            aview[i++] = valueOf(r);

        return a;
    }

    /**
     * Formats the values in iterator order, separated by a comma and a space, such as [1, -2].
     * Each byte goes through StringBuilder's int append, so it prints as a signed decimal.
     */
    @Override
    public String toString() {
        final XByteIterator it = iterator();
        if (!it.hasNext()) {
            return "[]";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        while (true) {
            final byte e = it.next();
            sb.append(e);
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }

    /**
     * Lists are equal only to lists, and then compare element by element. A non-list never equals
     * a list; otherwise it needs an XByteCollection of the same size with the same count of each
     * value.
     */
    @Override
    public boolean equals(final Object obj) {
        if (isList(this))
            return isList(obj) ? equalsOrder((XByteList) obj) : false;
        else
            if (isList(obj))
                return false;

        if (!(obj instanceof XByteCollection))
            return false;
        final XByteCollection that = (XByteCollection) obj;

        // Non-lists compare by size and by how often each value occurs.
        return this == that || size() == that.size() && sameCounts(that);
    }

    /**
     * Tells whether obj is a list. An unmodifiable view implements both XByteSet and XByteList,
     * so it counts as a list only when the collection it shows is one.
     */
    private static boolean isList(Object obj) {
        return obj instanceof Unmodifiable ? isList(((Unmodifiable) obj).shown()) : obj instanceof XByteList;
    }

    /**
     * Recounts both collections for each record, so the cost is about size squared, and a value
     * repeated here is checked once per occurrence.
     */
    private boolean sameCounts(final XByteCollection that) {
        // Each value must occur as often in that as here, so [1, 1, 2] and [1, 2, 2] differ.
        for (XCollection.Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
            if (count(this, valueOf(r)) != count(that, valueOf(r))) {
                return false;
            }
        }
        return true;
    }

    private static int count(final XByteCollection c, final byte value) {
        int n = 0;
        for (XByteIterator itr = c.iterator(); itr.hasNext(); ) {
            if (itr.next() == value) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sizes are compared first, so thatIterator.next() is called at most size() times when that's
     * iterator yields as many values as its size().
     */
    private boolean equalsOrder(final XByteList that) {
        if (that == this)
            return true;

        if (size() != that.size())
            return false;

        final XByteIterator thatIterator = that.iterator();
        XCollection.Record r = head();
        final XCollection.Record end = tail();
        while ((r = r.getNext()) != end) {
            final byte o1 = valueOf(r);
            final byte o2 = thatIterator.next();
            if (o1 != o2)
                return false;
        }
        return true;
    }

    /**
     * Only an object that is a java.util.List takes the ordered formula; any other gets the plain
     * sum of its values, so [1, 2] and [2, 1] both hash to 3.
     */
    @Override
    public int hashCode() {
        if (this instanceof List)
            return hashCodeList();
        int hash = 0;
        XCollection.Record r = head();
        final XCollection.Record end = tail();
        while ((r = r.getNext()) != end)
            hash += hashCodeFor(valueOf(r));
        return hash;
    }

    /**
     * Starts from 1 and folds each value in as 31 * h + v; for [1, 2], h goes 1, 32, 994.
     */
    private int hashCodeList() {
        int h = 1;
        XCollection.Record r = head();
        final XCollection.Record end = tail();
        while ((r = r.getNext()) != end)
            h = 31 * h + hashCodeFor(valueOf(r));

        return h;
    }

    /**
     * A byte widens to its signed int value, so -1 contributes -1, not 255.
     */
    private int hashCodeFor(final byte value) {
        return value;
    }

    /**
     * An un-modifiable/read only collection
     */
    class Unmodifiable extends XByteCollectionBase implements XByteSet, XByteList
    {
        /** The collection this view shows. */
        XByteCollectionBase shown() {
            return XByteCollectionBase.this;
        }

        /**
         * Reads go to the enclosing collection, so this view always shows its current records.
         * Because head, tail and valueOf are forwarded, inherited methods such as iterator,
         * toArray, toString and equals walk the enclosing records too.
         */
        @Override
        public int size() {
            return XByteCollectionBase.this.size();
        }

        @Override
        public XCollection.Record head() {
            return XByteCollectionBase.this.head();
        }

        @Override
        public XCollection.Record tail() {
            return XByteCollectionBase.this.tail();
        }

        @Override
        public byte valueOf(XCollection.Record record) {
            return XByteCollectionBase.this.valueOf(record);
        }

        @Override
        public boolean contains(final byte o) {
            return XByteCollectionBase.this.contains(o);
        }

        @Override
        public boolean containsAll(final XByteCollection c) {
            return XByteCollectionBase.this.containsAll(c);
        }

        @Override
        public boolean add(byte o) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        /**
         * Throwing here also stops the inherited clear, removeAll and retainAll at the first
         * record they delete; when there is no record between head and tail, they return without
         * throwing.
         */
        @Override
        public void delete(final XCollection.Record record) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean addAll(int index, final XByteCollection c) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        /**
         * get, indexOf and lastIndexOf cast the enclosing collection to XByteList, so they throw
         * ClassCastException when it is not a list.
         */
        @Override
        public byte get(int index) {
            return ((XByteList) XByteCollectionBase.this).get(index);
        }

        @Override
        public byte set(int index, byte element) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public void add(int index, byte element) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean remove(byte o) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public byte remove(int index) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public int indexOf(byte o) {
            return ((XByteList) XByteCollectionBase.this).indexOf(o);
        }

        @Override
        public int lastIndexOf(byte o) {
            return ((XByteList) XByteCollectionBase.this).lastIndexOf(o);
        }

        @Override
        public XByteListIterator listIterator() {
            throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
        }

        @Override
        public XByteListIterator listIterator(int index) {
            throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
        }

        @Override
        public XByteList subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException("Sub-List not supported for unmodifiable collection");
        }
    }

    /**
     * A shared view
     */
    private class Shared implements XByteCollection
    {
        /**
         * Each synchronized method locks this view object, not the enclosing collection. The base
         * shared() creates a new view per call, so callers hold a common lock only by sharing one
         * view.
         */
        @Override
        public synchronized int size() {
            return XByteCollectionBase.this.size();
        }

        @Override
        public synchronized boolean isEmpty() {
            return XByteCollectionBase.this.isEmpty();
        }

        @Override
        public synchronized boolean contains(final byte o) {
            return XByteCollectionBase.this.contains(o);
        }

        @Override
        public synchronized byte [] toArray() {
            return XByteCollectionBase.this.toArray();
        }

        @Override
        public synchronized byte [] toArray(final byte [] a) {
            return XByteCollectionBase.this.toArray(a);
        }

        /**
         * Iterates over an array copy taken under the lock, so later changes to the collection do
         * not appear in it and stepping through it takes no lock.
         */
        @Override
        public synchronized XByteIterator iterator() {
            return new CollectionArrayIterator(XByteCollectionBase.this.toArray());
        }

        @Override
        public XByteIterator reusableIterator() {
            throw new UnsupportedOperationException("Reusable iterator not supported for this shared collection");
        }

        @Override
        public synchronized boolean supportsIteratorModifications() {
            return XByteCollectionBase.this.supportsIteratorModifications();
        }

        @Override
        public synchronized boolean add(byte e) {
            return XByteCollectionBase.this.add(e);
        }

        @Override
        public synchronized boolean remove(byte o) {
            return XByteCollectionBase.this.remove(o);
        }

        @Override
        public synchronized boolean containsAll(XByteCollection c) {
            return XByteCollectionBase.this.containsAll(c);
        }

        @Override
        public synchronized boolean addAll(XByteCollection c) {
            return XByteCollectionBase.this.addAll(c);
        }

        @Override
        public synchronized boolean removeAll(XByteCollection c) {
            return XByteCollectionBase.this.removeAll(c);
        }

        @Override
        public synchronized boolean retainAll(XByteCollection c) {
            return XByteCollectionBase.this.retainAll(c);
        }

        @Override
        public synchronized void clear() {
            XByteCollectionBase.this.clear();
        }

        @Override
        public synchronized String toString() {
            return XByteCollectionBase.this.toString();
        }

        @Override
        public synchronized XCollection.Record head() {
            return XByteCollectionBase.this.head();
        }

        @Override
        public synchronized XCollection.Record tail() {
            return XByteCollectionBase.this.tail();
        }

        @Override
        public byte valueOf(XCollection.Record record) {
            return XByteCollectionBase.this.valueOf(record);
        }

        @Override
        public synchronized void delete(final XCollection.Record record) {
            XByteCollectionBase.this.delete(record);
        }

        /**
         * Returns the enclosing collection's read-only view, whose calls do not take this view's
         * lock.
         */
        @Override
        public XByteCollection unmodifiable() {
            return XByteCollectionBase.this.unmodifiable();
        }

        /**
         * Already a shared view, so it returns itself and callers keep the same lock.
         */
        @Override
        public XByteCollection shared() {
            return this;
        }

        /**
         * Array based iterator for type byte collection
         */
        private class CollectionArrayIterator implements XByteIterator
        {
            private byte [] _elements;
            private int _index;
            /**
             * The last value returned by next(), which remove() passes to Shared.remove.
             */
            private byte _next;
            /**
             * True when no element may be removed: before the first next() and right after a
             * remove().
             */
            private boolean removed;

            /**
             * Constructor.
             *
             * @param elements
             *            The elements to iterate over
             */
            public CollectionArrayIterator(final byte [] elements) {
                _elements = elements;
                removed = true;
            }

            @Override
            public boolean hasNext() {
                return _index < _elements.length;
            }

            /**
             * Does not check hasNext(), so a call past the end throws
             * ArrayIndexOutOfBoundsException.
             */
            @Override
            public byte next() {
                removed = false;
                return _next = _elements[_index++];
            }

            /**
             * Removes, under the view's lock, the first record whose value equals the last
             * returned value, which can be an earlier duplicate. The snapshot array is unchanged,
             * so the iteration still visits every value it started with.
             */
            @Override
            public void remove() {
                if (removed)
                    throw new IllegalStateException("No element to remove");
                Shared.this.remove(_next);
                removed = true;
            }

            /**
             * Rewinds and takes a fresh snapshot, so changes since the last snapshot become
             * visible; remove() is refused until the next call to next().
             */
            @Override
            public CollectionArrayIterator toFirst() {
                _index = 0;
                _next = 0;
                _elements = Shared.this.toArray();
                removed = true;
                return this;
            }
        }
    }
}
