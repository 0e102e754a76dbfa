/*
 * Tests the interactive shell ConfigTool runs on, through the same main and script helpers. The
 * shell's parts under test are built-in commands, plug-ins loaded from the repository,
 * documentation output, table formatting and tab completion of an annotated command. A fresh
 * repository is made before each test by running main with -c and an empty script, and the
 * properties the tests set are cleared afterwards. The console test feeds System.in directly, so
 * history and the prompt are exercised as a user would meet them.
 */
package com.prilavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.util.UtlTableFormatter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * InteractiveTool's built-in commands, plug-ins and documentation, as ConfigTool runs them.
 */
public class InteractiveToolTest extends ConfigToolTestSupport {
	private String repo;

	@Before
	public void createRepository() throws Exception {
		repo = path("r");
		// /dev/null serves as an empty script, so this run only creates the repository.
		main("-r", repo, "-c", "-s", "/dev/null");
	}

	@After
	public void clearProperties() {
		System.clearProperty("cfgtool.test.inner");
		System.clearProperty("cfgtool.test.prop");
		// The environment is reset after clearing, so Config stops reporting values the scripts
		// set.
		Config.resetEnvironment();
	}

	@Test
	public void helpListsEveryCommandOrTheOneAsked() throws Exception {
		// Prompts become line breaks, so each command name can be matched as a whole line.
		String out = script("help", "-r", repo).replace("> ", "\n");
		for (String command : new String[] { "bye | exit | quit", "script", "echo", "ansi", "help", "history", "stacktraces", "set", "reset", "get",
				"repo_create_simple_entity_container", "repo_dump", "repo_scriptify", "trace" }) {
			assertTrue(command, out.contains("\n" + command + "\n"));
		}
		out = script("help echo", "-r", repo);
		assertTrue(out, out.contains("echo [-h] [<value>]") && out.contains("Displays a message or turns echo on or off"));
		// help with a name shows only that command's usage and description.
		assertFalse(out, out.contains("repo_dump") || out.contains("history"));
	}

	@Test
	public void echoShowsTurnsOnAndOffAndPrints() throws Exception {
		// A bare echo reports its state; while off, echo prints nothing; when on, it prints its
		// arguments joined by single spaces, so "hello  world" becomes "hello world".
		final String out = script("echo\necho off\necho unseen\necho on\necho hello  world", "-r", repo);
		assertTrue(out, out.contains("echo is on") && out.contains("hello world"));
		assertFalse(out, out.contains("unseen"));
	}

	@Test
	public void scriptRunsNestedScriptsAndNameValueLines() throws Exception {
		// A name=value line in a script sets a runtime property, and it takes effect from a script
		// nested two levels deep.
		Files.write(new File(path("inner.xcs")).toPath(), "cfgtool.test.inner=from inner\necho inner ran\n".getBytes());
		Files.write(new File(path("outer.xcs")).toPath(), ("script " + path("inner.xcs") + "\n").getBytes());
		final String out = script("script " + path("outer.xcs") + "\nget cfgtool.test.inner", "-r", repo);
		assertTrue(out, out.contains("inner ran") && out.contains("|cfgtool.test.inner|from inner|Runtime Property|"));
		assertEquals("from inner", Config.getValue("cfgtool.test.inner"));
	}

	@Test
	public void setGetAndResetProperties() throws Exception {
		String out = script("set", "-r", repo);
		// A bare set lists the tool's own settings as a table.
		assertTrue(out, out.contains("|stacktraces ") && out.contains("|longCommandDisplayThreshold"));
		out = script("set longCommandDisplayThreshold 7\nget longCommandDisplayThreshold\nset stacktraces on\nset cfgtool.test.prop \"a b\"\n"
				+ "get -a cfgtool.test\nreset longCommandDisplayThreshold\nget longCommandDisplayThreshold\nreset *\nget stacktraces", "-r", repo);
		// longCommandDisplayThreshold is shown in seconds (7 as 7.0s); reset restores 5.0s, and
		// "reset *" returns stacktraces to false.
		assertTrue(out, out.contains("|7.0s ") && out.contains("|cfgtool.test.prop|a b  |Runtime Property|"));
		assertTrue(out, out.contains("|stacktraces|false|") && out.contains("|5.0s "));
		assertFalse(out, out.contains("|stacktraces|true "));
		assertEquals("a b", Config.getValue("cfgtool.test.prop"));
		// set with no value clears the property.
		script("set cfgtool.test.prop", "-r", repo);
		assertEquals(null, Config.getValue("cfgtool.test.prop"));
		out = script("get\nansi maybe", "-r", repo);
		// A bare get lists the settings, and ansi rejects "maybe" as a value.
		assertTrue(out, out.contains("|stacktraces ") && out.contains("maybe is not a valid option for value"));
	}

