/*
 * Runs as an Android service that downloads issue zips, with one IssueDownloadTask per issue URL
 * created by downloadIssue or by a restore. Tasks run on the AsyncTask pool and queue their
 * metadata and vertical parts as DownloadHandles on a two-thread pool ordered by priority.
 * Finished and failed parts report back through handles and listeners. The service fans issue
 * progress, completion and failure out to global and per-issue observers and to the notifier. It
 * stops itself after the last task. onDestroy writes the tasks and notifier state to preferences,
 * and onCreate reads them back.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import remote.zip.client.ContentDownloader;
import remote.zip.client.RemoteFile;

/**
 * Downloads issues, one IssueDownloadTask each, and tells observers and the notifier about them.
 * Issue parts (metadata, verticals) run on a small pool, larger priorities first. Running tasks and
 * the notifier's state are saved when the service stops and resumed when it starts again.
 */
public class MIBDownloadService extends Service {
    /**
     * Action of the delete intents that createDeleteIntent builds; onStartCommand matches on it.
     */
    static final String ACTION_NOTIFICATION_DELETED = "com.alvavex.svenbenny.mibkit.services.download.NOTIFICATION_DELETED";
    private static final String TAG = "MIBDownloadService";

    /**
     * Keyed by issue URL; verticalObservers by issue URL plus vertical name.
     */
    final ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadObserver>> issueObservers = new ConcurrentHashMap<>();
    /**
     * onMetadataCompleted removes an issue's set and tells its observers once, on a new thread.
     */
    final ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadObserver>> metadataObservers = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadObserver>> verticalObservers = new ConcurrentHashMap<>();
    final CopyOnWriteArraySet<DownloadObserver> globalObservers = new CopyOnWriteArraySet<>();
    /**
     * Parts queued or running, keyed like the observers.
     */
    final ConcurrentHashMap<String, DownloadHandle> parts = new ConcurrentHashMap<>();
    /**
     * Written to preferences in onDestroy and read back in onCreate, where it defaults to false.
     */
    volatile boolean partialDownloads;
    AbstractDownloadNotifier eventListener;
    ServiceRegistry registry;
    /**
     * Maps each issue URL to its task, one task per URL, which is why downloadIssue ignores
     * repeats. It is a plain HashMap, and the binder documents downloadIssue as main-thread only.
     */
    private final HashMap<String, IssueDownloadTask> tasks = new HashMap<>();
    private ThreadPoolExecutor executor;
    private DownloadBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new ServiceRegistry(this);
        eventListener = registry.getService(AbstractDownloadNotifier.class);
        // Two fixed threads feed from an unbounded priority queue. DownloadHandle.compareTo puts
        // larger priorities at the head, so at most two parts run while the rest wait in rank
        // order.
        executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
        binder = new DownloadBinder(this);
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        // The flag and the notifier state are restored before any task restarts, because start
        // immediately calls the notifier's onDownloadAdded.
        partialDownloads = prefs.getBoolean("partial", false);
        try {
            if (eventListener != null && prefs.contains("notifier")) {
                eventListener.restoreState(new JSONObject(prefs.getString("notifier", null)));
            }
            // Tasks saved by onDestroy restart one by one. A malformed entry throws out of the
            // loop and leaves the later entries unstarted.
            JSONArray saved = new JSONArray(prefs.getString("tasks", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                start(new IssueDownloadTask(this, saved.getJSONObject(i)));
            }
        } catch (JSONException e) {
            LogUtils.error(TAG, "Unable to restore downloads", e);
        }
        // Cleared whether or not the restore worked, so a bad saved state is not retried on the
        // next create.
        prefs.edit().clear().apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only dismissals from the notifier's delete intents reach the notifier. Other starts,
        // including the self-start in start, just keep the service running.
        if (intent != null && ACTION_NOTIFICATION_DELETED.equals(intent.getAction()) && eventListener != null) {
            eventListener.onNotificationDeleted(intent.getExtras());
        }
        // Not sticky, so a killed service is not restarted by the system, and saved tasks resume
        // only on the next create.
        return START_NOT_STICKY;
    }

