package com.prilavia.lang;

import java.util.List;

import com.prilavia.lang.XCollection.Record;

/**
 * Subclasses supply size, head, tail, valueOf and delete. Every other operation here is built by
 * walking the records between head and tail. add throws unless a subclass overrides it, so addAll
 * with a non-empty argument fails by default. Element comparison uses == (equals between non-list
 * collections compares bits instead), so NaN never matches anything and 0.0f matches -0.0f.
 */
public abstract class XFloatCollectionBase implements XFloatCollection {

    /**
     * Holds a reusable iterator.
     */
    private XFloatIteratorImpl reusableIterator;

    protected XFloatCollectionBase() {
    }

    public abstract int size();

    public abstract XCollection.Record head();

    public abstract XCollection.Record tail();

    public abstract float valueOf(XCollection.Record record);

    public abstract void delete(XCollection.Record record);

    public XFloatCollection unmodifiable() {
        return new Unmodifiable();
    }

    public XFloatCollection shared() {
        return new Shared();
    }

    public XFloatIterator iterator() {
        return XFloatIteratorImpl.valueOf(this);
    }

    /**
     * One instance serves all callers. Each call rewinds the same object, so a second caller
     * resets the first one's position.
     */
    public XFloatIterator reusableIterator() {
        if (reusableIterator == null) {
            reusableIterator = XFloatIteratorImpl.valueOf(this);
        } else {
            reusableIterator.toFirst();
        }
        return reusableIterator;
    }

    public boolean supportsIteratorModifications() {
        return true;
    }

