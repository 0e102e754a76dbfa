package com.prilavia.util;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.config.Config;

import java.util.concurrent.ThreadFactory;

/**
 * Provides configurable pool finalizer behavior.
 */
final class UtlPoolWasher {
    /**
     * Carrier class that places pool items on the disruptor ring
     */
    @SuppressWarnings("unused")
    private final class WasherEvent {
        UtlPool.Item<?> item;
    }

    /**
     * Factory for pre-creating WasherEvents
     */
    private final class WasherEventFactory implements EventFactory<WasherEvent> {
        @Override
        public final WasherEvent newInstance() {
            return new WasherEvent();
        }
    }

    /**
     * Event processor that processes inflight carrier event objects and performs the init and return of the held UtlPool.Item
     */
    private final class WasherEventProcessor implements EventHandler<WasherEvent> {
        @Override
        public final void onEvent(final WasherEvent event, final long sequence, final boolean endOfBatch) throws Exception {
            washAndPut(event.item, true);
        }
    }

    /**
     * Special thread to affinize the pool wash thread to a configured CPU
     */
    private final class WasherThread extends Thread {
        private final Runnable r;

        WasherThread(final String name, final Runnable r) {
            setDaemon(true);
            setName(name);
            this.r = r;
        }

        @Override
        public final void run() {
            // Affinity is applied from inside the thread's own run(), because the mask must be set
            // by the thread it applies to.
            UtlThread.setCPUAffinityMask(washerCpuAffinityMask);
            r.run();
        }
    }

    private final class WasherThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(final Runnable r) {
            // Remembers the consumer thread so wash() can detect calls from it and wash inline
            // instead of publishing to its own ring.
            return (UtlPoolWasher.this.washer = new WasherThread("X-Pool-Washer", r));
        }
    }

    /**
     * The older "nv.poolwasher.detachedwash" key is used only when "nv.pool.detachedwash" is not
     * set.
     */
    private static final boolean detachedWash = Config.getValue("nv.pool.detachedwash", Config.getValue("nv.poolwasher.detachedwash", false));
    private final Disruptor<WasherEvent> disruptor;
    private final RingBuffer<WasherEvent> ringBuffer;
    private final long washerCpuAffinityMask;
    private Thread washer;

    private final static UtlPoolWasher instance = new UtlPoolWasher();

    private UtlPoolWasher() {
        if (detachedWash) {
            washerCpuAffinityMask = UtlThread.parseAffinityMask(Config.getValue("nv.pool.detachedwash.cpuaffinitymask", UtlThread.getDefaultCPUAffinityMask()));
            // Multi-producer ring because any thread may return items; one consumer does all
            // detached washing.
            this.disruptor = UtlDisruptor.createSingleConsumerDisruptor(new WasherEventFactory(), Config.getValue("nv.pool.detachedwash.queueDepth", UtlConstants.POOL_DETACHEDWASH_QUEUEDEPTH_DEFAULT),
                    new WasherThreadFactory(), ProducerType.MULTI, UtlDisruptor.getWaitStrategy(Config.getValue("nv.pool.detachedwash.waitstrategy", "Blocking"), true),
                    new WasherEventProcessor());
            this.ringBuffer = this.disruptor.getRingBuffer();
            this.disruptor.start();
        } else {
            this.disruptor = null;
            this.ringBuffer = null;
            this.washerCpuAffinityMask = 0;
        }
    }

    final static UtlPoolWasher getInstance() {
        return instance;
    }

    final static boolean isDetached() {
        return detachedWash;
    }

    /**
     * Initialize and return the item back to the pool from which it came
     *
     * @param item
     *            The item to wash
     */
    private final void washAndPut(final UtlPool.Item<?> item, final boolean fromDetached) {
        item.init();
        item.getPool().postWash(item, fromDetached);
    }

    /**
     * Place the item on the disruptor wash ring or perform according to the configured behavior.
     *
     * @param item
     *            The item to wash
     */
    final void wash(final UtlPool.Item<?> item, final boolean forceAttached) {
        // Washing inline from the washer thread avoids it blocking on a full ring that only it can
        // drain.
        if (!detachedWash || forceAttached || Thread.currentThread() == washer) {
            washAndPut(item, false);
        } else {
            // get next sequence on ring (blocks while the ring is full)
            final long sequence = ringBuffer.next();
            // get the carrier event and assign
            final WasherEvent carrierEvent = ringBuffer.get(sequence);
            // The slot keeps its item reference after processing until that slot is reused.
            carrierEvent.item = item;
            // and publish
            ringBuffer.publish(sequence);
        }
    }
}
