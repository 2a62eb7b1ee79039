/*
 * Turns download events into Android notifications for issues, one per issue posted under its
 * numeric id, so each new state replaces the last. Handlers act only on events of type 2 whose id
 * has an entry in notificationInfos, a map that restoreState fills and saveState writes out as
 * JSON. Completed and failed ids collect in two sets; once a set holds two or more, the single
 * notifications are cancelled and one inbox summary is posted under id -1 or -2. Covers come from
 * the shared ImageLoader and repost the notification when loaded.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alvavex.svenbenny.mibkit.services.download.AbstractDownloadNotifier;
import com.alvavex.svenbenny.mibkit.services.download.DownloadEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the notifications for issue downloads.
 */
public class DownloadNotifier extends AbstractDownloadNotifier {
    /**
     * Keyed by the download event id string; every handler silently skips events whose id has no
     * entry here.
     */
    HashMap<String, DownloadInfo> notificationInfos = new HashMap<>();
    /**
     * Event ids of failed issues; while it holds more than one id, onDownloadFailed posts the
     * summary instead of a single notification, and onNotificationDeleted removes entries.
     */
    Set<String> failedIssues = new CopyOnWriteArraySet<>();
    /**
     * Event ids of completed issues; its size decides between a single completion notification and
     * the summary in onDownloadCompleted.
     */
    Set<String> completedIssues = new CopyOnWriteArraySet<>();

