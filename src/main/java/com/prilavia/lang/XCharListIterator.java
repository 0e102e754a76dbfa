package com.prilavia.lang;

/**
 * Interface for the Char implementation of the {@link XListIterator} interface.
 */
public interface XCharListIterator extends XCharIterator {
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharIterator#hasNext()
     */
    boolean hasNext();

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharIterator#next()
     */
    char next();

    /**
     * Returns <code>true</code> if there is a value before the current position.
     */
    boolean hasPrevious();

    /**
     * Moves back one position and returns the value there.
     */
    char previous();

    /**
     * Returns the index of the value returned by the next call to {@link #next()}.
     */
    int nextIndex();

    /**
     * Returns the index of the value returned by the next call to {@link #previous()}.
     */
    int previousIndex();

    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharIterator#remove()
     */
    void remove();

    /**
     * Replaces the last value returned by {@link #next()} or {@link #previous()}.
     */
    void set(char value);

    /**
     * Inserts the specified value at the current position.
     */
    void add(char value);

}
