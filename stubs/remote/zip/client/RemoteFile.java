// Stand-in for the remote.zip.client library (not served): one entry of a remote zip archive.
package remote.zip.client;

/**
 * An entry of a remote zip, as its central directory describes it.
 */
public final class RemoteFile {
    final String name;
    final long size;
    final long compressedSize;
    final int method;
    final long headerOffset;

    RemoteFile(String name, long size, long compressedSize, int method, long headerOffset) {
        this.name = name;
        this.size = size;
        this.compressedSize = compressedSize;
        this.method = method;
        this.headerOffset = headerOffset;
    }

    /**
     * The entry's path inside the zip, e.g. "verticals/news/index.html".
     */
    public String getName() {
        return name;
    }

    /**
     * Uncompressed size in bytes.
     */
    public long getSize() {
        return size;
    }
}
