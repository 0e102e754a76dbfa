/*
 * Exercises the Stats base class through a small subclass. It covers registration in StatsRegistry
 * under a generated name, periodic output on a logger thread, threshold alerts on a metric, and
 * closing. It also checks how environment changes reach Env callbacks and the latency flags.
 * QueueStats opens the protected hooks the tests need and stamps the time of each output so the
 * interval can be measured, while Named is a bare IStats used to test the registry alone.
 * System.out and system properties are JVM-wide, so the tests swap them and restore them in
 * finally blocks.
 */
package com.prilavia.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.prilavia.config.Config;
import com.prilavia.env.Env;

public class StatsTest {

    /**
     * Stats subclass with one long metric; each get appends the metric and queues a nanoTime
     * stamp, which lets the test measure the spacing of periodic outputs.
     */
    static final class QueueStats extends Stats {
        final LongMetric depth = new LongMetric("depth");
        final BlockingQueue<Long> outputTimes = new LinkedBlockingQueue<Long>();

        QueueStats(String name, int interval) {
            // Type "Queue" plus the name form the registry key checked in the first test; that
            // test passes an interval of 1 and expects outputs about a second apart.
            super("Queue", name, null, interval);
        }

        @Override
        protected void init() {
        }

        @Override
        public void get(StringBuilder sb) {
            sb.append("depth=").append(depth.getValue());
            // Stamped after appending, so a poll in the test returns only once an output has been
            // built.
            outputTimes.add(System.nanoTime());
        }

        void listen(IAlertListener listener) {
            addAlertListener(listener);
        }

        void start() {
            startPeriodicOutputIfConfigured();
        }
    }

    /** A registry entry of a given type and name. */
    static final class Named implements IStats {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        public String getType() { return "Reg"; }
        public String getName() { return name; }
        public String getLogger() { return null; }
        public void startPeriodicOutput(int period) { }
        public void get(StringBuilder builder) { }
        public void stopPeriodicOutput() { }
        public void close() { }
    }

    /**
     * Scans every thread the JVM reports by name; used to confirm that close ends the logger
     * thread.
     */
    private static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void statsObjectRegistersLogsPeriodicallyAlertsAndCloses() throws Exception {
        final BlockingQueue<IStatsAlert> alerts = new LinkedBlockingQueue<IStatsAlert>();
        final QueueStats stats = new QueueStats("orders", 1);
        // Alerts are queued so they can be inspected after output has stopped.
        stats.listen(alerts::add);
        // Threshold 10 with true means an alert once the value rises above 10; the next test shows
        // false turns it into a lower bound.
        stats.depth.setAlertThreshold(10L, true);
        stats.depth.setValue(20L);
        final String fqn = StatsRegistry.getFullyQualifiedName(stats);
        // The registry key is the type, then the name with a numeric suffix, then ".stats".
        assertTrue(fqn, fqn.matches("Queue\\.orders-\\d+\\.stats"));
        assertSame(stats, StatsRegistry.getInstance().get(fqn));

        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The output is captured to check its text; autoflush keeps it from staying buffered in
        // the PrintStream.
        System.setOut(new PrintStream(captured, true));
        try {
            stats.start();
            final Long first = stats.outputTimes.poll(5, TimeUnit.SECONDS);
            final Long second = stats.outputTimes.poll(5, TimeUnit.SECONDS);
            assertTrue("two outputs", first != null && second != null);
            // Two consecutive outputs more than 900 ms apart confirm the one-second interval, with
            // slack for scheduling.
            assertTrue("1 second apart", second - first > TimeUnit.MILLISECONDS.toNanos(900));
        }
        finally {
            // close runs before System.out is restored, so anything written while closing still
            // lands in the capture.
            stats.close();
            System.setOut(out);
        }
        assertTrue(captured.toString(), captured.toString().contains("depth=20"));

        // the alert went out before the first output
        final IStatsAlert alert = alerts.poll();
        assertEquals(IStatsAlert.Type.AboveThreshold, alert.getType());
        assertSame(stats, alert.getSource());
        assertEquals("depth", alert.getMetricName());
        assertEquals(20L, alert.getMetricValue());
        assertEquals(10L, alert.getMetricAlertThreshold());

        // After close, the object is gone from the registry, and its logger thread, named after
        // the registry key, is no longer alive.
        assertNull(StatsRegistry.getInstance().get(fqn));
        assertFalse(threadAlive("X-StatsLogger[" + fqn + "]"));
    }

