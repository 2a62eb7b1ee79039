/*
 * Receives issue lists from the fulfillment backend and queues an IssueProcessingTask for each on
 * the manager's executor instead of building products inside the callback. A failed load only logs
 * a warning.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import java.util.List;

/**
 * Fulfillment services issue loading callback class.
 */
final class IssuesListener implements com.alvavex.svenbenny.serviceplus.IssuesListener {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager owner;

  IssuesListener(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onIssuesLoaded(List<ServicePlusIssue> issuesJson) {
    owner.executor.execute(new IssueProcessingTask(this, issuesJson));
  }

  @Override
  public void onError() {
    LogUtils.warn(ApplicationManager.TAG, "Unable to get issues.");
  }
}
