/*
 * Drives ConfigTool end to end through the support class's main and script helpers. It checks the
 * command-line options, the repo_* script commands and their printed results, commit, and
 * replaying a repository from a generated script. The second half calls the configuration
 * repository API directly to pin down its rules: address normalisation and uniqueness, removal by
 * a null value, traversal order, and what reopening a committed file shows. Every test works
 * inside its own temporary folder, where the support class also points the home folder and the
 * default repository.
 */
package com.prilavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prilavia.config.ConfigRepositoryFactory;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigComplexEntity;
import com.prilavia.config.IConfigComplexEntityContainer;
import com.prilavia.config.IConfigRepository;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;
import com.prilavia.config.IConfigTraversalCallback;
import com.prilavia.util.UtlText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The program's start, its repository commands and the repository's rules.
 */
public class ConfigToolTest extends ConfigToolTestSupport {
	/**
	 * Singleton factory shared by the repository-rule tests below.
	 */
	private final ConfigRepositoryFactory factory = ConfigRepositoryFactory.getInstance();

	@Test
	public void helpUnknownOptionAndUnknownTraceLevel() throws Exception {
		String out = main("-h");
		// -h prints usage and stops before any script is run.
		assertTrue(out, out.startsWith("Usage ConfigTool") && !out.contains("Running script"));
		out = main("-x");
		assertTrue(out, out.startsWith("Unknown option '-x'") && out.contains("Usage ConfigTool"));
		// An unknown trace level prints usage, yet the script still runs, as the repository dump
		// in the output shows.
		out = script("repo_dump", "-r", path("r"), "-c", "-t", "bogus");
		assertTrue(out, out.contains("invalid trace level 'bogus'") && out.contains("Usage ConfigTool"));
		assertTrue(out, out.contains("Config Repository ["));
	}

	@Test
	public void createOpenAndDefaultRepository() throws Exception {
		// Without -c, opening a missing file fails; -c creates it, and -c again on an existing
		// file is refused.
		assertTrue(script("", "-r", path("r")).contains("does not exist"));
		script("", "-r", path("r"), "-c");
		assertTrue(new File(path("r")).isFile());
		assertTrue(script("", "-r", path("r"), "-c").contains("already exists"));
		assertTrue(script("repo_dump", "-r", path("r")).contains("Config Repository [" + path("r") + "]"));

		// Without -r the tool falls back to the default repository, which has not been created yet
		// at this point.
		String out = script("repo_dump");
		assertTrue(out, out.contains("Using default repository") && out.contains("durable local repository does not exist"));
		// -c without -r is rejected, so the default repository is created by naming it "default".
		assertTrue(script("", "-c").contains("cannot specify 'create repo' with 'use default repo'"));
		// "default" resolves to the path the support class put in the default-repository property,
		// default.repo in the temporary folder.
		script("", "-r", "default", "-c");
		assertTrue(new File(path("default.repo")).isFile());
		assertTrue(script("repo_dump").contains("Config Repository [default]"));
		assertTrue(script("repo_dump", "-r", "default").contains("Config Repository [default]"));
	}

