package com.alvavex.svenbenny.serviceplus;

/**
 * onResult receives true only for status 200 or 201. onError means no response arrived.
 */
@Deprecated
public interface VerificationListener {
    void onResult(boolean result);

    /**
     * Called when the call chain fails.
     */
    void onError();
}
