/*
 * Reacts to a loaded library. It first updates the new-issue badge flags in shared preferences and
 * applies the library to the ApplicationManager. It then starts up to three loads from the
 * fulfillment service: issue details in batched requests, the available subscription products and,
 * under some billing conditions, the owned subscriptions. Each load reports a missing or empty
 * list through its listener's onError instead of making a request. All of this is skipped unless
 * the manager is active and the library is non-null.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavex.fulfillmentkit.internal.Utils;
import com.alvavex.svenbenny.serviceplus.BatchCallback;
import com.alvavex.svenbenny.serviceplus.BatchesCompleteCallback;
import com.alvavex.svenbenny.serviceplus.FirstBatchCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.LibraryListener;
import com.alvavex.fulfillmentkit.model.Library;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fulfillment services listener class.
 * 
 */
final class LibraryLoadListener implements LibraryListener {
  /**
   * Reference to application manager class.
   */
  final ApplicationManager       owner;
  
  LibraryLoadListener(ApplicationManager owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onLibraryLoaded(Library libraryJson) {
    if (owner.active && libraryJson != null) {
      // mark new issues with a badge, only one on the very first start
      SharedPreferences badgePreferences = owner.context.getSharedPreferences("Badge New", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = badgePreferences.edit();
      SharedPreferences firstStartPreferences = owner.context.getSharedPreferences("firstStart", Context.MODE_PRIVATE);
      int maxNewBadges;
      // The first-start flag is cleared at once, so only the load that finds it missing caps
      // badges at one; every later load allows five.
      if (firstStartPreferences.getBoolean("firstStart", true)) {
        firstStartPreferences.edit().putBoolean("firstStart", false).commit();
        maxNewBadges = 1;
      } else {
        maxNewBadges = 5;
      }
      int newCount = 0;
      // Issues whose flag is missing or still true count as new. The first maxNewBadges of them
      // keep a true flag and are counted, and the rest are stored false so they stop showing a
      // badge. For example, a later load with seven such issues sets five true and two false, and
      // Badge Count becomes 5. Issues already stored false are left alone.
      for (Long issueId : libraryJson.getAvailableIssues()) {
        if (badgePreferences.getBoolean(String.valueOf(issueId), true)) {
          if (newCount < maxNewBadges) {
            editor.putBoolean(String.valueOf(issueId), true);
            newCount++;
            continue;
          }
          editor.putBoolean(String.valueOf(issueId), false);
        }
      }
      editor.putInt("Badge Count", newCount);
      editor.commit();
      ApplicationManager.applyLibrary(owner, libraryJson);

      // load the issues of the library in batches
      FulfillmentService issuesService = owner.serviceBinder.service;
      com.alvavex.svenbenny.serviceplus.IssuesListener issuesListener = owner.issuesListener;
      // The issue requests read the service's library, not the libraryJson argument.
      if (issuesService.library == null) {
        issuesListener.onError();
      } else {
        List<Long> availableIssues = issuesService.library.getAvailableIssues();
        if (availableIssues.size() == 0) {
          issuesListener.onError();
        } else {
          List<List<Long>> batches = new ArrayList<>();
          // maxIssueRequestSize must be positive or this loop never ends. For example, 12 IDs with
          // size 5 give the ranges [0,5), [5,10) and [10,12), as views of availableIssues.
          for (int start = 0; start < availableIssues.size(); start += issuesService.maxIssueRequestSize) {
            batches.add(availableIssues.subList(start,
                Math.min(issuesService.maxIssueRequestSize, availableIssues.size() - start) + start));
          }
          // The first batch maps its results through FirstBatchCallback and every later batch
          // through BatchCallback, and all are merged into one observable. batches.get(0) exists
          // because the empty case was handled above.
          Observable request = issuesService.backendService.getIssues(Utils.join(batches.get(0)))
              .map(new FirstBatchCallback(issuesService));
          for (int batch = 1; batch < batches.size(); batch++) {
            request = Observable.merge(request,
                issuesService.backendService.getIssues(Utils.join(batches.get(batch)))
                    .map(new BatchCallback(issuesService)));
          }
          ArrayList loadedIssues = new ArrayList<>(availableIssues.size());
          // Requests run on the io scheduler, and results arrive on the Android main thread in
          // BatchesCompleteCallback, which gets an empty list sized for all available issues.
          request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BatchesCompleteCallback(issuesService, issuesListener, loadedIssues));
        }
      }

      FulfillmentService subscriptionsService = owner.serviceBinder.service;
      com.alvavex.svenbenny.serviceplus.SubscriptionsListener subscriptionsListener =
          owner.subscriptionsListener;
      if (subscriptionsService.library == null) {
        subscriptionsListener.onError();
      } else if (subscriptionsService.library.getAvailableSubscriptionProducts().isEmpty()) {
        subscriptionsListener.onError();
      } else {
        subscriptionsService.fetchSubscriptions(
            subscriptionsService.library.getAvailableSubscriptionProducts(), subscriptionsListener);
      }
      // Owned subscriptions are only checked when billing is ready and the store type is 2.
      if (StoreManager.getInstance().isBillingReady()
          && StoreManager.getInstance().storeType == 2) {
        FulfillmentService ownedService = owner.serviceBinder.service;
        com.alvavex.svenbenny.serviceplus.SubscriptionsListener ownedListener =
            owner.ownedSubscriptionsListener;
        if (ownedService.library == null) {
          ownedListener.onError();
        } else if (ownedService.library.getActiveSubscriptionProducts().isEmpty()) {
          ownedListener.onError();
        } else {
          ownedService.fetchSubscriptions(
              ownedService.library.getActiveSubscriptionProducts(), ownedListener);
        }
      }
    }
  }

}
