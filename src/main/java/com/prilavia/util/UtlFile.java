package com.prilavia.util;

import com.prilavia.NativeKernel;
import com.prilavia.config.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.IOUtils;

/**
 * Provides basic file helper methods.
 *
 */
public final class UtlFile {
	/**
	 * User's home directory name.
	 */
	private static final String userHome = System.getProperty("user.home");
	/**
	 * Stays null when the home directory is unknown or did not exist when the class was loaded.
	 */
	private static File userHomeDir;

	public static final String FILE_USENATIVE_PROPNAME = "nv.file.usenative";
	private static final boolean USE_NATIVE;

	static {
		// Any Throwable from loading the native kernel, including link errors, is swallowed so the
		// class still loads and falls back to Java I/O.
		boolean nativeKernelLoaded = false;
		try {
			NativeKernel.initialize();
			nativeKernelLoaded = true;
		} catch (Throwable e) {
		}
		// Native I/O is on only if the kernel loaded and nv.file.usenative is not false. This is
		// fixed once per class load.
		USE_NATIVE = nativeKernelLoaded && Config.getValue(FILE_USENATIVE_PROPNAME, true);
		if (Config.getValue("nv.native.configtrace",false)) System.out.println("NATIVE FILE IO IS " + (USE_NATIVE ? "ENABLED" : "DISABLED"));

		// A missing home directory leaves userHomeDir null, so callers of getUserHomeDir must
		// check for null.
		File homeDir = new File(userHome);
		if (userHome != null)
		{
			homeDir = new File(userHome);
		}
		if (homeDir != null && homeDir.exists())
		{
			userHomeDir = homeDir;
		}
		else
		{
			userHomeDir = null;
		}
	}

	public static final boolean isNativeFileIOEnabled() {
		return USE_NATIVE;
	}

	/**
	 * These are bound through the native kernel; calling them when it failed to load throws
	 * UnsatisfiedLinkError.
	 */
	public static final native long nativeWrap(int fd) throws Exception;
	public static final native long nativeWrite(long bufKernelHandle, long[] addresses, int[] lengths, int startOffset) throws Exception;
	public static final native void nativeDestroy(long kernelHandle);

	/**
	 * Copies a file from one location to another.
	 *
	 * @param source
	 *            The source file to be copied.
	 * @param dest
	 *            The destination of the file.
	 * @throws IOException
	 *             Thrown when the file can not be copied.
	 */
	public static final void copyFile(File source, File dest) throws IOException {
		// We check if we need to reload the file. If the destination file
		//  exists and its last modified time is not older than the source,
		//  we don't do anything
		if (!dest.exists() || dest.lastModified() < source.lastModified()) {
			// A stale destination is removed first, because createNewFile returns false if the
			// file already exists.
			if (dest.exists()) {
				dest.delete();
			}

			// This also fails when the destination's parent directory does not exist; no
			// directories are created here.
			if (!dest.createNewFile()) {
				throw new IOException("Failed to create file in workspace [file='" + source.getPath() + "']");
			}

			FileInputStream fis = null;
			FileOutputStream fos = null;
			byte[] buffer = new byte[8192];

			try {
				fis = new FileInputStream(source);
				fos = new FileOutputStream(dest);

				int bytesRead = 0;

				// read returns -1 only at end of stream, so a zero-length read just writes nothing
				// and continues.
				while ((bytesRead = fis.read(buffer)) >= 0) {
					fos.write(buffer, 0, bytesRead);
				}
			} finally {
				// Close failures are ignored so that a failing input close cannot stop the output
				// from being closed.
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception te) {
						// do nothing
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception te) {
						// do nothing
					}
				}
			}

