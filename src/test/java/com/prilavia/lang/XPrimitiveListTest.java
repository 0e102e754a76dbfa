/*
 * Tests for the linked lists of primitives: add, find, iterate and compare on an int list;
 * read-only and shared views; sublists of six element types; hashing and bulk removal on short and
 * double lists; and clear on user-built collection bases. Each test builds its lists through the
 * helpers below. It then checks the results through toString, toArray or the values that calls
 * return. The refuses helper pins the exact UnsupportedOperationException message each refused
 * change must carry.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XPrimitiveListTest {

	/**
	 * Adds the values in argument order, so the list reads them front to back; with no arguments
	 * the list is empty.
	 */
	private static XIntLinkedList ints(final int... values) {
		final XIntLinkedList list = new XIntLinkedList();
		for (final int value : values) {
			list.add(value);
		}
		return list;
	}

	/**
	 * Passes only when the change throws UnsupportedOperationException with exactly this message;
	 * fail throws an AssertionError, which the catch does not take, so a change that returns
	 * normally fails the test.
	 */
	private static void refuses(final String message, final Runnable change) {
		try {
			change.run();
			fail(message);
		} catch (UnsupportedOperationException expected) {
			assertEquals(message, expected.getMessage());
		}
	}

	@Test
	public void intListAddsFindsIteratesAndCompares() {
		final XIntLinkedList list = ints(0, 10, 20, 30);
		list.add(2, 15);
		list.addFirst(-5);
		// Inserting at size appends: [0, 10, 20, 30] becomes [0, 10, 15, 20, 30] after add(2, 15),
		// gains -5 in front, then 10 and 40 at the end.
		assertTrue(list.addAll(list.size(), ints(10, 40)));
		assertEquals("[-5, 0, 10, 15, 20, 30, 10, 40]", list.toString());
		assertEquals(15, list.get(3));
		assertEquals(2, list.indexOf(10));
		assertEquals(6, list.lastIndexOf(10));
		assertEquals(-1, list.indexOf(99));
		// set returns the value it replaced, here 20 at index 4.
		assertEquals(20, list.set(4, 21));
		assertEquals(-5, list.removeIndex(0));
		// On an int list, remove takes a value and drops its first match, while removeIndex takes
		// a position: the 10 at index 1 goes and the later 10 stays.
		assertTrue(list.remove(10));
		assertEquals("[0, 15, 21, 30, 10, 40]", list.toString());
		// Six elements remain, so index 6 is one past the end and the message names it.
		try {
			list.get(6);
			fail();
		} catch (IndexOutOfBoundsException expected) {
			assertEquals("index: 6", expected.getMessage());
		}

		// Starts before index 1. Next returns 15, set turns it into 16, add puts 17 after it, next
		// returns 21, remove deletes that 21, and previous returns 17. That leaves [0, 16, 17, 30,
		// 10, 40] with the cursor at index 2.
		final XIntListIterator it = list.listIterator(1);
		assertEquals(15, it.next());
		it.set(16);
		it.add(17);
		assertEquals(21, it.next());
		it.remove();
		assertEquals(17, it.previous());
		assertEquals(1, it.previousIndex());
		final StringBuilder backwards = new StringBuilder();
		// Starting the iterator at size and calling previous walks the whole list from the back.
		for (final XIntListIterator back = list.listIterator(list.size()); back.hasPrevious(); ) {
			backwards.append(back.previous()).append(' ');
		}
		assertEquals("40 10 30 17 16 0 ", backwards.toString());

		final XIntLinkedList copy = new XIntLinkedList(list);
		assertEquals(list, copy);
		assertEquals(list.hashCode(), copy.hashCode());
		assertTrue(list.containsAll(ints(0, 40)));
		// [0, 16, 17, 30, 10, 40] loses 16, 30 and 40, and retainAll then drops 17. A second
		// retainAll changes nothing, so it returns false.
		assertTrue(list.removeAll(ints(16, 30, 40)));
		assertTrue(list.retainAll(ints(10, 0)));
		assertFalse(list.retainAll(ints(10, 0)));
		assertArrayEquals(new int[] { 0, 10 }, list.toArray());
		// The two elements are copied in, the next slot is set to -1, and the last slot keeps its
		// 7.
		assertArrayEquals(new int[] { 0, 10, -1, 7 }, list.toArray(new int[] { 1, 1, 1, 7 }));
		// The copy still holds the six elements from before removeAll, and equality also depends
		// on order, so [0, 10] differs from [10, 0].
		assertFalse(list.equals(copy));
		assertFalse(list.equals(ints(10, 0)));

		list.clear();
		assertTrue(list.isEmpty());
		list.add(3);
		assertEquals("[3]", list.toString());
	}

	@Test
	public void readOnlyAndSharedViewsRefuseChanges() {
		final XIntLinkedList list = ints(1, 2);
		// The view reads through to the list, so it compares equal and answers get and
		// lastIndexOf.
		final XIntList view = list.unmodifiable();
		assertEquals(list, view);
		assertEquals(2, view.get(1));
		assertEquals(1, view.lastIndexOf(2));
		refuses("Unmodifiable", () -> view.add(3));
		refuses("Unmodifiable", () -> view.remove(1));
		refuses("Unmodifiable", () -> view.removeIndex(0));
		refuses("Unmodifiable", () -> view.set(0, 5));
		refuses("Unmodifiable", () -> {
			final XIntIterator it = view.iterator();
			it.next();
			it.remove();
		});
		// The view refuses to hand out a list iterator or a sublist, with their own messages.
		refuses("List iterator not supported for unmodifiable collection", () -> view.listIterator());
		refuses("Sub-List not supported for unmodifiable collection", () -> view.subList(0, 1));
		// removeAll with no matching element returns without throwing and leaves the list
		// unchanged.
		view.removeAll(ints(9));
		assertEquals("[1, 2]", list.toString());

		// Adds made through the shared collection reach the list itself.
		final XIntCollection shared = list.shared();
		assertTrue(shared.add(3));
		// The iterator is taken while the list is [1, 2, 3]. The loop sees exactly three elements,
		// not the 4 added later. Calling remove before the first next is refused with
		// IllegalStateException.
		final XIntIterator snapshot = shared.iterator();
		list.add(4);
		try {
			snapshot.remove();
			fail();
		} catch (IllegalStateException expected) {
		}
		int seen = 0;
		while (snapshot.hasNext()) {
			if (snapshot.next() == 2) {
				// Removing through the snapshot deletes 2 from the live list, which is why the
				// shared view then shows [1, 3, 4].
				snapshot.remove();
			}
			seen++;
		}
		assertEquals(3, seen);
		assertEquals("[1, 3, 4]", shared.toString());
		refuses("Reusable iterator not supported for this shared collection", () -> shared.reusableIterator());
		refuses("Unmodifiable", () -> ((XShortList) new XShortLinkedList().unmodifiable()).add((short) 1));
		refuses("Unmodifiable", () -> new XDoubleLinkedList().unmodifiable().add(1d));

		// a read-only view of a collection that is not a list equals it both ways
		final XFloatCollectionBase floats = new XFloatCollectionBase() {
			public int size() { return list.size(); }
			public XCollection.Record head() { return list.head(); }
			public XCollection.Record tail() { return list.tail(); }
			public float valueOf(XCollection.Record r) { return 0.5f; }
			public void delete(XCollection.Record r) { list.delete(r); }
		};
		// Equality is checked in both directions, with the base and with its read-only view on
		// each side.
		assertEquals(floats, floats.unmodifiable());
		assertEquals(floats.unmodifiable(), floats);
	}

	@Test
	public void subListsKeepTheirBoundsInAllSixLists() {
		final XIntLinkedList ints = ints(0, 10, 20, 30, 40, 50);
		// The sublist covers the positions of 20 and 30. Inserting at index 0 goes before 20, and
		// inserting at size goes before 40 in the backing list.
		final XIntList intSub = ints.subList(2, 4);
		intSub.add(0, 99);
		assertEquals("[99, 20, 30]", intSub.toString());
		intSub.add(intSub.size(), 77);
		assertEquals(4, intSub.size());
		assertEquals(99, intSub.removeIndex(0));
		assertEquals("[20, 30, 77]", intSub.toString());
		assertEquals(20, intSub.get(0));
		assertTrue(intSub.addAll(0, ints(1, 2)));
		assertTrue(intSub.addAll(intSub.size(), ints(8)));
		assertEquals("[1, 2, 20, 30, 77, 8]", intSub.toString());
		// Clearing the sublist removes only its own range, so the backing list keeps 0, 10, 40 and
		// 50.
		intSub.clear();
		assertFalse(intSub.iterator().hasNext());
		assertEquals("[0, 10, 40, 50]", ints.toString());

		final XByteLinkedList bytes = new XByteLinkedList();
		final XCharLinkedList chars = new XCharLinkedList();
		final XShortLinkedList shorts = new XShortLinkedList();
		final XLongLinkedList longs = new XLongLinkedList();
		final XDoubleLinkedList doubles = new XDoubleLinkedList();
		// Fills each of the five lists with six elements: 0 to 50 in steps of 10, or a to f for
		// chars.
		for (int i = 0; i < 6; i++) {
			bytes.add((byte) (i * 10));
			chars.add((char) ('a' + i));
			shorts.add((short) (i * 10));
			longs.add(i * 10L);
			doubles.add(i * 10d);
		}
		final XByteList byteSub = bytes.subList(2, 4);
		final XCharList charSub = chars.subList(2, 4);
		final XShortList shortSub = shorts.subList(2, 4);
		final XLongList longSub = longs.subList(2, 4);
		final XDoubleList doubleSub = doubles.subList(2, 4);
		byteSub.add(0, (byte) 99);
		charSub.add(0, 'z');
		shortSub.add(0, (short) 99);
		longSub.add(0, 99L);
		doubleSub.add(0, 99d);
		assertEquals("[99, 20, 30]", byteSub.toString());
		assertEquals("[z, c, d]", charSub.toString());
		assertEquals("[99, 20, 30]", shortSub.toString());
		assertEquals("[99, 20, 30]", longSub.toString());
		assertEquals("[99.0, 20.0, 30.0]", doubleSub.toString());
		// Index 3 is the sublist's size after the first insert, so each 77 or y goes right after
		// the old second element.
		byteSub.add(3, (byte) 77);
		charSub.add(3, 'y');
		shortSub.add(3, (short) 77);
		longSub.add(3, 77L);
		doubleSub.add(3, 77d);
		// Each call drops the 99 or z at the front, as the next assertions show.
		byteSub.remove(0);
		charSub.remove(0);
		shortSub.remove(0);
		longSub.remove(0);
		doubleSub.remove(0);
		assertEquals("[20, 30, 77]", byteSub.toString());
		assertEquals("[c, d, y]", charSub.toString());
		assertEquals("[20, 30, 77]", shortSub.toString());
		assertEquals("[20, 30, 77]", longSub.toString());
		assertEquals("[20.0, 30.0, 77.0]", doubleSub.toString());
		assertEquals(20, byteSub.get(0));
		assertEquals('c', charSub.get(0));
		assertEquals(20, shortSub.get(0));
		assertEquals(20L, longSub.get(0));
		assertEquals(20d, doubleSub.get(0), 0d);
		byteSub.clear();
		charSub.clear();
		shortSub.clear();
		longSub.clear();
		doubleSub.clear();
		assertEquals("[] [] [] [] []", byteSub + " " + charSub + " " + shortSub + " " + longSub + " " + doubleSub);
		// Each backing list lost its two middle elements and everything inserted through the
		// sublist.
		assertEquals("[0, 10, 40, 50] [a, b, e, f] [0, 10, 40, 50] [0, 10, 40, 50] [0.0, 10.0, 40.0, 50.0]",
				bytes + " " + chars + " " + shorts + " " + longs + " " + doubles);
	}

	@Test
	public void subListsStayInStepWhenChangedThroughTheirIteratorOrANestedSubList() {
		final XIntLinkedList ints = ints(1, 2, 3, 4, 5, 6);
		final XByteLinkedList bytes = new XByteLinkedList();
		final XCharLinkedList chars = new XCharLinkedList();
		final XShortLinkedList shorts = new XShortLinkedList();
		final XLongLinkedList longs = new XLongLinkedList();
		final XDoubleLinkedList doubles = new XDoubleLinkedList();
		for (int i = 1; i <= 6; i++) {
			bytes.add((byte) i);
			chars.add((char) ('a' + i - 1));
			shorts.add((short) i);
			longs.add(i);
			doubles.add(i);
		}
		final XIntList intSub = ints.subList(1, 4);
		final XByteList byteSub = bytes.subList(1, 4);
		final XCharList charSub = chars.subList(1, 4);
		final XShortList shortSub = shorts.subList(1, 4);
		final XLongList longSub = longs.subList(1, 4);
		final XDoubleList doubleSub = doubles.subList(1, 4);
		// Each sublist starts as the values 2, 3 and 4, and each iterator starts before the 3.
		final XIntListIterator intIt = intSub.listIterator(1);
		final XByteListIterator byteIt = byteSub.listIterator(1);
		final XCharListIterator charIt = charSub.listIterator(1);
		final XShortListIterator shortIt = shortSub.listIterator(1);
		final XLongListIterator longIt = longSub.listIterator(1);
		final XDoubleListIterator doubleIt = doubleSub.listIterator(1);
		// Inserts 55 (or x) before the 3. Next then returns that 3, and remove deletes it, leaving
		// the sublist as 2, 55, 4.
		intIt.add(55);
		byteIt.add((byte) 55);
		charIt.add('x');
		shortIt.add((short) 55);
		longIt.add(55);
		doubleIt.add(55);
		assertEquals("3 3 c 3 3 3.0", intIt.next() + " " + byteIt.next() + " " + charIt.next() + " " + shortIt.next()
				+ " " + longIt.next() + " " + doubleIt.next());
		intIt.remove();
		byteIt.remove();
		charIt.remove();
		shortIt.remove();
		longIt.remove();
		doubleIt.remove();
		// Inserting into a nested sublist at its index 0 puts 77 before 2 in the backing list and
		// in the middle sublist as well.
		intSub.subList(0, 2).add(0, 77);
		byteSub.subList(0, 2).add(0, (byte) 77);
		charSub.subList(0, 2).add(0, 'y');
		shortSub.subList(0, 2).add(0, (short) 77);
		longSub.subList(0, 2).add(0, 77);
		doubleSub.subList(0, 2).add(0, 77);
		assertEquals("[1, 77, 2, 55, 4, 5, 6]", ints.toString());
		assertArrayEquals(new int[] { 77, 2, 55, 4 }, intSub.toArray());
		assertArrayEquals(new byte[] { 77, 2, 55, 4 }, byteSub.toArray());
		assertArrayEquals(new char[] { 'y', 'b', 'x', 'd' }, charSub.toArray());
		assertArrayEquals(new short[] { 77, 2, 55, 4 }, shortSub.toArray());
		assertArrayEquals(new long[] { 77, 2, 55, 4 }, longSub.toArray());
		assertArrayEquals(new double[] { 77, 2, 55, 4 }, doubleSub.toArray(), 0d);
		// After toFirst, next returns the 77 added through the nested sublist, so the iterator
		// follows changes made by another view.
		assertEquals("77 77 y 77 77 77.0", intIt.toFirst().next() + " " + byteIt.toFirst().next() + " "
				+ charIt.toFirst().next() + " " + shortIt.toFirst().next() + " " + longIt.toFirst().next() + " "
				+ doubleIt.toFirst().next());
	}

	@Test
	public void newBasesWalkBackOverDeletedNodesAndHashTheirElements() {
		final XShortLinkedList shorts = new XShortLinkedList();
		// [1, 2, 3, 2, 5]: removeAll drops both 2s, and retainAll of {5, 1} then drops 3.
		for (final short s : new short[] { 1, 2, 3, 2, 5 }) {
			shorts.add(s);
		}
		final XShortLinkedList twos = new XShortLinkedList();
		twos.add((short) 2);
		assertTrue(shorts.removeAll(twos));
		final XShortLinkedList keep = new XShortLinkedList();
		keep.add((short) 5);
		keep.add((short) 1);
		assertTrue(shorts.retainAll(keep));
		assertEquals("[1, 5]", shorts.toString());
		// The hash is the sum of the elements, 1 + 5.
		assertEquals(6, shorts.hashCode());
		// The slot after the last element is set to -1, and the one after that keeps its 0.
		assertArrayEquals(new short[] { 1, 5, -1, 0 }, shorts.toArray(new short[4]));

		final XDoubleLinkedList doubles = new XDoubleLinkedList();
		for (final double d : new double[] { 1.5, 0.0, -0.0, Double.NaN }) {
			doubles.add(d);
		}
		// -0.0 contributes the same hash as 0.0.
		assertEquals(Double.hashCode(1.5) + Double.hashCode(0.0) + Double.hashCode(0.0) + Double.hashCode(Double.NaN),
				doubles.hashCode());
		// NaN is not found even though the list holds it, and removeAll of 0.0 also removes -0.0.
		// Both results fit elements being matched with ==.
		assertFalse(doubles.contains(Double.NaN));
		final XDoubleLinkedList zero = new XDoubleLinkedList();
		zero.add(0.0);
		assertTrue(doubles.removeAll(zero));
		assertEquals("[1.5, NaN]", doubles.toString());
		final XDoubleLinkedList oneAndAHalf = new XDoubleLinkedList();
		oneAndAHalf.add(1.5);
		// Keeping only 1.5 drops NaN, leaving a list equal to [1.5].
		assertTrue(doubles.retainAll(oneAndAHalf));
		assertEquals(oneAndAHalf, doubles);
	}

	@Test(timeout = 5000)
	public void olderBasesClearWithoutDeletingTheTail() {
		// Collections a user builds on the five older bases, over the nodes of an int list, which
		// parks deleted nodes after its tail.
		final XIntLinkedList list = ints(3);
		// Five collection bases of different element types over the one int list. Only size, head,
		// tail and delete tie each base to it; valueOf returns a constant.
		final Runnable[] clears = {
			new XByteCollectionBase() {
				public int size() { return list.size(); }
				public XCollection.Record head() { return list.head(); }
				public XCollection.Record tail() { return list.tail(); }
				public byte valueOf(XCollection.Record r) { return 0; }
				public void delete(XCollection.Record r) { list.delete(r); }
			}::clear,
			new XCharCollectionBase() {
				public int size() { return list.size(); }
				public XCollection.Record head() { return list.head(); }
				public XCollection.Record tail() { return list.tail(); }
				public char valueOf(XCollection.Record r) { return 0; }
				public void delete(XCollection.Record r) { list.delete(r); }
			}::clear,
			new XLongCollectionBase() {
				public int size() { return list.size(); }
				public XCollection.Record head() { return list.head(); }
				public XCollection.Record tail() { return list.tail(); }
				public long valueOf(XCollection.Record r) { return 0; }
				public void delete(XCollection.Record r) { list.delete(r); }
			}::clear,
			new XFloatCollectionBase() {
				public int size() { return list.size(); }
				public XCollection.Record head() { return list.head(); }
				public XCollection.Record tail() { return list.tail(); }
				public float valueOf(XCollection.Record r) { return 0; }
				public void delete(XCollection.Record r) { list.delete(r); }
			}::clear,
			new XBooleanCollectionBase() {
				public int size() { return list.size(); }
				public XCollection.Record head() { return list.head(); }
				public XCollection.Record tail() { return list.tail(); }
				public boolean valueOf(XCollection.Record r) { return false; }
				public void delete(XCollection.Record r) { list.delete(r); }
			}::clear };
		// Each round turns [3] into [3, 1], clears it through one base, then adds 3, so the list
		// must read [3] again; the timeout stops a clear that keeps walking.
		for (final Runnable clear : clears) {
			list.add(1);
			clear.run();
			list.add(3);
			assertEquals("[3]", list.toString());
		}
	}
}
