package com.alvavex.svenbenny.mibkit.services.download;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * One part of an issue download: files are fetched into workDir, then moved to destinationDir.
 */
abstract class DownloadRunnable implements Runnable {
    final MIBDownloadService service;
    final String issueUrl;
    final String userAgent;
    final String destinationDir;
    final String workDir;
    /**
     * Bytes fetched so far and the expected total (-1 when unknown); written by the run thread.
     */
    volatile long progress;
    volatile long total;
    long lastNotifyTime;

    DownloadRunnable(MIBDownloadService service, String url, String userAgent, String destDir, String path) {
        this.service = service;
        this.issueUrl = url;
        this.userAgent = userAgent;
        this.destinationDir = destDir;
        this.workDir = path;
    }

    /**
     * True when the connection itself failed (no network, unknown host, timeout, reset).
     */
    static boolean isConnectionError(IOException e) {
        return e instanceof SocketException || e instanceof UnknownHostException || e instanceof SocketTimeoutException;
    }
}
