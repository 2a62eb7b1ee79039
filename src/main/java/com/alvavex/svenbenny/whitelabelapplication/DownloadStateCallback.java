package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.billing.ProductOrder;

/**
 * Applies queried purchase states to issue products.
 */
final class DownloadStateCallback implements StateCallback {
  /**
   * Reference to the issue processing task.
   */
  final IssueProcessingTask owner;

  DownloadStateCallback(IssueProcessingTask owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onPurchaseStateChanged(int resultCode, android.support.v4.h.e_2<ProductOrder> orders) {
    // Orders apply only for result code 1, and only to products whose kind is not 1, matched by
    // product id. Products without a matching order keep their state.
    if (resultCode == 1 && orders != null && orders.b() != 0) {
      for (ProductInfo product : owner.owner.owner.products) {
        if (product.kind != 1) {
          long sku_id = product.id;
          // look up the key in the sparse array after compacting it
          if (orders.a) {
            orders.a();
          }
          if (android.support.v4.h.b_2.a(orders.b, orders.c, sku_id) >= 0) {
            product.applyOrder(orders.a(sku_id));
          }
        }
      }
    }
  }
}
