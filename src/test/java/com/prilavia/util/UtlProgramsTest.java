/*
 * Runs the main methods of UtlThread, UtlTime and UtlObject with System.out and System.err
 * captured, and checks the text each prints. It also checks the smallest size UtlObject.sizeof
 * reports.
 */
package com.prilavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The small programs, run through their own main methods.
 */
public class UtlProgramsTest {
	/**
	 * Lets a lambda that throws checked exceptions be passed to capture.
	 */
	interface Main {
		void run() throws Exception;
	}

	/**
	 * Swaps both standard streams for byte buffers and restores the originals in finally, even
	 * when main throws, so later tests print normally. Returns stdout then stderr.
	 */
	static String[] capture(final Main main) throws Exception {
		final PrintStream out = System.out, err = System.err;
		final ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			main.run();
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { o.toString(), e.toString() };
	}

	@Test
	public void threadMainPrintsTheLayoutOfEveryCpu() throws Exception {
		final String out = capture(() -> UtlThread.main(new String[0]))[0];
		final int cpus = Runtime.getRuntime().availableProcessors();
		for (int cpu = 0; cpu < cpus; cpu++) {
			assertTrue(out, out.contains(cpu + ": CpuInfo{socketId="));
		}
		assertTrue(out, out.contains("coreId=") && out.contains("threadId="));
	}

	@Test
	public void timeMainPrintsLocalTimeWithMicroseconds() throws Exception {
		// The format zone is saved and restored around the run, so any change main makes to it
		// does not reach other tests.
		final java.util.TimeZone zone = UtlTime.getTimestampFormatTimeZone();
		final String out;
		try {
			out = capture(() -> UtlTime.main(new String[0]))[0].trim();
		}
		finally {
			UtlTime.setTimestampFormatTimeZone(zone);
		}
		// Expects eight date digits, the time, and six fraction digits, i.e. microseconds.
		assertTrue(out, out.matches("Time: \\d{8}-\\d{2}:\\d{2}:\\d{2}\\.\\d{6}"));
		final String hour = new java.text.SimpleDateFormat("HH").format(new java.util.Date());
		// In "Time: yyyyMMdd-HH..." the hour sits at characters 15 and 16. The clock may cross an
		// hour between the two reads, so minutes 59 and 00 are also accepted.
		assertTrue(out, out.substring(15, 17).equals(hour) || out.contains(":59:") || out.contains(":00:"));
	}

	@Test
	public void objectSizeIsNeverBelowTheMinimum() {
		// A plain Object is reported at 16 bytes.
		assertEquals(16, UtlObject.sizeof(Object.class).size());
	}

	@Test
	public void objectMainPrintsTheLayoutOrItsUsage() throws Exception {
		final String[] layout = capture(() -> UtlObject.main(new String[] { UtlList.class.getName() }));
		assertTrue(layout[0], layout[0].startsWith("com.prilavia.util.UtlList ["));
		assertTrue(layout[0], layout[0].contains("...next (com.prilavia.util.UtlListElement) ["));
		// Without a class name, main prints nothing to stdout and its usage to stderr.
		final String[] usage = capture(() -> UtlObject.main(new String[0]));
		assertEquals("", usage[0]);
		assertTrue(usage[1], usage[1].startsWith("Usage: com.prilavia.util.UtlObject <className>"));
	}
}
