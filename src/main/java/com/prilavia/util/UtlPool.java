/*
 * Keeps reusable items in a growable ring buffer, so callers can get an item, use it and put it
 * back instead of allocating each time. Params holds capacities and flags; at construction they
 * are merged from explicit setter calls and from Config keys under nv.pool.<type> and
 * nv.pool.<type>.<name>, then frozen read-only. get takes an item from the buffer, or asks the
 * Factory for a new one when the pool is empty; put hands items to the shared UtlPoolWasher, and
 * postWash stores an item, growing the array up to maxCapacity and evicting beyond it. When
 * threaded, each buffer operation runs under the statically chosen locking strategy: synchronized
 * on the pool for Mutex, or acquireLock and releaseLock for Spinning and Lock. Stats counts
 * traffic and can print it periodically from a daemon thread; pools with both a type and a name
 * are added to UtlPoolRegistry at construction and removed on close.
 */
package com.prilavia.util;

import com.prilavia.config.Config;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A general purpose pool.
 * <p>
 * Parameterization of pool instances is done using type and name. When a type and name are specified,
 * the pool is registered w/ the {@link UtlPoolRegistry}.
 * <p>
 * Pool parameters can be sourced in the following precedence (from lowest to highest).
 * <p>
 * <ul>
 * <li>If nv.tuning.memory.pool.sourceparamsfromenv is true (the default), then pool is configured w/ params above the default
 * based on <type, name>:
 * <ul>
 * <li>nv.pool.<type></li>
 * <li>nv.pool.<type>.<name></li>
 * </ul>
 * </li>
 * <li>Passed in Params</li>
 * </ul>
 * 
 * @param <T>
 *            The item type
 */
@SuppressWarnings("unchecked")
public final class UtlPool<T extends UtlPool.Item<T>>
{
    /**
     * Locking strategy to use for concurrency control.
     */
    public enum LockingStrategy
    {
        /**
         * Rely on spin-locking. This is the default when CPU affinity masks are enabled.
         */
        Spinning,

        /**
         * Use synchronized blocks on the pool for synchronization
         */
        Mutex,

        /**
         * Use a fair {@link ReentrantLock} for synchronization
         */
        Lock
    }

    /**
     * Params for pool creation
     */
    public static class Params implements Cloneable
    {
        /**
         * Set to true only by the pool constructor, after it has merged config into its own copy;
         * the setters and load methods check it through assertWriteable, and clone always resets
         * it to false.
         */
        private volatile boolean readOnly = false;

        /**
         * The default comes from the tuning key, then the legacy nv.pool key, then 1024 (or 128
         * when Config.conserveMemory() is true). The other config-backed defaults use the same
         * two-level lookup.
         */
        private volatile int initialCapacity = Config.getValue(
            "nv.tuning.memory.pool.initialCapacity",
            Config.getValue("nv.pool.initialCapacity", Config.conserveMemory() ? 128 : 1024)
        );
        /**
         * Each Configured flag is set only by its matching setter, so a value the caller chose
         * explicitly survives later non-override loads. The load methods never set these flags, so
         * a later load can replace a value an earlier load supplied.
         */
        private volatile boolean initialCapacityConfigured;

        /**
         * With no config this is Integer.MAX_VALUE, or 128 when memory is conserved; with both
         * defaults in conserve mode the pool starts at its maximum and never grows.
         */
        private volatile int maxCapacity = Config.getValue(
            "nv.tuning.memory.pool.maxCapacity",
            Config.getValue("nv.pool.maxCapacity", (Config.conserveMemory() ? 128 : Integer.MAX_VALUE))
        );
        private volatile boolean maxCapacityConfigured;

        /**
         * Off by default; an unthreaded pool runs its buffer operations without any locking.
         */
        private volatile boolean threaded = false;
        private volatile boolean threadedConfigured;

        /**
         * The default comes from the tuning key, then the property named by
         * UtlConstants.POOL_DETACHEDWASH_PROPNAME, then false.
         */
        private volatile boolean detachedWash = Config.getValue(
            "nv.tuning.performance.pool.detachedWash",
            Config.getValue(UtlConstants.POOL_DETACHEDWASH_PROPNAME, false)
        );
        private volatile boolean detachedWashConfigured;

        /**
         * Off by default, so the buffer starts empty and fills only as items are put back.
         */
        private volatile boolean preallocate = false;
        private volatile boolean preallocateConfigured;

        private Params()
        {
        }

        /**
         * @return Newly created, writeable Params
         */
        public final static Params create()
        {
            return new Params();
        }

        /**
         * @return true if the params are read only
         */
        public final boolean isReadOnly()
        {
            return readOnly;
        }

        private final void assertWriteable() throws IllegalStateException
        {
            if (readOnly) {
                throw new IllegalStateException("Params are read only");
            }
        }

        /**
         * @param propertyPrefix
         *            prefix of the properties
         * @param override
         *            the override flag
         * @return Params
         */
        public final Params loadFromConfig(String propertyPrefix, boolean override)
        {
            // A field is replaced only when override is true or its setter was never called; the
            // current value is the fallback, so a missing key leaves the field unchanged. Example:
            // after setMaxCapacity(64), a config value of 256 under prefix.maxCapacity is ignored
            // with override false and applied with override true.
            assertWriteable();

            if (override || !detachedWashConfigured) {
                detachedWash = Config.getValue(propertyPrefix + ".detachedWash", detachedWash);
            }
            if (override || !initialCapacityConfigured) {
                initialCapacity = Config.getValue(propertyPrefix + ".initialCapacity", initialCapacity);
            }
            if (override || !maxCapacityConfigured) {
                maxCapacity = Config.getValue(propertyPrefix + ".maxCapacity", maxCapacity);
            }
            if (override || !preallocateConfigured) {
                preallocate = Config.getValue(propertyPrefix + ".preallocate", preallocate);
            }
            if (override || !threadedConfigured) {
                threaded = Config.getValue(propertyPrefix + ".threaded", threaded);
            }

            return this;
        }

