package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

/**
 * A tracker for one analytics service, holding the keys the app config gives it. The analytics
 * service itself is not part of this build.
 */
public final class GoogleAnalyticsTracker {
  public final Context context;
  public final String key;

  public GoogleAnalyticsTracker(Context context, String key) {
    this.context = context;
    this.key = key;
  }
}
