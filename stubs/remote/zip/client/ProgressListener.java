// Stand-in for the remote.zip.client library (not served): told as entry bytes are written.
package remote.zip.client;

public interface ProgressListener {
    /**
     * bytes: how many (uncompressed) bytes were written since the last call.
     */
    void onProgress(long bytes);
}