    /**
     * Running tasks are saved and cancelled with code 7; onCreate starts them again.
     */
    @Override
    public void onDestroy() {
        JSONArray saved = new JSONArray();
        // A task whose toJson returns null is still cancelled but is not saved.
        for (IssueDownloadTask task : tasks.values()) {
            JSONObject json = task.toJson();
            if (json != null) {
                saved.put(json);
            }
            task.cancelDownload(true, 7);
        }
        SharedPreferences.Editor editor = getSharedPreferences(TAG, MODE_PRIVATE).edit().putString("tasks", saved.toString()).putBoolean("partial", partialDownloads);
        if (eventListener != null) {
            editor.putString("notifier", eventListener.saveState().toString());
        }
        editor.apply();
        // Stops the part threads only after every task has been cancelled and the state has been
        // written.
        executor.shutdownNow();
        super.onDestroy();
    }

    void downloadIssue(String url, String userAgent, String downloadDir, int priority) {
        // A URL already in tasks is ignored, even when it comes with a different folder or
        // priority.
        if (!tasks.containsKey(url)) {
            start(new IssueDownloadTask(this, url, userAgent, downloadDir, priority));
        }
    }

    private void start(IssueDownloadTask task) {
        tasks.put(task.issueUrl, task);
        // Started as well as bound, so downloads go on while no one is bound.
        startService(new Intent(this, MIBDownloadService.class));
        if (eventListener != null) {
            eventListener.onDownloadAdded(this, new DownloadEvent(2, task.issueUrl));
        }
        // The task runs on the shared AsyncTask pool, separate from the two-thread part pool it
        // feeds.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void onTaskFinished(String url) {
        tasks.remove(url);
        // stopSelf ends the service only once the last task leaves. A bound client still keeps it
        // alive until it unbinds.
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }

    private Collection<DownloadObserver> observers(String url) {
        // Builds a fresh list on each call, global observers first and then the issue's. Later
        // changes to the sets don't touch a fan-out in progress, and an observer in both sets is
        // told twice.
        Collection<DownloadObserver> observers = new ArrayList<>(globalObservers);
        Collection<DownloadObserver> issue = issueObservers.get(url);
        if (issue != null) {
            observers.addAll(issue);
        }
        return observers;
    }

    void onIssueProgress(String url, long progress, long total) {
        // Each report starts a new thread for the observers, so their progress calls may arrive
        // out of order. The notifier is called on the reporting thread.
        new ProgressNotifier(this, url, observers(url), progress, total).start();
        if (eventListener != null) {
            eventListener.onDownloadProgress(this, new DownloadEvent(2, url), progress, total);
        }
    }

    void onIssueCompleted(String url) {
        if (eventListener != null) {
            eventListener.onDownloadCompleted(this, new DownloadEvent(2, url));
        }
        for (DownloadObserver observer : observers(url)) {
            observer.onCompleted(url);
        }
        // After completion or failure the issue's own observers are dropped, while global
        // observers stay.
        issueObservers.remove(url);
    }

    void onIssueFailed(String url, int errorCode) {
        if (eventListener != null) {
            eventListener.onDownloadFailed(this, new DownloadEvent(2, url), errorCode);
        }
        for (DownloadObserver observer : observers(url)) {
            observer.onFailed(url, errorCode);
        }
        issueObservers.remove(url);
    }

    void onMetadataCompleted(String url) {
        CopyOnWriteArraySet<DownloadObserver> observers = metadataObservers.remove(url);
        if (observers != null) {
            // The set is copied before the thread starts, so the fan-out works on a fixed list.
            new IssueUpdater(this, url, new ArrayList<>(observers)).start();
        }
    }

    void onMetadataFailed(String url, int errorCode) {
        onPartFailed(url, errorCode);
    }

    void onVerticalFailed(String url, String vertical, int errorCode) {
        // Vertical parts are keyed by the URL followed directly by the vertical name, matching
        // startVerticalDownload: URL a.zip with vertical news gives the key a.zipnews.
        onPartFailed(url + vertical, errorCode);
    }

    /**
     * The code reaches the part's listener once the part's run ends.
     */
    private void onPartFailed(String key, int errorCode) {
        // The handle is absent when the part has already ended or never started, and then the code
        // is lost.
        DownloadHandle handle = parts.get(key);
        if (handle != null) {
            handle.errorCode = errorCode;
        }
    }

    /**
     * The task priority goes in the high 32 bits with all low bits set: priority 3 gives (3 << 32)
     * | 0xffffffff = 17179869183.
     */
    DownloadHandle startMetadataDownload(String url, String userAgent, String downloadDir, DownloadListener listener, int priority) {
        // Ranked above every vertical of the same task priority.
        return startPart(url, new MetadataDownloadRunnable(this, url, userAgent, downloadDir, workDir(url)), listener, ((long) priority << 32) | 0xffffffffL);
    }

