/*
 * Checks each subscription that the library lists as active against the billing store. It asks the
 * fulfillment service to cancel any subscription the store does not confirm as owned, and
 * refetches the library once if at least one cancellation succeeded.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.billing.OwnershipChecker;
import com.alvavex.svenbenny.billing.ProductOrder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.List;

/**
 * Task that reloads library if it detects that some subscriptions ownership is ended.
 */
final class OwnedSubscriptionsTask implements Runnable {
  final OwnedSubscriptionsListener owner;
  final List subscriptions;

  OwnedSubscriptionsTask(OwnedSubscriptionsListener owner, List subscriptions) {
    super();
    this.owner = owner;
    this.subscriptions = subscriptions;
  }

  @Override
  public void run() {
    if (this.owner.owner.serviceBound && subscriptions != null && !subscriptions.isEmpty()) {
      boolean reload = false;
      for (Subscription subscription : (List<Subscription>)subscriptions) {
        // The order carries the subscription's identifier for the current store type, together
        // with the value 1.
        ProductOrder order =
            new ProductOrder(subscription.getProductIdentifier(
            StoreManager.getStoreKey(StoreManager.getInstance().storeType)),
            1);
        try {
          // If billing is not ready, the subscription is treated as not owned and is cancelled
          // too. An UnsupportedOperationException from the check is logged and that subscription
          // is skipped.
          if (!StoreManager.getInstance().isBillingReady()
              || !OwnershipChecker.isOwned(order)) {
            FulfillmentService service = this.owner.owner.serviceBinder.service; 
            if (service.cancelGoogleSubscription(order.sku)) {
              reload = true;
            } else {
              LogUtils.error(ApplicationManager.TAG, "Unable to remove invalid google subscription.");
            }
          }
        } catch (UnsupportedOperationException e) {
          LogUtils.logException(ApplicationManager.TAG, "Unable to check if product is owned", e);
        }
      }
      // The reload uses the manager's library listener, so the whole library flow runs again.
      if (reload) {
        this.owner.owner.serviceBinder.service.fetchLibrary(this.owner.owner.libraryListener, false);
      }
    }
  }
}
