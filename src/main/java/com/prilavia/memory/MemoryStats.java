/*
 * Counts native memory, I/O buffer and entity lifecycle events in one process-wide instance and
 * turns them into a text report. The on... recorder methods bump AtomicLong counters in six
 * holders: one for native memory, one for I/O buffers, and four EntityTypeStats aggregates, one
 * per EntityType. When enabled, they also bump per-class EntityTypeStats kept in maps, each map
 * guarded by its own monitor. get(StringBuilder) first copies every counter into plain Current
 * fields with stampCurrent, derives live and pooled figures from that copy, appends them after JVM
 * heap usage, and ends with currentToLast. init() sets the time origin and takes the first
 * snapshot, while the public getters skip the snapshot and read the live counters.
 */
package com.prilavia.memory;

import com.prilavia.config.Config;
import com.prilavia.stats.StatsLogger;
import com.prilavia.util.UtlLinkedHashMap;
import com.prilavia.util.UtlThread;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.text.NumberFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides internal statistics for native and heap usage by subsystems.
 */
public final class MemoryStats implements StatsLogger.Callback {

    /**
     * Master switch, read once during class initialization because it is static final, so changing
     * configuration later has no effect. The value of the second key, with true as its default, is
     * passed as the default for the first key. When false, every on... recorder returns before
     * touching a counter, so all getters and report figures stay at zero. Both flags appear
     * textually before the static instance field, so they are already set when the constructor and
     * any recorder run.
     */
    private static final boolean recordStats = Config.getValue("nv.stats.memory.enable", Config.getValue(
            "nv.memory.stats.enable", true));
    /**
     * Turns on per-class tracking, with the same nested two-key lookup and a final default of
     * false. Every call to a get...TypeStats lookup is guarded by this flag, so when it is false
     * the four maps stay empty and stampCurrent, currentToLast and get skip iterating them. The
     * four aggregate EntityTypeStats are updated either way.
     */
    private static final boolean recordEntityTypeStats = Config.getValue("nv.stats.memory.type.enable", Config
            .getValue("nv.memory.stats.type.enable", false));
    /**
     * Platform heap MXBean fetched once in the constructor; the report and getHeapMemoryUsage each
     * ask it for a fresh MemoryUsage instead of keeping one.
     */
    private final MemoryMXBean memoryBean;
    /**
     * Shared formatter for every number in the report, including those appended by
     * EntityTypeStats.get, which reaches it through its enclosing instance. NumberFormat instances
     * are not thread-safe; in the code shown it is only used from within the synchronized
     * get(StringBuilder), which serializes its use.
     */
    private final NumberFormat format;
    /**
     * Built in the constructor with this object as its StatsLogger.Callback; the before and after
     * hooks that interface requires are empty here.
     */
    private final StatsLogger logger;

    // entity types
    public enum EntityType {
        /**
         * Selects which of the four aggregate EntityTypeStats, and which per-class map, an entity
         * event is counted in. Every entity recorder switches over all four constants and breaks
         * after each, so a non-null type updates exactly one aggregate; a null type is rejected
         * before the switch.
         */
        EmbeddedEntity,
        Entity,
        Message,
        Collection;
    }

    /** Manages Native memory stats */
    public final class NativeMemoryStats {
        // live
        private final AtomicLong allocCount = new AtomicLong(), allocBytes = new AtomicLong();
        /**
         * Each recorder call adds one to a count and its size to the matching byte total. The two
         * are separate atomic updates, so they move together per event but not as one indivisible
         * step.
         */
        private final AtomicLong reallocCount = new AtomicLong(), reallocBytes = new AtomicLong();
        /**
         * Frees are subtracted in the live native figure; nothing here is reset, so all totals
         * accumulate from the moment the singleton is created.
         */
        private final AtomicLong freeCount = new AtomicLong(), freeBytes = new AtomicLong();

        // last
        private long allocCountLast, allocBytesLast;
        /**
         * Filled from the Current fields by currentToLast, both at the end of each report and
         * during init.
         */
        private long reallocCountLast, reallocBytesLast;
        private long freeCountLast, freeBytesLast;

        // current
        private long allocCountCurrent, allocBytesCurrent;
        /**
         * Plain-long snapshot written by stampCurrent. The report reads these instead of the
         * atomics, so every figure in one report comes from the same pass over the counters.
         */
        private long reallocCountCurrent, reallocBytesCurrent;
        private long freeCountCurrent, freeBytesCurrent;

        /**
         * Reads each atomic in turn with no lock. If recorder threads run meanwhile, a count may
         * be read after an event while its byte total was read before it, so derived figures are
         * only as consistent as those separate reads.
         */
        final void stampCurrent() {
            allocCountCurrent = allocCount.get();
            allocBytesCurrent = allocBytes.get();
            reallocCountCurrent = reallocCount.get();
            reallocBytesCurrent = reallocBytes.get();
            freeCountCurrent = freeCount.get();
            freeBytesCurrent = freeBytes.get();
        }

        /**
         * Shifts the snapshot into Last without resetting the live counters; the totals keep
         * accumulating across reports.
         */
        final void currentToLast() {
            allocCountLast = allocCountCurrent;
            allocBytesLast = allocBytesCurrent;
            reallocCountLast = reallocCountCurrent;
            reallocBytesLast = reallocBytesCurrent;
            freeCountLast = freeCountCurrent;
            freeBytesLast = freeBytesCurrent;
        }

        final void get(String title, StringBuilder sb, long deltaTime, long totalTime) {}

        /**
         * Works on the live atomics, each read separately, not on the snapshot. Allocated minus
         * freed plus reallocated bytes: 1000 allocated, 300 freed and 200 reallocated gives 900.
         * The report's OffHeap live figure uses the same three terms on snapshot values.
         */
        public final long getBytesUsedLive() {
            return getAllocBytes() - getFreeBytes() + getReallocBytes();
        }

        /**
         * This getter and those below return the running total straight from its atomic, so
         * stampCurrent and currentToLast do not affect what they return.
         */
        public final long getAllocCount() {
            return allocCount.get();
        }

        public final long getAllocBytes() {
            return allocBytes.get();
        }

        public final long getReallocCount() {
            return reallocCount.get();
        }

        public final long getReallocBytes() {
            return reallocBytes.get();
        }

        public final long getFreeCount() {
            return freeCount.get();
        }

        public final long getFreeBytes() {
            return freeBytes.get();
        }
    }

    /** Manages IOBuffer stats */
    public final class IOBufferStats {
        // live
        private final AtomicLong bufferAllocCount = new AtomicLong(), bufferAllocBytes = new AtomicLong();
        /**
         * Pair fed by onIOBufferAllocated with frompool true; the frompool false case lands in the
         * fresh-allocation pair declared just above. Both pairs raise the live figures, while a
         * pool allocation also lowers the pooled figures.
         */
        private final AtomicLong bufferPoolAllocCount = new AtomicLong(), bufferPoolAllocBytes = new AtomicLong();
        /**
         * Reallocation totals are kept but do not enter any live or pooled formula, here or in the
         * report.
         */
        private final AtomicLong bufferReallocCount = new AtomicLong(), bufferReallocBytes = new AtomicLong();
        /**
         * Fork totals, fed by onIOBufferForked, are likewise only counted and appear in no derived
         * figure or report line.
         */
        private final AtomicLong bufferForkCount = new AtomicLong(), bufferForkBytes = new AtomicLong();
        /**
         * Disposals with topool false; they are subtracted from the live figures and leave the
         * pooled figures alone.
         */
        private final AtomicLong bufferGCDisposeCount = new AtomicLong(), bufferGCDisposeBytes = new AtomicLong();
        /**
         * Disposals with topool true; they leave the live figures and add to the pooled figures.
         */
        private final AtomicLong bufferPoolDisposeCount = new AtomicLong(), bufferPoolDisposeBytes = new AtomicLong();
        /**
         * Leak totals, fed by onIOBufferLeaked, reduce only the pooled figures.
         */
        private final AtomicLong bufferPoolLeakCount = new AtomicLong(), bufferPoolLeakBytes = new AtomicLong();

        // last
        private long bufferAllocCountLast, bufferAllocBytesLast;
        /**
         * Snapshot copies moved here by currentToLast, one for each live counter above.
         */
        private long bufferPoolAllocCountLast, bufferPoolAllocBytesLast;
        private long bufferReallocCountLast, bufferReallocBytesLast;
        private long bufferForkCountLast, bufferForkBytesLast;
        private long bufferGCDisposeCountLast, bufferGCDisposeBytesLast;
        private long bufferPoolDisposeCountLast, bufferPoolDisposeBytesLast;
        private long bufferPoolLeakCountLast, bufferPoolLeakBytesLast;

        // current
        private long bufferAllocCountCurrent, bufferAllocBytesCurrent;
        /**
         * Snapshot copies written by stampCurrent; get(StringBuilder) reads the enclosing class's
         * view of these directly.
         */
        private long bufferPoolAllocCountCurrent, bufferPoolAllocBytesCurrent;
        private long bufferReallocCountCurrent, bufferReallocBytesCurrent;
        private long bufferForkCountCurrent, bufferForkBytesCurrent;
        private long bufferGCDisposeCountCurrent, bufferGCDisposeBytesCurrent;
        private long bufferPoolDisposeCountCurrent, bufferPoolDisposeBytesCurrent;
        private long bufferPoolLeakCountCurrent, bufferPoolLeakBytesCurrent;

        /**
         * Same scheme as the native holder: fourteen separate unlocked reads into the Current
         * fields that the report formats.
         */
        final void stampCurrent() {
            bufferAllocCountCurrent = bufferAllocCount.get();
            bufferAllocBytesCurrent = bufferAllocBytes.get();
            bufferPoolAllocCountCurrent = bufferPoolAllocCount.get();
            bufferPoolAllocBytesCurrent = bufferPoolAllocBytes.get();
            bufferReallocCountCurrent = bufferReallocCount.get();
            bufferReallocBytesCurrent = bufferReallocBytes.get();
            bufferForkCountCurrent = bufferForkCount.get();
            bufferForkBytesCurrent = bufferForkBytes.get();
            bufferGCDisposeCountCurrent = bufferGCDisposeCount.get();
            bufferGCDisposeBytesCurrent = bufferGCDisposeBytes.get();
            bufferPoolDisposeCountCurrent = bufferPoolDisposeCount.get();
            bufferPoolDisposeBytesCurrent = bufferPoolDisposeBytes.get();
            bufferPoolLeakCountCurrent = bufferPoolLeakCount.get();
            bufferPoolLeakBytesCurrent = bufferPoolLeakBytes.get();
        }

