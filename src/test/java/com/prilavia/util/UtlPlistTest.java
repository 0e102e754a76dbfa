/*
 * Checks that UtlPlist keeps order under append and prepend, counts its elements and reuses
 * removed Elements. A removed element has its object cleared and is the next one append hands out.
 * clear leaves no first or last element.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtlPlistTest {
	@Test
	public void plistKeepsOrderAndReusesItsElements() {
		final UtlPlist<String> list = UtlPlist.create();
		final UtlPlist.Element<String> b = list.append("b");
		list.prepend("a");
		list.append("c");
		assertEquals(3, list.count());
		assertEquals("a", list.first().getObject());
		assertEquals("c", list.last().getObject());
		// append returned the element holding "b", which now sits between "a" and "c".
		assertSame(b, list.first().next());

		list.remove(b);
		assertEquals(2, list.count());
		assertSame(list.last(), list.first().next());
		assertNull(b.getObject()); // washed on its way back to the pool
		assertSame(b, list.append("d")); // and handed out again
		assertEquals("d", list.last().getObject());

		list.clear();
		assertEquals(0, list.count());
		assertNull(list.first());
		assertNull(list.last());
	}
}
