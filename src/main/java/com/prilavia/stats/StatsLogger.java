package com.prilavia.stats;

import com.prilavia.trace.Tracer;

/**
 * {@link StatsLogger} writes a statistics report through a {@link Tracer} at a fixed interval, on a
 * daemon thread of its own.
 */
public final class StatsLogger {
    /**
     * The source of the reports.
     */
    public interface Callback {
        /**
         * Called once, on the output thread, before the first report.
         */
        void init();

        void before();

        void get(StringBuilder sb);

        void after();
    }

    /**
     * Inner, not static, class: it reads the enclosing logger's name, interval, callback and
     * tracer.
     */
    private final class OutputThread extends Thread {
        OutputThread() {
            setName("X-StatsLogger[" + name + "]");
            // Daemon, so a running logger never keeps the JVM alive.
            setDaemon(true);
        }

        @Override
        public final void run() {
            callback.init();
            // interval is reread on each pass. A new value set by startPeriodicOutput applies from
            // the next sleep.
            while (interval > 0) {
                try {
                    // interval is in seconds.
                    Thread.sleep(interval * 1000L);
                    callback.before();
                    final StringBuilder sb = new StringBuilder();
                    callback.get(sb);
                    tracer.log(sb.toString(), Tracer.Level.INFO);
                    callback.after();
                }
                catch (InterruptedException e) {
                    // An interrupt ends the loop without writing the report it was waiting for.
                    interval = 0;
                }
            }
        }
    }

    private final String name;
    private final Tracer tracer;
    private final Callback callback;
    /**
     * Volatile: the output thread reads it without taking the lock.
     */
    private volatile int interval;
    private OutputThread thread;

    public StatsLogger(final String name, final String logger, final Callback callback) {
        this.name = name;
        // With no logger name given, the tracer is named after the stats name.
        this.tracer = Tracer.get(logger != null ? logger : name);
        this.callback = callback;
    }

    public final Tracer tracer() {
        return tracer;
    }

    /**
     * Starts the periodic output, or changes its interval when it runs.
     * 
     * @param interval
     *            seconds between reports; 0 or less means no output
     */
    public final synchronized void startPeriodicOutput(final int interval) {
        this.interval = interval;
        // A live thread is kept and just picks up the new interval. A value of 0 or less stops it
        // after its current sleep.
        if (interval > 0 && (thread == null || !thread.isAlive())) {
            thread = new OutputThread();
            thread.start();
        }
    }

    /**
     * Stops the periodic output and waits for its thread to end; does nothing when it doesn't run.
     */
    public final void stopPeriodicOutput() {
        final OutputThread current;
        // The thread is taken and cleared under the lock, so a start that follows creates a new
        // thread.
        synchronized (this) {
            interval = 0;
            current = thread;
            thread = null;
        }
        // Called from the output thread itself, e.g. in a callback, join would never return.
        // interval 0 ends its loop instead.
        if (current == null || current == Thread.currentThread()) {
            return;
        }
        current.interrupt();
        boolean interrupted = false;
        // Waits until the thread has really ended, even when this thread is interrupted meanwhile.
        while (current.isAlive()) {
            try {
                current.join();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restores the interrupt that was swallowed while joining.
            Thread.currentThread().interrupt();
        }
    }
}
