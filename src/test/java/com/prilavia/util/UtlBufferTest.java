/*
 * Tests UtlBuffer's copies between heap buffers, direct buffers and primitive arrays, together
 * with wiping, dumping and releasing. Direct buffers use native byte order, and every check reads
 * by absolute index, so no buffer position is moved. Several cases use sliced or read-only heap
 * buffers, so that an array offset or a missing accessible array is part of the path under test.
 */
package com.prilavia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class UtlBufferTest {
	private static ByteBuffer direct(final int capacity) {
		// Native order lets typed copies from Java arrays be read back with getInt and the like.
		return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
	}

	/**
	 * Reads by absolute index across the whole capacity and leaves the position unchanged.
	 */
	private static byte[] bytes(final ByteBuffer buffer) {
		final byte[] out = new byte[buffer.capacity()];
		for (int i = 0; i < out.length; i++) {
			out[i] = buffer.get(i);
		}
		return out;
	}

	@Test
	public void copiesBetweenHeapDirectAndArraysThenDumpsAndReleases() {
		final ByteBuffer heap = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5, 6 });
		final ByteBuffer dir = direct(8);
		// Copies heap bytes 1 to 4, which are 2, 3, 4 and 5, into dir at bytes 2 to 5.
		UtlBuffer.copy(heap, 1, dir, 2, 4);
		final byte[] out = new byte[6];
		// Copies them back into out at index 1, giving {0,2,3,4,5,0}.
		UtlBuffer.copy(dir, 2, out, 1, 4);
		assertArrayEquals(new byte[] { 0, 2, 3, 4, 5, 0 }, out);
		UtlBuffer.copy(new byte[] { 9, 8 }, 0, dir, 0, 2);
		assertArrayEquals(new byte[] { 9, 8, 2, 3, 4, 5, 0, 0 }, bytes(dir));

		final String dump = UtlBuffer.dump(dir);
		// The dump ends with the hex of the eight bytes, written in two groups of four.
		assertTrue(dump, dump.endsWith("<09080203 04050000>"));
		// fromDump rebuilds a buffer whose contents equal the dumped one.
		assertEquals(ByteBuffer.wrap(bytes(dir)), UtlBuffer.fromDump(dump));

		// Releases a 1 MiB direct buffer; passing a heap buffer is expected not to throw.
		UtlBuffer.releaseBuffer(direct(1 << 20));
		UtlBuffer.releaseBuffer(heap);
	}

	@Test
	public void copiesFromAReadOnlyHeapBuffer() {
		final ByteBuffer readOnly = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4 }).asReadOnlyBuffer();
		final ByteBuffer heap = ByteBuffer.allocate(4);
		// A read-only buffer hides its array, so these three copies go through another route; each
		// takes three or two bytes starting at offset 1 or 0.
		UtlBuffer.copy(readOnly, 1, heap, 0, 3);
		assertArrayEquals(new byte[] { 2, 3, 4, 0 }, heap.array());
		final ByteBuffer dir = direct(4);
		UtlBuffer.copy(readOnly, 1, dir, 1, 3);
		assertArrayEquals(new byte[] { 0, 2, 3, 4 }, bytes(dir));
		final byte[] out = new byte[4];
		UtlBuffer.copy(readOnly, 0, out, 0, 2);
		assertArrayEquals(new byte[] { 1, 2, 0, 0 }, out);
	}

	@Test
	public void releasingADuplicateFailsWithoutFreeingTheOwner() {
		final ByteBuffer owner = direct(64);
		try {
			// A duplicate does not own the memory, so releasing it throws, and the owner must
			// still be readable and writable afterwards.
			UtlBuffer.releaseBuffer(owner.duplicate());
			fail();
		}
		catch (RuntimeException expected) {
		}
		owner.putInt(0, 7);
		assertEquals(7, owner.getInt(0));
		UtlBuffer.releaseBuffer(owner);
	}

	@Test
	public void typedCopiesUseTheArrayOffsetAsAnElementIndex() {
		final ByteBuffer dir = direct(32);
		// The array offset counts elements, so offset 2 copies 3 and 4, while the buffer offset
		// counts bytes and the second int sits at byte 4.
		UtlBuffer.copy(new int[] { 1, 2, 3, 4 }, 2, dir, 0, 2);
		assertEquals(3, dir.getInt(0));
		assertEquals(4, dir.getInt(4));
		final int[] ints = new int[4];
		UtlBuffer.copy(dir, 0, ints, 1, 2);
		assertArrayEquals(new int[] { 0, 3, 4, 0 }, ints);

		final char[] chars = new char[3];
		UtlBuffer.copy(new char[] { 'a', 'b', 'c' }, 1, dir, 0, 2);
		// Each typed pair writes two elements from index 1 into the buffer and reads them back to
		// index 1, so every result is {0, second, third}.
		UtlBuffer.copy(dir, 0, chars, 1, 2);
		assertArrayEquals(new char[] { 0, 'b', 'c' }, chars);

		final short[] shorts = new short[3];
		UtlBuffer.copy(new short[] { 1, 2, 3 }, 1, dir, 0, 2);
		UtlBuffer.copy(dir, 0, shorts, 1, 2);
		assertArrayEquals(new short[] { 0, 2, 3 }, shorts);

		final float[] floats = new float[3];
		UtlBuffer.copy(new float[] { 1f, 2f, 3f }, 1, dir, 0, 2);
		UtlBuffer.copy(dir, 0, floats, 1, 2);
		assertArrayEquals(new float[] { 0f, 2f, 3f }, floats, 0f);

		final long[] longs = new long[3];
		UtlBuffer.copy(new long[] { 1, 2, 3 }, 1, dir, 0, 2);
		UtlBuffer.copy(dir, 0, longs, 1, 2);
		assertArrayEquals(new long[] { 0, 2, 3 }, longs);

		final double[] doubles = new double[3];
		UtlBuffer.copy(new double[] { 1, 2, 3 }, 1, dir, 0, 2);
		UtlBuffer.copy(dir, 0, doubles, 1, 2);
		assertArrayEquals(new double[] { 0, 2, 3 }, doubles, 0);
	}

	@Test
	public void wipeZeroesOnlyTheRangeAtTheOffset() {
		final ByteBuffer heap = ByteBuffer.allocate(16);
		// The slice starts at byte 4 of its array, so arrayOffset is 4 and the wipe offset must be
		// added to it.
		final ByteBuffer sliced = ((ByteBuffer) ByteBuffer.wrap(new byte[20]).position(4)).slice();
		final ByteBuffer dir = direct(16);
		for (ByteBuffer buffer : new ByteBuffer[] { heap, sliced, dir }) {
			for (int i = 0; i < 16; i++) {
				buffer.put(i, (byte) 1);
			}
			UtlBuffer.wipe(buffer, 8, 4);
			final byte[] got = new byte[16];
			for (int i = 0; i < 16; i++) {
				got[i] = buffer.get(i);
			}
			// Only bytes 8 to 11 are cleared, in every kind of buffer.
			assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1 }, got);
		}
	}

	@Test
	public void copyFromDirectIntoASlicedHeapBufferHonoursItsArrayOffset() {
		final byte[] backing = new byte[12];
		final ByteBuffer sliced = ((ByteBuffer) ByteBuffer.wrap(backing).position(4)).slice();
		final ByteBuffer dir = direct(4);
		dir.put(0, (byte) 9).put(1, (byte) 8);
		// Index 1 of the slice is backing index 5, so 9 and 8 land at 5 and 6.
		UtlBuffer.copy(dir, 0, sliced, 1, 2);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 9, 8, 0, 0, 0, 0, 0 }, backing);
	}
}
