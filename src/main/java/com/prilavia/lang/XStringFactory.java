package com.prilavia.lang;

/**
 * IOBuffer based XString factory
 * 
 */
public final class XStringFactory implements IXStringFactory<XString> {

    /** The initial capacity of the string */
    private final short initialCapacity;

    /**
     * Creates a new instance of IOBuffer based XString factory
     * 
     * @param name - The name
     * @param initialCapacity - The initial capacity of created strings
     * @param pooled - Must be false, pooling is not supported
     * @param preallocationCount - Must not be positive, preallocation is not supported
     * @param threaded - Unused
     */
    private XStringFactory(final String name,
                           final short initialCapacity,
                           final boolean pooled,
                           final int preallocationCount,
                           final boolean threaded)
    {
        // Pooling and preallocation are rejected up front, so a constructed factory always creates
        // plain, unpooled XStrings.
        if (pooled) {
            throw new UnsupportedOperationException(
                                                    "XString does not support pooling, use XPooledString instead");
        } else if (preallocationCount > 0) {
            throw new UnsupportedOperationException(
                                                    "XStringFactory does not currently support pool preallocation use XPooledString instead.");
        }
        // This is a short, so every string is created with a capacity of at most 32767.
        this.initialCapacity = initialCapacity;
    }

    /**
     * Creates a new IOBuffer based XString factory
     * 
     * @param name - The name
     * @param initialCapacity - The initial capacity of created strings
     * 
     * @return A new factory for XString
     */
    public static IXStringFactory<? extends XString> newFactory(final String name,
                                                                short initialCapacity)
    {
        // The name is accepted but never stored, and pooling and preallocation are fixed at their
        // only supported values.
        return new XStringFactory(name, initialCapacity, false, 0, false);
    }

    /**
     * Returns the initial capacity of the string
     * 
     * @return The initial capacity of the string
     */
    public final short geInitialCapacity() {
        return initialCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final XString create() {
        // The no-argument create yields a mutable string, whereas create(String) below yields an
        // immutable one.
        return create(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final XString[] createArray(int size) {
        XString[] rc = new XString[size];
        for (int i = 0; i < size; i++) {
            // Each element is a distinct mutable XString. A size of 0 gives an empty array, and a
            // negative size throws NegativeArraySizeException.
            rc[i] = create(true);
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final XString create(final String value) {
        return create(value, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final XString create(final boolean mutable) {
        return new XString(mutable, initialCapacity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final XString create(final String initialValue, final boolean mutable) {
        final XString rc = create(mutable);
        // The value is set after construction, so the mutable flag given to create() governs all
        // later changes.
        rc.initialize(initialValue);
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final XString create(final XString initialValue, final boolean mutable) {
        final XString rc = create(mutable);
        rc.initializeFrom(initialValue);
        return rc;
    }
}
