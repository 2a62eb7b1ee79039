/*
 * Downloads the asset list of one named vertical into the inherited work directory, then copies it
 * into the destination. A .downloaded file is then created in that vertical's folder. On success,
 * it takes the vertical's observers out of the service map, passes them to an IssueUpdater thread
 * and sends a type 1 completion event. Progress goes to the same observers and to the event
 * listener at most about every 500 ms. Failures report 3 for a missing listing or downloader and
 * for non-connection I/O errors, 5 for a vertical with no asset list, 2 for connection errors and
 * 4 for an interrupt.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import org.apache.commons.io.FileUtils;
import remote.zip.client.ContentDownloader;
import remote.zip.client.ProgressListener;
import remote.zip.client.RemoteFile;

class VerticalDownloadRunnable extends DownloadRunnable {
    /**
     * Key into verticalAssets; it is also appended to the issue URL to key this vertical's
     * observers.
     */
    final String verticalName;

    public VerticalDownloadRunnable(MIBDownloadService service, String url, String userAgent, String destDir, String path, String verticalName) {
        super(service, url, userAgent, destDir, path);
        this.verticalName = verticalName;
    }

    @Override
    public void run() {
        IssueFiles issueFiles = this.service.getIssueFiles(this.issueUrl, userAgent);
        if (issueFiles == null) {
            this.service.onVerticalFailed(this.issueUrl, this.verticalName, 3);
            return;
        }
        // The total becomes -1 if any asset size is unknown and stays 0 when the vertical has no
        // asset list; for example, sizes 40 and 60 give 100.
        long totalBytes = 0;
        ArrayList<RemoteFile> assets = issueFiles.verticalAssets.get(this.verticalName);
        if (assets != null) {
            for (RemoteFile asset : assets) {
                long size = asset.getSize();
                if (size == -1) {
                    totalBytes = -1;
                    break;
                }
                totalBytes += size;
            }
        }
        this.progress = 0L;
        this.total = totalBytes;
        ContentDownloader downloader = this.service.getDownloader(this.issueUrl, userAgent);
        if (downloader == null) {
            this.service.onVerticalFailed(this.issueUrl, this.verticalName, 3);
        } else if (!issueFiles.verticalAssets.containsKey(this.verticalName)) {
            LogUtils.warnMessage("VerticalDownloadRunnable", "Unable to find key: " + this.verticalName);
            this.service.onVerticalFailed(this.issueUrl, this.verticalName, 5);
        } else {
            try {
                for (RemoteFile file : issueFiles.verticalAssets.get(this.verticalName)) {
                    downloader.downloadWithProgress(file, this.workDir, new ProgressListener() {
                        @Override
                        public final void onProgress(long bytes) {
                            VerticalDownloadRunnable.this.progress += bytes;
                            long now = System.currentTimeMillis();
                            // Notifies only when more than 500 ms have passed since the last
                            // notice; the bytes keep adding up in between.
                            if (VerticalDownloadRunnable.this.lastNotifyTime + 500 < now) {
                                VerticalDownloadRunnable.this.lastNotifyTime = now;
                                CopyOnWriteArraySet<DownloadObserver> observers = service.verticalObservers.get(issueUrl + verticalName);
                                if (observers != null) {
                                    new ProgressNotifier(service, issueUrl, observers, progress, total).start();
                                }
                                if (service.eventListener != null) {
                                    // DownloadEvent type 1 carries the vertical name along with
                                    // the issue URL.
                                    service.eventListener.onDownloadProgress(service, new DownloadEvent(1, issueUrl, verticalName), progress, total);
                                }
                            }
                        }
                    });
                }
                // The work directory is copied into the destination and then deleted.
                File f = new File(this.workDir);
                File dest = new File(destinationDir);
                FileUtils.copyDirectory(f, dest);
                FileUtils.deleteQuietly(f);
                // The verticals/<name>/.downloaded path is handed to FileUtils.touch. An IOException
                // there is ignored and completion is still reported.
                try {
                    FileUtils.touch(new File(destinationDir + File.separator + "verticals" + File.separator + this.verticalName + File.separator + ".downloaded"));
                } catch (IOException e) {
                }
                // Removing the observers means a later vertical run under the same key gets no
                // updates until observers register again.
                CopyOnWriteArraySet<DownloadObserver> observers = this.service.verticalObservers.remove(this.issueUrl + this.verticalName);
                if (observers != null) {
                    new IssueUpdater(this.service, this.issueUrl, new ArrayList<>(observers)).start();
                }
                if (this.service.eventListener != null) {
                    this.service.eventListener.onDownloadCompleted(this.service, new DownloadEvent(1, this.issueUrl, this.verticalName));
                }
            } catch (IOException e) {
                LogUtils.warn("VerticalDownloadRunnable", "Unable to download vertical", e);
                this.service.onVerticalFailed(this.issueUrl, this.verticalName, isConnectionError(e) ? 2 : 3);
            } catch (InterruptedException e) {
                LogUtils.warn("VerticalDownloadRunnable", "Vertical download interrupted", e);
                this.service.onVerticalFailed(this.issueUrl, this.verticalName, 4);
            }
        }
    }
}