        /**
         * Moves the fourteen snapshot values into Last without resetting the live counters.
         */
        final void currentToLast() {
            bufferAllocCountLast = bufferAllocCountCurrent;
            bufferAllocBytesLast = bufferAllocBytesCurrent;
            bufferPoolAllocCountLast = bufferPoolAllocCountCurrent;
            bufferPoolAllocBytesLast = bufferPoolAllocBytesCurrent;
            bufferReallocCountLast = bufferReallocCountCurrent;
            bufferReallocBytesLast = bufferReallocBytesCurrent;
            bufferForkCountLast = bufferForkCountCurrent;
            bufferForkBytesLast = bufferForkBytesCurrent;
            bufferGCDisposeCountLast = bufferGCDisposeCountCurrent;
            bufferGCDisposeBytesLast = bufferGCDisposeBytesCurrent;
            bufferPoolDisposeCountLast = bufferPoolDisposeCountCurrent;
            bufferPoolDisposeBytesLast = bufferPoolDisposeBytesCurrent;
            bufferPoolLeakCountLast = bufferPoolLeakCountCurrent;
            bufferPoolLeakBytesLast = bufferPoolLeakBytesCurrent;
        }

        final void get(String title, StringBuilder sb, long deltaTime, long totalTime) {}

        /**
         * Buffers handed out, fresh or from a pool, minus buffers given back, to a pool or
         * otherwise. Example: 50 fresh + 30 from pool − 20 returned to pool − 10 otherwise
         * disposed = 50 still in use.
         */
        public final long getBufferCountUsedLive() {
            return getBufferAllocCount() + getBufferPoolAllocCount() - getBufferPoolDisposeCount()
                    - getBufferGCDisposeCount();
        }

        /**
         * Same formula over sizes: 8192 + 4096 − 2048 − 1024 = 9216 bytes in use. The int sizes
         * passed to the recorders are summed into long totals, so the result does not wrap at the
         * int range.
         */
        public final long getBufferBytesUsedLive() {
            return getBufferAllocBytes() + getBufferPoolAllocBytes() - getBufferPoolDisposeBytes()
                    - getBufferGCDisposeBytes();
        }

        /**
         * Buffers resting in pools: returned to a pool, minus taken back out of one, minus
         * recorded as leaked. Example: 20 returned − 12 reused − 3 leaked = 5 pooled.
         */
        public final long getBufferCountUsedPooled() {
            return getBufferPoolDisposeCount() - getBufferPoolAllocCount() - getBufferPoolLeakCount();
        }

        /**
         * Byte version of the pooled count: 4096 returned − 2048 reused − 512 leaked = 1536 pooled
         * bytes; getOffHeapMemoryUsedPooled returns exactly this value.
         */
        public final long getBufferBytesUsedPooled() {
            return getBufferPoolDisposeBytes() - getBufferPoolAllocBytes() - getBufferPoolLeakBytes();
        }

        public final long getBufferAllocCount() {
            return bufferAllocCount.get();
        }

        public final long getBufferAllocBytes() {
            return bufferAllocBytes.get();
        }

        public final long getBufferPoolAllocCount() {
            return bufferPoolAllocCount.get();
        }

        public final long getBufferPoolAllocBytes() {
            return bufferPoolAllocBytes.get();
        }

        public final long getBufferReallocCount() {
            return bufferReallocCount.get();
        }

        public final long getBufferReallocBytes() {
            return bufferReallocBytes.get();
        }

        public final long getBufferForkCount() {
            return bufferForkCount.get();
        }

        public final long getBufferForkBytes() {
            return bufferForkBytes.get();
        }

        public final long getBufferGCDisposeCount() {
            return bufferGCDisposeCount.get();
        }

        public final long getBufferGCDisposeBytes() {
            return bufferGCDisposeBytes.get();
        }

        public final long getBufferPoolDisposeCount() {
            return bufferPoolDisposeCount.get();
        }

        public final long getBufferPoolDisposeBytes() {
            return bufferPoolDisposeBytes.get();
        }

        public final long getBufferPoolLeakCount() {
            return bufferPoolLeakCount.get();
        }

        public final long getBufferPoolLeakBytes() {
            return bufferPoolLeakBytes.get();
        }
    }

    /** Manages entity/collection/message stats */
    public final class EntityTypeStats {
        // live
        private final AtomicLong createAllocCount = new AtomicLong();
        /**
         * Object-level lifecycle: createAllocCount, declared just above, counts objects built new
         * and this one counts objects reused from a pool. Live is creates plus pool allocations
         * minus both kinds of disposal; pooled is pool disposals minus pool allocations minus
         * leaks.
         */
        private final AtomicLong poolAllocCount = new AtomicLong();
        /**
         * Disposals with topool false; they lower live and do not touch pooled.
         */
        private final AtomicLong gcDisposeCount = new AtomicLong();
        private final AtomicLong poolDisposeCount = new AtomicLong();
        /**
         * Leaks, fed by onEntityLeaked, lower only the pooled figure.
         */
        private final AtomicLong poolLeakCount = new AtomicLong();

        /**
         * The same five-way split for the pojo counters, fed only by onEntityPojoAllocated,
         * onEntityPojoDisposed and onEntityPojoLeaked; printed in the Po section of a report line.
         */
        private final AtomicLong pojoCreateAllocCount = new AtomicLong();
        private final AtomicLong pojoPoolAllocCount = new AtomicLong();
        private final AtomicLong pojoGCDisposeCount = new AtomicLong();
        private final AtomicLong pojoPoolDisposeCount = new AtomicLong();
        private final AtomicLong pojoPoolLeakCount = new AtomicLong();

        /**
         * Serializer counters with the same split, fed by the onEntitySerializer... recorders and
         * printed in the Se section.
         */
        private final AtomicLong serializerCreateAllocCount = new AtomicLong();
        private final AtomicLong serializerPoolAllocCount = new AtomicLong();
        private final AtomicLong serializerGCDisposeCount = new AtomicLong();
        private final AtomicLong serializerPoolDisposeCount = new AtomicLong();
        private final AtomicLong serializerPoolLeakCount = new AtomicLong();

        /**
         * Deserializer counters with the same split, fed by the onEntityDeserializer... recorders
         * and printed in the De section.
         */
        private final AtomicLong deserializerCreateAllocCount = new AtomicLong();
        private final AtomicLong deserializerPoolAllocCount = new AtomicLong();
        private final AtomicLong deserializerGCDisposeCount = new AtomicLong();
        private final AtomicLong deserializerPoolDisposeCount = new AtomicLong();
        private final AtomicLong deserializerPoolLeakCount = new AtomicLong();

        /**
         * Metadata carries sizes as well as counts and has no pool-allocation or leak counters:
         * every allocation goes to the alloc pair, and only disposal tells pool from other.
         */
        private final AtomicLong metadataAllocCount = new AtomicLong();
        private final AtomicLong metadataAllocBytes = new AtomicLong();
        private final AtomicLong metadataGCDisposeCount = new AtomicLong();
        private final AtomicLong metadataGCDisposeBytes = new AtomicLong();
        private final AtomicLong metadataPoolDisposeCount = new AtomicLong();
        private final AtomicLong metadataPoolDisposeBytes = new AtomicLong();

        /**
         * Data blocks use the same layout as metadata; only their byte live figure is printed, in
         * the Da section.
         */
        private final AtomicLong dataAllocCount = new AtomicLong();
        private final AtomicLong dataAllocBytes = new AtomicLong();
        private final AtomicLong dataGCDisposeCount = new AtomicLong();
        private final AtomicLong dataGCDisposeBytes = new AtomicLong();
        private final AtomicLong dataPoolDisposeCount = new AtomicLong();
        private final AtomicLong dataPoolDisposeBytes = new AtomicLong();

        // last
        private long createAllocCountLast;
        /**
         * Last copies, filled by currentToLast for this holder and for every per-class holder.
         */
        private long poolAllocCountLast;
        private long gcDisposeCountLast;
        private long poolDisposeCountLast;
        private long poolLeakCountLast;

        private long pojoCreateAllocCountLast;
        private long pojoPoolAllocCountLast;
        private long pojoGCDisposeCountLast;
        private long pojoPoolDisposeCountLast;
        private long pojoPoolLeakCountLast;

        private long serializerCreateAllocCountLast;
        private long serializerPoolAllocCountLast;
        private long serializerGCDisposeCountLast;
        private long serializerPoolDisposeCountLast;
        private long serializerPoolLeakCountLast;

        private long deserializerCreateAllocCountLast;
        private long deserializerPoolAllocCountLast;
        private long deserializerGCDisposeCountLast;
        private long deserializerPoolDisposeCountLast;
        private long deserializerPoolLeakCountLast;

        private long metadataAllocCountLast, metadataAllocBytesLast;
        private long metadataGCDisposeCountLast, metadataGCDisposeBytesLast;
        private long metadataPoolDisposeCountLast, metadataPoolDisposeBytesLast;
        private long dataAllocCountLast, dataAllocBytesLast;
        private long dataGCDisposeCountLast, dataGCDisposeBytesLast;
        private long dataPoolDisposeCountLast, dataPoolDisposeBytesLast;

        // current
        private long createAllocCountCurrent;
        /**
         * Current copies written by stampCurrent; get formats only these, so stampCurrent must run
         * before get for the line to reflect recent events.
         */
        private long poolAllocCountCurrent;
        private long gcDisposeCountCurrent;
        private long poolDisposeCountCurrent;
        private long poolLeakCountCurrent;

