package com.alvavex.svenbenny.mibkit.services.download;

import java.util.Collection;

/**
 * Tells observers that an issue file is down, off the downloading thread.
 */
final class DownloadedNotifier extends Thread {
    private final String url;
    private final Collection<DownloadObserver> observers;

    DownloadedNotifier(MIBDownloadService service, String url, Collection<DownloadObserver> observers) {
        this.url = url;
        this.observers = observers;
    }

    @Override
    public void run() {
        for (DownloadObserver observer : observers) {
            observer.onDownloaded(url);
        }
    }
}
