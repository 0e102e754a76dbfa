/*
 * Tests pin down how IOBuffer behaves: typed values at byte offsets, static address-based helpers
 * for UTF-8 and ASCII text, ASCII numbers, varints, wiping and dumping, slab sizing, pooled reuse,
 * owner counting, growth, wrapping ByteBuffers, and copies to and from arrays. Most tests take a
 * native address from a buffer and pass it to the static helpers, so both paths write the same
 * memory. Each test disposes every buffer it creates, and the pool tests rely on a disposed buffer
 * being handed out again by the next create of the same size.
 */
package com.prilavia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import org.junit.Test;

public class IOBufferTest {
	/**
	 * Each getVarint call overwrites this with the number of bytes it read, so an assertion on it
	 * checks only the latest read.
	 */
	private final IOBuffer.VarintDeserializeLength consumed = new IOBuffer.VarintDeserializeLength();

	@Test
	public void putsAndGetsEveryKindOfValueThenCopiesWipesAndDumps() {
		// Values are packed without overlap: the byte is at 0, the short at 1–2, the char at 3–4,
		// the int at 5–8, the float at 9–12, the long at 13–20 and the double at 21–28. Text
		// starts at 30.
		final IOBuffer buf = IOBuffer.create(200);
		buf.putByte(0, (byte) -1);
		buf.putShort(1, (short) -2);
		buf.putChar(3, 'Z');
		buf.putInt(5, 0x01020304);
		buf.putFloat(9, 1.5f);
		buf.putLong(13, -5L);
		buf.putDouble(21, 3.25);
		assertEquals(-1, buf.getByte(0));
		assertEquals(255, buf.getUnsignedByte(0));
		assertEquals(-2, buf.getShort(1));
		assertEquals('Z', buf.getChar(3));
		assertEquals(0x01020304, buf.getInt(5));
		assertEquals(1.5f, buf.getFloat(9), 0f);
		assertEquals(-5L, buf.getLong(13));
		assertEquals(3.25, buf.getDouble(21), 0);

		final long addr = buf.getNativeAddress();
		final int utf8 = IOBuffer.putUTF8CharSequence(addr, 30, "h\u00e9llo \u20ac");
		// UTF-8 length is h(1) + é(2) + "llo "(4) + €(3) = 10 bytes.
		assertEquals(10, utf8);
		assertEquals("h\u00e9llo \u20ac", IOBuffer.getUTF8CharSequence(addr, 30, utf8));
		assertEquals(5, IOBuffer.putASCIICharSequence(addr, 40, "ascii"));
		assertEquals("ascii", IOBuffer.getASCIICharSequence(addr, 40, 5));

		final IOBuffer.ParsedCount parsed = new IOBuffer.ParsedCount();
		final int longLen = IOBuffer.putLongAsASCIICharSequence(addr, 50, Long.MIN_VALUE);
		IOBuffer.putASCIIChar(addr, 50 + longLen, '|');
		assertEquals("-9223372036854775808", IOBuffer.getASCIICharSequence(addr, 50, longLen));
		assertEquals(Long.MIN_VALUE, IOBuffer.getLongFromASCIICharSequence(addr, 50, '|', 100, parsed));
		// The count is 21 because it includes the '|' terminator after the 20 characters of the
		// number.
		assertEquals(21, parsed.value);
		// With 2 decimals, -123.456 rounds to "-123.46", which is 7 characters at 80–86, so '|'
		// lands at 87.
		final int doubleLen = IOBuffer.putDoubleAsASCIICharSequence(addr, 80, -123.456, 2);
		IOBuffer.putASCIIChar(addr, 80 + doubleLen, '|');
		assertEquals("-123.46", IOBuffer.getASCIICharSequence(addr, 80, doubleLen));
		assertEquals(-123.46, IOBuffer.getDoubleFromASCIICharSequence(addr, 80, '|', 100, parsed), 0);
		assertEquals(-123.46, buf.getDoubleFromASCIICharSequence(80, '|', 100, parsed), 0);
		try {
			// The limit 83 falls before the '|' at 87, so the parse must fail instead of reading
			// past it.
			IOBuffer.getDoubleFromASCIICharSequence(addr, 80, '|', 83, parsed);
			fail("read past the limit");
		}
		catch (RuntimeException expected) {
			assertEquals("missing termination character '|'", expected.getMessage());
		}

		// 300 needs 9 bits, which is two 7-bit groups and so two bytes. 1L << 35 needs 36 bits,
		// which is six groups.
		assertEquals(2, IOBuffer.putVarint32(addr, 100, 300));
		assertEquals(300, IOBuffer.getVarint32(addr, 100, consumed));
		assertEquals(6, IOBuffer.putVarint64(addr, 100, 1L << 35));
		assertEquals(1L << 35, IOBuffer.getVarint64(addr, 100, consumed));
		assertEquals(6, consumed.value);

		final IOBuffer copy = buf.copy();
		assertEquals(200, copy.getLength());
		assertEquals(0x01020304, copy.getInt(5));
		// Only buf's bytes 5–8 are zeroed; the copy keeps the int, so copy() owns separate memory.
		IOBuffer.wipe(addr, 5, 4);
		assertEquals(0, buf.getInt(5));
		assertEquals(0x01020304, copy.getInt(5));
		// Bytes 0–4 are ff, then fe ff for the short -2, then 5a 00 for 'Z'. This fixes a
		// little-endian layout.
		assertTrue(IOBuffer.dump(addr, 0, 5).endsWith("<fffeff5a 00>"));
		copy.dispose();
		buf.dispose();
	}

