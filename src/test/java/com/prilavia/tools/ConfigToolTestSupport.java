package com.prilavia.tools;

import com.prilavia.config.Config;
import com.prilavia.config.ConfigRepositoryFactory;
import com.prilavia.util.UtlFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ConfigTool's main as a user does, with the home folder and the default repository in a
 * temporary folder.
 */
public abstract class ConfigToolTestSupport {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	private String home;

	@Before
	public void keepAwayFromHome() {
		// UtlFile keeps the home folder it finds when it loads: it loads here, before the swap.
		UtlFile.expandPath("~");
		home = System.getProperty("user.home");
		// Redirecting home keeps "~" and the default repository inside the temporary folder.
		System.setProperty("user.home", tmp.getRoot().getPath());
		System.setProperty(ConfigRepositoryFactory.DEFAULT_REPOSITORY_PROPNAME, path("default.repo"));
		// Makes Config read the new properties before the test runs.
		Config.resetEnvironment();
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
		System.clearProperty(ConfigRepositoryFactory.DEFAULT_REPOSITORY_PROPNAME);
		// Rereads the restored properties so later tests see the normal environment.
		Config.resetEnvironment();
	}

	protected String path(final String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	protected static String read(final String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	protected static int count(final String text, final String part) {
		// quote makes part literal, and -1 keeps trailing empty strings so a match at the end
		// counts. For example, "a.b." with "." splits into 3 pieces, giving 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Runs main and returns what it wrote to System.out and System.err.
	 */
	protected static String main(final String... args) {
		final PrintStream out = System.out, err = System.err;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final PrintStream capture = new PrintStream(buf, true);
		System.setOut(capture);
		// Errors go to the same buffer, so both streams stay in their written order.
		System.setErr(capture);
		try {
			ConfigTool.main(args);
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/**
	 * Writes the lines to a new script file and runs main with the args and -s script.
	 */
	protected String script(final String lines, final String... args) throws IOException {
		// A new file per call, so scripts in one test never overwrite each other.
		final File file = File.createTempFile("script", ".xcs", tmp.getRoot());
		Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		// copyOf adds two slots, so "-s file" always comes after the caller's args.
		final String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = "-s";
		all[args.length + 1] = file.getPath();
		return main(all);
	}
}
