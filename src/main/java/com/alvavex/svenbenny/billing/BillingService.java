/*
 * Abstracts one store's billing. setup receives the key and the callback, and queries, purchases
 * and restores answer through that callback.
 */
package com.alvavex.svenbenny.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * One app store's billing, answering through the {@link BillingCallback} given to setup.
 */
public interface BillingService {
    void setup(Context context, String key, BillingCallback callback);

    void purchase(Activity activity, ProductOrder order, String payload);

    void handleActivityResult(int requestCode, int resultCode, Intent intent);

    void dispose();

    void queryProducts(Collection<ProductOrder> orders);

    void restorePurchases();

    /**
     * Declares UnsupportedOperationException, so callers must be ready for it.
     */
    boolean consume(ProductOrder order) throws UnsupportedOperationException;
}
