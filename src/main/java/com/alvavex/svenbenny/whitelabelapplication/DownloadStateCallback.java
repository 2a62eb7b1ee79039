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
  public void onPurchaseStateChanged(int resultCode, android.support.v4.util.LongSparseArray<ProductOrder> orders) {
    // Orders apply only for result code 1, and only to products whose kind is not 1, matched by
    // product id. Products without a matching order keep their state.
    if (resultCode == 1 && orders != null && orders.size() != 0) {
      for (ProductInfo product : owner.owner.owner.productStore) {
        if (product.kind != 1) {
          long sku_id = product.id;
          // look up the key in the sparse array
          if (orders.indexOfKey(sku_id) >= 0) {
            product.applyOrder(orders.get(sku_id));
          }
        }
      }
    }
  }
}
