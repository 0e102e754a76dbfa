package com.prilavia.lang;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the collection family: a chain of records walked from head() to tail(), both of which are
 * sentinels that hold no element. Every operation is built from size(), head(), tail(), valueOf() and
 * delete(). add() throws unless a subclass overrides it.
 *
 * @param <E> the element type
 */
public abstract class XCollection<E> implements Collection<E> {

    /**
     * A link of the chain of records of a collection.
     */
    public interface Record {

        /**
         * @return the record after this one.
         */
        Record getNext();

        /**
         * @return the record before this one.
         */
        Record getPrevious();
    }

    protected XCollection() {
    }

    /**
     * @return the number of elements.
     */
    public abstract int size();

    /**
     * @return the record before the first element.
     */
    public abstract Record head();

    /**
     * @return the record after the last element.
     */
    public abstract Record tail();

    /**
     * @param record a record of this collection, strictly between head() and tail().
     * @return the element the record holds.
     */
    public abstract E valueOf(Record record);

    /**
     * Removes the element the record holds.
     *
     * @param record a record of this collection, strictly between head() and tail().
     */
    public abstract void delete(Record record);

    /**
     * @return a new iterator over the elements.
     */
    public XIterator<E> iterator() {
        return XCollectionIterator.valueOf(this);
    }

    /**
     * One lazily created instance is shared by every reusableIterator() call. A second call
     * rewinds the instance an earlier caller may still be using.
     */
    private XCollectionIterator<E> _reusableIterator;

    /**
     * @return the iterator of this collection, moved to the first element.
     */
    public XIterator<E> reusableIterator() {
        if (_reusableIterator == null) {
            _reusableIterator = XCollectionIterator.valueOf(this);
        } else {
            _reusableIterator.toFirst();
        }
        return _reusableIterator;
    }

    /**
     * @return whether the iterators may remove elements.
     */
    public boolean supportsIteratorModifications() {
        return true;
    }

    /**
     * @return a read-only view of this collection; the view is an XCollection.
     */
    public Collection<E> unmodifiable() {
        // Each call makes a new view that reads this collection directly.
        return new Unmodifiable();
    }

    public boolean add(final E element) {
        // Since add throws, addAll fails on the first element of a non-empty argument, while an
        // empty one returns false.
        throw new UnsupportedOperationException();
    }

