/*
 * Tests DownloadNotifier as MIBDownloadService creates it when bound, calling its callbacks with
 * DownloadEvents directly and reading the results from the shadow NotificationManager. setUp
 * restores the notifier state from JSON that holds two issue infos keyed by event id. That links
 * events a and b to issues 101 and 102 and to their titles. Single notifications use the issue id;
 * -1 holds the completion summary and -2 the failure summary. Dismiss intents are fed back through
 * service.onStartCommand.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder;
import com.alvavex.svenbenny.mibkit.services.download.DownloadEvent;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {
    MIBDownloadService service;
    DownloadNotifier notifier;
    ShadowNotificationManager notifications;
    DownloadEvent a;
    DownloadEvent b;

    @Before
    public void setUp() throws JSONException {
        service = Robolectric.buildService(MIBDownloadService.class).create().get();
        DownloadBinder binder = (DownloadBinder) service.onBind(null);
        // The app's notifier is the one the service creates from its manifest entry.
        assertTrue(binder.registry.hasService(DownloadNotifier.class));
        // The test uses the service's own notifier instance, so the events below act on the same
        // state the service holds.
        notifier = (DownloadNotifier) binder.getNotifier();
        String server = service.getString(R.string.service_plus_url);
        a = new DownloadEvent(2, server + "content/101.zip");
        b = new DownloadEvent(2, server + "content/102.zip");
        notifier.restoreState(new JSONObject().put("infos", new JSONObject()
                .put(a.id, info(101, "Spring Kitchen", a.id)).put(b.id, info(102, "Summer Tables", b.id))));
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static JSONObject info(long id, String title, String url) throws JSONException {
        // The cover URL is the issue URL with .png appended.
        return new JSONObject().put("id", id).put("title", title).put("issue_url", url).put("cover_url", url + ".png");
    }

    private String text(int id, String key) {
        CharSequence text = notifications.getNotification(id).extras.getCharSequence(key);
        // A missing extra gives null rather than an exception.
        return text == null ? null : text.toString();
    }

    @Test
    public void showsEachStageOfAnIssueDownload() {
        notifier.onDownloadAdded(service, a);
        assertEquals("Spring Kitchen", text(101, Notification.EXTRA_TITLE));
        assertEquals("Download queued", text(101, Notification.EXTRA_TEXT));
        // 512 of 2048 bytes is 25%; the progress extra holds the raw 512, and the notification is
        // marked ongoing while downloading.
        notifier.onDownloadProgress(service, a, 512, 2048);
        Notification progress = notifications.getNotification(101);
        assertEquals("Downloading Spring Kitchen", text(101, Notification.EXTRA_TITLE));
        assertEquals("25%", text(101, Notification.EXTRA_INFO_TEXT));
        assertEquals(512, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        notifier.onDownloadExtracting(service, a);
        assertEquals("Extracting issue", text(101, Notification.EXTRA_TEXT));
        // Vertical events are not shown.
        notifier.onDownloadCompleted(service, new DownloadEvent(1, a.id, "kitchen"));
        assertEquals("Extracting issue", text(101, Notification.EXTRA_TEXT));
        notifier.onDownloadCompleted(service, a);
        assertEquals("Download complete", text(101, Notification.EXTRA_TEXT));
        // Every stage reuses notification id 101, so only one notification exists at the end.
        assertEquals(1, notifications.size());
    }

    @Test
    public void undismissedCompletionsGroupIntoASummaryUntilItIsDismissed() {
        notifier.onDownloadCompleted(service, a);
        notifier.onDownloadCompleted(service, b);
        // With two completions still undismissed, their single notifications are removed and
        // replaced by the -1 summary.
        assertNull(notifications.getNotification(101));
        assertNull(notifications.getNotification(102));
        Notification summary = notifications.getNotification(-1);
        assertEquals("Downloads complete", text(-1, Notification.EXTRA_TITLE));
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The summary has one line per issue, in completion order.
        assertEquals("Spring Kitchen downloaded|Summer Tables downloaded", lines[0] + "|" + lines[1]);
        // A failure summary comes beside it, not over it.
        notifier.onDownloadFailed(service, a, 2);
        notifier.onDownloadFailed(service, b, 2);
        assertEquals("Downloads failed", text(-2, Notification.EXTRA_TITLE));
        assertEquals("Downloads complete", text(-1, Notification.EXTRA_TITLE));
        // Dismissing the summary comes back to the service, and the next completion shows alone.
        service.onStartCommand(shadowOf(summary.deleteIntent).getSavedIntent(), 0, 1);
        notifier.onDownloadCompleted(service, a);
        // After the dismissal, the completion shows on its own again at id 101.
        assertEquals("Download complete", text(101, Notification.EXTRA_TEXT));
    }

    @Test
    public void failuresAreShownAndGroupedExceptCodesSixAndSeven() {
        notifier.onDownloadAdded(service, a);
        notifier.onDownloadFailed(service, a, 7);
        // A failure with code 7 leaves the queued notification as it was.
        assertEquals("Download queued", text(101, Notification.EXTRA_TEXT));
        notifier.onDownloadFailed(service, a, 6);
        // Code 6 removes the issue's notification instead of showing a failure.
        assertNull(notifications.getNotification(101));
        notifier.onDownloadFailed(service, a, 2);
        assertEquals("Download failed", text(101, Notification.EXTRA_TEXT));
        Notification failed = notifications.getNotification(101);
        // Dismissed, so the next failure shows alone again.
        service.onStartCommand(shadowOf(failed.deleteIntent).getSavedIntent(), 0, 1);
        notifier.onDownloadFailed(service, b, 3);
        // Issue 102 fails alone, since the earlier failure was dismissed.
        assertEquals("Download failed", text(102, Notification.EXTRA_TEXT));
        notifier.onDownloadFailed(service, a, 2);
        // A second undismissed failure moves both into the -2 summary, which holds two lines.
        assertNull(notifications.getNotification(102));
        assertEquals("Downloads failed", text(-2, Notification.EXTRA_TITLE));
        assertEquals(2, notifications.getNotification(-2).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    }
}
