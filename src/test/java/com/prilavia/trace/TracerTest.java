/*
 * Tests the tracer's level parsing and output filtering. getLevel accepts any letter case and the
 * short form warn, and rejects unknown text and null. A named tracer is cached per name, and log
 * writes only messages at or above the current level to System.out, which the test captures and
 * restores.
 */
package com.prilavia.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TracerTest {
	@Test
	public void getLevelTakesAnyCaseAndWarn() {
		assertEquals(Tracer.Level.WARNING, Tracer.getLevel("warn"));
		assertEquals(Tracer.Level.WARNING, Tracer.getLevel("Warning"));
		assertEquals(Tracer.Level.OFF, Tracer.getLevel("OFF"));
		for (String bad : new String[] { "loud", null }) {
			try {
				Tracer.getLevel(bad);
				fail(bad);
			}
			catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void logPrintsOnlyEnabledLevels() {
		final Tracer tracer = Tracer.get("tracer.test");
		assertSame(tracer, Tracer.get("tracer.test"));
		final PrintStream out = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			tracer.log("info", Tracer.Level.INFO);
			tracer.log("verbose", Tracer.Level.VERBOSE);
			tracer.setLevel(Tracer.Level.SEVERE);
			// The expected output shows that a null level leaves SEVERE in force, so warning is
			// dropped and severe is printed.
			tracer.setLevel(null);
			tracer.log("warning", Tracer.Level.WARNING);
			tracer.log("severe", Tracer.Level.SEVERE);
			tracer.setLevel(Tracer.Level.OFF);
			// Once the level is OFF, nothing prints, not even a message logged at OFF or SEVERE.
			tracer.log("off", Tracer.Level.OFF);
			tracer.log("severe2", Tracer.Level.SEVERE);
		}
		finally {
			System.setOut(out);
		}
		// Carriage returns are stripped so the check passes where lines end in CRLF.
		assertEquals("info\nsevere\n", buf.toString().replace("\r", ""));
	}
}
