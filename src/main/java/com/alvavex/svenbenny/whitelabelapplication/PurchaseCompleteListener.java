/*
 * Handles a purchase result by logging it with the product's sku and posting a
 * ProductPurchasedEvent on the default EventBus for every result code. When the code is 5, it also
 * refreshes the store manager.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;

import de.greenrobot.event.EventBus;

/**
 * Purchase callback class.
 */
final class PurchaseCompleteListener implements PurchaseCallback {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager owner;
  
  PurchaseCompleteListener(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onPurchaseComplete(int success, ProductInfo product) {
    LogUtils.info(ApplicationManager.TAG, "onPurchaseComplete: " + success + " sku: " + product.sku);
    EventBus.getDefault().post(new ProductPurchasedEvent(
        success, product));
    if (success == 5) {
      StoreManager.getInstance().refresh();
    }
  }
}
