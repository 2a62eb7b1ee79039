package com.alvavex.svenbenny.whitelabelapplication;

/**
* Sets up crash reporting and its build information once the received flag is true.
*/
final class AnalyticsInitializer implements e.c.b_2<Boolean> {
    private final WhiteLabelActivity activity;

    AnalyticsInitializer(WhiteLabelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Boolean aBoolean) {
        // A false flag does nothing; a null flag throws NullPointerException on unboxing.
        if (aBoolean) {
            b.a.a.a.e_2.a(activity, new com.c.a.a_2());
            com.c.a.a_2.a("manifest git sha", "39e7ece");
            com.c.a.a_2.a("flavor", "google");
            com.c.a.a_2.a("alvavex version", "6.3.0");
        }
    }
}
