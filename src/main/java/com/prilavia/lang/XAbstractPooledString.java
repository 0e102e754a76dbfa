/*
 * Provides a reference-counted XString base whose instances can be recycled through a UtlPool,
 * along with a factory that builds that pool. The factory takes its capacity and pool settings
 * from Config keyed by class name, from a property map, or from explicit arguments. When pooling
 * is on, the pool fills itself through the subclass's create(boolean, short) and newArray.
 * create(boolean) takes an item from the pool and resets its ownership count to 1; initialize or
 * initializeFrom then writes the value. Holders call acquire to add an owner and dispose to drop
 * one, and the dispose that reaches 0 puts the string back into the pool set through setPool.
 */
package com.prilavia.lang;

import com.prilavia.config.Config;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlReferenceTracker;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class XAbstractPooledString<T extends XAbstractPooledString<T>> extends XString
        implements UtlPool.Item<T> {

    protected static abstract class PooledStringFactory<T extends XAbstractPooledString<T>> implements
            IXStringFactory<T> {
        private final short initialCapacity;
        private final UtlPool<T> pool;

        private final class PoolFactory implements UtlPool.Factory<T> {
            @Override
            public T createItem(Object arg) {
                // Items made for the pool are always mutable and sized by the factory's
                // initialCapacity. create(boolean) applies the requested mutability after taking
                // an item out.
                return create(true, initialCapacity);
            }

            @Override
            public T[] createItemArray(int size) {
                return newArray(size);
            }
        }

        protected PooledStringFactory() {
            // getType and getDefaultInitialCapacity run inside this constructor. Subclass
            // overrides must not depend on the subclass's own fields, which are not yet assigned
            // at this point.
            final Class<T> clazz = getType();
            final String typeName = clazz.getName();
            String poolName = "default";

            // Keys are "<class name>.<key>", so a class a.b.S reads a.b.S.initialCapacity. The int
            // result is cast to short.
            this.initialCapacity = (short)Config.getValue(
                    typeName + "." + PROP_INITIAL_CAPACITY, getDefaultInitialCapacity());
            // A per-type pool.enabled setting wins over the global nv.pool.shouldpool switch, and
            // both default to true.
            boolean pooled = Config.getValue(typeName + "." + PROP_POOLED,
                    Config.getValue("nv.pool.shouldpool", true));
            boolean threaded = Config.getValue(typeName + "." + PROP_POOL_THREADED, true);
            int preallocationCount = Config.getValue(typeName + "." + PROP_POOL_PREALLOCATE_COUNT, 0);

            if (pooled) {
                final UtlPool.Params params = UtlPool.Params.create().setThreaded(threaded);
                // Only a positive count both sizes the pool and asks it to preallocate. Zero, the
                // default, leaves the pool's own defaults in place.
                if (preallocationCount > 0) {
                    params.setInitialCapacity(preallocationCount);
                    params.setPreallocate(true);
                }
                // Config keys above are built with getName, but the pool is registered under
                // getCanonicalName. For nested classes the two differ ($ versus .).
                this.pool = UtlPool.create(getTypeName(), poolName, new PoolFactory(), params);
            }
            else {
                this.pool = null;
            }

        }

        /**
         * Reads the same keys from props without the type prefix. A null map falls back to
         * defaults, and only the pooled flag still consults the global Config switch.
         */
        protected PooledStringFactory(String name, Map<String, Object> props) {
            this.initialCapacity = (short)(props != null ? UtlProps.getValue(props,
                    IXStringFactory.PROP_INITIAL_CAPACITY, getDefaultInitialCapacity())
                    : getDefaultInitialCapacity());
            boolean pooled =
                    props != null ? UtlProps.getValue(props, IXStringFactory.PROP_POOLED,
                            Config.getValue("nv.pool.shouldpool", true)) : Config.getValue(
                            "nv.pool.shouldpool", true);

            // The threaded and preallocation settings are read only when pooling is on.
            if (pooled) {
                boolean threaded =
                        props != null ? UtlProps.getValue(props, IXStringFactory.PROP_POOL_THREADED,
                                true) : true;
                int preallocationCount =
                        props != null ? UtlProps.getValue(props,
                                IXStringFactory.PROP_POOL_PREALLOCATE_COUNT, 0) : 0;

                final UtlPool.Params params =
                        UtlPool.Params.create().setThreaded(threaded);
                if (preallocationCount > 0) {
                    params.setInitialCapacity(preallocationCount);
                    params.setPreallocate(true);
                }
                this.pool = UtlPool.create(getTypeName(), name, new PoolFactory(), params);
            }
            else {
                this.pool = null;
            }
        }

        /**
         * Uses the given values directly, with no Config or property lookups.
         */
        protected PooledStringFactory(String name, short initialCapacity, boolean pooled,
                int preallocationCount, boolean threaded) {
            this.initialCapacity = initialCapacity;
            if (pooled) {
                final UtlPool.Params params =
                        UtlPool.Params.create().setThreaded(threaded);
                if (preallocationCount > 0) {
                    params.setInitialCapacity(preallocationCount);
                    params.setPreallocate(true);
                }
                this.pool = UtlPool.create(getTypeName(), name, new PoolFactory(), params);
            }
            else {
                this.pool = null;
            }

        }

        protected String getTypeName() {
            return getType().getCanonicalName();
        }

        protected abstract Class<T> getType();

        /**
         * Builds a new string. It serves both the pool's fills and every unpooled create(boolean)
         * call.
         */
        protected abstract T create(boolean mutable, short initialCapacity);

        protected abstract T[] newArray(int size);

        protected int getDefaultInitialCapacity() {
            return 0;
        }

        public final int getInitialCapacity() {
            return initialCapacity;
        }

        public final UtlPool<T> getPool() {
            return pool;
        }

        @Override
        public final T[] createArray(int size) {
            return newArray(size);
        }

        @Override
        public final T create() {
            return create(true);
        }

        @Override
        public final T create(String initialValue) {
            return create(initialValue, false);
        }

        @Override
        public final T create(boolean mutable) {
            // A pooled item is reset here: mutability is applied, the ownership count goes back to
            // 1 from the 0 that the last dispose left, and the tracker records a fresh init.
            // Without a pool, each call builds a new string whose constructor already set the
            // count to 1.
            if (this.pool != null) {
                final T rc = this.pool.get(null);
                rc.setMutable(mutable);
                rc.ownershipCount.set(1);
                if (rc.refTracker != null) {
                    rc.refTracker.onInit(1);
                }
                return rc;
            }
            else {
                return create(mutable, this.initialCapacity);
            }
        }

        @Override
        public final T create(String initialValue, boolean mutable) {
            // The value is written after create(mutable), so a recycled string receives it
            // whatever it held before.
            T rc = create(mutable);
            rc.initialize(initialValue);
            return rc;
        }

        @Override
        public final T create(XString initialValue, boolean mutable) {
            T rc = create(mutable);
            rc.initializeFrom(initialValue);
            return rc;
        }
    }

    /**
     * Starts at 1 for the creator. acquire adds an owner and dispose removes one; 0 means the
     * string is free to recycle.
     */
    protected final AtomicInteger ownershipCount = new AtomicInteger(1);
    protected final UtlReferenceTracker refTracker;
    /**
     * Stays null unless setPool is called, and while it is null dispose never recycles or throws.
     */
    private UtlPool<T> pool;

    protected XAbstractPooledString(boolean mutable, short initialCapacity) {
        super(mutable, initialCapacity);
        // A tracker exists only when tracking is enabled for the concrete class; otherwise it is
        // null, and every use checks for that.
        if (UtlReferenceTracker.enabled(getClass())) {
            refTracker = new UtlReferenceTracker(this);
            refTracker.onInit(1);
        }
        else {
            refTracker = null;
        }
    }

    @Override
    public final T init() {
        clear(false);
        return (T)this;
    }

    public final T setPool(UtlPool<T> pool) {
        this.pool = pool;
        return (T)this;
    }

    public final UtlPool<T> getPool() {
        return pool;
    }

    public final T acquire() {
        // The count is raised first and checked afterwards. A result of 1 or less means it was
        // already 0 or below, as in 0 -> 1, so the string had been fully disposed. The increment
        // stays applied even when the exception is thrown.
        int val = ownershipCount.incrementAndGet();
        if (refTracker != null) {
            refTracker.onAcquire(val);
        }
        if (val <= 1) {
            throw new IllegalStateException("attempt to acquire an already disposed "
                    + getClass().getCanonicalName());
        }
        return (T)this;
    }

    public final void dispose() {
        // Example: a count of 1 -> 0 puts the string back into its pool, and 0 -> -1 throws only
        // when a pool is set. Without a pool the count just keeps falling, with nothing recycled
        // or thrown.
        int val = ownershipCount.decrementAndGet();
        if (refTracker != null) {
            refTracker.onDispose(val);
        }

        if (val < 0 && pool != null) {
            throw new IllegalStateException("attempt to dispose an already disposed "
                    + getClass().getCanonicalName());
        }
        else if (val == 0 && pool != null) {
            this.pool.put((T)this);
        }
    }

    public final int getOwnershipCount() {
        return this.ownershipCount.get();
    }

}
