package com.alvavex.svenbenny.whitelabelapplication;

import android.graphics.Bitmap;

/**
 * A callback that can be set as the listener of a {@link DownloadInfo}.
 */
public interface BitmapCallback {
    /**
     * Called when a bitmap has loaded.
     * @param bitmap The loaded bitmap.
     */
    void onBitmapLoaded(Bitmap bitmap);
}
