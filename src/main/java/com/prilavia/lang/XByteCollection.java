/*
 * Declares a collection of byte values reached through records, from a head record to a tail
 * record. It adds deletion by record, bulk operations, array export, read-only and shared views,
 * and fresh or reusable iterators.
 */
package com.prilavia.lang;

public interface XByteCollection
{
    int size();

    XCollection.Record head();

    XCollection.Record tail();

    byte valueOf(XCollection.Record record);

    void delete(XCollection.Record record);

    XByteCollection unmodifiable();

    XByteCollection shared();

    XByteIterator iterator();

    XByteIterator reusableIterator();

    boolean supportsIteratorModifications();

    boolean add(final byte e);

    boolean remove(final byte o);

    void clear();

    boolean isEmpty();

    boolean contains(final byte o);

    boolean addAll(final XByteCollection c);

    boolean containsAll(final XByteCollection c);

    boolean removeAll(final XByteCollection c);

    boolean retainAll(final XByteCollection c);

    byte [] toArray();

    byte [] toArray(byte [] a);

    @Override
    boolean equals(final Object obj);

    @Override
    int hashCode();
}
