package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Toast;

import com.alvavex.svenbenny.serviceplus.AppConfigListener;
import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

/**
 * Callback for fetching app config when not available locally.
 */
final class ProgressiveDownloadConfigCallback implements AppConfigListener {
  /**
   * Reference to download service connection that initialized fetching of application config.
   */
  final DownloadServiceConnection owner;
  
  ProgressiveDownloadConfigCallback(DownloadServiceConnection owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onConfigLoaded(ApplicationConfig appConfig) {
    // remove callback only when response is received
    owner.owner.serviceBinder.service.removeListener(this);
    // The config's progressive-download setting goes to the download binder, which must still be
    // bound. A null config leaves the setting unchanged and only shows a long toast.
    if (appConfig != null) {
      owner.owner.downloadBinder.setProgressiveDownload(
          appConfig.isProgressiveDownloadAllowed());
    } else {
      Toast.makeText(owner.owner.context, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG)
          .show();
    }
  }
}
