package com.alvavex.svenbenny.serviceplus;

import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.List;

/**
 * onError also fires immediately, without a request, for an empty ID list.
 */
@Deprecated
public interface SubscriptionsListener {
    void onSubscriptionsLoaded(List<Subscription> subscriptions);

    /**
     * Called when we receive a response indicating non-success, or the call chain fails.
     */
    void onError();
}
