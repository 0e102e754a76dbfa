/*
 * Tests archiving and jar helpers on a small temporary tree holding a.txt and sub/b.txt.
 * UtlArchive writes a tar.gz or a zip depending on the platform name, and the test reads each
 * archive back with Commons Compress into a map of entry name to content. UtlJar is checked end to
 * end: it jars the folder, lists and extracts entries through jar URLs, and follows a manifest
 * class path from an outer jar to the inner one. A final test feeds an unreadable file through a
 * symlink to check how the error is wrapped.
 */
package com.prilavia.util;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtlArchiveJarTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test calls this once, because newFolder fails if the name already exists under the
	 * rule's root.
	 */
	File folder() throws Exception {
		final File src = tmp.newFolder("src");
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "alpha");
		Files.writeString(new File(src, "sub/b.txt").toPath(), "beta");
		return src;
	}

	/** Entry name to content. */
	static TreeMap<String, String> read(ArchiveInputStream<?> in) throws IOException {
		// A TreeMap gives a sorted map, so it compares equal to the expected map whatever order
		// the entries are stored in.
		final TreeMap<String, String> entries = new TreeMap<String, String>();
		// Closing the archive stream also closes the decompressor and the file stream it wraps.
		try (in) {
			for (ArchiveEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(in.readAllBytes()));
			}
		}
		return entries;
	}

	@Test
	public void archivesAFolderAsTarGzOrAsZipForWindows() throws Exception {
		final File src = folder();
		final File out = tmp.newFolder("out");
		// "linux" selects tar.gz and "Win64" below selects zip; the file name is the given base
		// name plus that extension, inside the destination folder.
		final File tgz = UtlArchive.archiveAndCompress(src, out, "logs", "linux");
		assertEquals(new File(out, "logs.tar.gz"), tgz);
		final TreeMap<String, String> expected = new TreeMap<String, String>();
		expected.put("a.txt", "alpha");
		expected.put("sub/b.txt", "beta");
		assertEquals(expected, read(new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(tgz)))));
		final File zip = UtlArchive.archiveAndCompress(src, out, "logs", "Win64");
		assertEquals(new File(out, "logs.zip"), zip);
		assertEquals(expected, read(new ZipArchiveInputStream(new FileInputStream(zip))));
		// The output folder holds only the two archives, so no temporary file is left behind.
		assertEquals(Set.of("logs.tar.gz", "logs.zip"), Set.of(out.list()));
		assertEquals(".zip", UtlArchive.getCompressedArchiveFileExtension("windows"));
		assertEquals(".tar.gz", UtlArchive.getCompressedArchiveFileExtension("linux"));
		// A plain file rather than a folder as the source is rejected.
		assertThrows(Exception.class, () -> UtlArchive.archiveAndCompress(new File(src, "a.txt"), out, "x", "linux"));
	}

	@Test
	public void aNullDestinationWritesTheArchiveInTheCurrentDirectory() throws Exception {
		final File src = folder();
		// A null destination writes into the working directory, so a nanoTime suffix keeps the
		// name unique and the finally block deletes both files.
		final String name = "nulldest-" + System.nanoTime();
		try {
			assertEquals(new File(name + ".tar.gz"), UtlArchive.archiveAndCompress(src, null, name, "linux"));
			assertEquals(new File(name + ".zip"), UtlArchive.archiveAndCompress(src, null, name, "windows"));
			assertTrue(new File(name + ".tar.gz").isFile() && new File(name + ".zip").isFile());
		} finally {
			new File(name + ".tar.gz").delete();
			new File(name + ".zip").delete();
		}
	}

	@Test
	public void jarsAFolderAndExtractsJarsAndClassPaths() throws Exception {
		final File src = folder();
		final File jar = new File(tmp.getRoot(), "x.jar");
		UtlJar.jar(src, jar);
		final Set<String> names = new TreeSet<String>();
		try (ZipFile zip = new ZipFile(jar)) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		assertEquals(Set.of("a.txt", "sub/b.txt"), names);

		final Set<URL> listed = new HashSet<URL>();
		// With a null filter, listing sub/ yields only the URL of its one file.
		UtlJar.listFiles(new URL("jar:" + jar.toURI() + "!/sub/"), listed, null);
		assertEquals(Collections.singleton(new URL("jar:" + jar.toURI() + "!/sub/b.txt")), listed);
		listed.clear();
		// The test expects nothing to be listed when the filter returns true for every URL.
		UtlJar.listFiles(new URL("jar:" + jar.toURI() + "!/sub/"), listed, url -> true);
		assertTrue(listed.isEmpty());

		final File sub = new File(tmp.getRoot(), "sub-out");
		// Only entries under sub/ are extracted, with the prefix removed, so b.txt lands directly
		// in the target folder.
		UtlJar.extractFolder(jar.toURI().toURL(), "sub/", sub);
		assertEquals("beta", Files.readString(new File(sub, "b.txt").toPath()));
		assertEquals(1, sub.list().length);

		// a second jar names the first on its manifest class path
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Class-Path entries resolve against the jar's own location, so x.jar refers to the jar
		// written above in the same folder.
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "x.jar");
		final File outer = new File(tmp.getRoot(), "outer.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(outer.toPath()), manifest)) {
			out.putNextEntry(new ZipEntry("c.txt"));
			out.write("gamma".getBytes());
		}
		final File all = new File(tmp.getRoot(), "all");
		try (URLClassLoader loader = new URLClassLoader(new URL[] { outer.toURI().toURL() })) {
			// Extraction follows the outer jar's manifest class path, so the target receives c.txt
			// and also everything in x.jar.
			UtlJar.extractClasspathToDirectory(loader, all);
		}
		assertEquals("gamma", Files.readString(new File(all, "c.txt").toPath()));
		assertEquals("alpha", Files.readString(new File(all, "a.txt").toPath()));
		assertEquals("beta", Files.readString(new File(all, "sub/b.txt").toPath()));
	}

	@Test
	public void jarFailsWhenAFileCannotBeRead() throws Exception {
		// reading /proc/self/mem from its start fails part way, after the entry is open
		assumeTrue(new File("/proc/self/mem").exists());
		final File src = folder();
		Files.createSymbolicLink(new File(src, "mem").toPath(), Paths.get("/proc/self/mem"));
		final IOException thrown = assertThrows(IOException.class, () -> UtlJar.jar(src, new File(tmp.getRoot(), "bad.jar")));
		// The outer IOException names the source folder and its cause names the file that failed.
		assertEquals("Error jarring " + src, thrown.getMessage());
		assertEquals("Error jarring " + new File(src, "mem"), thrown.getCause().getMessage());
	}
}
