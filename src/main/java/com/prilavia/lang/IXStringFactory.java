/*
 * Declares how XString instances of one type are made, one at a time or as arrays, either empty or
 * seeded from a String or another XString, with optional mutability. The PROP_ keys name
 * configuration settings for initial capacity and pooling.
 */
package com.prilavia.lang;

public interface IXStringFactory<T extends XString> {
    String PROP_INITIAL_CAPACITY = "initialCapacity";
    String PROP_POOLED = "pool.enabled";
    String PROP_POOL_THREADED = "pool.threaded";
    String PROP_POOL_PREALLOCATE_COUNT = "pool.preallocateCount";

    public T[] createArray(int size);

    public T create();

    public T create(boolean mutable);

    public T create(String initialValue);

    public T create(String initialValue, boolean mutable);

    public T create(XString initialValue, boolean mutable);
}