    @Test
    public void alertRaisedWhileBeyondThresholdAndClearedOnce() {
        final QueueStats stats = new QueueStats(null, 0);
        final List<IStatsAlert.Type> heard = new ArrayList<IStatsAlert.Type>();
        stats.listen(alert -> heard.add(alert.getType()));
        stats.depth.setValue(100L);
        // no threshold yet
        stats.depth.fireAlerts();
        stats.depth.setAlertThreshold(10L, true);
        stats.depth.setValue(10L);
        // A value of 10 equals the threshold and is not above it, so still nothing is heard.
        stats.depth.fireAlerts();
        assertEquals("[]", heard.toString());

        stats.depth.setValue(11L);
        // At 11, each fireAlerts call raises AboveThreshold again while the value stays beyond the
        // threshold, but after dropping to 3 the two calls give only one Abated.
        stats.depth.fireAlerts();
        stats.depth.fireAlerts();
        stats.depth.setValue(3L);
        stats.depth.fireAlerts();
        stats.depth.fireAlerts();
        assertEquals("[AboveThreshold, AboveThreshold, Abated]", heard.toString());

        heard.clear();
        // With false, 5 is a lower bound: the current 3 is below it, and a value of exactly 5
        // counts as back in range, giving Abated.
        stats.depth.setAlertThreshold(5L, false);
        stats.depth.fireAlerts();
        stats.depth.setValue(5L);
        stats.depth.fireAlerts();
        assertEquals("[BelowThreshold, Abated]", heard.toString());
        stats.close();
    }

    @Test
    public void registryGetValuesRemoveAndDuplicateRefused() throws Exception {
        // The registry is a process-wide singleton, so this test removes what it adds.
        final StatsRegistry registry = StatsRegistry.getInstance();
        final IStats a = new Named("a");
        final IStats b = new Named("b");
        registry.put(a);
        registry.put(b);
        // Entries are keyed as type, name and ".stats"; the bare "Reg.a" finds nothing.
        assertSame(a, registry.get("Reg.a.stats"));
        assertNull(registry.get("Reg.a"));
        assertTrue(registry.getValues().contains(a, true) && registry.getValues().contains(b, true));
        try {
            // A second entry under the same key is refused with EStatsAlreadyPresentException and
            // leaves the first in place.
            registry.put(new Named("a"));
            fail();
        }
        catch (EStatsAlreadyPresentException e) {
        }
        assertSame(a, registry.get("Reg.a.stats"));

        // remove works by object or by key and returns the entry removed.
        assertSame(a, registry.remove(a));
        assertSame(b, registry.remove("Reg.b.stats"));
        assertNull(registry.get("Reg.a.stats"));
        assertFalse(registry.getValues().contains(b, true));
    }

    @Test
    public void envCallbacksHearConfigChangesAsText() {
        final String leg = IStats.Latencies.PROP_LATENCY_LEG_STATS;
        assertFalse(Stats.LatencyManager.recordLegLatencies);
        final List<String> heard = new ArrayList<String>();
        // getValue returns the default false now and registers a callback that later resets feed
        // with the name, the old value and the new value as text.
        assertFalse(Env.getValue("test.stats.flag", false, (name, oldValue, newValue) -> heard.add(name + ":" + oldValue + "->" + (String) newValue)));
        System.setProperty("test.stats.flag", "true");
        System.setProperty(leg, "true");
        try {
            // resetEnvironment re-reads system properties and calls back only for changed values;
            // a null old value means the property was unset before.
            Config.resetEnvironment();
            assertEquals("[test.stats.flag:null->true]", heard.toString());
            assertTrue(Stats.LatencyManager.recordLegLatencies);
            // Setting the leg-latency property also turns on leg waypoints.
            assertTrue(Stats.LatencyManager.recordLegWaypoints);
            // nothing changed: nothing heard
            Config.resetEnvironment();
            assertEquals(1, heard.size());
        }
        finally {
            System.clearProperty("test.stats.flag");
            System.clearProperty(leg);
            Config.resetEnvironment();
        }
        // Clearing the property in the finally block is heard as the second callback, a change
        // from "true" to null.
        assertEquals("test.stats.flag:true->null", heard.get(1));
        assertFalse(Stats.LatencyManager.recordLegLatencies);
    }
}
