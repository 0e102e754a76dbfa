/*
 * Checks that the linked hash map returns values in insertion order, that put and remove return
 * the value they replace or drop, and that removing by key, among colliding keys or through the
 * values iterator unlinks the entry. Two values views are equal when each value occurs equally
 * often, whatever the order or keys.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XLinkedHashMapTest {
	/**
	 * Collects the values view through its XIterator so its order can be compared with a java.util
	 * list.
	 */
	private static List<Integer> values(final XLinkedHashMap<String, Integer> map) {
		final List<Integer> rc = new ArrayList<Integer>();
		for (XIterator<Integer> it = map.values().iterator(); it.hasNext();) {
			rc.add(it.next());
		}
		return rc;
	}

	@Test
	public void valuesComeInInsertionOrder() {
		final XLinkedHashMap<String, Integer> map = new XLinkedHashMap<String, Integer>();
		final List<Integer> expected = new ArrayList<Integer>();
		// Keys go in from 99 down to 0, so the values must come back in that same descending
		// order.
		for (int i = 99; i >= 0; i--) {
			map.put("--k" + i, i);
			expected.add(i);
		}
		assertEquals(expected, values(map));
		assertEquals(Integer.valueOf(42), map.get("--k42"));
		assertNull(map.get("--nope"));
	}

	@Test
	public void valuesEqualWhenEachOccursAsOften() {
		final XLinkedHashMap<String, Integer> oneTwo = new XLinkedHashMap<String, Integer>();
		oneTwo.put("a", 1);
		oneTwo.put("b", 2);
		final XLinkedHashMap<String, Integer> twoOne = new XLinkedHashMap<String, Integer>();
		twoOne.put("x", 2);
		twoOne.put("y", 1);
		final XLinkedHashMap<String, Integer> oneOne = new XLinkedHashMap<String, Integer>();
		oneOne.put("a", 1);
		oneOne.put("b", 1);
		assertEquals(oneTwo.values(), twoOne.values());
		assertFalse(oneTwo.values().equals(oneOne.values()));
	}

	@Test
	public void putAndRemoveReturnThePreviousValue() {
		final XLinkedHashMap<String, Integer> map = new XLinkedHashMap<String, Integer>();
		assertNull(map.put("a", 1));
		assertNull(map.put("b", 2));
		assertNull(map.put("c", 3));
		// Replacing a's value keeps its first position, while b, removed and put again, moves to
		// the end: [10, 3, 20].
		assertEquals(Integer.valueOf(1), map.put("a", 10));
		assertEquals(Integer.valueOf(2), map.remove("b"));
		assertNull(map.remove("b"));
		assertNull(map.get("b"));
		assertNull(map.put("b", 20));
		assertEquals("[10, 3, 20]", values(map).toString());

		// "Aa" and "BB" share a hash code: removing one must leave the other reachable
		assertNull(map.put("Aa", 4));
		assertNull(map.put("BB", 5));
		assertEquals(Integer.valueOf(4), map.remove("Aa"));
		assertEquals(Integer.valueOf(5), map.get("BB"));
		assertEquals(Integer.valueOf(5), map.put("BB", 6));

		// The first value is 10, so this remove drops the whole "a" entry from the map.
		final XIterator<Integer> it = map.values().iterator();
		it.next();
		it.remove();
		assertNull(map.get("a"));
		assertFalse(map.values().contains(10));
		assertEquals("[3, 20, 6]", values(map).toString());
	}
}
