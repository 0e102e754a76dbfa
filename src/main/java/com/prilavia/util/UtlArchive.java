/*
 * Packs a directory tree into one compressed file whose format follows the platform. Windows gets
 * a deflated .zip. Other platforms get a .tar that is then gzipped into .tar.gz, and the
 * intermediate tar is deleted. Two recursive helpers of the same shape walk the tree, with each
 * entry named by its path relative to the source root. Empty subdirectories are kept as their own
 * entries.
 */
package com.prilavia.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Utilities to create compressed archives.
 *
 */
public final class UtlArchive
{
    /**
     * Together these give ".zip" for Windows and ".tar.gz" otherwise, both for naming output files
     * and from getCompressedArchiveFileExtension.
     */
    private static final String WINDOWS_COMPRESSED_ARCHIVE_EXTENSION = ".zip";
    private static final String UNIX_ARCHIVE_EXTENSION = ".tar";
    private static final String UNIX_COMPRESSED_EXTENSION = ".gz";

    /**
     * Recursive zip walker. root stays fixed while source is the path relative to it, with null
     * meaning the root itself, so entry names never include the root's own name.
     */
    private static final void archiveAndCompress(File root, String source, ZipArchiveOutputStream out) throws Exception
    {
        File sourceFile = source == null ? root : new File(root + File.separator + source);
        File[] files = sourceFile.listFiles();

        // A directory with no children gets its own entry unless it is the root, so an empty
        // source directory yields an archive with no entries.
        if (files.length > 0)
        {
            for (int i = 0; i < files.length; i++) {
                // For example, with source "logs" and a child "a.txt", the entry is named "logs" +
                // separator + "a.txt"; at the top level it is just "a.txt".
                String relativeFilename = source == null ? files[i].getName() : source + File.separator + files[i].getName();
                if (files[i].isDirectory()) {
                    archiveAndCompress(root, relativeFilename, out);
                }
                else
                {
                    // The entry header is written before the file's bytes are copied in.
                    out.putArchiveEntry(new ZipArchiveEntry(files[i], relativeFilename));
                    try
                    {
                        final FileInputStream in = new FileInputStream(files[i]);
                        try
                        {
                            IOUtils.copy(in, out);
                        }
                        finally
                        {
                            out.flush();
                            in.close();
                        }
                    }
                    finally
                    {
                        // closeArchiveEntry runs in finally, so an entry is closed even when
                        // copying fails.
                        out.closeArchiveEntry();
                    }
                }
            }
        }
        else if (source != null)
        {
            out.putArchiveEntry(new ZipArchiveEntry(sourceFile, source));
            out.closeArchiveEntry();
        }
    }

    /**
     * Same walk as the zip helper, but it writes tar entries.
     */
    private static final void archive(File root, String source, TarArchiveOutputStream out) throws Exception
    {
        File sourceFile = source == null ? root : new File(root + File.separator + source);
        File[] files = sourceFile.listFiles();

        if (files.length > 0)
        {
            for (int i = 0; i < files.length; i++) {
                String relativeFilename = source == null ? files[i].getName() : source + File.separator + files[i].getName();
                if (files[i].isDirectory()) {
                    archive(root, relativeFilename, out);
                }
                else
                {
                    TarArchiveEntry archiveEntry = new TarArchiveEntry(files[i], relativeFilename);
                    // The tar header records the size up front, and commons-compress rejects an
                    // entry whose copied byte count differs from it.
                    archiveEntry.setSize(files[i].length());
                    out.putArchiveEntry(archiveEntry);
                    try
                    {
                        final FileInputStream in = new FileInputStream(files[i]);
                        try
                        {
                            IOUtils.copy(in, out);
                        }
                        finally
                        {
                            out.flush();
                            in.close();
                        }
                    }
                    finally
                    {
                        out.closeArchiveEntry();
                    }
                }
            }
        }
        else if (source != null)
        {
            out.putArchiveEntry(new TarArchiveEntry(sourceFile, source));
            out.closeArchiveEntry();
        }
    }

