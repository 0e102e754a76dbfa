package com.prilavia.lang;

import java.util.Map;

/**
 * Represents a mutable/immutable pooled string.
 */
public final class XPooledString extends
        XAbstractPooledString<XPooledString> {
    /**
     * Factory implementation
     **/
    private static class Factory extends
            XAbstractPooledString.PooledStringFactory<XPooledString> {
        /**
         * No-argument constructor used only for the shared default FACTORY below.
         */
        private Factory() {}

        private Factory(String name, short initialCapacity, boolean pooled,
                int preallocationCount, boolean threaded) {
            super(name, initialCapacity, pooled, preallocationCount, threaded);
        }

        private Factory(String name, Map<String, Object> props) {
            super(name, props);
        }

        @Override
        protected Class<XPooledString> getType() {
            return XPooledString.class;
        }

        @Override
        protected XPooledString create(boolean mutable, short initialCapacity) {
            // Hook the base factory calls to build each new instance, so every string it hands out
            // is an XPooledString of the given mutability and capacity.
            return new XPooledString(mutable, initialCapacity);
        }

        @Override
        protected XPooledString[] newArray(int size) {
            // Typed array hook, so the base factory can hold instances as XPooledString[] rather
            // than a generic array.
            return new XPooledString[size];
        }
    }

    /**
     * Default factory
     */
    public final static IXStringFactory<XPooledString> FACTORY = new Factory();

    /**
     * Constructs a new pooled string
     * 
     * @param mutable
     * @param initialCapacity
     */
    private XPooledString(boolean mutable, short initialCapacity) {
        super(mutable, initialCapacity);
    }

    /**
     * Configures a factory for pooled strings.
     * 
     * @param name
     * @param initialCapacity
     * @param pooled
     * @param preallocationCount
     * @param threaded
     * @return
     */
    public static IXStringFactory<XPooledString> newFactory(String name,
            short initialCapacity, boolean pooled, int preallocationCount,
            boolean threaded) {
        // Each call returns a new, separately configured factory, leaving the shared FACTORY as it
        // is.
        return new Factory(name, initialCapacity, pooled, preallocationCount,
                threaded);
    }

    /**
     * Configures a factory
     * 
     * @param props
     * @return
     */
    public static IXStringFactory<XPooledString> newFactory(String name,
            Map<String, Object> props) {
        // Settings come from the props map under the given name instead of explicit arguments.
        return new Factory(name, props);
    }

    /**
     * Creates an empty string using the default factory
     * 
     * @return
     */
    public final static XPooledString create() {
        // All the static create methods go through the one shared default FACTORY.
        return FACTORY.create();
    }

    /**
     * Creates an empty string
     * 
     * @param mutable
     * @return
     */
    public final static XPooledString create(boolean mutable) {
        return FACTORY.create(mutable);
    }

    /**
     * Creates an string from an equivalent {@link String}.
     * 
     * @param value
     * @param mutable
     * @return
     */
    public final static XPooledString create(String value, boolean mutable) {
        return FACTORY.create(value, mutable);
    }

    /**
     * Creates a {@link XPooledString} from an equivalent {@link XString} value.
     * 
     * @param value
     * @param mutable
     * @return
     */
    public final static XPooledString create(XString value, boolean mutable) {
        return FACTORY.create(value, mutable);
    }
}
