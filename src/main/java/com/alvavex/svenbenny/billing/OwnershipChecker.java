package com.alvavex.svenbenny.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers ownership from the states the store last reported.
 */
public final class OwnershipChecker {
    public static final Map<String, Integer> states = new HashMap<>();

    private OwnershipChecker() {
    }

    /**
     * Records the state the store reported for an order's SKU.
     */
    public static synchronized void record(ProductOrder order) {
        states.put(order.sku, order.state);
    }

    /**
     * @throws UnsupportedOperationException when the store reported nothing for this SKU.
     */
    public static synchronized boolean isOwned(ProductOrder order) {
        Integer state = states.get(order.sku);
        if (state == null || state == 0) {
            throw new UnsupportedOperationException("No store state for " + order.sku);
        }
        return state == 2;
    }
}