    /**
     * Retrieves the archive and compressed archive file extensions for the
     * specified platform.
     *
     * @param platform
     *            The platform to retrieve the extension for. Must not be {@code null}.
     *
     * @return The archive and compressed archive file extensions for the
     *         specified platform.
     */
    public static final String getCompressedArchiveFileExtension(String platform)
    {
        // Only the platform decides the extension: ".zip" for Windows, ".tar.gz" for anything
        // else.
        if (platform == null)
            throw new IllegalArgumentException("platform cannot be null");

        if (UtlPlatform.isWindowsPlatform(platform))
            return WINDOWS_COMPRESSED_ARCHIVE_EXTENSION;
        else
            return UNIX_ARCHIVE_EXTENSION + UNIX_COMPRESSED_EXTENSION;
    }

    /**
     * Archives and compresses the specified source directory.
     *
     * @param source
     *            The source directory to archive and compress. Must not be {@code null}.
     * @param dest
     *            The destination directory to place the compressed file into.
     *            May be {@code null}.
     * @param archiveFilename
     *            The filename of the archive. Must not be {@code null}.
     * @param platform
     *            The platform to create the compressed file for.
     * @return The archived and compressed file.
     *
     * @throws Exception
     *             Thrown if anything goes wrong.
     */
    public static final File archiveAndCompress(File source, File dest, String archiveFilename, String platform) throws Exception
    {
        if (source == null)
            throw new IllegalArgumentException("source directory cannot be null");

        if (archiveFilename == null)
            throw new IllegalArgumentException("archive file name cannot be null");

        // A missing source gives FileNotFoundException and a plain file gives a generic Exception,
        // checked before any output file is created.
        if (!source.exists())
        {
            throw new FileNotFoundException(source.toString());
        }
        else if (source.isDirectory())
        {
            File archivedAndCompressedFile = null;
            if (UtlPlatform.isWindowsPlatform(platform))
            {
                // A null dest creates the archive relative to the working directory, since
                // File(null, name) behaves like File(name).
                archivedAndCompressedFile = new File(dest, archiveFilename + WINDOWS_COMPRESSED_ARCHIVE_EXTENSION);

                final ZipArchiveOutputStream out = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(archivedAndCompressedFile)));
                try
                {
                    // DEFLATED compresses each entry, so the zip needs no separate compression
                    // pass.
                    out.setMethod(ZipArchiveOutputStream.DEFLATED);
                    // A null relative path starts the walk at the root, putting its contents at
                    // the top level of the archive.
                    archiveAndCompress(source, null, out);
                }
                finally
                {
                    out.close();
                }
            }
            else
            {
                File archiveFile = new File(dest, archiveFilename + UNIX_ARCHIVE_EXTENSION);
                final TarArchiveOutputStream out = new TarArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(archiveFile)));
                try
                {
                    try
                    {
                        // GNU long-file mode lets entry names exceed the classic tar limit of 100
                        // characters instead of failing.
                        out.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                        archive(source, null, out);
                    }
                    finally
                    {
                        // The tar stream must be closed and complete on disk before it is read
                        // back for gzipping.
                        out.close();
                    }

                    // For example, archiveFilename "logs" gives an intermediate "logs.tar" and the
                    // result "logs.tar.gz" beside it.
                    archivedAndCompressedFile = new File(archiveFile + UNIX_COMPRESSED_EXTENSION);
                    final CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.GZIP, new FileOutputStream(
                            archivedAndCompressedFile));

                    final FileInputStream in = new FileInputStream(archiveFile);
                    try
                    {
                        IOUtils.copy(in, cos);
                    }
                    finally
                    {
                        in.close();
                        // Closing the compressor writes the gzip trailer; without it the .gz would
                        // be truncated.
                        cos.close();
                    }
                }
                finally
                {
                    // The intermediate tar is deleted even if gzipping fails, leaving only the
                    // .gz, which may be partial.
                    archiveFile.delete();
                }
            }

            return archivedAndCompressedFile;
        }
        else
        {
            throw new Exception("source must be a directory");
        }
    }
}