        /**
         * @param propertyPrefix
         *            prefix of the properties
         * @param props
         *            the properties
         * @param override
         *            the override flag
         * @return Params
         */
        public final Params load(String propertyPrefix, Properties props, boolean override)
        {
            // Same merge rule as loadFromConfig, but values come from the given Properties through
            // UtlProps; the keys are propertyPrefix followed by .detachedWash, .initialCapacity,
            // .maxCapacity, .preallocate and .threaded.
            assertWriteable();

            if (override || !detachedWashConfigured) {
                detachedWash = UtlProps.getValue(props, propertyPrefix + ".detachedWash", detachedWash);
            }
            if (override || !initialCapacityConfigured) {
                initialCapacity = UtlProps.getValue(props, propertyPrefix + ".initialCapacity", initialCapacity);
            }
            if (override || !maxCapacityConfigured) {
                maxCapacity = UtlProps.getValue(props, propertyPrefix + ".maxCapacity", maxCapacity);
            }
            if (override || !preallocateConfigured) {
                preallocate = UtlProps.getValue(props, propertyPrefix + ".preallocate", preallocate);
            }
            if (override || !threadedConfigured) {
                threaded = UtlProps.getValue(props, propertyPrefix + ".threaded", threaded);
            }

            return this;
        }

        /**
         * @param propertyPrefix
         *            prefix of the properties
         * @param props
         *            the properties
         * @param override
         *            the override flag
         * @return Params
         */
        public final Params load(String propertyPrefix, Map<String, Object> props, boolean override)
        {
            // Map-backed twin of the Properties overload, with the same keys and the same override
            // rule.
            assertWriteable();

            if (override || !detachedWashConfigured) {
                detachedWash = UtlProps.getValue(props, propertyPrefix + ".detachedWash", detachedWash);
            }
            if (override || !initialCapacityConfigured) {
                initialCapacity = UtlProps.getValue(props, propertyPrefix + ".initialCapacity", initialCapacity);
            }
            if (override || !maxCapacityConfigured) {
                maxCapacity = UtlProps.getValue(props, propertyPrefix + ".maxCapacity", maxCapacity);
            }
            if (override || !preallocateConfigured) {
                preallocate = UtlProps.getValue(props, propertyPrefix + ".preallocate", preallocate);
            }
            if (override || !threadedConfigured) {
                threaded = UtlProps.getValue(props, propertyPrefix + ".threaded", threaded);
            }

            return this;
        }

        /**
         * Specify whether to enable threading capabilities. If threading is disabled, the pool
         * becomes thread unsafe but operation is faster.
         * 
         * @param val
         *            the threaded flag
         * @return Params
         */
        public final Params setThreaded(boolean val)
        {
            assertWriteable();
            this.threaded = val;
            // Marking the field configured makes later load calls without override keep this
            // value.
            threadedConfigured = true;
            return this;
        }

        /**
         * @return true if threaded
         */
        public final boolean isThreaded()
        {
            return threaded;
        }

        /**
         * Specifies whether the washing of objects back into the pool is detached from the client.
         * 
         * @param val
         *            detached flag
         * @return Params
         */
        public final Params setDetachedWash(boolean val)
        {
            assertWriteable();
            this.detachedWash = val;
            detachedWashConfigured = true;
            return this;
        }

        /**
         * @return true if detached wash
         */
        public final boolean isDetachedWash()
        {
            return detachedWash;
        }

        /**
         * Specifies the initial capacity of the pool. Default is 1024 (128 when conserving memory).
         * 
         * @param val
         *            the initial capacity
         * @return Params
         */
        public final Params setInitialCapacity(int val)
        {
            assertWriteable();
            // The pool constructor clamps this to maxCapacity, so a larger value only takes effect
            // up to the maximum.
            this.initialCapacity = val;
            initialCapacityConfigured = true;
            return this;
        }

        /**
         * @return the initial capacity
         */
        public final int getInitialCapacity()
        {
            return initialCapacity;
        }

        /**
         * Sets the maximum pool capacity. If, at the point of a pool put operation, the pool has
         * reached this capacity, then the item is evicted.
         * 
         * @param val
         *            the maximum capacity
         * @return Params
         */
        public final Params setMaxCapacity(int val)
        {
            assertWriteable();
            // Growth in putUnprotected doubles the array but never past this value; once the array
            // is this long and full, further puts evict.
            this.maxCapacity = val;
            maxCapacityConfigured = true;
            return this;
        }

        /**
         * @return the maximum capacity
         */
        public final int getMaxCapacity()
        {
            return this.maxCapacity;
        }

        /**
         * If true, populates the pool at construction. Otherwise, the capacity of the pool grows on
         * demand.
         * 
         * @param preallocate
         *            the preallocate flag
         * @return Params
         */
        public Params setPreallocate(boolean preallocate)
        {
            assertWriteable();
            // When set, the pool constructor creates min(initialCapacity, maxCapacity) items
            // through the factory, but only if pooling is enabled in config.
            this.preallocate = preallocate;
            this.preallocateConfigured = true;
            return this;
        }

        /**
         * @return true if set to preallocate
         */
        public boolean isPreallocate()
        {
            return preallocate;
        }

        @Override
        public Object clone()
        {
            Params clonee;
            try {
                clonee = (Params) super.clone();
            } catch (CloneNotSupportedException e) {
                // Params implements Cloneable, so this branch cannot be reached; it is reported as
                // an error instead of being declared.
                throw new InternalError("Received CloneNotSupportedException even when Cloneable is implemented!");
            }
            clonee.initialCapacity = this.initialCapacity;
            clonee.initialCapacityConfigured = this.initialCapacityConfigured;
            clonee.maxCapacity = this.maxCapacity;
            clonee.maxCapacityConfigured = this.maxCapacityConfigured;
            clonee.threaded = this.threaded;
            clonee.threadedConfigured = this.threadedConfigured;
            clonee.detachedWash = this.detachedWash;
            clonee.detachedWashConfigured = this.detachedWashConfigured;
            clonee.preallocate = this.preallocate;
            clonee.preallocateConfigured = this.preallocateConfigured;
            // A clone is always writeable, even when taken from a pool's frozen params, so a
            // caller can derive new creation Params from an existing pool.
            clonee.readOnly = false;
            return clonee;
        }

        @Override
        public String toString()
        {
            // preallocate is not part of this text.
            return "[threaded=" + this.threaded + ", detachedWash=" + this.detachedWash + ", initialCapacity="
                + this.initialCapacity + ", maxCapacity=" + this.maxCapacity + "]";
        }
    }

    /**
     * Statistics for the pool.
     * 
     * The stats can be retrieved via the accessor methods, else if a non-zero interval (in
     * seconds) is configured for the pool, then stats will be regularly output to standard out.
     */
    public final class Stats
    {
        /**
         * Daemon thread that prints the stats every interval seconds until the interval drops to
         * zero or the thread is interrupted; as a daemon it does not keep the JVM alive.
         */
        private final class OutputThread extends Thread
        {
            private final String prefix;

            OutputThread()
            {
                // key() includes the instance-counter suffix, so two pools with the same type and
                // name still get distinct thread names and output prefixes.
                final String poolName = key();
                setName("X-PoolStats-Printer[" + poolName + "]");
                setDaemon(true);
                prefix = "[Pool<" + poolName + "> STATS]\n";
            }

