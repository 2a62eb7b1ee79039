/*
 * Starts the whole app as a user would: Launcher hosts the services, WhiteLabelActivity is built,
 * and ServicePlusServer on port 18089 and the GooglePlayBilling stub take the backend and store
 * roles. ApplicationManager is a singleton whose state outlives each test, so setUp clears its
 * product set, the billing stub and the ownership states. start() waits until products 105 and 202
 * both exist with a nonzero store state, the point these tests treat as the end of startup. The
 * tests then check ProductInfo fields, manager state, shared preferences, dialogs and toasts.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;

import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.FlurryTracker;
import com.alvavex.svenbenny.applib.analytics.LocalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.OmnitureTracker;
import com.alvavex.svenbenny.billing.OwnershipChecker;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.fragments.library.LibraryFragment;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.google.gson.Gson;
import com.mogeneration.blitzpublishing.nourishmagazine.Launcher;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Instant;

import java.util.Collections;
import java.util.TimeZone;

import stub.billing.GooglePlayBilling;
import stub.serviceplus.ServicePlusServer;

/** The app started as a user starts it, joined to its real services and the Service Plus stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
  private final ApplicationManager manager = ApplicationManager.getInstance();
  private ServicePlusServer server;
  private WhiteLabelActivity activity;

  @Before
  public void setUp() throws Exception {
    // Aligns Robolectric's SystemClock with the real time, since product expiry is judged against
    // it.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    manager.productStore.productSet.clear();
    GooglePlayBilling.reset();
    OwnershipChecker.states.clear();
    server = ServicePlusServer.start(18089);
  }

  @After
  public void tearDown() {
    // Per TimeZone.setDefault, null restores the JVM's original default, undoing the New York zone
    // set by one test.
    TimeZone.setDefault(null);
    // The server is null when configFailureShowsAToast has already stopped it.
    if (server != null) {
      server.stop();
    }
  }

  static ProductInfo product(long id) {
    return ApplicationManager.getInstance().findProduct(id);
  }

  private void start() throws Exception {
    Launcher.hostServices();
    activity = Robolectric.buildActivity(WhiteLabelActivity.class).setup().get();
    // runUntil returns whether its condition came true within the 20000 limit. Requiring both an
    // issue and a subscription product to be known and to have a store state waits out both loads.
    assertTrue(Launcher.runUntil(() -> product(105) != null && product(105).state != 0
        && product(202) != null && product(202).state != 0, 20000));
  }

  @Test
  public void startBindsTheServicesAndShowsTheLibrary() throws Exception {
    start();
    assertTrue(manager.serviceBound);
    assertNotNull(manager.downloadBinder);
    assertNotNull(manager.downloadNotifier);
    assertTrue(manager.messengerBound);
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG));
    assertEquals("6.3.0", activity.getSharedPreferences("svenbenny_update_prefs", 0)
        .getString("svenbenny_version", null));
    // crash reporting and the trackers the stand-in's config names
    assertTrue(Fabric.isInitialized());
    // Crashlytics is expected to record the build flavor under the key "flavor".
    assertEquals("google", Crashlytics.keys.get("flavor"));
    // Localytics and Flurry are expected among the trackers, but not Omniture.
    assertTrue(AnalyticsManager.getInstance().trackers.stream().anyMatch(t -> t instanceof LocalyticsTracker));
    assertTrue(AnalyticsManager.getInstance().trackers.stream().anyMatch(t -> t instanceof FlurryTracker));
    assertFalse(AnalyticsManager.getInstance().trackers.stream().anyMatch(t -> t instanceof OmnitureTracker));
  }

  @Test
  public void libraryIssuesBecomeProductsWithStoreStates() throws Exception {
    GooglePlayBilling.markPurchased("mag.issue.103");
    // the store owns the active subscription too, so no second library load replaces these products
    GooglePlayBilling.markPurchased("mag.sub.monthly");
    // release dates are UTC whatever the device's zone
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    start();
    // 104 expired; 101 has no SKU for the store but the library entitles it
    assertNull(product(104));
    ProductInfo free = product(101);
    assertNull(free.sku);
    assertTrue(free.entitled);
    assertTrue(free.available);
    ProductInfo paid = product(102);
    assertEquals("mag.issue.102", paid.sku);
    // Issues have kind 0, while subscription 201 has kind 1 in the subscription test.
    assertEquals(0, paid.kind);
    assertFalse(paid.entitled);
    assertEquals(1, paid.state);
    // Product 102, not bought, has state 1; product 103, marked purchased in the store, has state
    // 2.
    assertEquals(2, product(103).state);
    // The cover URL is built from the server base, the covers/issues path, the issue id and a
    // _600x.png suffix.
    assertEquals("http://127.0.0.1:18089/covers/issues/102_600x.png", paid.imageUrl);
    assertEquals(Instant.parse("2024-06-01T00:00:00Z").toEpochMilli(), paid.releaseDate.getTime());
    assertTrue(paid.issueDirectory.endsWith("my_issues/102"));
    // first start: one new-issue badge
    assertEquals(1, activity.getSharedPreferences("Badge New", 0).getInt("Badge Count", -1));
  }

  @Test
  public void activeSubscriptionsAreListedButUnavailable() throws Exception {
    GooglePlayBilling.markPurchased("mag.sub.monthly");
    start();
    assertEquals(1, product(201).kind);
    assertEquals("mag.sub.monthly", product(201).sku);
    // The owned subscription 201 has store state 2 and is no longer offered, while 202 stays
    // available.
    assertFalse(product(201).available);
    assertTrue(product(202).available);
    assertEquals(2, product(201).state);
  }

  @Test
  public void subscriptionTheStoreNoLongerOwnsIsCancelledAndTheLibraryReloaded() throws Exception {
    start();
    FulfillmentService service = manager.serviceBinder.service;
    // The manager's own listener is passed, so the result goes through the app's ownership
    // handling. Nothing marked 201 purchased in the store, so it counts as not owned.
    service.fetchSubscriptions(Collections.singletonList(201L), manager.ownedSubscriptionsListener);
    // the cancel reaches the backend, and the reloaded library no longer lists 201 as active
    assertTrue(Launcher.runUntil(() -> product(201).available, 10000));
    assertTrue(service.library.getActiveSubscriptionProducts().isEmpty());
  }

  @Test
  public void laterLoadsBadgeUpToFiveNewIssues() throws Exception {
    start();
    SharedPreferences badges = activity.getSharedPreferences("Badge New", 0);
    // commit() writes the preferences at once, before the load reads them; issue 3 is recorded as
    // already seen.
    badges.edit().clear().putBoolean("3", false).commit();
    manager.libraryListener.onLibraryLoaded(
        new Gson().fromJson("{\"available_issues\":[1,2,3,4,5,6,7,8]}", Library.class));
    // Of eight new ids, the count stops at five: 6 is badged, 7 is not, and 3 keeps its stored
    // false.
    assertEquals(5, badges.getInt("Badge Count", -1));
    assertTrue(badges.getBoolean("6", false));
    assertFalse(badges.getBoolean("3", true));
    assertFalse(badges.getBoolean("7", true));
  }

  @Test
  public void downloadPromptYesDownloadsTheIssueAndMarksItDownloaded() throws Exception {
    // the store owns the active subscription, so no second library load replaces the products
    GooglePlayBilling.markPurchased("mag.sub.monthly");
    start();
    // Registers block counts for external storage, so storage checks during the download read
    // nonzero figures.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    DownloadPromptDialog.newInstance(R.string.inclusive_issue_download_dialog_title,
        R.string.inclusive_issue_download_dialog_text, 101).show(activity.getSupportFragmentManager(), null);
    // The condition is never true, so this just runs for 200 to let the dialog appear.
    Launcher.runUntil(() -> false, 200);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ProductInfo issue = product(101);
    // the path is set last, after the downloaded status, on the download's own thread
    assertTrue(Launcher.runUntil(() -> issue.path != null, 20000));
    assertTrue(issue.downloaded);
    assertEquals(issue.issueDirectory, issue.path);
    assertTrue(new File(issue.path, "issue.xml").isFile());
    assertTrue(new File(issue.path, "verticals/kitchen/.downloaded").isFile());
    // The download notifier keeps its entry under the issue's content URL.
    assertNotNull(manager.downloadNotifier.notificationInfos.get(issue.contentUrl));
  }

  @Test
  public void configFailureShowsAToast() throws Exception {
    server.stop();
    // Setting the field to null keeps tearDown from stopping the server a second time.
    server = null;
    Launcher.hostServices();
    Robolectric.buildActivity(WhiteLabelActivity.class).setup();
    assertTrue(Launcher.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
    assertEquals("Unable to load the app configuration.", ShadowToast.getTextOfLatestToast());
    // With no config, no products are created.
    assertTrue(manager.productStore.productSet.isEmpty());
  }
}
