/*
 * Checks UtlText's shell-like argument splitting and its inverse quoteAndEscape, UtlTailoring's
 * ${name} substitution from a source and from system properties, and how UtlList counts and links
 * its elements.
 */
package com.prilavia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class UtlTextTest {
	@Test
	public void parseAsArgsSplitsOnWhitespaceOutsideQuotesAndEscapes() {
		// Trace: double quotes keep the space in "a b", 'it'\''s' joins two single-quoted parts
		// around an escaped quote, \" gives a literal quote, and "" yields an empty argument.
		// Extra whitespace between and around arguments is dropped.
		assertArrayEquals(new String[] { "set", "a b", "it's", "c\"d", "" },
				UtlText.parseAsArgs("  set \"a b\"  'it'\\''s' c\\\"d \"\" ", false));
		assertArrayEquals(new String[0], UtlText.parseAsArgs("   ", false));
		// With the extra flags, the quotes and the backslash stay in the returned arguments.
		assertArrayEquals(new String[] { "\"a b\"", "c\\ d" }, UtlText.parseAsArgs("\"a b\" c\\ d", true, true));
	}

	@Test
	public void quoteAndEscapeRoundTrips() {
		for (String s : new String[] { "", "plain", "with space", "q\"uote", "back\\slash\\", "it's" }) {
			// Quoting any of these strings and parsing the result gives back exactly that string,
			// including the empty string and a trailing backslash.
			assertArrayEquals(s, new String[] { s }, UtlText.parseAsArgs(UtlText.quoteAndEscape(s), false));
		}
	}

	@Test
	public void tailoringSubstitutesNamesAndRefusesWhatItCannotResolve() throws Exception {
		final UtlTailoring.PropertySource source = (name, def) -> Collections.singletonMap("who", "world").getOrDefault(name, def);
		assertEquals("hello world!", UtlTailoring.substitute("hello ${who}!", source));
		// A dollar sign not followed by a brace is left as is.
		assertEquals("$NIL $NONE$", UtlTailoring.substitute("$NIL $NONE$", source));
		System.setProperty("utltext.test.prop", "sys");
		assertEquals("[sys]", UtlTailoring.substituteFromEnv("[${utltext.test.prop}]"));
		System.clearProperty("utltext.test.prop");
		// Both an unknown name and an unclosed brace make substitute throw.
		for (String bad : new String[] { "${nobody}", "open ${who" }) {
			try {
				UtlTailoring.substitute(bad, source);
				fail(bad);
			}
			catch (Exception expected) {
			}
		}
	}

	@Test
	public void listCountsAppendPrependAndUnlink() {
		final UtlList list = UtlList.create();
		final UtlListElement a = new UtlListElement(), b = new UtlListElement(), c = new UtlListElement();
		list.append(b);
		list.prepend(a);
		list.append(c);
		assertEquals(3, list.count());
		// On the list itself, next gives the first element and previous the last.
		assertEquals(a, list.next());
		assertEquals(c, list.previous());
		assertEquals(c, b.next());
		b.unlink();
		// The second unlink changes nothing: the count stays at 2.
		b.unlink();
		assertEquals(2, list.count());
		assertEquals(c, a.next());
		assertEquals(null, c.next());
		a.unlink();
		c.unlink();
		assertEquals(0, list.count());
		assertEquals(null, list.next());
		try {
			list.append(a);
			// Appending an element that is already in a list throws IllegalStateException.
			list.append(a);
			fail();
		}
		catch (IllegalStateException expected) {
		}
	}
}
