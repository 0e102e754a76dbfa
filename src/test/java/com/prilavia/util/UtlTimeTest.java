/*
 * Checks UtlTime's clock readings against System.currentTimeMillis, formatting and parsing in the
 * default yyyyMMdd-HH:mm:ss.SSS pattern, and changing the pattern and zone, including a thread's
 * cached formatter following such a change. It also checks that UtlGovernor holds loops to a rate.
 * The global pattern and zone are restored in finally so other tests see the defaults.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class UtlTimeTest {
	@Test
	public void clockAndTimestampText() throws Exception {
		final long before = System.currentTimeMillis();
		final long nanos = UtlTime.now(), micros = UtlTime.nowInMicros(), millis = UtlTime.nowInMillis();
		final long after = System.currentTimeMillis();
		// Converted to milliseconds, the nanosecond reading falls within 50 ms of the wall clock
		// around it.
		assertTrue(nanos / 1000000L >= before - 50 && nanos / 1000000L <= after + 50);
		assertTrue(micros / 1000L >= nanos / 1000000L && millis >= micros / 1000L && millis <= after + 50);

		// 97445678 ms is 86400000 (one day) plus 11045678 (3 h, 4 min, 5.678 s), so the default
		// zone prints UTC wall time.
		assertEquals("19700102-03:04:05.678", UtlTime.format(new Date(97445678L)));
		assertEquals(97445678L, UtlTime.parse("19700102-03:04:05.678").getTime());
		final TimeZone zone = UtlTime.getTimestampFormatTimeZone();
		try {
			UtlTime.setTimestampFormat("yyyy-MM-dd HH:mm");
			UtlTime.setTimestampFormatTimeZone("GMT+02:00");
			// GMT+02:00 moves 03:04 to 05:04. The pattern stops at minutes, so parsing returns
			// 97440000 and the 5.678 s are lost.
			assertEquals("1970-01-02 05:04", UtlTime.format(new Date(97445678L)));
			assertEquals(97440000L, UtlTime.parse("1970-01-02 05:04").getTime());
			assertEquals("1970-01-02 05:04", UtlTime.getTimestampFormatter().format(new Date(97445678L)));
			// "q" is not a pattern letter, so the new pattern is rejected.
			assertThrows(IllegalArgumentException.class, () -> UtlTime.setTimestampFormat("yyyy-qq"));
		} finally {
			UtlTime.setTimestampFormat("yyyyMMdd-HH:mm:ss.SSS");
			UtlTime.setTimestampFormatTimeZone(zone);
		}
		assertEquals("19700102-03:04:05.678", UtlTime.format(new Date(97445678L)));
	}

	@Test
	public void parseAndTheCachedFormatterFollowAChangedFormatAndZone() throws Exception {
		UtlTime.format(new Date(0)); // this thread's cached formatter uses the old format
		final String format = UtlTime.getTimestampFormat();
		final TimeZone zone = UtlTime.getTimestampFormatTimeZone();
		try {
			UtlTime.setTimestampFormatTimeZone("UTC");
			UtlTime.setTimestampFormat("yyyy-MM-dd HH:mm:ss");
			// 1234567890 s after the epoch is 2009-02-13 23:31:30 UTC, so the changed zone and
			// pattern apply to parse.
			assertEquals(1234567890000L, UtlTime.parse("2009-02-13 23:31:30").getTime());
			// The thread's cached formatter, built under the old pattern, now follows the new one.
			assertEquals("2009-02-13 23:31:30", UtlTime.getCachedTimestampFormatter().format(new Date(1234567890000L)));
		} finally {
			UtlTime.setTimestampFormat(format);
			UtlTime.setTimestampFormatTimeZone(zone);
		}
	}

	@Test
	public void governorHoldsALoopToItsRate() {
		final int[] runs = new int[1];
		final long start = System.nanoTime();
		// 21 runs at 200 per second are 5 ms apart, so the 20 gaps take at least 100 ms; 95 allows
		// some slack.
		UtlGovernor.run(21, 200, () -> runs[0]++); // 5 ms apart
		final long elapsedMillis = (System.nanoTime() - start) / 1000000L;
		assertEquals(21, runs[0]);
		assertTrue(elapsedMillis + " ms", elapsedMillis >= 95 && elapsedMillis < 2000);

		final UtlGovernor governor = new UtlGovernor(100);
		governor.setWaitStrategy(UtlGovernor.WaitStrategy.Sleep);
		final long sleepStart = System.nanoTime();
		for (int i = 0; i < 6; i++) {
			governor.blockToNext();
		}
		// Six calls at 100 per second are spaced 10 ms apart with the Sleep strategy, so the loop
		// takes at least about 55 ms.
		assertTrue((System.nanoTime() - sleepStart) / 1000000L >= 55);
	}
}
