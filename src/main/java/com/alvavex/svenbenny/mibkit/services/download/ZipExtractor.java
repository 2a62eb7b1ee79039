/*
 * Unpacks each entry of a zip archive into an output directory, creating folders as needed. Before
 * writing, it rejects any entry whose canonical path falls outside that directory. File entries
 * are streamed through buffered streams that are closed after each entry, whether the copy
 * succeeds or fails.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

final class ZipExtractor {
    static void extractZip(File zipFile, String outDir) throws IOException, ArchiveException, InterruptedException {
        // The canonical output path is the base for the containment check on each entry.
        ZipFile zip = new ZipFile(zipFile);
        String outPath = new File(outDir).getCanonicalPath();
        // The archive is closed even when an entry fails, so its file handle is not left open.
        try {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                // entries must not resolve to a location outside the target directory
                String entryPath = new File(outDir, entry.getName()).getCanonicalPath();
                // Matching the path exactly or with a trailing separator stops lookalike prefixes:
                // with outDir /d/x, an entry "../y" resolves to /d/y and is rejected, and /d/xy is
                // rejected too, while "a/b" gives /d/x/a/b and passes.
                if (!entryPath.equals(outPath) && !entryPath.startsWith(outPath + File.separator)) {
                    throw new ZipException("Entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(new File(outDir, entry.getName()));
                } else {
                    File f = new File(outDir, entry.getName());
                    // Parent folders are created first because archives may list a file before its
                    // folder entry, or have no folder entry at all.
                    FileUtils.forceMkdir(f.getParentFile());
                    InputStream in = zip.getInputStream(entry);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                    FileOutputStream fileOutputStream = new FileOutputStream(f);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    try {
                        IOUtils.copy(bufferedInputStream, bufferedOutputStream);
                    } catch (Throwable th) {
                        // On KITKAT and later the streams are closed quietly; on older versions
                        // close is called directly and its exceptions propagate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            IOUtils.closeQuietly(bufferedInputStream);
                            IOUtils.closeQuietly(bufferedOutputStream);
                        } else {
                            bufferedInputStream.close();
                            bufferedOutputStream.close();
                        }
                        throw th;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        IOUtils.closeQuietly(bufferedInputStream);
                        IOUtils.closeQuietly(bufferedOutputStream);
                    } else {
                        bufferedInputStream.close();
                        bufferedOutputStream.close();
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(zip);
        }
    }
}
