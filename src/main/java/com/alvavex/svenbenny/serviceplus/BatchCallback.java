package com.alvavex.svenbenny.serviceplus;

import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.functions.Func1;

/**
 * Same mapping as FirstBatchCallback: converts each Issue to ServicePlusIssue in order. The
 * input must be a collection of Issue.
 */
public final class BatchCallback implements Func1 {
    final FulfillmentService service;

    public BatchCallback(FulfillmentService service) {
        this.service = service;
    }

    @Override
    public final Object call(Object object) {
        Collection<? extends Issue> issues = (Collection<? extends Issue>) object;
        List<ServicePlusIssue> result = new ArrayList<>(issues.size());
        for (Issue i : issues) {
            ServicePlusIssue spi = ServicePlusUtils.convert(ServicePlusIssue.class, i, service.gson);
            result.add(spi);
        }
        return result;
    }
}
