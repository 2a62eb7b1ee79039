// Stand-in for the remote.zip.client library (not served): lists a remote zip's entries from its
// central directory and fetches single entries, both with HTTP Range requests.
package remote.zip.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads the zip at url (no zip64) without fetching all of it. Entries are stored or deflated.
 */
public final class ContentDownloader {
    private final String url;
    private final String userAgent;

    public ContentDownloader(String url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
    }

    /**
     * The file entries (not directories) of the zip.
     */
    public List<RemoteFile> listFiles() throws IOException {
        HttpURLConnection head = open(0, 0);
        String range = head.getHeaderField("Content-Range");
        head.disconnect();
        if (range == null) {
            throw new IOException("No range support at " + url);
        }
        long length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
        // The end-of-central-directory record is within the last 22 + 65535 bytes.
        long tailStart = Math.max(0, length - 22 - 0xffff);
        ByteBuffer tail = read(tailStart, length - 1);
        int eocd = tail.limit() - 22;
        while (eocd >= 0 && tail.getInt(eocd) != 0x06054b50) {
            eocd--;
        }
        if (eocd < 0) {
            throw new IOException("Not a zip: " + url);
        }
        long cdSize = tail.getInt(eocd + 12) & 0xffffffffL;
        long cdOffset = tail.getInt(eocd + 16) & 0xffffffffL;
        List<RemoteFile> files = new ArrayList<>();
        if (cdSize == 0) {
            return files;
        }
        ByteBuffer cd = read(cdOffset, cdOffset + cdSize - 1);
        for (int p = 0; p + 46 <= cd.limit() && cd.getInt(p) == 0x02014b50; ) {
            int nameLength = cd.getShort(p + 28) & 0xffff;
            String name = new String(cd.array(), p + 46, nameLength, StandardCharsets.UTF_8);
            if (!name.endsWith("/")) {
                files.add(new RemoteFile(name, cd.getInt(p + 24) & 0xffffffffL, cd.getInt(p + 20) & 0xffffffffL,
                        cd.getShort(p + 10) & 0xffff, cd.getInt(p + 42) & 0xffffffffL));
            }
            p += 46 + nameLength + (cd.getShort(p + 30) & 0xffff) + (cd.getShort(p + 32) & 0xffff);
        }
        return files;
    }

    public void download(RemoteFile file, String dir) throws IOException, InterruptedException {
        downloadWithProgress(file, dir, null);
    }

    /**
     * Writes the entry to dir/name (folders made as needed), telling listener about each chunk.
     * Thread interruption stops it with an InterruptedException.
     */
    public void downloadWithProgress(RemoteFile file, String dir, ProgressListener listener) throws IOException, InterruptedException {
        File target = new File(dir, file.name);
        if (!target.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + file.name);
        }
        ByteBuffer header = read(file.headerOffset, file.headerOffset + 29);
        if (header.getInt(0) != 0x04034b50) {
            throw new IOException("Bad local header for " + file.name);
        }
        long dataStart = file.headerOffset + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
        if (file.method != 0 && file.method != 8) {
            throw new IOException("Unsupported compression method " + file.method);
        }
        target.getParentFile().mkdirs();
        if (file.compressedSize == 0) {
            new FileOutputStream(target).close();
            return;
        }
        HttpURLConnection connection = open(dataStart, dataStart + file.compressedSize - 1);
        // Raw deflate data wants one dummy byte after it (see Inflater(boolean)).
        try (InputStream raw = connection.getInputStream();
             InputStream in = file.method == 8 ? new InflaterInputStream(new SequenceInputStream(raw, new ByteArrayInputStream(new byte[1])), new Inflater(true)) : raw;
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("Download of " + file.name + " interrupted");
                }
                out.write(buffer, 0, n);
                if (listener != null) {
                    listener.onProgress(n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(long from, long to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("HTTP " + code + " for a range of " + url);
        }
        return connection;
    }

    private ByteBuffer read(long from, long to) throws IOException {
        HttpURLConnection connection = open(from, to);
        byte[] bytes = new byte[(int) (to - from + 1)];
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            in.readFully(bytes);
        } finally {
            connection.disconnect();
        }
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
