/*
 * Passes one progress snapshot to download observers on its own thread. The constructor captures
 * the url, the byte counts and the observers, and run calls each observer's onProgress with them.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.Collection;

/**
 * Tells observers about download progress off the downloading thread.
 */
final class ProgressNotifier extends Thread {
    private final String url;
    /**
     * Kept by reference, so run iterates whatever the collection holds when the thread runs.
     */
    private final Collection<DownloadObserver> observers;
    private final long progress;
    private final long total;

    ProgressNotifier(MIBDownloadService service, String url, Collection<DownloadObserver> observers, long progress, long total) {
        this.url = url;
        this.observers = observers;
        this.progress = progress;
        this.total = total;
    }

    @Override
    public void run() {
        for (DownloadObserver observer : observers) {
            observer.onProgress(url, progress, total);
        }
    }
}