            @Override
            public final void run()
            {
                // Baseline times and counters are taken when the thread starts, so the first
                // printed rates cover the time since then.
                Stats.this.init();
                while (interval > 0) {
                    try {
                        Thread.sleep(interval * 1000);
                        StringBuilder sb = new StringBuilder();
                        sb.append(prefix);
                        Stats.this.get(sb);
                        System.out.println(sb.toString());
                    } catch (InterruptedException e) {
                        // An interrupt, as sent by stop, ends the loop by zeroing the interval.
                        interval = 0;
                    }
                }
            }
        }

        private OutputThread thread;
        private NumberFormat format;
        /**
         * Set by init; total rates divide by the time elapsed since then.
         */
        private long startTime;
        /**
         * Set by each stamp; delta rates divide by the time elapsed since the last stamp.
         */
        private long deltaStartTime;
        private int interval;
        /**
         * Fixed at construction and reported as-is; it does not change as items are later put, got
         * or evicted.
         */
        private final int preallocatedCount;

        /**
         * Counter values at the last stamp or toString call, so get can report the change since
         * then.
         */
        private long putsLast;
        private long getsLast;
        private long hitsLast;
        private long missesLast;
        private long growthsLast;
        private long evictsLast;
        private long dwashesLast;

        /**
         * Bumped by the pool's operations; volatile lets the printer thread read recent values
         * without taking the pool lock.
         */
        volatile long puts;
        volatile long gets;
        volatile long hits;
        volatile long misses;
        volatile long growths;
        volatile long evicts;
        volatile long dwashes;

        Stats(String key)
        {
            this.format = NumberFormat.getInstance();
            this.format.setMaximumFractionDigits(2);
            // Periodic output is possible only for pools with a key. The interval comes from
            // nv.tuning.memory.pool.<key>.stats.interval, else nv.pool.<key>.stats.interval, else
            // 0, which starts no thread. This key is type.name as passed to the pool constructor,
            // without the instance counter.
            if (key != null) {
                final String startProp1 = "nv.tuning.memory.pool." + key + ".stats.interval";
                final String startProp2 = "nv.pool." + key + ".stats.interval";
                this.interval = Config.getValue(startProp1, Config.getValue(startProp2, 0));
                if (interval > 0) {
                    thread = new OutputThread();
                    thread.start();
                }
            }
            // Stats is built after params are clamped and frozen, so this equals the number of
            // items the constructor goes on to create. It is still reported when the shouldPool
            // setting skips preallocation.
            if (UtlPool.this.params.preallocate) {
                preallocatedCount = Math.min(params.initialCapacity, params.maxCapacity);
            } else {
                preallocatedCount = 0;
            }
        }

        private void stamp(
            long puts,
            long gets,
            long hits,
            long misses,
            long growths,
            long evicts,
            long dwashes
        )
        {
            // Records the delta baseline; get calls this with the values it just printed, so the
            // next period starts exactly where this one ended.
            this.deltaStartTime = System.currentTimeMillis();
            this.putsLast = puts;
            this.getsLast = gets;
            this.hitsLast = hits;
            this.missesLast = misses;
            this.growthsLast = growths;
            this.evictsLast = evicts;
            this.dwashesLast = dwashes;
        }

        final void init()
        {
            // Must run before get for the rates to mean anything; the printer thread calls it once
            // on start.
            this.startTime = System.currentTimeMillis();
            stamp(puts, gets, hits, misses, growths, evicts, dwashes);
        }

        final void get(StringBuilder sb)
        {
            // Rates are whole counts per second: count times 1000, divided by elapsed
            // milliseconds. Example: 6000 puts 3000 ms after init give a total rate of 2000; if
            // 1500 of them came in the 1000 ms since the last stamp, the delta part reads
            // 1500(1500).
            final long currentTime = System.currentTimeMillis();
            final long deltaTime = currentTime - deltaStartTime;
            final long deltaTotalTime = currentTime - startTime;

            // Each counter is read once, so every figure and the later stamp use the same snapshot
            // while the pool keeps counting.
            final long putsCurrent = puts;
            final long getsCurrent = gets;
            final long hitsCurrent = hits;
            final long missesCurrent = misses;
            final long growthsCurrent = growths;
            final long evictsCurrent = evicts;
            final long dwashesCurrent = dwashes;
            // When the pool is threaded, size() and capacity() take the pool lock, and they throw
            // IllegalStateException once the pool is closed.
            final int sizeCurrent = UtlPool.this.size();
            final int capacityCurrent = UtlPool.this.capacity();

            final String putsStr = format.format(putsCurrent);
            final String deltaPutsStr = format.format(putsCurrent - putsLast);

            final String putRateStr = format.format((putsCurrent * 1000L) / deltaTotalTime);
            final String deltaPutRateStr = format.format(((putsCurrent - putsLast) * 1000L) / deltaTime);

            final String getsStr = format.format(getsCurrent);
            final String deltaGetsStr = format.format(getsCurrent - getsLast);

            final String getRateStr = format.format((getsCurrent * 1000L) / deltaTotalTime);
            final String deltaGetRateStr = format.format(((getsCurrent - getsLast) * 1000L) / deltaTime);

            final String hitsStr = format.format(hitsCurrent);
            final String deltaHitsStr = format.format(hitsCurrent - hitsLast);

            final String hitRateStr = format.format((hitsCurrent * 1000L) / deltaTotalTime);
            final String deltaHitRateStr = format.format(((hitsCurrent - hitsLast) * 1000L) / deltaTime);

            final String missesStr = format.format(missesCurrent);
            final String deltaMissesStr = format.format(missesCurrent - missesLast);

            final String missRateStr = format.format((missesCurrent * 1000L) / deltaTotalTime);
            final String deltaMissRateStr = format.format(((missesCurrent - missesLast) * 1000L) / deltaTime);

            final String growthsStr = format.format(growthsCurrent);
            final String deltaGrowthsStr = format.format(growthsCurrent - growthsLast);

            final String growthRateStr = format.format((growthsCurrent * 1000L) / deltaTotalTime);
            final String deltaGrowthRateStr = format.format(((growthsCurrent - growthsLast) * 1000L) / deltaTime);

            final String evictsStr = format.format(evictsCurrent);
            final String deltaEvictsStr = format.format(evictsCurrent - evictsLast);

            final String evictRateStr = format.format((evictsCurrent * 1000L) / deltaTotalTime);
            final String deltaEvictRateStr = format.format(((evictsCurrent - evictsLast) * 1000L) / deltaTime);

            final String dwashesStr = format.format(dwashesCurrent);
            final String deltaDwashesStr = format.format(dwashesCurrent - dwashesLast);

            final String dwashRateStr = format.format((dwashesCurrent * 1000L) / deltaTotalTime);
            final String deltaDwashRateStr = format.format(((dwashesCurrent - dwashesLast) * 1000L) / deltaTime);

            // Each counter prints as total(total rate) followed by delta(delta rate), for example
            // Puts{6,000(2,000) 1,500(1,500)}; the grouping separators follow the default locale.
            sb.append("Size{").append(sizeCurrent).append("} ");
            sb.append("Capacity{").append(capacityCurrent).append(" [max=").append(params().getMaxCapacity()).append(
                "]");
            sb.append("} ");
            sb.append("Preallocated{").append(preallocatedCount).append("} ");
            sb.append("Puts{").append(
                putsStr + "(" + putRateStr + ") " + deltaPutsStr + "(" + deltaPutRateStr + ")");
            sb.append("} ");
            sb.append("Gets{").append(
                getsStr + "(" + getRateStr + ") " + deltaGetsStr + "(" + deltaGetRateStr + ")");
            sb.append("} ");
            sb.append("Hits{").append(
                hitsStr + "(" + hitRateStr + ") " + deltaHitsStr + "(" + deltaHitRateStr + ")");
            sb.append("} ");
            sb.append("Misses{").append(
                missesStr + "(" + missRateStr + ") " + deltaMissesStr + "(" + deltaMissRateStr + ")");
            sb.append("} ");
            sb.append("Growths{").append(
                growthsStr + "(" + growthRateStr + ") " + deltaGrowthsStr + "(" + deltaGrowthRateStr + ")");
            sb.append("} ");
            sb.append("Evicts{").append(
                evictsStr + "(" + evictRateStr + ") " + deltaEvictsStr + "(" + deltaEvictRateStr + ")");
            sb.append("} ");
            sb.append("DWashes{").append(
                dwashesStr + "(" + dwashRateStr + ") " + deltaDwashesStr + "(" + deltaDwashRateStr + ")");
            sb.append("}");

            sb.append("\n");

            // Stamping after the text is built makes the next call's deltas start from exactly
            // these values.
            stamp(putsCurrent, getsCurrent, hitsCurrent, missesCurrent, growthsCurrent, evictsCurrent, dwashesCurrent);
        }

