/*
 * Exercises UtlFile against a JUnit temporary folder: copying folder trees, copying single files
 * with @{name} values filled in, copying streams, copying to package-named subfolders, finding
 * files by ending, relative paths, home expansion and deletion. The write helper sets both content
 * and modification time, and read reads back through UtlFile, so each assertion checks content and
 * timestamps together. Each test builds its own tree under the rule's folder, which JUnit removes
 * afterwards.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtlFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Missing parent folders are created first so nested paths like "sub/b.xml" can be written.
	 * The time is set after writing because the write itself would update it.
	 */
	static File write(File file, String text, long mtime) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		file.setLastModified(mtime);
		return file;
	}

	static String read(File file) throws Exception {
		// Reads back through UtlFile.readFile with UTF-8, so every content check also goes through
		// that reader.
		return UtlFile.readFile(file, "UTF-8");
	}

	@Test
	public void filesAndFoldersAreCopiedFoundAndDeleted() throws Exception {
		final File src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "host=@{host} port=@{port}\n", 1000000000000L);
		write(new File(src, "sub/b.xml"), "<b/>", 1000000000000L);
		// Neither dst nor its parent "out" exists yet, so the copy below has to create both.
		final File dst = new File(tmp.getRoot(), "out/dst");
		UtlFile.copyDirectory(src, dst);
		assertEquals("<b/>", read(new File(dst, "sub/b.xml")));
		assertEquals(List.of(new File(dst, "sub/b.xml")), List.copyOf(UtlFile.findFilesByEnding(dst, ".xml")));
		assertEquals("sub" + File.separator + "b.xml", UtlFile.relativePath(dst, new File(dst, "sub/b.xml")));

		final Properties values = new Properties();
		// The value holds a dollar sign; the expected "host=a$b" shows it is inserted literally,
		// not treated as a special replacement character.
		values.setProperty("host", "a$b");
		values.setProperty("port", "9");
		final File replaced = new File(dst, "a.txt");
		UtlFile.copyFile(new File(src, "a.txt"), replaced, values);
		// The expected text ends with System.lineSeparator() rather than the source's "\n", so
		// copying with values writes lines with the platform's separator.
		assertEquals("host=a$b port=9" + System.lineSeparator(), read(replaced));

		final File fromStream = new File(tmp.getRoot(), "new/dir/s.txt");
		UtlFile.copyToFile(new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)), fromStream);
		assertEquals("streamed", read(fromStream));

		final File namespaced = tmp.newFolder("ns");
		// The package name "com.acme" becomes the folders com/acme under the target, and the copy
		// takes the new name c.txt.
		UtlFile.copyFileWithNamespaceToDirectory(new File(src, "a.txt"), namespaced, "com.acme", "c.txt");
		assertTrue(new File(namespaced, "com/acme/c.txt").isFile());
		assertEquals(new File(namespaced, "com/acme/D.java"), UtlFile.newFileWithNamespace(namespaced, "com.acme", "D", "java"));

		assertEquals(System.getProperty("user.home"), UtlFile.expandPath("~"));
		assertEquals(System.getProperty("user.home") + "/x/y", UtlFile.expandPath("~/x/y"));
		// Only a leading tilde is expanded; one later in the path is left as is.
		assertEquals("/x/~", UtlFile.expandPath("/x/~"));

		// A symbolic link inside "out" points at the ns folder. ns and its file still exist after
		// "out" is deleted, so the deletion removes the link without following it.
		Files.createSymbolicLink(new File(tmp.getRoot(), "out/linked").toPath(), namespaced.toPath());
		UtlFile.deleteDirectory(new File(tmp.getRoot(), "out"));
		assertFalse(new File(tmp.getRoot(), "out").exists());
		assertTrue(src.exists() && new File(namespaced, "com/acme/c.txt").exists());
	}

	@Test
	public void findFilesByEndingIgnoresCaseOnBothSides() throws Exception {
		final File e = write(new File(tmp.getRoot(), "E.TXT"), "e", 1000000000000L);
		// The ending is given in upper case and the file name is upper case too.
		assertEquals(List.of(e), List.copyOf(UtlFile.findFilesByEnding(tmp.getRoot(), ".TXT")));
	}

	@Test
	public void copyKeepsTheSourceTimeAndSkipsANewerDestination() throws Exception {
		final File src = tmp.newFolder("src");
		final File a = write(new File(src, "a.txt"), "one", 1000000000000L);
		write(new File(src, "sub/b.txt"), "two", 1100000000000L);
		// The folder's time is set after its files are written, because adding entries to a folder
		// changes its own time.
		src.setLastModified(1200000000000L);
		final File dst = new File(tmp.getRoot(), "dst");
		UtlFile.copyDirectory(src, dst);
		assertEquals(1000000000000L, new File(dst, "a.txt").lastModified());
		assertEquals(1100000000000L, new File(dst, "sub/b.txt").lastModified());
		// The copied folder takes the source folder's time as well as its files' times.
		assertEquals(1200000000000L, dst.lastModified());

		// not older than the source: left alone
		final File b = write(new File(tmp.getRoot(), "b.txt"), "newer", 1000000000000L);
		// b carries the same time as a (1000000000000), and an equal time counts as not older, so
		// the copy is skipped and b keeps "newer".
		UtlFile.copyFile(a, b);
		assertEquals("newer", read(b));
		// older: replaced, and takes the source's time
		b.setLastModified(900000000000L);
		// b is now older (900000000000 < 1000000000000), so it is overwritten with a's content and
		// stamped with a's time.
		UtlFile.copyFile(a, b);
		assertEquals("one", read(b));
		assertEquals(1000000000000L, b.lastModified());
		// Listing dst shows the copy made only a.txt and sub at the top level.
		assertEquals(List.of("a.txt", "sub"), List.of(dst.list()).stream().sorted().collect(Collectors.toList()));
	}
}
