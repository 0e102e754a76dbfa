package com.prilavia.lang;

import com.prilavia.lang.XCollection.Record;

import java.util.List;

/**
 * Base class of all XBooleanCollection implementations.
 *
 * This class provides concrete implement for the instantiable
 * XCollection methods and delegate to the abstract methods below.
 */
public abstract class XBooleanCollectionBase implements XBooleanCollection {

    /**
     * Default constructor.
     */
    protected XBooleanCollectionBase() {
    }

    /**
     * Returns the number of elements in this collection.
     *
     * @return  the number of elements in this collection.
     */
    public abstract int size();

    /**
     * Returns the head (sentinel record) of this collection, which precedes
     * the first element.
     *
     * @return  the head record of this collection.
     */
    public abstract Record head();

    /**
     * Returns the "end" of this collection.
     *
     * @return  the end (null record) of this collection.
     */
    public abstract Record tail();


    /**
     * Returns the boolean value stored into the specified record.
     *
     * @param   r a record of this collection.
     * @return  the boolean value stored into the record.
     * @throws  NoSuchElementException if this collection does not contain the
     *          specified record.
     */
    public abstract boolean valueOf(Record r);

    /**
     * Removes the element at the specified record of this collection.
     *
     * @param   r a record of this collection.
     * @throws  IndexOutOfBoundsException if this collection does not contain
     *          the specified record.
     */
    public abstract void delete(Record r);

    /**
     * Returns an unmodifiable view of this collection. An attempt to modify
     * the collection returned by this method would result in an {@code
     * UnsupportedOperationException} being thrown.
     *
     * @return  an unmodifiable view of this collection.
     * @see com.prilavia.lang.XCollection#shared()
     */
    @Override
    public XBooleanCollection unmodifiable() {
        return new Unmodifiable();
    }

    /**
     * Returns a thread-safe (shared) view of this collection.
     *
     * @return  a thread-safe view of this collection.
     * @see com.prilavia.lang.XCollection#unmodifiable()
     */
    @Override
    public XBooleanCollection shared() {
        return new Shared();
    }

    /**
     * Returns an iterator over the elements in this collection.
     *
     * @return An iterator over the elements in this collection.
     */
    @Override
    public XBooleanIterator iterator() {
        // Each call returns a new iterator; reusableIterator returns a single instance instead.
        return XBooleanIteratorImpl.valueOf(this);
    }

    private XBooleanIteratorImpl reusableIterator;

    /**
     * Returns a reusable iterator over the elements in this collection.
     *
     * @return the reusable iterator for this collection
     */
    @Override
    public XBooleanIterator reusableIterator() {
        // The iterator is created once and rewound on later calls, so a second caller's iteration
        // resets any iteration still in progress.
        if (reusableIterator == null) {
            reusableIterator = XBooleanIteratorImpl.valueOf(this);
        }
        else {
            reusableIterator.toFirst();
        }
        return reusableIterator;
    }

    @Override
    public boolean supportsIteratorModifications() {
        return true;
    }

    /**
     * Adds a value to this collection.
     *
     * @param   value   value to be added to this collection.
     * @return  {@code true}.
     * @throws  UnsupportedOperationException if the {@code add} operation
     *          is not supported by this collection.
     */
    public boolean add(boolean value) {
        // Read-only by default; subclasses that support additions override this.
        throw new UnsupportedOperationException();
    }