	@Test
	public void repositoryCommandsDoWhatTheySay() throws Exception {
		final String r = path("r");
		// Setting a property with no value removes it, so "gone" and "old" do not appear in the
		// dumps.
		String out = script("repo_create_simple_entity_container /s\n" + "repo_create_complex_entity_container /c\n"
				+ "repo_create_simple_entity /s e\n" + "repo_create_complex_entity /c x\n"
				+ "repo_set_simple_entity_property /s e k \"v 1\"\n" + "repo_set_simple_entity_property /s e gone 1\n"
				+ "repo_set_simple_entity_property /s e gone\n" + "repo_set_complex_entity_property /c x main port 80\n"
				+ "repo_set_complex_entity_property /c x main old 1\n" + "repo_set_complex_entity_property /c x main old\n"
				+ "repo_create_simple_entity /s tmp\n" + "repo_delete_simple_entity /s tmp\n"
				+ "repo_create_complex_entity /c tmp\n" + "repo_delete_complex_entity /c tmp\n"
				+ "repo_create_simple_entity_container /s2\n" + "repo_delete_simple_entity_container /s2\n"
				+ "repo_create_complex_entity_container /c2\n" + "repo_delete_complex_entity_container /c2\n"
				+ "repo_dump_simple_entity_container /s\n" + "repo_dump_complex_entity_container /c\n"
				+ "repo_dump_simple_entity /s e\n" + "repo_dump_complex_entity /c x\n" + "repo_dump\n", "-r", r, "-c");
		// The eighteen change commands each print the commit reminder; the four single dumps and
		// repo_dump do not.
		assertEquals(out, 18, count(out, "Success. Execute 'repo_commit' to commit to durable storage."));
		assertFalse(out, out.contains("Failed"));
		// Single-item dumps indent with dots, while the full repo_dump below indents with spaces
		// and lists the complex container before the simple one.
		assertTrue(out, out.contains("...SimpleEntityContainer [address=/s, entities=1]\n.....Entities\n.....{\n........e\n.....}"));
		assertTrue(out, out.contains("...ComplexEntityContainer [address=/c, entities=1]\n.....Entities\n.....{\n........x\n.....}"));
		assertTrue(out, out.contains("...SimpleEntity [name=e, container=/s]\n.....Property Set={k=v 1}"));
		assertTrue(out, out.contains("...ComplexEntity [name=x, container=/c]\n.....Property Sets:\n.......<main> {port=80}"));
		assertTrue(out, out.contains("\nConfig Repository [" + r + "]\n  ComplexEntityContainer [address=/c, entities=1]\n"
				+ "    ComplexEntity [name=x, container=/c]\n      <main> {port=80}\n"
				+ "  SimpleEntityContainer [address=/s, entities=1]\n    SimpleEntity [name=e, container=/s] {k=v 1}\n"));

		out = script("repo_create_simple_entity_container /s\n" + "repo_create_complex_entity_container /c\n" + "repo_create_complex_entity_container /s\n"
				+ "repo_create_simple_entity /c e\n" + "repo_create_simple_entity /s e\n"
				+ "repo_set_simple_entity_property /s nope k v\n" + "repo_delete_complex_entity /c nope\n"
				+ "repo_delete_complex_entity_container /s\n" + "repo_dump_complex_entity /s e\n"
				+ "repo_dump_simple_entity_container /nowhere\n" + "repo_set_simple_entity_property /s e\n" + "repo_dump extra\n", "-r",
				path("r2"), "-c");
		// The three successes are the two containers and entity e in /s; seven commands fail with
		// EConfigException, and the last two lines are syntax errors that count as neither.
		assertEquals(out, 3, count(out, "Success."));
		assertEquals(out, 7, count(out, "Failed [com.prilavia.config.EConfigException"));
		assertTrue(out, out.contains("Failed [com.prilavia.config.EConfigException: Node at '/c' is not a simple entity container]"));
		assertTrue(out, out.contains("No entity of name 'nope' in simple entity container at '/s'"));
		assertTrue(out, out.contains("Entity of name 'nope' does not exist in specified container"));
		assertTrue(out, out.contains("Node at '/s' is not a complex entity container"));
		assertTrue(out, out.contains("Syntax error: repo_set_simple_entity_property <containeraddr>"));
		assertTrue(out, out.contains("Syntax error: repo_dump"));
	}

	@Test
	public void commitKeepsOnlyWhatWasCommitted() throws Exception {
		final String r = path("r");
		// /lost is created after the commit, and the run ends without another commit, so reopening
		// shows only /kept.
		script("repo_create_simple_entity_container /kept\nrepo_commit\nrepo_create_simple_entity_container /lost\n", "-r", r, "-c");
		final String out = script("repo_dump", "-r", r);
		assertTrue(out, out.contains("[address=/kept,"));
		assertFalse(out, out.contains("/lost"));
	}

	@Test
	public void scriptifyReplaysToTheSameRepository() throws Exception {
		final String r = path("r");
		// Doubled spaces, an empty string, and embedded quotes and backslashes check that the
		// generated script quotes values so replay is exact.
		script("repo_create_simple_entity_container /a/b\nrepo_create_simple_entity /a/b e\n"
				+ "repo_set_simple_entity_property /a/b e spaced \"two  words\"\nrepo_set_simple_entity_property /a/b e empty \"\"\n"
				+ "repo_set_simple_entity_property /a/b e quoted \"say \\\"hi\\\" C:\\\\x\"\n"
				+ "repo_create_complex_entity_container /c\nrepo_create_complex_entity /c x\n"
				+ "repo_set_complex_entity_property /c x \"my set\" p \"v w\"\nrepo_commit\n", "-r", r, "-c");
		final String name = path("out dir/dump");
		// -y writes the repository as a script; the next line reads the name plus ".xcs", and the
		// folder name holds a space.
		main("-r", r, "-y", "-s", name);
		script("", "-r", path("copy"), "-c", "-s", name + ".xcs");
		// The stored file writes spaces as "+", so "two  words" appears as "two++words" and "my
		// set" as "my+set".
		assertTrue(read(r), read(r).contains("two++words") && read(r).contains("my+set"));
		// Replaying the script into a new repository yields a file identical to the original.
		assertEquals(read(r), read(path("copy")));

		// repo_scriptify does the same from inside a script; quoteAndEscape keeps the path with
		// its space as one argument.
		script("repo_scriptify " + UtlText.quoteAndEscape(path("by command")), "-r", r);
		main("-r", path("copy2"), "-c", "-s", path("by command.xcs"));
		assertEquals(read(r), read(path("copy2")));
	}

