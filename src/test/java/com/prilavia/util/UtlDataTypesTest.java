/*
 * Tests a group of small utilities: UtlDataTypes conversions from strings and numbers to typed
 * values, byte-size and duration parsing and formatting in UtlUnit, %name::default% substitution
 * in UtlStr, CSV, HTML and tabular output of UtlTableFormatter, packing of fabric addresses,
 * charset lookup and distinct proxies. Each test calls the static helpers directly, with no shared
 * state. The one exception is the unit test, which sets the default locale and then puts it back.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.prilavia.util.UtlUnit.ByteUnit;

public class UtlDataTypesTest {
	/**
	 * A small enum used for conversion by name and by ordinal.
	 */
	public enum Color {
		RED, GREEN
	}

	@Test
	public void convertsStringsAndNumbersToTypedValues() {
		// A date string with fractional seconds and a zone is parsed to epoch milliseconds, with
		// the .25 becoming 250 ms.
		assertEquals(1577934245250L, UtlDataTypes.convert(Date.class, "2020-01-02 03:04:05.25 UTC").getTime());
		assertEquals(new Date(5L), UtlDataTypes.convert(Date.class, 5L));
		final long yesterday = UtlDataTypes.convert(Date.class, "yesterday").getTime(), now = System.currentTimeMillis();
		// "yesterday" must fall between about one and two days before now, with a minute of slack
		// at each end.
		assertTrue(yesterday < now - 86400000L + 60000L && yesterday > now - 2 * 86400000L - 60000L);
		// Converting a date string to long gives epoch milliseconds.
		assertEquals(1577934245000L, (long) UtlDataTypes.convert(long.class, "2020-01-02 03:04:05 UTC"));

		// Enum names match in any case, a number picks by ordinal, and an unknown name yields null
		// instead of throwing.
		assertEquals(Color.GREEN, UtlDataTypes.convert(Color.class, "green"));
		assertEquals(Color.RED, UtlDataTypes.convert(Color.class, 0));
		assertNull(UtlDataTypes.convert(Color.class, "blue"));
		assertArrayEquals(new String[] { "RED", "GREEN" }, UtlDataTypes.getEnumNames(Color.class));
		final com.eaio.uuid.UUID uuid = new com.eaio.uuid.UUID();
		assertEquals(uuid, UtlDataTypes.convert(com.eaio.uuid.UUID.class, uuid.toString()));
		final java.util.UUID juuid = java.util.UUID.randomUUID();
		assertEquals(juuid, UtlDataTypes.convert(java.util.UUID.class, juuid.toString()));
		// A leading tilde expands to the user.home property.
		assertEquals(new File(System.getProperty("user.home") + "/data"), UtlDataTypes.convert(File.class, "~/data"));
		assertEquals(String.class, UtlDataTypes.convert(Class.class, "java.lang.String"));
		assertEquals(Character.valueOf('x'), UtlDataTypes.convert(char.class, "x"));
		assertEquals(new BigDecimal("1.50"), UtlDataTypes.convert(BigDecimal.class, "1.50"));
		assertEquals(new BigInteger("123456789012345678901234567890"), UtlDataTypes.convert(BigInteger.class, "123456789012345678901234567890"));
		// An integral Long narrows to int, while the Double 3.5 below is refused with a message
		// naming the source type and value.
		assertEquals(Integer.valueOf(7), UtlDataTypes.convert(int.class, 7L));
		assertEquals(Boolean.TRUE, UtlDataTypes.convert(boolean.class, "TRUE"));
		assertEquals("12", UtlDataTypes.convert(String.class, 12));
		// canConvert reports from String to File, enum or UUID as supported, but not from Integer
		// to File.
		assertTrue(UtlDataTypes.canConvert(String.class, File.class));
		assertTrue(UtlDataTypes.canConvert(String.class, Color.class));
		assertTrue(UtlDataTypes.canConvert(String.class, com.eaio.uuid.UUID.class));
		assertFalse(UtlDataTypes.canConvert(Integer.class, File.class));

		assertEquals("Cannot convert Double [3.5] to int", assertThrows(IllegalArgumentException.class, () -> UtlDataTypes.convert(int.class, 3.5)).getMessage());
		assertTrue(assertThrows(IllegalArgumentException.class, () -> UtlDataTypes.convert(int.class, "x")).getMessage().startsWith("Cannot convert String [x] to int"));
		// Only true and false forms are accepted for boolean, so "yes" fails.
		assertThrows(IllegalArgumentException.class, () -> UtlDataTypes.convert(boolean.class, "yes"));
		assertThrows(IllegalArgumentException.class, () -> UtlDataTypes.convert(Date.class, "no date at all"));
	}

	@Test
	public void parsesAndFormatsByteSizesAndDurations() {
		final Locale locale = Locale.getDefault();
		// The US locale fixes the comma in "1,536" as grouping and the dot in "1.5KB" as the
		// decimal mark.
		Locale.setDefault(Locale.US);
		try {
			// Units are binary: 8 GB is 8 × 2^30 = 8589934592 bytes, and a bare number counts as
			// bytes.
			assertEquals(8589934592L, UtlUnit.toNumBytes("8 GB"));
			assertEquals(512L, UtlUnit.toNumBytes("512"));
			// 1536 kilobytes is 1536 / 1024 = 1.5 megabytes, and "-2k" below is -2 × 1024 bytes.
			assertEquals(1.5, UtlUnit.parseBytes("1,536 kilobytes", ByteUnit.Megabytes), 0);
			assertEquals(-2048.0, UtlUnit.parseBytes("-2k", ByteUnit.Bytes), 0);
			assertEquals(1024.0, UtlUnit.convertBytes(1, ByteUnit.Gigabytes, ByteUnit.Megabytes), 0);
			// 1536 bytes prints as 1.5KB, and whole values drop the decimals, as in 0B and 3GB.
			assertEquals("1.5KB", UtlUnit.readableBytesSize(1536));
			assertEquals("0B", UtlUnit.readableBytesSize(0));
			assertEquals("3GB", UtlFile.readableFileSize(3L << 30));

			// 125 ms is 0.125 s; in the next line the default unit applies to a bare number, so
			// 250 ms becomes 250000 µs.
			assertEquals(0.125, UtlUnit.parseDuration("125ms", null, TimeUnit.SECONDS), 0);
			assertEquals(250000.0, UtlUnit.parseDuration("250", TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS), 0);
			assertEquals(48.0, UtlUnit.parseDuration("2 Days", null, TimeUnit.HOURS), 0);
			assertEquals(1.5, UtlUnit.convertDuration(90, TimeUnit.MINUTES, TimeUnit.HOURS), 0);
			// 90 minutes formats as 1.5h, and the third argument below fixes two decimals, giving
			// 1.50s.
			assertEquals("1.5h", UtlUnit.formatDuration(90, TimeUnit.MINUTES));
			assertEquals("1.50s", UtlUnit.formatDuration(1500, TimeUnit.MILLISECONDS, 2));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void unitParseErrorsNameTheProblem() {
		// The error message quotes the unit it did not recognise.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> UtlUnit.parseBytes("5 XB", ByteUnit.Bytes)).getMessage()
				.startsWith("'XB' is not a recognized byte unit"));
		assertThrows(NumberFormatException.class, () -> UtlUnit.toNumBytes("lots"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> UtlUnit.parseDuration("5 fortnights", null, TimeUnit.SECONDS)).getMessage()
				.startsWith("'fortnights' is not a valid duration unit"));
		// A bare number fails when no default unit is given, as do a null string and a null target
		// unit.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> UtlUnit.parseDuration("10", null, TimeUnit.SECONDS)).getMessage()
				.contains("does not specify a time unit"));
		assertThrows(IllegalArgumentException.class, () -> UtlUnit.parseDuration(null, TimeUnit.SECONDS, TimeUnit.SECONDS));
		assertThrows(IllegalArgumentException.class, () -> UtlUnit.parseDuration("5s", null, null));
	}

	@Test
	public void substitutesVariablesWithDefaults() {
		// Only user resolves to a value; every other name falls back to its default.
		final UtlStr.ISubstResolver resolver = (name, def) -> name.equals("user") ? "ann" : def;
		// The surrounding spaces are trimmed, \% gives a literal percent sign, and a default after
		// :: is used when the resolver returns it.
		assertEquals("hi ann at home, 100%", UtlStr.subst("  hi %user::nobody% at %place::home%, 100\\%  ", resolver));
		// A doubled backslash inside a default becomes a single one.
		assertEquals("in c:\\tmp", UtlStr.subst("in %dir::c:\\\\tmp%", resolver));
		System.setProperty("utl.test.subst", " from props ");
		try {
			// substEnv reads system properties, trims the value found, and uses the default for an
			// unset name.
			assertEquals("[from props] [d]", UtlStr.substEnv("[%utl.test.subst::x%] [%utl.test.unset::d%]"));
		} finally {
			System.clearProperty("utl.test.subst");
		}
		// A variable with no default, or with a blank default, is rejected even when the resolver
		// knows the name.
		assertThrows(IllegalArgumentException.class, () -> UtlStr.subst("%user%", resolver));
		assertThrows(IllegalArgumentException.class, () -> UtlStr.subst("%user:: %", resolver));
	}

	@Test
	public void tablesAreWrittenAsCsvAndHtml() {
		final UtlTableFormatter.Table table = UtlTableFormatter.createTable("Name", "Count");
		table.addRow("a", 1);
		table.addRow("b", 22);
		// A row with more cells than there are columns throws.
		assertThrows(IllegalArgumentException.class, () -> table.addRow("x", 1, 2));
		final String nl = System.lineSeparator();
		StringBuffer sb = new StringBuffer();
		// The boolean controls the header: CSV writes it as the first line.
		table.write(sb, UtlTableFormatter.Format.CSV, true, 0);
		assertEquals("Name,Count" + nl + "a,1" + nl + "b,22" + nl, sb.toString());
		sb = new StringBuffer();
		table.write(sb, UtlTableFormatter.Format.HTML, false, 0);
		// HTML without a header gives indented rows and a closing tag but no opening table tag.
		assertEquals("     <tr><td>a</td><td>1</td></tr>" + nl + "     <tr><td>b</td><td>22</td></tr>" + nl + "</table>" + nl, sb.toString());
		sb = new StringBuffer();
		table.write(sb, UtlTableFormatter.Format.HTML, true, 0);
		assertTrue(sb.toString(), sb.toString().startsWith("<table border=\"1\">" + nl));
		assertTrue(sb.toString(), sb.toString().contains("<th>Name</th><th>Count</th>"));
	}

	@Test
	public void shortRowsPrintMissingCellsEmpty() {
		final UtlTableFormatter.Table table = UtlTableFormatter.createTable("a", "b", "c");
		// A row shorter than the header prints its missing cells as empty.
		table.addRow("x", 1);
		final String nl = System.lineSeparator();
		StringBuffer sb = new StringBuffer();
		table.write(sb, UtlTableFormatter.Format.CSV, false, 0);
		assertEquals("x,1," + nl, sb.toString());
		sb = new StringBuffer();
		table.write(sb, UtlTableFormatter.Format.HTML, false, 0);
		assertEquals("     <tr><td>x</td><td>1</td><td></td></tr>" + nl + "</table>" + nl, sb.toString());
		sb = new StringBuffer();
		table.write(sb, UtlTableFormatter.Format.TABULAR, false, 0);
		// In tabular form the number is right-aligned and the missing cell is a single space.
		assertTrue(sb.toString(), sb.toString().startsWith("|x|          1| |" + nl));
	}

	@Test
	public void fabricAddressesPackAndUnpack() {
		// 1.2.3 packs as (1 << 22) | (2 << 14) | 3 = 0x408003, so the parts are 10, 8 and 14 bits
		// wide.
		final int address = UtlFabricAddress.create((short) 1, (short) 2, (short) 3);
		assertEquals(0x00408003, address);
		assertEquals("1.2.3", UtlFabricAddress.toString(address));
		assertEquals(address, UtlFabricAddress.fromString("1.2.3"));
		// 1023 is the largest value that fits in the first part and survives the round trip.
		assertEquals(1023, UtlFabricAddress.extractRouterL2(UtlFabricAddress.fromString("1023.255.16383")));
		// extractRouter keeps the first two parts and clears the client part.
		assertEquals(UtlFabricAddress.create((short) 1, (short) 2, (short) 0), UtlFabricAddress.extractRouter(address));
		assertEquals(3, UtlFabricAddress.extractClient(address));
		// A first part of zero, a part past its bit width, and non-numeric text are all rejected.
		for (String bad : new String[] { "0.1.1", "1024.0.0", "1.256.0", "1.1.16384", "a.b.c" }) {
			assertThrows(bad, RuntimeException.class, () -> UtlFabricAddress.fromString(bad));
		}
		// The expected results are true for a 0.0 pair and for an exact match, and false for 3.1
		// against 2.1.
		assertTrue(UtlFabricAddress.isTargetingRouter((short) 0, (short) 0, (short) 2, (short) 1));
		assertTrue(UtlFabricAddress.isTargetingRouter((short) 2, (short) 1, (short) 2, (short) 1));
		assertFalse(UtlFabricAddress.isTargetingRouter((short) 3, (short) 1, (short) 2, (short) 1));
	}

	@Test
	public void smallUtilities() throws Exception {
		// Charset names match in any case, and an encode followed by a decode returns the original
		// text.
		assertEquals("é", UtlCharset.getDecoder("UTF-8").decode(UtlCharset.getEncoder("utf-8").encode(java.nio.CharBuffer.wrap("é"))).toString());
		// The alias latin1 resolves to ISO-8859-1.
		assertEquals(StandardCharsets.ISO_8859_1, UtlCharset.getEncoder("latin1").charset());
		assertEquals("Charset [nope] is not supported", assertThrows(IllegalArgumentException.class, () -> UtlCharset.getEncoder("nope")).getMessage());
		assertThrows(IllegalArgumentException.class, () -> UtlCharset.getDecoder("bad name!"));
		// runGc is expected to report at least one run.
		assertTrue(UtlGc.runGc() >= 1);
		assertEquals("v", UtlMisc.coalesce("v", "d"));
		assertEquals("d", UtlMisc.coalesce(null, "d"));

		final String text = "abc";
		// The proxy passes calls to the string, but equals is true only for the proxy itself, not
		// for the target or another proxy of it.
		final CharSequence proxy = UtlDistinctProxy.of(text);
		assertEquals(3, proxy.length());
		assertEquals("abc", proxy.toString());
		assertEquals('b', proxy.charAt(1));
		assertTrue(proxy.equals(proxy));
		assertFalse(proxy.equals(text));
		assertFalse(proxy.equals(UtlDistinctProxy.of(text)));
		// A null target is rejected.
		assertThrows(IllegalArgumentException.class, () -> UtlDistinctProxy.of(Runnable.class, null));
	}

	@Test
	public void distinctProxiesThrowTheTargetsOwnExceptions() {
		// The target's own exception type reaches the caller, not a reflection wrapper.
		assertThrows(IndexOutOfBoundsException.class, () -> UtlDistinctProxy.of("abc").charAt(10));
	}
}
