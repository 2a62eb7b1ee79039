package com.alvavex.svenbenny.whitelabelapplication;

/**
 * Told when a purchase finishes, with the billing result code and the purchased product.
 */
interface PurchaseCallback {
  void onPurchaseComplete(int result, ProductInfo product);
}
