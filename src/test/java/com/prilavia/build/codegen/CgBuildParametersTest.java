/*
 * Unit tests of CgBuildParameters: each test declares parameters, sets arguments by name or alias,
 * and then checks validation messages, typed reads, checksums and how definitions are copied
 * between instances. The sample helper gives a shared three-parameter setup, and validationError
 * turns the outcome of validation into a message string that can be compared.
 */
package com.prilavia.build.codegen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.prilavia.build.codegen.CgBuildParameters.AdmParameter;
import com.prilavia.build.codegen.CgBuildParameters.AdmParametersException;

public class CgBuildParametersTest {

	/**
	 * out is required, File-typed, has alias o and is converted from a String; mode is a choice of
	 * fast or slow with default slow; count is an Integer with default 3.
	 */
	private static CgBuildParameters sample() {
		CgBuildParameters p = CgBuildParameters.newInstance();
		p.newParameter("out", "output dir", new Class<?>[] {File.class}, true, null).setAlias("o").setStringToFileConverter();
		p.newParameter("mode", "build mode", new Object[] {"fast", "slow"}, false, "slow");
		p.newParameter("count", "a count", new Class<?>[] {Integer.class}, false, 3);
		return p;
	}

	/**
	 * Returns null when validation passes and the exception message otherwise, so tests can assert
	 * the exact wording.
	 */
	private static String validationError(CgBuildParameters p) {
		try {
			p.validate();
			return null;
		}
		catch(AdmParametersException ex) {
			return ex.getMessage();
		}
	}

	@Test
	public void declaresSetsValidatesAndReads() throws Exception {
		CgBuildParameters p = sample();
		// Setting by alias o stores the value under the name out, converted to a File; count is
		// never set, so its default 3 reads back, and getArguments holds only the two names that
		// were set.
		p.newArgument("o", "/tmp/x");
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("mode", "fast");
		p.newArguments(args);
		p.validate();
		assertEquals(new File("/tmp/x"), p.getValue("out"));
		assertEquals("fast", p.getValue("mode"));
		assertEquals(3, p.getValue("count"));
		assertEquals("/tmp/x", p.getValueAsString("o", "?"));
		assertEquals(new TreeSet<String>(Arrays.asList("out", "mode")), p.getArguments().keySet());
		Map<String,Object> map = p.paramsToMap().get("out");
		assertEquals("output dir", map.get("description"));
		assertEquals(Collections.singleton("o"), map.get("aliases"));
		assertEquals(Boolean.TRUE, map.get("required"));
	}

	@Test
	public void validationRefusesMissingWrongTypedAndUnknownArguments() throws Exception {
		CgBuildParameters p = sample();
		// Asserts compare the whole text, including the spelling "missmatch".
		assertEquals("'out' is required", validationError(p));
		p.newArgument("out", "/tmp/x");
		// count has no converter, so the String "7" fails the type check; the Integer 7 set next
		// passes it.
		p.newArgument("count", "7");
		assertEquals("'count' type missmatch. Expected java.lang.Integer, got java.lang.String instead.", validationError(p));
		p.newArgument("count", 7);
		p.newArgument("mode", "medium");
		assertEquals("'mode' choice missmatch: 'medium'. Value must be equal to one of choices defined for this parameter [fast, slow]",
				validationError(p));
		// A null argument clears mode: validation passes and getValue gives null, not the default
		// slow.
		p.newArgument("mode", null);
		assertNull(validationError(p));
		assertNull(p.getValue("mode"));
		// An unknown name fails at once in newArgument and removeParameter with one message, and
		// in getValue with another.
		try {
			p.newArgument("nope", 1);
			fail();
		}
		catch(IllegalArgumentException ex) {
			assertEquals("Parameter with name or alias 'nope' is not defined.", ex.getMessage());
		}
		try {
			p.removeParameter("nope");
			fail();
		}
		catch(IllegalArgumentException ex) {
			assertEquals("Parameter with name or alias 'nope' is not defined.", ex.getMessage());
		}
		try {
			p.getValue("nope");
			fail();
		}
		catch(IllegalArgumentException ex) {
			assertEquals("'nope' is not in defined parameters.", ex.getMessage());
		}
	}

	@Test
	public void checksumNeedsValidationAfterEveryChange() throws Exception {
		CgBuildParameters p = sample();
		p.newArgument("out", "/tmp/x");
		p.validate();
		p.checksum();
		// Any newArgument after validate makes checksum throw until validate runs again.
		p.newArgument("count", 4);
		try {
			p.checksum();
			fail();
		}
		catch(IllegalStateException ex) {
			assertEquals("Cannot use argument values before validation is run.", ex.getMessage());
		}
	}

	@Test
	public void checksumFollowsArgumentValues() throws Exception {
		CgBuildParameters p = sample();
		p.newArgument("mode", "fast");
		p.newArgument("out", "/tmp/x");
		p.validate();
		// q reaches the same values as p by alias and in another order, so the checksums match;
		// setting mode to slow then changes q's checksum.
		CgBuildParameters q = sample();
		q.newArgument("o", "/tmp/x");
		q.newArgument("mode", "fast");
		q.validate();
		assertEquals(p.checksum(), q.checksum());
		q.newArgument("mode", "slow");
		q.validate();
		assertFalse(p.checksum().equals(q.checksum()));
	}