    DownloadHandle startVerticalDownload(String url, String userAgent, String downloadDir, String vertical, DownloadListener listener, long priority) {
        return startPart(url + vertical, new VerticalDownloadRunnable(this, url, userAgent, downloadDir, workDir(url + vertical), vertical), listener, priority);
    }

    private DownloadHandle startPart(String key, DownloadRunnable runnable, DownloadListener listener, long priority) {
        DownloadHandle handle = new DownloadHandle(key, runnable, listener, priority);
        // Registered before execution so that onPartFailed can find the handle while the part
        // runs. A second part with the same key replaces the first, and the first handle's done()
        // leaves the new one in place because remove(key, this) checks the value.
        parts.put(key, handle);
        executor.execute(handle);
        return handle;
    }

    private String workDir(String key) {
        // The key's hash in hex names a per-part folder under the cache: a hash of 255 gives
        // downloads/ff, and a hash of -1 gives downloads/ffffffff.
        return new File(getCacheDir(), "downloads" + File.separator + Integer.toHexString(key.hashCode())).getPath();
    }

    ContentDownloader getDownloader(String url, String userAgent) {
        return new ContentDownloader(url, userAgent);
    }

    /**
     * Lists the issue zip at url: issue.xml, the metadata archive, each vertical's index.html and
     * other files (under verticals/name/), and the rest as shared files. Null when it can't be
     * listed or has no issue.xml.
     */
    IssueFiles getIssueFiles(String url, String userAgent) {
        IssueFiles files = new IssueFiles();
        try {
            for (RemoteFile file : getDownloader(url, userAgent).listFiles()) {
                // Entry names are split on '/'. verticals/news/index.html has three parts and is
                // the news vertical's page, verticals/news/img/a.png goes to its assets, and
                // verticals/x has only two parts and counts as shared.
                String[] path = file.getName().split("/");
                if (file.getName().equals("issue.xml")) {
                    files.issueFile = file;
                } else if (file.getName().equals("metadata.zip")) {
                    files.archiveFile = file;
                } else if (path.length > 2 && path[0].equals("verticals")) {
                    if (path.length == 3 && path[2].equals("index.html")) {
                        files.verticalFiles.put(path[1], file);
                    } else {
                        if (!files.verticalAssets.containsKey(path[1])) {
                            files.verticalAssets.put(path[1], new ArrayList<RemoteFile>());
                        }
                        files.verticalAssets.get(path[1]).add(file);
                    }
                } else {
                    files.sharedFiles.add(file);
                }
            }
        } catch (IOException e) {
            LogUtils.warn(TAG, "Unable to list " + url, e);
            return null;
        }
        // A listing without issue.xml is treated the same as a failure to list.
        return files.issueFile != null ? files : null;
    }

    static boolean hasFreeSpace(String path, long bytes) {
        StatFs stat = new StatFs(path);
        // Casts before multiplying so that block count times block size cannot overflow an int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize() >= bytes;
    }

    /**
     * Metadata counts as present once issue.xml is a regular file in the download folder.
     */
    static boolean hasMetadata(String downloadDir) {
        return new File(downloadDir, "issue.xml").isFile();
    }

    /**
     * The vertical names issue.xml lists, as name attributes of its vertical elements, in order:
     * &lt;issue&gt;&lt;vertical name="news"/&gt;&lt;/issue&gt;. pendingOnly leaves out verticals
     * already downloaded (with a verticals/name/.downloaded file beside issue.xml).
     */
    static List<String> readVerticalNames(File manifest, boolean pendingOnly) {
        List<String> names = new ArrayList<>();
        try {
            // Matches vertical elements at any depth in the document, not only direct children of
            // the root.
            NodeList verticals = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getElementsByTagName("vertical");
            for (int i = 0; i < verticals.getLength(); i++) {
                String name = ((Element) verticals.item(i)).getAttribute("name");
                if (!pendingOnly || !new File(manifest.getParentFile(), "verticals" + File.separator + name + File.separator + ".downloaded").exists()) {
                    names.add(name);
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // A parse or read failure is only logged, and the list then comes back empty.
            LogUtils.warn(TAG, "Unable to read " + manifest, e);
        }
        return names;
    }

    static List<String> listVerticals(File manifest) {
        return readVerticalNames(manifest, false);
    }

    static void deleteFiles(File[] files) {
        if (files != null) {
            for (File file : files) {
                // deleteQuietly removes each file, or each folder with its contents, and ignores
                // failures; a null array does nothing.
                FileUtils.deleteQuietly(file);
            }
        }
    }
}