        /**
         * synchronized, so concurrent stop calls are serialized; once the first has joined the
         * thread and cleared it, later calls do nothing.
         */
        final synchronized void stop()
        {
            if (thread != null) {
                // Zeroing the interval ends the loop even if the interrupt arrives between sleeps
                // instead of during one.
                interval = 0;
                thread.interrupt();
                while (true) {
                    try
                    {
                        thread.join();
                        thread = null;
                        break;
                    }
                    catch (InterruptedException e)
                    {
                        // retry the join until the output thread has exited
                    }
                }
            }
        }

        /**
         * @return the total object put counter.
         */
        public final long puts()
        {
            return this.puts;
        }

        /**
         * @return the total get counter.
         */
        public final long gets()
        {
            return this.gets;
        }

        /**
         * @return the hit counter.
         */
        public final long hits()
        {
            return this.hits;
        }

        /**
         * @return the miss counter.
         */
        public final long misses()
        {
            return this.misses;
        }

        /**
         * @return the evict counter.
         */
        public final long evicts()
        {
            return this.evicts;
        }

        /**
         * @return the growth counter
         */
        public final long growths()
        {
            return this.growths;
        }

        /**
         * @return if in detached wash mode, the number of objects returned via detached washing.
         */
        public final long detachedWashes()
        {
            return this.dwashes;
        }

