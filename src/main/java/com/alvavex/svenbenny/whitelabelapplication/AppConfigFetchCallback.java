/*
 * Receives the app config requested when the fulfillment service connects. It detaches itself from
 * the service, then either hands control to ApplicationManager's config-loaded step or, when the
 * config came back null, shows a long toast.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Toast;

import com.alvavex.svenbenny.serviceplus.AppConfigListener;
import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

/**
 * App config fetching callback class.
 */
final class AppConfigFetchCallback implements AppConfigListener {
 /**
  * Reference to fulfillment service connection class.
  */
  final FulfillmentServiceConnection owner;

  AppConfigFetchCallback(FulfillmentServiceConnection owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onConfigLoaded(ApplicationConfig appConfig) {
    // remove callback only when response is received
    this.owner.owner.serviceBinder.service.removeListener(this);
    if (appConfig != null) {
      ApplicationManager.onAppConfigLoaded(this.owner.owner);
    } else {
      Toast.makeText(owner.owner.context, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG)
          .show();
    }
  }
}
