package com.alvavex.svenbenny.serviceplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by onCreate while offline. On the first connectivity change that finds the device
 * online it unregisters itself and fetches the app config; until then it keeps waiting.
 */
public final class FulfillmentService$1 extends BroadcastReceiver {
    final FulfillmentService service;

    public FulfillmentService$1(FulfillmentService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (service.receiverRegistered && active != null && active.isConnectedOrConnecting()) {
            service.unregisterReceiver(this);
            service.receiverRegistered = false;
            service.fetchAppConfig(null);
        }
    }
}
