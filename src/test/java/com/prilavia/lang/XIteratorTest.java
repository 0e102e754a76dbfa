/*
 * Exercises the array window iterators for every primitive type and for object arrays, then the
 * reusable iterators of the primitive linked lists. Each window iterator is built from an array, a
 * start index and a length, and yields only that slice. Its toFirst rewinds and returns the
 * iterator itself, so a read can be chained, and it refuses remove. A list's reusableIterator
 * hands back the same object on each call, rewound to the head, and its remove deletes the element
 * last returned from the list.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class XIteratorTest {

	@Test
	public void arrayWindowIteratorsReadTheirWindowAndRewind() {
		// Start 1 and length 2 over four ints select 2 and 3; the second pass shows toFirst
		// returns to index 1, not to 0.
		final XIntArrayIterator ints = new XIntArrayIterator(new int[] { 1, 2, 3, 4 }, 1, 2);
		for (int pass = 0; pass < 2; pass++) {
			assertEquals(2, ints.next());
			assertEquals(3, ints.next());
			assertFalse(ints.hasNext());
			ints.toFirst();
		}
		try {
			ints.remove();
			fail();
		} catch (UnsupportedOperationException expected) {
			assertEquals("remove not supported", expected.getMessage());
		}
		// This window ends at the array's last element, so a third next throws; toFirst then
		// restarts at "b".
		final XArrayIterator<String> strings = new XArrayIterator<String>(new String[] { "a", "b", "c" }, 1, 2);
		strings.next();
		assertEquals("c", strings.next());
		try {
			strings.next();
			fail();
		} catch (NoSuchElementException expected) {
		}
		assertEquals("b", strings.toFirst().next());

		final XBooleanArrayIterator booleans = new XBooleanArrayIterator(new boolean[] { false, true, false }, 1, 2);
		final XByteArrayIterator bytes = new XByteArrayIterator(new byte[] { 1, 2, 3 }, 1, 2);
		final XCharArrayIterator chars = new XCharArrayIterator(new char[] { 'a', 'b', 'c' }, 1, 2);
		final XShortArrayIterator shorts = new XShortArrayIterator(new short[] { 1, 2, 3 }, 1, 2);
		final XLongArrayIterator longs = new XLongArrayIterator(new long[] { 1, 2, 3 }, 1, 2);
		final XFloatArrayIterator floats = new XFloatArrayIterator(new float[] { 1, 2, 3 }, 1, 2);
		// The window holds true then false, so the chained condition holds only if both reads, the
		// end check and the rewind all behave.
		assertTrue(booleans.next() && !booleans.next() && !booleans.hasNext() && booleans.toFirst().next());
		// Each window covers elements 2 and 3, so the sums are 5 and a rewound read gives 2 or
		// 'b'.
		assertEquals(5, bytes.next() + bytes.next());
		assertEquals('b', chars.next());
		assertEquals('c', chars.next());
		assertEquals(5, shorts.next() + shorts.next());
		assertEquals(5L, longs.next() + longs.next());
		assertEquals(5f, floats.next() + floats.next(), 0f);
		assertFalse(bytes.hasNext() || chars.hasNext() || shorts.hasNext() || longs.hasNext() || floats.hasNext());
		assertEquals(2, bytes.toFirst().next());
		assertEquals('b', chars.toFirst().next());
		assertEquals(2, shorts.toFirst().next());
		assertEquals(2L, longs.toFirst().next());
		assertEquals(2f, floats.toFirst().next(), 0f);

		// an empty window may start at the array's end
		assertFalse(new XIntArrayIterator(new int[0], 0, 0).hasNext() || new XArrayIterator<String>(new String[] { "a" }, 1, 0).hasNext()
				|| new XBooleanArrayIterator(new boolean[0], 0, 0).hasNext() || new XByteArrayIterator(new byte[0], 0, 0).hasNext()
				|| new XCharArrayIterator(new char[0], 0, 0).hasNext() || new XShortArrayIterator(new short[0], 0, 0).hasNext()
				|| new XLongArrayIterator(new long[0], 0, 0).hasNext() || new XFloatArrayIterator(new float[0], 0, 0).hasNext());
	}

	@Test
	public void reusableIteratorsRewindAndRemoveInEveryList() {
		final XIntLinkedList ints = new XIntLinkedList();
		for (int i = 1; i <= 3; i++) {
			ints.add(i);
		}
		final XIntIterator it = ints.reusableIterator();
		assertEquals(1, it.next());
		// A second remove with no next in between throws IllegalStateException.
		it.remove();
		try {
			it.remove();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(2, it.next());
		// The list hands back the very same iterator, rewound: after 1 was removed the list is [2,
		// 3] and the next read is 2 again; the rewind also forgets the last element, so remove is
		// refused.
		assertSame(it, ints.reusableIterator());
		try {
			it.remove();
			fail("toFirst forgets the last element");
		} catch (IllegalStateException expected) {
		}
		assertEquals(2, it.next());
		assertEquals(3, it.next());
		// Removing 3 leaves the list as [2] with nothing after the cursor.
		it.remove();
		assertFalse(it.hasNext());
		try {
			it.next();
			fail();
		} catch (NoSuchElementException expected) {
		}
		assertEquals("[2]", ints.toString());

		// Removing through a subList iterator shrinks the sublist: its one element, taken from a
		// copy of [2], is gone.
		final XIntList sub = new XIntLinkedList(ints).subList(0, 1);
		final XIntIterator subIt = sub.iterator();
		subIt.next();
		subIt.remove();
		assertEquals(0, sub.size());

		final XByteLinkedList bytes = new XByteLinkedList();
		final XCharLinkedList chars = new XCharLinkedList();
		final XShortLinkedList shorts = new XShortLinkedList();
		final XLongLinkedList longs = new XLongLinkedList();
		final XDoubleLinkedList doubles = new XDoubleLinkedList();
		for (int i = 1; i <= 3; i++) {
			bytes.add((byte) i);
			chars.add((char) ('a' + i));
			shorts.add((short) i);
			longs.add(i);
			doubles.add(i);
		}
		final XByteIterator byteIt = bytes.reusableIterator();
		final XCharIterator charIt = chars.reusableIterator();
		final XShortIterator shortIt = shorts.reusableIterator();
		final XLongIterator longIt = longs.reusableIterator();
		final XDoubleIterator doubleIt = doubles.reusableIterator();
		byteIt.next();
		charIt.next();
		shortIt.next();
		longIt.next();
		doubleIt.next();
		byteIt.remove();
		charIt.remove();
		shortIt.remove();
		longIt.remove();
		doubleIt.remove();
		assertSame(byteIt, bytes.reusableIterator());
		assertSame(doubleIt, doubles.reusableIterator());
		// With each first element removed, every rewound iterator starts at the old second one;
		// chars began at 'b', so that is 'c'.
		assertEquals(2, bytes.reusableIterator().next());
		assertEquals('c', chars.reusableIterator().next());
		assertEquals(2, shorts.reusableIterator().next());
		assertEquals(2L, longs.reusableIterator().next());
		assertEquals(2d, doubles.reusableIterator().next(), 0d);
		assertEquals("[2, 3] [c, d] [2, 3] [2, 3] [2.0, 3.0]",
				bytes + " " + chars + " " + shorts + " " + longs + " " + doubles);
	}
}
