package com.alvavex.svenbenny.serviceplus;

/**
 * May be passed as null to notifyDownloadComplete, in which case neither method runs.
 */
@Deprecated
public interface DownloadListener {
    void onSuccess();

    /**
     * Called when we receive a response indicating non-success, or the call fails.
     */
    void onError();
}