	@Test
	public void utf8RangeReturnsTheBytesWrittenForTheRange() {
		final IOBuffer buf = IOBuffer.create(16);
		assertEquals(3, IOBuffer.putUTF8CharSequence(buf.getNativeAddress(), 0, "abcd\u00e9", 0, 3));
		// Indices 2–4 give é(2) + €(3) = 5 bytes, written from offset 0 over the earlier bytes.
		assertEquals(5, buf.putUTF8CharSequence(0, "xy\u00e9\u20ac", 2, 4));
		assertEquals("\u00e9\u20ac", IOBuffer.getUTF8CharSequence(buf.getNativeAddress(), 0, 5));
		buf.dispose();
	}

	@Test
	public void noWipeHoldsForOneReuseOfAPooledBuffer() {
		final IOBuffer first = IOBuffer.create(100);
		first.putLong(0, 7L);
		// setNoWipe skips the wipe on this dispose only, so the next reuse still sees 7. The
		// dispose after that wipes again, and the third reuse reads 0.
		first.setNoWipe().dispose();
		final IOBuffer second = IOBuffer.create(100);
		assertSame(first, second);
		assertEquals(7L, second.getLong(0));
		second.dispose();
		final IOBuffer third = IOBuffer.create(100);
		assertSame(first, third);
		assertEquals(0L, third.getLong(0));
		third.dispose();
	}

	@Test
	public void createPicksTheSmallestSlabThatHoldsTheLength() {
		// Slabs start at 32 bytes. They grow in steps of 4 up to 104 and then in larger steps (105
		// → 112). The last of the 160 slabs, index 159, holds 30 MiB, and slab() returns -1 above
		// that.
		assertEquals(160, IOBuffer.numSlabs());
		assertEquals(32, IOBuffer.slabSize(0));
		assertEquals(32, IOBuffer.slabSize(32));
		assertEquals(36, IOBuffer.slabSize(33));
		assertEquals(104, IOBuffer.slabSize(100));
		assertEquals(104, IOBuffer.slabSize(104));
		assertEquals(112, IOBuffer.slabSize(105));
		assertEquals(30 * 1024 * 1024, IOBuffer.slabSize(30 * 1024 * 1024));
		assertEquals(159, IOBuffer.slab(30 * 1024 * 1024));
		assertEquals(-1, IOBuffer.slab(30 * 1024 * 1024 + 1));

		final IOBuffer pooled = IOBuffer.create(100);
		assertEquals(104, pooled.getCapacity());
		assertEquals(100, pooled.getLength());
		assertTrue(pooled.getPool() != null);
		pooled.dispose();
		// A length above the largest slab is allocated at exactly that size and has no pool.
		final IOBuffer unpooled = IOBuffer.create(31 * 1024 * 1024);
		assertEquals(31 * 1024 * 1024, unpooled.getCapacity());
		assertEquals(null, unpooled.getPool());
		unpooled.dispose();
	}

