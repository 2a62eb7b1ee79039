package com.alvavex.svenbenny.whitelabelapplication;

import rx.functions.Action1;

/**
 * A simple action that hands throwables to the activity's error logging.
 */
final class ErrorLogger implements Action1<Throwable> {
    /**
     * Stateless, so one shared instance serves every caller; the private constructor keeps it the
     * only one.
     */
    private static final ErrorLogger INSTANCE = new ErrorLogger();

    private ErrorLogger() {
        // no-op
    }

    @Override
    public void call(Throwable throwable) {
        WhiteLabelActivity.logError(throwable);
    }

    /**
     * @return A singleton instance of this class.
     */
    public static Action1<Throwable> getInstance() {
        return INSTANCE;
    }
}
