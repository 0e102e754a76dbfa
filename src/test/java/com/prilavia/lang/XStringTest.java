/*
 * Checks how an XString holds, replaces, clears and loads its text, including from native memory,
 * and which setters an immutable string refuses. Only setValue is blocked; setFrom, initialize,
 * initializeFrom and clear still change the text, and setMutable turns the check off and on.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.prilavia.io.IOBuffer;

public class XStringTest {
	@Test
	public void holdsTextSetClearedAndCopiedFromNativeMemory() {
		final XString name = XString.create("gauge.name");
		assertEquals("gauge.name", name.getValue());
		assertEquals("[gauge.name]", "[" + name + "]");

		// 16 is only a starting size; a longer text with non-ASCII chars still comes back intact.
		final XString holder = XString.create(16, true);
		assertEquals("", holder.getValue());
		final String longer = "h\u00e9llo w\u00f6rld, longer than the sixteen bytes asked for";
		holder.setValue(longer);
		assertEquals(longer, holder.getValue());
		holder.setValue("short");
		assertEquals("short", holder.toString());
		// A null value stays null and appends as "null".
		holder.setValue(null);
		assertNull(holder.getValue());
		assertEquals("null", new StringBuilder().append(holder).toString());
		holder.setValue("gone");
		holder.clear(true);
		assertEquals("", holder.getValue());

		final long addr = IOBuffer.allocateMemoryBlock(16, true);
		try {
			IOBuffer.putASCIICharSequence(addr, 3, "native");
			// Reads the 6 bytes written at offset 3.
			holder.setFrom(addr, 3, 6);
			assertEquals("native", holder.getValue());
		}
		finally {
			IOBuffer.freeMemoryBlock(addr, 16);
		}
	}

	@Test
	public void immutableRefusesOnlySetValue() {
		final XString s = XString.create("fixed");
		try {
			s.setValue("changed");
			fail();
		}
		catch (UnsupportedOperationException expected) {
		}
		assertEquals("fixed", s.getValue());
		// factories, the pool wash and deserializers still fill an immutable string
		s.setFrom("from");
		assertEquals("from", s.getValue());
		s.initialize("init");
		assertEquals("init", s.getValue());
		s.initializeFrom(XString.create("copy"));
		assertEquals("copy", s.getValue());
		s.clear(false);
		assertEquals("", s.getValue());

		// setMutable returns the string itself, so the calls chain.
		s.setMutable(true).setValue("now");
		assertEquals("now", s.getValue());
		s.setMutable(false);
		try {
			s.setValue("again");
			fail();
		}
		catch (UnsupportedOperationException expected) {
		}
	}
}
