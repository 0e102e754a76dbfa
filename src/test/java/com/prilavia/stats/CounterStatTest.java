/*
 * Checks a counter's count, its rates over the whole run and over the last interval, and its
 * reset, by parsing the text that get writes. compute closes an interval, so the second figure is
 * what was added since the previous compute.
 */
package com.prilavia.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.NumberFormat;

import org.junit.Test;

public class CounterStatTest {

    /**
     * Grouping is off so each figure parses as a long.
     */
    private static String output(IStats.Counter counter) {
        final NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        final StringBuilder sb = new StringBuilder();
        counter.get(sb, format);
        return sb.toString();
    }

    @Test
    public void countsWithTotalAndIntervalRates() throws InterruptedException {
        final IStats.Counter counter = StatsFactory.createCounterStat("orders");
        // Taken before the first increment, so elapsed is at least the span the counter measures
        // and 200 * 1000 / elapsed bounds the rate from below.
        final long start = System.currentTimeMillis();
        counter.increment();
        counter.increment(99);
        assertEquals(100, counter.getCount());
        counter.compute();

        Thread.sleep(200);
        counter.increment(100);
        counter.compute();
        final long elapsed = System.currentTimeMillis() - start;

        // value, value added in the interval, rate since the first increment, rate in the interval
        final String[] out = output(counter).replaceAll("[()]", "").trim().split(" ");
        assertEquals("200", out[0]);
        assertEquals("100", out[1]);
        final long rate = Long.parseLong(out[2]);
        final long intervalRate = Long.parseLong(out[3]);
        // The 200 ms sleep gives the upper bounds: 200 counts in at least 200 ms is at most 1000
        // per second, 100 counts at most 500.
        assertTrue(out[2], rate <= 200 * 1000 / 200 && rate >= 200 * 1000 / elapsed);
        assertTrue(out[3], intervalRate <= 100 * 1000 / 200 && intervalRate >= 100 * 1000 / elapsed);

        counter.reset();
        assertEquals(0, counter.getCount());
        assertEquals("0(0 0) ", output(counter));
    }

    @Test
    public void firstIntervalRateRunsFromFirstIncrement() throws InterruptedException {
        final IStats.Counter counter = StatsFactory.createCounterStat("orders");
        counter.increment(15);
        Thread.sleep(400);
        counter.compute();

        // the first interval spans the same time as the total rate, about 37.5/s, not since 1970
        final String[] out = output(counter).replaceAll("[()]", "").trim().split(" ");
        assertTrue(out[3], Long.parseLong(out[3]) > 0);
        // After a single compute, the interval rate and the total rate cover the same span and
        // print the same.
        assertEquals(out[2], out[3]);
    }
}
