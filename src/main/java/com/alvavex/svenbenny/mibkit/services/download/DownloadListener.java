package com.alvavex.svenbenny.mibkit.services.download;

import java.util.concurrent.Semaphore;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

/**
 * Hands the outcome of one part (the metadata or a vertical) back to its IssueDownloadTask: a
 * failure code is recorded on the task, the part's bytes are added to its progress, and the
 * task's semaphore gets one permit.
 */
final class DownloadListener {
    private final IssueDownloadTask task;
    private final Semaphore semaphore;
    /**
     * 0 for the metadata, else the vertical's name.
     */
    private final Object part;

    DownloadListener(IssueDownloadTask task, Semaphore semaphore, Object part) {
        this.task = task;
        this.semaphore = semaphore;
        this.part = part;
    }

    void onFinished(int errorCode, long bytes) {
        synchronized (task) {
            if (errorCode != 0) {
                LogUtils.warnMessage("DownloadListener", "Part " + part + " of " + task.issueUrl + " failed: " + errorCode);
                task.errorCode = errorCode;
            } else if (bytes > 0) {
                task.bytesDownloaded += bytes;
                task.service.onIssueProgress(task.issueUrl, task.bytesDownloaded, task.totalBytes);
            }
        }
        semaphore.release();
    }
}
