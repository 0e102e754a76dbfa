package com.prilavia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link UtlText} provides text utilities: a shell-like splitting of a command line into arguments,
 * and the quoting that reverses it.
 */
public final class UtlText {
	private UtlText() {
	}

	public static boolean isNullOrEmpty(final String str) {
		return str == null || str.length() == 0;
	}

	public static String[] parseAsArgs(final String line, final boolean preserveQuotes) {
		return parseAsArgs(line, preserveQuotes, false);
	}

	/**
	 * Splits a line into arguments on runs of whitespace. Text in double or single quotes stays in one
	 * argument, and a backslash takes the next character as it is.
	 * 
	 * @param preserveQuotes
	 *            keep the quote characters in the arguments
	 * @param preserveEscapes
	 *            keep the backslashes in the arguments
	 */
	public static String[] parseAsArgs(final String line, final boolean preserveQuotes, final boolean preserveEscapes) {
		final List<String> args = new ArrayList<String>();
		final StringBuilder arg = new StringBuilder();
		boolean inArg = false;
		char quote = 0;
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			// Escapes apply inside quotes too. A trailing backslash has no next char and is kept
			// as a plain character.
			if (c == '\\' && i + 1 < line.length()) {
				if (preserveEscapes) {
					arg.append(c);
				}
				arg.append(line.charAt(++i));
				// An escaped char, even a space, keeps or starts the current argument: a\ b gives
				// "a b".
				inArg = true;
			}
			else if (quote != 0) {
				// Only the opening quote char closes; the other kind is literal, so "it's" stays
				// one argument.
				if (c == quote) {
					quote = 0;
					if (preserveQuotes) {
						arg.append(c);
					}
				}
				else {
					arg.append(c);
				}
			}
			else if (c == '"' || c == '\'') {
				quote = c;
				// Set here so an empty "" still gives an empty argument.
				inArg = true;
				if (preserveQuotes) {
					arg.append(c);
				}
			}
			else if (Character.isWhitespace(c)) {
				// Runs of whitespace never produce empty arguments.
				if (inArg) {
					args.add(arg.toString());
					arg.setLength(0);
					inArg = false;
				}
			}
			else {
				arg.append(c);
				inArg = true;
			}
		}
		// An unclosed quote makes the rest of the line the last argument.
		if (inArg) {
			args.add(arg.toString());
		}
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Returns the text in double quotes, with backslashes and double quotes escaped, so that
	 * {@link #parseAsArgs(String, boolean)} gives it back as one argument.
	 */
	public static String quoteAndEscape(final String str) {
		// Backslashes go first; doing them later would double the ones added before quotes. a"b
		// gives "a\"b".
		return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
