/*
 * Fills one XString in turn from a serialized string sequence, from a deserializer over bare
 * characters and from an array iterator; each nextInto overwrites the target and returns the
 * length read.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.prilavia.io.IOBuffer;

public class XStringReadersTest {
	@Test
	public void sequenceDeserializerAndArrayIteratorFillXStrings() {
		final long addr = IOBuffer.allocateMemoryBlock(32, true);
		try {
			// two elements: a 2 byte length, then single byte characters
			IOBuffer.putShort(addr, 0, (short)3);
			IOBuffer.putASCIICharSequence(addr, 2, "abc");
			// The second length sits at 2 + 3 = 5 and its text at 7, so the two elements end at
			// byte 9.
			IOBuffer.putShort(addr, 5, (short)2);
			IOBuffer.putASCIICharSequence(addr, 7, "de");

			// The target is immutable, yet nextInto still fills it.
			final XString to = XString.create("immutable target");
			final XStringSequence sequence = XStringSequence.create().wrap(addr, 0, 9);
			assertEquals(3, sequence.nextInto(to));
			assertEquals("abc", to.getValue());
			assertEquals(2, sequence.nextInto(to));
			assertEquals("de", to.getValue());
			assertFalse(sequence.hasNext());

			// The deserializer reads bare characters with no length prefix, so offset 7 and length
			// 2 give "de".
			assertEquals(2, XStringDeserializer.create().init(addr, 7, 2).getTo(to));
			assertEquals("de", to.getValue());

			// a byte above 0x7F is the char of the same value
			IOBuffer.putShort(addr, 9, (short)1);
			// A third element: length at 9, its single byte at 11, three bytes in all.
			IOBuffer.putByte(addr, 11, (byte)0xE9);
			assertEquals("\u00e9", XStringSequence.create().wrap(addr, 9, 3).next());
			assertEquals('\u00e9', XStringDeserializer.create().init(addr, 11, 1).next());
		}
		finally {
			IOBuffer.freeMemoryBlock(addr, 32);
		}

		final XString to = XString.create(0, false);
		final XStringIterator strings = new XStringArrayIterator(new String[] { "one", "three" });
		assertEquals(3, strings.nextInto(to));
		assertEquals("one", to.getValue());
		assertEquals(5, strings.nextInto(to));
		assertEquals("three", to.getValue());
	}
}