	@Test
	public void scriptCommentsAndTraceLevels() throws Exception {
		final String r = path("r");
		// Lines starting with // are skipped. trace off hides the confirmation for /b, trace warn
		// still shows the syntax error for the argument-less command, and trace info brings
		// confirmations back for /c.
		String out = script("// not a command\nrepo_create_simple_entity_container /a\ntrace off\nrepo_create_simple_entity_container /b\n"
				+ "trace warn\nrepo_create_simple_entity_container\ntrace info\nrepo_create_simple_entity_container /c\n", "-r", r, "-c");
		assertFalse(out, out.contains("Unknown command"));
		assertTrue(out, out.contains("'/a'") && !out.contains("'/b'") && out.contains("'/c'"));
		assertTrue(out, out.contains("Syntax error: repo_create_simple_entity_container"));
		// At -t severe the confirmation for /d is hidden, but the syntax error is still printed.
		out = script("repo_create_simple_entity_container /d\nrepo_create_simple_entity_container\n", "-r", r, "-t", "severe");
		assertTrue(out, !out.contains("'/d'") && out.contains("Syntax error"));
	}

	// ---- the repository's rules ----

	@Test
	public void addressesNameOneNodeOfOneKind() throws Exception {
		final IConfigRepository repo = factory.createRepository(path("r"));
		// Repeated and trailing slashes collapse, so "//x/y/" is stored as "/x/y"; "/x" is not a
		// node until it is created.
		final IConfigSimpleEntityContainer s = repo.createSimpleEntityContainer("//x/y/");
		assertEquals("/x/y", s.getAddress());
		assertSame(s, repo.getSimpleEntityContainer("/x/y"));
		assertNull(repo.getSimpleEntityContainer("/x"));
		repo.createComplexEntityContainer("/x");
		// Each is refused: no leading slash, the root alone, a space in a segment, and the two
		// addresses already taken, because an address names one node of one kind.
		for (String bad : new String[] { "x/y", "/", "/a b/c", "/x/y", "/x" }) {
			assertThrows(bad, EConfigException.class, () -> repo.createComplexEntityContainer(bad));
		}
		// Lookups and removals of absent or wrongly typed addresses return null rather than
		// throwing, and leave /x/y in place.
		assertNull(repo.getSimpleEntityContainer("no address"));
		assertNull(repo.getComplexEntityContainer("/x/y"));
		assertNull(repo.removeComplexEntityContainer("/x/y"));
		assertNull(repo.removeSimpleEntityContainer("/nothing"));
		assertSame(s, repo.getSimpleEntityContainer("/x/y"));

		final IConfigSimpleEntity e = s.createEntity("e");
		// Entity names must be unique within a container and may not contain spaces.
		assertThrows(EConfigException.class, () -> s.createEntity("e"));
		assertThrows(EConfigException.class, () -> s.createEntity("a b"));
		assertNull(s.getEntity("nope"));
		assertNull(s.removeEntity("nope"));
		assertSame(e, s.getEntity("e"));
		// Removal normalises the trailing slash as well.
		assertSame(s, repo.removeSimpleEntityContainer("/x/y/"));
		assertNull(repo.getSimpleEntityContainer("/x/y"));
	}

	@Test
	public void nullValueRemovesAndSetsAreMadeOnFirstUse() throws Exception {
		final IConfigRepository repo = factory.createRepository(path("r"));
		final IConfigSimpleEntity e = repo.createSimpleEntityContainer("/s").createEntity("e");
		e.setProperty("k", "v");
		assertEquals("v", e.getProperty("k", null));
		// A null value removes the key, so the default "none" comes back and the property map is
		// empty.
		e.setProperty("k", null);
		assertEquals("none", e.getProperty("k", "none"));
		assertTrue(e.getProperties().isEmpty());

		final IConfigComplexEntity x = repo.createComplexEntityContainer("/c").createEntity("x");
		// A null value on a set that doesn't exist creates nothing. Setting and then removing a
		// value in "main" leaves an empty "main" set, while "other" stays absent.
		x.setProperty("other", "p", null);
		assertFalse(x.names().hasNext());
		x.setProperty("main", "p", "1");
		x.setProperty("main", "p", null);
		assertEquals(Arrays.asList("main"), toList(x));
		assertTrue(x.getProperties("main").isEmpty());
		assertNull(x.getProperties("other"));
	}

