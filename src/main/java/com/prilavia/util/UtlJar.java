package com.prilavia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class UtlJar {

	private interface EntryFilter
	{
		/**
		 * @param entry the entry to be filtered
		 * @return boolean True if target is to be used, False otherwise
		 */
		public boolean accept(ZipEntry entry);
		/**
		 * @param entry the zip entry to be remapped
		 * @param target The file to be remapped
		 * @return File The remapped target file
		 */
		public File remap(ZipEntry entry, File target);
	}

	/**
	 * Jar signature files are dropped because merged or repacked contents would no longer match
	 * them, and the JVM rejects mismatching signed jars. The META-INF prefix check is
	 * case-sensitive; the suffix check is not.
	 */
	private static final EntryFilter UNFILTERED = new EntryFilter(){
		@Override
		public boolean accept(ZipEntry entry)
		{
			if(entry.getName().startsWith("META-INF") &&
				(	entry.getName().toUpperCase().endsWith(".SF") ||
					entry.getName().toUpperCase().endsWith(".DSA") ||
					entry.getName().toUpperCase().endsWith(".RSA"))
			)
			{
				return false;
			}
			return true;
		}
		@Override
		public File remap(ZipEntry entry, File target)
		{
			return target;
		}
	};

	/**
	 * Extracts the content of a zipped inputStream to a specific folder, following manifest classpath entries
	 *
	 * @param rootDir The root directory to extract zip content to
	 * @param in The inputStream
	 * @param filter a filter applied to each of input jar entries. jar extraction is done
	 * 					only on the entries that pass the filter test
	 * @throws IOException
	 */
	private static final void extract(File rootDir, final ZipArchiveInputStream in, final EntryFilter filter, final URL jarUrl) throws IOException {
        ZipArchiveEntry entry = null;

        while ((entry = in.getNextZipEntry()) != null) {
            if(!filter.accept(entry))
            {
            	continue;
            }
        	// Directory entries create nothing; parent directories are made when a file under them
        	// is written.
        	if (entry.isDirectory()) {
        		File folder = new File(rootDir, entry.getName());
                folder = filter.remap(entry, folder);
                // we don't bother extracting a directory since we didn't use this to create any files
            } else {
            	File target = new File(rootDir, entry.getName());
            	target = filter.remap(entry, target);

                // This check runs on the remapped target, so names containing ".." cannot write
                // outside rootDir.
                if (!isInsideDirectory(rootDir, target)) {
                	throw new IOException("Entry '" + entry.getName() + "' resolves outside of target directory '" + rootDir + "'");
                }

                // Existing files are always replaced, so a later extraction of the same path wins.
                if (target.exists()) {
                	target.delete();
                }

                if (target.getParentFile() != null && !target.getParentFile().exists()) {
                	target.getParentFile().mkdirs();
                }

                target.createNewFile();

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target), 65536);
                try {
                    // The archive stream reports end of data at the end of the current entry, so
                    // only this entry is copied.
                    IOUtils.copy(in, bos);
                } finally {
                    bos.close();
                }

                // Keeping the entry time lets extractFolder's timestamp filter skip unchanged
                // files later.
                target.setLastModified(entry.getLastModifiedDate().getTime());

                if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                   	// Each extracted manifest also pulls in its Class-Path jars. Because any later
                   	// jar's manifest overwrites this file, it is read right away.
                   	extractManifestEntries(target, rootDir, jarUrl);
                }
            }
        }
	}

	private static final boolean isInsideDirectory(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
	}

	private static final void extractManifestEntries(File manifestFile, File outputDir, URL sourceUrl) throws IOException {
		String manifestClasspath = null;
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(manifestFile), 65536);
		try {
			Manifest manifest = new Manifest(fis);
			manifestClasspath = (String)manifest.getMainAttributes().get(Attributes.Name.CLASS_PATH);
		} finally {
			fis.close();
		}
		if (manifestClasspath != null) {
			// Class-Path entries are space-separated and resolved against the jar's directory. For
			// example, file:/lib/app.jar with "dep/x.jar" gives file:/lib/dep/x.jar.
			String[] entries = manifestClasspath.split(" ");
			// Entries are processed last to first, so for jars, which always overwrite, the
			// earliest entry's copy of a file is the one left, as in classpath lookup order.
			for (int i=entries.length-1; i >= 0; i--) {
				String classpathEntry = entries[i];
				URI entryUri = null;
				try {
					URI jarUri = sourceUrl.toURI();
					URI parent = jarUri.resolve(".");
					entryUri = parent.resolve(classpathEntry);
					extractClasspathElementToDirectory(entryUri.toURL(), outputDir);
				} catch (FileNotFoundException fnfe) {
				    // A warning for a failed classpath ref can be ignored
					System.err.println("WARNINNG Failed to extract classpath manifest entry '" + classpathEntry + "' from '" + sourceUrl + "' using '" + entryUri + ": " + fnfe.getMessage());
				} catch (Exception e) {
					throw new IOException("Failed to extract classpath manifest entry '" + classpathEntry + "' from '" + sourceUrl + "' using '" + entryUri + ": " + e.getMessage(), e);
				}
			}
		}
	}

	public static void extractFolder(URL jarUrl, final String folderName, final File targetFolder) throws IOException
    {
        ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(jarUrl.openStream(), 8192));

        try {
        extract(targetFolder, zis, new EntryFilter()
        {
            @Override
            public File remap(ZipEntry entry, File target)
            {
            	// The folder prefix is stripped, so with folderName "conf/" the entry "conf/a.xml"
            	// lands at targetFolder/a.xml.
            	return new File(targetFolder, entry.getName().substring(folderName.length()));
            }

            @Override
            public boolean accept(ZipEntry entry)
            {
            	// First check if the parent accept
                if(!UNFILTERED.accept(entry))
                {
                	return false;
                }
                // Folder filter
                if (!entry.getName().startsWith(folderName))
                {
                    return false;
                }
                // Timestamp filter
                File target = remap(entry, new File(targetFolder, entry.getName()));
                // Entries that are not newer than an existing extracted file are skipped.
                if(target.exists() && entry.getTime() <= target.lastModified())
                {
                	return false;
                }
                return true;
            }
        }, jarUrl);
        } finally {
            zis.close();
        }
    }

	/**
	 * Extracts classpath elements to an output directory. Resulting classpath entries are extracted in reverse order
	 * - last to first.
	 *
	 * @param loader     The classloader to use to extract the classpath.
	 * @param outputDir  The directory to extract the classpath to.
	 */
	public static final void extractClasspathToDirectory(ClassLoader loader, File outputDir) throws IOException {
		if (loader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader)loader).getURLs();
			// Reverse order means that for extracted jars the first URL's files overwrite those of
			// later ones.
			for (int i=urls.length-1; i >= 0; i--) {
				extractClasspathElementToDirectory(urls[i], outputDir);
			}
		} else {
			throw new IOException("Unsupported classloader type for Persister archive creation: " + loader.getClass().getName());
		}
	}

	private static final void extractClasspathElementToDirectory(URL url, File outputDir) throws IOException {
		if ("file".equals(url.getProtocol())) {
			File file = null;
			try {
				file = new File(url.toURI());
			} catch (URISyntaxException e) {
				IOException ioe = new IOException(e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
			// Directories go through copyDirectory, which keeps destination files that are not
			// older.
			if (file.isDirectory()) {
				UtlFile.copyDirectory(file, outputDir);
			} else if (file.getName().endsWith(".jar")) {
				// tools.jar is never extracted.
				if (file.getName().equals("tools.jar")) {
					return;
				}
				ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(url.openStream(), 65536));
				try {
					extract(outputDir, zis, UNFILTERED, url);
				} finally {
					zis.close();
				}
			}
		} else if (url.getPath().endsWith(".jar")) {
			ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(url.openStream(), 65536));
			try {
				extract(outputDir, zis, UNFILTERED, url);
			} finally {
				zis.close();
			}
		}
	}

	public static final void jar(File source, File target) throws IOException
	{
		ZipOutputStream os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target),65536));
		try
		{
			// Level 5 is a middle setting between speed and size.
			os.setMethod(ZipOutputStream.DEFLATED);
			os.setLevel(5);

		    recusiveJar(os, source, null);
		}
		catch(IOException ioe)
		{
			IOException nioe = new IOException("Error jarring " + source);
			nioe.initCause(ioe);
			throw nioe;
		}
		finally
		{
			os.close();
		}
	}

	private static void recusiveJar(ZipOutputStream os, File source,String jarpath) throws IOException
	{
		String prefix ="";
		if(jarpath!=null)
		{
			// Entry names always use "/" whatever the platform separator is.
			prefix = jarpath + "/";
		}
		// Directories get no entries of their own; only files are written.
		if(source.isDirectory())
		{
			for(File file:source.listFiles())
			{
				recusiveJar(os, file,prefix +file.getName());
			}
		}
		else
		{
			ZipEntry entry = new ZipEntry(jarpath);
			if(!UNFILTERED.accept(entry))
            {
            	return;
            }
			// Zip entry times have two-second resolution. Adding 1999 ms keeps the stored time
			// from falling before the file's own time after truncation.
			entry.setTime(source.lastModified()+1999);
			os.putNextEntry(entry);
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(source),65536);
			try
			{
				IOUtils.copy(is, os, 65536);
			}
			catch(IOException ioe)
			{
				IOException nioe = new IOException("Error jarring " + source);
				nioe.initCause(ioe);
				os.closeEntry();
				throw nioe;
			}
			finally
			{
				is.close();
			}
		}
	}

	/**
	 * Collects the URLs of all files in a jar directory. Results are
	 * all files residing in the jar directory (no sub-files or sub-directories).
	 * 
	 * @param jarFolderUrl The URL of the jar folder.
	 * @param results Receives the URLs of the residing files (no sub-directories allowed).
	 * @param filter An optional filter; URLs it filters out are skipped.
	 */
	public static void listFiles(URL jarFolderUrl, Set<URL> results, UtlResource.URLFilter filter)  throws IOException
	{           
	   int jarSuffixPos = jarFolderUrl.toString().lastIndexOf("!/");
	   if (jarSuffixPos == -1) 
	   {
		   System.err.println("WARNING: Ingoring unsupported jar url: " + jarFolderUrl);
		   return;
	   }

	   // For "jar:file:/x.jar!/dir/", folderPath is "dir/" and jarUrlPath is "file:/x.jar".
	   String folderPath = jarFolderUrl.toString().substring(jarSuffixPos + 2);
	   String jarUrlPath = jarFolderUrl.toString().substring(0, jarSuffixPos);
	   if (jarUrlPath.startsWith("jar:")){
		   jarUrlPath = jarUrlPath.substring(4);
	   }
	   URL jarUrl = new URL(jarUrlPath);
	   ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(jarUrl.openStream(), 8192));
	   
	   try
	   {
	       ZipArchiveEntry entry = null;

	       while ((entry = zis.getNextZipEntry()) != null) 
	       {
	    	  if (entry.isDirectory())
				{
					continue;
				}
	    	  
	    	  String entryName = entry.getName();
	    	  // Only direct children of the folder are kept; any further "/" after the folder
	    	  // prefix skips the entry.
	    	  if (!entryName.startsWith(folderPath) || entryName.indexOf('/', folderPath.length() + 1) > 0) continue;

	          URL url = new URL("jar:" + jarUrlPath + "!/"+entryName);
	          // A filter returning true means the URL is excluded.
	          if(filter!=null && filter.filter(url)) continue;
	          results.add(new URL("jar:" + jarUrlPath + "!/"+entryName));
	       }
	   }
	   finally
	   {
		   if (zis != null)
		   {
			   zis.close();
		   }
	   }
	}
}
