package com.alvavex.svenbenny.mibkit.services.download;

import java.util.concurrent.FutureTask;

/**
 * A queued or running part of an issue download. Larger priorities run first. When the part ends
 * (done, failed or cancelled) its listener is told the outcome.
 */
final class DownloadHandle extends FutureTask<Void> implements Comparable<DownloadHandle> {
    final String key;
    final DownloadRunnable runnable;
    final DownloadListener listener;
    final long priority;
    /**
     * Set by the service when the runnable reports a failure.
     */
    volatile int errorCode;

    DownloadHandle(String key, DownloadRunnable runnable, DownloadListener listener, long priority) {
        super(runnable, null);
        this.key = key;
        this.runnable = runnable;
        this.listener = listener;
        this.priority = priority;
    }

    @Override
    protected void done() {
        runnable.service.parts.remove(key, this);
        listener.onFinished(isCancelled() ? 4 : errorCode, runnable.total);
    }

    @Override
    public int compareTo(DownloadHandle other) {
        return Long.compare(other.priority, priority);
    }
}
