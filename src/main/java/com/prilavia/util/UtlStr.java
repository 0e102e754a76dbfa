package com.prilavia.util;

/**
 * {@link UtlStr} provides utility methods for string handling.
 */
public final class UtlStr {

	/**
	 * {@link ISubstResolver} provides value resolution for substitution expressions
	 */
	public interface ISubstResolver extends UtlTailoring.PropertySource {
	}

	/**
	 * {@link ISubstResolver} implementation that resolves from environment variables, falling back to system properties
	 */
	public final static class SubstResolverFromEnv implements ISubstResolver {
		@Override
		public final String getValue(String variable, String defValue) {
			// NOTE: getenv() lookup may be case sensitive or insensitive depending on the OS
			String value = System.getenv(variable);
			// An environment variable takes precedence over a system property of the same name.
			value = value != null ? value : UtlProps.getValue(System.getProperties(), variable, defValue);
			return value != null ? value.trim() : value;
		}
	}

	private final static String parseToken(final String str, final String token, final UtlTailoring.PropertySource resolver) {
		final int defValueIndex = token.indexOf("::");
		String defValue;
		String variable;
		// The "::" separator is required. Without it the token is rejected, so every substitution
		// needs a default.
		if (defValueIndex < 0) {
			throw new IllegalArgumentException("format error : '" + str + " (token='" + token
					+ "') [substitution token must be of the format '[var]<::<defval>>]' (a non-empty default value is mandatory)");
		} else {
			defValue = token.substring(defValueIndex + 2, (token.length()));
			variable = token.substring(0, defValueIndex);
		}
		defValue = defValue.trim();
		if (defValue.length() == 0) {
			throw new IllegalArgumentException("format error : '" + str + " (token='" + token
					+ "') [substitution token must be of the format '[var]<::<defval>>]' (a non-empty default value is mandatory)");
		}
		// An empty variable name, as in "%::x%", always gives the default value.
		return variable.length() > 0 ? resolver.getValue(variable.trim(), defValue) : defValue;
	}

	/**
	 * Performs variable substitution in str using the given resolver. Escape char is '\'.
	 * 
	 * %var::defval%
	 * 
	 * where: var = variable, defval = mandatory default value used if var is not defined
	 * 
	 * Escaping support for the tokens is as follows:
	 * 
	 * \\ => \
	 * 
	 * \% => %
	 * 
	 * \\\% => \%
	 * 
	 * \\\\% => \\ etc
	 */
	public final static String subst(String str, final UtlTailoring.PropertySource resolver) {
		// The input is trimmed before parsing, so leading and trailing whitespace never appears in
		// the output.
		str = str.trim();
		final StringBuilder source = new StringBuilder(str);
		final StringBuilder dest = new StringBuilder();
		final StringBuilder token = new StringBuilder();

		boolean inToken = false;
		boolean inEscape = false;
		for (int i = 0; i < str.length(); ++i) {
			char c = source.charAt(i);
			if (c == '\\') {
				// Backslashes pair up: the second one in a pair outputs a single backslash, and an
				// odd one escapes the next character.
				inEscape = !inEscape;
				if (!inEscape) {
					if (inToken) {
						token.append(c);
					} else {
						dest.append(c);
					}
				}
			} else {
				// An escaped % is kept as a literal. An unterminated token is silently dropped at
				// the end, and the text collected so far for it is lost.
				if ((c == '%') && !inEscape) {
					inToken = !inToken; // toggle token mode
					if (!inToken) {
						dest.append(parseToken(str, token.toString().trim(), resolver));
						token.setLength(0); // clear for new token
					}
				} else {
					if (inToken) {
						token.append(c);
					} else {
						dest.append(c);
					}
				}
				// A non-backslash character always ends the escape. A backslash before an ordinary
				// character is therefore dropped, for example "\a" gives "a".
				inEscape = false;
			}
		}
		return dest.toString();
	}

	/**
	 * Performs environment variable (or system property) substitution in str. Escape char is '\'.
	 * 
	 * %var::defval%
	 * 
	 * where: var = variable, defval = mandatory default value used if var is not defined
	 * 
	 * Escaping support for the tokens is as follows:
	 * 
	 * \\ => \
	 * 
	 * \% => %
	 * 
	 * \\\% => \%
	 * 
	 * \\\\% => \\ etc
	 */
	public final static String substEnv(String str) {
		return subst(str, new SubstResolverFromEnv());
	}
}
