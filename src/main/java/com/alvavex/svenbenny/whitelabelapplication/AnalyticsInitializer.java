/*
 * An RxJava action that, on true, starts Fabric with Crashlytics for the held activity and
 * attaches build keys to crash reports; false does nothing.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import rx.functions.Action1;

/**
* Sets up crash reporting and its build information once the received flag is true.
*/
final class AnalyticsInitializer implements Action1<Boolean> {
    private final WhiteLabelActivity activity;

    AnalyticsInitializer(WhiteLabelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Boolean aBoolean) {
        if (aBoolean) {
            // Runs before the key writes below, which go to the Crashlytics kit started here.
            Fabric.with(activity, new Crashlytics());
            Crashlytics.setString("manifest git sha", "39e7ece");
            Crashlytics.setString("flavor", "google");
            Crashlytics.setString("alvavex version", "6.3.0");
        }
    }
}
