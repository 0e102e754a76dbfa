/*
 * Tests for XShortLinkedHashMap: insertion order, views, reusable iterators, the difference
 * between a removed slot and key 0, equality and hashing, bulk changes through the values view,
 * read-only views, clear on a shared map, and reads that run while the shared table splits. The
 * map helper builds each fixture from alternating keys and values.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class XShortLinkedHashMapTest {

	/**
	 * Arguments alternate Integer keys, narrowed to short, and String values. An odd count makes
	 * the last key read past the end, and a non-Integer key fails the cast.
	 */
	private static XShortLinkedHashMap<String> map(final Object... keysAndValues) {
		final XShortLinkedHashMap<String> map = XShortLinkedHashMap.newInstance();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(((Integer) keysAndValues[i]).shortValue(), (String) keysAndValues[i + 1]);
		}
		return map;
	}

	private static void refuses(final String message, final Runnable change) {
		try {
			change.run();
			fail(message);
		} catch (UnsupportedOperationException expected) {
			assertEquals(message, expected.getMessage());
		}
	}

	@Test
	public void putGetRemoveKeepInsertionOrderAndViews() {
		final XShortLinkedHashMap<String> map = map(5, "v5", -3, "v-3", 100, "v100", 0, "v0");
		assertEquals("v-3", map.get((short) -3));
		assertNull(map.get((short) 7));
		// put returns the value it replaced. A replaced key keeps its place in the order, so 5
		// still comes first.
		assertEquals("v5", map.put((short) 5, "five"));
		assertTrue(map.containsKey((short) 0));
		assertTrue(map.containsValue("v100"));
		assertFalse(map.containsValue("v5"));
		assertEquals("v100", map.remove((short) 100));
		assertNull(map.remove((short) 100));
		// A key removed and then put again goes to the end, after 0.
		map.put((short) 100, "back");
		assertEquals("{5=five, -3=v-3, 0=v0, 100=back}", map.toString());
		assertEquals("[5, -3, 0, 100]", map.keySet().toString());
		assertEquals("[five, v-3, v0, back]", map.values().toString());
		// The key set hashes to the sum of its keys: 5 - 3 + 0 + 100 = 102.
		assertEquals(102, map.keySet().hashCode());

		// Each call returns the same iterator object, restarted at the first entry. setValue on an
		// entry writes through to the map.
		final XIterator<XShortMap.Entry<String>> entries = map.reuseableEntryIterator();
		entries.next().setValue("FIVE");
		assertEquals("FIVE", map.get((short) 5));
		assertSame(entries, map.reuseableEntryIterator());
		assertEquals(5, entries.next().getKey());

		final XShortIterator keys = map.reuseableKeyIterator();
		assertEquals(5, keys.next());
		// Removing through the key iterator deletes entry 5. The next call restarts the iterator
		// at -3.
		keys.remove();
		assertSame(keys, map.reuseableKeyIterator());
		assertEquals(-3, keys.next());
		final XIterator<String> values = map.reuseableValueIterator();
		assertEquals("v-3", values.next());
		values.remove();
		// After one remove, a second remove without a next in between is refused.
		try {
			values.remove();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals("v0", map.reuseableValueIterator().next());
		assertEquals("{0=v0, 100=back}", map.toString());

		final XShortLinkedHashMap<String> big = XShortLinkedHashMap.newInstance();
		// Keys from -3000 to 2997 in steps of 3 make 2000 entries. Removing every second one, in
		// steps of 6, leaves 1000, with -2997 now first.
		for (int k = -3000; k < 3000; k += 3) {
			big.put((short) k, "v" + k);
		}
		for (int k = -3000; k < 3000; k += 6) {
			assertEquals("v" + k, big.remove((short) k));
		}
		assertEquals(1000, big.size());
		assertEquals("v-2997", big.get((short) -2997));
		assertNull(big.get((short) -3000));
		assertEquals(-2997, big.keySet().iterator().next());
	}

	@Test
	public void removedSlotIsNotKeyZero() {
		// Removing 32 must not make its emptied slot answer for key 0. The second map, which never
		// held 0, checks that containsKey and remove both miss.
		final XShortLinkedHashMap<String> map = map(32, "x", 0, "y");
		map.remove((short) 32);
		assertEquals("y", map.get((short) 0));
		assertEquals("y", map.remove((short) 0));
		assertTrue(map.isEmpty());

		final XShortLinkedHashMap<String> absent = map(32, "x");
		absent.remove((short) 32);
		assertFalse(absent.containsKey((short) 0));
		assertNull(absent.remove((short) 0));
	}

	@Test
	public void mapsAndEntrySetsCompareByContent() {
		// Maps holding null values compare equal whatever their insertion order, and so do their
		// hashes.
		final XShortLinkedHashMap<String> map = map(1, "a", 2, null);
		final XShortLinkedHashMap<String> same = map(2, null, 1, "a");
		assertEquals(map, same);
		assertEquals(map.hashCode(), same.hashCode());
		assertNotEquals(map, map(1, "a", 2, "b"));
		assertNotEquals(map, map(1, "a"));
		// Two maps with the same value under different keys hash differently.
		assertNotEquals(map(1, "v").hashCode(), map(2, "v").hashCode());
		assertEquals(map.entrySet(), same.entrySet());
		assertEquals(map.entrySet().hashCode(), same.entrySet().hashCode());
		assertTrue(map.entrySet().contains(same.getEntry((short) 2)));
		assertFalse(map.entrySet().contains(map(2, "b").getEntry((short) 2)));
		// An entry set is not equal to a list of the same entries.
		assertNotEquals(map.entrySet(), Arrays.asList(map.entrySet().toArray()));
	}

	@Test
	public void valuesWalkBackOverRemovedEntriesAndViewsRefuseChanges() {
		// Removing "a" and null through the values view deletes the entries for 1, 3 and 5;
		// retainAll then leaves only 4=c, and a second retainAll reports no change.
		final XShortLinkedHashMap<String> map = map(0, "z", 1, "a", 2, "b", 3, "a", 4, "c", 5, null);
		final XCollection<String> values = map.values();
		assertTrue(values.contains(null));
		assertTrue(values.containsAll(Arrays.asList("a", "c")));
		assertTrue(values.removeAll(Arrays.asList("a", null)));
		assertEquals("{0=z, 2=b, 4=c}", map.toString());
		assertTrue(values.retainAll(Collections.singleton("c")));
		assertFalse(values.retainAll(Collections.singleton("c")));
		assertTrue(values.remove("c"));
		assertTrue(values.isEmpty());

		map.put((short) 6, "d");
		map.put((short) 7, "e");
		assertArrayEquals(new Object[] { "d", "e" }, values.toArray());
		// The array is longer than the two values, so the slot after the last value is set to
		// null.
		assertArrayEquals(new String[] { "d", "e", null }, values.toArray(new String[] { "x", "x", "x" }));

		final Collection<String> readOnly = values.unmodifiable();
		assertTrue(readOnly.contains("e"));
		refuses("Unmodifiable", () -> readOnly.add("f"));
		refuses("Unmodifiable", () -> readOnly.remove("d"));
		refuses("Unmodifiable", () -> readOnly.clear());
		final XShortMap<String> view = map.unmodifiable();
		assertEquals("d", view.reuseableValueIterator().next());
		assertEquals(6, view.reuseableKeyIterator().next());
		// Puts on the read-only map carry "Unmodifiable map", while its value and key views carry
		// "Unmodifiable".
		refuses("Unmodifiable map", () -> view.put((short) 8, "f"));
		refuses("Unmodifiable", () -> view.values().clear());
		refuses("Unmodifiable", () -> view.keySet().remove((short) 6));

		// With iterator changes switched off, remove through an iterator fails with "remove not
		// supported", and both entries stay.
		map.setSupportsIteratorModifications(false);
		final XIterator<String> it = values.iterator();
		it.next();
		refuses("remove not supported", it::remove);
		final XShortIterator keys = map.keySet().iterator();
		keys.next();
		refuses("remove not supported", keys::remove);
		assertEquals(2, map.size());
	}

	@Test
	public void sharedClearEmptiesTheTable() {
		final XShortLinkedHashMap<String> map = XShortLinkedHashMap.<String>newInstance().shared();
		map.put((short) 1, "a");
		map.put((short) 2, "b");
		// After clear, the old keys are gone from get, containsKey, put and remove, and only the
		// new key remains.
		map.clear();
		assertNull(map.get((short) 1));
		assertFalse(map.containsKey((short) 2));
		assertNull(map.put((short) 1, "c"));
		assertNull(map.remove((short) 2));
		assertEquals("{1=c}", map.toString());
		assertEquals(1, map.size());
		// 600 keys are more than the 513 that split the table, so this clear runs on a split map.
		for (short k = 0; k < 600; k++) {
			map.put(k, "v");
		}
		map.clear();
		assertNull(map.get((short) 1));
	}

	@Test
	public void sharedReadsFindEveryKeyWhileTheTableSplits() throws InterruptedException {
		// Counts every null read, plus any exception in the reader, over 100 fresh maps.
		final AtomicInteger misses = new AtomicInteger();
		for (int round = 0; round < 100; round++) {
			final XShortLinkedHashMap<String> map = XShortLinkedHashMap.<String>newInstance().shared();
			for (short k = 0; k < 512; k++) {
				map.put(k, "v");
			}
			final CountDownLatch reading = new CountDownLatch(1);
			final AtomicBoolean done = new AtomicBoolean();
			// Keeps reading all 512 keys until done is set, and releases the latch after its first
			// full pass.
			final Thread reader = new Thread(() -> {
				try {
					while (!done.get()) {
						for (short k = 0; k < 512; k++) {
							if (map.get(k) == null) misses.incrementAndGet();
						}
						reading.countDown();
					}
				} catch (RuntimeException e) {
					misses.incrementAndGet();
				}
			});
			reader.start();
			// Waiting until one pass has finished makes the splitting put overlap a running
			// reader.
			reading.await();
			// The 513th key splits the table into sub-maps.
			map.put((short) 512, "v");
			done.set(true);
			// done is set only after the put, so the reader's last pass reads the split table
			// before join returns.
			reader.join();
		}
		assertEquals(0, misses.get());
	}

	@Test
	public void mapEqualsItsReadOnlyView() {
		final XShortLinkedHashMap<String> map = map(1, "a", 2, null);
		// Equality holds with a read-only view on either side, and it still depends on the keys: 1
		// and 3 differ from 1 and 2.
		assertTrue(map.equals(map.unmodifiable()));
		assertTrue(map.unmodifiable().equals(map(2, null, 1, "a").unmodifiable()));
		assertFalse(map.equals(map(1, "a", 3, null).unmodifiable()));
		// a read-only view of the key set is a set too
		assertTrue(map.keySet().unmodifiable().equals(map.keySet()));
		assertTrue(map.keySet().equals(map.keySet().unmodifiable()));
	}
}
