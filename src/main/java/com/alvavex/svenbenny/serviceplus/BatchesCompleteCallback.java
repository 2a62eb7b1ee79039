/*
 * A subscriber that collects batches of converted issues. Each batch from onNext is appended to
 * the list passed to the constructor. On completion the whole list goes to the listener; on error
 * the listener gets onError and no list.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import rx.Subscriber;

import java.util.List;

public final class BatchesCompleteCallback extends Subscriber {
    final FulfillmentService service;
    final IssuesListener listener;
    final List issues;

    public BatchesCompleteCallback(FulfillmentService service, IssuesListener listener, List issues) {
        this.service = service;
        this.listener = listener;
        this.issues = issues;
    }

    @Override
    public final void onNext(Object o) {
        List<ServicePlusIssue> additions = (List<ServicePlusIssue>) o;
        // Mutates the caller's list in place, so the batches pile up in the order they arrive.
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