    public boolean add(float value) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(float value) {
        Record r = head();
        final Record end = tail();
        // Starts at head's successor and stops before tail, so the two end records are never
        // compared or deleted.
        while ((r = r.getNext()) != end) {
            if (value == valueOf(r)) {
                // Returns right after the delete, so only the first match is removed and the
                // deleted record's links are never read.
                delete(r);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        final Record head = head();
        // Deletes from the last element back toward head.
        for (Record r = tail().getPrevious(), previous; r != head; r = previous) {
            previous = r.getPrevious();
            delete(r);
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(float value) {
        Record r = head(), end = tail();
        while ((r = r.getNext()) != end)
            if (value == valueOf(r))
                return true;

        return false;
    }

    public boolean addAll(XFloatCollection c) {
        boolean modified = false;
        XFloatIterator itr = c.iterator();
        while (itr.hasNext()) {
            // modified becomes true if any single add reports a change. An empty c returns false
            // without calling add.
            if (add(itr.next()))
                modified = true;
        }
        return modified;
    }

    /**
     * Indicates if this collection contains all the elements of the specified
     * collection.
     * <p>
     * <i> Implementation note: This implementation benefits from fast lookup
     * collections.</i>
     * </p>
     *
     * @param c
     *            the collection to be checked for containment.
     * @return <code>true</code> if this collection contains all of the elements
     *         in the specified collection; <code>false</code> otherwise.
     * @throws NullPointerException
     *             if the specified collection is <code>null</code>.
     */
    public boolean containsAll(XFloatCollection c) {
        // An empty c contains nothing to check, so the result is true.
        XFloatIterator itr = c.iterator();
        while (itr.hasNext())
            if (!contains(itr.next()))
                return false;
        return true;
    }

    /**
     * Removes from this collection all of its elements that are contained in
     * the specified collection. This implementation iterates over this
     * collection and removes all elements contained in the specified collection
     * (and only these).
     * <p>
     * <i> Implementation note: This implementation benefits from fast lookup
     * collections.</i>
     *
     * @param c the collection containing the elements to be removed from this
     *            collection.
     * @return <tt>true</tt> if this collection changed as a result of the call.
     * @throws UnsupportedOperationException if this collection does not
     *           support the <tt>remove</tt> operation.
     */
    public boolean removeAll(XFloatCollection c) {
        boolean modified = false;
        final Record head = head();
        for (Record r = tail().getPrevious(); r != head; ) {
            // The predecessor is read before delete, so the walk never follows links of a record
            // already removed.
            Record previous = r.getPrevious();
            // The cost of each step is that of c.contains, which is why a fast-lookup c helps.
            if (c.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
            r = previous;
        }
        return modified;
    }

    /**
     * Retains only the elements in this collection that are contained in the
     * specified collection. In other words, removes from this collection all of
     * its elements that are not contained in the specified collection.
     * <p>
     * <i> Implementation note: This implementation benefits from using fast
     * lookup collections.</i>
     *
     * @param c
     *            the collection containing elements to be retained in this
     *            collection.
     * @return <code>true</code> if this collection changed as a result of the
     *         call; <code>false</code> otherwise.
     * @throws UnsupportedOperationException
     *             if the <tt>retainAll</tt> operation is not supported by this
     *             collection.
     * @throws NullPointerException
     *             if the specified collection is <code>null</code>.
     * @see #remove
     */
    public boolean retainAll(XFloatCollection c) {
        boolean modified = false;
        final Record head = head();
        for (Record r = tail().getPrevious(); r != head; ) {
            Record previous = r.getPrevious();
            if (!c.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
            r = previous;
        }
        return modified;
    }

    public float[] toArray() {
        // The array has exactly size elements, so no -1f marker is written.
        return toArray(new float[size()]);
    }

    public float[] toArray(float[] array) {
        final int size = size();
        // A too-small array is left untouched and a new one of exact size is filled and returned
        // instead.
        if (array.length < size) {
            array = new float[size];
        }
        if (array.length > size) {
            // Marks the slot after the last element. Example: size 3 and array length 5 fill
            // a[0..2], set a[3] to -1f and leave a[4] as it was.
            array[size] = -1f;
        }
        int i = 0;
        final float[] arrayView = array;
        Record r = head(), end = tail();
        while ((r = r.getNext()) != end) {
            arrayView[i++] = valueOf(r);
        }
        return array;
    }

    public String toString() {
        XFloatIterator it = iterator();
        // Output looks like "[1.0, 2.5]"; an empty collection gives "[]".
        if (!it.hasNext())
            return "[]";

        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            float e = it.next();
            sb.append(e);
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }

    /**
     * Compares this collection with the specified object for equality. Two
     * {@link XFloatList}s are compared element by element in order; other
     * collections are compared by size and element counts. A list never equals
     * a non-list collection.
     *
     * @param obj
     *            the object to be compared for equality with this collection.
     * @return <code>true</code> if the specified object is equal to this
     *         object; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        // Lists equal only lists, compared in order. Other collections compare by size and by
        // how often each value occurs, matching values by their bits, so {1, 1, 2} does not
        // equal {1, 2, 2}.
        if (isList(this))
            return isList(obj) ? equalsOrder((XFloatList) obj) : false;
        else if (isList(obj))
            return false;

        if (!(obj instanceof XFloatCollection))
            return false;
        XFloatCollection that = (XFloatCollection) obj;
        if (this == that)
            return true;
        if (this.size() != that.size())
            return false;
        Record r = head(), end = tail();
        while ((r = r.getNext()) != end) {
            int bits = Float.floatToIntBits(valueOf(r));
            if (countBits(this, bits) != countBits(that, bits))
                return false;
        }
        return true;
    }

    /**
     * Tells whether obj is a list. An unmodifiable view implements both XFloatSet and XFloatList,
     * so it counts as a list only when the collection it shows is one.
     */
    private static boolean isList(Object obj) {
        return obj instanceof Unmodifiable ? isList(((Unmodifiable) obj).shown()) : obj instanceof XFloatList;
    }

    private static int countBits(XFloatCollection c, int bits) {
        int n = 0;
        XFloatIterator itr = c.iterator();
        while (itr.hasNext())
            if (Float.floatToIntBits(itr.next()) == bits)
                n++;
        return n;
    }

    /**
     * Returns <code>true</code> if this collection holds the same elements as
     * that list, in the same order.
     */
    private boolean equalsOrder(XFloatList that) {
        if (that == this)
            return true;
        if (this.size() != that.size())
            return false;
        XFloatIterator thatIterator = that.iterator();
        Record r = head(), end = tail();
        while ((r = r.getNext()) != end) {
            float o1 = valueOf(r);
            float o2 = thatIterator.next();
            // With ==, a NaN element makes the lists unequal, and 0.0f equals -0.0f.
            if (!(o1 == o2)) {return false;}
        }
        return true;
    }

    /**
     * Returns the hash code for the this collection. Unless this collection is
     * a {@link List}, the hash code is the sum of the hash codes of the elements
     * using float bit to int conversion.
     *
     * @return the hash code value for this collection.
     * @see #equals(Object)
     */
    public int hashCode() {
        // Only instances of java.util.List take the order-sensitive hash. Everything else sums
        // element hashes, so order does not change the result.
        if (this instanceof List) { // List.
            return hashCodeList();
        }
        int hash = 0;
        Record r = head(), end = tail();
        while ((r = r.getNext()) != end) {
            // The sum wraps on int overflow. Example: two elements of 1.0f give 0x3f800000 +
            // 0x3f800000 = 0x7f000000.
            hash += hashCodeFor(valueOf(r));
        }
        return hash;
    }

    private int hashCodeList() {
        int h = 1;
        Record r = head(), end = tail();
        while ((r = r.getNext()) != end) {
            // Same scheme as java.util.List.hashCode. A single element x gives 31 +
            // hashCodeFor(x).
            h = 31 * h + hashCodeFor(valueOf(r));
        }
        return h;
    }

    static int hashCodeFor(float value) {
        // floatToIntBits maps every NaN to one value; 0.0f and -0.0f share a hash as == matches them.
        return (value == 0.0f) ? 0 : Float.floatToIntBits(value);
    }

    /**
     * Inner class to support unmodifiable collection/list/set views.
     */
    class Unmodifiable extends XFloatCollectionBase implements XFloatSet, XFloatList {
        /** The collection this view shows. */
        XFloatCollectionBase shown() {
            return XFloatCollectionBase.this;
        }

        /**
         * Reads pass through to the enclosing collection, so this view shows its later changes.
         * Every mutator throws.
         */
        @Override
        public int size() {
            return XFloatCollectionBase.this.size();
        }

        @Override
        public Record head() {
            return XFloatCollectionBase.this.head();
        }

        @Override
        public Record tail() {
            return XFloatCollectionBase.this.tail();
        }

        @Override
        public float valueOf(Record record) {
            return XFloatCollectionBase.this.valueOf(record);
        }

        @Override
        public boolean contains(float value) {
            return XFloatCollectionBase.this.contains(value);
        }

        @Override
        public boolean containsAll(XFloatCollection c) {
            return XFloatCollectionBase.this.containsAll(c);
        }

        @Override
        public boolean add(float obj) {
           throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public void delete(Record node) {
            // Inherited clear, removeAll and retainAll reach this only when they would delete
            // something. On an empty view, or with nothing to remove, they return without
            // throwing.
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean addAll(int index, XFloatCollection c) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public float get(int index) {
            // The enclosing collection is cast to XFloatList, so on a non-list collection this
            // throws ClassCastException. indexOf and lastIndexOf behave the same way.
            return ((XFloatList) XFloatCollectionBase.this).get(index);
        }

        @Override
        public float set(int index, float element) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public void add(int index, float element) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public boolean remove(float value) {
          throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public float remove(int index) {
            throw new UnsupportedOperationException("Unmodifiable");
        }

        @Override
        public int indexOf(float o) {
            return ((XFloatList) XFloatCollectionBase.this).indexOf(o);
        }

        @Override
        public int lastIndexOf(float o) {
            return ((XFloatList) XFloatCollectionBase.this).lastIndexOf(o);
        }

        @Override
        public XFloatListIterator listIterator() {
            throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
        }

        @Override
        public XFloatListIterator listIterator(int index) {
            throw new UnsupportedOperationException("List iterator not supported for unmodifiable collection");
        }

        @Override
        public XFloatList subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException("Sub-List not supported for unmodifiable collection");
        }
    }

    /**
     * Synchronized methods lock this wrapper, not the underlying collection. Each shared() call on
     * the base makes a new wrapper with its own lock, and valueOf, reusableIterator and
     * unmodifiable take no lock.
     */
    private class Shared implements XFloatCollection {

        @Override
        public synchronized int size() {
            return XFloatCollectionBase.this.size();
        }

        @Override
        public synchronized boolean isEmpty() {
            return XFloatCollectionBase.this.isEmpty();
        }

        @Override
        public synchronized boolean contains(float o) {
            return XFloatCollectionBase.this.contains(o);
        }

        @Override
        public synchronized float[] toArray() {
            return XFloatCollectionBase.this.toArray();
        }

        @Override
        public synchronized float[] toArray(float[] a) {
            return XFloatCollectionBase.this.toArray(a);
        }

        @Override
        public synchronized XFloatIterator iterator() {
            // The iterator walks a snapshot copied under the lock, so changes made later are not
            // seen.
            return new CollectionArrayIterator(XFloatCollectionBase.this.toArray());
        }

        @Override
        public XFloatIterator reusableIterator() {
            throw new UnsupportedOperationException("Reusable iterator not supported for this shared collection");
        }

        @Override
        public synchronized boolean supportsIteratorModifications() {
            return XFloatCollectionBase.this.supportsIteratorModifications();
        }

        @Override
        public synchronized boolean add(float e) {
            return XFloatCollectionBase.this.add(e);
        }

        @Override
        public synchronized boolean remove(float o) {
            return XFloatCollectionBase.this.remove(o);
        }

        @Override
        public synchronized boolean containsAll(XFloatCollection c) {
            return XFloatCollectionBase.this.containsAll(c);
        }

        @Override
        public synchronized boolean addAll(XFloatCollection c) {
            return XFloatCollectionBase.this.addAll(c);
        }

        @Override
        public synchronized boolean removeAll(XFloatCollection c) {
            return XFloatCollectionBase.this.removeAll(c);
        }

        @Override
        public synchronized boolean retainAll(XFloatCollection c) {
            return XFloatCollectionBase.this.retainAll(c);
        }

        @Override
        public synchronized void clear() {
            XFloatCollectionBase.this.clear();
        }

        public synchronized String toString() {
            return XFloatCollectionBase.this.toString();
        }

        @Override
        public synchronized Record head() {
            return XFloatCollectionBase.this.head();
        }

        @Override
        public synchronized Record tail() {
            return XFloatCollectionBase.this.tail();
        }

        @Override
        public float valueOf(Record record) {
            return XFloatCollectionBase.this.valueOf(record);
        }

        @Override
        public synchronized void delete(Record record) {
            XFloatCollectionBase.this.delete(record);
        }

        @Override
        public XFloatCollection unmodifiable() {
            // The view returned reads the underlying collection directly and takes no lock.
            return XFloatCollectionBase.this.unmodifiable();
        }

        @Override
        public XFloatCollection shared() {
            // Returning itself keeps a single lock when a shared view is wrapped again.
            return this;
        }

        // Special iterator with iterator().remove() support.
        private class CollectionArrayIterator implements XFloatIterator {

            private float[] _elements;
            private int _index;
            private float _next;
            private boolean removed;

            public CollectionArrayIterator(float[] elements) {
                _elements = elements;
                // Starting as removed makes remove() before any next() throw
                // IllegalStateException.
                removed = true;
            }

            public boolean hasNext() {
                return _index < _elements.length;
            }

            public float next() {
                removed = false;
                return _next = _elements[_index++];
            }

            public void remove() {
                if (removed)
                    throw new IllegalStateException("No element to remove");
                // Removes the first equal value from the live collection, which may be a different
                // record from the one the snapshot came from. For NaN nothing is removed.
                Shared.this.remove(_next);
                // A second remove() for the same element throws.
                removed = true;
            }

            public CollectionArrayIterator toFirst() {
                _index = 0;
                _next = 0.0f;
                // Rewinding takes a fresh snapshot, so the new pass sees changes made since the
                // last one.
                _elements = Shared.this.toArray();
                removed = true;
                return this;
            }
        }

    }
}
