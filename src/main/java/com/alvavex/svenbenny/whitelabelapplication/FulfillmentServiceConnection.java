/*
 * Binds the fulfillment service by storing its binder, flagging the manager as bound and pointing
 * the product store at the manager's source. It then continues to ApplicationManager's
 * config-loaded step, either directly or after an AppConfigFetchCallback fetch. Disconnecting
 * clears the binder and the bound flag.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavex.svenbenny.serviceplus.ServiceBinder;

final class FulfillmentServiceConnection implements ServiceConnection {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager owner;
  
  FulfillmentServiceConnection(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onServiceConnected(final ComponentName service, final IBinder binder) {
    owner.serviceBinder = (ServiceBinder)binder;
    owner.serviceBound = true;
    owner.productStore.setSource(owner.getSource());
    // When the config is already loaded, no fetch is made and the callback is never created.
    if (!owner.serviceBinder.service.configLoaded) {
      owner.serviceBinder.service.fetchAppConfig(new AppConfigFetchCallback(this));
    } else {
      ApplicationManager.onAppConfigLoaded(owner);
    }
  }

  @Override
  public void onServiceDisconnected(final ComponentName service) {
    owner.serviceBinder = null;
    owner.serviceBound = false;
  }
}
