package com.alvavex.svenbenny.whitelabelapplication;

import rx.functions.Action1;

/**
 * A simple action that hands throwables to the activity's error notification.
 */
final class ErrorNotifier implements Action1<Throwable> {
    /**
     * Stateless singleton; the private constructor keeps this the only instance.
     */
    private static final ErrorNotifier INSTANCE = new ErrorNotifier();

    private ErrorNotifier() {
        // no-op
    }

    @Override
    public void call(Throwable throwable) {
        WhiteLabelActivity.notifyError(throwable);
    }

    public static Action1<Throwable> getInstance() {
        return INSTANCE;
    }
}
