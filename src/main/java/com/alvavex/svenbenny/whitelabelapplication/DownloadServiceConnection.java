/*
 * Sets up the download service once it binds. It stores the binder on the ApplicationManager and
 * sets progressive download from the app config, asking the fulfillment service to fetch the
 * config first if it is not loaded yet. It then picks up the download notifier and passes every
 * product already in the store to prepareProduct. Disconnecting clears the binder.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder;

final class DownloadServiceConnection implements ServiceConnection {
  /**
   * Application manager class reference.
   */
  final ApplicationManager owner;
  
  DownloadServiceConnection(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onServiceConnected(final ComponentName service, final IBinder binder) {
    owner.downloadBinder = (DownloadBinder)binder;
    // Reads serviceBinder, so the fulfillment service connection must already have set it.
    if (!owner.serviceBinder.service.configLoaded) {
      owner.serviceBinder.service.fetchAppConfig(new ProgressiveDownloadConfigCallback(this));
    } else {
      owner.downloadBinder.setProgressiveDownload(
          owner.serviceBinder.service.appConfig.isProgressiveDownloadAllowed());
    }
    owner.downloadNotifier = (DownloadNotifier)owner.downloadBinder.getNotifier();
    if (owner.downloadNotifier == null) {
      if (owner.downloadBinder.registry.hasService(DownloadNotifier.class)) {
        owner.downloadNotifier = (DownloadNotifier)owner.downloadBinder.getNotifier();
      }
    }
    // Products added before this bind go through prepareProduct again, now with the download
    // binder set.
    for (ProductInfo product : owner.productStore) {
      ApplicationManager.prepareProduct(owner, product);
    }
  }

  @Override
  public void onServiceDisconnected(final ComponentName service) {
    owner.downloadBinder = null;
  }
}