    /**
     * Create a new notification builder with the defaults shared by all download notifications.
     *
     * @param context Context of the application.
     * @return The new builder with the default fields set.
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context) {
        // Every notification in this class starts from this builder, so shared icon and colour
        // settings belong here; auto-cancel removes a notification once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_download_service).setAutoCancel(true);
        builder.setColor(context.getResources().getColor(R.color.brand_color));
        return builder;
    }

    /**
     * Creates a PendingIntent to open an issue.
     *
     * @param context Context of the application.
     * @param issueId Id of the issue to open.
     * @return Created PendingIntent to open an issue.
     */
    private static PendingIntent createIssuePendingIntent(Context context, long issueId) {
        // The issue id, cast to int, is used as the request code, so each issue gets its own
        // PendingIntent rather than overwriting another's; FLAG_ONE_SHOT lets it fire once.
        return PendingIntent.getActivity(context, (int) issueId, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("internal://issue/" + issueId), context, WhiteLabelActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Creates a PendingIntent to open the library.
     *
     * @param context Context of the application.
     * @return Created PendingIntent to open the library.
     */
    private static PendingIntent createLibraryPendingIntent(Context context) {
        // Used by both summary notifications; it opens WhiteLabelActivity with the internal
        // library URI instead of a single issue.
        return PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW,
                Uri.parse("internal://library/open"), context, WhiteLabelActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Either loads the cover bitmap from cache or sets one up to be loaded and update the given
     * notification builder.
     *
     * @param context The application context.
     * @param builder The builder that we use to create the notification.
     * @param info Info object of the product we want to load.
     * @return The downloaded bitmap if it was found in the cache.
     */
    private Bitmap loadCoverBitmap(final Context context, final NotificationCompat.Builder builder,
            final DownloadInfo info) {
        // Once a bitmap is stored on the info it is returned at once, so each DownloadInfo loads
        // its cover at most once after success.
        if (info.bitmap == null) {
            // On first use the loader is initialised with default settings, and the memory cache
            // is skipped, so that first call always starts a network or disk load.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
            } else {
                // Try fetching from the cache
                info.bitmap = ImageLoader.getInstance().getMemoryCache().get(info.coverUrl);
                // A cache hit returns without registering a listener or starting a load.
                if (info.bitmap != null) {
                    return info.bitmap;
                }
            }
            // This replaces any earlier listener, so only the newest builder receives the cover.
            // When the cover arrives, that builder is posted again under the issue id with the
            // bitmap as its large icon.
            info.listener = new BitmapCallback() {
                @Override
                public final void onBitmapLoaded(Bitmap bitmap) {
                    builder.setLargeIcon(bitmap);
                    showNotification(context, (int) info.id, builder.build());
                }
            };
            // Load the bitmap
            final int coverSize = context.getResources().getDimensionPixelSize(
                    R.dimen.notification_icon_size);
            // The load is asynchronous, so the return below is usually null. The caller then shows
            // its notification without a large icon until the callback reposts it.
            ImageLoader.getInstance().loadImage(info.coverUrl, new ImageSize(coverSize, coverSize),
                    new SimpleImageLoadingListener() {
                        @Override
                        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            info.bitmap = loadedImage;
                            // Completion and failure handlers null the listener, so a late cover
                            // does not repost a progress notification over the final one; the
                            // bitmap is still kept on the info.
                            if (info.listener != null) {
                                info.listener.onBitmapLoaded(info.bitmap);
                            }
                        }
                    });
        }
        return info.bitmap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDownloadAdded(Context context, DownloadEvent event) {
        // Only events of type 2 are handled; other types, and ids without a DownloadInfo, produce
        // no notification.
        if (event.type == 2) {
            DownloadInfo info = notificationInfos.get(event.id);
            if (info != null) {
                // Now generate a progressive download started notification
                Resources resources = context.getResources();
                NotificationCompat.Builder builder = createNotificationBuilder(context);
                // Often null on first display; the cover is added later by the load callback.
                builder.setLargeIcon(loadCoverBitmap(context, builder, info));
                String
                        title =
                        resources.getString(R.string.progressive_notification_title_added,
                                info.title);
                builder.setContentTitle(title).setContentText(resources.getString(
                                R.string.progressive_notification_content_text_added))
                        .setProgress(0, 0, true);
                // Ongoing keeps the user from swiping the notification away while the download
                // runs.
                builder.setOngoing(true);
                builder.setContentIntent(createIssuePendingIntent(context, info.id));
                // Posted under the same id that progress, extraction, completion and failure use
                // for this issue, so each replaces the one before.
                showNotification(context, (int) info.id, builder.build());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDownloadCompleted(Context context, DownloadEvent event) {
        if (event.type == 2) {
            // The id is added before the size check. With one issue already completed, a second
            // makes the size 2, and both single notifications are replaced by the summary.
            completedIssues.add(event.id);
            Resources resources = context.getResources();
            NotificationCompat.Builder builder = createNotificationBuilder(context);
            Bundle extras = new Bundle();
            if (completedIssues.size() > 1) {
                // We have multiple finished issues, create a new summary notification and clear
                // the individual updates.
                String
                        title =
                        resources.getString(R.string.progressive_notification_title_completed_group);
                builder.setContentTitle(title);
                builder.setContentIntent(createLibraryPendingIntent(context));
                builder.setGroupSummary(true);
                // The inbox style is bound to this builder; each added line becomes a row of the
                // expanded summary.
                NotificationCompat.InboxStyle
                        style =
                        new NotificationCompat.InboxStyle(builder);
                ArrayList<String> ids = new ArrayList<>();
                // Ids without a DownloadInfo are left out of both the summary lines and the delete
                // extras.
                for (String issueId : completedIssues) {
                    DownloadInfo info = notificationInfos.get(issueId);
                    if (info != null) {
                        // Cleared before cancelling, so a cover still loading cannot bring the
                        // single notification back.
                        info.listener = null;
                        cancelNotification(context, (int) info.id);
                        // Add to summary
                        String
                                msg =
                                resources.getString(R.string.progressive_notification_content_text_completed_group,
                                        info.title);
                        style.addLine(msg);
                        ids.add(info.issueUrl);
                    }
                }
                // The summary's delete intent carries these URLs under downloaded_issues, the list
                // key that onNotificationDeleted reads.
                extras.putStringArrayList("downloaded_issues", ids);
                builder.setDeleteIntent(createDeleteIntent(context, -1, extras));
                // The fixed id -1 means each further completion replaces the earlier summary
                // instead of adding another.
                showNotification(context, -1, builder.build());
            } else {
                // With only one completed issue, its progress notification is swapped for a single
                // completion notification under the same id.
                DownloadInfo info = notificationInfos.get(event.id);
                if (info != null) {
                    info.listener = null;
                    cancelNotification(context, (int) info.id);
                    // Show individual notification
                    extras.putString("downloaded_issue", info.issueUrl);
                    // The builder is fresh and not ongoing, so the user can dismiss this
                    // notification and fire its delete intent.
                    builder.setLargeIcon(loadCoverBitmap(context, builder, info));
                    String
                            title =
                            resources.getString(R.string.progressive_notification_title_completed,
                                    info.title);
                    String
                            text =
                            resources.getString(R.string.progressive_notification_content_text_completed);
                    builder.setContentTitle(title).setContentText(text);
                    builder.setContentIntent(createIssuePendingIntent(context, info.id));
                    builder.setDeleteIntent(createDeleteIntent(context, (int) info.id, extras));
                    showNotification(context, (int) info.id, builder.build());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDownloadFailed(Context context, DownloadEvent event, int errorCode) {
        // Error code 7 is ignored entirely, code 6 only clears the issue's notification, and any
        // other code is shown as a failure.
        if (event.type == 2 && errorCode != 7) {
            if (errorCode == 6) {
                // Remove the issue's notification without showing a failure
                DownloadInfo info = notificationInfos.get(event.id);
                if (info != null) {
                    info.listener = null;
                    cancelNotification(context, (int) info.id);
                }
            } else {
                // Added before the size check, as with completions, so the second failed issue is
                // the first to trigger the summary.
                failedIssues.add(event.id);
                Resources resources = context.getResources();
                NotificationCompat.Builder builder = createNotificationBuilder(context);

                Bundle extras = new Bundle();
                if (failedIssues.size() > 1) {
                    String
                            title =
                            resources.getString(R.string.progressive_notification_title_failed_group);
                    builder.setContentTitle(title);
                    builder.setContentIntent(createLibraryPendingIntent(context));
                    builder.setGroupSummary(true);
                    NotificationCompat.InboxStyle
                            style =
                            new NotificationCompat.InboxStyle(builder);
                    ArrayList<String> ids = new ArrayList<>();
                    for (String issueId : failedIssues) {
                        DownloadInfo info = notificationInfos.get(issueId);
                        if (info != null) {
                            info.listener = null;
                            cancelNotification(context, (int) info.id);
                            // Add to summary
                            String
                                    msg =
                                    resources.getString(R.string.progressive_notification_content_text_failed_group,
                                            info.title);
                            style.addLine(msg);
                            ids.add(info.issueUrl);
                        }
                    }
                    extras.putStringArrayList("failed_issues", ids);
                    // Id -2 keeps the failure summary apart from the completion summary at -1, so
                    // both can be shown together.
                    builder.setDeleteIntent(createDeleteIntent(context, -2, extras));
                    showNotification(context, -2, builder.build());
                } else {
                    // A single failure replaces the issue's progress notification under the same
                    // id.
                    DownloadInfo info = notificationInfos.get(event.id);
                    if (info != null) {
                        info.listener = null;
                        cancelNotification(context, (int) info.id);
                        // Show individual notification
                        extras.putString("failed_issue", info.issueUrl);
                        builder.setGroupSummary(true).setLargeIcon(loadCoverBitmap(context, builder, info));
                        String
                                title =
                                resources.getString(R.string.progressive_notification_title_failed,
                                        info.title);
                        String
                                text =
                                resources.getString(R.string.progressive_notification_content_text_failed);
                        builder.setContentTitle(title).setContentText(text);
                        builder.setContentIntent(createIssuePendingIntent(context, info.id));
                        builder.setDeleteIntent(createDeleteIntent(context, (int) info.id, extras));
                        showNotification(context, (int) info.id, builder.build());
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDownloadProgress(Context context, DownloadEvent event, long progress, long total) {
        if (event.type == 2) {
            DownloadInfo info = notificationInfos.get(event.id);
            if (info != null) {
                // Update progress
                NotificationCompat.Builder builder = createNotificationBuilder(context);
                Resources resources = context.getResources();
                builder.setLargeIcon(loadCoverBitmap(context, builder, info));
                boolean indeterminate = false;
                // A negative progress or total switches the bar to indeterminate and skips the
                // percentage text.
                if (progress < 0 || total < 0) {
                    indeterminate = true;
                }
                String
                        title =
                        resources.getString(R.string.progressive_notification_title_downloading,
                                info.title);
                String
                        text =
                        resources.getString(R.string.progressive_notification_content_text_downloading);
                builder.setContentTitle(title).setContentText(text).setProgress((int) total, (int) progress, indeterminate);
                // Kept ongoing so the progress notification cannot be swiped away mid-download.
                builder.setOngoing(true);
                builder.setContentIntent(createIssuePendingIntent(context, info.id));
                if (!indeterminate) {
                    // For example, progress 2500000 of total 10000000 gives 25.0, which is passed
                    // as a float to the format string.
                    float progressPercent = (float) progress / total * 100;
                    builder.setContentInfo(
                            resources.getString(R.string.progressive_notification_title_downloading_percent,
                                    progressPercent));
                }
                showNotification(context, (int) info.id, builder.build());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDownloadExtracting(Context context, DownloadEvent event) {
        if (event.type == 2) {
            DownloadInfo info = notificationInfos.get(event.id);
            if (info != null) {
                // Now generate a extracting notification
                NotificationCompat.Builder builder = createNotificationBuilder(context);
                Resources resources = context.getResources();
                builder.setLargeIcon(loadCoverBitmap(context, builder, info));
                String
                        title =
                        resources.getString(R.string.progressive_notification_title_downloading,
                                info.title);
                String
                        text =
                        resources.getString(R.string.progressive_notification_content_text_extracting);
                // Extraction shows an indeterminate bar under the same id, replacing the last
                // progress notification.
                builder.setContentTitle(title).setContentText(text).setProgress(0, 0, true);
                builder.setOngoing(true);
                builder.setContentIntent(createIssuePendingIntent(context, info.id));
                showNotification(context, (int) info.id, builder.build());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onNotificationDeleted(Bundle extras) {
        // Each key is checked on its own: single notifications carry one string and summaries
        // carry a list, so the bundle may hold either form.
        if (extras.containsKey("downloaded_issue")) {
            completedIssues.remove(extras.getString("downloaded_issue"));
        }
        if (extras.containsKey("downloaded_issues")) {
            // After a summary is dismissed the set can shrink below two, so a later completion may
            // again get a single notification.
            completedIssues.removeAll(extras.getStringArrayList("downloaded_issues"));
        }
        if (extras.containsKey("failed_issue")) {
            failedIssues.remove(extras.getString("failed_issue"));
        }
        if (extras.containsKey("failed_issues")) {
            failedIssues.removeAll(extras.getStringArrayList("failed_issues"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void restoreState(JSONObject json) {
        // Entries are merged into the existing map, replacing any with the same key; the infos
        // value is read as text and parsed into its own object.
        try {
            JSONObject notificationInfos = new JSONObject(json.getString("infos"));
            Iterator<String> keys = notificationInfos.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject infoJsonObject = notificationInfos.getJSONObject(key);
                DownloadInfo info = new DownloadInfo(this, infoJsonObject);
                this.notificationInfos.put(key, info);
            }
        } catch (JSONException e) {
            LogUtils.warn("WLDownloadNotifier",
                    "Unable to convert bundle data to json", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final JSONObject saveState() {
        JSONObject json = new JSONObject();
        JSONObject infosObject = new JSONObject();
        // Each entry is written with the four fields the JSON constructor of DownloadInfo reads,
        // under its event id key.
        for (String key : this.notificationInfos.keySet()) {
            DownloadInfo info = this.notificationInfos.get(key);
            try {
                JSONObject infoObject = new JSONObject();
                infoObject.put("id", info.id).put("title", info.title)
                        .put("issue_url", info.issueUrl)
                        .put("cover_url", info.coverUrl);
                infosObject.put(key, infoObject);
            } catch (JSONException e) {
                LogUtils.warn("WLDownloadNotifier",
                        "Unable to convert notification info to json", e);
            }
        }
        try {
            json.put("infos", infosObject);
        } catch (JSONException e) {
            LogUtils.error("WLDownloadNotifier", "Unable to save state", e);
        }
        // Returned even when putting infos failed; restoreState then finds no infos, logs a
        // warning and restores nothing.
        return json;
    }
}