	@Test
	public void stacktracesSleepHistoryAndAnsiAtTheConsole() throws Exception {
		final InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(("echo one\nhistory\nhistory -c\nhistory\nstacktraces on\nscript /nonexistent\n"
				+ "stacktraces off\nscript /nonexistent\nsleep 1\nansi off\nansi\n").getBytes(StandardCharsets.UTF_8)));
		System.setProperty("nv.console.jline.disable", "true");
		final String out;
		final long start = System.nanoTime();
		try {
			out = main("-r", repo);
		}
		finally {
			System.setIn(in);
			System.clearProperty("nv.console.jline.disable");
		}
		// "sleep 1" makes the whole run last at least one second.
		assertTrue(System.nanoTime() - start >= 1000000000L);
		assertTrue(out, out.contains("Config Tool") && out.contains("Type 'help' for the list of commands"));
		// history numbers entries from 0, right-aligned in six columns; after "history -c" the
		// list restarts at 0, so "echo one" appears only in the first listing.
		assertTrue(out, out.contains("     0 echo one\n     1 history\n"));
		assertTrue(out, out.contains("     0 history\n") && count(out, "echo one") == 1);
		// Both failing script commands report the error, but only the one run with stacktraces on
		// prints the exception class.
		assertEquals(out, 2, count(out, "Error executing 'script': /nonexistent"));
		// the prompt is coloured until 'ansi off'
		assertTrue(out, out.substring(out.lastIndexOf("\u001B[36m>")).startsWith("\u001B[36m>\u001B[m > ansi is off"));
		assertEquals(out, 1, count(out, "java.io.FileNotFoundException"));
		assertTrue(out, out.contains("Sleeping for 1.0 seconds...") && out.contains("ansi is off"));
	}

	@Test
	public void docWritesACompletePage() throws Exception {
		script("doc " + path("docs"), "-r", repo);
		final String html = read(path("docs/Config Tool.html"));
		assertTrue(html, html.startsWith("<html>") && html.trim().endsWith("</html>"));
		assertTrue(html, html.contains("<h1>Properties</h1>") && html.contains("<td>stacktraces</td>"));
		// The page holds 28 command sections; sleep and doc are left out, and bye, exit and quit
		// share one entry.
		assertEquals(html, 28, count(html, "<div class=\"command\">"));
		assertTrue(html, html.contains("<h2>repo_commit</h2>") && html.contains("<h2>bye | exit | quit</h2>"));
		assertFalse(html, html.contains("<h2>sleep</h2>") || html.contains("<h2>doc</h2>"));
	}

	/**
	 * Takes name/class pairs and writes each as an entity under /configtool/plugins, with a Class
	 * property unless the class is null. It commits, then runs plugin_hello against that
	 * repository in a new run.
	 */
	private String plugins(final String... entities) throws Exception {
		final StringBuilder sb = new StringBuilder("repo_create_simple_entity_container /configtool/plugins\n");
		for (int i = 0; i < entities.length; i += 2) {
			sb.append("repo_create_simple_entity /configtool/plugins ").append(entities[i]).append('\n');
			if (entities[i + 1] != null) {
				sb.append("repo_set_simple_entity_property /configtool/plugins ").append(entities[i]).append(" Class ").append(entities[i + 1]).append('\n');
			}
		}
		script(sb.append("repo_commit\n").toString(), "-r", path("p"), "-c");
		return script("plugin_hello", "-r", path("p"));
	}

	@Test
	public void pluginIsLoadedAndItsCommandRuns() throws Exception {
		final String out = plugins("hello", TestPlugin.class.getName());
		assertTrue(out, out.contains("**** hello ****") && out.contains("plugin says hello to " + path("p")));
	}

	@Test
	public void failingPluginsAreReportedAndTheToolGoesOn() throws Exception {
		// The five entries cover a class that can't be found, a class without the expected
		// instantiation method, a missing Class property, a plug-in that throws, and a working
		// plug-in that still runs after those failures.
		final String out = plugins("a", "com.prilavia.tools.NoSuchPlugin", "b", "java.lang.String", "c", null, "d", TestPlugin.Failing.class.getName(), "e",
				TestPlugin.class.getName());
		assertTrue(out, out.contains("Plugin class [com.prilavia.tools.NoSuchPlugin] could not be found."));
		assertTrue(out, out.contains("Instantiation method in plugin class [java.lang.String] could not be found."));
		assertTrue(out, out.contains("Plugin 'c' is corrupt [Missing 'Class' property]."));
		assertTrue(out, out.contains("returned with an exception [java.lang.IllegalStateException: plugin broke]"));
		assertTrue(out, out.contains("plugin says hello"));
	}

	@Test
	public void tabularTablesWithIntegerColumnsAndNoConsoleWidth() {
		// With width 0 the columns keep their full width and the integer is right-aligned; with
		// width 4 the output contains the narrow cell "|4|".
		for (int width : new int[] { 0, 4 }) {
			final UtlTableFormatter.Table table = UtlTableFormatter.createTable("Name", "Count", "Note");
			table.addRow("a", 42, "");
			table.addRow("long name here", 7, "wrapped note");
			final StringBuffer sb = new StringBuffer();
			table.write(sb, UtlTableFormatter.Format.TABULAR, true, width);
			assertTrue(width + "\n" + sb, sb.toString().contains(width > 0 ? "|4|" : "|a             |         42|"));
		}
		// CSV doubles embedded quotes and wraps the whole value in quotes.
		assertEquals("\"say \"\"hi\"\"\"", new UtlTableFormatter(false).formatColumn("Note", String.class, "say \"hi\"", UtlTableFormatter.Format.CSV));
	}

	/**
	 * Command with one option limited to fast or slow and two positional arguments with their own
	 * valid values; its execute does nothing, since only completion is tested.
	 */
	@AnnotatedCommand.Command(keywords = "pick", description = "Picks")
	public static class Pick extends AnnotatedCommand {
		@AnnotatedCommand.Option(shortForm = 'm', longForm = "mode", validOptions = { "fast", "slow" }, description = "Mode")
		String mode;
		@AnnotatedCommand.Argument(position = 1, name = "first", validOptions = { "a1", "a2" }, description = "First")
		String first;
		@AnnotatedCommand.Argument(position = 2, name = "second", validOptions = { "b1", "b2" }, description = "Second")
		String second;

		@Override
		public void execute() {
		}
	}

	@Test
	public void tabCompletesOptionsTheirValuesAndLaterArguments() {
		final Pick pick = new Pick();
		final List<CharSequence> candidates = new ArrayList<CharSequence>();
		// complete returns 5, the offset where "--mo" starts in "pick --mo", and offers the
		// matching long option.
		assertEquals(5, pick.complete("pick --mo", 9, candidates));
		assertEquals("[--mode]", candidates.toString());
		// A bare dash offers the short forms, including the built-in -h.
		assertEquals("[-h, -m]", complete(pick, "pick -"));
		assertEquals("[fast]", complete(pick, "pick --mode f"));
		// Once "a1" fills the first argument, completion offers the second argument's values that
		// start with "b".
		assertEquals("[b1, b2]", complete(pick, "pick a1 b"));
	}

	private static String complete(final AnnotatedCommand command, final String buffer) {
		final List<CharSequence> candidates = new ArrayList<CharSequence>();
		command.complete(buffer, buffer.length(), candidates);
		return candidates.toString();
	}
}
