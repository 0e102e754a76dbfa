/*
 * Checks that UtlReferenceTracker's dump shows the current history first, earlier ones under
 * "Previous Histories:", and the associated tracker's history after them. Trace: init at 1,
 * acquire to 2, dispose back to 1, then a second init starts a new history. The ACQUIRE and
 * DISPOSE entries, with their counts and this test's stack frame, therefore appear only in the
 * earlier history.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtlReferenceTrackerTest {
	@Test
	public void trackerDumpsEachHistoryWithItsCounts() {
		final UtlReferenceTracker tracker = new UtlReferenceTracker("tracked");
		final UtlReferenceTracker associated = new UtlReferenceTracker(42);
		tracker.setAssociatedTracker(associated);
		tracker.onInit(1);
		tracker.onAcquire(2);
		tracker.onDispose(1);
		tracker.onInit(1);
		final StringBuilder sb = new StringBuilder();
		tracker.dump(sb);
		final String dump = sb.toString();
		// Each header is the tracked object's simple class name and its hashCode; the Integer 42
		// used for the associated tracker has hash 42.
		assertTrue(dump, dump.startsWith("Reference History for String@" + "tracked".hashCode()));
		final int previous = dump.indexOf("Previous Histories:");
		final int other = dump.indexOf("Reference History for Integer@42");
		assertTrue(dump, previous > 0 && other > previous);
		final String before = dump.substring(previous, other);
		assertTrue(dump, before.contains("INIT [1]") && before.contains("ACQUIRE [1 -> 2]") && before.contains("DISPOSE [2 -> 1]"));
		assertTrue(dump, before.contains(getClass().getName() + ".trackerDumpsEachHistoryWithItsCounts"));
		assertFalse(dump, dump.substring(0, previous).contains("ACQUIRE"));
	}
}
