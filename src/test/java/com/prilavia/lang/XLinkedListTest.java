/*
 * Checks that the object linked list keeps insertion order across remove by value, remove through
 * its iterator, appends and clear, and how toArray fills an array it is given.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XLinkedListTest {
	@Test
	public void keepsInsertionOrderThroughRemoveAndClear() {
		final XLinkedList<String> list = new XLinkedList<String>();
		for (String s : "a b c d e f".split(" ")) {
			list.add(s);
		}
		assertArrayEquals(new String[] { "a", "b", "c", "d", "e", "f" }, list.toArray(new String[0]));
		list.remove("b");
		// After "b" is gone the second element is "c", which the iterator removes.
		final XIterator<String> it = list.iterator();
		it.next();
		it.next();
		it.remove();
		list.add("g");
		assertArrayEquals(new String[] { "a", "d", "e", "f", "g" }, list.toArray(new String[0]));
		// A larger array is filled in place and the slot just after the last element, index 5, is
		// set to null.
		final String[] bigger = list.toArray(new String[] { "1", "2", "3", "4", "5", "6", "7" });
		assertEquals("g", bigger[4]);
		assertNull(bigger[5]);

		list.clear();
		assertEquals(0, list.size());
		assertEquals(0, list.toArray(new String[0]).length);
		list.add("x");
		list.add("y");
		assertArrayEquals(new String[] { "x", "y" }, list.toArray(new String[0]));
	}
}