        private long pojoCreateAllocCountCurrent;
        private long pojoPoolAllocCountCurrent;
        private long pojoGCDisposeCountCurrent;
        private long pojoPoolDisposeCountCurrent;
        private long pojoPoolLeakCountCurrent;

        private long serializerCreateAllocCountCurrent;
        private long serializerPoolAllocCountCurrent;
        private long serializerGCDisposeCountCurrent;
        private long serializerPoolDisposeCountCurrent;
        private long serializerPoolLeakCountCurrent;

        private long deserializerCreateAllocCountCurrent;
        private long deserializerPoolAllocCountCurrent;
        private long deserializerGCDisposeCountCurrent;
        private long deserializerPoolDisposeCountCurrent;
        private long deserializerPoolLeakCountCurrent;

        private long metadataAllocCountCurrent, metadataAllocBytesCurrent;
        private long metadataGCDisposeCountCurrent, metadataGCDisposeBytesCurrent;
        private long metadataPoolDisposeCountCurrent, metadataPoolDisposeBytesCurrent;
        private long dataAllocCountCurrent, dataAllocBytesCurrent;
        private long dataGCDisposeCountCurrent, dataGCDisposeBytesCurrent;
        private long dataPoolDisposeCountCurrent, dataPoolDisposeBytesCurrent;

        /**
         * Thirty-two separate unlocked reads from the live counters. For per-class holders the
         * outer stampCurrent calls this while holding the owning map's monitor, which keeps the
         * map stable but does not freeze the counters.
         */
        final void stampCurrent() {
            createAllocCountCurrent = createAllocCount.get();
            poolAllocCountCurrent = poolAllocCount.get();
            gcDisposeCountCurrent = gcDisposeCount.get();
            poolDisposeCountCurrent = poolDisposeCount.get();
            poolLeakCountCurrent = poolLeakCount.get();

            pojoCreateAllocCountCurrent = pojoCreateAllocCount.get();
            pojoPoolAllocCountCurrent = pojoPoolAllocCount.get();
            pojoGCDisposeCountCurrent = pojoGCDisposeCount.get();
            pojoPoolDisposeCountCurrent = pojoPoolDisposeCount.get();
            pojoPoolLeakCountCurrent = pojoPoolLeakCount.get();

            serializerCreateAllocCountCurrent = serializerCreateAllocCount.get();
            serializerPoolAllocCountCurrent = serializerPoolAllocCount.get();
            serializerGCDisposeCountCurrent = serializerGCDisposeCount.get();
            serializerPoolDisposeCountCurrent = serializerPoolDisposeCount.get();
            serializerPoolLeakCountCurrent = serializerPoolLeakCount.get();

            deserializerCreateAllocCountCurrent = deserializerCreateAllocCount.get();
            deserializerPoolAllocCountCurrent = deserializerPoolAllocCount.get();
            deserializerGCDisposeCountCurrent = deserializerGCDisposeCount.get();
            deserializerPoolDisposeCountCurrent = deserializerPoolDisposeCount.get();
            deserializerPoolLeakCountCurrent = deserializerPoolLeakCount.get();

            metadataAllocCountCurrent = metadataAllocCount.get();
            metadataAllocBytesCurrent = metadataAllocBytes.get();
            metadataGCDisposeCountCurrent = metadataGCDisposeCount.get();
            metadataGCDisposeBytesCurrent = metadataGCDisposeBytes.get();
            metadataPoolDisposeCountCurrent = metadataPoolDisposeCount.get();
            metadataPoolDisposeBytesCurrent = metadataPoolDisposeBytes.get();

            dataAllocCountCurrent = dataAllocCount.get();
            dataAllocBytesCurrent = dataAllocBytes.get();
            dataGCDisposeCountCurrent = dataGCDisposeCount.get();
            dataGCDisposeBytesCurrent = dataGCDisposeBytes.get();
            dataPoolDisposeCountCurrent = dataPoolDisposeCount.get();
            dataPoolDisposeBytesCurrent = dataPoolDisposeBytes.get();
        }

        /**
         * Shifts all thirty-two snapshot values into Last; live counters keep their totals.
         */
        final void currentToLast() {
            createAllocCountLast = createAllocCountCurrent;
            poolAllocCountLast = poolAllocCountCurrent;
            gcDisposeCountLast = gcDisposeCountCurrent;
            poolDisposeCountLast = poolDisposeCountCurrent;
            poolLeakCountLast = poolLeakCountCurrent;

            pojoCreateAllocCountLast = pojoCreateAllocCountCurrent;
            pojoPoolAllocCountLast = pojoPoolAllocCountCurrent;
            pojoGCDisposeCountLast = pojoGCDisposeCountCurrent;
            pojoPoolDisposeCountLast = pojoPoolDisposeCountCurrent;
            pojoPoolLeakCountLast = pojoPoolLeakCountCurrent;

            serializerCreateAllocCountLast = serializerCreateAllocCountCurrent;
            serializerPoolAllocCountLast = serializerPoolAllocCountCurrent;
            serializerGCDisposeCountLast = serializerGCDisposeCountCurrent;
            serializerPoolDisposeCountLast = serializerPoolDisposeCountCurrent;
            serializerPoolLeakCountLast = serializerPoolLeakCountCurrent;

            deserializerCreateAllocCountLast = deserializerCreateAllocCountCurrent;
            deserializerPoolAllocCountLast = deserializerPoolAllocCountCurrent;
            deserializerGCDisposeCountLast = deserializerGCDisposeCountCurrent;
            deserializerPoolDisposeCountLast = deserializerPoolDisposeCountCurrent;
            deserializerPoolLeakCountLast = deserializerPoolLeakCountCurrent;

            metadataAllocCountLast = metadataAllocCountCurrent;
            metadataAllocBytesLast = metadataAllocBytesCurrent;
            metadataGCDisposeCountLast = metadataGCDisposeCountCurrent;
            metadataGCDisposeBytesLast = metadataGCDisposeBytesCurrent;
            metadataPoolDisposeCountLast = metadataPoolDisposeCountCurrent;
            metadataPoolDisposeBytesLast = metadataPoolDisposeBytesCurrent;

            dataAllocCountLast = dataAllocCountCurrent;
            dataAllocBytesLast = dataAllocBytesCurrent;
            dataGCDisposeCountLast = dataGCDisposeCountCurrent;
            dataGCDisposeBytesLast = dataGCDisposeBytesCurrent;
            dataPoolDisposeCountLast = dataPoolDisposeCountCurrent;
            dataPoolDisposeBytesLast = dataPoolDisposeBytesCurrent;
        }

        /**
         * Builds one report line from the Current snapshot only, so the caller stamps first, as
         * get(StringBuilder) does. Formatting uses the enclosing instance's shared NumberFormat,
         * which this inner class can reach because it is not static.
         */
        final void get(String title, StringBuilder sb, long deltaTime, long totalTime) {
            // Live objects from the snapshot: 10 created + 5 from pool − 2 otherwise disposed − 9
            // returned to pool = 4.
            String countLiveStr = format.format(createAllocCountCurrent + poolAllocCountCurrent
                    - gcDisposeCountCurrent - poolDisposeCountCurrent);
            // Pooled objects: 9 returned to pool − 5 taken from pool − 1 leaked = 3.
            String countPooledStr = format.format(poolDisposeCountCurrent - poolAllocCountCurrent
                    - poolLeakCountCurrent);
            // Same two formulas over the pojo counters, so the Po section can differ from the
            // object figures when pojos are pooled on their own schedule.
            String pojoCountLiveStr = format.format(pojoCreateAllocCountCurrent + pojoPoolAllocCountCurrent
                    - pojoGCDisposeCountCurrent - pojoPoolDisposeCountCurrent);
            String pojoCountPooledStr = format.format(pojoPoolDisposeCountCurrent - pojoPoolAllocCountCurrent
                    - pojoPoolLeakCountCurrent);
            // Serializer live and pooled figures, computed the same way.
            String serializerCountLiveStr = format.format(serializerCreateAllocCountCurrent
                    + serializerPoolAllocCountCurrent - serializerGCDisposeCountCurrent
                    - serializerPoolDisposeCountCurrent);
            String serializerCountPooledStr = format.format(serializerPoolDisposeCountCurrent
                    - serializerPoolAllocCountCurrent - serializerPoolLeakCountCurrent);
            // Deserializer live and pooled figures, computed the same way.
            String deserializerCountLiveStr = format.format(deserializerCreateAllocCountCurrent
                    + deserializerPoolAllocCountCurrent - deserializerGCDisposeCountCurrent
                    - deserializerPoolDisposeCountCurrent);
            String deserializerCountPooledStr = format.format(deserializerPoolDisposeCountCurrent
                    - deserializerPoolAllocCountCurrent - deserializerPoolLeakCountCurrent);
            // Metadata and data are reported as live bytes only; their counts are kept but not
            // printed. Example: 4096 allocated − 1024 returned to pool − 512 otherwise disposed =
            // 2560.
            String metadataBytesLiveStr = format.format(metadataAllocBytesCurrent
                    - metadataPoolDisposeBytesCurrent - metadataGCDisposeBytesCurrent);
            String dataBytesLiveStr = format.format(dataAllocBytesCurrent - dataPoolDisposeBytesCurrent
                    - dataGCDisposeBytesCurrent);

            // Appends, with no newline, title {live, pooled Po {live, pooled} Se {live, pooled} De
            // {live, pooled} Me {bytes} Da {bytes}}. With the figures above the line starts
            // Message Entities {4, 3 Po {. The caller adds the newline and, for per-class lines,
            // the leading dots.
            sb.append(title).append(" {");
            sb.append(countLiveStr).append(", ").append(countPooledStr);
            sb.append(" Po {");
            sb.append(pojoCountLiveStr).append(", ").append(pojoCountPooledStr);
            sb.append("}");
            sb.append(" Se {");
            sb.append(serializerCountLiveStr).append(", ").append(serializerCountPooledStr);
            sb.append("}");
            sb.append(" De {");
            sb.append(deserializerCountLiveStr).append(", ").append(deserializerCountPooledStr);
            sb.append("}");
            sb.append(" Me {");
            sb.append(metadataBytesLiveStr);
            sb.append("}");
            sb.append(" Da {");
            sb.append(dataBytesLiveStr);
            sb.append("}");
            // Closes the outer brace opened after the title; the sections in between each close
            // their own.
            sb.append("}");
        }

