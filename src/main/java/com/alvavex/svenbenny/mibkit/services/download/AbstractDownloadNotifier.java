package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Turns the download service's events into notifications. The service creates the subclass named
 * in its manifest entry, calls it for every event and keeps its state across restarts.
 */
public abstract class AbstractDownloadNotifier {
    public abstract void onDownloadAdded(Context context, DownloadEvent event);

    public abstract void onDownloadProgress(Context context, DownloadEvent event, long progress, long total);

    /**
     * The whole issue file is down and is being extracted.
     */
    public abstract void onDownloadExtracting(Context context, DownloadEvent event);

    public abstract void onDownloadCompleted(Context context, DownloadEvent event);

    public abstract void onDownloadFailed(Context context, DownloadEvent event, int errorCode);

    /**
     * A notification made with createDeleteIntent was dismissed; extras are the ones given there.
     */
    public abstract void onNotificationDeleted(Bundle extras);

    public abstract JSONObject saveState();

    public abstract void restoreState(JSONObject json);

    protected final void showNotification(Context context, int id, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    protected final void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * An intent to the download service, fired when the notification is dismissed; the service
     * hands the extras to onNotificationDeleted.
     */
    protected final PendingIntent createDeleteIntent(Context context, int id, Bundle extras) {
        Intent intent = new Intent(context, MIBDownloadService.class).setAction(MIBDownloadService.ACTION_NOTIFICATION_DELETED).putExtras(extras);
        return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
