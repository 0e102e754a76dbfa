/*
 * Checks the MemoryStats singleton's off-heap accounting and its text report. The first test
 * allocates an IOBuffer and a raw block, expects the live total to grow by both and fall back
 * after release, and matches the order of the report's sections. The second runs main in a child
 * JVM and reads its output up to the State Entities section.
 */
package com.prilavia.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.prilavia.io.IOBuffer;

public class MemoryStatsTest {
	@Test
	public void countsIOBufferAndNativeMemory() {
		final MemoryStats stats = MemoryStats.getInstance();
		final long before = stats.getOffHeapMemoryUsedLive();
		final long nativeAllocs = stats.getNativeStatsCounters().getAllocCount();
		final IOBuffer buf = IOBuffer.create(5000);
		final long block = IOBuffer.allocateMemoryBlock(4096);
		// The buffer counts by its capacity, which may differ from the 5000 asked for; the block
		// counts by its exact size.
		assertEquals(before + buf.getCapacity() + 4096, stats.getOffHeapMemoryUsedLive());
		// Only the raw block adds a native allocation; the IOBuffer does not.
		assertEquals(nativeAllocs + 1, stats.getNativeStatsCounters().getAllocCount());
		buf.dispose();
		IOBuffer.freeMemoryBlock(block, 4096);
		assertEquals(before, stats.getOffHeapMemoryUsedLive());

		final StringBuilder sb = new StringBuilder();
		stats.get(sb);
		assertTrue(sb.toString(), sb.toString().matches("(?s)Heap \\{.*\\}\nOffHeap \\{.*\\}\nIOBuf \\{.*\\}\nMessage Entities \\{.*"));
	}

	/**
	 * Run in a JVM of its own by {@link #printsItsReportEveryIntervalThroughStatsLogger()}.
	 */
	public static void main(String[] args) throws Exception {
		// One buffer and one String Message entity give the child's report something to show; the
		// sleep keeps it alive while reports print.
		IOBuffer.create(1000);
		MemoryStats.getInstance().onEntityAllocated(String.class, MemoryStats.EntityType.Message, false);
		Thread.sleep(10000);
	}

	@Test
	public void printsItsReportEveryIntervalThroughStatsLogger() throws Exception {
		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The properties set the report interval and enable the per-type lines the last assertion
		// looks for.
		final Process process = new ProcessBuilder(Arrays.asList(java, "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED",
				"-Dnv.memory.stats.interval=1", "-Dnv.stats.memory.type.enable=true", "-cp",
				System.getProperty("java.class.path"), MemoryStatsTest.class.getName())).redirectErrorStream(true).start();
		final StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = reader.readLine()) != null && !line.startsWith("State Entities");) {
				out.append(line).append('\n');
			}
		}
		finally {
			// The child would otherwise keep sleeping; destroy ends it and waitFor bounds the
			// wait.
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
		final String report = out.toString();
		// The IOBuf line must count one buffer; the regex lets its 1024 carry any one grouping
		// character.
		assertTrue(report, report.matches("(?s).*\nIOBuf \\{1, 0\\[1.?024, 0\\]\\}\n.*"));
		assertTrue(report, report.contains("\n...java.lang.String {"));
	}
}
