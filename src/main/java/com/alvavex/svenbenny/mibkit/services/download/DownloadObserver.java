package com.alvavex.svenbenny.mibkit.services.download;

/**
 * Told about the downloads of the service, keyed by issue URL. Calls come from background threads.
 */
public interface DownloadObserver {
    void onProgress(String issueUrl, long progress, long total);

    /**
     * The whole issue file is down; extraction follows.
     */
    void onDownloaded(String issueUrl);

    /**
     * More of the issue (its metadata or a vertical) became available.
     */
    void onUpdated(String issueUrl);

    void onCompleted(String issueUrl);

    void onFailed(String issueUrl, int errorCode);
}
