package com.alvavex.svenbenny.serviceplus;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;

/**
 * Listener interface used by {@link FulfillmentService} to asynchronously notify its clients when {@link ApplicationConfig}
 * is loaded.
 * <p/>
 */
@Deprecated
public interface AppConfigListener {
    /**
     * Called when loading {@link ApplicationConfig} finishes.
     *
     * @param appConfig parsed AppConfig, or null if loading failed
     */
    void onConfigLoaded(ApplicationConfig appConfig);
}