	@Test
	public void ownersAcquireAndDisposeOnceEach() {
		final IOBuffer buf = IOBuffer.create(40);
		assertEquals(1, buf.getOwnerCount());
		assertSame(buf, buf.acquire());
		assertEquals(2, buf.getOwnerCount());
		buf.dispose();
		assertEquals(1, buf.getOwnerCount());
		buf.dispose();
		assertEquals(0, buf.getOwnerCount());
		// a second dispose and then an acquire are refused; together they leave the count at 0
		try {
			buf.dispose();
			fail();
		}
		catch (IllegalStateException expected) {
		}
		try {
			buf.acquire();
			fail();
		}
		catch (IllegalStateException expected) {
		}
		assertEquals(0, buf.getOwnerCount());
		final IOBuffer taken = IOBuffer.create(40);
		// While the buffer is taken, dispose is refused; releaseBuffer lifts that and returns the
		// buffer so it can be disposed.
		taken.takeBuffer();
		try {
			taken.dispose();
			fail();
		}
		catch (IllegalStateException expected) {
		}
		taken.releaseBuffer().dispose();
		assertEquals(0, taken.getOwnerCount());
	}

	@Test
	public void ensureCapacityKeepsOrReplacesTheBuffer() {
		final IOBuffer buf = IOBuffer.create(10);
		buf.putInt(0, 42);
		// 30 still fits the 32-byte slab chosen for length 10, so the same object comes back with
		// its length raised to 30.
		assertSame(buf, IOBuffer.ensureCapacity(buf, 30, true));
		assertEquals(30, buf.getLength());
		// 300 exceeds the capacity, so a new buffer is returned holding the old contents, and the
		// old buffer is disposed down to 0 owners.
		final IOBuffer grown = IOBuffer.ensureCapacity(buf, 300, true);
		assertNotSame(buf, grown);
		assertEquals(0, buf.getOwnerCount());
		assertEquals(1, grown.getOwnerCount());
		assertEquals(42, grown.getInt(0));
		assertEquals(300, grown.getLength());
		grown.dispose();
	}