	private static List<String> toList(final IConfigComplexEntity x) {
		final List<String> names = new ArrayList<String>();
		x.names().forEachRemaining(names::add);
		return names;
	}

	@Test
	public void traverseVisitsContainersBeforeTheirEntitiesInOrder() throws Exception {
		final IConfigRepository repo = factory.createRepository(path("r"));
		final IConfigSimpleEntityContainer b = repo.createSimpleEntityContainer("/b");
		b.createEntity("z");
		b.createEntity("a");
		repo.createComplexEntityContainer("/a").createEntity("m");
		repo.createSimpleEntityContainer("/a/c");
		final List<String> seen = new ArrayList<String>();
		final IConfigTraversalCallback callback = new IConfigTraversalCallback() {
			@Override
			public void onSimpleEntityContainer(final IConfigSimpleEntityContainer container) {
				seen.add("S" + container.getAddress());
			}

			@Override
			public void onComplexEntityContainer(final IConfigComplexEntityContainer container) {
				seen.add("C" + container.getAddress());
			}

			@Override
			public void onSimpleEntity(final IConfigSimpleEntity entity) {
				seen.add("s:" + entity.getName());
			}

			@Override
			public void onComplexEntity(final IConfigComplexEntity entity) {
				seen.add("c:" + entity.getName());
			}
		};
		// "..." walks the whole tree: containers of both kinds in address order (/a, /a/c, /b),
		// each followed by its entities in name order, so "a" comes before "z" although "z" was
		// created first.
		repo.traverse("...", callback);
		assertEquals(Arrays.asList("C/a", "c:m", "S/a/c", "S/b", "s:a", "s:z"), seen);
		seen.clear();
		repo.traverse("/*", callback);
		assertEquals(Arrays.asList("C/a", "c:m", "S/b", "s:a", "s:z"), seen);
	}

	@Test
	public void reopenAfterCommitSeesTheCommittedCopyOnly() throws Exception {
		// The folder "sub" does not exist beforehand, yet the create and commit below succeed.
		final String r = path("sub/r");
		final IConfigRepository repo = factory.createRepository(r);
		// A key with a space and a value with a space, newline, percent, plus and a non-ASCII
		// letter check that the file encoding round-trips.
		repo.createSimpleEntityContainer("/s").createEntity("e").setProperty("k k", "a b\n%+ \u00e9");
		repo.createComplexEntityContainer("/c").createEntity("x").setProperty("empty", "p", null);
		repo.commit();
		// Made after the commit, so the reopened copy lacks it; the toString comparison strips
		// just that line.
		repo.createSimpleEntityContainer("/later");
		final IConfigRepository again = factory.openRepository(r);
		assertEquals("a b\n%+ \u00e9", again.getSimpleEntityContainer("/s").getEntity("e").getProperty("k k", null));
		assertNull(again.getSimpleEntityContainer("/later"));
		assertEquals(repo.toString().replace("\n  SimpleEntityContainer [address=/later, entities=0]", ""), again.toString());
		// After commit, no ".tmp" file is left beside the repository.
		assertFalse(new File(r + ".tmp").exists());
	}

	@Test
	public void createRefusesAnExistingRepositoryAndOpenAMissingOrBrokenOne() throws Exception {
		factory.createRepository(path("r")).createSimpleEntityContainer("/s");
		assertThrows(EConfigException.class, () -> factory.createRepository(path("r")));
		// An opened repository's toString ends with its path in brackets.
		assertTrue(factory.openRepository(path("r")).toString().endsWith("[" + path("r") + "]"));
		assertThrows(EConfigException.class, () -> factory.openRepository(path("missing")));
		Files.write(new File(path("broken")).toPath(), "simple-entity %2Fnowhere e\n".getBytes());
		// A hand-written file the reader rejects makes openRepository throw EConfigException.
		assertThrows(EConfigException.class, () -> factory.openRepository(path("broken")));
		// getDefaultRepository returns null here; this test never creates default.repo.
		assertNull(factory.getDefaultRepository());
	}
}
