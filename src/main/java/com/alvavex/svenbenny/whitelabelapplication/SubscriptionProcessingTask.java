/*
 * Builds products from a loaded subscription list on the manager's executor, adds them to the
 * product store, queries their purchase states with a PurchaseStateCallback and refreshes the
 * store. Products already among the library's active subscriptions are marked unavailable.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Task responsible for processing subscriptions loaded from service plus.
 */
final class SubscriptionProcessingTask implements Runnable {
  /**
   * Reference to subscription callback class.
   */
  final SubscriptionsListener owner;
  /**
   * List of subscriptions to process.
   */
  final List subscriptions;
  
  SubscriptionProcessingTask(SubscriptionsListener owner, List subscriptions) {
    super();
    this.owner = owner;
    this.subscriptions = subscriptions;
  }

  @Override
  public void run() {
    // The config must be loaded because the image URL template is read from appConfig below. If
    // any condition fails, the list is dropped without a log.
    if (owner.owner.serviceBound && owner.owner.context != null
        && owner.owner.serviceBinder.service.configLoaded) {
      ProductInfo product;
      final List<ProductInfo> products = new ArrayList<ProductInfo>(subscriptions.size());
      final Library library = owner.owner.serviceBinder.service.library;
      if (library == null) {
        LogUtils.error(ApplicationManager.TAG, "Library is null when receiving subscriptions from backend");
        return;
      }
      final List<Long> subs = library.getActiveSubscriptionProducts();
      String subscriptionImageUrlTemplate =
          owner.owner.serviceBinder.service.appConfig.getSubscriptionImageUrlTemplate();
      for (Subscription subscription : (List<Subscription>)subscriptions) {
        product = new ProductInfo(owner.owner.context);
        product.applySubscription(subscription);
        product.imageUrl = ServicePlusUtils.fillUrlTemplate(
            subscriptionImageUrlTemplate, product.id, false);
        // An active subscription is not offered again: available becomes false, but the product is
        // still added and queried.
        if (subs != null) {
          if (subs.contains(product.id)) {
            product.available = false;
          }
        }
        owner.owner.productStore.add(product);
        products.add(product);
      }
      // Every product built here goes to the state query, unlike issues, where products without a
      // sku are left out.
      StoreManager.getInstance().queryStates(products, new PurchaseStateCallback(this));
      owner.owner.productStore.refresh();
    }
  }
}
