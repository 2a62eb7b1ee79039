package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import e.q;

import java.util.List;

/**
 * Gathers every emitted batch into the shared issues list. The list is handed over only on
 * completion; on error it is not passed on.
 */
public final class FulfillmentService$4 extends q {
    final FulfillmentService service;
    final IssuesListener listener;
    final List issues;

    public FulfillmentService$4(FulfillmentService service, IssuesListener listener, List issues) {
        this.service = service;
        this.listener = listener;
        this.issues = issues;
    }

    @Override
    public final void onNext(Object o) {
        List<ServicePlusIssue> additions = (List<ServicePlusIssue>) o;
        this.issues.addAll(additions);
    }

    @Override
    public final void onCompleted() {
        this.listener.onIssuesLoaded(issues);
    }

    @Override
    public final void onError(Throwable e) {
        listener.onError();
    }
}
