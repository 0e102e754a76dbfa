/*
 * Drives a pooled string factory through create, acquire and dispose. A string goes back to its
 * pool only when its ownership count falls to zero, and the next create on that pool hands the
 * same instance out again with a fresh value and a count of one.
 */
package com.prilavia.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XPooledStringTest {
	@Test
	public void disposedStringGoesBackToItsPoolWashed() {
		final IXStringFactory<XPooledString> factory = XFactory.createXPooledStringFactory(XPooledString.class, "xps.reuse", null);
		final XPooledString s = factory.create("first", true);
		assertEquals("first", s.getValue());
		assertEquals(1, s.getOwnershipCount());
		s.dispose();

		// The same object comes back emptied, owned once and immutable, as create(false) asked.
		final XPooledString again = factory.create(false);
		assertSame(s, again);
		assertEquals("", again.getValue());
		assertEquals(1, again.getOwnershipCount());
		try {
			again.setValue("x");
			fail();
		}
		catch (UnsupportedOperationException expected) {
		}
		assertEquals("default", XPooledString.create("default", false).getValue());
	}

	@Test
	public void onlyTheLastDisposeReturnsTheString() {
		final IXStringFactory<XPooledString> factory = XFactory.createXPooledStringFactory(XPooledString.class, "xps.owners", null);
		final XPooledString s = factory.create("shared", true);
		// acquire returns the string itself with a second owner, so the first dispose keeps it out
		// of the pool and the next create builds another instance.
		assertSame(s, s.acquire());
		s.dispose();
		final XPooledString other = factory.create("other", true);
		assertNotSame(s, other);
		assertEquals("shared", s.getValue());
		// The last dispose pools it, after which acquire throws IllegalStateException.
		s.dispose();
		try {
			s.acquire();
			fail();
		}
		catch (IllegalStateException expected) {
		}
		assertSame(s, factory.create("reused", true));
		assertEquals("reused", s.getValue());
	}

	@Test
	public void factoryNeedsNewFactoryMethod() {
		try {
			// The reflective lookup fails for XString and surfaces as a RuntimeException caused by
			// NoSuchMethodException.
			XFactory.createXPooledStringFactory(XString.class, "xps.none", null);
			fail();
		}
		catch (RuntimeException expected) {
			assertEquals(NoSuchMethodException.class, expected.getCause().getClass());
		}
	}
}
