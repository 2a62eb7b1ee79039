package com.alvavex.svenbenny.whitelabelapplication;

/**
* Sets up crash reporting and its build information once the received flag is true.
*/
final class AnalyticsInitializer implements rx.functions.Action1<Boolean> {
    private final WhiteLabelActivity activity;

    AnalyticsInitializer(WhiteLabelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Boolean aBoolean) {
        // A false flag does nothing; a null flag throws NullPointerException on unboxing.
        if (aBoolean) {
            io.fabric.sdk.android.Fabric.with(activity, new com.crashlytics.android.Crashlytics());
            com.crashlytics.android.Crashlytics.setString("manifest git sha", "39e7ece");
            com.crashlytics.android.Crashlytics.setString("flavor", "google");
            com.crashlytics.android.Crashlytics.setString("alvavex version", "6.3.0");
        }
    }
}