        /**
         * Live-counter form of the snapshot formula in get, with five separate reads, so an event
         * recorded between the reads can skew one result.
         */
        public final long getLiveCount() {
            return createAllocCount.get() + poolAllocCount.get() - gcDisposeCount.get() - poolDisposeCount.get();
        }

        /**
         * Live-counter pooled figure: 9 returned − 5 reused − 1 leaked = 3, matching the worked
         * numbers in get.
         */
        public final long getPooledCount() {
            return poolDisposeCount.get() - poolAllocCount.get() - poolLeakCount.get();
        }

        public final long getCreateAllocCount() {
            return createAllocCount.get();
        }

        public final long getPoolAllocCount() {
            return poolAllocCount.get();
        }

        public final long getGCDisposeCount() {
            return gcDisposeCount.get();
        }

        public final long getPoolDisposeCount() {
            return poolDisposeCount.get();
        }

        public final long getPoolLeakCount() {
            return poolLeakCount.get();
        }

        /**
         * Pojo live count on live atomics; same formula as the object count but over the pojo
         * fields.
         */
        public final long getPojoLiveCount() {
            return pojoCreateAllocCount.get() + pojoPoolAllocCount.get() - pojoGCDisposeCount.get()
                    - pojoPoolDisposeCount.get();
        }

        /**
         * Pojo pooled count: pool returns minus pool allocations minus leaks.
         */
        public final long getPojoPooledCount() {
            return pojoPoolDisposeCount.get() - pojoPoolAllocCount.get() - pojoPoolLeakCount.get();
        }

        public final long getPojoCreateAllocCount() {
            return pojoCreateAllocCount.get();
        }

        public final long getPojoPoolAllocCount() {
            return pojoPoolAllocCount.get();
        }

        public final long getPojoGCDisposeCount() {
            return pojoGCDisposeCount.get();
        }

        public final long getPojoPoolDisposeCount() {
            return pojoPoolDisposeCount.get();
        }

        public final long getPojoPoolLeakCount() {
            return pojoPoolLeakCount.get();
        }

        /**
         * Serializer live count on live atomics.
         */
        public final long getSerializerLiveCount() {
            return serializerCreateAllocCount.get() + serializerPoolAllocCount.get()
                    - serializerGCDisposeCount.get() - serializerPoolDisposeCount.get();
        }

        /**
         * Serializer pooled count on live atomics.
         */
        public final long getSerializerPooledCount() {
            return serializerPoolDisposeCount.get() - serializerPoolAllocCount.get()
                    - serializerPoolLeakCount.get();
        }

        public final long getSerializerCreateAllocCount() {
            return serializerCreateAllocCount.get();
        }

        public final long getSerializerPoolAllocCount() {
            return serializerPoolAllocCount.get();
        }

        public final long getSerializerGCDisposeCount() {
            return serializerGCDisposeCount.get();
        }

        public final long getSerializerPoolDisposeCount() {
            return serializerPoolDisposeCount.get();
        }

        public final long getSerializerPoolLeakCount() {
            return serializerPoolLeakCount.get();
        }

        /**
         * Deserializer live count on live atomics.
         */
        public final long getDeserializerLiveCount() {
            return deserializerCreateAllocCount.get() + deserializerPoolAllocCount.get()
                    - deserializerGCDisposeCount.get() - deserializerPoolDisposeCount.get();
        }

        /**
         * Deserializer pooled count on live atomics.
         */
        public final long getDeserializerPooledCount() {
            return deserializerPoolDisposeCount.get() - deserializerPoolAllocCount.get()
                    - deserializerPoolLeakCount.get();
        }

        public final long getDeserializerCreateAllocCount() {
            return deserializerCreateAllocCount.get();
        }

        public final long getDeserializerPoolAllocCount() {
            return deserializerPoolAllocCount.get();
        }

        public final long getDeserializerGCDisposeCount() {
            return deserializerGCDisposeCount.get();
        }

        public final long getDeserializerPoolDisposeCount() {
            return deserializerPoolDisposeCount.get();
        }

        public final long getDeserializerPoolLeakCount() {
            return deserializerPoolLeakCount.get();
        }

        /**
         * Metadata has no pool allocations, so live is allocations minus both kinds of disposal:
         * 12 − 4 − 3 = 5.
         */
        public final long getMetadataLiveCount() {
            return metadataAllocCount.get() - metadataPoolDisposeCount.get() - metadataGCDisposeCount.get();
        }

        /**
         * Byte form of the same formula; the report's Me section prints this figure computed from
         * the snapshot.
         */
        public final long getMetadataLiveBytes() {
            return metadataAllocBytes.get() - metadataPoolDisposeBytes.get() - metadataGCDisposeBytes.get();
        }

        public final long getMetadataAllocCount() {
            return metadataAllocCount.get();
        }

        public final long getMetadataAllocBytes() {
            return metadataAllocBytes.get();
        }

        public final long getMetadataGCDisposeCount() {
            return metadataGCDisposeCount.get();
        }

        public final long getMetadataGCDisposeBytes() {
            return metadataGCDisposeBytes.get();
        }

        public final long getMetadataPoolDisposeCount() {
            return metadataPoolDisposeCount.get();
        }

        public final long getMetadataPoolDisposeBytes() {
            return metadataPoolDisposeBytes.get();
        }

        /**
         * Data live count: allocations minus both kinds of disposal.
         */
        public final long getDataLiveCount() {
            return dataAllocCount.get() - dataPoolDisposeCount.get() - dataGCDisposeCount.get();
        }

        /**
         * Byte form; the report's Da section prints this figure computed from the snapshot.
         */
        public final long getDataLiveBytes() {
            return dataAllocBytes.get() - dataPoolDisposeBytes.get() - dataGCDisposeBytes.get();
        }

        public final long getDataAllocCount() {
            return dataAllocCount.get();
        }

        public final long getDataAllocBytes() {
            return dataAllocBytes.get();
        }

        public final long getDataGCDisposeCount() {
            return dataGCDisposeCount.get();
        }

        public final long getDataGCDisposeBytes() {
            return dataGCDisposeBytes.get();
        }

        public final long getDataPoolDisposeCount() {
            return dataPoolDisposeCount.get();
        }

        public final long getDataPoolDisposeBytes() {
            return dataPoolDisposeBytes.get();
        }
    }

    /**
     * Instance field initializers run before the constructor body, so these holders exist before
     * the StatsLogger is created. As inner-class instances, each keeps a reference to this
     * MemoryStats.
     */
    private final NativeMemoryStats nativeMemoryStats = new NativeMemoryStats();
    /**
     * The only I/O buffer holder; there is no per-class breakdown for buffers.
     */
    private final IOBufferStats ioBufferStats = new IOBufferStats();

    // embedded entities
    private final EntityTypeStats embeddedEntityStats = new EntityTypeStats();
    /**
     * Per-class embedded-entity counters, created on first use by getEmbeddedEntityTypeStats.
     * Lookups, inserts and the iterations in stampCurrent, currentToLast and get all synchronize
     * on this map object itself.
     */
    private final UtlLinkedHashMap<Class<?>, EntityTypeStats> embeddedEntityTypeStats =
            new UtlLinkedHashMap<Class<?>, EntityTypeStats>();

    // entities
    private final EntityTypeStats entityStats = new EntityTypeStats();
    /**
     * Per-class state-entity counters, guarded by the same lock-on-the-map rule.
     */
    private final UtlLinkedHashMap<Class<?>, EntityTypeStats> entityTypeStats =
            new UtlLinkedHashMap<Class<?>, EntityTypeStats>();

    // messages
    private final EntityTypeStats messageStats = new EntityTypeStats();
    /**
     * Per-class message counters, guarded by the same lock-on-the-map rule.
     */
    private final UtlLinkedHashMap<Class<?>, EntityTypeStats> messageTypeStats =
            new UtlLinkedHashMap<Class<?>, EntityTypeStats>();

    // collections
    private final EntityTypeStats collectionStats = new EntityTypeStats();
    /**
     * Per-class collection counters, guarded by the same lock-on-the-map rule.
     */
    private final UtlLinkedHashMap<Class<?>, EntityTypeStats> collectionTypeStats =
            new UtlLinkedHashMap<Class<?>, EntityTypeStats>();

    /**
     * Set by init; get subtracts it from the clock to get totalTime.
     */
    private long startTime;
    /**
     * Restarted by both stampCurrent and currentToLast. get reads it before stamping, so deltaTime
     * spans from the end of the previous report, or from init, to the start of this one.
     */
    private long deltaStartTime;

    /**
     * Eager singleton built during class initialization, after the two static flags declared
     * earlier, so the constructor and any periodic output see their final values.
     */
    private final static MemoryStats instance = new MemoryStats();

    /**
     * @return internal shared memory stats instance
     */
    public final static MemoryStats getInstance() {
        // The constructor is private, so this returns the only instance there is.
        return instance;
    }

    /** ctor */
    private MemoryStats() {
        // Heap figures come from the platform MXBean; off-heap figures come only from the recorder
        // counters.
        memoryBean = ManagementFactory.getMemoryMXBean();

        // Default-locale formatter, so grouping separators follow the JVM locale; in a US-style
        // locale 1234567 prints as 1,234,567.
        format = NumberFormat.getInstance();
        // Allows up to two decimal places, though every value formatted here is a long.
        format.setMaximumFractionDigits(2);

        final String statName = "nv.memory.stats";
        // The stats name is passed twice, together with this object as the callback.
        logger = new StatsLogger("nv.memory.stats", statName, this);
        // Output period, default 0. Any value above zero starts periodic output at once, from
        // inside the singleton's construction; 0 or a negative value starts none.
        final int interval = Config.getValue("nv.memory.stats.interval", 0);
        if (interval > 0) logger.startPeriodicOutput(interval);
    }