    public boolean remove(final Object element) {
        // Advancing before the test skips head, and returning right after delete removes only the
        // first match.
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
            if (equals(element, valueOf(r))) {
                delete(r);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // prev is read before delete(r), which may relink r.
        for (Record head = head(), r = tail().getPrevious(), prev; r != head; r = prev) {
            prev = r.getPrevious();
            delete(r);
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(final Object element) {
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
            if (equals(element, valueOf(r))) {
                return true;
            }
        }
        return false;
    }

    public boolean addAll(final Collection<? extends E> that) {
        boolean modified = false;
        for (final Iterator<? extends E> itr = that.iterator(); itr.hasNext(); ) {
            if (add(itr.next())) {
                modified = true;
            }
        }
        return modified;
    }

    public boolean containsAll(final Collection<?> that) {
        for (final Iterator<?> itr = that.iterator(); itr.hasNext(); ) {
            if (!contains(itr.next())) {
                return false;
            }
        }
        return true;
    }

    public boolean removeAll(final Collection<?> that) {
        boolean modified = false;
        // Walks from the last element back to head, reading prev before delete as clear does; each
        // step costs one that.contains.
        for (Record head = head(), r = tail().getPrevious(), prev; r != head; r = prev) {
            prev = r.getPrevious();
            if (that.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
        }
        return modified;
    }

    public boolean retainAll(final Collection<?> that) {
        boolean modified = false;
        for (Record head = head(), r = tail().getPrevious(), prev; r != head; r = prev) {
            prev = r.getPrevious();
            if (!that.contains(valueOf(r))) {
                delete(r);
                modified = true;
            }
        }
        return modified;
    }

    public Object[] toArray() {
        return toArray(new Object[size()]);
    }

    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        final int size = size();
        if (a.length < size) {
            // The new array has the runtime component type of a, so the cast to T[] holds.
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
        }
        // Writes null into the slot after the last element. Example: size 2 and array length 4
        // fill a[0] and a[1], set a[2] to null and leave a[3] as it was.
        if (a.length > size) {
            a[size] = null;
        }
        int i = 0;
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; i++) {
            a[i] = (T) valueOf(r);
        }
        return a;
    }

    @Override
    public String toString() {
        final Iterator<E> it = iterator();
        if (!it.hasNext()) {
            return "[]";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            final E e = it.next();
            // An element that is this collection itself is printed as a label instead, so toString
            // does not recurse into itself.
            sb.append(e == this ? "(this Collection)" : e);
            if (!it.hasNext()) {
                return sb.append(']').toString();
            }
            sb.append(',').append(' ');
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Subclasses that implement List are compared in order, and only against another List.
        if (this instanceof List) {
            return (obj instanceof List) && equalsOrder((List<?>) obj);
        }
        if ((obj instanceof List) || !(obj instanceof Collection)) {
            // A list is only equal to another list, so equality stays symmetric.
            return false;
        }
        final Collection<?> that = (Collection<?>) obj;
        // Size is compared first, so checking only this collection's values is enough: with equal
        // sizes and equal counts for every value here, that cannot hold anything extra. Each value
        // scans both collections, so the cost grows with the square of the size.
        return size() == that.size() && sameCounts(that);
    }

    private boolean sameCounts(final Collection<?> that) {
        // Each element must occur as often in that as here, so [a, a, b] and [a, b, b] differ.
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
            if (count(this, valueOf(r)) != count(that, valueOf(r))) {
                return false;
            }
        }
        return true;
    }

    private static int count(final Collection<?> c, final Object value) {
        int n = 0;
        for (final Object e : c) {
            if (equals(e, value)) {
                n++;
            }
        }
        return n;
    }

    private boolean equalsOrder(final List<?> that) {
        if (size() != that.size()) {
            return false;
        }
        final Iterator<?> thatIterator = that.iterator();
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
            // Sizes were checked equal, so thatIterator has a value for every record here.
            if (!equals(valueOf(r), thatIterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (this instanceof List) {
            int h = 1;
            for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
                final E e = valueOf(r);
                // Example: one element with hash 7 gives 31 * 1 + 7 = 38.
                h = 31 * h + (e == null ? 0 : e.hashCode());
            }
            return h;
        }
        int hash = 0;
        for (Record r = head(), end = tail(); (r = r.getNext()) != end; ) {
            final E e = valueOf(r);
            // Summing makes the result independent of order; null adds 0 and the sum wraps on
            // overflow.
            hash += (e == null ? 0 : e.hashCode());
        }
        return hash;
    }

    /**
     * Null-safe equality of two elements.
     *
     * @return true if both are null or o1.equals(o2).
     */
    protected static boolean equals(final Object o1, final Object o2) {
        // The identity test lets the same object match without calling its equals.
        return (o1 == null) ? (o2 == null) : (o1 == o2 || o1.equals(o2));
    }

    /*
     * Read-only view: reads delegate to the enclosing collection and mutators throw.
     */
    private final class Unmodifiable extends XCollection<E> {
        @Override
        public int size() {
            return XCollection.this.size();
        }
        @Override
        public Record head() {
            return XCollection.this.head();
        }
        @Override
        public Record tail() {
            return XCollection.this.tail();
        }
        @Override
        public E valueOf(final Record record) {
            return XCollection.this.valueOf(record);
        }
        @Override
        public void delete(final Record record) {
            // Inherited remove, clear, removeAll and retainAll throw only once they reach a
            // delete, so with nothing to remove they return normally.
            throw new UnsupportedOperationException("Unmodifiable");
        }
        @Override
        public boolean add(final E element) {
            throw new UnsupportedOperationException("Unmodifiable");
        }
    }
}
