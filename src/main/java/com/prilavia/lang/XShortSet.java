package com.prilavia.lang;

/**
 * Interface for a set of short values.
 */
public interface XShortSet extends XShortCollection {

    /**
     * {@inheritDoc}
     * 
     */
    int size();

    /**
     * {@inheritDoc}
     * 
     */
    boolean isEmpty();

    /**
     * {@inheritDoc}
     * 
     */
    boolean contains(final short value);

    /**
     * {@inheritDoc}
     * 
     */
    XShortIterator iterator();

    /**
     * {@inheritDoc}
     * 
     */
    short[] toArray();

    /**
     * {@inheritDoc}
     * 
     */
    short[] toArray(short[] values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean add(short value);

    /**
     * {@inheritDoc}
     * 
     */
    boolean remove(final short value);

    /**
     * {@inheritDoc}
     * 
     */
    boolean containsAll(final XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean addAll(final XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean retainAll(final XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    boolean removeAll(final XShortCollection values);

    /**
     * {@inheritDoc}
     * 
     */
    void clear();

    /**
     * {@inheritDoc}
     * 
     */
    boolean equals(Object obj);

    /**
     * {@inheritDoc}
     * 
     */
    int hashCode();
}