    /**
     * Snapshots every holder: native, I/O buffers, then each aggregate and, when enabled, each
     * per-class holder in that category. Each map is walked while its monitor is held, so no entry
     * can be inserted during the walk.
     */
    private final void stampCurrent() {
        deltaStartTime = System.currentTimeMillis();
        // The two memory holders have no per-class maps, so one call each covers them.
        nativeMemoryStats.stampCurrent();
        ioBufferStats.stampCurrent();

        embeddedEntityStats.stampCurrent();
        // Holding the map monitor makes any recorder that needs this category's per-class holder
        // wait until the walk ends. That includes classes already present, because the lookup
        // itself takes the same lock.
        if (recordEntityTypeStats) {
            synchronized (embeddedEntityTypeStats) {
                // toFirst positions the iterator at the start; the cast is needed because the
                // iterator's entry value is not typed as EntityTypeStats here.
                final UtlLinkedHashMap.FastIterator iter = embeddedEntityTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).stampCurrent();
                }
            }
        }

        // State entities: aggregate first, then per-class holders under their own map's monitor.
        entityStats.stampCurrent();
        if (recordEntityTypeStats) {
            synchronized (entityTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = entityTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).stampCurrent();
                }
            }
        }

        // Messages: same aggregate-then-per-class pattern.
        messageStats.stampCurrent();
        if (recordEntityTypeStats) {
            synchronized (messageTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = messageTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).stampCurrent();
                }
            }
        }

        // Collections: same aggregate-then-per-class pattern.
        collectionStats.stampCurrent();
        if (recordEntityTypeStats) {
            synchronized (collectionTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = collectionTypeStats.fastIterator()
                        .toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).stampCurrent();
                }
            }
        }
    }

    /**
     * Mirror of stampCurrent. It shifts each holder's snapshot into Last in the same order under
     * the same map monitors, and restarts deltaStartTime so the next report measures from here.
     */
    private final void currentToLast() {
        deltaStartTime = System.currentTimeMillis();
        nativeMemoryStats.currentToLast();
        ioBufferStats.currentToLast();

        embeddedEntityStats.currentToLast();
        if (recordEntityTypeStats) {
            synchronized (embeddedEntityTypeStats) {
                // Per-class holders created after the last stampCurrent also pass through here;
                // their Current fields are still zero, so their Last fields become zero.
                final UtlLinkedHashMap.FastIterator iter = embeddedEntityTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).currentToLast();
                }
            }
        }

        entityStats.currentToLast();
        if (recordEntityTypeStats) {
            synchronized (entityTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = entityTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).currentToLast();
                }
            }
        }

        messageStats.currentToLast();
        if (recordEntityTypeStats) {
            synchronized (messageTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = messageTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).currentToLast();
                }
            }
        }

        collectionStats.currentToLast();
        if (recordEntityTypeStats) {
            synchronized (collectionTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = collectionTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    ((EntityTypeStats) iter.nextEntry().getValue()).currentToLast();
                }
            }
        }
    }

    private final EntityTypeStats getEmbeddedEntityTypeStats(Class<?> entityType) {
        EntityTypeStats stats;
        // Get-or-create under the map's monitor, so two threads reporting the first event for one
        // class get the same holder and the map gains a single entry. This class removes no
        // entries, so each class seen keeps its counters for the singleton's lifetime.
        synchronized (embeddedEntityTypeStats) {
            stats = embeddedEntityTypeStats.get(entityType);
            if (stats == null) {
                // The assignment inside put stores the new holder in the map and in the local
                // variable at once, so the caller receives the holder that was just inserted.
                embeddedEntityTypeStats.put(entityType, stats = new EntityTypeStats());
            }
        }
        // Returned after the lock is released; callers then update its atomics without holding the
        // map monitor.
        return stats;
    }

    private final EntityTypeStats getEntityTypeStats(Class<?> entityType) {
        EntityTypeStats stats;
        // Same get-or-create pattern for state-entity classes, locked on their own map.
        synchronized (entityTypeStats) {
            stats = entityTypeStats.get(entityType);
            if (stats == null) {
                entityTypeStats.put(entityType, stats = new EntityTypeStats());
            }
        }
        return stats;
    }

    private final EntityTypeStats getMessageTypeStats(Class<?> entityType) {
        EntityTypeStats stats;
        // Same get-or-create pattern for message classes.
        synchronized (messageTypeStats) {
            stats = messageTypeStats.get(entityType);
            if (stats == null) {
                messageTypeStats.put(entityType, stats = new EntityTypeStats());
            }
        }
        return stats;
    }

    private final EntityTypeStats getCollectionTypeStats(Class<?> entityType) {
        EntityTypeStats stats;
        // Same get-or-create pattern for collection classes.
        synchronized (collectionTypeStats) {
            stats = collectionTypeStats.get(entityType);
            if (stats == null) {
                collectionTypeStats.put(entityType, stats = new EntityTypeStats());
            }
        }
        return stats;
    }

    /** Called to begin the stats gathering process */
    public final void init() {
        UtlThread.setDefaultCPUAffinityMask();
        // Origin of totalTime in later reports.
        this.startTime = System.currentTimeMillis();
        // Snapshot then shift, so Last starts equal to the counters at init and deltaStartTime
        // marks the moment init finished.
        stampCurrent();
        currentToLast();
    }

    /**
     * Appends the current memory stats to the given string builder
     * 
     * @param sb
     *            the string buffer to append stats to
     */
    public final synchronized void get(StringBuilder sb) {
        final long currentTime = System.currentTimeMillis();
        // Measured before stamping, from the deltaStartTime left by the previous currentToLast: a
        // report at 10,000 ms after one that finished at 4,000 ms gives 6,000.
        final long deltaTime = currentTime - deltaStartTime;
        // Time since init; if init never ran, startTime is 0 and this equals the raw clock value.
        final long totalTime = currentTime - startTime;
        // Every figure below reads the snapshot fields this fills, so counters keep advancing
        // while the text is built but the report does not change.
        stampCurrent();

        // offheap
        final String nativeMemoryUsedLiveStr =
                format.format(nativeMemoryStats.allocBytesCurrent - nativeMemoryStats.freeBytesCurrent
                        + nativeMemoryStats.reallocBytesCurrent + ioBufferStats.bufferAllocBytesCurrent
                        + ioBufferStats.bufferPoolAllocBytesCurrent - ioBufferStats.bufferPoolDisposeBytesCurrent
                        - ioBufferStats.bufferGCDisposeBytesCurrent);
        // The OffHeap live figure just above is the native live formula plus the I/O buffer live
        // bytes: 900 native + 9216 buffer bytes prints 10,116. The pooled figure here counts I/O
        // buffer bytes only, since native memory has no pool counters.
        final String nativeMemoryUsedPooledStr =
                format.format(ioBufferStats.bufferPoolDisposeBytesCurrent
                        - ioBufferStats.bufferPoolAllocBytesCurrent - ioBufferStats.bufferPoolLeakBytesCurrent);
        // Buffer count live from the snapshot: 50 + 30 − 20 − 10 = 50, matching
        // getBufferCountUsedLive on the same values.
        final String iobufCountUsedLiveStr =
                format.format(ioBufferStats.bufferAllocCountCurrent + ioBufferStats.bufferPoolAllocCountCurrent
                        - ioBufferStats.bufferPoolDisposeCountCurrent - ioBufferStats.bufferGCDisposeCountCurrent);
        // Buffer count pooled from the snapshot: 20 − 12 − 3 = 5.
        final String iobufCountUsedPooledStr =
                format.format(ioBufferStats.bufferPoolDisposeCountCurrent
                        - ioBufferStats.bufferPoolAllocCountCurrent - ioBufferStats.bufferPoolLeakCountCurrent);
        // Buffer byte figures from the snapshot; the pooled byte string is the same value as the
        // OffHeap pooled figure.
        final String iobufBytesUsedLiveStr =
                format.format(ioBufferStats.bufferAllocBytesCurrent + ioBufferStats.bufferPoolAllocBytesCurrent
                        - ioBufferStats.bufferPoolDisposeBytesCurrent - ioBufferStats.bufferGCDisposeBytesCurrent);
        final String iobufBytesUsedPooledStr =
                format.format(ioBufferStats.bufferPoolDisposeBytesCurrent
                        - ioBufferStats.bufferPoolAllocBytesCurrent - ioBufferStats.bufferPoolLeakBytesCurrent);
        // append
        final MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        // Heap {init, used, committed, max} from a fresh MemoryUsage; MemoryUsage reports -1 for
        // init or max when undefined, and that is printed as -1.
        sb.append("Heap {");
        sb.append(format.format(heapUsage.getInit())).append(", ").append(format.format(heapUsage.getUsed()))
                .append(", ").append(format.format(heapUsage.getCommitted())).append(", ")
                .append(format.format(heapUsage.getMax()));
        sb.append("}").append("\n");
        sb.append("OffHeap {");
        // OffHeap {live, pooled[...]}. The bracket lists native alloc, free and realloc bytes,
        // then buffer fresh, pool-alloc, pool-dispose and other-dispose bytes. These are the seven
        // terms of the live figure in the same order, so a reader can recheck the sum.
        sb.append(nativeMemoryUsedLiveStr).append(", ").append(nativeMemoryUsedPooledStr).append("[")
                .append(format.format(nativeMemoryStats.allocBytesCurrent)).append(", ")
                .append(format.format(nativeMemoryStats.freeBytesCurrent)).append(", ")
                .append(format.format(nativeMemoryStats.reallocBytesCurrent)).append(", ")
                .append(format.format(ioBufferStats.bufferAllocBytesCurrent)).append(", ")
                .append(format.format(ioBufferStats.bufferPoolAllocBytesCurrent)).append(", ")
                .append(format.format(ioBufferStats.bufferPoolDisposeBytesCurrent)).append(", ")
                .append(format.format(ioBufferStats.bufferGCDisposeBytesCurrent)).append("]");
        sb.append("}").append("\n");
        sb.append("IOBuf {");
        // IOBuf {live count, pooled count[live bytes, pooled bytes]}; bytes are nested in brackets
        // after the counts.
        sb.append(iobufCountUsedLiveStr).append(", ").append(iobufCountUsedPooledStr).append("[")
                .append(iobufBytesUsedLiveStr).append(", ").append(iobufBytesUsedPooledStr).append("]");
        sb.append("}").append("\n");

        // Category sections follow, each an aggregate line and then, when enabled, one line per
        // class. The order differs from stampCurrent's, which does not matter because the whole
        // snapshot is taken before anything is printed.
        messageStats.get("Message Entities", sb, deltaTime, totalTime);
        sb.append("\n");
        if (recordEntityTypeStats) {
            // Held while this section is written, so a recorder needing any message class's holder
            // waits until the section is done.
            synchronized (messageTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = messageTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    final Map.Entry<Class<?>, EntityTypeStats> e = iter.nextEntry();
                    // The three dots mark a per-class line under its aggregate; its title is the
                    // class's binary name from getName.
                    sb.append("...");
                    e.getValue().get(e.getKey().getName(), sb, deltaTime, totalTime);
                    sb.append("\n");
                }
            }
        }

        // Embedded entities, same layout and locking as the message section.
        embeddedEntityStats.get("Embedded Entities", sb, deltaTime, totalTime);
        sb.append("\n");
        if (recordEntityTypeStats) {
            synchronized (embeddedEntityTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = embeddedEntityTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    final Map.Entry<Class<?>, EntityTypeStats> e = iter.nextEntry();
                    sb.append("...");
                    e.getValue().get(e.getKey().getName(), sb, deltaTime, totalTime);
                    sb.append("\n");
                }
            }
        }

        // State entities, same layout and locking.
        entityStats.get("State Entities", sb, deltaTime, totalTime);
        sb.append("\n");
        if (recordEntityTypeStats) {
            synchronized (entityTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = entityTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    final Map.Entry<Class<?>, EntityTypeStats> e = iter.nextEntry();
                    sb.append("...");
                    e.getValue().get(e.getKey().getName(), sb, deltaTime, totalTime);
                    sb.append("\n");
                }
            }
        }

        // State collections, same layout and locking.
        collectionStats.get("State Collections", sb, deltaTime, totalTime);
        sb.append("\n");
        if (recordEntityTypeStats) {
            synchronized (collectionTypeStats) {
                final UtlLinkedHashMap.FastIterator iter = collectionTypeStats.fastIterator().toFirst();
                while (iter.hasNext()) {
                    final Map.Entry<Class<?>, EntityTypeStats> e = iter.nextEntry();
                    sb.append("...");
                    e.getValue().get(e.getKey().getName(), sb, deltaTime, totalTime);
                    sb.append("\n");
                }
            }
        }
        // Shifts the snapshot into Last and restarts the delta window. Because get is synchronized
        // on the instance, two reports cannot interleave their stamp and shift.
        currentToLast();
    }

    /**
     * Required by StatsLogger.Callback; does nothing here.
     */
    @Override
    public final void before() {}

    /**
     * Required by StatsLogger.Callback; does nothing here.
     */
    @Override
    public final void after() {}

    /**
     * Called to update the native memory allocated stats
     * 
     * @param bytes
     */
    public final void onNativeMemoryAllocated(long bytes) {
        // Returns before touching any counter when recording is off.
        if (!recordStats) return;
        // Count and bytes are two separate atomic updates, so a concurrent snapshot may include
        // one without the other.
        nativeMemoryStats.allocCount.incrementAndGet();
        nativeMemoryStats.allocBytes.addAndGet(bytes);
    }

    /**
     * Called to update the native memory reallocated stats
     * 
     * @param bytes
     */
    public final void onNativeMemoryReallocated(long bytes) {
        // Reallocated bytes are added to their own total, and the live native figure adds that
        // total on top of allocations: allocating 1000 then reallocating 200 raises live from 1000
        // to 1200.
        if (!recordStats) return;
        nativeMemoryStats.reallocCount.incrementAndGet();
        nativeMemoryStats.reallocBytes.addAndGet(bytes);
    }

    /**
     * Called to update the native memory free stats
     * 
     * @param bytes
     */
    public final void onNativeMemoryFreed(long bytes) {
        // Freed bytes are subtracted in the live native figure: 1000 allocated then 300 freed
        // gives 700 live.
        if (!recordStats) return;
        nativeMemoryStats.freeCount.incrementAndGet();
        nativeMemoryStats.freeBytes.addAndGet(bytes);
    }

    /**
     * Called to update the iobuffer allocated stats
     * 
     * @param frompool
     * @param bytes
     */
    public final void onIOBufferAllocated(boolean frompool, int bytes) {
        // The int size is widened to long by addAndGet, so the running totals can pass the int
        // range.
        if (!recordStats) return;
        // frompool true feeds the pool-allocation pair, raising live and lowering pooled by the
        // same amount; false feeds the fresh pair, raising live only.
        if (frompool) {
            ioBufferStats.bufferPoolAllocCount.incrementAndGet();
            ioBufferStats.bufferPoolAllocBytes.addAndGet(bytes);
        } else {
            ioBufferStats.bufferAllocCount.incrementAndGet();
            ioBufferStats.bufferAllocBytes.addAndGet(bytes);
        }
    }

    /**
     * Called to update the iobuffer reallocated stats
     * 
     * @param bytes
     */
    public final void onIOBufferReallocated(int bytes) {
        // Counted only; reallocations appear in no live, pooled or report figure.
        if (!recordStats) return;
        ioBufferStats.bufferReallocCount.incrementAndGet();
        ioBufferStats.bufferReallocBytes.addAndGet(bytes);
    }

    /**
     * Called to update the iobuffer forked stats
     * 
     * @param bytes
     */
    public final void onIOBufferForked(int bytes) {
        // Counted only; forks appear in no live, pooled or report figure.
        if (!recordStats) return;
        ioBufferStats.bufferForkCount.incrementAndGet();
        ioBufferStats.bufferForkBytes.addAndGet(bytes);
    }

    /**
     * Called to update the iobuffer disposal stats
     * 
     * @param topool
     * @param bytes
     */
    public final void onIOBufferDisposed(boolean topool, int bytes) {
        if (!recordStats) return;
        // topool true counts the buffer as returned to a pool, lowering live and raising pooled;
        // false counts it as otherwise disposed, lowering live only.
        if (topool) {
            ioBufferStats.bufferPoolDisposeCount.incrementAndGet();
            ioBufferStats.bufferPoolDisposeBytes.addAndGet(bytes);
        } else {
            ioBufferStats.bufferGCDisposeCount.incrementAndGet();
            ioBufferStats.bufferGCDisposeBytes.addAndGet(bytes);
        }
    }

    /**
     * Called to update the iobuffer leak stats
     * 
     * @param bytes
     */
    public final void onIOBufferLeaked(int bytes) {
        // Lowers the pooled figures only; live is unchanged.
        if (!recordStats) return;
        ioBufferStats.bufferPoolLeakCount.incrementAndGet();
        ioBufferStats.bufferPoolLeakBytes.addAndGet(bytes);
    }

    /**
     * Called to update the entity allocation stats
     * 
     * @param entityType
     * @param entityClass
     * @param frompool
     */
    public final void onEntityAllocated(Class<?> entityClass, EntityType entityType, boolean frompool) {
        // The order is the same in every entity recorder: the recordStats check, the null-type
        // check, the aggregate for the type, then the per-class holder if enabled.
        if (!recordStats) return;
        // A null type counts nothing, not even in the aggregates, and entityClass is never
        // examined in that case.
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                // frompool true increments poolAllocCount, raising live and lowering pooled; false
                // increments createAllocCount, raising live only.
                if (frompool) {
                    collectionStats.poolAllocCount.incrementAndGet();
                    // The per-class lookup runs only when enabled and takes the collection map's
                    // monitor; the increment itself happens after that lock is released.
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).poolAllocCount.incrementAndGet();
                    }
                } else {
                    collectionStats.createAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).createAllocCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                // Entity events update entityStats, which the report prints under State Entities,
                // plus the entity map's holder.
                if (frompool) {
                    entityStats.poolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).poolAllocCount.incrementAndGet();
                    }
                } else {
                    entityStats.createAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).createAllocCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                // Embedded-entity events update the embedded aggregate plus the embedded map's
                // holder.
                if (frompool) {
                    embeddedEntityStats.poolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).poolAllocCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.createAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).createAllocCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                // Message events update the message aggregate plus the message map's holder.
                if (frompool) {
                    messageStats.poolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).poolAllocCount.incrementAndGet();
                    }
                } else {
                    messageStats.createAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).createAllocCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity disposal stats
     * 
     * @param entityType
     * @param entityClass
     * @param topool
     */
    public final void onEntityDisposed(Class<?> entityClass, EntityType entityType, boolean topool) {
        // Same guard order as onEntityAllocated: recording switch first, then the null-type check.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                // topool true moves one object from live to pooled through poolDisposeCount; false
                // drops it from live through gcDisposeCount.
                if (topool) {
                    collectionStats.poolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).poolDisposeCount.incrementAndGet();
                    }
                } else {
                    collectionStats.gcDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).gcDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                if (topool) {
                    entityStats.poolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).poolDisposeCount.incrementAndGet();
                    }
                } else {
                    entityStats.gcDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).gcDisposeCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                if (topool) {
                    embeddedEntityStats.poolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).poolDisposeCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.gcDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).gcDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                if (topool) {
                    messageStats.poolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).poolDisposeCount.incrementAndGet();
                    }
                } else {
                    messageStats.gcDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).gcDisposeCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity leak stats
     * 
     * @param entityType
     * @param entityClass
     */
    public final void onEntityLeaked(Class<?> entityClass, EntityType entityType) {
        // Same guard order; leak events never reach a frompool or topool choice.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                // Leaks lower only the pooled figure: 3 returned − 1 reused − 1 leaked leaves 1
                // pooled.
                collectionStats.poolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getCollectionTypeStats(entityClass).poolLeakCount.incrementAndGet();
                }
                break;
            case Entity:
                entityStats.poolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEntityTypeStats(entityClass).poolLeakCount.incrementAndGet();
                }
                break;
            case EmbeddedEntity:
                embeddedEntityStats.poolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEmbeddedEntityTypeStats(entityClass).poolLeakCount.incrementAndGet();
                }
                break;
            case Message:
                messageStats.poolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getMessageTypeStats(entityClass).poolLeakCount.incrementAndGet();
                }
                break;
        }
    }

    /**
     * Called to update the entity pojo allocation stats
     * 
     * @param entityType
     * @param entityClass
     * @param frompool
     */
    public final void onEntityPojoAllocated(Class<?> entityClass, EntityType entityType, boolean frompool) {
        // Pojo allocation follows the object-level create/pool split but writes separate fields,
        // so it shows only in the Po section.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                if (frompool) {
                    collectionStats.pojoPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).pojoPoolAllocCount.incrementAndGet();
                    }
                } else {
                    collectionStats.pojoCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).pojoCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                if (frompool) {
                    entityStats.pojoPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).pojoPoolAllocCount.incrementAndGet();
                    }
                } else {
                    entityStats.pojoCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).pojoCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                if (frompool) {
                    embeddedEntityStats.pojoPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).pojoPoolAllocCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.pojoCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).pojoCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                if (frompool) {
                    messageStats.pojoPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).pojoPoolAllocCount.incrementAndGet();
                    }
                } else {
                    messageStats.pojoCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).pojoCreateAllocCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity pojo disposal stats
     * 
     * @param entityType
     * @param entityClass
     * @param topool
     */
    public final void onEntityPojoDisposed(Class<?> entityClass, EntityType entityType, boolean topool) {
        // Pojo disposal: topool true raises pooled and lowers live, false lowers live only, within
        // the Po figures.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                if (topool) {
                    collectionStats.pojoPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).pojoPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    collectionStats.pojoGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).pojoGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                if (topool) {
                    entityStats.pojoPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).pojoPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    entityStats.pojoGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).pojoGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                if (topool) {
                    embeddedEntityStats.pojoPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).pojoPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.pojoGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).pojoGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                if (topool) {
                    messageStats.pojoPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).pojoPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    messageStats.pojoGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).pojoGCDisposeCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity pojo leak stats
     * 
     * @param entityType
     * @param entityClass
     */
    public final void onEntityPojoLeaked(Class<?> entityClass, EntityType entityType) {
        // Pojo leaks lower only the Po pooled figure.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                collectionStats.pojoPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getCollectionTypeStats(entityClass).pojoPoolLeakCount.incrementAndGet();
                }
                break;
            case Entity:
                entityStats.pojoPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEntityTypeStats(entityClass).pojoPoolLeakCount.incrementAndGet();
                }
                break;
            case EmbeddedEntity:
                embeddedEntityStats.pojoPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEmbeddedEntityTypeStats(entityClass).pojoPoolLeakCount.incrementAndGet();
                }
                break;
            case Message:
                messageStats.pojoPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getMessageTypeStats(entityClass).pojoPoolLeakCount.incrementAndGet();
                }
                break;
        }
    }

    /**
     * Called to update the entity serializer allocation stats
     * 
     * @param entityType
     * @param entityClass
     * @param frompool
     */
    public final void onEntitySerializerAllocated(Class<?> entityClass, EntityType entityType, boolean frompool) {
        // Serializer allocation, same split as objects, shown in the Se section.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                if (frompool) {
                    collectionStats.serializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).serializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    collectionStats.serializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).serializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                if (frompool) {
                    entityStats.serializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).serializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    entityStats.serializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).serializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                if (frompool) {
                    embeddedEntityStats.serializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).serializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.serializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).serializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                if (frompool) {
                    messageStats.serializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).serializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    messageStats.serializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).serializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity serializer disposal stats
     * 
     * @param entityType
     * @param entityClass
     * @param topool
     */
    public final void onEntitySerializerDisposed(Class<?> entityClass, EntityType entityType, boolean topool) {
        // Serializer disposal, same pool-versus-other choice, shown in the Se section.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                if (topool) {
                    collectionStats.serializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).serializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    collectionStats.serializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).serializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                if (topool) {
                    entityStats.serializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).serializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    entityStats.serializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).serializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                if (topool) {
                    embeddedEntityStats.serializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).serializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.serializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).serializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                if (topool) {
                    messageStats.serializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).serializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    messageStats.serializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).serializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity serializer leak stats
     * 
     * @param entityType
     * @param entityClass
     */
    public final void onEntitySerializerLeaked(Class<?> entityClass, EntityType entityType) {
        // Serializer leaks lower only the Se pooled figure.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                collectionStats.serializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getCollectionTypeStats(entityClass).serializerPoolLeakCount.incrementAndGet();
                }
                break;
            case Entity:
                entityStats.serializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEntityTypeStats(entityClass).serializerPoolLeakCount.incrementAndGet();
                }
                break;
            case EmbeddedEntity:
                embeddedEntityStats.serializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEmbeddedEntityTypeStats(entityClass).serializerPoolLeakCount.incrementAndGet();
                }
                break;
            case Message:
                messageStats.serializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getMessageTypeStats(entityClass).serializerPoolLeakCount.incrementAndGet();
                }
                break;
        }
    }

    /**
     * Called to update the entity deserializer allocation stats
     * 
     * @param entityType
     * @param entityClass
     * @param frompool
     */
    public final void onEntityDeserializerAllocated(Class<?> entityClass, EntityType entityType, boolean frompool) {
        // Deserializer allocation, same split as objects, shown in the De section.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                if (frompool) {
                    collectionStats.deserializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).deserializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    collectionStats.deserializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).deserializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                if (frompool) {
                    entityStats.deserializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).deserializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    entityStats.deserializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).deserializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                if (frompool) {
                    embeddedEntityStats.deserializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).deserializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.deserializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).deserializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                if (frompool) {
                    messageStats.deserializerPoolAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).deserializerPoolAllocCount.incrementAndGet();
                    }
                } else {
                    messageStats.deserializerCreateAllocCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).deserializerCreateAllocCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity deserializer disposal stats
     * 
     * @param entityType
     * @param entityClass
     * @param topool
     */
    public final void onEntityDeserializerDisposed(Class<?> entityClass, EntityType entityType, boolean topool) {
        // Deserializer disposal, same pool-versus-other choice, shown in the De section.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                if (topool) {
                    collectionStats.deserializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).deserializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    collectionStats.deserializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getCollectionTypeStats(entityClass).deserializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Entity:
                if (topool) {
                    entityStats.deserializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).deserializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    entityStats.deserializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEntityTypeStats(entityClass).deserializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case EmbeddedEntity:
                if (topool) {
                    embeddedEntityStats.deserializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).deserializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    embeddedEntityStats.deserializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getEmbeddedEntityTypeStats(entityClass).deserializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
            case Message:
                if (topool) {
                    messageStats.deserializerPoolDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).deserializerPoolDisposeCount.incrementAndGet();
                    }
                } else {
                    messageStats.deserializerGCDisposeCount.incrementAndGet();
                    if (recordEntityTypeStats) {
                        getMessageTypeStats(entityClass).deserializerGCDisposeCount.incrementAndGet();
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity deserializer leak stats
     * 
     * @param entityType
     * @param entityClass
     */
    public final void onEntityDeserializerLeaked(Class<?> entityClass, EntityType entityType) {
        // Deserializer leaks lower only the De pooled figure.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                collectionStats.deserializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getCollectionTypeStats(entityClass).deserializerPoolLeakCount.incrementAndGet();
                }
                break;
            case Entity:
                entityStats.deserializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEntityTypeStats(entityClass).deserializerPoolLeakCount.incrementAndGet();
                }
                break;
            case EmbeddedEntity:
                embeddedEntityStats.deserializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getEmbeddedEntityTypeStats(entityClass).deserializerPoolLeakCount.incrementAndGet();
                }
                break;
            case Message:
                messageStats.deserializerPoolLeakCount.incrementAndGet();
                if (recordEntityTypeStats) {
                    getMessageTypeStats(entityClass).deserializerPoolLeakCount.incrementAndGet();
                }
                break;
        }
    }

    /**
     * Called to update the entity metadata allocation stats
     * 
     * @param entityType
     * @param entityClass
     * @param bytes
     */
    public final void onEntityMetadataAllocated(Class<?> entityClass, EntityType entityType, int bytes) {
        // Each call adds one to the count and the size to the byte total. With no frompool
        // parameter, every allocation lands in the same pair.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                collectionStats.metadataAllocCount.incrementAndGet();
                collectionStats.metadataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    // The per-class holder is looked up once and both of its counters updated, so
                    // one call takes the map lock once.
                    final EntityTypeStats stats = getCollectionTypeStats(entityClass);
                    stats.metadataAllocCount.incrementAndGet();
                    stats.metadataAllocBytes.addAndGet(bytes);
                }
                break;
            case Entity:
                entityStats.metadataAllocCount.incrementAndGet();
                entityStats.metadataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    final EntityTypeStats stats = getEntityTypeStats(entityClass);
                    stats.metadataAllocCount.incrementAndGet();
                    stats.metadataAllocBytes.addAndGet(bytes);
                }
                break;
            case EmbeddedEntity:
                embeddedEntityStats.metadataAllocCount.incrementAndGet();
                embeddedEntityStats.metadataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    final EntityTypeStats stats = getEmbeddedEntityTypeStats(entityClass);
                    stats.metadataAllocCount.incrementAndGet();
                    stats.metadataAllocBytes.addAndGet(bytes);
                }
                break;
            case Message:
                messageStats.metadataAllocCount.incrementAndGet();
                messageStats.metadataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    final EntityTypeStats stats = getMessageTypeStats(entityClass);
                    stats.metadataAllocCount.incrementAndGet();
                    stats.metadataAllocBytes.addAndGet(bytes);
                }
                break;
        }
    }

    /**
     * Called to update the entity metadata disposal stats
     * 
     * @param entityType
     * @param entityClass
     * @param bytes
     * @param topool
     */
    public final void onEntityMetadataDisposed(Class<?> entityClass, EntityType entityType, int bytes, boolean topool) {
        // topool picks the pool-dispose or other-dispose pair, and both are subtracted from live
        // metadata. So the Me byte figure is allocations minus all disposals, whichever way each
        // went.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                // The same lookup is repeated in each branch rather than hoisted, so exactly one
                // per-class lookup happens per call.
                if (topool) {
                    collectionStats.metadataPoolDisposeCount.incrementAndGet();
                    collectionStats.metadataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getCollectionTypeStats(entityClass);
                        stats.metadataPoolDisposeCount.incrementAndGet();
                        stats.metadataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    collectionStats.metadataGCDisposeCount.incrementAndGet();
                    collectionStats.metadataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getCollectionTypeStats(entityClass);
                        stats.metadataGCDisposeCount.incrementAndGet();
                        stats.metadataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
            case Entity:
                if (topool) {
                    entityStats.metadataPoolDisposeCount.incrementAndGet();
                    entityStats.metadataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEntityTypeStats(entityClass);
                        stats.metadataPoolDisposeCount.incrementAndGet();
                        stats.metadataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    entityStats.metadataGCDisposeCount.incrementAndGet();
                    entityStats.metadataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEntityTypeStats(entityClass);
                        stats.metadataGCDisposeCount.incrementAndGet();
                        stats.metadataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
            case EmbeddedEntity:
                if (topool) {
                    embeddedEntityStats.metadataPoolDisposeCount.incrementAndGet();
                    embeddedEntityStats.metadataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEmbeddedEntityTypeStats(entityClass);
                        stats.metadataPoolDisposeCount.incrementAndGet();
                        stats.metadataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    embeddedEntityStats.metadataGCDisposeCount.incrementAndGet();
                    embeddedEntityStats.metadataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEmbeddedEntityTypeStats(entityClass);
                        stats.metadataGCDisposeCount.incrementAndGet();
                        stats.metadataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
            case Message:
                if (topool) {
                    messageStats.metadataPoolDisposeCount.incrementAndGet();
                    messageStats.metadataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getMessageTypeStats(entityClass);
                        stats.metadataPoolDisposeCount.incrementAndGet();
                        stats.metadataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    messageStats.metadataGCDisposeCount.incrementAndGet();
                    messageStats.metadataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getMessageTypeStats(entityClass);
                        stats.metadataGCDisposeCount.incrementAndGet();
                        stats.metadataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
        }
    }

    /**
     * Called to update the entity data allocation stats
     * 
     * @param entityType
     * @param entityClass
     * @param bytes
     */
    public final void onEntityDataAllocated(Class<?> entityClass, EntityType entityType, int bytes) {
        // Data allocation mirrors metadata allocation: one count and the byte size per call, into
        // the single alloc pair.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                collectionStats.dataAllocCount.incrementAndGet();
                collectionStats.dataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    final EntityTypeStats stats = getCollectionTypeStats(entityClass);
                    stats.dataAllocCount.incrementAndGet();
                    stats.dataAllocBytes.addAndGet(bytes);
                }
                break;
            case Entity:
                entityStats.dataAllocCount.incrementAndGet();
                entityStats.dataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    final EntityTypeStats stats = getEntityTypeStats(entityClass);
                    stats.dataAllocCount.incrementAndGet();
                    stats.dataAllocBytes.addAndGet(bytes);
                }
                break;
            case EmbeddedEntity:
                embeddedEntityStats.dataAllocCount.incrementAndGet();
                embeddedEntityStats.dataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    final EntityTypeStats stats = getEmbeddedEntityTypeStats(entityClass);
                    stats.dataAllocCount.incrementAndGet();
                    stats.dataAllocBytes.addAndGet(bytes);
                }
                break;
            case Message:
                messageStats.dataAllocCount.incrementAndGet();
                messageStats.dataAllocBytes.addAndGet(bytes);
                if (recordEntityTypeStats) {
                    final EntityTypeStats stats = getMessageTypeStats(entityClass);
                    stats.dataAllocCount.incrementAndGet();
                    stats.dataAllocBytes.addAndGet(bytes);
                }
                break;
        }
    }

    /**
     * Called to update the entity data disposal stats
     * 
     * @param entityClass
     * @param entityType
     * @param bytes
     * @param topool
     */
    public final void onEntityDataDisposed(Class<?> entityClass, EntityType entityType, int bytes, boolean topool) {
        // Data disposal mirrors metadata disposal; the Da byte figure subtracts both the pool and
        // the other-dispose totals.
        if (!recordStats) return;
        if (entityType == null) return;
        switch (entityType) {
            case Collection:
                if (topool) {
                    collectionStats.dataPoolDisposeCount.incrementAndGet();
                    collectionStats.dataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getCollectionTypeStats(entityClass);
                        stats.dataPoolDisposeCount.incrementAndGet();
                        stats.dataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    collectionStats.dataGCDisposeCount.incrementAndGet();
                    collectionStats.dataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getCollectionTypeStats(entityClass);
                        stats.dataGCDisposeCount.incrementAndGet();
                        stats.dataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
            case Entity:
                if (topool) {
                    entityStats.dataPoolDisposeCount.incrementAndGet();
                    entityStats.dataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEntityTypeStats(entityClass);
                        stats.dataPoolDisposeCount.incrementAndGet();
                        stats.dataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    entityStats.dataGCDisposeCount.incrementAndGet();
                    entityStats.dataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEntityTypeStats(entityClass);
                        stats.dataGCDisposeCount.incrementAndGet();
                        stats.dataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
            case EmbeddedEntity:
                if (topool) {
                    embeddedEntityStats.dataPoolDisposeCount.incrementAndGet();
                    embeddedEntityStats.dataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEmbeddedEntityTypeStats(entityClass);
                        stats.dataPoolDisposeCount.incrementAndGet();
                        stats.dataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    embeddedEntityStats.dataGCDisposeCount.incrementAndGet();
                    embeddedEntityStats.dataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getEmbeddedEntityTypeStats(entityClass);
                        stats.dataGCDisposeCount.incrementAndGet();
                        stats.dataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
            case Message:
                if (topool) {
                    messageStats.dataPoolDisposeCount.incrementAndGet();
                    messageStats.dataPoolDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getMessageTypeStats(entityClass);
                        stats.dataPoolDisposeCount.incrementAndGet();
                        stats.dataPoolDisposeBytes.addAndGet(bytes);
                    }
                } else {
                    messageStats.dataGCDisposeCount.incrementAndGet();
                    messageStats.dataGCDisposeBytes.addAndGet(bytes);
                    if (recordEntityTypeStats) {
                        final EntityTypeStats stats = getMessageTypeStats(entityClass);
                        stats.dataGCDisposeCount.incrementAndGet();
                        stats.dataGCDisposeBytes.addAndGet(bytes);
                    }
                }
                break;
        }
    }

    /** @return jvm heap memory usage */
    public final MemoryUsage getHeapMemoryUsage() {
        // A fresh MemoryUsage on each call; unlike the report, nothing here is snapshotted.
        return memoryBean.getHeapMemoryUsage();
    }

    /** @return offheap memory usage */
    public final long getOffHeapMemoryUsedLive() {
        // Reads the live counters, not the last report's snapshot: native live plus buffer live,
        // for example 900 + 9216 = 10116, the same sum the OffHeap line prints from its snapshot.
        return nativeMemoryStats.getBytesUsedLive() + ioBufferStats.getBufferBytesUsedLive();
    }

    /** @return pooled offheap memory usage */
    public final long getOffHeapMemoryUsedPooled() {
        // Only I/O buffers contribute to pooled off-heap usage; native memory has no pool
        // counters.
        return ioBufferStats.getBufferBytesUsedPooled();
    }

    /** @return native memory stats counters */
    public final NativeMemoryStats getNativeStatsCounters() {
        // Returns the holder itself, so values read through it keep changing as recorders run.
        return nativeMemoryStats;
    }

    /** @return native iobuffer stats counters */
    public final IOBufferStats getIOBufferStatsCounters() {
        // Returns the holder itself; its getters read live counters.
        return ioBufferStats;
    }

    /** @return embedded entity stats counters */
    public final EntityTypeStats getEmbeddedEntityStatsCounters() {
        // Aggregate across all embedded-entity classes, updated whether or not per-class stats are
        // enabled.
        return embeddedEntityStats;
    }

    /**
     * @return by type embedded entity stats counters.
     *         This will only contain entries when recording entity type stats is enabled (nv.stats.memory.type.enable
     *         property).
     */
    public final Map<Class<?>, EntityTypeStats> getEmbeddedEntityTypeStatsCounters() {
        // Returns the same map that recorders insert into under its monitor; the stamp, shift and
        // report code in this class only walks it while holding that monitor.
        return embeddedEntityTypeStats;
    }

    /** @return entity stats counters */
    public final EntityTypeStats getEntityStatsCounters() {
        // Aggregate across all state-entity classes, printed as State Entities.
        return entityStats;
    }

    /**
     * Gets by type entity stats counters, This will only contain entries when recording entity type stats is enabled (nv.stats.memory.type.enable
     * property).
     */
    public final Map<Class<?>, EntityTypeStats> getEntityTypeStatsCounters() {
        // Returns the state-entity map itself, with the same locking rule as the other per-class
        // maps.
        return entityTypeStats;
    }

    /** @return message stats counters */
    public final EntityTypeStats getMessageStatsCounters() {
        return messageStats;
    }

    /**
     * @return by type message stats counters.
     *         This will only contain entries when recording entity type stats is enabled (nv.stats.memory.type.enable
     *         property).
     */
    public final Map<Class<?>, EntityTypeStats> getMessageTypeStatsCounters() {
        // Returns the message map itself, with the same locking rule.
        return messageTypeStats;
    }

    /** @return collection stats counters */
    public final EntityTypeStats getCollectionStatsCounters() {
        return collectionStats;
    }

    /**
     * @return by type collection stats counters.
     *         This will only contain entries when recording entity type stats is enabled (nv.stats.memory.type.enable
     *         property).
     */
    public final Map<Class<?>, EntityTypeStats> getCollectionTypeStatsCounters() {
        // Returns the collection map itself, with the same locking rule.
        return collectionTypeStats;
    }
}
