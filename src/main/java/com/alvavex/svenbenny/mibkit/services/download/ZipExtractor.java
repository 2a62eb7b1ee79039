package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import org.apache.commons.a.a.a.aa;
import org.apache.commons.a.a.a.ai;
import org.apache.commons.a.a.a.ai$1;
import org.apache.commons.a.a.a.aj;
import org.apache.commons.a.a.a.ak;
import org.apache.commons.a.a.a.am;
import org.apache.commons.a.a.a.ao;
import org.apache.commons.a.a.a.aq;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Unpacks every entry of a ZIP file under outDir, refusing any entry that would land outside it.
 */
final class ZipExtractor {
    static void extractZip(File zipFile, String outDir) throws IOException, org.apache.commons.a.a.a_2, InterruptedException {
        ai zip = new ai(zipFile);
        // Canonical form resolves ".." and symbolic links, so the prefix test below compares real
        // locations.
        String outPath = new File(outDir).getCanonicalPath();
        for (aa entry : Collections.list(Collections.enumeration(zip.a))) {
            // entries must not resolve to a location outside the target directory
            String entryPath = new File(outDir, entry.getName()).getCanonicalPath();
            // Example with outDir "/d": "../x" resolves to "/x" and is rejected. The appended
            // separator also rejects "/d2/x", which merely shares the prefix "/d".
            if (!entryPath.equals(outPath) && !entryPath.startsWith(outPath + File.separator)) {
                throw new ZipException("Entry is outside of the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                FileUtils.c(new File(outDir, entry.getName()));
            } else {
                File f = new File(outDir, entry.getName());
                FileUtils.c(f.getParentFile());
                InputStream in;
                // Only entries of type ak get a data stream here; all others keep in as null.
                if (!(entry instanceof ak)) {
                    in = null;
                } else {
                    am offsetEntry = ((ak) entry).e;
                    aq.a(entry);
                    long dataOffset = offsetEntry.b;
                    long compressedSize = entry.getCompressedSize();
                    aj bounded = new aj(zip, dataOffset, compressedSize);
                    in = bounded;
                    // STORED data is copied as is. Any method not listed throws a ZipException,
                    // which callers see as an IOException.
                    switch (ao.a(entry.getMethod())) {
                        case STORED:
                            break;
                        case UNSHRINKING:
                            in = new org.apache.commons.a.a.a.s(in);
                            break;
                        case IMPLODING:
                            in = new org.apache.commons.a.a.a.f(entry.d.e, entry.d.f, new BufferedInputStream(in));
                            break;
                        case DEFLATED:
                            bounded.a = true;
                            // Inflater(true) reads raw deflate data without a zlib header, the
                            // form in which ZIP entries are stored.
                            Inflater inflater = new Inflater(true);
                            in = new ai$1(zip, in, inflater, inflater);
                            break;
                        default:
                            throw new ZipException("Found unsupported compression method " + entry.getMethod());
                    }
                }
                BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                // Input and output are closed on both success and failure before the next entry is
                // opened. Errors are rethrown after closing.
                try {
                    IOUtils.a(bufferedInputStream, bufferedOutputStream);
                } catch (Throwable th) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        IOUtils.a(bufferedInputStream);
                        IOUtils.a(bufferedOutputStream);
                    } else {
                        bufferedInputStream.close();
                        bufferedOutputStream.close();
                    }
                    throw th;
                }
                if (Build.VERSION.SDK_INT >= 19) {
                    IOUtils.a(bufferedInputStream);
                    IOUtils.a(bufferedOutputStream);
                } else {
                    bufferedInputStream.close();
                    bufferedOutputStream.close();
                }
            }
        }
        IOUtils.a(zip);
    }
}