			// Ensure update time is the same as the source file
			dest.setLastModified(source.lastModified());
		}
	}

	/**
	 * Copies a file from one location to a new directory with a namespace hierarchy under the root directory
	 *
	 * @param source
	 * 			The source file to be copied.
	 * @param destination
	 * 			The destination directory of the file without namespace
	 * @param namespace
	 * 			The namespace of the file, the namespace dir will be created under the directory
	 * @param nameWithExtension
	 * 			The name of the copied file, including its extension
	 * @throws IOException
	 * 			Thrown when the file can not be copied.
	 */
	public static final void copyFileWithNamespaceToDirectory(File source, File destination, String namespace, String nameWithExtension)throws IOException{
		// The namespace must be non-null and non-empty. For example, "com.x" under /out gives
		// /out/com/x.
		File destWithNamespace = newDirWithNamespace(destination, namespace);
		if(!destWithNamespace.exists()){
			destWithNamespace.mkdirs();
		}
		// The namespace is already part of the directory, so none is added again. The copy is
		// skipped when the destination is not older than the source.
		File destFile = newFileWithNamespace(destWithNamespace, null, nameWithExtension);
		copyFile(source, destFile);
	}

	/**
	 * Copies a file from one location to another, modifying it before it gets there. Replaces patterns of the
	 * form @{key} with the String key in the Properties object replacements, with Matcher.quoteReplacement
	 * applied to its value as well.
	 *
	 * @param source
	 *            The source file to be shallow-copied.
	 * @param dest
	 *            The destination of the file copy. This file will be overwritten, if it already exists.
	 * @throws IOException
	 * 			  thrown when the file can not be copied.
	 * @param replacementMap
	 * 			  the properties object containing keys to be replaced in the input file.
	 */
	public static final void copyFile(File source, File dest, Properties replacementMap) throws IOException {

		// Force reload
		if (dest.exists()) {
			// Unlike the two-argument copy, this one always overwrites and never checks
			// timestamps.
			dest.delete();
		}
		if (dest.createNewFile()) {
			// Make a list of regex/replacement pairs
			Map<Pattern, String> patternMap = new HashMap<Pattern, String>();
			Iterator<String> keyIterator = replacementMap.stringPropertyNames().iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				// With LITERAL, "@{", "}" and any regex characters in the key match as plain text.
				// quoteReplacement keeps "$" and "\" in the value literal, so host=a$b turns
				// "@{host}" into "a$b".
				patternMap.put(
						Pattern.compile("@{" + key + "}", Pattern.LITERAL),
						Matcher.quoteReplacement(replacementMap.getProperty(key))
						);
			}
			BufferedReader reader = null;
			BufferedWriter writer = null;
			// Use a buffered reader and writer to reduce I/O
			try {
				// FileReader and FileWriter use the platform default charset for both sides.
				reader = new BufferedReader(new FileReader(source));
				writer = new BufferedWriter(new FileWriter(dest));
				String s = null;
				// Read
				while ((s = reader.readLine()) != null) {
					// Substitute the key for the value
					Iterator<Pattern> patternIterator = patternMap.keySet().iterator();
					// Patterns are applied in HashMap order, so a value that itself contains
					// "@{key}" may or may not be expanded again.
					while (patternIterator.hasNext()) {
						Pattern pattern = patternIterator.next();
						s = pattern.matcher(s).replaceAll(patternMap.get(pattern));
					}
					// readLine strips line terminators and newLine writes the platform separator.
					// Line endings can therefore change, and the output always ends with a
					// newline.
					writer.write(s, 0, s.length());
					writer.newLine();
				}
				writer.flush();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception te) {
						// do nothing
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception te) {
						// do nothing
					}
				}
			}
		} else {
			throw new IOException("Failed to create file in workspace [file='" + source.getPath() + "']");
		}
	}

	/**
	 * Copy input stream contents to temp file.
	 *
	 * @param is
	 *            The input stream to be written to a temp file.
	 * @return The temporary file containing the contents of the stream. This
	 *         temporary file will be deleted on JVM exit.
	 * @throws IOException
	 *             Thrown on I/O errors.
	 */
	public static final File copyToTempFile(InputStream is) throws IOException {
        // The suffix has no leading dot, so the name ends in "xml" rather than ".xml".
        File tmpFile = File.createTempFile("xmd", "xml");
        tmpFile.deleteOnExit();
        copyToFile(is, tmpFile);
        return tmpFile;
	}

	/**
	 * Copy input stream contents to target file.
	 *
	 * @param is
	 *            The input stream to be copied to a file.
	 * @param target
	 * 			  The target file to copy to. This file will be overwritten.
	 * @throws IOException
	 *             Thrown on I/O errors.
	 */
	public static final void copyToFile(InputStream is, File target) throws IOException {
        if (!target.exists()) {
        	// Missing parent directories are created; mkdirs failure is not checked here.
        	if (target.getParentFile() != null && !target.getParentFile().exists()) {
        		target.getParentFile().mkdirs();
        	}
			target.createNewFile();
        } else if (target.isDirectory()) {
        	// An existing directory target is rejected before any stream is opened.
        	throw new IllegalArgumentException("Target' " + target + " is a directory!");
        }

        // Closing the buffered wrapper in the finally block also closes the caller's stream.
        BufferedInputStream bis = new BufferedInputStream(is);
        try
        {
        	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
        	try
        	{
        		int len;
        		byte data[] = new byte[8192];
        		while ((len = bis.read(data, 0, data.length)) >= 0) bos.write(data, 0, len);
        		bos.flush();
        	}
        	finally
        	{
        		try { bos.close(); } catch (IOException ioe) {}
        	}
        }
        finally
        {
        	try { bis.close(); } catch (IOException ioe) {}
        }
	}

	/**
	 * The filter applies only to the direct children of source. Recursion goes through the
	 * two-argument overload, so subdirectories are copied unfiltered and always deep.
	 */
	public static final void copyDirectory(File source, File dest, FilenameFilter filter, boolean deep) throws IOException {
		boolean created = false;
		if (!dest.exists()) {
			if (!dest.mkdirs()) {
				throw new IOException("Failed to create directory '" + dest + "'");
			}
			created = true;
		}

		if (dest.isDirectory()) {
			// listFiles returns null when source is not a readable directory; then nothing is
			// copied and no error is raised.
			File[] entries = source.listFiles(filter);
			if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					// Files are copied with the timestamp-checking copyFile, so destination files
					// that are not older are left alone.
					File destEntry = new File(dest.getPath() + File.separator + entries[i].getName());
					if (entries[i].isDirectory()) {
						if (deep) {
							copyDirectory(entries[i], destEntry);
						}
					} else {
						copyFile(entries[i], destEntry);
					}
				}
			}
			// The timestamp is copied only when this call creates the directory, once its
			// entries are written.
			if (created) {
				dest.setLastModified(source.lastModified());
			}
		} else {
			throw new InternalError("Directory copy request to a file destination!");
		}
	}

	public static final void copyDirectory(File source, File dest, FilenameFilter filter) throws IOException {
		copyDirectory(source, dest, filter, true);
	}

	public static final void copyDirectory(File source, File dest) throws IOException {
		copyDirectory(source, dest, (FilenameFilter) null);
	}

	/**
	 * Children are deleted depth-first so each directory is empty before its own delete.
	 * Individual delete failures are not reported.
	 */
	public static final void deleteDirectory(File dir) throws IOException {
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].isDirectory() && !Files.isSymbolicLink(entries[i].toPath())) {
					deleteDirectory(entries[i]);
				} else {
					entries[i].delete();
				}
			}
		}

		dir.delete();
	}

	public static String readableFileSize(long size) {
		return UtlUnit.readableBytesSize(size);
	}

	/**
	 * Calculates the relative path of another file to a directory.
	 *
	 * @param directory The directory to convert the relative path to
	 * @param file The file to convert
	 *
	 * @return The relative path of the file to the directory
	 */
	public static String relativePath(File directory, File file)
	{
	     // If file is not under directory, relativize returns file's URI unchanged and the
	     // absolute path comes back. Example: /a/b and /a/b/c/d.txt give c/d.txt.
	     return new File(directory.toURI().relativize(file.toURI()).getPath()).getPath();
	}

	public static final String getUserHome()
	{
		return userHome;
	}

	public static final File getUserHomeDir()
	{
		return userHomeDir;
	}

	public static String expandPath(String path){
		// "~" alone returns the home directory and "~/x" becomes home + "/x". With no user.home
		// the path is returned unchanged. A null path throws NullPointerException.
		if(path.startsWith("~") && userHome != null){
			if(path.length() == 1){
				return userHome;
			}

			return userHome + path.substring(1);
		}
		return path;
	}

	public static final String readFile(File file, String charset) throws IOException {
		// The file length is only an initial capacity hint; the whole file is held in memory.
		ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
		InputStream is = new FileInputStream(file);
		try {
			IOUtils.copy(is, baos, 8192);
			return new String(baos.toByteArray(), charset);
		} finally {
			baos.close();
			is.close();
		}
	}

	/**
	 * Returns a new file instance with namespace and extension.
	 * @param parent The parent root of the file.
	 * @param namespace An optional namespace to apply to the file (e.g. com.prilavia.bar).
	 * @param name The name of the file.
	 * @param extension The extension of the file.
	 * @return The resulting file.
	 */
	public final static File newFileWithNamespace(File parent, String namespace, String name, String extension)
	{
		if (parent == null) throw new IllegalArgumentException("'parent' cannot be null");
		if (name == null || name.isEmpty()) throw new IllegalArgumentException("'name' cannot be null or empty string");

		StringBuilder sb = new StringBuilder();
		if (namespace != null)
		{
			// Dots become directory separators. For example, parent /out, "com.x", "Foo", "java"
			// gives /out/com/x/Foo.java.
			sb.append(namespace.replace(".", File.separator));
			sb.append(File.separator);
		}

		sb.append(name);

		// A null or empty extension adds no dot.
		if (extension != null && !extension.isEmpty())
		{
			sb.append(".");
			sb.append(extension);
		}

		return new File(parent, sb.toString());
	}

	/**
	 * Returns a new file instance with namespace.
	 * @param parent The parent root of the file.
	 * @param namespace A namespace to apply to the file (e.g. com.prilavia.bar).
	 * @param nameWithExtension The name of the file (with or without the extension)
	 * @return The resulting file.
	 */
	public final static File newFileWithNamespace(File parent, String namespace, String nameWithExtension)
	{
		return newFileWithNamespace(parent, namespace, nameWithExtension, null);
	}

	/**
	 * Returns a new directory with namespace name.
	 * @param parent The parent root of the file.
	 * @param namespace A namespace of for this directory (e.g. com.prilavia.bar).
	 * @return The resulting file.
	 */
	public final static File newDirWithNamespace(File parent, String namespace)
	{
		if (parent == null) throw new IllegalArgumentException("'parent' cannot be null.");
		if (namespace == null || namespace.isEmpty()) throw new IllegalArgumentException("'namespace' cannot be null or empty string.");
		// Example: parent /out and "a.b.c" give /out/a/b/c.
		return new File(parent, namespace.replace(".", File.separator));
	}

	/**
	 * Returns a list of all files, in the directory dir and subdirectories that have the ending.
	 * 
	 * @param dir The directory to search.
	 * @param ending The string at the and of file name that identifies the file.
	 * @return The matching files.
	 */
	public final static Collection<File> findFilesByEnding(File dir, String ending)
	{
		Collection<File> foundFiles = new ArrayList<File>();
		if (dir == null) throw new IllegalArgumentException("'dir' cannot be null");
		if (!dir.exists() || !dir.isDirectory()) throw new IllegalArgumentException("'dir' must exist in filesystem and must be a directory.");
		if (ending == null || ending.isEmpty()) throw new IllegalArgumentException("'ending' cannot be null or empty string.");

		File[] files = dir.listFiles();
		if (files == null) return foundFiles;

		for(File file : files)
		{	
			if(file.isDirectory())
			{
				foundFiles.addAll(findFilesByEnding(file, ending));
			}
			else
			{
				// Case is ignored on both sides. Result order follows listFiles, which is unspecified.
				if(file.getName().toLowerCase().endsWith(ending.toLowerCase()))
				{
					foundFiles.add(file);
				}
			}
		}
		return foundFiles;

	}
}
