package com.prilavia.util;

/**
 * Simple Read Write Lock implementation that supports one active writer and reentrant readers
 *
 */
public class UtlReentrantReadWriteLock {
    private static final class ReadLockEntry implements UtlPool.Item<ReadLockEntry> {
        private UtlPool<ReadLockEntry> pool;
        int count = 0;

        @Override
        public ReadLockEntry init() {
            this.count = 0;
            return this;
        }

        @Override
        public ReadLockEntry setPool(final UtlPool<ReadLockEntry> pool) {
            this.pool = pool;
            return this;
        }

        @Override
        public UtlPool<ReadLockEntry> getPool() {
            return pool;
        }
    }

    private static final class ReadLockEntryFactory implements UtlPool.Factory<ReadLockEntry> {
        @Override
        public ReadLockEntry createItem(final Object context) {
            return new ReadLockEntry();
        }

        @Override
        public ReadLockEntry[] createItemArray(final int size) {
            return new ReadLockEntry[size];
        }
    }

    private final Object mutex = new Object();
    /**
     * Keyed by thread id; each entry holds that thread's reentrant read count.
     */
    private final UtlLinkedLongMap<ReadLockEntry> readLockHolders = new UtlLinkedLongMap<ReadLockEntry>(4);
    private final UtlPool<ReadLockEntry> readLockPool;
    private int writeLockCount;
    private int waitingWriters;
    private Thread writeLockOwner;

    /**
     * Create lock instance
     */
    private UtlReentrantReadWriteLock(final String intrinsicName) {
        // The pool is unthreaded, which is acceptable because it is touched only while holding the
        // mutex.
        readLockPool = UtlPool.create("readlockentry", intrinsicName, new ReadLockEntryFactory(), UtlPool.Params.create().setThreaded(false));
    }

    /**
     * Create a reentrant read write lock implementation
     *
     * @param intrinsicName
     *            The name used for the lock's internal entry pool
     *
     * @return the lock
     */
    public static UtlReentrantReadWriteLock create(final String intrinsicName) {
        return new UtlReentrantReadWriteLock(intrinsicName);
    }

    /**
     * Acquire a read lock, may be invoked reentrantly, can be interrupted
     * 
     * @throws InterruptedException
     */
    public final void getReadLock() throws InterruptedException {
        final Thread current = Thread.currentThread();
        synchronized (mutex) {
            ReadLockEntry entry;
            // A thread that already holds a read lock re-enters even if writers are waiting;
            // blocking here would deadlock that thread against itself.
            if ((entry = readLockHolders.get(current.getId())) != null) {
                entry.count++;
                return;
            }

            // break out when allowed
            while (writeLockOwner != current && (writeLockCount > 0 || waitingWriters != 0)) {
                mutex.wait();
            }

            // create read lock entry
            entry = readLockPool.get(null);
            entry.count = 1;
            // Thread ids can be reused once a thread dies; a thread that dies holding a read lock
            // leaves its entry behind.
            readLockHolders.put(current.getId(), entry);
        }
    }

    /**
     * Acquire a read lock, can ignore interrupts
     */
    public final void getReadLockUninterrupted() {
        while (true) {
            try {
                getReadLock();
                return;
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * Acquire a write lock, may be reentrant can be interrupted
     * 
     * @throws InterruptedException
     */
    public final void getWriteLock() throws InterruptedException {
        final Thread current = Thread.currentThread();
        synchronized (mutex) {
            // already acquired write lock, can reenter
            if (writeLockOwner != null && writeLockOwner == current) {
                writeLockCount++;
                return;
            }

            // Counted before waiting so new readers stop entering while this writer waits.
            waitingWriters++;
            // while another writer holds the lock or other threads hold read locks
            while (writeLockCount != 0 || readLockHolders.size() > 1 || (readLockHolders.size() == 1 && (!readLockHolders.containsKey(current.getId())))) {
                try {
                    mutex.wait();
                } catch (InterruptedException ie) {
                    // wake everyone so they check to see if they should try
                    // again
                    mutex.notifyAll();
                    waitingWriters--;
                    throw ie;
                }
            }

            writeLockOwner = Thread.currentThread();
            waitingWriters--;
            writeLockCount++;
        }
    }

    /**
     * Acquire a write lock, can ignore interrupts
     */
    public final void getWriteLockUninterrupted() {
        while (true) {
            try {
                getWriteLock();
                return;
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * Release a write lock
     */
    public final void releaseWriteLock() {
        synchronized (mutex) {
            // Ownership is not checked; any thread may release while the count is positive.
            if (writeLockCount <= 0) {
                throw new IllegalStateException("write lock not owned");
            }

            writeLockCount--;
            if (writeLockCount == 0) {
                writeLockOwner = null;
                // Readers and writers share one monitor, so all of them are woken and each
                // re-checks its own condition.
                mutex.notifyAll();
            }
        }
    }

    /**
     * Release a read lock
     */
    public final void releaseReadLock() {
        final Thread current = Thread.currentThread();
        synchronized (mutex) {
            final ReadLockEntry entry = readLockHolders.get(current.getId());
            try {
                if (--entry.count == 0) {
                    readLockHolders.remove(current.getId());
                    readLockPool.put(entry);
                    mutex.notifyAll();
                }
            } catch (final NullPointerException npe) {
                throw new IllegalStateException("read lock not owned");
            }
        }
    }
}
