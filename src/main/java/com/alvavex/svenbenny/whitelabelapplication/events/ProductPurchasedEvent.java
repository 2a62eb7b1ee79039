package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Posted on the event bus when a purchase finishes, with the billing result code.
 */
public final class ProductPurchasedEvent {
  public final int result;
  public final ProductInfo product;

  public ProductPurchasedEvent(int result, ProductInfo product) {
    this.result = result;
    this.product = product;
  }
}
