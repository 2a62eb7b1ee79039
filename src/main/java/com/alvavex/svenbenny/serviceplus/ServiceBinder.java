package com.alvavex.svenbenny.serviceplus;

import android.os.Binder;

/**
 * Binder returned by {@link FulfillmentService#onBind}, handing out the running service.
 */
@Deprecated
public final class ServiceBinder extends Binder {
    public final FulfillmentService service;

    public ServiceBinder(FulfillmentService service) {
        this.service = service;
    }
}
