package com.alvavex.svenbenny.whitelabelapplication;

import android.support.v4.util.LongSparseArray;

import com.alvavex.svenbenny.billing.ProductOrder;

/**
 * Receives the store states of queried products, keyed by product id. Result 1 means the store
 * answered; 0 that it could not.
 */
interface StateCallback {
  void onPurchaseStateChanged(int resultCode, LongSparseArray<ProductOrder> orders);
}
