package com.prilavia.lang;

import java.util.Iterator;

/**
 * The XIterator interface is an extension of the Java built-in java.util.Iterator interface
 * It provides an iterator that can be reset back to the beginning without reinstantiating it.
 *
 * @param <T> the object type that the iterator contains
 */
public interface XIterator<T> extends Iterator<T> {
    /**
     * Configures the iterator to move to the first element.
     *
     * @return this iterator after being moved
     */
    public XIterator<T> toFirst();
}
