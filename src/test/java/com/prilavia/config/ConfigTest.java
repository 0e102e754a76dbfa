/*
 * Tests that Config reads system properties through a snapshot taken by resetEnvironment, and that
 * typed getValue overloads trim values, fall back to defaults for blank or unset keys, and reject
 * unparsable numbers.
 */
package com.prilavia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest {
	@Test
	public void typedValuesComeFromTheSnapshotTakenByResetEnvironment() {
		Config.resetEnvironment();
		System.setProperty("config.test.int", " 42 ");
		System.setProperty("config.test.bool", "true");
		System.setProperty("config.test.blank", " ");
		// The property was set after the last snapshot, so it is not seen yet.
		assertNull(Config.getValue("config.test.int"));
		Config.resetEnvironment();
		// The value " 42 " is returned trimmed, and the int overload parses it.
		assertEquals("42", Config.getValue("config.test.int"));
		assertEquals(42, Config.getValue("config.test.int", 7));
		assertTrue(Config.getValue("config.test.bool", false));
		// A blank value counts as unset, so both typed overloads return their defaults.
		assertEquals(7, Config.getValue("config.test.blank", 7));
		assertTrue(Config.getValue("config.test.blank", true));
		assertEquals("d", Config.getValue("config.test.unset", "d"));
		assertNull(Config.getValue("config.test.unset", null));
		assertTrue(Config.getPropertyNames().contains("config.test.bool"));
		System.clearProperty("config.test.bool");
		Config.resetEnvironment();
		// After clearing the property and taking a new snapshot, the boolean default is returned.
		assertFalse(Config.getValue("config.test.bool", false));
		System.clearProperty("config.test.int");
		System.clearProperty("config.test.blank");
	}

	@Test(expected = NumberFormatException.class)
	public void aBadIntegerIsRefused() {
		System.setProperty("config.test.badint", "4x");
		Config.resetEnvironment();
		// The property is cleared only after the snapshot, so getValue still sees "4x" and fails
		// to parse it.
		System.clearProperty("config.test.badint");
		Config.getValue("config.test.badint", 0);
	}
}
