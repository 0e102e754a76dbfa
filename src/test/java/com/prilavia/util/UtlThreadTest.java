/*
 * Tests UtlThread's CPU affinity: a mask is applied only when the enable property is on, and is
 * then recorded in the thread's name and stats. It also tests parsing and decoding masks in list,
 * number and physical forms, wait-time stats and thread dumps. The switch is read through Config,
 * so the test sets the system property, calls Config.resetEnvironment, and undoes both in finally
 * so other tests see it off.
 */
package com.prilavia.util;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.prilavia.config.Config;

public class UtlThreadTest {
	/**
	 * System property that turns affinity masks on.
	 */
	static final String ENABLE = "nv.tuning.cpu.enableaffinitymasks";

	@Test
	public void affinityIsSetWhenEnabledAndRecordedForTheThread() throws Exception {
		final StringBuilder layout = new StringBuilder();
		UtlThread.dumpProcessorLayout(layout);
		// The test is skipped where the processor layout can't be read.
		assumeFalse("no CPU layout here", layout.toString().equals("Processor Layout Unavailable"));
		final AtomicReference<String> nameBefore = new AtomicReference<String>();
		final Thread thread = new Thread(() -> {
			UtlThread.setCPUAffinityMask("[0]"); // switched off: nothing happens
			// The name recorded here shows that the switched-off call did not rename the thread.
			nameBefore.set(Thread.currentThread().getName());
			System.setProperty(ENABLE, "true");
			// The reset makes Config read the property that was just set.
			Config.resetEnvironment();
			try {
				// where the native library can't pin, it reports and goes on
				UtlThread.setCPUAffinityMask("[0]");
			} finally {
				System.clearProperty(ENABLE);
				Config.resetEnvironment();
			}
		}, "pinned");
		thread.start();
		thread.join(10000);
		assertEquals("pinned", nameBefore.get());
		// With true, decoding gives the physical form, with socket, core and thread for each CPU.
		final String cpu0 = UtlThread.decodeAffinityMask(1L, true);
		assertTrue(cpu0, cpu0.matches("\\[0\\(s\\d+c\\d+t\\d+\\)\\]"));
		// Applying the mask appends "(aff=...)" with its physical form to the thread's name.
		assertEquals("pinned (aff=" + cpu0 + ")", thread.getName());
		final UtlThread.ThreadStats stats = UtlThread.getThreadStats(thread);
		assertEquals(1L, stats.getAffinityMask());
		assertEquals(cpu0, stats.getAffinityString());
		// deregister drops the thread's stats, so the next lookup returns null.
		UtlThread.deregister(thread);
		assertNull(UtlThread.getThreadStats(thread));
	}

	@Test
	public void masksParseAndDecode() {
		// One bit per CPU: [1,3] gives 2 + 8 = 10, and spaces inside the brackets are allowed. A
		// bare number is taken as the mask itself: "16" gives 16.
		assertEquals(10L, UtlThread.parseAffinityMask("[1,3]"));
		assertEquals(10L, UtlThread.parseAffinityMask("[ 1 , 3 ]"));
		assertEquals(16L, UtlThread.parseAffinityMask("16"));
		assertEquals("[1,3]", UtlThread.decodeAffinityMask(10L));
		assertEquals("[]", UtlThread.decodeAffinityMask(0L));
		// CPU 63 is the sign bit, so [0,63] is Long.MIN_VALUE | 1.
		assertEquals(Long.MIN_VALUE | 1L, UtlThread.parseAffinityMask("[0,63]"));
		assertEquals("[0,63]", UtlThread.decodeAffinityMask(Long.MIN_VALUE | 1L));
		// the physical form, as the thread name shows it, parses back
		assertEquals(6L, UtlThread.parseAffinityMask("[1(s0c1t0),2(s0c2t0)]"));
	}

	@Test
	public void masksOutOfBoundsOrMalformedAreRejected() {
		// Rejected: CPU 64, which is past bit 63; an unclosed list; an empty list, even though
		// decoding 0 prints "[]"; a non-number; a list without brackets; and the empty string.
		for (String mask : new String[] { "[64]", "[1,3", "[]", "[x]", "1,3", "" }) {
			assertThrows(mask, IllegalArgumentException.class, () -> UtlThread.parseAffinityMask(mask));
		}
	}

	@Test
	public void waitStatsAndThreadDump() throws Exception {
		// Registering returns the same stats object that a later lookup finds.
		final UtlThread.ThreadStats stats = UtlThread.registerOrGetThreadStats(Thread.currentThread());
		try {
			assertSame(stats, UtlThread.getThreadStats(Thread.currentThread()));
			final long waited = stats.getWaitTime(), count = stats.getWaitCount();
			stats.preWait();
			Thread.sleep(20);
			// 20 ms is 20,000,000 ns, and a wait still in progress already counts toward the
			// total.
			assertTrue(stats.getWaitTime() - waited >= 20000000L); // counts a wait in progress
			stats.postWait();
			final long after = stats.getWaitTime();
			assertTrue(after - waited >= 20000000L);
			assertEquals(count + 1, stats.getWaitCount());
			Thread.sleep(5);
			// After postWait the total stops growing.
			assertEquals(after, stats.getWaitTime());
		} finally {
			UtlThread.deregister(Thread.currentThread());
		}

		final StringBuilder dump = new StringBuilder();
		UtlThread.triggerThreadDump(dump);
		final String text = dump.toString();
		final Thread me = Thread.currentThread();
		assertTrue(text, text.startsWith("Full thread dump"));
		// The current thread's line carries its name, id, priority and a runnable state.
		assertTrue(text, text.contains("\"" + me.getName() + "\" #" + me.getId() + " prio=" + me.getPriority() + " tid=" + me.getId() + " runnable"));
		assertTrue(text, text.contains(getClass().getName() + ".waitStatsAndThreadDump("));
		assertTrue(UtlThread.getAllThreads().length >= 1);
	}
}
