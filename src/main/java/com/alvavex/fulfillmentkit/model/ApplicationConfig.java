/*
 * Holds the server's application settings as read-only values, each returned unchanged by its
 * getter. Nothing here writes the fields, so their values come only from whatever fills this
 * object by field name, which is why the names keep the server's snake_case keys.
 */
package com.alvavex.fulfillmentkit.model;

/**
 * Application configuration sent by Service Plus. Keys the server leaves out read as null, 0 or
 * false.
 */
public class ApplicationConfig {

    private int max_issue_request_size;
    /**
     * Cover URL templates holding &lt;id&gt;, &lt;width&gt; and &lt;height&gt; tags.
     */
    private String issue_image_url_template;
    /**
     * Uses the same tag format as the issue template above.
     */
    private String subscription_image_url_template;
    private boolean progressive_download_allowed;
    private String localytics_key;
    private String localytics_sender_id;
    private boolean localytics_push_enabled;
    private String omniture_key;
    private String omniture_tracking_server;
    private String flurry_key;
    private String google_analytics_key;

    public int getMaxIssueRequestSize() {
        return max_issue_request_size;
    }

    public String getIssueImageUrlTemplate() {
        return issue_image_url_template;
    }

    public String getSubscriptionImageUrlTemplate() {
        return subscription_image_url_template;
    }

    public boolean isProgressiveDownloadAllowed() {
        return progressive_download_allowed;
    }

    public String getLocalyticsKey() {
        return localytics_key;
    }

    public String getLocalyticsSenderId() {
        return localytics_sender_id;
    }

    /**
     * Named with get rather than is, unlike isProgressiveDownloadAllowed, so callers must use this
     * exact name.
     */
    public boolean getLocalyticsPushEnabled() {
        return localytics_push_enabled;
    }

    public String getOmnitureKey() {
        return omniture_key;
    }

    public String getOmnitureTrackingServer() {
        return omniture_tracking_server;
    }

    public String getFlurryKey() {
        return flurry_key;
    }

    public String getGoogleAnalyticsKey() {
        return google_analytics_key;
    }
}
