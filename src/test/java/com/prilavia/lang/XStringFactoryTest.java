/*
 * Checks what a factory from XStringFactory.newFactory creates: arrays of distinct, empty, mutable
 * strings, single strings that are immutable unless created with true, and copies of another
 * XString.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XStringFactoryTest {
	@Test
	public void createsStringsAndArraysMutableOrNot() {
		final IXStringFactory<? extends XString> factory = XStringFactory.newFactory("test", (short)4);
		// Each slot gets its own instance, starting empty and accepting setValue.
		final XString[] array = factory.createArray(2);
		assertEquals(2, array.length);
		assertNotSame(array[0], array[1]);
		array[0].setValue("zero");
		assertEquals("zero", array[0].getValue());
		assertEquals("", array[1].getValue());
		factory.create().setValue("mutable");

		final XString fixed = factory.create("fixed");
		assertEquals("fixed", fixed.getValue());
		assertImmutable(fixed);
		assertImmutable(factory.create(false));
		factory.create("open", true).setValue("changed");

		// Copying with false gives an immutable string holding the same text.
		final XString copy = factory.create(fixed, false);
		assertEquals("fixed", copy.getValue());
		assertImmutable(copy);
	}

	private static void assertImmutable(final XString s) {
		try {
			s.setValue("x");
			fail();
		}
		catch (UnsupportedOperationException expected) {
		}
	}
}
