package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

/**
 * A tracker for one analytics service, holding the keys the app config gives it. The analytics
 * service itself is not part of this build.
 */
public final class LocalyticsTracker {
  public final Context context;
  public final String key;
  public final String senderId;
  public final boolean pushEnabled;

  public LocalyticsTracker(Context context, String key, String senderId, boolean pushEnabled) {
    this.context = context;
    this.key = key;
    this.senderId = senderId;
    this.pushEnabled = pushEnabled;
  }
}
