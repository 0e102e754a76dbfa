/*
 * Tests the aggregator that gathers code-generation messages per source URL, together with the
 * exception and source types that export them as maps. Messages go in through add with a severity
 * and an optional CgCodeSource. The tests then read them back as counters, as grouped lists, as
 * exported maps and as text, and check the configured cap on errors. An aggregator built with a
 * default URL fills in that URL for messages added without a source; one built without a URL
 * refuses them.
 */
package com.prilavia.build.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.prilavia.build.codegen.CgSourceCodeErrorAggregator.Message;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator.Severity;
import com.prilavia.config.Config;

public class CgSourceCodeErrorAggregatorTest {

	/**
	 * The two URLs only serve as distinct source keys. Nothing is read from these paths, so the
	 * files need not exist.
	 */
	private static final URL A = url("/tmp/a.cg");
	private static final URL B = url("/tmp/b.cg");

	/**
	 * Turns the checked URL conversion failure into an unchecked exception so the helper can be
	 * used in static field initializers.
	 */
	private static URL url(String path) {
		try {
			return new File(path).toURI().toURL();
		}
		catch(Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Joins messages in the order getErrors iterates them, each ending in ';', so "b1;b2;" means
	 * two messages and an empty aggregator gives "".
	 */
	private static String texts(CgSourceCodeErrorAggregator agg) {
		StringBuilder sb = new StringBuilder();
		for(Message m : agg.getErrors()) {
			sb.append(m.getMessage()).append(';');
		}
		return sb.toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void collectsCountsListsAndExports() {
		CgSourceCodeErrorAggregator agg = new CgSourceCodeErrorAggregator();
		// The counters follow severity: two ERRORs, one WARNING and one INFO (counted by
		// getNumMessages). The add with a null Throwable and the one with an exception count the
		// same way.
		agg.add("b1", Severity.WARNING, new CgCodeSource(B, 1, 1), null);
		agg.add("none", Severity.INFO, new CgCodeSource(2, 3), null);
		agg.add("a1", Severity.ERROR, new CgCodeSource(A, 4, 5), new RuntimeException());
		agg.add("b2", Severity.ERROR, new CgCodeSource(B, 6, 7), null);
		assertEquals(2, agg.getNumErrors());
		assertEquals(1, agg.getNumWarnings());
		assertEquals(1, agg.getNumMessages());
		// Listing groups messages by source in the order each source first appeared (B before A),
		// and the message without a URL comes last.
		assertEquals("b1;b2;a1;none;", texts(agg));
		// errorMessages is keyed only by URL sources, in first-seen order; the URL-less message
		// has no key there.
		assertEquals(Arrays.asList(B, A), Arrays.asList(agg.getErrorMessages().keySet().toArray()));

		Map<String,Object> map = agg.toMap();
		assertEquals(2, map.get("numErrors"));
		// allErrorMessages does not follow getErrors order: here a1 is first and the URL-less
		// "none" is still last, and each entry carries message, severity name and a nested srcInfo
		// map.
		List<Map<String,Object>> all = (List<Map<String,Object>>)map.get("allErrorMessages");
		assertEquals(4, all.size());
		assertEquals("a1", all.get(0).get("message"));
		assertEquals("ERROR", all.get(0).get("severity"));
		assertEquals(4, ((Map<String,Object>)all.get(0).get("srcInfo")).get("line"));
		assertEquals("none", all.get(3).get("message"));
		assertEquals(2, ((Map<String,Object>)map.get("errorMessages")).size());

		// An exception built from an aggregator exports the aggregator's own map under
		// "aggregatedErrors". One built from a cause and source exports "codeSource", and one
		// built from a message alone exports an empty map.
		ECgException ex = new ECgException("failed", agg);
		assertEquals(map, ex.toMap().get("aggregatedErrors"));
		CgCodeSource src = new CgCodeSource(A, 1, 2);
		ex = new ECgException("failed", new IOException(), src);
		assertEquals(src.toMap(), ex.toMap().get("codeSource"));
		assertTrue(new ECgException("plain").toMap().isEmpty());
	}

	@Test
	public void identicalMessageIsStoredOnce() {
		CgSourceCodeErrorAggregator agg = new CgSourceCodeErrorAggregator();
		agg.add("dup", Severity.ERROR, new CgCodeSource(A, 1, 1), null);
		agg.add("dup", Severity.ERROR, new CgCodeSource(A, 1, 1), null);
		agg.add("dup", Severity.WARNING, new CgCodeSource(A, 1, 1), null);
		// Same text and severity but a source without a URL, so it is stored apart from the URL A
		// entries.
		agg.add("dup", Severity.ERROR, new CgCodeSource(1, 1), null);
		agg.add("dup", Severity.ERROR, new CgCodeSource(1, 1), null);
		// Five adds store three entries, since repeated message, severity and source pairs are
		// kept once. getNumErrors still counts all four ERROR calls, duplicates included.
		assertEquals(3, agg.getErrors().size());
		assertEquals(4, agg.getNumErrors());
	}

	@Test
	public void toStringGroupsBySource() {
		CgSourceCodeErrorAggregator agg = new CgSourceCodeErrorAggregator();
		agg.add("a1", Severity.ERROR, new CgCodeSource(A, 4, 5), null);
		agg.add("n1", Severity.INFO, new CgCodeSource(2, 3), null);
		agg.add("n2", Severity.WARNING, new CgCodeSource(6, 7), null);
		// Each source gets a header line ("unknown source" when there is no URL), and entries are
		// numbered from 1 again inside each group.
		assertEquals(A + ":\n"
				+ " (1) [ERROR, (line: 4, col: 5)]: a1\n"
				+ "unknown source:\n"
				+ " (1) [INFO, (line: 2, col: 3)]: n1\n"
				+ " (2) [WARNING, (line: 6, col: 7)]: n2\n", agg.toString());
		assertEquals("", new CgSourceCodeErrorAggregator().toString());
	}

	@Test
	public void errorsAreCappedAtConfiguredMaximum() {
		// Config reads a snapshot, so the property only takes effect after resetEnvironment. The
		// finally block clears it and resets again so later tests see the default cap.
		System.setProperty("nvx.adm.codegen.max_errors", "2");
		Config.resetEnvironment();
		try {
			// Messages are added with a null source, so the aggregator needs a default URL.
			CgSourceCodeErrorAggregator agg = new CgSourceCodeErrorAggregator(A);
			for(int i = 0; i < 4; i++) {
				agg.add("e" + i, Severity.ERROR, null, null);
				agg.add("w" + i, Severity.WARNING, null, null);
			}
			assertEquals(2, agg.getNumErrors());
			assertEquals(4, agg.getNumWarnings());
			// Errors e2 and e3 are neither stored nor counted once the cap of 2 is reached, while
			// every warning is kept.
			assertEquals("e0;w0;e1;w1;w2;w3;", texts(agg));
		}
		finally {
			System.clearProperty("nvx.adm.codegen.max_errors");
			Config.resetEnvironment();
		}
		// With the property cleared the cap is 50, so the 51st error is dropped.
		CgSourceCodeErrorAggregator agg = new CgSourceCodeErrorAggregator(A);
		for(int i = 0; i < 51; i++) {
			agg.add("e" + i, Severity.ERROR, null, null);
		}
		assertEquals(50, agg.getNumErrors());
	}

	@Test
	public void sourceRules() throws Exception {
		CgSourceCodeErrorAggregator agg = new CgSourceCodeErrorAggregator(A);
		agg.add("m", Severity.ERROR, null, null);
		assertEquals(new CgCodeSource(A, 1, 1), agg.getErrors().iterator().next().getSrcInfo());
		try {
			// Without a default URL, a message with no source is refused.
			new CgSourceCodeErrorAggregator().add("m", Severity.ERROR, null, null);
			fail();
		}
		catch(IllegalArgumentException expected) {
		}
		try {
			// An empty message text is refused even when a default source exists.
			agg.add("", Severity.ERROR, null, null);
			fail();
		}
		catch(IllegalArgumentException expected) {
		}
		File file = File.createTempFile("cgsrc", ".cg");
		try {
			assertEquals(file, new CgCodeSource(file.toURI().toURL(), 1, 1).getFile());
		}
		finally {
			file.delete();
		}
		// The temp file was deleted above, so resolving the same URL to a File now fails with
		// IOException.
		try {
			new CgCodeSource(file.toURI().toURL(), 1, 1).getFile();
			fail();
		}
		catch(IOException expected) {
		}
		try {
			// A source without a URL has no file to give and throws IllegalStateException instead.
			new CgCodeSource(1, 1).getFile();
			fail();
		}
		catch(IllegalStateException expected) {
		}
	}
}
