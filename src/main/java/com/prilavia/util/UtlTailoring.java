package com.prilavia.util;

/**
 * {@link UtlTailoring} substitutes ${name} references in text with values from a property source.
 */
public final class UtlTailoring {
	/**
	 * A source of property values.
	 */
	public interface PropertySource {
		String getValue(String variable, String defValue);
	}

	private UtlTailoring() {
	}

	/**
	 * Replaces each ${name} in str with the value the resolver gives for name.
	 * 
	 * @throws Exception
	 *             when a name has no value or a ${ is not closed
	 */
	public static String substitute(final String str, final PropertySource resolver) throws Exception {
		final StringBuilder result = new StringBuilder();
		int from = 0;
		int start;
		while ((start = str.indexOf("${", from)) >= 0) {
			// The first '}' closes the reference, so a name can't contain '}'.
			final int end = str.indexOf('}', start + 2);
			if (end < 0) {
				throw new Exception("Unclosed '${' in '" + str + "'");
			}
			// Trimmed, so "${ home }" is the same as "${home}".
			final String name = str.substring(start + 2, end).trim();
			// A null default makes a missing name detectable.
			final String value = resolver.getValue(name, null);
			if (value == null) {
				throw new Exception("No value for '" + name + "' in '" + str + "'");
			}
			// Values are not scanned again: a value holding "${x}" stays literal. "a${x}b" with
			// x=1 gives "a1b".
			result.append(str, from, start).append(value);
			from = end + 1;
		}
		return result.append(str, from, str.length()).toString();
	}

	/**
	 * Replaces each ${name} in str with the environment variable, else the system property, of that
	 * name.
	 */
	public static String substituteFromEnv(final String str) throws Exception {
		return substitute(str, new UtlStr.SubstResolverFromEnv());
	}
}
