package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

/**
 * The local binder of MIBDownloadService.
 */
public final class DownloadBinder extends Binder {
    private final MIBDownloadService service;
    public final ServiceRegistry registry;

    DownloadBinder(MIBDownloadService service) {
        this.service = service;
        this.registry = service.registry;
    }

    /**
     * Starts downloading the issue at issueUrl into downloadDir unless it is already downloading.
     * Must be called on the main thread.
     */
    public void downloadIssue(String issueUrl, String userAgent, String downloadDir, int priority) {
        service.downloadIssue(issueUrl, userAgent, downloadDir, priority);
    }

    /**
     * The observer is told about every issue download.
     */
    public void addObserver(DownloadObserver observer) {
        service.globalObservers.add(observer);
    }

    /**
     * The notifier the service was set up with, or null.
     */
    public AbstractDownloadNotifier getNotifier() {
        return service.eventListener;
    }

    /**
     * True lets issues be fetched in parts (metadata, then each vertical) instead of as one file.
     */
    public void setProgressiveDownload(boolean progressive) {
        service.partialDownloads = progressive;
    }
}