	@Test
	public void wrapsAByteBufferAndReleasesAMappedOneOnDispose() throws Exception {
		final ByteBuffer plain = ByteBuffer.allocateDirect(64);
		final IOBuffer wrapped = IOBuffer.wrap(plain);
		assertEquals(1, wrapped.getOwnerCount());
		assertEquals(64, wrapped.getLength());
		wrapped.putInt(4, 77);
		// The wrapped buffer writes into the ByteBuffer's own memory, so the int is visible
		// through the ByteBuffer.
		assertEquals(77, plain.getInt(4));
		wrapped.dispose();

		final File file = File.createTempFile("iobuffer", ".bin");
		file.deleteOnExit();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			final MappedByteBuffer mapped = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 64);
			final IOBuffer mappedBuf = IOBuffer.wrap(mapped);
			mappedBuf.putInt(0, 4242);
			mappedBuf.dispose();
			assertEquals(0, mappedBuf.getOwnerCount());
		}
		// After dispose the mapped write has reached the file. It is read back in IOBuffer's byte
		// order.
		assertEquals(4242, ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(IOBuffer.getByteOrder()).getInt(0));
	}

	@Test
	public void varintsTakeOneByteForEachSevenBitsAndRejectRunawayInput() {
		final IOBuffer buf = IOBuffer.create(16);
		final long addr = buf.getNativeAddress();
		final int[] values = { 0, 127, 128, 16383, 16384, Integer.MAX_VALUE, -1 };
		// Each byte carries 7 bits: 127 fits in one, 128 and 16383 take two, and 16384 takes
		// three. Integer.MAX_VALUE and -1 take five.
		final int[] lengths = { 1, 1, 2, 2, 3, 5, 5 };
		for (int i = 0; i < values.length; i++) {
			assertEquals(lengths[i], IOBuffer.varint32SerializedLength(values[i]));
			assertEquals(lengths[i], IOBuffer.putVarint32(addr, 0, values[i]));
			assertEquals(values[i], IOBuffer.getVarint32(addr, 0, consumed));
			assertEquals(lengths[i], consumed.value);
		}
		// Long.MAX_VALUE has 63 bits, so 9 groups. -1L uses all 64 bits and needs 10.
		assertEquals(9, IOBuffer.putVarint64(addr, 0, Long.MAX_VALUE));
		assertEquals(10, IOBuffer.varint64SerializedLength(-1L));
		assertEquals(10, IOBuffer.putVarint64(addr, 0, -1L));
		assertEquals(-1L, IOBuffer.getVarint64(addr, 0, consumed));
		// getVarint32 accepts the 10-byte 64-bit encoding of -1, yields -1 and reports all 10
		// bytes consumed.
		assertEquals(-1, IOBuffer.getVarint32(addr, 0, consumed));
		assertEquals(10, consumed.value);

		// Eleven bytes that all have the continuation bit set never end, so both readers must
		// reject them.
		for (int i = 0; i < 11; i++) {
			IOBuffer.putByte(addr, i, (byte) 0x80);
		}
		try {
			IOBuffer.getVarint32(addr, 0, consumed);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		try {
			IOBuffer.getVarint64(addr, 0, consumed);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		buf.dispose();
	}

	@Test
	public void typedArrayCopiesUseTheArrayOffsetAsAnElementIndex() {
		final IOBuffer buf = IOBuffer.create(64);
		final long addr = buf.getNativeAddress();
		// The offset and count are element indices: ints 3 and 4 (from index 2) land at bytes 0
		// and 4.
		IOBuffer.putFrom(addr, 0, new int[] { 1, 2, 3, 4 }, 2, 2);
		assertEquals(3, IOBuffer.getInt(addr, 0));
		assertEquals(4, IOBuffer.getInt(addr, 4));
		final int[] ints = new int[4];
		IOBuffer.getTo(addr, 0, ints, 1, 2);
		assertArrayEquals(new int[] { 0, 3, 4, 0 }, ints);

		final short[] shorts = new short[3];
		IOBuffer.putFrom(addr, 0, new short[] { 1, 2, 3 }, 1, 2);
		IOBuffer.getTo(addr, 0, shorts, 1, 2);
		assertArrayEquals(new short[] { 0, 2, 3 }, shorts);

		final char[] chars = new char[3];
		IOBuffer.putFrom(addr, 0, new char[] { 'a', 'b', 'c' }, 1, 2);
		IOBuffer.getTo(addr, 0, chars, 1, 2);
		assertArrayEquals(new char[] { 0, 'b', 'c' }, chars);

		final float[] floats = new float[3];
		IOBuffer.putFrom(addr, 0, new float[] { 1f, 2f, 3f }, 1, 2);
		IOBuffer.getTo(addr, 0, floats, 1, 2);
		assertArrayEquals(new float[] { 0f, 2f, 3f }, floats, 0f);

		final long[] longs = new long[3];
		IOBuffer.putFrom(addr, 0, new long[] { 1, 2, 3 }, 1, 2);
		IOBuffer.getTo(addr, 0, longs, 1, 2);
		assertArrayEquals(new long[] { 0, 2, 3 }, longs);

		final double[] doubles = new double[3];
		IOBuffer.putFrom(addr, 0, new double[] { 1, 2, 3 }, 1, 2);
		IOBuffer.getTo(addr, 0, doubles, 1, 2);
		assertArrayEquals(new double[] { 0, 2, 3 }, doubles, 0);

		final byte[] bytes = new byte[3];
		IOBuffer.putFrom(addr, 0, new byte[] { 1, 2, 3 }, 1, 2);
		IOBuffer.getTo(addr, 0, bytes, 1, 2);
		assertArrayEquals(new byte[] { 0, 2, 3 }, bytes);
		buf.dispose();
	}

	@Test
	public void heapByteBufferCopiesHonourTheArrayOffset() {
		final IOBuffer buf = IOBuffer.create(8);
		final long addr = buf.getNativeAddress();
		final byte[] backing = new byte[10];
		// The slice starts at backing[4], so its index 1 is backing[5]. The copies must add the
		// array offset of the slice.
		final ByteBuffer sliced = ((ByteBuffer) ByteBuffer.wrap(backing).position(4)).slice();
		buf.putByte(0, (byte) 11);
		buf.putByte(1, (byte) 22);
		IOBuffer.getTo(addr, 0, sliced, 1, 2);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 11, 22, 0, 0, 0 }, backing);
		sliced.put(0, (byte) 55);
		// Slice bytes 0–2 (55, 11, 22) are copied to buffer offsets 4–6.
		IOBuffer.putFrom(addr, 4, sliced, 0, 3);
		assertEquals(55, buf.getByte(4));
		assertEquals(11, buf.getByte(5));
		assertEquals(22, buf.getByte(6));
		buf.dispose();
	}
}