        /**
         * @return the number of items pre-allocated.
         */
        public final int preallocated()
        {
            return preallocatedCount;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // Resets the delta baselines to the current counters but not deltaStartTime, so the
            // next periodic print reports the change since this call, divided by the time since
            // its own last stamp.
            putsLast = puts;
            getsLast = gets;
            hitsLast = hits;
            missesLast = misses;
            growthsLast = growths;
            evictsLast = evicts;
            dwashesLast = dwashes;

            sb.append("Pool Stats [").append(key).append("]{");
            sb.append("puts: ").append(puts).append(", ");
            sb.append("gets: ").append(gets).append(", ");
            sb.append("misses: ").append(misses).append(", ");
            sb.append("growths: ").append(growths).append(", ");
            sb.append("evicts: ").append(evicts).append(", ");
            sb.append("dwashes: ").append(dwashes).append(", ");
            sb.append("hits: ").append(hits).append(", ");
            // size() and capacity() throw once the pool is closed, so this text can only be built
            // while the pool is open.
            sb.append("size: ").append(size()).append(", ");
            sb.append("capacity: ").append(capacity()).append(" / ").append(params().getMaxCapacity());

            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Optional observer for objects which will be evicted from the pool
     * 
     * @param <T>
     *            The type of item to be evicted
     */
    public interface EvictedItemReceiver<T extends Item<T>>
    {
        /**
         * Process the object to be evicted.
         * 
         * @param item
         *            To be evicted from Pool
         */
        void process(T item);
    }

    /**
     * Optional observer for objects as the pool is flushed
     * 
     * @param <T>
     *            The type of item to be flushed
     */
    public interface FlushedItemReceiver<T extends Item<T>>
    {
        /**
         * Process the object to be flushed
         * 
         * @param item
         *            To be flushed from the pool
         */
        void process(T item);
    }

    /**
     * Factory to create the objects and arrays of objects.
     * 
     * @param <T>
     *            The type of item to be generated
     */
    public static interface Factory<T extends Item<T>>
    {
        /**
         * @param pool
         *            The object passed to the pool's get call
         * @return the new item.
         */
        T createItem(Object pool);

        /**
         * @param sz
         *            The amount
         * @return the array instance.
         */
        T[] createItemArray(int sz);
    }

    /**
     * Interface for items which are to be managed by {@link UtlPool}
     * 
     * @param <T>
     *            Type of the item which will be managed in the pool
     */
    public static interface Item<T extends Item<T>>
    {
        /**
         * @return if applicable, an initialized version of this item, otherwise self.
         */
        T init();

        /**
         * @param pool
         *            The pool to set as the item home
         * @return this object
         */
        T setPool(UtlPool<T> pool);

        /**
         * @return the pool to which this item returns.
         */
        UtlPool<T> getPool();
    }

    /**
     * Counts gets that met the leak condition. The first POOL_LEAK_HISTORY_SIZE of them are
     * recorded, the dump fires when the count reaches that size, and later ones only increment it.
     */
    private int recordedPoolMissCount = 0;
    private final String type;
    private final String name;
    /**
     * type.name with the instance-counter suffix, or null unless both type and name were given; a
     * null key means no registry entry and no stats thread.
     */
    private final String key;
    private final Factory<T> factory;
    private final Params params;
    private final UtlPool<T>.Stats stats;
    /**
     * Read once from config for this pool; false makes put evict every item and skips
     * preallocation.
     */
    private final boolean shouldPool;
    private final UtlPoolWasher washer;
    /**
     * Only the field matching the static strategy is non-null: guard for Spinning, lock for Lock;
     * under Mutex both are null and the pool's own monitor is used.
     */
    private final AtomicBoolean guard;
    private final ReentrantLock lock;
    private volatile EvictedItemReceiver evictedItemReceiver;
    /**
     * Ring buffer: logical position p lives in slot p % pool.length. Growth replaces it with a
     * larger array.
     */
    private volatile T[] pool;
    /**
     * tail only increases; head increases on put and decreases on a LIFO get. head - tail is the
     * item count, from 0 to pool.length, and head == tail means empty.
     */
    private volatile long tail;
    private volatile long head;
    /**
     * Once set, get, size and capacity throw, and put drops items.
     */
    private volatile boolean closed;
    private final boolean leakTrackingEnabled;
    /**
     * Allocated only when leak tracking applies to the item type; each holds
     * POOL_LEAK_HISTORY_SIZE entries.
     */
    private final StackTraceElement[][] poolMissAllocationTraces;
    private final UtlReferenceTracker.HasReferenceTracker[] poolMissReferenceTrackers;

    /**
     * Shared by all pools and incremented once per named pool, to make each pool's name unique.
     */
    private final static AtomicInteger instanceCount = new AtomicInteger(0);
    private final static int POOL_LEAK_HISTORY_SIZE;
    private final static int POOL_LEAK_TRIGGER_THRESHOLD;
    private final static boolean POOL_LEAK_TRACKING_ENABLED;
    public final static boolean POOL_LEAK_TYPE_TRACKING_ENABLED;
    private final static boolean POOL_DEBUG = Config.getValue(
        "nv.tuning.memory.pool.debug",
        Config.getValue("nv.pool.debug", false)
    );

    private final static boolean POOL_CHECKED = Config.getValue(
        "nv.tuning.performance.pool.checked",
        Config.getValue("nv.pool.checked", Config.getValue("nv.checked", false))
    );

    /**
     * From config, default true; decides whether get takes the newest item or the oldest.
     */
    private final static boolean POOL_LAST_IN_FIRST_OUT;
    private final static LockingStrategy LOCKING_STRATEGY;
    /**
     * Fully qualified class names listed for leak tracking.
     */
    private final static HashSet<String> POOL_LEAK_TRACKING_ENABLED_TYPES = new HashSet<String>();
    static {
        // The strategy name must match an enum constant exactly, since valueOf throws
        // IllegalArgumentException otherwise. With no name configured, Spinning is chosen when CPU
        // affinity masks are enabled, otherwise Mutex.
        String lockingStrategyName = Config.getValue(
            "nv.tuning.performance.pool.lockingstrategy",
            Config.getValue("nv.pool.lockingstrategy", (String) null)
        );
        if (lockingStrategyName == null) {
            lockingStrategyName = UtlThread.cpuAffinityMasksEnabled() ? LockingStrategy.Spinning.name()
                : LockingStrategy.Mutex.name();
        }
        LOCKING_STRATEGY = LockingStrategy.valueOf(lockingStrategyName);

        final boolean enabled = Config.getValue(
            "nv.tuning.memory.pool.leaktracking.enabled",
            Config.getValue("nv.pool.leaktracking.enabled", false)
        );
        final String types = Config.getValue(
            "nv.tuning.memory.pool.leaktracking.types",
            Config.getValue("nv.pool.leaktracking.types", UtlConstants.POOL_LEAKTRACKING_ENABLED_TYPES_DEFAULT)
        );
        boolean allTypes = false;
        // Types are separated by |. A * entry turns on tracking for every type and stops parsing,
        // so names after it are not added. Example: A|*|B adds A, sets allTypes and skips B.
        if (types != null) {
            for (String type : types.split("\\|")) {
                if (type.trim().equals("*")) {
                    allTypes = true;
                    break;
                }
                POOL_LEAK_TRACKING_ENABLED_TYPES.add(type.trim());
            }
        }
        // Global tracking is on with the enabled flag or a * entry; the public type-tracking flag
        // is also on when any single type is listed.
        POOL_LEAK_TRACKING_ENABLED = enabled || allTypes;
        POOL_LEAK_TYPE_TRACKING_ENABLED = enabled || !POOL_LEAK_TRACKING_ENABLED_TYPES.isEmpty();
        POOL_LEAK_HISTORY_SIZE = Config.getValue(
            "nv.tuning.memory.pool.leaktracking.historySize",
            Config.getValue("nv.pool.leaktracking.historySize", UtlConstants.POOL_LEAKTRACKING_HISTORYSIZE_DEFAULT)
        );
        POOL_LEAK_TRIGGER_THRESHOLD = Config.getValue(
            "nv.tuning.memory.pool.leaktracking.triggerThreshold",
            Config.getValue("nv.pool.leaktracking.triggerThreshold", UtlConstants.POOL_LEAKTRACKING_TRIGGER_THRESHOLD_DEFAULT)
        );
        if (POOL_LEAK_TRACKING_ENABLED) {
            System.err.println("POOL LEAK TRACKING IS ENABLED");
        } else if (!POOL_LEAK_TRACKING_ENABLED_TYPES.isEmpty()) {
            System.err.println("POOL LEAK TRACKING IS ENABLED FOR: " + POOL_LEAK_TRACKING_ENABLED_TYPES);
        }

        POOL_LAST_IN_FIRST_OUT = Config.getValue("nv.tuning.performance.pool.lifo", Config.getValue("nv.pool.lifo", true));
    }

    /**
     * Compares against getName(), so listed types must be fully qualified and use $ for nested
     * classes.
     */
    static boolean isLeakTrackingEnabled(Class<?> type)
    {
        return POOL_LEAK_TRACKING_ENABLED || POOL_LEAK_TRACKING_ENABLED_TYPES.contains(type.getName());
    }

    private UtlPool(String type, String name, Factory<T> factory, Params creationParams)
    {
        this.type = type;
        // Only named pools consume the counter. Example: after two named pools have been built,
        // name orders becomes orders.3, and with type msg the key is msg.orders.3.
        this.name = (name != null) ? name + "." + instanceCount.incrementAndGet() : null;

        this.key = (this.type != null && this.name != null) ? this.type + "." + this.name : null;
        this.factory = factory;
        // Cloning lets the pool merge config into and freeze its own copy without changing or
        // locking the caller's Params.
        this.params = (creationParams == null) ? Params.create() : (Params) creationParams.clone();

        // Source from environment if applicable
        if (Config.getValue(
            "nv.tuning.memory.pool.sourceparamsfromenv",
            Config.getValue("nv.pool.sourceparamsfromenv", true)
        ))
        {
            // With override off, config only fills fields the caller did not set explicitly; with
            // it on, config values replace setter values too.
            final boolean allowEnvOverride = Config.getValue(
                "nv.tuning.memory.pool.overrideparamsfromenv",
                Config.getValue("nv.pool.overrideparamsfromenv", false)
            );
            // First source more general pool type override
            if (type != null) {
                // Type-level keys load first and type.name keys second; since loading never marks
                // a field configured, the more specific value replaces the general one. Both
                // lookups use the name as passed, without the counter suffix.
                this.params.loadFromConfig("nv.pool." + type, allowEnvOverride);
                if (POOL_DEBUG) System.out.println(
                    "Sourced parameter for pool: "
                        + ("nv.pool." + type) + ": " + this.params + "\n"
                        + "  Params Input: " + creationParams
                );
            }
            // Then source most specific override which overrides any more general setting
            if (type != null && name != null) {
                this.params.loadFromConfig("nv.pool." + type + "." + name, allowEnvOverride);
                if (POOL_DEBUG) System.out.println(
                    "Sourced parameter for pool: "
                        + ("nv.pool." + type + "." + name) + ": " + this.params + "\n"
                        + "  Params Input: " + creationParams
                );
            }
        }
        // Example: initialCapacity 1024 with maxCapacity 128 starts the array at 128.
        this.params.initialCapacity = Math.min(this.params.initialCapacity, this.params.maxCapacity);
        // Frozen before Stats is built, which reads preallocate and both capacities from these
        // params.
        this.params.readOnly = true;

        this.stats = new Stats((type != null && name != null) ? type + "." + name : null);

        this.shouldPool = Config.getValue("nv.tuning.memory.pool.shouldpool", Config.getValue("nv.pool.shouldpool", true));

        // The array length is the clamped initial capacity, and this array's runtime type is also
        // what leak tracking checks below.
        this.pool = factory.createItemArray(params.initialCapacity);
        this.washer = UtlPoolWasher.getInstance();

        this.guard = (LOCKING_STRATEGY == LockingStrategy.Spinning) ? new AtomicBoolean(false) : null;
        this.lock = (LOCKING_STRATEGY == LockingStrategy.Lock) ? new ReentrantLock(true) : null;

        // Leak tracking is decided by the component type of the array the factory built.
        if (isLeakTrackingEnabled(pool.getClass().getComponentType())) {
            poolMissAllocationTraces = new StackTraceElement[POOL_LEAK_HISTORY_SIZE][];
            poolMissReferenceTrackers = new UtlReferenceTracker.HasReferenceTracker[POOL_LEAK_HISTORY_SIZE];
            leakTrackingEnabled = true;
        } else {
            leakTrackingEnabled = false;
            poolMissAllocationTraces = null;
            poolMissReferenceTrackers = null;
        }

        // Each item is created with a null argument and goes through putUnprotected, so it counts
        // as a put in Stats. The loop fills the array exactly, so no growth or eviction happens
        // here.
        if (params.preallocate) {
            if (shouldPool) {
                for (int ii = 0; ii < pool.length; ii++) {
                    this.putUnprotected(factory.createItem(null));
                }
            }
        }

        if (name != null && type != null) {
            // Registration comes last, after every field is set and any preallocation is done.
            UtlPoolRegistry.getInstance().put(this);
        }
    }

    /**
     * Creates a pool with the parameters specified using the specified factory
     * 
     * @param type
     *            The type of pool
     * @param name
     *            The name of pool
     * @param factory
     *            for item creation
     * @param params
     *            the pool parameters
     * @param <T>
     *            The pool type
     * @return The newly created pool
     */
    public static <T extends Item<T>> UtlPool<T> create(String type, String name, Factory<T> factory, Params params)
    {
        return new UtlPool<T>(type, name, factory, params);
    }

    /**
     * @param cap
     *            the capacity of the array
     * @param <T>
     *            the pool type
     * @return a new array of pool instances.
     */
    public final static <T extends Item<T>> UtlPool<T>[] createPoolArray(int cap)
    {
        return new UtlPool[cap];
    }

    /**
     * Behavior can be controlled by specifying system property nv.tuning.performance.pool.lockingstrategy
     * 
     * @return true if the spinning locking strategy is in force
     * @deprecated
     */
    @Deprecated
    public final static boolean isLockFreeConcurrencyEnabled()
    {
        return LOCKING_STRATEGY == LockingStrategy.Spinning;
    }

    /**
     * @return the locking strategy in force
     */
    public final static LockingStrategy getLockingStrategy()
    {
        return LOCKING_STRATEGY;
    }

    /**
     * @return true if detached wash enabled
     */
    public final static boolean isDetachedWashEnabled()
    {
        return UtlPoolWasher.isDetached();
    }

    /**
     * Serves only Spinning and Lock; callers test for Mutex first and use synchronized instead, so
     * reaching this under Mutex throws.
     */
    private final void acquireLock()
    {
        if (LOCKING_STRATEGY == LockingStrategy.Spinning) {
            // Busy-waits on the compare-and-set without yielding or backing off.
            while (!guard.compareAndSet(false, true)) {
            }
        } else if (LOCKING_STRATEGY == LockingStrategy.Lock) {
            // The lock is fair, so waiting threads acquire it roughly in arrival order.
            lock.lock();
        } else {
            throw new IllegalStateException("Attempt to acquire pool lock with locking strategy of " + LOCKING_STRATEGY);
        }
    }

    /**
     * Must follow acquireLock on the same thread; for Lock, ReentrantLock.unlock throws
     * IllegalMonitorStateException if the current thread does not hold it.
     */
    private final void releaseLock()
    {
        if (LOCKING_STRATEGY == LockingStrategy.Spinning) {
            guard.set(false);
        } else if (LOCKING_STRATEGY == LockingStrategy.Lock) {
            lock.unlock();
        } else {
            throw new IllegalStateException("Attempt to release pool lock with locking strategy of " + LOCKING_STRATEGY);
        }
    }

    /**
     * The caller holds the pool lock when the pool is threaded.
     */
    private final T getUnprotected(final Object object)
    {
        if (this.closed) {
            throw new IllegalStateException("attempt to access a pool (method=get()) after it has been closed");
        }
        this.stats.gets++;
        final T item;
        // An empty pool is a miss: a new item is built from object and the buffer is left
        // unchanged.
        if (head == tail) {
            item = factory.createItem(object);
            ++this.stats.misses;
        } else {
            if (POOL_LAST_IN_FIRST_OUT) {
                // LIFO takes the most recently put item, just below head; FIFO takes the oldest,
                // at tail. Example: length 4, tail 2, head 5: LIFO returns slot 0 (position 4) and
                // leaves head at 4; FIFO returns slot 2 and leaves tail at 3.
                item = pool[(int) ((--head) % pool.length)];
            } else {
                item = pool[(int) ((tail) % pool.length)];
                ++tail;
            }
            ++this.stats.hits;
        }
        if (leakTrackingEnabled) {
            final Class<?> itemClass = item.getClass();
            // gets minus puts counts items handed out and not yet returned, with preallocated
            // items counted as puts. Once it exceeds POOL_LEAK_TRIGGER_THRESHOLD, every get, hit
            // or miss, records its stack trace, and also the item itself when it implements
            // HasReferenceTracker.
            final long leakCount = stats.gets - stats.puts;
            if (leakCount > POOL_LEAK_TRIGGER_THRESHOLD) {
                if (recordedPoolMissCount < POOL_LEAK_HISTORY_SIZE) {
                    poolMissAllocationTraces[recordedPoolMissCount] = Thread.currentThread().getStackTrace();
                    if (item instanceof UtlReferenceTracker.HasReferenceTracker) {
                        poolMissReferenceTrackers[recordedPoolMissCount] = (UtlReferenceTracker.HasReferenceTracker) item;
                    }
                }
                // The dump thread starts once, on the get that brings the count to the history
                // size; the count keeps rising after that, so the equality does not hold again.
                if (++recordedPoolMissCount == POOL_LEAK_HISTORY_SIZE) {
                    final Thread thread = new Thread("POOL LEAK DUMP") {
                        @Override
                        public void run()
                        {
                            StringBuilder sb = new StringBuilder();
                            sb.append("\n");

                            sb.append("PROBABLE POOL LEAK DETECTED FOR").append(": ").append(itemClass.getSimpleName())
                                .append("::").append(UtlPool.this.name).append("\n");

                            sb.append("Allocation History:");

                            // For each recorded entry, a reference tracker's dump is preferred
                            // over the stack trace, and both arrays are cleared as they are
                            // printed.
                            for (int miss = 0; miss < poolMissAllocationTraces.length; miss++) {
                                StackTraceElement[] stack = poolMissAllocationTraces[miss];
                                UtlReferenceTracker.HasReferenceTracker tracker = poolMissReferenceTrackers[miss];
                                sb.append("POOL MISS #").append(miss + 1).append("\n");
                                if (tracker != null && tracker.referenceTracker() != null) {
                                    tracker.referenceTracker().dump(sb);
                                } else if (stack != null) {
                                    // Starts at index 3 to drop the innermost frames, which lie in
                                    // getStackTrace and the pool's own get path.
                                    for (int ii = 3; ii < stack.length; ii++) {
                                        sb.append("  " + stack[ii].toString() + "\n");
                                    }
                                }
                                poolMissAllocationTraces[miss] = null;
                                poolMissReferenceTrackers[miss] = null;
                            }

                            System.err.println(sb);
                        }
                    };
                    thread.start();
                }
            }
        }
        // Returns setPool's result, which per Item is the item itself, now with this pool as its
        // home.
        return item.setPool(this);
    }

    private final int sizeUnprotected()
    {
        if (closed) {
            throw new IllegalStateException("attempt to access a pool (method=size()) after it has been closed");
        }
        // Fits in int because the count never exceeds pool.length.
        return (int) (head - tail);
    }

    private final int capacityUnprotected()
    {
        if (closed) {
            throw new IllegalStateException("attempt to access a pool (method=capacity()) after it has been closed");
        }
        return pool.length;
    }

    /**
     * The caller holds the pool lock when the pool is threaded. A put after close drops the item
     * without counting it, and prints a stack trace only in checked or debug mode.
     */
    private final void putUnprotected(T item)
    {
        if (closed) {
            if (POOL_CHECKED) {
                System.err.println(
                    UtlThrowable.prepareStackTrace(
                        new IllegalStateException("attempt to access a pool (method=put()) after it has been closed ")
                    )
                );
            } else if (POOL_DEBUG) {
                System.err.println(
                    UtlThrowable.prepareStackTrace(
                        new IllegalStateException("attempt to access a pool (method=put()) after it has been closed ")
                    )
                );
            }
            return;
        }
        this.stats.puts++;
        // Grows only when the buffer is exactly full and still below maxCapacity, to double the
        // length capped at the maximum. Items keep their logical positions and are re-indexed
        // modulo the new length, so tail and head stay valid. Example: length 4 with tail 6 and
        // head 10 uses slots 2,3,0,1; in a length-8 array those items move to slots 6,7,0,1.
        if ((head - tail) == pool.length && pool.length < params.getMaxCapacity()) {
            // A length of 0 doubles to 0, so such a pool never grows and every put evicts.
            final int newcap = Math.min(pool.length * 2, params.getMaxCapacity());
            final T[] newpool = factory.createItemArray(newcap);
            for (long i = tail; i < head; i++) {
                newpool[(int) (i % newpool.length)] = this.pool[(int) (i % pool.length)];
            }
            pool = newpool;
            this.stats.growths++;
        }
        // Still full after any growth means the array is at maxCapacity, so the item is not
        // stored: it is counted as an evict and passed to the receiver if one is set.
        if ((head - tail) < pool.length) {
            pool[(int) (head % pool.length)] = item;
            head++;
        } else {
            this.stats.evicts++;
            if (evictedItemReceiver != null) {
                this.evictedItemReceiver.process(item);
            }
        }
    }

    /**
     * Hands items to receiver oldest first, from tail to head, whatever the LIFO setting, and
     * empties the pool by advancing tail; a null receiver simply drops them. It does not check
     * closed.
     */
    private final void flushUnprotected(FlushedItemReceiver<T> receiver)
    {
        while (tail != head) {
            if (receiver != null) {
                receiver.process(pool[(int) ((tail) % pool.length)]);
            }
            ++tail;
        }
    }

    private final void closeUnprotected(boolean releaseLock)
    {
        // releaseLock is true only when the caller took the lock through acquireLock. The finally
        // sets closed and frees that lock even if stopping the stats throws, and registry removal
        // then runs after the lock is released.
        if (!closed) {
            try {
                this.stats.stop();
            } finally {
                this.closed = true;
                if (releaseLock) {
                    releaseLock();
                }
            }
            if (name != null && type != null) {
                UtlPoolRegistry.getInstance().remove(this);
            }
        } else {
            // Closing twice is harmless; the repeat call only releases the lock it was handed.
            if (releaseLock) {
                releaseLock();
            }
        }
    }

    final void postWash(Item<?> item, boolean detachedWash)
    {
        // Stores an item with the same locking as get. detachedWash only affects the dwashes
        // counter, which is bumped before any lock is taken.
        if (detachedWash) {
            this.stats.dwashes++;
        }
        if (params.threaded) {
            if (LOCKING_STRATEGY == LockingStrategy.Mutex) {
                synchronized (this)
                {
                    this.putUnprotected((T) item);
                }
            } else {
                acquireLock();
                try {
                    this.putUnprotected((T) item);
                } finally {
                    releaseLock();
                }
            }
        } else {
            this.putUnprotected((T) item);
        }
    }

    /**
     * @return the pool type.
     */
    public final String type()
    {
        return this.type;
    }

    /**
     * @return the pool name.
     */
    public final String name()
    {
        return this.name;
    }

    /**
     * @return the pool identifier.
     */
    public final String key()
    {
        return this.key;
    }

    /**
     * Sets the pool to single threaded operation.
     */
    public final void setSingleThreaded()
    {
        // Writes the frozen params directly, bypassing readOnly; afterwards every operation skips
        // locking and put passes true to the washer.
        params.threaded = false;
    }

    /**
     * Sets the evicted item receiver.
     * 
     * @param receiver
     *            to use
     * @return Pool
     */
    public final UtlPool<T> setEvictedItemReceiver(EvictedItemReceiver<T> receiver)
    {
        // volatile, so a receiver set here is seen by threads that later evict.
        this.evictedItemReceiver = receiver;
        return this;
    }

    /**
     * Get an item from the pool.
     * 
     * @param object
     *            passed to the factory when a new item must be created
     * @return an instance of the item, new or reused.
     */
    public final T get(final Object object)
    {
        // Mutex uses the pool's own monitor. Spinning and Lock release in finally, so an exception
        // from the factory or setPool still frees the lock.
        if (params.threaded) {
            if (LOCKING_STRATEGY == LockingStrategy.Mutex) {
                synchronized (this)
                {
                    return this.getUnprotected(object);
                }
            } else {
                acquireLock();
                try {
                    return this.getUnprotected(object);
                } finally {
                    releaseLock();
                }
            }
        } else {
            return this.getUnprotected(object);
        }
    }

    /**
     * Put an item back into the pool for reuse.
     * 
     * @param item
     *            to return to the pool
     */
    public final void put(T item)
    {
        if (shouldPool) {
            // The second argument is true whenever the pool is unthreaded or detached wash is off,
            // so only a threaded pool with detached wash passes false.
            washer.wash(item, !params.threaded || !params.detachedWash);
        } else {
            // With pooling off, every returned item is counted as an evict and offered to the
            // receiver, without taking any lock.
            stats.evicts++;
            if (evictedItemReceiver != null) {
                this.evictedItemReceiver.process(item);
            }
        }
    }

    /**
     * @return the number of items in the pool.
     */
    public final int size()
    {
        // Read under the pool lock when threaded, so it never sees head and tail from the middle
        // of an update.
        if (params.threaded) {
            if (LOCKING_STRATEGY == LockingStrategy.Mutex) {
                synchronized (this)
                {
                    return sizeUnprotected();
                }
            } else {
                acquireLock();
                try {
                    return sizeUnprotected();
                } finally {
                    releaseLock();
                }
            }
        } else {
            return sizeUnprotected();
        }
    }

    /**
     * @return the capacity of the pool.
     */
    public final int capacity()
    {
        if (params.threaded) {
            if (LOCKING_STRATEGY == LockingStrategy.Mutex) {
                synchronized (this)
                {
                    return capacityUnprotected();
                }
            } else {
                acquireLock();
                try {
                    return capacityUnprotected();
                } finally {
                    releaseLock();
                }
            }
        } else {
            return capacityUnprotected();
        }
    }

    /**
     * @return the pool stats.
     */
    public final UtlPool<T>.Stats stats()
    {
        // Returns the live Stats object, whose counters keep changing as the pool is used.
        return stats;
    }

    /**
     * @return the pool params.
     */
    public final Params params()
    {
        // Returns the frozen copy, so its setters throw IllegalStateException; clone it to get a
        // writeable Params.
        return params;
    }

    /**
     * Flush pool of all items.
     * 
     * @param receiver
     *            to notify
     */
    public final void flush(FlushedItemReceiver<T> receiver)
    {
        // Runs under the same lock as get and put, so no item is stored or taken while the flush
        // advances tail.
        if (params.threaded) {
            if (LOCKING_STRATEGY == LockingStrategy.Mutex) {
                synchronized (this)
                {
                    flushUnprotected(receiver);
                }
            } else {
                acquireLock();
                try {
                    flushUnprotected(receiver);
                } finally {
                    releaseLock();
                }
            }
        } else {
            flushUnprotected(receiver);
        }
    }

    /**
     * @return true if the pool is closed
     */
    public final boolean isClosed()
    {
        // Reading under the lock makes this wait for a close that is in progress.
        if (params.threaded) {
            if (LOCKING_STRATEGY == LockingStrategy.Mutex) {
                synchronized (this)
                {
                    return closed;
                }
            } else {
                acquireLock();
                try {
                    return closed;
                } finally {
                    releaseLock();
                }
            }
        } else {
            return closed;
        }
    }

    /**
     * Close the pool.
     */
    public final void close()
    {
        // The stats printer calls size(), so it is stopped before any pool lock is taken.
        this.stats.stop();
        // Under Spinning or Lock, the lock taken here is released inside closeUnprotected, which
        // is why true is passed; under Mutex, the synchronized block releases it.
        if (params.threaded) {
            if (LOCKING_STRATEGY == LockingStrategy.Mutex) {
                synchronized (this)
                {
                    closeUnprotected(false);
                }
            } else {
                acquireLock();
                closeUnprotected(true);
            }
        } else {
            closeUnprotected(false);
        }
    }
}
