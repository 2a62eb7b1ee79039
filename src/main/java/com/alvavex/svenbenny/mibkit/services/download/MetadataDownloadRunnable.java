/*
 * Downloads an issue's metadata into the inherited work directory, copies it to the destination
 * and reports the result to the service. If the listing has an archive file, it downloads and
 * extracts that file, then prunes vertical folders. Otherwise it downloads the issue file and then
 * the vertical files, the shared files and the assets of each vertical that the issue file lists.
 * Progress is summed across files and sent to metadata observers and the event listener at most
 * about every 500 ms. Failures report 3 for a missing listing or downloader and for non-connection
 * I/O errors, 2 for connection errors, 4 for an interrupt and 5 for a bad archive.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import remote.zip.client.ContentDownloader;
import remote.zip.client.ProgressListener;
import remote.zip.client.RemoteFile;

class MetadataDownloadRunnable extends DownloadRunnable {
    public MetadataDownloadRunnable(MIBDownloadService service, String url, String userAgent, String destDir, String path) {
        super(service, url, userAgent, destDir, path);
    }

    @Override
    public void run() {
        IssueFiles issueFiles = this.service.getIssueFiles(this.issueUrl, userAgent);
        if (issueFiles == null) {
            this.service.onMetadataFailed(this.issueUrl, 3);
            return;
        }
        ContentDownloader downloader = this.service.getDownloader(this.issueUrl, userAgent);
        if (downloader == null) {
            this.service.onMetadataFailed(this.issueUrl, 3);
            return;
        }
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public final void onProgress(long bytes) {
                MetadataDownloadRunnable.this.progress += bytes;
                long now = System.currentTimeMillis();
                // Notifies only when more than 500 ms have passed since the last notice; with the
                // last notice at 1000, a call at 1500 is skipped and one at 1501 fires, while the
                // bytes keep adding up in between.
                if (MetadataDownloadRunnable.this.lastNotifyTime + 500 < now) {
                    MetadataDownloadRunnable.this.lastNotifyTime = now;
                    CopyOnWriteArraySet<DownloadObserver> observers = service.metadataObservers.get(issueUrl);
                    if (observers != null) {
                        new ProgressNotifier(service, issueUrl, observers, progress, total).start();
                    }
                    if (service.eventListener != null) {
                        // DownloadEvent type 0 marks metadata progress.
                        service.eventListener.onDownloadProgress(service, new DownloadEvent(0, issueUrl), progress, total);
                    }
                }
            }
        };
        try {
            // The archive path reports completion and returns here, so it skips the completion
            // call at the end of run.
            if (issueFiles.archiveFile != null) {
                this.progress = 0L;
                this.total = issueFiles.archiveFile.getSize();
                downloader.downloadWithProgress(issueFiles.archiveFile, this.workDir, progressListener);
                File zipFile = new File(this.workDir + File.separator + issueFiles.archiveFile.getName());
                ZipExtractor.extractZip(zipFile, this.workDir);
                FileUtils.deleteQuietly(zipFile);
                final List<String> verticalNames = MIBDownloadService.listVerticals(new File(this.workDir, "issue.xml"));
                // Deletes each folder under verticals that is neither named in issue.xml nor holds
                // a regular index.html file.
                MIBDownloadService.deleteFiles(new File(this.workDir, "verticals").listFiles(new FileFilter() {
                    @Override
                    public final boolean accept(File pathname) {
                        if (verticalNames.contains(pathname.getName())) {
                            return false;
                        }
                        File htmlFile = new File(pathname, "index.html");
                        return !(htmlFile.exists() && htmlFile.isFile());
                    }
                }));
                File tempDir = new File(this.workDir);
                File destDir = new File(destinationDir);
                // The work directory is copied into the destination and then deleted.
                FileUtils.copyDirectory(tempDir, destDir);
                FileUtils.deleteQuietly(tempDir);
                this.service.onMetadataCompleted(this.issueUrl);
                return;
            }
            // The issue file comes first, because the verticals it lists decide which asset lists
            // are added to the queue.
            downloader.download(issueFiles.issueFile, this.workDir);
            Collection<RemoteFile> toDownload = new ArrayList<>();
            toDownload.addAll(issueFiles.verticalFiles.values());
            toDownload.addAll(issueFiles.sharedFiles);
            File f = new File(this.workDir + File.separator + issueFiles.issueFile.getName());
            for (String vertical : MIBDownloadService.listVerticals(f)) {
                Collection<RemoteFile> files = issueFiles.verticalAssets.get(vertical);
                if (files != null) {
                    toDownload.addAll(files);
                }
            }
            // The total becomes -1 if any size is unknown; for example, sizes 100, -1 and 50 give
            // -1, while 100 and 50 give 150.
            long totalSize = 0;
            for (RemoteFile file : toDownload) {
                long size = file.getSize();
                if (size == -1) {
                    totalSize = -1;
                    break;
                }
                totalSize += size;
            }
            this.progress = 0L;
            this.total = totalSize;
            for (RemoteFile file : toDownload) {
                downloader.downloadWithProgress(file, this.workDir, progressListener);
            }
            File tempDir = new File(this.workDir);
            File destDir = new File(destinationDir);
            FileUtils.copyDirectory(tempDir, destDir);
            FileUtils.deleteQuietly(tempDir);
        } catch (IOException e) {
            LogUtils.warn("MetadataDownloadRunnable", "Error pinching file", e);
            // Connection errors report 2 and any other I/O error reports 3.
            this.service.onMetadataFailed(this.issueUrl, isConnectionError(e) ? 2 : 3);
            return;
        } catch (InterruptedException e) {
            LogUtils.warn("MetadataDownloadRunnable", "Download was canceled", e);
            this.service.onMetadataFailed(this.issueUrl, 4);
            return;
        } catch (ArchiveException e) {
            LogUtils.warn("MetadataDownloadRunnable", "Unable to extract metadata.zip", e);
            this.service.onMetadataFailed(this.issueUrl, 5);
            return;
        }
        this.service.onMetadataCompleted(this.issueUrl);
    }
}
