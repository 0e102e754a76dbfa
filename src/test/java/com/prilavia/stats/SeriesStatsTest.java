/*
 * Checks the two ring-buffered series kinds the factory makes, a plain series and a latency
 * series, against the same expectations. The expectations cover sample counts, min, max, mean,
 * median, percentiles, replay through a collector and a text summary. Each test adds values, calls
 * compute, and only then reads statistics back. The replay helper turns what the series hands its
 * collector into "sequence=value" strings, so order and the starting sequence number can be
 * compared as one string.
 */
package com.prilavia.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cern.colt.list.DoubleArrayList;

public class SeriesStatsTest {

    /**
     * Both series kinds with capacity four, so the same assertions run against each and ten
     * additions overrun the ring by six.
     */
    private static IStats.Series[] ringsOf4() {
        return new IStats.Series[] { StatsFactory.createSeriesStat("series", 4), StatsFactory.createLatencyStat("latency", 4) };
    }

    /**
     * Gathers the samples whose sequence number is at least minSeqNo; the value is cast to long so
     * 10.0 prints as "10".
     */
    private static List<String> replay(IStats.Series series, long minSeqNo) {
        final List<String> seen = new ArrayList<String>();
        series.get(new IStats.Series.Collector() {
            @Override
            public void add(long sampleNumber, double value) {
                seen.add(sampleNumber + "=" + (long) value);
            }
        }, new DoubleArrayList(), minSeqNo);
        return seen;
    }

    @Test
    public void seriesAndLatenciesBeforeAndAfterTheRingWraps() {
        for (IStats.Series series : ringsOf4()) {
            for (int i = 1; i <= 3; i++) {
                series.add(i * 10);
            }
            // Statistics are read only after compute; with 10, 20 and 30 the mean is 60/3 = 20.
            series.compute();
            assertEquals(series.getName(), 3, series.sample());
            assertEquals(10, series.min(), 0);
            assertEquals(30, series.max(), 0);
            assertEquals(20, series.mean(), 0);
            assertEquals("[1=10, 2=20, 3=30]", replay(series, 0).toString());

            // ten samples in a ring of four: the statistics cover the newest four, 70..100
            for (int i = 4; i <= 10; i++) {
                series.add(i * 10);
            }
            series.compute();
            // sequenceNumber counts every addition (10), while sample counts only the four kept in
            // the ring.
            assertEquals(series.getName(), 10, series.sequenceNumber());
            assertEquals(series.getName(), 4, series.sample());
            assertEquals(70, series.min(), 0);
            assertEquals(100, series.max(), 0);
            // The four kept values 70, 80, 90 and 100 sum to 340, so the mean is 340/4 = 85; the
            // median is the midpoint of 80 and 90, also 85.
            assertEquals(85, series.mean(), 0);
            assertEquals(85, series.median(), 0);
            assertEquals("[7=70, 8=80, 9=90, 10=100]", replay(series, 0).toString());
            // A minimum sequence number of 9 skips the older kept samples 7 and 8.
            assertEquals("[9=90, 10=100]", replay(series, 9).toString());
            // Asking from 11, past the newest sequence number 10, returns -1; no sample qualifies,
            // so the collector is null.
            assertEquals(-1, series.get(null, new DoubleArrayList(), 11));

            final StringBuilder sb = new StringBuilder();
            series.get(sb, NumberFormat.getIntegerInstance());
            // The summary starts with three dots and the series name in brackets, then the sample
            // count and the statistics written with the integer NumberFormat.
            assertTrue(sb.toString(), sb.toString().startsWith("...[" + series.getName() + "] [sample=4, min=70 max=100 mean=85 median=85"));
        }
    }

    @Test
    public void percentilesOfKnownData() {
        for (IStats.Series series : new IStats.Series[] { StatsFactory.createSeriesStat("s", 10000), StatsFactory.createLatencyStat("l", 10000) }) {
            // added in descending order, so the statistics rest on the sort
            for (int i = 10000; i >= 1; i--) {
                series.add(i);
            }
            series.compute();
            assertEquals(10000, series.sample());
            assertEquals(1, series.min(), 0);
            assertEquals(10000, series.max(), 0);
            // 5000.5, truncated
            assertEquals(5000, series.mean(), 0);
            assertEquals(5000, series.median(), 0);
            // With the values 1..10000, each percentile is expected at exactly that share of
            // 10000: 75% gives 7500, 99.9% gives 9990 and 99.99% gives 9999.
            assertEquals(7500, series.pct75(), 0);
            assertEquals(9000, series.pct90(), 0);
            assertEquals(9900, series.pct99(), 0);
            assertEquals(9990, series.pct999(), 0);
            assertEquals(9999, series.pct9999(), 0);
        }
        // the latency manager can scale its results
        final Stats.LatencyManager latencies = (Stats.LatencyManager) StatsFactory.createLatencyStat("scaled", 10);
        latencies.add(2500);
        latencies.add(3500);
        latencies.compute(0.001);
        // Scaled by 0.001, the values 2500 and 3500 become 2.5 and 3.5, so the mean is 3 and the
        // minimum of 2.5 is read back as 2.
        assertEquals(3, latencies.mean(), 0);
        assertEquals(2, latencies.min(), 0);
    }
}
