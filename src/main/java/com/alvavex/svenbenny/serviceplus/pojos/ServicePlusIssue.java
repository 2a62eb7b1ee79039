package com.alvavex.svenbenny.serviceplus.pojos;

import com.alvavex.fulfillmentkit.model.Issue;

/**
 * An {@link Issue} with the entitlement flag the server may send along with it.
 */
@Deprecated
public class ServicePlusIssue extends Issue {
    private boolean entitled;

    public boolean isEntitled() {
        return entitled;
    }
}
