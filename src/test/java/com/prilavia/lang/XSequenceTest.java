/*
 * Exercises the serialized sequences of primitive values over native memory. wrap makes a view
 * that reads bytes in place, while setFrom copies them into a sequence that owns its data. Either
 * is read element by element as an iterator or copied out whole with getTo, which returns the
 * number of bytes written, and reset returns a sequence to the uninitialized state. Each test uses
 * one 128-byte IOBuffer, disposed after it.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Test;

import com.prilavia.io.IOBuffer;

public class XSequenceTest {
	/**
	 * JUnit builds a new instance per test, so each test gets its own buffer and address.
	 */
	private final IOBuffer buffer = IOBuffer.create(128);
	private final long addr = buffer.getNativeAddress();

	@After
	public void dispose() {
		buffer.dispose();
	}

	@Test
	public void intSequenceWrapsCopiesAndResets() {
		buffer.putFrom(8, new int[] { 7, -8, 9 }, 0, 3);
		// Fourteen bytes hold three 4-byte ints plus two spare bytes, so the count is 3 and the
		// serialized length 12.
		final XIntSequence wrapped = XIntSequence.create().wrap(buffer, 8, 14); // 2 spare bytes ignored
		assertEquals(3, wrapped.numElements());
		assertEquals(12, wrapped.serializedLength());
		assertEquals(7, wrapped.next());
		assertEquals(-8, wrapped.next());
		assertEquals(9, wrapped.next());
		assertFalse(wrapped.hasNext());
		try {
			wrapped.next();
			fail();
		} catch (NoSuchElementException expected) {
		}
		assertEquals(7, wrapped.toFirst().next());

		// The cast picks the iterator overload; the copy still holds all three values although
		// wrapped had already been read from.
		final XIntSequence copy = XIntSequence.create().setFrom((XIntIterator) wrapped);
		assertTrue(copy.isOwned());
		// The wrapped view reads the new first value, while the copy keeps 7, as the array filled
		// below shows.
		IOBuffer.putInt(addr, 8, 100); // the wrapped view sees it, the copy does not
		assertEquals(100, wrapped.iterator().next());
		final int[] ints = new int[4];
		// Writing from array index 1 leaves index 0 at zero; 12 is the byte count, not the element
		// count.
		assertEquals(12, copy.getTo(ints, 1));
		assertArrayEquals(new int[] { 0, 7, -8, 9 }, ints);
		final byte[] bytes = new byte[12];
		assertEquals(12, copy.getTo(bytes, 0));
		// At offset 64 the second int lands at 64 + 4 = 68; at address offset 80 the third lands
		// at 80 + 8 = 88.
		assertEquals(12, copy.getTo(buffer, 64));
		assertEquals(-8, IOBuffer.getInt(addr, 68));
		assertEquals(12, copy.getTo(addr, 80));
		assertEquals(9, IOBuffer.getInt(addr, 88));

		// After reset, reading throws IllegalStateException, and the test expects setFrom on the
		// reset sequence to throw IllegalArgumentException.
		copy.reset();
		assertFalse(copy.isInitialized());
		try {
			copy.hasNext();
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			copy.setFrom(new XIntArrayIterator(ints));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			wrapped.remove();
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void everySequenceReadsItsSerializedElements() {
		// Booleans take one byte each, 1 for true and 0 for false.
		IOBuffer.putByte(addr, 0, (byte) 1);
		IOBuffer.putByte(addr, 1, (byte) 0);
		XBooleanSequence bools = XBooleanSequence.create().wrap(buffer, 0, 2);
		assertTrue(bools.next());
		assertFalse(bools.next());
		bools = XBooleanSequence.create().setFrom(buffer, 0, 2);
		final boolean[] boolArray = new boolean[2];
		assertEquals(2, bools.getTo(boolArray, 0));
		assertTrue(boolArray[0] && !boolArray[1]);

		buffer.putFrom(0, new byte[] { 5, -6 }, 0, 2);
		final XByteSequence bytes = XByteSequence.create().setFrom(addr, 0, 2);
		assertEquals(5, bytes.next());
		assertEquals(-6, bytes.next());
		assertEquals(2, XByteSequence.create().setFrom(bytes).serializedLength());

		buffer.putFrom(0, new char[] { 'h', 'i' }, 0, 2);
		// Chars take two bytes, so four bytes hold two chars and getTo reports 4.
		final XCharSequence chars = XCharSequence.create().wrap(addr, 0, 4);
		final char[] charArray = new char[2];
		assertEquals(4, chars.getTo(charArray, 0));
		assertArrayEquals(new char[] { 'h', 'i' }, charArray);

		buffer.putFrom(0, new short[] { 300, -2 }, 0, 2);
		final XShortSequence shorts = XShortSequence.create().setFrom(buffer, 0, 4);
		assertEquals(300, shorts.next());
		// The copy starts at 300 although one element of shorts was already read.
		final XShortSequence shortCopy = XShortSequence.create().setFrom(shorts);
		assertEquals(300, shortCopy.next());
		assertEquals(-2, shortCopy.next());

		buffer.putFrom(0, new long[] { Long.MIN_VALUE, 3L }, 0, 2);
		final XLongSequence longs = XLongSequence.create().wrap(buffer, 0, 16);
		final long[] longArray = new long[2];
		assertEquals(16, XLongSequence.create().setFrom(longs).getTo(longArray, 0));
		assertArrayEquals(new long[] { Long.MIN_VALUE, 3L }, longArray);

		buffer.putFrom(0, new float[] { 1.5f, -0.25f }, 0, 2);
		final XFloatSequence floats = XFloatSequence.create().wrap(buffer, 0, 8);
		assertEquals(1.5f, floats.next(), 0f);
		assertEquals(-0.25f, floats.next(), 0f);

		buffer.putFrom(8, new double[] { Math.PI, -1e300 }, 0, 2);
		final XDoubleSequence doubles = XDoubleSequence.create().setFrom(buffer, 8, 16);
		final double[] doubleArray = new double[2];
		assertEquals(16, doubles.getTo(doubleArray, 0));
		assertArrayEquals(new double[] { Math.PI, -1e300 }, doubleArray, 0d);
		// The cast picks the iterator overload of setFrom.
		assertEquals(Math.PI, XDoubleSequence.create().setFrom((XDoubleIterator) doubles).next(), 0d);
		doubles.reset();
		assertFalse(doubles.isInitialized());
	}
}
