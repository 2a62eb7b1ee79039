package com.alvavex.svenbenny.applib.analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the analytics trackers that the app config turned on.
 */
public final class AnalyticsManager {
  private static final AnalyticsManager instance = new AnalyticsManager();
  public final List<Object> trackers = new CopyOnWriteArrayList<>();

  public static AnalyticsManager getInstance() {
    return instance;
  }
}
