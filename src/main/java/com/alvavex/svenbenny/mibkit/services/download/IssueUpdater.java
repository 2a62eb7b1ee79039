package com.alvavex.svenbenny.mibkit.services.download;

import java.util.Collection;

/**
 * Tells observers that more of an issue became available, off the downloading thread.
 */
final class IssueUpdater extends Thread {
    private final String url;
    private final Collection<DownloadObserver> observers;

    IssueUpdater(MIBDownloadService service, String url, Collection<DownloadObserver> observers) {
        this.url = url;
        this.observers = observers;
    }

    @Override
    public void run() {
        for (DownloadObserver observer : observers) {
            observer.onUpdated(url);
        }
    }
}
