/*
 * An RxJava action that, on true, builds one tracker for each analytics service whose key in the
 * ApplicationConfig is non-null. It then appends them all to the tracker list of the shared
 * AnalyticsManager singleton. Each tracker is given the application context rather than the
 * activity itself. A false value leaves the manager untouched.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.FlurryTracker;
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.LocalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.OmnitureTracker;
import com.alvavex.fulfillmentkit.model.ApplicationConfig;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Registers the analytics trackers configured in the app config once the received flag is true.
 */
final class AnalyticsSetup implements Action1<Boolean> {
    private final WhiteLabelActivity activity;
    private final ApplicationConfig appConfig;

    AnalyticsSetup(WhiteLabelActivity activity, ApplicationConfig appConfig) {
        this.activity = activity;
        this.appConfig = appConfig;
    }

    @Override
    public void call(Boolean aBoolean) {
        if (aBoolean) {
            // Trackers are collected first and added in one addAll, so the manager's list changes
            // once. With no keys set, an empty list is added and nothing changes.
            List analyticsListeners = new ArrayList<>();
            if (appConfig.getLocalyticsKey() != null) {
                analyticsListeners.add(new LocalyticsTracker(activity.getApplicationContext(),
                        appConfig.getLocalyticsKey(), appConfig.getLocalyticsSenderId(),
                        appConfig.getLocalyticsPushEnabled()));
            }
            if (appConfig.getOmnitureKey() != null) {
                analyticsListeners.add(new OmnitureTracker(activity.getApplicationContext(),
                        appConfig.getOmnitureKey(), appConfig.getOmnitureTrackingServer()));
            }
            if (appConfig.getFlurryKey() != null) {
                analyticsListeners.add(new FlurryTracker(activity.getApplicationContext(),
                        appConfig.getFlurryKey()));
            }
            if (appConfig.getGoogleAnalyticsKey() != null) {
                analyticsListeners.add(new GoogleAnalyticsTracker(activity.getApplicationContext(),
                        appConfig.getGoogleAnalyticsKey()));
            }

            // This appends and does not replace, so receiving true twice registers each configured
            // tracker twice.
            AnalyticsManager.getInstance().trackers.addAll(analyticsListeners);
        }
    }
}
