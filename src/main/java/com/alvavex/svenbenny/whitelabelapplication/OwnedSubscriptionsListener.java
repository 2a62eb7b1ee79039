/*
 * Forwards owned-subscription lists to an OwnedSubscriptionsTask on the manager's executor, which
 * checks each one with OwnershipChecker. When the list cannot be loaded, it only logs a warning.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.List;

final class OwnedSubscriptionsListener implements com.alvavex.svenbenny.serviceplus.SubscriptionsListener {
  final ApplicationManager owner;

  OwnedSubscriptionsListener(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onSubscriptionsLoaded(List<Subscription> subscriptions) {
    owner.executor.execute(new OwnedSubscriptionsTask(this, subscriptions));
  }

  @Override
  public void onError() {
    LogUtils.warn(ApplicationManager.TAG, "Unable to verify owned subscriptions.");
  }

}
