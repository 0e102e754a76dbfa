/*
 * Tests IOElasticBuffer, a growable view over a reference-counted IOBuffer. It checks typed access
 * by offset, growth that keeps content and sizes later buffers by a highwater mark, copy-on-write
 * sharing between two views, and read-only windows over another buffer. Each test ends with reset
 * so the backing references it held are released.
 */
package com.prilavia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class IOElasticBufferTest {
	@Test
	public void growsAsWrittenAndReadsBackThroughStreams() throws Exception {
		final IOElasticBuffer buf = IOElasticBuffer.create(16);
		for (int i = 0; i < 100; i++) {
			// One hundred ints fill offsets 0 to 399, far past the initial 16, so the buffer grows
			// several times as it is written.
			buf.putInt(i * 4, i);
		}
		final int len = buf.putString(400, "h\u00e9llo");
		// The stream writes from the offset just past the string, and the length then becomes 400
		// + len + 3.
		final OutputStream out = buf.outputStream(400 + len);
		out.write(new byte[] { 7, 8, 9 });
		assertEquals(400 + len + 3, buf.getLength());
		for (int i = 0; i < 100; i++) {
			assertEquals(i, buf.getInt(i * 4));
		}
		assertEquals("h\u00e9llo", buf.getString(400, len));

		final InputStream in = buf.inputStream(400 + len);
		final byte[] read = new byte[5];
		// Only the 3 bytes up to the length can be read, so the last two array slots stay 0, and
		// the next read gives -1.
		assertEquals(3, in.read(read, 0, 5));
		assertEquals(-1, in.read());
		assertArrayEquals(new byte[] { 7, 8, 9, 0, 0 }, read);

		final long[] longs = new long[3];
		// Writes longs 20 and 30 from source index 1 at offset 0, then reads them into longs[1]
		// and longs[2], leaving longs[0] as 0.
		buf.putFrom(0, new long[] { 10, 20, 30 }, 1, 2).getTo(0, longs, 1, 2);
		assertArrayEquals(new long[] { 0, 20, 30 }, longs);
		// The dump of the first four bytes shows the long 20 (0x14) stored low byte first.
		assertTrue(buf.dump("p", 0, 4).endsWith("<14000000>"));
		buf.reset();
	}

	@Test
	public void growthKeepsContentRaisesHighwaterAndSizesTheNextBuffer() {
		// The supplier sets the size of the first backing buffer to 40.
		final IOElasticBuffer buf = IOElasticBuffer.create(() -> 40);
		buf.putLong(0, 99L);
		final IOBuffer first = buf.getBackingBufferUnsafe();
		assertEquals(40, first.getCapacity());
		assertEquals(8, buf.getLength());
		assertFalse(buf.isResizeNeededFor(32, 8));
		// An 8-byte write at 32 ends at 40 and fits, while one at 33 needs 41 bytes and forces a
		// resize.
		assertTrue(buf.isResizeNeededFor(33, 8));

		// Writing at 1000 moves the content into a new buffer, and the old one is released, so its
		// owner count is 0.
		buf.putLong(1000, 1L);
		assertNotSame(first, buf.getBackingBufferUnsafe());
		assertEquals(0, first.getOwnerCount());
		assertEquals(99L, buf.getLong(0));
		assertEquals(1008, buf.getLength());
		buf.setLength(10);
		assertEquals(10, buf.getLength());
		// Shrinking the length leaves the highwater mark at the largest length reached.
		assertEquals(1008, buf.getHighwater());

		buf.reset(true);
		assertFalse(buf.hasBackingBuffer());
		assertEquals(0, buf.getLength());
		buf.putByte(0, (byte) 1);
		// After reset(true) drops the backing buffer, the next write allocates at least the
		// highwater of 1008 bytes.
		assertTrue(buf.getBackingBufferUnsafe().getCapacity() >= 1008);
		buf.reset();
	}

	@Test
	public void sharedBuffersForkOnTheFirstWrite() {
		final IOElasticBuffer a = IOElasticBuffer.create(32);
		a.putInt(0, 5);
		final IOElasticBuffer b = IOElasticBuffer.create(32);
		// b now holds a reference to a's buffer, so there are two owners.
		b.shareBackingBuffer(a);
		final IOBuffer shared = a.getBackingBufferUnsafe();
		assertSame(shared, b.getBackingBufferUnsafe());
		assertEquals(2, shared.getOwnerCount());
		assertEquals(5, b.getInt(0));

		// b's first write copies the shared buffer before changing it, so a still reads 5.
		b.putInt(0, -9);
		assertEquals(-9, b.getInt(0));
		assertEquals(5, a.getInt(0));
		assertNotSame(shared, b.getBackingBufferUnsafe());
		assertEquals(1, shared.getOwnerCount());
		// the other side is still copy-on-write: its first write forks it too
		a.putInt(4, 6);
		assertEquals(0, shared.getOwnerCount());
		assertEquals(5, a.getInt(0));
		a.reset();
		b.reset();
	}

	@Test
	public void aWrappedBufferIsAReadOnlyWindowHoldingItsOwnReference() {
		// The source buffer is 12 bytes with an int at offset 4, and the window below covers
		// offsets 4 to 11.
		final IOBuffer src = IOBuffer.create(12);
		src.putInt(4, 1234);
		final IOElasticBuffer buf = IOElasticBuffer.create(8);
		// Wrapping takes its own reference to src, and reads at 0 map to src offset 4.
		buf.wrapBackingBuffer(src, 4, 8);
		assertEquals(2, src.getOwnerCount());
		assertEquals(1234, buf.getInt(0));
		assertTrue(buf.isReadOnly());
		try {
			buf.putInt(0, 1);
			fail();
		}
		catch (IllegalStateException expected) {
		}
		try {
			// A window of 8 bytes from offset 8 would end at 16, past src's 12 bytes.
			buf.wrapBackingBuffer(src, 8, 8);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		try {
			// Length is bounded by the window's 8 bytes, not by src.
			buf.setLength(12); // past the window's end, within src
			fail();
		}
		catch (IllegalStateException expected) {
		}
		buf.reset();
		// reset gives back the window's reference, and later writes go to a buffer of the elastic
		// buffer's own.
		assertEquals(1, src.getOwnerCount());
		buf.putInt(0, 1);
		assertFalse(buf.isReadOnly());
		src.dispose();
		buf.reset();
	}
}
