package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import java.util.List;

/**
 * Implementations get onIssuesLoaded once all batches arrive, or onError instead.
 */
@Deprecated
public interface IssuesListener {
    /**
     * Callback used when issues data is retrieved from the backend.
     *
     * @param data The retrieved data
     */
    void onIssuesLoaded(List<ServicePlusIssue> data);

    /**
     * Called when loading the issues fails.
     */
    void onError();
}