    /**
     * Removes a single instance of a value from this collection, if it is
     * present (optional operation).
     *
     * @param value   value to be removed from this list, if present.
     * @return <code>true</code> if a value was removed as a result of this call.
     * @exception UnsupportedOperationException if the remove method is
     *            not supported by this collection.
     */
    public boolean remove(boolean value) {
        // Removes only the first match, walking from head toward tail.
        final Record head = head();
        Record r = head;
        final Record end = tail();
        while ((r = r.getNext()) != end) {
            if (value == valueOf(r)) {
                delete(r);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all elements from this collection.
     *
     * @exception UnsupportedOperationException clear operation is not
     *           supported by this collection.
     */
    public void clear() {
        // Walks backwards from tail, deleting each predecessor until only head remains; the
        // previous link is read before delete(r), which may relink r.
        final Record head = head();
        for (Record r = tail().getPrevious(), previous; r != head; r = previous) {
            previous = r.getPrevious();
            delete(r);
        }
    }

    /**
     * Indicates if this collection is empty.
     *
     * @return <code>true</code> if this collection contains no element;
     *         <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Indicates if this collection contains the specified value.
     *
     * @param value value to search for.
     * @return <code>true</code> if the collection contains the specified
     *         value; <code>false</code> otherwise.
     */
    public boolean contains(boolean value) {
        final Record head = head();
        Record r = head;
        final Record end = tail();
        while ((r = r.getNext()) != end) {
            if (value == valueOf(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds all of the elements of the specified collection to this collection.
     *
     * @param c collection to be added.
     * @return <code>true</code> if this collection changed.
     * @exception UnsupportedOperationException if the addAll method
     *         is not supported by this collection.
     */
    public boolean addAll(XBooleanCollection c) {
        boolean modified = false;
        XBooleanIterator itr = c.iterator();
        while (itr.hasNext()) {
            if (add(itr.next())) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Indicates if this collection contains all of the elements of the
     * specified collection.
     *
     * @param c The collection to be checked for containment.
     * @return <code>true</code> if this collection contains all of the
     *         elements of the specified collection;
     *         <code>false</code> otherwise.
     */
    public boolean containsAll(XBooleanCollection c) {
        XBooleanIterator itr = c.iterator();
        while (itr.hasNext()) {
            if (!contains(itr.next()))
                return false;
        }
        return true;
    }

    /**
     * Removes all this collection's elements that are also
     * contained in the specified collection.
     *
     * @param c The collection that defines which elements will be
     *          removed from this collection.
     * @return <code>true</code> if this collection changed.
     * @exception UnsupportedOperationException if the removeAll operation
     *           is not supported by this collection.
     */
    public boolean removeAll(XBooleanCollection c) {
        boolean modified = false;
        final Record head = head();
        // Iterates backward and saves previous before delete, so unlinking r does not break the
        // walk.
        Record r = tail().getPrevious();
        while (r != head) {
            Record previous = r.getPrevious();
            if (c.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
            r = previous;
        }
        return modified;
    }

    /**
     * Retains only the elements in this collection that are contained
     * in the specified collection. Stated another way, removes from
     * this collection all of its elements that are not contained in
     * the specified collection.
     *
     * @param c a collection of boolean values.
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call.
     * @throws    UnsupportedOperationException if the <tt>retainAll</tt> method
     *            is not supported by this Collection.
     * @see #remove(boolean)
     * @see #contains(boolean)
     */
    public boolean retainAll(XBooleanCollection c) {
        boolean modified = false;
        final Record head = head();
        // Same backward walk as removeAll, keeping only values that c contains.
        Record r = tail().getPrevious();
        while (r != head) {
            Record previous = r.getPrevious();
            if (!c.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
            r = previous;
        }
        return modified;
    }

    /**
     * Returns an array of booleans representing the elements of this collection,
     * iterating over the elements of this collection in proper sequence.
     * The length of the array is the length of this collection.
     *
     * @return an array of booleans representing the elements of this collection.
     */
    public boolean[] toArray() {
        return toArray(new boolean[size()]);
    }

    /**
     * Returns an array containing all of the elements in this collection,
     * iterating over the elements in this collection in proper sequence
     * (from first to last element).
     *
     * @param _array the array into which the elements of this collection are
     *        to be stored (if it is big enough); otherwise, a new array
     *        is allocated for this purpose.
     * @return an array containing the elements of this collection.
     */
    public boolean[] toArray(boolean[] _array) {
        int size = size();
        // A smaller array is replaced with a new one; a larger array gets false written just past
        // the last element, e.g. size 2 into length 4 sets index 2 to false.
        if (_array.length < size)
            _array = new boolean[size];
        if (_array.length > size)
            _array[size] = false;
        int i = 0;
        boolean[] array = _array;
        final Record head = head();
        Record r = head;
        final Record end = tail();
        while ((r = r.getNext()) != end) {
            array[i++] = valueOf(r);
        }
        return _array;
    }

    //
    // Object
    //

    @Override
    public String toString() {
        XBooleanIterator it = iterator();
        if (!it.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (; ; ) {
            boolean e = it.next();
            sb.append(e);
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }

    @Override
    public boolean equals(Object obj) {
        // A list equals only another list with the same order; a list never equals a non-list
        // collection.
        if (isList(this)) {
            return isList(obj) ? equalsOrder((XBooleanList)obj) : false;
        }
        if (isList(obj)) {
            return false;
        }
        if (!(obj instanceof XBooleanCollection))
            return false;
        final XBooleanCollection that = (XBooleanCollection)obj;
        // Unordered comparison by size plus the number of true values, so [true, false] and
        // [false, true] compare equal.
        return this == that || (this.size() == that.size()
                && countTrue(this.iterator()) == countTrue(that.iterator()));
    }

    /**
     * Tells whether obj is a list. An unmodifiable view implements both XBooleanSet and
     * XBooleanList, so it counts as a list only when the collection it shows is one.
     */
    private static boolean isList(Object obj) {
        return obj instanceof Unmodifiable ? isList(((Unmodifiable) obj).shown()) : obj instanceof XBooleanList;
    }

    private static int countTrue(XBooleanIterator itr) {
        int n = 0;
        while (itr.hasNext()) {
            if (itr.next())
                n++;
        }
        return n;
    }

    private boolean equalsOrder(XBooleanList that) {
        if (that == this) {
            return true;
        }
        if (this.size() != that.size())
            return false;
        // Sizes were checked equal above, so thatIterator cannot run out during the loop.
        XBooleanIterator thatIterator = that.iterator();
        Record r = head();
        Record end = tail();
        while ((r = r.getNext()) != end) {
            boolean o1 = valueOf(r);
            boolean o2 = thatIterator.next();
            if (o1 != o2)
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Checks java.util.List, not XBooleanList, so XBooleanList implementations take the
        // unordered sum path unless they also implement List.
        if (this instanceof List) {
            return hashCodeList();
        }

        int hash = 0;
        Record r = head();
        Record end = tail();
        while ((r = r.getNext()) != end) {
            hash += hashCodeFor(valueOf(r));
        }
        return hash;
    }

    private int hashCodeList() {
        int h = 1;
        Record r = head();
        Record end = tail();
        while ((r = r.getNext()) != end) {
            // Same shape as java.util.List.hashCode, e.g. [true] gives 31 * 1 + 1231 = 1262.
            h = 31 * h + hashCodeFor(valueOf(r));
        }
        return h;
    }

    private int hashCodeFor(boolean value) {
        // Matches Boolean.hashCode: 1231 for true, 1237 for false.
        return value ? 1231 : 1237;
    }

    /** The class allowing to provide unmodifiable view of any collection. */
    class Unmodifiable extends XBooleanCollectionBase implements XBooleanSet, XBooleanList {
        /** The collection this view shows. */
        XBooleanCollectionBase shown() {
            return XBooleanCollectionBase.this;
        }

        @Override
        public int size() {
            return XBooleanCollectionBase.this.size();
        }

        @Override
        public Record head() {
            return XBooleanCollectionBase.this.head();
        }

        @Override
        public Record tail() {
            return XBooleanCollectionBase.this.tail();
        }

        @Override
        public boolean valueOf(Record r) {
            return XBooleanCollectionBase.this.valueOf(r);
        }

        @Override
        public boolean contains(boolean value) {
            return XBooleanCollectionBase.this.contains(value);
        }

        @Override
        public boolean containsAll(XBooleanCollection c) {
            return XBooleanCollectionBase.this.containsAll(c);
        }

        @Override
        public boolean add(boolean obj) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public void delete(Record node) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean addAll(int index, XBooleanCollection c) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean get(int index) {
            return ((XBooleanList)XBooleanCollectionBase.this).get(index);
        }

        @Override
        public boolean set(int index, boolean element) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public void add(int index, boolean element) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean remove(boolean value) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean remove(int index) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public int indexOf(boolean o) {
            return ((XBooleanList)XBooleanCollectionBase.this).indexOf(o);
        }

        @Override
        public int lastIndexOf(boolean o) {
            return ((XBooleanList)XBooleanCollectionBase.this).lastIndexOf(o);
        }

        @Override
        public XBooleanListIterator listIterator() {
            throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
        }

        @Override
        public XBooleanListIterator listIterator(int index) {
            throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
        }

        @Override
        public XBooleanList subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException("Sub-List not supported for unmodifiable collection");
        }
    }

    /** The class allowing to provide shared (thread-safe) view of any collection. */
    private class Shared implements XBooleanCollection {

        @Override
        public synchronized int size() {
            return XBooleanCollectionBase.this.size();
        }

        @Override
        public synchronized boolean isEmpty() {
            return XBooleanCollectionBase.this.isEmpty();
        }

        @Override
        public synchronized boolean contains(boolean o) {
            return XBooleanCollectionBase.this.contains(o);
        }

        @Override
        public synchronized boolean[] toArray() {
            return XBooleanCollectionBase.this.toArray();
        }

        @Override
        public synchronized boolean[] toArray(boolean[] a) {
            return XBooleanCollectionBase.this.toArray(a);
        }

        @Override
        public synchronized XBooleanIterator iterator() {
            // Iterates a snapshot taken under the lock, so later changes to the collection are not
            // seen by this iterator.
            return new CollectionArrayIterator(XBooleanCollectionBase.this.toArray());
        }

        @Override
        public XBooleanIterator reusableIterator() {
            throw new UnsupportedOperationException("Reusable iterator not supported for this shared collection");
        }

        @Override
        public synchronized boolean supportsIteratorModifications() {
            return XBooleanCollectionBase.this.supportsIteratorModifications();
        }

        @Override
        public synchronized boolean add(boolean e) {
            return XBooleanCollectionBase.this.add(e);
        }

        @Override
        public synchronized boolean remove(boolean o) {
            return XBooleanCollectionBase.this.remove(o);
        }

        @Override
        public synchronized boolean containsAll(XBooleanCollection c) {
            return XBooleanCollectionBase.this.containsAll(c);
        }

        @Override
        public synchronized boolean addAll(XBooleanCollection c) {
            return XBooleanCollectionBase.this.addAll(c);
        }

        @Override
        public synchronized boolean removeAll(XBooleanCollection c) {
            return XBooleanCollectionBase.this.removeAll(c);
        }

        @Override
        public synchronized boolean retainAll(XBooleanCollection c) {
            return XBooleanCollectionBase.this.retainAll(c);
        }

        @Override
        public synchronized void clear() {
            XBooleanCollectionBase.this.clear();
        }

        @Override
        public synchronized String toString() {
            return XBooleanCollectionBase.this.toString();
        }

        @Override
        public synchronized Record head() {
            return XBooleanCollectionBase.this.head();
        }

        @Override
        public synchronized Record tail() {
            return XBooleanCollectionBase.this.tail();
        }

        @Override
        public boolean valueOf(Record record) {
            return XBooleanCollectionBase.this.valueOf(record);
        }

        @Override
        public synchronized void delete(Record record) {
            XBooleanCollectionBase.this.delete(record);
        }

        @Override
        public XBooleanCollection unmodifiable() {
            return XBooleanCollectionBase.this.unmodifiable();
        }

        @Override
        public XBooleanCollection shared() {
            return this;
        }

        private class CollectionArrayIterator implements XBooleanIterator {

            private boolean[] _elements;

            private int _index;

            private boolean _next;

            private boolean removed;

            /**
             * removed starts true so remove before the first next throws.
             */
            public CollectionArrayIterator(boolean[] elements) {
                this._elements = elements;
                this.removed = true;
            }

            @Override
            public boolean hasNext() {
                return _index < _elements.length;
            }

            @Override
            public boolean next() {
                this.removed = false;
                return _next = _elements[_index++];
            }

            @Override
            public void remove() {
                if (this.removed)
                    throw new IllegalStateException("No element to remove");
                // Removes the first matching value from the live collection, not necessarily the
                // element at this snapshot position; the snapshot itself is unchanged.
                Shared.this.remove(_next);
                this.removed = true;
            }

            @Override
            public CollectionArrayIterator toFirst() {
                _index = 0;
                _next = false;
                // Rewinding takes a fresh snapshot of the current contents.
                _elements = Shared.this.toArray();
                this.removed = true;
                return this;
            }

        }
    }
}
