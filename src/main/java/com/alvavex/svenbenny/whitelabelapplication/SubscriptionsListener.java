/*
 * Receives the available subscriptions fetched after a library load and queues a
 * SubscriptionProcessingTask for them on the manager's executor. On failure, including a missing
 * library or an empty product list, it only logs a warning.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.List;

/**
 * Fulfillment services subscription loading callback class.
 */
final class SubscriptionsListener implements com.alvavex.svenbenny.serviceplus.SubscriptionsListener {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager owner;

  SubscriptionsListener(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onSubscriptionsLoaded(List<Subscription> subscriptions) {
    owner.executor.execute(new SubscriptionProcessingTask(this, subscriptions));
  }

  @Override
  public void onError() {
    LogUtils.warn(ApplicationManager.TAG, "Unable to get subscriptions.");
  }
}
