package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

/**
 * Listener interface used by {@link FulfillmentService} to asynchronously notify its clients when {@link AppConfig}
 * is loaded.
 * <p/>
 */
@Deprecated
public interface AppConfigListener {
    /**
     * Called when loading {@link AppConfig} finishes.
     *
     * @param appConfig parsed AppConfig, or null if loading failed
     */
    void onConfigLoaded(AppConfig appConfig);
}
