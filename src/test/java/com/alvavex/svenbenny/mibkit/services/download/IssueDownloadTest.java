/*
 * Tests the issue download service under Robolectric against a local server on port 18089 that
 * serves a zipped issue. The system DownloadManager is replaced by a shadow whose status and
 * reason the test sets, and a Recorder observer collects progress and outcomes so tests can wait
 * for them. The cases cover progressive downloads that fetch metadata and then each vertical
 * without the DownloadManager, and whole downloads through it. They also cover cancel codes, a
 * restored total that no longer matches, lack of space, failure reasons mapped to error codes, zip
 * entries that leave the target, and downloads that carry on after the service is destroyed.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Pair;

import com.mogeneration.blitzpublishing.nourishmagazine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import stub.serviceplus.ServicePlusServer;

/**
 * Installs PlayedDownloadManager for every test here, so the service's DownloadManager calls land
 * in that shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IssueDownloadTest.PlayedDownloadManager.class)
public class IssueDownloadTest {
    /** Plays the system DownloadManager: fetches the request's URI when asked, reports status and reason set by the test. */
    @Implements(DownloadManager.class)
    public static class PlayedDownloadManager extends ShadowDownloadManager {
        /**
         * Static and volatile because the service's threads read these fields while the test
         * thread sets them. Status 8 is DownloadManager.STATUS_SUCCESSFUL, 2 is STATUS_RUNNING and
         * 16 is STATUS_FAILED.
         */
        static volatile int status;
        static volatile int reason;
        static volatile int enqueued;
        static volatile DownloadManager.Request last;
        static volatile long lastId;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Counts every enqueue, so tests can show that a resumed download reuses its request
            // instead of enqueuing a new one.
            enqueued++;
            last = request;
            // Keeps the last id because query reports only that request, whatever the query asks
            // for.
            return lastId = super.enqueue(request);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"bytes_so_far", "total_size", "status", "reason", "local_filename"});
            // Null once the service has removed the request, which gives an empty cursor.
            DownloadManager.Request request = getRequest(lastId);
            if (request != null) {
                File file = new File(shadowOf(request).getDestination().getPath());
                try {
                    // The file is fetched from the request's URI only on success, and only once.
                    // While the download is running the file is missing, so both sizes read 0.
                    if (status == 8 && !file.exists()) {
                        FileUtils.copyURLToFile(new URL(shadowOf(request).getUri().toString()), file);
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                // Both the bytes so far and the total size are the file's current length.
                cursor.addRow(new Object[] {file.length(), file.length(), status, reason, file.getPath()});
            }
            return cursor;
        }
    }

    static class Recorder implements DownloadObserver {
        /**
         * Synchronized because callbacks arrive on download threads while the test reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Outcomes go to a queue separate from progress, so end can block on them one by one.
         */
        final BlockingQueue<String> ends = new LinkedBlockingQueue<>();

        public void onProgress(String url, long progress, long total) {
            events.add("progress " + progress + "/" + total);
        }

        public void onDownloaded(String url) {
            events.add("downloaded");
        }

        public void onUpdated(String url) {
        }

        public void onCompleted(String url) {
            ends.add("completed");
        }

        public void onFailed(String url, int errorCode) {
            ends.add("failed " + errorCode);
        }

        String end() throws InterruptedException {
            // Waits up to 30 seconds and fails the test if no outcome arrives.
            String end = ends.poll(30, TimeUnit.SECONDS);
            assertNotNull("download did not end", end);
            return end;
        }

        void await(String event) throws InterruptedException {
            // Polls every 50 ms, 100 times, so it gives up after about five seconds.
            for (int i = 0; i < 100 && !events.contains(event); i++) {
                Thread.sleep(50);
            }
            assertTrue(event + " in " + events, events.contains(event));
        }
    }

    static ServicePlusServer server;
    ServiceController<MIBDownloadService> controller;
    MIBDownloadService service;
    DownloadBinder binder;
    final Recorder recorder = new Recorder();
    String url;
    String dir;

    @BeforeClass
    public static void startServer() throws IOException {
        // One server for the whole class. Every test uses port 18089.
        server = ServicePlusServer.start(18089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Each test starts with success, no reason and a zero enqueue count, since these static
        // fields outlive a test.
        PlayedDownloadManager.status = 8;
        PlayedDownloadManager.reason = 0;
        PlayedDownloadManager.enqueued = 0;
        // Reports 1000 blocks, all free and available, so the space check passes unless a test
        // registers less.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        start();
        // The issue zip under the configured service URL, to be unpacked into files/issues/101.
        url = service.getString(R.string.service_plus_url) + "content/101.zip";
        dir = new File(service.getFilesDir(), "issues/101").getPath();
    }

    /**
     * Also brings the service back after destroy. The same recorder observes each new binder.
     */
    private void start() {
        controller = Robolectric.buildService(MIBDownloadService.class).create();
        service = controller.get();
        binder = (DownloadBinder) service.onBind(null);
        binder.addObserver(recorder);
    }

    private int requests() {
        // Counts the requests the shadow still holds, so the service removing a request lowers it.
        return ((PlayedDownloadManager) shadowOf((DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE))).getRequestCount();
    }

    private void waitForRequest() throws InterruptedException {
        // Waits about five seconds for the task to enqueue, then requires exactly one request.
        for (int i = 0; i < 100 && requests() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, requests());
    }

    private IssueDownloadTask run(IssueDownloadTask task) {
        // The thread pool lets the task run while the test thread waits on it or cancels it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    @Test
    public void partialDownloadFetchesMetadataThenEachVerticalFromTheRemoteZip() throws Exception {
        // Progressive mode fetches pieces of the remote zip instead of the whole file.
        binder.setProgressiveDownload(true);
        binder.downloadIssue(url, "test-agent", dir, 1);
        assertEquals("completed", recorder.end());
        for (String name : new String[] {"issue.xml", "verticals/kitchen/index.html", "verticals/kitchen/recipe.txt",
                "verticals/kitchen/.downloaded", "verticals/garden/notes.txt", "verticals/garden/.downloaded"}) {
            assertTrue(name, new File(dir, name).isFile());
        }
        // In this mode the metadata archive is removed once unpacked, unlike in a whole download.
        assertFalse(new File(dir, "metadata.zip").exists());
        // issue.xml 126 + metadata.zip 589 + assets 45 + 32; the parts bring 589 + 45 + 32
        recorder.await("progress 0/792");
        recorder.await("progress 666/792");
        // Nothing went through the DownloadManager.
        assertEquals(0, PlayedDownloadManager.enqueued);
    }

    @Test
    public void wholeDownloadGoesThroughDownloadManagerAndIsExtracted() throws Exception {
        binder.downloadIssue(url, "test-agent", dir, 1);
        assertEquals("completed", recorder.end());
        recorder.await("downloaded");
        assertTrue(new File(dir, "verticals/garden/notes.txt").isFile());
        // In a whole download the metadata archive stays after extraction.
        assertTrue(new File(dir, "metadata.zip").isFile());
        // The user agent given to downloadIssue is sent as a User-agent header.
        assertTrue(shadowOf(PlayedDownloadManager.last).getRequestHeaders().contains(Pair.create("User-agent", "test-agent")));
        // Visibility 2 is DownloadManager.Request.VISIBILITY_HIDDEN, so the system shows no
        // notification of its own.
        assertEquals(2, shadowOf(PlayedDownloadManager.last).getNotificationVisibility());
        // The finished request is removed from the DownloadManager.
        assertEquals(0, requests());
    }

    @Test
    public void cancelCodeSixDiscardsTheSystemDownloadOtherCodesLeaveItToResume() throws Exception {
        // STATUS_RUNNING keeps the download from finishing, so it can be cancelled midway.
        PlayedDownloadManager.status = 2;
        IssueDownloadTask task = run(new IssueDownloadTask(service, url, "ua", dir, 1));
        waitForRequest();
        task.cancelDownload(true, 4);
        assertEquals("failed 4", recorder.end());
        // Code 4 leaves the system download in place.
        assertEquals(1, requests());
        task = run(new IssueDownloadTask(service, url, "ua", dir, 1));
        // Gives the second task time to find the running request before it is cancelled.
        Thread.sleep(600);
        task.cancelDownload(true, 6);
        assertEquals("failed 6", recorder.end());
        assertEquals(0, requests());
        // The second task took over the first request instead of enqueuing another.
        assertEquals(1, PlayedDownloadManager.enqueued);
    }

    @Test
    public void restoredTotalThatNoLongerMatchesFailsWithFive() throws Exception {
        binder.setProgressiveDownload(true);
        // The saved state claims a total of 500, which does not match what the progressive
        // download finds.
        JSONObject saved = new JSONObject().put("issue_url", url).put("user_agent", "ua").put("download_dir", dir)
                .put("progress", new JSONObject().put("progress", 0).put("total", 500)).put("priority", 1);
        run(new IssueDownloadTask(service, saved));
        assertEquals("failed 5", recorder.end());
        // Waits so that any late write would show before checking that no issue.xml was made.
        Thread.sleep(300);
        assertFalse(new File(dir, "issue.xml").exists());
    }

    @Test
    public void partialDownloadWithoutRoomFailsWithEleven() throws Exception {
        // No free or available blocks, so the progressive download fails before fetching anything.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        binder.setProgressiveDownload(true);
        binder.downloadIssue(url, "ua", dir, 1);
        assertEquals("failed 11", recorder.end());
    }

    @Test
    public void downloadManagerReasonsMapToCodes() throws Exception {
        PlayedDownloadManager.status = 16;
        // Pairs of DownloadManager reason and expected code: ERROR_UNHANDLED_HTTP_CODE gives 8,
        // ERROR_INSUFFICIENT_SPACE gives 11, ERROR_FILE_ALREADY_EXISTS gives 14 and ERROR_UNKNOWN
        // gives 1.
        int[][] cases = {{1002, 8}, {1006, 11}, {1009, 14}, {1000, 1}};
        for (int[] c : cases) {
            PlayedDownloadManager.reason = c[0];
            run(new IssueDownloadTask(service, url, "ua", dir, 1));
            assertEquals("failed " + c[1], recorder.end());
            // Each failed request is removed, so the next case starts with none.
            assertEquals(0, requests());
        }
    }

    @Test
    public void zipEntriesOutsideTheTargetAreRefused() throws Exception {
        File zip = new File(service.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry whose name climbs out of the target directory.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        try {
            ZipExtractor.extractZip(zip, dir);
            throw new AssertionError("extracted");
        } catch (ZipException expected) {
            // Nothing was written next to the target directory.
            assertFalse(new File(new File(dir).getParentFile(), "evil.txt").exists());
        }
    }

    @Test
    public void runningDownloadsAndNotifierStateAreKeptWhenTheServiceStops() throws Exception {
        // Gives the notifier an entry for this URL with id 101, which later identifies the
        // notification.
        binder.getNotifier().restoreState(new JSONObject().put("infos", new JSONObject()
                .put(url, new JSONObject().put("id", 101).put("title", "Spring Kitchen").put("issue_url", url).put("cover_url", url + ".png"))));
        PlayedDownloadManager.status = 2;
        binder.downloadIssue(url, "ua", dir, 1);
        waitForRequest();
        // Destroying the service reports the running download as failed with code 7, yet the
        // download is kept to resume.
        controller.destroy();
        assertEquals("failed 7", recorder.end());
        // A new service picks the saved download up, and switching the status to success lets it
        // finish.
        start();
        PlayedDownloadManager.status = 8;
        assertEquals("completed", recorder.end());
        // The resumed download reused the original request.
        assertEquals(1, PlayedDownloadManager.enqueued);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the issue id restored above.
        Notification done = shadowOf(manager).getNotification(101);
        assertEquals("Download complete", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
