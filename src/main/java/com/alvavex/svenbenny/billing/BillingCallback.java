package com.alvavex.svenbenny.billing;

import java.util.Collection;

/**
 * Answers of a {@link BillingService}. Result codes: 0 success, 1 the store request failed, 3 the
 * backend rejected the purchase or could not be reached.
 */
public interface BillingCallback {
    void onSetupFinished(int result);

    void onProductsLoaded(int result, Collection<ProductOrder> products);

    void onPurchaseFinished(int result, ProductOrder order);

    void onPurchasesUpdated(int result, boolean changed);
}
