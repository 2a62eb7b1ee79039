/*
 * Holds one issue's notification data: its id, title, and content and cover URLs. It is built
 * either from a ProductInfo or from the JSON that DownloadNotifier.saveState writes. It also holds
 * the cover bitmap once loaded and a callback to run when it arrives.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains download info for the notifications.
 */
final class DownloadInfo {
    /**
     * The notifier sets this to null to stop a pending cover load from posting the notification
     * again.
     */
    volatile BitmapCallback listener;

    final DownloadNotifier owner;
    final long id;
    final String title;
    final String issueUrl;
    final String coverUrl;
    Bitmap bitmap;

    public DownloadInfo(DownloadNotifier owner, ProductInfo productInfo) {
        this.owner = owner;
        this.id = productInfo.id;
        this.title = productInfo.title;
        this.issueUrl = productInfo.contentUrl;
        this.coverUrl = productInfo.imageUrl;
    }

    public DownloadInfo(DownloadNotifier owner, JSONObject infoJsonObject)
            throws JSONException {
        this.owner = owner;
        this.id = infoJsonObject.getLong("id");
        this.title = infoJsonObject.getString("title");
        this.issueUrl = infoJsonObject.getString("issue_url");
        this.coverUrl = infoJsonObject.getString("cover_url");
    }
}
