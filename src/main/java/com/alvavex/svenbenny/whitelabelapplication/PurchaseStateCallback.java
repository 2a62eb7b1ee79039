/*
 * Applies purchase states from a store query. When the result is 1 and the order map is non-empty,
 * each product in the store with kind 1 whose id has an order gets that order applied; other
 * products are not touched.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.billing.ProductOrder;

/**
 * Applies queried purchase states to subscription products.
 */
final class PurchaseStateCallback implements StateCallback {
  /**
   * Reference to the subscription processing task.
   */
  final SubscriptionProcessingTask owner;

  PurchaseStateCallback(SubscriptionProcessingTask owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onPurchaseStateChanged(int result, android.support.v4.util.LongSparseArray<ProductOrder> orders) {
    if (result == 1 && orders != null && orders.size() != 0) {
      ProductOrder order;
      for (ProductInfo product : owner.owner.owner.productStore) {
        if (product.kind == 1) {
          order = orders.get(product.id);
          if (order != null) {
            product.applyOrder(order);
          }
        }
      }
    }
  }
}