	@Test
	public void valueOfAnyDeclaredTypePasses() {
		CgBuildParameters p = CgBuildParameters.newInstance();
		// Any one of the listed types passes, and the mismatch message joins them with " or ".
		p.newParameter("size", "size", new Class<?>[] {Integer.class, String.class}, true, null);
		p.newArgument("size", "large");
		assertNull(validationError(p));
		p.newArgument("size", 1.5);
		assertEquals("'size' type missmatch. Expected java.lang.Integer or java.lang.String, got java.lang.Double instead.", validationError(p));
	}

	@Test
	public void aliasAndRemovalRules() {
		CgBuildParameters p = sample();
		try {
			// An alias equal to another parameter's name is refused with IllegalStateException.
			p.getParameters().get("out").setAlias("mode");
			fail();
		}
		catch(IllegalStateException expected) {
		}
		p.newArgument("o", "/tmp/x");
		// Removal by alias returns the parameter and drops its argument; the alias is then unknown
		// to getValue.
		assertEquals("out", p.removeParameter("o").getName());
		assertFalse(p.getArguments().containsKey("out"));
		try {
			p.getValue("o");
			fail();
		}
		catch(IllegalArgumentException expected) {
		}
	}

	@Test
	public void convertersAndTypedReads() {
		CgBuildParameters p = CgBuildParameters.newInstance();
		// Converters run inside newArgument: String arrays become File arrays, and a bad URL
		// string fails there rather than in validate.
		p.newParameter("files", "files", new Class<?>[] {File[].class}, false, null).setStringArrayToFileArrayConverter();
		p.newParameter("url", "url", new Class<?>[] {URL.class}, false, null).setStringToURLConverter();
		p.newParameter("flag", "flag", new Class<?>[] {Boolean.class}, false, null).setStringToBooleanConverter();
		p.newParameter("list", "list", new Class<?>[] {Object.class}, false, null);
		p.newArgument("files", new String[] {"a", "b"});
		assertArrayEquals(new File[] {new File("a"), new File("b")}, (File[])p.getValue("files"));
		// Arrays and lists read as strings are joined with commas; an empty list gives the default
		// "d".
		assertEquals("a,b", p.getValueAsString("files", null));
		try {
			p.newArgument("url", "not a url");
			fail();
		}
		catch(IllegalArgumentException ex) {
			assertTrue(ex.getMessage().startsWith("Error converting argument: "));
		}
		p.newArgument("flag", "TRUE");
		assertEquals(Boolean.TRUE, p.getValue("flag"));
		assertEquals(Boolean.TRUE, p.getValueAsBoolean("flag", false));
		// url holds no value because its conversion failed, so the default false is returned.
		assertEquals(Boolean.FALSE, p.getValueAsBoolean("url", false));
		assertNull(p.getValueAsBoolean("list", null));
		p.newArgument("list", Arrays.asList("x", "y"));
		assertEquals("x,y", p.getValueAsString("list", null));
		p.newArgument("list", Collections.emptyList());
		assertEquals("d", p.getValueAsString("list", "d"));
	}

	@Test
	public void adoptsDefinitionsButNotArguments() {
		CgBuildParameters p = sample();
		p.getParameters().get("mode").putAdditionalData(CgBuildParameters.PARAMETER_METADATA_HIDDEN, true);
		p.newArgument("out", "/tmp/x");
		// Definitions and their additional data are copied but arguments are not: q's out starts
		// null, and setting it leaves p's value unchanged. A names set limits the copy, and a name
		// that p does not define throws.
		CgBuildParameters q = CgBuildParameters.newInstance().adoptParameters(p, null);
		assertEquals(p.getParameters().keySet(), q.getParameters().keySet());
		assertNull(q.getValue("o"));
		q.newArgument("o", "/tmp/y");
		assertEquals(new File("/tmp/y"), q.getValue("out"));
		assertEquals(new File("/tmp/x"), p.getValue("out"));
		assertEquals(true, q.getParameters().get("mode").getAdditionalData().get(CgBuildParameters.PARAMETER_METADATA_HIDDEN));
		Set<String> names = Collections.singleton("count");
		assertEquals(names, CgBuildParameters.newInstance().adoptParameters(p, names).getParameters().keySet());
		try {
			q.adoptParameters(p, Collections.singleton("nope"));
			fail();
		}
		catch(IllegalArgumentException ex) {
			assertEquals("'otherInstance' does not define parameter 'nope'.", ex.getMessage());
		}
	}

	@Test
	public void newParameterFromAnotherInstanceBelongsToThisOne() {
		CgBuildParameters p = sample();
		p.newArgument("out", "/tmp/x");
		CgBuildParameters r = CgBuildParameters.newInstance();
		// The copy of p's parameter belongs to r, and r and p keep separate values for it.
		AdmParameter param = r.newParameter(p.getParameters().get("out"));
		assertSame(r, param.getParent());
		r.newArgument("o", "/tmp/y");
		assertEquals(new File("/tmp/y"), r.getValue("out"));
		assertEquals(new File("/tmp/x"), p.getValue("out"));
	}
}
