/*
 * Runs one issue download on an AsyncTask worker and reports each outcome to MIBDownloadService
 * through onIssueProgress, onIssueFailed or onIssueCompleted. When the service allows partial
 * downloads and the remote listing has an archive file, it checks the size and free space and
 * fetches metadata if it is missing. It then starts one download per vertical named in issue.xml
 * and waits on a shared semaphore for all of them. Otherwise it falls back to the system
 * DownloadManager, polls it, and extracts the finished archive into downloadDir. Cancellation is
 * checked between steps and reported with cancelCode, which cancelDownload sets before cancelling,
 * while toJson and the JSON constructor save and restore progress.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import remote.zip.client.RemoteFile;

public final class IssueDownloadTask extends AsyncTask<Void, Integer, Void> {
    final MIBDownloadService service;
    final String issueUrl;
    final String userAgent;
    final String downloadDir;
    /**
     * Handle of the running metadata download; it is cleared once that download finishes without
     * error and is cancelled if the wait for it is interrupted.
     */
    DownloadHandle download;
    /**
     * bytesDownloaded and totalBytes use -1 for unknown; a restored task keeps its saved values so
     * the remote size can be checked against them.
     */
    long bytesDownloaded;
    long totalBytes;
    /**
     * Non-zero once a sub-download has failed; it is read after each semaphore wait and, when set,
     * is reported instead of completion.
     */
    int errorCode;
    /**
     * Volatile, so a value written on another thread is seen by the worker; it becomes the high 32
     * bits of each vertical priority.
     */
    volatile int priority;
    /**
     * Vertical name mapped to its running download, kept so every one can be cancelled if the wait
     * is interrupted; a repeated name replaces the earlier handle.
     */
    HashMap<String, DownloadHandle> verticalDownloads;
    /**
     * Code reported on cancellation: 4 unless cancelDownload supplies another, and 6 also discards
     * the DownloadManager download and its stored id.
     */
    private volatile int cancelCode;

    @Override
    protected final Void doInBackground(Void[] aVoids) {
        return downloadIssue();
    }

    /**
     * A fresh task starts progress and total at -1, so the first partial run adopts the remote
     * size and restarts progress from 0.
     */
    public IssueDownloadTask(MIBDownloadService service, String issueUrl, String userAgent, String downloadDir, int priority) {
        this.service = service;
        this.issueUrl = issueUrl;
        this.userAgent = userAgent;
        this.downloadDir = downloadDir;
        this.bytesDownloaded = -1L;
        this.totalBytes = -1L;
        this.errorCode = 0;
        this.priority = priority;
        this.verticalDownloads = new HashMap<>();
        this.cancelCode = 4;
    }

    /**
     * Restores a task saved by toJson and throws JSONException if any key is missing; errorCode
     * and cancelCode start fresh and are not restored.
     */
    public IssueDownloadTask(MIBDownloadService service, JSONObject object) throws JSONException {
        this.service = service;
        this.issueUrl = object.getString("issue_url");
        this.userAgent = object.getString("user_agent");
        this.downloadDir = object.getString("download_dir");
        JSONObject progress = object.getJSONObject("progress");
        this.bytesDownloaded = progress.getLong("progress");
        this.totalBytes = progress.getLong("total");
        this.errorCode = 0;
        this.priority = object.getInt("priority");
        this.verticalDownloads = new HashMap<>();
        this.cancelCode = 4;
    }

    private Void downloadIssue() {
        // Starts with no permits, so each acquire blocks until the listeners that were handed this
        // semaphore release permits.
        Semaphore verticalSem = new Semaphore(0);
        if (isCancelled()) {
            this.service.onIssueFailed(this.issueUrl, this.cancelCode);
            return null;
        }
        // A total of -1 tells the service that the size is not yet known.
        this.service.onIssueProgress(this.issueUrl, 0L, -1L);
        // The partial path runs only when the listing exists and has an archive file; every other
        // case falls through to the DownloadManager path at the end.
        if (this.service.partialDownloads) {
            IssueFiles listing = this.service.getIssueFiles(this.issueUrl, this.userAgent);
            if (listing != null && listing.archiveFile != null) {
                IssueFiles files = this.service.getIssueFiles(this.issueUrl, this.userAgent);
                if (files == null) {
                    LogUtils.warnMessage("IssueDownloadTask", "Directory is null");
                    this.service.onIssueFailed(this.issueUrl, 3);
                    return null;
                }
                // Sums every remote size; for example, an issue file of 10, an archive of 500 and
                // one asset list of 20 and 30 gives 560.
                long size = files.issueFile.getSize();
                if (files.archiveFile != null) {
                    size += files.archiveFile.getSize();
                } else {
                    for (RemoteFile file : files.verticalFiles.values()) {
                        size += file.getSize();
                    }
                    for (RemoteFile file : files.sharedFiles) {
                        size += file.getSize();
                    }
                }
                for (ArrayList<RemoteFile> assets : files.verticalAssets.values()) {
                    for (RemoteFile asset : assets) {
                        size += asset.getSize();
                    }
                }
                // A saved total that differs from the remote sum fails with 5 instead of resuming,
                // while a fresh task takes the sum and restarts progress at 0.
                if (this.totalBytes != -1) {
                    if (this.totalBytes != size) {
                        this.service.onIssueFailed(this.issueUrl, 5);
                        return null;
                    }
                } else {
                    this.bytesDownloaded = 0L;
                    this.totalBytes = size;
                }
                // Only the remaining bytes must fit; for example, a total of 1000 with 400 already
                // done needs 600 bytes free on external storage.
                if (!MIBDownloadService.hasFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath(), this.totalBytes - this.bytesDownloaded)) {
                    this.service.onIssueFailed(this.issueUrl, 11);
                    return null;
                }
                if (isCancelled()) {
                    this.service.onIssueFailed(this.issueUrl, this.cancelCode);
                    return null;
                }
                this.service.onIssueProgress(this.issueUrl, this.bytesDownloaded, this.totalBytes);
                // Metadata is fetched only when downloadDir lacks it, and the worker then blocks
                // for the single permit from its listener.
                if (!MIBDownloadService.hasMetadata(this.downloadDir)) {
                    this.download = this.service.startMetadataDownload(this.issueUrl, this.userAgent, this.downloadDir, new DownloadListener(this, verticalSem, 0), this.priority);
                    try {
                        verticalSem.acquire();
                        if (this.errorCode != 0) {
                            this.service.onIssueFailed(this.issueUrl, this.errorCode);
                            return null;
                        }
                        this.download = null;
                    } catch (InterruptedException e) {
                        LogUtils.error("IssueDownloadTask", "Issue download interrupted", e);
                        this.download.cancel(true);
                        this.service.onIssueFailed(this.issueUrl, this.cancelCode);
                        return null;
                    }
                }
                if (isCancelled()) {
                    this.service.onIssueFailed(this.issueUrl, this.cancelCode);
                    return null;
                }
                // A separator is added only when downloadDir has no trailing one, so both /a/b and
                // /a/b/ give /a/b/issue.xml.
                File manifestFile = new File(this.downloadDir + (this.downloadDir.endsWith(File.separator) ? "" : File.separator) + "issue.xml");
                List<String> verticals = MIBDownloadService.readVerticalNames(manifestFile, true);
                // Each vertical gets its own download and a listener on the shared semaphore, and
                // earlier names get larger low halves; with three verticals and priority 2, index
                // 0 gets 0x200000003 and index 2 gets 0x200000001.
                for (int i = 0; i < verticals.size(); i++) {
                    String vertical = verticals.get(i);
                    // low 32 bits: distance from the end of the list, high 32 bits: task priority
                    this.verticalDownloads.put(vertical, this.service.startVerticalDownload(this.issueUrl, this.userAgent, this.downloadDir, vertical, new DownloadListener(this, verticalSem, vertical), ((verticals.size() - i) & 0xffffffffL) | ((long) this.priority << 32)));
                }
                // Waits for one permit per vertical; with an empty list the acquire returns at
                // once and completion is reported.
                try {
                    verticalSem.acquire(verticals.size());
                    if (this.errorCode != 0) {
                        this.service.onIssueFailed(this.issueUrl, this.errorCode);
                    } else {
                        this.service.onIssueCompleted(this.issueUrl);
                    }
                    return null;
                } catch (InterruptedException e) {
                    LogUtils.warn("IssueDownloadTask", "Issue download interrupted", e);
                    for (DownloadHandle verticalDownload : this.verticalDownloads.values()) {
                        verticalDownload.cancel(true);
                    }
                    this.service.onIssueFailed(this.issueUrl, this.cancelCode);
                    return null;
                }
            }
        }
        // Reached when partial downloads are off or the listing has no archive file.
        if (isCancelled()) {
            this.service.onIssueFailed(this.issueUrl, this.cancelCode);
            return null;
        }
        downloadWithManager();
        return null;
    }

    private void downloadWithManager() {
        // The DownloadManager id is kept per issue URL in private preferences, so a later task for
        // the same URL rejoins the existing download instead of enqueuing a new one.
        SharedPreferences prefs = this.service.getSharedPreferences("IssueDownloadTask.downloadIds", Context.MODE_PRIVATE);
        long downloadId = prefs.getLong(this.issueUrl, -1L);
        DownloadManager dm = (DownloadManager) this.service.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId == -1) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.issueUrl));
            // The system notification is hidden. The file name comes from the URL's hashCode,
            // which may be negative, e.g. ".download_-42.mib".
            request.addRequestHeader("User-agent", this.userAgent).setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN).setVisibleInDownloadsUi(false).setDestinationInExternalFilesDir(this.service, Environment.DIRECTORY_DOWNLOADS, ".download_" + this.issueUrl.hashCode() + ".mib");
            // The id is stored at once, so a restart before completion finds it.
            downloadId = dm.enqueue(request);
            prefs.edit().putLong(this.issueUrl, downloadId).apply();
        }
        // If the query returns no row, the previous status stays, so a missing row keeps the loop
        // polling as pending.
        int status = DownloadManager.STATUS_PENDING;
        int error = 0;
        boolean failed = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        boolean running = true;
        String path = null;
        // Polls every 500 ms, copying the size, status, reason and local file name from the single
        // matching row.
        while (running) {
            Cursor cursor = dm.query(query);
            if (cursor.moveToFirst()) {
                this.bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                this.totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                error = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            }
            cursor.close();
            // Pending, running and paused report progress and keep polling, and success ends the
            // loop; failure sets the flag and falls through to end the loop, as any unknown status
            // does.
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    this.service.onIssueProgress(this.issueUrl, this.bytesDownloaded, this.totalBytes);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    running = false;
                    break;
                case DownloadManager.STATUS_FAILED:
                    failed = true;
                default:
                    running = false;
                    break;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogUtils.warn("IssueDownloadTask", "Issue download interrupted: ", e);
                // An interruption becomes a cancellation with code 4 (or the code cancelDownload
                // set before interrupting), which the check just below handles.
                cancel(false);
            }
            // Cancel code 6 also forgets the stored id and removes the download; any other code
            // leaves both, so the same download can be rejoined later.
            if (isCancelled()) {
                if (this.cancelCode == 6) {
                    prefs.edit().remove(this.issueUrl).apply();
                    dm.remove(downloadId);
                }
                this.service.onIssueFailed(this.issueUrl, this.cancelCode);
                return;
            }
        }
        // The stored id is dropped on every end that was not cancelled, so the next task for this
        // URL enqueues afresh.
        prefs.edit().remove(this.issueUrl).apply();
        if (failed) {
            dm.remove(downloadId);
            int code;
            // Maps DownloadManager error reasons to task codes. Insufficient space shares code 11
            // with the free-space check, and anything unlisted becomes 1.
            switch (error) {
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    code = 8;
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    code = 9;
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    code = 10;
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    code = 11;
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    code = 12;
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    code = 13;
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    code = 14;
                    break;
                default:
                    code = 1;
                    break;
            }
            this.service.onIssueFailed(this.issueUrl, code);
        } else if (path == null) {
            dm.remove(downloadId);
            this.service.onIssueFailed(this.issueUrl, 1);
        } else {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    dm.remove(downloadId);
                    this.service.onIssueFailed(this.issueUrl, 1);
                    return;
                }
                // Per-issue observers are gathered before global ones, and they are notified on a
                // separate thread before extraction starts.
                Collection<DownloadObserver> observers = new ArrayList<>();
                Collection<DownloadObserver> issueObservers = this.service.issueObservers.get(this.issueUrl);
                if (issueObservers != null) {
                    observers.addAll(issueObservers);
                }
                observers.addAll(this.service.globalObservers);
                if (observers.size() > 0) {
                    new DownloadedNotifier(this.service, this.issueUrl, observers).start();
                }
                if (this.service.eventListener != null) {
                    // DownloadEvent type 2 marks the extracting phase.
                    this.service.eventListener.onDownloadExtracting(this.service, new DownloadEvent(2, this.issueUrl));
                }
                ZipExtractor.extractZip(file, this.downloadDir);
                // Picks every entry under verticals that lacks a regular index.html file for
                // deletion, so only verticals with a page remain.
                File[] assets = new File(this.downloadDir, "verticals").listFiles(new FileFilter() {
                    @Override
                    public final boolean accept(File pathname) {
                        File indexHtml = new File(pathname, "index.html");
                        return !(indexHtml.exists() && indexHtml.isFile());
                    }
                });
                MIBDownloadService.deleteFiles(assets);
            } catch (InterruptedException e) {
                LogUtils.warn("IssueDownloadTask", "Issue extraction canceled", e);
                dm.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueFailed(this.issueUrl, this.cancelCode);
                return;
            } catch (ArchiveException | IOException e) {
                LogUtils.warn("IssueDownloadTask", "Issue extraction failed", e);
                dm.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueFailed(this.issueUrl, 5);
                return;
            }
            // The DownloadManager entry is removed only after extraction has succeeded.
            dm.remove(downloadId);
            this.service.onIssueCompleted(this.issueUrl);
        }
    }

    /**
     * Sets the reported code before cancelling, so every later isCancelled check reports it; it
     * returns whatever cancel returns.
     */
    public final boolean cancelDownload(boolean interrupt, int code) {
        this.cancelCode = code;
        return cancel(interrupt);
    }

    /**
     * AsyncTask calls onPostExecute after a normal finish and onCancelled after a cancel, so the
     * service gets onTaskFinished either way.
     */
    @Override
    protected final void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.service.onTaskFinished(this.issueUrl);
    }

    @Override
    protected final void onCancelled(Void aVoid) {
        this.service.onTaskFinished(this.issueUrl);
    }

    /**
     * Writes the same keys the JSON constructor reads, with progress nested, and returns null if a
     * value cannot be stored.
     */
    public final JSONObject toJson() {
        JSONObject result;
        try {
            result = new JSONObject().put("issue_url", this.issueUrl).put("user_agent", this.userAgent).put("download_dir", this.downloadDir).put("progress", new JSONObject().put("progress", this.bytesDownloaded).put("total", this.totalBytes)).put("priority", this.priority);
        } catch (JSONException e) {
            LogUtils.error("IssueDownloadTask", "Unable to save state", e);
            result = null;
        }
        return result;
    }
}
