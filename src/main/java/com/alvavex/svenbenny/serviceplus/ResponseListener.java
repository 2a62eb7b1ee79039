package com.alvavex.svenbenny.serviceplus;

/**
 * onSuccess is called for any 2xx status; every other outcome calls onError.
 */
@Deprecated
public interface ResponseListener {
    void onSuccess();

    /**
     * Called when we receive a response indicating non-success, or the call chain fails.
     */
    void onError();
}
